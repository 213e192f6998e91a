import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.SmsBillingStandIn;

/**
 * Fighting with the keys (one game run, the tests in name order): strikes, chained strikes, kill
 * rewards and the level-up in the first stage (J12), the skill keys 7 and 9 (J13), then in stage 3
 * the level cap (J29), death with the revive prompt whose SMS the billing stand-in leaves unpaid
 * (J32), and the game-over choices (J31).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightJobsTest {
    private static final int F = GameDriver.FIRE;
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;

    private static SmsBillingStandIn billing;

    @BeforeClass
    public static void firstStage() throws Exception {
        billing = SmsBillingStandIn.start(0);
        System.setProperty("sms.gateway.url", billing.url());
        GameDriver.toTitle();
        GameDriver.newGame();
        MidpTestSupport.waitFor(() -> WorldSupport.state() == 47, 20000);
        WorldSupport.key(F);
        WorldSupport.waitState(41);
    }

    @AfterClass
    public static void stopBilling() {
        billing.stop();
    }

    private static Sprite2 enemy(int index) {
        return WorldSupport.level().sprites[index];
    }

    /** Waits until the hero stands again after a strike or skill. */
    private static void waitStanding() throws InterruptedException {
        try {
            MidpTestSupport.waitFor(() -> WorldSupport.player().state == 2, 5000);
        } catch (AssertionError e) {
            Sprite2 p = WorldSupport.player();
            throw new AssertionError("hero state " + p.state + " action " + p.actionId + " gs " + WorldSupport.state() + " paused2 " + GameScreen.worldFrozen);
        }
    }

    /** J12: key 5 strikes, a press while a strike lands chains the next one, a kill pays experience, enough of it levels up. */
    @Test
    public void a12_strikesChainKillsPayAndTheHeroLevelsUp() throws Exception {
        int e = WorldSupport.liveEnemy();
        enemy(e).hp = 500;
        enemy(e).maxHp = 500;
        boolean chained = false;
        for (int i = 0; i < 6 && !chained; i++) {
            WorldSupport.standBeside(e);
            WorldSupport.key(F);
            assertEquals(4, WorldSupport.player().state);
            MidpTestSupport.waitFor(() -> GameScreen.chainReady > 0 || WorldSupport.player().state != 4, 3000);
            if (GameScreen.chainReady > 0) {
                MidpTestSupport.press(F);
                WorldSupport.frames(2);
                chained = GameScreen.comboStep == 2;
            }
            waitStanding();
        }
        assertTrue("a second strike chained", chained);
        assertTrue(enemy(e).hp < 500);

        // A kill: its experience and the kill count.
        int exp = GameState.experience[0];
        int kills = GameCanvas.gameWorld.killCount;
        int worth = enemy(e).exp;
        WorldSupport.knockDown(e);
        MidpTestSupport.waitFor(() -> enemy(e).state == 0, 5000);
        assertEquals(exp + worth, GameState.experience[0]);
        assertEquals(kills + 1, GameCanvas.gameWorld.killCount);

        // The experience pool one short of the next level: the next kill levels up.
        byte level = GameState.levels[0];
        byte points = GameState.trainingPoints;
        GameState.experience[0] = GameState.getLevelUpExp() - 1;
        int next = WorldSupport.liveEnemy();
        WorldSupport.player().hp = 1;
        WorldSupport.knockDown(next);
        assertEquals(level + 1, GameState.levels[0]);
        assertEquals(points + 1, GameState.trainingPoints);
        assertEquals(GameState.maxHp[0], WorldSupport.player().hp);

        // A new level drops every hit-streak number, side by side ones too, and keeps the messages.
        FloatTextPanel panel = new FloatTextPanel();
        panel.addNumber(1);
        panel.addNumber(2);
        panel.addText("x");
        panel.removeSlotEntries();
        assertEquals(1, panel.items.size());
    }

    /** J13: key 7 is the special skill, key 9 the Vo song of the worn weapon; in the first stage both are free. */
    @Test
    public void b13_skillKeysSevenAndNine() throws Exception {
        waitStanding();
        int mana = GameState.mana[0];
        WorldSupport.key('7');
        assertEquals(7, WorldSupport.player().state);
        waitStanding();
        assertEquals(mana, GameState.mana[0]);

        // The Vo song "9" inlaid in the worn weapon's first socket, level 1.
        ActionEntry weapon = GameState.items[GameState.activeItemIndex];
        weapon.sockets[0] = 9;
        weapon.enchantLevels[9] = 1;
        WorldSupport.key('9');
        assertEquals(8, WorldSupport.player().state);
        assertTrue("the world waits while the Vo song plays", GameScreen.worldFrozen);
        waitStanding();
        assertFalse(GameScreen.worldFrozen);
        assertEquals(mana, GameState.mana[0]);
    }

    /** States seen on the last arrival in stage 3, in order, each once per run of frames. */
    private static final java.util.List<Integer> arrival = new java.util.ArrayList<>();
    private static int cameraBeforeScene;
    private static int cameraInScene;
    private static boolean skippedWithOneKey;

    /** On to stage 3 (battle mode 3): the first stage's end (its last words skipped), the town, stage 2 and its east gate. */
    @Test
    public void c00_onToStageThree() throws Exception {
        WorldSupport.clearEnemies();
        for (int i = 0; i < 200 && !(GameScreen.battleMode == 0 && WorldSupport.state() == 41); i++) {
            if (WorldSupport.state() == 50) {
                WorldSupport.key(F);
            } else if (WorldSupport.state() == 45) {
                // J40: the left soft key skips the rest of a dialogue.
                WorldSupport.key(L);
                skippedWithOneKey = WorldSupport.state() != 45;
            } else {
                WorldSupport.frames(3);
            }
        }
        WorldSupport.waitState(41);
        townToStageThree();
    }

    /** From play in the town: the west gate to stage 2, then its east gate to stage 3 and its arrival scene. */
    private static void townToStageThree() throws Exception {
        WorldSupport.clearNotices();
        WorldSupport.townToStageTwo();
        WorldSupport.clearNotices();
        Sprite2 p = WorldSupport.player();
        p.x = 580;
        p.y = 220;
        WorldSupport.hold(GameDriver.RIGHT, 20);
        MidpTestSupport.waitFor(() -> GameScreen.battleMode == 3, 10000);
        // Leaving stage 2 earns the first title: its notice waits for a key. Then the arrival scene,
        // whose narration waits for key 5.
        arrival.clear();
        cameraBeforeScene = -1;
        cameraInScene = -1;
        for (int i = 0; i < 600 && !(WorldSupport.state() == 41 && arrival.contains(47)); i++) {
            int s = WorldSupport.state();
            if (arrival.isEmpty() || arrival.get(arrival.size() - 1) != s) {
                arrival.add(s);
            }
            if (s == 46 && cameraBeforeScene < 0) {
                cameraBeforeScene = WorldSupport.level().camera.currentX;
            }
            if (s == 54) {
                cameraInScene = Math.max(cameraInScene, WorldSupport.level().camera.currentX);
            }
            if (Notifier.isShowing()) {
                WorldSupport.clearNotices();
            } else if (s == 47) {
                WorldSupport.key(F);
            } else {
                WorldSupport.frames(1);
            }
        }
        WorldSupport.waitState(41);
        arrival.add(41);
    }

    /** J40: a dialogue skipped with one key; stage 3's arrival scene: camera pan, narration, then play. */
    @Test
    public void c40_sceneCameraPanNarrationAndSkip() throws Exception {
        assertTrue("the first stage's last words skipped with one key", skippedWithOneKey);
        int scene = arrival.indexOf(46);
        assertTrue(arrival.toString(), scene >= 0);
        assertTrue(arrival.toString(), arrival.indexOf(54) > scene);
        assertTrue(arrival.toString(), arrival.indexOf(47) > arrival.indexOf(54));
        assertEquals(41, (int) arrival.get(arrival.size() - 1));
        // The camera went toward the chief (x 460), far right of the arrival point.
        assertTrue(cameraInScene > cameraBeforeScene);
        java.lang.reflect.Field text = GameScreen.class.getDeclaredField("pendingText");
        text.setAccessible(true);
        assertEquals(GameStrings.dialogLines[75], text.get(GameCanvas.gameWorld));
    }

    /** J13 outside the first stages: key 7 costs energy. */
    @Test
    public void c13_theSkillCostsEnergyInStageThree() throws Exception {
        WorldSupport.clearNotices();
        GameState.mana[0] = GameState.maxMana[0];
        int cost = GameState.maxMana[0] * 10 / 100 + GameState.levels[0];
        WorldSupport.key('7');
        assertEquals(7, WorldSupport.player().state);
        assertEquals(GameState.maxMana[0] - cost, GameState.mana[0]);
        waitStanding();
    }

    /** J29: at level 30 a level-up asks to lift the cap; with 50000 silver the select key pays for it. */
    @Test
    public void d29_theLevelCapIsLiftedForFiftyThousand() throws Exception {
        GameState.levels[0] = 30;
        GameState.experience[0] = GameState.getLevelUpExp() - 1;
        GameState.gold = 60000;
        WorldSupport.knockDown(WorldSupport.liveEnemyInTheField());
        WorldSupport.waitState(59);
        assertEquals(30, GameState.levels[0]);
        WorldSupport.key(F);
        WorldSupport.waitState(41);
        assertEquals(1, GameConfig.levelCapUnlocked);
        assertEquals(10000, GameState.gold);
        WorldSupport.clearNotices();

        GameState.experience[0] = GameState.getLevelUpExp() - 1;
        WorldSupport.knockDown(WorldSupport.liveEnemyInTheField());
        assertEquals(31, GameState.levels[0]);
    }

    /** Lets the nearest enemy strike the hero, who has one life point left, until the revive prompt shows. */
    private static void dieBesideAnEnemy() throws Exception {
        WorldSupport.clearNotices();
        for (int i = 0; i < 20 && WorldSupport.state() != 60; i++) {
            if (WorldSupport.player().hp > 1) {
                WorldSupport.player().hp = 1;
            }
            if (WorldSupport.player().state == 2) {
                WorldSupport.standBeside(WorldSupport.liveEnemyInTheField());
                WorldSupport.player().facing = 1;
            }
            WorldSupport.frames(20);
        }
        WorldSupport.waitState(60);
        assertEquals(0, WorldSupport.player().hp);
    }

    /** J32: the revive prompt hands the select key to the SMS screen; unpaid, the hero is not revived. */
    @Test
    public void e32_theReviveSmsLeftUnpaidDoesNotRevive() throws Exception {
        dieBesideAnEnemy();
        Display display = Display.getDisplay(MidpTestSupport.start(Main.class));
        int sent = billing.received().size();
        MidpTestSupport.press(F);
        MidpTestSupport.waitFor(() -> display.getCurrent() == GameCanvas.forumClient, 10000);
        assertEquals(2, GameCanvas.requestType);
        MidpTestSupport.press(L);
        MidpTestSupport.waitFor(() -> GameCanvas2.getState(GameCanvas.forumClient) == 3, 10000);
        assertEquals(sent + 1, billing.received().size());
        assertFalse(GameCanvas.forumClient.isSuccess(2));
        MidpTestSupport.press(R);
        MidpTestSupport.waitFor(() -> display.getCurrent() == GameCanvas.canvasRef, 10000);
        for (int i = 0; i < 10 && GameCanvas.currentScreen != -7; i++) {
            WorldSupport.key(L);
        }
        assertEquals(-7, GameCanvas.currentScreen);
        assertSame(GameCanvas.canvasRef, display.getCurrent());
        assertFalse(GameScreen.reviving);
        assertEquals(60, WorldSupport.state());
        assertEquals(0, WorldSupport.player().hp);
    }

    /** J31: back from the revive prompt fades to the game-over choices; retry starts again from the town, the other choice leaves for the title. */
    @Test
    public void f31_gameOverChoicesRetryAndMainMenu() throws Exception {
        WorldSupport.key(R);
        WorldSupport.waitState(44);
        while (GameCanvas.gameWorld.choiceCursor != 0) {
            WorldSupport.key(GameDriver.UP);
        }
        WorldSupport.key(F);
        WorldSupport.waitState(41);
        assertEquals(0, GameScreen.battleMode);
        assertEquals(GameState.maxHp[0], WorldSupport.player().hp);

        // Once more in stage 3, then the second choice.
        townToStageThree();
        dieBesideAnEnemy();
        WorldSupport.key(R);
        WorldSupport.waitState(44);
        while (GameCanvas.gameWorld.choiceCursor != 1) {
            WorldSupport.key(GameDriver.DOWN);
        }
        WorldSupport.key(F);
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == -6, 10000);
    }
}
