import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First aid on a downed teammate in training, won once, lost once by misses and once by the clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstAidTest {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    static Emulator emu;
    static int[] cursor; // the game's {x, y, direction} of the moving cursor, as the player sees it

    @BeforeClass
    public static void boot() {
        emu = Training.enter();
        cursor = (int[]) Training.field(GameEngine.class, null, "cursorState");
    }

    /** Member 1 is down (set-up: CombatTest covers the hits); the leader steps into it; the instructions hold the clock until 32. */
    static void startOnDownedMember() {
        Training.place(emu, 10, 22);
        emu.read(() -> Actor.team[1].stats[0] = 0);
        emu.keyDown(DOWN);
        emu.waitUntil(() -> GameEngine.sceneState == 18, 3000, "first aid");
        emu.release(DOWN);
        assertEquals(0, GameEngine.modeIndex);
        assertEquals(1, GameEngine.patientIndex);
        assertTrue(GameEngine.showingIntro);
        emu.sleepFrames(5);
        assertEquals(30000, GameEngine.timeLeftMs);
        emu.press(Emulator.SOFT_LEFT);
        assertFalse(GameEngine.showingIntro);
        emu.sleepFrames(5);
        assertTrue(GameEngine.timeLeftMs < 30000);
    }

    static boolean open(int point) {
        for (int slot : GameEngine.hitSlots) {
            if (slot == point) {
                return false;
            }
        }
        return true;
    }

    /** Steers the cursor to the wound's row, then along the row, and shoots once it is on the wound. */
    static void shoot(int point) {
        int x = GameEngine.spawnPoints[point][0], y = GameEngine.spawnPoints[point][1];
        while (Training.tap(emu, () -> {
            int dir = Math.abs(cursor[1] - y) > 5 ? (y > cursor[1] ? 4 : 3) : Math.abs(cursor[0] - x) > 5 ? (x > cursor[0] ? 2 : 1) : 0;
            return GameEngine.shotFired || dir == cursor[2] ? 0 : dir == 0 ? FIRE : new int[] {0, LEFT, RIGHT, UP, DOWN}[dir];
        }) != FIRE) {
        }
        assertFalse("wound " + point + " claimed", open(point));
    }

    @Test
    public void a_allWoundsClaimedRestoreHpAndCountTheCure() {
        startOnDownedMember();
        assertEquals(4, GameEngine.targetCount);
        for (int i = 0; i < 4; i++) {
            shoot(GameEngine.spawnStart + i);
        }
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(100, Actor.team[1].stats[0]);
        assertEquals(1, Actor.scoreCounters[4]);
        assertEquals(GraphicsUtil.textStrings[152], GameEngine.titleText);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_threeMissesLeaveTooFewShotsAndLose() {
        startOnDownedMember();
        for (int shot = 0; shot < 3; shot++) {
            Training.tap(emu, () -> {
                for (int i = 0; i < 4; i++) {
                    int[] p = GameEngine.spawnPoints[GameEngine.spawnStart + i];
                    if (MathUtil.chebyshevDistance(cursor[0], cursor[1], p[0], p[1]) < 30) {
                        return 0;
                    }
                }
                return GameEngine.shotFired ? 0 : FIRE;
            });
        }
        assertEquals(3, GameEngine.shotsLeft);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(0, Actor.team[1].stats[0]);
        assertEquals(1, Actor.scoreCounters[4]);
        assertEquals(GraphicsUtil.textStrings[153], GameEngine.titleText);
    }

    @Test
    public void c_theClockRunningOutLoses() {
        startOnDownedMember();
        emu.read(() -> GameEngine.timeLeftMs = 500); // skips the wait; the clock's run is seen above and in TripwireTest
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(0, Actor.team[1].stats[0]);
        assertEquals(GraphicsUtil.textStrings[153], GameEngine.titleText);
        assertEquals("[]", emu.errors().toString());
    }
}
