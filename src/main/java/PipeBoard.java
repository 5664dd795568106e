/*
 * Runs a pipe puzzle on 35 tiles in 5 columns and 7 rows, indexed row by row. Each step moves a
 * cursor and can rotate the tile under it. A rotation wipes every link, and the same step rebuilds
 * links between facing open sides and then searches breadth-first from each open left-column
 * entry. Finding a right-column tile open on its right sets leaking. Painting then reveals the
 * path one tile per frame and blinks it, and step requests scene 6 once frame reaches 30.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PipeBoard {
    private final int gridSize;
    /**
     * One row per tile value and one entry per side, in the order left, down, right, up; 90 marks
     * a closed side and 88 an open one. Values 0–1, 2–5 and 6–9 each hold one pattern, turned one
     * side further per step.
     */
    public final int[][] tileTypes;
    private Tile[] tiles;
    private Image tubeImage;
    /**
     * Set by the constructor so that the first step fills the board; paint draws nothing while it
     * is set.
     */
    private boolean needsReset;
    private int offsetX;
    private int offsetY;
    private int cursor;
    private GameScreen game;
    private int leakIndex;
    /**
     * Breadth-first queue of tile indices, filled from entry 0 up to pathLength, with 99 in unused
     * slots; it also serves as the visited set.
     */
    private int[] flowPath;
    private int pathLength;
    public boolean leaking;
    private boolean pathCheckPending;
    private boolean linksDirty;
    /**
     * Count of path entries shown so far; paintBoard raises it by one per paint while leaking,
     * until it equals pathLength.
     */
    private int pathStep;
    private int frame;

    public PipeBoard(final GameScreen game) {
        this.gridSize = 10;
        this.tileTypes = new int[][] { { 88, 90, 88, 90 }, { 90, 88, 90, 88 }, { 88, 88, 90, 90 }, { 90, 88, 88, 90 }, { 90, 90, 88, 88 }, { 88, 90, 90, 88 }, { 88, 88, 88, 90 }, { 90, 88, 88, 88 }, { 88, 90, 88, 88 }, { 88, 88, 90, 88 }, { 88, 88, 88, 88 } };
        this.tiles = new Tile[35];
        this.needsReset = false;
        this.offsetX = 45;
        this.offsetY = 55;
        this.cursor = 0;
        this.leakIndex = 0;
        this.flowPath = new int[35];
        this.pathLength = 0;
        this.leaking = false;
        this.pathCheckPending = false;
        this.linksDirty = false;
        this.pathStep = 0;
        this.frame = 0;
        try {
            this.tubeImage = Image.createImage("/tube.png");
        }
        catch (Exception ex) {}
        this.game = game;
        this.needsReset = true;
    }

    public void paint(final Graphics graphics) {
        if (this.needsReset) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(65280);
        this.paintBoard(graphics);
        if (!this.leaking) {
            this.drawCursor(graphics);
        }
    }

    private void paintBoard(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.game.gameState.drawPanel(this.offsetX, this.offsetY, 150, 210, false);
        if (this.leaking && this.pathStep < this.pathLength) {
            ++this.pathStep;
        }
        for (int i = 0; i < 35; ++i) {
            final int x = i % 5 * 30 + this.offsetX;
            final int y = i / 5 * 30 + this.offsetY;
            final int value = this.tiles[i].value;
            // Column value * 30 of the tube strip holds the tile's picture; row 30 holds the
            // variant drawn over tiles on the path.
            this.drawTile(graphics, this.tubeImage, x, y, value * 30, 0, 30, 30);
            if (this.leaking && this.isOnPath(i)) {
                // Once the whole path is shown it blinks, drawn only on frames divisible by 3;
                // frame only advances in step after that point.
                if (this.pathStep == this.pathLength) {
                    if (this.frame % 3 == 0) {
                        this.drawTile(graphics, this.tubeImage, x, y, value * 30, 30, 30, 30);
                    }
                }
                else {
                    this.drawTile(graphics, this.tubeImage, x, y, value * 30, 30, 30, 30);
                }
            }
            if (this.leaking && this.leakIndex == i && this.frame % 3 == 0) {
                this.drawTile(graphics, this.tubeImage, 150 + this.offsetX, this.offsetY + this.leakIndex / 5 * 30, 0, 30, 30, 30);
            }
        }
        for (int j = 0; j < 7; ++j) {
            if (!this.leaking) {
                this.drawTile(graphics, this.tubeImage, this.offsetX - 30, this.offsetY + j * 30, 0, 0, 30, 30);
                this.drawTile(graphics, this.tubeImage, 150 + this.offsetX, this.offsetY + j * 30, 0, 0, 30, 30);
            }
            else {
                // While leaking, only the entry cap in the row where the path started is drawn,
                // blinking with the path.
                if (this.flowPath[0] / 5 == j && this.frame % 3 == 0) {
                    this.drawTile(graphics, this.tubeImage, this.offsetX - 30, this.offsetY + j * 30, 0, 30, 30, 30);
                }
            }
        }
    }

    /**
     * Checks flowPath[0..pathStep]; pathStep never exceeds pathLength, which is at most 34, so the
     * scan stays inside the array.
     */
    private boolean isOnPath(final int tile) {
        for (int i = 0; i < this.pathStep + 1; ++i) {
            if (tile == this.flowPath[i]) {
                return true;
            }
        }
        return false;
    }

    private void drawCursor(final Graphics graphics) {
        graphics.setColor(16776960);
        graphics.drawRect(this.offsetX + this.cursor % 5 * 30, this.offsetY + this.cursor / 5 * 30, 30, 30);
    }

    public void update() {
        this.handleInput();
    }

    private void handleInput() {
        // Up and down move by a row of 5 and stop at the edges; left and right step through the
        // flat index, so they wrap from the end of one row to the start of the next.
        if (GameScreen.isUpPressed() && this.cursor > 4) {
            this.cursor -= 5;
        }
        if (GameScreen.isDownPressed() && this.cursor < 30) {
            this.cursor += 5;
        }
        if (GameScreen.isLeftPressed() && this.cursor > 0) {
            --this.cursor;
        }
        if (GameScreen.isRightPressed() && this.cursor < 34) {
            ++this.cursor;
        }
        // Rotation only marks the links for rebuilding; step rebuilds them and searches later in
        // the same call.
        if (GameScreen.isPressed(16)) {
            this.rotateTile();
            this.resetLinks();
        }
    }

    private void rotateTile() {
        // The three ifs run in sequence, yet each value changes at most once, because every result
        // leaves the later ranges: 0 and 1 swap, 2 to 5 cycle, 6 to 9 cycle, and 10 is left as is.
        int value = this.tiles[this.cursor].value;
        if (value <= 1) {
            if (value == 0) {
                value = 1;
            }
            else {
                value = 0;
            }
        }
        if (value > 1 && value <= 5) {
            if (value < 5) {
                ++value;
            }
            else {
                value = 2;
            }
        }
        if (value > 5 && value <= 9) {
            if (value < 9) {
                ++value;
            }
            else {
                value = 6;
            }
        }
        this.tiles[this.cursor].value = value;
    }

    private void buildLinks() {
        for (int i = 0; i < 35; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (this.isConnected(i, j)) {
                    this.setLink(i, j);
                }
            }
        }
    }

    /**
     * A side links only if it is open and the neighbour's facing side holds the same open mark;
     * the edge tests stop left and right sides from crossing into the next row.
     */
    private boolean isConnected(final int tile, final int side) {
        if (this.tileTypes[this.tiles[tile].value][side] == 90) {
            return false;
        }
        switch (side) {
            case 0: {
                if (tile - 1 >= 0 && tile % 5 != 0 && this.tileTypes[this.tiles[tile].value][side] == this.tileTypes[this.tiles[tile - 1].value][2]) {
                    return true;
                }
                break;
            }
            case 1: {
                if (tile + 5 <= 34 && tile < 30 && this.tileTypes[this.tiles[tile].value][side] == this.tileTypes[this.tiles[tile + 5].value][3]) {
                    return true;
                }
                break;
            }
            case 2: {
                if (tile + 1 <= 34 && tile % 5 != 4 && this.tileTypes[this.tiles[tile].value][side] == this.tileTypes[this.tiles[tile + 1].value][0]) {
                    return true;
                }
                break;
            }
            case 3: {
                if (tile - 5 >= 0 && tile >= 5 && this.tileTypes[this.tiles[tile].value][side] == this.tileTypes[this.tiles[tile - 5].value][1]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void setLink(final int tile, final int side) {
        switch (side) {
            case 0: {
                this.tiles[tile].links[side] = tile - 1;
                break;
            }
            case 1: {
                this.tiles[tile].links[side] = tile + 5;
                break;
            }
            case 2: {
                this.tiles[tile].links[side] = tile + 1;
                break;
            }
            case 3: {
                this.tiles[tile].links[side] = tile - 5;
                break;
            }
        }
    }

    private void clearPath() {
        for (int i = 0; i < 35; ++i) {
            this.flowPath[i] = 99;
        }
    }

    private void tracePath() {
        int i = 0;
        int count = 0;
        // Tries each row's left-column tile as an entry in turn; flowPath is cleared for each row,
        // so a failed search leaves no marks for the next one.
        while (i < 7) {
            this.clearPath();
            int index = 0;
            this.flowPath[0] = i * 5;
            this.pathLength = 0;
            if (this.tileTypes[this.tiles[this.flowPath[0]].value][0] == 90) {
                ++i;
            }
            else {
                // index reads the queue while new tiles are appended at pathLength, and the loop
                // ends once index passes the last entry.
                while (index < this.pathLength + 1) {
                    for (int j = 0; j < 4; ++j) {
                        if (this.tiles[this.flowPath[index]].links[j] != 99 && this.notContains(this.flowPath, this.tiles[this.flowPath[index]].links[j])) {
                            ++this.pathLength;
                            this.flowPath[this.pathLength] = this.tiles[this.flowPath[index]].links[j];
                            if (this.tiles[this.flowPath[this.pathLength]].position % 5 == 4) {
                                if (this.tileTypes[this.tiles[this.flowPath[this.pathLength]].value][2] == 88) {
                                    this.leaking = true;
                                    this.pathStep = 0;
                                    this.leakIndex = this.flowPath[this.pathLength];
                                    // This break leaves only the side loop; the search goes on
                                    // queueing every reachable tile, and a later right-column exit
                                    // replaces leakIndex.
                                    break;
                                }
                            }
                        }
                    }
                    ++index;
                }
                // Returning here keeps this row's flowPath for painting and leaves
                // pathCheckPending set, which step no longer checks once leaking is on.
                if (this.leaking) {
                    return;
                }
                ++i;
            }
        }
        this.pathCheckPending = false;
    }

    private boolean notContains(final int[] path, final int tile) {
        for (int i = 0; i < 35; ++i) {
            if (path[i] == tile) {
                return false;
            }
        }
        return true;
    }

    private void resetLinks() {
        for (int i = 0; i < 35; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.tiles[i].links[j] = 99;
            }
        }
        this.pathCheckPending = true;
        this.linksDirty = true;
    }

    public void step() {
        if (this.needsReset) {
            this.randomize();
        }
        if (GameEngine.showingIntro) {
            return;
        }
        if (this.leaking) {
            // Waits for the reveal to finish, then counts 30 more steps of blinking before
            // disarmTripwire and the switch to scene 6; the call repeats on every later step.
            if (this.pathStep == this.pathLength) {
                if (this.frame < 30) {
                    ++this.frame;
                }
                else {
                    GameEngine.disarmTripwire();
                    GameEngine.setPendingScene(6);
                }
            }
            return;
        }
        // Running out of time requests scene 6 and shows text string 242 at the first team member,
        // yet input is still handled for this step.
        if (GameEngine.timeLeftMs < 0L) {
            GameEngine.setPendingScene(6);
            GameEngine.showFloatingText(GraphicsUtil.textStrings[242], Actor.team[0].x, Actor.team[0].y);
        }
        this.update();
        // The rebuild must come before the search, since tracePath follows only stored links.
        if (this.linksDirty) {
            this.buildLinks();
            this.linksDirty = false;
        }
        if (this.pathCheckPending && !this.leaking) {
            this.tracePath();
        }
    }

    private void randomize() {
        for (int i = 0; i < 35; ++i) {
            this.tiles[i] = new Tile();
            // Picks values 0 to 9, so shape 10 is never dealt; links stay at 99 and no search runs
            // until the first rotation.
            final int value = Math.abs(MathUtil.random.nextInt()) % 10;
            this.tiles[i].value = value;
        }
        for (int j = 0; j < 35; ++j) {
            this.tiles[j].position = j;
        }
        this.needsReset = false;
        this.frame = 0;
        this.pathLength = 0;
        this.leaking = false;
        this.pathCheckPending = false;
        this.linksDirty = false;
        this.pathStep = 0;
    }

    /**
     * Clips to the 30x30 destination and shifts the whole image so that the source cell at (srcX,
     * srcY) lands in it, then restores the full-screen clip.
     */
    private void drawTile(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 240, 320);
    }
}
