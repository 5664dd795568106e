/*
 * Reads a sprite description through GameScreen's readers and draws its frames from
 * GameScreen.spriteImages[imageIndex]. load fills, in stream order, a table of source rectangles,
 * the frames as lists of parts, and per-record data pairs, flags, offsets and anchors; it must run
 * before getAnimFrame or paintFrame. paintFrame walks a frame's parts and, on request, mirrors
 * each one by moving its offset and remapping its transform code. It then corrects the draw point
 * for the region's size and passes the flag from toTransformFlag to
 * GraphicsUtil.drawTransformedRegion.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteData {
    public int imageIndex;
    public byte[][] tileData;
    public byte[] tileCounts;
    public short[] offsets;
    public byte[] tileFlags;
    /**
     * Each frame holds 4 shorts per part: rectangle index, transform code, x offset and y offset.
     */
    public short[][] frames;
    public byte[] frameDx;
    public byte[] frameDy;
    /**
     * Four shorts per rectangle: source x, source y, width and height; a part's rectangle index is
     * multiplied by 4 to find them.
     */
    public short[] rects;
    public byte[] anchors;

    public void load(final InputStream inputStream) throws Exception {
        GameScreen.readShort(inputStream);
        this.imageIndex = GameScreen.readShort(inputStream);
        final int rectCount = GameScreen.readShort(inputStream);
        this.rects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; ++i) {
            this.rects[4 * i] = (short)GameScreen.readShort(inputStream);
            this.rects[4 * i + 1] = (short)GameScreen.readShort(inputStream);
            this.rects[4 * i + 2] = (short)GameScreen.readShort(inputStream);
            this.rects[4 * i + 3] = (short)GameScreen.readShort(inputStream);
        }
        final int frameCount = GameScreen.readShort(inputStream);
        this.frameDx = new byte[frameCount * 4];
        this.frameDy = new byte[frameCount * 4];
        this.frames = new short[frameCount][];
        for (int j = 0; j < frameCount; ++j) {
            GameScreen.readByte(inputStream);
            final int partCount = GameScreen.readByte(inputStream);
            this.frames[j] = new short[partCount * 4];
            for (int k = 0; k < partCount * 4; ++k) {
                this.frames[j][k] = (short)GameScreen.readShort(inputStream);
            }
            // Each frame adds four dx bytes and four dy bytes, starting at slot j * 4.
            GameScreen.readBytes(inputStream, this.frameDx, j << 2, 4);
            GameScreen.readBytes(inputStream, this.frameDy, j << 2, 4);
        }
        final int tileCount = GameScreen.readShort(inputStream);
        this.tileCounts = new byte[tileCount];
        this.tileData = new byte[tileCount][];
        this.tileFlags = new byte[tileCount];
        this.offsets = new short[tileCount * 4];
        this.anchors = new byte[tileCount];
        for (int l = 0; l < tileCount; ++l) {
            final int blockSize = GameScreen.readByte(inputStream);
            final int count = GameScreen.readByte(inputStream);
            this.tileCounts[l] = (byte)count;
            this.tileData[l] = new byte[count * 2];
            GameScreen.readBytes(inputStream, this.tileData[l], 0, count * 2);
            this.tileFlags[l] = (byte)GameScreen.readByte(inputStream);
            // Offsets fill the record's size beyond the count byte, the pairs and the flag byte,
            // and the anchor's single byte is lost to the integer division. For example, count 3
            // with two offsets is size 13, giving (13 - 1 - 6 - 1) / 2 = 2. There is room for four
            // offsets per record.
            final int offsetCount = (blockSize - 1 - count * 2 - 1) / 2;
            for (int m = 0; m < offsetCount; ++m) {
                this.offsets[l * 4 + m] = (short)GameScreen.readShort(inputStream);
            }
            this.anchors[l] = (byte)GameScreen.readByte(inputStream);
        }
    }

    /**
     * Returns the first byte of the index-th pair, read as 0 to 255, or -1 when either index is
     * out of range.
     */
    public int getAnimFrame(final int tile, final int index) {
        if (tile < 0 || tile >= this.tileCounts.length) {
            return -1;
        }
        if (index < 0 || index >= this.tileCounts[tile]) {
            return -1;
        }
        return this.tileData[tile][index << 1] & 0xFF;
    }

    public void paintFrame(final Graphics graphics, final int x, final int y, final boolean flipX, final boolean flipY, final int frameIndex, final boolean drawLast) {
        final short[] parts = this.frames[frameIndex];
        final int offset = 0;
        int i = 0;
        while (i < parts.length) {
            // With drawLast false the loop stops at the final part, so that part is left out.
            if (drawLast || i != parts.length - 4) {
                final int rectIndex = (parts[i] & 0xFF) << 2;
                int transform = parts[i + 1] & 0xFF;
                final short srcX = this.rects[rectIndex];
                final short srcY = this.rects[rectIndex + 1];
                final short width = this.rects[rectIndex + 2];
                final short height = this.rects[rectIndex + 3];
                final int baseX = x + offset;
                final int baseY = y;
                int drawX;
                // Mirroring across x negates the part's x offset and swaps code 12 with 4 and 16
                // with 8; any other code toggles bit 0, so 0 and 1 swap, as do 2 and 3.
                if (flipX) {
                    drawX = baseX - parts[i + 2];
                    if (transform == 12) {
                        transform = 4;
                    }
                    else if (transform == 4) {
                        transform = 12;
                    }
                    else if (transform == 16) {
                        transform = 8;
                    }
                    else if (transform == 8) {
                        transform = 16;
                    }
                    else {
                        transform ^= 0x1;
                    }
                }
                else {
                    drawX = baseX + parts[i + 2];
                }
                int drawY;
                // The y mirror swaps 8 with 12 and 16 with 4, and otherwise toggles bit 1, so 0
                // and 2 swap, as do 1 and 3.
                if (flipY) {
                    drawY = baseY - parts[i + 3];
                    if (transform == 8) {
                        transform = 12;
                    }
                    else if (transform == 12) {
                        transform = 8;
                    }
                    else if (transform == 16) {
                        transform = 4;
                    }
                    else if (transform == 4) {
                        transform = 16;
                    }
                    else {
                        transform ^= 0x2;
                    }
                }
                else {
                    drawY = baseY + parts[i + 3];
                }
                // Moves the draw point back by the region's size according to the code's bits,
                // with width and height trading places when bit 3 is set. Code 3 moves back by
                // width in x and height in y, code 12 by height in x and width in y, and code 16
                // not at all.
                if ((transform & 0x8) != 0x0) {
                    if ((transform & 0x1) == 0x0) {
                        drawX -= height;
                    }
                    if ((transform & 0x4) != 0x0) {
                        drawY -= width;
                    }
                    if ((transform & 0x2) != 0x0) {
                        drawY -= width;
                    }
                }
                else {
                    if ((transform & 0x1) != 0x0) {
                        drawX -= width;
                    }
                    if ((transform & 0x2) != 0x0) {
                        drawY -= height;
                    }
                }
                // Code 4 has none of the low bits tested above, so its y shift by width is applied
                // here.
                if (transform == 4) {
                    drawY -= width;
                }
                GraphicsUtil.drawTransformedRegion(drawX, drawY, width, height, srcX, srcY, GameScreen.spriteImages[this.imageIndex], graphics, this.toTransformFlag(transform));
                i += 4;
            }
            else {
                break;
            }
        }
    }

    /**
     * Codes 0 to 2 pass through, 3 becomes 4, 4 becomes 16, 8 stays, 12 becomes 64 and 16 becomes
     * 32; any other code gives 0, the same as code 0.
     */
    public int toTransformFlag(final int transform) {
        int flag = 0;
        switch (transform) {
            case 0: {
                flag = 0;
                break;
            }
            case 1: {
                flag = 1;
                break;
            }
            case 2: {
                flag = 2;
                break;
            }
            case 3: {
                flag = 4;
                break;
            }
            case 8: {
                flag = 8;
                break;
            }
            case 12: {
                flag = 64;
                break;
            }
            case 16: {
                flag = 32;
                break;
            }
            case 4: {
                flag = 16;
                break;
            }
        }
        return flag;
    }
}
