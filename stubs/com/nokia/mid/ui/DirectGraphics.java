// Stand-in for the Nokia UI API interface of the same name: the one drawing call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the whole image turned counter-clockwise by the rotation, then flipped as asked. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
