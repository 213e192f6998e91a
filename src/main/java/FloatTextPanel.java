/*
 * Draws and ages a queue of on-screen messages once per paint call. Text entries are counted first
 * so the stack can be placed, then up to maxVisible of them are drawn as outlined rows ending just
 * above baseY, each draw bumping the entry's state. Number entries are drawn only while
 * currentScreen is -7, as an icon followed by digits that slide left to a target x. A last pass
 * removes text entries whose state passed their duration and number entries that no longer match
 * the game world's hitStreak, so entries expire only while paint keeps running.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Queue of floating messages: regular entries stack upward from baseY, and slot entries (isNumber)
 * slide in at the top right.
 */
public final class FloatTextPanel {
    /**
     * Holds Sprite entries in insertion order; text and number entries share the list and are told
     * apart by isNumber.
     */
    public Vector items = new Vector();
    /**
     * Bottom of the text stack: with n rows counted, row i is drawn at baseY - (n - i) *
     * rowHeight.
     */
    public int baseY = 260;
    public int color = 0xFFCC00;
    public int maxVisible = 5;
    public int rowHeight = 20;

    public final void paint(Graphics graphics) {
        Enumeration enumeration;
        Sprite sprite;
        int visibleCount = 0;
        int drawnRows = 0;
        graphics.setClip(0, 0, 240, 320);
        // Counting pass: with 3 text entries, rowHeight 20 and baseY 260, the drawing pass below
        // puts the rows at 200, 220 and 240, so the newest entry sits lowest.
        for (enumeration = items.elements(); enumeration.hasMoreElements(); ) {
            sprite = (Sprite) enumeration.nextElement();
            if (sprite.isNumber) {
                continue;
            }
            // Counting past the cap pins the count back to maxVisible and stops, so extra entries
            // never push the stack higher.
            if (++visibleCount > maxVisible) {
                visibleCount = maxVisible;
                break;
            }
        }
        for (enumeration = items.elements(); enumeration.hasMoreElements(); ) {
            sprite = (Sprite) enumeration.nextElement();
            if (sprite.isNumber) {
                continue;
            }
            graphics.setColor(color);
            RenderUtil.drawOutlinedString(graphics, sprite.text, 0, baseY - ((visibleCount - drawnRows) * rowHeight), 0, 0xFFCC00, 0);
            // State counts the frames an entry has been drawn; entries beyond the first maxVisible
            // are not drawn and so do not age.
            sprite.state++;
            if (++drawnRows >= maxVisible) {
                break;
            }
        }
        enumeration = items.elements();
        // Each char's index in this array is its column in the combo digit image.
        final char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        if (GameCanvas.currentScreen == -7) {
            while (enumeration.hasMoreElements()) {
                sprite = (Sprite) enumeration.nextElement();
                if (sprite.isNumber) {
                    // Target position left of the right edge. With a 30 px icon, shownCombo 120
                    // (3 digits) and an 80 px digit strip, x = -15 - 30 - 3*80/10 = -69, which
                    // lands at 171.
                    final int x = -15 -
                            ImageCache.images[GameCanvas.font1ImageId].getWidth() -
                            String.valueOf(GameCanvas.gameWorld.shownCombo).length() * ImageCache.images[GameScreen.comboNumberImageId].getWidth() / digits.length;
                    graphics.setClip(240 + x, 20, ImageCache.images[GameCanvas.font1ImageId].getWidth(), ImageCache.images[GameCanvas.font1ImageId].getHeight());
                    graphics.drawImage(ImageCache.images[GameCanvas.font1ImageId], 240 + x, 20 - ImageCache.images[GameCanvas.font1ImageId].getHeight() / 2, 20);
                    RenderUtil.drawDigitString(graphics, ImageCache.images[GameScreen.comboNumberImageId], 240 + ImageCache.images[GameCanvas.font1ImageId].getWidth() + sprite.posX, 22, 0, 1, digits, String.valueOf(sprite.number));
                    if (!GameScreen.worldFrozen) {
                        // slide in from the right edge, accelerating until the target position is reached
                        if ((sprite.posX -= sprite.slideSpeed) <= x) {
                            sprite.posX = x;
                        } else {
                            sprite.slideSpeed += 15;
                        }
                        // Once parked at x while the streak has grown past this entry's number,
                        // state counts up and holds at 10.
                        if (sprite.number < GameCanvas.gameWorld.hitStreak && sprite.posX == x && ++sprite.state > 10) {
                            sprite.state = 10;
                        }
                    }
                }
            }
        }
        enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            sprite = (Sprite) enumeration.nextElement();
            if (sprite.isNumber) {
                // A number entry goes when it is above hitStreak, or when its state is exactly 5
                // and it differs from hitStreak.
                if (sprite.number > GameCanvas.gameWorld.hitStreak || sprite.state == 5 && sprite.number != GameCanvas.gameWorld.hitStreak) {
                    items.removeElementAt(items.indexOf(sprite));
                }
            } else if (!sprite.isNumber && sprite.state > sprite.duration) {
                items.removeElementAt(items.indexOf(sprite));
            }
        }
    }

    public final void addText(String text) {
        items.addElement(new Sprite(text));
    }

    public final void addTextWithValue(String text, int value) {
        items.addElement(new Sprite(text, value));
    }

    public final void addNumber(int value) {
        // The value is narrowed to short, so values outside -32768..32767 wrap.
        items.addElement(new Sprite((short) value));
    }

    public final void removeSlotEntries() {
        Enumeration enumeration;
        Sprite sprite;
        for (enumeration = items.elements(); enumeration.hasMoreElements(); ) {
            sprite = (Sprite) enumeration.nextElement();
            if (sprite.isNumber) {
                items.removeElementAt(items.indexOf(sprite));
                // The removal shifts the rest down, so the pass starts over.
                enumeration = items.elements();
            }
        }
    }
}
