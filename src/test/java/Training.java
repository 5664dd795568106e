import java.util.function.IntSupplier;

/** Test helper for the mini-game tests: a fresh game walked to the training level, the team placed, keys timed to a frame. */
final class Training {
    /** Logos, both questions, New game, Normal, the story, level-list row 0, the briefing; then the first tutorial page is closed. */
    static Emulator enter() {
        Emulator emu = Emulator.start("MainMIDlet");
        Levels.toLevelList(emu, 1);
        while (GameEngine.selectedRow != 0) {
            emu.up();
        }
        emu.fire();
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        closePage(emu);
        return emu;
    }

    /** Pause menu, "restart level", confirm; the level reloads with its objects as authored. */
    static void restart(Emulator emu) {
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.selectRows, 3000, "pause menu");
        MenusTest.pick(emu, 41);
        emu.waitUntil(() -> GameEngine.actionPending && GameEngine.actionType == 4, 3000, "restart question");
        emu.press(Emulator.SOFT_LEFT);
        closePage(emu);
    }

    /** Waits for the level and for the tutorial page that training opens on entry, and closes it. */
    private static void closePage(Emulator emu) {
        emu.waitUntil(() -> GameEngine.sceneState == 6 && GameEngine.actionPending && GameEngine.actionType == 7, 15000, "training level and its first page");
        while (GameEngine.actionPending) {
            emu.press(Emulator.SOFT_LEFT);
        }
    }

    /** Skips a walk: the leader at map cell (col, row), the followers one row below, the camera on the leader. */
    static void place(Emulator emu, int col, int row) {
        emu.read(() -> {
            for (int i = 0; i < 3; i++) {
                Actor.team[i].x = col * 28 + 14 + (i == 2 ? -28 : 0);
                Actor.team[i].y = row * 28 + 18 + (i == 0 ? 0 : 28);
            }
            TileMap.setFocus(null, false);
            TileMap.setFocus(Actor.team[0], false);
            return null;
        });
        emu.sleepFrames(3);
    }

    /** Taps the key that pick names (0 = not yet) in the gap between two frames, so the game reads it against that very state; returns it. */
    static int tap(Emulator emu, IntSupplier pick) {
        GameScreen screen = emu.<MainMIDlet>midlet().canvas;
        long end = System.currentTimeMillis() + 20000;
        int key;
        while ((key = emu.read(() -> {
            int k = pick.getAsInt();
            if (k != 0) {
                screen.keyPressed(k);
                screen.keyReleased(k);
            }
            return k;
        })) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no moment for a key came");
            }
            Emulator.sleep(5);
        }
        emu.sleepFrames(1);
        return key;
    }

    /** A private static field of the game, read for the test's own aim (the player sees it on screen). */
    static Object field(Class<?> c, Object owner, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
