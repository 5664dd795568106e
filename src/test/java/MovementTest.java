import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving the leader with the team following, sending the team ahead (stage 1, level row 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovementTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = Levels.enter(2);
    }

    @Test
    public void a_doubleTapSendsTheTeamAhead() {
        int up = emu.key(Canvas.UP);
        int leaderY = Actor.team[0].y;
        emu.keyDown(up);
        emu.release(up);
        emu.sleepFrames(1);
        emu.keyDown(up);
        emu.release(up);
        emu.waitUntil(() -> Actor.chaseBonus, 2000, "double tap taken");
        assertEquals(GraphicsUtil.getString(257), GameEngine.titleText);
        // Followers route to the farthest free tile up to four tiles ahead of the leader; the first there ends the order.
        emu.waitUntil(() -> !Actor.chaseBonus, 8000, "a teammate in place");
        assertEquals(GraphicsUtil.getString(258), GameEngine.titleText);
        assertTrue("a teammate stands tiles ahead", Math.min(Actor.team[1].y, Actor.team[2].y) < leaderY - 2 * 28);
        assertEquals(leaderY, Actor.team[0].y);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_heldUpMovesTheLeaderAndTheTeamFollowsThenHeTurnsBackPastThem() {
        int[] y0 = emu.read(() -> new int[] {Actor.team[0].y, Actor.team[1].y, Actor.team[2].y});
        assertFalse("leader body drawn on a floor tile", TileMap.isSolidAt(Actor.team[0].x, Actor.team[0].y));
        emu.hold(emu.key(Canvas.UP), 1600);
        emu.sleepFrames(15);
        int[] y1 = emu.read(() -> new int[] {Actor.team[0].y, Actor.team[1].y, Actor.team[2].y});
        assertTrue("leader went up", y1[0] < y0[0] - 30);
        assertEquals(3, Actor.team[0].stats[3]); // faces up
        assertTrue("the team followed", Math.abs(y1[1] - y1[0]) < 3 * 28 && Math.abs(y1[2] - y1[0]) < 3 * 28);
        assertFalse(TileMap.isSolidAt(Actor.team[0].x, Actor.team[0].y));
        // Turning back in the corridor: the followers' bodies behind him do not stop him.
        emu.hold(emu.key(Canvas.DOWN), 1600);
        int y2 = emu.read(() -> Actor.team[0].y);
        assertTrue("leader walked back down past his followers", y2 > Math.max(y1[1], y1[2]) + 14);
        assertEquals("[]", emu.errors().toString());
    }
}
