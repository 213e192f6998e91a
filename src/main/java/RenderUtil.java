/*
 * Static helpers: random numbers, big-endian int/byte conversion, rectangle overlap, a binary
 * search over ActionEntry arrays, and a set of Graphics routines. Most drawing routines cut a
 * sprite-sheet image into cells by setting a clip rectangle and then drawing the whole image
 * offset so that only the wanted cell falls inside it. Many of them reset the clip to the full
 * 240x320 screen before returning, so later drawing is not cut off. Images are looked up in
 * ImageCache.images by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
    /**
     * A zero limit returns 0 instead of dividing by zero; otherwise the result lies in
     * 0..|limit|-1.
     */
    public static int randomBelow(int limit) {
        if (limit == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % limit);
    }

    /**
     * Big-endian: 0x01020304 becomes {1, 2, 3, 4}; minus binds before >>, so the shifts are 24,
     * 16, 8 and 0.
     */
    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) (value >> 24 - i * 8);
        }
        return result;
    }

    /**
     * Inverse of intToBytes; masking with 0xFF stops negative bytes from sign-extending over the
     * bits already collected.
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * The unsigned shift keeps the dividend non-negative; min 3 and max 5 give a remainder mod 3
     * plus 3, so 3..5 inclusive. When max is min - 1 the span is 0 and the remainder throws
     * ArithmeticException.
     */
    public static int randomRange(int min, int max) {
        return (GameCanvas.random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Rects are {x, y, width, height}. Each axis test is doubled to avoid halving: the centres
     * must differ by less than half the summed sizes. Bits 2 and 4 mark the two axes, so 7 means
     * both overlap and 1 is returned. {0,0,10,10} against {5,5,10,10} gives |10| < 20 on each
     * axis, so 1; against {10,0,10,10} it gives |20| < 20, false, so edges that only touch return
     * 0.
     */
    public static byte rectsOverlap(int[] rect1, int[] rect2) {
        if (rect1 != null && rect2 != null) {
            int w = 1;
            if (Math.abs((rect1[0] - rect2[0] << 1) + rect1[2] - rect2[2]) < rect1[2] + rect2[2]) {
                w = (byte) (w | 2);
            }
            if (Math.abs((rect1[1] - rect2[1] << 1) + rect1[3] - rect2[3]) < rect1[3] + rect2[3]) {
                w = (byte) (w | 4);
            }
            if (w == 7) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Four copies shifted one pixel in outlineColor, then the fill copy on top, give a one-pixel
     * outline; the Graphics color is left at fillColor.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The fill lines all start at (x1, y1) and end at y2 + 1..y2 + depth - 2, fanning out toward
     * x2. The edge color then draws both outer lines and the vertical end at x2.
     */
    public static void drawShadedLines(Graphics graphics, int x1, int y1, int x2, int y2, int depth, int fillColor, int edgeColor) {
        int index = 1;
        graphics.setColor(fillColor);
        while (index < depth - 1) {
            graphics.drawLine(x1, y1, x2, y2 + index);
            index++;
        }
        graphics.setColor(edgeColor);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, x2, y2 + depth);
        graphics.drawLine(x2, y2, x2, y2 + depth);
    }

    /**
     * A negative compare moves the search to lower indices, so the array must be ordered to match,
     * and it must not be empty. Returns -1 when the key is absent.
     */
    public static int binarySearch(ActionEntry[] actions, ActionEntry key) {
        // The probe starts at the middle of the whole array.
        int probe = actions.length >> 1;
        int lower = 0;
        int upper = actions.length - 1;
        while (true) {
            byte cmp;
            if ((cmp = ActionEntry.compare(actions[probe], key)) == 0) {
                return probe;
            }
            // A negative compare narrows to lower..probe - 1; the next probe is taken between
            // lower and the old probe.
            if (cmp < 0) {
                upper = probe - 1;
                probe = (lower + probe) >> 1;
            } else {
                // With 7 entries and a positive compare at 3, lower becomes 4 and the next probe
                // is (4 + 6) >> 1 = 5, since + binds before >>.
                probe = (lower = probe + 1) + upper >> 1;
            }
            // The check follows the update, so a missing key ends the loop as soon as the range
            // empties.
            if (lower > upper) {
                return -1;
            }
        }
    }

    /**
     * Each digit is a cell charWidth wide, found at column value % 10 of the image and drawn from
     * right to left. A digitCount above 1 pads with leading zeros to exactly that many digits;
     * otherwise the value sets the width. Anchor bits move x and y as Graphics anchors do, and the
     * clip is left on the last cell.
     */
    public static void drawNumber(Graphics graphics, int imageIndex, int value, int x, int y, int charWidth, int spacing, int digitCount, int anchor) {
        int totalWidth;
        int charHeight = ImageCache.images[imageIndex].getHeight();
        // For this one image only the top half of its height is used as the glyph height.
        if (imageIndex == GameScreen.number4ImageId) {
            charHeight = ImageCache.images[imageIndex].getHeight() / 2;
        }
        int i = value;
        if (digitCount > 1) {
            // For example, digitCount 3, charWidth 8 and spacing 2 give 3 * 10 - 2 = 28 px.
            totalWidth = digitCount * (charWidth + spacing) - spacing;
        } else if (value != 0) {
            // The width grows by one cell per division by 10: 345 passes three times.
            int width = 0;
            while (i > 0) {
                width += charWidth + spacing;
                i /= 10;
            }
            totalWidth = width - spacing;
        } else {
            // Zero would count no digits, so it gets one cell.
            totalWidth = charWidth;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= totalWidth;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= totalWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= charHeight;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= charHeight >> 1;
        }
        // Zero draws the image's first cell, which is the 0 column.
        if (digitCount < 2 && value == 0) {
            graphics.setClip(x, y, charWidth, charHeight);
            graphics.drawImage(ImageCache.images[imageIndex], x, y, 20);
            return;
        }
        // Drawing starts at the rightmost cell with the ones digit and steps left by charWidth +
        // spacing.
        int digitX = x + totalWidth - charWidth;
        if (digitCount > 1) {
            while (digitCount > 0) {
                graphics.setClip(digitX, y, charWidth, charHeight);
                // Shifting the image left by digit * charWidth puts that digit's column under the
                // clip; once value reaches 0, the remaining padded cells draw 0.
                graphics.drawImage(ImageCache.images[imageIndex], digitX - (value % 10) * charWidth, y, 20);
                digitX -= charWidth + spacing;
                digitCount--;
                value /= 10;
            }
            return;
        }
        while (value > 0) {
            graphics.setClip(digitX, y, charWidth, charHeight);
            graphics.drawImage(ImageCache.images[imageIndex], digitX - (value % 10) * charWidth, y, 20);
            digitX -= charWidth + spacing;
            value /= 10;
        }
    }

    public static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int alphaFactor) {
        graphics.setClip(x, y, width, height);
        int[] pixels = new int[width * height];
        // alphaFactor 1..7 fades out, negative values give the alpha directly, 0 is opaque
        if (alphaFactor > 0 && alphaFactor < 8) {
            for (int i = pixels.length - 1; i >= 0; i--) {
                // Alpha is (8 - alphaFactor) * 36: factor 1 gives 252 and factor 7 gives 36. Any
                // alpha bits already in color are ORed in as well.
                pixels[i] = color | ((8 - alphaFactor) * 36 << 24);
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
            return;
        }
        if (alphaFactor == 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            return;
        }
        if (alphaFactor < 0) {
            for (int i = pixels.length - 1; i >= 0; i--) {
                // -alphaFactor * 36 is the alpha, so -4 gives 144. A factor of 8 or more matches
                // no branch and draws nothing.
                pixels[i] = color | ((-alphaFactor * 36) << 24);
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }

    public static void drawTiledFrame(Graphics g, int image1, int image2, int width, int height) {
        // i and j derive the piece sizes from image1: a 60x40 image gives i = 27 and j = 35.
        int i = ImageCache.images[image1].getWidth() / 3 + 7;
        int j = ImageCache.images[image1].getHeight() - 5;
        // Stacks whole copies of image2 at x 0; any remainder of the height shorter than one image
        // stays undrawn.
        for (int l = 0; l < height / ImageCache.images[image2].getHeight(); l++) {
            g.drawImage(ImageCache.images[image2], 0, 0 + ImageCache.images[image2].getHeight() * l, 0);
        }
        g.setClip(0, height - j, i - 15, j);
        g.drawImage(ImageCache.images[image1], -i, height, 36);
        g.setClip(width - i, 0, i, j);
        g.drawImage(ImageCache.images[image1], width - i * 2 - 13, 0, 20);
        // The side strips repeat in steps of j - 8 down both edges.
        for (int k = 0; k < height / (j - 8); k++) {
            g.setClip(0, 0 + k * (j - 8) + 1, i - 20, j - 8);
            g.drawImage(ImageCache.images[image1], -i + 1, 0 + k * (j - 8), 20);
            g.setClip(width - 8, 0 + k * (j - 8) + 5 - 1, 8, j);
            g.drawImage(ImageCache.images[image1], width - i * 2 - 13 - 1, -8 + k * (j - 8), 20);
        }
        // The bottom and top edge strips repeat in 10 px steps across the width.
        for (int l1 = 0; l1 < width / 10; l1++) {
            g.setClip(i - 15 + l1 * 10, height - 5, 10, 5);
            g.drawImage(ImageCache.images[image1], -i + l1 * 10, height, 36);
            g.setClip(width - i - l1 * 10, 0, i - 7, j);
            g.drawImage(ImageCache.images[image1], width - i * 2 - 13 - l1 * 10, 0, 20);
        }
        g.setClip(0, 0, 18, 18);
        g.drawImage(ImageCache.images[image1], 0, 0, 20);
        g.setClip(width - 18, height - 16, 54, 16);
        g.drawImage(ImageCache.images[image1], width - 18 - 14, height - 16 - 16, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a bar of the given width from row frameRow of an image split into rowCount rows. A
     * frameRow past the last row prints a message and draws nothing.
     */
    public static void drawBar(Graphics g, int image, int x, int y, int width, int frameRow, int rowCount) {
        if (frameRow > rowCount - 1) {
            System.out.println("xue cao \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u037c\u01ac\ufffd\ufffd\ufffd\ufffd");
            return;
        }
        // the image holds three segments per row: left cap, middle, right cap
        int segW = ImageCache.images[image].getWidth() / 3;
        int rowH = ImageCache.images[image].getHeight() / rowCount;
        // The middle segments fill x + segW up to x + width - segW. With segW 10 and width 45, i
        // runs 1..3, and at i = 3, 40 > 35 clips the segment to 35 - 30 = 5 px.
        for (int i = 1; i <= (width - segW) / segW; i++) {
            int clipW = segW;
            if (segW + i * segW > width - segW) {
                clipW = width - segW - i * segW;
            }
            g.setClip(x + i * segW, y, clipW, rowH);
            // The image is shifted back by one segment so that its middle third sits under the
            // clip, and up by frameRow rows.
            g.drawImage(ImageCache.images[image], x - segW + i * segW, y - frameRow * rowH, 20);
        }
        g.setClip(x, y, segW, rowH);
        g.drawImage(ImageCache.images[image], x, y - frameRow * rowH, 20);
        g.setClip(x + width - segW, y, segW, rowH);
        // Shifting back by two segments puts the right cap, the third segment, under the clip.
        g.drawImage(ImageCache.images[image], x + width - segW - 2 * segW, y - frameRow * rowH, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The image is read as a 3x3 grid of i x j cells. The centre cell tiles the interior, edge
     * cells tile the sides, and the corners go on last. Anchors 20, 24, 36 and 40 are TOP|LEFT,
     * TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so right and bottom pieces are placed by the
     * image's far edge.
     */
    public static void drawTiledBorder(Graphics g, int image, int x, int y, int width, int height) {
        int i = ImageCache.images[image].getWidth() / 3;
        int j = ImageCache.images[image].getHeight() / 3;
        for (int k = i; k < width - i; k += i) {
            for (int l = j; l < height - j; l += j) {
                g.setClip(x + k, y + l, i, j);
                // Offsetting by -i, -j puts the centre cell under each clip.
                g.drawImage(ImageCache.images[image], x + k - i, y + l - j, 20);
            }

        }

        for (int i1 = i; i1 < width - i; i1 += i) {
            g.setClip(x + i1, y, i, j);
            g.drawImage(ImageCache.images[image], x + i1 - i, y, 20);
            g.setClip(x + i1, y + height - j, i, j);
            g.drawImage(ImageCache.images[image], x + i1 - i, y + height, 36);
        }

        for (int j1 = j; j1 < height - j; j1 += j) {
            g.setClip(x, y + j1, i, j);
            g.drawImage(ImageCache.images[image], x, y + j1 - j, 20);
            g.setClip(x + width - i, y + j1, i, j);
            g.drawImage(ImageCache.images[image], x + width, y + j1 - j, 24);
        }

        g.setClip(x, y, i, j);
        g.drawImage(ImageCache.images[image], x, y, 20);
        g.setClip(x + width - i, y, i, j);
        g.drawImage(ImageCache.images[image], x + width, y, 24);
        g.setClip(x, y + height - j, i, j);
        g.drawImage(ImageCache.images[image], x, y + height, 36);
        g.setClip(x + width - i, y + height - j, i, j);
        g.drawImage(ImageCache.images[image], x + width, y + height, 40);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The clip is reset before the max check, so it is set even when nothing is drawn. A max of 0
     * or less returns early and avoids dividing by zero. The fill width is (width - 4) * fill /
     * max: width 104, fill 30 and max 60 give 50.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int color1, int color2, int color3, int fill, int max) {
        g.setClip(0, 0, 240, 320);
        if (max <= 0) {
            return;
        }
        g.setColor(color1);
        g.fillRoundRect(x, y, width, height, 2, 2);
        g.setColor(color2);
        g.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
        g.setColor(color3);
        g.fillRoundRect(x + 2, y + 2, (width - 4) * fill / max, height - 4, 2, 2);
    }

    /**
     * One fill a pixel narrower and one a pixel shorter overlap everywhere but the four corner
     * pixels, which stay unpainted. The clip stays set to the box.
     */
    private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * A color1 box is overlaid with a color2 part starting firstValue / maxValue of the way down.
     * Height 100, max 50, first 10 and second 20 give a part from y + 20 that is 40 tall. A sum
     * that reaches maxValue runs the part to the bottom, and a secondValue of at least maxValue
     * adds no part.
     */
    public static void drawSplitBar(Graphics g, int firstValue, int secondValue, int maxValue, int x, int y, int width, int height, int color1, int color2) {
        drawBevelBox(g, x, y, width, height, color1);
        if (secondValue >= maxValue) {
            return;
        }
        if (firstValue + secondValue >= maxValue) {
            drawBevelBox(g, x, y + firstValue * height / maxValue, width, height - firstValue * height / maxValue, color2);
            return;
        }
        drawBevelBox(g, x, firstValue * height / maxValue + y, width, secondValue * height / maxValue, color2);
    }

    /**
     * Same 16 px frame as drawPanel, plus the image at GameScreen.inventorySlots[iconIndex],
     * bottom-anchored at (x + 5, y + 35) before the last corner.
     */
    public static void drawPanelWithIcon(Graphics g, int iconIndex, int image, int x, int y, int width, int height, int backgroundColor) {
        g.setColor(backgroundColor);
        g.setClip(x + 1, y + 1, width - 2, height - 2);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        for (int i = 1; i <= (height - 16) / 16; i++) {
            int clipH = 16;
            if (16 + i * 16 > height - 16) {
                clipH = height - 16 - i * 16;
            }
            g.setClip(x, y + i * 16, 16, clipH);
            g.drawImage(ImageCache.images[image], x - 32, y + i * 16, 20);
            g.setClip(x + width - 16, y + i * 16, 16, clipH);
            g.drawImage(ImageCache.images[image], x + width - 16 - 64, y + i * 16 - 16, 20);
        }
        for (int i = 1; i <= (width - 16) / 16; i++) {
            int clipW = 16;
            if (16 + i * 16 > width - 16) {
                clipW = width - 16 - i * 16;
            }
            g.setClip(x + i * 16, y + height - 16, clipW, 16);
            g.drawImage(ImageCache.images[image], x - 48 + i * 16, y - 16 + height - 16, 20);
            g.setClip(x + i * 16, y, clipW, 16);
            g.drawImage(ImageCache.images[image], x - 48 + i * 16, y, 20);
        }
        g.setClip(x, y + height - 16, 16, 16);
        g.drawImage(ImageCache.images[image], x - 32, y + height - 16 - 16, 20);
        g.setClip(x + width - 16, y, 16, 16);
        g.drawImage(ImageCache.images[image], x + width - 16 - 64, y, 20);
        g.setClip(x, y, 16, 16);
        g.drawImage(ImageCache.images[image], x, y, 20);
        g.setClip(x + 5, y + 35 - ImageCache.images[GameScreen.inventorySlots[iconIndex]].getHeight(), ImageCache.images[GameScreen.inventorySlots[iconIndex]].getWidth(),
                ImageCache.images[GameScreen.inventorySlots[iconIndex]].getHeight());
        g.drawImage(ImageCache.images[GameScreen.inventorySlots[iconIndex]], x + 5, y + 35, 36);
        g.setClip(x + width - 16, y + height - 16, 16, 16);
        g.drawImage(ImageCache.images[image], x + width - 16 - 16, y + height - 16 - 16, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The image is read as 16 px cells at pixel offsets: left edge (32,0), right edge (64,16), top
     * (48,0), bottom (48,16), and corners top-left (0,0), top-right (64,0), bottom-left (32,16),
     * bottom-right (16,16).
     */
    public static void drawPanel(Graphics g, int image, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.setClip(x + 1, y + 1, width - 2, height - 2);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        // As in drawBar, the last side piece is clipped so that it stops at height - 16, where the
        // corner begins.
        for (int i = 1; i <= (height - 16) / 16; i++) {
            int k = 16;
            if (16 + i * 16 > height - 16) {
                k = height - 16 - i * 16;
            }
            g.setClip(x, y + i * 16, 16, k);
            g.drawImage(ImageCache.images[image], x - 32, y + i * 16, 20);
            g.setClip(x + width - 16, y + i * 16, 16, k);
            g.drawImage(ImageCache.images[image], x + width - 16 - 64, y + i * 16 - 16, 20);
        }
        for (int i = 1; i <= (width - 16) / 16; i++) {
            int l = 16;
            if (16 + i * 16 > width - 16) {
                l = width - 16 - i * 16;
            }
            g.setClip(x + i * 16, y + height - 16, l, 16);
            g.drawImage(ImageCache.images[image], x - 48 + i * 16, y - 16 + height - 16, 20);
            g.setClip(x + i * 16, y, l, 16);
            g.drawImage(ImageCache.images[image], x - 48 + i * 16, y, 20);
        }
        g.setClip(x, y + height - 16, 16, 16);
        g.drawImage(ImageCache.images[image], x - 32, y + height - 16 - 16, 20);
        g.setClip(x + width - 16, y, 16, 16);
        g.drawImage(ImageCache.images[image], x + width - 16 - 64, y, 20);
        g.setClip(x, y, 16, 16);
        g.drawImage(ImageCache.images[image], x, y, 20);
        g.setClip(x + width - 16, y + height - 16, 16, 16);
        g.drawImage(ImageCache.images[image], x + width - 16 - 16, y + height - 16 - 16, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The image is chars.length columns by rowCount rows. A frameRow above rowCount prints a
     * message and draws nothing. Each char draws the column where it sits in chars, at x + index *
     * chW, so an unmatched char leaves a one-cell gap. With digits '0'..'9' and an 80 px image,
     * "12" draws cells 1 and 2 at x and x + 8.
     */
    public static void drawDigitString(Graphics g, Image image, int x, int y, int frameRow, int rowCount, char[] chars, String str) {
        if (frameRow > rowCount) {
            System.out.println("\ufffd\ufffd\ufffd\ufffd\u037c\u01ac\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            return;
        }
        int chW = image.getWidth() / chars.length;
        int chH = image.getHeight() / rowCount;
        for (int i = 0; i < str.length(); i++) {
            for (int j = 0; j < chars.length; j++) {
                if (str.charAt(i) == chars[j]) {
                    g.setClip(x + i * chW, y, chW, chH);
                    g.drawImage(image, x + i * chW - j * chW, y - frameRow * chH, 20);
                    break;
                }
            }

        }

        g.setClip(0, 0, 240, 320);
    }
}
