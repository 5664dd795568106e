import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The supply shop on the team pad buys each item when the money allows, refuses otherwise, applies and saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
        Levels.toLevelList(emu, 1);
        Levels.enter(emu, 1);
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "level picture");
        emu.press(Emulator.SOFT_LEFT);
    }

    /** Fire on the current item, then confirm (32) or cancel (64) the box. */
    static void buy(int key) {
        emu.fire();
        emu.press(key);
    }

    @Test
    public void a_padUpOpensTheShopWhichRefusesWithoutMoney() {
        emu.read(() -> { // set-up: no money, the leader hurt
            Actor.money = 0;
            Actor.team[0].stats[0] = 10;
            return null;
        });
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals(2, GameEngine.playerMode);
        emu.up();
        emu.fire();
        assertEquals(11, GameEngine.sceneState);
        buy(Emulator.SOFT_LEFT); // the notice, closed by 32
        assertEquals(0, Actor.money);
        assertEquals(10, Actor.team[0].stats[0]);
    }

    @Test
    public void b_eachItemIsBoughtAppliedAndSaved() {
        Actor.money = 1000; // set-up: money from earlier missions
        buy(Emulator.SOFT_RIGHT); // cancelled
        assertEquals(1000, Actor.money);
        buy(Emulator.SOFT_LEFT); // 0: full heal
        assertEquals(GameEngine.fullHp[0], Actor.team[0].stats[0]);
        emu.down();
        buy(Emulator.SOFT_LEFT); // 1: flash-bang
        assertEquals(4, Actor.flashBangs);
        emu.down();
        buy(Emulator.SOFT_LEFT); // 2: taser charge
        assertEquals(4, Actor.taserCharges);
        emu.down();
        buy(Emulator.SOFT_LEFT); // 3: magazine +2
        assertEquals(7, Actor.magazineSize);
        assertEquals(7, Actor.team[0].stats[5]);
        emu.down();
        buy(Emulator.SOFT_LEFT); // 4: damage bonus
        assertEquals(1, Actor.damageBonus);
        assertEquals(1000 - 100 - 60 - 40 - 60 - 150, Actor.money);
        assertEquals(590, Levels.saved(12));
        assertEquals(1, Levels.saved(1));
        assertEquals(7, Levels.saved(2));
    }

    @Test
    public void c_theMagazineStopsAt15AndBackReturnsToTheLevel() {
        emu.up();
        for (int i = 0; i < 5; i++) {
            buy(Emulator.SOFT_LEFT); // the fifth is refused: a notice, closed by 32
        }
        assertEquals(15, Actor.magazineSize);
        assertEquals(590 - 4 * 60, Actor.money);
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals(6, GameEngine.sceneState);
        assertEquals(2, GameEngine.playerMode); // back on the pad, which 64 closes
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameEngine.playerMode);
    }

    @Test
    public void d_purchasesLastIntoTheNextLevelEntry() {
        emu.press(Emulator.SOFT_LEFT); // pause menu: restart level (row id 41), confirm
        assertSame(GameEngine.selectRows, GameEngine.currentRows);
        MenusTest.pick(emu, 41);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 16, 10000, "level reloaded");
        assertEquals(15, Actor.team[0].stats[5]);
        assertEquals(15, Actor.magazineSize);
        assertEquals(1, Actor.damageBonus);
        assertEquals(350, Actor.money);
        assertEquals(3, Actor.flashBangs); // items 1 and 2 last only for the run
        assertEquals("[]", emu.errors().toString());
    }
}
