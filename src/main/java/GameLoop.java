/**
 * Drives GameCanvas2 while it is active: every 50 ms it applies the queued key (stepState), the
 * screen's work (updateState) and repaints. When a screen is left (state 1) the result goes to the
 * game canvas that asked for a charge point, then the screen shown before comes back.
 */
public final class GameLoop extends Thread {

	private GameCanvas2 canvas;

	private GameLoop(GameCanvas2 canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		while (GameCanvas2.isActive(canvas)) {
			if (GameCanvas2.getState(canvas) != 0) {
				GameCanvas2.stepState(canvas);
				GameCanvas2.updateState(canvas);
				canvas.repaint();
			}
			if (GameCanvas2.getState(canvas) == 1) {
				// The listener reads isSuccess before its showNotify runs, so it is told first.
				GameCanvas listener = GameCanvas2.getListener(canvas);
				if (listener != null && GameCanvas2.getSelected(canvas) >= 0) {
					listener.updateState();
				}
				GameCanvas2.getDisplay(canvas).setCurrent(GameCanvas2.getPrevious(canvas));
				GameCanvas2.clearSelection(canvas);
				GameCanvas2.resetState(canvas);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The second argument is ignored.
	 */
	public GameLoop(GameCanvas2 canvas, GameLoop marker) {
		this(canvas);
	}

}
