import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 logos and loading, J2 the two first-run questions, J3 the start menu, J34 exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
    }

    @Test
    public void a_j1LogosAndLoadingLeadToTheSoundQuestion() {
        emu.waitUntil(() -> GameEngine.sceneState == 0, 5000, "logo state");
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen, 10000, "title with a menu");
        assertNotNull(GraphicsUtil.textStrings);
        assertSame(GameEngine.soundRows, GameEngine.currentRows);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_j2AnswersLeadToTheStartMenu() {
        emu.fire();
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "second question");
        assertTrue(GameEngine.soundOn);
        emu.down();
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.pendingMode == 2 && GameEngine.menuOpen, 3000, "start menu");
        assertFalse(GameEngine.vibrationOn);
    }

    @Test
    public void c_j3StartMenuHasSevenRowsContinueLocked() {
        byte[] rows = GameEngine.currentRows;
        assertEquals(8, rows.length);
        assertArrayEquals(new byte[] {6, (byte) (7 | 0x80), 9, 8, 10, 11, 12}, java.util.Arrays.copyOf(rows, 7));
        assertEquals(0, GameEngine.selectedRow);
        emu.down();
        assertEquals(1, GameEngine.selectedRow);
    }

    @Test
    public void d_j34ExitAsksFirstThenEndsTheMidlet() {
        MenusTest.pick(emu, 12);
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 6, 3000, "exit question");
        assertFalse(emu.destroyed());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(emu::destroyed, 3000, "MIDlet destroyed");
    }
}
