// Stand-in for the Nokia UI API class of the same name: hands out a DirectGraphics that draws through
// MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** MIDP transforms for 0, 1, 2 and 3 counter-clockwise quarter turns. */
    private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
    /** The same turns followed by a vertical flip. */
    private static final int[] TURNS_FLIPPED = { Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90 };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int turns = (manipulation & 0x1FFF) % 360 / 90;
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // A horizontal flip is a vertical flip after a half turn.
                if (flipH) {
                    turns = (turns + 2) % 4;
                    flipV = !flipV;
                }
                int transform = flipV ? TURNS_FLIPPED[turns] : TURNS[turns];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
