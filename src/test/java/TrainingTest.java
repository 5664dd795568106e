/*
 * Checks the training level and a stage's level picture on one emulator that is brought to the
 * level list once and reused in name order. page waits for a tutorial dialog (actionType 7). It
 * then asserts which sign the dialog belongs to through levelCounter, and the shown and total page
 * counts the engine keeps in purchaseCounts. The tests walk into signs and page through them with
 * the left soft key. c_ reaches the last sign, whose final confirm saves money and returns to the
 * list, and d_ then enters level row 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The training's tutorial pages and signs (the last one saves and returns to the list), a stage's level picture. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
        Levels.toLevelList(emu, 1);
    }

    static void page(int levelCounter, int shown, int pages) {
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 7, 5000, "tutorial page");
        assertEquals(levelCounter, GameEngine.levelCounter);
        // While a tutorial is open, purchaseCounts holds {page shown, pages}, for example {1, 3}
        // on the first of three pages.
        assertArrayEquals(new int[] {shown, pages}, GameEngine.purchaseCounts);
    }

    @Test
    public void a_trainingOpensTheFirstPageAndNeverFails() {
        Levels.enter(emu, 0);
        // Training is stage -1, and its first page opens on entry with counts {0, 0}.
        assertEquals(-1, GameEngine.stage);
        page(0, 0, 0);
        emu.press(Emulator.SOFT_LEFT);
        assertFalse(GameEngine.actionPending);
        // hostagesLost 5 is past any fail limit, yet training must stay in sceneState 6; the
        // counter is reset to 0 afterwards.
        emu.read(() -> GameEngine.hostagesLost = 5); // set-up: a fail counter past any limit
        emu.sleepFrames(5);
        assertEquals(6, GameEngine.sceneState);
        GameEngine.hostagesLost = 0;
    }

    @Test
    public void b_walkingIntoASignPagesThroughIt() {
        // The key is held until the sign's dialog opens, then released.
        emu.keyDown(emu.key(javax.microedition.lcdui.Canvas.RIGHT)); // the first sign is 4 tiles right of the start
        emu.waitUntil(() -> GameEngine.actionPending, 8000, "first sign");
        emu.release(emu.key(javax.microedition.lcdui.Canvas.RIGHT));
        page(2, 1, 3);
        emu.press(Emulator.SOFT_LEFT);
        page(2, 2, 3);
        emu.press(Emulator.SOFT_LEFT);
        page(2, 3, 3);
        emu.press(Emulator.SOFT_LEFT);
        assertFalse(GameEngine.actionPending);
    }

    @Test
    public void c_theLastSignSavesAndReturnsToTheList() {
        emu.read(() -> { // set-up: skip the walk, the leader stands 3 tiles below the last sign (tile 11, 2)
            // Tile (11,5) in pixels: 28-pixel tiles, offset by +14 across and +18 down as the
            // placement helpers also do.
            Actor.team[0].x = 11 * 28 + 14;
            Actor.team[0].y = 5 * 28 + 18;
            Actor.money = 77;
            return null;
        });
        // Twenty frames let the view follow the moved leader and bring the sign in before the
        // walk.
        emu.sleepFrames(20); // the view follows and the sign comes into the pool
        emu.keyDown(emu.key(javax.microedition.lcdui.Canvas.UP));
        emu.waitUntil(() -> GameEngine.actionPending, 8000, "last sign");
        emu.release(emu.key(javax.microedition.lcdui.Canvas.UP));
        page(20, 1, 2);
        emu.press(Emulator.SOFT_LEFT);
        page(20, 2, 2);
        // On the last page the right soft key declines, so the level stays at sceneState 6 with no
        // dialog open.
        emu.press(Emulator.SOFT_RIGHT); // 64 stays in training
        emu.sleepFrames(3);
        assertEquals(6, GameEngine.sceneState);
        assertFalse(GameEngine.actionPending);
        emu.keyDown(emu.key(javax.microedition.lcdui.Canvas.UP));
        emu.waitUntil(() -> GameEngine.actionPending, 8000, "last sign again");
        emu.release(emu.key(javax.microedition.lcdui.Canvas.UP));
        // The first press closes page 1 and the second confirms page 2, which saves and leaves for
        // the level list.
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 8000, "level list");
        // Saved slot 12 holds the 77 money set before the walk, and levelCounter is back to 0.
        assertEquals(77, Levels.saved(12));
        assertEquals(0, GameEngine.levelCounter);
    }

    @Test
    public void d_stage0ShowsItsPictureOncePerEntry() {
        Levels.enter(emu, 1);
        // Entering level row 1 first shows a picture (sceneState 16), which the left soft key
        // closes.
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "level picture");
        emu.press(Emulator.SOFT_LEFT);
        assertEquals(6, GameEngine.sceneState);
        // Fifteen more frames must not bring the picture back.
        emu.sleepFrames(15);
        assertEquals(6, GameEngine.sceneState);
        assertEquals("[]", emu.errors().toString());
    }
}
