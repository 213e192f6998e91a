/**
 * Runs scripted events through 20 slots that point into a table of up to 128 scripts loaded by
 * addScript. activateScriptsFor puts each script matching an id into a free slot as queued (-2).
 * tick first turns queued slots into waiting (-1), so scripts queued during the pass wait until
 * the next tick. It then counts down delays and runs a waiting script through GameScreen once its
 * trigger holds. A slot that reaches 0 is freed and its nextScriptId chain is activated. All state
 * is static, so each constructor call resets the shared tables.
 */
public final class ScriptScheduler {
	private static GameScreen game;
	// slots[0]: script index, slots[1]: state (-3 free, -2 queued, -1 waiting, >0 delay)
	private static int[][] slots;
	/**
	 * Slot last filled by activateScriptsFor, or 20 after a search found no free slot; takeScript
	 * reads it.
	 */
	private static int slotCursor;
	private static short nextId;
	/**
	 * Slot being handled by tick or checkEndScript; setSlotTimer writes to it, so it only works
	 * during that handling.
	 */
	private static int currentSlot;
	private static int scriptCount;
	private static SpriteFrameData[] scripts;
	/**
	 * Set whenever a slot is filled or freed; tick clears it at the end of each pass.
	 */
	private static boolean dirty;

	public ScriptScheduler(GameScreen screen) {
		game = screen;
		scripts = new SpriteFrameData[128];
		scriptCount = 0;
		slots = new int[2][20];
		init();
	}

	public static void init() {
		clearSlots();
		clearScripts();
	}

	public static void clearScripts() {
		for (int i = 0; i < 128; i++) {
			scripts[i] = null;
		}
		scriptCount = 0;
	}

	public static void addScript(SpriteFrameData info) {
		// Scripts past the 128th are reported and dropped.
		if (scriptCount >= 128) {
			System.out.println(new StringBuffer().append(
					"Script Error: script(id:").append(info.scriptId).append(
					") larger than script tree.").toString());

			return;
		}
		scripts[(scriptCount++)] = info;
	}

	private static void clearSlots() {
		for (int i = 0; i < 20; i++) {
			slots[0][i] = -3;
			slots[1][i] = -3;
		}
	}

	public static void tick() {
		// Promoting queued slots before the main loop means slots queued later in this pass stay
		// at -2 and are skipped.
		for (int j = 19; j >= 0; j--) {
			if (slots[1][j] == -2)
				slots[1][j] = -1;
		}
		for (currentSlot = 19; currentSlot >= 0; currentSlot--) {
			if ((slots[1][currentSlot] == -3)
					|| (slots[1][currentSlot] == -2))
				continue;
			if (slots[1][currentSlot] > 0) {
				// Example: a slot set to 3 by setSlotTimer counts 2, 1, 0 over three ticks and is
				// freed on the third.
				slots[1][currentSlot]--;
			} else if (slots[1][currentSlot] == -1) {
				// A script with delay -1 runs only when exitState is 1. Any other script runs
				// only when its quest entry, found by delay >>> 3, has status 4.
				if (scripts[slots[0][currentSlot]].triggerCode == -1) {
					if (GameScreen.exitState == 1) {
						game.runScriptCommand(scripts[slots[0][currentSlot]],
								game.resolveSpriteIndex(
										scripts[slots[0][currentSlot]], -1,
										-1), -1);
						// After running, the slot is marked done (0) unless its kind is -8 or -31
						// or the command changed the state. Such a slot stays and runs again or
						// keeps counting on later ticks.
						if ((scripts[slots[0][currentSlot]].kind != -8)
								&& (scripts[slots[0][currentSlot]].kind != -31) && (slots[1][currentSlot] == -1))
							slots[1][currentSlot] = 0;
					}
				} else if (QuestTable.quests[(scripts[slots[0][currentSlot]].triggerCode >>> 3)].status == 4) {
					game.runScriptCommand(scripts[slots[0][currentSlot]],
							game.resolveSpriteIndex(
									scripts[slots[0][currentSlot]], -1,
									-1), -1);
					if ((scripts[slots[0][currentSlot]].kind != -8)
							&& (scripts[slots[0][currentSlot]].kind != -31) && (slots[1][currentSlot] == -1))
						slots[1][currentSlot] = 0;
				}
			}
			// Only a slot at exactly 0 goes on. It is freed before its successor is activated, so
			// that column can be reused at once.
			if (slots[1][currentSlot] != 0)
				continue;
			nextId = scripts[slots[0][currentSlot]].nextScriptId;
			freeSlot(currentSlot);
			if (nextId > -1) {
				activateScriptsFor(nextId);
			}
		}
		if (dirty)
			dirty = false;
	}

	public static boolean checkEndScript() {
		boolean flag = false;
		// Scripts with id 0 are queued first so the scan below includes them.
		activateScriptsFor(0);
		for (currentSlot = 0; currentSlot < 20; currentSlot++) {
			if (slots[0][currentSlot] < 0)
				continue;
			// The six listed kinds run at once when their quest entry has status 4, without
			// waiting for tick; other kinds are only checked for -4.
			if ((scripts[slots[0][currentSlot]].kind != -15)
					&& (scripts[slots[0][currentSlot]].kind != -13) && (scripts[slots[0][currentSlot]].kind != -11) && (scripts[slots[0][currentSlot]].kind != -16)
					 && (scripts[slots[0][currentSlot]].kind != -21) && (scripts[slots[0][currentSlot]].kind != -19)) {
				if (scripts[slots[0][currentSlot]].kind == -4)
					flag = true;
			} else {
				if (QuestTable.quests[(scripts[slots[0][currentSlot]].triggerCode >>> 3)].status != 4)
					continue;
				game.runScriptCommand(scripts[slots[0][currentSlot]],
						game.resolveSpriteIndex(
								scripts[slots[0][currentSlot]], -1, -1),
						-1);
				nextId = scripts[slots[0][currentSlot]].nextScriptId;
				freeSlot(currentSlot);
				if (nextId > -1) {
					activateScriptsFor(nextId);
				}
			}
		}
		return flag;
	}

	public static boolean activateDefault() {
		return activateScriptsFor(-2);
	}

	/**
	 * A positive time holds the current slot for that many ticks before it is freed; -1 leaves it
	 * waiting.
	 */
	public static void setSlotTimer(int time) {
		slots[1][currentSlot] = time;
	}

	public static void activateScript(int id) {
		if (id > -1)
			activateScriptsFor(id);
	}

	public static SpriteFrameData takeScript(int index) {
		// Returns the script in the slot last filled by the chain, or null when the chain queues
		// nothing or the slots are full.
		nextId = scripts[slots[0][index]].nextScriptId;
		freeSlot(index);
		if (nextId > -1 && activateScriptsFor(nextId) && slotCursor < 20) {
			currentSlot = slotCursor;
			return scripts[slots[0][currentSlot]];
		}
		return null;
	}

	public static int getCurrentSlot() {
		return currentSlot;
	}

	private static void freeSlot(int slot) {
		dirty = true;
		slots[0][slot] = -3;
		slots[1][slot] = -3;
	}

	/**
	 * Queues every script with scriptId id, except type -1, into the first free slot. Type -6
	 * scripts are never queued and are followed through their links instead. When the slots are
	 * full, the remaining matches are dropped.
	 */
	private static boolean activateScriptsFor(int id) {
		boolean queued = false;

		l1: for (int i = 0; i < scriptCount; i++) {
			if ((scripts[i].scriptId != id)
					|| (scripts[i].kind == -1))
				continue;
			if (scripts[i].kind != -6) {
				// Each match restarts the search at slot 0, so it takes the lowest free slot. A
				// full table returns false even if earlier matches were queued.
				slotCursor = 0;
				do {
					if (slots[1][slotCursor] != -3)
						continue;
					slots[0][slotCursor] = i;
					slots[1][slotCursor] = -2;
					dirty = true;
					queued = true;

					continue l1;
				} while (++slotCursor != 20);

				System.out.println(new StringBuffer()
						.append("Script Buffer is full,script(id:")
						.append(id).append(") may lose.").toString());
				return false;
			}

			// branch scripts: follow the alternate link when the quest is in state 4
			if (QuestTable.quests[(scripts[i].triggerCode >>> 3)].status == 4) {
				if (scripts[i].altNextScriptId != -1)
					queued |= activateScriptsFor(scripts[i].altNextScriptId);
				continue;
			}

			// Otherwise the primary link is followed recursively, so a chain of -6 scripts is
			// walked until it reaches queueable scripts or a -1 link.
			if (scripts[i].nextScriptId != -1)
				queued |= activateScriptsFor(scripts[i].nextScriptId);
		}

		return queued;
	}
}
