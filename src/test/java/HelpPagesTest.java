/*
 * Walks the help pages, the high-score table and About from the start menu, and then help and
 * options from a level's pause menu. Each test checks which text or menu rows are shown and that
 * the back key returns to where the screen was opened. The emulator comes once from
 * MenusTest.toStartMenu, and the tests run in name order. Tests a to c each end on the start menu
 * that the next test picks from. Test d switches to the level list and ends inside a running
 * level. Tests a to d compare the printed-exception count with the count taken at boot, so
 * exceptions printed earlier do not fail them.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The four help pages, the high-score table, About; each goes back to the start menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpPagesTest {
    static Emulator emu;
    /**
     * Baseline number of printed exceptions at boot; later checks require that it has not grown.
     */
    static int errors;

    @BeforeClass
    public static void boot() {
        emu = MenusTest.toStartMenu();
        errors = emu.errors().size();
    }

    @Test
    public void a_fourHelpPagesWrapAndGoBack() {
        // Start-menu entry 10 is expected to open help, scene 3.
        MenusTest.pick(emu, 10);
        emu.waitUntil(() -> GameEngine.sceneState == 3, 3000, "help");
        assertFalse(GameEngine.menuOpen);
        // assertSame checks identity, so the page shown must be the very string held at
        // textStrings[195]; pages run 195 to 198.
        assertSame(GraphicsUtil.textStrings[195], MenusTest.text());
        emu.right();
        assertSame(GraphicsUtil.textStrings[196], MenusTest.text());
        // From page 196: left gives 195, and the next left wraps to 198.
        emu.left();
        emu.left(); // wraps to the fourth page
        assertSame(GraphicsUtil.textStrings[198], MenusTest.text());
        emu.right(); // and back round to the first
        assertSame(GraphicsUtil.textStrings[195], MenusTest.text());
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void b_highScoresListScrollAndGoBack() {
        HelpScreen.highScores[0] = 1200; // as if missions 1 and 3 had been won (another job's walk)
        HelpScreen.highScores[2] = 345;
        // The scores are written straight into HelpScreen.highScores before the table is opened,
        // so the page is built from them.
        MenusTest.pick(emu, 8);
        emu.waitUntil(() -> GameEngine.sceneState == 7, 3000, "high scores");
        String page = GraphicsUtil.sectorText;
        assertTrue(page, page.startsWith(GraphicsUtil.getString(26) + " : 1200\n"));
        assertTrue(page, page.contains(GraphicsUtil.getString(28) + " : 345\n"));
        // The page ends with string 222 followed by the total, 1200 + 345 = 1545.
        assertTrue(page, page.endsWith(GraphicsUtil.getString(222) + 1545));
        // 26 is the top scroll position, and scrolling down lowers scrollY.
        assertEquals(26, HelpScreen.scrollY);
        boolean longer = HelpScreen.canScrollDown(); // depends on the font's height
        emu.hold(emu.key(Canvas.DOWN), 400);
        assertEquals(longer, HelpScreen.scrollY < 26); // a list that fits stays pinned at the top
        // Holding up for 1500 ms is expected to bring scrollY back to 26 and stop it there.
        emu.hold(emu.key(Canvas.UP), 1500);
        assertEquals(26, HelpScreen.scrollY);
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void c_aboutScrollsAndGoesBack() {
        MenusTest.pick(emu, 11);
        emu.waitUntil(() -> GameEngine.sceneState == 4, 3000, "about");
        emu.sleepFrames(3);
        // After three frames a negative offset shows the credits have started to move.
        assertTrue(HelpScreen.creditsOffset < 0); // the credits move up
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void d_inALevelHelpAndOptionsGoBackToThePauseMenu() {
        // changeScene is called on this instance, so the engine object is fetched from the
        // MIDlet's canvas.
        GameEngine engine = emu.<MainMIDlet>midlet().canvas.gameState;
        // Run on the event thread, so these writes land between two frames and no paint sees them
        // half done.
        emu.read(() -> { // the title on the level list, mission 1 open (walks of MenusTest)
            GameEngine.unlockedLevel = 2;
            GameEngine.saveProgress();
            GameEngine.pendingMode = 3;
            engine.changeScene(2);
            return null;
        });
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 5000, "level list");
        emu.fire();
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        // Two SOFT_LEFT presses pass the briefing, as in Levels.enter.
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 10000, "mission 2");
        emu.sleepFrames(3);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.selectRows, 3000, "pause menu");
        MenusTest.pick(emu, 10);
        emu.waitUntil(() -> GameEngine.sceneState == 3, 3000, "help");
        emu.press(Emulator.SOFT_RIGHT);
        // Backing out of help opened from the pause menu returns to scene 6 with the menu still
        // open on selectRows.
        emu.waitUntil(() -> GameEngine.sceneState == 6 && GameEngine.menuOpen, 3000, "back in the level");
        assertSame(GameEngine.selectRows, GameEngine.currentRows);
        MenusTest.pick(emu, 9);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options");
        // optionRows[1] must be disabled while inside a level.
        assertFalse(GameEngine.isEnabled(GameEngine.optionRows[1])); // no difficulty change inside a level
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.selectRows, 3000, "pause menu");
        emu.press(Emulator.SOFT_RIGHT); // resume
        emu.waitUntil(() -> !GameEngine.menuOpen, 3000, "level resumed");
        assertEquals(6, GameEngine.sceneState);
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void e_textSplitKeepsBlankLinesAndTheWidth() {
        // The input has an empty line between "a" and "b", then a run of 100 W characters with no
        // break, which must still be cut to the width.
        String text = "a\n\nb\n" + "W".repeat(100);
        emu.read(() -> GraphicsUtil.splitSectorText(text, GameScreen.font, 204));
        List<String> lines = new ArrayList<>();
        // sectorBounds holds a start and end offset into the text for each line, at indexes 2i and
        // 2i+1.
        for (int i = 0; i < GraphicsUtil.sectorCount; i++) {
            lines.add(text.substring(GraphicsUtil.sectorBounds[2 * i], GraphicsUtil.sectorBounds[2 * i + 1]));
        }
        assertEquals(Arrays.asList("a", "", "b"), lines.subList(0, 3));
        // Joining the remaining lines must give back all 100 Ws, so the split neither drops nor
        // repeats characters.
        assertEquals("W".repeat(100), String.join("", lines.subList(3, lines.size())));
        for (String line : lines) {
            // Every line, including each piece of the W run, must be at most 204 pixels wide in
            // the game font.
            assertTrue(line, GameScreen.font.stringWidth(line) <= 204);
        }
    }
}
