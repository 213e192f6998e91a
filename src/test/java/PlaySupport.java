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

    /** Waits until the canvas has run n more frames (keys are handled at the start of a frame). */
    public static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            final int seen = GameCanvas.frameCount;
            MidpTestSupport.waitFor(() -> GameCanvas.frameCount != seen, 5000);
        }
    }

    /** Presses and releases a key and waits for the frames that handle the press and the switch it asks for. */
    public static void key(int code) throws InterruptedException {
        frames(1);
        MidpTestSupport.press(code);
        frames(3);
    }

    public static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Holds a key down until the condition holds (at most the time given), then lets it go. */
    public static void holdUntil(int code, MidpTestSupport.Condition until, long millis) throws InterruptedException {
        MidpTestSupport.display().keyPressed(code);
        try {
            MidpTestSupport.waitFor(until, millis);
        } finally {
            MidpTestSupport.display().keyReleased(code);
            frames(2);
        }
    }

    public static void waitScreen(final int screen) throws InterruptedException {
        MidpTestSupport.waitFor(() -> GameCanvas.screenId2 == screen, 10000);
        frames(2);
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
        key(ZERO);
        return text;
    }

    /** Dismisses every notice on screen. */
    public static void clearNotices() throws Exception {
        for (int i = 0; i < 20 && Notifier.isShowing(); i++) {
            key(ZERO);
        }
    }

    /**
     * From the start of the MIDlet: the title, a new game, and a walk to the right out of the first
     * area into the town (level 0), up to play there with no notice on screen.
     */
    public static void toTown() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        // A direction is taken only once the hero stands; a press that came too early is pressed again.
        for (int i = 0; i < 6 && GameScreen.battleMode != 0; i++) {
            frames(10);
            try {
                holdUntil(GameDriver.RIGHT, () -> GameScreen.battleMode == 0, 6000);
            } catch (AssertionError notYet) {
                // pressed again
            }
        }
        GameDriver.waitForState(41, 30000);
        frames(5);
        clearNotices();
        assertEquals(0, GameScreen.battleMode);
    }

    /** The text last set on the canvas's dialog box (the text panel of most screens). */
    public static String dialogText() throws Exception {
        Field f = DialogBox.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(GameCanvas.dialog);
    }

    /** The player's sprite in the world. */
    public static Sprite2 player() {
        return GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex];
    }

    /** Gives the player count of the item (through the game's own inventory rule). */
    public static void give(int itemId, int count) {
        GameState.addItem(new ActionEntry((byte) itemId, count));
    }

    /** Gives the player a weapon and wears it, as the first stage does with its weapon. */
    public static void giveWorn(int itemId) {
        ActionEntry weapon = new ActionEntry((byte) itemId, 1);
        weapon.effect = 1;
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
