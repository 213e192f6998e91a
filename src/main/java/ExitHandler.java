import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Runs before GameCanvas2 ends the MIDlet from its "kết nối" (connect) screen, state 5: a send still
 * running is let go, and the link in the MIDlet's MIDlet-Info-URL attribute, when it has one, is
 * handed to the platform to open once the MIDlet has ended.
 */
public final class ExitHandler {
	private GameCanvas2 canvas;
	private MIDlet midlet;

	public ExitHandler(GameCanvas2 canvas, MIDlet midlet) {
		this.canvas = canvas;
		this.midlet = midlet;
	}

	public final void prepareExit() {
		GameCanvas2.getGameData(canvas).stopWorker();
		String url = midlet.getAppProperty("MIDlet-Info-URL");
		if (url == null) {
			return;
		}
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}
}
