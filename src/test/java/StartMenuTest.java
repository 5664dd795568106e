/*
 * Follows a new MIDlet from its logos through the sound and vibration questions to the start menu,
 * then out through exit. Each test is one step, run in name order on one shared emulator, and
 * waits on engine fields with a time limit. d_ checks that the exit row only asks first, and that
 * the confirming left soft key is what destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Logos and loading, the two first-run questions, the start menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
    }

    @Test
    public void a_logosAndLoadingLeadToTheSoundQuestion() {
        emu.waitUntil(() -> GameEngine.sceneState == 0, 5000, "logo state");
        // sceneState 2 with an open menu whose rows are soundRows is the first question after
        // loading.
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen, 10000, "title with a menu");
        assertNotNull(GraphicsUtil.textStrings);
        assertSame(GameEngine.soundRows, GameEngine.currentRows);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_answersLeadToTheStartMenu() {
        // Fire takes the highlighted first answer, which turns sound on.
        emu.fire();
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "second question");
        assertTrue(GameEngine.soundOn);
        // Down and then the left soft key take the second answer, which leaves vibration off.
        emu.down();
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.pendingMode == 2 && GameEngine.menuOpen, 3000, "start menu");
        assertFalse(GameEngine.vibrationOn);
    }

    @Test
    public void c_startMenuHasSevenRowsContinueLocked() {
        byte[] rows = GameEngine.currentRows;
        assertEquals(8, rows.length);
        // The first seven of the eight bytes are row ids; 0x80 set on id 7 marks Continue as
        // locked, and the cast is needed because 135 does not fit a byte literal.
        assertArrayEquals(new byte[] {6, (byte) (7 | 0x80), 9, 8, 10, 11, 12}, java.util.Arrays.copyOf(rows, 7));
        assertEquals(0, GameEngine.selectedRow);
        emu.down();
        assertEquals(1, GameEngine.selectedRow);
    }

    @Test
    public void d_exitAsksFirstThenEndsTheMidlet() {
        MenusTest.pick(emu, 12);
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 6, 3000, "exit question");
        // The question alone must not end the MIDlet.
        assertFalse(emu.destroyed());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(emu::destroyed, 3000, "MIDlet destroyed");
    }
}
