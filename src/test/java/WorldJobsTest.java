import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played with the keys from the title: a new game through the first stage to the town
 * (J3), the saves (J5), walking (J11), the townspeople and the service NPCs (J14), the first story
 * quest (J15), and back to the title to continue the save (J4). The tests build on each other and
 * run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
    private static final int F = GameDriver.FIRE;
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;

    private static void key(int code) throws InterruptedException {
        WorldSupport.key(code);
    }

    private static void waitScreen(final int screen) throws InterruptedException {
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == screen, 10000);
        WorldSupport.frames(2);
    }

    private static void clearNotices() throws InterruptedException {
        WorldSupport.clearNotices();
    }

    /** Opens the in-game menu and turns its pages to the system menu (screen 11). */
    private static void openSystemMenu() throws InterruptedException {
        clearNotices();
        key(L);
        waitScreen(5);
        for (int i = 0; i < 10 && GameCanvas.currentScreen != 11; i++) {
            key(GameDriver.RIGHT);
        }
        assertEquals(11, GameCanvas.currentScreen);
    }

    /** Puts the player just below the NPC with the stateParam, facing it. */
    private static int standBelow(int stateParam) throws InterruptedException {
        clearNotices();
        GameLevel l = WorldSupport.level();
        for (int i = 0; i < l.spriteCount; i++) {
            if (l.sprites[i].kind == 3 && l.sprites[i].stateParam == stateParam && l.sprites[i].typeId != 165) {
                Sprite2 p = WorldSupport.player();
                p.x = l.sprites[i].x;
                p.y = l.sprites[i].y + 6;
                p.facing = 0;
                WorldSupport.frames(1);
                return i;
            }
        }
        throw new AssertionError("no NPC " + stateParam);
    }

    private static int dialogueShown() throws Exception {
        Field f = GameScreen.class.getDeclaredField("dialogId");
        f.setAccessible(true);
        return f.getInt(GameCanvas.gameWorld);
    }

    /** Pages a dialogue (state 45) with key 5 until play goes on. */
    private static void pageDialogue() throws InterruptedException {
        for (int i = 0; i < 30 && WorldSupport.state() == 45; i++) {
            key(F);
        }
        WorldSupport.waitState(41);
    }

    /** J3: the story, the first stage with its tutorial question and the starting weapon, its results, then the town. */
    @Test
    public void j03_newGameStoryFirstStageTutorialQuestionResultsThenTheTown() throws Exception {
        GameDriver.toTitle();
        Field music = MidiPlayer.class.getDeclaredField("player");
        music.setAccessible(true);
        Player titleMusic = (Player) music.get(GameCanvas.midiPlayer);
        assertNotNull(titleMusic);
        GameDriver.newGame();
        assertEquals(1, GameScreen.battleMode);
        // The stage's track replaced the title's, whose player is closed.
        assertTrue(music.get(GameCanvas.midiPlayer) != titleMusic);
        assertEquals(Player.CLOSED, titleMusic.getState());
        // The starting weapon (item 38) is worn.
        assertTrue(GameState.activeItemIndex >= 0);
        assertEquals(38, GameState.items[GameState.activeItemIndex].itemId);
        MidpTestSupport.waitFor(() -> WorldSupport.state() == 47, 20000);
        key(F);
        WorldSupport.waitState(41);
        assertEquals(1, GameScreen.battleMode);

        WorldSupport.clearEnemies();
        boolean results = false;
        boolean words = false;
        for (int i = 0; i < 200 && !(GameScreen.battleMode == 0 && WorldSupport.state() == 41); i++) {
            int s = WorldSupport.state();
            results |= s == 50;
            words |= s == 45;
            if (s == 50 || s == 45) {
                key(F);
            } else {
                WorldSupport.frames(3);
            }
        }
        assertTrue("stage results shown", results);
        assertTrue("the hero's words shown", words);
        WorldSupport.waitState(41);
        assertEquals(0, GameScreen.battleMode);
    }

    /** J5: arriving in the town saved the game; the menu's save (screen 57) writes the current state. */
    @Test
    public void j05_theTownSavesOnArrivalAndTheMenuSaves() throws Exception {
        byte[] onArrival = new RecordStorage("MainActor").loadRecord(1);
        assertNotNull(onArrival);

        GameState.gold = 1234;
        openSystemMenu();
        key(F);
        waitScreen(57);
        key(F);
        waitScreen(-7);
        byte[] saved = new RecordStorage("MainActor").loadRecord(1);
        assertFalse(java.util.Arrays.equals(onArrival, saved));
        // The gold is the fourth int of the record.
        GameState.cursor = 12;
        assertEquals(1234, GameState.readInt(saved));
    }

    /** J11: the direction keys walk the hero while held and stop at the town's walls. */
    @Test
    public void j11_directionKeysWalkAndWallsStop() throws Exception {
        clearNotices();
        WorldSupport.waitState(41);
        Sprite2 p = WorldSupport.player();
        p.x = 160;
        p.y = 290;
        int x = p.x;
        WorldSupport.hold(GameDriver.RIGHT, 8);
        assertTrue(p.x > x);
        assertEquals(2, p.state);
        int y = p.y;
        WorldSupport.hold(GameDriver.UP, 6);
        assertTrue(p.y < y);
        WorldSupport.hold(GameDriver.RIGHT, 60);
        // The east wall is one tile wide; the hero's body (16 px) stops at its edge.
        assertEquals(320 - 16 - 8, p.x);
        WorldSupport.frames(3);
        int still = p.x;
        WorldSupport.frames(5);
        assertEquals(still, p.x);
    }

    /** J14: key 5 beside a townsperson starts the dialogue; beside a service NPC it opens the service screen. */
    @Test
    public void j14_talkToTheElderAndOpenEachService() throws Exception {
        standBelow(7);
        key(F);
        WorldSupport.waitState(45);
        assertEquals(0, dialogueShown());
        pageDialogue();

        // stateParam of the NPC -> its screen: mage 18, Cong Ton 21, soldier 26, merchant 22, blacksmith 16,
        // and the weapon on display (stateParam 31, the item for sale) 25.
        int[][] services = { { 0, 18 }, { 1, 21 }, { 2, 26 }, { 3, 22 }, { 4, 16 }, { 31, 25 } };
        for (int[] service : services) {
            standBelow(service[0]);
            key(F);
            waitScreen(service[1]);
            for (int i = 0; i < 5 && GameCanvas.currentScreen != -7; i++) {
                key(R);
            }
            waitScreen(-7);
            clearNotices();
        }
    }

    /** J15: the first stage gave the main quest of area 1; clearing stage 2 finishes it and the elder speaks of it. */
    @Test
    public void j15_theMainQuestIsTakenThenFinishedInStageTwo() throws Exception {
        assertEquals(24, GameState.activeQuests[0]);
        assertFalse(QuestTable.isFinished(24));

        // The west gate of the town leads to stage 2.
        WorldSupport.townToStageTwo();
        WorldSupport.clearEnemies();
        boolean results = false;
        for (int i = 0; i < 200 && !(GameScreen.battleMode == 0 && WorldSupport.state() == 41); i++) {
            int s = WorldSupport.state();
            results |= s == 50;
            if (s == 50 || s == 45) {
                key(F);
            } else {
                WorldSupport.frames(3);
            }
        }
        assertTrue(results);
        WorldSupport.waitState(41);
        assertEquals(0, GameScreen.battleMode);
        assertTrue(QuestTable.isFinished(24));

        standBelow(7);
        key(F);
        WorldSupport.waitState(45);
        assertEquals(1, dialogueShown());
        pageDialogue();
    }

    /** J4: leave for the title, then continue: the town again with the saved state. */
    @Test
    public void j20_leaveForTheTitleAndContinueTheSave() throws Exception {
        byte[] saved = new RecordStorage("MainActor").loadRecord(1);
        GameState.cursor = 12;
        int gold = GameState.readInt(saved);
        GameState.gold = 0;
        openSystemMenu();
        for (int i = 0; i < 3; i++) {
            key(GameDriver.DOWN);
        }
        key(F);
        waitScreen(-8);
        key(F);
        waitScreen(-6);

        // With a save the title offers "continue" first.
        assertEquals(1, GameCanvas.canvasRef.titleMenuOrder[GameCanvas.canvasRef.titleMenuIndex]);
        key(F);
        MidpTestSupport.waitFor(() -> GameCanvas.currentScreen == -7, 15000);
        WorldSupport.waitState(41);
        assertEquals(0, GameScreen.battleMode);
        assertEquals(gold, GameState.gold);
        // Loading did not save again.
        assertArrayEquals(saved, new RecordStorage("MainActor").loadRecord(1));
    }
}
