/*
 * Holds a selectable, scrolling list of multi-column rows and draws single cells, truncating long
 * texts with "..." and scrolling the selected one as a marquee. Cell strings live in a static slot
 * pool (texts, textCutIndex, textOffsets) shared by every instance; each ListItem keeps only slot
 * indexes, which drawItem takes as its index. init must run before addItem, since it sets the
 * column widths and the item array; reset empties the count and drops the pool without clearing
 * items.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollList {

	public int width;
	public int height;

	public int visibleRows;

	public int topPadding;

	private static Font font;

	public int selected;

	public int scrollOffset;

	public int itemWidth;

	public int rowHeight;

	public int gap;

	public int count;

	private int totalColumns;

	public int[] columnWidths;

	public ListItem[] items;

	private static int[] textOffsets;

	private static int[] textCutIndex;

	private static String[] texts;

	public ScrollList() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		init(240, 320, font, 240, Math.max(20, font.getHeight() + 2), 0, null);
	}

	public final void init(int width, int height, Font font, int itemWidth, int rowHeight, int gap, int[] columnWidths) {
		ScrollList.font = font;
		selected = 0;
		scrollOffset = 0;
		this.itemWidth = itemWidth;
		this.rowHeight = rowHeight;
		this.gap = gap;
		count = 0;
		totalColumns = 0;
		if (columnWidths != null)
			totalColumns = columnWidths.length;
		this.columnWidths = columnWidths;
		items = new ListItem[10];
		layout(width, height);
	}

	public final void reset() {
		selected = 0;
		scrollOffset = 0;
		count = 0;
		textOffsets = null;
		textCutIndex = null;
		texts = null;
	}

	private void layout(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		// Example: height 320, rowHeight 20, gap 2 gives 322 / 22 = 14 rows, and topPadding (322 -
		// 308) >> 1 = 7 centres them.
		visibleRows = (height + gap) / (rowHeight + gap);
		topPadding = (height + gap - visibleRows * (rowHeight + gap)) >> 1;
	}

	public final void addItem(int index, String[] cellTexts) {
		if (count == items.length) {
			ListItem[] grown = new ListItem[items.length + 10];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		// Each column's text is truncated against its own width; cellTexts must have at least
		// totalColumns entries.
		int[] cellIndexes = new int[totalColumns];
		for (int col = totalColumns - 1; col >= 0; col--)
			cellIndexes[col] = storeText(cellTexts[col], columnWidths[col]);
		items[count++] = new ListItem() {

			{
				if (cellIndexes.length != getColumnCount(ScrollList.this))
					System.out.println("add item error.");
				else
					textSlots = cellIndexes;
			}

			public final void clear() {
				// Frees the row's text slots for reuse by storeText.
				for (int col = textSlots.length - 1; col >= 0; col--)
					texts[textSlots[col]] = null;
				textSlots = null;
			}

		};
		// When the selection sat on the last row before this add, the view scrolls one row so new
		// rows stay in sight.
		if (selected == count - 2 && scrollOffset + visibleRows < count)
			scrollOffset++;
	}

	public final void removeItem(int index) {
		items[index].clear();
		items[index] = null;
		// Later rows shift down one place, keeping the items packed from index 0.
		for (int i = index; i < count - 1; i++)
			items[i] = items[i + 1];
		items[count - 1] = null;
		count--;
		// The selection is pulled back when it fell past the shrunken end.
		if (selected >= count && selected != 0)
			selected--;
		if (selected == count - 1 && scrollOffset > 0)
			scrollOffset--;
	}

	private static int storeText(String text, int maxWidth) {
		int slot;
		if (textOffsets != null) {
			slot = -1;
			// Free slots are those nulled by ListItem.clear; the highest-index one is reused, else
			// all three arrays grow by ten.
			for (int i = texts.length - 1; i >= 0; i--)
				if (texts[i] == null) {
					slot = i;
					break;
				}
			if (slot == -1) {
				String[] grownTexts = new String[(slot = texts.length) + 10];
				System.arraycopy(texts, 0, grownTexts, 0, slot);
				texts = grownTexts;
				int[] grownCut = new int[slot + 10];
				System.arraycopy(textCutIndex, 0, grownCut, 0, slot);
				textCutIndex = grownCut;
				int[] grownOffsets = new int[slot + 10];
				System.arraycopy(textOffsets, 0, grownOffsets, 0, slot);
				textOffsets = grownOffsets;
			}
		} else {
			texts = new String[10];
			textCutIndex = new int[10];
			textOffsets = new int[10];
			slot = 0;
		}
		texts[slot] = text;
		textOffsets[slot] = 0;
		if (font.stringWidth(texts[slot]) > maxWidth) {
			// binary search for the longest prefix that fits together with "..."
			int low = 1;
			int high = texts[slot].length() - 1;
			// Example: an 11-character text starts with high 10 and cut 5; a width that is too
			// wide moves high down, a narrower one moves low up, halving the range until the width
			// matches or the range stops shrinking.
			textCutIndex[slot] = (1 + high) >> 1;
			int stringWidth = font.stringWidth(
					texts[slot].substring(0, textCutIndex[slot]).concat("..."));
			while (stringWidth != maxWidth) {
				if (stringWidth > maxWidth) {
					// Stops when the cut can no longer shrink, keeping the shortest cut.
					if (textCutIndex[slot] <= low)
						return slot;
					high = textCutIndex[slot];
				} else {
					if (low == textCutIndex[slot])
						return slot;
					low = textCutIndex[slot];
				}
				textCutIndex[slot] = (low + high) >> 1;
				stringWidth = font.stringWidth(
						texts[slot].substring(0, textCutIndex[slot]).concat("..."));
			}
			return slot;
		} else {
			textCutIndex[slot] = 0;
			return slot;
		}
	}

	public final void moveSelection(int direction) {
		// Direction 2 moves up and 8 moves down; scrolling keeps the selection off the first and
		// last visible rows while more rows lie beyond them.
		if (direction == 2) {
			if (selected > 0) {
				selected--;
				if (scrollOffset > 0 && selected <= scrollOffset) {
					scrollOffset--;
					return;
				}
			}
		} else if (direction == 8 && selected < count - 1) {
			selected++;
			if (scrollOffset + visibleRows < count && selected >= scrollOffset + visibleRows - 1) {
				scrollOffset++;
				return;
			}
		}
	}

	public static void drawItem(Graphics graphics, int index, int x, int y, int clipW, int clipH, int align,
			boolean selected) {
		graphics.setFont(font);
		graphics.setClip(x, y, clipW, clipH);
		int truncated;
		if (textCutIndex[index] == 0) {
			truncated = 0;
			// Untruncated text keeps its horizontal alignment with TOP anchoring: 24 is RIGHT|TOP
			// and 17 is HCENTER|TOP; truncated text is drawn LEFT|TOP (20).
			if ((align & Graphics.RIGHT) == Graphics.RIGHT)
				align = 24;
			else if ((align & Graphics.HCENTER) == Graphics.HCENTER)
				align = 17;
		} else
			truncated = 1;
		if (!selected) {
			// Leaving the selection resets the marquee so it restarts from the left next time.
			textOffsets[index] = 0;
			graphics.setClip(0, 0, 240, 320);
			if (truncated != 0) {
				graphics.drawString(
						texts[index].substring(0, textCutIndex[index]).concat("..."),
						x, y, 20);
				return;
			}
			graphics.drawString(texts[index], x, y, align);
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		if (truncated == 0) {
			graphics.drawString(texts[index], x, y, align);
			return;
		}
		int stringWidth = font.stringWidth(new StringBuffer(String.valueOf(texts[index])).append("           ")
				.toString());
		// Each draw of a selected truncated cell moves the text two pixels left; once the text
		// plus its eleven-space gap has fully scrolled out, the offset wraps to 0.
		textOffsets[index] -= 2;
		if (stringWidth + textOffsets[index] <= 0)
			textOffsets[index] = 0;
		// The marquee is drawn inside the cell, then the full-screen clip is restored.
		graphics.setClip(x, y, clipW, clipH);
		graphics.drawString(
				new StringBuffer(String.valueOf(texts[index])).append("           ")
						.toString(),
				x + textOffsets[index], y, 20);
		// A second copy follows the gap so the cell stays filled while the first copy scrolls
		// away.
		if (stringWidth + textOffsets[index] < clipW)
			graphics.drawString(texts[index], x + textOffsets[index] + stringWidth, y, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	public static int getColumnCount(ScrollList list) {
		return list.totalColumns;
	}

}
