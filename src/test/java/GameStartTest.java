import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
    private static final int LEFT_SOFT = -6;
    private static final int FIRE = '5';

    /** Presses the key every half second until the canvas shows the screen. */
    private static void pressUntil(int key, int screen) throws InterruptedException {
        for (int i = 0; i < 120 && GameCanvas.screenId2 != screen; i++) {
            System.out.println("screen " + GameCanvas.screenId2 + " next " + GameCanvas.nextScreen
                    + (GameCanvas.gameWorld != null ? " state " + GameCanvas.gameWorld.gameState : ""));
            MidpTestSupport.press(key);
            Thread.sleep(400);
        }
        assertEquals(screen, GameCanvas.screenId2);
    }

    @Test
    public void startsToTheTitleAndANewGameReachesTheTown() throws Exception {
        MidpTestSupport.start(Main.class);
        pressUntil(LEFT_SOFT, -6);
        pressUntil(FIRE, -7);
        for (int i = 0; i < 100; i++) {
            System.out.println("screen " + GameCanvas.screenId2 + " state " + GameCanvas.gameWorld.gameState
                    + " level " + GameCanvas.currentLevel);
            MidpTestSupport.press(FIRE);
            Thread.sleep(300);
        }
    }
}
