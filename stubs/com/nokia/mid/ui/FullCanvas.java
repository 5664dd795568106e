// Stand-in for the Nokia UI API class of the same name, which no registry serves: a MIDP 2 Canvas
// that covers the whole screen, as the original does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
