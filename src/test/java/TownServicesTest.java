import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's services as a player uses them once an NPC's screen is open (jobs J16 to J21 of
 * jobs.md; talking to the NPC, J14, is not tested here: each test opens the NPC's screen as the
 * talk does). One game run, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownServicesTest {
    private static final int R = GameDriver.RIGHT_SOFT;
    private static final int F = GameDriver.FIRE;
    private static final int DOWN = GameDriver.DOWN;
    private static final int RIGHT = GameDriver.RIGHT;

    @BeforeClass
    public static void town() throws Exception {
        PlaySupport.toTown();
    }

    /** Opens the NPC's screen from play, as talking to the NPC does. */
    private static void openNpc(int screen) throws Exception {
        leave();
        GameCanvas.nextScreen = screen;
        PlaySupport.waitScreen(screen);
    }

    private static void leave() throws Exception {
        WorldSupport.clearNotices();
        for (int i = 0; i < 4 && GameCanvas.currentScreen != -7; i++) {
            WorldSupport.key(R);
        }
        PlaySupport.waitScreen(-7);
    }

    /** J16: the soldier's offer is read and taken; once its goal is met he pays the reward and offers new ones. */
    @Test
    public void j16_soldierGivesASideQuestAndPaysItsReward() throws Exception {
        openNpc(26);
        int quest = GameState.questOffers[0];
        assertTrue(quest >= 0);
        WorldSupport.key(F);
        assertEquals(GameStrings.questDescriptions[quest], PlaySupport.dialogText());
        WorldSupport.key(F);
        PlaySupport.waitScreen(-7);
        assertEquals(quest, GameState.activeQuests[1]);
        assertEquals(2, QuestTable.quests[quest + 1].status);
        openNpc(26);
        WorldSupport.key(F);
        assertEquals("\u0110\u00e3 nh\u1eadn nhi\u1ec7m v\u1ee5", PlaySupport.takeNotice());
        leave();

        QuestTable.quests[quest + 1].status = 3; // the kill goal is met
        int gold = GameState.gold;
        openNpc(26);
        assertEquals("V\u1ea5t v\u1ea9 qu\u00e1, \u0111\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng c\u1ee7a ng\u01b0\u1eddi", PlaySupport.dialogText());
        WorldSupport.key(F);
        PlaySupport.waitScreen(-7);
        assertEquals(gold + QuestTable.quests[quest + 1].gold, GameState.gold);
        assertEquals(-1, GameState.activeQuests[1]);
        for (int i = 0; i < GameState.questOffers.length; i++) {
            assertTrue(GameState.questOffers[i] >= 0);
        }
    }

    /** J17: the merchant sells potions by quantity and buys them back for a tenth of the price. */
    @Test
    public void j17_merchantBuysAndSells() throws Exception {
        GameState.gold = 10000;
        int potions = PlaySupport.held(0);
        openNpc(22);
        WorldSupport.key(F);
        PlaySupport.waitScreen(23);
        WorldSupport.key(F); // category 0
        WorldSupport.key(F); // the first item: the quantity step
        WorldSupport.hold(RIGHT, 3); // the amount steps up while the key is held
        int amount = GameCanvas.canvasRef.quantity;
        assertTrue(amount >= 2);
        WorldSupport.key(F);
        assertEquals("MuaTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(potions + amount, PlaySupport.held(0));
        assertEquals(10000 - amount * GameConfig.actionTable[0][2], GameState.gold);

        WorldSupport.key(R);
        WorldSupport.key(R);
        PlaySupport.waitScreen(22);
        WorldSupport.key(DOWN);
        WorldSupport.key(F);
        PlaySupport.waitScreen(24);
        for (int i = 0; i < 10 && GameState.items[GameCanvas.canvasRef.itemIds[GameCanvas.scrollList.selected]].itemId != 0; i++) {
            WorldSupport.key(DOWN);
        }
        int gold = GameState.gold;
        WorldSupport.key(F); // the quantity step
        WorldSupport.key(F); // sell one
        assertEquals(GameStrings.itemNames[40] + "+" + GameConfig.actionTable[0][2] / 10, PlaySupport.takeNotice());
        assertEquals(gold + GameConfig.actionTable[0][2] / 10, GameState.gold);
        assertEquals(potions + amount - 1, PlaySupport.held(0));
        leave();
    }

    /** J18: the weapon on display is bought. */
    @Test
    public void j18_weaponOnDisplayIsBought() throws Exception {
        GameState.gold = 10000;
        GameCanvas.canvasRef.displayItemId = 31; // the item on display, as the talk sets it
        openNpc(25);
        WorldSupport.key(F);
        assertEquals("MuaTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(1, PlaySupport.held(31));
        assertEquals(10000 - GameConfig.actionTable[31][6], GameState.gold);
        PlaySupport.waitScreen(-7);
    }

    /**
     * J19: the blacksmith's smithy is upgraded until it may forge the weapon, then he forges it and
     * punches a socket.
     */
    @Test
    public void j19_blacksmithUpgradesForgesAndPunches() throws Exception {
        GameState.gold = 100000;
        ActionEntry weapon = GameState.items[GameState.activeItemIndex];
        openNpc(16);
        WorldSupport.key(F);
        PlaySupport.waitScreen(17);
        if (weapon.attack >= GameState.tierCaps[GameState.progress - 1]) {
            // The weapon is past what this smithy can forge: he asks for the upgrade.
            assertEquals("H\u00e3y n\u00e2ng c\u1ea5p ti\u1ec7m r\u00e8n \u0111\u1ec3 c\u00f3 th\u1ec3 ti\u1ebfp t\u1ee5c r\u00e8n v\u0169 kh\u00ed",
                    PlaySupport.dialogText());
        }
        WorldSupport.key(R);
        PlaySupport.waitScreen(16);
        PlaySupport.keys(DOWN, 2);
        WorldSupport.key(F);
        while (weapon.attack >= GameState.tierCaps[GameState.progress - 1]) {
            int progress = GameState.progress;
            int gold = GameState.gold;
            WorldSupport.key(F);
            assertEquals("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
            assertEquals(progress + 1, GameState.progress);
            assertEquals(gold - (progress * 10 - 8) * 625, GameState.gold);
        }
        WorldSupport.key(R);
        PlaySupport.keys(GameDriver.UP, 2);
        WorldSupport.key(F);
        PlaySupport.waitScreen(17);
        int attack = weapon.attack;
        int gold = GameState.gold;
        WorldSupport.key(F);
        assertEquals("R\u00e8nTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        weapon = GameState.items[GameState.activeItemIndex];
        assertEquals(1, weapon.forgeCount);
        assertEquals(attack + GameState.tierCounts[GameState.progress - 1], weapon.attack);
        assertEquals(gold - GameState.tierCosts[GameState.progress - 1], GameState.gold);
        WorldSupport.key(R);
        PlaySupport.waitScreen(16);

        WorldSupport.key(DOWN);
        WorldSupport.key(F);
        PlaySupport.waitScreen(17);
        PlaySupport.keys(DOWN, 2);
        assertEquals(-2, weapon.sockets[2]);
        gold = GameState.gold;
        WorldSupport.key(F);
        assertEquals("\u0110\u1ee5c l\u1ed7Th\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(-1, weapon.sockets[2]);
        assertEquals(gold - weapon.level * 525 * 3, GameState.gold);
        leave();
    }

    /** J20: the mage fuses stones, enchants a socket and upgrades his shop. */
    @Test
    public void j20_mageFusesEnchantsAndUpgrades() throws Exception {
        GameState.gold = 100000;
        PlaySupport.give(13, 9);
        openNpc(18);
        WorldSupport.key(DOWN);
        WorldSupport.key(F);
        PlaySupport.waitScreen(19);
        WorldSupport.key(F); // two fusions of four stones: the price
        WorldSupport.key(F); // fuse
        assertEquals(1, PlaySupport.held(13));
        assertEquals(2, PlaySupport.held(14));
        assertEquals(100000 - 2 * 250, GameState.gold);
        WorldSupport.key(F);
        WorldSupport.key(R);
        PlaySupport.waitScreen(18);

        WorldSupport.key(GameDriver.UP);
        WorldSupport.key(F);
        PlaySupport.waitScreen(20);
        ActionEntry weapon = GameState.items[GameState.activeItemIndex];
        int gold = GameState.gold;
        WorldSupport.key(F); // effect 0 at tier 1: choose the socket
        WorldSupport.key(DOWN); // socket 1
        WorldSupport.key(F);
        assertEquals("X\u00e1c nh\u1eadn?", PlaySupport.dialogText());
        WorldSupport.key(F);
        assertEquals("Ph\u00f9 ph\u00e9pTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        weapon = GameState.items[GameState.activeItemIndex];
        assertEquals(0, weapon.sockets[1]);
        assertEquals(1, weapon.enchantLevels[0]);
        assertEquals(gold - GameConfig.effectTable[0][0], GameState.gold);
        assertEquals(0, PlaySupport.held(13));
        WorldSupport.key(R);
        PlaySupport.waitScreen(18);

        PlaySupport.keys(DOWN, 2);
        WorldSupport.key(F);
        WorldSupport.key(F);
        assertEquals("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(2, GameState.stage);
        leave();
    }

    /**
     * J21: Cong Ton Yen Ngoc raises the combat strength for silver; short of silver, the game offers
     * the SMS charge point for silver (J37), whose back key returns to her.
     */
    @Test
    public void j21_congTonRaisesCombatStrength() throws Exception {
        int level = GameState.levels[1];
        GameState.gold = GameState.scoreThresholds[level];
        int attack = GameState.attack[1];
        openNpc(21);
        WorldSupport.key(F);
        assertEquals("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng", PlaySupport.takeNotice());
        assertEquals(level + 1, GameState.levels[1]);
        assertEquals(attack + (level + 1) * 10, GameState.attack[1]);
        assertEquals(0, GameState.gold);
        WorldSupport.frames(1);
        MidpTestSupport.press(F);
        if (GameConfig.billingEnabled == 1) {
            PlaySupport.waitBilling(1);
            PlaySupport.leaveBilling(21);
        } else {
            WorldSupport.frames(3);
            assertEquals(GameStrings.itemNames[40] + "Kh\u00f4ng \u0111\u1ee7", PlaySupport.takeNotice());
        }
        assertEquals(level + 1, GameState.levels[1]);
        assertEquals(0, GameState.gold);
        leave();
    }
}
