import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped, paged text box. setText takes markup: %n% starts a new line, %c0%, %c1% ... switch
 * to a palette colour and %c% goes back to textColor. Lines wrap at spaces to the setSize width (a
 * word wider than the box is cut), and a page is as many lines as fit the setSize height (at least
 * one). textColor is read at paint time, so it may be set before or after setText.
 */
public final class DialogBox {
    // %c0% is yellow, %c1% red.
    private static final int[] PALETTE = { 0xFFFF00, 0xFF0000 };
    // Characters revealed per paint call when typing a page out.
    private static final int TYPE_SPEED = 2;

    public int textColor = 0xFFFFFF;

    private Font font = Font.getDefaultFont();
    private int width;
    private int height;
    private String text;
    // The text without markup; '\n' marks a %n% break. colors holds a palette index per char, -1
    // for textColor.
    private char[] chars = new char[0];
    private int[] colors = new int[0];
    // Wrapped lines as [lineStart, lineEnd) ranges of chars.
    private int lineCount;
    private int[] lineStart = new int[8];
    private int[] lineEnd = new int[8];
    // Typewriter state: how many chars of typedPage are shown.
    private int typedPage = -2;
    private int typed;

    public final void setFont(Font font) {
        this.font = font;
        layout();
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public final void setText(String text) {
        this.text = text;
        parse();
        layout();
    }

    /**
     * Drops the text; the box then draws nothing and has no pages.
     */
    public final void clear() {
        text = null;
        parse();
        layout();
    }

    /**
     * Number of pages; 0 without text.
     */
    public final int pageCount() {
        int perPage = linesPerPage();
        return (lineCount + perPage - 1) / perPage;
    }

    /**
     * Height of all wrapped lines in pixels.
     */
    public final int textHeight() {
        return lineCount * font.getHeight();
    }

    /**
     * Draws page `page` (or every line for -1) inside the box whose top-left is (x, y). The
     * horizontal part of anchor (LEFT, HCENTER, RIGHT) aligns each line within the box width, the
     * vertical part (TOP, VCENTER, BOTTOM) places the drawn lines against y. With typewriter set,
     * the page is revealed a few characters per call, restarting whenever the page or text
     * changes. Returns true once the page is shown in full (always true without typewriter).
     */
    public final boolean paint(Graphics g, int x, int y, int anchor, int page, boolean typewriter) {
        int first = 0;
        int last = lineCount;
        if (page >= 0) {
            first = page * linesPerPage();
            last = Math.min(lineCount, first + linesPerPage());
        }
        int limit = Integer.MAX_VALUE;
        if (typewriter) {
            if (page != typedPage) {
                typedPage = page;
                typed = 0;
            }
            typed += TYPE_SPEED;
            limit = typed;
        }
        int lineHeight = font.getHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (last - first) * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - first) * lineHeight >> 1;
        }
        g.setFont(font);
        int shown = 0;
        for (int line = first; line < last; line++) {
            int end = typewriter ? Math.min(lineEnd[line], lineStart[line] + limit - shown) : lineEnd[line];
            int lineX = x;
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int free = width - font.charsWidth(chars, lineStart[line], lineEnd[line] - lineStart[line]);
                lineX += (anchor & Graphics.HCENTER) != 0 ? free >> 1 : free;
            }
            drawRuns(g, lineStart[line], end, lineX, y + (line - first) * lineHeight);
            shown += lineEnd[line] - lineStart[line];
            if (shown >= limit) {
                return line == last - 1 && end == lineEnd[line];
            }
        }
        return true;
    }

    /**
     * Draws every line from (x, y) down, left-aligned, for text the caller scrolls and clips.
     */
    public final void paint(Graphics g, int x, int y) {
        g.setFont(font);
        int lineHeight = font.getHeight();
        for (int line = 0; line < lineCount; line++) {
            drawRuns(g, lineStart[line], lineEnd[line], x, y + line * lineHeight);
        }
    }

    private int linesPerPage() {
        return Math.max(1, height / font.getHeight());
    }

    // Draws chars[start, end) on one line, one call per run of the same colour.
    private void drawRuns(Graphics g, int start, int end, int x, int y) {
        while (start < end) {
            int runEnd = start + 1;
            while (runEnd < end && colors[runEnd] == colors[start]) {
                runEnd++;
            }
            g.setColor(colors[start] < 0 ? textColor : PALETTE[colors[start]]);
            g.drawChars(chars, start, runEnd - start, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charsWidth(chars, start, runEnd - start);
            start = runEnd;
        }
    }

    // Strips the markup into chars and colors.
    private void parse() {
        typedPage = -2;
        if (text == null) {
            chars = new char[0];
            colors = new int[0];
            return;
        }
        char[] outChars = new char[text.length()];
        int[] outColors = new int[text.length()];
        int count = 0;
        int color = -1;
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("%n%", i)) {
                outChars[count] = '\n';
                outColors[count++] = color;
                i += 3;
                continue;
            }
            if (text.startsWith("%c", i)) {
                int close = text.indexOf('%', i + 2);
                if (close > 0 && isNumber(text, i + 2, close)) {
                    color = -1;
                    if (close > i + 2) {
                        int index = Integer.parseInt(text.substring(i + 2, close));
                        if (index < PALETTE.length) {
                            color = index;
                        }
                    }
                    i = close + 1;
                    continue;
                }
            }
            outChars[count] = text.charAt(i++);
            outColors[count++] = color;
        }
        chars = new char[count];
        System.arraycopy(outChars, 0, chars, 0, count);
        colors = new int[count];
        System.arraycopy(outColors, 0, colors, 0, count);
    }

    private static boolean isNumber(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    // Wraps chars into lines no wider than width.
    private void layout() {
        lineCount = 0;
        typedPage = -2;
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\n') {
                addLine(start, i);
                start = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                if (lastSpace > start) {
                    addLine(start, lastSpace);
                    start = lastSpace + 1;
                } else {
                    addLine(start, i);
                    start = i;
                }
                lastSpace = -1;
                lineWidth = font.charsWidth(chars, start, i - start);
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
        }
        if (start < chars.length) {
            addLine(start, chars.length);
        }
    }

    private void addLine(int start, int end) {
        if (lineCount == lineStart.length) {
            int[] grownStart = new int[lineCount + 8];
            System.arraycopy(lineStart, 0, grownStart, 0, lineCount);
            lineStart = grownStart;
            int[] grownEnd = new int[lineCount + 8];
            System.arraycopy(lineEnd, 0, grownEnd, 0, lineCount);
            lineEnd = grownEnd;
        }
        lineStart[lineCount] = start;
        lineEnd[lineCount] = end;
        lineCount++;
    }
}
