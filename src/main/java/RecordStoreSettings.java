/*
 * Keeps a per-item byte table and a credit value in a MIDP record store, and runs an SmsSender
 * worker thread for one item at a time. openStore counts the numbered entries that
 * GameCanvas2.findValue returns for a fixed key prefix. It then reads record 1, or rebuilds it as
 * one byte per counted index plus four credit bytes. parseEntry checks entry id and takes its
 * price; startFetch takes the title and content from the same entry and starts the worker, doing
 * nothing while lastError is set. The static accessors expose the private state to other classes.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreSettings {
	private MIDlet midlet;
	/**
	 * Cleared by startFetch just before the worker starts; static, so shared by all instances.
	 */
	public static boolean fetchDone;
	private RecordStore store;
	private String storeName;
	private byte[] recordData;
	private String content;
	private String title;
	private SmsSender worker;
	private int itemId;
	public int credit;
	private int price;

	/**
	 * Last error code set by parsing; while it is non-null, startFetch returns without starting a
	 * worker.
	 */
	public static String lastError = null;

	public RecordStoreSettings(MIDlet midlet) {
		this.midlet = midlet;
		openStore();
	}

	/**
	 * An entry has three comma-separated parts: a title, a price and content. Example: "A,5,B"
	 * sets price to 5, a price of 0 or less becomes 1, and "A,,B" fails with Error 406. It returns
	 * "" on success, which leaves lastError unchanged.
	 */
	public final String parseEntry(int id) {
		int j = 0;
		int k = 0;
		String s1 = null;
		String s = null;
		String s2;
		if ((s2 = GameCanvas2
				.findValue(new StringBuffer().append("\u8ba1\u8d39\u70b9_\u4fe1\u606f_").append(id)
						.toString())) == "") {
			lastError = null;
			lastError = "Error 405";
			return "Error 405";
		}
		int i;
		if (((i = s2.indexOf(",")) == -1) || (i == s2.length() - 1)) {
			lastError = null;
			lastError = "Error 406";
			return "Error 406";
		}
		i++;
		int l;
		if (((l = s2.indexOf(",", i)) == -1) || (i == l)) {
			lastError = null;
			lastError = "Error 406";
			return "Error 406";
		}
		String s3 = s2.substring(i, l).trim();
		try {
			price = Math.max(1, Integer.parseInt(s3));
		} catch (NumberFormatException _ex) {
			lastError = null;
			lastError = "Error 406";
			return "Error 406";
		}
		// Raises a stored byte of zero or less to 1 in the in-memory array only; nothing is
		// written to the store here.
		if (recordData[id] <= 0)
			recordData[id] = 1;
		return "";
	}

	/**
	 * Reads the same entry as parseEntry: the title is the text before the first comma and the
	 * content is everything after the second comma.
	 */
	public final void startFetch(int id) {
		String s = null;
		if (lastError != null) {
			return;
		}
		String s1;
		int i = (s1 = GameCanvas2.findValue(new StringBuffer().append(
				"\u8ba1\u8d39\u70b9_\u4fe1\u606f_").append(id).toString())).indexOf(",");
		title = s1.substring(0, i).trim();
		int j;
		if (((j = s1.indexOf(",", i + 1)) == -1) || (j >= s1.length() - 1)) {
			lastError = null;
			lastError = "Error 406";
		}
		content = s1.substring(j + 1, s1.length()).trim();
		fetchDone = false;
		itemId = id;
		worker = null;
		// A new worker replaces any earlier reference, and isWorking then reports on this thread
		// only.
		worker = new SmsSender(this, null);
		worker.start();
	}

	public final byte getRecordByte(int index) {
		return recordData[index];
	}

	public final boolean isWorking() {
		if (worker == null)
			return false;
		return worker.isAlive();
	}

	/**
	 * Drops only the reference, so isWorking returns false afterwards; the thread is not stopped
	 * by this.
	 */
	public final void stopWorker() {
		worker = null;
	}

	private void openStore() {
		String s = null;
		int i = 0;
		try {
			storeName = new StringBuffer().append("~").append(
					midlet.getAppProperty("MIDlet-Name")).toString();
		} catch (Exception _ex) {
		}
		// Longer names keep their first 7 characters and gain a trailing "~", giving exactly 8;
		// for example "~Abcdefgh" becomes "~Abcdef~".
		if (storeName.length() > 8) {
			storeName = new StringBuffer().append(
					storeName.substring(0, 7)).append("~").toString();
		}
		// counts entries; i ends one past the first missing entry
		do {
			s = GameCanvas2.findValue(new StringBuffer().append(("\u8ba1\u8d39\u70b9_\u4fe1\u606f_"))
					.append(i).toString());
			i++;
		} while (s != "");
		try {
			store = null;
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException _ex) {
		}
		if (store == null)
			return;
		try {
			recordData = null;
			recordData = store.getRecord(1);
		} catch (RecordStoreException _ex) {
		}
		// Example: with entries 0 to 2 present, the loop stops with i=4, so record 1 must be 8
		// bytes long. Any other length is rebuilt with bytes 0 to 3 set to 1 and a zero credit.
		if ((recordData == null) || (recordData.length != i + 4)) {
			recordData = new byte[i + 4];
			for (int j = 0; j < i; j++) {
				recordData[j] = 1;
			}
			try {
				// Record ids start at 1, so an empty store gets its first record through
				// addRecord, and a non-empty store has record 1 overwritten.
				if (store.getNumRecords() > 0)
					store
							.setRecord(1, recordData, 0, recordData.length);
				else
					store.addRecord(recordData, 0, recordData.length);
			} catch (RecordStoreException _ex) {
			}
			credit = 0;
		} else {
			// credit is stored little-endian in the last four bytes
			credit = 0;
			for (int k = 0; k < 4; k++) {
				// Example: trailing bytes 0x10, 0x27, 0, 0 give a credit of 0x2710 = 10000.
				credit |= (recordData[(i + k)] & 0xFF) << (k << 3);
			}
		}
		try {
			if (store == null)
				return;
			store.closeRecordStore();
		} catch (RecordStoreException _ex) {
			return;
		}
		return;
	}

	public static String getTitle(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.title;
	}

	public static String getContent(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.content;
	}

	public static byte[] getRecordData(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.recordData;
	}

	public static int getItemId(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.itemId;
	}

	public static int getCredit(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.credit;
	}

	public static int getPrice(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.price;
	}

	public static void setCredit(RecordStoreSettings recordstoresettings,
			int i) {
		recordstoresettings.credit = i;
	}

	public static void setStore(RecordStoreSettings recordstoresettings,
			RecordStore recordstore) {
		recordstoresettings.store = recordstore;
	}

	public static String getStoreName(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.storeName;
	}

	public static RecordStore getStore(RecordStoreSettings recordstoresettings) {
		return recordstoresettings.store;
	}

	static {
		String as[] = new String[2];
		as[0] = "H\u1ec7 th\u1ed1ng s\u1ebd t\u1ef1 \u0111\u1ed9ng g\u1eedi tin nh\u1eafn, gi\u00e1";
		as[1] = "\u0110";
		lastError = null;
	}
}
