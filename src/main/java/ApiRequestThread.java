/*
 * Fetches the top-score list over HTTP on its own thread and writes it into the host ScoreClient's
 * row tables. run opens a GET connection, reads the body as UTF-8, then checks the status tag: "0"
 * means success and up to ten mobile_number/endless_mode pairs are copied in, while any other
 * status copies the message tag into host.error. Each exit path that follows opening the
 * connection drops it and calls clearBusy so the host can issue another request.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ApiRequestThread extends Thread {

	private ScoreClient host;

	private ApiRequestThread(ScoreClient host) {
		this.host = host;
	}

	public final void run() {
		ScoreClient.setStatus(host, null);
		try {
			ScoreClient.setConnection(host, null);
			ScoreClient.setConnection(host, (HttpConnection) Connector.open(ScoreClient.getTopScoreUrl(host),
					Connector.READ | Connector.WRITE, true));
			ScoreClient.getConnection(host).setRequestMethod("GET");
		} catch (Exception e) {
			// An error already set on the host is kept; the fixed message is only a default.
			if (host.error == null)
				host.error = "H\u1ee7y k\u1ebft n\u1ed1i";
			ScoreClient.clearBusy(host);
			ScoreClient.setConnection(host, null);
			return;
		}
		ScoreClient.setResponse(host, ScoreClient.readUtf8(host));
		if (ScoreClient.getResponse(host) == null) {
			if (host.error == null)
				host.error = "K\u1ebft n\u1ed1i kh\u00f4ng th\u00e0nh c\u00f4ng";
			ScoreClient.clearBusy(host);
			ScoreClient.setConnection(host, null);
			return;
		}
		ScoreClient.setStatus(host, ScoreClient.extractFirstTag(host, ScoreClient.getResponse(host), "status"));
		if (ScoreClient.getStatus(host).equals("0")) {
			int index = 0;
			String mobileNumber = ScoreClient.extractNextTag(host, ScoreClient.getResponse(host), "mobile_number");
			while (mobileNumber != null) {
				// Entries fill the table from the end: the first pair lands in slot 9, the tenth
				// in slot 0.
				ScoreClient.getRowTexts(host)[0][10 - index - 1] = mobileNumber;
				String endlessMode;
				if ((endlessMode = ScoreClient.extractNextTag(host, ScoreClient.getResponse(host), "endless_mode")) != null) {
					try {
						// A missing or non-numeric endless_mode stores 0 rather than aborting the
						// list.
						ScoreClient.getRowValues(host)[0][10 - index - 1] = Integer.parseInt(endlessMode);
					} catch (NumberFormatException e) {
						ScoreClient.getRowValues(host)[0][10 - index - 1] = 0;
					}
				} else
					ScoreClient.getRowValues(host)[0][10 - index - 1] = 0;
				// Pairs beyond the tenth are ignored.
				if (++index < 10)
					mobileNumber = ScoreClient.extractNextTag(host, ScoreClient.getResponse(host), "mobile_number");
				else
					mobileNumber = null;
			}
			ScoreClient.markStatusOk(host);
		} else {
			host.message = ScoreClient.extractFirstTag(host, ScoreClient.getResponse(host), "message");
			host.error = host.message;
		}
		ScoreClient.setConnection(host, null);
		ScoreClient.setResponse(host, null);
		ScoreClient.setStatus(host, null);
		ScoreClient.clearBusy(host);
	}

	public ApiRequestThread(ScoreClient host, ApiRequestThread marker) {
		this(host);
	}

}
