/*
 * Drives one running level through the team command pad and the door pad, and checks engine fields
 * after each simulated key. The tests run in name order on one emulator booted once, so each
 * starts from the state the previous one left; a_ ends with playerMode 3 and no throw aim active.
 * pushDoor holds a direction until walking into a door switches playerMode to 1. It then releases
 * the key and returns the door the engine selected, which c_ compares with assertSame to show the
 * same door pad opens again after a peek.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The team command pad, doors: open, peek, breaching charge, open and throw (stage 1, level row 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PadAndDoorsTest {
    /**
     * Shared by every test; set once in boot and never replaced.
     */
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(2);
    }

    /** Walks into the door beside the leader until its pad opens. */
    static Actor pushDoor(int gameAction) {
        // The key stays down while waiting so the leader keeps walking; the wait fails after 4000
        // ms if no door pad opens.
        emu.keyDown(emu.key(gameAction));
        emu.waitUntil(() -> GameEngine.playerMode == 1, 4000, "door pad");
        emu.release(emu.key(gameAction));
        // Callers rely on a selected door here: c_ compares it with assertSame, and the open and
        // charge tests expect it to become null afterwards.
        assertNotNull(GameEngine.selectedSprite);
        return GameEngine.selectedSprite;
    }

    @Test
    public void a_padRefusesTaserWithoutTargetAndTogglesStance() {
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals(2, GameEngine.playerMode);
        // Left is the taser slot; with no enemy aiming at the leader the sub-index stays 0 instead
        // of moving to it.
        emu.left(); // no enemy aiming at the leader: refused
        assertEquals(0, GameEngine.selectSubIndex);
        emu.right();
        assertEquals(4, GameEngine.selectSubIndex);
        boolean stance = Actor.mirrored;
        // Fire on slot 4 flips the shared stance flag and also closes the pad, which the
        // playerMode 3 check confirms.
        emu.fire();
        assertEquals(!stance, Actor.mirrored);
        assertEquals(3, GameEngine.playerMode);
        emu.press(Emulator.SOFT_RIGHT);
        emu.down();
        emu.fire(); // down slot: aim a flash-bang
        assertTrue(GameEngine.throwActive);
        emu.press(Emulator.SOFT_RIGHT); // cancel the aim
        assertFalse(GameEngine.throwActive);
        // Comparing the printed error list puts any logged errors into the failure message.
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_openUncoversTheRoom() {
        Levels.place(emu, 10, 12);
        // Cell (3,12) scaled by 28-pixel tiles; a positive covered flag means the room is still
        // fogged.
        assertTrue(TileMap.getCoveredFlag(3 * 28, 12 * 28) > 0); // fogged room L2
        pushDoor(Canvas.LEFT);
        emu.up();
        emu.fire();
        assertEquals(3, GameEngine.playerMode);
        assertNull(GameEngine.selectedSprite); // the door is gone
        assertTrue(TileMap.getCoveredFlag(3 * 28, 12 * 28) <= 0);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void c_peekThenBreachingCharge() {
        Levels.place(emu, 10, 8);
        Actor door = pushDoor(Canvas.LEFT);
        emu.left();
        emu.fire(); // peek
        // The peek starts a delay above 10; the pad can only be reopened after it has counted back
        // to 0.
        assertTrue(GameEngine.platform.gameState.delayTimer > 10);
        emu.waitUntil(() -> GameEngine.platform.gameState.delayTimer == 0, 4000, "rooms covered again");
        assertSame(door, pushDoor(Canvas.LEFT));
        emu.right();
        emu.fire(); // charge
        // The charge timer starts above 30, and the door is checked only after it reaches 0, with
        // up to 8000 ms allowed.
        assertTrue(GameEngine.bombTimer > 30);
        emu.waitUntil(() -> GameEngine.bombTimer == 0, 8000, "charge counted down");
        assertNull(GameEngine.selectedSprite); // blown up
        assertTrue(TileMap.getCoveredFlag(3 * 28, 8 * 28) <= 0);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void d_openAndThrow() {
        Levels.place(emu, 12, 3);
        pushDoor(Canvas.RIGHT);
        emu.down();
        emu.fire();
        assertTrue(GameEngine.throwActive);
        // Cell (18,2) behind the right-hand door is already uncovered after the first fire, while
        // the throw is still being aimed.
        assertTrue(TileMap.getCoveredFlag(18 * 28, 2 * 28) <= 0);
        emu.fire();
        emu.waitUntil(() -> !GameEngine.throwActive, 5000, "the flash-bang landed");
        assertEquals("[]", emu.errors().toString());
    }
}
