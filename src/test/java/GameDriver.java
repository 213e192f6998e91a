import static org.junit.Assert.assertEquals;

/**
 * Drives the game MIDlet (Main) in the headless emulator with its own keys: the raw key codes that
 * GameCanvas.keyPressed hands to KeyMapper.
 */
public final class GameDriver {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = '5';
    public static final int UP = '2';
    public static final int LEFT = '4';
    public static final int RIGHT = '6';
    public static final int DOWN = '8';

    private GameDriver() {}

    public static void start() throws InterruptedException {
        MidpTestSupport.start(Main.class);
    }

    /** Presses the key every 300 ms until the canvas shows the screen; fails after 30 s. */
    public static void pressUntil(int key, int screen) throws InterruptedException {
        for (int i = 0; i < 100 && GameCanvas.currentScreen != screen; i++) {
            MidpTestSupport.press(key);
            Thread.sleep(240);
        }
        assertEquals(screen, GameCanvas.currentScreen);
    }

    /** Waits until the world shows the game state (GameScreen.gameState); fails after the time. */
    public static void waitForState(final int state, long millis) throws InterruptedException {
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == -7 && GameCanvas.gameWorld.gameState == state, millis);
    }

    /** From the start: logos, the sound question (left soft key: on) and the loading, up to the title menu. */
    public static void toTitle() throws InterruptedException {
        start();
        pressUntil(LEFT_SOFT, -6);
    }

    /** From the title: a new game, its story paged through, up to play in the first area. */
    public static void newGame() throws InterruptedException {
        pressUntil(FIRE, -7);
        MidpTestSupport.waitFor(() -> GameCanvas.gameWorld.gameState != 40, 30000);
    }
}
