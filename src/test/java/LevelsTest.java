import static org.junit.Assert.*;

import org.junit.Test;

/** Training and each of the fifteen missions loads from its briefing, with the team placed and the map around the leader. */
public class LevelsTest {
    @Test
    public void everyLevelLoadsFromItsBriefing() {
        Emulator emu = Emulator.start("MainMIDlet");
        emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen, 10000, "sound question");
        emu.fire();
        emu.sleepFrames(2);
        emu.fire();
        emu.waitUntil(() -> GameEngine.pendingMode == 2, 3000, "start menu");
        GameEngine engine = emu.<MainMIDlet>midlet().canvas.gameState;
        for (int row = 0; row < 16; row++) {
            // The title reopens on the level list with every level unlocked (saved, since a level load reads the save).
            emu.read(() -> {
                GameEngine.unlockedLevel = 16;
                GameEngine.saveProgress();
                GameEngine.pendingMode = 3;
                engine.changeScene(2);
                return null;
            });
            emu.waitUntil(() -> GameEngine.sceneState == 2 && GameEngine.menuOpen, 5000, "level list");
            while (GameEngine.selectedRow != row) {
                emu.down();
            }
            emu.fire();
            emu.waitUntil(() -> GameEngine.sceneState == 15, 3000, "briefing of row " + row);
            emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
            emu.waitUntil(() -> GameEngine.sceneState == 6, 10000, "level of row " + row);
            emu.sleepFrames(2);
            assertEquals(row - 1, GameEngine.stage);
            for (int i = 0; i < 3; i++) {
                assertEquals(i, Actor.team[i].stats[4]);
                assertTrue(Actor.team[i].stats[0] > 0);
            }
            Actor leader = Actor.team[0];
            assertNotNull(TileMap.tileFlags);
            assertTrue("leader in view on row " + row, leader.x >= TileMap.viewX && leader.x < TileMap.viewX + 240
                    && leader.y >= TileMap.viewY && leader.y < TileMap.viewY + 320);
            assertEquals("row " + row, "[]", emu.errors().toString());
        }
    }
}
