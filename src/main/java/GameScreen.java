/*
 * Runs a game on a fixed 240x320 full-screen canvas and holds most of the state it shares, as
 * static fields, with GameEngine, Actor and TileMap. A thread calls repaint about every 80 ms, and
 * paint then latches the key masks and runs the engine's scene update, draw and logic steps in
 * that order. Scene slots held in sceneData are bound to a reusable pool of 40 Actor objects,
 * which are placed when their spawn point can be seen and are drawn in order of y. Resources come
 * from packed .bin files that open with an offset table, and packed images are rebuilt into PNG
 * bytes around pngTemplate. Helpers for text wrapping, arrows, bars and single-record RMS storage
 * finish the file.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Checked by tick after each repainted frame; once it is true the loop thread is stopped and
     * the MIDlet is destroyed.
     */
    public static boolean exitRequested = false;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one wide CJK glyph plus 2 pixels of spacing.
     */
    public static final int charWidth = font.stringWidth("衡") + 2;
    public static final int fontHeight = font.getHeight();
    public static MainMIDlet midlet = null;
    public Thread thread = null;
    public Graphics graphics = null;
    public static boolean frameReady = false;
    public GameEngine gameState;
    /**
     * Bit masks from mapKeyCode. heldKeys stays set from press to release, while pressedKeys and
     * releasedKeys gather events between frames and are cleared by latchKeys.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    /**
     * Per-frame snapshots that isPressed and isHeld read, so input stays the same for a whole
     * paint even if key events arrive during it.
     */
    public static int heldFrame = 0;
    private static int pressedFrame = 0;
    private static int releasedFrame = 0;
    /**
     * When false, every key event clears all three live masks instead of being recorded.
     */
    public static boolean inputAccepting = true;
    public TileMap tileMap = null;
    // PNG signature, IHDR chunk start and IEND chunk used to rebuild packed images
    public static final byte[] pngTemplate = new byte[] {
                -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
                0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
                73, 69, 78, 68, -82, 66, 96, -126
            };
    public static Image[] imageCache = null;
    /**
     * When true, showing or hiding the canvas while GameEngine.sceneState is 6 opens the pause
     * menu.
     */
    public static boolean autoPause = true;
    public static long frameStart;
    public static long frameTime;
    public static long sleepTime;
    /**
     * sprites comes from anim.bin, spriteImages has one entry per stringTable entry, and objects
     * is the pool of 40 actors that is made once in initGame.
     */
    public static SpriteData[] sprites = null;
    public static Image[] spriteImages = null;
    public static Actor[] objects = null;
    /**
     * For each scene slot this holds the pool index of its active Actor, or -1 when the slot is
     * not active.
     */
    public static byte[] slotToObject = null;
    /**
     * objects[0] to objects[objectCount - 1] are the active actors; removeObject keeps this range
     * packed.
     */
    public static byte objectCount = 0;
    /**
     * Both arrays have the pool size of 40, because drawObjects uses one entry per active actor.
     */
    public static int[] drawOrder = new int[40];
    public static int[] sortKeys = new int[40];
    /**
     * Raw bytes of one scn.bin entry: a 2-byte slot count, then each slot as a 2-byte length and
     * its body; slotOffsets points at each slot's length field.
     */
    public static byte[] sceneData = null;
    public static int[] slotOffsets = null;
    public static int slotCount;
    public static String[] stringTable = null;
    public static String[] sceneStrings = null;
    /**
     * One 64-bit mask per addi group, in which bit i means spriteImages[i] is needed; loadedMask
     * records the bits whose images applyMask last loaded.
     */
    public static long[] addiMasks = null;
    public static long loadedMask = 0L;
    public static int counter = 0;
    public static Actor tempObject;
    /**
     * Scratch values written by canPlaceObject for the slot it is checking.
     */
    public static int slotOffset;
    public static int slotFlags;
    /**
     * Scratch values for canPlaceObject; frameBounds is filled by Actor.copyFrameWithFlip before
     * the screen overlap test.
     */
    public int spawnX;
    public int spawnY;
    public int objectType;
    public byte[] frameBounds = new byte[] { 0, 0, 0, 0 };
    /**
     * The 4-byte big-endian end offsets of every entry in the resource that is open; openResource
     * sets it and closeStream clears it.
     */
    private static byte[] offsetTable;
    private static int offsetCount = 0;
    public long randomSeed = 1L;
    public int selectedIndex = -1;
    /**
     * Made once in the static block with the default seed; randomInRange draws from it.
     */
    private static Random random;
    public static byte gameSpeed;
    public static byte speedFactor;
    public static final short[] sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
    /**
     * Shared scratch that readShort fills two bytes at a time.
     */
    private static byte[] readBuffer;
    private int lineCount;
    /**
     * Pairs of (start, length) per wrapped line: line i sits at indices 2i and 2i + 1.
     */
    private int[] lineRanges;
    /**
     * indentedLines is how many leading lines sit beside the icon and are shifted by iconIndent;
     * indentedWidth is the widest of them, icon included.
     */
    private int indentedLines;
    private int indentedWidth;
    public int textWidth;
    public int textHeight;
    public int scrollOffset;
    public int visibleHeight;
    public int iconIndent;
    public String text;
    /**
     * Pixel step between wrapped lines; layoutText and both draw methods use it to place and skip
     * lines.
     */
    public int lineHeight;
    /**
     * Brightness cycled by nextColor, kept between 20 and 255 after the first call.
     */
    private static int colorPhase;
    public static String[] languageNames;
    public static int currentScreen;
    public static boolean initialized;
    public static boolean firstLaunch;
    public static boolean menuLocked;
    public static int[] stepValues;
    public static int selectedOption;
    /**
     * Holds the level under its pause menu; GameEngine.pauseWithMenu sets it and resuming clears it.
     */
    public static boolean paused;
    /**
     * Pick the label sets: Simplified Chinese unless otherLanguage, then Traditional Chinese when
     * traditionalChinese, else English when english.
     */
    public static boolean otherLanguage;
    public static boolean traditionalChinese;
    public static boolean english;

    /**
     * The engine is built before initGame, so GameEngine's constructor runs before the actor pool
     * and resource tables exist.
     */
    public GameScreen(MainMIDlet mm) {
        textWidth = 0;
        textHeight = 1;
        scrollOffset = 0;
        visibleHeight = 0;
        iconIndent = 0;
        text = null;
        lineHeight = 20;
        indentedLines = 0;
        indentedWidth = 0;
        midlet = mm;
        this.setup();
        this.gameState = new GameEngine(this);
        this.initGame();
        currentScreen = 0;
        initialized = true;
        firstLaunch = true;
        menuLocked = false;
    }

    private void setup() {
    }

    /**
     * Adds a leading slash when it is missing, so "ui/a.png" becomes "/ui/a.png". Paths ending in
     * "png" load directly and any other path is read as a packed image; any exception gives null,
     * and logError writes nothing.
     */
    public static Image loadImage(String path) {
        try {
            if (path.indexOf("/") != 0) {
                path = "/" + path;
            }

            Image img;
            if (path.endsWith("png")) {
                img = Image.createImage(path);
            } else {
                img = loadBinImage(path);
            }

            return img;
        } catch (Exception e) {
            logError("loadImage error!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Packed layout: 1 byte skipped, a 2-byte body length, a 2-byte length of a block that is
     * skipped, then the body. The body goes after the first 16 template bytes and the last 12
     * template bytes close it. For a body of 1000 bytes the buffer is 1028 bytes, with the body at
     * 16 to 1015 and the trailer at 1016 to 1027.
     */
    public static Image loadBinImage(String path) throws IOException {
        InputStream ins = GameScreen.class.getResourceAsStream(path);
        skipBytes(ins, 1);
        int headerSize = readShort(ins);
        skipBytes(ins, readShort(ins));
        int totalSize = 28 + headerSize;
        byte[] data = new byte[totalSize];
        System.arraycopy(pngTemplate, 0, data, 0, 16);
        readBytes(ins, data, 16, headerSize);
        System.arraycopy(pngTemplate, 16, data, totalSize - 12, 12);
        Image img = Image.createImage(data, 0, totalSize);
        ins.close();
        return img;
    }

    public void showNotify() {
        // Only scene state 6 under autoPause opens the pause menu when the canvas is shown again.
        if (autoPause && GameEngine.sceneState == 6) {
            GameEngine.pauseWithMenu(GameEngine.selectRows, 0);
        }

        if (GameEngine.soundOn) {
            // Turns sound back on after hideNotify muted it and queues sound 0 again; the loop
            // thread is restarted last.
            SoundManager.setSoundEnabled(GameEngine.soundOn);
            GameEngine.queueSound(0, -1);
        }

        this.startThread();
    }

    public void hideNotify() {
        if (autoPause && GameEngine.sceneState == 6) {
            GameEngine.pauseWithMenu(GameEngine.selectRows, 0);
        }

        if (GameEngine.soundOn) {
            SoundManager.setSoundEnabled(false);
        }

        this.stopThread();
    }

    /**
     * The game runs only when the canvas is exactly 240x320; any other size gets a black screen
     * with a white message. Keys are latched first, so the update, draw and logic steps all see
     * one snapshot of the input.
     */
    public void paint(Graphics g) {
        if (this.getWidth() == 240 && this.getHeight() == 320) {
            this.graphics = g;
            latchKeys();
            GameEngine.graphics = g;
            this.gameState.updateScene();
            this.gameState.drawScene();
            this.gameState.updateLogic();
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.setClip(0, 0, 240, 320);
            this.layoutText("  The game can only support portrait !", 230, 270, null);
            this.drawText(g, 5, 30, null, false);
        }
    }

    /**
     * Only starts a thread when none is recorded, so repeated showNotify calls do not stack loops.
     */
    public void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Clearing the reference is enough: run exits at its next check because the field no longer
     * matches the running thread.
     */
    public void stopThread() {
        this.thread = null;
    }

    /**
     * Each frame gets 80 ms. A frame that took 30 ms sleeps 50 ms, and one that took 95 ms does
     * not sleep. If startThread runs before the old loop notices the stop, the old loop sees a
     * different thread in the field and ends.
     */
    public void run() {
        try {
            while (this.thread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                tick();
                frameTime = System.currentTimeMillis() - frameStart;
                sleepTime = 80L - frameTime;
                if (sleepTime > 0L) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (InterruptedException e) {
            printException(e);
        }

    }

    /**
     * serviceRepaints blocks until paint has finished, so the measured frame time includes the
     * whole game step, and exit is only checked after the frame is done.
     */
    public void tick() {
        this.repaint(0, 0, 240, 320);
        this.serviceRepaints();
        if (exitRequested) {
            this.stopThread();
            midlet.notifyDestroyed();
        }

    }

    public final void keyPressed(int keyCode) {
        this.pressKey(this.mapKeyCode(keyCode));
    }

    /**
     * Sets the bit in both the edge mask and the held mask; a mapped code of 0 changes nothing.
     */
    public void pressKey(int k) {
        if (!inputAccepting) {
            clearKeys();
        } else {
            pressedKeys |= k;
            heldKeys |= k;
        }
    }

    /**
     * The released edge is recorded and the held bit is cleared; pressedKeys is left alone, so a
     * press and release inside one frame still read as pressed when latched.
     */
    public void releaseKey(int k) {
        if (!inputAccepting) {
            clearKeys();
        } else {
            releasedKeys |= k;
            heldKeys &= ~k;
        }
    }

    public final void keyReleased(int keyCode) {
        this.releaseKey(this.mapKeyCode(keyCode));
    }

    public static final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Only the edge masks are reset; heldKeys carries over, so a key held across frames stays held
     * until it is released.
     */
    private static final void latchKeys() {
        pressedFrame = pressedKeys;
        heldFrame = heldKeys;
        releasedFrame = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * True if any bit of k was pressed since the previous frame, so masks can be combined.
     */
    public static final boolean isPressed(int k) {
        return (pressedFrame & k) != 0;
    }

    public static final boolean isHeld(int k) {
        return (heldFrame & k) != 0;
    }

    /**
     * Soft keys come first, then the digit, star and hash key codes each get their own bit. Other
     * keys go through getGameAction: UP to 4, LEFT to 1, RIGHT to 2, DOWN to 8 and FIRE to 16, the
     * same bit as key 5. A code the platform rejects maps to 0.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return getLeftSoftMask();
        } else if (keyCode == -7) {
            return getRightSoftMask();
        } else {
            switch (keyCode) {
                case 35 -> {
                    return 262144;
                }
                case 42 -> {
                    return 131072;
                }
                case 48 -> {
                    return 128;
                }
                case 49 -> {
                    return 256;
                }
                case 50 -> {
                    return 512;
                }
                case 51 -> {
                    return 1024;
                }
                case 52 -> {
                    return 2048;
                }
                case 53 -> {
                    return 16;
                }
                case 54 -> {
                    return 8192;
                }
                case 55 -> {
                    return 16384;
                }
                case 56 -> {
                    return 32768;
                }
                case 57 -> {
                    return 65536;
                }
            }

            int ga;
            try {
                ga = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }

            return switch (ga) {
                case 1 -> 4;
                case 2 -> 1;
                case 5 -> 2;
                case 6 -> 8;
                case 8 -> 16;
                default -> 0;
            };
        }
    }

    public static final int getLeftSoftMask() {
        return 32;
    }

    public static final int getRightSoftMask() {
        return 64;
    }

    /**
     * Each direction accepts either the navigation bit or its digit key: 2 for up, 8 for down, 4
     * for left and 6 for right.
     */
    public static boolean isUpPressed() {
        return isPressed(4) || isPressed(512);
    }

    public static boolean isUpHeld() {
        return isHeld(4) || isHeld(512);
    }

    public static boolean isDownPressed() {
        return isPressed(8) || isPressed(32768);
    }

    public static boolean isDownHeld() {
        return isHeld(8) || isHeld(32768);
    }

    public static boolean isLeftPressed() {
        return isPressed(1) || isPressed(2048);
    }

    public static boolean isLeftHeld() {
        return isHeld(1) || isHeld(2048);
    }

    public static boolean isRightPressed() {
        return isPressed(2) || isPressed(8192);
    }

    public static boolean isRightHeld() {
        return isHeld(2) || isHeld(8192);
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    public static void printException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Drops the message, so error reports routed here produce no output.
     */
    public static void logError(String message) {
    }

    /**
     * The 40 actors are made once and then reused; loadResources runs only after the pool and tile
     * map exist.
     */
    public void initGame() {
        objects = new Actor[40];

        for (int i = 0; i < 40; ++i) {
            objects[i] = new Actor(this);
        }

        this.tileMap = new TileMap();
        this.loadResources();
    }

    private void loadResources() {
        try {
            // Order matters: strings create spriteImages and stringTable, and loadAddi reads
            // sprites[].imageIndex, which loadAnimations fills.
            this.loadStrings(-1);
            this.loadAnimations();
            this.loadAddi();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each free slot that passes canPlaceObject is activated before any actor updates, so newly
     * placed actors run in the same frame; the view moves last.
     */
    public void updateObjects() {
        for (int i = 0; i < slotCount; ++i) {
            if (slotToObject[i] == -1 && this.canPlaceObject(i)) {
                activateObject(i);
            }
        }

        this.runObjects();
        TileMap.moveView(true);
    }

    /**
     * Runs from the end of the pool. If an update removes its actor through removeObject, the last
     * actor, which has already run, moves into the freed index, so none is skipped or run twice.
     */
    public void runObjects() {
        for (int i = objectCount - 1; i >= 0; --i) {
            objects[i].update();
        }
    }

    /**
     * An index outside the slots gives null, and an already bound slot returns its existing actor.
     * Otherwise bit 16 is set in the slot's flag byte, the next unused pool actor is linked to the
     * slot both ways and loads its state from the slot's bytes.
     */
    public static Actor activateObject(int slot) {
        if (slot >= 0 && slot < slotCount) {
            if (slotToObject[slot] == -1) {
                sceneData[slotOffsets[slot] + 4] |= 16;
                tempObject = objects[objectCount];
                tempObject.poolIndex = objectCount;
                tempObject.slot = slot;
                slotToObject[slot] = objectCount;
                tempObject.load(sceneData, slotOffsets[slot]);
                ++objectCount;
                return tempObject;
            } else {
                return objects[slotToObject[slot]];
            }
        } else {
            return null;
        }
    }

    /**
     * Searches active actors by scene slot and returns null when the slot has no active actor.
     */
    public static Actor findObject(int id) {
        for(int i = objectCount - 1; i >= 0; --i) {
            if (objects[i].slot == id) {
                return objects[i];
            }
        }

        return null;
    }

    /**
     * Saves the actor's state back into its slot and then fills the gap with the last active
     * actor. With 5 active and index 1 removed, objectCount becomes 4, the actor from index 4
     * moves to 1 with its poolIndex and slot mapping updated, and the removed actor is parked at
     * 4.
     */
    public void removeObject(Actor actor) {
        int key = actor.slot;
        slotToObject[key] = -1;
        actor.save(sceneData, slotOffsets[key]);
        --objectCount;
        if (actor.poolIndex != objectCount) {
            short idx = actor.poolIndex;
            objects[idx] = objects[objectCount];
            objects[idx].poolIndex = idx;
            slotToObject[objects[idx].slot] = (byte)idx;
            objects[objectCount] = actor;
        }

        actor.resetState();
    }

    /**
     * Resets all 40 actors, not only the active ones; slotToObject is left unchanged here.
     */
    public void resetObjects() {
        for(int i = 0; i < 40; ++i) {
            objects[i].resetState();
        }

        objectCount = 0;
    }

    /**
     * A slot with bit 16 clear is never placed, and one with bit 8 set is always placed. Otherwise
     * it needs tile flags and a spawn that is not covered: escort types fail only when both the
     * spawn tile and the tile below are covered, enemy types test the spawn tile and other types
     * test the tile below. Last, the frame must overlap the screen at the spawn point offset by
     * the view.
     */
    public boolean canPlaceObject(int slot) {
        slotOffset = slotOffsets[slot];
        slotFlags = sceneData[slotOffset + 4];
        if ((slotFlags & 16) == 0) {
            return false;
        } else if ((slotFlags & 8) != 0) {
            return true;
        } else if (TileMap.tileFlags == null) {
            return false;
        } else {
            this.spawnX = Actor.lookupFrameValue(slot, 6, 2);
            this.spawnY = Actor.lookupFrameValue(slot, 8, 2);
            this.objectType = Actor.lookupFrameValue(slot, 2, 1);
            if (Actor.isEscortType(this.objectType)) {
                if (TileMap.getCoveredFlag(this.spawnX, this.spawnY) > 0 && TileMap.getCoveredFlag(this.spawnX, this.spawnY + TileMap.tileHeight) > 0) {
                    return false;
                }
            } else if (TileMap.getCoveredFlag(this.spawnX, this.spawnY + (Actor.isEnemyType(this.objectType) ? 0 : TileMap.tileHeight)) > 0) {
                return false;
            }

            Actor.copyFrameWithFlip(this.objectType, slot, this.frameBounds);
            return Actor.overlapsScreen(this.spawnX - TileMap.viewX, this.spawnY - TileMap.viewY, this.frameBounds);
        }
    }

    /**
     * In hard mode every enemy gets bonuses of max(10, stage / 10 * 20) and max(1, stage / 10 *
     * 2), with integer division: stage 35 adds 60 and 6, while stage 5 adds 10 and 1. Every enemy
     * then copies field 18 into field 31, and type 13 has field 19 lowered by 10.
     */
    public static void adjustObjectStats() {
        for(int i = 0; i < slotCount; ++i) {
            int type = Actor.lookupFrameValue(i, 2, 1);
            if (Actor.isEnemyType(type)) {
                int hp = Actor.lookupFrameValue(i, 18, 1);
                int b = Actor.lookupFrameValue(i, 19, 1);
                if (GameEngine.hardMode) {
                    Actor.storeFrameValue(i, 18, (byte)(hp + Math.max(10, GameEngine.stage / 10 * 20)));
                    Actor.storeFrameValue(i, 19, (byte)(b + Math.max(1, GameEngine.stage / 10 * 2)));
                }

                Actor.storeFrameValue(i, 31, (byte)Actor.lookupFrameValue(i, 18, 1));
            }

            if (type == 13) {
                Actor.storeFrameValue(i, 19, (byte)(Actor.lookupFrameValue(i, 19, 1) - 10));
            }
        }

    }

    /**
     * Sorts indices by y so that actors lower on screen are drawn later and appear in front; with
     * no active actors the sort range is empty and nothing is drawn.
     */
    public void drawObjects() {
        int i;
        for(i = 0; i < objectCount; ++i) {
            drawOrder[i] = i;
            sortKeys[i] = objects[i].y;
        }

        this.sortByKey(0, objectCount - 1, sortKeys);

        for(i = 0; i < objectCount; ++i) {
            objects[drawOrder[i]].render(this.graphics, TileMap.viewX, TileMap.viewY);
        }

    }

    // quicksort of keys, mirroring every swap in drawOrder
    public void sortByKey(int lo, int hi, int[] keys) {
        // The last key is the pivot. The left scan needs no bound, because keys[hi] equals the
        // pivot and stops it, and the right scan stops at lo. For keys [30, 10, 20], the pivot 20
        // first swaps 30 and 10, then swaps into the middle, giving [10, 20, 30].
        if (hi > lo) {
            int left = lo - 1;
            int right = hi;
            int pivot = keys[hi];

            while (true) {
                ++left;
                if (keys[left] < pivot) {
                    continue;
                }

                do {
                    --right;
                } while(pivot < keys[right] && right != lo);

                if (left >= right) {
                    this.swapInts(keys, left, hi);
                    this.swapInts(drawOrder, left, hi);
                    this.sortByKey(lo, left - 1, keys);
                    this.sortByKey(left + 1, hi, keys);
                    return;
                }

                this.swapInts(keys, left, right);
                this.swapInts(drawOrder, left, right);
            }
        }

    }

    /**
     * Used both for the keys and for drawOrder, so every index stays paired with its key.
     */
    public void swapInts(int[] arr, int i, int j) {
        int tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
    }

    /**
     * The file opens with a 2-byte count and that many 4-byte end offsets, and index -1 means the
     * last entry. Entry i starts where entry i - 1 ends, and the first entry starts at 0; with
     * ends [100, 250, 400], index 2 skips 250 bytes.
     */
    private InputStream openResource(String res, int index) throws IOException {
        InputStream is = GameScreen.class.getResourceAsStream(res);
        offsetCount = readShort(is);
        offsetTable = new byte[offsetCount * 4];
        readBytes(is, offsetTable, 0, offsetCount * 4);
        int offset = 0;
        if (index == -1) {
            index = offsetCount - 1;
        }

        if (index > 0) {
            offset = readInt32(offsetTable, (index - 1) * 4);
        }

        // The skip is counted from just after the offset table, so stored offsets are relative to
        // the data area. A buffered stream skips at most what it holds, so skip until done.
        while (offset > 0) {
            offset -= (int) is.skip(offset);
        }
        return is;
    }

    /**
     * Valid only between openResource and closeStream. With ends [100, 250, 400], entry 1 is 250 -
     * 100 = 150 bytes long.
     */
    private int getTableEntryLength(int index) {
        int offset = 0;
        if (index > 0) {
            offset = readInt32(offsetTable, (index - 1) * 4);
        }

        return readInt32(offsetTable, index * 4) - offset;
    }

    private void closeStream(InputStream is) throws Exception {
        is.close();
        offsetTable = null;
    }

    /**
     * Entry 0 holds a group count, then for each group a count byte and that many sprite indices.
     * Each bit comes from the sprite's imageIndex: imageIndex values 2 and 5 give the mask 36.
     */
    public void loadAddi() throws Exception {
        InputStream is = this.openResource("/addi.bin", 0);
        int n = readByte(is);
        GameEngine.addiCount = (byte)n;
        addiMasks = new long[n];

        for(int i = 0; i < n; ++i) {
            int cnt = readByte(is);

            for(int j = 0; j < cnt; ++j) {
                int ei = readByte(is);
                long bit = 1L << sprites[ei].imageIndex;
                addiMasks[i] |= bit;
            }
        }

        this.closeStream(is);
    }

    /**
     * Entry 0 starts with a 2-byte record count, and the SpriteData records are read in sequence
     * from the same stream.
     */
    public void loadAnimations() throws Exception {
        InputStream is = this.openResource("/anim.bin", 0);
        this.getTableEntryLength(0);
        int n = readShort(is);
        sprites = new SpriteData[n];

        for(int i = 0; i < n; ++i) {
            sprites[i] = new SpriteData();
            sprites[i].load(is);
        }

        this.closeStream(is);
    }

    public void loadMap(int id) throws Exception {
        InputStream is = this.openResource("/map.bin", id);
        this.getTableEntryLength(id);
        this.tileMap.load(is);
        this.closeStream(is);
    }

    /**
     * Id -1 opens the last entry and fills the global table, whose entries loadSpriteImage uses as
     * image paths, and it sizes spriteImages to the same count. Any other id fills sceneStrings.
     * The count is one unsigned byte, so a table holds at most 255 strings.
     */
    public void loadStrings(int id) throws Exception {
        DataInputStream dis = new DataInputStream(this.openResource("/str.bin", id));
        int n = dis.readUnsignedByte();
        if (id == -1) {
            stringTable = new String[n];
            spriteImages = new Image[n];

            for(int i = 0; i < n; ++i) {
                stringTable[i] = dis.readUTF();
            }
        } else {
            sceneStrings = new String[n];

            for(int i = 0; i < n; ++i) {
                sceneStrings[i] = dis.readUTF();
            }
        }

        this.closeStream(dis);
    }

    /**
     * For bytes 00 02, 00 05 and five body bytes, then 00 03 and three body bytes, slotCount is 2
     * and slotOffsets is [2, 9]. Each slot starts unbound (-1).
     */
    public void loadScene(int id) throws Exception {
        InputStream is = this.openResource("/scn.bin", id);
        sceneData = new byte[this.getTableEntryLength(id)];
        readBytes(is, sceneData, 0, sceneData.length);
        this.closeStream(is);
        int offset = 0;
        slotCount = readUnsignedShort(sceneData, 0);
        slotOffsets = new int[slotCount];
        slotToObject = new byte[slotCount];

        int i;
        for(i = 0; i < slotCount; ++i) {
            slotToObject[i] = -1;
        }

        offset += 2;

        for(i = 0; i < slotCount; ++i) {
            slotOffsets[i] = offset;
            int len = readUnsignedShort(sceneData, offset);
            offset += 2;
            offset += len;
        }

    }

    /**
     * An image already cached returns at once. Otherwise the name is tried as a PNG, and after a
     * failure its last three characters are replaced with "bin", so "hero.png" becomes
     * "/hero.bin". The index is returned either way, so a failed load leaves the entry null.
     */
    public static int loadSpriteImage(int index) {
        int sprite = index;
        if (spriteImages[sprite] != null) {
            return sprite;
        } else {
            try {
                String path = "/" + stringTable[index];
                spriteImages[sprite] = Image.createImage(path);
            } catch (Exception e) {
                logError("load png error :" + stringTable[index]);
            }

            if (spriteImages[sprite] == null) {
                try {
                    String path = "/" + stringTable[index].substring(0, stringTable[index].length() - 3) + "bin";
                    spriteImages[sprite] = loadBinImage(path);
                } catch (Exception e) {
                    logError("load bin error: " + stringTable[index]);
                }
            }

            return sprite;
        }
    }

    /**
     * The image must already be loaded, or this dereferences null.
     */
    public static int getImageWidth(int index) {
        return spriteImages[index].getWidth();
    }

    public static void unloadImage(int index) {
        if (spriteImages[index] != null) {
            spriteImages[index] = null;
        }

    }

    /**
     * Sleeps 10 ms per entry, then clears loadedMask so the next applyMask reloads every image in
     * its group.
     */
    public void unloadAllImages() {
        int length = spriteImages.length;
        for (int i = 0; i < length; ++i) {
            unloadImage(i);

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        loadedMask = 0L;
    }

    /**
     * Compares the group with what is loaded. With loaded 0110 and target 0011, image 2 is
     * unloaded, image 0 is loaded and image 1 stays. Bits that are equal in both masks cause no
     * work.
     */
    public void applyMask(int mask) {
        long target = addiMasks[mask];
        long changed = loadedMask ^ target;
        long toUnload = changed & loadedMask;
        long toLoad = changed & target;
        long one = 1L;

        for(int i = 0; i < 64; ++i) {
            if ((toUnload & one << i) != 0L) {
                unloadImage(i);
            } else if ((toLoad & one << i) != 0L) {
                loadSpriteImage(i);
            }
        }

        loadedMask = target;
    }

    /**
     * Drops the scene bytes and scene strings and unbinds every slot, so loadScene must run again
     * before objects can be placed.
     */
    public void resetState() {
        sceneStrings = null;
        sceneData = null;
        if (slotToObject != null) {
            for(int i = 0; i < slotToObject.length; ++i) {
                slotToObject[i] = -1;
            }
        }

        this.resetObjects();
        objectCount = 0;
    }

    /**
     * Both ends are included: for 3 to 5 the remainder is taken mod 3 and then 3 is added.
     */
    public static int randomInRange(int lo, int hi) {
        return Math.abs(random.nextInt()) % (hi + 1 - lo) + lo;
    }

    /**
     * Reads two bytes big-endian into the range 0 to 65535; -1 comes only from an exception.
     */
    public static int readShort(InputStream is) {
        try {
            for(int i = 0; i < 2; ++i) {
                readBuffer[i] = (byte)is.read();
            }

            return readUnsignedShort(readBuffer, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns 0 to 255, or -1 at end of stream or on error.
     */
    public static int readByte(InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int readBytes(InputStream is, byte[] dest, int offset, int len) {
        try {
            for(int i = 0; i < len; ++i) {
                dest[offset + i] = (byte)is.read();
            }

            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Discards by reading byte by byte, and the return value gives no information.
     */
    public static int skipBytes(InputStream is, int n) {
        try {
            for(int i = 0; i < n; ++i) {
                is.read();
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Big-endian; negative bytes are corrected by adding 256. The bytes 0x01 and 0xF4 give 256 -
     * 12 + 256 = 500.
     */
    public static final int readUnsignedShort(byte[] data, int offset) {
        int x = data[offset++];
        if (x < 0) {
            x += 256;
        }

        x = (x << 8) + data[offset];
        if (data[offset] < 0) {
            x += 256;
        }

        return x;
    }

    /**
     * The same correction over four bytes: 00 00 01 2C gives 300.
     */
    public static final int readInt32(byte[] data, int offset) {
        int x = 0;

        for(int n = 0; n < 4; ++offset) {
            x = (x << 8) + data[offset];
            if (data[offset] < 0) {
                x += 256;
            }

            ++n;
        }

        return x;
    }

    /**
     * Each outer pass produces one line. Lines start beside the icon while lineHeight times the
     * lines so far is less than the icon height, and those lines lose iconIndent, which is the
     * icon width plus 4. A paragraph that ends at a newline and fits strictly within the width
     * becomes one whole line; a wider one is cut by characters, not words.
     */
    public void layoutText(String text, int maxWidth, int maxHeight, Image img) {
        this.scrollOffset = 0;
        this.text = text;
        this.iconIndent = img != null ? img.getWidth() + 4 : 0;
        int iconHeight = img != null ? img.getHeight() : 0;
        this.lineCount = 0;
        this.indentedLines = 0;
        this.indentedWidth = this.iconIndent;
        int maxLw = 0;
        int pos = 0;
        int length = text.length();
        this.lineRanges = new int[20];

        while(pos < length) {
            // lines beside the icon are shifted right by its width
            boolean indent = this.lineHeight * this.lineCount < iconHeight;
            int w;
            if (indent) {
                w = maxWidth - this.iconIndent;
                ++this.indentedLines;
            } else {
                w = maxWidth;
            }

            int lines = 0;
            int start = pos;
            int end = length;

            while (pos < length) {
                int newlineIdx = length;

                for(int i = pos; i < length; ++i) {
                    if (text.charAt(i) == '\n') {
                        newlineIdx = i;
                        break;
                    }
                }

                // Width is measured from the line start to the next newline or to the end of the
                // text.
                if (font.substringWidth(text, start, newlineIdx - start) < w) {
                    end = newlineIdx;
                    pos = newlineIdx;
                    ++lines;
                    if (end < length && text.charAt(end) == '\n') {
                        break;
                    }

                    for (; pos < length && text.charAt(pos) != '\n'; ++pos) {
                    }
                    continue;
                }

                if (lines == 0) {
                    // too wide: break before the first character that no longer fits
                    int cut;
                    for(cut = start; font.substringWidth(text, start, cut - start + 1) < w; ++cut) {
                    }

                    end = cut;
                    pos = cut;
                    ++lines;
                }
                break;
            }

            int lw = font.substringWidth(text, start, end - start);
            if (indent) {
                this.indentedWidth = Math.max(this.indentedWidth, lw + this.iconIndent);
                maxLw = Math.max(maxLw, lw + this.iconIndent);
            } else {
                maxLw = Math.max(maxLw, lw);
            }

            this.lineRanges = this.storeRange(this.lineRanges, this.lineCount, start, end - start);
            ++this.lineCount;
            // Skips the newline that ended this line, so it does not start the next one.
            if (pos < length && text.charAt(pos) == '\n') {
                ++pos;
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }

        this.textWidth = maxLw;
        // The height covers the icon even when there are few lines, and the visible part is capped
        // at maxHeight, which gives room to scroll.
        this.textHeight = Math.max(this.lineCount * this.lineHeight, iconHeight);
        this.visibleHeight = Math.min(this.textHeight, maxHeight);
    }

    /**
     * Adds 5, wraps at 236 and lifts by 20, so the value stays between 20 and 255, and it is
     * placed in both the green and blue bytes. From 0 the first call gives 25, which is the colour
     * 6425.
     */
    public static int nextColor() {
        colorPhase = (colorPhase + 5) % 236 + 20;
        return colorPhase << 8 | colorPhase;
    }

    /**
     * Lines that have scrolled fully above the box are skipped, and drawing stops once a line
     * starts past visibleHeight. Anchor 17 is HCENTER|TOP and anchor 20 is LEFT|TOP. After the
     * clip is restored, a down arrow shows below the box when more text remains and an up arrow
     * shows above it once scrolled.
     */
    public void drawText(Graphics g, int x, int y, Image icon, boolean centered) {
        if (icon != null && this.scrollOffset < icon.getHeight()) {
            GraphicsUtil.drawClippedImage(x, y, icon.getWidth(), icon.getHeight() - this.scrollOffset, 0, this.scrollOffset, icon, g);
        }

        g.setFont(font);
        g.setClip(0, y, 240, this.visibleHeight);
        int py = -this.scrollOffset;
        g.setColor(16777215);

        for(int i = 0; i < this.lineCount; ++i) {
            if (py <= -this.lineHeight) {
                py += this.lineHeight;
            } else {
                int anchor;
                if (centered) {
                    anchor = 17;
                    g.drawSubstring(this.text, this.lineRanges[i << 1], this.lineRanges[(i << 1) + 1], x + (i < this.indentedLines ? this.iconIndent : 0), y + py, anchor);
                } else {
                    anchor = 20;
                    g.drawSubstring(this.text, this.lineRanges[i << 1], this.lineRanges[(i << 1) + 1], x + (i < this.indentedLines ? this.iconIndent : 0), y + py, anchor);
                }

                py += this.lineHeight;
                if (py > this.visibleHeight) {
                    break;
                }
            }
        }

        g.setClip(0, 0, 240, 320);
        int color = nextColor();
        if (this.scrollOffset < this.textHeight - this.visibleHeight) {
            drawArrow(g, 1, 118, y + this.visibleHeight + 1, 5, color);
        }

        if (this.scrollOffset > 0) {
            drawArrow(g, 0, 118, y - 2 - 5, 5, color);
        }

    }

    /**
     * Works like drawText but clips to the band the caller gives, draws no arrows and still stops
     * by visibleHeight rather than h.
     */
    public void drawTextClipped(Graphics g, int x, int y, Image icon, boolean centered, int h, int clipY) {
        if (icon != null && this.scrollOffset < icon.getHeight()) {
            GraphicsUtil.drawClippedImage(x, y, icon.getWidth(), icon.getHeight() - this.scrollOffset, 0, this.scrollOffset, icon, g);
        }

        g.setFont(font);
        g.setClip(0, clipY, 240, h);
        int py = -this.scrollOffset;
        g.setColor(16777215);

        for(int i = 0; i < this.lineCount; ++i) {
            if (py <= -this.lineHeight) {
                py += this.lineHeight;
            } else {
                int anchor;
                if (centered) {
                    anchor = 17;
                    g.drawSubstring(this.text, this.lineRanges[i << 1], this.lineRanges[(i << 1) + 1], x + (i < this.indentedLines ? this.iconIndent : 0), y + py, anchor);
                } else {
                    anchor = 20;
                    g.drawSubstring(this.text, this.lineRanges[i << 1], this.lineRanges[(i << 1) + 1], x + (i < this.indentedLines ? this.iconIndent : 0), y + py, anchor);
                }

                py += this.lineHeight;
                if (py > this.visibleHeight) {
                    return;
                }
            }
        }

    }

    /**
     * Direction 0 points up with its tip at (x, y), 1 points down with its base on y, 2 points
     * left with its tip at (x, y) and 3 points right with its base on x. Any other value leaves
     * all points at the origin. The caller's colour is restored afterwards.
     */
    public static void drawArrow(Graphics g, int dir, int x, int y, int s, int color) {
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        switch(dir) {
            case 0 -> {
                x0 = x;
                x1 = x - s - 1;
                y0 = y;
                x2 = x + s + 1;
                y1 = y2 = y + s + 1;
            }
            case 1 -> {
                y0 = y;
                x0 = x - s;
                y1 = y;
                x1 = x + s;
                y2 = y + s;
                x2 = x;
            }
            case 2 -> {
                x0 = x;
                y0 = y;
                x2 = x1 = x + s;
                y1 = y - s;
                y2 = y + s;
            }
            case 3 -> {
                x0 = x;
                y0 = y - s;
                x1 = x;
                y1 = y + s;
                x2 = x + s;
                y2 = y;
            }
        }

        int c = g.getColor();
        g.setColor(color);
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.setColor(c);
    }

    /**
     * When pair index i would fall outside the array, it grows by 10 ints, or five lines. The
     * caller must keep the returned array, since it may be a new one.
     */
    public int[] storeRange(int[] arr, int index, int x, int y) {
        if (arr.length <= index << 1) {
            int[] grown = new int[arr.length + 10];
            System.arraycopy(arr, 0, grown, 0, arr.length);
            arr = grown;
        }

        arr[index << 1] = x;
        arr[(index << 1) + 1] = y;
        return arr;
    }

    public static void vibrate(int duration) {
        if (GameEngine.vibrationOn) {
            Display.getDisplay(midlet).vibrate(duration);
        }

    }

    /**
     * The outline uses the full w and h, and the fill is inset by 1 pixel and clamped to the inner
     * size. It fades from red when empty to white when full. For w 50, horizontal, val 30 and max
     * 60, the inner width is 48, the fill is 24 and the colour is (255, 127, 127); vertical bars
     * fill upward from the bottom.
     */
    public static final void drawBar(Graphics g, int val, int max, int x, int y, int w, int h, boolean horizontal) {
        g.setClip(0, 0, 240, 320);
        if (max > 0) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            ++x;
            ++y;
            --w;
            --h;
            int r1;
            if (horizontal) {
                --w;
                r1 = val * w / max;
                if (r1 > w) {
                    r1 = w;
                }

                if (r1 < 0) {
                    r1 = 0;
                }

                g.setColor(255, 255 * r1 / w, 255 * r1 / w);
                g.fillRect(x, y, r1, h);
            } else {
                --h;
                r1 = val * h / max;
                if (r1 > h) {
                    r1 = h;
                }

                if (r1 < 0) {
                    r1 = 0;
                }

                g.setColor(255, 255 * r1 / h, 255 * r1 / h);
                g.fillRect(x, y + h - r1 + 1, w, r1);
            }
        }

    }

    /**
     * Uses record 1 every time, adding an empty record first to a new store so that setRecord has
     * a target. Failures are logged rather than thrown, and the store is closed in finally.
     */
    public static void writeRecord(String rms_id, byte[] data) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(rms_id, true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(null, 0, 0);
            }

            rs.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            logMessage("writeRMSData has error on rmsId: " + rms_id + " with: " + e);
        } catch (Exception e) {
            logMessage("writeRMSData has error on rmsId: " + rms_id + " with: " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                logMessage("writeRMSData has error on rmsId: " + rms_id + " with: " + e);
            }

        }

    }

    /**
     * Opening without create makes a missing store throw a RecordStoreException, which returns
     * null without logging. Otherwise the data of record 1 is returned, or null if the store is
     * empty.
     */
    public static byte[] readRecord(String rms_id) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(rms_id, false);
            if (rs == null || rs.getNumRecords() < 1) {
                return null;
            }

            return rs.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } catch (Exception e) {
            logMessage("readRMSData has error on rmsId: " + rms_id + " with: " + e);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                logMessage("readRMSData has error on rmsId: " + rms_id + " with: " + e);
            }

        }
    }

    static {
        // Runs once per class load; the constructor later overwrites currentScreen, initialized,
        // firstLaunch and menuLocked.
        offsetTable = null;
        offsetCount = 0;
        random = new Random();
        gameSpeed = 1;
        speedFactor = 1;
        readBuffer = new byte[4];
        colorPhase = 0;
        languageNames = new String[] {"\u7b80\u4f53\u4e2d\u6587", "\u7e41\u4f53\u4e2d\u6587", "English"};
        currentScreen = 0;
        initialized = false;
        firstLaunch = false;
        menuLocked = false;
        stepValues = new int[] {1, 2};
        selectedOption = 0;
    }
}
