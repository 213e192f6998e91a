import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Helpers on top of GameDriver for the tests that play the game: keys that wait for the frame that
 * handles them, held keys, the way from a new game to the town, and the notice on screen.
 */
public final class PlaySupport {
    public static final int ZERO = '0';

    private PlaySupport() {}

    /** Presses a key that ends the MIDlet (no release: the display is gone) and waits for the game loop to stop. */
    public static void keyToEnd(int code) throws InterruptedException {
        WorldSupport.frames(1);
        MidpTestSupport.display().keyPressed(code);
        MidpTestSupport.waitFor(() -> !GameCanvas.canvasRef.running, 5000);
    }

    public static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            WorldSupport.key(code);
        }
    }

    /** Holds a key down until the condition holds (at most the time given), then lets it go. */
    public static void holdUntil(int code, MidpTestSupport.Condition until, long millis) throws InterruptedException {
        MidpTestSupport.display().keyPressed(code);
        try {
            MidpTestSupport.waitFor(until, millis);
        } finally {
            MidpTestSupport.display().keyReleased(code);
            WorldSupport.frames(2);
        }
    }

    public static void waitScreen(final int screen) throws InterruptedException {
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == screen, 10000);
        WorldSupport.frames(2);
    }

    /** The notice on screen, or null. */
    public static String notice() throws Exception {
        Field f = Notifier.class.getDeclaredField("notices");
        f.setAccessible(true);
        Vector notices = (Vector) f.get(null);
        return notices.isEmpty() ? null : (String) notices.elementAt(0);
    }

    /** Reads the notice on screen (failing when there is none) and dismisses it with a key. */
    public static String takeNotice() throws Exception {
        MidpTestSupport.waitFor(Notifier::isShowing, 5000);
        String text = notice();
        WorldSupport.key(ZERO);
        return text;
    }

    /**
     * From the start of the MIDlet: the title, a new game and its first stage (WorldSupport), up to
     * play in the town (level 0) with no notice on screen.
     */
    public static void toTown() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        WorldSupport.firstStageToTown();
        WorldSupport.frames(5);
        WorldSupport.clearNotices();
        assertEquals(0, GameScreen.battleMode);
    }

    /** Answers the scenes a stage opens with (dialogue, narration, results) with 5 until play runs. */
    public static void playOn() throws Exception {
        for (int i = 0; i < 300 && !(GameCanvas.currentScreen == -7 && GameCanvas.gameWorld.gameState == 41); i++) {
            int state = GameCanvas.gameWorld.gameState;
            if (GameCanvas.currentScreen == -7 && (state == 45 || state == 47 || state == 50)) {
                WorldSupport.key(GameDriver.FIRE);
            } else {
                WorldSupport.frames(3);
            }
        }
        WorldSupport.frames(5);
        WorldSupport.clearNotices();
    }

    /** The text last set on the canvas's dialog box (the text panel of most screens). */
    public static String dialogText() throws Exception {
        Field f = DialogBox.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(GameCanvas.dialog);
    }

    /** Waits until the charge-point canvas (GameCanvas2) shows the charge point's screen. */
    public static void waitBilling(final int point) throws InterruptedException {
        MidpTestSupport.waitFor(() -> MidpTestSupport.display().getCurrent() == GameCanvas.forumClient
                && GameCanvas2.getState(GameCanvas.forumClient) == 4 && GameCanvas2.getSelected(GameCanvas.forumClient) == point, 10000);
    }

    /**
     * Leaves the charge-point canvas with its right soft key ("Hủy" / back). The game comes back on
     * the screen given, or on its paused screen (-10), which the left soft key leaves for it.
     */
    public static void leaveBilling(final int backTo) throws InterruptedException {
        MidpTestSupport.press(GameDriver.RIGHT_SOFT);
        MidpTestSupport.waitFor(() -> MidpTestSupport.display().getCurrent() instanceof GameCanvas
                && GameCanvas.nextScreen == GameCanvas.currentScreen && (GameCanvas.currentScreen == -10 || GameCanvas.currentScreen == backTo), 10000);
        if (GameCanvas.currentScreen == -10) {
            WorldSupport.key(GameDriver.LEFT_SOFT);
        }
        waitScreen(backTo);
    }

    /** Gives the player count of the item (through the game's own inventory rule). */
    public static void give(int itemId, int count) {
        GameState.addItem(new ActionEntry((byte) itemId, count));
    }

    /** Gives the player a weapon and wears it, as the first stage does with its weapon. */
    public static void giveWorn(int itemId) {
        ActionEntry weapon = new ActionEntry((byte) itemId, 1);
        weapon.inUse = 1;
        GameState.addItem(weapon);
    }

    /** How many of the item the player holds. */
    public static int held(int itemId) {
        int n = 0;
        for (int i = 0; GameState.items != null && i < GameState.items.length; i++) {
            if (GameState.items[i].itemId == itemId) {
                n += GameState.items[i].count;
            }
        }
        return n;
    }
}
