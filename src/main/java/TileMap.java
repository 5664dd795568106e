/*
 * Loads a tile map from a stream: the tileset image slot, a grid of tile ids, and a grid of
 * per-cell flag bytes. It keeps a wrapping off-screen image that caches drawn tiles, so as the
 * camera scrolls only newly exposed tile columns and rows are redrawn, and render copies that
 * cache to the screen in one to four pieces. The camera follows a focus actor with optional easing
 * and a decaying vertical bounce. Other methods read cell flags and reveal, hide or clear cells by
 * kind, then redraw the affected tiles into the cache. Expected order: construct, load (which
 * calls reset), setFocus to fill the cache, then moveView and render each frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so one map is live at a time; each constructor call replaces the
 * shared buffers and graphics contexts.
 */
public class TileMap {
    /* ---------------------------------------------------------------- */
    /*  Tile / map layout metadata                                      */
    /* ---------------------------------------------------------------- */
    public static int  tileWidth = 28;
    public static int  tileHeight = 28;
    public static int  cellWidth = 28;
    public static int  cellHeight = 28;
    /**
     * -1 means no tileset is loaded yet, so the first load has no previous image slot to release.
     */
    public static int  layerIndex = -1;
    /**
     * Number of tiles across the tileset image, used to turn a tile id into its source position on
     * the sheet.
     */
    public static int  tilesPerRow;

    /* grid & pixel dimensions */
    public static int  mapCols;     // tiles across the map
    public static int  mapRows;     // tiles down  the map
    public static int  mapPixelWidth;
    public static int  mapPixelHeight;

    /* per-cell tile data */
    public static short[] tileIds;  // tileset index in the low byte, flag bits above
    public static byte[]  tileFlags; // bit0 = block flag, bit1 = covered, bits 2.. = kind

    /* collision / logic grid */
    public static int  gridCols;
    public static int  gridRows;
    /**
     * gridCols * gridRows, the length of tileFlags and the bound used by the flag lookups.
     */
    public static int  cellCount;

    /* view / camera */
    public static int  viewX;
    /**
     * viewY can leave the minY..maxY range by the bounce offset; render clamps it through clipTop
     * and clipBottom.
     */
    public static int  viewY;

    /* ---------------------------------------------------------------- */
    /*  Rendering surfaces                                              */
    /* ---------------------------------------------------------------- */
    public static Image mapImage;
    public static Image tileImage;
    public static Graphics mapGraphics;
    public static Graphics tileGraphics;

    /* ---------------------------------------------------------------- */
    /*  Off-screen buffer size in tiles                                 */
    /* ---------------------------------------------------------------- */
    private static int chunkCols = 240 / tileWidth + 2;
    /**
     * Both chunk sizes are fixed at class init from the starting 28-pixel tile: 240/28+2 = 10
     * columns and 320/28+2 = 13 rows. The buffer holds a screen plus spare tiles, and tiles sit in
     * it at their map position modulo these counts.
     */
    private static int chunkRows = 320 / tileHeight + 2;
    public static final int viewTilesX = 240 / tileWidth + 2;
    public static final int viewTilesY = 320 / tileHeight + 2;

    /**
     * Inclusive tile range currently drawn into mapImage; render compares it with the new view
     * range to find what to redraw.
     */
    private static int cacheLeft;
    private static int cacheTop;
    private static int cacheRight;
    private static int cacheBottom;
    /**
     * 0 when the tileset index is 42, otherwise 1; it picks which tile id lists the kind, frame
     * and solid checks use.
     */
    private static byte mapType;
    public static int tileLeft;
    public static int tileTop;
    public static int tileRight;
    public static int tileBottom;

    /**
     * Pixel positions inside mapImage where the view's edges fall, after wrapping by the buffer
     * size.
     */
    public int offsetX;
    public int endX;
    public int offsetY;
    public int endY;

    /**
     * True when the view's span on that axis does not cross the buffer's edge, so one piece covers
     * it.
     */
    public static boolean wrapX;
    public static boolean wrapY;

    /* ---------------------------------------------------------------- */
    /*  Scratch variables                                               */
    /* ---------------------------------------------------------------- */
    public static int currentTile;
    /**
     * Scratch values shared by several methods instead of locals; a call between setting and using
     * them can overwrite them.
     */
    public static int currentFlag;

    public static int screenX;
    public static int screenY;

    public static int tileId;
    public static int transform;     // temp for transformation

    public static int srcX;
    public static int srcY;

    public static int col;
    public static int row;

    public static int cellIndex;
    public static int cellKind;

    /**
     * Actor the camera centres on; render draws nothing while it is null.
     */
    public static Actor focus;

    /* view window helpers */
    public static int maxX;
    public static int minX;
    public static int maxY;
    public static int minY;
    public static int clipTop;
    public static int clipBottom;

    public static byte sizeX = 32;
    public static byte sizeY = 32;
    public static int extraX = 0;
    public static int extraY = 0;
    public static int extraZ = 0;

    /* scrolling helper */
    public static int bounceOffset;
    /**
     * View position from before the latest moveView, compared by isViewSettled.
     */
    public static int lastViewX;
    public static int lastViewY;

    /**
     * Buffer sizes use the chunk counts and the tile size current at construction.
     */
    public TileMap() {
        mapImage = Image.createImage(chunkCols * tileWidth, chunkRows * tileHeight);
        mapGraphics = mapImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();
        layerIndex = -1;
    }

    /**
     * Stream layout: one skipped byte, then shorts for tileset index, columns, rows, tile width
     * and height, one short per tile id, then shorts for grid columns, rows, cell width and
     * height, then one flag byte per cell.
     */
    public void load(InputStream stream) {
        GameScreen.skipBytes(stream, 1);

        int oldLayerIndex = layerIndex;
        layerIndex = GameScreen.readShort(stream);
        mapType = (layerIndex == 42) ? (byte) 0 : (byte) 1;

        // Clears the old tileset's slot in the shared sprite array only when a different, in-range
        // tileset replaces it.
        if (layerIndex != oldLayerIndex && oldLayerIndex >= 0 && oldLayerIndex < GameScreen.spriteImages.length) {
            GameScreen.spriteImages[oldLayerIndex] = null;
        }

        GameScreen.loadSpriteImage(layerIndex);

        mapCols = GameScreen.readShort(stream);
        mapRows = GameScreen.readShort(stream);

        tileWidth  = GameScreen.readShort(stream);
        tileHeight = GameScreen.readShort(stream);

        // Depends on loadSpriteImage having just loaded this tileset.
        tilesPerRow = GameScreen.getImageWidth(layerIndex) / tileWidth;

        // Load tile ID matrix
        int totalTiles  = mapCols * mapRows;
        mapPixelWidth   = mapCols * tileWidth;
        mapPixelHeight  = mapRows * tileHeight;
        tileIds         = new short[totalTiles];

        for (int i = 0; i < totalTiles; i++) {
            tileIds[i] = (short) GameScreen.readShort(stream);
        }

        // Load collision/logic grid
        gridCols   = GameScreen.readShort(stream);
        gridRows   = GameScreen.readShort(stream);
        cellWidth  = GameScreen.readShort(stream);
        cellHeight = GameScreen.readShort(stream);

        cellCount = gridCols * gridRows;
        tileFlags = new byte[cellCount];

        for (int i = 0; i < cellCount; i++) {
            // Every cell starts with the covered bit (bit1) set
            byte flag = (byte) GameScreen.readByte(stream);
            tileFlags[i] = (byte) (flag | 2);
        }

        // reset leaves focus null, so setFocus must be called before render draws.
        reset();
    }

    public void reset() {
        // For a map narrower than the screen, say 6 tiles of 28 px, maxX = 168 - 240 = -72;
        // moveView tests minX first, so the view stays at 0.
        maxX  = mapCols * tileWidth  - 240;
        minX  = 0;
        maxY  = mapRows * tileHeight - 320;
        minY  = 0;

        viewX = 0;
        viewY = 0;
        bounceOffset = 0;
        focus = null;
    }

    /**
     * Screen size is fixed at 240x320.
     */
    public void render(Graphics g) {
        if (focus == null) {
            System.out.println("error render");
            return;
        }

        // Bounce can push viewY outside its range, so the rows read from the cache are clamped to
        // the map.
        clipTop = Math.max(viewY, 0);
        clipBottom = Math.min(viewY, maxY) + 320;

        tileLeft = viewX / tileWidth;
        tileTop  = clipTop / tileHeight;
        tileRight  = (viewX + 240) / tileWidth;
        tileBottom = clipBottom / tileHeight;

        // Draws only the newly exposed columns on the side the view moved toward, then records the
        // new range; the row check below does the same.
        if (tileLeft != cacheLeft || tileRight != cacheRight) {
            if (tileRight > cacheRight) {
                drawRange(cacheRight + 1, tileTop, tileRight, tileBottom);
            } else if (tileLeft < cacheLeft) {
                drawRange(tileLeft, tileTop, cacheLeft - 1, tileBottom);
            }
            cacheLeft = tileLeft;
            cacheRight = tileRight;
        }

        if (tileTop != cacheTop || tileBottom != cacheBottom) {
            if (tileBottom > cacheBottom) {
                drawRange(tileLeft, cacheBottom + 1, tileRight, tileBottom);
            } else if (tileTop < cacheTop) {
                drawRange(tileLeft, tileTop, tileRight, cacheTop - 1);
            }
            cacheTop = tileTop;
            cacheBottom = tileBottom;
        }

        // Example with a 280-px buffer: viewX 100 gives offsetX 100 and endX 340 % 280 = 60.
        offsetX = viewX % (chunkCols * tileWidth);
        offsetY = clipTop % (chunkRows * tileHeight);
        endX = (viewX + 240) % (chunkCols * tileWidth);
        endY = clipBottom % (chunkRows * tileHeight);

        // With offsetX 100 and endX 60 the span crosses the seam, so it is copied in two pieces:
        // 180 px from x 100 to the screen's left and 60 px from x 0 after it.
        wrapX = offsetX < endX;
        wrapY = offsetY < endY;

        // Both axes fit (one copy), only the vertical fits (split left and right), only the
        // horizontal fits (split top and bottom), or both wrap (four corner pieces).
        if (wrapX && wrapY) {
            drawRegion(g, offsetX, offsetY, 240, 320, 0, 0);
        } else if (wrapY) {
            int leftRegionWidth = chunkCols * tileWidth - offsetX;
            drawRegion(g, offsetX, offsetY, leftRegionWidth, 320, 0, 0);
            drawRegion(g, 0, offsetY, endX, 320, leftRegionWidth, 0);
        } else if (wrapX) {
            int topRegionHeight = chunkRows * tileHeight - offsetY;
            drawRegion(g, offsetX, offsetY, 240, topRegionHeight, 0, 0);
            drawRegion(g, offsetX, 0, 240, endY, 0, topRegionHeight);
        } else {
            int leftRegionWidth = chunkCols * tileWidth - offsetX;
            int topRegionHeight = chunkRows * tileHeight - offsetY;

            drawRegion(g, offsetX, offsetY, leftRegionWidth, topRegionHeight, 0, 0);
            drawRegion(g, 0, offsetY, endX, topRegionHeight, leftRegionWidth, 0);
            drawRegion(g, offsetX, 0, leftRegionWidth, endY, 0, topRegionHeight);
            drawRegion(g, 0, 0, endX, endY, leftRegionWidth, topRegionHeight);
        }
    }

    /**
     * Draws each tile in the inclusive range into mapImage at its wrapped buffer position, reading
     * the map with wrapped indices; tileFlags is indexed the same way as tileIds.
     */
    public static void drawRange(int left, int top, int right, int bottom) {
        for (row = top; row <= bottom; ++row) {
            for (col = left; col <= right; ++col) {
                screenX = col % chunkCols * tileWidth;
                screenY = row % chunkRows * tileHeight;
                cellIndex = row % mapRows * mapCols + col % mapCols;

                currentTile = tileIds[cellIndex];
                currentFlag = tileFlags[cellIndex];
                cellKind = (byte) (currentFlag >> 2);

                // A cell with a nonzero kind is drawn by its depth in the run of kind cells below
                // it: two more below fills black, one more below draws the frame from
                // getFrameIndex with edge type 0, none below draws the edge type 1 frame plus the
                // hole overlay.
                if (cellKind > 0) {
                    // getTileKind reports 1 past the last cell, so the map's bottom counts as more
                    // kind cells.
                    if (getTileKind(cellIndex + mapCols) > 0) {
                        if (getTileKind(cellIndex + mapCols + mapCols) > 0) {
                            GraphicsUtil.fillRectColor(mapGraphics, screenX, screenY, tileWidth, tileHeight, 0);
                        } else {
                            drawTile(mapGraphics, getFrameIndex(col, row + 1, 0), screenX, screenY);
                        }
                    } else {
                        drawTile(mapGraphics, getFrameIndex(col, row, 1), screenX, screenY);
                        drawRevealed(mapGraphics, currentTile, screenX, screenY);
                    }
                } else {
                    drawTile(mapGraphics, currentTile, screenX, screenY);
                    // Plain cells get the hole overlay only when their own tile is one of the
                    // bottom-edge frames.
                    if (isBottomEdgeTile(currentTile & 255)) {
                        drawRevealed(mapGraphics, currentTile, screenX, screenY);
                    }
                }
            }
        }
    }

    /**
     * The low byte selects the tile; bits 14 and 15 become the two flags passed to
     * getTransformFlags. Example with 8 tiles per row and 28-px tiles: id 19 reads from x 84, y
     * 56.
     */
    public static void drawTile(Graphics g, int indexByte, int x, int y) {
        tileId = indexByte & 255;

        // Id 255 draws a black cell instead of a tile.
        if (tileId != 255) {
            transform = GraphicsUtil.getTransformFlags((indexByte & 16384) != 0, (indexByte & 32768) != 0, false);

            srcX = (tileId % tilesPerRow) * tileWidth;
            srcY = (tileId / tilesPerRow) * tileHeight;

            if (transform == 0) {
                GraphicsUtil.drawTransformedImage(x, y, tileWidth, tileHeight, srcX, srcY, GameScreen.spriteImages[layerIndex], g, transform);
            } else {
                // A transformed tile is first copied alone into tileImage, so the transform
                // applies to that one tile rather than the whole sheet; anchor 20 is TOP|LEFT.
                tileGraphics.setClip(0, 0, tileWidth, tileHeight);
                tileGraphics.drawImage(GameScreen.spriteImages[layerIndex], 0 - srcX, 0 - srcY, 20);
                GraphicsUtil.drawTransformedImage(x, y, tileWidth, tileHeight, 0, 0, tileImage, g, transform);
            }
        } else {
            GraphicsUtil.fillRectColor(g, x, y, tileWidth, tileHeight, 0);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * (srcXIn, srcYIn) lands on (destX, destY); the clip stays set on g afterwards.
     */
    public void drawRegion(Graphics g, int srcXIn, int srcYIn, int width, int height, int destX, int destY) {
        if (g != null) {
            g.setClip(destX, destY, width, height);
            g.drawImage(mapImage, destX - srcXIn, destY - srcYIn, 20);
        }
    }

    /**
     * Does nothing while GameScreen.frameReady is set.
     */
    public static void moveView(boolean smooth) {
        if (GameScreen.frameReady) {
            return;
        }

        // Targets a view with the focus at the centre of the 240x320 screen, or the top-left limit
        // with no focus.
        int newX = focus == null ? minX : focus.x - 240 / 2;
        int newY = focus == null ? minY : focus.y - 320 / 2;

        // With smooth the camera moves at most 20 pixels per axis per call, easing toward the
        // focus. Without it, the camera jumps.
        if (smooth) {
            if (newX < viewX - 20) {
                newX = viewX - 20;
            } else if (newX > viewX + 20) {
                newX = viewX + 20;
            }

            if (newY < viewY - 20) {
                newY = viewY - 20;
            } else if (newY > viewY + 20) {
                newY = viewY + 20;
            }
        }

        if (newX < minX) {
            newX = minX;
        } else if (newX > maxX) {
            newX = maxX;
        }

        if (newY < minY) {
            newY = minY;
        } else if (newY > maxY) {
            newY = maxY;
        }

        // The offset flips sign every call and halves after each positive step, and is added after
        // clamping. From setScrollBounce(3) the offsets are -8, +8, -4, +4, -2, +2, -1, +1, then
        // 0.
        bounceOffset *= -1;
        newY += bounceOffset;

        if (bounceOffset > 0) {
            bounceOffset >>= 1;
        }

        // Leaves lastView holding the view from before this call.
        if (lastViewX != viewX || lastViewY != viewY) {
            lastViewX = viewX;
            lastViewY = viewY;
        }

        viewX = newX;
        viewY = newY;
    }

    /**
     * True when the latest moveView left the view where it was.
     */
    public static boolean isViewSettled() {
        return lastViewX == viewX && lastViewY == viewY;
    }

    /**
     * Does nothing for the current focus; otherwise moves the view and redraws the whole visible
     * tile range into the cache, so the incremental updates in render start from a full buffer.
     */
    public static void setFocus(Actor actor, boolean smooth) {
        if (focus == actor) {
            return;
        }

        focus = actor;
        moveView(smooth);

        cacheLeft = viewX / tileWidth;
        cacheTop = viewY / tileHeight;
        cacheRight = (viewX + 240) / tileWidth;
        cacheBottom = (viewY + 320) / tileHeight;

        drawRange(cacheLeft, cacheTop, cacheRight, cacheBottom);
    }

    /**
     * Returns bit 0 of the cell under pixel (x, y), or -1 outside the grid; x wraps by gridCols, y
     * does not. Example with 28-px cells and 10 columns: (300, 60) is row 2, column 10 % 10 = 0,
     * index 20.
     */
    public static int getBlockFlag(int x, int y) {
        currentTile = y / cellHeight * gridCols + x / cellWidth % gridCols;

        if (currentTile >= 0 && currentTile < cellCount) {
            return tileFlags[currentTile] & 1;
        }

        return -1;
    }

    /**
     * Below the map counts as covered (1); cells with kind 0 or outside the grid give -1;
     * otherwise it returns the covered bit.
     */
    public static byte getCoveredFlag(int x, int y) {
        if (y >= mapPixelHeight) {
            return 1;
        }

        // Overwrites the shared tileLeft and tileTop used by render and the refresh methods.
        tileLeft = x / cellWidth;
        tileTop  = y / cellHeight;

        currentTile = tileTop * gridCols + tileLeft % gridCols;

        if (currentTile < 0 || currentTile >= cellCount) {
            return -1;
        }

        cellKind = (byte) ((tileFlags[currentTile] >> 2) + 1);

        if (cellKind > 1) {
            return (byte) (tileFlags[currentTile] >> 1 & 1);
        }

        return -1;
    }

    /**
     * Out-of-range indexes and the listed tile ids for the current mapType count as kind 1;
     * otherwise the kind is the flag byte shifted right by 2.
     */
    public static byte getTileKind(int index) {
        if (index < 0 || index >= tileFlags.length) {
            return 1;
        }

        int value = tileIds[index] & 255;

        if ((mapType == 0 && (value == 2 || value == 8)) ||
            (mapType == 1 && (value == 24 || value == 25 || value == 26 || value == 34))) {
            return 1;
        }

        return (byte) (tileFlags[index] >> 2);
    }

    /**
     * Picks the substitute frame for a kind cell: edge type 0 for a cell with one more below, 1
     * for the lowest. Type 1 maps choose by the tile at (colIn, rowIn), default 25 or 29.
     */
    private static int getFrameIndex(int colIn, int rowIn, int edgeType) {
        if (mapType == 0) {
            return edgeType == 0 ? 2 : 5;
        }

        tileId = tileIds[rowIn % mapRows * mapCols + colIn % mapCols] & 255;

        int result = edgeType == 0 ? 25 : 29;

        switch (tileId) {
            case 21:
            case 26:
                result = edgeType == 0 ? 26 : 31;
                break;
            case 34:
            case 38:
                result = edgeType == 0 ? 34 : 37;
                break;
        }

        return result;
    }

    /**
     * Always false for mapType 0. x and y must lie inside the map, as the index is neither wrapped
     * nor bounds-checked, and it uses mapCols with the cell size.
     */
    public static boolean isSolidAt(int x, int y) {
        if (mapType == 0) {
            return false;
        }

        tileId = tileIds[y / cellHeight * mapCols + x / cellWidth] & 255;

        return tileId == 255 || tileId == 0 || tileId == 7 ||
               tileId == 14 || tileId == 25 || tileId == 26 ||
               tileId == 34;
    }

    /**
     * Works in a window around the first team actor, from 3 tiles left to 3 right and 4 above to 3
     * below, clamped to the map.
     */
    public static void refreshTiles(boolean reveal, byte type1, byte type2) {
        tileLeft = Actor.team[0].x / tileWidth;
        tileTop  = Actor.team[0].y / tileHeight;

        tileRight  = Math.min(tileLeft + 3, mapCols - 1);
        tileBottom = Math.min(tileTop  + 3, mapRows - 1);

        tileLeft = Math.max(tileLeft - 3, 0);
        tileTop  = Math.max(tileTop  - 3 - 1, 0);

        for (int r = tileTop, k = 0; r <= tileBottom; ++r, ++k) {
            for (int x = tileLeft, i = 0; x <= tileRight; ++x, ++i) {
                screenX = x % chunkCols * tileWidth;
                screenY = r % chunkRows * tileHeight;
                cellIndex = r % mapRows * mapCols + x % mapCols;
                cellKind = (byte) (tileFlags[cellIndex] >> 2);

                if (cellKind > 0) {
                    cellKind++;
                    // After the increment, kind >> 1 is the group and an odd value means the
                    // stored kind was even. Stored kind 4 becomes 5: group 2, odd, so it matches
                    // type 2; stored 3 becomes 4 and is skipped.
                    if (((cellKind >> 1 == type1) || (cellKind >> 1 == type2)) && cellKind % 2 == 1) {
                        // Revealing clears the covered bit and draws the real tile; hiding sets
                        // the bit and paints the cell black.
                        if (reveal) {
                            tileFlags[cellIndex] &= -3; // clear bit 1
                            drawTile(mapGraphics, tileIds[cellIndex], screenX, screenY);
                        } else {
                            tileFlags[cellIndex] = (byte) (tileFlags[cellIndex] | 2);
                            GraphicsUtil.fillRectColor(mapGraphics, screenX, screenY, tileWidth, tileHeight, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * A zero type is replaced by the other, so one nonzero argument clears one group. Matching
     * cells keep only bit 0, losing kind and covered bits, and the visible tiles are redrawn.
     */
    public static void clearKind(int type1, int type2) {
        int newType1 = type1;
        int newType2 = type2;

        if (type1 == 0) {
            newType1 = type2;
        } else if (type2 == 0) {
            newType2 = type1;
        }

        for (int i = 0; i < cellCount; i++) {
            // Unlike refreshTiles no parity test applies: stored kinds 3 and 4 both give kind / 2
            // = 2.
            byte kind = (byte) ((tileFlags[i] >> 2) + 1);

            if (kind / 2 == newType1 || kind / 2 == newType2) {
                tileFlags[i] = (byte) (tileFlags[i] & 1);
            }
        }

        tileLeft  = viewX / tileWidth;
        tileTop   = viewY / tileHeight;
        tileRight  = (viewX + 240)  / tileWidth;
        tileBottom = (viewY + 320) / tileHeight;

        drawRange(tileLeft, tileTop, tileRight, tileBottom);
    }

    /**
     * Takes pixel coordinates but keeps tile coordinates in screenX and screenY; y wraps by
     * mapRows while x outside the map is rejected.
     */
    public static void revealCell(int x, int y) {
        if (x < 0 || x >= mapPixelWidth || y < 0) {
            return;
        }

        screenX = x / tileWidth;
        screenY = y / tileHeight;

        tileId = screenY % mapRows * mapCols + screenX % mapCols;

        if (tileId < 0 || tileId >= tileFlags.length) {
            return;
        }

        // Only cells with bit 0 set take the hole mark.
        if ((tileFlags[tileId] & 1) <= 0) {
            return;
        }

        // Bit 13 marks the cell once; drawTile ignores it, and drawRange then adds the hole
        // overlay for that one tile where its rules allow.
        if ((tileIds[tileId] & 8192) == 0) {
            tileIds[tileId] = (short) (tileIds[tileId] | 8192);
            drawRange(screenX, screenY, screenX, screenY);
        }
    }

    public static void drawRevealed(Graphics g, int flag, int x, int y) {
        if ((flag & 8192) != 0) {
            GraphicsUtil.drawTransformedImage(x, y, tileWidth, tileHeight, 0, 0, GameEngine.holeImage, g, 0);
        }
    }

    /**
     * These ids are the edge type 1 frames getFrameIndex returns, 5 for mapType 0 and 29, 31 or 37
     * otherwise.
     */
    public static boolean isBottomEdgeTile(int glyph) {
        if (mapType == 0) {
            return glyph == 5;
        }

        return glyph == 29 || glyph == 31 || glyph == 37;
    }

    /**
     * Starts the bounce moveView applies and halves; pow 3 gives 8.
     */
    public static void setScrollBounce(int pow) {
        bounceOffset = 1 << pow;
    }
}
