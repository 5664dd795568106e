/** Test helper: walks a fresh game from the logos to a level, as a user would. */
final class LevelWalk {
    /** Logos, both first-run questions, New game, Normal, the two crawl texts: ends on the level list. */
    static void toLevelList(Emulator emu) {
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.currentRows == GameEngine.soundRows, 15000, "sound question");
        emu.fire();
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.toggleRows, 3000, "second question");
        emu.fire();
        emu.waitUntil(() -> GameEngine.pendingMode == 2 && GameEngine.menuOpen, 3000, "start menu");
        emu.fire(); // New game
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.quitRows, 3000, "difficulty");
        emu.fire(); // Normal
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.levelRows, 3000, "level list");
    }

    /** From the open level list: row (0 training, k = stage k-1), the briefing twice, until the level runs. */
    static void enter(Emulator emu, int row) {
        emu.waitUntil(() -> GameEngine.menuOpen && GameEngine.currentRows == GameEngine.levelRows, 10000, "level list");
        while (GameEngine.selectedRow != row) {
            emu.down();
        }
        emu.fire();
        emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing");
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 15000, "level " + row);
        emu.sleepFrames(2); // the objects in view, the team first, come in on the first tick
    }

    /** Int i of the saved record "counter4" (0 unlockedLevel, 1 lifeCount, 2 clip, 3 cooldown, 4..11 bars, 12 money, 13 points). */
    static int saved(int i) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameScreen.readRecord("counter4")));
            in.skipBytes(4 * i);
            return in.readInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
