/*
 * Plays three rescue situations in level row 2 on one shared emulator, in name order: the
 * bomb-carrier alarm, healing from a med-kit, and freeing a hostage. Each test moves the leader
 * with Levels.place and then either waits for the game or uses walk. walk holds a direction key
 * until a condition holds, failing after 5000 ms, and then releases the key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bomb-carrier alarm, the med-kit, freeing a hostage (stage 1, level row 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RescueTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(2);
    }

    static void walk(int gameAction, java.util.function.BooleanSupplier until, String what) {
        emu.keyDown(emu.key(gameAction));
        emu.waitUntil(until, 5000, what);
        emu.release(emu.key(gameAction));
    }

    @Test
    public void a_carrierAlarmThenConfirmNeutralisesIt() {
        // The countdown rests at 9 before the alarm; a_ later waits for it to return to 9 as the
        // sign the carrier sequence is over.
        assertEquals(9, GameEngine.carrierCountdown);
        Levels.place(emu, 15, 13); // room R2, the carrier four tiles away
        Actor carrier = Levels.at(1, 19, 12);
        assertNotNull(carrier);
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 2, 5000, "alarm dialog");
        int kills = Actor.scoreCounters[0];
        // Confirming with the left soft key ends the carrier: its health stat drops to zero or
        // below and the kill counter rises by exactly one.
        emu.press(Emulator.SOFT_LEFT);
        assertFalse(GameEngine.actionPending);
        emu.waitUntil(() -> GameEngine.carrierCountdown == 9, 3000, "carrier sequence over");
        assertTrue(carrier.stats[0] <= 0);
        assertEquals(kills + 1, Actor.scoreCounters[0]);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_medKitRestoresTheTeam() {
        Levels.place(emu, 15, 8); // room R1, the kit two tiles right
        // Removing 30 health directly tests healing without combat; the walk right ends once
        // health equals the full value again.
        emu.read(() -> Actor.team[0].stats[0] -= 30); // skips taking fire, which CombatTest covers
        walk(Canvas.RIGHT, () -> Actor.team[0].stats[0] == GameEngine.fullHp[0], "healed");
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void c_freedHostageFollowsAndIsCounted() {
        Levels.place(emu, 10, 12);
        // Walking into the door opens its pad (playerMode 1); up then fire opens the door, as in
        // PadAndDoorsTest.
        walk(Canvas.LEFT, () -> GameEngine.playerMode == 1, "door pad");
        emu.up();
        emu.fire(); // open the door of room L2
        Levels.place(emu, 4, 12); // the hostage two tiles left
        // scoreCounters slot 2 counts rescued hostages, and hostagesLost must stay 0.
        walk(Canvas.LEFT, () -> Actor.scoreCounters[2] == 1, "hostage rescued");
        assertEquals(0, GameEngine.hostagesLost);
        assertEquals("[]", emu.errors().toString());
    }
}
