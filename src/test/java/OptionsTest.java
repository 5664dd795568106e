/*
 * Walks the options menus of one emulated game from the start menu, with the tests run in name
 * order and sharing the emulator and the game's statics. Each step picks a row by text id through
 * MenusTest.pick and waits until currentRows becomes the expected list. It then checks GameEngine
 * flags and, by reflection, private fields of SoundManager and GameEngine. Test a leaves sound off
 * and vibration on, which b and c build on: b wraps the device to count vibrate calls and turns
 * vibration off, and c hides and shows the game to check that the music follows the sound setting.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The options (sound, vibration, difficulty) and music and vibration following them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static Emulator emu;
    /**
     * The number of errors logged by the end of boot; each test checks that no new ones were
     * added.
     */
    static int errors;

    /** A private static of the game's sound code (the queued track, the player's on/off). */
    static Object peek(Class<?> c, String name) {
        try {
            // getDeclaredField finds private fields too, and get(null) reads them as statics.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an assertion error, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @BeforeClass
    public static void boot() {
        // Reuses the boot of the menu tests, which answers sound on and the second toggle off.
        emu = MenusTest.toStartMenu();
        errors = emu.errors().size();
    }

    @Test
    public void a_optionsSetSoundVibrationAndLeaveDifficulty() {
        MenusTest.pick(emu, 9);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options");
        assertTrue(GameEngine.isEnabled(GameEngine.optionRows[1])); // difficulty is open on the title
        MenusTest.pick(emu, 19);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.soundRows, 3000, "sound list");
        MenusTest.pick(emu, 17);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options again");
        assertFalse(GameEngine.soundOn);
        // Row 17 turns off both the game's flag and the player's own field.
        assertEquals(false, peek(SoundManager.class, "soundEnabled"));
        MenusTest.pick(emu, 20);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "vibration list");
        MenusTest.pick(emu, 22);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options again");
        // Row 22 turns on the vibration that the boot had turned off.
        assertTrue(GameEngine.vibrationOn);
        MenusTest.pick(emu, 59); // opened from the options, both rows only go back
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.difficultyRows, 3000, "difficulty list");
        // Opened from the options, the difficulty list gets argument 0, while a new game opens it
        // with 1.
        assertEquals(0, GameEngine.menuArg);
        MenusTest.pick(emu, 61);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options again");
        assertFalse(GameEngine.hardMode);
        // The wait times stay at their boot values, which differ from both sets a new game loads.
        assertArrayEquals(new byte[] {5, 4, 7, 4, 4, 6}, Actor.waitTimes);
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(MenusTest::onStartMenu, 3000, "start menu");
        assertEquals(errors, emu.errors().size());
    }

    @Test
    public void b_vibrationOnlyWhenItsSettingIsOn() {
        // The real device is kept so the finally block can put it back for the later tests.
        Device device = DeviceFactory.getDevice();
        AtomicInteger asked = new AtomicInteger();
        // Proxy needs an interface, so Device is one; the handler counts each vibrate call and
        // forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (p, m, a) -> {
                    if (m.getName().equals("vibrate")) asked.incrementAndGet();
                    return m.invoke(device, a);
                }));
        try {
            emu.read(() -> { GameScreen.vibrate(1000); return null; }); // as an explosion does
            // One call shows the vibration reached the device while the setting was on.
            assertEquals(1, asked.get());
            MenusTest.pick(emu, 9);
            emu.waitUntil(() -> GameEngine.currentRows == GameEngine.optionRows, 3000, "options");
            MenusTest.pick(emu, 20);
            emu.waitUntil(() -> GameEngine.currentRows == GameEngine.vibrationRows, 3000, "vibration list");
            MenusTest.pick(emu, 23);
            emu.waitUntil(() -> !GameEngine.vibrationOn, 3000, "vibration off");
            emu.read(() -> { GameScreen.vibrate(1000); return null; });
            // The count is still 1, so with the setting off GameScreen.vibrate no longer reaches
            // the device.
            assertEquals(1, asked.get());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void c_menuMusicFollowsTheSoundSettingAndTheScreen() {
        // Sound is off: hiding and showing the game (say, a call) queues nothing and keeps it off.
        Display display = Display.getDisplay(emu.midlet);
        // Showing a plain Form in place of the canvas stands in for an interruption such as a
        // call.
        Form call = new Form("call");
        emu.read(() -> { display.setCurrent(call); return null; });
        emu.waitUntil(() -> emu.current() == call, 3000, "another screen");
        emu.read(() -> { display.setCurrent(emu.<MainMIDlet>midlet().canvas); return null; });
        emu.waitUntil(() -> emu.current() != call, 3000, "the game again");
        // Gives the game a few frames to handle being shown before the field is read.
        emu.sleepFrames(2);
        assertEquals(false, peek(SoundManager.class, "soundEnabled"));
        // Sound on from the options queues the menu track, 0, forever (-1).
        MenusTest.pick(emu, 19);
        emu.waitUntil(() -> GameEngine.currentRows == GameEngine.soundRows, 3000, "sound list");
        MenusTest.pick(emu, 16);
        emu.waitUntil(() -> GameEngine.soundOn, 3000, "sound on");
        assertEquals(true, peek(SoundManager.class, "soundEnabled"));
        assertEquals(0, peek(GameEngine.class, "pendingSoundId"));
        assertEquals(-1, peek(GameEngine.class, "pendingSoundLoop"));
        // With sound on, hiding the game silences the player and showing it again turns it back on.
        emu.read(() -> { display.setCurrent(call); return null; });
        // Both must hold at once: the other screen is current and the player is off.
        emu.waitUntil(() -> emu.current() == call && !(Boolean) peek(SoundManager.class, "soundEnabled"), 3000, "silence");
        emu.read(() -> { display.setCurrent(emu.<MainMIDlet>midlet().canvas); return null; });
        emu.waitUntil(() -> (Boolean) peek(SoundManager.class, "soundEnabled"), 3000, "sound back");
        emu.sleepFrames(2);
        // After it is shown again, the game is still on the options list from which the sound was
        // turned on.
        assertEquals(GameEngine.optionRows, GameEngine.currentRows);
        assertEquals(errors, emu.errors().size());
    }
}
