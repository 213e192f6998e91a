/**
 * Game tables, image keys and the run-time switches. unlockA..unlockD are kept in record store
 * "Item" (GameCanvas.saveGame / loadGame); every other value here lives in memory only.
 */
public final class GameConfig {

    // ---- switches --------------------------------------------------------------------------

    /** One-time item 18 bought: prices are halved (moneyScale 2). */
    public static byte unlockA = 0;
    /** One-time item 19 bought, or charge point 3 paid. */
    public static byte unlockB = 0;
    /** One-time item 20 bought. */
    public static byte unlockC = 0;
    /**
     * Full version activated. Set to 1 only by GameCanvas.updateState after charge point 0
     * really succeeded, or read back from "Item"; never set anywhere else.
     */
    public static byte unlockD = 0;
    /** 1: a shortage of money, or the revive prompt, opens the SMS charge screen. */
    public static byte billingEnabled = 1;
    /** 1: the level cap is 99 instead of GameState.maxLevel (bought for 50000 in state 59). */
    public static byte levelCapUnlocked = 0;
    /** 1: the right soft key leaves the game for the main menu. */
    public static byte exitPending = 0;

    public static boolean cheatMode = false;
    public static boolean specialMode = false;
    public static boolean hardMode = false;
    public static boolean challengeMode = false;
    public static boolean sharedMode = false;
    public static boolean resetEffects = false;
    public static byte demoMode = 0;
    /** 0: the HUD is drawn. */
    public static byte gameMode = 0;
    /** 1: kills give four times the experience. */
    public static byte bonusMode = 0;
    /** 1: the Vo song specials deal 999. */
    public static byte difficultyFlag = 0;
    /** 1: letterbox bars with "Bo qua" over the game. */
    public static byte skipMode = 0;
    /** Set by GameCanvas when the world is built: 65 with GameScreen.bonusMode, else 50. */
    public static int capacity = 50;

    /** Free sprite slots after the level's own sprites (bullets, effects, drops). */
    public static int extraSprites = 40;

    /** Upper bound on the distinct sprite types one level registers (GameLevel.ids). */
    public static short[] spriteTypes = new short[64];

    // ---- image keys (ImageCache.acquire) -----------------------------------------------------

    /** Item category icons: 0 HP potions, 1 energy, 2 remedies, 3 other items, 4 stones, 5 weapons. */
    public static String[] imageNames = {
        "icon_hp", "icon_mp", "icon_cure", "icon_item", "icon_stone", "icon_weapon"
    };

    /** Effect (skill) icons by effect id 0..12, and 13 for the HUD weapon socket. */
    public static String[] iconNames = {
        "skill0", "skill1", "skill2", "skill3", "skill4", "skill5", "skill6",
        "skill7", "skill8", "skill9", "skill10", "skill11", "skill12", "skill13"
    };

    /** One picture per weapon group (GameCanvas.getCharacterSlot 0..4). */
    public static String[] weaponImageKeys = {
        "weapon0", "weapon1", "weapon2", "weapon3", "weapon4"
    };

    public static String[] slotImageKeys = {
        "slot0", "slot1", "slot2", "slot3", "slot4", "slot5"
    };

    public static String[] effectImageKeys = {
        "effect0", "effect1", "effect2"
    };

    /** The two five-row menu icon strips: normal and highlighted. */
    public static String[] menuIconKeys = {
        "menu_icon0", "menu_icon1"
    };

    /**
     * Portraits (GameScreen.inventorySlots, GameCanvas.paintItemBox): 0 hero, 1 mage, 2 Cong Ton
     * Yen Ngoc (also the companion), 3 soldier, 4 merchant, 5 blacksmith, 6 elder, 7 villager.
     */
    public static String[] portraitKeys = {
        "head_hero", "head_mage", "head_congton", "head_soldier", "head_merchant", "head_smith",
        "head_elder", "head_villager"
    };

    /** Name label of each world-map area (positions column 7), drawn on screen -13. */
    public static String[] mapImageKeys = {
        "map_name0", "map_name1", "map_name2", "map_name3", "map_name4", "map_name5", "map_name6",
        "map_name7", "map_name8"
    };

    // ---- tables ----------------------------------------------------------------------------

    /**
     * Items by id: {id, effect kind, price, effect amount, weapon tier, weapon attack, weapon price}.
     * The effect kind is the kind of GameCanvas.runAction (0 heal, 1 heal %, 2 energy,
     * 3 energy %, 4..8 lasting bonuses, 9 cure, 10 none, 11 one-time unlock, 12 back to the
     * city, 13 training point, 14 pose) and ActionEntry.category; 15 and 16 are weapons.
     */
    public static int[][] actionTable = {
        { 0, 0, 50, 100, 0, 0, 0 },
        { 1, 0, 150, 350, 0, 0, 0 },
        { 2, 1, 400, 60, 0, 0, 0 },
        { 3, 2, 50, 50, 0, 0, 0 },
        { 4, 2, 150, 150, 0, 0, 0 },
        { 5, 3, 400, 60, 0, 0, 0 },
        { 6, 13, 3000, 1, 0, 0, 0 },
        { 7, 4, 2000, 20, 0, 0, 0 },
        { 8, 5, 2000, 10, 0, 0, 0 },
        { 9, 6, 2500, 2, 0, 0, 0 },
        { 10, 7, 2500, 1, 0, 0, 0 },
        { 11, 8, 2500, 1, 0, 0, 0 },
        { 12, 12, 100, 0, 0, 0, 0 },
        { 13, 10, 500, 0, 0, 0, 0 },
        { 14, 10, 1000, 0, 0, 0, 0 },
        { 15, 10, 2000, 0, 0, 0, 0 },
        { 16, 10, 4000, 0, 0, 0, 0 },
        { 17, 10, 8000, 0, 0, 0, 0 },
        { 18, 11, 30000, 0, 0, 0, 0 },
        { 19, 11, 30000, 0, 0, 0, 0 },
        { 20, 11, 30000, 0, 0, 0, 0 },
        { 21, 9, 80, 0, 0, 0, 0 },
        { 22, 14, 5000, 0, 0, 0, 0 },
        { 23, 14, 5000, 0, 0, 0, 0 },
        { 24, 14, 5000, 0, 0, 0, 0 },
        { 25, 14, 5000, 0, 0, 0, 0 },
        { 26, 15, 1000, 0, 1, 12, 1000 },
        { 27, 15, 1000, 0, 1, 14, 1000 },
        { 28, 15, 1000, 0, 1, 13, 1000 },
        { 29, 15, 1000, 0, 1, 11, 1000 },
        { 30, 15, 1000, 0, 1, 10, 1000 },
        { 31, 15, 5000, 0, 2, 30, 5000 },
        { 32, 15, 5000, 0, 2, 33, 5000 },
        { 33, 15, 5000, 0, 2, 31, 5000 },
        { 34, 15, 5000, 0, 2, 28, 5000 },
        { 35, 15, 15000, 0, 3, 55, 15000 },
        { 36, 15, 15000, 0, 3, 52, 15000 },
        { 37, 15, 15000, 0, 3, 50, 15000 },
        { 38, 16, 40000, 0, 4, 80, 40000 },
        { 39, 16, 80000, 0, 5, 110, 80000 }
    };

    /** Enchant effects by effect id: {price per level, amount per level}. */
    public static int[][] effectTable = {
        { 800, 10 },
        { 800, 8 },
        { 1000, 2 },
        { 1000, 2 },
        { 1200, 1 },
        { 1000, 5 },
        { 1000, 5 },
        { 1500, 5 },
        { 1500, 1 },
        { 3000, 1 },
        { 3000, 1 },
        { 3000, 1 },
        { 3000, 1 }
    };

    /** Screen id of each in-game menu tab; tabScreenIds[i] - 5 is its label row in ui_font4. */
    public static byte[] tabScreenIds = { 5, 6, 7, 8, 9, 10, 11, 12 };

    /** Magic stones used up by one fusion. */
    public static int[] unitCosts = { 4 };

    /**
     * World map, one row per area (GameState.areas): {area, marker x, marker y, level the area
     * leads to (GameScreen.battleMode), 0, 0, 0, label image (mapImageKeys index), label x,
     * label y}. Columns 4..6 are not read.
     */
    public static int[][] positions = {
        { 0, 120, 250, 0, 0, 0, 0, 0, 84, 262 },
        { 1, 70, 215, 1, 0, 0, 0, 1, 20, 225 },
        { 2, 170, 205, 14, 0, 0, 0, 2, 150, 215 },
        { 3, 45, 160, 25, 0, 0, 0, 3, 10, 170 },
        { 4, 120, 165, 36, 0, 0, 0, 4, 95, 175 },
        { 5, 195, 140, 46, 0, 0, 0, 5, 150, 150 },
        { 6, 75, 105, 57, 0, 0, 0, 6, 30, 115 },
        { 7, 160, 85, 67, 0, 0, 0, 7, 120, 95 },
        { 8, 115, 45, 78, 0, 0, 0, 8, 80, 55 }
    };

    /** Acupoint markers on the training body map (ui_skill drawn at 12, 80), one per acupoint. */
    public static int[][] mapMarkers = {
        { 62, 88 },
        { 62, 110 },
        { 42, 122 },
        { 62, 132 },
        { 62, 156 },
        { 26, 168 },
        { 48, 204 },
        { 62, 174 },
        { 62, 144 },
        { 62, 190 },
        { 62, 100 },
        { 46, 236 }
    };
    /** Second markers of the paired acupoints 2, 5, 6 and 11. */
    public static int[] mapMarker2 = { 82, 122 };
    public static int[] mapMarker5 = { 98, 168 };
    public static int[] mapMarker6 = { 76, 204 };
    public static int[] mapMarker11 = { 78, 236 };

    /**
     * Quest board by quest id: {id + 1, lowest map row, highest map row, difficulty, kill target
     * type, kills needed, reward money, difficulty multiplier}. Rows 0..23 are the soldier's side
     * quests, offered while GameState.lastOpenArea is within the row range; rows 24..31 are the
     * main quests (never offered, shown in the quest log).
     */
    public static short[][] missionTable = {
        { 1, 0, 3, 1, 6, 10, 300, 3 },
        { 2, 0, 3, 1, 7, 10, 300, 3 },
        { 3, 0, 3, 2, 6, 20, 500, 3 },
        { 4, 2, 4, 2, 8, 10, 600, 3 },
        { 5, 2, 4, 2, 9, 10, 600, 3 },
        { 6, 2, 4, 3, 8, 20, 1000, 3 },
        { 7, 3, 5, 3, 10, 10, 900, 3 },
        { 8, 3, 5, 3, 11, 10, 900, 3 },
        { 9, 3, 5, 4, 10, 20, 1500, 3 },
        { 10, 4, 6, 4, 12, 10, 1200, 3 },
        { 11, 4, 6, 4, 13, 10, 1200, 3 },
        { 12, 4, 6, 5, 12, 20, 2000, 3 },
        { 13, 5, 7, 5, 14, 10, 1500, 3 },
        { 14, 5, 7, 5, 15, 10, 1500, 3 },
        { 15, 5, 7, 6, 14, 20, 2500, 3 },
        { 16, 6, 8, 6, 16, 10, 1800, 3 },
        { 17, 6, 8, 6, 17, 10, 1800, 3 },
        { 18, 6, 8, 7, 16, 20, 3000, 3 },
        { 19, 7, 8, 7, 18, 10, 2100, 3 },
        { 20, 7, 8, 7, 19, 10, 2100, 3 },
        { 21, 7, 8, 8, 18, 20, 3500, 3 },
        { 22, 8, 8, 8, 20, 10, 2400, 3 },
        { 23, 8, 8, 8, 21, 10, 2400, 3 },
        { 24, 8, 8, 8, 20, 20, 4000, 3 },
        { 25, 0, 0, 2, -1, 0, 1000, 3 },
        { 26, 0, 0, 3, -1, 0, 2000, 3 },
        { 27, 0, 0, 4, -1, 0, 3000, 3 },
        { 28, 0, 0, 5, -1, 0, 4000, 3 },
        { 29, 0, 0, 6, -1, 0, 5000, 3 },
        { 30, 0, 0, 7, -1, 0, 6000, 3 },
        { 31, 0, 0, 8, -1, 0, 7000, 3 },
        { 32, 0, 0, 8, -1, 0, 8000, 3 }
    };

    /** Percent or per-second gain per training level of each acupoint (GameState.achievedFlags). */
    public static int[] bonusRates = { 5, 5, 5, 5, 5, 5, 3, 3, 10, 2, 1, 1 };

    // Vo song specials by effect level 1..5.
    public static int[] weaponDamage = { 60, 90, 130, 180, 240 };
    public static int[] specialDamage = { 50, 75, 110, 150, 200 };
    public static int[] missileDamage = { 40, 60, 85, 115, 150 };
    public static int[] rageDamage = { 30, 45, 65, 90, 120 };
    /** Sprite2.actionType of the Vo song 9 slash at levels 1..5. */
    public static byte[] slashActionTypes = { 0, 1, 2, 3, 4 };

    /** Six missiles of fireMissile, from the cast point. */
    public static int[][] fireOffsets = {
        { -50, -30 }, { -30, -15 }, { -10, 0 }, { 10, 0 }, { 30, -15 }, { 50, -30 }
    };
    /** Ring of explodeRing, radius 60. */
    public static int[][] burstOffsets = {
        { 60, 0 }, { 42, 42 }, { 0, 60 }, { -42, 42 }, { -60, 0 }, { -42, -42 }, { 0, -60 }, { 42, -42 }
    };
    /** Twelve blasts of explodeScatter. */
    public static int[][] scatterOffsets = {
        { -100, -50 }, { -60, -30 }, { -20, -55 }, { 20, -40 }, { 60, -60 }, { 100, -30 },
        { -90, 30 }, { -50, 55 }, { -10, 25 }, { 30, 50 }, { 70, 20 }, { 100, 55 }
    };
}
