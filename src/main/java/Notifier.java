import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Queue of modal notices. The oldest one is drawn by drawNotice, centred in a panel of the setSize
 * size, until a key press dismisses it; the next one then shows. The text may use DialogBox
 * markup.
 */
public final class Notifier {
    private static final int MARGIN = 10;

    private static Vector notices = new Vector();
    private static int width = 120;
    private static int height = 135;
    private static DialogBox box;
    // The notice laid out in box, so a notice is wrapped once, not every frame.
    private static Object shownNotice;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
        shownNotice = null;
    }

    public static void show(String text) {
        notices.addElement(text);
    }

    /**
     * Notice for something newly unlocked; kind and id name what it is (1: the weapon with that
     * index), the name is what the player reads.
     */
    public static void showUnlock(String name, byte kind, short id) {
        show("\u0110\u00E3 m\u1EDF kh\u00F3a%n%%c0%" + name + "%c%");
    }

    public static boolean isShowing() {
        return !notices.isEmpty();
    }

    /**
     * Removes the notice on screen.
     */
    public static void dismiss() {
        if (!notices.isEmpty()) {
            notices.removeElementAt(0);
        }
    }

    /**
     * Draws the current notice, if any: a RenderUtil panel from panelImageId, the text centred in
     * textColor.
     */
    public static void drawNotice(Graphics g, int panelImageId, int textColor) {
        if (notices.isEmpty()) {
            return;
        }
        if (box == null) {
            box = new DialogBox();
            box.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        Object notice = notices.elementAt(0);
        if (notice != shownNotice) {
            box.setSize(width - MARGIN * 2, height - MARGIN * 2);
            box.setText((String) notice);
            shownNotice = notice;
        }
        int x = 120 - width / 2;
        int y = 160 - height / 2;
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(g, panelImageId, x, y, width, height, 0x1F1F29);
        box.textColor = textColor;
        int textY = y + MARGIN + Math.max(0, (height - MARGIN * 2 - box.textHeight()) / 2);
        g.setClip(x + MARGIN, y + MARGIN, width - MARGIN * 2, height - MARGIN * 2);
        box.paint(g, x + MARGIN, textY, Graphics.TOP | Graphics.HCENTER, 0, false);
        g.setClip(0, 0, 240, 320);
    }
}
