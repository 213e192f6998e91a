import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu as a player uses it from the town (jobs J22 to J27 of jobs.md), pause and resume
 * (J9), the system menu's save and its way back to the title (J22, J10), and at the end the
 * publisher's link from the title (J7), which ends the MIDlet. One game run, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    private static final int L = GameDriver.LEFT_SOFT;
    private static final int R = GameDriver.RIGHT_SOFT;
    private static final int F = GameDriver.FIRE;
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    private static final int LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT;

    @BeforeClass
    public static void town() throws Exception {
        PlaySupport.toTown();
    }

    /** Opens the menu from play and moves right to the page of the screen. */
    private static void openPage(int screen) throws Exception {
        WorldSupport.clearNotices();
        if (GameCanvas.currentScreen != -7) {
            WorldSupport.key(R);
            PlaySupport.waitScreen(-7);
        }
        WorldSupport.key(L);
        PlaySupport.waitScreen(5);
        for (int i = 0; i < 8 && GameCanvas.currentScreen != screen; i++) {
            WorldSupport.key(RIGHT);
        }
        assertEquals(screen, GameCanvas.currentScreen);
    }

    private static void backToGame() throws Exception {
        WorldSupport.clearNotices();
        for (int i = 0; i < 4 && GameCanvas.currentScreen != -7; i++) {
            WorldSupport.key(R);
        }
        PlaySupport.waitScreen(-7);
    }

    /** J22: the left soft key opens the status page; left and right go round the pages; back returns to play. */
    @Test
    public void j22_menuOpensOnTheStatusPageAndTurnsItsPages() throws Exception {
        WorldSupport.key(L);
        PlaySupport.waitScreen(5);
        int[] pages = GameConfig.tabScreenIds.length == 8 ? new int[] {6, 7, 8, 9, 10, 11, 12, 5} : null;
        assertNotNull(pages);
        for (int i = 0; i < pages.length; i++) {
            WorldSupport.key(RIGHT);
            assertEquals(pages[i], GameCanvas.currentScreen);
        }
        WorldSupport.key(LEFT);
        assertEquals(12, GameCanvas.currentScreen);
        WorldSupport.key(RIGHT);
        backToGame();
        assertEquals(41, GameCanvas.gameWorld.gameState);
    }

    /** J23: a healing potion is used from the items page (use / cancel) and heals the player. */
    @Test
    public void j23_itemsPageUsesAPotion() throws Exception {
        PlaySupport.give(0, 3);
        WorldSupport.player().hp = 10;
        openPage(7);
        WorldSupport.key(F);
        WorldSupport.key(F);
        assertEquals(2, PlaySupport.held(0));
        assertEquals(10 + GameConfig.actionTable[0][3], WorldSupport.player().hp);
        backToGame();
    }

    /** J24: a second weapon is equipped on the equipment page. */
    @Test
    public void j24_equipmentPageChangesTheWeapon() throws Exception {
        if (GameState.activeItemIndex < 0) {
            PlaySupport.giveWorn(38); // the weapon that the first stage gives
        }
        PlaySupport.give(27, 1);
        openPage(8);
        WorldSupport.key(F);
        WorldSupport.key(DOWN);
        WorldSupport.key(F);
        assertEquals("Thay \u0111\u1ed5i trang b\u1ecb", PlaySupport.takeNotice());
        assertEquals(27, GameState.items[GameState.activeItemIndex].itemId);
        assertEquals(1, GameState.items[GameState.activeItemIndex].inUse);
        for (int i = 0; i < GameState.items.length; i++) {
            assertEquals(i == GameState.activeItemIndex ? 1 : 0, GameState.items[i].inUse);
        }
        backToGame();
    }

    /** J25: an aptitude point is spent on an open acupoint. */
    @Test
    public void j25_trainingSpendsAnAptitudePoint() throws Exception {
        GameState.trainingPoints = 1;
        int level = GameState.acupointLevels[0];
        openPage(6);
        WorldSupport.key(F);
        assertEquals("Tu luy\u1ec7nTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(level + 1, GameState.acupointLevels[0]);
        assertEquals(0, GameState.trainingPoints);
        WorldSupport.key(F);
        assertEquals("\u0110i\u1ec3m t\u01b0 ch\u1ea5tKh\u00f4ng \u0111\u1ee7", PlaySupport.takeNotice());
        backToGame();
    }

    /** J26: the menu's shop sells potions by quantity and a one-time unlock once. */
    @Test
    public void j26_shopSellsByQuantityAndOneTimeUnlocksOnce() throws Exception {
        GameState.gold = 100000;
        int potions = PlaySupport.held(0);
        openPage(9);
        WorldSupport.key(F); // category 0
        WorldSupport.key(F); // the first item: the quantity step
        WorldSupport.hold(RIGHT, 3); // the amount steps up while the key is held
        int amount = GameCanvas.canvasRef.quantity;
        assertTrue(amount >= 2);
        WorldSupport.key(F);
        assertEquals("MuaTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(potions + amount, PlaySupport.held(0));
        assertEquals(100000 - amount * GameConfig.actionTable[0][2], GameState.gold);
        WorldSupport.key(R); // back to the categories
        WorldSupport.key(DOWN);
        WorldSupport.key(F); // category 1
        while (GameCanvas.canvasRef.itemIds[GameCanvas.scrollList.selected] != 18) {
            WorldSupport.key(DOWN);
        }
        int gold = GameState.gold;
        WorldSupport.key(F);
        WorldSupport.clearNotices();
        assertEquals(1, GameConfig.unlockA);
        assertEquals(2, GameCanvas.moneyScale);
        assertEquals(gold - GameConfig.actionTable[18][2], GameState.gold);
        WorldSupport.key(F);
        assertEquals("\u0110\u00e3 k\u00edch ho\u1ea1t", PlaySupport.takeNotice());
        backToGame();
    }

    /** The menu's tab bars (RenderUtil.drawBar) and list rows (ScrollList) draw inside their own boxes. */
    @Test(timeout = 20000)
    public void j26b_tabBarsAndListRowsDrawInTheirBoxes() throws Exception {
        // A bar image of three 2 px segments in two rows: row 0 red, row 1 blue.
        int[] rgb = new int[6 * 4];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i < 12 ? 0xFFFF0000 : 0xFF0000FF;
        }
        int slot = ImageCache.images.length - 1;
        ImageCache.images[slot] = Image.createRGBImage(rgb, 6, 4, false);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        RenderUtil.drawBar(g, slot, 10, 10, 12, 1, 2);
        ImageCache.images[slot] = null;
        int[] px = new int[12];
        screen.getRGB(px, 0, 12, 10, 10, 12, 1);
        for (int x = 0; x < px.length; x++) {
            assertEquals("bar x " + x, 0x0000FF, px[x] & 0xFFFFFF);
        }

        // A selected row too long for its 60 px cell scrolls inside the cell only.
        ScrollList list = new ScrollList();
        list.init(240, 100, Font.getDefaultFont(), 60, 20, 0, new int[] {60});
        list.addItem(0, new String[] {"A line of text far too long for its cell"});
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        ScrollList.drawItem(g, list.items[0].textSlots[0], 20, 100, 60, 20, 20, true);
        int[] row = new int[240 * 20];
        screen.getRGB(row, 0, 240, 0, 100, 240, 20);
        boolean drawn = false;
        for (int i = 0; i < row.length; i++) {
            boolean ink = (row[i] & 0xFFFFFF) != 0xFFFFFF;
            drawn |= ink;
            assertTrue("ink at x " + i % 240, !ink || i % 240 < 80);
        }
        assertTrue(drawn);
        // A column too narrow for even one letter and "...": the row is still added.
        list.init(240, 100, Font.getDefaultFont(), 1, 20, 0, new int[] {1});
        list.addItem(0, new String[] {"Hello"});
        assertEquals(1, list.count);
    }

    /** J27: a title earned in play is worn from the status page. */
    @Test
    public void j27_anEarnedTitleIsWorn() throws Exception {
        GameState.score = 200000;
        WorldSupport.key(PlaySupport.ZERO);
        assertTrue(PlaySupport.takeNotice().contains(GameStrings.titleNames[9]));
        WorldSupport.clearNotices();
        WorldSupport.key(L);
        PlaySupport.waitScreen(5);
        WorldSupport.key(F);
        PlaySupport.waitScreen(14);
        WorldSupport.key(F);
        assertEquals("Ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c", PlaySupport.takeNotice());
        PlaySupport.keys(DOWN, 9);
        WorldSupport.key(F);
        assertEquals("Thay \u0111\u1ed5i danh hi\u1ec7u", PlaySupport.takeNotice());
        assertEquals(9, GameState.currentTitle);
        WorldSupport.key(R);
        PlaySupport.waitScreen(5);
        backToGame();
    }

    /** J9: hidden by the phone (a call), the game pauses with its music; the left soft key resumes play. */
    @Test
    public void j40_pauseAndResume() throws Exception {
        WorldSupport.clearNotices();
        PlaySupport.waitScreen(-7);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, GameCanvas.musicState);
        final Display display = Display.getDisplay(MidpTestSupport.start(Main.class));
        final Form call = new Form("call");
        display.setCurrent(call);
        MidpTestSupport.waitFor(() -> GameCanvas.canvasRef.paused, 5000);
        assertEquals(2, GameCanvas.musicState); // the music stopped
        int playTime = GameState.playTime;
        Thread.sleep(2500);
        display.setCurrent(GameCanvas.canvasRef);
        PlaySupport.waitScreen(-10);
        WorldSupport.frames(10);
        assertEquals(-10, GameCanvas.currentScreen);
        assertTrue(GameState.playTime <= playTime + 1); // the paused time is not play time
        WorldSupport.key(L);
        PlaySupport.waitScreen(-7);
        assertEquals(41, GameCanvas.gameWorld.gameState);
        assertEquals(1, GameCanvas.musicState);
    }

    /** J22: the system menu's first row saves the game. */
    @Test
    public void j41_systemMenuSavesTheGame() throws Exception {
        openPage(11);
        WorldSupport.key(F);
        PlaySupport.waitScreen(57);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-7);
        assertNotNull(new RecordStorage("MainActor").loadRecord(1));
    }

    /** J6, J8 from the game: the system menu opens the sound settings and the help, and back returns to it. */
    @Test
    public void j41b_systemMenuOpensSettingsAndHelp() throws Exception {
        openPage(11);
        WorldSupport.key(DOWN);
        WorldSupport.key(F);
        PlaySupport.waitScreen(2);
        WorldSupport.key(R);
        PlaySupport.waitScreen(11);
        PlaySupport.keys(DOWN, 2);
        WorldSupport.key(F);
        PlaySupport.waitScreen(1);
        assertTrue(PlaySupport.dialogText().contains("Ph\u00edm 5"));
        WorldSupport.key(R);
        PlaySupport.waitScreen(11);
        backToGame();
    }

    /** J10: the system menu leaves the game for the title after asking; back keeps the game. */
    @Test
    public void j42_systemMenuLeavesForTheTitle() throws Exception {
        openPage(11);
        PlaySupport.keys(DOWN, 3);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-8);
        WorldSupport.key(R);
        PlaySupport.waitScreen(11);
        PlaySupport.keys(DOWN, 3);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-8);
        WorldSupport.key(F);
        PlaySupport.waitScreen(-6);
        assertTrue(!GameCanvas.inGame);
    }

    /** J7: on the publisher's notice, select agrees to the visit: the link goes to the platform and the game ends. */
    @Test
    public void j43_publisherLinkIsAcceptedAndTheGameEnds() throws Exception {
        for (int i = 0; i < 8 && GameCanvas.canvasRef.titleMenuOrder[GameCanvas.canvasRef.titleMenuIndex] != 4; i++) {
            WorldSupport.key(RIGHT);
        }
        WorldSupport.key(F);
        PlaySupport.waitScreen(4);
        assertTrue(PlaySupport.dialogText().contains("Acme Studio"));
        PlaySupport.keyToEnd(F);
    }
}
