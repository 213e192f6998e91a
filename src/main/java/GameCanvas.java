/*
 * Runs the game's MIDP canvas as a state machine of integer screen ids. run() repaints each frame.
 * paint() then does all the work in a fixed order: it hands queued keys to the current screen
 * (handleQueuedKey), advances the play clock and start countdown (tickClock), releases the old
 * screen and enters the requested one (applyScreenChange through leaveScreen and switchScreen),
 * runs the per-screen update, and draws. Handlers never switch screens directly; they write
 * nextScreen, and the change happens at the start of the next paint, after that frame's keys are
 * handled. Most state is static and shared with GameScreen, GameState, ImageCache and the billing
 * client. Image ids from ImageCache.acquire are kept in fields and set back to -1 when a screen
 * gives them up.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the loop body. It repaints while running is true and does nothing but spin while paused
 * is true. startLoop, stopLoop, hideNotify and showNotify write both flags from outside the loop,
 * and the MIDP calls keyPressed and keyReleased only record keys for the next paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Game state
    public static boolean restoreFromSave;
    /**
     * True from the end of loadWorld until the leave-game command or a map trip clears it. While
     * false, update() runs the world's pendingCount and the fade-in, and paint draws the fade
     * overlays. While true, loadWorld only trims menu images, and help and settings return to the
     * system menu 11 instead of the title.
     */
    public static boolean inGame;
    /**
     * controlMusic returns at once while this is false. Callers therefore set it before asking for
     * music, and clear it only after stopping the music, so that the stop command still reaches
     * the player.
     */
    public static boolean soundEnabled = false;
    /**
     * Volume step from 0 to 11, changed only by the settings screen. It is applied on every start
     * in controlMusic and at once when changed, so a value changed while the music is stopped
     * still takes effect on the next start.
     */
    public static byte musicVolume = 6;
    /**
     * 1 while a track plays and 2 once it is stopped; 0 before any track. controlMusic only starts
     * when this is not 1 and only stops when it is 1, so repeated start or stop commands from
     * per-frame code are harmless.
     */
    public static byte musicState;
    public static byte musicChannel;
    public static byte keyLock;
    /**
     * Frame start time, copied from frameStartTime by run(). The play clock, the pause screen and
     * showNotify read this value rather than the system clock, so all of one frame's logic sees
     * the same time.
     */
    public static long lastTickTime;
    /**
     * The screen being updated and drawn. Only switchScreen assigns it, always from nextScreen.
     * Negative ids are the start-up, title, map and world screens; positive ids are the in-game
     * menus and the NPC screens that are drawn over the world.
     */
    public static int currentScreen;
    /**
     * The screen a handler asks for. Handlers only write this field, and applyScreenChange acts on
     * it at the start of the next paint. Requesting the current screen changes nothing, because
     * leaveScreen and switchScreen both return early on equality.
     */
    public static int nextScreen;
    /**
     * The world shared by every screen. It is replaced by loadWorld and enterScreenNeg9 and
     * released by releaseWorld and the leave-game command. The paint overlays read it on every
     * frame outside a game.
     */
    public static GameScreen gameWorld;
    public static RecordStorage recordStore;
    /**
     * Frames since the current screen was entered. switchScreen sets it to 0 and update() wraps it
     * at 2520. Animations use frameCount % n, for example the bobbing arrows and markers that use
     * frameCount % 6 / 2.
     */
    public static int frameCount;
    /**
     * One cache id per GameConfig.imageNames entry. drawItemList uses them as category icons by
     * index 0 to 5. Index 4 is the stone icon drawn by paintCharacterInfo and beside every enchant
     * row.
     */
    public static int[] imageIds = new int[GameConfig.imageNames.length];
    public static int status2ImageId = -1;

    // Image cache indices
    public static int buttonImageId = -1;
    public static int number1ImageId;
    public static int font4ImageId;
    public static int backdropImageId = -1;
    public static int title2ImageId;
    public static int bgImageId = -1;
    public static int cursorImageId = -1;
    public static int menuImageId = -1;
    public static int titleImageId = -1;
    public static int iconImageId = -1;
    public static int misc3ImageId;
    public static int bg2ImageId;
    public static int bg1ImageId;
    public static int arrowImageId;
    public static int bg3ImageId;
    public static int font1ImageId;
    public static int font5ImageId;
    public static int font6ImageId;
    public static int font7ImageId;
    public static int misc4ImageId;
    public static int numberImageId;
    public static int skillImageId;
    public static int skillPointImageId;
    public static int status1ImageId;
    public static int title1ImageId;
    /**
     * One id per weapon group 0 to 4 as returned by getCharacterSlot. -1 marks a group whose
     * character picture is not held, and drawPortrait and drawItemSlot load such a group on first
     * draw.
     */
    public static int[] characterImageIds;
    /**
     * Fade amount and frame counter in one field. Positive values are drawn as a black overlay
     * (the -3 fade counts them down). Negative values fade in and update() counts them up to 0. On
     * screen -4 the field counts frames to pace the logos.
     */
    public static int transitionTimer;
    /**
     * The one list widget shared by every list screen. buildListMenu refills it, the list handlers
     * move its selection, and the leave methods reset it so the next list starts empty.
     */
    public static ScrollList scrollList;

    // Timing
    public static long frameStartTime;
    public static Font defaultFont;
    public static MidiPlayer midiPlayer;
    public static ImageCache imageCache;
    /**
     * Milliseconds added by hideNotify, measured from the last counted second to the moment the
     * canvas was hidden.
     */
    public static long uncountedPlayTime;
    public static Random random;
    public static Font font;
    public static int fontLineOffset;
    public static int lineHeight;
    public static byte listRowHeight;
    /**
     * Millisecond mark up to which play time has been counted. tickClock moves it forward by 1000
     * for each counted second, and pulls it up to lastTickTime whenever time must not count
     * (outside a game, paused, on the pause screen).
     */
    public static long lastCountedTime;
    public static long poseStartTime;
    public static DialogBox dialog;
    /**
     * Up to ten particle groups; a null slot is free. spawnParticles fills a slot with count rows
     * of six ints, and updateParticles reports when a whole group has died out so that its owner
     * can free the slot.
     */
    public static int[][][] particleGroups;
    public static int[] mapFlags;
    /**
     * Last pressed key after KeyMapper.mapKey, or -1. keyPressed writes it on the event thread,
     * and handleQueuedKey consumes and clears it once per paint, so only the last press of a frame
     * reaches a screen.
     */
    private static int pendingKey;
    /**
     * Divisor applied to prices: 1 normally, 2 once unlockA is set by runAction mode 18 or read
     * back by loadGame. Many prices are divided by it, so it must never be 0.
     */
    public static byte moneyScale;
    /**
     * Outcome of a billing request, set for showNotify to act on: 2 after request 0 succeeded, 3
     * after request 0 failed, 0 once handled.
     */
    public static int loadState;
    /**
     * Billing request in progress: 0 unlocks the full version, 1 buys money, 2 revives, 3 unlocks
     * the bonus. The callers of showResult set it, and updateState switches on it when the result
     * arrives.
     */
    public static int requestType;
    // Volatile: run() spins on both while the MIDP thread changes them (hideNotify, showNotify, quit).
    public volatile boolean running;
    public volatile boolean paused;
    /**
     * Title entry that the slide animation moves toward. With menuFlag as the first entry shown,
     * selectionOffsets[i] belongs to entry menuFlag + i.
     */
    public byte menuCursor;
    public byte menuFlag;
    /**
     * Screen to return to from the pause screen -10. hideNotify records the current screen unless
     * that screen is -10 itself, so a second hide keeps the first target. switchScreen also
     * records every screen it leaves here.
     */
    public int previousScreen;
    /**
     * Next pending-image position that loadNextItem loads on screen -19. It is reset to 0 before
     * the loading starts.
     */
    public int loadIndex;
    public int stateTimer;
    /**
     * Counter whose meaning depends on the screen: the page shown on the help, notice and story
     * screens, and the frame count of the boot screen -2.
     */
    public int stateCounter;
    /**
     * Selected tab of the in-game menu, written by handleCharacterKey, and selected grade on the
     * fusion and enchant screens. Entering those screens resets it to 0, so the two uses do not
     * leak into each other.
     */
    public byte tierIndex;
    /**
     * Number of entries in keyQueue. keyReleased stops adding at 8 per frame, and handleQueuedKey
     * empties it at the end of every paint, whether or not the current screen read the entries.
     */
    private int keyQueueSize;
    private int keyQueueHead;
    /**
     * Mapped keys released since the last paint, in order. The world screens relay them one by
     * one, and some menus only count them to clear the pending quantity step.
     */
    private int[] keyQueue;
    private Main midlet;
    /**
     * Top-left of the selected list row as drawDrawItemList last drew it. The popups on screens 7,
     * 9 and 23 are placed beside it, so they follow the row from the previous frame.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Column (0 or 1) and row (0 to 4) of screen -15. Entering the screen resets both.
     */
    public byte columnIndex = 0;
    public byte rowIndex = 0;
    /**
     * Frames left to draw the left or right arrow highlighted. A key sets the value to 4, and
     * updateTimers counts it down once per frame on screens -15 and 2.
     */
    public byte prevArrowFlash = 0;
    public byte nextArrowFlash = 0;
    /**
     * Units chosen in the buy, sell and fusion steps. It is a byte, so the callers bound it: 99
     * minus the owned amount when buying, the stack when selling, and the stones divided by
     * unitCosts[0] when fusing.
     */
    public byte quantity;
    public byte colFlash = 0;
    public static Display display;
    public int bgAnimId = -1;
    public int kaijiImageId = -1;
    /**
     * Inventory index the current screen acts on: the weapon on the blacksmith screens, and the
     * stone stack on the enchant and fusion screens. setupItemMenu and the enchant refresh set it
     * to -1 when no stack matches.
     */
    public short equipSlot = 0;
    /**
     * Effect chosen on the enchant list. It is kept while the target socket is picked and
     * confirmed, then written into that socket.
     */
    public byte selectedOption;
    /**
     * Image ids of screen -15; releaseFaceImages releases them all and resets them to -1.
     */
    public int[] menuHighlight = {-1};
    public int itemCountCache;
    /**
     * Tab icon strips: [0] normal and [1] highlighted. loadStatusScreen fills them from
     * GameConfig.menuIconKeys, and drawSlotRow picks one per grade slot.
     */
    public int[] headImageIds;
    public int levelBadgeImageId;
    public int[] skillBookIconIds;
    public int menuLabelImageId;
    /**
     * Left [0] and right [1] arrow images, shared by the title menu and the map.
     */
    public int[] arrowIds;
    public int mapBgImageId;
    public static int currentLevel;
    public static int resultScore;
    /**
     * Map cell pictures, indexed by GameConfig.positions[cell][7] rather than by cell, so several
     * cells can share one picture.
     */
    public int[] mapImageIds;
    public int mapLevelImageId;
    public int mapLockImageId;
    public int mapHereImageId;
    public int starImageId;
    /**
     * Map state: 0 hidden, 1 choosing a cell, 2 choosing a difficulty for the current cell.
     * drawMap draws nothing in state 0.
     */
    public int mapMode;
    /**
     * Difficulty chosen on the map for the stage being entered. It is always 0 for the main city,
     * cell 0.
     */
    public static byte stageDifficulty;
    public static boolean cameraPanning;
    /**
     * View object that drives screen 56. It gets each press, each release, one update per frame
     * and the paint.
     */
    public ActiveView activeView;
    public int[] introImageIds;
    public int[] itemCounts;
    public int menuBgId;
    public int menuFrameId;
    public int[] battleImageIds;
    /**
     * Maps list rows to ids for the list that buildListMenu built last: inventory indices, shop
     * item ids, effect ids or socket indices. -1 marks an unused entry, and the list screens index
     * it with scrollList.selected.
     */
    public byte[] itemIds;
    /**
     * Visible rows of the fixed-text menus that are drawn without scrollList. selectedRow minus
     * scrollOffset must stay below it for the highlight to show.
     */
    public byte itemCount;
    /**
     * Slide offsets of the three visible title entries, each kept between -2 and 2 by
     * updateSelectionAnimation.
     */
    public byte[] selectionOffsets;
    /**
     * Selected row of the fixed-text menus, or a sub-choice within a screen: the shop category,
     * forge or punch, Use or Cancel, the quest offer. On the enchant confirm step it is the slot
     * row, from 0 to 3.
     */
    public byte selectedRow;
    public Sprite2 introSprite;
    /**
     * Step within the current screen. 0 is browsing; higher values are per-screen steps such as a
     * list mode, a confirm, a quantity, a result or a reward. Back usually steps down by one, and
     * the handlers reset it on entry.
     */
    public byte dialogMode;
    /**
     * Price shown for the current choice on the NPC screens. It is recomputed after each key, so
     * it always matches the selection and grade last handled.
     */
    public int costPreview;
    /**
     * Weapon index worn before the equip chooser opened. Cancel and failure restore it, and
     * confirm unequips it. It is -1 when no weapon was worn.
     */
    public short previousWeaponIndex;
    /**
     * How many tabs or grades the current row shows. drawTabBar reloads it from
     * GameConfig.tabScreenIds on every frame, and the grade screens set their own count on entry.
     */
    public byte tierCount;
    public IdSet animationData;
    /**
     * First grade shown in the enchant grade row. It moves so that tierIndex stays inside the
     * tierCount visible slots.
     */
    public byte cursorOffset;
    /**
     * List position saved before buildListMenu rebuilds a list and written back after it, so the
     * cursor stays on the same row through a rebuild.
     */
    public byte savedCursor;
    public byte savedScroll;
    /**
     * Lets back on the enchant confirm step (mode 2) return to the grade list or the socket list.
     * setupItemMenu clears it.
     */
    public boolean canReturn;
    /**
     * First row shown in the fixed-text menus. The handlers move it so that selectedRow stays
     * between scrollOffset and scrollOffset + itemCount - 1.
     */
    public byte scrollOffset;
    /**
     * Chooses the -8 prompt: 0 a new game over an existing save, 1 quit, 2 leave the game for the
     * title. It indexes GameStrings.confirmPrompts and selects handleExitKey's command.
     */
    public byte exitPromptMode;
    /**
     * Extra x and y offsets for the lists on screen 8 and on the shop screens 9, 23 and 24. The
     * leave methods of 8 and 9 reset them to 0.
     */
    public int leftInset;
    public int rowOffsetY;
    /**
     * x position of long effect labels that scroll in paintItemList. Screens reset it when the
     * selection changes, so a new label starts from the same place.
     */
    public int labelScrollX;
    /**
     * Row chosen before a stage starts. updateConfirmTimer combines it with bootsByte into
     * GameScreen.levelIndex as bootsByte * 4 + optionRow, or adds 100 to it for the wave battle
     * mode.
     */
    public byte optionRow;
    public byte armorByte;
    public byte bootsByte;
    /**
     * Level that was current when the map opened. Back on the map restores it, so leaving the map
     * without travelling changes nothing.
     */
    public byte mapStartLevel;
    /**
     * Countdown before a session starts: -1 when idle. The start commands set it to 0, and
     * updateConfirmTimer raises it once per frame and starts the world when it reaches 5.
     */
    public byte confirmTimer;
    /**
     * Billing client. It shows request results, reports success per request type, holds the
     * balance used by the redeem entry and shows the ranking.
     */
    public static GameCanvas2 forumClient;
    /**
     * This canvas, reachable from static code, so that static handlers can pass it to the billing
     * client.
     */
    public static GameCanvas canvasRef;
    public static byte loadedFromSave;
    /**
     * Owned amount per list row, parallel to itemIds: stack counts on the sell list, and totals
     * over all stacks of an id on the shop lists.
     */
    public int[] ownedCounts;
    /**
     * Billing balance read when a shop list is built or a request succeeds. drawItemList compares
     * it with redeemedBalance to label the redeem entry.
     */
    private int pendingNext;
    /**
     * Which quest slot screen 10 shows in front: 0 or 1. It indexes GameState.activeQuests.
     */
    public int questSlot;
    public Image splashImage;
    /**
     * 1 once the save screen 57 accepted select. updateSaveTimer then saves after a few frames and
     * returns to the world.
     */
    public byte savePending;
    /**
     * Pending left or right step for updateAmount: 1 adds, 3 subtracts, -1 none. The shop handlers
     * set it, and the release drain clears it, so a press steps once, not once per frame.
     */
    public byte directionInput;
    public boolean splashReady;
    public ActionEntry currentItem;
    /**
     * Row of GameStrings.menuItems for each title entry. enterScreenNeg5 replaces it with the
     * compacted GameStrings.menuItemOffsets, and handleGameMenuKey switches on the row, not the
     * position.
     */
    public byte[] titleMenuOrder;
    /**
     * Title entry shown. loadTitleScreen starts it on entry 1 when a save exists and on 0
     * otherwise.
     */
    public int titleMenuIndex;
    /**
     * Digit strip of drawCounter. It is acquired on its first draw and never released in this
     * class.
     */
    public int goldDigitsImageId;
    public int saveTimer;
    /**
     * Item type offered on the purchase screen 25. handleBuyKey writes GameState.hotkeys at
     * displayItemId - 31, so it must be 31 or higher.
     */
    public int displayItemId;
    /**
     * Set when billing request 3 succeeds. The bonus entry then shows as active, and mode 49 stops
     * asking.
     */
    public static boolean bonusUnlocked;
    /**
     * Balance already paid out by the redeem entry. Mode 48 pays again only when the balance is
     * above it, and the value is saved with the unlock flags in the Item store.
     */
    public static int redeemedBalance;
    /**
     * Reward tiers of the redeem entry. loadGame and saveGame keep only column 0, the claimed
     * flag, of each row; the pairs after it are fixed.
     */
    public static int[][] itemTable;
    public byte showOnlineEntry;
    public byte showGiftEntry;
    public byte showRedeemEntry;
    /**
     * Action of each gameMenu row on screen 11; handleOptionKey switches on
     * menuOrder[selectedRow].
     */
    public byte[] menuOrder;

    static {
        int[] defaultIds = {-1, -1, -1, -1, -1, -1};
        // Image ids start at -1, meaning not held. The fields declared without an initializer get
        // that value here.
        misc3ImageId = -1;
        bg2ImageId = -1;
        bg1ImageId = -1;
        arrowImageId = -1;
        bg3ImageId = -1;
        font1ImageId = -1;
        font5ImageId = -1;
        font6ImageId = -1;
        font7ImageId = -1;
        misc4ImageId = -1;
        numberImageId = -1;
        skillImageId = -1;
        skillPointImageId = -1;
        status1ImageId = -1;
        title1ImageId = -1;
        // Five weapon groups, matching getCharacterSlot's results 0 to 4.
        characterImageIds = new int[5];
        byte[] defaultFlags = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        particleGroups = new int[10][][];
        int[] colors = {16777215, 910336, 976090, 14572539, 16753152};
        int[] shortColors = {16777215, 976090, 16753152};
        mapFlags = new int[13];
        byte[] spacing = {44, 44, 44, 44, 44, 44, 44};
        // Prices start undivided. runAction mode 18 and loadGame raise this to 2 once unlockA is
        // set.
        moneyScale = 1;
        loadState = 0;
        requestType = 0;
        currentLevel = 0;
        resultScore = 0;
        stageDifficulty = 0;
        loadedFromSave = 0;
        redeemedBalance = 0;
        // Reward tiers: flag (0 = not yet claimed), then pairs of item id and amount (item id 100 = money)
        itemTable = new int[][]{
                {0, 2, 10, 5, 10},
                {0, 2, 10, 100, 2500},
                {0, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1, 0, 0},
                {0, 2, 15, 5, 15, 6, 2, 7, 2, 8, 2, 9, 2, 10, 2, 11, 2, 0, 0},
                {0, 17, 5, 100, 10000},
                {0, 6, 3, 7, 3, 8, 3, 9, 3, 10, 3, 11, 3, 0, 0},
                {0, 12, 2, 100, 5000},
                {0, 2, 25, 5, 25, 6, 5, 7, 5, 8, 5, 9, 5, 10, 5, 11, 5, 0, 0}};
    }

    /**
     * Draws one half of the button image: which 1 draws the left half at xl, which 2 draws the
     * right half starting at xr. Any other value only resets the clip. Anchor 36 is LEFT | BOTTOM,
     * so yb is the bottom edge.
     */
    public static void drawSideButton(Graphics g, int xl, int xr, int yb, byte which) {
        // The id can be -1 after a leave method dropped it, or it can point to a flushed image.
        // The image is then reacquired and loaded here, before it is measured.
        if (buttonImageId == -1 || ImageCache.images[buttonImageId] == null) {
            buttonImageId = ImageCache.acquire("ui_button");
            imageCache.loadPending();
        }
        // The image holds the left and right soft keys side by side, and halfWidth is one key.
        // Example: a 48 px wide image gives 24 px keys.
        int halfWidth = ImageCache.images[buttonImageId].getWidth() / 2;
        if (which == 1) {
            // Clips to one key's area, with its bottom at yb, and draws the whole image with its
            // left edge at xl, so the left key shows.
            g.setClip(xl, yb - ImageCache.images[buttonImageId].getHeight(), halfWidth, ImageCache.images[buttonImageId].getHeight());
            g.drawImage(ImageCache.images[buttonImageId], xl, yb, 36);
        } else if (which == 2) {
            g.setClip(xr, yb - ImageCache.images[buttonImageId].getHeight(), halfWidth, ImageCache.images[buttonImageId].getHeight());
            // Shifting the image left by halfWidth puts its right key under the clip that starts
            // at xr. Example: with xr 216 and 24 px keys the image is drawn from x 192, and the
            // key covers 216 to 240.
            g.drawImage(ImageCache.images[buttonImageId], xr - halfWidth, yb, 36);
        }
        // Leaves the clip at the full 240 x 320 screen, which is the state every caller draws in
        // afterwards.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a band of the given height from iconImageId, whose image holds three rows: the top row
     * once, the middle row repeated, and the bottom row at the end.
     */
    public static void drawTiledBand(Graphics g, int yStart, int height) {
        // The band image holds three rows: top, repeated middle, bottom
        int rowH = ImageCache.images[iconImageId].getHeight() / 3;

        g.setClip(0, yStart, 240, rowH);
        g.drawImage(ImageCache.images[iconImageId], 0, yStart, 20);

        // Middle rows fill the height minus the two end rows, one row per step. Example: rowH 10
        // and height 50 give i = 0, 10 and 20, which draw middle rows at yStart + 10, + 20 and +
        // 30.
        for (int i = 0; i < height - rowH * 2; i += rowH) {
            g.setClip(0, yStart + rowH + i, 240, rowH);
            // The image is drawn at yStart + i, so its middle row falls inside the clip at yStart
            // + rowH + i.
            g.drawImage(ImageCache.images[iconImageId], 0, yStart + i, 20);
        }

        g.setClip(0, yStart + height - rowH, 240, rowH);
        // Drawing at yStart + height - 3 * rowH puts the image's bottom row into the last rowH
        // pixels. Example: with rowH 10 and height 50 the image starts at yStart + 20, and its
        // bottom row fills yStart + 40 to + 50.
        g.drawImage(ImageCache.images[iconImageId], 0, yStart + height - rowH * 3, 20);

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Applies an item or shop effect. Modes 46 to 49 are the special shop entries and go through
     * the billing client or the redeem table. Every other mode applies
     * GameConfig.actionTable[mode][3] in the way that kind selects.
     */
    public static void runAction(byte mode, byte kind) {
        if (mode >= 46 && mode <= 49) {
            // Entry 46 works only in the full version (unlockD 1), where it asks the billing
            // client for request 1.
            if (mode == 46 && GameConfig.unlockD == 1) {
                requestType = 1;
                forumClient.showResult(1, canvasRef);
                return;
            } else if (mode == 46 && GameConfig.unlockD != 1) {
                Notifier.show("Hãy kích hoạt bản chính");
                return;
            } else if (mode == 47) {
                forumClient.showResult(0, canvasRef);
                requestType = 0;
                return;
            } else if (mode == 48) {
                System.out.println(new StringBuffer("sForum=")
                        .append(forumClient.getBalance())
                        .toString());
                if (redeemedBalance < forumClient.getBalance()) {
                    // One reward tier per 200 units of balance, at most the eight rows of
                    // itemTable. Example: balance 650 gives 650 / 100 / 2 = 3, so tiers 0 to 2 are
                    // paid if not yet claimed.
                    int count = forumClient.getBalance() / 100 / 2;
                    if (count > 8) {
                        count = 8;
                    }
                    int i = 0;

                    ActionEntry entry;
                    while (i < count) {
                        // Column 0 is the claimed flag, so claimed tiers are skipped. Redeeming
                        // again after the balance grows pays only the new tiers.
                        if (itemTable[i][0] == 0) {
                            int j = 1;

                            while (true) {
                                // Once the pairs run out, the tier is flagged as claimed. This
                                // happens after the payout, so the flag is set only when the whole
                                // row has been paid.
                                if (j >= itemTable[i].length) {
                                    itemTable[i][0] = 1;
                                    break;
                                }

                                // Id 100 is money; any other id is an item that goes into the
                                // inventory.
                                if (itemTable[i][j] != 100) {
                                    gameWorld.floatText.addText(new StringBuffer("Đạt được")
                                            .append(GameStrings.itemNames[itemTable[i][j]])
                                            .append("X")
                                            .append(itemTable[i][j + 1])
                                            .toString());
                                    // The reward goes into the inventory first. For the ids tested
                                    // below, it is then used up at once.
                                    GameState.addItem(entry = new ActionEntry((byte) itemTable[i][j], (byte) itemTable[i][j + 1]));
                                    // Ids 7 to 11 take effect when received. Each unit runs the
                                    // item's effect once, then the units are removed again, so
                                    // only the effect remains. Other ids stay in the inventory.
                                    if (itemTable[i][j] <= 6 || itemTable[i][j] >= 12) {
                                        j += 2;
                                        continue;
                                    }

                                    for (int repeat = 0; repeat < itemTable[i][j + 1]; ++repeat) {
                                        // Recursion with the item's own id as the mode and its
                                        // category as the kind. Since ids 7 to 11 are outside 46
                                        // to 49, this reaches the kind switch below.
                                        runAction((byte) itemTable[i][j], entry.category);
                                    }

                                    GameState.consumeItem(entry, (byte) itemTable[i][j + 1]);
                                    Notifier.show(GameStrings.itemEffects[itemTable[i][j]]);
                                } else {
                                    gameWorld.floatText.addText(new StringBuffer("Đạt được")
                                            .append(itemTable[i][j + 1])
                                            .append(GameStrings.itemNames[40])
                                            .toString());
                                    // Money is capped at 999999, the same cap the billing rewards
                                    // use.
                                    GameState.gold = Math.min(GameState.gold + itemTable[i][j + 1], 999999);
                                }

                                j += 2;
                            }
                        }

                        ++i;
                    }

                    // Recording the balance stops the same balance from paying again. saveGame
                    // writes it together with the tier flags, so the record survives a restart.
                    redeemedBalance = forumClient.getBalance();
                    saveGame();
                } else if (forumClient.getBalance() <= 0) {
                    Notifier.show("Không thể đổi");
                    return;
                } else {
                    Notifier.show("Đã đổi");
                    return;
                }
            } else if (mode == 49 && GameConfig.unlockD != 1) {
                Notifier.show("Hãy kích hoạt bản chính");
                return;
            } else if (mode == 49 && !bonusUnlocked) {
                requestType = 3;
                forumClient.showResult(3, canvasRef);
                return;
            }
        } else {
            // Kind chooses how actionTable[mode][3] is applied. sprites[playerIndex] is the
            // player's sprite, and GameState arrays use [0] for the current value and [1] for the
            // permanent bonus.
            switch (kind) {
                case 0:
                    // Flat HP, capped at the sprite's own maxHp.
                    gameWorld.world.sprites[gameWorld.world.playerIndex].hp += GameConfig.actionTable[mode][3];
                    if (gameWorld.world.sprites[gameWorld.world.playerIndex].hp > gameWorld.world.sprites[gameWorld.world.playerIndex].maxHp) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].hp = gameWorld.world.sprites[gameWorld.world.playerIndex].maxHp;
                    }
                    break;
                case 1:
                    // A percentage of GameState.maxHp[0]. Example: maxHp[0] 500 and a value of 20
                    // heal 100, capped at the sprite's maxHp.
                    gameWorld.world.sprites[gameWorld.world.playerIndex].hp += GameState.maxHp[0] * GameConfig.actionTable[mode][3] / 100;
                    if (gameWorld.world.sprites[gameWorld.world.playerIndex].hp > gameWorld.world.sprites[gameWorld.world.playerIndex].maxHp) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].hp = gameWorld.world.sprites[gameWorld.world.playerIndex].maxHp;
                    }
                    break;
                case 2:
                    // Flat mana, capped at maxMana[0].
                    GameState.mana[0] += GameConfig.actionTable[mode][3];
                    if (GameState.mana[0] > GameState.maxMana[0]) {
                        GameState.mana[0] = GameState.maxMana[0];
                    }
                    break;
                case 3:
                    // The amount is a percentage of GameState.maxMana[0], and the result never exceeds
                    // GameState.maxMana[0].
                    GameState.mana[0] += GameState.maxMana[0] * GameConfig.actionTable[mode][3] / 100;
                    if (GameState.mana[0] > GameState.maxMana[0]) {
                        GameState.mana[0] = GameState.maxMana[0];
                    }
                    break;
                case 4:
                    // This kind is capped at 9999 rather than the actor's maxHp. The amount is
                    // also added to GameState.maxHp[1].
                    gameWorld.world.sprites[gameWorld.world.playerIndex].hp = Math.min(gameWorld.world.sprites[gameWorld.world.playerIndex].hp + GameConfig.actionTable[mode][3], 9999);
                    GameState.maxHp[1] += GameConfig.actionTable[mode][3];
                    break;
                case 5:
                    // Mana here is capped at 999, not at GameState.maxMana[0].
                    GameState.mana[0] = Math.min(GameState.mana[0] + GameConfig.actionTable[mode][3], 999);
                    GameState.maxMana[1] += GameConfig.actionTable[mode][3];
                    break;
                case 6:
                    // Kinds 6 to 8 add permanently to the bonus column [1] of attack, dodge and
                    // defense. They have no cap here.
                    GameState.attack[1] += GameConfig.actionTable[mode][3];
                    break;
                case 7:
                    GameState.dodge[1] += GameConfig.actionTable[mode][3];
                    break;
                case 8:
                    GameState.defense[1] += GameConfig.actionTable[mode][3];
                    break;
                case 9:
                    // Kind 9 leaves the work to GameScreen.clearPlayerState.
                    GameScreen.clearPlayerState();
                    break;
                case 11:
                    // Kind 11 covers the one-time unlocks, and each is saved at once in the Item
                    // store. Mode 18 also halves every later price through moneyScale.
                    if (mode == 18) {
                        GameConfig.unlockA = 1;
                        moneyScale = 2;
                        saveGame();
                    } else if (mode == 19) {
                        GameConfig.unlockB = 1;
                        saveGame();
                    } else if (mode == 20) {
                        GameConfig.unlockC = 1;
                        saveGame();
                    }
                    break;
                case 12:
                    // Kind 12 returns through the world screen: no pending action, battleMode 0
                    // and world state 40 requested. handleItemKey2 refuses this kind while
                    // battleMode is already 0.
                    GameScreen.pendingAction = -1;
                    GameScreen.battleMode = 0;
                    gameWorld.requestedState = 40;
                    nextScreen = -7;
                    break;
                case 13:
                    // Points that the training tab 6 spends on acupoints.
                    GameState.trainingPoints += GameConfig.actionTable[mode][3];
                    break;
                case 14:
                    // Modes 22 to 25 map in order to poses 18 to 21. Any other mode leaves the
                    // pose unchanged but still stamps poseStartTime.
                    if (mode == 22) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].pose = 18;
                    } else if (mode == 23) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].pose = 19;
                    } else if (mode == 24) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].pose = 20;
                    } else if (mode == 25) {
                        gameWorld.world.sprites[gameWorld.world.playerIndex].pose = 21;
                    }

                    poseStartTime = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the shared objects in dependency order: the font before the dialog that uses it, the
     * image cache before anything is loaded, GameState before fillMapDrops reads it, and a first
     * GameScreen so that paint code can read gameWorld before loadWorld builds the real one.
     */
    public GameCanvas(Main midlet, Display display2) {
        (new int[1])[0] = -1;
        this.itemCountCache = -1;
        this.headImageIds = new int[2];
        this.levelBadgeImageId = -1;
        this.menuLabelImageId = -1;
        this.arrowIds = new int[]{-1, -1};
        this.mapBgImageId = -1;
        this.mapLevelImageId = -1;
        this.mapLockImageId = -1;
        this.mapHereImageId = -1;
        this.starImageId = -1;
        this.mapMode = 0;
        this.introImageIds = new int[]{-1, -1, -1, -1, -1, -1};
        this.menuBgId = -1;
        int[] spareIds = {-1, -1, -1};
        this.menuFrameId = -1;
        this.battleImageIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.itemIds = new byte[20];
        byte[] offsets = new byte[3];
        offsets[1] = -1;
        offsets[2] = -1;
        this.selectionOffsets = offsets;
        byte[] spareOffsets = new byte[3];
        spareOffsets[1] = -1;
        spareOffsets[2] = -1;
        this.costPreview = 0;
        // The tab bar shows one tab per entry of GameConfig.tabScreenIds.
        this.tierCount = (byte) GameConfig.tabScreenIds.length;
        this.exitPromptMode = 0;
        this.labelScrollX = 7;
        this.optionRow = 0;
        this.armorByte = 0;
        this.bootsByte = 0;
        this.mapStartLevel = 0;
        // -1 means no start countdown is running.
        this.confirmTimer = -1;
        this.questSlot = 0;
        this.savePending = 0;
        this.directionInput = -1;
        this.currentItem = null;
        // Default title order. It is replaced by the compacted menu offsets on screen -5.
        this.titleMenuOrder = new byte[]{0, 1, 2, 3, 6, 10, 4};
        this.titleMenuIndex = 0;
        this.goldDigitsImageId = -1;
        this.saveTimer = 0;
        // Screen 25 starts on item 31, the first id that GameState.hotkeys covers.
        this.displayItemId = 31;
        this.menuOrder = new byte[]{0, 1, 2, 3, 4};

        display = display2;
        this.midlet = midlet;
        // Static code (the billing calls and the static handlers) reaches this canvas through
        // canvasRef.
        canvasRef = this;
        currentScreen = -1;
        // With current -1 and next -2, the first paint leaves nothing (case -1) and enters the
        // boot screen -2.
        nextScreen = -2;
        // previousScreen starts equal to currentScreen (-1), which differs from nextScreen.
        this.previousScreen = currentScreen;
        this.keyQueueSize = 0;
        this.keyQueue = new int[8];
        // Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL). Every screen draws with this
        // font, and paint sets it on the Graphics each frame.
        font = Font.getFont(64, 0, 8);
        defaultFont = font;
        lineHeight = 18;
        listRowHeight = 22;
        // (22 - 18) >> 1 = 2, so text is pushed 2 px down to sit centred in a 22 px list row.
        fontLineOffset = (listRowHeight - lineHeight) >> 1;
        imageCache = new ImageCache();
        inGame = false;
        dialog = new DialogBox();
        dialog.setFont(font);
        scrollList = new ScrollList();
        musicState = 0;
        musicChannel = 1;
        midiPlayer = new MidiPlayer();
        this.menuCursor = 0;
        this.menuFlag = 0;
        // Full-screen mode gives the 240 x 320 area that every clip in this class assumes.
        this.setFullScreenMode(true);
        font.stringWidth("Có");
        font.stringWidth("Không");
        Notifier.setSize(120, 135);
        imageCache.loadPending();
        random = new Random();
        // Fresh game state and the first soldier offers, as a new game from the title gets them.
        GameState.reset();
        fillMapDrops();
        Runtime.getRuntime();
        dialog.setSize(180, 45);
        // A first world, so that the fade and float-text code in paint can read gameWorld before
        // loadWorld replaces it.
        gameWorld = new GameScreen(this);
        GameScreen.pendingAction = -1;
        QuestTable.init();
        // The map and the world start from level 1.
        currentLevel = 1;
        // Sets the flags that run() loops on.
        this.startLoop();
    }


	/** Fills the scroll list with the entries of the given menu type. */
	private void buildListMenu(byte type) {
		// One column as wide as the screen; scrollList.init takes the widths array.
		int[] widths = new int[1];
		String[] label = new String[1];
		widths[0] = 240;
		// Starts a 20-slot id map, all 0. The types that need another size replace it, and the
		// shop types fill it from this fresh array.
		itemIds = new byte[20];
		if (type != 8 && type != 9 && type != 23 && type != 24 && type != 7) {
			// Width is stringWidth / 4 * 5, with integer division done first. A width of 80 or 81
			// both give 100. The top is 320 - listRowHeight * 10, so a listRowHeight of 16 gives 160.
			scrollList.init(font.stringWidth(GameStrings.titleNames[0]) / 4 * 5, 320 - listRowHeight * 10, font,
					font.stringWidth(GameStrings.titleNames[0]) / 4 * 5, listRowHeight, 5, widths);
		} else if (currentScreen == 17) {
			int x = font.stringWidth(GameStrings.itemNames[38]) + 10;
			int offset = 0;
			// On screen 17 with category 0, the list reserves 12 rows instead of 8. With a
			// listRowHeight of 16 it starts at 128 instead of 192.
			scrollList.init(x, 320 - listRowHeight * (selectedRow == 0 ? 12 : 8), font,
					font.stringWidth(GameStrings.itemNames[38]) + 10, listRowHeight, 5, widths);
		} else {
			scrollList.init(font.stringWidth(GameStrings.itemNames[38]) + 10, 320 - listRowHeight * 10, font,
					font.stringWidth(GameStrings.itemNames[38]) + 10, listRowHeight, 5, widths);
		}
		// Type 14 lists every title, and each row id is the title's index.
		if (type == 14) {
			for (int i = 0; i < GameStrings.titleNames.length; i++) {
				// A value of -1 in GameState.titleStates hides the name behind "????".
				if (GameState.titleStates[i] == -1) {
					label[0] = "????";
				} else {
					label[0] = GameStrings.titleNames[i];
				}
				scrollList.addItem(i, label);
			}
		}
		if (type == 6) {
			// Type 6 lists the acupoints. Unopened ones (level 0) show the hidden label, but they
			// still get a row.
			for (int i = 0; i < GameStrings.acupointNames.length; i++) {
				if (GameState.acupointLevels[i] >= 1) {
					label[0] = GameStrings.acupointNames[i];
				} else {
					label[0] = "????";
				}
				scrollList.addItem(i, label);
			}
		}
		if (type == 7 || type == 8) {
			// Type 7 takes item types below 14 and type 8 takes types above 14, so type 14 is
			// never listed. If nothing matches, itemIds becomes a one-slot array holding -1, so
			// it is never empty.
			itemIds = new byte[1];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			int count = 0;
			// With no inventory, the one-slot map holding -1 stays and the list stays empty.
			if (GameState.items != null) {
				for (int i = 0; i < GameState.items.length; i++) {
					if (GameState.items[i] != null
							&& (type == 7 && GameState.items[i].category < 14 || type == 8 && GameState.items[i].category > 14)) {
						count++;
					}
				}
				if (count == 0) {
					itemIds = new byte[1];
					itemIds[0] = -1;
				} else {
					itemIds = new byte[count];
				}
			}
			int index = 0;
			if (GameState.items != null) {
				for (int i = 0; i < GameState.items.length; i++) {
					if (GameState.items[i] != null
							&& (type == 7 && GameState.items[i].category < 14
									|| type == 8 && GameState.items[i].category > 14 && GameState.items[i].slot == 0)) {
						// Row n of the list maps to inventory index itemIds[n]. The row id given
						// to scrollList is the inventory index itself.
						itemIds[index] = (byte) i;
						label[0] = GameStrings.itemNames[GameState.items[i].itemId];
						if (GameState.items[i].forgeCount > 0 && type == 8) {
							label[0] = label[0] + "+" + GameState.items[i].forgeCount;
						}
						scrollList.addItem(i, label);
						index++;
					}
				}
			}
		}
		if (type == 44) {
			// Type 44 is the two-row sound option list of screen -17.
			scrollList.visibleRows = 2;
			// The two rows appear in this order. Each row's id is its index into GameStrings.menuLabels.
			int[] options = {6, 5};
			itemIds = new byte[options.length];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			for (int i = 0; i < options.length; i++) {
				itemIds[i] = (byte) options[i];
				label[0] = GameStrings.menuLabels[options[i]];
				scrollList.addItem(itemIds[i], label);
			}
		}
		if (type == 24) {
			// Type 24 is the sell list: every item with slot 0. Weapons (id 26 and up) show their
			// forge level.
			scrollList.visibleRows = 5;
			// Sized to the whole inventory. The unused tail entries stay -1.
			itemIds = new byte[GameState.items.length];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			ownedCounts = new int[GameState.items.length];
			int count = 0;
			for (int i = 0; i < GameState.items.length; i++) {
				// Items with owner 0 are packed to the front of itemIds. ownedCounts runs
				// parallel to it, holding each item's stack count.
				if (GameState.items[i].slot == 0) {
					itemIds[count] = (byte) i;
					ownedCounts[count] = GameState.items[i].count;
					label[0] = GameStrings.itemNames[GameState.items[i].itemId];
					if (GameState.items[i].itemId >= 26 && GameState.items[i].forgeCount > 0) {
						label[0] = label[0] + "+" + GameState.items[i].forgeCount;
					}
					scrollList.addItem(itemIds[count], label);
					count++;
				}
			}
		}
		if (type == 26) {
			// Type 26 lists the soldier's quest offers by quest id.
			scrollList.visibleRows = 3;
			itemIds = new byte[GameState.questOffers.length];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			for (int i = 0; i < GameState.questOffers.length; i++) {
				itemIds[i] = GameState.questOffers[i];
				label[0] = GameStrings.questNames[itemIds[i]];
				scrollList.addItem(itemIds[i], label);
			}
		}
		if (type == 9 || type == 23) {
			// Types 9 and 23 are the shop lists. The balance is read now, so that the redeem entry
			// can show whether it would pay.
			pendingNext = forumClient.getBalance();
			scrollList.visibleRows = 5;
			// Clears the 20-slot map from the top of this method. The loop below fills it in id
			// order, so at most 20 ids fit in one category.
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			int count = 0;
			for (int i = 0; i < GameStrings.itemNames.length; i++) {
				// A shop id is kept only when itemIds[count] was set from -1, which is what the
				// check below tests. Category 0 takes ids 0 to 5 and 21. Category 1 takes 6 to 12
				// and 18 to 20. Category 2 takes 13 to 17. Category 3 takes nothing here.
				switch (selectedRow) {
				case 0:
					if (i > 5 && i != 21) {
						break;
					}
					itemIds[count] = (byte) i;
					break;
				case 1:
					if (i >= 6 && i <= 12 || i >= 18 && i <= 20) {
						itemIds[count] = (byte) i;
					}
					break;
				case 2:
					if (i >= 13 && i <= 17) {
						itemIds[count] = (byte) i;
					}
					break;
				default:
					break;
				}
				// -1 here means this id is not in the category. The slot is then reused for the
				// next id, because count does not move.
				if (itemIds[count] != -1) {
					label[0] = GameStrings.itemNames[itemIds[count]];
					scrollList.addItem(itemIds[count], label);
					count++;
				}
			}
			if (selectedRow == 3) {
				// Category 3 lists the four special entries 46 to 49, each with its own name.
				for (int i = 46; i <= 49; i++) {
					itemIds[count] = (byte) i;
					label[0] = GameStrings.specialNames[itemIds[count] - 46];
					scrollList.addItem(itemIds[count], label);
					count++;
				}
			}
			// ownedCounts is rebuilt only when rows exist. An empty category keeps the previous
			// array.
			if (count > 0) {
				ownedCounts = new int[count];
				if (GameState.items != null) {
					// total owned amount of each listed item
					for (int i = 0; i < ownedCounts.length; i++) {
						for (int j = 0; j < GameState.items.length; j++) {
							// Totals every stack with the same item id. The special ids 46 to 49
							// match no item and stay 0.
							if (GameState.items[j].itemId == itemIds[i]) {
								ownedCounts[i] += GameState.items[j].count;
							}
						}
					}
				}
			}
		}
		// Types 20 and 17 are the enchant effect list (by grade) and the socket list of the chosen
		// weapon.
		if (type == 20 || type == 17) {
			scrollList.visibleRows = 3;
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = -1;
			}
			int count = 0;
			// Mode 0 of type 20 lists the effects the grade (tierIndex) allows. Example: grade 0
			// lists effects 0 to 7 and 9, grades 1 and 2 add 10 and then 11, grade 3 also includes
			// 8, and grade 4 lists 0 to 7 and 9 to 12.
			if (dialogMode == 0 && type != 17) {
				switch (tierIndex) {
				case 0:
					for (int i = 0; i < GameStrings.effectNames.length; i++) {
						// itemIds[count] keeps -1 for ids outside the grade's set, so the check
						// below skips them without moving count.
						if (i <= 9 && i != 8) {
							itemIds[count] = (byte) i;
						}
						if (itemIds[count] != -1) {
							label[0] = GameStrings.effectNames[itemIds[count]];
							scrollList.addItem(itemIds[count], label);
							count++;
						}
					}
					break;
				case 1:
					for (int i = 0; i < GameStrings.effectNames.length; i++) {
						if (i <= 10 && i != 8) {
							itemIds[count] = (byte) i;
						}
						if (itemIds[count] != -1) {
							System.out.println("id:" + itemIds[count]);
							label[0] = GameStrings.effectNames[itemIds[count]];
							scrollList.addItem(itemIds[count], label);
							count++;
						}
					}
					break;
				case 2:
					for (int i = 0; i < GameStrings.effectNames.length; i++) {
						if (i <= 11 && i != 8) {
							itemIds[count] = (byte) i;
						}
						if (itemIds[count] != -1) {
							System.out.println("id:" + itemIds[count]);
							label[0] = GameStrings.effectNames[itemIds[count]];
							scrollList.addItem(itemIds[count], label);
							count++;
						}
					}
					break;
				case 3:
					for (int i = 0; i < GameStrings.effectNames.length; i++) {
						if (i <= 11) {
							itemIds[count] = (byte) i;
						}
						if (itemIds[count] != -1) {
							System.out.println("id:" + itemIds[count]);
							label[0] = GameStrings.effectNames[itemIds[count]];
							scrollList.addItem(itemIds[count], label);
							count++;
						}
					}
					break;
				case 4:
					for (int i = 0; i < GameStrings.effectNames.length; i++) {
						if (i <= 12 && i != 8) {
							itemIds[count] = (byte) i;
						}
						if (itemIds[count] != -1) {
							System.out.println("id:" + itemIds[count]);
							label[0] = GameStrings.effectNames[itemIds[count]];
							scrollList.addItem(itemIds[count], label);
							count++;
						}
					}
					break;
				default:
					break;
				}
			} else if ((dialogMode == 1 || type == 17) && GameState.items[GameState.activeItemIndex] != null) {
				// Socket rows: the row id is the socket index. The label shows a closed socket
				// (below -1), an empty one (-1), or the effect with its level.
				for (int i = 0; i < GameState.items[GameState.activeItemIndex].sockets.length; i++) {
					itemIds[count] = (byte) i;
					if (itemIds[count] != -1) {
						if (GameState.items[GameState.activeItemIndex].sockets[i] < 0) {
							label[0] = "Ch\u01b0a m\u1edf";
							if (GameState.items[GameState.activeItemIndex].sockets[i] == -1) {
								label[0] = "Kh\u00f4ng";
							}
						} else {
							// The level is looked up in the item's options by skill id, not by slot index.
							label[0] = GameStrings.effectNames[GameState.items[GameState.activeItemIndex].sockets[i]]
									+ GameState.items[GameState.activeItemIndex].enchantLevels[GameState.items[GameState.activeItemIndex].sockets[i]]
									+ "C\u1ea5p";
						}
						scrollList.addItem(itemIds[count], label);
						count++;
					}
				}
			}
		}
		// Restores the dialog size, font and colour that the list screens expect.
		dialog.setSize(180, 45);
		dialog.setFont(font);
		dialog.textColor = 16768094;
	}

	/** 0 stops and rewinds the music, 2 stops it, 1 starts the current track. */
	public static void controlMusic(byte command) {
		if (!soundEnabled) {
			return;
		}
		if (command == 0) {
			// Stop and rewind. Only a playing track is touched, so a stopped track keeps its
			// position until it is played again.
			if (musicState == 1) {
				musicState = 2;
				midiPlayer.stop();
				midiPlayer.seekTo(0L);
				return;
			}
		} else if (command == 2) {
			// Stops without rewinding; the position is not reset here.
			if (musicState == 1) {
				musicState = 2;
				midiPlayer.stop();
				return;
			}
		} else if (command == 1 && musicState != 1) {
			// The volume is applied on every start, because the settings screen can change it
			// while the music is stopped.
			midiPlayer.setVolume(musicVolume);
			if (midiPlayer.currentTrack >= 4 && midiPlayer.currentTrack != 6) {
				midiPlayer.play(1);
			} else {
				midiPlayer.play(-1);
			}
			// Marked as playing after play(), so the start commands that per-frame code sends
			// afterwards do nothing.
			musicState = 1;
		}
	}

	/** Releases the resources of the screen being left. */
	private void leaveScreen() {
		// Same screen requested: nothing is released. This matches switchScreen's early return, so
		// a screen is never released and then not entered again.
		if (nextScreen == currentScreen) {
			return;
		}
		// Cases that only return release nothing. Their images stay until a later flush, or until
		// a screen that releases them.
		switch (currentScreen) {
		case -19:
			collectImages();
			return;
		case -18:
			leaveScreenNeg18();
			return;
		case -17:
			leaveScreenNeg17();
			return;
		case -16:
			releaseGridImages();
			return;
		case -15:
			releaseFaceImages();
			return;
		case -13:
			resetMapImages();
			return;
		case -11:
			return;
		case -10:
			return;
		case -9:
			return;
		case -7:
			return;
		case -6:
			releaseMenu();
			return;
		case -5:
			leaveScreenNeg5();
			return;
		case -4:
			return;
		case -2:
			releaseIntro();
			return;
		case -1:
			return;
		case 2:
			return;
		case 3:
			return;
		case 5:
			return;
		case 6:
			leaveScreen6();
			return;
		case 8:
			leaveScreen8();
			return;
		case 9:
			leaveScreen9();
			return;
		case 10:
			return;
		case 11:
			return;
		case 12:
			return;
		case 14:
			leaveScreen14();
			return;
		case 16:
			return;
		case 17:
			leaveScreen17();
			return;
		case 18:
			return;
		case 19:
			leaveScreen19();
			return;
		case 20:
			leaveScreen20();
			return;
		case 21:
			leaveScreen21();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving the upgrade screen 21: its ids are forgotten (set to -1) and unreferenced images are
	 * flushed. Screens entered later acquire again whatever they draw.
	 */
	private void leaveScreen21() {
		bg1ImageId = -1;
		status2ImageId = -1;
		font5ImageId = -1;
		status1ImageId = -1;
		title1ImageId = -1;
		font6ImageId = -1;
		bg3ImageId = -1;
		levelBadgeImageId = -1;
		misc4ImageId = -1;
		for (int i = 0; i < skillBookIconIds.length; i++) {
			skillBookIconIds[i] = -1;
		}
		buttonImageId = -1;
		title2ImageId = -1;
		font4ImageId = -1;
		font7ImageId = -1;
		// Effect picture 2, acquired by enterScreen21.
		GameScreen.effectImages[0] = -1;
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the shop tab 9 resets the list offsets. The shop images stay for the other tabs.
	 */
	private void leaveScreen9() {
		leftInset = 0;
		rowOffsetY = 0;
		ImageCache.flushUnused();
	}

	/**
	 * Drops the socket screen's pictures and keeps only the skill icons used by the chosen
	 * weapon's sockets.
	 */
	private void releaseCharacterImages() {
		numberImageId = -1;
		font7ImageId = -1;
		title1ImageId = -1;
		for (int i = 0; i < GameConfig.weaponImageKeys.length; i++) {
			ImageCache.release(headImageIds[i]);
			headImageIds[i] = -1;
		}
		for (int i = 0; i < characterImageIds.length; i++) {
			ImageCache.release(characterImageIds[i]);
			characterImageIds[i] = -1;
		}
		ImageCache.release(arrowImageId);
		arrowImageId = -1;
		// keep only the skill images used by the selected item's slots
		for (int i = 0; i < GameScreen.skillIconIds.length - 1; i++) {
			// The inner loop stops early when slot j holds icon i; icon i is released only when j
			// reaches the last slot without a match. Example: sockets {9, -1, -2} keep icon 9 (the
			// match at j = 0 ends the loop) and release icon 3 (j reaches 2).
			for (int j = 0; j < GameState.items[GameState.activeItemIndex].sockets.length
					&& i != GameState.items[GameState.activeItemIndex].sockets[j]; j++) {
				if (j == GameState.items[GameState.activeItemIndex].sockets.length - 1) {
					ImageCache.release(GameScreen.skillIconIds[i]);
					GameScreen.skillIconIds[i] = -1;
				}
			}
		}
		// imageIds[4] is the stone icon.
		ImageCache.release(imageIds[4]);
		imageIds[4] = -1;
		ImageCache.release(number1ImageId);
		number1ImageId = -1;
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the equipment tab 8: the weapon pictures and the digit strip are released, the
	 * player sprite is restored through ActorPhysics.restore, and the list and text are emptied.
	 */
	private void leaveScreen8() {
		leftInset = 0;
		rowOffsetY = 0;
		for (int i = 0; i < characterImageIds.length; i++) {
			ImageCache.release(characterImageIds[i]);
			characterImageIds[i] = -1;
		}
		ImageCache.release(number1ImageId);
		number1ImageId = -1;
		ActorPhysics.restore(gameWorld.world.sprites[gameWorld.world.playerIndex]);
		dialog.clear();
		scrollList.reset();
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the blacksmith's work screen 17 keeps its images; only the sprite and the list are
	 * reset.
	 */
	private static void leaveScreen17() {
		ActorPhysics.restore(gameWorld.world.sprites[gameWorld.world.playerIndex]);
		scrollList.reset();
	}

	/**
	 * Leaving the enchant screen 20: the weapon pictures and the stone icon are released, and the
	 * rest of its ids are forgotten before the flush.
	 */
	private static void leaveScreen20() {
		ActorPhysics.restore(gameWorld.world.sprites[gameWorld.world.playerIndex]);
		dialog.clear();
		scrollList.reset();
		for (int i = 0; i < characterImageIds.length; i++) {
			ImageCache.release(characterImageIds[i]);
			characterImageIds[i] = -1;
		}
		ImageCache.release(imageIds[4]);
		imageIds[4] = -1;
		arrowImageId = -1;
		misc4ImageId = -1;
		numberImageId = -1;
		bg3ImageId = -1;
		title1ImageId = -1;
		status1ImageId = -1;
		number1ImageId = -1;
		title2ImageId = -1;
		font5ImageId = -1;
		bg2ImageId = -1;
		misc3ImageId = -1;
		bg1ImageId = -1;
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the training tab 6: the body picture and the acupoint marker ids are forgotten and
	 * flushed.
	 */
	private static void leaveScreen6() {
		ActorPhysics.restore(gameWorld.world.sprites[gameWorld.world.playerIndex]);
		dialog.clear();
		scrollList.reset();
		skillPointImageId = -1;
		skillImageId = -1;
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the fusion screen 19: its ids are forgotten before the flush.
	 */
	private static void leaveScreen19() {
		numberImageId = -1;
		bg3ImageId = -1;
		title1ImageId = -1;
		bg2ImageId = -1;
		misc3ImageId = -1;
		bg1ImageId = -1;
		ImageCache.flushUnused();
	}

	/**
	 * Leaving the titles screen 14 keeps its images for the status tab it returns to.
	 */
	private static void leaveScreen14() {
		ActorPhysics.restore(gameWorld.world.sprites[gameWorld.world.playerIndex]);
		dialog.clear();
		scrollList.reset();
	}

	/**
	 * Draws the in-game menu background and the tab row, then the soft keys the screen allows.
	 */
	private void drawTabBar(Graphics g) {
		tierCount = (byte) GameConfig.tabScreenIds.length;
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		RenderUtil.drawTiledFrame(g, misc3ImageId, bg1ImageId, 240, 320);
		// Tabs sit 20 px apart from startX. Example: 4 tabs give 220 / 4 + 4 = 59.
		int startX = 220 / tierCount + 4;
		// The font4 strip holds 8 frames stacked vertically. The clip shows one frame, and the
		// image is shifted up by (tabScreenIds[i] - 5) frames, so a value of 5 shows the top frame.
		int frameHeight = ImageCache.images[font4ImageId].getHeight() / 8;
		// tabs left of the selection first, then the rest from the right, so the selected tab is drawn last
		for (int i = 0; i < tierIndex; i++) {
			int highlighted = 0;
			// Highlighting compares against i + cursorOffset and applies only in dialogMode 0.
			if (tierIndex == i + cursorOffset && dialogMode == 0) {
				g.setColor(16711680);
				highlighted = 1;
			} else {
				g.setColor(16777215);
			}
			// drawBar frame 1 is the highlighted tab plate and frame 0 the plain one.
			RenderUtil.drawBar(g, title2ImageId, startX + i * 20, 3, 60, highlighted, 2);
			g.setClip(startX + i * 20 + 7, 8, ImageCache.images[font4ImageId].getWidth(), frameHeight);
			g.drawImage(ImageCache.images[font4ImageId], startX + 7 + i * 20, 8 - frameHeight * (GameConfig.tabScreenIds[i] - 5), 0);
		}
		for (int i = tierCount - 1; i >= tierIndex; i--) {
			int highlighted = 0;
			if (tierIndex == i + cursorOffset && dialogMode == 0) {
				g.setColor(16711680);
				highlighted = 1;
			} else {
				g.setColor(16777215);
			}
			RenderUtil.drawBar(g, title2ImageId, startX + i * 20, 3, 60, highlighted, 2);
			g.setClip(startX + i * 20 + 7, 8, ImageCache.images[font4ImageId].getWidth(), frameHeight);
			g.drawImage(ImageCache.images[font4ImageId], startX + 7 + i * 20, 8 - frameHeight * (GameConfig.tabScreenIds[i] - 5), 0);
		}
		g.setClip(0, 0, 240, 320);
		// The left soft key is hidden on the quest tab 10 and the help screen 1; the right one is
		// hidden on the settings screen 2.
		if (currentScreen != 10 && currentScreen != 1) {
			drawSideButton(g, 0, 216, 315, (byte) 1);
		}
		if (currentScreen != 2) {
			drawSideButton(g, 0, 216, 315, (byte) 2);
		}
		g.setClip(0, 0, 240, 320);
	}

	/** Loads the resources of the requested screen and makes it current. */
	private void switchScreen() {
		// This check comes before the equality test, so while restoreFromSave is set the world is
		// re-initialised on every frame that keeps -7 requested, including frames where -7 is
		// already current.
		if (nextScreen == -7 && restoreFromSave) {
			gameWorld.init();
		}
		if (nextScreen == currentScreen) {
			return;
		}
		System.out.println("frameStateNew = " + nextScreen);
		// GameScreen.flakesReady is cleared whenever the world screen is left.
		if (currentScreen == -7) {
			GameScreen.flakesReady = false;
		}
		// frameCount is reset before the enter method runs, so the new screen counts from 0.
		frameCount = 0;
		// Each case loads the images and state of the screen being entered. Screens without a
		// case, such as -19, -10 and -16, need nothing loaded.
		switch (nextScreen) {
		case -18:
			enterScreenNeg18();
			break;
		case -17:
			enterScreenNeg17();
			break;
		case -15:
			enterScreenNeg15();
			break;
		case -13:
			enterScreenNeg13();
			break;
		case -11:
			enterScreenNeg11();
			break;
		case -9:
			enterScreenNeg9();
			break;
		case -8:
			setupExitDialog();
			break;
		case -7:
			loadWorld();
			break;
		case -6:
			loadTitleScreen();
			break;
		case -5:
			enterScreenNeg5();
			break;
		case -4:
			enterScreenNeg4();
			break;
		case -3:
			enterScreenNeg3();
			break;
		case -2:
			loadIntro();
			break;
		case 1:
			loadHelpText((byte) 1);
			break;
		case 2:
			enterScreen2();
			break;
		case 3:
			enterScreen3();
			break;
		case 4:
			loadHelpText((byte) 0);
			break;
		case 5:
			enterScreen5();
			break;
		case 6:
			setupSkillMenu();
			break;
		case 7:
			setupHelp();
			break;
		case 8:
			initResources();
			break;
		case 9:
			enterScreen9();
			break;
		case 10:
			setupStarMenu();
			break;
		case 11:
			resetSkillList();
			break;
		case 12:
			resetItemList();
			break;
		case 14:
			showRelicInfo();
			break;
		case 16:
			setupMenuImages();
			break;
		case 17:
			setupEnhance();
			break;
		case 18:
			setupNpcTalk();
			break;
		case 19:
			setupFusion();
			break;
		case 20:
			setupItemMenu();
			break;
		case 21:
			enterScreen21();
			break;
		case 22:
			loadNpcMenu();
			break;
		case 23:
			initMainMenu();
			break;
		case 24:
			initShopScreen();
			break;
		case 25:
			initUpgradeScreen();
			break;
		case 26:
			enterScreen26();
			break;
		case 56:
			loadActiveView();
			break;
		case 57:
			showSaveDialog();
			break;
		case 58:
			enterScreen58();
			break;
		default:
			break;
		}
		// currentScreen changes only after the enter method. Enter methods therefore still see the
		// screen being left in currentScreen; resetFade, loadMenuBackground and buildListMenu read
		// it.
		previousScreen = currentScreen;
		currentScreen = nextScreen;
	}

	/**
	 * Leave-place prompt 58: only the panel image is needed.
	 */
	private static void enterScreen58() {
		misc3ImageId = ImageCache.acquire("ui_misc3");
		imageCache.loadPending();
	}

	/**
	 * Soldier's quest screen 26: two rows, the greeting text, or the reward text when the side
	 * quest is ready.
	 */
	private void enterScreen26() {
		misc3ImageId = ImageCache.acquire("ui_misc3");
		buttonImageId = ImageCache.acquire("ui_button");
		selectedRow = 0;
		dialogMode = 0;
		itemCount = 2;
		starImageId = ImageCache.acquire("ui_star");
		misc4ImageId = ImageCache.acquire("ui_misc4");
		dialog.setSize(180, 45);
		dialog.setText("Ng\u01b0\u1eddi c\u00f3 th\u1ec3 gi\u00fap \u0111\u01b0\u1ee3c th\u00ec t\u1ed1t qu\u00e1");
		// The reward text applies when the quest one past activeQuests[1] has status 3. In that case
		// dialogMode becomes 4.
		if (GameState.activeQuests[1] != -1 && QuestTable.quests[GameState.activeQuests[1] + 1].status == 3) {
			dialogMode = 4;
			dialog.setText("V\u1ea5t v\u1ea9 qu\u00e1, \u0111\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng c\u1ee7a ng\u01b0\u1eddi");
		}
		imageCache.loadPending();
	}

	/**
	 * Upgrade screen 21: loads the menu images, the skill book icons and the level badge, and
	 * shows the price of the next level.
	 */
	private void enterScreen21() {
		bg1ImageId = ImageCache.acquire("ui_bg1");
		misc3ImageId = ImageCache.acquire("ui_misc3");
		status2ImageId = ImageCache.acquire("ui_status2");
		font5ImageId = ImageCache.acquire("ui_font5");
		status1ImageId = ImageCache.acquire("ui_status1");
		title1ImageId = ImageCache.acquire("ui_title1");
		font6ImageId = ImageCache.acquire("ui_font8");
		bg3ImageId = ImageCache.acquire("ui_bg3");
		font1ImageId = ImageCache.acquire("ui_font1");
		levelBadgeImageId = ImageCache.acquire(GameConfig.weaponImageKeys[1]);
		numberImageId = ImageCache.acquire("ui_number2");
		misc4ImageId = ImageCache.acquire("ui_misc4");
		// One icon per skill book. paintUpgradeScreen draws the first three.
		skillBookIconIds = new int[GameConfig.slotImageKeys.length];
		for (int i = 0; i < skillBookIconIds.length; i++) {
			skillBookIconIds[i] = ImageCache.acquire(GameConfig.slotImageKeys[i]);
		}
		buttonImageId = ImageCache.acquire("ui_button");
		title2ImageId = ImageCache.acquire("ui_title2");
		font4ImageId = ImageCache.acquire("ui_font4");
		font7ImageId = ImageCache.acquire("ui_font7_1");
		dialog.setSize(180, 45);
		String prefix = "C\u01b0\u1eddng h\u00f3a c\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng";
		String text;
		// GameState.scoreThresholds is indexed by levels 0 to 3. At level 4 or above, the cost is replaced by
		// the max-level text.
		if (GameState.levels[1] < 4) {
			text = prefix + GameState.scoreThresholds[GameState.levels[1]];
		} else {
			text = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
		}
		dialog.setText(text);
		GameScreen.effectImages[0] = ImageCache.acquire(GameConfig.effectImageKeys[2]);
		imageCache.loadPending();
	}

	/**
	 * Screen -15 opens on column 0, row 0, with both arrows unlit.
	 */
	private void enterScreenNeg15() {
		prevArrowFlash = 0;
		nextArrowFlash = 0;
		columnIndex = 0;
		rowIndex = 0;
		menuHighlight[0] = ImageCache.acquire("caidan_13");
		imageCache.loadPending();
	}

	/**
	 * Shop tab 9 opens on the first category with one unit, in the standard dialog colour and
	 * size.
	 */
	private void enterScreen9() {
		dialogMode = 0;
		scrollOffset = 0;
		selectedRow = 0;
		itemCount = (byte) GameStrings.shopCategories.length;
		quantity = 1;
		dialog.textColor = 16768094;
		dialog.setSize(180, 45);
		ImageCache.acquire("ui_number4");
		imageCache.loadPending();
	}


    // Loads the number font and icon images, clears the character sprite slots and resets the list state.
    private void initResources() {
        number1ImageId = ImageCache.acquire("ui_number1");
        // Weapon pictures load on first draw (drawPortrait), so every group starts empty.
        for (int i = 0; i < characterImageIds.length; i++) {
            characterImageIds[i] = -1;
        }
        for (int i = 0; i < GameScreen.skillIconIds.length; i++) {
            GameScreen.skillIconIds[i] = ImageCache.acquire(GameConfig.iconNames[i]);
        }
        imageCache.loadPending();
        scrollOffset = 0;
        itemCount = 3;
        // Long labels start scrolling from x 14.
        labelScrollX = 14;
        dialogMode = 0;
        previousWeaponIndex = -1;
    }

    // Forge screen: shows the forging cost (or the socketing hint when selectedRow is 1) and the level cap notes.
    private void setupEnhance() {
        // The blacksmith always works on the chosen weapon, activeItemIndex.
        equipSlot = GameState.activeItemIndex;
        // The socket list is built only for the punch option (selectedRow 1).
        if (selectedRow == 1) {
            equipSlot = GameState.activeItemIndex;
            buildListMenu((byte) 17);
        }
        dialogMode = 0;
        scrollOffset = 0;
        itemCount = 3;
        loadForgeScreen();
        dialog.textColor = 16768094;
        if (selectedRow == 1) {
            dialog.setText("\u0110\u1ee5c l\u1ed7 c\u00f3 th\u1ec3 l\u00e0m t\u0103ng ch\u1ee7ng lo\u1ea1i  kh\u1ea3m n\u1ea1m");
        } else {
            // GameState.progress is 1-based here, so it must be at least 1 to index tierCosts and
            // tierCaps.
            dialog.setText(new StringBuffer("C\u01b0\u1eddng h\u00f3a c\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng").append(GameState.tierCosts[GameState.progress - 1]).toString());
        }
        // The level notes are set after the cost text and replace it. tierCaps[4] is the top
        // cap; below it, the cap for the current forge level applies.
        if (GameState.items[equipSlot].attack >= GameState.tierCaps[4]) {
            dialog.setText("R\u00e8n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ed1c ");
        } else {
            if (GameState.items[equipSlot].attack >= GameState.tierCaps[GameState.progress - 1]) {
                dialog.setText("H\u00e3y n\u00e2ng c\u1ea5p ti\u1ec7m r\u00e8n \u0111\u1ec3 c\u00f3 th\u1ec3 ti\u1ebfp t\u1ee5c r\u00e8n v\u0169 kh\u00ed");
            }
        }
        imageCache.loadPending();
    }

    /**
     * Blacksmith screen 16: the options from the top and the menu images.
     */
    private void setupMenuImages() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.forgeOptions.length;
        scrollOffset = 0;
        selectedRow = 0;
        bg1ImageId = ImageCache.acquire("ui_bg1");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        bg2ImageId = ImageCache.acquire("ui_bg2");
        font5ImageId = ImageCache.acquire("ui_font5");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        status1ImageId = ImageCache.acquire("ui_status1");
        title1ImageId = ImageCache.acquire("ui_title1");
        bg3ImageId = ImageCache.acquire("ui_bg3");
        misc4ImageId = ImageCache.acquire("ui_misc4");
        dialog.setText("Mu\u1ed1n v\u0169 kh\u00ed m\u1ea1nh h\u01a1n? T\u00ecm ta l\u00e0 \u0111\u00fang r\u1ed3i");
        dialog.setSize(180, 45);
        imageCache.loadPending();
    }

    // Finds the kind 13 item, opens panel 20 and computes the price of the selected entry for the current level.
    private void setupItemMenu() {
        cursorOffset = 0;
        tierIndex = 0;
        tierCount = (byte) GameStrings.levelNames.length;
        font.stringWidth(GameStrings.levelNames[0]);
        equipSlot = -1;
        // Grade-0 stone stack (item 13), which enchanting consumes. It stays -1 when no such stack
        // is held.
        for (int i = 0; i < GameState.items.length; i++) {
            if (GameState.items[i].itemId == 13) {
                equipSlot = (short) i;
                break;
            }
        }
        dialogMode = 0;
        selectedRow = 0;
        buildListMenu((byte) 20);
        // Opens on effect 0's label and value.
        dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[0])).append(GameConfig.effectTable[0][1]).toString());
        scrollOffset = 0;
        canReturn = false;
        loadStatusScreen();
        // Example: an effect price of 400 at grade index 0 with moneyScale 2 gives 400 * 1 / 2 =
        // 200.
        costPreview = GameConfig.effectTable[itemIds[scrollList.selected]][0] * (tierIndex + 1) / moneyScale;
        imageCache.loadPending();
    }

    /**
     * Items tab 7: the consumable list and the effect text of its first item.
     */
    private void setupHelp() {
        dialogMode = 0;
        selectedRow = 0;
        buildListMenu((byte) 7);
        // itemIds[0] is -1 when nothing matched, so the text is set only for a real item.
        if (GameState.items != null && itemIds[0] >= 0 && GameState.items[itemIds[0]].itemId != -1) {
            dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[0]].itemId]);
        }
    }

    /**
     * The mage's screen 18: options from the top, and the status images the enchant screen also
     * draws.
     */
    private void setupNpcTalk() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.mageOptions.length;
        scrollOffset = 0;
        selectedRow = 0;
        misc4ImageId = ImageCache.acquire("ui_misc4");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        loadStatusScreen();
        dialog.setText("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        imageCache.loadPending();
    }

    /**
     * Training tab 6: the acupoint list and the text of acupoint 0.
     */
    private void setupSkillMenu() {
        buildListMenu((byte) 6);
        dialog.setSize(180, 45);
        dialog.setText(ActorPhysics.getDescription((byte) 0));
        title1ImageId = ImageCache.acquire("ui_title1");
        skillImageId = ImageCache.acquire("ui_skill");
        skillPointImageId = ImageCache.acquire("ui_skillpoint");
        imageCache.loadPending();
    }

    /**
     * Quest tab 10 opens on slot 0.
     */
    private void setupStarMenu() {
        starImageId = ImageCache.acquire("ui_star");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        imageCache.loadPending();
        questSlot = 0;
        arrowImageId = ImageCache.acquire("ui_arrow");
        // The status text is shown only when the first star slot is filled, because questSlot
        // starts at index 0.
        if (GameState.activeQuests[0] != -1) {
            dialog.setSize(180, 45);
            dialog.setText(buildStatusText(GameState.activeQuests[questSlot]));
        }
    }

    // Stone fusion screen: finds the kind 13 item, derives how many fusions it allows and their price.
    private void setupFusion() {
        cursorOffset = 0;
        tierIndex = 0;
        tierCount = (byte) (GameStrings.levelNames.length - 1);
        font.stringWidth(GameStrings.advancedLevelNames[0]);
        dialogMode = 0;
        for (int i = 0; i < GameState.items.length; i++) {
            if (GameState.items[i].itemId == 13) {
                equipSlot = (short) i;
                break;
            }
        }
        // Fusions allowed = stones / unitCosts[0]. Example: 25 stones at 10 per fusion allow 2.
        quantity = (byte) (GameState.items[equipSlot].count / GameConfig.unitCosts[0]);
        bg1ImageId = ImageCache.acquire("ui_bg1");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        bg2ImageId = ImageCache.acquire("ui_bg2");
        arrowImageId = ImageCache.acquire("ui_arrow");
        title1ImageId = ImageCache.acquire("ui_title1");
        bg3ImageId = ImageCache.acquire("ui_bg3");
        numberImageId = ImageCache.acquire("ui_number3");
        dialog.setText("Gi\u00fap b\u1ea1n h\u1ee3p th\u00e0nh ma th\u1ea1ch c\u1ea5p th\u1ea5p th\u00e0nh ma th\u1ea1ch c\u1ea5p cao");
        // Each fusion costs 250 per grade step. Example: 2 fusions at grade index 0 cost 500, at
        // grade index 1 they cost 1000, both divided by moneyScale.
        costPreview = quantity * 250 * (tierIndex + 1) / moneyScale;
        imageCache.loadPending();
    }

    /**
     * System menu tab 11: rows from the top.
     */
    private void resetSkillList() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.gameMenu.length;
        scrollOffset = 0;
        selectedRow = 0;
    }

    /**
     * Titles screen 14: the list of titles, and the text of the worn title, which is how to earn
     * it while it is not earned, or its bonus once it is.
     */
    private void showRelicInfo() {
        dialog.setSize(180, 55);
        buildListMenu((byte) 14);
        if (GameState.titleStates[GameState.currentTitle] == -1) {
            dialog.setText(GameStrings.achievementTexts[GameState.currentTitle]);
            return;
        }
        dialog.setText(GameStrings.statBonuses[GameState.currentTitle]);
    }

    /**
     * Quick menu 12: rows from the top.
     */
    private void resetItemList() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.quickMenu.length;
        scrollOffset = 0;
        selectedRow = 0;
    }

    /**
     * Full-screen text for the -8 prompt, in white. exitPromptMode picks the text.
     */
    private void setupExitDialog() {
        dialog.setSize(220, 320);
        dialog.setText(GameStrings.confirmPrompts[exitPromptMode]);
        dialog.textColor = 16777215;
    }

    // Hands the pending key to the current screen's handler, then drains or discards the released keys.
    private void handleQueuedKey() {
        // The drain starts at the front of the queue; screens that drain it read from here up to
        // keyQueueSize.
        keyQueueHead = 0;
        switch (currentScreen) {
            case -19:
                // -1 means no key was pressed since the last paint, so each handler runs at most
                // once per frame.
                if (pendingKey > -1) {
                    handleLoadingKey(pendingKey);
                }
                break;
            case -18:
                if (pendingKey > -1) {
                    goToSettings();
                }
                break;
            case -17:
                if (pendingKey > -1) {
                    handleSoundOptionKey(pendingKey);
                }
                break;
            case -16:
                if (pendingKey > -1) {}
                break;
            case -15:
                if (pendingKey > -1) {
                    handleScreenNeg15Key(pendingKey);
                }
                break;
            case -13:
                if (pendingKey > -1) {
                    handleStageSelectKey(pendingKey);
                }
                break;
            case -11:
                if (pendingKey > -1) {}
                break;
            case -10:
                if (pendingKey > -1) {
                    applyPendingScreen();
                }
                break;
            case -8:
                if (pendingKey > -1) {
                    handleExitKey(pendingKey);
                }
                break;
            case -7:
                if (pendingKey > -1) {
                    relayKeyToGame(pendingKey);
                }
                // The world gets every release, so held directions end even when several keys were
                // released in one frame.
                while (keyQueueHead < keyQueueSize) {
                    relayNavKey(keyQueue[keyQueueHead++]);
                }
                break;
            case -6:
                if (pendingKey > -1) {
                    handleGameMenuKey(pendingKey);
                }
                break;
            case -5:
                if (pendingKey > -1) {
                    handleTitlePromptKey(pendingKey);
                }
                break;
            case -3:
                if (pendingKey > -1) {
                    handleSoundToggleKey(pendingKey);
                }
                break;
            case -2:
                if (pendingKey > -1) {
                    skipBootScreen();
                }
                break;
            case 1:
                if (pendingKey > -1) {
                    handleListKey(pendingKey);
                }
                break;
            case 2:
                if (pendingKey > -1) {
                    handleVolumeKey(pendingKey);
                }
                break;
            case 3:
                if (pendingKey > -1) {
                    handleStoryKey(pendingKey);
                }
                // The story screen only discards the releases.
                while (keyQueueHead < keyQueueSize) {
                    keyQueueHead++;
                }
                break;
            case 4:
                if (pendingKey > -1) {
                    handleInfoKey(pendingKey);
                }
                break;
            case 5:
                if (pendingKey > -1) {
                    handleShopKey(pendingKey);
                }
                break;
            case 6:
                if (pendingKey > -1) {
                    handleTrainKey(pendingKey);
                }
                break;
            case 7:
                if (pendingKey > -1) {
                    handleItemKey2(pendingKey);
                }
                break;
            case 8:
                if (pendingKey > -1) {
                    handleEquipKey(pendingKey);
                }
                break;
            case 9:
                if (pendingKey > -1) {
                    handleConfirm(pendingKey);
                }
                // Each release cancels the pending quantity step, so a held key steps the quantity
                // once.
                while (keyQueueHead < keyQueueSize) {
                    keyQueueHead++;
                    clearDirection();
                }
                break;
            case 10:
                if (pendingKey > -1) {
                    handleTabKey(pendingKey);
                }
                break;
            case 11:
                if (pendingKey > -1) {
                    handleOptionKey(pendingKey);
                }
                break;
            case 12:
                if (pendingKey > -1) {
                    handleRowKey(pendingKey);
                }
                break;
            case 14:
                if (pendingKey > -1) {
                    handleStageKey(pendingKey);
                }
                break;
            case 16:
                if (pendingKey > -1) {
                    handleMenuKey4(pendingKey);
                }
                break;
            case 17:
                if (pendingKey > -1) {
                    handleForgeKey(pendingKey);
                }
                break;
            case 18:
                if (pendingKey > -1) {
                    handleUpgradeKey(pendingKey);
                }
                break;
            case 19:
                if (pendingKey > -1) {
                    handleItemKey3(pendingKey);
                }
                break;
            case 20:
                if (pendingKey > -1) {
                    handleSkillKey(pendingKey);
                }
                break;
            case 21:
                if (pendingKey > -1) {
                    handleUpgradeCommand(pendingKey);
                }
                break;
            case 22:
                if (pendingKey > -1) {
                    handleMenuKey(pendingKey);
                }
                break;
            case 23:
                if (pendingKey > -1) {
                    handleMenuKey2(pendingKey);
                }
                while (keyQueueHead < keyQueueSize) {
                    keyQueueHead++;
                    clearDirection();
                }
                break;
            case 24:
                if (pendingKey > -1) {
                    handleItemKey(pendingKey);
                }
                while (keyQueueHead < keyQueueSize) {
                    keyQueueHead++;
                    clearDirection();
                }
                break;
            case 25:
                if (pendingKey > -1) {
                    handleBuyKey(pendingKey);
                }
                break;
            case 26:
                if (pendingKey > -1) {
                    handleQuestKey(pendingKey);
                }
                break;
            case 56:
                if (pendingKey > -1) {
                    activeView.handleKeyPress(pendingKey);
                }
                // handleKeyRelease runs once per queued release, not per press.
                while (keyQueueHead < keyQueueSize) {
                    keyQueueHead++;
                    activeView.handleKeyRelease();
                }
                break;
            case 57:
                if (pendingKey > -1) {
                    handleMenuSelect(pendingKey);
                }
                while (keyQueueHead < keyQueueSize) {
                    relayNavKey(keyQueue[keyQueueHead++]);
                }
                break;
            case 58:
                if (pendingKey > -1) {
                    handleScreen58Key(pendingKey);
                }
                while (keyQueueHead < keyQueueSize) {
                    relayNavKey(keyQueue[keyQueueHead++]);
                }
                break;
            default:
                break;
        }
        // Both are cleared whatever the screen, so a key pressed on one screen is never handled by
        // the next one.
        keyQueueSize = 0;
        pendingKey = -1;
    }

    // Select moves on to screen -13, back returns to screen -7.
    private static void handleScreen58Key(int key) {
        switch (key) {
            case 5:
            case 10:
                nextScreen = -13;
                return;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
    }

    // Save prompt: select flags a save unless the current map forbids it, back returns to screen -7.
    private void handleMenuSelect(int key) {
        if (savePending == 0) {
            switch (key) {
                case 5:
                case 10:
                    // battleMode 1 or 2 marks places where saving is refused.
                    if (GameScreen.battleMode >= 1 && GameScreen.battleMode <= 2) {
                        Notifier.show("Kh\u00f4ng th\u1ec3 nh\u1edb \u1edf \u0111\u00e2y");
                        return;
                    }
                    // The save itself runs a few frames later in updateSaveTimer, which gives
                    // screen 57 time to show its status label.
                    savePending = 1;
                    return;
                case 11:
                    nextScreen = -7;
                    break;
                default:
                    break;
            }
        }
    }

    private void clearDirection() {
        directionInput = -1;
    }

    /**
     * Runs on the MIDP event thread. It only records the mapped key; the screen handlers run later
     * from paint.
     */
    public final void keyPressed(int key) {
        if (Notifier.isShowing()) {
            Notifier.dismiss();
            // Once the last notice is gone and the game is in state 55, requestedState is restored from
            // the saved prevState.
            if (!Notifier.isShowing() && gameWorld.gameState == 55) {
                gameWorld.requestedState = gameWorld.prevState;
            }
        } else {
            // While keyLock is 1, every key is swallowed. Only mapped key 10 clears the stage,
            // and even that key is not dispatched.
            if (keyLock == 1) {
                if (KeyMapper.mapKey(key) == 10) {
                    keyLock = 0;
                }
                return;
            }
            // Only the last press before a paint is kept.
            pendingKey = KeyMapper.mapKey(key);
        }
        if (inGame) {
            // These checks run on every press during a game, including presses that only closed a
            // notice. prevState is saved before each box, so that the box can return to the
            // current state.
            if (GameState.score >= 200000 && GameState.titleStates[9] != 0) {
                gameWorld.prevState = gameWorld.gameState;
                gameWorld.showTextBox(9);
            }
            if (GameState.trainedCount >= 50 && GameState.titleStates[10] != 0) {
                gameWorld.prevState = gameWorld.gameState;
                gameWorld.showTextBox(10);
            }
        }
    }

    /**
     * Runs on the event thread. More than eight releases in one frame are dropped.
     */
    public final void keyReleased(int key) {
        if (keyQueueSize < 8) {
            keyQueue[keyQueueSize++] = KeyMapper.mapKey(key);
        }
    }

    // Up/down cycle through five rows and flash the matching arrow, left/right toggle between two columns.
    private void handleScreenNeg15Key(int key) {
        switch (key) {
            case 2:
                // Up from row 0 wraps to row 4, and down from 4 wraps to 0, as the two checks
                // below show.
                rowIndex--;
                prevArrowFlash = 4;
                if (rowIndex < 0) {
                    rowIndex = 4;
                    return;
                }
                break;
            case 4:
            case 6:
                // Left and right both flip columnIndex between 0 and 1.
                columnIndex++;
                columnIndex %= 2;
                return;
            case 8:
                rowIndex++;
                nextArrowFlash = 4;
                if (rowIndex > 4) {
                    rowIndex = 0;
                    return;
                }
                break;
            case 11:
                nextScreen = -6;
                break;
            default:
                break;
        }
    }

    /**
     * Shop tab 9: the tab keys work only while browsing categories. Everything else is the
     * merchant's shop handler, shared with screen 23.
     */
    private void handleConfirm(int key) {
        if (dialogMode == 0) {
            handleCharacterKey(key);
        }
        handleMenuKey2(key);
    }

    // Steps the quantity spinner and clamps it to what can be sold (screen 24) or afforded and carried.
    private void updateAmount() {
        if (currentScreen == 23 || currentScreen == 9 || currentScreen == 24) {
            // Room left under the stack limit of 99.
            byte room = (byte) (99 - ownedCounts[scrollList.selected]);
            byte limit;
            if (currentScreen == 24) {
                // Selling: up to the whole stack.
                limit = GameState.items[itemIds[scrollList.selected]].count;
            } else {
                // Buying: the smaller of the room and what the money pays for. Example: price 50,
                // moneyScale 1, gold 230 and 97 owned give min(2, 4) = 2.
                limit = (byte) Math.min(room, GameState.gold / (GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale));
            }
            if (directionInput == 3 && dialogMode == 3) {
                // Steps wrap: below 1 goes to the limit, and above the limit goes back to 1.
                quantity = quantity > 1 ? (byte) (quantity - 1) : limit;
            }
            if (directionInput == 1 && dialogMode == 3) {
                quantity = quantity < limit ? (byte) (quantity + 1) : (byte) 1;
            }
            // Applied on every call, so a limit that drops (money spent, a stack sold) pulls the
            // quantity down with it.
            quantity = (byte) Math.min(quantity, limit);
        }
    }

    // Equipment screen: select picks a weapon from the list and confirms the swap, back cancels it.
    private void handleEquipKey(int key) {
        byte b;
        int previousSelection = scrollList.selected;
        // The tab keys work only in mode 0; handleCharacterKey checks that.
        handleCharacterKey(key);
        switch (key) {
            case 2:
                // In dialogMode 1 the cursor picks a weapon, and GameState.activeItemIndex follows it at once as a
                // preview. Back restores previousWeaponIndex.
                if (dialogMode == 1) {
                    previousSelection = scrollList.selected;
                    scrollList.moveSelection(2);
                    GameState.activeItemIndex = itemIds[scrollList.selected];
                    break;
                } else {
                    if (scrollOffset > 0) {
                        b = (byte) (scrollOffset - 1);
                    } else {
                        b = 0;
                    }
                    scrollOffset = b;
                    break;
                }
            case 5:
            case 10:
                if (dialogMode == 0) {
                    // countSpecialItems 1 shows the no-items notice instead of opening the
                    // chooser.
                    if (GameState.countSpecialItems() == 1) {
                        Notifier.show("Kh\u00f4ngV\u1eadt ph\u1ea9m");
                        break;
                    } else {
                        // Saved before GameState.activeItemIndex is overwritten, so cancel and failure can restore
                        // it and confirm can unequip it.
                        previousWeaponIndex = GameState.activeItemIndex;
                        // Socket 0 holds the weapon's special effect. During a battle its world
                        // ids are removed before the swap, and the new weapon's ids are registered
                        // after it.
                        if (GameScreen.battleMode != 0 && GameState.activeItemIndex >= 0 && GameState.items[GameState.activeItemIndex].sockets[0] != -1) {
                            if (GameState.items[GameState.activeItemIndex].sockets[0] == 9) {
                                gameWorld.world.removeId((short) 92);
                                gameWorld.world.removeId((short) 93);
                            } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 11) {
                                gameWorld.world.removeId((short) 95);
                            } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 12) {
                                gameWorld.world.removeId((short) 97);
                            }
                        }
                        // Builds the weapon list and previews its first entry as the chosen
                        // weapon.
                        buildListMenu((byte) 8);
                        GameState.activeItemIndex = itemIds[scrollList.selected];
                        dialogMode = 1;
                        break;
                    }
                } else {
                    if (GameState.activeItemIndex != -1) {
                        // The old weapon must be unequipped first: if the same weapon is picked
                        // again, its flag ends up at 1. With no weapon worn before there is none to take off.
                        if (previousWeaponIndex >= 0) {
                            GameState.items[previousWeaponIndex].inUse = 0;
                        }
                        GameState.items[GameState.activeItemIndex].inUse = 1;
                        Notifier.show("Thay \u0111\u1ed5i trang b\u1ecb");
                        // Only the new weapon's group picture is kept.
                        int equipSlot2 = getCharacterSlot(GameState.items[GameState.activeItemIndex]);
                        for (int j = 0; j < characterImageIds.length; j++) {
                            if (j != equipSlot2) {
                                ImageCache.release(characterImageIds[j]);
                                characterImageIds[j] = -1;
                            }
                        }
                        ImageCache.flushUnused();
                        if (GameScreen.battleMode != 0 && GameState.activeItemIndex >= 0 && GameState.items[GameState.activeItemIndex].sockets[0] != -1) {
                            gameWorld.world.registerId((short) 94);
                            if (GameState.items[GameState.activeItemIndex].sockets[0] == 9) {
                                gameWorld.world.registerId((short) 92);
                                gameWorld.world.registerId((short) 93);
                            } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 10) {
                                gameWorld.world.registerId((short) 96);
                            } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 11) {
                                gameWorld.world.registerId((short) 95);
                            } else if (GameState.items[GameState.activeItemIndex].sockets[0] == 12) {
                                gameWorld.world.registerId((short) 91);
                                gameWorld.world.registerId((short) 97);
                            }
                        }
                    } else {
                        GameState.activeItemIndex = (byte) previousWeaponIndex;
                        Notifier.show("Thay \u0111\u1ed5i th\u1ea5t b\u1ea1i");
                    }
                    dialogMode = 0;
                    // Both outcomes close the chooser and empty the list.
                    scrollList.reset();
                    break;
                }
            case 8:
                if (dialogMode == 1) {
                    scrollList.moveSelection(8);
                    GameState.activeItemIndex = itemIds[scrollList.selected];
                    break;
                } else {
                    // scrollOffset is kept between 0 and 3 - itemCount.
                    if (scrollOffset < (byte) (3 - itemCount)) {
                        b = (byte) (scrollOffset + 1);
                    } else {
                        b = (byte) (3 - itemCount);
                    }
                    scrollOffset = b;
                    break;
                }
            case 11:
                if (dialogMode == 1) {
                    dialogMode = 0;
                    scrollList.reset();
                    GameState.activeItemIndex = (byte) previousWeaponIndex;
                    break;
                } else {
                    nextScreen = -7;
                    break;
                }
            default:
                break;
        }
        // A new selection restarts the label scroll from x 14.
        if (previousSelection != scrollList.selected) {
            labelScrollX = 14;
        }
    }

    // Maps a weapon kind to the character sprite slot it uses.
    private static int getCharacterSlot(ActionEntry actionEntry) {
        // Defaults to group 0 for any id not listed. Examples: 28 gives 2, 36 gives 2 and 39 gives
        // 4.
        int i = 0;
        if (actionEntry.itemId >= 26 && actionEntry.itemId <= 30) {
            i = actionEntry.itemId - 26;
        } else if (actionEntry.itemId == 31) {
            i = 0;
        } else if (actionEntry.itemId == 32 || actionEntry.itemId == 35) {
            i = 1;
        } else if (actionEntry.itemId == 33 || actionEntry.itemId == 36) {
            i = 2;
        } else if (actionEntry.itemId == 34 || actionEntry.itemId == 37) {
            i = 3;
        } else if (actionEntry.itemId == 38 || actionEntry.itemId == 39) {
            i = 4;
        }
        return i;
    }

    /**
     * Items tab 7: browse the consumables. Select opens Use or Cancel for usable ones, and Use
     * applies the item through runAction and removes one unit.
     */
    private void handleItemKey2(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 2:
                if (dialogMode == 0) {
                    scrollList.moveSelection(2);
                    // A -1 row (empty list) keeps the old text.
                    if (itemIds[scrollList.selected] >= 0) {
                        dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[scrollList.selected]].itemId]);
                        return;
                    }
                    break;
                }
                // In the confirm dialog, up and down toggle selectedRow between 0 and 1. Only 0
                // lets select use the item.
                selectedRow = selectedRow == 0 ? (byte) 1 : (byte) 0;
                return;
            case 5:
            case 10:
                if (dialogMode == 1 && selectedRow == 0) {
                    // Category 12 items (the return trip) are refused when battleMode is already
                    // 0.
                    if (GameScreen.battleMode == 0 && GameState.items[itemIds[scrollList.selected]].category == 12) {
                        Notifier.show("\u0110\u00e3 \u1edf th\u00e0nh ch\u00ednh");
                    } else {
                        runAction(GameState.items[itemIds[scrollList.selected]].itemId, GameState.items[itemIds[scrollList.selected]].category);
                        // With one unit left the row disappears, and the text then follows the row
                        // that moved under the cursor.
                        if (GameState.items[itemIds[scrollList.selected]].count == 1) {
                            GameState.consumeItemAt(itemIds[scrollList.selected], 1);
                            scrollList.removeItem(scrollList.selected);
                            dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[scrollList.selected]].itemId]);
                        } else {
                            GameState.consumeItemAt(itemIds[scrollList.selected], 1);
                        }
                    }
                }
                if (itemIds[scrollList.selected] >= 0) {
                    // Select from browsing opens the menu only for items 0 to 5 and 21; any select
                    // from the menu closes it.
                    dialogMode = (dialogMode != 0 || !(GameState.items[itemIds[scrollList.selected]].itemId <= 5 || GameState.items[itemIds[scrollList.selected]].itemId == 21)) ? (byte) 0 : (byte) 1;
                    return;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    scrollList.moveSelection(8);
                    if (itemIds[scrollList.selected] >= 0) {
                        dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[scrollList.selected]].itemId]);
                        return;
                    }
                    break;
                }
                selectedRow = selectedRow == 0 ? (byte) 1 : (byte) 0;
                return;
            case 11:
                if (dialogMode == 0) {
                    nextScreen = -7;
                    return;
                }
                dialogMode = 0;
                selectedRow = 0;
                break;
            default:
                break;
        }
    }

    // Training screen: select spends a point to raise the chosen attribute up to its cap.
    private void handleTrainKey(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 2:
                scrollList.moveSelection(2);
                break;
            case 5:
            case 10:
                // Points are spent only on opened acupoints (level above 0) while points remain.
                if (GameState.trainingPoints > 0 && GameState.acupointLevels[scrollList.selected] != 0) {
                    // Acupoints 0 to 6 rise to 10, and 7 to 11 rise to 5.
                    if (scrollList.selected <= 6) {
                        if (GameState.acupointLevels[scrollList.selected] < 10) {
                            GameState.acupointLevels[scrollList.selected]++;
                            GameState.trainingPoints--;
                            // GameState.trainedCount feeds the 50-training check in keyPressed.
                            GameState.trainedCount++;
                            dialog.setText(ActorPhysics.getDescription((byte) scrollList.selected));
                            Notifier.show("Tu luy\u1ec7nTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("Tu luy\u1ec7n\u0110\u00e3 \u0111\u1ea7y");
                        break;
                    }
                    if (scrollList.selected <= 11) {
                        if (GameState.acupointLevels[scrollList.selected] < 5) {
                            GameState.acupointLevels[scrollList.selected]++;
                            GameState.trainingPoints--;
                            GameState.trainedCount++;
                            dialog.setText(ActorPhysics.getDescription((byte) scrollList.selected));
                            Notifier.show("Tu luy\u1ec7nTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("Tu luy\u1ec7n\u0110\u00e3 \u0111\u1ea7y");
                    }
                    break;
                }
                // Failure: an unopened acupoint and a lack of points each give their own notice.
                if (GameState.acupointLevels[scrollList.selected] == 0) {
                    Notifier.show("Ch\u01b0a qua");
                    break;
                }
                Notifier.show("\u0110i\u1ec3m t\u01b0 ch\u1ea5tKh\u00f4ng \u0111\u1ee7");
                break;
            case 8:
                scrollList.moveSelection(8);
                break;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
        // After every key the text shows the selection; unopened acupoints stay hidden.
        if (GameState.acupointLevels[scrollList.selected] == 0) {
            dialog.setText("????");
            return;
        }
        dialog.setText(ActorPhysics.getDescription((byte) scrollList.selected));
    }

    // Start/exit prompt: select carries out the chosen command, back leaves the prompt.
    private void handleExitKey(int key) {
        switch (key) {
            case 5:
            case 10:
                // exitPromptMode 0 resets the first hero's stats, 1 quits the app, and 2 releases
                // the world and returns to screen -6.
                switch (exitPromptMode) {
                    case 0:
                        // Command 0 starts the new game through the countdown and resets the
                        // hero's level and experience.
                        menuFlag = menuCursor;
                        confirmTimer = 0;
                        GameState.levels[0] = 1;
                        GameState.experience[0] = 0;
                        return;
                    case 1:
                        // Quit: the loop flag is cleared before the MIDlet is destroyed.
                        stopLoop();
                        midlet.destroyApp(true);
                        return;
                    case 2:
                        gameWorld.release();
                        inGame = false;
                        nextScreen = -6;
                        return;
                    default:
                        return;
                }
            case 11:
                switch (exitPromptMode) {
                    case 0:
                        nextScreen = -6;
                        return;
                    case 1:
                        nextScreen = -6;
                        return;
                    case 2:
                        // Backing out of command 2 returns to the stage screen for the current
                        // tierIndex.
                        nextScreen = GameConfig.tabScreenIds[tierIndex];
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }


    // Forge screen: forging the selected weapon (option 0) or punching a socket (option 1)
    private void handleForgeKey(int keyCode) {
        byte next;
        switch (keyCode) {
            // Up and down move the socket list only in punch mode (selectedRow 1).
            case 2:
                if (selectedRow == 1) {
                    scrollList.moveSelection(2);
                    if (scrollOffset > 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                        next = scrollOffset;
                    } else {
                        next = (byte) 0;
                    }
                    scrollOffset = next;
                }
                break;
            case 5:
            case 10:
                // Always works on the chosen weapon.
                equipSlot = GameState.activeItemIndex;
                if (selectedRow == 0) {
                    if (GameState.items[equipSlot].attack >= GameState.tierCaps[4]) {
                        Notifier.show("R\u00e8n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ed1c ");
                        break;
                    }
                    // tierCaps, tierCosts and tierCounts are indexed by progress-1, so
                    // GameState.progress must be 1..5 here. The absolute cap tierCaps[4] is tested first
                    // so that its message wins over the upgrade hint.
                    if (GameState.items[equipSlot].attack >= GameState.tierCaps[GameState.progress - 1]) {
                        dialog.setText("H\u00e3y n\u00e2ng c\u1ea5p ti\u1ec7m r\u00e8n \u0111\u1ec3 c\u00f3 th\u1ec3 ti\u1ebfp t\u1ee5c r\u00e8n v\u0169 kh\u00ed");
                        break;
                    }
                    // When money is short and billing is enabled, the billing client offers money
                    // instead of the notice.
                    if (GameState.gold < GameState.tierCosts[GameState.progress - 1] / moneyScale) {
                        if (GameConfig.billingEnabled == 1) {
                            requestType = 1;
                            forumClient.showResult(requestType, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(GameStrings.itemNames[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                    // every fifth forge also raises both bonus stats
                    if (GameState.items[equipSlot].forgeCount > 0 && GameState.items[equipSlot].forgeCount % 5 == 0) {
                        GameState.items[equipSlot].quality++;
                        GameState.items[equipSlot].status++;
                    }
                    GameState.items[equipSlot].forgeCount++;
                    // Example: smithy level 2 adds tierCounts[1] forge points and charges
                    // tierCosts[1] / moneyScale, which also counts toward score.
                    GameState.items[equipSlot].attack += GameState.tierCounts[GameState.progress - 1];
                    GameState.gold -= GameState.tierCosts[GameState.progress - 1] / moneyScale;
                    GameState.score += GameState.tierCosts[GameState.progress - 1] / moneyScale;
                    Notifier.show("R\u00e8nTh\u00e0nh c\u00f4ng");
                    break;
                }
                if (selectedRow == 1) {
                    // -2 is a closed socket and -1 an opened empty one; only closed sockets can be
                    // punched.
                    if (GameState.items[GameState.activeItemIndex].sockets[scrollList.selected] == -2) {
                        // Punch price = weapon level * 525 * (socket index + 1). Example: level 3,
                        // socket index 2, moneyScale 1 give 3 * 525 * 3 = 4725.
                        int cost = GameState.items[GameState.activeItemIndex].level * 525 * (scrollList.selected + 1) / moneyScale;
                        if (GameState.gold >= cost) {
                            GameState.gold -= cost;
                            GameState.score += cost;
                            GameState.items[GameState.activeItemIndex].sockets[scrollList.selected] = -1;
                            Notifier.show("\u0110\u1ee5c l\u1ed7Th\u00e0nh c\u00f4ng");
                            // buildListMenu rebuilds this screen. Saving the list position first
                            // and writing it back afterwards keeps the cursor on the slot just
                            // punched.
                            savedCursor = (byte) scrollList.selected;
                            savedScroll = (byte) scrollList.scrollOffset;
                            buildListMenu((byte) currentScreen);
                            scrollList.selected = savedCursor;
                            scrollList.scrollOffset = savedScroll;
                            break;
                        }
                        if (GameConfig.billingEnabled == 1) {
                            requestType = 1;
                            forumClient.showResult(requestType, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(GameStrings.itemNames[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                    Notifier.show("\u0110\u00e3 m\u1edf");
                }
                break;
            case 8:
                if (selectedRow == 1) {
                    scrollList.moveSelection(8);
                    if (scrollOffset < (byte) (3 - itemCount)) {
                        scrollOffset = (byte) (scrollOffset + 1);
                        next = scrollOffset;
                    } else {
                        next = (byte) (3 - itemCount);
                    }
                    scrollOffset = next;
                }
                break;
            case 11:
                // Back: mode 0 returns to the blacksmith menu 16, mode 3 goes to 0, and other
                // modes step down one.
                if (dialogMode == 0) {
                    nextScreen = 16;
                } else if (dialogMode == 3) {
                    dialogMode = (byte) 0;
                } else {
                    dialogMode = (byte) (dialogMode - 1);
                }
                if (dialogMode == 0) {}
                break;
        }
        // The preview is recomputed after every key for the option shown.
        if (selectedRow == 0) {
            costPreview = GameState.tierCosts[GameState.progress - 1] / moneyScale;
            return;
        }
        if (selectedRow == 1) {
            costPreview = GameState.items[GameState.activeItemIndex].level * 525 * (scrollList.selected + 1) / moneyScale;
        }
    }

    // Forge main menu: open a sub screen or upgrade the forge itself
    private void handleMenuKey4(int keyCode) {
        byte next;
        switch (keyCode) {
            case 5:
            case 10:
                // Rows 0 and 1 open the work screen 17, where selectedRow picks forge or punch.
                // Row 2 asks to upgrade the smithy while below level 5, and later rows leave.
                if (dialogMode == 0) {
                    if (selectedRow != 0) {
                        if (selectedRow != 1) {
                            if (selectedRow != 2) {
                                nextScreen = -7;
                                break;
                            } else {
                                if (GameState.progress < 5) {
                                    dialogMode = (byte) (dialogMode + 1);
                                }
                                break;
                            }
                        }
                        nextScreen = 17;
                        break;
                    }
                    nextScreen = 17;
                    break;
                } else if (dialogMode == 1) {
                    // Upgrade price = (progress * 10 - 8) * 625. Example: progress 1 costs 2 * 625
                    // = 1250, and progress 4 costs 32 * 625 = 20000, both divided by moneyScale.
                    if (GameState.gold >= (GameState.progress * 10 - 8) * 625 / moneyScale) {
                        GameState.gold -= (GameState.progress * 10 - 8) * 625 / moneyScale;
                        GameState.score += (GameState.progress * 10 - 8) * 625 / moneyScale;
                        // Level 5 is the top; reaching it closes the question.
                        GameState.progress++;
                        if (GameState.progress < 5) {
                            Notifier.show("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                        dialogMode = (byte) 0;
                        break;
                    } else if (GameConfig.billingEnabled == 1) {
                        requestType = 1;
                        forumClient.showResult(requestType, canvasRef);
                        break;
                    } else {
                        Notifier.show(new StringBuffer(String.valueOf(GameStrings.itemNames[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                } else if (dialogMode == 2) {
                    dialogMode = (byte) 0;
                    break;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    // Down stops at the last option and scrolls the window by one row when needed.
                    if (selectedRow == GameStrings.forgeOptions.length - 1) {
                        next = (byte) (GameStrings.forgeOptions.length - 1);
                    } else {
                        selectedRow = (byte) (selectedRow + 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    if (selectedRow == 0) {
                        scrollOffset = (byte) 0;
                    } else if (selectedRow >= scrollOffset + itemCount) {
                        scrollOffset = (byte) (scrollOffset + 1);
                    }
                    System.out.println(new StringBuffer("MenuStep=").append(dialogMode).append("MenuIndex2=").append(selectedRow).append("topIndex=").append(scrollOffset).toString());
                    break;
                }
                break;
            case 11:
                if (dialogMode != 0) {
                    dialogMode = (byte) 0;
                    break;
                } else {
                    // Back from browsing returns to the world and lets the player attack again.
                    nextScreen = -7;
                    goBack();

                    break;
                }
            case 2:
                if (dialogMode == 0) {
                    if (selectedRow == 0) {
                        next = (byte) 0;
                    } else {
                        selectedRow = (byte) (selectedRow - 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    if (selectedRow == GameStrings.mageOptions.length - 1) {
                        scrollOffset = (byte) (GameStrings.mageOptions.length - itemCount);
                    } else if (selectedRow < scrollOffset && scrollOffset != 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                    }
                    System.out.println(new StringBuffer("MenuStep=").append(dialogMode).append("MenuIndex2=").append(selectedRow).append("topIndex=").append(scrollOffset).toString());
                    break;
                }
                break;
        }
        // The hint follows the selected row. The upgrade row shows the top-level text once
        // progress reaches 5.
        String str = GameStrings.forgeHints[selectedRow];
        if (GameState.progress >= 5 && selectedRow == 2) {
            str = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
        }
        dialog.setText(str);
    }

    /**
     * Count of the first stack with that item id, or 0 when there is none. It is used for the
     * stone counts, ids 13 to 17.
     */
    private static int getSkillLevel(int skillId) {
        for (int i = 0; i < GameState.items.length; i++) {
            if (GameState.items[i].itemId == skillId) {
                return GameState.items[i].count;
            }
        }
        return 0;
    }

    // Enchant screen: choose a tier, then socket the chosen effect into the selected item
    private void handleSkillKey(int keyCode) {
        byte next;
        switch (keyCode) {
            case 2:
                if (dialogMode < 2) {
                    // Up: modes 0 and 1 move the list, and mode 2 moves selectedRow down to a
                    // minimum of 0.
                    scrollList.moveSelection(2);
                }
                if (dialogMode == 2) {
                    if (selectedRow <= 0) {
                        next = (byte) 0;
                    } else {
                        selectedRow = (byte) (selectedRow - 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    break;
                }
                break;
            case 4:
                if (dialogMode == 0) {
                    // Left wraps from the first grade to the last.
                    if (tierIndex == 0) {
                        next = (byte) (GameStrings.enchantTiers.length - 1);
                    } else {
                        tierIndex = (byte) (tierIndex - 1);
                        next = tierIndex;
                    }
                    tierIndex = next;
                    // On wrapping to the last tier, the visible window is pinned to the final
                    // tierCount entries.
                    if (tierIndex == GameStrings.enchantTiers.length - 1) {
                        cursorOffset = (byte) (GameStrings.enchantTiers.length - tierCount);
                    } else if (tierIndex < cursorOffset && cursorOffset != 0) {
                        cursorOffset = (byte) (cursorOffset - 1);
                    }
                    // Each grade change rebuilds the effect list and shows the first effect's
                    // value scaled by the grade. Example: grade index 2 triples it.
                    buildListMenu((byte) 20);
                    dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[itemIds[0]])).append(GameConfig.effectTable[itemIds[0]][1] * (tierIndex + 1)).toString());
                }
                break;
            case 5:
            case 10:
                if (dialogMode == 0) {
                    // A tier is usable only while GameState.stage is at least tier+1. For example, tier
                    // index 2 needs GameState.stage 3.
                    if (GameState.stage >= tierIndex + 1) {
                        if (GameState.gold < costPreview / moneyScale) {
                            if (GameConfig.billingEnabled == 1) {
                                requestType = 1;
                                forumClient.showResult(requestType, canvasRef);
                                break;
                            }
                            Notifier.show("C\u00f3 ti\u1ec1n\uff1aKh\u00f4ng \u0111\u1ee7");
                            break;
                        }
                        // One stone of the grade (items 13 to 17 for grades 0 to 4) is needed.
                        if (getSkillLevel(13 + tierIndex) < 1) {
                            Notifier.show("Ti\u00ean th\u1ea1chKh\u00f4ng \u0111\u1ee7");
                            break;
                        }
                        savedCursor = (byte) scrollList.selected;
                        savedScroll = (byte) scrollList.scrollOffset;
                        // The chosen effect is held, and the list is rebuilt as the weapon's
                        // sockets (mode 1).
                        selectedOption = itemIds[scrollList.selected];
                        dialogMode = (byte) (dialogMode + 1);
                        buildListMenu((byte) 20);
                        break;
                    }
                    Notifier.show("Ph\u00e1p s\u01b0 c\u1ea7n n\u00e2ng c\u1ea5p");
                    break;
                } else if (dialogMode == 1) {
                    boolean success = true;
                    // An effect already in sockets 1 and up cannot be placed again.
                    for (int i = 1; i < GameState.items[GameState.activeItemIndex].sockets.length; i++) {
                        if (GameState.items[GameState.activeItemIndex].sockets[i] == selectedOption) {
                            Notifier.show("Kh\u00f4ng th\u1ec3 kh\u1ea3m n\u1ea1m l\u1ea1i");
                            success = false;
                            break;
                        }
                    }
                    // Socket 0 takes only effects above 8, and the others only effects 8 and
                    // below; closed sockets (below -1) take none.
                    if (success && (GameState.items[GameState.activeItemIndex].sockets[scrollList.selected] < -1 || ((scrollList.selected == 0 && selectedOption <= 8) || (scrollList.selected != 0 && selectedOption > 8)))) {
                        Notifier.show("Kh\u00f4ng th\u1ec3 kh\u1ea3m v\u00e0o l\u1ed7 n\u00e0y");
                        success = false;
                    }
                    if (success && scrollList.selected == 0 && selectedOption <= 8) {
                        Notifier.show("V\u00f4 song chuy\u00ean d\u1ee5ng");
                        success = false;
                    }
                    if (success) {
                        dialogMode = (byte) (dialogMode + 1);
                        String str = "X\u00e1c nh\u1eadn?";
                        // A filled socket gets the overwrite question instead of the plain one.
                        if (GameState.items[GameState.activeItemIndex].sockets[scrollList.selected] >= 0) {
                            str = "Kh\u1ea3m n\u1ea1m s\u1ebd b\u1ecb che khu\u1ea5t,X\u00e1c nh\u1eadn?";
                        }
                        dialog.setText(str);
                        break;
                    }
                    break;
                } else if (dialogMode == 2) {
                    Notifier.show("Ph\u00f9 ph\u00e9pTh\u00e0nh c\u00f4ng");
                    // The socket gets the effect, and the effect gets the grade level (grade index
                    // + 1). The price is the effect price times that level, divided by moneyScale.
                    GameState.items[GameState.activeItemIndex].sockets[scrollList.selected] = selectedOption;
                    GameState.items[GameState.activeItemIndex].enchantLevels[selectedOption] = (byte) (tierIndex + 1);
                    GameState.gold -= (GameConfig.effectTable[selectedOption][0] * (tierIndex + 1)) / moneyScale;
                    GameState.score += (GameConfig.effectTable[selectedOption][0] * (tierIndex + 1)) / moneyScale;
                    // One stone from the stack found by the mode 0 refresh (equipSlot).
                    GameState.consumeItemAt(equipSlot, 1);
                    dialogMode = (byte) 0;
                    buildListMenu((byte) 20);
                    scrollList.selected = savedCursor;
                    scrollList.scrollOffset = savedScroll;
                    break;
                } else if (dialogMode == 3) {
                    // This mode writes into the slot chosen by selectedRow on the item at
                    // itemIds[cursor.selected], charges the same price and uses no stone.
                    GameState.items[itemIds[scrollList.selected]].sockets[selectedRow] = selectedOption;
                    GameState.items[itemIds[scrollList.selected]].enchantLevels[selectedOption] = (byte) (tierIndex + 1);
                    GameState.gold -= (GameConfig.effectTable[selectedOption][0] * (tierIndex + 1)) / moneyScale;
                    GameState.score += (GameConfig.effectTable[selectedOption][0] * (tierIndex + 1)) / moneyScale;
                    selectedRow = (byte) 0;
                    dialogMode = (byte) 0;
                    buildListMenu((byte) 20);
                    scrollList.selected = savedCursor;
                    scrollList.scrollOffset = savedScroll;
                    break;
                }
                break;
            case 6:
                if (dialogMode == 0) {
                    if (tierIndex == GameStrings.enchantTiers.length - 1) {
                        next = (byte) 0;
                    } else {
                        tierIndex = (byte) (tierIndex + 1);
                        next = tierIndex;
                    }
                    tierIndex = next;
                    if (tierIndex == 0) {
                        cursorOffset = (byte) 0;
                    } else if (tierIndex >= cursorOffset + tierCount) {
                        cursorOffset = (byte) (cursorOffset + 1);
                    }
                    // Right wraps from the last grade to the first.
                    buildListMenu((byte) 20);
                    dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[itemIds[0]])).append(GameConfig.effectTable[itemIds[0]][1] * (tierIndex + 1)).toString());
                    break;
                }
                break;
            case 8:
                // In modes 0 and 1 up and down move the list. In mode 2 they move selectedRow,
                // which is held between 0 and 3.
                if (dialogMode < 2) {
                    scrollList.moveSelection(8);
                }
                if (dialogMode == 2) {
                    if (selectedRow >= 3) {
                        next = (byte) 3;
                    } else {
                        selectedRow = (byte) (selectedRow + 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    break;
                }
                break;
            case 11:
                // Back from the effect list returns to the mage's screen 18.
                if (dialogMode == 0) {
                    nextScreen = 18;
                    break;
                } else if (dialogMode == 1) {
                    dialogMode = (byte) (dialogMode - 1);
                    buildListMenu((byte) 20);
                    scrollList.selected = savedCursor;
                    scrollList.scrollOffset = savedScroll;
                    break;
                } else if (canReturn && dialogMode == 2) {
                    if (GameState.stage < tierIndex + 1) {
                        dialogMode = (byte) 0;
                    } else {
                        dialogMode = (byte) 1;
                    }
                    selectedRow = (byte) 0;
                    break;
                } else {
                    dialogMode = (byte) (dialogMode - 1);
                    break;
                }
        }
        System.out.println(new StringBuffer("MenuStep=").append(dialogMode).toString());

        String text;
        // In mode 0 the refresh finds the grade's stone stack and prices the selected effect.
        if (dialogMode == 0) {
            int i2 = 0;
            equipSlot = (byte) -1;
            // find the stone item matching the chosen tier
            while (i2 < GameState.items.length) {
                switch (tierIndex) {
                    case 0:
                        if (GameState.items[i2].itemId == 13) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 1:
                        if (GameState.items[i2].itemId == 14) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 2:
                        if (GameState.items[i2].itemId == 15) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 3:
                        if (GameState.items[i2].itemId == 16) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 4:
                        if (GameState.items[i2].itemId == 17) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                i2++;
            }
            // Example: an effect price of 300 at grade index 1 with moneyScale 1 gives 600.
            costPreview = (GameConfig.effectTable[itemIds[scrollList.selected]][0] * (tierIndex + 1)) / moneyScale;
            // Effects 0 and 1 show a flat value and 2 to 7 a percentage; 8 shows only its label.
            // Higher ids write the grade digit in place of '1': grade index 2 writes '3'.
            if (itemIds[scrollList.selected] <= 1) {
                dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[itemIds[scrollList.selected]])).append(GameConfig.effectTable[itemIds[scrollList.selected]][1] * (tierIndex + 1)).toString());
            } else if (itemIds[scrollList.selected] >= 2 && itemIds[scrollList.selected] <= 7) {
                dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[itemIds[scrollList.selected]])).append(GameConfig.effectTable[itemIds[scrollList.selected]][1] * (tierIndex + 1)).append("%").toString());
            } else if (itemIds[scrollList.selected] == 8) {
                dialog.setText(GameStrings.attributeLabels[itemIds[scrollList.selected]]);
            } else {
                dialog.setText(GameStrings.attributeLabels[itemIds[scrollList.selected]].replace('1', (char) ((tierIndex + 1) + 48)));
            }
        } else if (dialogMode == 1) {
            // In mode 1 each row is a socket index, so the text shows what that socket holds.
            byte effectId = GameState.items[GameState.activeItemIndex].sockets[itemIds[scrollList.selected]];
            if (effectId < 0) {
                dialog.setText("Kh\u00f4ng");
            } else {
                if (effectId <= 1) {
                    text = new StringBuffer(String.valueOf(GameStrings.attributeLabels[effectId])).append(GameConfig.effectTable[effectId][1] * (tierIndex + 1)).toString();
                } else if (effectId >= 2 && effectId <= 7) {
                    text = new StringBuffer(String.valueOf(GameStrings.attributeLabels[effectId])).append(GameConfig.effectTable[effectId][1] * (tierIndex + 1)).append("%").toString();
                } else if (effectId == 8) {
                    text = GameStrings.attributeLabels[effectId];
                } else {
                    text = GameStrings.attributeLabels[effectId].replace('1', (char) ((tierIndex + 1) + 48));
                }
                if (GameState.stage >= tierIndex + 1) {
                    dialog.setText(text);
                }
            }
        }
        // This runs after every other message and overrides it whenever the current tier is above
        // GameState.stage.
        if (GameState.stage < tierIndex + 1) {
            dialog.setText("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        }
    }

    // Mage menu: open a sub screen or upgrade the mage
    private void handleUpgradeKey(int keyCode) {
        byte next;
        switch (keyCode) {
            case 5:
            case 10:
                if (dialogMode == 0) {
                    // Row 3 leaves; row 2 asks to upgrade the mage while below stage 5; row 1
                    // opens fusion 19; row 0 opens the enchant screen 20.
                    if (selectedRow == 3) {
                        nextScreen = -7;
                        break;
                    } else if (selectedRow == 2) {
                        if (GameState.stage < 5) {
                            dialogMode = (byte) (dialogMode + 1);
                            break;
                        }
                        dialogMode = (byte) 0;
                        dialog.setText("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                        break;
                    } else if (selectedRow == 1) {
                        nextScreen = 19;
                        break;
                    } else {
                        nextScreen = 20;
                        break;
                    }
                } else if (dialogMode == 1) {
                    // The upgrade price is ((stage+1)*12-10)*525/moneyScale. At stage 0 that
                    // is 2*525 = 1050, and at stage 4 it is 50*525 = 26250. It is reached only
                    // while GameState.stage is below 5.
                    if (GameState.gold >= ((GameState.stage + 1) * 12 - 10) * 525 / moneyScale) {
                        GameState.gold -= ((GameState.stage + 1) * 12 - 10) * 525 / moneyScale;
                        GameState.score += ((GameState.stage + 1) * 12 - 10) * 525 / moneyScale;
                        // GameState.stage is the mage's level. An enchant grade needs stage at
                        // least grade + 1.
                        GameState.stage++;
                        if (GameState.stage < 5) {
                            dialog.setText("Oh, ta c\u1ea3m th\u1ea5y ma l\u1ef1c \u0111ang tu\u00f4n ch\u1ea3y kh\u00f4ng ng\u1eebng");
                        } else {
                            dialog.setText("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                            dialogMode = (byte) 0;
                        }
                        Notifier.show("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng");
                        break;
                    } else {
                        // Not enough money closes the question before the billing offer or the
                        // notice.
                        dialogMode = (byte) (dialogMode - 1);
                        if (GameConfig.billingEnabled == 1) {
                            requestType = 1;
                            forumClient.showResult(requestType, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(GameStrings.itemNames[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                } else if (dialogMode == 2) {
                    dialogMode = (byte) 0;
                    break;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    if (selectedRow == GameStrings.forgeOptions.length - 1) {
                        next = (byte) (GameStrings.forgeOptions.length - 1);
                    } else {
                        selectedRow = (byte) (selectedRow + 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    if (selectedRow == 0) {
                        scrollOffset = (byte) 0;
                    } else if (selectedRow >= scrollOffset + itemCount) {
                        scrollOffset = (byte) (scrollOffset + 1);
                    }
                    break;
                }
                break;
            case 11:
                if (dialogMode != 0) {
                    dialogMode = (byte) 0;
                    break;
                } else {
                    nextScreen = -7;
                    goBack();

                    break;
                }
            case 2:
                if (dialogMode == 0) {
                    if (selectedRow == 0) {
                        next = (byte) 0;
                    } else {
                        selectedRow = (byte) (selectedRow - 1);
                        next = selectedRow;
                    }
                    selectedRow = next;
                    if (selectedRow == GameStrings.mageOptions.length - 1) {
                        scrollOffset = (byte) (GameStrings.mageOptions.length - itemCount);
                    } else if (selectedRow < scrollOffset && scrollOffset != 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                        break;
                    }
                }
                break;
        }

        // The hint follows the selected row, except the upgrade row at the top level.
        String str = GameStrings.mageHints[selectedRow];
        if (GameState.stage >= 5 && selectedRow == 2) {
            str = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
        }
        dialog.setText(str);
    }

    /**
     * Quest tab 10: up shows slot 0 and down slot 1. The text changes only when the slot changes
     * and holds a quest.
     */
    private void handleTabKey(int keyCode) {
        handleCharacterKey(keyCode);
        int previousSlot = questSlot;

        switch (keyCode) {
            case 2:
                questSlot = 0;
                break;
            case 8:
                questSlot = 1;
                break;
            case 11:
                nextScreen = -7;
                break;
        }

        if (previousSlot != questSlot && GameState.activeQuests[questSlot] != -1) {
            dialog.setText(buildStatusText(GameState.activeQuests[questSlot]));
        }
    }

    // Quest name followed by its progress or a completion note
    private static String buildStatusText(int index) {
        // Names are indexed by quest id, and QuestTable.quests by id + 1.
        String description = GameStrings.questNames[index];
        index++;

        if (QuestTable.quests[index].killGoal != null && QuestTable.quests[index].killGoal[0] != -1) {
            // Kill quests show the count against the goal: killGoal[2] 3 and killGoal[1] 10 show
            // (3/10). Reaching the goal shows the finished note.
            if (QuestTable.quests[index].killGoal[2] < QuestTable.quests[index].killGoal[1]) {
                description += "(" + QuestTable.quests[index].killGoal[2] + "/" + QuestTable.quests[index].killGoal[1] + ")";
            } else {
                description += "(Nhi\u1ec7m v\u1ee5 h\u00f2an th\u00e0nh)";
            }
        } else if (QuestTable.isFinished(index - 1)) {
            description += "(Nhi\u1ec7m v\u1ee5 h\u00f2an th\u00e0nh)";
        }

        return description;
    }

  /**
   * Enchant screen 20: the grade row, the stone count, money and price, then the effect list, or
   * the chosen weapon's box while a socket is being picked.
   */
  private void paintMain(Graphics g) {
    g.setClip(0, 0, 240, 320);
    RenderUtil.drawPanel(g, misc3ImageId, 10, 5, 220, 200, 2039593);
    if (dialogMode == 0) {
      drawSlotRow(g);
    }
    // Content shows only when GameState.stage reaches tierIndex + 1. Otherwise the locked text is drawn.
    if (GameState.stage >= tierIndex + 1) {
      int x = 20;
      int y = 33;
      if (dialogMode == 0) {
        paintCharacterInfo(g, 25, 33);
        // drawCounter's offsets are relative to its base at x 230. (-105, -18) puts the money at
        // the top left above the grade list.
        x = -105;
        y = -18;
      }
      if (dialogMode >= 1) {
        x = -50;
        y = -40;
      }
      drawCounter(g, x, y);
      char[] digits = new char[] {
          '-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
      String costStr = "-" + (costPreview / moneyScale);
      RenderUtil.drawDigitString(g, ImageCache.images[number1ImageId], 230 + x, lineHeight * 3 + 5 + y, 1, 2, digits, costStr);
      drawItemList(g);
      // Once the list is drawn, with a dialog open, the slot of GameState.activeItemIndex is drawn on top of it.
      if (dialogMode >= 1) {
        drawItemSlot(g, GameState.activeItemIndex, 10, 70, (byte) 1);
      }
    }
    else {
      g.setClip(0, 0, 240, 320);
      g.setColor(12122110);
      g.drawString("Chưa mở", 120, 110, 17);
    }
    paintFrame(g, true);
  }
  /**
   * Grade icons in a row, 38 px apart. Fusion (screen 19) shows four from x 40 and skips the first
   * icon frame, since its grades start one higher.
   */
  private void drawSlotRow(Graphics g) {
    int startX = 18;
    int unusedPad = 0;
    int count = 5;
    int offset = 0;
    if (currentScreen == 19) {
      count = 4;
      startX = 40;
      offset = 1;
    }
    // Slots before tierIndex are drawn left to right, the rest right to left down to tierIndex.
    // A slot is highlighted (frame 1) when index + cursorOffset equals tierIndex, and only with
    // no dialog open.
    for (int index = 0; index < tierIndex; ++index) {
      int frame = 0;
      if (tierIndex == index + cursorOffset && dialogMode == 0) {
        frame = 1;
      }
      // headImageIds strips hold five icon frames; index + offset picks the frame.
      short slotHeight = (short) (ImageCache.images[headImageIds[frame]].getHeight() / 5);
      RenderUtil.drawBar(g, title2ImageId, startX + index * 38, 10, 50, frame, 2);
      g.setClip(startX + index * 38 + 10, 15, ImageCache.images[headImageIds[frame]].getWidth(),
          slotHeight);
      g.drawImage(ImageCache.images[headImageIds[frame]], startX + 10 + index * 38,
          15 - slotHeight * (index + offset), 0);

    }
    for (int index = count - 1; index >= tierIndex; --index) {
      int frame = 0;
      if (tierIndex == index + cursorOffset && dialogMode == 0) {
        frame = 1;
      }
      short slotHeight = (short) (ImageCache.images[headImageIds[frame]].getHeight() / 5);
      RenderUtil.drawBar(g, title2ImageId, startX + index * 38, 10, 50, frame, 2);
      g.setClip(startX + index * 38 + 10, 15, ImageCache.images[headImageIds[frame]].getWidth(),
          slotHeight);
      g.drawImage(ImageCache.images[headImageIds[frame]], startX + 10 + index * 38,
          15 - slotHeight * (index + offset), 0);
    }
  }
  /**
   * Items tab 7: the consumable list with scroll arrows, the item's effect text, and in mode 1 the
   * Use or Cancel box next to the selected row.
   */
  private void paintUpgrade(Graphics g) {
    drawTabBar(g);
    drawCounter(g, -100, 0);
    RenderUtil.drawPanel(g, misc3ImageId, 30, 85, 180, 160, 2039593);
    // Arrows show only when the list is longer than its window.
    if (scrollList.count > scrollList.visibleRows) {
      if (scrollList.selected != 0) {
        g.setClip(116, 92, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], 116,
            92, 20);
      }
      if (scrollList.selected < scrollList.count - 1) {
        int pad = 0;
        g.setClip(116, 225, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], 116,
            105 - ImageCache.images[arrowImageId].getHeight() / 2 + 120, 20);
      }
    }
    if (scrollList.count == 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("trống", 115, 160, 17);
    }
    drawItemList(g);
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[bg2ImageId], 240 >> 1,
                320 - 5, 33);
    // The text shows only when the list holds an item.
    if (GameState.items != null && itemIds[0] >= 0 &&
        GameState.items[itemIds[0]].itemId != -1) {
      dialog.paint(g,
               30 + 5,
               320 - lineHeight * 3 + 5);
    }
    if (dialogMode == 1) {
      // Placed from cursorX and cursorY, which drawItemList recorded earlier in this frame.
      RenderUtil.drawPanel(g, misc3ImageId, cursorX + scrollList.itemWidth - 8,
                           cursorY + scrollList.rowHeight + 1 - 12, 50, 60, 2039593);
      String[] options = new String[] {
          "Dùng", "Hủy"};
      for (int i = 0; i < options.length; i++) {
        if (selectedRow == i) {
          g.setColor(16776960);
        }
        else {
          g.setColor(4969718);
        }
        g.drawString(options[i], cursorX + scrollList.itemWidth + 1
                     ,
                     cursorY + scrollList.rowHeight + 1 + i * (lineHeight + 2), 0);
      }
      return;
    }
  }
  /**
   * Draws the visible rows of scrollList at a per-screen position, with the row marker and label
   * and, per screen, icons, prices, counts and scroll arrows. It also records cursorX and cursorY
   * of the selected row.
   */
  private void drawItemList(Graphics g) {
    int x = (240 - scrollList.width) >> 1;
    int rowY = rowOffsetY;
    int y = -30;
    // Each list screen shifts x and y from the centred default at y -30.
    if (currentScreen == 6) {
      x = 180 - (scrollList.width >> 1);
      y += lineHeight * 5;
    }
    else if (currentScreen == 7) {
      y += lineHeight * 5;
    }
    else if (currentScreen == 8) {
      x = 5 + leftInset;
      y += lineHeight * 3;
    }
    else if (currentScreen == 9 || currentScreen == 23 || currentScreen == 24) { //商店
      x = 5;
      y += (lineHeight * 5 - 20);
      if (dialogMode != 0 || currentScreen == 24) {
        x += leftInset;
        y += rowOffsetY + 20;
      }
      if ( (currentScreen == 9 || currentScreen == 23) && selectedRow == 3) {
        x = 80;
      }
    }
    else if (currentScreen == 20) {
      x = 48;
      y += lineHeight * 4;
      if (dialogMode >= 1) {
        x += 100;
        y -= 30;
      }
    }
    else if (currentScreen == 17) {
      x = 140;
      y += lineHeight * 2;
    }
    else if (currentScreen == 14) {
      x = 180 - (scrollList.width >> 1);
      y += lineHeight * 2;
    }
    // Visible rows: the list size or the window, whichever is smaller.
    int min = Math.min(scrollList.count, scrollList.visibleRows);
    int baseY;
    // Rows start one row plus topPadding below baseY.
    int top = (baseY = y + listRowHeight) +
        (listRowHeight + scrollList.topPadding);
    g.setClip(x, top,
              scrollList.itemWidth,
              min * (scrollList.rowHeight + scrollList.gap));
    // The bordered frame is drawn only for screens without their own panel.
    if ( ((currentScreen != 20) && (currentScreen != 6)) && (currentScreen != 7)
        && (currentScreen != 8) && (currentScreen != 14) &&
        (currentScreen != 17) && (currentScreen != 9) && (currentScreen != 23) &&
        (currentScreen != 24)) {
      RenderUtil.drawTiledBorder(g,
                                 bg3ImageId,
                                 x - 10, top - 10,
                                 scrollList.itemWidth + 35, 30 + min * (scrollList.rowHeight + scrollList.gap));
    }
    // Drawn from the bottom row up. index is the row's position in the whole list, counting from
    // scrollOffset.
    for (int row = min - 1; row >= 0; row--) {
      int index = row + scrollList.scrollOffset;
      rowY = top + row * (scrollList.rowHeight + scrollList.gap);
      boolean selected;
      if (index == scrollList.selected) {
        selected = true;
      }
      else {
        selected = false;
      }
      if (selected) {
        g.setColor(0xffdc5e);
      }
      else {
        // On the equipment tab the worn weapon is drawn in green.
        if (currentScreen == 8 && GameState.items[itemIds[index]].inUse == 1) {
          g.setColor(0xa2ff00);
        }
        else {
          g.setColor(0xbaf6fe);
        }
      }
      g.setClip(0, 0, 240,
                320);
      if (selected) {
        // misc4 holds two marker rows: the selected row shows the top half and the others the
        // bottom half.
        g.setClip(0, rowY + fontLineOffset + scrollList.rowHeight - 5,
                  240,
                  ImageCache.images[misc4ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[misc4ImageId],
                    x + (scrollList.itemWidth) / 2,
                    rowY + fontLineOffset + scrollList.rowHeight - 5,
                    17);
        cursorX = x;
        cursorY = rowY;
      }
      else {
        g.setClip(0, rowY + fontLineOffset + scrollList.rowHeight - 5,
                  240,
                  ImageCache.images[misc4ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[misc4ImageId],
                    x + (scrollList.itemWidth) / 2,
                    rowY + fontLineOffset + scrollList.rowHeight -
                    ImageCache.images[misc4ImageId].getHeight() / 2 - 5,
                    17);
      }
      ScrollList.drawItem(g, scrollList.items[index].textSlots[0],
                          x + (scrollList.itemWidth) / 2, rowY + fontLineOffset,
                          scrollList.columnWidths[0], scrollList.rowHeight, 0x11, selected);
      if (currentScreen == 7 || (currentScreen == 9 && dialogMode != 0) ||
          currentScreen == 23 || currentScreen == 24) {
        // Icon category from the item id: 0 to 2 give 0, 3 to 5 give 1, 21 gives 2, 13 to 17 give
        // 4, 26 to 39 give 5, and everything else gives 3.
        int category = 3;
        byte type;
        // Shop rows hold item ids; the other lists hold inventory indices.
        if ( (currentScreen == 9 && dialogMode != 0) || currentScreen == 23) {
          type = itemIds[index];
        }
        else {
          type = GameState.items[itemIds[index]].itemId;
        }
        if (type >= 0 && type <= 2) {
          category = 0;
        }
        else if (type >= 3 && type <= 5) {
          category = 1;
        }
        else if (type >= 6 && type <= 12) {
          category = 3;
        }
        else if (type >= 13 && type <= 17) {
          category = 4;
        }
        else if (type >= 26 && type <= 39) {
          category = 5;
        }
        else if (type == 21) {
          category = 2;
        }
        // The icon sits four icon widths to the left of the row centre.
        g.setClip(x + (scrollList.itemWidth) / 2 -
                  ImageCache.images[imageIds[category]].getWidth() * 4, rowY + 3,
                  ImageCache.images[imageIds[category]].getWidth(),
                  ImageCache.images[imageIds[category]].getHeight());
        g.drawImage(ImageCache.images[imageIds[category]],
                    x + (scrollList.itemWidth) / 2 -
                    ImageCache.images[imageIds[category]].getWidth() * 4, rowY + 3, 0);
      }
      g.setClip(0, 0, 240,
                320);
      // Items tab: the stack count at the right edge.
      if (currentScreen == 7) {
        g.drawString("" + GameState.items[itemIds[index]].count,
                     x + scrollList.itemWidth + 30,
                     rowY + fontLineOffset, 24);
      }
      if (currentScreen == 9 || currentScreen == 23 || currentScreen == 24) {
        g.setClip(0, 0, 240,
                  320);
        // Price column: the shop price divided by moneyScale, or 0 for ids past actionTable (the
        // special entries).
        int category = itemIds[index] < GameConfig.actionTable.length ?
            GameConfig.actionTable[itemIds[index]][2] / moneyScale : 0;
        byte type = itemIds[index];
        // Sell list: one tenth of the price, with weapons priced from column 6. Example: a 500
        // price sells for 50.
        if (currentScreen == 24) {
          category = GameConfig.actionTable[
              GameState.items[itemIds[index]].itemId]
              [2] / 10;
          if (GameState.items[itemIds[index]].itemId >= 26) {
            category = GameConfig.actionTable[GameState.items[itemIds[
                index]].itemId][6] / 10;
          }
          type = GameState.items[itemIds[index]].itemId;
        }
        if (selectedRow != 3) {
          g.drawString(String.valueOf(category),
                       x + 80,
                       rowY + fontLineOffset, 0);
        }
        // The owned count is hidden on category 1 and for the one-time unlocks 18 to 20.
        if (selectedRow != 1 && type < GameConfig.actionTable.length &&
            GameConfig.actionTable[type][0] != 18 && GameConfig.actionTable[type][0] != 19 &&
            GameConfig.actionTable[type][0] != 20) {
          g.drawString(String.valueOf(ownedCounts[index]),
                       x + 150, rowY + fontLineOffset, 24);
        }
        // Status label for entries already active; for the redeem entry 48 it shows the state from
        // pendingNext against redeemedBalance.
        if (type == 48 || (type == 49 && bonusUnlocked) ||
            (type == 47 && GameConfig.unlockD == 1) ||
            (type < GameConfig.actionTable.length &&
             ((GameConfig.actionTable[type][0] == 18 && GameConfig.unlockA == 1) ||
              (GameConfig.actionTable[type][0] == 19 && GameConfig.unlockB == 1) ||
              (GameConfig.actionTable[type][0] == 20 && GameConfig.unlockC == 1))
            )) {
          g.drawString( (type == 48) ?
                       ( (pendingNext > redeemedBalance) ? "Có thể đổi" :
                        ( (pendingNext > 0) ? "Đã đổi" :
                         "Không thể đổi")) : "Đã kích hoạt",
                       225, rowY + fontLineOffset, 24);
        }
      }
      // Enchant list: each effect costs one stone, shown with the stone icon and the effect's
      // icon.
      if (currentScreen == 20 && dialogMode == 0) {
        g.setClip(0, 0, 240,
                  320);
        g.drawString("Tiêu hao" +
                     1, 215, rowY + fontLineOffset, 24);
        g.drawImage(ImageCache.images[imageIds[4]], x + 90, rowY + fontLineOffset + 2, 0);
        g.drawImage(ImageCache.images[GameScreen.skillIconIds[itemIds[index]]],
                    x,
                    rowY + fontLineOffset - 2,
                    24);
      }
      // Socket lists show the icon of the effect in each filled socket.
      if ( (currentScreen == 20 && dialogMode >= 1) || currentScreen == 17) {
        if (GameState.items[GameState.activeItemIndex].sockets[itemIds[index]] >= 0) {
          g.drawImage(ImageCache.images[GameScreen.skillIconIds[GameState.items[GameState.activeItemIndex].sockets[itemIds[index]]]],
                      x,
                      rowY + fontLineOffset - 2,
                      24);
        }
      }
    }
    // Scroll arrows beside the enchant and socket lists, with x chosen per mode.
    if (currentScreen == 20 && (dialogMode == 0 || dialogMode >= 1) ||
        currentScreen == 17) {
      int arrowX = 80;
      // rowY is the last row drawn, which is the top one since the loop runs upward.
      rowY -= 8;
      if (dialogMode >= 1) {
        arrowX = 180;
      }
      if (currentScreen == 17) {
        arrowX = 170;
      }
      if (scrollList.selected != 0) {
        g.setClip(arrowX, rowY, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], arrowX, rowY, 20);
      }
      if (scrollList.selected < scrollList.count - 1) {
        g.setClip(arrowX, rowY + 25 + 66, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], arrowX,
                    rowY + 25 - ImageCache.images[arrowImageId].getHeight() / 2 +
                    66, 20);
      }
    }
  }
  /**
   * The mage's screen 18: the option panels, or in mode 1 the current level and the upgrade price
   * with the question.
   */
  private void paintConfirm(Graphics g) {
    if (dialogMode == 1) {
      RenderUtil.drawPanel(g, misc3ImageId, 10, 5, 220, 200, 2039593);
    }
    RenderUtil.drawPanel(g, misc3ImageId, 0, 250, 240, 70, 2039593);
    if (dialogMode != 1) {
      // Each panel's width follows its option text.
      for (int i = 0; i < itemCount; i++) {
        // Panel width is measured from the mageOptions text drawn in it, indexed by i + scrollOffset.
        RenderUtil.drawPanel(g, misc3ImageId, 120 - font.stringWidth(GameStrings.mageOptions[i + scrollOffset]) / 2 - 10, lineHeight * (3 + i * 2) - 5,
                             font.stringWidth(GameStrings.mageOptions[i + scrollOffset]) + 20,
                             lineHeight + 10,
                             2039593);
        if (selectedRow == i + scrollOffset) {
          g.setColor(0xffdc5e);
        }
        else {
          g.setColor(0xbaf6fe);
        }
        g.setClip(120 - ImageCache.images[misc4ImageId].getWidth() / 2,
                  lineHeight * (3 + i * 2) + lineHeight - 5,
                  240,
                  ImageCache.images[misc4ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[misc4ImageId], 120,
                    lineHeight * (3 + i * 2) + lineHeight - 5 - ( (selectedRow == i + scrollOffset) ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), 17);
        g.setClip(0, 0,
                  240,
                  320);
        g.drawString(GameStrings.mageOptions[i + scrollOffset],
                     120, lineHeight * (3 + i * 2), 17);
      }
    }
    if (dialogMode != 0) {
      if (dialogMode == 1) {
        g.setClip(0, 0, 240,
                  320);
        drawCounter(g, -110, -25);
        g.setColor(0xffdc5e);
        // levelNames is indexed by GameState.stage - 1, so GameState.stage must be at least 1 here.
        g.drawString("Cấp bậc tiệm phép hiện tại：" +
                     GameStrings.levelNames[GameState.stage - 1],
                     120,
                     160 - scrollList.rowHeight * 2 - 25, 17);
        // Same price formula that handleUpgradeKey charges.
        g.drawString("Cần tiêu hao ngân lượng" +
                     ( ( (GameState.stage + 1) * 12 - 10) * 525 / moneyScale)
                     , 120,
                     160 - scrollList.rowHeight - 25, 17);
        g.drawString("Xác nhận?", 120, 135, 17);
      }
    }
    paintFrame(g, true);
    if (dialogMode == 0) {
      paintItemBox(g, 1, 0, 270);
    }
  }
  /**
   * Training tab 6: the training points, the acupoint list, and the body picture with the selected
   * acupoint's marker. Some acupoints show a second marker.
   */
  private void paintCharacter(Graphics g) {
    drawTabBar(g);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[title1ImageId], 240 >> 1,
                lineHeight * 3, 0x11);
    g.setClip( (240 >> 1) -
              ImageCache.images[font7ImageId].getWidth() / 2 -
              10, lineHeight * 3 + 5,
              ImageCache.images[title1ImageId].getWidth() / 2,
              ImageCache.images[font7ImageId].getHeight() / 7);
    g.drawImage(ImageCache.images[font7ImageId],
                (240 >> 1) +
                ImageCache.images[title1ImageId].getWidth() / 2 - 10,
                lineHeight * 3 + 5, 0x18);
    int digitCount = 1;
    // Digit count for values 0 to 9, 10 to 99, or more.
    if (GameState.trainingPoints < 10) {
      digitCount = 1;
    }
    else if (GameState.trainingPoints < 100) {
      digitCount = 2;
    }
    else {
      digitCount = 3;
    }
    RenderUtil.drawNumber(g, numberImageId, GameState.trainingPoints,
                          (240 >> 1) + 5,
                          lineHeight * 3 + 5,
                          ImageCache.images[numberImageId].getWidth() / 10, 1, digitCount, 20);
    RenderUtil.drawPanel(g, misc3ImageId, (240 >> 1) + 2, 80, 110,
                         168, 2039593);
    drawItemList(g);
    drawScrollArrows(g, 174, 100, 110);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[skillImageId], 240 / 20, 80, 20);

    // GameConfig.mapMarkers holds one marker position per acupoint.
    g.drawImage(ImageCache.images[skillPointImageId],
                GameConfig.mapMarkers[scrollList.selected][0],
                GameConfig.mapMarkers[scrollList.selected][1],
                20);
    switch (scrollList.selected) {
      case 2:
        g.drawImage(ImageCache.images[skillPointImageId],
                    GameConfig.mapMarker2[0],
                    GameConfig.mapMarker2[1],
                    20);
        break;
      case 5:
        g.drawImage(ImageCache.images[skillPointImageId],
                    GameConfig.mapMarker5[0],
                    GameConfig.mapMarker5[1],
                    20);
        break;
      case 6:
        g.drawImage(ImageCache.images[skillPointImageId],
                    GameConfig.mapMarker6[0],
                    GameConfig.mapMarker6[1],
                    20);
        break;

      case 11:
        g.drawImage(ImageCache.images[skillPointImageId],
                    GameConfig.mapMarker11[0],
                    GameConfig.mapMarker11[1],
                    20);
        break;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[bg2ImageId], 240 >> 1,
                320 - 5, 33);
    dialog.paint(g,
             30 + 5,
             320 - lineHeight * 3 + 5, 20, 0, true);
  }
  /**
   * Draws the up arrow (top half of the image) at y when the selection is not first, and the down
   * arrow (bottom half) offsetY lower when it is not last.
   */
  private static void drawScrollArrows(Graphics g, int x, int y,
                                       int offsetY) {
    // Reloaded on use, because leave methods forget arrowImageId.
    if (arrowImageId == -1 || ImageCache.images[arrowImageId] == null) {
      arrowImageId = ImageCache.acquire("ui_arrow");
      imageCache.loadPending();
    }
    if (scrollList.count > scrollList.visibleRows) {
      if (scrollList.selected != 0) {
        g.setClip(x, y, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], x,
                    y, 20);
      }
      if (scrollList.selected < scrollList.count - 1) {
        g.setClip(x, y + offsetY, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], x,
                    y - ImageCache.images[arrowImageId].getHeight() / 2 + offsetY, 20);
      }
    }
  }
  /**
   * Quest tab 10: two overlapping cards, the front one drawn last, and its label.
   */
  private void paintSlotSelector(Graphics g) {
    drawTabBar(g);
    // The card behind is drawn first, so the chosen one covers it.
    for (int i = 0; i < 2; i++) {
      if (i != questSlot) {
        drawSlotCard(g,
                     20 + i * 10,
                     60 + i * 10,
                     240 - 50,
                     320 - 110, i);
      }
    }
    drawSlotCard(g,
                 20 + questSlot * 10,
                 60 + questSlot * 10,
                 240 - 50,
                 320 - 110, questSlot);
    int x = 40 + questSlot * 10;
    g.setClip(x, 60 + questSlot * 10 - ImageCache.images[font7ImageId].getHeight() / 7 + 3,
              ImageCache.images[font7ImageId].getWidth() / 2,
              ImageCache.images[font7ImageId].getHeight() / 7);
    // The font7 strip has 7 rows. Row questSlot + 2 is brought into the one-row clip.
    g.drawImage(ImageCache.images[font7ImageId], x,
                60 + questSlot * 10 - ImageCache.images[font7ImageId].getHeight() / 7 * (questSlot + 2) -
                ImageCache.images[font7ImageId].getHeight() / 7 + 3, 20);
  }
  /**
   * One quest card: its name, difficulty stars and the dialog text. On screen 10 the quest comes
   * from activeQuests, and an arrow points toward the other card.
   */
  private void drawSlotCard(Graphics g, int x, int y, int width,
                            int height, int index) {
    RenderUtil.drawPanel(g, misc3ImageId, x, y, width, height, 2039593);
    short base = 0;
    short mult = 0;
    // Away from screen 10 the card shows the missionTable row index.
    if (currentScreen != 10) {
      base = GameConfig.missionTable[index][3];
      mult = GameConfig.missionTable[index][7];
    }
    else if (currentScreen == 10 && GameState.activeQuests[index] != -1) {
      base = GameConfig.missionTable[GameState.activeQuests[index]][3];
      mult = GameConfig.missionTable[GameState.activeQuests[index]][7];
    }
    int total, max;
    // Stars = base * mult / 3, clamped to 1..8. Example: base 4 and mult 5 give 20 / 3 = 6 stars,
    // in rows of four and two.
    int min = Math.min( (max = Math.max( (total = (base * mult / 3)), 1)), 8);
    if (currentScreen != 10 ||
        (currentScreen == 10 && GameState.activeQuests[index] != -1)) {
      String label = GameStrings.questNames[GameConfig.missionTable[index][0] - 1];
      if (currentScreen == 10) {
        label = GameStrings.questNames[GameState.activeQuests[index]];
      }
      g.setColor(0xffdc5e);
      g.drawString(label,
                   x + (width >> 1),
                   y + 10,
                   17);
      // Stars fill rows of four.
      for (int col = 0; col < min; col++) {
        g.drawImage(ImageCache.images[starImageId],
                    x + (width >> 1) - 20 + col % 4 *
                    ImageCache.images[starImageId].getWidth(),
                    y + (height >> 1) + 40 +
                    col / 4 *
                    ImageCache.images[starImageId].getHeight(), 0);
      }
      int rowOff = 0;
      // Two rows of stars move the label half a star lower.
      if (min > 4) {
        rowOff = ImageCache.images[starImageId].getHeight() / 2;
      }
      g.drawString("Độ khó：",
                   x + 30,
                   y + (height >> 1) + 40 +
                   rowOff - 3, 20);
      dialog.paint(g,
               x + 10,
               y + 40);
    }
    else {
      g.setColor(0xffdc5e);
      g.drawString("Không", x + (width >> 1),
                   y + (height >> 2), 17);
    }
    if (currentScreen == 10) {
      if (index == 0) {
        g.setClip(x + (width >> 1) - ImageCache.images[arrowImageId].getWidth() / 2, y + height, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId],
                    x + (width >> 1) - ImageCache.images[arrowImageId].getWidth() / 2,
                    y + height -
                    ImageCache.images[arrowImageId].getHeight() / 2,
                    20);
      }
      else {
        g.setClip(x + (width >> 1) - ImageCache.images[arrowImageId].getWidth() / 2, y - ImageCache.images[arrowImageId].getHeight() / 2, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId],
                    x + (width >> 1) - ImageCache.images[arrowImageId].getWidth() / 2,
                    y - ImageCache.images[arrowImageId].getHeight() / 2, 20);
      }
    }
  }
  //按当前地图随机填充三个空槽
  private static void fillMapDrops() {
    // Picks up to three drops for the current map. Rows among the first 24 whose range [col 1, col
    // 2] contains lastOpenArea give their id (col 0) as a candidate. Slots still holding -1 in
    // GameState.questOffers are filled with id - 1, never repeating an id already stored there.
    int[] candidates = new int[GameConfig.missionTable.length];
    // Number of candidates collected.
    int found = 0;
    System.out.println("SpriteMain.maxMap=" + GameState.lastOpenArea);
    // Only the first 24 rows of missionTable are candidates.
    for (int row = 0; row < 24; row++) {
      if (GameState.lastOpenArea <= GameConfig.missionTable[row][2] &&
          GameState.lastOpenArea >=
          GameConfig.missionTable[row][1]) {
        candidates[found++] = GameConfig.missionTable[row][0];
      }
    }
    int[] filtered = new int[found];
    int count = 0;
    // Zero ids are dropped here, so count can be below found. With no non-zero match there is
    // nothing to offer.
    for (int k = 0; k < candidates.length; k++) {
      if (candidates[k] != 0) {
        filtered[count++] = candidates[k];
      }
    }
    if (count == 0) {
      return;
    }
    // Empty slots can take only the candidates not stored yet.
    int spare = count;
    for (int k = 0; k < count; k++) {
      for (int m = 0; m < GameState.questOffers.length; m++) {
        if (GameState.questOffers[m] == filtered[k] - 1) {
          spare--;
          break;
        }
      }
    }
    // Each visit to a candidate accepts it with a chance of 100 / count percent. Example: 4
    // candidates give 25 percent.
    int chance = 100 / count;
    int slot = 0;
    int idx = 0;
    // The loop ends once slots 0, 1 and 2 all differ from -1, or no spare candidate is left for
    // an empty one. It cycles idx over the candidates until enough distinct ids are accepted.
    while (slot < 3 && (spare > 0 || GameState.questOffers[slot] != -1)) {
      if (GameState.questOffers[slot] == -1) {
        // The candidate is accepted only if no slot already holds it.
        for (int m = 0; m < GameState.questOffers.length; m++) {
          if (GameState.questOffers[m] == filtered[idx] - 1) {
            break;
          }
          // Reached only when no slot holds the candidate; the chance then decides.
          if (m == GameState.questOffers.length - 1) {
            if ( (RenderUtil.randomBelow(100) + 1) <= chance) {
              GameState.questOffers[slot++] = (byte) (filtered[idx] - 1);
              spare--;
            }
          }
        }
      }
      else if (GameState.questOffers[slot] != -1) {
        slot++;
      }
      // Moves on to the next candidate whether or not the current one was taken, so the same
      // candidate gets no second try in a row.
      idx++;
      if (idx > filtered.length - 1) {
        idx = 0;
      }
    }
  }


    /**
     * Fusion screen 19: the grade, the stone count, money and price, the number of fusions between
     * bobbing arrows, and the confirm or success box.
     */
    private void drawSynthesisScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(graphics, misc3ImageId, 10, 5, 220, 200, 2039593);
        drawTitleBar(graphics);
        drawCounter(graphics, -100, -10);
        char[] glyphs = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        // moneyScale must not be 0 or this throws ArithmeticException. The result has only '-'
        // and digits, all of which are in glyphs, even when the quotient is negative.
        String costText = new StringBuffer("-").append(costPreview / moneyScale).toString();
        RenderUtil.drawDigitString(graphics, ImageCache.images[number1ImageId], 130, lineHeight * 3 + 5 - 10, 1, 2, glyphs, costText);
        paintCharacterInfo(graphics, 25, 40);
        RenderUtil.drawPanel(graphics, misc3ImageId, 30, lineHeight * 5 - 10 + 20, 180, lineHeight * 4 + 20, 2039593);
        graphics.setColor(12252926);
        graphics.drawString(new StringBuffer(String.valueOf(GameStrings.synthesisTexts[0])).append(GameStrings.gradeNames[tierIndex]).append(GameStrings.synthesisTexts[1]).toString(),
                120, lineHeight * 5 + 20, 17);
        int offset = 0;
        int digitCount = 0;
        // Digit count for the fusion number.
        if (quantity < 10) {
            digitCount = 1;
        } else if (quantity < 100) {
            digitCount = 2;
        } else if (quantity < 1000) {
            digitCount = 3;
        }
        RenderUtil.drawNumber(graphics, numberImageId, quantity, 120, lineHeight * 7 + 20 + 5, ImageCache.images[numberImageId].getWidth() / 10, 1, digitCount, 24);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(GameStrings.synthesisTexts[2], 120, lineHeight * 7 + 20, 20);
        // upper and lower halves of the arrow image bob with the tick counter
        graphics.setClip(0, lineHeight * 6 - frameCount % 6 / 2 + 8 + 20, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        graphics.drawImage(ImageCache.images[arrowImageId], 120, lineHeight * 6 - frameCount % 6 / 2 + 8 + 20, 17);
        graphics.setClip(0, lineHeight * 8 + frameCount % 6 / 2 + 20, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        graphics.drawImage(ImageCache.images[arrowImageId], 120, lineHeight * 8 - ImageCache.images[arrowImageId].getHeight() / 2 + frameCount % 6 / 2 + 20, 17);
        graphics.setClip(0, 0, 240, 320);
        // dialogMode 1 asks to confirm the price, 2 reports success, and 0 shows the action
        // button below.
        if (dialogMode == 1) {
            RenderUtil.drawTiledBorder(graphics, bg3ImageId, 40, 160 - scrollList.rowHeight - 5, 160, scrollList.rowHeight * 2 + 10);
            graphics.setColor(12252926);
            // The price shown is quantity * 250 per grade step. Example: 2 fusions at grade index
            // 1 show 1000.
            graphics.drawString(new StringBuffer("C\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng")
                    .append(quantity * 250 * (tierIndex + 1)).toString(), 120, 160 - scrollList.rowHeight, 17);
            graphics.drawString("X\u00e1c nh\u1eadn?", 120, 160, 17);
        } else if (dialogMode == 2) {
            RenderUtil.drawTiledBorder(graphics, bg3ImageId, 120 - scrollList.itemWidth, 160 - scrollList.rowHeight / 2 - 5, scrollList.itemWidth * 2, scrollList.rowHeight + 10);
            graphics.drawString("H\u1ee3p th\u00e0nh th\u00e0nh c\u00f4ng", 120, 160 - scrollList.rowHeight / 2, 17);
        }
        paintFrame(graphics, true);
        if (dialogMode == 0) {
            paintItemBox(graphics, 1, 0, 270);
        }
    }

    private void drawOptionList(Graphics graphics) {
        drawTabBar(graphics);
        // Rows are drawn from scrollOffset. scrollOffset + itemCount must not exceed menuItems.length.
        // Rows sit two line heights apart, starting at line 5.
        for (int i = 0; i < itemCount; i++) {
            RenderUtil.drawPanel(graphics, misc3ImageId, 120 - font.stringWidth(GameStrings.menuItems[i + scrollOffset]) / 2 - 10, lineHeight * (5 + i * 2) - 5,
                    font.stringWidth(GameStrings.menuItems[i + scrollOffset]) + 20, lineHeight + 10, 2039593);
            if (selectedRow == i + scrollOffset) {
                graphics.setColor(16768094);
            } else {
                graphics.setColor(12252926);
            }
            graphics.drawString(GameStrings.menuItems[i + scrollOffset], 120, lineHeight * (5 + i * 2), 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Equipment tab 8: the tab bar with the list or the values on the left, the character with the
     * weapon on the right, and the text.
     */
    private void drawDialogScreen(Graphics graphics) {
        RenderUtil.drawPanel(graphics, misc3ImageId, 122, 28, 110, 168, 2039593);
        drawEquipmentList(graphics);
        drawPortrait(graphics, 171, 48, 100);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[bg2ImageId], 120, 315, 33);
        graphics.setClip(0, 0, 240, 320);
        dialog.paint(graphics, 35, 320 - lineHeight * 2, 20, -1, true);
    }

    /**
     * Trade menu with the title plate. Its label is the font7 row brought into the clip by
     * shifting the strip up four rows.
     */
    private void drawNpcMenu(Graphics graphics) {
        drawTabBar(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[title1ImageId], 10, lineHeight * 3, 20);
        graphics.setClip(5, lineHeight * 2 + ImageCache.images[font7ImageId].getHeight() / 7 + 5, ImageCache.images[title1ImageId].getWidth() / 2, ImageCache.images[font7ImageId].getHeight() / 7);
        graphics.drawImage(ImageCache.images[font7ImageId], 15, lineHeight * 2 + 5 - ImageCache.images[font7ImageId].getHeight() / 7 * 4, 20);
        if (dialogMode == 0) {
            RenderUtil.drawTiledBorder(graphics, bg3ImageId, 30, lineHeight * 4 + 10, 180, lineHeight * 6);
            for (int i = 0; i < itemCount; i++) {
                graphics.setColor(12252926);
                graphics.drawString(GameStrings.tradeOptions[i + scrollOffset], 120, lineHeight * (5 + i * 2), 17);
                // the selected row shows the upper half of the marker image, the others the lower half
                if (selectedRow == i + scrollOffset) {
                    graphics.setClip(0, lineHeight * (5 + i * 2 + 1), 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                    graphics.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (5 + i * 2 + 1), 17);
                } else {
                    graphics.setClip(0, lineHeight * (5 + i * 2 + 1), 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                    graphics.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (5 + i * 2 + 1) - ImageCache.images[misc4ImageId].getHeight() / 2, 17);
                }
                graphics.setClip(0, 0, 240, 320);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[bg2ImageId], 120, 315, 33);
    }

    /**
     * Screen -8: in a game, the leave question over the tab bar. Outside a game, the prompt text
     * until splashReady, then splashImage on black.
     */
    private void drawTransition(Graphics graphics) {
        if (inGame) {
            drawTabBar(graphics);
            graphics.setColor(16777215);
            if (misc3ImageId == -1) {
                misc3ImageId = ImageCache.acquire("ui_misc3");
                imageCache.loadPending();
            }
            RenderUtil.drawPanel(graphics, misc3ImageId, 60, 150, 120, 40, 2039593);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12449791);
            graphics.drawString(new StringBuffer(String.valueOf(GameStrings.messages[4])).append("?").toString(), 120, 160, 17);
            return;
        }
        if (!splashReady) {
            drawCenteredText(graphics, GameStrings.messages[1], 160);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    /**
     * Drops the world and resets the image cache.
     */
    private static void releaseWorld() {
        if (gameWorld != null) {
            gameWorld.release();
        }
        gameWorld = null;
        ImageCache.reset();
    }

    public final void run() {
        while (running) {
            if (!paused) {
                // One frame: paint does the input, the logic and the drawing.
                frameStartTime = System.currentTimeMillis();
                lastTickTime = frameStartTime;
                repaint();
                // serviceRepaints waits until the pending paint has run, so the whole frame is
                // done before the timing below.
                serviceRepaints();
                // keep each frame at least 52 ms long
                while (System.currentTimeMillis() - frameStartTime < 52L) {
                    Thread.yield();
                }
                try {
                    // A further 10 ms sleep gives other threads time to run.
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
            }
        }
        // Reached after stopLoop; the MIDlet is destroyed from this thread.
        midlet.destroyApp(true);
    }

    private void update() {
        if (!inGame) {
            // gameWorld must be non-null whenever inGame is false. pendingCount counts down first, and
            // a negative transitionTimer moves toward 0 only once pendingCount has reached 0.
            if (gameWorld.pendingCount > 0) {
                gameWorld.pendingCount--;
            } else if (transitionTimer < 0) {
                transitionTimer++;
            }
        }
        // frameCount runs 0..2520 and then restarts at 0. 2520 is a multiple of every number from 1 to
        // 10, so frameCount % n for any such n lands on 0 at the wrap and never jumps mid-cycle. The
        // value 0 shows on two consecutive frames, once as 2520 and once as 0.
        if (frameCount < 2520) {
            frameCount++;
        } else {
            frameCount = 0;
        }
        System.out.println(new StringBuffer("frameState=").append(currentScreen).toString());
        // Only the screens listed need work on every frame; the other screens change only on keys.
        switch (currentScreen) {
            case -19:
                loadNextItem();
                break;
            case -18:
                return;
            case -17:
                return;
            case -16:
                return;
            case -15:
                updateTimers();
                return;
            case -13:
                return;
            case -11:
                return;
            case -10:
                holdPlayClock();
                return;
            case -9:
                stopTitleMusic();
                return;
            case -8:
                return;
            case -7:
                updateSession();
                return;
            case -6:
                updateSelectionAnimation();
                return;
            case -5:
                return;
            case -4:
                loadLogoFrame();
                return;
            case -3:
                decrementCountdown();
                return;
            case -2:
                updateBootScreen();
                return;
            case 1:
            case 4:
                return;
            case 2:
                updateTimers();
                return;
            case 3:
                updateStoryFade();
                return;
            case 56:
                activeView.update();
                return;
            case 57:
                updateSaveTimer();
                return;
            default:
                break;
        }
    }

    private void updateTimers() {
        if (prevArrowFlash > 0) {
            prevArrowFlash--;
        }
        if (nextArrowFlash > 0) {
            nextArrowFlash--;
        }
    }

    /**
     * Sets the flags run() loops on; the loop starts unpaused.
     */
    private void startLoop() {
        running = true;
        paused = false;
    }

    private void stopLoop() {
        running = false;
    }

    /**
     * Leaving screen -15: its images are released and flushed.
     */
    private void releaseFaceImages() {
        for (int i = 0; i < menuHighlight.length; i++) {
            ImageCache.release(menuHighlight[i]);
            menuHighlight[i] = -1;
        }
        ImageCache.flushUnused();
    }

    /**
     * Leaving the boot screen -2: the animation data and both pictures.
     */
    private void releaseIntro() {
        animationData.clear();
        introSprite = null;
        animationData = null;
        ImageCache.release(bgAnimId);
        bgAnimId = -1;
        ImageCache.release(kaijiImageId);
        kaijiImageId = -1;
        ImageCache.flushUnused();
    }

    private static void releaseTitleBackground() {
        ImageCache.release(bgImageId);
        ImageCache.flushUnused();
        bgImageId = -1;
    }

    /**
     * Leaving the title -6: the animation data, and outside a game every cached image, since -7
     * and the menus load their own.
     */
    private void releaseMenu() {
        if (animationData != null) {
            animationData.clear();
        }
        animationData = null;
        introSprite = null;
        if (!inGame) {
            ImageCache.releaseAll();
            menuLabelImageId = -1;
            bgImageId = -1;
        }
        ImageCache.flushUnused();
    }

    private static void collectImages() {
        ImageCache.flushUnused();
    }

    private static void releaseBackgrounds() {
        ImageCache.release(bgImageId);
        bgImageId = -1;
        ImageCache.release(titleImageId);
        titleImageId = -1;
        ImageCache.flushUnused();
    }

    /**
     * Leaving the map -13: every image is released and the map ids are forgotten.
     */
    private void resetMapImages() {
        ImageCache.releaseAll();
        mapBgImageId = -1;
        mapImageIds = new int[GameState.areas.length];
        for (int i = 0; i < mapImageIds.length; i++) {
            if (GameState.areas[i][1] != -1) {
                // The fresh array starts at 0. Only entries reached through a slot whose [1] is
                // not -1 become -1. positions[i][7] must be below mapImageIds.length, and positions
                // needs at least mapImageIds.length rows.
                mapImageIds[GameConfig.positions[i][7]] = -1;
            }
        }
        mapLockImageId = -1;
        mapHereImageId = -1;
        mapLevelImageId = -1;
    }

    private void releaseMapImages() {
        for (int i = 0; i < itemCounts.length; i++) {
            ImageCache.release(itemCounts[i]);
        }
        ImageCache.flushUnused();
    }

    private void releaseGridImages() {
        for (int i = 0; i < battleImageIds.length; i++) {
            ImageCache.release(battleImageIds[i]);
            battleImageIds[i] = -1;
        }
        ImageCache.release(menuBgId);
        menuBgId = -1;
        ImageCache.release(menuFrameId);
        menuFrameId = -1;
        ImageCache.flushUnused();
    }

    private void loadFrameImage() {
        colFlash = 0;
        misc3ImageId = ImageCache.acquire("ui_misc3");
        imageCache.loadPending();
    }

    /**
     * Images of the blacksmith work screen: the weapon's group picture, digits, arrows, and the
     * icons of the effects in its sockets, plus the price of the option.
     */
    private void loadForgeScreen() {
        int type = getCharacterSlot(GameState.items[GameState.activeItemIndex]);
        characterImageIds[type] = ImageCache.acquire(GameConfig.weaponImageKeys[type]);
        numberImageId = ImageCache.acquire("ui_number3");
        status1ImageId = ImageCache.acquire("ui_status1");
        arrowImageId = ImageCache.acquire("ui_arrow");
        for (int i = 0; i < GameState.items[GameState.activeItemIndex].sockets.length; i++) {
            if (GameState.items[GameState.activeItemIndex].sockets[i] >= 0) {
                GameScreen.skillIconIds[GameState.items[GameState.activeItemIndex].sockets[i]] = ImageCache.acquire(GameConfig.iconNames[GameState.items[GameState.activeItemIndex].sockets[i]]);
            }
        }
        font7ImageId = ImageCache.acquire("ui_font7_1");
        number1ImageId = ImageCache.acquire("ui_number1");
        dialog.setSize(180, 45);
        if (selectedRow == 0) {
            // Needs GameState.progress >= 1, since progress 1 reads tierCosts[0].
            costPreview = GameState.tierCosts[GameState.progress - 1] / moneyScale;
        } else if (selectedRow == 1) {
            // For example, item level 2, selected slot 1 and moneyScale 1 give 2*525*2 = 2100. A
            // selectedRow other than 0 or 1 leaves costPreview as it was.
            costPreview = GameState.items[GameState.activeItemIndex].level * 525 * (scrollList.selected + 1) / moneyScale;
        }
        imageCache.loadPending();
    }

    /**
     * Merchant's screen 22: two rows, where row 0 opens buying (23) and row 1 selling (24).
     */
    private void loadNpcMenu() {
        selectedRow = 0;
        dialogMode = 0;
        itemCount = 2;
        misc4ImageId = ImageCache.acquire("ui_misc4");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        dialog.setSize(180, 45);
        dialog.setText("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        imageCache.loadPending();
    }

    /**
     * Boot screen -2: the animation model for sprite type 162, placed at (120, 89) facing 1, and
     * the boot and opening pictures.
     */
    private void loadIntro() {
        if (animationData == null) {
            animationData = new IdSet();
        }
        short[] animationIds = {162};
        animationData.update(animationIds.length, animationIds);
        introSprite = new Sprite2((short) 162);
        introSprite.setModel(animationData);
        introSprite.facing = 1;
        introSprite.x = 120;
        introSprite.y = 89;
        introSprite.setAction(1);
        introImageIds[0] = ImageCache.acquire("bg");
        introImageIds[1] = ImageCache.acquire("chatu_2");
        bgAnimId = ImageCache.acquire("donghua_2");
        kaijiImageId = ImageCache.acquire("kaiji");
        imageCache.loadPending();
        stateCounter = 0;
    }

    /**
     * Images shared by the mage's screen 18 and the enchant screen 20.
     */
    private void loadStatusScreen() {
        dialog.setSize(180, 45);
        buttonImageId = ImageCache.acquire("ui_button");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        numberImageId = ImageCache.acquire("ui_number3");
        title1ImageId = ImageCache.acquire("ui_title1");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        title2ImageId = ImageCache.acquire("ui_title2");
        // headImageIds must hold at least menuIconKeys.length entries.
        for (int i = 0; i < GameConfig.menuIconKeys.length; i++) {
            headImageIds[i] = ImageCache.acquire(GameConfig.menuIconKeys[i]);
        }
        for (int i = 0; i < characterImageIds.length; i++) {
            characterImageIds[i] = -1;
        }
        arrowImageId = ImageCache.acquire("ui_arrow");
        for (int i = 0; i < GameScreen.skillIconIds.length; i++) {
            GameScreen.skillIconIds[i] = ImageCache.acquire(GameConfig.iconNames[i]);
        }
        imageIds[4] = ImageCache.acquire(GameConfig.imageNames[4]);
        number1ImageId = ImageCache.acquire("ui_number1");
        imageCache.loadPending();
    }

    /**
     * Entering -7. From a menu (inGame) only the menu images are dropped. Otherwise the title
     * images are released and a new world is built and started.
     */
    private void loadWorld() {
        // Coming back from a menu: the world stays, only menu images go, and the HUD font is
        // loaded.
        if (inGame) {
            misc4ImageId = -1;
            numberImageId = -1;
            bg3ImageId = -1;
            font6ImageId = -1;
            title1ImageId = -1;
            font5ImageId = -1;
            status2ImageId = -1;
            bg2ImageId = -1;
            bg1ImageId = -1;
            ImageCache.release(title2ImageId);
            title2ImageId = -1;
            ImageCache.release(font4ImageId);
            font4ImageId = -1;
            ImageCache.release(font7ImageId);
            font7ImageId = -1;
            for (int i = 0; i < imageIds.length; i++) {
                ImageCache.release(imageIds[i]);
                imageIds[i] = -1;
            }
            ImageCache.flushUnused();
            font1ImageId = ImageCache.acquire("ui_font1");
            imageCache.loadPending();
            return;
        }
        // Capacity is 65 in bonus mode and 50 otherwise.
        if (GameScreen.bonusMode) {
            GameConfig.capacity = 65;
        } else {
            GameConfig.capacity = 50;
        }
        ImageCache.release(bgImageId);
        ImageCache.release(cursorImageId);
        ImageCache.release(menuImageId);
        ImageCache.release(backdropImageId);
        bgImageId = -1;
        cursorImageId = -1;
        menuImageId = -1;
        backdropImageId = -1;
        ImageCache.flushUnused();
        // The old world is released before its replacement is built.
        if (gameWorld != null) {
            gameWorld.release();
            gameWorld = null;
        }
        gameWorld = new GameScreen(this);
        arrowImageId = ImageCache.acquire("ui_arrow");
        status1ImageId = ImageCache.acquire("ui_status1");
        GameScreen.buffImageId = ImageCache.acquire("ui_buf");
        GameScreen.enemyBarImageId = ImageCache.acquire("ui_xtx");
        // Only the last five skill icons are needed in battle.
        for (int i = GameScreen.skillIconIds.length - 5; i < GameScreen.skillIconIds.length; i++) {
            GameScreen.skillIconIds[i] = ImageCache.acquire(GameConfig.iconNames[i]);
        }
        GameScreen.comboNumberImageId = ImageCache.acquire("ui_numbercombo");
        ImageCache.acquire("ui_numbercri");
        GameScreen.hudPanelImageId = ImageCache.acquire("ui_misc1");
        GameScreen.number2ImageId = ImageCache.acquire("ui_number2");
        GameScreen.number3ImageId = ImageCache.acquire("ui_number3");
        GameScreen.number4ImageId = ImageCache.acquire("ui_number4");
        GameScreen.bannerBarImageId = ImageCache.acquire("ui_misc2");
        GameScreen.shadowImageId = ImageCache.acquire("yingzi");
        gameWorld.init();
        // Both branches call applyStateChange; a restore also restarts the play clock's counted
        // mark.
        if (!restoreFromSave) {
            gameWorld.applyStateChange();
        } else {
            // A restored game (GameScreen loads the save when the level starts) also stamps
            // lastCountedTime with the current frame time.
            gameWorld.applyStateChange();
            lastCountedTime = lastTickTime;
        }
        inGame = true;
        // Particle slots are emptied for the new world.
        for (int i = 0; i < particleGroups.length; i++) {
            if (particleGroups[i] != null) {
                particleGroups[i] = null;
            }
        }
    }

    /**
     * Screens 1 and 4: the help text (mode 1) or the notice (mode 0) in a tall dialog, from page
     * 0.
     */
    private void loadHelpText(byte mode) {
        misc3ImageId = ImageCache.acquire("ui_misc3");
        imageCache.loadPending();
        dialog.setSize(180, 160);
        if (mode == 1) {
            dialog.setText("Trong th\u1eddi lo\u1ea1n th\u1ebf nam n\u1eef t\u01b0\u01a1ng giao m\u1edf ra m\u1ed9t truy\u1ec1n k\u1ef3%n%%n%H\u01b0\u1edbng d\u1eabn thao t\u00e1c\uff1a%n%%c0%\u0110i l\u00ean%c%\uff1a%n%Ph\u00edm 2\u3002%n%%c0%\u0110i xu\u1ed1ng%c%\uff1a%n%Ph\u00edm 8\u3002%n%%c0%Sang tr\u00e1i%c%\uff1a%n%Ph\u00edm 4\u3002%n%%c0%Sang ph\u1ea3i%c%\uff1a%n%Ph\u00edm 6\u3002%n%%c0%cC\u00f4ng k\u00edch%c%\uff1a%n%Ph\u00edm 5\u3002%n%%c0%K\u1ef9 n\u0103ng \u0111\u1eb7c bi\u1ec7t%c%\uff1a%n%Ph\u00edm 7\u3002%n%%c0%V\u00f4 song%c%\uff1a%n%Ph\u00edm 9\u3002%n%%c0%Danh m\u1ee5c%c%\uff1a%n%Ph\u00edm m\u1ec1m tr\u00e1i\u3002%n%%n%Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt\uff1a%n%%c0%Sinh m\u1ea1ng%c%\uff1a%n%Khi v\u1ec1 0 nh\u00e2n v\u1eadt s\u1ebd ch\u1ebft\u3002%n%%c0%Kh\u00ed l\u1ef1c%c%\uff1a%n%Kh\u00ed l\u1ef1c kh\u00f4ng \u0111\u1ee7 kh\u00f4ng th\u1ec3 d\u00f9ng k\u1ef9 n\u0103ng\u3002%n%%c0%B\u1ea1o k\u00edch%c%\uff1a%n%T\u0103ng x\u00e1c xu\u1ea5t s\u00e1t th\u01b0\u01a1ng\u3002%n%%c0%Tr\u00e1nh%c%\uff1a%n%Tr\u00e1nh c\u00f4ng k\u00edch c\u1ee7a \u0111\u1ed1i ph\u01b0\u01a1ng\u3002%n%%c0%T\u01b0 ch\u1ea5t%c%\uff1a%n%D\u1ea1t \u0111\u01b0\u1ee3c khi n\u00e2ng c\u1ea5p,c\u00f3 th\u1ec3 d\u00f9ng \u1edf gi\u1edbi tu luy\u1ec7n \u0111\u1ec3 \u0111\u1ea3 th\u00f4ng c\u00e1c huy\u1ec7t m\u1ea1ch t\u0103ng l\u1ef1c chi\u1ebfn\u3002%n%%n%Ch\u1ec9 d\u1eabn NPC\uff1a%n%%c0%C\u00f4ng T\u00f4n Y\u1ebfn Ng\u1ecdc%c%\uff1a%n%C\u00f3 th\u1ec3 d\u00f9ng t\u00ec\u1ec1n \u0111\u1ec3 l\u00e0m t\u0103ng kh\u1ea3 n\u0103ng chi\u1ebfn \u0111\u1ea5u\u3002%n%%c0%Th\u1ee3 r\u00e8n%c%\uff1a%n%C\u00f3 th\u1ec3 c\u00e1i t\u1ea1o v\u00e0 c\u01b0\u1eddng h\u00f3a v\u0169 kh\u00ed\u3002%n%%c0%Ph\u00e1p s\u01b0%c%\uff1a%n%C\u00f3 th\u1ec3 kh\u1ea3m bi\u1ebfn v\u0169 kh\u00ed th\u00e0nh v\u00f4 song%n%%c0%Th\u01b0\u01a1ng nh\u00e2n%c%\uff1a%n%Mua b\u00e1n v\u1eadt ph\u1ea9m\u3002%n%%c0%Binh s\u1ef9%c%\uff1a%n%Nh\u1eadn nhi\u1ec7m v\u1ee5 ph\u1ee5\u3002%n%");
        } else {
            dialog.setText("Ph\u00e1t H\u00e0nh \u0110\u1ed9c Quy\u1ec1n b\u1edfi Acme Studio.Kho Game\u201cHot Nh\u1ea5t\u201c\u0110\u1ed3ng \u00fd Truy C\u1eadp?");
        }
        dialog.textColor = 16777215;
        stateCounter = 0;
    }

    /**
     * Leaves the sound off outside the pause screen, where clearFade would turn it on.
     */
    private static void resetFade() {
        if (currentScreen != -10) {
            transitionTimer = 0;
        }
        bgImageId = -1;
    }

    private void loadMenuBackground() {
        if (currentScreen != -10) {
            stateTimer = ImageCache.pendingCount + 7;
            loadIndex = 0;
            ImageCache.acquire("caidan_7");
            ImageCache.acquire("caidan_word2");
            bg2ImageId = ImageCache.acquire("ui_bg2");
            imageCache.loadPending();
        }
    }

    /**
     * Title -6. From a game only the cursor resets. Otherwise all images are released, the title
     * track is loaded and started, and the title images are acquired.
     */
    private void loadTitleScreen() {
        if (animationData == null) {
            animationData = new IdSet();
        }
        if (inGame) {
            menuFlag = 0;
            menuCursor = 0;
            ImageCache.acquire("caidan_7");
        } else {
            dialogMode = 0;
            // The world's scheduler is dropped when returning to the title.
            if (gameWorld != null && gameWorld.scheduler != null) {
                gameWorld.scheduler = null;
            }
            ImageCache.releaseAll();
            musicChannel = 1;
            // musicState becomes 2 only when loadTrack loads track 6 anew. Otherwise it keeps its previous
            // value.
            if (midiPlayer.loadTrack(musicChannel, 6)) {
                musicState = 2;
            }
            controlMusic((byte) 1);
            bgImageId = ImageCache.acquire("title_bg");
            menuLabelImageId = ImageCache.acquire("fontfm");
            arrowIds[0] = ImageCache.acquire("ui_zjt");
            arrowIds[1] = ImageCache.acquire("ui_yjt");
            misc3ImageId = ImageCache.acquire("ui_misc3");
            // The title menu starts on entry 1 only if record 1 of the "MainActor" store reads back non-null.
            if (new RecordStorage("MainActor").loadRecord(1) != null) {
                titleMenuIndex = 1;
            } else {
                titleMenuIndex = 0;
            }
        }
        imageCache.loadPending();
    }

    private static void beginFade() {
        transitionTimer = 20;
    }

    private static void beginFadeBack() {
        if (currentScreen == -10) {
            return;
        }
        // Negative values fade in over 8 frames as update() counts up.
        transitionTimer = -8;
    }

    private static void clearFade() {
        // soundEnabled is set only outside state -10. Inside -10 both fields stay untouched.
        if (currentScreen != -10) {
            transitionTimer = 0;
            soundEnabled = true;
        }
    }

    private static void enableBonusMode() {
        imageCache.loadPending();
        GameScreen.bonusMode = true;
    }


    /**
     * menuLabelImageId is a vertical strip of GameStrings.menuItems.length rows, and the clip shows exactly
     * one row at y 283. Example: strip height 120 with 4 items gives 30 px rows. Level 2 draws the
     * strip at 283 - 60 = 223, so row 2 lands in the 283..313 window.
     */
    private void drawTitleMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The title background is drawn first, and everything else over it.
        g.drawImage(ImageCache.images[bgImageId], 0, 0, 20);
        g.drawImage(ImageCache.images[arrowIds[0]], 71, 288, 24);
        g.drawImage(ImageCache.images[arrowIds[1]], 77 + ImageCache.images[menuLabelImageId].getWidth(), 288, 20);
        g.setClip(0, 283, 240, ImageCache.images[menuLabelImageId].getHeight() / GameStrings.menuItems.length);
        int barOffsetY = 283 - ((titleMenuOrder[titleMenuIndex] * ImageCache.images[menuLabelImageId].getHeight()) / GameStrings.menuItems.length);
        g.drawImage(ImageCache.images[menuLabelImageId], 74, barOffsetY, 20);
        // The world object draws the starfield over the title.
        gameWorld.drawStarfield(g);
        // Dialog mode 1 shows a question panel with both soft keys.
        if (dialogMode == 1) {
            RenderUtil.drawPanel(g, misc3ImageId, 0, 120, 240, 70, 2039593);
            dialog.paint(g, 10, 126, 17, -1, true);
            drawSideButton(g, 0, 216, 190, (byte) 1);
            drawSideButton(g, 0, 216, 190, (byte) 2);
        }
    }

    /**
     * Money plate: the title plate right-aligned at 230 + offsetX, its label row and the money
     * digits. offsetX and offsetY move the whole plate.
     */
    private void drawCounter(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[title1ImageId], 230 + offsetX, lineHeight * 3 + offsetY, 24);
        // The clip starts one label row below the strip's top, so label row 1 of font7 shows.
        g.setClip(120 + offsetX, ((lineHeight * 2) + (ImageCache.images[font7ImageId].getHeight() / 7)) + 5 + offsetY, ImageCache.images[title1ImageId].getWidth() / 2, ImageCache.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageCache.images[font7ImageId], 130 + offsetX, (lineHeight * 2) + 5 + offsetY, 20);
        String coinText = String.valueOf(GameState.gold);
        // The digit count follows the money's length.
        int digitCount = coinText.length();
        // digit strip is loaded on first use
        if (goldDigitsImageId == -1) {
            goldDigitsImageId = ImageCache.acquire("ui_number3");
            imageCache.loadPending();
        }
        RenderUtil.drawNumber(g, goldDigitsImageId, GameState.gold, 230 + offsetX, (lineHeight * 3) + 8 + offsetY, ImageCache.images[goldDigitsImageId].getWidth() / 10, 1, digitCount, 24);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Screen -10: a black screen with the pause text.
     */
    private static void drawPausedScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("T\u1ea1m d\u1eebng", 120, 140, 17);
        g.drawString("\u1ea4n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 ti\u1ebfp t\u1ee5c ", 120, 180, 17);
    }

    /**
     * Screen -3: while the fade runs, only the black overlay; then the question and both soft
     * keys.
     */
    private static void drawSoundPrompt(Graphics g) {
        g.setFont(font);
        if (transitionTimer > 0) {
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, transitionTimer);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("C\u00f3 mu\u1ed1n b\u1eadt ti\u1ebfng", 120, 152, 33);
        drawSideButton(g, 0, 216, 320, (byte) 1);
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    /**
     * Status tab 5: title plates, level, the hero's portrait box, the worn title, the mana, HP and
     * experience bars with numbers, and the attack, defense and dodge bars.
     */
    private void drawStatsPanel(Graphics g) {
        drawBase(g);
        int digitCount;
        int expDigits;
        int barLength;
        g.drawImage(ImageCache.images[title1ImageId], 10, 320 - (lineHeight * 9), 20);
        g.drawImage(ImageCache.images[title1ImageId], 230, 320 - (lineHeight * 14), 24);
        g.setClip(30, (320 - (lineHeight * 9)) + 1, ImageCache.images[font6ImageId].getWidth(), ImageCache.images[font6ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[font6ImageId], 30, (320 - (lineHeight * 9)) + 1, 20);
        g.setClip(230 - ImageCache.images[title1ImageId].getWidth(), (320 - (lineHeight * 14)) + 2, ImageCache.images[title1ImageId].getWidth(), ImageCache.images[font1ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[font1ImageId], 230 - ImageCache.images[title1ImageId].getWidth(), (320 - (lineHeight * 14)) + 2, 20);
        // Level digits: 1 or 2.
        if (GameState.levels[0] >= 10) {
            digitCount = 2;
        } else {
            digitCount = 1;
        }
        RenderUtil.drawNumber(g, numberImageId, GameState.levels[0], 205, (320 - (lineHeight * 14)) + 4, ImageCache.images[numberImageId].getWidth() / 10, 1, digitCount, 0);
        paintItemBox(g, 0, 6, 165);
        RenderUtil.drawTiledBorder(g, bg3ImageId, 230 - ImageCache.images[title1ImageId].getWidth(), 320 - (lineHeight * 16), ImageCache.images[title1ImageId].getWidth(), 25);
        g.setColor(16768094);
        // A title not yet earned shows the none text.
        if (GameState.titleStates[GameState.currentTitle] == -1) {
            g.drawString("Kh\u00f4ng", 230 - ((ImageCache.images[title1ImageId].getWidth() - font.stringWidth("Kh\u00f4ng")) / 2), lineHeight * 2, 24);
        } else {
            g.drawString(GameStrings.titleNames[GameState.currentTitle], 230 - ((ImageCache.images[title1ImageId].getWidth() - font.stringWidth(GameStrings.titleNames[GameState.currentTitle])) / 2), lineHeight * 2, 24);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(3361279);
        // The bar is 69 px at full, scaled as 69 * current / next. Example: 30 of 120 gives 17 px.
        // GameState.maxMana[0] must not be zero.
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() / 3) + 14, (69 * GameState.mana[0]) / GameState.maxMana[0], 5);
        g.drawImage(ImageCache.images[status1ImageId], 125, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() / 3), 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() / 3), 48, ImageCache.images[font5ImageId].getHeight() / 3);
        g.drawImage(ImageCache.images[font5ImageId], 115 - (ImageCache.images[font5ImageId].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight(), 20);
        if (GameState.mana[0] < 10) {
            expDigits = 1;
        } else if (GameState.mana[0] < 100) {
            expDigits = 2;
        } else {
            expDigits = 3;
        }
        RenderUtil.drawNumber(g, numberImageId, GameState.mana[0], 225, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() / 3), ImageCache.images[numberImageId].getWidth() / 10, 1, expDigits, 24);
        g.setClip(0, 0, 240, 320);
        g.setColor(15925504);
        // HP bar, 69 * hp / maxHp[0] px wide. Example: 250 of 500 gives 34 px.
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight() + 10 + 14, (69 * gameWorld.world.sprites[gameWorld.world.playerIndex].hp) / GameState.maxHp[0], 5);
        g.drawImage(ImageCache.images[status1ImageId], 125, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight() + 10, 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight() + 10, 48, ImageCache.images[font5ImageId].getHeight() / 3);
        g.drawImage(ImageCache.images[font5ImageId], 115 - (ImageCache.images[font5ImageId].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight() + 10, 20);
        int hpDigits = String.valueOf(gameWorld.world.sprites[gameWorld.world.playerIndex].hp).length();
        RenderUtil.drawNumber(g, numberImageId, gameWorld.world.sprites[gameWorld.world.playerIndex].hp, 225, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - ImageCache.images[font5ImageId].getHeight() + 10, ImageCache.images[numberImageId].getWidth() / 10, 1, hpDigits, 24);
        g.setClip(0, 0, 240, 320);
        g.setColor(9436673);
        // Experience bar, scaled by MathUtil.scale against the level-up amount.
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() * 5 / 3) + 15 + 14, MathUtil.scale(GameState.experience[0], 69, GameState.getLevelUpExp()), 5);
        g.drawImage(ImageCache.images[status1ImageId], 125, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() * 5 / 3) + 15, 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() * 5 / 3) + 15, 48, ImageCache.images[font5ImageId].getHeight() / 3);
        g.drawImage(ImageCache.images[font5ImageId], 115 - (ImageCache.images[font5ImageId].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[status2ImageId].getHeight() - (ImageCache.images[font5ImageId].getHeight() * 2) + 15, 20);
        int x = 0;
        // The three stat bars fill the status2ImageId frame, each one a third of its height, and
        // the frame is drawn over them afterwards.
        g.setClip(120 - (ImageCache.images[status2ImageId].getWidth() >> 1), 320 - (lineHeight * 6) - 20, ImageCache.images[status2ImageId].getWidth(), ImageCache.images[status2ImageId].getHeight());
        while (true) {
            if (x >= 3) {
                break;
            }
            if (x == 0) {
                g.setColor(15925504);
                // attack[0] is scaled against 999 while the other two use 100. Example: with a 90
                // px frame, attack[0] 333 gives a 30 px bar.
                barLength = (ImageCache.images[status2ImageId].getWidth() * GameState.attack[0]) / 999;
            } else if (x == 1) {
                g.setColor(13435384);
                barLength = (ImageCache.images[status2ImageId].getWidth() * GameState.defense[0]) / 100;
            } else {
                g.setColor(3361279);
                barLength = (ImageCache.images[status2ImageId].getWidth() * GameState.dodge[0]) / 100;
            }
            g.fillRect(120 - (ImageCache.images[status2ImageId].getWidth() >> 1), (300 - (lineHeight * 6)) + ((x * ImageCache.images[status2ImageId].getHeight()) / 3), barLength, ImageCache.images[status2ImageId].getHeight() / 3);
            x++;
        }
        g.drawImage(ImageCache.images[status2ImageId], 120, 320 - (lineHeight * 6) - 20, 17);
        int rowHeight = ImageCache.images[status2ImageId].getHeight() / 3;
        char[] c = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        int i = 0;
        while (true) {
            if (i >= 3) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(ImageCache.images[bg2ImageId], 120, 315, 33);
                g.setColor(16768094);
                g.drawString("Nh\u1ea5n x\u00e1c nh\u1eadn \u0111\u1ec3 v\u00e0o danh hi\u1ec7u", 120, 320 - lineHeight, 33);
                return;
            }
            // font5ImageId is a strip of three rows. Shifting the image up by i thirds puts row
            // i inside this row's clip.
            g.setClip(50, 315 - (lineHeight * 3) - 72 + (i * rowHeight), 48, ImageCache.images[font5ImageId].getHeight() / 3);
            int baseY = 320 - (lineHeight * 3);
            int rowY = (baseY - 72) + (i * rowHeight) - 5;
            int height = ImageCache.images[font5ImageId].getHeight();
            int hh = height / 3 * i;
            g.drawImage(ImageCache.images[font5ImageId], 50, rowY - hh, 20);
            if (i == 0) {
                barLength = GameState.attack[0];
            } else if (i == 1) {
                barLength = GameState.defense[0];
            } else {
                barLength = GameState.dodge[0];
            }
            RenderUtil.drawDigitString(g, ImageCache.images[numberImageId], 130, (318 - (lineHeight * 3)) - 72 + (i * rowHeight), 0, 1, c, new StringBuffer(String.valueOf(barLength)).toString());
            i++;
        }
    }

    /**
     * Story screen 3: the pages on black once the fade-in is over. On the last page, or when the
     * page is finished, a label shows at the bottom right.
     */
    private void drawIntro(Graphics g) {
        if (gameWorld.dialogDelta == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            boolean pageDone = dialog.paint(g, 20, 60, 20, stateCounter, false);
            if (stateCounter >= dialog.pageCount() - 1 || pageDone) {
                g.setClip(0, 0, 240, 320);
                String label = "B\u1eaft \u0111\u1ea7u ch\u01a1i";
                if (stateCounter < dialog.pageCount() - 1) {
                    label = "games.example";
                }
                g.drawString(label, 235, 315, 40);
            }
        }
    }

    /**
     * Screen -5: the sound question with both soft keys.
     */
    private static void drawSoundConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("C\u00f3 mu\u1ed1n b\u1eadt ti\u1ebfng", 120, 160, 17);
        drawSideButton(g, 0, 216, 296, (byte) 1);
        drawSideButton(g, 0, 216, 296, (byte) 2);
    }

    /**
     * Map screen -13: background, locks on closed cells, the marker on the current cell, its
     * picture, and in mode 2 the difficulty list.
     */
    private void drawMap(Graphics g) {
        if (mapMode == 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(3323354);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ImageCache.images[mapBgImageId], 0, 0, 0);
        for (int cell = 0; cell < GameState.areas.length; cell++) {
            // -1 in areas[cell][1] marks a closed cell.
            if (GameState.areas[cell][1] == -1) {
                g.drawImage(ImageCache.images[mapLockImageId], GameConfig.positions[cell][1], GameConfig.positions[cell][2], 3);
            }
        }
        if (currentLevel != 0) {
            g.drawImage(ImageCache.images[mapHereImageId], GameConfig.positions[currentLevel][1], GameConfig.positions[currentLevel][2], 3);
        }
        g.drawImage(ImageCache.images[mapImageIds[GameConfig.positions[currentLevel][7]]], GameConfig.positions[currentLevel][8], GameConfig.positions[currentLevel][9], 0);
        int listTop = 30;
        if (GameState.areas[currentLevel][1] == 1) {
            listTop = 30 + 15;
        }
        if (currentLevel != 0 && mapMode == 2) {
            RenderUtil.drawPanel(g, misc3ImageId, 80, 80, 80, 120, 2039593);
            // Arrows beside the chosen difficulty (areas[cell][0]), 20 px per row.
            g.drawImage(ImageCache.images[arrowIds[0]], 101, (80 + listTop) + (GameState.areas[currentLevel][0] * 20), 24);
            int arrowX = (105 + (ImageCache.images[mapLevelImageId].getWidth() / 3)) + 3;
            int arrowY = (80 + listTop) + (GameState.areas[currentLevel][0] * 20);
            g.drawImage(ImageCache.images[arrowIds[1]], arrowX, arrowY, 20);
            // The bound is inclusive, so a value of n draws n + 1 entries. mapLevelImageId is a strip of
            // three frames and the clip shows frame i, so at most three entries fit.
            for (int i = 0; i <= GameState.areas[currentLevel][1]; i++) {
                int clipX = 105;
                g.setClip(clipX, 80 + listTop + (i * 20), ImageCache.images[mapLevelImageId].getWidth() / 3, ImageCache.images[mapLevelImageId].getHeight());
                g.drawImage(ImageCache.images[mapLevelImageId], clipX - ((i * ImageCache.images[mapLevelImageId].getWidth()) / 3), 80 + listTop + (i * 20), 0);
            }
        }
        RenderUtil.drawPanel(g, misc3ImageId, 0, 270, 240, 50, 2039593);
        g.setColor(16768094);
        String caption = "V\u1ec1 th\u00e0nh ch\u00ednh: V\u0169 Ch\u00e2u Th\u00e0nh";
        if (currentLevel != 0) {
            // mapNames is indexed from level 1 because level 0 has its own fixed caption. The
            // number is recommendedLevels plus 8 per grid step, e.g. an offset of 10 at step 2 shows
            // 26.
            caption = new StringBuffer(String.valueOf(GameStrings.mapNames[currentLevel - 1])).append("-").append("Ki\u1ebfn ngh\u1ecb c\u1ea5p").append(GameStrings.recommendedLevels[currentLevel] + (GameState.areas[currentLevel][0] * 8)).toString();
        }
        g.drawString(caption, 120, 320 - (lineHeight * 2), 17);
        drawSideButton(g, 0, 216, 318, (byte) 1);
    }

    private void startMusic() {
        controlMusic((byte) 1);
    }

    /**
     * Once savePending is 1, the game is saved and the screen moves on when saveTimer exceeds
     * 5.
     */
    private void updateSaveTimer() {
        if (savePending == 1) {
            saveTimer++;
            if (saveTimer > 5) {
                GameState.saveGame();
                savePending = 0;
                nextScreen = -7;
            }
        }
    }

    /**
     * Screen -7: one world step per frame.
     */
    private static void updateSession() {
        gameWorld.update();
    }

    // Loads the next logo image every 30 frames; a missing image ends the logo sequence.
    private static void loadLogoFrame() {
        // One logo every 30 frames: transitionTimer 0 loads Logo1, 30 loads Logo2, and so on. The
        // previous logo is released and unused images flushed first, so only one logo is held at a
        // time.
        if (transitionTimer % 30 == 0) {
            if (bgImageId > -1) {
                ImageCache.release(bgImageId);
                ImageCache.flushUnused();
                bgImageId = -1;
            }
            bgImageId = ImageCache.acquire(new StringBuffer("Logo").append((transitionTimer / 30) + 1).toString());
            // Loaded at once, so a missing logo shows up as null right away and ends the sequence
            // with battleMode 200 and the sound question -3.
            imageCache.loadImage(bgImageId);
            if (ImageCache.images[bgImageId] == null) {
                GameScreen.battleMode = 200;
                nextScreen = -3;
            }
        }
        transitionTimer++;
    }

    private void loadNextItem() {
        System.out.println(new StringBuffer("loadListLen:").append(ImageCache.pendingCount).toString());
        // <= also loads index pendingCount, one image per frame, then moves on to -5.
        if (loadIndex <= ImageCache.pendingCount) {
            imageCache.loadPendingAt(loadIndex);
            loadIndex++;
            return;
        }
        nextScreen = -5;
    }

    private void updateSelectionAnimation() {
        // Asks for music on every frame; controlMusic ignores the request while music plays.
        controlMusic((byte) 1);
        if (!inGame) {
            // Each offset moves one step per frame, toward 2 for the entry at menuCursor (index plus
            // menuFlag) and toward -2 for the others. It stays within -2..2.
            for (int i = 0; i < selectionOffsets.length; i++) {
                if (menuFlag + i == menuCursor) {
                    if (selectionOffsets[i] < 2) {
                        selectionOffsets[i] = (byte) (selectionOffsets[i] + 1);
                    }
                } else if (selectionOffsets[i] > -2) {
                    selectionOffsets[i] = (byte) (selectionOffsets[i] - 1);
                }
            }
            // Every 15 frames a particle burst appears above the screen, in the first free slot.
            if (frameCount % 15 == 0) {
                spawnParticles(-1, 2, RenderUtil.randomBelow(240) - 50, -50, 15, 10, 100, true);
            }
        }
    }

    private void stopMusic() {
        controlMusic((byte) 2);
    }

    /**
     * When the countdown reaches 0 the world is released and the loop stops.
     */
    private void updateCountdown() {
        if (transitionTimer > 0) {
            transitionTimer--;
            if (transitionTimer == 0) {
                releaseWorld();
                stopLoop();
            }
        }
    }

    private static void decrementCountdown() {
        if (transitionTimer > 0) {
            transitionTimer--;
        }
    }

    /**
     * Raises the world's slotCount by one, capped at 2.
     */
    private static void advanceTurnCounter() {
        gameWorld.slotCount++;
        if (gameWorld.slotCount >= 2) {
            gameWorld.slotCount = 2;
        }
    }

    private void updateConfirmTimer() {
        if (confirmTimer > -1) {
            confirmTimer = (byte) (confirmTimer + 1);
            // Starts the world on the fifth frame; both paths clear the battle counters.
            if (confirmTimer == 5) {
                GameScreen.bonusMode = false;
                if (GameScreen.waveMode) {
                    nextScreen = -7;
                    // The wave-mode path does a full reset: it sets the battle mode from the chosen
                    // row and reallocates the per-run arrays at their configured sizes.
                    GameScreen.battleMode = (short) (optionRow + 100);
                    GameScreen.pendingAction = -2;
                    GameScreen.timeLeft = -30;
                    GameScreen.defaultTypeId = 0;
                    GameScreen.elapsedTicks = 0;
                    GameScreen.killCount = 0;
                    GameScreen.eliteKillCount = 0;
                    GameScreen.expGained = 0;
                    GameState.mana[0] = 0;
                    for (int i = 0; i < GameScreen.bonusLevels.length; i++) {
                        GameScreen.bonusLevels[i] = 0;
                    }
                    GameScreen.normalTypes = new byte[GameScreen.normalTypeCount];
                    GameScreen.eliteTypes = new byte[GameScreen.eliteTypeCount];
                    GameScreen.bossTypes = new byte[GameScreen.bossTypeCount];
                    GameScreen.levelIndex = 0;
                } else {
                    nextScreen = -7;
                    GameScreen.pendingAction = -1;
                    GameScreen.defaultTypeId = 0;
                    GameScreen.elapsedTicks = 0;
                    GameScreen.killCount = 0;
                    GameScreen.eliteKillCount = 0;
                    GameScreen.expGained = 0;
                    GameState.mana[0] = 0;
                    for (int i2 = 0; i2 < GameScreen.bonusLevels.length; i2++) {
                        GameScreen.bonusLevels[i2] = 0;
                    }
                    // Level index from the chosen row. Example: bootsByte 1 and optionRow 2 give
                    // 6.
                    GameScreen.levelIndex = (byte) ((bootsByte * 4) + optionRow);
                }
            }
        }
    }

    /**
     * Called by MIDP when the canvas is hidden: it pauses the loop, stops the music, keeps the
     * play time and queues the pause screen.
     */
    public final void hideNotify() {
        paused = true;
        if (soundEnabled) {
            controlMusic((byte) 2);
        }
        if (inGame) {
            // A held attack is dropped, so it does not resume after the pause.
            GameScreen.attackQueued = false;
            // Adds the play time not yet counted since lastCountedTime.
            uncountedPlayTime += lastTickTime - lastCountedTime;
            if (gameWorld.gameState == 41) {
                // In world state 41 the held directions are cleared.
                for (int i = 0; i < GameScreen.moveDir.length; i++) {
                    GameScreen.moveDir[i] = -1;
                }
            }
        }
        if (currentScreen != -10) {
            previousScreen = currentScreen;
        }
        nextScreen = -10;
    }

    /**
     * The frame's whole work, in order: keys, clock, screen change, update, then drawing.
     */
    public final void paint(Graphics g) {
        // Keys go to the screen that was current when they were pressed, before any change.
        handleQueuedKey();
        tickClock();
        applyScreenChange();
        update();
        g.setFont(font);
        switch (currentScreen) {
            case -13:
                drawMap(g);
                break;
            case -10:
                drawPausedScreen(g);
                break;
            case -8:
                drawTransition(g);
                break;
            // These screens draw the game scene first and then lay their own overlay on top,
            // chosen by currentScreen.
            case -7:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                paintGame(g);
                if (currentScreen == 18) {
                    paintConfirm(g);
                }
                if (currentScreen == 19) {
                    drawSynthesisScreen(g);
                }
                if (currentScreen == 20) {
                    paintMain(g);
                }
                if (currentScreen == 16) {
                    drawMenuList(g);
                }
                if (currentScreen == 17) {
                    drawStatPreview(g);
                }
                if (currentScreen == 22) {
                    paintOptionList(g);
                }
                if (currentScreen == 23) {
                    paintScreen(g);
                }
                if (currentScreen == 24) {
                    paintQuantityDialog(g);
                }
                if (currentScreen == 25) {
                    paintStatsScreen(g);
                }
                if (currentScreen == 26) {
                    paintMenu(g);
                    break;
                }
                break;
            case -6:
                drawTitleMenu(g);
                break;
            case -5:
                drawSoundConfirm(g);
                break;
            case -4:
                paintSplash(g);
                break;
            case -3:
                drawSoundPrompt(g);
                break;
            case -2:
                paintBootScreen(g);
                break;
            case 1:
            case 4:
                paintInfoMenu(g);
                break;
            case 2:
                paintVolumeMenu(g);
                break;
            case 3:
                drawIntro(g);
                break;
            case 5:
                drawStatsPanel(g);
                break;
            case 6:
                paintCharacter(g);
                break;
            case 7:
                paintUpgrade(g);
                break;
            case 8:
                drawDialogScreen(g);
                break;
            case 9:
                drawPanel(g);
                break;
            case 10:
                paintSlotSelector(g);
                break;
            case 11:
                drawMainMenu(g);
                break;
            case 12:
                drawMenuButtons(g);
                break;
            case 14:
                drawSidePanel(g);
                break;
            case 21:
                paintUpgradeScreen(g);
                break;
            case 56:
                activeView.render(g);
                break;
            case 57:
                drawHelpScreen(g);
                break;
            case 58:
                drawLeaveConfirm(g);
                break;
        }
        // Float texts and the notice are drawn over every screen.
        if (!(gameWorld == null || gameWorld.floatText == null)) {
            gameWorld.floatText.paint(g);
        }
        Notifier.drawNotice(g, misc3ImageId, 16768094);
        if (!inGame) {
            if (gameWorld.dialogDelta != 0) {
                RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, gameWorld.dialogArg, gameWorld.dialogDelta);
            }
            // Black fade over the whole screen, its amount taken from transitionTimer.
            if (transitionTimer != 0) {
                RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, transitionTimer);
            }
        } else if (GameConfig.skipMode == 1) {
            g.setColor(0);
            g.setClip(0, 0, 240, 50);
            g.fillRect(0, 0, 240, 50);
            g.setClip(0, 270, 240, 50);
            g.fillRect(0, 270, 240, 50);
            if (gameWorld.gameState != 40) {
                g.setColor(16777215);
            }
            g.drawString("B\u1ecf qua", 235, 315, 40);
        }
    }

    /**
     * Screen 58: the world with the leave question.
     */
    private void drawLeaveConfirm(Graphics g) {
        paintGame(g);
        RenderUtil.drawPanel(g, misc3ImageId, 0, 110, 240, 60, 2039593);
        g.setColor(16768094);
        g.drawString("C\u00f3 mu\u1ed1n r\u1eddi kh\u1ecfi ch\u1ed7 n\u00e0y?", 120, 120, 17);
        drawSideButton(g, 0, 216, 180, (byte) 1);
        drawSideButton(g, 0, 216, 180, (byte) 2);
    }

    /**
     * savePending 0 shows the dialog frame and 1 shows the first save status label. Other values
     * draw only the panel.
     */
    private void drawHelpScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 10, 30, 220, 250, 2039593);
        if (savePending == 0) {
            dialog.paint(g, 20, 60);
        } else if (savePending == 1) {
            g.setColor(16777215);
            g.drawString(GameStrings.saveStatusLabels[0], 120, 160, 17);
        }
    }

 
      /**
       * Quest screen 26. Mode 0 shows four rows (the offers and a leave row) with the soldier's
       * portrait. Mode 4 shows only the panel and the reward text. Modes 1 and 2 show the quest
       * card and the questions.
       */
      private void paintMenu(Graphics g)
      {
         
           if(dialogMode==0)
           {
        paintFrame(g, true);
        if(dialogMode==0)
        paintItemBox(g,3 ,0,270);
        
        for(int i=0;i<4;i++)
        {
            
            
            RenderUtil.drawPanel(g, misc3ImageId, 120-font.stringWidth(GameStrings.gameMenu[0])/2-10,lineHeight*(3+i*2)-5, font.stringWidth(GameStrings.gameMenu[0])+20,lineHeight+10, 0x1F1F29);
            
            if (selectedRow == i)
              g.setColor(0xFFDC5E); 
               else
                   g.setColor(0xBAF6FE);
            g.setClip(120-ImageCache.images[misc4ImageId].getWidth()/2,lineHeight*(3+i*2)+lineHeight-5,240,ImageCache.images[misc4ImageId].getHeight()/2);
            
            g.drawImage(ImageCache.images[misc4ImageId], 120,lineHeight*(3+i*2)+lineHeight-5 -(selectedRow == i? 0 : ImageCache.images[misc4ImageId].getHeight()/2), Graphics.HCENTER | Graphics.TOP);
             
             g.setClip(0,0,240,320);
            // The loop always runs four rows. Rows past the end of GameState.questOffers show the leave
            // label, and entries beyond index 3 are never shown.
            if(i>GameState.questOffers.length-1)
             g.drawString("Rời đi", 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
             else
            g.drawString(GameStrings.questNames[GameState.questOffers[i]], 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
        }
        
        
    }  
    else if (dialogMode==4) 
        {  
             paintFrame(g, true);
        
      
        paintItemBox(g,3 ,0,270);
        
            }
        
       else
       if(dialogMode>=1)
       {
       	// questOffers[selectedRow] requires selectedRow to be less than questOffers.length here.
       	drawSlotCard(g,20,5,200,200,GameState.questOffers[selectedRow]);
       
      
         paintTitledPanel(g, "Muốn tiếp nhận ?",250);
           if(dialogMode==2)
          paintTitledPanel(g,  "Sẽ đè lên nhiệm vụ phụ trước mắtXác nhận?",90);
         
       }
      
    }
      
      
        /**
         * Upgrade screen 21: the portrait, the level badge, the skill books unlocked by level, the
         * attack and defense bonus bars, and the money.
         */
        private void paintUpgradeScreen(Graphics g)
        {
            RenderUtil.drawTiledFrame(g, misc3ImageId, bg1ImageId,240, 320); 
            paintFrame(g, true);
            
        paintItemBox(g, 2,5,120);
         g.drawImage(ImageCache.images[title1ImageId], 220, 320-lineHeight*14 -40,Graphics.RIGHT|Graphics.TOP);
        g.drawImage(ImageCache.images[title1ImageId], 10, 320-lineHeight*9+5 -40,Graphics.LEFT|Graphics.TOP);
            g.drawImage(ImageCache.images[font6ImageId], 20, 320-lineHeight*9+10 -40,Graphics.LEFT|Graphics.TOP);
      
         
        g.setClip(220-ImageCache.images[title1ImageId].getWidth(), 320-lineHeight*14 + 2-40, ImageCache.images[title1ImageId].getWidth(), ImageCache.images[font1ImageId].getHeight()/2);
        g.drawImage(ImageCache.images[font1ImageId], 220-ImageCache.images[title1ImageId].getWidth(), 320-lineHeight*14 + 2-40,Graphics.LEFT|Graphics.TOP);
      
         // level badge strip: one frame per upgrade level
         g.setClip(220-ImageCache.images[title1ImageId].getWidth()+ ImageCache.images[font1ImageId].getWidth()+5, 320-lineHeight*14 + 5-40, ImageCache.images[levelBadgeImageId].getWidth(), ImageCache.images[levelBadgeImageId].getHeight()/5);
        
        // levelBadgeImageId is a strip of 5 frames and the clip shows one. Drawing it up by (level-1)
        // frame heights picks the frame, so level 1 shows the top frame and level 5 the bottom
        // one. GameState.levels[1] must stay in 1..5.
        g.drawImage(ImageCache.images[levelBadgeImageId], 220-ImageCache.images[title1ImageId].getWidth()+ ImageCache.images[font1ImageId].getWidth()+5 , 320-lineHeight*14 + 5-40-ImageCache.images[levelBadgeImageId].getHeight()/5*(GameState.levels[1]-1),Graphics.LEFT|Graphics. TOP);
     
        RenderUtil.drawPanel(g, misc3ImageId, 130, 60,105,80,0x1F1F29);
        // Books shown: 1 below level 3, 2 at levels 3 and 4, and 3 at level 5.
        int count=1;
        if(GameState.levels[1]==5) count=3;
        else
        if(GameState.levels[1]>=3)
        count=2; 
            g.setColor(0xFBD75C);
        for(int i=0;i<3;i++)
        {
        if(i<=count-1)
          {   
        g.drawImage(ImageCache.images[skillBookIconIds[i]], 140 ,72+i*20,Graphics.LEFT|Graphics. TOP); 
        g.drawString(GameStrings.skillBookNames[i],140 +ImageCache.images[skillBookIconIds[i]].getWidth()+5,70+i*20,Graphics.LEFT|Graphics. TOP);
          }
        else 
        g.drawString("Chưa mở",140 +ImageCache.images[skillBookIconIds[i]].getWidth()+5,70+i*20,Graphics.LEFT|Graphics. TOP);
        }
        g.setClip(120-(ImageCache.images[status2ImageId].getWidth()>>1), 320-lineHeight*6-40, ImageCache.images[status2ImageId].getWidth(), ImageCache.images[status2ImageId].getHeight()/3*2);
        for(int i=0;i<2;i++)
        {
            int s=0;
            if(i==0)
            {                 g.setColor(0xF30100);   
            
            // attack[1] is drawn against a full scale of 500. With a 100 px gauge and attack[1] 250,
            // the bar is 50 px wide. Values above 500 overflow the gauge and are only trimmed by
            // the clip.
            s=ImageCache.images[status2ImageId].getWidth()*GameState.attack[1]/500;
            }
            else
            {
                 g.setColor(0xCD01F8);  
                 // defense[1] uses a full scale of 100. With a 100 px gauge, defense[1] 40 gives 40
                 // px.
                 s=ImageCache.images[status2ImageId].getWidth()*GameState.defense[1]/100;
            }
         g.fillRect(120-(ImageCache.images[status2ImageId].getWidth()>>1), 280-lineHeight*6+i*ImageCache.images[status2ImageId].getHeight()/3, s, ImageCache.images[status2ImageId].getHeight()/3);
        }
         g.drawImage(ImageCache.images[status2ImageId], 120, 320-lineHeight*6-40, Graphics.TOP | Graphics.HCENTER);
          int fh=ImageCache.images[status2ImageId].getHeight()/3;
            char[] cs={'0','1','2','3','4','5','6','7','8','9'};
            for(int i=0;i<2;i++)
            {
            g.setClip(50, 295-lineHeight*3-72 +i*fh, 48, ImageCache.images[font5ImageId].getHeight()/3);
            g.drawImage(ImageCache.images[font5ImageId], 50, 320-lineHeight*3-72 +i*fh-25-ImageCache.images[font5ImageId].getHeight()/3*i, Graphics.LEFT|Graphics.TOP);
            int temp;
            if(i==0)
            temp=GameState.attack[1];
            else temp = GameState.defense[1];
             RenderUtil.drawDigitString(g, ImageCache.images[numberImageId], 130, 298-lineHeight*3-72+i*fh, 0, 1, cs , String.valueOf( temp)); 
            }
             
            
                drawCounter(g, -70,167);
        }
 
 
 /**
  * Sell screen 24: the list and, in mode 3, the quantity and the total.
  */
 private void paintQuantityDialog(Graphics g)
    {
          g.setClip(0,0,240,320);  
 drawCounter(g, -100,0);
       
            drawItemInfo(g);
        if(dialogMode==3)
        { 
            g.setClip(0,0,240,320);     
        RenderUtil.drawPanel(g, misc3ImageId,40,160-scrollList.rowHeight-5,160, 50, 0x1F1F29);
        
        
             g.setColor(0xFFFFFF);  
              g.drawString("Số lượng", 120-scrollList.itemWidth+10, 160-scrollList.rowHeight, 0);
          
               // Shaded side markers bob with frameCount.
               RenderUtil.drawShadedLines(g,120-scrollList.itemWidth/2+frameCount%6/2+40,160-scrollList.rowHeight+7,120-scrollList.itemWidth/2+frameCount%6/2+8+40,160-scrollList.rowHeight,14,0x562300,0xFFFFFF); 
           
                RenderUtil.drawShadedLines(g,120+scrollList.itemWidth/2-frameCount%6/2+40,160-scrollList.rowHeight+7,120+scrollList.itemWidth/2-frameCount%6/2-8+40,160-scrollList.rowHeight,14,0x562300,0xFFFFFF);
        
            g.drawString(""+quantity, 160, 160-scrollList.rowHeight, Graphics.HCENTER|Graphics.TOP);
       
            
             g.drawString("Tổng tiền", 120-scrollList.itemWidth+10, 160, 0);
             
             // Total = quantity * sell price (one tenth of the price, with weapons priced from
             // column 6).
             int k=GameConfig.actionTable[GameState.items[itemIds[scrollList.selected]].itemId][2]/10;
             if(GameState.items[itemIds[scrollList.selected]].itemId>=26) k=GameConfig.actionTable[GameState.items[itemIds[scrollList.selected]].itemId][6]/10;
             
             g.drawString(""+quantity*k, 160, 160, Graphics.HCENTER|Graphics.TOP);
        // updateAmount runs during paint to apply the pending left or right step.
        updateAmount();
          }

    }
 /**
  * Merchant's screen 22: the trade rows with the merchant's portrait.
  */
 private void paintOptionList(Graphics g)
        {
         if(dialogMode==0)
        {for(int i=0;i<itemCount;i++)
        {
            
             RenderUtil.drawPanel(g, misc3ImageId, 120-font.stringWidth(GameStrings.gameMenu[i])/2-10,lineHeight*(3+i*2)-5, font.stringWidth(GameStrings.gameMenu[i])+20,lineHeight+10, 0x1F1F29);
            
            if (selectedRow == i)
              g.setColor(0xFFDC5E); 
               else
                   g.setColor(0xBAF6FE);
            g.setClip(120-ImageCache.images[misc4ImageId].getWidth()/2,lineHeight*(3+i*2)+lineHeight-5,240,ImageCache.images[misc4ImageId].getHeight()/2);
            
            g.drawImage(ImageCache.images[misc4ImageId], 120,lineHeight*(3+i*2)+lineHeight-5 -(selectedRow == i? 0 : ImageCache.images[misc4ImageId].getHeight()/2), Graphics.HCENTER | Graphics.TOP);
             
             g.setClip(0,0,240,320);
            
            g.drawString(GameStrings.tradeOptions[i], 120,1+lineHeight*(3+i*2)-1,Graphics.HCENTER | Graphics.TOP);
        }
        
        }  paintFrame(g, true);
        if(dialogMode==0)
        paintItemBox(g,4 ,0,270); 
	}
     /**
      * Save screen 57: the question text, with nothing pending.
      */
     private void showSaveDialog()
     {
     misc3ImageId = ImageCache.acquire("ui_misc3");
     
     dialog.setSize(200,100);
     dialog.textColor = 0xFFFFFF;
     dialog.setText("Lưu game ở đây lần sau sẽ bắt đầu từ %c0% về %c%n% thành chính, bạn có muốn lưu?");
    
     savePending=0;
     saveTimer=0;
     }
     
     
    /**
     * Screen 56.
     */
    private void loadActiveView()
    {
        
    // currentLevel is 1-based, so level 1 loads mapNames[0].
    activeView = new ActiveView(GameStrings.mapNames[currentLevel-1],(byte)GameScreen.battleMode);
    
        misc3ImageId = ImageCache.acquire("ui_misc3"); 
        imageCache.loadPending();
    }
    
    
    /**
     * Merchant's buy screen 23: categories from the top and the shop list.
     */
    private void initMainMenu()
     {
        dialogMode = 0;
        selectedRow = 0;
        // paintScreen draws shopCategories[i+scrollOffset] for i below itemCount, so scrollOffset
        // plus itemCount must stay within shopCategories.length.
        itemCount = (byte)GameStrings.shopCategories.length; 
         arrowImageId = ImageCache.acquire("ui_arrow");
     
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     title1ImageId = ImageCache.acquire("ui_title1");
     for(int i=0;i<imageIds.length;i++)
         imageIds[i] = ImageCache.acquire(GameConfig.imageNames[i]);
     
      buildListMenu((byte) 9);
    
         imageCache.loadPending();
     }
 
       
    /**
     * Purchase screen 25 for displayItemId.
     */
    private void initUpgradeScreen()
     {
        dialogMode = 0;
        selectedRow = 0;
         arrowImageId = ImageCache.acquire("ui_arrow");
     status1ImageId = ImageCache.acquire("ui_status1");
     misc3ImageId = ImageCache.acquire("ui_misc3"); 
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     title1ImageId = ImageCache.acquire("ui_title1");
     font5ImageId = ImageCache.acquire("ui_font5");
      
      dialog.setSize(180,45);
       dialog.setText("Cần tiêu hao ngân lượng"+GameConfig.actionTable[displayItemId][6]+"Xác nhận?");
      
      for(int i=0;i<characterImageIds.length;i++)
          characterImageIds[i]=-1;
          
          
      for(int i=0;i<GameScreen.skillIconIds.length;i++)
         GameScreen.skillIconIds[i] = ImageCache.acquire(GameConfig.iconNames[i]);
      
         imageCache.loadPending();
     }
     
     /**
      * Sell screen 24: the sell list and the question.
      */
     private void initShopScreen()
     {
        dialogMode = 0;
        selectedRow = 0;
         arrowImageId = ImageCache.acquire("ui_arrow");
      itemCount = (byte)GameStrings.shopCategories.length;
     font7ImageId = ImageCache.acquire("ui_font7_1");
     numberImageId = ImageCache.acquire("ui_number3");
     title1ImageId = ImageCache.acquire("ui_title1");
     for(int i=0;i<imageIds.length;i++)
          imageIds[i] = ImageCache.acquire(GameConfig.imageNames[i]);
      
      buildListMenu((byte) 24); 
   
      dialog.setText("Ngươi muốn bán gì?");
      
        
         imageCache.loadPending();
    }
     
     
     
    /**
     * Screen 25: money, the item box, the base stats of a fresh unit of the item, and its sockets.
     */
    private void paintStatsScreen(Graphics g)
    {
         g.setClip(0,0,240,320);   
       
         RenderUtil.drawPanel(g, misc3ImageId,10,0,220, 250, 0x1F1F29); 
              
        drawCounter(g, -10,-40);
        drawItemSlot(g, displayItemId,10,40, (byte)1);
        
         paintFrame(g, true);
         // A new entry for the type gives the stats a bought item starts with.
         ActionEntry item=new ActionEntry((byte)displayItemId,1);
         paintStatBars(g,item,0,0);
             
        paintItemList(g,item,1,-55);
    }
    
   private void paintItemList(Graphics g, ActionEntry item,int x,int y) 
    {
        RenderUtil.drawPanel(g,misc3ImageId,14+x,200+y,210,100, 0x1F1F29);
        // The row base for effect i is y + 30*(i-scrollOffset), after the +180 shift. Index 0 of
        // item.sockets is skipped.
        y+=180;
     for(int i=1;i<item.sockets.length;i++)
     {
     g.setColor(0xBAF6FE);
         if(item.sockets[i]==-2)
             g.drawString("Chưa mở", 120, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.HCENTER);
         else if(item.sockets[i]==-1)
             g.drawString("Không", 120, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.HCENTER);
             else {
                 g.drawImage(ImageCache.images[GameScreen.skillIconIds[item.sockets[i]]], 87-ImageCache.images[GameScreen.skillIconIds[item.sockets[i]]].getWidth()*2,15*((i-scrollOffset)*2)+y-3, 0);
             if(item.sockets[i]<=1)
  g.drawString(GameStrings.attributeLabels[item.sockets[i]]+GameConfig.effectTable[item.sockets[i]][1]*item.enchantLevels[item.sockets[i]], 87, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
   else
    if(item.sockets[i]>=2&&item.sockets[i]<=7)
  g.drawString(GameStrings.attributeLabels[item.sockets[i]]+GameConfig.effectTable[item.sockets[i]][1]*item.enchantLevels[item.sockets[i]]+"%", 87, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
    else
     {
                         // scrolling text for long labels
                         if(labelScrollX+font.stringWidth(GameStrings.attributeLabels[item.sockets[i]])<7)labelScrollX=140;         g.setClip(87, 0, 133, 320);
                         // labelScrollX is decremented once per long label per frame, so several
                         // long rows speed each other up. Once a label's right edge passes x 87,
                         // it resets to 140 and the text re-enters from the right of the
                         // 87..220 clip.
                         g.drawString(GameStrings.attributeLabels[item.sockets[i]], --labelScrollX+80, 15*((i-scrollOffset)*2)+y, Graphics.TOP|Graphics.LEFT);
         g.setClip(0, 0, 240,320);}
                 }
 
             
         }
     
   
    }
    
    
    
   /**
    * Draws three bars: item.extra scaled with a maximum of 255, and item.quality and item.status with a maximum
    * of 12. 13435384 is 0xCD01F8, the same purple as the defense[1] gauge. barColor 0 draws the
    * first bar in black.
    */
   private static void paintStatBars(Graphics g,ActionEntry item, int x,int y)
   {
    
   int value=0;
   
    int barWidth=0,temp2=0,barColor=0;
    for(int i=0;i<3;i++)
    {
        switch(i)
       {
         case 0:   barWidth=MathUtil.scale(item.attack,70,255);
         
         
            value=item.attack;
           barColor=0;break;
            case 1 :barColor=13435384; barWidth=MathUtil.scale(item.quality,70,12); value=item.quality;break;
            case 2 :barColor=0x3349FF; barWidth=MathUtil.scale(item.status,70,12); value=item.status;break;
       }
         g.setClip(0,0,240,320);  
    g.setColor(barColor); 
    g.fillRect(150+x, lineHeight*3 + 5 + 14 + i*28+y,barWidth, 7);
       
       
    g.drawImage(ImageCache.images[status1ImageId], 125+x, lineHeight*3 + 5 + i*28+y, Graphics.LEFT|Graphics.TOP); 
   g.setClip(0+120+x, lineHeight*3+ i*28+y, 48, 19);
  g.drawImage(ImageCache.images[font5ImageId], 120+x, lineHeight*3+ i*28-i*19 +y, Graphics.LEFT|Graphics.TOP);
   // Digit width is one tenth of the strip.
   RenderUtil.drawNumber(g, numberImageId, value, 210+x, lineHeight*3 + 5 + i*28+y, ImageCache.images[numberImageId].getWidth()/10, 1, String.valueOf(value).length(), 24);
    
    }
   }
   
   
   
   
       
    /**
     * Shop screens 9, 23 and 24: categories in mode 0, the list in 1, Buy or Cancel in 2, the
     * quantity step in 3 and the result in 4.
     */
    private void paintScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int dis = 0;
        if (dialogMode != 0) {
            drawItemInfo(g);
        }
        if (dialogMode == 0) {
            if (currentScreen == 23 || currentScreen == 24) {
                dis = -30;
            }
            RenderUtil.drawPanel(g, misc3ImageId, 10, 30 + dis, 220, 220, 0x1F1F29);
            if (currentScreen == 23 || currentScreen == 24) {
                paintFrame(g, true);
            }
            for (int i = 0; i < itemCount; i++) {
                // Selection is compared against the scrolled index, so selectedRow counts from the
                // top of shopCategories, not the visible row.
                if (selectedRow == i + scrollOffset) {
                    g.setClip(0, lineHeight * (5 + i * 2 + 1) + dis, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (5 + i * 2 + 1) + dis, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.setClip(0, lineHeight * (5 + i * 2 + 1) + dis, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (5 + i * 2 + 1) - ImageCache.images[misc4ImageId].getHeight() / 2 + dis, Graphics.HCENTER | Graphics.TOP);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0xBAF6FE);
                g.drawString(GameStrings.shopCategories[i + scrollOffset], 120, lineHeight * (5 + i * 2) - 3 + dis, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        if (dialogMode == 1) {
           
            return;
        }
        if (dialogMode == 2) {
            if (selectedRow == 0) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Both option boxes use the width of "Dùng", so they match no matter which labels are
            // drawn. selectedRow 0 highlights the upper box.
            g.fillRect(cursorX + scrollList.itemWidth, cursorY + scrollList.rowHeight + 0, font.stringWidth("Dùng") + 2, lineHeight + 2);
            if (selectedRow == 1) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.fillRect(cursorX + scrollList.itemWidth, cursorY + scrollList.rowHeight + lineHeight + 2, font.stringWidth("Dùng") + 2, lineHeight + 2);
            g.setColor(0x4BD4F6);
            g.drawString("Mua", cursorX + scrollList.itemWidth + 1, cursorY + scrollList.rowHeight + 1, 0);
            g.drawString("Hủy", cursorX + scrollList.itemWidth + 1, cursorY + scrollList.rowHeight + lineHeight + 2 + 1, 0);
            return;
        }

        if (dialogMode == 3) {

            
        g.setClip(0,0,240,320);     
        RenderUtil.drawPanel(g, misc3ImageId,40,160-scrollList.rowHeight-5,160, 50, 0x1F1F29);
        
        
              g.setColor(0xFFFFFF);  
              g.drawString("Số lượng", 120-scrollList.itemWidth+10, 160-scrollList.rowHeight+0, 0);
         
           RenderUtil.drawShadedLines(g,120-scrollList.itemWidth/2+frameCount%6/2+40,160-scrollList.rowHeight+7+0,120-scrollList.itemWidth/2+frameCount%6/2+8+40,160-scrollList.rowHeight+0,14,0x562300,0xFFFFFF);
           
           
                RenderUtil.drawShadedLines(g,120+scrollList.itemWidth/2-frameCount%6/2+40,160-scrollList.rowHeight+7+0,120+scrollList.itemWidth/2-frameCount%6/2-8+40,160-scrollList.rowHeight+0,14,0x562300,0xFFFFFF);
        
            g.drawString(""+quantity, 160, 160-scrollList.rowHeight+0, Graphics.HCENTER|Graphics.TOP);
             
            
             g.drawString("Tổng tiền", 120-scrollList.itemWidth+10, 160, 0);
             
             // Total = quantity * price / moneyScale, with the multiplication done first. Example:
             // 3 units at 75 with moneyScale 2 show 112.
             g.drawString(""+quantity*GameConfig.actionTable[itemIds[scrollList.selected]][2]/moneyScale, 160, 160, Graphics.HCENTER|Graphics.TOP);
        updateAmount();
          
            return;
        }

        if (dialogMode == 4) {
          
        drawItemList(g);
        
             g.setClip(0, 0, 240,320);
           
           dialog.paint(g, 35, 320-lineHeight*3+5, Graphics.TOP | Graphics.LEFT, 0, true);
          
            
             g.setClip(0, 0, 240,320);
        
        g.setColor(0x4BD4F6);
        g.fillRect(120 - scrollList.itemWidth, 160, scrollList.itemWidth*2, scrollList.rowHeight);
 g.setColor(0xFFFFFF);
        
         // Effect items show their effect text; other items show the name of what is received.
         if(itemIds[scrollList.selected]>=6&&itemIds[scrollList.selected]<=12||itemIds[scrollList.selected]>=18&&itemIds[scrollList.selected]<=20) {
          g.drawString(GameStrings.itemEffects[itemIds[scrollList.selected]]+"*"+quantity, 120, 160, Graphics.HCENTER | Graphics.TOP); 
          return;
         }
          g.drawString("Sau thu được".substring(1)+GameStrings.itemNames[itemIds[scrollList.selected]]+"*"+quantity, 120, 160, Graphics.HCENTER | Graphics.TOP); 
        }
    }
   /**
    * Upgrade screen 21: select pays scoreThresholds for the next level, up to level 5, and raises
    * the bonus stats. Back returns to the world.
    */
   private static void handleUpgradeCommand(int key)
{
		switch(key)
		{
		case 11: 
                         nextScreen=-7;
                        
                        break;
		case 5:
		case 10:
                 // Level 5 is the top; select then only refreshes the text.
                 if(GameState.levels[1] != 5)
		if (GameState.gold < GameState.scoreThresholds[GameState.levels[1]]/moneyScale)
                {   if(GameConfig.billingEnabled==1)
			{
			requestType = 1;
			forumClient.showResult(requestType, canvasRef);
			}
		         else Notifier.show(GameStrings.itemNames[40]+"Không đủ");
                    }
                  else
                  {
                       GameState.gold-=GameState.scoreThresholds[GameState.levels[1]]/moneyScale;
                       GameState.score+=GameState.scoreThresholds[GameState.levels[1]]/moneyScale;
                       GameState.levels[1]++;
                      // Uses the new level: going from 2 to 3 adds 30 to attack[1], and defense[1]
                      // always gains 8.
                      GameState.attack[1]+=GameState.levels[1]*10;
                       GameState.defense[1]+=8;
                      if( GameState.levels[1]==5)
                      Notifier.show("Đã nâng đến cấp cao nhất");
                      else
                    Notifier.show("Nâng cấpThành công");
                      
                  }
                String p="Cường hóa cần tiêu hao ngân lượng";
                if( GameState.levels[1]<5)
                 p+=GameState.scoreThresholds[GameState.levels[1]];
                else p="Đã nâng đến cấp cao nhất";
                  
                  dialog.setText(p);
                   break;
                }
}
          /**
           * Merchant's screen 22: row 0 buys (23), row 1 sells (24), back returns to the world.
           */
          private void handleMenuKey(int key)
        {
            switch(key) {
            case 11:
               
                nextScreen = -7;
                break; 
              case 5:
              case 10:
                if (selectedRow == 0)
                {
                	nextScreen = 23;
                    dialog.setText("Tùy chọn đi");
                } else
                if (selectedRow == 1)
                	nextScreen = 24;
            
                break;

            case 2:
                selectedRow--;
                // selectedRow is a byte. Decrementing from 0 gives -1, which wraps to 1, so only 0
                // and 1 are ever reachable.
                selectedRow= selectedRow<0?(byte)1:selectedRow;
                break;

          
        
            case 8:
                selectedRow++;
                selectedRow=selectedRow>1?(byte)0:selectedRow;
                break;
            }

        }


	/**
	 * Purchase screen 25: the price is the last column of the item's actionTable row.
	 */
	private void handleBuyKey(int key) {
		switch (key) {
			case 5 : 
			case 10 : {
				if (GameState.gold >= GameConfig.actionTable[this.displayItemId][GameConfig.actionTable[this.displayItemId].length - 1] / moneyScale) {
					GameState.gold -= GameConfig.actionTable[this.displayItemId][GameConfig.actionTable[this.displayItemId].length - 1] / moneyScale;
					GameState.score += GameConfig.actionTable[this.displayItemId][GameConfig.actionTable[this.displayItemId].length - 1] / moneyScale;
					ActionEntry itemObj = new ActionEntry((byte) this.displayItemId, 1);
					gameWorld.blockFlag = false;
					// GameState.hotkeys is indexed from item 31, so itemId must be at least 31 here.
					GameState.hotkeys[this.displayItemId - 31] = 0;
					GameState.addItem(itemObj);
					Notifier.show("MuaThành công");
				} else if (GameConfig.unlockD == 1) {
					requestType = 1;
					forumClient.showResult(requestType, canvasRef);
					return;
				} else {
					Notifier.show(GameStrings.itemNames[40] + ("Không đủ"));
					return;
				}
			}
			case 11 : {
				nextScreen = -7;
				break;
			}
		}
	}

	private void handleQuestKey(int key) {
		// Mode 4 (the reward text) takes any key: the quest is claimed, the offers are cleared,
		// the open area is updated and new offers are drawn.
		if (dialogMode == (byte) 4) {
			dialogMode = 0;
			gameWorld.floatText.addTextWithValue("Hoàn thành nhiệm vụ" + GameStrings.questNames[GameState.activeQuests[1]], 30);
			nextScreen = -7;
			for (int idx = 0; idx < GameState.questOffers.length; idx++) {
				GameState.questOffers[idx] = -1;
			}
			gameWorld.claimReward(GameState.activeQuests[1]);
			GameState.updateLastOpenArea();
			fillMapDrops();
			return;
		}
		switch (key) {
			case 2 : {
				if (dialogMode == (byte) 0) {
					selectedRow--;
					selectedRow = selectedRow < 0 ? (byte) 0 : selectedRow;
				}
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == (byte) 0) {
					// selectedRow runs from 0 to GameState.questOffers.length. The extra last position is
					// the leave entry.
					if (selectedRow == GameState.questOffers.length) {
						nextScreen = -7;
						return;
					}
					// The quest already taken cannot be taken again.
					if (GameState.activeQuests[1] == GameState.questOffers[selectedRow]) {
						Notifier.show("Đã nhận nhiệm vụ");
						return;
					}
					dialogMode = 1;
					dialog.setText(GameStrings.questDescriptions[GameState.questOffers[selectedRow]]);
					return;
				} else if (dialogMode == 1 || dialogMode == (byte) 2) {
					// When a side quest is already taken, a second confirm (mode 2) is asked
					// before it is replaced.
					if (GameState.activeQuests[1] != -1 && dialogMode != (byte) 2) {
						dialogMode = 2;
						return;
					}
					dialogMode = (byte) 0;
					GameState.activeQuests[1] = GameState.questOffers[selectedRow];
					gameWorld.openSlot(GameState.questOffers[selectedRow]);
					gameWorld.floatText.addTextWithValue("Nhận nhiệm vụ：" + GameStrings.questNames[GameState.questOffers[selectedRow]], 30);
					nextScreen = -7;
					selectedRow = (byte) 0;
					return;
				}
				break;
			}
			case 8 : {
				if (dialogMode == (byte) 0) {
					selectedRow++;
					selectedRow = selectedRow > GameState.questOffers.length ? (byte) GameState.questOffers.length : selectedRow;
				}
				break;
			}
			case 11 : {
				if (dialogMode == (byte) 1) {
					dialogMode = 0;
					dialog.setText("Người có thể giúp được thì tốt quá");
					return;
				} else if (dialogMode == (byte) 2) {
					dialogMode = 1;
					return;
				}
				nextScreen = -7;
				break;
			}
		}
	}

	private void handleMenuKey2(int key) {
		switch (key) {
			case 8 : {
				if (dialogMode == 0) {
					// Down stops at the last category and scrolls the window by one row.
					selectedRow = (byte) (selectedRow == GameStrings.shopCategories.length - 1 ? GameStrings.shopCategories.length - 1 : selectedRow + 1);
					if (selectedRow == 0) {
						scrollOffset = 0;
					} else if (selectedRow >= scrollOffset + itemCount) {
						scrollOffset++;
					}
				} else if (dialogMode == 1) {
					scrollList.moveSelection(8);
				} else if (dialogMode == (byte) 2) {
					selectedRow = (byte) (selectedRow == 0 ? 1 : 0);
				}
				break;
			}
			case 2 : {
				if (dialogMode == 0) {
					selectedRow = selectedRow == 0 ? (byte) 0 : (byte) (selectedRow - 1);
					if (selectedRow == GameStrings.shopCategories.length - 1) {
						scrollOffset = (byte) (GameStrings.shopCategories.length - itemCount);
					} else if (selectedRow < scrollOffset && scrollOffset != 0) {
						scrollOffset = (byte) (scrollOffset - 1);
					}
				} else if (dialogMode == 1) {
					scrollList.moveSelection(2);
				} else if (dialogMode == (byte) 2) {
					selectedRow = (byte) (selectedRow == 0 ? 1 : 0);
				}
				break;
			}
			case 6 : {
				directionInput = 1;
				break;
			}
			case 4 : {
				directionInput = 3;
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == 0) {
					// Select on a category builds its list, shows the first entry's text and
					// starts at the top.
					buildListMenu((byte) 9);
					if (itemIds[0] != -1) {
						if (itemIds[scrollList.selected] >= 18 && itemIds[scrollList.selected] <= 20) {
							dialog.setText(GameStrings.itemEffects[itemIds[0]] + ("Chỉ cần kích hoạt 1 lần"));
						} else if (itemIds[scrollList.selected] >= 46 && itemIds[scrollList.selected] <= 48) {
							dialog.setText("Chọn");
						} else {
							dialog.setText(GameStrings.itemEffects[itemIds[0]]);
						}
					}
					dialogMode++;
					scrollList.scrollOffset = 0;
					scrollList.selected = 0;
				} else if (dialogMode == 1) {
					// One-time unlocks already active, and entry 47 once the full version is on,
					// cannot be bought again.
					if (itemIds[scrollList.selected] == 18 && GameConfig.unlockA == 1 || itemIds[scrollList.selected] == 19 && GameConfig.unlockB == 1
							|| itemIds[scrollList.selected] == 20 && GameConfig.unlockC == 1 || itemIds[scrollList.selected] == 47 && GameConfig.unlockD == 1) {
						Notifier.show("Đã kích hoạt");
					} else if (ownedCounts[scrollList.selected] == 99) {
						Notifier.show("Số lượngĐã đầy");
					} else if (selectedRow == 3 || GameState.gold >= GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale) {
						if (selectedRow == 1 || selectedRow == 3) {
							if (selectedRow != 3) {
								GameState.gold -= GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale;
								GameState.score += GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale;
								Notifier.show(GameStrings.itemEffects[itemIds[scrollList.selected]]);
							}
							runAction(itemIds[scrollList.selected], selectedRow == 3 ? (byte) 0 : (byte) GameConfig.actionTable[itemIds[scrollList.selected]][1]);
						} else {
							// Any other selectedRow opens the quantity step (mode 3), starting at
							// one unit.
							dialogMode = 3;
							quantity = 1;
							directionInput = -1;
							updateAmount();
						}
					} else if (GameConfig.unlockD == 1) {
						requestType = 1;
						forumClient.showResult(requestType, canvasRef);
					} else {
						Notifier.show(GameStrings.itemNames[40] + ("Không đủ"));
					}
				} else if (dialogMode == 3) {
					// Total = the unit price divided by moneyScale, times the quantity. Example: 3
					// units at 75 with moneyScale 2 cost 37 * 3 = 111.
					if (GameState.gold >= GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale * quantity) {
						GameState.gold -= GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale * quantity;
						GameState.score += GameConfig.actionTable[itemIds[scrollList.selected]][2] / moneyScale * quantity;
						Notifier.show("MuaThành công");
						GameState.addItem(new ActionEntry(itemIds[scrollList.selected], quantity));
						savedCursor = (byte) scrollList.selected;
						savedScroll = (byte) scrollList.scrollOffset;
						// The list is rebuilt so the owned counts update, and the cursor is put
						// back.
						buildListMenu((byte) 9);
						scrollList.selected = savedCursor;
						scrollList.scrollOffset = savedScroll;
					} else if (GameConfig.unlockD == 1) {
						requestType = 1;
						forumClient.showResult(requestType, canvasRef);
					} else {
						Notifier.show(GameStrings.itemNames[40] + ("Không đủ"));
					}
					dialogMode = 1;
				}
				break;
			}
			case 11 : {
				// Back from browsing: the merchant's screen goes to 22 and the shop tab to the
				// world.
				if (dialogMode == 0) {
					if (currentScreen == 23) {
						nextScreen = 22;
					} else {
						nextScreen = -7;
					}
				} else if (dialogMode == 1) {
					selectedRow = (byte) 0;
					dialogMode--;
					if (currentScreen != 23) {
						scrollList.reset();
						dialog.clear();
					}
				} else if (dialogMode == (byte) 4) {
					dialogMode = 1;
					selectedRow = (byte) 0;
				} else if (dialogMode == 3) {
					dialogMode = 1;
				}
				break;
			}
		}
		// Refreshes the description for the current selection after every key while browsing,
		// except in state 3 or when the first id is -1.
		if (dialogMode == 1 && selectedRow != 3 && itemIds[0] != -1) {
			if (itemIds[scrollList.selected] >= 18 && itemIds[scrollList.selected] <= 20) {
				dialog.setText(GameStrings.itemEffects[itemIds[scrollList.selected]] + ("Chỉ cần kích hoạt 1 lần"));
			} else {
				dialog.setText(GameStrings.itemEffects[itemIds[scrollList.selected]]);
			}
		}
	}

	/**
	 * Sell screen 24: up and down browse, left and right step the quantity in mode 3, select
	 * sells, back steps back.
	 */
	private void handleItemKey(int key) {
		switch (key) {
			case 2 : {
				scrollList.moveSelection(2);
				break;
			}
			case 4 : {
				directionInput = 3;
				break;
			}
			case 6 : {
				directionInput = 1;
				break;
			}
			case 8 : {
				scrollList.moveSelection(8);
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == (byte) 0) {
					// GameState.itemCount of 1 or less means nothing to sell.
					if (GameState.itemCount <= 1) {
						Notifier.show("KhôngVật phẩm");
					} else {
						dialogMode = 3;
						quantity = 1;
					}
				} else if (dialogMode == 1) {
				} else if (dialogMode == 3) {
					// Sell price is one tenth of the price, with weapons priced from column 6.
					// Example: price 300 and quantity 2 give 60.
					int price = GameConfig.actionTable[GameState.items[itemIds[scrollList.selected]].itemId][2] / 10;
					price = GameState.items[itemIds[scrollList.selected]].itemId >= 26 ? GameConfig.actionTable[GameState.items[itemIds[scrollList.selected]].itemId][6] / 10
							: price;
					// The stack loses quantity and the list is rebuilt before the notice.
					GameState.gold += price * quantity;
					GameState.consumeItemAt(itemIds[scrollList.selected], quantity);
					buildListMenu((byte) 24);
					dialogMode = 0;
					Notifier.show(GameStrings.itemNames[40] + "+" + price * quantity);
				}
				break;
			}
			case 11 : {
				if (dialogMode == 3) {
					dialogMode = 0;
				} else {
					nextScreen = 22;
				}
				break;
			}
		}
		// Text: weapons show attack, quality and status; other items show their effect.
		if (GameState.itemCount > 1) {
			dialog.setText(GameState.items[itemIds[scrollList.selected]].itemId >= 26
					? "Công kích+" + GameState.items[itemIds[scrollList.selected]].attack + " " + "Hội tâm+" + GameState.items[itemIds[scrollList.selected]].quality + " "
							+ "Tránh+" + GameState.items[itemIds[scrollList.selected]].status
					: GameStrings.itemEffects[GameState.items[itemIds[scrollList.selected]].itemId]);
		}
	}

	/**
	 * Called by MIDP when the canvas is shown again: it resumes the loop, restarts the counted
	 * mark, and applies a billing outcome.
	 */
	public final void showNotify() {
		paused = false;
		if (inGame) {
			lastCountedTime = lastTickTime;
		}
		// After request 0 succeeded, the world resumes in state 40, except on the shop tab.
		if (loadState == 2) {
			if (currentScreen != 9) {
				gameWorld.requestedState = 40;
				nextScreen = -7;
			}
			loadState = 0;
		} else if (gameWorld.gameState == 61) {
			gameWorld.requestedState = 42;
			nextScreen = -7;
		} else if (loadState == 3) {
			if (currentScreen != 9) {
				// The exit had already set the new stage: the player stays in the one he left.
				GameScreen.battleMode = (short) gameWorld.savedBattleMode;
				gameWorld.world.sprites[gameWorld.world.playerIndex].y += 40;
				gameWorld.world.sprites[gameWorld.destX].script.repeatCount = 1;
				nextScreen = -7;
			}
			loadState = 0;
		}
	}

	// Each particle holds x, y, dx, dy, remaining life and a variant value.
	private static void spawnParticles(int slot, int count, int startX, int startY, int spreadX, int spreadY, int baseLife, boolean fixedSpread) {
		int target = -1;
		// An out-of-range slot picks the first free one; with none free, nothing is spawned.
		if (slot < 0 || slot > particleGroups.length - 1) {
			for (int idx = 0; idx < particleGroups.length; idx++) {
				if (particleGroups[idx] == null) {
					particleGroups[idx] = new int[count][6];
					target = idx;
					break;
				}
			}
			if (target < 0) {
				return;
			}
		} else {
			particleGroups[slot] = new int[count][6];
			target = slot;
		}
		for (int idx = 0; idx < count; idx++) {
			particleGroups[target][idx][0] = startX;
			particleGroups[target][idx][1] = startY;
			// Direction quadrants by position. Example: with count 8, particles 0 and 1 go left
			// and up, 2 and 3 left and down, 4 and 5 right and up, 6 and 7 right and down.
			if (!fixedSpread) {
				if (idx < count / 4) {
					particleGroups[target][idx][2] = -RenderUtil.randomBelow(spreadX);
					particleGroups[target][idx][3] = -RenderUtil.randomBelow(spreadY);
				} else if (idx < count / 2) {
					particleGroups[target][idx][2] = -RenderUtil.randomBelow(spreadX);
					particleGroups[target][idx][3] = RenderUtil.randomBelow(spreadY);
				} else if (idx < count * 3 / 4) {
					particleGroups[target][idx][2] = RenderUtil.randomBelow(spreadX);
					particleGroups[target][idx][3] = -RenderUtil.randomBelow(spreadY);
				} else {
					particleGroups[target][idx][2] = RenderUtil.randomBelow(spreadX);
					particleGroups[target][idx][3] = RenderUtil.randomBelow(spreadY);
				}
			} else {
				particleGroups[target][idx][2] = RenderUtil.randomBelow(spreadX);
				particleGroups[target][idx][3] = RenderUtil.randomBelow(spreadY);
			}
			// Life is baseLife plus randomBelow(5); the variant is randomBelow(3).
			particleGroups[target][idx][4] = RenderUtil.randomBelow(5) + baseLife;
			particleGroups[target][idx][5] = RenderUtil.randomBelow(3);
			// A zero horizontal speed gets nudged by one either way, with about a third of cases
			// staying 0.
			if (particleGroups[target][idx][2] == 0) {
				int roll = RenderUtil.randomBelow(100);
				if (roll < 33) {
					particleGroups[target][idx][2]++;
				} else if (roll < 66) {
					particleGroups[target][idx][2]--;
				}
			}
		}
	}

	/**
	 * Draws the live particles of one group at position plus velocity. Streaks draw a doubled line
	 * with a square head; otherwise a square (lineColor 0 or less) or an outlined disc.
	 */
	public static void drawParticles(Graphics graphics, int[][] particles, int fillColor, int lineColor, int size, boolean streaks) {
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx][4] > 0) {
				if (streaks) {
					if (lineColor <= 0) {
						// A random light colour per particle: each channel is 150 plus
						// randomBelow(100), then one channel is forced to 255.
						int[] rgb = new int[3];
						for (int c = 0; c < 3; c++) {
							rgb[c] = RenderUtil.randomBelow(100) + 150;
						}
						rgb[RenderUtil.randomBelow(3)] = 255;
						graphics.setColor(rgb[0], rgb[1], rgb[2]);
					} else {
						graphics.setColor(lineColor);
					}
					graphics.drawLine(particles[idx][0], particles[idx][1], particles[idx][0] + particles[idx][2] + size / 2,
							particles[idx][1] + particles[idx][3] + size / 2);
					graphics.drawLine(particles[idx][0], particles[idx][1] - 1, particles[idx][0] + particles[idx][2] + size / 2,
							particles[idx][1] + particles[idx][3] + size / 2 - 1);
					graphics.setColor(fillColor);
					graphics.fillRect(particles[idx][0] + particles[idx][2], particles[idx][1] + particles[idx][3], size, size);
				} else if (lineColor <= 0) {
					graphics.setColor(fillColor);
					graphics.fillRect(particles[idx][0] + particles[idx][2], particles[idx][1] + particles[idx][3], size, size);
				} else {
					graphics.setColor(lineColor);
					graphics.fillArc(particles[idx][0] + particles[idx][2], particles[idx][1] + particles[idx][3], size + 2, size + 2, 0, 360);
					graphics.setColor(fillColor);
					graphics.fillArc(particles[idx][0] + particles[idx][2] + 1, particles[idx][1] + particles[idx][3] + 1, size, size, 0, 360);
				}
			}
		}
	}

	/**
	 * Moves each live particle by its velocity, slows horizontal speed toward ±1, pulls vertical
	 * speed toward 4 and ages it. Returns true when no particle is alive.
	 */
	public static boolean updateParticles(int[][] particles) {
		boolean allDone = true;
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx][4] > 0) {
				allDone = false;
				particles[idx][0] += particles[idx][2];
				particles[idx][1] += particles[idx][3];
				// Horizontal speed above 1 or below -1 shrinks by 1 or 2 in about two thirds of
				// frames.
				if (particles[idx][2] > 1) {
					int roll = RenderUtil.randomBelow(100);
					if (roll < 33) {
						particles[idx][2]--;
					} else if (roll < 66) {
						particles[idx][2] -= 2;
					}
				} else if (particles[idx][2] < -1) {
					int roll = RenderUtil.randomBelow(100);
					if (roll < 33) {
						particles[idx][2]++;
					} else if (roll < 66) {
						particles[idx][2] += 2;
					}
				}
				// Vertical speed drifts toward 4: above 4 it drops, negative values rise by 2, and
				// 0 to 3 rise by 1, each half the time.
				if (particles[idx][3] > 4) {
					if (RenderUtil.randomBelow(100) < 50) {
						particles[idx][3]--;
					}
				} else if (particles[idx][3] < 0) {
					if (RenderUtil.randomBelow(100) < 50) {
						particles[idx][3] += 2;
					}
				} else if (particles[idx][3] < 4 && RenderUtil.randomBelow(100) < 50) {
					particles[idx][3]++;
				}
				particles[idx][4]--;
			}
		}
		return allDone;
	}

	/**
	 * Called with the outcome of the request in requestType. Success applies its reward; a failure
	 * of request 0 sets loadState 3.
	 */
	public final void updateState() {
		if (forumClient.isSuccess(requestType)) {
			switch (requestType) {
				case 0 : {
					GameConfig.unlockD = 1;
					loadState = 2;
					// Money is capped at 999999.
					GameState.gold = Math.min(GameState.gold + 5000, 999999);
					saveGame();
					pendingNext = forumClient.getBalance();
					break;
				}
				case 1 : {
					GameState.gold = Math.min(GameState.gold + 50000, 999999);
					pendingNext = forumClient.getBalance();
					break;
				}
				case 2 : {
					GameScreen.reviving = true;
					pendingNext = forumClient.getBalance();
					break;
				}
				case 3 : {
					bonusUnlocked = true;
					GameConfig.unlockB = 1;
					pendingNext = forumClient.getBalance();
				}
			}
			return;
		}
		switch (requestType) {
			case 0 : {
				loadState = 3;
				break;
			}
		}
	}

	/**
	 * Reads the Item store that saveGame writes: four unlock flags, the redeemed balance and each
	 * tier's claimed flag, in that order, through GameState.cursor.
	 */
	private static void loadGame() {
		RecordStorage rmsMgr = new RecordStorage("Item");
		byte[] data;
		// No record: the defaults stay.
		if ((data = rmsMgr.loadRecord(1)) == null) {
			return;
		}
		GameState.cursor = 0;
		GameConfig.unlockA = data[GameState.cursor++];
		if (GameConfig.unlockA == 1) {
			moneyScale = 2;
		}
		GameConfig.unlockB = data[GameState.cursor++];
		GameConfig.unlockC = data[GameState.cursor++];
		GameConfig.unlockD = data[GameState.cursor++];
		redeemedBalance = GameState.readInt(data);
		for (int idx = 0; idx < itemTable.length; idx++) {
			itemTable[idx][0] = GameState.readInt(data);
		}
	}

	private static void saveGame() {
		// Four flag bytes plus 4 bytes each for the balance and the eight tier flags make 40
		// bytes, written in the order loadGame reads.
		byte[] data = new byte[8 + itemTable.length * 4];
		GameState.cursor = 0;
		RecordStorage rmsMgr = new RecordStorage("Item");
		data[GameState.cursor++] = GameConfig.unlockA;
		data[GameState.cursor++] = GameConfig.unlockB;
		data[GameState.cursor++] = GameConfig.unlockC;
		data[GameState.cursor++] = GameConfig.unlockD;
		GameState.writeInt(data, redeemedBalance);
		for (int idx = 0; idx < itemTable.length; idx++) {
			GameState.writeInt(data, itemTable[idx][0]);
		}
		rmsMgr.saveRecord(1, data);
		// The save notice needs a float text panel, created here if the world has none.
		if (gameWorld.floatText == null) {
			gameWorld.floatText = new FloatTextPanel();
		}
		gameWorld.floatText.addText(GameStrings.saveStatusLabels[2]);
	}

	/**
	 * Removes title rows from GameStrings.menuItemOffsets. Entries 5, 6, 8 and 9 are marked -1
	 * while their switches are 0, and the rest are packed in order.
	 */
	public final void compactMenu() {
		showOnlineEntry = 0;
		showGiftEntry = 0;
		showRedeemEntry = 0;
		if (showOnlineEntry == (byte) 1) {
			String[] str = new String[GameStrings.gameMenu.length + 1];
			for (int idx = 0; idx < str.length; idx++) {
				if (idx == 1) {
					str[idx] = "Phương thức onlilne";
				} else {
					str[idx] = GameStrings.gameMenu[idx > 1 ? idx - 1 : idx];
				}
			}
			GameStrings.gameMenu = str;
			menuOrder = new byte[]{
				0, 5, 1, 2, 3, 4
			};
		}
		// Works on the array in place by position, so it relies on the original layout and runs
		// once, on entering -5.
		byte[] offsets = GameStrings.menuItemOffsets;
		int removed = 0;
		if (showOnlineEntry == (byte) 0) {
			offsets[8] = -1;
			removed++;
		}
		if (showGiftEntry == (byte) 0) {
			offsets[5] = -1;
			removed++;
		}
		if (showRedeemEntry == (byte) 0) {
			offsets[6] = -1;
			removed++;
		}
		offsets[9] = -1;
		removed++;
		byte[] newMenu = new byte[offsets.length - removed];
		int kept = 0;
		for (int idx = 0; idx < offsets.length; idx++) {
			if (offsets[idx] != -1) {
				newMenu[kept++] = offsets[idx];
			}
		}
		GameStrings.menuItemOffsets = newMenu;
	}

    // ---------------------------------------------------------------------------------------
    // Per frame: clock, screen change, world, start-up screens

    /**
     * Counts the play time of a session in whole seconds. Time spent outside a session or on a
     * paused canvas is not counted, because lastCountedTime follows the clock there. It also runs
     * the countdown that starts a session (confirmTimer).
     */
    private void tickClock() {
        if (!inGame || paused) {
            lastCountedTime = lastTickTime;
        } else if (lastTickTime - lastCountedTime >= 1000L) {
            GameState.playTime++;
            lastCountedTime += 1000L;
        }
        // The start countdown advances here, before the screen change, so a start requested at 5
        // takes effect in the same frame.
        updateConfirmTimer();
    }

    /**
     * Makes the requested screen current: the old screen's resources are released first, then the
     * new screen's are loaded. On the in-game screen the world then applies the state it has
     * requested.
     */
    private void applyScreenChange() {
        // leaveScreen runs first, while currentScreen is still the old screen.
        leaveScreen();
        switchScreen();
        // Runs on every frame while -7 is current.
        if (currentScreen == -7) {
            gameWorld.applyStateChange();
        }
    }

    /** Screen -2: the boot picture, then the opening animation. It ends by itself after 120 frames. */
    private void updateBootScreen() {
        stateCounter++;
        // The boot picture stays for the first 30 frames; the animation plays after it.
        if (stateCounter > 30) {
            introSprite.update();
        }
        // After 120 frames the screen moves on by itself.
        if (stateCounter >= 120) {
            skipBootScreen();
        }
    }

    /** Any key on screen -2 skips the opening and goes on to the logos. */
    private void skipBootScreen() {
        nextScreen = -4;
    }

    /** Screen -2: the boot picture "kaiji", then the opening picture with the animated sprite 162. */
    private void paintBootScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The first 30 frames show only the boot picture.
        if (stateCounter <= 30) {
            g.drawImage(ImageCache.images[kaijiImageId], 120, 160, 3);
            return;
        }
        // The opening picture, with the second picture anchored at the bottom centre.
        g.drawImage(ImageCache.images[introImageIds[0]], 0, 0, 20);
        g.drawImage(ImageCache.images[introImageIds[1]], 120, 320, 33);
        // introSprite draws its own animation (its frames come with the type-162 data in animationData).
        introSprite.draw(g, 0, 0);
        g.setClip(0, 0, 240, 320);
    }

    /** Screen -4: the logos start from Logo1, with the previous logo slot empty. */
    private void enterScreenNeg4() {
        transitionTimer = 0;
        // The unlock flags and the paid-out balance of the "Item" store are read once at start-up,
        // before the title offers anything that depends on them.
        loadGame();
    }

    /** Screen -4: the current logo on white. */
    private void paintSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        if (bgImageId > -1 && ImageCache.images[bgImageId] != null) {
            g.drawImage(ImageCache.images[bgImageId], 120, 160, 3);
        }
    }

    /** Screen -3: the last logo is released and the screen fades out before the sound question. */
    private void enterScreenNeg3() {
        ImageCache.release(bgImageId);
        bgImageId = -1;
        ImageCache.flushUnused();
        // A 7-step fade, counted down by decrementCountdown; keys wait for it.
        transitionTimer = 7;
    }

    /**
     * Screen -3, "Có muốn bật tiếng": the left soft key (or 5) turns the sound on, the right soft
     * key leaves it off. The title's images are then queued for the loading screen -19.
     */
    private void handleSoundToggleKey(int key) {
        // Keys wait until the fade has finished and the question is on screen.
        if (transitionTimer > 0) {
            return;
        }
        if (key == 5 || key == 10) {
            // clearFade turns the sound on; resetFade leaves it off.
            clearFade();
        } else if (key == 11) {
            resetFade();
        } else {
            return;
        }
        // Queued for screen -19, which loads one image per frame.
        loadIndex = 0;
        bgImageId = ImageCache.acquire("title_bg");
        menuLabelImageId = ImageCache.acquire("fontfm");
        arrowIds[0] = ImageCache.acquire("ui_zjt");
        arrowIds[1] = ImageCache.acquire("ui_yjt");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        // beginFadeBack sets the fade-in start value of -8.
        beginFadeBack();
        nextScreen = -19;
    }

    /** Screen -19: select loads the rest of the queue at once instead of one image per frame. */
    private void handleLoadingKey(int key) {
        if (key == 5 || key == 10) {
            imageCache.loadPending();
            nextScreen = -5;
        }
    }

    /**
     * Screen -5: the title menu's rows are fixed once (compactMenu) and the title track is loaded
     * and started (if the sound is on) while the prompt shows.
     */
    private void enterScreenNeg5() {
        compactMenu();
        // The title entries follow the compacted offsets.
        titleMenuOrder = GameStrings.menuItemOffsets;
        if (midiPlayer.loadTrack(musicChannel, 6)) {
            musicState = 2;
        }
        controlMusic((byte) 1);
    }

    /**
     * Screen -5: any key opens the title menu with its cursor, page and dialog reset. The question
     * is on screen again, so its soft keys answer it as on -3: left (or 5) sound on, right off.
     */
    private void handleTitlePromptKey(int key) {
        if (key == 5 || key == 10) {
            soundEnabled = true;
            controlMusic((byte) 1);
        } else if (key == 11) {
            controlMusic((byte) 2);
            soundEnabled = false;
        }
        menuCursor = 0;
        menuFlag = 0;
        dialogMode = 0;
        // Entry 0 starts centred and the two others start slid out.
        selectionOffsets[0] = 0;
        selectionOffsets[1] = -1;
        selectionOffsets[2] = -1;
        nextScreen = -6;
    }

    /** Leaving screen -5: the soft-key image is released; drawSideButton loads it again on use. */
    private void leaveScreenNeg5() {
        ImageCache.release(buttonImageId);
        buttonImageId = -1;
    }

    // ---------------------------------------------------------------------------------------
    // Title menu and the screens it opens

    /**
     * Title menu: left and right pick an entry (titleMenuOrder holds the rows of menuItems shown), select
     * opens it. Rows: 0 new game, 1 continue, 2 sound settings, 3 help, 4 about (the publisher's
     * notice), 7 quit.
     */
    private void handleGameMenuKey(int key) {
        switch (key) {
            case 4:
                // Left from the first entry wraps to the last.
                titleMenuIndex = titleMenuIndex == 0 ? titleMenuOrder.length - 1 : titleMenuIndex - 1;
                return;
            case 6:
                titleMenuIndex = (titleMenuIndex + 1) % titleMenuOrder.length;
                return;
            case 5:
            case 10:
                break;
            default:
                return;
        }
        // The action follows the menuItems row of the entry, not its position.
        switch (titleMenuOrder[titleMenuIndex]) {
            case 0:
                // A new game starts from fresh state as at start-up (the soldier's offers, the
                // first area); continue (restoreFromSave) is off.
                GameState.reset();
                fillMapDrops();
                currentLevel = 1;
                restoreFromSave = false;
                loadedFromSave = 0;
                nextScreen = 3;
                break;
            case 1:
                // Continue needs the MainActor record.
                if (new RecordStorage("MainActor").loadRecord(1) == null) {
                    Notifier.show("Chưa có dữ liệu lưu");
                    break;
                }
                nextScreen = -9;
                break;
            case 2:
                nextScreen = 2;
                break;
            case 3:
                nextScreen = 1;
                break;
            case 4:
                nextScreen = 4;
                break;
            case 7:
                exitPromptMode = 1;
                setupExitDialog();
                nextScreen = -8;
                break;
            default:
                break;
        }
    }

    /**
     * Screen -9 (continue): the saved game is read here and play resumes in the main city, where
     * it was saved, after the countdown. restoreFromSave stays off: switchScreen starts the world again
     * on every frame it finds it set while -7 is requested. A world released by an earlier
     * session is replaced.
     */
    private void enterScreenNeg9() {
        gameWorld = new GameScreen(this);
        // The saved game is read into GameState.
        GameState.loadGame();
        GameScreen.battleMode = 0;
        loadedFromSave = 1;
        // Countdown to start; updateConfirmTimer requests -7 at 5.
        confirmTimer = 0;
    }

    /** Screen -9: the title music stops and rewinds while the saved game is prepared. */
    private void stopTitleMusic() {
        controlMusic((byte) 0);
    }

    /** Screen -11 (new game without a save to overwrite): play starts after the countdown. */
    private void enterScreenNeg11() {
        confirmTimer = 0;
        controlMusic((byte) 0);
    }

    /** Screen 3: the story of a new game, paged, after a short fade-in. */
    private void enterScreen3() {
        dialog.setFont(font);
        dialog.setSize(200, 220);
        dialog.textColor = 16777215;
        dialog.setText(GameStrings.storyText);
        stateCounter = 0;
        gameWorld.dialogArg = 0;
        gameWorld.dialogDelta = -7;
    }

    /** Screen 3: the fade-in runs toward 0; drawIntro shows the pages once it is over. */
    private void updateStoryFade() {
        if (gameWorld.dialogDelta < 0) {
            gameWorld.dialogDelta++;
        }
    }

    /**
     * Screen 3: select or a direction turns the page. After the last page ("Bắt đầu chơi") the game
     * starts, through the confirmation -8 when a saved game would be replaced. The right soft key
     * skips the story.
     */
    private void handleStoryKey(int key) {
        // Keys wait for the fade-in.
        if (gameWorld.dialogDelta != 0) {
            return;
        }
        if (key == 2 || key == 4) {
            if (stateCounter > 0) {
                stateCounter--;
            }
            return;
        }
        // Any other key turns the page forward; back (11) or the last page starts the game.
        if (key != 11 && stateCounter < dialog.pageCount() - 1) {
            stateCounter++;
            return;
        }
        // A new game starts in the first stage (as GameScreen.handleEndingKey does after a story).
        GameScreen.battleMode = 1;
        GameScreen.pendingAction = -1;
        exitPromptMode = 0;
        // An existing save asks for confirmation before it is replaced.
        if (new RecordStorage("MainActor").loadRecord(1) != null) {
            setupExitDialog();
            nextScreen = -8;
        } else {
            nextScreen = -11;
        }
    }

    /**
     * Full-screen prompt outside a game (screen -8): the command's text, the given line centred at
     * y and both soft keys.
     */
    private void drawCenteredText(Graphics g, String text, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        dialog.paint(g, 10, 20, 20, -1, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(text, 120, y, 17);
        drawSideButton(g, 0, 216, 320, (byte) 1);
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    /** Screens 1 (help) and 4 (publisher's notice): the text page by page in a panel. */
    private void paintInfoMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 20, 40, 200, 200, 2039593);
        dialog.paint(g, 30, 60, 20, stateCounter, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(16768094);
        // The page number shows how much of the text is left.
        g.drawString((stateCounter + 1) + "/" + dialog.pageCount(), 120, 250, 17);
        // The notice has both soft keys; the help has only back.
        if (currentScreen == 4) {
            drawSideButton(g, 0, 216, 320, (byte) 1);
        }
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    /** Screen 1, help: up and down turn the pages, back returns to the menu it came from. */
    private void handleListKey(int key) {
        switch (key) {
            case 2:
                if (stateCounter > 0) {
                    stateCounter--;
                }
                break;
            case 5:
            case 8:
            case 10:
                if (stateCounter < dialog.pageCount() - 1) {
                    stateCounter++;
                }
                break;
            case 11:
                // Back goes to the system menu 11 in a game, and to the title otherwise.
                nextScreen = inGame ? 11 : -6;
                break;
            default:
                break;
        }
    }

    /**
     * Screen 4, the publisher's notice: up and down turn the pages. Select agrees to the visit: as
     * on the billing canvas's "kết nối" screen, ExitHandler hands the portal link to the platform
     * and the game ends. Back returns to the title.
     */
    private void handleInfoKey(int key) {
        switch (key) {
            case 2:
                if (stateCounter > 0) {
                    stateCounter--;
                }
                break;
            case 8:
                if (stateCounter < dialog.pageCount() - 1) {
                    stateCounter++;
                }
                break;
            case 5:
            case 10:
                // The billing client is given the exit before the loop stops.
                new ExitHandler(forumClient, midlet).prepareExit();
                stopLoop();
                midlet.destroyApp(true);
                break;
            case 11:
                nextScreen = -6;
                break;
            default:
                break;
        }
    }

    /** Screen 2, sound settings: row 0 is the sound switch, row 1 the volume, row 2 the vibration switch. */
    private void enterScreen2() {
        rowIndex = 0;
        prevArrowFlash = 0;
        nextArrowFlash = 0;
        misc3ImageId = ImageCache.acquire("ui_misc3");
        imageCache.loadPending();
    }

    /**
     * Screen 2: up and down pick the row, left and right change it (flashing the arrow on that
     * side). The volume runs from 0 to 11, as MidiPlayer.setVolume takes it. Back returns.
     */
    private void handleVolumeKey(int key) {
        switch (key) {
            case 2:
                // Up from row 0 wraps to row 2.
                rowIndex = (byte) (rowIndex == 0 ? 2 : rowIndex - 1);
                break;
            case 8:
                rowIndex = (byte) ((rowIndex + 1) % 3);
                break;
            case 4:
            case 6:
                if (key == 4) {
                    prevArrowFlash = 4;
                } else {
                    nextArrowFlash = 4;
                }
                if (rowIndex == 0) {
                    // The music is stopped while the switch is still on, since controlMusic does
                    // nothing once it is off.
                    if (soundEnabled) {
                        controlMusic((byte) 2);
                        soundEnabled = false;
                    } else {
                        soundEnabled = true;
                        controlMusic((byte) 1);
                    }
                } else if (rowIndex == 2) {
                    // GameScreen.vibrationOn 1 lets the game vibrate (level-up, heavy hits, scripts).
                    GameScreen.vibrationOn = (byte) (GameScreen.vibrationOn == 1 ? 0 : 1);
                } else {
                    if (key == 4 && musicVolume > 0) {
                        musicVolume--;
                    } else if (key == 6 && musicVolume < 11) {
                        musicVolume++;
                    }
                    // The volume is applied at once, even while stopped.
                    midiPlayer.setVolume(musicVolume);
                }
                break;
            case 5:
            case 10:
            case 11:
                nextScreen = inGame ? 11 : -6;
                break;
            default:
                break;
        }
    }

    /** Screen 2: the two rows with their values between flashing arrows. */
    private void paintVolumeMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 20, 80, 200, 170, 2039593);
        g.setColor(16768094);
        g.drawString("Cài đặt", 120, 90, 17);
        String[] labels = {"Âm thanh", "Âm lượng", "Rung"};
        String[] values = {soundEnabled ? "Bật" : "Tắt", String.valueOf(musicVolume), GameScreen.vibrationOn == 1 ? "Bật" : "Tắt"};
        for (int i = 0; i < 3; i++) {
            int y = 130 + i * 40;
            g.setColor(rowIndex == i ? 16768094 : 12252926);
            g.drawString(labels[i], 40, y, 20);
            g.drawString(values[i], 170, y, 17);
            if (rowIndex == i) {
                // The arrow on the side last pressed is drawn in white for four frames.
                g.setColor(prevArrowFlash > 0 ? 16777215 : 16768094);
                g.drawString("<", 135, y, 20);
                g.setColor(nextArrowFlash > 0 ? 16777215 : 16768094);
                g.drawString(">", 205, y, 24);
            }
        }
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    /** Screen -10, paused: any key returns to the screen that was hidden and restarts the music. */
    private void applyPendingScreen() {
        nextScreen = previousScreen;
        startMusic();
    }

    /** Screen -10: the paused time is not counted as play time. */
    private void holdPlayClock() {
        lastCountedTime = lastTickTime;
    }

    /** Leaving screen -17: the option list and its text are emptied. */
    private void leaveScreenNeg17() {
        scrollList.reset();
        dialog.clear();
    }

    /** Screen -17: the two-row option list (sound on / off) of the option screens. */
    private void enterScreenNeg17() {
        dialogMode = 0;
        buildListMenu((byte) 44);
    }

    /** Screen -17: up and down pick a row, select applies it (row id 6 turns the sound on), back closes. */
    private void handleSoundOptionKey(int key) {
        switch (key) {
            case 2:
            case 8:
                scrollList.moveSelection(key);
                break;
            case 5:
            case 10:
                // Row id 6 is the on row (its menuLabels index).
                if (itemIds[scrollList.selected] == 6) {
                    soundEnabled = true;
                    controlMusic((byte) 1);
                } else {
                    controlMusic((byte) 2);
                    soundEnabled = false;
                }
                break;
            case 11:
                nextScreen = -6;
                break;
            default:
                break;
        }
    }

    /** Screen -18: the music stops before the settings are opened. */
    private void enterScreenNeg18() {
        stopMusic();
    }

    /** Screen -18: any key opens the sound settings. */
    private void goToSettings() {
        nextScreen = 2;
    }

    /** Leaving screen -18: the music the settings left on is started again. */
    private void leaveScreenNeg18() {
        startMusic();
    }

    // ---------------------------------------------------------------------------------------
    // In game

    /** Screen -7 and the screens drawn over it: the world. */
    private void paintGame(Graphics g) {
        gameWorld.paint(g);
        g.setClip(0, 0, 240, 320);
    }

    /** Screen -7: a pressed key goes to the world. */
    private void relayKeyToGame(int key) {
        gameWorld.onKeyPressed(key);
    }

    /** Screens -7, 57 and 58: a released key goes to the world, which drops the held direction. */
    private void relayNavKey(int key) {
        gameWorld.onKeyReleased(key);
    }

    /** Leaving an NPC's menu for the game: the player may attack again and the NPC's text is cleared. */
    private void goBack() {
        gameWorld.blockFlag = false;
        dialog.clear();
    }

    /**
     * An NPC's portrait (GameScreen.inventorySlots[portrait], loaded on first use from
     * GameConfig.portraitKeys) in a framed box whose top-left corner is (x, y). The box sits on the
     * left end of the text panel drawn by paintFrame.
     */
    public static void paintItemBox(Graphics g, int portrait, int x, int y) {
        // Loaded on first use, or again after a flush.
        if (GameScreen.inventorySlots[portrait] == -1 || ImageCache.images[GameScreen.inventorySlots[portrait]] == null) {
            GameScreen.inventorySlots[portrait] = ImageCache.acquire(GameConfig.portraitKeys[portrait]);
            imageCache.loadPending();
        }
        RenderUtil.drawPanelWithIcon(g, portrait, misc3ImageId, x, y, 50, 50, 2039593);
    }

    /**
     * The text panel at the bottom of the NPC and menu screens: the dialog's current text and,
     * with keys set, both soft keys.
     */
    private void paintFrame(Graphics g, boolean keys) {
        RenderUtil.drawPanel(g, misc3ImageId, 0, 250, 240, 70, 2039593);
        dialog.paint(g, 55, 320 - lineHeight * 3 - 5, 20, -1, true);
        g.setClip(0, 0, 240, 320);
        if (keys) {
            drawSideButton(g, 0, 216, 320, (byte) 1);
            drawSideButton(g, 0, 216, 320, (byte) 2);
        }
    }

    /** A one-line question in a panel centred on the screen at y, with both soft keys. */
    private void paintTitledPanel(Graphics g, String text, int y) {
        // Width is capped at the screen.
        int width = Math.min(font.stringWidth(text) + 20, 240);
        RenderUtil.drawPanel(g, misc3ImageId, 120 - width / 2, y, width, lineHeight + 10, 2039593);
        g.setClip(0, 0, 240, 320);
        g.setColor(16768094);
        g.drawString(text, 120, y + 5, 17);
        drawSideButton(g, 0, 216, 320, (byte) 1);
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    // ---------------------------------------------------------------------------------------
    // The in-game menu (screens 5 to 12, one per tab of GameConfig.tabScreenIds) and screen 14

    /**
     * Screen 5 is the first tab of the menu opened from the game. The images that every tab
     * draws (backdrop, tabs, rows, digits, footer, bars) are loaded here and released by
     * loadWorld on the way back to the game.
     */
    private void enterScreen5() {
        tierIndex = 0;
        cursorOffset = 0;
        dialogMode = 0;
        misc3ImageId = ImageCache.acquire("ui_misc3");
        bg1ImageId = ImageCache.acquire("ui_bg1");
        font4ImageId = ImageCache.acquire("ui_font4");
        title2ImageId = ImageCache.acquire("ui_title2");
        misc4ImageId = ImageCache.acquire("ui_misc4");
        numberImageId = ImageCache.acquire("ui_number3");
        bg2ImageId = ImageCache.acquire("ui_bg2");
        title1ImageId = ImageCache.acquire("ui_title1");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        font6ImageId = ImageCache.acquire("ui_font6");
        font1ImageId = ImageCache.acquire("ui_font1");
        bg3ImageId = ImageCache.acquire("ui_bg3");
        status2ImageId = ImageCache.acquire("ui_status2");
        font5ImageId = ImageCache.acquire("ui_font5");
        status1ImageId = ImageCache.acquire("ui_status1");
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = ImageCache.acquire(GameConfig.imageNames[i]);
        }
        dialog.setFont(font);
        dialog.setSize(180, 45);
        dialog.textColor = 16768094;
        imageCache.loadPending();
    }

    /** Menu tabs: left and right move to the neighbouring tab's screen (GameConfig.tabScreenIds). */
    private void handleCharacterKey(int key) {
        // Only while browsing (mode 0), and only for left and right.
        if (dialogMode != 0 || (key != 4 && key != 6)) {
            return;
        }
        int tab = 0;
        // The current tab is the last entry matching the screen, or 0 when none matches.
        for (int i = 0; i < GameConfig.tabScreenIds.length; i++) {
            if (GameConfig.tabScreenIds[i] == currentScreen) {
                tab = i;
            }
        }
        if (key == 4) {
            // Wraps. Example: with 4 tabs, left from tab 0 goes to tab 3.
            tab = tab == 0 ? GameConfig.tabScreenIds.length - 1 : tab - 1;
        } else {
            tab = (tab + 1) % GameConfig.tabScreenIds.length;
        }
        tierIndex = (byte) tab;
        nextScreen = GameConfig.tabScreenIds[tab];
    }

    /** Screen 5, the status page: select opens the titles, back returns to the game. */
    private void handleShopKey(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 5:
            case 10:
                nextScreen = 14;
                break;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
    }

    /** Screen 5: the tab bar and the panel the status values are drawn on. */
    private void drawBase(Graphics g) {
        drawTabBar(g);
        RenderUtil.drawPanel(g, misc3ImageId, 5, 30, 230, 255, 2039593);
    }

    /** Screen 8: the tab bar, then the weapon list while choosing, else the equipped weapon's values. */
    private void drawEquipmentList(Graphics g) {
        drawTabBar(g);
        RenderUtil.drawPanel(g, misc3ImageId, 8, 28, 110, 168, 2039593);
        if (dialogMode == 1) {
            drawItemList(g);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(16768094);
        // No weapon worn shows the none text.
        if (GameState.activeItemIndex < 0) {
            g.drawString("Không", 63, 40, 17);
            return;
        }
        g.drawString(GameStrings.itemNames[GameState.items[GameState.activeItemIndex].itemId], 63, 40, 17);
        paintStatBars(g, GameState.items[GameState.activeItemIndex], -110, 20);
    }

    /**
     * The character drawn with the weapon group of the chosen weapon (activeItemIndex), loaded on first
     * use, centred on x with its top at y and cut to the given height.
     */
    private void drawPortrait(Graphics g, int x, int y, int height) {
        if (GameState.activeItemIndex < 0) {
            return;
        }
        int group = getCharacterSlot(GameState.items[GameState.activeItemIndex]);
        // Loaded on first draw.
        if (characterImageIds[group] == -1 || ImageCache.images[characterImageIds[group]] == null) {
            characterImageIds[group] = ImageCache.acquire(GameConfig.weaponImageKeys[group]);
            imageCache.loadPending();
        }
        g.setClip(x - ImageCache.images[characterImageIds[group]].getWidth() / 2, y, ImageCache.images[characterImageIds[group]].getWidth(), height);
        g.drawImage(ImageCache.images[characterImageIds[group]], x, y, 17);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Screen 9, the shop page: the tab bar and the categories; once a category is open, the same
     * list, price, quantity and result drawing as the merchant's screen 23.
     */
    private void drawPanel(Graphics g) {
        drawTabBar(g);
        if (dialogMode != 0) {
            paintScreen(g);
            return;
        }
        RenderUtil.drawPanel(g, misc3ImageId, 10, 30, 220, 220, 2039593);
        // The loop also stops at the end of the categories.
        for (int i = 0; i < itemCount && i + scrollOffset < GameStrings.shopCategories.length; i++) {
            g.setClip(0, lineHeight * (3 + i * 2 + 1), 240, ImageCache.images[misc4ImageId].getHeight() / 2);
            g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (3 + i * 2 + 1) - (selectedRow == i + scrollOffset ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), 17);
            g.setClip(0, 0, 240, 320);
            g.setColor(selectedRow == i + scrollOffset ? 16768094 : 12252926);
            g.drawString(GameStrings.shopCategories[i + scrollOffset], 120, lineHeight * (3 + i * 2) - 3, 17);
        }
        drawCounter(g, -10, 230 - lineHeight * 3);
    }

    /** Screens 23 and 24 (and 9): the list with prices and counts, the scroll arrows and the text panel. */
    private void drawItemInfo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 10, 0, 220, 220, 2039593);
        g.setColor(16768094);
        g.drawString("Giá", 85, 8, 20);
        g.drawString("Có", 155, 8, 24);
        drawItemList(g);
        drawScrollArrows(g, 116, 20, 180);
        paintFrame(g, true);
    }

    /**
     * The box of one item at (x, y): on screen 25 the item is the type on sale, elsewhere the
     * inventory entry at that index. It shows the character drawn with the item's weapon group,
     * the name and its forge level. frame 1 draws the highlighted box.
     */
    private void drawItemSlot(Graphics g, int item, int x, int y, byte frame) {
        // Screen 25 shows a type not owned yet, so a temporary entry is built for it.
        ActionEntry entry = currentScreen == 25 ? new ActionEntry((byte) item, 1) : GameState.items[item];
        RenderUtil.drawPanel(g, misc3ImageId, x, y, 100, 120, frame == 1 ? 2039593 : 0);
        int group = getCharacterSlot(entry);
        if (characterImageIds[group] == -1 || ImageCache.images[characterImageIds[group]] == null) {
            characterImageIds[group] = ImageCache.acquire(GameConfig.weaponImageKeys[group]);
            imageCache.loadPending();
        }
        g.setClip(x + 2, y + 2, 96, 96);
        g.drawImage(ImageCache.images[characterImageIds[group]], x + 50, y + 4, 17);
        g.setClip(0, 0, 240, 320);
        g.setColor(16768094);
        String name = GameStrings.itemNames[entry.itemId];
        if (entry.forgeCount > 0) {
            name = name + "+" + entry.forgeCount;
        }
        g.drawString(name, x + 50, y + 100, 17);
    }

    /** Screen 19 (stone fusion): the title plate with its label row. */
    private void drawTitleBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[title1ImageId], 120, 8, 17);
        // font7 is a strip of 7 label rows; row 6 is the fusion label.
        g.setClip(120 - ImageCache.images[title1ImageId].getWidth() / 4, 13, ImageCache.images[title1ImageId].getWidth() / 2, ImageCache.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageCache.images[font7ImageId], 120 - ImageCache.images[title1ImageId].getWidth() / 4, 13 - ImageCache.images[font7ImageId].getHeight() / 7 * 6, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Screens 19 and 20: the stones held of the chosen grade (item 13 + tierIndex), with the
     * category icon of stones, at (x, y).
     */
    private void paintCharacterInfo(Graphics g, int x, int y) {
        if (imageIds[4] == -1 || ImageCache.images[imageIds[4]] == null) {
            imageIds[4] = ImageCache.acquire(GameConfig.imageNames[4]);
            imageCache.loadPending();
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[imageIds[4]], x, y, 20);
        g.setColor(16768094);
        g.drawString(GameStrings.itemNames[13 + tierIndex] + " x" + getSkillLevel(13 + tierIndex), x + ImageCache.images[imageIds[4]].getWidth() + 4, y, 20);
    }

    /**
     * Screen 17 (blacksmith): the weapon, the money, the price of the chosen work and either the
     * forge progress (forge) or the sockets (punch), over the text panel.
     */
    private void drawStatPreview(Graphics g) {
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 10, 5, 220, 200, 2039593);
        drawPortrait(g, 60, 20, 110);
        drawCounter(g, -10, -20);
        char[] digits = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        // costPreview is shown without further division.
        RenderUtil.drawDigitString(g, ImageCache.images[number1ImageId], 130, lineHeight * 3 + 15, 1, 2, digits, "-" + costPreview);
        if (selectedRow == 1) {
            drawItemList(g);
        } else if (GameState.activeItemIndex >= 0) {
            // Forge points against the top cap, the bar the smithy's upgrades let the weapon fill.
            g.setColor(16768094);
            g.drawString("Rèn " + GameState.items[GameState.activeItemIndex].attack + "/" + GameState.tierCaps[4], 175, 140, 17);
            RenderUtil.drawProgressBar(g, 125, 160, 100, 10, 0, 16768094, 15925504, GameState.items[GameState.activeItemIndex].attack, GameState.tierCaps[4]);
        }
        paintFrame(g, true);
    }

    /**
     * Screen 16, the blacksmith: his choices (forgeOptions) over the game, or in dialogMode 1 the
     * smithy's level and the price of its next upgrade, as handleMenuKey4 charges it.
     */
    private void drawMenuList(Graphics g) {
        if (dialogMode == 1) {
            RenderUtil.drawPanel(g, misc3ImageId, 10, 5, 220, 200, 2039593);
            drawCounter(g, -110, -25);
            g.setColor(16768094);
            g.drawString("Cấp bậc tiệm rèn hiện tại：" + GameStrings.levelNames[GameState.progress - 1], 120, 160 - scrollList.rowHeight * 2 - 25, 17);
            // The same price formula that handleMenuKey4 charges.
            g.drawString("Cần tiêu hao ngân lượng" + (GameState.progress * 10 - 8) * 625 / moneyScale, 120, 160 - scrollList.rowHeight - 25, 17);
            g.drawString("Xác nhận?", 120, 135, 17);
        } else {
            for (int i = 0; i < itemCount; i++) {
                RenderUtil.drawPanel(g, misc3ImageId, 120 - font.stringWidth(GameStrings.forgeOptions[i + scrollOffset]) / 2 - 10, lineHeight * (3 + i * 2) - 5,
                        font.stringWidth(GameStrings.forgeOptions[i + scrollOffset]) + 20, lineHeight + 10, 2039593);
                g.setClip(120 - ImageCache.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + i * 2) + lineHeight - 5, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (3 + i * 2) + lineHeight - 5 - (selectedRow == i + scrollOffset ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), 17);
                g.setClip(0, 0, 240, 320);
                g.setColor(selectedRow == i + scrollOffset ? 16768094 : 12252926);
                g.drawString(GameStrings.forgeOptions[i + scrollOffset], 120, lineHeight * (3 + i * 2), 17);
            }
        }
        paintFrame(g, true);
        if (dialogMode == 0) {
            paintItemBox(g, 5, 0, 270);
        }
    }

    /** Screen 11, the system menu: the rows of gameMenu (their actions follow menuOrder). */
    private void drawMainMenu(Graphics g) {
        drawTabBar(g);
        for (int i = 0; i < itemCount; i++) {
            RenderUtil.drawPanel(g, misc3ImageId, 120 - font.stringWidth(GameStrings.gameMenu[i + scrollOffset]) / 2 - 10, lineHeight * (3 + i * 2) - 5,
                    font.stringWidth(GameStrings.gameMenu[i + scrollOffset]) + 20, lineHeight + 10, 2039593);
            g.setClip(120 - ImageCache.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + i * 2) + lineHeight - 5, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
            g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (3 + i * 2) + lineHeight - 5 - (selectedRow == i + scrollOffset ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), 17);
            g.setClip(0, 0, 240, 320);
            g.setColor(selectedRow == i + scrollOffset ? 16768094 : 12252926);
            g.drawString(GameStrings.gameMenu[i + scrollOffset], 120, lineHeight * (3 + i * 2), 17);
        }
    }

    /** Screen 11: up and down pick a row, select runs its action, back returns to the game. */
    private void handleOptionKey(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 2:
                if (selectedRow > 0) {
                    selectedRow--;
                }
                // Keeps the selection inside the window.
                if (selectedRow < scrollOffset) {
                    scrollOffset = selectedRow;
                }
                break;
            case 8:
                if (selectedRow < GameStrings.gameMenu.length - 1) {
                    selectedRow++;
                }
                // Example: selected row 5 with 4 visible rows shows rows 2 to 5.
                if (selectedRow >= scrollOffset + itemCount) {
                    scrollOffset = (byte) (selectedRow - itemCount + 1);
                }
                break;
            case 5:
            case 10:
                // menuOrder maps the row to its action: 0 save, 1 sound settings, 2 help, 3 leave
                // for the title, 4 back to the game, 5 the online top 10.
                switch (menuOrder[selectedRow]) {
                    case 0:
                        nextScreen = 57;
                        break;
                    case 1:
                        nextScreen = 2;
                        break;
                    case 2:
                        nextScreen = 1;
                        break;
                    case 3:
                        exitPromptMode = 2;
                        nextScreen = -8;
                        break;
                    case 4:
                        nextScreen = -7;
                        break;
                    case 5:
                        forumClient.showRanking();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
    }

    /** Screen 12, the quick menu: the rows of quickMenu. */
    private void drawMenuButtons(Graphics g) {
        drawTabBar(g);
        for (int i = 0; i < itemCount; i++) {
            RenderUtil.drawPanel(g, misc3ImageId, 120 - font.stringWidth(GameStrings.quickMenu[i]) / 2 - 10, lineHeight * (3 + i * 2) - 5,
                    font.stringWidth(GameStrings.quickMenu[i]) + 20, lineHeight + 10, 2039593);
            g.setClip(120 - ImageCache.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + i * 2) + lineHeight - 5, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
            g.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (3 + i * 2) + lineHeight - 5 - (selectedRow == i ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), 17);
            g.setClip(0, 0, 240, 320);
            g.setColor(selectedRow == i ? 16768094 : 12252926);
            g.drawString(GameStrings.quickMenu[i], 120, lineHeight * (3 + i * 2), 17);
        }
    }

    /**
     * Screen 12: up and down pick a row, select runs it (0 back to the game, 1 save, 2 sound
     * settings, 3 leave for the title), back returns to the game.
     */
    private void handleRowKey(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 2:
                if (selectedRow > 0) {
                    selectedRow--;
                }
                break;
            case 8:
                if (selectedRow < itemCount - 1) {
                    selectedRow++;
                }
                break;
            case 5:
            case 10:
                if (selectedRow == 0) {
                    nextScreen = -7;
                } else if (selectedRow == 1) {
                    nextScreen = 57;
                } else if (selectedRow == 2) {
                    nextScreen = 2;
                } else {
                    exitPromptMode = 2;
                    nextScreen = -8;
                }
                break;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
    }

    /**
     * Screen 14, titles: up and down browse them (the text shows how a title is earned, or its
     * bonus once earned), select wears an earned title, back returns to the status page.
     */
    private void handleStageKey(int key) {
        switch (key) {
            case 2:
            case 8:
                scrollList.moveSelection(key);
                break;
            case 5:
            case 10:
                // Only earned titles can be worn.
                if (GameState.titleStates[scrollList.selected] == -1) {
                    Notifier.show("Chưa đạt được");
                } else {
                    GameState.currentTitle = (byte) scrollList.selected;
                    Notifier.show("Thay đổi danh hiệu");
                }
                break;
            case 11:
                nextScreen = 5;
                return;
            default:
                break;
        }
        if (GameState.titleStates[scrollList.selected] == -1) {
            dialog.setText(GameStrings.achievementTexts[scrollList.selected]);
        } else {
            dialog.setText(GameStrings.statBonuses[scrollList.selected]);
        }
    }

    /** Screen 14: the list of titles over the backdrop, with the text panel. */
    private void drawSidePanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawTiledFrame(g, misc3ImageId, bg1ImageId, 240, 320);
        RenderUtil.drawPanel(g, misc3ImageId, 180 - scrollList.width / 2 - 20, 20, scrollList.width + 40, 220, 2039593);
        drawItemList(g);
        drawScrollArrows(g, 170, 30, 190);
        paintFrame(g, true);
    }

    // ---------------------------------------------------------------------------------------
    // NPC screens

    /**
     * Screen 19, stone fusion: left and right pick the grade, up and down the number of fusions
     * (each takes unitCosts[0] stones of the grade for one stone of the next grade). Select
     * asks for the price, then fuses; back leaves the question or returns to the mage.
     */
    private void handleItemKey3(int key) {
        switch (key) {
            case 4:
            case 6:
                if (dialogMode != 0) {
                    return;
                }
                if (key == 4) {
                    // Left from the first grade wraps to the last.
                    tierIndex = (byte) (tierIndex == 0 ? tierCount - 1 : tierIndex - 1);
                } else {
                    tierIndex = (byte) ((tierIndex + 1) % tierCount);
                }
                // A grade change resets the fusions to the most the stones allow.
                quantity = (byte) (getSkillLevel(13 + tierIndex) / GameConfig.unitCosts[0]);
                break;
            case 2:
                // Up adds a fusion while the stones allow it.
                if (dialogMode == 0 && quantity < getSkillLevel(13 + tierIndex) / GameConfig.unitCosts[0]) {
                    quantity++;
                }
                break;
            case 8:
                if (dialogMode == 0 && quantity > 1) {
                    quantity--;
                }
                break;
            case 5:
            case 10:
                if (dialogMode == 0) {
                    // Zero fusions cannot be confirmed.
                    if (quantity < 1) {
                        Notifier.show("Tiên thạchKhông đủ");
                        return;
                    }
                    dialogMode = 1;
                } else if (dialogMode == 1) {
                    // costPreview already holds the price divided by moneyScale.
                    if (GameState.gold < costPreview) {
                        dialogMode = 0;
                        if (GameConfig.billingEnabled == 1) {
                            requestType = 1;
                            forumClient.showResult(requestType, canvasRef);
                            return;
                        }
                        Notifier.show(GameStrings.itemNames[40] + "Không đủ");
                        return;
                    }
                    // First stack of the grade's stone.
                    for (int i = 0; i < GameState.items.length; i++) {
                        if (GameState.items[i].itemId == 13 + tierIndex) {
                            equipSlot = (short) i;
                            break;
                        }
                    }
                    GameState.gold -= costPreview;
                    GameState.score += costPreview;
                    // Example: 2 fusions with unitCosts[0] 10 take 20 stones and give 2 of the
                    // next grade.
                    GameState.consumeItemAt(equipSlot, quantity * GameConfig.unitCosts[0]);
                    GameState.addItem(new ActionEntry((byte) (14 + tierIndex), quantity));
                    dialogMode = 2;
                } else {
                    dialogMode = 0;
                }
                break;
            case 11:
                if (dialogMode == 0) {
                    nextScreen = 18;
                } else {
                    dialogMode = 0;
                }
                break;
            default:
                break;
        }
        if (dialogMode == 0) {
            // Clamped again, so a grade change or spent stones never leave more fusions than the
            // stones allow.
            quantity = (byte) Math.min(quantity, getSkillLevel(13 + tierIndex) / GameConfig.unitCosts[0]);
        }
        costPreview = quantity * 250 * (tierIndex + 1) / moneyScale;
    }

    // ---------------------------------------------------------------------------------------
    // World map (screen -13)

    /** Screen -13: the map, its markers and the difficulty labels; the map opens on the current cell. */
    private void enterScreenNeg13() {
        mapMode = 1;
        mapStartLevel = (byte) currentLevel;
        mapBgImageId = ImageCache.acquire("map_bg");
        mapLockImageId = ImageCache.acquire("map_lock");
        mapHereImageId = ImageCache.acquire("map_here");
        mapLevelImageId = ImageCache.acquire("map_level");
        mapImageIds = new int[GameState.areas.length];
        for (int i = 0; i < GameState.areas.length; i++) {
            // Pictures are indexed by positions[i][7], so shared pictures are acquired once per
            // cell.
            mapImageIds[GameConfig.positions[i][7]] = ImageCache.acquire(GameConfig.mapImageKeys[GameConfig.positions[i][7]]);
        }
        arrowIds[0] = ImageCache.acquire("ui_zjt");
        arrowIds[1] = ImageCache.acquire("ui_yjt");
        misc3ImageId = ImageCache.acquire("ui_misc3");
        imageCache.loadPending();
    }

    /**
     * Screen -13: the arrows move between the open cells (rows[cell][1] is -1 for a closed one);
     * select on a cell opens its difficulty list (the main city, cell 0, has none), where up and
     * down pick a difficulty and select travels there. Back closes the list, then the map.
     * Travelling sets the level (positions[cell][3]) and its difficulty and rebuilds the world,
     * whose images the map released.
     */
    private void handleStageSelectKey(int key) {
        int step = 0;
        switch (key) {
            case 2:
            case 4:
                step = -1;
                break;
            case 6:
            case 8:
                step = 1;
                break;
            case 5:
            case 10:
                // Select on a cell other than the city opens its difficulty list.
                if (mapMode == 1 && currentLevel != 0) {
                    mapMode = 2;
                    return;
                }
                // Stage 14 and the areas after it need the full version, as the stage-14 exit
                // does (GameScreen.runScriptCommand -3); the map does not go round that.
                if (GameConfig.positions[currentLevel][3] >= 14 && GameConfig.unlockD == 0) {
                    Notifier.show("Hãy kích hoạt bản chính");
                    return;
                }
                // The stage comes from positions[cell][3].
                GameScreen.battleMode = (short) GameConfig.positions[currentLevel][3];
                stageDifficulty = currentLevel == 0 ? 0 : (byte) GameState.areas[currentLevel][0];
                break;
            case 11:
                if (mapMode == 2) {
                    mapMode = 1;
                    return;
                }
                // Back replays the level being left from its start.
                currentLevel = mapStartLevel;
                GameScreen.battleMode = (short) gameWorld.savedBattleMode;
                break;
            default:
                return;
        }
        // Step 0 means travel (select or back): a new world is built at the chosen stage.
        if (step == 0) {
            GameScreen.pendingAction = -1;
            restoreFromSave = false;
            loadedFromSave = 0;
            inGame = false;
            mapMode = 0;
            nextScreen = -7;
            return;
        }
        if (mapMode == 2) {
            // The difficulty is clamped to the range 0 to areas[cell][1].
            GameState.areas[currentLevel][0] = (byte) Math.max(0, Math.min(GameState.areas[currentLevel][0] + step, GameState.areas[currentLevel][1]));
            return;
        }
        // The next open cell in that direction, wrapping around.
        int cell = currentLevel;
        do {
            // Wraps. Example: with 10 cells, step -1 from cell 0 tries cell 9. The loop stops back
            // at currentLevel when no other cell is open.
            cell = (cell + step + GameState.areas.length) % GameState.areas.length;
        } while (GameState.areas[cell][1] == -1 && cell != currentLevel);
        currentLevel = cell;
    }
}
