/*
 * Drives the running game through the emulator to check combat. Each test moves the team with
 * Levels.place, presses keys, then asserts on static game state: Actor.team stats, TileMap tile
 * bits and the GameEngine throw fields. One level is booted once in boot and shared by all tests.
 * The tests run in name order, so each one starts from what the previous one left, such as rounds
 * spent, flash-bangs used and enemies dead. Every test ends by asserting that no exception has
 * been printed so far.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Shooting and reloading, flash-bang, capture (stage 1, level row 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(2);
    }

    @Test
    public void a_shotCostsARoundMarksTheWallAndStarReloads() {
        Levels.place(emu, 3, 21); // hall, the divider wall one row up
        // Row-major index into tileIds: row 20 (the divider wall, one above the team's row 21)
        // times mapCols, plus column 3.
        int cell = 20 * TileMap.mapCols + 3;
        // Bit 8192 marks a bullet hole; it must be clear here so the check after the shot proves
        // this shot set it.
        assertEquals(0, TileMap.tileIds[cell] & 8192);
        emu.fire();
        // stats[5] is the leader's round count, 4 after this single shot.
        assertEquals(4, Actor.team[0].stats[5]);
        assertEquals(8192, TileMap.tileIds[cell] & 8192); // bullet hole
        emu.press(Emulator.STAR);
        // The reload starts for both members: each member's stats[6] reads 1 while reloading and
        // is back to 0 once the magazine is full.
        assertEquals(1, Actor.team[0].stats[6]);
        assertEquals(1, Actor.team[1].stats[6]);
        emu.waitUntil(() -> Actor.team[0].stats[5] == Actor.magazineSize && Actor.team[0].stats[6] == 0, 5000, "magazine refilled");
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_shotsKillTheCorridorGuardTheLeaderFaces() {
        Levels.place(emu, 10, 10);
        Actor enemy = Levels.at(1, 10, 7);
        assertNotNull(enemy);
        // Fires at most 60 times, two frames apart, and stops at the first kill counted in
        // scoreCounters[0]; the cap turns a run of misses into a failed assert instead of an
        // endless loop.
        for (int i = 0; i < 60 && Actor.scoreCounters[0] == 0; i++) {
            emu.fire();
            emu.sleepFrames(2);
        }
        assertEquals(1, Actor.scoreCounters[0]);
        assertTrue(enemy.stats[0] <= 0);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void c_flashBangStunsAndLeaderCapturesTheEnemy() {
        Levels.place(emu, 2, 19); // room L3, its terrorist two tiles up
        emu.up();
        Actor enemy = Levels.at(1, 2, 17);
        assertNotNull(enemy);
        // Throws until the enemy's stats[12] reads 2 or no flash-bangs are left; each landed throw
        // must lower Actor.flashBangs by exactly one.
        for (int grenades = Actor.flashBangs; grenades > 0 && enemy.stats[12] != 2; grenades--) {
            emu.press(Emulator.POUND);
            assertTrue(GameEngine.throwActive); // aiming
            emu.fire();
            emu.waitUntil(() -> !GameEngine.throwActive, 5000, "the flash-bang landed");
            assertEquals(grenades - 1, Actor.flashBangs);
            emu.sleepFrames(2);
        }
        assertEquals(2, enemy.stats[12]); // stunned
        // The key is held rather than tapped; stats[12] goes 2, then 3, then 4 once the capture is
        // counted in scoreCounters[1].
        emu.keyDown(emu.key(Canvas.UP));
        emu.waitUntil(() -> enemy.stats[12] == 3, 5000, "hands up");
        emu.release(emu.key(Canvas.UP));
        emu.waitUntil(() -> Actor.scoreCounters[1] == 1, 5000, "captured");
        assertEquals(4, enemy.stats[12]);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void d_aimingLeftDrawsTheAimLineAsAimingRightDoes() {
        Levels.place(emu, 3, 21); // hall
        // Facing left first, so the aim set up by POUND is the mirrored one.
        emu.left();
        emu.press(Emulator.POUND);
        assertTrue(GameEngine.throwActive);
        assertEquals(-40, Training.field(GameEngine.class, null, "aimX")); // 40 pixels, as facing right, and level
        assertEquals(0, Training.field(GameEngine.class, null, "aimY"));
        emu.fire();
        emu.waitUntil(() -> !GameEngine.throwActive, 5000, "the flash-bang landed");
        assertEquals("[]", emu.errors().toString());
    }
}
