/*
 * Drives a full-screen MIDP canvas that shows scrolling rich-text messages for sending a selected
 * entry, and a paged top-ten score table with a phone-number form for uploading a score. A byte
 * state picks what paint draws and how the static stepState and updateState methods react.
 * stepState consumes the single input stored in pendingKey. updateState polls the
 * RecordStoreSettings or ScoreClient worker, rewrites the message text and runs inertial
 * scrolling. Input callbacks only record keys, pointer points and a fling speed, which handleDrag
 * and updateScroll apply later. The public entry points showResult, checkRanking and showRanking
 * set text, viewport height and state before making this canvas current.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * States set here: 2 sending, 3 message with only the back label, 4 send and cancel labels, 7
 * phone form on screen, 8 top-ten prompt, 9 ranking table, 10 score upload. stepState sets 1
 * whenever the back key is taken in states 3, 4, 5, 8 and 9.
 */
public final class GameCanvas2 extends Canvas implements CommandListener {
	private MIDlet midlet;
	private Display display;
	private Displayable previousDisplayable;
	private boolean active;

	/**
	 * Whole text of the /soco.bin resource decoded as UTF-8, held statically so the static
	 * findValue can search it; it is null when loading failed.
	 */
	private static String dataText;
	
	private byte state;
	private int width, height;
	/**
	 * pressX and pressY hold the press point, rebased to the last applied point after each
	 * vertical drag step; -1 means no press is active. scrollVelocity is in pixels per update, and
	 * a positive value moves toward the end of the content.
	 */
	private int pointerX, pointerY, pressX, pressY, scrollVelocity;
	private int dragThreshold;
	/**
	 * 0 puts the confirm label on the left and the back label on the right; any other value
	 * mirrors both, matching the soft-key swap in the constructor.
	 */
	private int handedness;
	/**
	 * Widths of the footer labels, which pointerPressed uses as tap areas; each state setter
	 * refreshes them for its own labels.
	 */
	private int leftLabelWidth, rightLabelWidth;
	private Font font;
	private byte lineHeight;
	/**
	 * Holds one pending input, either a raw soft-key code or a Canvas game action; a newer input
	 * overwrites it until stepState consumes it and resets it to -1.
	 */
	private int pendingKey;
	/**
	 * leftKeyCode is the confirm key and rightKeyCode the back or cancel key, whichever side they
	 * sit on; heldScroll is Canvas.UP, Canvas.DOWN or -1.
	 */
	private int leftKeyCode, rightKeyCode, heldScroll;

	private long timeoutStart, lastTickTime;
	private RichTextView textView;
	/**
	 * Scrolling only happens while contentHeight exceeds viewportHeight, and scrollOffset then
	 * stays between 0 and contentHeight - viewportHeight.
	 */
	private int scrollOffset, contentHeight;
	/**
	 * promptText accumulates the transcript shown above the current messageText, for example "> "
	 * plus the sent message, "%n%> " and the next reply.
	 */
	private String promptText, messageText;
	private int viewportHeight;

	private RecordStoreSettings gameData;
	/**
	 * Index passed to showResult, or -1 when none is selected.
	 */
	private int selectedIndex;
	private ExitHandler exitHandler;
	
	private ScoreClient rankingData;
	private int highlightRow, pageIndex, pendingScore;
	/**
	 * Pairs of strings per row, score at even index and name at the following odd index, as
	 * returned by ScoreClient.getRow.
	 */
	private String[] rankRows;
	private int rankColumnX, scoreColumnX, nameColumnX;
	/**
	 * False until updateState has handled the first finished ranking request after showRanking.
	 */
	private boolean rankingLoaded;

	private Form inputForm;
	private TextField phoneField;
	private Command okCommand;
	private GameCanvas resultListener;
	/**
	 * 0 makes the confirm key send the selected entry through startFetch; 1 reopens the phone form
	 * after a failed or timed-out upload.
	 */
	private byte submitMode;

	
	/**
	 * @param screenWidth screen width
	 * @param screenHeight screen height
	 * @param leftSoftKey soft key code mapped to the left side when handedness is 0
	 * @param rightSoftKey soft key code mapped to the right side when handedness is 0
	 */
	public GameCanvas2(MIDlet midlet, Display display, int screenWidth, int screenHeight, int leftSoftKey, int rightSoftKey, int handedness) {
		this.midlet = midlet;
		this.display = display;
		this.handedness = handedness;
		setFullScreenMode(true);
		width = screenWidth;
		height = screenHeight;
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Four pixels of line spacing are added, so a 14-pixel font gives an 18-pixel line.
		lineHeight = (byte) (font.getHeight() + 4);
		// With handedness other than 0 the two physical soft keys swap roles, so the confirm key
		// is the right-hand one.
		if (handedness == 0) {
			this.leftKeyCode = leftSoftKey;
			this.rightKeyCode = rightSoftKey;
		}
		else {
			this.leftKeyCode = rightSoftKey;
			this.rightKeyCode = leftSoftKey;
		}
		// -1 marks no pending key, no pointer and no held scroll.
		pendingKey = -1;
		pointerY = -1;
		pointerX = -1;
		pressY = -1;
		pressX = -1;
		heldScroll = -1;
		dragThreshold = 10;
		
		// The resource is loaded before any lookup, so findValue sees dataText or null from the
		// start.
		loadData();
		textView = new RichTextView();
		int[] colors = new int[]{0xFFFF00, 0xFF0000};
		textView.textColor = 0x99CCCC;
		textView.setColors(colors);
		textView.setFont(font);
		// viewportHeight is still 0 here; each show method sets it and resizes the view before
		// laying out text.
		textView.setSize(width - 8, viewportHeight);

		gameData = new RecordStoreSettings(midlet);
		selectedIndex = -1;
		exitHandler = new ExitHandler(this, midlet);
		rankingData = new ScoreClient();
		state = 0;
		active = true;
		// The loop thread starts only after every field it could read through the static accessors
		// has been set.
		new GameLoop(this, null).start();
	}
	
	/**
	 * The displayable shown before this canvas is kept so getPrevious can return it.
	 */
	private void showCanvas() {
		previousDisplayable = null;
		previousDisplayable = display.getCurrent();
		display.setCurrent(this);
	}
	
	/**
	 * Shows the description of a charge point and offers to send it
	 * @param callingpoint Index of the charge point to display
	 */
	public final void showResult(int callingpoint, GameCanvas listener) {
		
		// The message is looked up under the fixed prefix followed by the index, so index 3 reads
		// the value stored under the prefix plus "3".
		selectedIndex = callingpoint;
		resultListener = listener;
		
		// Top bar, footer and 8 pixels of padding are reserved: height 320 with lineHeight 18
		// gives 276.
		viewportHeight = height - (lineHeight << 1) - 8;
		// Width goes back to the full width - 8 because an earlier long text may have narrowed the
		// view for the scrollbar.
		textView.setSize(width - 8, viewportHeight);
		
		promptText = "> ";
		if (dataText != null) {
			messageText = findValue(new StringBuffer("计费点_描述_").append(callingpoint).toString());
			if (messageText != "") {
				// parseEntry's text is appended to the description; a non-null
				// RecordStoreSettings.lastError then replaces the whole message with that error.
				messageText += gameData.parseEntry(selectedIndex);
				if (RecordStoreSettings.lastError != null) {
					messageText = null;
					textView.setText(promptText + "%c1%" + RecordStoreSettings.lastError + "%c%");
					showBackState();
					
					contentHeight = textView.getContentHeight();
					// Taller text is rewrapped 8 pixels narrower to leave room for the scrollbar,
					// and measured again because rewrapping can change its height.
					if (contentHeight > viewportHeight) {
						textView.setSize(width - 16, viewportHeight);
						contentHeight = textView.getContentHeight();
					}
					scrollOffset = 0;
					showCanvas();
					return;
				}
				// Mode 0 makes the confirm key in state 4 start sending the selected entry.
				submitMode = 0;
				showSendState();
			}
			else {
				messageText = "%c1%Error 401%c%";
				showBackState();
			}
		}
		else {
			messageText = "%c1%Error 400%c%";
			showBackState();
		}
		textView.setText(promptText + "%c0%" + messageText + "%c%");

		contentHeight = textView.getContentHeight();
		if (contentHeight > viewportHeight) {
			textView.setSize(width - 16, viewportHeight);
			contentHeight = textView.getContentHeight();
		}
		scrollOffset = 0;
		
		showCanvas();
	}
	
	/**
	 * A record byte of 0 counts as success, the same test updateState uses to end sending.
	 */
	public final boolean isSuccess(int index) {
		if (gameData.getRecordByte(index) == 0) {
			return true;
		}
		return false;
	}
	
	public final void setRanking(String[] ranks) {
		rankingData.init(ranks);
	}
	
	public final void checkRanking(int page, int score) {
		previousDisplayable = null;
		previousDisplayable = display.getCurrent();
		
		viewportHeight = height - (lineHeight << 1) - 8;
		// Without a name for the page the error is shown in state 8; pageIndex -1 hides the Top10
		// label and blocks its key there.
		if (rankingData.getName(page) == null) {
			highlightRow = -1;
			pageIndex = -1;
			display.setCurrent(this);
			
			promptText = "> ";
			messageText = "%c1%Error 403%c%";
			textView.setText(promptText + "%c0%" + messageText + "%c%");
			scrollOffset = 0;
			
			showTop10State();
			return;
		}
		
		pageIndex = page;
		pendingScore = score;
		// Only a qualifying score gets the phone form, and its OK is handled in commandAction
		// using pendingScore.
		if (rankingData.hasScoreBelow(page, score)) {
			inputForm = new Form("");
			phoneField = new TextField("Nhập số điện thoại", null, 11, TextField.PHONENUMBER);
			okCommand = new Command("OK", Command.OK, 1);
			inputForm.append("Chúc mừng, bạn xếp trong top 10");
			inputForm.append(phoneField);
			inputForm.addCommand(okCommand);
			inputForm.setCommandListener(this);
			display.setCurrent(inputForm);
			state = 7;
		}
		else {
			display.setCurrent(this);
			
			promptText = "> ";
			messageText = "Bạn chưa phá được kỷ lục, hãy thử lại";
			textView.setText(promptText + "%c0%" + messageText + "%c%");
			scrollOffset = 0;
			
			showTop10State();
		}
	}
	
	public final void showRanking() {
		// The error is cleared first, so only an error from this refresh reaches updateState's
		// error branch.
		rankingData.error = null; // reset
		
		rankingLoaded = false;
		// Four lines are reserved here: top bar, footer, table title and column header; height 320
		// with lineHeight 18 leaves 240.
		viewportHeight = height - (lineHeight << 2) - 8;
		highlightRow = -1;
		pageIndex = 0;

		if (rankingData.getName(pageIndex) == null) {
			promptText = "> ";
			pageIndex = -1;
			messageText = "%c1%Error 403%c%";
			textView.setText(promptText + "%c0%" + messageText + "%c%");
			showTop10State();
			scrollOffset = 0;
		} else {
			// The table is laid out with the current rows at once; rankingLoaded false makes
			// updateState lay it out again after the request ends.
			rankingData.refresh();
			layoutRanking();
			state = 9;
		}
		showCanvas();
	}
	
	public final int getBalance() {
		return gameData.credit;
	}
	
    public final void paint(Graphics g) {
    	g.setClip(0, 0, width, height);
    	// The black background leaves a lineHeight-tall top bar and footer around the blue middle
    	// band.
    	g.setColor(0x000000);
    	g.fillRect(0, 0, width, height);
    	g.setColor(0x336699);
    	g.fillRect(0, lineHeight, width, height - (lineHeight << 1));
    	g.setFont(font);
    	g.setColor(0x99CCCC);
    	switch (state) {
			case 2:
				drawScrollbar(g);
				
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				// The y is the smaller of the top position and the bottom-aligned one, so long
				// text shows its end: height 320, lineHeight 18 and content 400 give y -102,
				// ending 4 pixels above the footer.
				textView.draw(g, 4, Math.min(lineHeight + 4, height - lineHeight - 4 - textView.getContentHeight()));
				break;
			case 3:
				drawScrollbar(g);
				
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				textView.draw(g, 4, lineHeight + 4 - scrollOffset);
				
				g.setClip(0, height - lineHeight, width, lineHeight);
				g.setColor(0x99CCCC);
				// The back label sits right for handedness 0 and left otherwise, matching the tap
				// areas in pointerPressed.
				if (handedness == 0) {
					g.drawString("Quay lại game", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					g.drawString("Quay lại game", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;
			case 4:
				drawScrollbar(g);
				
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				textView.draw(g, 4, lineHeight + 4 - scrollOffset);
				
				g.setClip(0, height - lineHeight, width, lineHeight);
				g.setColor(0x99CCCC);
				if (handedness == 0) {
					g.drawString("Gửi", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("Hủy", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					g.drawString("Hủy", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("Gửi", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			case 5:
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				textView.draw(g, 4, lineHeight + 4 - scrollOffset);
				
				drawScrollbar(g);

				g.setClip(0, height - lineHeight, width, lineHeight);
				g.setColor(0x99CCCC);
				if (handedness == 0) {
					g.drawString("kết nối", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("Quay lại game", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					g.drawString("Quay lại game", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("kết nối", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			case 8:
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				textView.draw(g, 4, Math.min(lineHeight + 4, height - lineHeight - 4 - textView.getContentHeight()));
				
				g.setClip(0, height - lineHeight, width, lineHeight);
				g.setColor(0x99CCCC);
				if (handedness == 0) {
					if (pageIndex >= 0) {
						g.drawString("Top10", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					}
					g.drawString("Quay lại game", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					g.drawString("Quay lại game", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
					if (pageIndex >= 0) {
						g.drawString("Top10", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
				break;
			case 9:
			{
				int y;
				int tableWidth;
				// The table is 8 pixels narrower when scrollable, leaving room for the scrollbar.
				if (contentHeight > viewportHeight) {
					tableWidth = width - 16;
				}
				else {
					tableWidth = width - 8;
				}
				
				// draw title bar
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				g.setColor(0xFFFF00);
				// The title and column header rows are drawn at fixed positions, so they do not
				// scroll.
				y = lineHeight + 4;
				g.drawString(rankingData.getName(pageIndex), width >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
				
				g.setColor(0x99CCCC);
				g.fillRect(4, y, tableWidth, 1);
				g.setColor(0xFFFF00);
				g.drawString("Xếp hạng", rankColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Thành tích", scoreColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Tên", nameColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
				
				g.setColor(0x99CCCC);
				g.fillRect(4, y + lineHeight, tableWidth, 1);
				
				// draw table values
				y -= scrollOffset;
				g.setClip(4, (lineHeight << 1) + lineHeight + 4, width - 8, viewportHeight);
				
				if (rankRows != null) {
					// Pairs are drawn from the last pair to the first, so the last pair is rank 1:
					// with 10 pairs, pair 9 is row 0 ranked 1 and pair 0 is row 9 ranked 10.
					for (int n = (rankRows.length >> 1) - 1; n >= 0; --n) {
						y += lineHeight;
						// highlightRow counts screen rows from the top, as returned by
						// requestUpdate in commandAction.
						if (((rankRows.length >> 1) - 1 - n) == highlightRow) {
							g.setColor(0xFFFF00);
						}
						else {
							g.setColor(0x99CCCC);
							
						}
						if (rankRows[n << 1] != null) {
							g.drawString(String.valueOf((rankRows.length >> 1) - n), rankColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
							g.drawString(rankRows[n << 1], scoreColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
							if (rankRows[(n << 1) + 1] != null) {
								g.drawString(rankRows[(n << 1) + 1], nameColumnX, y + 1, Graphics.TOP | Graphics.HCENTER);
							}
						}
					}
				}
				drawScrollbar(g);
				
				// footer
				g.setClip(0, height - lineHeight, width, lineHeight);
				g.setColor(0x99CCCC);
				// A page indicator such as "2/3" is drawn only when there is more than one page.
				if (rankingData.getCount() > 1) {
					g.setColor(0x99CCCC);
					String strText = (pageIndex + 1) + "/" + rankingData.getCount();
					font.stringWidth(strText);
					g.drawString(strText, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (handedness == 0) {
					g.drawString("Quay lại game", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					g.drawString("Quay lại game", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				
			}
			break;
			case 10:
				drawScrollbar(g);
				
				g.setClip(4, lineHeight + 4, width - 8, viewportHeight);
				textView.draw(g, 4, lineHeight + 4 - scrollOffset);
				break;
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Soft keys are kept as raw codes while other keys become game actions, so stepState can
		// test both kinds against the same field.
		if (keyCode == leftKeyCode || keyCode == rightKeyCode) {
			pendingKey = keyCode;
		}
		else {
			pendingKey = getGameAction(keyCode);
		}
	}
	
	public final void keyReleased(int keyCode) {
		if (keyCode != leftKeyCode && keyCode != rightKeyCode) {
			// The release is converted the same way as the press, so an UP game action can match
			// heldScroll.
			keyCode = getGameAction(keyCode);
		}
		// heldScroll holds Canvas.UP or DOWN, so only the key that started a held scroll ends it.
		if (keyCode == heldScroll) {
			heldScroll = -1;
			// Speed -1 decays to 0 on the next updateScroll before the offset moves, so the held
			// scroll stops at once.
			scrollVelocity = -1;
		}
	}
	
	public final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}
	
	public final void pointerPressed(int x, int y) {
		// A tap in the footer within 8 pixels of a label counts as that soft key: with
		// leftLabelWidth 30, taps at x up to 38 hit the left label.
		if (y >= height - lineHeight) {
			if (x <= leftLabelWidth + 8) {
				// The left label is the back key when handedness is not 0, because the labels are
				// mirrored then.
				if (handedness != 0) {
					pendingKey = rightKeyCode;
				}
				else {
					pendingKey = leftKeyCode;
				}
			}
			else if (x >= width - rightLabelWidth - 8) {
				if (handedness == 0) {
					pendingKey = rightKeyCode;
				}
				else {
					pendingKey = leftKeyCode;
				}
			}
		}
		
		// A press on a label also starts drag tracking, so the same touch can still scroll.
		pointerX = pressX = x;
		pointerY = pressY = y;
	}
	
	public final void pointerReleased(int x, int y) {
		// drag management
		if (contentHeight > viewportHeight) {
			scrollVelocity = (pressY - pointerY) << 1;
		}

		// Clearing the press makes handleDrag return early until the next press.
		x = y = pointerX = pointerY = pressX = pressY = -1;
		heldScroll = -1;
	}
	
	private void drawScrollbar(Graphics g) {
		/*
		 * Draws the scrollbar when the content is taller than the viewport
		 */
		if (contentHeight <= viewportHeight) {
			return;
		}
		
		g.setClip(0, 0, width, height);
		g.setColor(0x99CCCC);
		g.drawRect(width - 8, height - lineHeight - 4 - viewportHeight, 4, viewportHeight);
		// The thumb is placed and sized by the visible fraction: viewport 276 and content 552 give
		// a 139-pixel thumb, starting 69 pixels down when scrollOffset is 138.
		g.fillRect(width - 8, height - lineHeight - 4 - viewportHeight + scrollOffset * viewportHeight / contentHeight,
				4, viewportHeight * viewportHeight / contentHeight + 1);
	}
	
    private void loadData() {
    	dataText = null;
         
         try {
        	 // The first pass counts bytes so the buffer can be sized exactly; the resource is
        	 // then opened again and read in full.
        	 int len = 0;
        	 InputStream is = getClass().getResourceAsStream("/soco.bin");
 	        while (is.read() != -1) {
 	        	len++;
 	        }
 	        is.close();
 	        
        	byte[] buffer = new byte[len];
 	        is = getClass().getResourceAsStream("/soco.bin");
 	        new DataInputStream(is).readFully(buffer);
 	        is.close();
 	        // Any exception leaves dataText null, which findValue and showResult treat as no data.
 	        dataText = new String(buffer, "UTF-8");
         } catch (Exception e) {
         }
    }
    
    /**
     * Returns the text after the first match of key, up to the next CRLF: with "k=abc\r\n" the key
     * "k" gives "abc". Null data, a null or missing key and an empty value all give "".
     */
    public static String findValue(String key) {
        if (dataText == null || key == null) {
        	return "";
        }
        int index = dataText.indexOf(key);
        if (index < 0) {
            return "";
        }
        // The value starts one character after the key, skipping the separator between them.
        index += key.length() + 1;
        int end = dataText.indexOf("\r\n", index);
        // Without a following CRLF the value runs to the end of the text.
        if (end <= 0){
            end = dataText.length();
        }
        if (index == end){
        	return "";
        }
        
        key = dataText.substring(index, end).trim();
        return key;
    }
    
    private void updateScroll() {
		// A held key scrolls one line per update; otherwise a fling slows by 2 each update, so
		// speed 10 moves 8, 6, 4, 2 and then stops.
		if (heldScroll == Canvas.UP) {
			scrollVelocity = -lineHeight;
		}
		else if (heldScroll == Canvas.DOWN) {
			scrollVelocity = lineHeight;
		}
		else if (scrollVelocity > 0) {
			scrollVelocity = Math.max(0, scrollVelocity - 2);
		}
		else if (scrollVelocity < 0) {
			scrollVelocity = Math.min(0, scrollVelocity + 2);
		}
		
		if (scrollVelocity < 0) {
			scrollOffset = Math.max(0, scrollOffset + scrollVelocity);
		}
		else if (scrollVelocity > 0) {
			// The offset is clamped to 0 at the top and to contentHeight - viewportHeight at the
			// end.
			scrollOffset = Math.min(contentHeight - viewportHeight, scrollOffset + scrollVelocity);
		}
    }
    
    private void handleDrag() {
		// Nothing moved since the last applied point, or no press is active, so nothing is done.
		if (pointerX == pressX && pointerY == pressY) {
			return;
		}
		if (pressX < 0) {
			return;
		}
		// Mostly vertical movement scrolls by the finger movement, but only when the content is
		// taller than the viewport.
		if (Math.abs(pressY - pointerY) > Math.abs(pressX - pointerX)) {
			if (contentHeight > viewportHeight) {
				if (pointerY < pressY) {
					scrollOffset = Math.min(contentHeight - viewportHeight, scrollOffset + pressY - pointerY);
				}
				else if (pointerY > pressY) {
					scrollOffset = Math.max(0, scrollOffset + pressY - pointerY);
				}
				timeoutStart = lastTickTime;
				// The press point moves to the applied position, so the next call only applies new
				// movement.
				pressX = pointerX;
				pressY = pointerY;
			}
		} else if (Math.abs(pressX - pointerX) >= dragThreshold) { // horizontal swipe
			if (pointerX < pressX) { // swipe left
				pendingKey = Canvas.LEFT;
			} else {
				pendingKey = Canvas.RIGHT;
			}
			pressX = -1;
		}
    }
    
    private void showBackState() {
    	// Only the back label's width on its side is set for state 3.
    	if (handedness == 0) {
    		rightLabelWidth = font.stringWidth("Quay lại game");
    	}
    	else {
    		leftLabelWidth = font.stringWidth("Quay lại game");
    	}
    	state = 3;
    }
    
    private void showSendState() {
    	// State 4 needs both tap areas, with send as the confirm key and cancel as the back key.
    	if (handedness == 0) {
    		leftLabelWidth = font.stringWidth("Gửi");
    		rightLabelWidth = font.stringWidth("Hủy");
    	} else {
    		leftLabelWidth = font.stringWidth("Hủy");
    		rightLabelWidth = font.stringWidth("Gửi");
    	}
    	state = 4;
    }
    
    private void showTop10State() {
    	// State 8 shows Top10 on the confirm side and the back label on the other.
    	if (handedness == 0) {
    		leftLabelWidth = font.stringWidth("Top10");
    		rightLabelWidth = font.stringWidth("Quay lại game");
    	} else {
    		leftLabelWidth = font.stringWidth("Quay lại game");
    		rightLabelWidth = font.stringWidth("Top10");
    	}
    	state = 8;
    }
    
    public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == okCommand)
		{
			String phoneStr = phoneField.getString();
			// Numbers shorter than 9 or longer than 11 characters are refused; the label changes
			// and the field is emptied so the form stays up.
			if (phoneStr == null || phoneStr.length() < 9 || phoneStr.length() > 11) {
				phoneField.setLabel("Hãy nhập số điện thoại của bạn");
				phoneField.delete(0, phoneStr.length());
				return;
			}
			// The upload uses the score saved by checkRanking, and its result is the row later
			// highlighted in the table.
			highlightRow = rankingData.requestUpdate(phoneStr, pendingScore);

			promptText = "> ";
			messageText = "Chúc mừng, bạn xếp trong top 10";
			textView.setText(promptText + "%c0%" + messageText + "%c%");
			scrollOffset = 0;

			promptText = null;
			
			promptText = "> ";
			messageText = null;
			messageText = "Đang upload...";
			textView.setText(promptText + "%c0%" + messageText + "%c%");
			// Three lines are reserved around the upload message.
			viewportHeight = height - lineHeight * 3 - 8;
			// The 30 second time-out counts from here, for a retry too.
			lastTickTime = timeoutStart = System.currentTimeMillis();
			state = 10;
			contentHeight = textView.getContentHeight();
			if (contentHeight > viewportHeight) {
				textView.setSize(width - 16, viewportHeight);
				contentHeight = textView.getContentHeight();
			}
			scrollOffset = 0;
			
			// The form and its parts are released, since stepState builds a new one if the upload
			// has to be retried.
			inputForm.deleteAll();
			inputForm = null;
			phoneField = null;
			okCommand = null;

			
			display.setCurrent(this);
		}
    }
    
    /**
     * Column centers follow the widest header or value in each column, and the spare width is
     * split into two gaps.
     */
    private void layoutRanking() {
    	/*
    	 * Updates columns' width and positions
    	 * Resets scroll offset
    	 * Reloads table contents
    	 * Sets softkey label widths
    	 */
    	int margin;
		int n;
		int rankWidth = font.stringWidth("Xếp hạng");
		int scoreWidth = font.stringWidth("Thành tích");
		int nameWidth = font.stringWidth("Tên");
		
		// Table height is one line per pair: 10 pairs at 18 pixels give 180.
		rankRows = rankingData.getRow(pageIndex);
		
		contentHeight = (rankRows.length >> 1) * lineHeight;
		if (contentHeight > viewportHeight) {
			margin = width - 16;
		}
		else {
			margin = width - 8;
		}
		
		// get width of columns
		for (n = rankRows.length >> 1; n > 0; --n) {
			rankWidth = Math.max(rankWidth, font.stringWidth(new StringBuffer().append(n).toString()));
		}
		for (n = rankRows.length - 2; n >= 0; n -= 2) {
			if (rankRows[n] != null) {
				scoreWidth = Math.max(scoreWidth, font.stringWidth(rankRows[n]));
			}
		}
		for (n = rankRows.length - 1; n >= 0; n -= 2) {
			if (rankRows[n] != null) {
				nameWidth = Math.max(nameWidth, font.stringWidth(rankRows[n]));
			}
		}
		
		// Worked case: width 240 with fitting content leaves 232; columns 50, 60 and 30 give gaps
		// of 46, so centers sit at 29, 130 and 221. Gaps never drop below 2.
		margin = Math.max(2, (margin - rankWidth - scoreWidth - nameWidth) >> 1);
		rankColumnX = 4 + (rankWidth >> 1);
		scoreColumnX = 4 + rankWidth + margin + (scoreWidth >> 1);
		nameColumnX = 4 + rankWidth + scoreWidth + (margin << 1) + (nameWidth >> 1);
		scrollOffset = 0;
		
		if (handedness == 0) {
			leftLabelWidth = font.stringWidth("Top10");
			rightLabelWidth = font.stringWidth("Quay lại game");
		}
		else {
			leftLabelWidth = font.stringWidth("Quay lại game");
			rightLabelWidth = font.stringWidth("Top10");
		}
		return;
    }
    
    /*
     * Static accessors
     */
    public static boolean isActive(GameCanvas2 instance) {
    	return instance.active;
    }
    
    public static byte getState(GameCanvas2 instance) {
    	return instance.state;
    }
    
    public static int getSelected(GameCanvas2 instance) {
    	return instance.selectedIndex;
    }

    public static RecordStoreSettings getGameData(GameCanvas2 instance) {
    	return instance.gameData;
    }

    public static GameCanvas getListener(GameCanvas2 instance) {
    	return instance.resultListener;
    }

    public static void clearSelection(GameCanvas2 instance) {
    	instance.selectedIndex = -1;
    }

    public static void resetState(GameCanvas2 instance) {
    	instance.state = 0;
    }

    public static Display getDisplay(GameCanvas2 instance) {
    	return instance.display;
    }

    public static Displayable getPrevious(GameCanvas2 instance) {
    	return instance.previousDisplayable;
    }
    
    public static void stepState(GameCanvas2 instance) {
		// Acts once on the input stored in pendingKey for the current state and clears it at the
		// end, so each key or tap acts once.
		switch (instance.state) {
			case 3:
				instance.handleDrag();
				// The back key sets state 1 in every state here that shows a back label.
				if (instance.pendingKey == instance.rightKeyCode) {
					instance.state = 1;
				} else if (instance.contentHeight > instance.viewportHeight) {
					if (instance.pendingKey == KEY_NUM2 || instance.pendingKey == Canvas.UP) {
						instance.heldScroll = Canvas.UP;
					}
					else if (instance.pendingKey == KEY_NUM8 || instance.pendingKey == Canvas.DOWN) {
						instance.heldScroll = Canvas.DOWN;
					}
				}
				break;
			case 4:
				instance.handleDrag();
				if (instance.pendingKey == instance.leftKeyCode) {
					// Sending moves the offered message into the transcript, shows the sending
					// text and hands the index to the worker; updateState state 2 then waits for
					// the result.
					if (instance.submitMode == 0) {
						instance.gameData.startFetch(instance.selectedIndex);
						instance.promptText += instance.messageText + "%n%> ";
						instance.messageText = null;
						instance.messageText = "Đang gửi";
						instance.textView.setText(instance.promptText + "%c0%" + instance.messageText + "%c%");
						instance.state = 2;
					} else if (instance.submitMode == 1) {
						// Mode 1 follows a failed upload; the form's OK reuses the saved
						// pendingScore.
						instance.inputForm = new Form("");
						// A retry builds a new form without the congratulation line; its OK is
						// handled in commandAction as before.
						instance.phoneField = new TextField("Nhập số điện thoại", null, 11, TextField.PHONENUMBER);
						instance.okCommand = new Command("OK", Command.OK, 1);
						instance.inputForm.append(instance.phoneField);
						instance.inputForm.addCommand(instance.okCommand);
						instance.inputForm.setCommandListener(instance);
						instance.display.setCurrent(instance.inputForm);
						instance.state = 7;
					}
				} else if (instance.pendingKey == instance.rightKeyCode) {
					instance.state = 1;
				} else if (instance.contentHeight > instance.viewportHeight) {
					if (instance.pendingKey == KEY_NUM2 || instance.pendingKey == Canvas.UP) {
						instance.heldScroll = Canvas.UP;
					}
					else if (instance.pendingKey == KEY_NUM8 || instance.pendingKey == Canvas.DOWN) {
						instance.heldScroll = Canvas.DOWN;
					}
				}
				break;
			case 5:
				instance.handleDrag();
				if (instance.pendingKey == instance.leftKeyCode) {
					// The exit handler runs before the MIDlet reports itself destroyed.
					instance.exitHandler.prepareExit();
					instance.midlet.notifyDestroyed();
				} else if (instance.pendingKey == instance.rightKeyCode) {
					instance.state = 1;
				} else if (instance.contentHeight > instance.viewportHeight) {
					if (instance.pendingKey == KEY_NUM2 || instance.pendingKey == Canvas.UP) {
						instance.heldScroll = Canvas.UP;
					}
					else if (instance.pendingKey == KEY_NUM8 || instance.pendingKey == Canvas.DOWN) {
						instance.heldScroll = Canvas.DOWN;
					}
				}
				break;
			case 8:
				// Top10 opens the table only when checkRanking found a page; pageIndex -1 leaves
				// only the back key working.
				if (instance.pendingKey == instance.leftKeyCode && instance.pageIndex >= 0) {
					instance.viewportHeight = instance.height - (instance.lineHeight << 2) - 8;
					instance.layoutRanking();
					instance.state = 9;
				} else if (instance.pendingKey == instance.rightKeyCode) {
					instance.state = 1;
				}
				break;
			case 9:
				instance.handleDrag();
				if (instance.pendingKey == KEY_NUM6 || instance.pendingKey == Canvas.RIGHT || 
					instance.pendingKey == KEY_NUM4 || instance.pendingKey == Canvas.LEFT) {
					if (instance.rankingData.getCount() > 1) {
						if (instance.pendingKey == KEY_NUM6 || instance.pendingKey == Canvas.RIGHT) {
							// Pages wrap both ways: with 3 pages, right from page 2 gives 0 and
							// left from page 0 gives 2.
							instance.pageIndex = (instance.pageIndex + 1) % instance.rankingData.getCount();
						}
						else if (instance.pendingKey == KEY_NUM4 || instance.pendingKey == Canvas.LEFT) {
							instance.pageIndex = (instance.pageIndex + instance.rankingData.getCount() - 1) % instance.rankingData.getCount();
						}
						instance.highlightRow = -1;
						instance.layoutRanking();
						instance.scrollOffset = 0;
					}
				} else if (instance.pendingKey == instance.rightKeyCode) {
					instance.state = 1;
				} else if (instance.contentHeight > instance.viewportHeight) {
					if (instance.pendingKey == KEY_NUM2 || instance.pendingKey == Canvas.UP) {
						instance.heldScroll = Canvas.UP;
					}
					else if (instance.pendingKey == KEY_NUM8 || instance.pendingKey == Canvas.DOWN) {
						instance.heldScroll = Canvas.DOWN;
					}
				}
				break; // end
			default:
				break;
		}
		instance.pendingKey = -1;	// reset
    }
    
    public static void updateState(GameCanvas2 instance) {
		// Advances timed work for the current state: the send worker in 2, scrolling in 3 to 5 and
		// 9, the ranking load in 9 and the upload in 10.
		switch (instance.state) {
			case 2:
				// A finished fetch with record byte 0 ends sending; a non-zero byte offers the
				// next entry with send and cancel again, and no fetch result shows an error. The
				// worker is stopped in all three cases.
				if (!instance.gameData.isWorking()) {
					if (RecordStoreSettings.fetchDone) {
						if (instance.gameData.getRecordByte(instance.selectedIndex) == 0) {
							instance.promptText += "%c0%Đã gửi, quay lại game%c%";
							instance.textView.setText(instance.promptText);
							instance.promptText = null;
							instance.messageText = null;
							instance.showBackState();
						} else {
							instance.promptText += "Gửi thành công%n%> ";
							instance.messageText = null;
							instance.messageText = instance.gameData.parseEntry(instance.selectedIndex) + "Tiếp tục?";
							instance.textView.setText(instance.promptText + "%c0%" + instance.messageText + "%c%");
							instance.submitMode = 0;
							instance.showSendState();
						}
					} else {
						instance.promptText += "%c1%Kiểm tra lại cú pháp bên dưới";
						instance.textView.setText(instance.promptText);
						instance.promptText = null;
						instance.messageText = null;
						instance.showBackState();
					}
					instance.gameData.stopWorker();
				}
				// recalculate text height
				instance.contentHeight = instance.textView.getContentHeight();
				if (instance.contentHeight > instance.viewportHeight) {
					instance.textView.setSize(instance.width - 16, instance.viewportHeight);
					instance.contentHeight = instance.textView.getContentHeight();
				}
				// While sending, the view stays scrolled to the end so the newest line is visible.
				instance.scrollOffset = Math.max(0, instance.contentHeight - instance.viewportHeight); // set to bottom always
				break;
			case 3:
				instance.updateScroll();
				break;
			case 4:
				instance.updateScroll();
				break;
			case 5:
				instance.updateScroll();
				break;
			case 9:
				// The loaded table is handled once, after the request is no longer busy; errors
				// switch to a message in state 3.
				if (!instance.rankingLoaded && !instance.rankingData.busy) {
					if (instance.rankingData.statusOk) {
						// Messages reserve two lines, while the table branch below sets four
						// again.
						instance.viewportHeight = instance.height - (instance.lineHeight << 1) - 8;
						
						instance.highlightRow = -1;
						instance.pageIndex = 0;

						if (instance.rankingData.getName(instance.pageIndex) == null) {
							instance.promptText = null;
							instance.promptText = "> ";
							instance.messageText = null;
							instance.messageText = "%c1%Error 403%c%";
							instance.textView.setText(instance.promptText + "%c0%" + instance.messageText + "%c%");
							instance.showBackState();
							instance.contentHeight = instance.textView.getContentHeight();
							if (instance.contentHeight > instance.viewportHeight) {
								instance.textView.setSize(instance.width - 16, instance.viewportHeight);
								instance.contentHeight = instance.textView.getContentHeight();
							}
							instance.scrollOffset = 0;
						} else if (instance.rankingData.error != null) {
							instance.promptText = null;
							instance.promptText = "> " + instance.rankingData.error;
							instance.textView.setText(instance.promptText);
							instance.showBackState();
							instance.contentHeight = instance.textView.getContentHeight();
							if (instance.contentHeight > instance.viewportHeight) {
								instance.textView.setSize(instance.width - 16, instance.viewportHeight);
								instance.contentHeight = instance.textView.getContentHeight();
							}
							instance.scrollOffset = 0;
						} else {
							// The table reserves four lines, as in showRanking.
							instance.viewportHeight = instance.height - (instance.lineHeight << 2) - 8;
							instance.layoutRanking();
						}
					} else {
						instance.promptText = null;
						instance.promptText = instance.rankingData.error;
						instance.textView.setText(instance.promptText);
						instance.showBackState();
						instance.contentHeight = instance.textView.getContentHeight();
						if (instance.contentHeight > instance.viewportHeight) {
							instance.textView.setSize(instance.width - 16, instance.viewportHeight);
							instance.contentHeight = instance.textView.getContentHeight();
						}
						instance.scrollOffset = 0;
					}
					instance.rankingLoaded = true;
				}
				instance.updateScroll();
				break;
			case 10:
			{
				// A gap of a second or more between updates moves timeoutStart forward by the gap,
				// so pauses do not count: start 0 and updates at 200 then 5200 move the start to
				// 5000.
				long previous = instance.lastTickTime;
				instance.lastTickTime = System.currentTimeMillis();
				if (instance.lastTickTime - previous >= 1000L) {
					instance.timeoutStart += instance.lastTickTime - previous;
				}

				if (!instance.rankingData.busy) {
					instance.promptText = "> ";
					instance.messageText = null;
					// An accepted upload ends in state 3; a rejected one offers a retry in state 4
					// with submitMode 1.
					if (instance.rankingData.uploadAccepted) {
						if (instance.rankingData.message != null) {
							instance.messageText = instance.rankingData.message;
						} else {
							instance.messageText = "%c0%Upload thành công, quay lại game%c%";
						}
						instance.showBackState();
					} else {
						if (instance.rankingData.message != null) {
							instance.messageText = instance.rankingData.message;
						} else {
							instance.messageText = "%c1%Kiểm tra lại cú pháp bên dưới";
						}
						instance.submitMode = 1;
						instance.showSendState();
					}
					instance.textView.setText(instance.promptText + instance.messageText);
					instance.contentHeight = instance.textView.getContentHeight();
					if (instance.contentHeight > instance.viewportHeight) {
						instance.textView.setSize(instance.width - 16, instance.viewportHeight);
						instance.contentHeight = instance.textView.getContentHeight();
					}
					instance.scrollOffset = 0;
				} else
				if (instance.lastTickTime - instance.timeoutStart >= 30000L) // time out
				{
					instance.promptText += "%c1%Kết nối gián đoạn, hãy kiểm tra mạng%c%";
					instance.textView.setText(instance.promptText);
					instance.promptText = null;
					instance.messageText = null;
					instance.submitMode = 1;
					instance.showSendState();
				}
				break;
			}
		}
    }
}
