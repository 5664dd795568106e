import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Defusing training's bomb, won once, lost once by a wrong digit and once by the clock (the level restarted between). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefuseTest {
    static Emulator emu;
    static int bomb; // scene slot of the bomb

    @BeforeClass
    public static void boot() {
        emu = Training.enter();
    }

    /** The leader steps into the bomb; the instructions hold the 30-second clock until 32; then the code is replayed. */
    static void startAtTheBomb() {
        Training.place(emu, 17, 12);
        emu.keyDown(54);
        emu.waitUntil(() -> GameEngine.sceneState == 18, 3000, "defuse");
        emu.release(54);
        bomb = GameEngine.patientIndex;
        assertEquals(1, GameEngine.modeIndex);
        assertEquals(2, Actor.lookupFrameValue(bomb, 3, 1));
        assertEquals(6, GameEngine.codeLength);
        emu.sleepFrames(5);
        assertEquals(30000, GameEngine.timeLeftMs);
        assertEquals(0, GameEngine.codePhase);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> GameEngine.codePhase == 1, 3000, "replay");
        assertTrue(GameEngine.timeLeftMs < 30000);
    }

    /** Enters digits with keys 1 to 4, each once the previous key's light is out. */
    static void enter(int... digits) {
        for (int d : digits) {
            Training.tap(emu, () -> GameEngine.numberState[1] == 0 ? 49 + d : 0);
        }
    }

    @Test
    public void a_theReplayedCodeDisarmsAndCounts() {
        startAtTheBomb();
        enter((GameEngine.codeSequence[0] + 1) % 4); // during the replay keys do not count
        assertEquals(1, GameEngine.codePhase);
        emu.waitUntil(() -> GameEngine.codePhase == 2, 5000, "entry");
        enter(java.util.Arrays.copyOf(GameEngine.codeSequence, 6));
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(1, Actor.scoreCounters[7]);
        assertEquals(0, Actor.lookupFrameValue(bomb, 4, 1));
        assertEquals(90, Actor.team[0].stats[0]);
        assertEquals(0, GameEngine.bombsLost);
        assertEquals(GraphicsUtil.textStrings[154], GameEngine.titleText);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void b_aWrongDigitSetsTheBombOff() {
        Training.restart(emu);
        startAtTheBomb();
        emu.waitUntil(() -> GameEngine.codePhase == 2, 5000, "entry");
        int[] code = java.util.Arrays.copyOf(GameEngine.codeSequence, 6);
        code[5] = (code[5] + 1) % 4;
        enter(code);
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(0, Actor.scoreCounters[7]);
        assertEquals(1, GameEngine.bombsLost);
        assertEquals(0, Actor.lookupFrameValue(bomb, 4, 1));
        assertEquals(40, Actor.team[0].stats[0]);
        assertEquals(GraphicsUtil.textStrings[155], GameEngine.titleText);
    }

    @Test
    public void c_theClockRunningOutSetsTheBombOff() {
        Training.restart(emu);
        startAtTheBomb();
        emu.read(() -> GameEngine.timeLeftMs = 500); // skips the wait; the clock's run is seen above and in TripwireTest
        emu.waitUntil(() -> GameEngine.sceneState == 6, 3000, "back in the level");
        assertEquals(1, GameEngine.bombsLost);
        assertEquals(40, Actor.team[0].stats[0]);
        assertEquals(GraphicsUtil.textStrings[155], GameEngine.titleText);
        assertEquals("[]", emu.errors().toString());
    }
}
