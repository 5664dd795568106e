import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Level data, won by play: mission 1 (stage 0, rescue 1 of 2 and neutralise exactly 9) loaded from
 * the menus and played with keys only. The leader walks a breadth-first path over the collision
 * grid, faces each terrorist from the corridor and shoots, opens the two hidden rooms' doors and
 * walks into the hostage; the goal check then opens the cleared box and confirming it shows the result.
 */
public class MissionWonTest {
    static final int T = 28;
    static final int[] DIRS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
    static Emulator emu;
    static int stalls;

    @Test
    public void goalsMetByPlayEndTheMissionAsWon() {
        emu = Emulator.start("MainMIDlet");
        Levels.toLevelList(emu, 1);
        assertEquals(1, GameEngine.selectedRow); // the first mission, preselected
        emu.fire();
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 16, 20000, "the level's picture screen");
        assertEquals(0, GameEngine.stage);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");

        // Corridor spots facing each room's guard, the two hidden rooms' doors and the hostage's cell.
        int[][] spots = {{12, 18}, {9, 17}, {8, 13}, {7, 12}, {12, 12}, {13, 8}, {9, 7}, {9, 3}, {12, 2}};
        for (int[] s : spots) {
            sweep(s[0], s[1]);
        }
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 1, 5000,
                "the cleared box, counters " + Arrays.toString(Actor.scoreCounters));
        assertEquals(1, GameEngine.levelOutcome);
        assertEquals(9, Actor.scoreCounters[0]);
        assertEquals(1, Actor.scoreCounters[2]);
        assertTrue(Actor.team[0].stats[0] > 0);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 9, 3000, "result screen");
        assertTrue(HelpScreen.highScores[0] > 0);
        assertEquals("[]", emu.errors().toString());
    }

    /** Walks to (c, r), fighting every terrorist that comes within reach; a door opened on the way ends the walk. */
    static void sweep(int c, int r) {
        boolean opened = false;
        while (true) {
            opened |= walkTo(c, r, () -> { Actor e = nearestEnemy(4); return e != null && facing(e) != 0; });
            Actor e = nearestEnemy(5);
            if (e != null) {
                fight(e);
            } else if (opened || Actor.team[0].x / T == c && Actor.team[0].y / T == r) {
                return;
            }
        }
    }

    /** Faces the terrorist from within three tiles on its row or column and shoots until it is down. */
    static void fight(Actor e) {
        int slot = e.slot;
        BooleanSupplier down = () -> e.slot != slot || e.stats[0] <= 0;
        long end = System.currentTimeMillis() + 30000;
        while (!down.getAsBoolean()) {
            assertTrue("terrorist at " + e.x / T + "," + e.y / T + " still up", System.currentTimeMillis() < end);
            int face = facing(e);
            if (face == 0) {
                walkTo(e.x / T, e.y / T, () -> down.getAsBoolean() || facing(e) != 0);
            } else {
                if (Actor.team[0].stats[3] != face) {
                    emu.press(emu.key(face == 2 ? Canvas.RIGHT : face == 4 ? Canvas.LEFT : face == 3 ? Canvas.UP : Canvas.DOWN));
                }
                emu.fire();
            }
        }
    }

    /** The facing (2 right, 4 left, 3 up, 5 down) whose firing ring holds e in a clear line on the leader's row or column, else 0. */
    static int facing(Actor e) {
        Actor l = Actor.team[0];
        int dc = e.x / T - l.x / T, dr = e.y / T - l.y / T;
        if (dc != 0 && dr != 0 || Math.abs(dc + dr) > 3 || dc + dr == 0) {
            return 0;
        }
        for (int i = 1; i < Math.abs(dc + dr); i++) {
            if (wall(l.x / T + Integer.signum(dc) * i, l.y / T + Integer.signum(dr) * i)) {
                return 0;
            }
        }
        return dc > 0 ? 2 : dc < 0 ? 4 : dr > 0 ? 5 : 3;
    }

    static boolean wall(int c, int r) {
        return (TileMap.tileFlags[r * TileMap.mapCols + c] & 1) != 0;
    }

    /** Holds the arrow of each straight run of a shortest path until the leader stands on (c, r) or stop holds; true when a door was opened. */
    static boolean walkTo(int c, int r, BooleanSupplier stop) {
        long end = System.currentTimeMillis() + 60000;
        while (!(Actor.team[0].x / T == c && Actor.team[0].y / T == r) && !stop.getAsBoolean()) {
            assertTrue("leader stuck at " + Actor.team[0].x + "," + Actor.team[0].y + " on the way to " + c + "," + r, System.currentTimeMillis() < end);
            if (GameEngine.playerMode == 1) { // walked into a door: its pad, up slot = open
                emu.up();
                emu.fire();
                return true;
            }
            int[] run = emu.read(() -> route(c, r));
            assertNotNull("no path to " + c + "," + r, run);
            int key = emu.key(DIRS[run[0]]), tx = run[1] * T + 14, ty = run[2] * T + 18;
            int[] last = {0};
            long[] moved = {System.currentTimeMillis()};
            emu.keyDown(key);
            emu.waitUntil(() -> {
                Actor l = Actor.team[0];
                if (l.x + 1000 * l.y != last[0]) {
                    last[0] = l.x + 1000 * l.y;
                    moved[0] = System.currentTimeMillis();
                }
                boolean there = run[0] == 0 ? l.y <= ty + 1 : run[0] == 1 ? l.y >= ty - 1 : run[0] == 2 ? l.x <= tx + 1 : l.x >= tx - 1;
                return there || stop.getAsBoolean() || GameEngine.playerMode != 3 || System.currentTimeMillis() - moved[0] > 600;
            }, 30000, "a straight run");
            emu.release(key);
            if (System.currentTimeMillis() - moved[0] > 600) { // held up: a side step
                emu.press(emu.key(DIRS[(run[0] < 2 ? 2 : 0) + ++stalls % 2]));
            }
        }
        return false;
    }

    /** Path lengths to (c, r) over floor cells not taken by a blocking object (the game's own test: flag 0x20 unset). */
    static int[] distances(int c, int r) {
        int cols = TileMap.mapCols, n = cols * TileMap.mapRows, goal = r * cols + c;
        boolean[] blocked = new boolean[n];
        for (int i = 0; i < n; i++) {
            blocked[i] = (TileMap.tileFlags[i] & 1) != 0;
        }
        for (int i = 0; i < GameScreen.objectCount; i++) {
            Actor a = GameScreen.objects[i];
            if (!a.flagArray[5] && !a.dead && a != Actor.team[0]) {
                blocked[a.y / T * cols + a.x / T] = true;
            }
        }
        blocked[goal] = false;
        int[] dist = new int[n];
        Arrays.fill(dist, 9999);
        dist[goal] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(goal);
        while (!queue.isEmpty()) {
            int k = queue.poll();
            for (int m : new int[] {k - cols, k + cols, k - 1, k + 1}) {
                if (!blocked[m] && dist[m] == 9999) {
                    dist[m] = dist[k] + 1;
                    queue.add(m);
                }
            }
        }
        return dist;
    }

    /** {direction index into DIRS, col, row of the end} of the first straight run from the leader toward (c, r), or null. */
    static int[] route(int c, int r) {
        int cols = TileMap.mapCols, at = Actor.team[0].y / T * cols + Actor.team[0].x / T;
        int[] dist = distances(c, r);
        int[] steps = {-cols, cols, -1, 1};
        for (int d = 0; d < 4; d++) {
            if (dist[at] < 9999 && dist[at + steps[d]] == dist[at] - 1) {
                int k = at + steps[d];
                while (dist[k] > 0 && dist[k + steps[d]] == dist[k] - 1) {
                    k += steps[d];
                }
                return new int[] {d, k % cols, k / cols};
            }
        }
        return null;
    }

    /** The live terrorist with the shortest path (at most range steps) from the leader, or null. */
    static Actor nearestEnemy(int range) {
        return emu.read(() -> {
            int[] dist = distances(Actor.team[0].x / T, Actor.team[0].y / T);
            Actor best = null;
            int bestSteps = range + 1;
            for (int i = 0; i < GameScreen.objectCount; i++) {
                Actor a = GameScreen.objects[i];
                if ((a.typeId == 1 || a.typeId == 25) && a.stats[0] > 0 && !a.dead) {
                    int k = a.y / T * TileMap.mapCols + a.x / T;
                    int steps = 1 + Math.min(Math.min(dist[k - 1], dist[k + 1]), Math.min(dist[k - TileMap.mapCols], dist[k + TileMap.mapCols]));
                    if (steps < bestSteps) {
                        best = a;
                        bestSteps = steps;
                    }
                }
            }
            return best;
        });
    }
}
