import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Top-10 ranking client. Each board keeps ten rows, filled from the end: slot 9 is rank 1 and slot
 * 0 is rank 10. ApiRequestThread fetches board 0 with GET from the address in the system property
 * "top10.url" (the ranking server, on this machine), whose reply is tag text:
 * <status>0</status> then up to ten <mobile_number>…</mobile_number><endless_mode>…</endless_mode>
 * pairs, best first, or a <message> when the status is not 0. An upload POSTs
 * mobile_number=…&endless_mode=… to the same address and reads <status> and <message> back.
 */
public final class ScoreClient {
	public String error;
	public String message;
	public boolean busy;
	public boolean statusOk;
	public boolean uploadAccepted;

	private String[] names;
	private String[][] rowTexts;
	private int[][] rowValues;

	private HttpConnection connection;
	private String response;
	private String status;
	/** Where extractNextTag goes on searching; extractFirstTag starts it again at 0. */
	private int tagCursor;

	public ScoreClient() {
	}

	/**
	 * One board per name. Boards already held keep their rows when the count stays the same.
	 */
	public final void init(String[] boardNames) {
		names = boardNames;
		if (rowTexts == null || rowTexts.length != boardNames.length) {
			rowTexts = new String[boardNames.length][10];
			rowValues = new int[boardNames.length][10];
		}
	}

	public final String getName(int page) {
		if (names == null || page < 0 || page >= names.length) {
			return null;
		}
		return names[page];
	}

	public final int getCount() {
		if (names == null) {
			return 0;
		}
		return names.length;
	}

	/**
	 * [score, name] pairs in slot order, so the last pair is rank 1. An empty slot has a null
	 * score.
	 */
	public final String[] getRow(int page) {
		String[] row = new String[20];
		for (int i = 0; i < 10; i++) {
			if (rowTexts[page][i] != null) {
				row[i << 1] = String.valueOf(rowValues[page][i]);
				row[(i << 1) + 1] = rowTexts[page][i];
			}
		}
		return row;
	}

	/**
	 * True when the score would enter the board: a slot is free or the score beats rank 10.
	 */
	public final boolean hasScoreBelow(int page, int score) {
		for (int i = 0; i < 10; i++) {
			if (rowTexts[page][i] == null || score > rowValues[page][i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empties board 0 and fetches it again on ApiRequestThread.
	 */
	public final void refresh() {
		for (int i = 0; i < 10; i++) {
			rowTexts[0][i] = null;
			rowValues[0][i] = 0;
		}
		busy = true;
		statusOk = false;
		new ApiRequestThread(this, null).start();
	}

	/**
	 * Puts the score into board 0 at its rank and uploads it on its own thread. Returns the
	 * display row of the new entry (0 is rank 1), or -1 when it does not enter the board.
	 */
	public final int requestUpdate(String phone, int score) {
		int row = -1;
		for (int r = 0; r < 10; r++) {
			int slot = 9 - r;
			if (rowTexts[0][slot] == null || score > rowValues[0][slot]) {
				// Lower ranks move one slot down; rank 10 drops off.
				for (int k = 0; k < slot; k++) {
					rowTexts[0][k] = rowTexts[0][k + 1];
					rowValues[0][k] = rowValues[0][k + 1];
				}
				rowTexts[0][slot] = phone;
				rowValues[0][slot] = score;
				row = r;
				break;
			}
		}
		message = null;
		uploadAccepted = false;
		busy = true;
		new Upload(phone, score).start();
		return row;
	}

	/**
	 * Sends one score and reads the server's status and message, then clears busy.
	 */
	private final class Upload extends Thread {
		private String phone;
		private int score;

		Upload(String phone, int score) {
			this.phone = phone;
			this.score = score;
		}

		public final void run() {
			HttpConnection c = null;
			String reply = null;
			try {
				c = (HttpConnection) Connector.open(getTopScoreUrl(ScoreClient.this), Connector.READ_WRITE, true);
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] body = new StringBuffer("mobile_number=").append(encode(phone)).append("&endless_mode=")
						.append(score).toString().getBytes("UTF-8");
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream os = c.openOutputStream();
				os.write(body);
				os.close();
				reply = readAll(c.openInputStream());
			} catch (Exception e) {
			}
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
			if (reply == null) {
				message = "K\u1ebft n\u1ed1i kh\u00f4ng th\u00e0nh c\u00f4ng";
			} else {
				uploadAccepted = "0".equals(extractFirstTag(ScoreClient.this, reply, "status"));
				message = extractFirstTag(ScoreClient.this, reply, "message");
			}
			busy = false;
		}
	}

	/**
	 * Form-encodes a value: letters and digits stay, every other UTF-8 byte becomes %XX.
	 */
	static String encode(String s) throws java.io.IOException {
		byte[] bytes = s.getBytes("UTF-8");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= '0' && b <= '9') || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')) {
				sb.append((char) b);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8; null on failure.
	 */
	static String readAll(InputStream is) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Static accessors for ApiRequestThread
	 */
	public static void setStatus(ScoreClient host, String status) {
		host.status = status;
	}

	public static String getStatus(ScoreClient host) {
		return host.status;
	}

	/**
	 * Closes the connection held before, if any.
	 */
	public static void setConnection(ScoreClient host, HttpConnection connection) {
		if (host.connection != null) {
			try {
				host.connection.close();
			} catch (Exception e) {
			}
		}
		host.connection = connection;
	}

	public static HttpConnection getConnection(ScoreClient host) {
		return host.connection;
	}

	public static String getTopScoreUrl(ScoreClient host) {
		return System.getProperty("top10.url");
	}

	public static String readUtf8(ScoreClient host) {
		try {
			return readAll(host.connection.openInputStream());
		} catch (Exception e) {
			return null;
		}
	}

	public static void setResponse(ScoreClient host, String response) {
		host.response = response;
	}

	public static String getResponse(ScoreClient host) {
		return host.response;
	}

	public static void clearBusy(ScoreClient host) {
		host.busy = false;
	}

	/**
	 * The text between the first <tag> and its </tag>, trimmed, or null.
	 */
	public static String extractFirstTag(ScoreClient host, String text, String tag) {
		host.tagCursor = 0;
		return extractNextTag(host, text, tag);
	}

	/**
	 * Like extractFirstTag, from the end of the previous match on; null when no tag follows.
	 */
	public static String extractNextTag(ScoreClient host, String text, String tag) {
		String open = "<" + tag + ">";
		String close = "</" + tag + ">";
		int start = text.indexOf(open, host.tagCursor);
		if (start < 0) {
			return null;
		}
		start += open.length();
		int end = text.indexOf(close, start);
		if (end < 0) {
			return null;
		}
		host.tagCursor = end + close.length();
		return text.substring(start, end).trim();
	}

	public static String[][] getRowTexts(ScoreClient host) {
		return host.rowTexts;
	}

	public static int[][] getRowValues(ScoreClient host) {
		return host.rowValues;
	}

	public static void markStatusOk(ScoreClient host) {
		host.statusOk = true;
	}
}
