import static org.junit.Assert.*;

import org.junit.Test;

/** On a canvas that is not 240x320 the game runs no frame and shows the portrait notice. */
public class PortraitNoticeTest {
    @Test
    public void otherScreenSizeShowsOnlyTheNotice() {
        Emulator emu = Emulator.start("MainMIDlet", 176, 208);
        emu.sleepFrames(20);
        assertEquals(176, emu.canvas().getWidth());
        // The logo load queued by the constructor never advances.
        assertEquals(1, GameEngine.sceneState);
        GameScreen screen = emu.<MainMIDlet>midlet().canvas;
        assertEquals("  The game can only support portrait !", screen.text);
    }
}
