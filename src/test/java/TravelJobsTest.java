import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.SmsBillingStandIn;

/**
 * Leaving an area for the world map (J28), the map view of a stage (J30) and the stage-14 exit,
 * which asks for the full version (J36), as a player walks them. The SMS billing stand-in of
 * stubs/ answers unpaid, so stage 14 stays closed. One game run, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelJobsTest {
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;
    private static final int F = GameDriver.FIRE;
    private static final int POUND = '#';

    private static SmsBillingStandIn billing;

    @BeforeClass
    public static void town() throws Exception {
        billing = SmsBillingStandIn.start(0);
        System.setProperty("sms.gateway.url", billing.url());
        PlaySupport.toTown();
    }

    @AfterClass
    public static void stopBilling() {
        billing.stop();
    }

    /** Walks from (x, y) with the key held until the stage given is loaded and played. */
    private static void walkTo(int x, int y, int key, final int stage) throws Exception {
        WorldSupport.clearNotices();
        Sprite2 p = WorldSupport.player();
        p.x = x;
        p.y = y;
        WorldSupport.frames(2);
        PlaySupport.holdUntil(key, () -> GameScreen.battleMode == stage, 10000);
        MidpTestSupport.waitFor(() -> GameCanvas.gameWorld.gameState != 40, 20000);
        PlaySupport.playOn();
        assertEquals(41, GameCanvas.gameWorld.gameState);
    }

    /** Walks into the town's south gate: the prompt to leave, then the world map. */
    private static void toWorldMap() throws Exception {
        WorldSupport.clearNotices();
        Sprite2 p = WorldSupport.player();
        p.x = 160;
        p.y = 360;
        WorldSupport.frames(2);
        PlaySupport.holdUntil(GameDriver.DOWN, () -> GameCanvas.currentScreen == 58, 10000);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-13);
    }

    /** J28: the south gate asks to leave, the map shows the open areas; back on the map returns to town. */
    @Test
    public void j28a_leavingTheTownOpensTheWorldMap() throws Exception {
        toWorldMap();
        assertEquals(1, GameCanvas.canvasRef.mapMode);
        int cell = GameCanvas.currentLevel;
        WorldSupport.key(GameDriver.RIGHT);
        assertTrue(GameCanvas.currentLevel != cell);
        assertTrue(GameState.areas[GameCanvas.currentLevel][1] != -1); // only open areas are picked
        WorldSupport.key(R);
        PlaySupport.waitScreen(-7);
        GameDriver.waitForState(41, 20000);
        assertEquals(0, GameScreen.battleMode);
    }

    /** J28 and J36: the map does not go to stage 14's area without the full version. */
    @Test
    public void j28b_theMapKeepsStageFourteenClosedWithoutTheFullVersion() throws Exception {
        GameState.areas[2][1] = 2; // the area of stage 14 opened, as its story script does
        toWorldMap();
        for (int i = 0; i < 9 && GameConfig.positions[GameCanvas.currentLevel][3] != 14; i++) {
            WorldSupport.key(GameDriver.RIGHT);
        }
        WorldSupport.key(F); // its difficulty list
        WorldSupport.key(F);
        assertEquals("H\u00e3y k\u00edch ho\u1ea1t b\u1ea3n ch\u00ednh", PlaySupport.takeNotice());
        assertEquals(-13, GameCanvas.currentScreen);
        assertEquals(0, GameConfig.unlockD);
        WorldSupport.key(R);
        WorldSupport.key(R);
        PlaySupport.waitScreen(-7);
        GameDriver.waitForState(41, 20000);
        assertEquals(0, GameScreen.battleMode);
    }

    /** J28: the map travels to the first area at the difficulty chosen. */
    @Test
    public void j28c_theMapTravelsToAnArea() throws Exception {
        toWorldMap();
        for (int i = 0; i < 9 && GameConfig.positions[GameCanvas.currentLevel][3] != 1; i++) {
            WorldSupport.key(GameDriver.RIGHT);
        }
        WorldSupport.key(F);
        assertEquals(2, GameCanvas.canvasRef.mapMode);
        WorldSupport.key(GameDriver.DOWN);
        assertEquals(1, GameState.areas[GameCanvas.currentLevel][0]);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-7);
        MidpTestSupport.waitFor(() -> GameScreen.battleMode == 1 && GameCanvas.gameWorld.gameState != 40, 20000);
        assertEquals(1, GameCanvas.stageDifficulty);
    }

    /** J30: in a stage past the second, key # shows the map of the stage; # again returns to play. */
    @Test
    public void j30_mapViewOfTheStage() throws Exception {
        WorldSupport.firstStageToTown();
        walkTo(40, 200, GameDriver.LEFT, 2);
        walkTo(596, 230, GameDriver.RIGHT, 3);
        WorldSupport.key(POUND);
        PlaySupport.waitScreen(56);
        WorldSupport.key(GameDriver.DOWN);
        WorldSupport.key(POUND);
        PlaySupport.waitScreen(-7);
        assertEquals(41, GameCanvas.gameWorld.gameState);
    }

    /**
     * J36: the exit to stage 14 shows the activation charge point; the SMS is sent and answered
     * unpaid, so the player stays in stage 3, pushed back from the exit.
     */
    @Test
    public void j36_stageFourteenExitAsksForActivationAndStaysClosedUnpaid() throws Exception {
        int sent = billing.received().size();
        Sprite2 p = WorldSupport.player();
        p.x = 560;
        p.y = 160;
        MidpTestSupport.display().keyPressed(GameDriver.RIGHT);
        try {
            PlaySupport.waitBilling(0);
        } finally {
            MidpTestSupport.display().keyReleased(GameDriver.RIGHT);
        }
        MidpTestSupport.press(L); // "Gửi": send
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(GameCanvas.forumClient) == 3, 10000);
        assertEquals(sent + 1, billing.received().size());
        int y = p.y;
        PlaySupport.leaveBilling(-7);
        assertEquals(0, GameConfig.unlockD);
        assertEquals(3, GameScreen.battleMode);
        assertEquals(y + 40, WorldSupport.player().y);
        WorldSupport.frames(20);
        assertEquals(3, GameScreen.battleMode);
        assertEquals(41, GameCanvas.gameWorld.gameState);
    }
}
