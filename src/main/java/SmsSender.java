import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Sends the SMS of one charge point: to the number before the first comma of its /soco.bin entry,
 * with the text after the second comma. MicroEmulator has no javax.wireless.messaging, so the
 * message goes to the SMS gateway whose address is the system property "sms.gateway.url" (on this
 * machine): a POST of to=…&text=…, answered with <status>0</status> when the message was charged,
 * any other status when it was not.
 *
 * A charged message counts the entry's record byte down (0 means paid in full), adds the price to
 * the credit, writes the record back and sets fetchDone. Anything else leaves the record as it was
 * and fetchDone false.
 */
public final class SmsSender extends Thread {

	private RecordStoreSettings settings;

	private SmsSender(RecordStoreSettings settings) {
		this.settings = settings;
	}

	public final void run() {
		if (!send(RecordStoreSettings.getTitle(settings), RecordStoreSettings.getContent(settings))) {
			RecordStoreSettings.fetchDone = false;
			return;
		}
		byte[] data = RecordStoreSettings.getRecordData(settings);
		data[RecordStoreSettings.getItemId(settings)]--;
		RecordStoreSettings.setCredit(settings,
				RecordStoreSettings.getCredit(settings) + RecordStoreSettings.getPrice(settings));
		// The credit is kept little-endian in the last four bytes.
		int credit = RecordStoreSettings.getCredit(settings);
		for (int k = 0; k < 4; k++) {
			data[data.length - 4 + k] = (byte) (credit >> (k << 3));
		}
		try {
			RecordStoreSettings.setStore(settings,
					RecordStore.openRecordStore(RecordStoreSettings.getStoreName(settings), true));
			RecordStore store = RecordStoreSettings.getStore(settings);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		RecordStoreSettings.fetchDone = true;
	}

	/**
	 * True only when the gateway answers status 0.
	 */
	private static boolean send(String number, String text) {
		HttpConnection c = null;
		String reply = null;
		try {
			c = (HttpConnection) Connector.open(System.getProperty("sms.gateway.url"), Connector.READ_WRITE, true);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] body = new StringBuffer("to=").append(ScoreClient.encode(number)).append("&text=").append(ScoreClient.encode(text))
					.toString().getBytes("UTF-8");
			c.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream os = c.openOutputStream();
			os.write(body);
			os.close();
			reply = ScoreClient.readAll(c.openInputStream());
		} catch (Exception e) {
		}
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
		if (reply == null) {
			return false;
		}
		int start = reply.indexOf("<status>");
		int end = reply.indexOf("</status>");
		return start >= 0 && end > start && reply.substring(start + 8, end).trim().equals("0");
	}

	/**
	 * The second argument is ignored.
	 */
	public SmsSender(RecordStoreSettings settings, SmsSender marker) {
		this(settings);
	}

}
