// JUnit helper: runs a MIDlet in headless MicroEmulator inside this JVM and drives its Canvas like a user.
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Emulator {
    public static final int FRAME_MS = 80;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35; // digits '0'..'9' are 48..57

    private static boolean started;
    private static volatile Throwable crash; // first exception that killed a thread (event thread, game thread)
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>(); // every printStackTrace'd throwable

    public final MIDlet midlet;
    private final DisplayAccess display;
    private final AtomicInteger frames = new AtomicInteger();

    private Emulator(MIDlet m) { midlet = m; display = MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }

    /** Starts the MIDlet on a 240x320 screen. */
    public static Emulator start(String midletClass) { return start(midletClass, 240, 320); }

    /** Starts the MIDlet on a width x height screen. MicroEmulator and the game are static state: once per JVM. */
    public static synchronized Emulator start(String midletClass, int width, int height) {
        if (started) {
            throw new IllegalStateException("MicroEmulator can only be started once per JVM (surefire reuseForks=false)");
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator (around paint) and the game catch exceptions and only printStackTrace them, which hands
        // the throwable itself to System.err.println(Object): record it there.
        System.setErr(new PrintStream(System.err, true) {
            @Override public void println(Object x) {
                // A machine with no sound device cannot open a MIDI line; the game then plays no music.
                if (x instanceof Throwable && !(x instanceof javax.sound.midi.MidiUnavailableException)) errors.add((Throwable) x);
                super.println(x);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (crash == null) crash = e;
            System.err.println("Thread " + t.getName() + " died:");
            e.printStackTrace();
        });
        // Headless.main adds "--rms memory" itself; "system" loads the MIDlet with the test's class loader.
        // Without "--quit", notifyDestroyed does not call System.exit. startApp has run when main returns.
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height,
                "--appclassloader", "system", "--logCallLocation", "false", midletClass});
        MIDlet m = MIDletBridge.getMicroEmulator().getLauncher().getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            fail("MIDlet " + midletClass + " did not start (see the MicroEmulator log above); current: " + m);
        }
        Emulator emu = new Emulator(m);
        try { // count finished screen paints: the headless display component has one repaint-listener slot
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                    .getDisplayComponent().addDisplayRepaintListener(image -> emu.frames.incrementAndGet());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot hook MicroEmulator's display", e);
        }
        emu.waitUntil(() -> emu.current() != null, 5000, "the MIDlet to set a Displayable current");
        return emu;
    }

    @SuppressWarnings("unchecked")
    public <T extends MIDlet> T midlet() { return (T) midlet; }

    /** The MIDlet's current Displayable (stays the last one after the MIDlet is destroyed). */
    public Displayable current() { return display.getCurrent(); }

    public Canvas canvas() { return (Canvas) current(); }

    /** True once the MIDlet called notifyDestroyed (or was destroyed): its context is gone, its event thread stopped. */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    /** Number of screen paints completed so far. */
    public int frames() { return frames.get(); }

    /** Copy of the screen as last painted. */
    public BufferedImage screenshot() {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(screen.getImage(), 0, 0, null);
        return copy;
    }

    /** Key down as the device sends it: queued to the event thread (which also runs paint); returns once delivered. */
    public void keyDown(int keyCode) { display.keyPressed(keyCode); sync(); }

    public void release(int keyCode) { display.keyReleased(keyCode); sync(); }

    /** Holds the key down for ms milliseconds, then releases it. */
    public void hold(int keyCode, long ms) {
        keyDown(keyCode);
        sleep(ms);
        release(keyCode);
    }

    /** Taps each key in turn: down for 2 painted frames, then up for 1 frame so the next tap is a new press. */
    public void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            keyDown(keyCode);
            sleepFrames(2);
            release(keyCode);
            sleepFrames(1);
        }
    }

    /** Key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE); getGameAction maps it back. */
    public int key(int gameAction) { return canvas().getKeyCode(gameAction); }

    public void up() { press(key(Canvas.UP)); }
    public void down() { press(key(Canvas.DOWN)); }
    public void left() { press(key(Canvas.LEFT)); }
    public void right() { press(key(Canvas.RIGHT)); }
    public void fire() { press(key(Canvas.FIRE)); }

    /** Waits until n more frames have been painted, or the MIDlet is destroyed; fails if painting stalls. */
    public void sleepFrames(int n) {
        int target = frames() + n;
        waitUntil(() -> frames() >= target || destroyed(), n * FRAME_MS + 5000L, n + " more painted frames");
    }

    public void waitUntil(BooleanSupplier cond, long timeoutMs) { waitUntil(cond, timeoutMs, "condition"); }

    /**
     * Polls cond every 10 ms; fails naming what on time-out, or at once if a thread died of an exception. Then lets
     * the frame that made cond true finish: the game's logic runs in paint, on the event thread.
     */
    public void waitUntil(BooleanSupplier cond, long timeoutMs, String what) {
        poll(cond, timeoutMs, what);
        sync();
    }

    private void poll(BooleanSupplier cond, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (crash != null) {
                throw new AssertionError("a MIDlet thread died while waiting for " + what, crash);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + timeoutMs + " ms waiting for " + what + "; exceptions so far: " + errors);
            }
            sleep(10);
        }
    }

    /** Evaluates s on the event thread between two paints, so it sees one whole frame's state. */
    public <T> T read(Supplier<T> s) {
        CompletableFuture<T> result = CompletableFuture.supplyAsync(s, display.getDisplay()::callSerially);
        poll(result::isDone, 10000, "the event thread to run read()");
        try { return result.join(); } catch (CompletionException e) { throw new AssertionError("read() failed", e.getCause()); }
    }

    /** Returns once all events queued so far (keys, repaints) are handled; destroying the MIDlet stops the queue. */
    private void sync() {
        CompletableFuture<Object> done = CompletableFuture.supplyAsync(() -> null, display.getDisplay()::callSerially);
        poll(() -> done.isDone() || destroyed(), 10000, "the event thread to deliver a key");
    }

    /** Every exception printed by printStackTrace so far (MicroEmulator prints and swallows those thrown in paint). */
    public List<Throwable> errors() { return errors; }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError("interrupted", e); }
    }
}
