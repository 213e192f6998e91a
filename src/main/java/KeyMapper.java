import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns a raw key code into the game's key numbers: the number keys stay 0..9 (2, 4, 6 and 8 move,
 * 5 fires, 7 and 9 are the skills), the navigation keys become 2, 8, 4, 6 and 5 through
 * getGameAction, 10 is the left soft key, 11 the right soft key, 12 is '*' and 13 is '#'. Any other
 * code gives -1, which the screens read as "no key".
 */
public final class KeyMapper {
    // Only asked for getGameAction, whose answer depends on the device, not on this canvas.
    private static Canvas keyCanvas;

    public static int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 12;
            case Canvas.KEY_POUND:
                return 13;
            // Left and right soft keys: -6/-7 on most phones, -21/-22 on Motorola.
            case -6:
            case -21:
                return 10;
            case -7:
            case -22:
                return 11;
            default:
                break;
        }
        if (keyCanvas == null) {
            keyCanvas = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
        }
        int action;
        try {
            action = keyCanvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP:
                return 2;
            case Canvas.DOWN:
                return 8;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 6;
            case Canvas.FIRE:
                return 5;
            default:
                return -1;
        }
    }
}
