/*
 * Checks the pause menu of a running level. It freezes movement and the level clock, shows the
 * objectives, and survives the canvas being hidden. Exit, restart and return-to-title each ask a
 * question before acting. One emulator booted in boot is shared and the tests run in name order:
 * e_ relies on a_ having walked the leader upward, and f_ comes last because it leaves the level
 * for the title. pickRow opens the menu with the left soft key, waits until the current rows are
 * the pause rows, then picks a row by its id.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu over a level (stage 1, level row 2), the objectives box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(2);
    }

    static void pickRow(int id) {
        emu.press(Emulator.SOFT_LEFT);
        // Without this wait the pick could land on whichever rows were showing before the menu
        // opened.
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.selectRows, 2000, "pause menu");
        MenusTest.pick(emu, id);
    }

    @Test
    public void a_pauseMenuFreezesTheLevelAndResumeGoesOn() {
        emu.press(Emulator.SOFT_LEFT);
        assertTrue(GameEngine.menuOpen);
        assertSame(GameEngine.selectRows, GameEngine.currentRows);
        int y = Actor.team[0].y;
        long clock = GameEngine.levelTimeMs;
        // Holding up for 600 ms with the menu open must move neither the leader nor levelTimeMs.
        emu.hold(emu.key(Canvas.UP), 600); // moves the highlight, not the leader
        assertEquals(y, Actor.team[0].y);
        assertEquals(clock, GameEngine.levelTimeMs);
        // Row id 13 resumes; c_ closes the menu with the same id.
        MenusTest.pick(emu, 13); // resume
        assertFalse(GameEngine.menuOpen);
        emu.hold(emu.key(Canvas.UP), 400);
        // A smaller y means the leader moved up once the menu had closed.
        assertTrue(Actor.team[0].y < y);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_objectivesCountEachGoal() {
        pickRow(14);
        assertTrue(GameEngine.actionPending);
        assertEquals(3, GameEngine.actionType);
        String text = emu.<MainMIDlet>midlet().canvas.text;
        // The objectives text joins each label string with counted/total, here 0 of 1 hostages and
        // 0 of 9 terrorists.
        assertTrue(text, text.contains(GraphicsUtil.getString(228) + "0/1")); // hostages
        assertTrue(text, text.contains(GraphicsUtil.getString(229) + "0/9")); // terrorists
        emu.press(Emulator.SOFT_LEFT);
        assertFalse(GameEngine.actionPending);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void c_hidingTheCanvasPausesUntilResume() {
        // read runs the block in the gap between two frames, so hiding and showing happen with no
        // frame in between; the pause must still hold after showNotify.
        boolean pausedWhileHidden = emu.read(() -> { // e.g. a call comes in, and ends within one frame
            emu.<MainMIDlet>midlet().canvas.hideNotify();
            boolean paused = GameScreen.paused;
            emu.<MainMIDlet>midlet().canvas.showNotify();
            return paused;
        });
        assertTrue(pausedWhileHidden);
        assertTrue(GameScreen.paused);
        emu.sleepFrames(3);
        // Exactly one thread may be inside GameScreen.run, so showing the canvas again did not
        // start a second game loop.
        assertEquals("game loops", 1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("GameScreen") && f.getMethodName().equals("run"))).count());
        assertTrue(GameEngine.menuOpen);
        // While paused, the mode setter leaves playerMode at 3.
        GameEngine.setPlayerMode(2); // refused while paused
        assertEquals(3, GameEngine.playerMode);
        MenusTest.pick(emu, 13);
        assertFalse(GameScreen.paused);
        assertFalse(GameEngine.menuOpen);
    }

    @Test
    public void d_exitAsksAndBackStays() {
        pickRow(12);
        assertEquals(6, GameEngine.actionType);
        // The right soft key answers no to the exit question, so the dialog closes and the MIDlet
        // is not destroyed.
        emu.press(Emulator.SOFT_RIGHT);
        assertFalse(GameEngine.actionPending);
        assertFalse(emu.destroyed());
    }

    @Test
    public void e_restartReloadsTheLevel() {
        // The leader's start y is tile row 22 times the tile height plus 18. a_ moved the leader
        // above it, so seeing this value again proves the level reloaded.
        int y0 = 22 * TileMap.tileHeight + 18;
        assertTrue(Actor.team[0].y < y0);
        pickRow(41);
        assertEquals(4, GameEngine.actionType);
        emu.press(Emulator.SOFT_LEFT);
        // sceneState 6 is the running level; the null check keeps the condition from throwing
        // while the team is not yet there.
        emu.waitUntil(() -> GameEngine.sceneState == 6 && Actor.team[0] != null && Actor.team[0].y == y0, 10000, "level restarted");
        assertFalse(GameEngine.menuOpen);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void f_returnToTitle() {
        emu.sleepFrames(5);
        pickRow(15);
        assertEquals(5, GameEngine.actionType);
        emu.press(Emulator.SOFT_LEFT);
        // sceneState 2 with pendingMode 2 and an open menu is the same start-menu condition
        // StartMenuTest waits for.
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen && GameEngine.pendingMode == 2, 10000, "start menu");
        assertEquals("[]", emu.errors().toString());
    }
}
