import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each fail rule leads to the failure screen; its retry reloads the level, its other key returns to the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailureTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
        Levels.toLevelList(emu, 1);
    }

    /** Set-up (a fail counter), then waits for the failure screen. */
    static void failBy(Runnable setUp) {
        emu.waitUntil(() -> GameEngine.sceneState == 6 && !GameEngine.actionPending, 5000, "running level");
        emu.read(() -> { setUp.run(); return null; });
        emu.waitUntil(() -> GameEngine.sceneState == 17, 5000, "failure screen");
        assertEquals(2, GameEngine.levelOutcome);
    }

    static void leave() {
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 8000, "level list");
        assertEquals(0, GameEngine.levelOutcome);
    }

    @Test
    public void a_leaderDownThenRetryReloads() {
        Levels.enter(emu, 1);
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "level picture");
        emu.press(Emulator.SOFT_LEFT);
        emu.read(() -> { // set-up for the later tests: every mission open
            GameEngine.unlockedLevel = 16;
            GameEngine.saveProgress();
            return null;
        });
        failBy(() -> Actor.team[0].stats[0] = 0);
        emu.press(Emulator.SOFT_LEFT); // retry
        emu.waitUntil(() -> GameEngine.sceneState == 6 && Actor.team[0].stats[0] > 0, 8000, "level reloaded, the leader up");
        assertEquals(0, GameEngine.levelOutcome);
        assertEquals(0, GameEngine.stage);
    }

    @Test
    public void b_hostagesLostThenLeave() {
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "level picture again");
        emu.press(Emulator.SOFT_LEFT);
        failBy(() -> GameEngine.hostagesLost = 2); // stage 0 spares 2 - 1 = 1
        leave();
    }

    @Test
    public void c_stage5TooManyKilledThenItsClock() {
        Levels.enter(emu, 6);
        failBy(() -> Actor.scoreCounters[0] = 7); // 9 to neutralise, 3 of them captured: at most 6 killed
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 6 && GameEngine.levelTimeMs > 590000L, 8000, "retry with a fresh clock");
        failBy(() -> GameEngine.levelTimeMs = 200L);
        leave();
    }

    @Test
    public void d_stage2FailedDefuses() {
        Levels.enter(emu, 3);
        failBy(() -> GameEngine.bombsLost = 2); // 3 bombs, 2 to defuse: the second failure fails
        leave();
        assertEquals("[]", emu.errors().toString());
    }
}
