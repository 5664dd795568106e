/** Shared walk for level tests: boot menus -> New game -> Normal -> story -> level list row -> briefing -> level. */
public final class Levels {
    private Levels() {}

    /** Boots through the first-run questions, starts a new normal game and enters level list row (0 training, k stage k-1). */
    public static Emulator enter(int row) {
        Emulator emu = Emulator.start("MainMIDlet");
        toLevelList(emu, row + 1);
        enter(emu, row);
        return emu;
    }

    /** Logos, both first-run questions, New game, Normal, the two story pages: ends on the level list, with at least unlocked rows open. */
    public static void toLevelList(Emulator emu, int unlocked) {
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.currentRows == GameEngine.soundRows, 15000, "sound question");
        emu.fire();
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "second question");
        emu.fire();
        emu.waitUntil(() -> GameEngine.pendingMode == 2 && GameEngine.menuOpen, 3000, "start menu");
        emu.fire(); // New game
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.difficultyRows, 3000, "difficulty");
        emu.fire(); // Normal
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.emptyRows, 3000, "story");
        GameEngine.unlockedLevel = Math.max(GameEngine.unlockedLevel, unlocked);
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 3000, "level list");
    }

    /** From the open level list: row (0 training, k = stage k-1), the briefing twice, until the level runs. */
    public static void enter(Emulator emu, int row) {
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 10000, "level list");
        while (GameEngine.selectedRow != row) {
            emu.press(GameEngine.selectedRow < row ? emu.key(javax.microedition.lcdui.Canvas.DOWN) : emu.key(javax.microedition.lcdui.Canvas.UP));
        }
        emu.fire();
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 15000, "level " + row);
        emu.sleepFrames(2); // the objects in view, the team first, come in on the first tick
    }

    /** Int i of the saved record "counter4" (0 unlockedLevel, 1 lifeCount, 2 clip, 3 cooldown, 4..11 bars, 12 money, 13 points). */
    public static int saved(int i) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameScreen.readRecord("counter4")));
            in.skipBytes(4 * i);
            return in.readInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Skips a walk another test covers: puts the team around map cell (col, row) and jumps the camera there. */
    public static void place(Emulator emu, int col, int row) {
        emu.read(() -> {
            for (int i = 0; i < 3; i++) {
                Actor.team[i].x = col * TileMap.tileWidth + 14;
                Actor.team[i].y = row * TileMap.tileHeight + 18 + (i == 0 ? 0 : 30);
            }
            TileMap.setFocus(null, false);
            TileMap.setFocus(Actor.team[0], false);
            return null;
        });
        emu.sleepFrames(3);
    }

    /** First live object of the given type whose cell is (col, row), or null. */
    public static Actor at(int type, int col, int row) {
        for (int i = 0; i < GameScreen.objectCount; i++) {
            Actor a = GameScreen.objects[i];
            if (a.typeId == type && a.x / TileMap.tileWidth == col && a.y / TileMap.tileHeight == row) return a;
        }
        return null;
    }
}
