import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The taser support by team member 1, picking up evidence (stage 4, level row 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaserAndEvidenceTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(5);
    }

    @Test
    public void a_zeroSendsMemberOneToTaseTheGuardWhoseBackIsTurned() {
        emu.press(48);
        assertFalse("no guard in sight: refused", Actor.taserMode);
        emu.down(); // face down
        Levels.place(emu, 11, 9); // corridor, the guard three rows below with its back turned
        emu.read(() -> { // the followers behind the leader, one column to each side
            Actor.team[1].x -= TileMap.tileWidth;
            Actor.team[2].x += TileMap.tileWidth;
            Actor.team[1].y = Actor.team[2].y = Actor.team[0].y - 30;
            return null;
        });
        Actor guard = Levels.at(1, 11, 12);
        assertNotNull(guard);
        emu.waitUntil(() -> Actor.taserReady, 1000, "the leader faces the unaware guard");
        emu.press(48);
        assertTrue(Actor.taserMode);
        emu.waitUntil(() -> guard.stats[12] == 8, 3000, "member 1 tased the guard");
        emu.waitUntil(() -> !Actor.taserMode, 3000, "support over");
        assertEquals(2, Actor.taserCharges);
        assertFalse(Actor.taserReady);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_walkingOverEvidenceCountsIt() {
        Levels.place(emu, 17, 7); // room R1, the evidence one row down
        Actor evidence = Levels.at(33, 17, 8);
        assertEquals(0, evidence.state);
        emu.keyDown(emu.key(Canvas.DOWN));
        emu.waitUntil(() -> Actor.scoreCounters[3] == 1, 3000, "evidence picked up");
        emu.release(emu.key(Canvas.DOWN));
        assertSame(GraphicsUtil.textStrings[54], GameEngine.titleText);
        assertTrue(evidence.dead);
        assertEquals("[]", emu.errors().toString());
    }
}
