/**
 * Keeps a view centred on one sprite inside the level's scroll limits: the view's top-left is the
 * sprite position minus 120 horizontally and minus 160 vertically, clamped to [minX,maxX] and
 * [minY,maxY]. resetFocus rebuilds those limits from the map size and snaps to the player. focusOn
 * jumps to another sprite at once, while startPan followed by repeated stepPan calls glides there
 * along a MathUtil tween. clampToBounds follows the focused sprite each frame. Every path writes
 * the resulting origin into cameraPos[0] and cameraPos[1].
 */
public final class CameraController {
	private GameLevel engine;
	/**
	 * Index into engine.sprites of the followed sprite; -1 until resetFocus or focusOn sets it,
	 * and stepPan changes it only when a pan arrives.
	 */
	public int focusIndex;
	public int targetX;
	public int targetY;
	/**
	 * Last mode given to updateBounds; it starts at -1 and resetFocus sets it back to -1, so the
	 * limits are recomputed on those calls.
	 */
	public int mode;
	public int moveFlags;
	public int currentX;
	public int currentY;
	public int[] cameraPos;
	public int maxX;
	public int maxY;
	public int minX;
	public int minY;
	/**
	 * Static, so every instance shares it, and each constructor call resets it to 270;
	 * updateBounds uses it for the vertical limits.
	 */
	public static int viewHeight;
	public int tweenId;
	public int tweenStep;
	/**
	 * Amount added to tweenStep on each stepPan call; it grows by one per call up to the cap.
	 */
	public int panSpeed;
	public int startX;
	public int startY;
	public int targetIndex = 0;
	/**
	 * 1 when the pan heads toward a larger x, else 0; stepPan uses it to catch overshoot on this
	 * axis.
	 */
	public int moveXDir;
	public int moveYDir;

	public CameraController(GameLevel engine) {
		this.engine = engine;
		targetX = -1;
		targetY = -1;
		mode = -1;
		cameraPos = new int[4];
		cameraPos[2] = 240;
		cameraPos[3] = 320;
		viewHeight = 270;
		focusIndex = -1;
	}

	public final void resetFocus() {
		mode = -1;
		focusIndex = engine.playerIndex;
		// Because mode was just set to -1, updateBounds(5) never takes its early return, so the
		// limits are rebuilt and the view snaps to the player.
		updateBounds(5);
	}

	public final void focusOn(int index) {
		focusIndex = index;
		// Example: a sprite at x=50 gives 50-120=-70, which is raised to minX; this keeps the view
		// from scrolling past the map edge.
		targetX = Math.min(Math.max((engine.sprites[focusIndex].x - 120),
				minX), maxX);
		targetY = Math.min(Math.max((engine.sprites[focusIndex].y - 160),
				minY), maxY);
		moveFlags = 0;
		currentX = targetX;
		currentY = targetY;
		cameraPos[0] = currentX;
		cameraPos[1] = currentY;
	}

	public final void startPan(int index) {
		targetX = Math.min(Math.max((engine.sprites[index].x - 120), minX),
				maxX);
		targetY = Math.min(Math.max((engine.sprites[index].y - 160), minY),
				maxY);
		targetIndex = index;
		startX = currentX;
		startY = currentY;
		GameCanvas.cameraPanning = true;
		// stepPan adds this tween's values at tweenStep to startX and startY, so start and target
		// must be fixed before the first step.
		tweenId = MathUtil.createTween(currentX, currentY, targetX, targetY);
		// A zero displacement counts as direction 0, so any value below the target is then treated
		// as overshoot.
		moveXDir = targetX - currentX > 0 ? 1 : 0;
		moveYDir = targetY - currentY > 0 ? 1 : 0;
		tweenStep = 0;
	}

	public final boolean stepPan() {
		if ((currentX != targetX) || (currentY != targetY)) {
			currentX = startX + MathUtil.tweenX(tweenId, tweenStep);
			currentY = startY + MathUtil.tweenY(tweenId, tweenStep);
			if (moveXDir == 1) {
				if (currentX > targetX) {
					currentX = targetX;
				}
			} else if (currentX < targetX) {
				currentX = targetX;
			}
			// Within 2 pixels the axis snaps to the target, so the pan can end even if the tween
			// never lands on it exactly.
			if (Math.abs(currentX - targetX) <= 2) {
				currentX = targetX;
			}
			if (moveYDir == 1) {
				if (currentY > targetY) {
					currentY = targetY;
				}
			} else if (currentY < targetY) {
				currentY = targetY;
			}
			if (Math.abs(currentY - targetY) <= 2) {
				currentY = targetY;
			}
		}
		// focusIndex only moves to targetIndex once both axes have arrived. panSpeed resets
		// here, so the next pan starts adding from 0.
		if ((currentX == targetX) && (currentY == targetY)) {
			currentX = targetX;
			currentY = targetY;
			panSpeed = 0;
			cameraPos[0] = currentX;
			cameraPos[1] = currentY;
			focusIndex = targetIndex;
			return true;
		}
		// step size grows each frame, capped at 10
		if (panSpeed > 10) {
			panSpeed = 10;
		}
		// Post-increment: with panSpeed starting at 0, tweenStep goes 0, 1, 3, 6, 10 and so on,
		// then rises by 10 per call once the cap applies.
		tweenStep += panSpeed++;
		return false;
	}

	public final void clampToBounds() {
		// Only the current position and cameraPos follow the sprite here; targetX and targetY keep
		// the values from the last snap or pan.
		currentX = Math.min(Math
				.max((engine.sprites[focusIndex].x - 120), minX), maxX);
		currentY = Math.min(Math
				.max((engine.sprites[focusIndex].y - 160), minY), maxY);
		// record the focused sprite's movement direction while the view is not at an edge
		if ((currentX != minX) && (currentX != maxX)) {
			if (engine.sprites[focusIndex].x > engine.sprites[focusIndex].targetX) {
				moveFlags = (moveFlags & (0xFFFFFFFF ^ 0x3)) | 0x1;
			} else if (engine.sprites[focusIndex].x < engine.sprites[focusIndex].targetX) {
				moveFlags = (moveFlags & (0xFFFFFFFF ^ 0x1)) | 0x3;
			} else {
				moveFlags = ((moveFlags & (0xFFFFFFFF ^ 0x1)) & (0xFFFFFFFF ^ 0x3));
			}
		}
		if ((currentY != minY) && (currentY != maxY)) {
			if (engine.sprites[focusIndex].y > engine.sprites[focusIndex].targetY) {
				moveFlags = (moveFlags & (0xFFFFFFFF ^ 0x0)) | 0x2;
			} else if (engine.sprites[focusIndex].y < engine.sprites[focusIndex].targetY) {
				moveFlags = (moveFlags & (0xFFFFFFFF ^ 0x2)) | 0x0;
			} else {
				moveFlags = ((moveFlags & (0xFFFFFFFF ^ 0x0)) & (0xFFFFFFFF ^ 0x2));
			}
		}
		if ((cameraPos[0] == currentX) && (cameraPos[1] == currentY))
			return;
		cameraPos[0] = currentX;
		cameraPos[1] = currentY;
	}

	private void updateBounds(int newMode) {
		if (newMode == mode)
			return;
		mode = newMode;
		// maps smaller than the screen are centred
		if ((engine.mapWidth << engine.tileShiftX) >= 240) {
			minX = 0;
			// Example: 20 tiles with tileShiftX 4 give 320, so the view can scroll from 0 to 80.
			maxX = (engine.mapWidth << engine.tileShiftX) - 240;
		} else {
			// Example: 10 tiles with tileShiftX 4 give 160, so minX and maxX are both (160-240)>>1
			// = -40.
			minX = ((engine.mapWidth << engine.tileShiftX) - 240) >> 1;
			maxX = minX;
			System.out.println(new StringBuffer().append("iScreenEdgeRight:")
					.append(maxX).toString());
		}
		if ((engine.mapHeight << engine.tileShiftY) >= viewHeight) {
			minY = 0;
			// Same rule as the horizontal limits, but measured against viewHeight rather than a
			// fixed 240.
			maxY = ((engine.mapHeight << engine.tileShiftY) - viewHeight - 0);
		} else {
			minY = (((engine.mapHeight << engine.tileShiftY) - viewHeight) >> 1)
					- 0;
			maxY = minY;
		}
		// New limits always end in a snap onto the focused sprite, so focusIndex must already
		// index a valid sprite.
		targetX = Math.min(Math.max((engine.sprites[focusIndex].x - 120),
				minX), maxX);
		targetY = Math.min(Math.max((engine.sprites[focusIndex].y - 160),
				minY), maxY);
		moveFlags = 0;
		currentX = targetX;
		currentY = targetY;
		cameraPos[0] = currentX;
		cameraPos[1] = currentY;
	}
}
