import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DialogBox as the dialogue, shop and story screens use it: pages of the lines that fit its height,
 * %n% and %cN% / %c% markup, and the typewriter that reveals a page before the screen moves on.
 */
public class DialogBoxTest {
    private static final int WHITE = 0xFFFFFF;
    private static final int GREEN = 0x00FF00;
    private static final int RED = 0xFF0000;

    private DialogBox box;
    private int lineHeight;
    private Image image;

    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Before
    public void box() {
        box = new DialogBox();
        lineHeight = Font.getDefaultFont().getHeight();
        box.setSize(180, 2 * lineHeight);
        image = Image.createImage(240, 320);
    }

    /** Clears the image to black and paints page (or every page for -1) at (0, 0). */
    private boolean paint(int page, boolean typewriter) {
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return box.paint(g, 0, 0, Graphics.TOP | Graphics.LEFT, page, typewriter);
    }

    /** Number of pixels of the colour in rows [top, bottom) and columns [left, right). */
    private int count(int color, int left, int top, int right, int bottom) {
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += (rgb[y * 240 + x] & 0xFFFFFF) == color ? 1 : 0;
            }
        }
        return n;
    }

    private int ink(int top, int bottom) {
        return count(WHITE, 0, top, 240, bottom);
    }

    @Test
    public void newLineMarkupAndWrappingFillPagesOfTheLinesThatFit() {
        box.setText("Mot%n%Hai%n%Ba");
        assertEquals(2, box.pageCount());
        assertEquals(3 * lineHeight, box.textHeight());
        paint(0, false);
        assertTrue("page 0, line 1", ink(0, lineHeight) > 0);
        assertTrue("page 0, line 2", ink(lineHeight, 2 * lineHeight) > 0);
        assertEquals(0, ink(2 * lineHeight, 320));
        paint(1, false);
        assertTrue("page 1, line 1", ink(0, lineHeight) > 0);
        assertEquals(0, ink(lineHeight, 320));
        // Words wrap at spaces inside the width: twelve words of five letters do not fit one 180 px line.
        box.setText("aaaaa bbbbb ccccc ddddd eeeee fffff ggggg hhhhh iiiii jjjjj kkkkk lllll");
        assertTrue(box.textHeight() > lineHeight);
        paint(-1, false);
        assertEquals(0, count(WHITE, 180, 0, 240, 320));
        box.clear();
        assertEquals(0, box.pageCount());
    }

    @Test
    public void colourMarkupSwitchesToThePaletteAndBackWithoutBeingDrawn() {
        box.textColor = GREEN;
        box.setText("%c1%MMMM%c%MMMM");
        assertEquals(1, box.pageCount());
        paint(0, false);
        int width = Font.getDefaultFont().stringWidth("MMMM");
        assertTrue(count(RED, 0, 0, width, lineHeight) > 0);
        assertEquals(0, count(GREEN, 0, 0, width, lineHeight));
        assertTrue(count(GREEN, width, 0, 2 * width, lineHeight) > 0);
        assertEquals(0, count(RED, width, 0, 240, 320));
        assertEquals(0, count(GREEN, 2 * width, 0, 240, 320));
    }

    @Test
    public void typewriterRevealsThePageUntilShownAndRestartsOnTheNextPage() {
        box.setText("Mot hai ba bon nam%n%sau bay%n%tam chin muoi");
        assertFalse(paint(0, true));
        int first = ink(0, 320);
        int calls = 1;
        while (!paint(0, true)) {
            assertTrue("the typewriter never finishes the page", ++calls < 100);
        }
        assertTrue(calls > 1);
        assertTrue(ink(0, 320) > first);
        assertEquals(0, ink(lineHeight * 2, 320));
        assertFalse(paint(1, true));
        assertTrue(paint(1, false));
    }
}
