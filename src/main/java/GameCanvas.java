import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that holds most game state in static fields. Drawing code assumes a 240 x 320
 * screen and resets the clip to that size after each partial draw.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Game state
    public static boolean isNewGame;
    public static boolean exitRequested;
    public static boolean showHelp = false;
    public static byte screenId = 6;
    public static byte menuMode2;
    public static byte subMode;
    public static byte gameStage;
    public static long lastTickTime;
    public static int screenId2;
    public static int nextScreen;
    public static GameScreen gameWorld;
    public static MapLayer levelMap;
    public static int frameCount;
    /**
     * One image id slot per level size.
     */
    public static int[] imageIds = new int[GameConfig.levelSizes.length];
    public static int lastSelection = -1;

    // Image cache indices
    public static int buttonImageId = -1;
    public static int menuIndex;
    public static int menuTop;
    public static int backdropImageId = -1;
    public static int animFrame;
    public static int bgImageId = -1;
    public static int cursorImageId = -1;
    public static int menuImageId = -1;
    public static int titleImageId = -1;
    public static int iconImageId = -1;
    public static int bgImage2Id;
    public static int bannerImageId;
    public static int arrowImageId;
    public static int coinIconId;
    public static int bgImage3Id;
    public static int font1ImageId;
    public static int arrowIconId;
    public static int font6ImageId;
    public static int font7ImageId;
    public static int numberImageId;
    public static int barImageId;
    public static int barFrameImageId;
    public static int counterImageId;
    public static int focusImageId;
    public static int panelImageId;
    public static int[] characterImageIds;
    public static int panelX;
    public static ScrollList scrollList;

    // Timing
    public static long lastRefresh;
    public static Font defaultFont;
    public static MidiPlayer midiPlayer;
    public static ImageCache imageCache;
    public static long lastInputTime;
    public static Random random;
    public static Font font;
    public static int fontLineOffset;
    public static int lineHeight;
    public static byte fontBaseline;
    public static long lastUpdateTime;
    public static long lastActionTime;
    public static DialogBox dialog;
    public static int[][][] levelData;
    public static int[] mapFlags;
    /**
     * Internal counter, not visible outside the class.
     */
    private static int mapIndexCounter;
    public static byte moneyScale;
    public static int loadState;
    public static int requestType;
    public boolean running;
    public boolean paused;
    public byte menuCursor;
    public byte menuFlag;
    public int currentIndex;
    public int previousIndex;
    public int stateTimer;
    public int stateCounter;
    public byte lastKey;
    private int keyQueueSize;
    private int keyQueueHead;
    private int[] keyQueue;
    private Main midlet;
    public int cursorX;
    public int cursorY;
    public byte attackMode = 0;
    public byte defenseMode = 0;
    public byte actionCooldown = 0;
    public byte cancelInput = 0;
    public byte colorIndex;
    public byte colFlash = 0;
    public static Display display;
    public int bgAnimId = -1;
    public int kaijiImageId = -1;
    public short equipSlot = 0;
    public byte selectedOption;
    public int[] menuHighlight = {-1};
    public int itemCountCache;
    public int[] iconImageIds;
    public int itemIndexA;
    public int[] choiceImageIds;
    public int barRow;
    public int[] arrowIds;
    public int backgroundImageId;
    public static int currentLevel;
    public static int pageCounter;
    public int[] pageIds;
    public int pageIndex;
    public int markerImageId;
    public int pageMin;
    public int gridIconId;
    public int menuMode;
    public static byte lastStageLevel;
    public static boolean menuOpen;
    public Sprite sprite;
    public int[] slotImageIds;
    public int[] itemCounts;
    public int menuBgId;
    public int menuFrameId;
    public int[] battleImageIds;
    public byte[] itemIds;
    public byte itemCount;
    public byte[] selectionOffsets;
    public byte confirmMode;
    public Effect effect;
    public byte dialogMode;
    public int costPreview;
    public short effectDuration;
    public byte shopItemCount;
    public IdSet shopRef;
    public byte cursorOffset;
    public byte savedCursor;
    public byte savedScroll;
    public boolean canReturn;
    public byte scrollOffset;
    public byte commandState;
    public int leftInset;
    public int rowOffsetY;
    public int visibleRows;
    public byte optionRow;
    public byte armorByte;
    public byte bootsByte;
    public byte ringByte;
    public byte confirmTimer;
    public static ForumClient forumClient;
    public static GameCanvas canvasRef;
    public static byte loadedFromSave;
    public int[] rewardIds;
    private int pendingNext;
    public int bonusValue;
    public Image bufferImage;
    public byte rewardByte;
    public byte rewardFlag;
    public boolean rewardShown;
    public ActionEntry currentItem;
    public byte[] tabOrder;
    public int barIndex;
    public int itemHighlight;
    public int listScroll;
    public int listLimit;
    public static boolean bonusUnlocked;
    /**
     * The forum balance already paid out by mode 48. It is saved with the game.
     */
    public static int redeemedBalance;
    public static int[][] itemTable;
    public byte tabIndex;
    public byte tabCount;
    public byte tabCursor;
    public byte[] menuOrder;

    static {
        int[] defaultIds = {-1, -1, -1, -1, -1, -1};
        bgImage2Id = -1;
        bannerImageId = -1;
        arrowImageId = -1;
        coinIconId = -1;
        bgImage3Id = -1;
        font1ImageId = -1;
        arrowIconId = -1;
        font6ImageId = -1;
        font7ImageId = -1;
        numberImageId = -1;
        barImageId = -1;
        barFrameImageId = -1;
        counterImageId = -1;
        focusImageId = -1;
        panelImageId = -1;
        characterImageIds = new int[5];
        byte[] defaultFlags = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        levelData = new int[10][][];
        int[] colors = {16777215, 910336, 976090, 14572539, 16753152};
        int[] shortColors = {16777215, 976090, 16753152};
        mapFlags = new int[13];
        byte[] spacing = {44, 44, 44, 44, 44, 44, 44};
        moneyScale = 1;
        loadState = 0;
        requestType = 0;
        currentLevel = 0;
        pageCounter = 0;
        lastStageLevel = 0;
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
     * right half ending at xr. Any other value only resets the clip. Anchor 36 is LEFT | BOTTOM,
     * so yb is the bottom edge.
     */
    public static void drawSideButton(Graphics g, int xl, int xr, int yb, byte which) {
        // The image is loaded on first use, or again after its cache slot has been emptied.
        // loadPending runs right away because the image's width is read just below.
        if (buttonImageId == -1 || ImageCache.images[buttonImageId] == null) {
            buttonImageId = ImageCache.acquire("ui_button");
            imageCache.loadPending();
        }
        int halfWidth = ImageCache.images[buttonImageId].getWidth() / 2;
        if (which == 1) {
            g.setClip(xl, yb - ImageCache.images[buttonImageId].getHeight(), halfWidth, ImageCache.images[buttonImageId].getHeight());
            g.drawImage(ImageCache.images[buttonImageId], xl, yb, 36);
        } else if (which == 2) {
            g.setClip(xr, yb - ImageCache.images[buttonImageId].getHeight(), halfWidth, ImageCache.images[buttonImageId].getHeight());
            // The image is shifted left by half its width, so its right half falls inside a clip
            // that starts at xr.
            g.drawImage(ImageCache.images[buttonImageId], xr - halfWidth, yb, 36);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a vertical band of the given height from a three-row image. Row 0 goes at the top, row
     * 1 is repeated down the middle, and row 2 goes at the bottom. Anchor 20 is TOP | LEFT.
     */
    public static void drawTiledBand(Graphics g, int yStart, int height) {
        // The band image holds three rows: top, repeated middle, bottom
        int rowH = ImageCache.images[iconImageId].getHeight() / 3;

        g.setClip(0, yStart, 240, rowH);
        g.drawImage(ImageCache.images[iconImageId], 0, yStart, 20);

        // Example with rowH 10 and height 50: the top covers 0-10, the loop fills 10-20, 20-30 and
        // 30-40, and the bottom covers 40-50. If the height is less than two rows, the loop does
        // not run and the top and bottom overlap.
        for (int i = 0; i < height - rowH * 2; i += rowH) {
            g.setClip(0, yStart + rowH + i, 240, rowH);
            // The image is drawn one row higher than the clip, so only its middle row shows.
            g.drawImage(ImageCache.images[iconImageId], 0, yStart + i, 20);
        }

        g.setClip(0, yStart + height - rowH, 240, rowH);
        // The image is shifted up so that its last row lands in the final rowH pixels. That row is
        // drawn after the loop, so it covers any middle row that overruns.
        g.drawImage(ImageCache.images[iconImageId], 0, yStart + height - rowH * 3, 20);

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Modes 46 to 49 handle the forum requests and reward redemption. Any other mode applies an
     * effect chosen by kind, with its amount taken from GameConfig.actionTable[mode][3]. For mode
     * 49 with the full version active and the bonus already unlocked, nothing happens.
     */
    public static void runAction(byte mode, byte kind) {
        if (mode >= 46 && mode <= 49) {
            if (mode == 46 && GameConfig.menuActivated == 1) {
                requestType = 1;
                forumClient.showResult(1, canvasRef);
                return;
            } else if (mode == 46 && GameConfig.menuActivated != 1) {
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
                    // One reward tier per 200 units of balance, at most 8 because itemTable has
                    // eight tiers. For example, a balance of 450 gives 450 / 100 = 4, then 4 / 2 =
                    // 2, so tiers 0 and 1 are paid.
                    int count = forumClient.getBalance() / 100 / 2;
                    if (count > 8) {
                        count = 8;
                    }
                    int i = 0;

                    ActionEntry entry;
                    while (i < count) {
                        // A tier whose flag is already 1 is skipped, so raising the balance only
                        // pays the tiers not yet claimed.
                        if (itemTable[i][0] == 0) {
                            int j = 1;

                            while (true) {
                                if (j >= itemTable[i].length) {
                                    // The tier is marked claimed only after every pair has been
                                    // paid.
                                    itemTable[i][0] = 1;
                                    break;
                                }

                                if (itemTable[i][j] != 100) {
                                    gameWorld.canvas.addMessage(new StringBuffer("Đạt được")
                                            .append(GameStrings.itemNames[itemTable[i][j]])
                                            .append("X")
                                            .append(itemTable[i][j + 1])
                                            .toString());
                                    GameState.addItem(entry = new ActionEntry((byte) itemTable[i][j], (byte) itemTable[i][j + 1]));
                                    // Ids up to 6 and from 12 up stay in the inventory. Ids 7 to
                                    // 11 are applied at once and then taken back out below.
                                    if (itemTable[i][j] <= 6 || itemTable[i][j] >= 12) {
                                        j += 2;
                                        continue;
                                    }

                                    for (int repeat = 0; repeat < itemTable[i][j + 1]; ++repeat) {
                                        // The item id is used as the action mode and the entry's
                                        // value as the effect kind. Ids 7 to 11 are below 46, so
                                        // this always reaches the effect switch and never the
                                        // reward branch.
                                        runAction((byte) itemTable[i][j], entry.value);
                                    }

                                    GameState.consumeItem(entry, (byte) itemTable[i][j + 1]);
                                    Notifier.show(GameStrings.itemEffects[itemTable[i][j]]);
                                } else {
                                    gameWorld.canvas.addMessage(new StringBuffer("Đạt được")
                                            .append(itemTable[i][j + 1])
                                            .append(GameStrings.itemNames[40])
                                            .toString());
                                    // Id 100 is money, capped at 999999.
                                    GameState.equippedMoney = Math.min(GameState.equippedMoney + itemTable[i][j + 1], 999999);
                                }

                                j += 2;
                            }
                        }

                        ++i;
                    }

                    // Recording the paid balance and saving it means mode 48 pays again only once
                    // the balance grows past this value.
                    redeemedBalance = forumClient.getBalance();
                    saveGame();
                } else if (forumClient.getBalance() <= 0) {
                    Notifier.show("Không thể đổi");
                    return;
                } else {
                    Notifier.show("Đã đổi");
                    return;
                }
            } else if (mode == 49 && GameConfig.menuActivated != 1) {
                Notifier.show("Hãy kích hoạt bản chính");
                return;
            } else if (mode == 49 && !bonusUnlocked) {
                requestType = 3;
                forumClient.showResult(3, canvasRef);
                return;
            }
        } else {
            switch (kind) {
                case 0:
                    gameWorld.world.actors[gameWorld.world.actorIndex].currentHp += GameConfig.actionTable[mode][3];
                    if (gameWorld.world.actors[gameWorld.world.actorIndex].currentHp > gameWorld.world.actors[gameWorld.world.actorIndex].maxHp) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].currentHp = gameWorld.world.actors[gameWorld.world.actorIndex].maxHp;
                    }
                    break;
                case 1:
                    // The amount is a percentage of GameState.maxHp[0]. For example, a max of 200
                    // and an amount of 25 heal 50, clamped to the actor's maxHp.
                    gameWorld.world.actors[gameWorld.world.actorIndex].currentHp += GameState.maxHp[0] * GameConfig.actionTable[mode][3] / 100;
                    if (gameWorld.world.actors[gameWorld.world.actorIndex].currentHp > gameWorld.world.actors[gameWorld.world.actorIndex].maxHp) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].currentHp = gameWorld.world.actors[gameWorld.world.actorIndex].maxHp;
                    }
                    break;
                case 2:
                    GameState.currentExp[0] += GameConfig.actionTable[mode][3];
                    if (GameState.currentExp[0] > GameState.nextExp[0]) {
                        GameState.currentExp[0] = GameState.nextExp[0];
                    }
                    break;
                case 3:
                    // The amount is a percentage of nextExp[0], and the result never exceeds
                    // nextExp[0].
                    GameState.currentExp[0] += GameState.nextExp[0] * GameConfig.actionTable[mode][3] / 100;
                    if (GameState.currentExp[0] > GameState.nextExp[0]) {
                        GameState.currentExp[0] = GameState.nextExp[0];
                    }
                    break;
                case 4:
                    // This kind is capped at 9999 rather than the actor's maxHp. The amount is
                    // also added to bonusA.
                    gameWorld.world.actors[gameWorld.world.actorIndex].currentHp = Math.min(gameWorld.world.actors[gameWorld.world.actorIndex].currentHp + GameConfig.actionTable[mode][3], 9999);
                    GameState.bonusA += GameConfig.actionTable[mode][3];
                    break;
                case 5:
                    // Experience here is capped at 999, not at nextExp[0].
                    GameState.currentExp[0] = Math.min(GameState.currentExp[0] + GameConfig.actionTable[mode][3], 999);
                    GameState.bonusB += GameConfig.actionTable[mode][3];
                    break;
                case 6:
                    GameState.bonusC += GameConfig.actionTable[mode][3];
                    break;
                case 7:
                    GameState.bonusE += GameConfig.actionTable[mode][3];
                    break;
                case 8:
                    GameState.bonusD += GameConfig.actionTable[mode][3];
                    break;
                case 9:
                    GameScreen.clearPlayerState();
                    break;
                case 11:
                    // Each of these modes sets a persistent flag, so the game is saved
                    // immediately. Mode 18 also doubles moneyScale.
                    if (mode == 18) {
                        GameConfig.flagB = 1;
                        moneyScale = 2;
                        saveGame();
                    } else if (mode == 19) {
                        GameConfig.flagC = 1;
                        saveGame();
                    } else if (mode == 20) {
                        GameConfig.flagD = 1;
                        saveGame();
                    }
                    break;
                case 12:
                    GameScreen.pendingAction = -1;
                    GameScreen.battleMode = 0;
                    gameWorld.idleTimer = 40;
                    nextScreen = -7;
                    break;
                case 13:
                    GameState.upgradeCount += GameConfig.actionTable[mode][3];
                    break;
                case 14:
                    // Modes 22 to 25 map in order to poses 18 to 21. Any other mode leaves the
                    // pose unchanged but still stamps lastActionTime.
                    if (mode == 22) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].pose = 18;
                    } else if (mode == 23) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].pose = 19;
                    } else if (mode == 24) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].pose = 20;
                    } else if (mode == 25) {
                        gameWorld.world.actors[gameWorld.world.actorIndex].pose = 21;
                    }

                    lastActionTime = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Constructor. The per-instance image ids start at -1 and are filled in when each screen loads
     * its images.
     */
    public GameCanvas(Main midlet, Display display2) {
        (new int[1])[0] = -1;
        this.itemCountCache = -1;
        this.iconImageIds = new int[2];
        this.itemIndexA = -1;
        this.barRow = -1;
        this.arrowIds = new int[]{-1, -1};
        this.backgroundImageId = -1;
        this.pageIndex = -1;
        this.markerImageId = -1;
        this.pageMin = -1;
        this.gridIconId = -1;
        this.menuMode = 0;
        this.slotImageIds = new int[]{-1, -1, -1, -1, -1, -1};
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
        // The shop lists one entry per slot in GameConfig.itemSlots.
        this.shopItemCount = (byte) GameConfig.itemSlots.length;
        this.commandState = 0;
        this.visibleRows = 7;
        this.optionRow = 0;
        this.armorByte = 0;
        this.bootsByte = 0;
        this.ringByte = 0;
        this.confirmTimer = -1;
        this.bonusValue = 0;
        this.rewardByte = 0;
        this.rewardFlag = -1;
        this.currentItem = null;
        // The tab order lists which menu tabs appear and in what order. Ids 5 and 7 to 9 are not
        // included.
        this.tabOrder = new byte[]{0, 1, 2, 3, 6, 10, 4};
        this.barIndex = 0;
        this.itemHighlight = -1;
        this.listScroll = 0;
        this.listLimit = 31;
        this.menuOrder = new byte[]{0, 1, 2, 3, 4};

        display = display2;
        this.midlet = midlet;
        // canvasRef is stored so that the static runAction can hand this canvas to forumClient.
        canvasRef = this;
        screenId2 = -1;
        nextScreen = -2;
        // currentIndex starts equal to screenId2 (-1), which differs from nextScreen.
        this.currentIndex = screenId2;
        this.keyQueueSize = 0;
        // The key queue holds at most 8 key codes.
        this.keyQueue = new int[8];
        // Font.getFont(64, 0, 8) is the proportional, plain, small font.
        font = Font.getFont(64, 0, 8);
        defaultFont = font;
        lineHeight = 18;
        fontBaseline = 22;
        // Centres the 18-pixel line in a 22-pixel row: (22 - 18) >> 1 = 2.
        fontLineOffset = ((fontBaseline - lineHeight) >> 1) - 0;
        imageCache = new ImageCache();
        exitRequested = false;
        dialog = new DialogBox();
        dialog.setFont(font);
        scrollList = new ScrollList();
        menuMode2 = 0;
        subMode = 1;
        midiPlayer = new MidiPlayer();
        this.menuCursor = 0;
        this.menuFlag = 0;
        this.setFullScreenMode(true);
        font.stringWidth("Có");
        font.stringWidth("Không");
        Notifier.setSize(120, 135);
        imageCache.loadPending();
        random = new Random();
        GameState.reset();
        fillMapDrops();
        Runtime.getRuntime();
        dialog.setSize(180, 45);
        // gameWorld is created only after GameState.reset and fillMapDrops, and is referenced by
        // runAction.
        gameWorld = new GameScreen(this);
        GameScreen.pendingAction = -1;
        QuestTable.init();
        currentLevel = 1;
        // Called last, after every field above has been set.
        this.resumeThread();
    }
}
