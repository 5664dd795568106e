/*
 * Exercises saving and loading progress in the record store counter4. A missing store gives
 * defaults, and a new game over progress writes one record. Every saved field survives
 * saveProgress followed by loadProgress. A short corrupt record is replaced by defaults, and a
 * deleted store resets the high scores. The tests share one emulator at the start menu and run in
 * name order, each depending on the store state the previous one left. records counts records
 * inside emu.read and maps any exception, including a missing store, to -1.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress saved in the record store "counter4" and read back, and its missing/corrupt branches. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Emulator emu;
    /**
     * Error count at boot, so b_ can check that no new errors were logged rather than expecting an
     * empty list.
     */
    static int errors;

    /** Number of records in "counter4", -1 when the store does not exist. */
    static int records() {
        return emu.read(() -> {
            try {
                // With false the store is not created when missing, so the open throws and the
                // catch returns -1.
                RecordStore rs = RecordStore.openRecordStore("counter4", false);
                int n = rs.getNumRecords();
                rs.closeRecordStore();
                return n;
            } catch (Exception e) {
                return -1;
            }
        });
    }

    @BeforeClass
    public static void boot() {
        emu = MenusTest.toStartMenu();
        errors = emu.errors().size();
    }

    @Test
    public void a_nothingSavedYetMeansDefaults() {
        // A first run has no store at all, yet the defaults show level 1 unlocked and 15 zero high
        // scores.
        assertEquals(-1, records());
        assertEquals(1, GameEngine.unlockedLevel);
        assertArrayEquals(new int[15], HelpScreen.highScores);
    }

    @Test
    public void b_newGameOverProgressSavesOneRecord() {
        // Progress above 1 makes New game (row 6) first warn that saved progress will be erased.
        GameEngine.unlockedLevel = 2; // as if a mission had been won
        MenusTest.pick(emu, 6);
        // A reference comparison: the shown text must be the very string at index 43.
        emu.waitUntil(() -> MenusTest.text() == GraphicsUtil.textStrings[43], 3000, "erase warning");
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.difficultyRows, 3000, "difficulty list");
        assertEquals(1, records());
        // Record size is 14 four-byte values, then 8 bytes, then 15 four-byte high scores: 56 + 8
        // + 60 = 124 bytes.
        assertEquals(14 * 4 + 8 + 15 * 4, GameScreen.readRecord("counter4").length);
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void c_everySavedValueComesBackAndTheRecordIsReplaced() {
        GameEngine.unlockedLevel = 7;
        Actor.damageBonus = 2;
        Actor.magazineSize = 11;
        Actor.reloadPeriod = 4;
        for (int i = 0; i < 8; i++) {
            // Row i gets i % 4 in column i % 2, for example row 5 gets 1 in column 1, so a swapped
            // row or column fails the later check.
            GameEngine.skillLevels[i][i % 2] = i % 4;
        }
        Actor.money = 1234;
        GameEngine.skillPoints = 3;
        GameEngine.recordStamp = 99L;
        GameEngine.saveProgress(); // as a purchase or a won mission does
        // 900 for slot 4 beats the stored 0 and is written at once; 100 afterwards is lower and is
        // dropped.
        HelpScreen.submitScore(4, 900); // a better score saves at once
        HelpScreen.submitScore(4, 100); // a worse one is not kept
        // Both saves replaced the single record instead of adding a second one.
        assertEquals(1, records());
        // Every field is cleared, and highScores set to null, so only loadProgress can bring the
        // values back.
        GameEngine.unlockedLevel = 0;
        Actor.damageBonus = Actor.magazineSize = 0;
        Actor.reloadPeriod = 0;
        GameEngine.skillLevels = new int[8][2];
        Actor.money = GameEngine.skillPoints = 0;
        GameEngine.recordStamp = 0L;
        HelpScreen.highScores = null;
        GameEngine.loadProgress(); // as the game does at start, after the questions and at each level
        assertEquals(7, GameEngine.unlockedLevel);
        assertEquals(2, Actor.damageBonus);
        assertEquals(11, Actor.magazineSize);
        assertEquals(4, Actor.reloadPeriod);
        for (int i = 0; i < 8; i++) {
            assertEquals(i % 4, GameEngine.skillLevels[i][i % 2]);
        }
        assertEquals(1234, Actor.money);
        assertEquals(3, GameEngine.skillPoints);
        assertEquals(99L, GameEngine.recordStamp);
        assertEquals(900, HelpScreen.highScores[4]);
        // The total is 900 because every other slot is still zero from the defaults.
        assertEquals(900, HelpScreen.totalScore());
    }

    @Test
    public void d_corruptRecordIsReplacedByDefaults() {
        // Five bytes are far short of the 124-byte layout that b_ measured.
        GameScreen.writeRecord("counter4", new byte[] {0, 0, 0, 5, 1});
        GameEngine.loadProgress();
        assertEquals(0, GameEngine.unlockedLevel); // what a new game leaves: only training is open
        assertEquals(0, Actor.damageBonus);
        assertEquals(5, Actor.magazineSize);
        assertEquals(5, Actor.reloadPeriod);
        assertEquals(0, Actor.money);
        assertArrayEquals(new int[15], HelpScreen.highScores);
        assertEquals(1, records());
        // The defaults were written with unlockedLevel 0, and a second load turns that into 1.
        GameEngine.loadProgress(); // the defaults were saved; unlockedLevel 0 reads back as 1
        assertEquals(1, GameEngine.unlockedLevel);
        assertEquals(5, Actor.magazineSize);
    }

    @Test
    public void e_missingRecordClearsOnlyTheHighScores() throws Exception {
        // A non-zero score in memory before the delete shows that loading with no store clears
        // scores already held.
        HelpScreen.highScores[0] = 50;
        emu.read(() -> {
            try {
                // A failed delete becomes an AssertionError, so the test cannot go on to load a
                // record that still exists.
                RecordStore.deleteRecordStore("counter4");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        assertEquals(-1, records());
        GameEngine.loadProgress();
        assertEquals(1, GameEngine.unlockedLevel);
        assertEquals(Arrays.toString(new int[15]), Arrays.toString(HelpScreen.highScores));
    }
}
