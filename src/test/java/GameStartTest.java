import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void passesLogosAndSoundQuestionToTheTitleAndANewGameReachesTheTown() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
        // Answer the first prompts (the tutorial question) until play runs in the town, level 0.
        for (int i = 0; i < 60 && GameCanvas.gameWorld.gameState != 41; i++) {
            MidpTestSupport.press(GameDriver.FIRE);
            Thread.sleep(200);
        }
        assertEquals(41, GameCanvas.gameWorld.gameState);
        assertEquals(0, GameScreen.battleMode);
    }
}
