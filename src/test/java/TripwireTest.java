/*
 * Drives training's tripwire: the control-box pad, the timed pipe puzzle, the laser hurting the
 * leader, disarming through a solved puzzle, and the laser being hidden when the level is left.
 * The tests share one emulator entered once through Training.enter and run in name order. d_ and
 * e_ restart the level first because c_ springs the trap. d_ reads the board by reflection and
 * plans the cheapest moves with solve, turns and search. It feeds the plan one key per frame with
 * Training.tap, so each press is read against the cursor position the plan assumes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Training's tripwire (emitter at cell 8,10, post 13,10, control box 10,13), its two-choice pad and the pipe puzzle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TripwireTest {
    /**
     * MIDP key codes for the number keys 2, 4, 5, 6 and 8, sent raw through keyDown and tap.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Training.enter();
    }

    /** The leader walks up the corridor into the control box, which opens the two-choice pad. */
    static void openPad() {
        // Two rows below the control box at (10,13), so walking up reaches it.
        Training.place(emu, 10, 15);
        emu.keyDown(UP);
        emu.waitUntil(() -> GameEngine.playerMode == 4, 3000, "two-choice pad");
        emu.release(UP);
        assertEquals(0, GameEngine.selectSubIndex);
        // Value 3 here is the box before the trap is sprung or disarmed; c_ and d_ expect 4
        // afterwards.
        assertEquals(3, Actor.lookupFrameValue(GameEngine.padBoxSlot, 3, 1));
        assertEquals(GameEngine.padBoxSlot, GameEngine.wireBoxSlot);
        assertEquals(5, Actor.lookupFrameValue(GameEngine.padEmitterSlot, 3, 1));
    }

    /** Second choice: the pipe puzzle with its 15-second clock, held under the instructions until 32. */
    static Object startPuzzle() {
        openPad();
        emu.press(DOWN);
        assertEquals(1, GameEngine.selectSubIndex);
        emu.press(Emulator.SOFT_LEFT);
        assertEquals(18, GameEngine.sceneState);
        assertEquals(2, GameEngine.modeIndex);
        emu.sleepFrames(5);
        // The clock holds at 15000 ms while the instructions show and starts only after the left
        // soft key.
        assertEquals(15000, GameEngine.timeLeftMs);
        emu.press(Emulator.SOFT_LEFT);
        emu.sleepFrames(3);
        assertTrue(GameEngine.timeLeftMs < 15000);
        // Returns the engine's private board so d_ can read its tiles.
        return Training.field(GameEngine.class, null, "pipeBoard");
    }

    /**
     * Open sides for each tile value, in the order left, down, right, up: 0-1 are straights, 2-5
     * corners and 6-9 three-way pieces.
     */
    static final int[][] OPEN = {{1, 0, 1, 0}, {0, 1, 0, 1}, {1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 1}, {1, 0, 0, 1}, {1, 1, 1, 0}, {0, 1, 1, 1}, {1, 0, 1, 1}, {1, 1, 0, 1}};
    static int[] best;
    static int bestCost;

    /** Cheapest left-to-right path over the board values (sides left, down, right, up), as cell * 16 + rotations per cell. */
    static int[] solve(int[] v) {
        // 999 is above any reachable cost (35 cells at most 4 each plus 6), so the first path to
        // reach the right edge becomes best.
        bestCost = 999;
        // Each of the 7 rows of the 5-wide board is tried as a start, entered from the left side
        // (0). The start cost is the row index, the down taps needed to bring the cursor there
        // from cell 0.
        for (int row = 0; row < 7; row++) {
            boolean[] seen = new boolean[35];
            seen[row * 5] = true;
            search(v, row * 5, 0, new int[35], 0, row, seen);
        }
        return best;
    }

    /** Rotations (5 presses) that open sides a and b of a tile of value value, or -1: 0-1, 2-5 and 6-9 turn within their family. */
    static int turns(int value, int a, int b) {
        // Family start and size come from the value. Example: value 3 with k = 2 gives first 2,
        // size 4, and w = 2 + (1 + 2) % 4 = 5.
        int first = value <= 1 ? 0 : value <= 5 ? 2 : 6, size = value <= 1 ? 2 : 4;
        for (int k = 0; k < size; k++) {
            int w = first + (value - first + k) % size;
            if (OPEN[w][a] == 1 && OPEN[w][b] == 1) {
                return k;
            }
        }
        return -1;
    }

    static void search(int[] v, int cell, int in, int[] path, int len, int cost, boolean[] seen) {
        // The loop stops once the running cost reaches the best found so far, pruning every longer
        // branch.
        for (int out = 0; out < 4 && cost < bestCost; out++) {
            // The side the pipe came in through cannot also be its exit.
            int t = out == in ? -1 : turns(v[cell], in, out);
            // col is the column after leaving the cell, and col 5 means leaving through the right
            // edge, the goal; next steps +5 for down (1) and -5 for up (3).
            int col = cell % 5 + (out == 0 ? -1 : out == 2 ? 1 : 0), next = cell + (out == 0 ? -1 : out == 1 ? 5 : out == 2 ? 1 : -5);
            if (t < 0) {
                continue;
            }
            // The cell and its turn count are packed into one int, for example cell 7 with 2 turns
            // gives 114.
            path[len] = cell * 16 + t;
            if (col == 5 && cost + t < bestCost) {
                bestCost = cost + t;
                best = java.util.Arrays.copyOf(path, len + 1);
            } else if (col >= 0 && col < 5 && next >= 0 && next < 35 && !seen[next]) {
                seen[next] = true;
                // The neighbour is entered from the opposite side, (out + 2) % 4, and the cost
                // adds the turns plus 1 tap to move the cursor there.
                search(v, next, (out + 2) % 4, path, len + 1, cost + t + 1, seen);
                // The cell is unmarked on return so other branches may pass through it.
                seen[next] = false;
            }
        }
    }

    static boolean laser() {
        return GameEngine.linePoints[0][1] != 0 && GameEngine.linePoints[1][1] != 0;
    }

    @Test
    public void a_firstChoiceJustClosesThePad() {
        openPad();
        emu.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameEngine.playerMode);
        assertEquals(6, GameEngine.sceneState);
        // The first choice leaves the laser live.
        assertTrue(laser());
    }

    @Test
    public void b_timeRunningOutFailsAndLeavesTheTrap() {
        startPuzzle();
        // Up to 17000 ms allows the full 15-second clock to run out and the game to return to the
        // level.
        emu.waitUntil(() -> GameEngine.sceneState == 6, 17000, "the clock to run out");
        assertEquals(GraphicsUtil.textStrings[242], GameEngine.titleText);
        assertTrue(laser());
        assertEquals(3, Actor.lookupFrameValue(GameEngine.padBoxSlot, 3, 1));
        // Slot 8 counts disarmed traps and stays 0 on failure.
        assertEquals(0, Actor.scoreCounters[8]);
    }

    @Test
    public void c_crossingTheLaserHurtsOnceAndSpringsTheTrap() {
        int box = GameEngine.padBoxSlot;
        Training.place(emu, 11, 12);
        emu.keyDown(UP);
        // Health below 90 marks the first hit; the followers keep 90.
        emu.waitUntil(() -> Actor.team[0].stats[0] < 90, 3000, "the laser to hit");
        emu.release(UP);
        emu.sleepFrames(10);
        // Ten more frames on the wire leave the leader at 40, so the laser hit only once.
        assertEquals(40, Actor.team[0].stats[0]);
        assertEquals(90, Actor.team[1].stats[0]);
        assertEquals(90, Actor.team[2].stats[0]);
        assertFalse(laser());
        // Springing the trap counts one in bombsLost and sets the box to value 4.
        assertEquals(1, GameEngine.bombsLost);
        assertEquals(4, Actor.lookupFrameValue(box, 3, 1));
        assertEquals(GraphicsUtil.textStrings[165], GameEngine.titleText);
    }

    @Test
    public void d_aJoinedPipeRemovesTheLaserAndCountsTheTrap() {
        Training.restart(emu);
        Object board = startPuzzle();
        Tile[] tiles = (Tile[]) Training.field(PipeBoard.class, board, "tiles");
        int[] v = new int[35];
        for (int i = 0; i < 35; i++) {
            v[i] = tiles[i].value;
        }
        int[] steps = solve(v);
        // Zero turns on every step means the board was dealt already joined.
        if (java.util.Arrays.stream(steps).allMatch(step -> step % 16 == 0)) {
            // The game traces the pipe only after a turn, so a board dealt joined gets its first tile turned full circle.
            steps[0] += v[steps[0] / 16] <= 1 ? 2 : 4;
        }
        int cursor = 0;
        for (int step : steps) {
            int cell = step / 16;
            while (cursor != cell) {
                // The row is matched first with down or up, then the column with right or left.
                int key = cursor / 5 < cell / 5 ? DOWN : cursor / 5 > cell / 5 ? UP : cursor < cell ? RIGHT : LEFT;
                // tap presses only between frames and then waits a frame, so each move is read
                // before the next one.
                Training.tap(emu, () -> key);
                cursor += key == DOWN ? 5 : key == UP ? -5 : key == RIGHT ? 1 : -1;
            }
            // Each fire turns the tile under the cursor once.
            for (int k = 0; k < step % 16; k++) {
                Training.tap(emu, () -> FIRE);
            }
        }
        // leaking turns true once the joined pipe is traced.
        assertTrue((Boolean) Training.field(PipeBoard.class, board, "leaking"));
        emu.waitUntil(() -> GameEngine.sceneState == 6, 5000, "back in the level");
        assertFalse(laser());
        assertEquals(1, Actor.scoreCounters[8]);
        assertEquals(1, GameEngine.tripwiresDisarmed);
        // Disarming sets the emitter's value at index 18 to -1 and the box's value to 4.
        assertEquals(-1, Actor.lookupFrameValue(GameEngine.padEmitterSlot, 18, 1));
        assertEquals(4, Actor.lookupFrameValue(GameEngine.padBoxSlot, 3, 1));
        assertEquals(GraphicsUtil.textStrings[237], GameEngine.titleText);
        // Row 12 puts the leader at y 354; the wire row 10 is at 10 * 28 + 18 = 298, so y below
        // 298 means the leader crossed it unhurt at 90.
        Training.place(emu, 11, 12);
        emu.hold(UP, 1000);
        assertTrue(Actor.team[0].y < 298);
        assertEquals(90, Actor.team[0].stats[0]);
        assertEquals("[]", emu.errors().toString());
    }

    /** Leaving a level with its laser live hides the whole line, so the next level does not act on the old trap. */
    @Test
    public void e_leavingWithTheLaserLiveHidesIt() {
        Training.restart(emu);
        Training.place(emu, 10, 15);
        // Waits until the line is live again after the restart before leaving.
        emu.waitUntil(TripwireTest::laser, 3000, "laser live");
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.selectRows, 3000, "pause menu");
        // Row 15 returns to the title after a confirm (actionType 5).
        MenusTest.pick(emu, 15);
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 5, 3000, "return-to-title question");
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen, 5000, "title");
        // Leaving with the line live zeroes its second point, so laser() no longer reports it.
        assertEquals(0, GameEngine.linePoints[1][1]);
    }
}
