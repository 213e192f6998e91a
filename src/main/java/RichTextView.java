import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas2's scrolling text view. The text is word-wrapped at the setSize width and takes the
 * markup %n% (new line), %cN% (colour N of setColors) and %c% (back to textColor); a colour may stay
 * open to the end of the text. The caller sets the clip and scrolls by the y it draws at.
 */
public final class RichTextView {
	public int textColor;
	private int[] colors;
	private Font font;
	private int wrapWidth;
	private String text;

	/**
	 * One entry per drawn piece: its text in runTexts, and colour, x and line in runInfo.
	 */
	private Vector runTexts = new Vector();
	private Vector runInfo = new Vector();
	private int lineCount;
	private int layoutX, layoutLine;

	public RichTextView() {
		textColor = 0xFFFFFF;
		colors = new int[0];
	}

	public final void setColors(int[] colors) {
		this.colors = colors;
		layout();
	}

	public final void setFont(Font font) {
		this.font = font;
		layout();
	}

	/**
	 * Rewraps the text at the new width. The height is the viewport that the caller clips and
	 * scrolls; the view itself only needs the width.
	 */
	public final void setSize(int width, int height) {
		wrapWidth = width;
		layout();
	}

	public final void setText(String text) {
		this.text = text;
		layout();
	}

	/**
	 * The height of the wrapped text in px, one font height per line.
	 */
	public final int getContentHeight() {
		if (font == null) {
			return 0;
		}
		return lineCount * font.getHeight();
	}

	/**
	 * Draws the text with its top-left corner at (x, y). Lines outside the clip are skipped.
	 */
	public final void draw(Graphics g, int x, int y) {
		if (font == null) {
			return;
		}
		int h = font.getHeight();
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		g.setFont(font);
		for (int i = 0; i < runTexts.size(); i++) {
			int[] info = (int[]) runInfo.elementAt(i);
			int top = y + info[2] * h;
			if (top + h < clipTop || top > clipBottom) {
				continue;
			}
			g.setColor(info[0]);
			g.drawString((String) runTexts.elementAt(i), x + info[1], top, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void layout() {
		runTexts.removeAllElements();
		runInfo.removeAllElements();
		lineCount = 0;
		if (text == null || font == null || text.length() == 0) {
			return;
		}
		layoutX = 0;
		layoutLine = 0;
		int color = textColor;
		StringBuffer word = new StringBuffer();
		int n = text.length();
		int i = 0;
		while (i < n) {
			char ch = text.charAt(i);
			if (ch == '%') {
				int end = text.indexOf('%', i + 1);
				if (end > i) {
					String tag = text.substring(i + 1, end);
					if (tag.equals("n")) {
						placeWord(word, color);
						layoutLine++;
						layoutX = 0;
						i = end + 1;
						continue;
					}
					if (tag.equals("c")) {
						placeWord(word, color);
						color = textColor;
						i = end + 1;
						continue;
					}
					if (tag.length() > 1 && tag.charAt(0) == 'c') {
						int index = -1;
						try {
							index = Integer.parseInt(tag.substring(1));
						} catch (NumberFormatException e) {
						}
						if (index >= 0) {
							placeWord(word, color);
							color = index < colors.length ? colors[index] : textColor;
							i = end + 1;
							continue;
						}
					}
				}
			}
			word.append(ch);
			// A word ends after its space, so the space stays with the word it follows.
			if (ch == ' ') {
				placeWord(word, color);
			}
			i++;
		}
		placeWord(word, color);
		lineCount = layoutLine + 1;
	}

	/**
	 * Puts the word on the current line, or on the next one when it does not fit. A word wider
	 * than a whole line is broken between characters.
	 */
	private void placeWord(StringBuffer word, int color) {
		if (word.length() == 0) {
			return;
		}
		String w = word.toString();
		word.setLength(0);
		int width = font.stringWidth(w);
		int fitWidth = w.endsWith(" ") ? font.stringWidth(w.substring(0, w.length() - 1)) : width;
		if (layoutX > 0 && layoutX + fitWidth > wrapWidth) {
			layoutLine++;
			layoutX = 0;
		}
		if (fitWidth <= wrapWidth) {
			addRun(w, color, width);
			return;
		}
		for (int i = 0; i < w.length(); i++) {
			char ch = w.charAt(i);
			int cw = font.charWidth(ch);
			if (layoutX > 0 && layoutX + cw > wrapWidth && ch != ' ') {
				layoutLine++;
				layoutX = 0;
			}
			addRun(String.valueOf(ch), color, cw);
		}
	}

	/**
	 * Joins the piece to the previous one when both share the line and the colour.
	 */
	private void addRun(String s, int color, int width) {
		int last = runTexts.size() - 1;
		if (last >= 0) {
			int[] info = (int[]) runInfo.elementAt(last);
			if (info[0] == color && info[2] == layoutLine) {
				runTexts.setElementAt((String) runTexts.elementAt(last) + s, last);
				layoutX += width;
				return;
			}
		}
		runTexts.addElement(s);
		runInfo.addElement(new int[] {color, layoutX, layoutLine});
		layoutX += width;
	}
}
