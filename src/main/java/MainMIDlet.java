/*
 * Runs the game as a MIDlet: the first startApp creates the GameScreen, every start shows it and
 * calls its showNotify, destroyApp drops it, and pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    public GameScreen canvas = null;

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.canvas == null) {
            this.canvas = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.showNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.canvas = null;
    }
}
