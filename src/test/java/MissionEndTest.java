/*
 * Drives one emulated game through the ends of missions, with the tests run in name order and each
 * one starting on the screen the previous one left. The shared emulator and the game's statics
 * carry that state: a leaves the result screen for b, b the level list for c, c a running level
 * for d, and d the level list for e. Each test stages a win by writing goal counters inside
 * emu.read and then waits on GameEngine.sceneState and the pending action to follow the cleared
 * box, result (9), skill cards (13), ending (19) and level list.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A won mission leads to the cleared box, the result, the skill cards, the next level; the last one to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionEndTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Emulator.start("MainMIDlet");
        // The first test expects the level list to be open already.
        Levels.toLevelList(emu, 1);
    }

    @Test
    public void a_goalsMetOpenTheClearedBoxThenTheResult() {
        Levels.enter(emu, 1); // stage 0: rescue 1, neutralise exactly 9
        // Stage 0 starts on its picture screen; the left soft key goes back into play, where the
        // goal check can run.
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "level picture");
        emu.press(Emulator.SOFT_LEFT);
        emu.read(() -> { // set-up: the goals, 1 rescued and 9 captured (captures score 5 each)
            Actor.scoreCounters[2] = 1;
            Actor.scoreCounters[1] = 9;
            return null;
        });
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 1, 5000, "cleared box");
        assertEquals(1, GameEngine.levelOutcome);
        // The money is read before the cleared box is confirmed, because the result screen adds
        // the reward and the check below expects two 50s on top.
        int money = Actor.money;
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 9, 3000, "result screen");
        assertEquals(4, GameEngine.earnedPoints); // 50 + 1*5 + 9*5 = 100 -> (100 - 60) / 10
        assertEquals(money + 50 + 50, Actor.money);
        // The top high score is the same 100 total that the earned points are derived from.
        assertEquals(100, HelpScreen.highScores[0]);
    }

    @Test
    public void b_skillCardsSpendPointsSaveAndUnlock() {
        // Confirming the result screen opens the skill cards, with the 4 points earned above.
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 13, 3000, "skill cards");
        assertEquals(4, GameEngine.skillPoints);
        emu.fire(); // edit card 0, bar 0 (speed); down switches to bar 1 (recharge)
        emu.down();
        emu.right();
        emu.right();
        emu.press(Emulator.SOFT_RIGHT); // stop editing
        emu.down(); // card 1: bar 2 leader hit chance, bar 3 leader HP
        emu.fire();
        emu.down();
        emu.right();
        emu.left(); // refund
        emu.right();
        // Two rights on bar 1 and right, left, right on bar 3 spend 2 + 1 = 3 of the 4 points,
        // which leaves 1.
        assertEquals(2, GameEngine.skillLevels[1][1]);
        assertEquals(1, GameEngine.skillLevels[3][1]);
        assertEquals(1, GameEngine.skillPoints);
        emu.press(Emulator.SOFT_LEFT); // a point is left: asks first, 64 stays
        emu.press(Emulator.SOFT_RIGHT);
        assertEquals(13, GameEngine.sceneState);
        // After the question was refused, these two presses ask again and accept, which leaves the
        // cards.
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 8000, "level list");
        assertEquals(2, GameEngine.unlockedLevel);
        assertEquals(4, Actor.reloadPeriod); // 5 - 2 / 2
        // The first 14 saved values: index 0 holds the unlocked level (2) and index 12 the money
        // after the reward.
        int[] record = new int[14];
        for (int i = 0; i < 14; i++) {
            record[i] = Levels.saved(i);
        }
        assertArrayEquals(new int[] {2, 0, 5, 4, 0, 2, 0, 1, 0, 0, 0, 0, Actor.money, 1}, record);
    }

    @Test
    public void c_theNextLevelAppliesTheBars() {
        // The value is read before the next level loads, so the difference shows what the one
        // point on the leader HP bar adds.
        int base = GameEngine.fullHp[0];
        Levels.enter(emu, 2);
        assertEquals(base + 5, GameEngine.fullHp[0]); // the same leader record on stages 0 and 1
        assertEquals(4, Actor.reloadPeriod);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void d_theLastMissionEndsInTheEndingThenTheFullList() {
        emu.read(() -> { // set-up: leave the level, with every mission open
            GameEngine.unlockedLevel = 15;
            // Saved because a level load reads the save.
            GameEngine.saveProgress();
            return null;
        });
        emu.press(Emulator.SOFT_LEFT); // pause menu
        // From the pause menu, row id 15 and a confirming left press return to the start menu with
        // every mission open.
        MenusTest.pick(emu, 15);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.pendingMode == 2, 8000, "start menu");
        emu.fire(); // Continue is preselected
        // Row 15 is stage 14, the last mission.
        Levels.enter(emu, 15);
        emu.read(() -> { // set-up: stage 14's goals, 6 rescued, 21 neutralised, 3 defused, the boss, 1 evidence
            Actor.scoreCounters[2] = 6;
            Actor.scoreCounters[0] = 21;
            Actor.scoreCounters[7] = 3;
            Actor.scoreCounters[3] = 1;
            GameEngine.bossesCaptured = 1;
            Actor.scoreCounters[1] = 1;
            return null;
        });
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 1, 5000, "cleared box");
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 9, 3000, "result screen");
        emu.press(Emulator.SOFT_LEFT);
        // After the last mission, confirming the result goes to the ending instead of the skill
        // cards.
        emu.waitUntil(() -> GameEngine.sceneState == 19, 3000, "ending");
        emu.sleepFrames(5);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 8000, "level list");
        assertEquals(16, GameEngine.unlockedLevel);
        assertEquals(16, Levels.saved(0));
        // Winning stage 14 raises the unlocked level to 16, saves it, and highlights the last row.
        assertEquals(15, GameEngine.selectedRow);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void e_stage7ShowsItsPictureBeforeTheResult() {
        Levels.enter(emu, 8);
        emu.read(() -> { // set-up: stage 7's goals, 11 neutralised and 4 defused
            Actor.scoreCounters[0] = 11;
            Actor.scoreCounters[7] = 4;
            return null;
        });
        emu.waitUntil(() -> GameEngine.sceneState == 16, 5000, "stage 7 picture");
        // Stage 7 goes to its picture screen without raising the cleared box.
        assertFalse(GameEngine.actionPending);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 9, 3000, "result screen");
        // Using the formula above, (81 - 60) / 10 gives 2 in integer division.
        assertEquals(2, GameEngine.earnedPoints); // 50 + 11 + 4*5 = 81
    }
}
