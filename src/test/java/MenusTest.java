import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, continue and the level list, the briefing of a picked level and its load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static Emulator emu;
    static int errors; // exceptions printed before the menus were walked (the boot may lack level data)

    /** Boots and answers the two first-run questions (sound on, second toggle off): the start menu is open. */
    static Emulator toStartMenu() {
        Emulator e = Emulator.start("MainMIDlet");
        e.waitUntil(() -> GameEngine.currentRows == GameEngine.soundRows, 15000, "sound question");
        e.fire();
        e.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "second question");
        e.down();
        e.fire();
        e.waitUntil(() -> onStartMenu(), 3000, "start menu");
        return e;
    }

    /** The start menu (its row ids are private) is open on the title state. */
    static boolean onStartMenu() {
        return GameEngine.menuOpen && GameEngine.currentRows[0] == 6 && GameEngine.sceneState == 2;
    }

    /** Moves the highlight to the row with this text id and confirms it with the left soft key. */
    static void pick(Emulator e, int id) {
        for (int i = 0; (GameEngine.currentRows[GameEngine.selectedRow] & 0x7f) != id; i++) {
            assertTrue("row " + id + " not in the list", i < 20);
            e.down();
        }
        e.press(Emulator.SOFT_LEFT);
    }

    /** The text the game last laid out for a box, page or crawl. */
    static String text() { return GameEngine.platform.text; }

    @BeforeClass
    public static void boot() {
        emu = toStartMenu();
        errors = emu.errors().size();
    }

    @Test
    public void a_newGameHardStoryPagesThenLevelList() {
        assertEquals(1, GameEngine.unlockedLevel);
        pick(emu, 6); // nothing won yet: no warning, straight to the difficulty choice
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.difficultyRows, 3000, "difficulty list");
        assertEquals(1, GameEngine.menuArg);
        pick(emu, 61);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.emptyRows, 3000, "story page 1");
        assertTrue(GameEngine.hardMode);
        assertArrayEquals(new byte[] {3, 2, 5, 2, 3, 4}, Actor.waitTimes);
        assertSame(GraphicsUtil.textStrings[0], text());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> text() == GraphicsUtil.textStrings[192], 3000, "story page 2");
        assertSame(GameEngine.emptyRows, GameEngine.currentRows);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 3000, "level list");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void b_wonLevelAsksBeforeErasingThenNormal() {
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        GameEngine.unlockedLevel = 3; // as if two missions were won (their walk is another job's)
        pick(emu, 6);
        emu.waitUntil(() -> text() == GraphicsUtil.textStrings[43], 3000, "erase warning");
        emu.press(Emulator.SOFT_RIGHT); // keep the progress
        emu.sleepFrames(3);
        assertEquals(3, GameEngine.unlockedLevel);
        assertTrue(onStartMenu());
        emu.fire();
        emu.waitUntil(() -> text() == GraphicsUtil.textStrings[43], 3000, "erase warning again");
        emu.press(Emulator.SOFT_LEFT); // erase
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.difficultyRows, 3000, "difficulty list");
        assertEquals(0, GameEngine.unlockedLevel);
        pick(emu, 60);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.emptyRows, 3000, "story");
        assertFalse(GameEngine.hardMode);
        assertArrayEquals(new byte[] {4, 3, 6, 3, 4, 5}, Actor.waitTimes);
        emu.press(Emulator.SOFT_RIGHT); // leaves the story for the start menu
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void c_continueListsUnlockedLevelsAndGoesBack() {
        GameEngine.unlockedLevel = 4;
        pick(emu, 9); // options and back, so the start menu is laid out again for the new progress
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(1, GameEngine.selectedRow); // Continue is enabled and preselected
        assertTrue(GameEngine.isEnabled(GameEngine.currentRows[1]));
        emu.fire();
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 3000, "level list");
        assertEquals(4, GameEngine.selectedRow); // the newest open level
        for (int i = 0; i < 16; i++) {
            assertEquals("row " + i, i <= 4, GameEngine.isEnabled(GameEngine.levelRows[i]));
        }
        emu.down();
        assertEquals(5, GameEngine.selectedRow);
        emu.fire(); // a locked row does nothing
        emu.sleepFrames(3);
        assertSame(GameEngine.levelRows, GameEngine.currentRows);
        assertEquals(2, GameEngine.sceneState);
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(2, GameEngine.sceneState);
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void d_briefingObjectivesThenLoad() {
        emu.fire(); // Continue
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 3000, "level list");
        while (GameEngine.selectedRow != 0) {
            emu.up();
        }
        emu.fire(); // training
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        assertFalse(GameEngine.menuOpen);
        assertSame(GraphicsUtil.textStrings[189], text());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.dayCounter == 1, 3000, "objectives");
        assertSame(GraphicsUtil.textStrings[190], text());
        assertEquals(errors, emu.errors().size());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.targetScene == 6, 3000, "level load");
        assertEquals(-1, GameEngine.stage);
        assertEquals(1, GameEngine.sceneState); // loading
        emu.waitUntil(() -> GameEngine.sceneState == 6, 20000, "training level");
        assertEquals(1, OptionsTest.peek(GameEngine.class, "pendingSoundId")); // stages below 5 play track 1
        assertEquals(errors, emu.errors().size());
    }
}
