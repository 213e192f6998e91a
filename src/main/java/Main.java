import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the game canvas and the billing and ranking canvas once, shows the game and starts its
 * thread; GameCanvas's own hideNotify / showNotify pause and resume the game, and its run loop ends the MIDlet
 * through destroyApp.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            // 240x320 screen; -6 and -7 are the device's left and right soft key codes.
            GameCanvas.forumClient = new GameCanvas2(this, display, 240, 320, -6, -7, 0);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
