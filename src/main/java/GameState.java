/**
 * Holds the player's game state in static fields read and written across the game, along with the
 * routines that change it and persist it. reset() rebuilds a new game and allocates the two-slot
 * stat arrays that levelUp() and loadGame() write into, so it has to run before either. The
 * inventory is an ordered array of ActionEntry copies. addItem, consumeItem and consumeItemAt keep
 * itemCount and activeItemIndex in step with it. saveGame() and loadGame() walk one byte layout in
 * the same field order, moving the shared cursor through writeInt and readInt, and use record 1 of
 * the "MainActor" store.
 */
public final class GameState {
    public static Sprite2 playerSprite;
    /**
     * maxHp, mana, maxMana, experience, levels, attack, defense and dodge stay null until reset()
     * gives each two slots. Save and load cover slot 0 of maxHp, mana, maxMana and experience,
     * slot 1 of attack and defense, both levels, and nothing of dodge.
     */
    public static int[] maxHp;
    public static int[] mana;
    public static int[] maxMana;
    public static int gold;
    public static int score;
    public static int bonusPoints;
    public static int[] experience;
    public static int trainedCount;
    public static byte[] levels;
    public static byte maxLevel = 30;
    public static ActionEntry[] items;
    /**
     * Mirrors items.length, and is 0 whenever reset() or the consume methods leave items null.
     * consumeItem, consumeItemAt and saveGame rely on the two agreeing.
     */
    public static int itemCount;
    public static int[] attack;
    public static int[] defense;
    public static int[] dodge;
    /**
     * levelUp() adds one point per level gained, on top of the value saved and loaded.
     */
    public static byte trainingPoints = 0;
    public static byte progress = 0;
    public static byte stage = 0;
    public static byte currentTitle = 0;
    public static byte[] acupointLevels;
    public static byte[] unlockLevels;
    public static byte endlessFloor;
    public static short[] tierCaps;
    public static short[] tierCosts;
    public static short[] tierCounts;
    public static byte areaId;
    /**
     * Index of the first inUse entry with a positive count, or -1. findActiveItemIndex()
     * recomputes it after each inventory change, but loadGame() takes it from the record as
     * stored.
     */
    public static byte activeItemIndex;
    public static byte checkpoint;
    public static byte tutorialStep;
    public static byte[] titleStates;
    /**
     * -1 marks an empty slot. Any other value v selects QuestTable.quests[v + 1] when saving and
     * loading.
     */
    public static byte[] activeQuests;
    public static byte[][] areas;
    public static byte lastOpenArea;
    public static int lives;
    public static boolean paused;
    public static byte[] questOffers;
    public static int playTime;
    public static byte[] hotkeys;
    public static byte storyStage;
    public static byte partyDamageBonus;
    public static byte hardClears;
    public static byte hellClears;
    public static byte expBonus;
    public static int[] scoreThresholds;
    public static boolean warned;
    /**
     * Shared read/write offset for loadGame, saveGame, readInt and writeInt. Both whole routines
     * start it at 0, and each readInt or writeInt call moves it by 4.
     */
    public static int cursor;

    static {
        // Parallel by index with unlockLevels: entry i flips from 0 to 1 once a level reaches
        // unlockLevels[i]. The first two start at 1, matching their unlock level of 1.
        GameState.acupointLevels = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameState.unlockLevels = new byte[] { 1, 1, 10, 10, 20, 20, 30, 30, 40, 40, 50, 50 };
        GameState.endlessFloor = 1;
        GameState.tierCaps = new short[] { 40, 60, 85, 125, 255 };
        GameState.tierCosts = new short[] { 300, 800, 1500, 3000, 4500 };
        GameState.tierCounts = new short[] { 3, 5, 7, 9, 12 };
        GameState.areaId = 1;
        GameState.activeItemIndex = -1;
        GameState.tutorialStep = 0;
        GameState.titleStates = new byte[GameStrings.titleNames.length];
        GameState.activeQuests = new byte[] { -1, -1 };
        // Column 1 of an area is -1 for an area not yet open. With these areas updateLastOpenArea()
        // gives 1.
        GameState.areas = new byte[][] { { 0, 2, 0 }, { 0, 2, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 } };
        GameState.lastOpenArea = 0;
        GameState.lives = 1;
        GameState.paused = false;
        GameState.questOffers = new byte[] { -1, -1, -1 };
        GameState.playTime = 0;
        GameState.hotkeys = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        GameState.storyStage = 0;
        GameState.partyDamageBonus = 0;
        GameState.hardClears = 0;
        GameState.hellClears = 0;
        GameState.expBonus = 0;
        GameState.scoreThresholds = new int[] { 1000, 5000, 12500, 25000, 50000 };
        GameState.warned = false;
        GameState.cursor = 0;
    }

    public GameState() {
        super();
    }

    /**
     * Returns every saved field to new-game values and allocates fresh two-slot stat arrays.
     * loadGame() writes into those arrays without allocating them. warned and paused keep their
     * values.
     */
    public static void reset() {
        GameState.playerSprite = null;
        GameState.storyStage = 0;
        GameState.partyDamageBonus = 0;
        GameState.hardClears = 0;
        GameState.hellClears = 0;
        GameState.expBonus = 0;
        GameCanvas.currentLevel = 0;
        GameState.mana = new int[2];
        GameState.maxMana = new int[2];
        GameState.maxHp = new int[2];
        GameState.experience = new int[2];
        GameState.levels = new byte[2];
        GameState.levels[0] = GameState.levels[1] = 1;
        GameState.attack = new int[2];
        GameState.defense = new int[2];
        GameState.dodge = new int[2];
        GameState.tutorialStep = 0;
        // Slot 1 of attack and defense starts at 20 and 10 while slot 0 stays 0. Only slot 1 of
        // each is saved.
        GameState.attack[1] = 20;
        GameState.defense[1] = 10;
        GameState.items = null;
        GameState.itemCount = 0;
        GameState.gold = (GameState.score = 0);
        // Nine rows of three bytes. This shape fixes the 27 bytes saveGame writes for the area
        // table.
        GameState.areas = new byte[][] { { 0, 2, 0 }, { 0, 2, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 }, { 0, -1, 0 } };
        GameState.trainingPoints = (byte)0;
        // The smithy (progress) and the mage (stage) start at level 1: their screens read
        // tierCosts[progress - 1] and levelNames[stage - 1].
        GameState.progress = (byte)1;
        GameState.stage = (byte)1;
        GameState.currentTitle = (byte)0;
        GameState.acupointLevels = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameState.endlessFloor = 1;
        GameState.areaId = 1;
        GameState.activeItemIndex = -1;
        GameState.checkpoint = 0;
        // titleStates keeps its array and is only refilled, so its length always stays
        // GameStrings.titleNames.length, which the save format relies on.
        for (int i = 0; i < GameState.titleStates.length; ++i) {
            GameState.titleStates[i] = -1;
        }
        GameState.activeQuests = new byte[] { -1, -1 };
        GameState.lastOpenArea = 0;
        GameState.lives = 1;
        GameState.questOffers = new byte[] { -1, -1, -1 };
        GameState.playTime = 0;
        GameState.hotkeys = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        // Runs last so that lastOpenArea matches the areas just rebuilt, which gives 1.
        updateLastOpenArea();
    }

    // Stores the index of the last area before the first area not yet open (marked -1).
    public static void updateLastOpenArea() {
        // If area 0 itself is marked -1, the result is -1. If no row is marked, the last index is
        // stored, 8 for nine rows.
        for(int i = 0; i < GameState.areas.length; ++i) {
            if(GameState.areas[i][1] == -1) {
                GameState.lastOpenArea = (byte)(i - 1);
                return;
            }

            if(i == GameState.areas.length - 1) {
                GameState.lastOpenArea = (byte)i;
            }
        }
    }

    /**
     * Levels up one slot. The cap is 99 when GameConfig.levelCapUnlocked is 1 and maxLevel otherwise, so
     * unlockLevels entries above maxLevel are only reachable in that mode.
     */
    public static void levelUp(byte slot) {
        // With the cap at 30, a slot at 29 rises to 30, while a slot already at 30 goes to the
        // else branch.
        if(GameState.levels[slot] < (GameConfig.levelCapUnlocked == 1 ? 99 : GameState.maxLevel)) {
            int step;

            ++GameState.levels[slot];
            ++GameState.trainingPoints;
            GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].level = GameState.levels[slot];
            ActorPhysics.refresh();
            // The player sprite is healed to full. Its hp and maxHp are taken from maxHp[slot] as
            // it stands after ActorPhysics.refresh(), so that call must come first.
            GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].hp = GameState.maxHp[slot];
            GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].maxHp = GameState.maxHp[slot];
            GameState.mana[slot] = GameState.maxMana[slot];
            GameCanvas.gameWorld.addEffectText(GameCanvas.gameWorld.world.playerIndex, "N\u00E2ng c\u1EA5p", Sprite.KIND_TEXT);
            GameCanvas.gameWorld.spawnBullet(GameCanvas.gameWorld.world.playerIndex, (short)417, GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].x, GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].y, (short)0, 1);
            // Prefix joined directly to each unlocked acupoint name in the messages queued below.
            String message = "\u0110\u00E3 qua";
            // Vibration is only attempted when vibrationOn is 1. A RuntimeException from the device is
            // dropped so the level-up still completes.
            if((GameScreen.vibrationOn == 1)) {
                try {
                    GameCanvas.display.vibrate(1000);
                }
                catch(RuntimeException vibrateEx) {}
            }
            // One level-up may unlock several acupoints. Their acupointLevels entry, no longer 0,
            // keeps each message from repeating on later level-ups.
            for(step = 0; step < GameState.unlockLevels.length; ++step) {
                // For example, going from level 9 to 10 flags entries 2 and 3, whose unlockLevels
                // are 10, and queues two messages. Entries 0 and 1 start at 1 and are never
                // announced.
                if(GameState.acupointLevels[step] == 0 && GameState.unlockLevels[step] <= GameState.levels[slot]) {
                    GameState.acupointLevels[step] = 1;
                    GameCanvas.gameWorld.floatText.addTextWithValue(new StringBuffer(message).append(GameStrings.acupointNames[step]).toString(), 30);
                }
            }
        }
        else if(!GameState.warned) {
            GameCanvas.gameWorld.requestedState = 59;
            GameState.warned = true;
        }

    }

    /**
     * The experience needed for the next level is levels[0] times a per-band rate: 100 for 1-20,
     * 225 for 21-40, 355 for 41-60, 555 otherwise. For example, 25 * 225 = 5625, and level 0 needs
     * 0.
     */
    public static int getLevelUpExp() {
        // The nested tests check each band's complement. Any level outside 1 to 60 falls through
        // to the 555 rate. The need jumps at band edges: 20 * 100 = 2000 but 21 * 225 = 4725, and
        // 61 * 555 = 33855.
        int exp;
        if(GameState.levels[0] < 1 || GameState.levels[0] > 20) {
            if(GameState.levels[0] < 21 || GameState.levels[0] > 40) {
                if(GameState.levels[0] < 41 || GameState.levels[0] > 60) {
                    exp = GameState.levels[0] * 555;
                }
                else {
                    exp = GameState.levels[0] * 355;
                }
            }
            else {
                exp = GameState.levels[0] * 225;
            }
        }
        else {
            exp = GameState.levels[0] * 100;
        }

        return exp;
    }

    /**
     * Adds a copy of item to the inventory, either merging it into a matching entry or inserting a
     * new entry in order. It then refreshes activeItemIndex and sets itemCount from the new
     * length.
     */
    public static void addItem(ActionEntry item) {
        int existingIdx;
        // Only itemId, count and inUse go into the new entry. The caller's object is never stored
        // in items.
        if(GameState.items == null || GameState.items.length == 0) {
            GameState.items = new ActionEntry[1];
            GameState.items[0] = new ActionEntry(item.itemId, item.count);
            GameState.items[0].inUse = item.inUse;
        }
        else if((existingIdx = RenderUtil.binarySearch(GameState.items, item)) >= 0 && (item.category != 15 && item.category != 16)) {
            GameState.items[existingIdx].count = (byte)Math.min(GameState.items[existingIdx].count + item.count, 99);
        }
        else {
            int i;
            ActionEntry[] newArray = new ActionEntry[GameState.items.length + 1];
            // Entries are copied until the first one that compares below the new item. The new
            // entry takes that place, and the rest shift one slot up. If no entry compares below
            // it, the new entry lands at the end, so the existing order is kept.
            for(i = 0; i < GameState.items.length; ++i) {
                if(ActionEntry.compare(GameState.items[i], item) < 0) {
                    newArray[i] = new ActionEntry(item.itemId, item.count);
                    newArray[i].inUse = item.inUse;
                    break;
                }

                newArray[i] = GameState.items[i];
            }

            if(i < GameState.items.length) {
                for(; i < GameState.items.length; ++i) {
                    newArray[i + 1] = GameState.items[i];
                }
            }
            else {
                newArray[i] = new ActionEntry(item.itemId, item.count);
                newArray[i].inUse = item.inUse;
            }

            GameState.items = newArray;
        }

        // Indices shift after an insertion, so the active index is looked up again.
        GameState.findActiveItemIndex();
        GameState.itemCount = (short)GameState.items.length;
    }

    /**
     * Removes qty of the entry comparing equal to item, searching from the end. It returns true
     * only when the entry is removed because qty is at least its count. It returns false both when
     * nothing matches and when the count is only lowered: with count 5, qty 2 leaves 3 and returns
     * false, while qty 5 removes the entry.
     */
    public static boolean consumeItem(ActionEntry item, int qty) {
        if(GameState.items != null) {
            int itemIdx;
            for(itemIdx = GameState.items.length - 1; itemIdx >= 0 && ActionEntry.compare(item, GameState.items[itemIdx]) != 0; --itemIdx);

            if(itemIdx < 0) {
                return false;
            }

            int i;
            // The entry keeps its place, so activeItemIndex is left as it was.
            if(qty < GameState.items[itemIdx].count) {
                ActionEntry entry = GameState.items[itemIdx];
                entry.count = (byte)Math.max(0, entry.count - qty);
                return false;
            } else if(GameState.itemCount > 1) {
                --GameState.itemCount;
                ActionEntry[] newArray = new ActionEntry[GameState.itemCount];
                for(i = 0; i < itemIdx; ++i) {
                    newArray[i] = GameState.items[i];
                }
                for(; itemIdx < GameState.itemCount; ++itemIdx) {
                    newArray[itemIdx] = GameState.items[itemIdx + 1];
                }
                GameState.items = newArray;
                GameState.findActiveItemIndex();
                return true;
            } else {
                // Removing the last entry leaves items null, which callers must check before
                // indexing.
                GameState.itemCount = 0;
                GameState.items = null;
                GameState.findActiveItemIndex();
                return true;
            }
        }
        return false;
    }

    /**
     * Does the same as consumeItem but by index. A negative index returns false. Otherwise items
     * must be non-null and idx below items.length. Both removal paths share the one
     * findActiveItemIndex() call at the end.
     */
    public static boolean consumeItemAt(int idx, int qty) {
        if(idx < 0) {
            return false;
        }

        int i;
        if(qty < GameState.items[idx].count) {
            ActionEntry entry = GameState.items[idx];
            entry.count = (byte)Math.max(0, entry.count - qty);
            return false;
        } else if(GameState.itemCount > 1) {
            --GameState.itemCount;
            ActionEntry[] newArray = new ActionEntry[GameState.itemCount];
            for(i = 0; i < idx; ++i) {
                newArray[i] = GameState.items[i];
            }
            for(; idx < GameState.itemCount; ++idx) {
                newArray[idx] = GameState.items[idx + 1];
            }
            GameState.items = newArray;
        } else {
            GameState.itemCount = 0;
            GameState.items = null;
        }

        GameState.findActiveItemIndex();
        return true;
    }

    /**
     * Picks the first entry with inUse non-zero and a count above 0, or -1 when there is none or
     * items is null. The result is both stored in activeItemIndex and returned.
     */
    private static int findActiveItemIndex() {
        GameState.activeItemIndex = -1;
        if(GameState.items != null) {
            int i;
            for(i = 0; i < GameState.items.length; ++i) {
                if(GameState.items[i].inUse != 0 && GameState.items[i].count > 0) {
                    GameState.activeItemIndex = (byte)i;
                    break;
                }
            }
        }

        return GameState.activeItemIndex;
    }

    /**
     * Reads record 1 back in exactly the order saveGame() wrote it. A missing record returns with
     * the state unchanged. Array lengths come from the current fields, not from the record, so
     * changing any of them breaks older records.
     */
    public static void loadGame() {
        RecordStorage storage = new RecordStorage("MainActor");
        byte[] data = storage.loadRecord(1);
        if(data == null) {
            return;
        }

        GameState.cursor = 0;
        // The quest table must be initialized before the active-quest fields below write into
        // it.
        QuestTable.init();
        // These writes go into existing slot arrays, so reset() must have run first.
        GameState.maxHp[0] = GameState.readInt(data);
        GameState.mana[0] = GameState.readInt(data);
        GameState.maxMana[0] = GameState.readInt(data);
        GameState.gold = GameState.readInt(data);
        GameState.score = GameState.readInt(data);
        GameState.experience[0] = GameState.readInt(data);
        // The count is stored early, but the items themselves follow the area table. The value
        // sizes the items array built below.
        GameState.itemCount = GameState.readInt(data);
        GameCanvas.currentLevel = GameState.readInt(data);
        GameState.attack[1] = GameState.readInt(data);
        GameState.defense[1] = GameState.readInt(data);
        GameState.levels[0] = data[GameState.cursor++];
        GameState.levels[1] = data[GameState.cursor++];
        GameState.trainingPoints = data[GameState.cursor++];
        GameState.progress = data[GameState.cursor++];
        GameState.stage = data[GameState.cursor++];
        GameState.currentTitle = data[GameState.cursor++];
        int i = 0;
        while(i < GameState.acupointLevels.length) {
            GameState.acupointLevels[i] = data[GameState.cursor++];
            ++i;
        }

        GameState.endlessFloor = data[GameState.cursor++];
        GameState.areaId = data[GameState.cursor++];
        // Taken from the record as saved rather than recomputed from the items.
        GameState.activeItemIndex = data[GameState.cursor++];
        GameState.checkpoint = data[GameState.cursor++];
        i = 0;
        while(i < GameState.titleStates.length) {
            GameState.titleStates[i] = data[GameState.cursor++];
            ++i;
        }

        i = 0;
        while(i < GameState.activeQuests.length) {
            GameState.activeQuests[i] = data[GameState.cursor++];
            ++i;
        }

        // Status and killGoal[2] are stored only for activeQuests entries that are not -1, so the
        // record length varies with the quests taken.
        i = 0;
        while(i < GameState.activeQuests.length) {
            if(GameState.activeQuests[i] != -1) {
                QuestTable.quests[GameState.activeQuests[i] + 1].status = data[GameState.cursor++];
            }
            ++i;
        }

        i = 0;
        while(i < GameState.activeQuests.length) {
            if(GameState.activeQuests[i] != -1) {
                QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2] = GameState.readInt(data);
            }
            ++i;
        }

        i = 0;
        while(i < GameState.questOffers.length) {
            GameState.questOffers[i] = data[GameState.cursor++];
            ++i;
        }

        i = 0;
        while(i < GameState.hotkeys.length) {
            GameState.hotkeys[i] = data[GameState.cursor++];
            ++i;
        }

        i = 0;
        while(i < GameState.areas.length) {
            int col = 0;
            while(col < GameState.areas[i].length) {
                GameState.areas[i][col] = data[GameState.cursor++];
                ++col;
            }
            ++i;
        }

        // Each entry starts from new ActionEntry(). The lengths of its sockets and enchantLevels
        // arrays set how many bytes are read, so they must match the lengths used when saving.
        GameState.items = new ActionEntry[GameState.itemCount];
        i = 0;
        while(i < GameState.items.length) {
            GameState.items[i] = new ActionEntry();
            GameState.items[i].inUse = GameState.readInt(data);
            GameState.items[i].attack = GameState.readInt(data);
            GameState.items[i].forgeCount = data[GameState.cursor++];
            GameState.items[i].category = data[GameState.cursor++];
            GameState.items[i].count = data[GameState.cursor++];
            GameState.items[i].itemId = data[GameState.cursor++];
            GameState.items[i].slot = data[GameState.cursor++];
            GameState.items[i].quality = data[GameState.cursor++];
            GameState.items[i].status = data[GameState.cursor++];
            int j = 0;
            while(j < GameState.items[i].sockets.length) {
                GameState.items[i].sockets[j] = data[GameState.cursor++];
                ++j;
            }

            j = 0;
            while(j < GameState.items[i].enchantLevels.length) {
                GameState.items[i].enchantLevels[j] = data[GameState.cursor++];
                ++j;
            }

            ++i;
        }

        // These tail fields come after the variable-length item block, so every item must be read
        // in full before them.
        GameState.storyStage = data[GameState.cursor++];
        GameState.partyDamageBonus = data[GameState.cursor++];
        GameState.hardClears = data[GameState.cursor++];
        GameState.hellClears = data[GameState.cursor++];
        GameState.expBonus = data[GameState.cursor++];
        GameState.playTime = GameState.readInt(data);
        GameState.tutorialStep = data[GameState.cursor++];
        // lastOpenArea follows the areas just loaded.
        updateLastOpenArea();
    }

    /**
     * Fills one buffer using the shared cursor, stores it as record 1 of "MainActor" and then
     * shows saveStatusLabels[1]. The whole buffer is stored, including unused zero bytes at its
     * end, which loadGame() never reaches.
     */
    public static void saveGame() {
        // Each item takes 15 bytes plus its stats and options. The fixed part and the
        // active-quest fields share the 256-byte allowance.
        byte[] buffer = new byte[((GameState.itemCount) * (GameStrings.equipmentNames.length + 20) + 256)];
        // With both quests active, the fields outside the items take 126 bytes plus one per title
        // name. The 256-byte allowance therefore holds them for up to 130 titles.
        GameState.cursor = 0;
        GameState.writeInt(buffer, GameState.maxHp[0]);
        GameState.writeInt(buffer, GameState.mana[0]);
        GameState.writeInt(buffer, GameState.maxMana[0]);
        GameState.writeInt(buffer, GameState.gold);
        GameState.writeInt(buffer, GameState.score);
        GameState.writeInt(buffer, GameState.experience[0]);
        // Written before the items. When items is null no item bytes follow, so the count must be
        // 0 then.
        GameState.writeInt(buffer, GameState.itemCount);
        GameState.writeInt(buffer, GameCanvas.currentLevel);
        GameState.writeInt(buffer, GameState.attack[1]);
        GameState.writeInt(buffer, GameState.defense[1]);

        buffer[GameState.cursor++] = GameState.levels[0];
        buffer[GameState.cursor++] = GameState.levels[1];
        buffer[GameState.cursor++] = GameState.trainingPoints;
        buffer[GameState.cursor++] = GameState.progress;
        buffer[GameState.cursor++] = GameState.stage;
        buffer[GameState.cursor++] = GameState.currentTitle;
        int i = 0;
        while(i < GameState.acupointLevels.length) {
            buffer[GameState.cursor++] = GameState.acupointLevels[i];
            ++i;
        }

        buffer[GameState.cursor++] = GameState.endlessFloor;
        buffer[GameState.cursor++] = GameState.areaId;
        buffer[GameState.cursor++] = GameState.activeItemIndex;
        buffer[GameState.cursor++] = GameState.checkpoint;
        i = 0;
        while(i < GameState.titleStates.length) {
            buffer[GameState.cursor++] = GameState.titleStates[i];
            ++i;
        }

        i = 0;
        while(i < GameState.activeQuests.length) {
            buffer[GameState.cursor++] = GameState.activeQuests[i];
            ++i;
        }

        i = 0;
        while(i < GameState.activeQuests.length) {
            // Entries of -1 write nothing here, in the same order loadGame() skips them.
            if(GameState.activeQuests[i] != -1) {
                buffer[GameState.cursor++] = QuestTable.quests[GameState.activeQuests[i] + 1].status;
            }
            ++i;
        }

        i = 0;
        while(i < GameState.activeQuests.length) {
            if(GameState.activeQuests[i] != -1) {
                GameState.writeInt(buffer, QuestTable.quests[GameState.activeQuests[i] + 1].killGoal[2]);
            }
            ++i;
        }

        i = 0;
        while(i < GameState.questOffers.length) {
            buffer[GameState.cursor++] = GameState.questOffers[i];
            ++i;
        }

        i = 0;
        while(i < GameState.hotkeys.length) {
            buffer[GameState.cursor++] = GameState.hotkeys[i];
            ++i;
        }

        i = 0;
        while(i < GameState.areas.length) {
            int col = 0;
            while(col < GameState.areas[i].length) {
                buffer[GameState.cursor++] = GameState.areas[i][col];
                ++col;
            }
            ++i;
        }

        if(GameState.items != null) {
            i = 0;
            while(i < GameState.items.length) {
                GameState.writeInt(buffer, GameState.items[i].inUse);
                GameState.writeInt(buffer, GameState.items[i].attack);

                buffer[GameState.cursor++] = GameState.items[i].forgeCount;
                buffer[GameState.cursor++] = GameState.items[i].category;
                buffer[GameState.cursor++] = GameState.items[i].count;
                buffer[GameState.cursor++] = GameState.items[i].itemId;
                buffer[GameState.cursor++] = GameState.items[i].slot;
                buffer[GameState.cursor++] = GameState.items[i].quality;
                buffer[GameState.cursor++] = GameState.items[i].status;
                int j = 0;
                while(j < GameState.items[i].sockets.length) {
                    buffer[GameState.cursor++] = GameState.items[i].sockets[j];
                    ++j;
                }

                j = 0;
                while(j < GameState.items[i].enchantLevels.length) {
                    buffer[GameState.cursor++] = GameState.items[i].enchantLevels[j];
                    ++j;
                }

                ++i;
            }
        }

        buffer[GameState.cursor++] = GameState.storyStage;
        buffer[GameState.cursor++] = GameState.partyDamageBonus;
        buffer[GameState.cursor++] = GameState.hardClears;
        buffer[GameState.cursor++] = GameState.hellClears;
        buffer[GameState.cursor++] = GameState.expBonus;

        GameState.writeInt(buffer, GameState.playTime);

        buffer[GameState.cursor++] = GameState.tutorialStep;
        RecordStorage storage = new RecordStorage("MainActor");
        storage.saveRecord(1, buffer);
        Notifier.show(GameStrings.saveStatusLabels[1]);
    }

    /**
     * Copies the four bytes from RenderUtil.intToBytes to the cursor and advances it by 4. readInt
     * undoes this through RenderUtil.bytesToInt, so the two must agree on byte order.
     */
    public static void writeInt(byte[] target, int value) {
        byte[] bytes = RenderUtil.intToBytes(value);
        int i = 0;
        while(i < 4) {
            target[GameState.cursor++] = bytes[i];
            ++i;
        }
    }

    /**
     * Reads four bytes at the cursor and advances it by 4. Reading past the end of source throws.
     */
    public static int readInt(byte[] source) {
        byte[] bytes = new byte[4];
        int i = 0;
        while(i < 4) {
            bytes[i] = source[GameState.cursor++];
            ++i;
        }

        return RenderUtil.bytesToInt(bytes);
    }

    /**
     * Counts entries of category 15 or 16. addItem never merges these, so each one counts once per
     * entry. items must be non-null here.
     */
    public static int countSpecialItems() {
        int count = 0;
        int i = 0;
        while(i < GameState.items.length) {
            if(GameState.items[i].category == 15 || GameState.items[i].category == 16) {
                ++count;
            }

            ++i;
        }

        return count;
    }
}
