import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game screen driven by numbered states from 40 up. idleTimer holds the requested state,
 * gameState the current one, and requests below 40 are handed to GameCanvas.nextScreen.
 */
public final class GameScreen {
    public FloatTextPanel canvas;
    public int bulletCount;
    public int hitStreak;
    public int loadDelay;
    public int loadWait;
    private int lastScreenId;
    public GameCanvas game;
    public GameLevel world;
    public ScriptScheduler hud;
    public static byte uiTransState = -1;
    public static int[] quadValues = new int[4];
    public static short highlightRow;
    public static short highlightColumn;
    public static short markedRow;
    public static short markedColumn;
    public static byte[] flagBytes;
    public static int killCount;
    public static int hitCount;
    public static byte deathCount;
    public static byte upgradeCount;
    public static short extraFlags;
    public static Sprite2 gameTask;
    public static int[] tripleValues;
    public static byte waveIndex;
    public static byte[] eightFlags;
    public static byte[] stageFlags;
    public static int centerLine;
    public static boolean showHud;
    public static boolean holdFlag;
    public static byte[] codeTable;
    public static byte codeCount;
    public static byte[] modeTable;
    public static byte modeCount;
    public static byte[] levelTable;
    public static byte levelCount;
    public static byte levelIndex;
    public static short targetId;
    public static short targetX;
    public static short targetY;
    public static short targetDir;
    public static int targetTimer;
    public static byte targetMode;
    public static byte targetRange;
    public static byte targetState;
    public static byte targetFlags;
    public static int overlayLevel;
    private int clickCount = 0;
    private int dragOffset = 0;
    private int listOffset = 0;
    private int scrollOffset = 0;
    private int linkCategory = -1;
    private int linkTarget = -1;
    public static int resHuTai;
    public static int buttonAImageId;
    public static int[] buttonImageIds;
    public static int portraitImage;
    public static int[] buttonFImageIds;
    public static int[] inventorySlots;
    public static int floatMenuGraphics;
    public static int framchangemap;
    public static int frameHomeTown;
    public static int iconEquipStart;
    public static int commonPowImg;
    public static int hudHdImage;
    public static int hudNpcImage;
    public static int commonImage1;
    public static int buttonBImageId;
    public static int buttonImgWorld;
    public static int extraHpMenuGraphics;
    public static int framePacketGraphics;
    public static int framePacketHp;
    public static int frameHeroHp;
    public static int framClouds;
    public static int panelIcon;
    public static int bannerIcon;
    public static int hudIcon;
    public static int imageIndex;
    public static int framCountdown;
    public int gameState;
    public int idleTimer;
    public int prevState;
    private int afterLoadState;
    public static short lastBattleMode;
    public static short battleMode;
    public static int pendingAction;
    private int activeCount;
    private int[] activeIndices;
    public static byte[] moveDir;
    private int panelX;
    private int panelY;
    private int panelScroll;
    private int panelMargin;
    private int panelWidth;
    private int panelHeight;
    public int cutsceneActive;
    public int[] dialogOptions;
    public int hasChoice;
    public int hoveredOption;
    public short scriptTarget;
    public int animTick;
    public int animPhase;
    public byte animFrame;
    public static int cursorX;
    public int cursorY;
    public static byte keyState;
    public int listTop;
    public int listSelection;
    public static byte menuTab;
    public static short fadeTimer;
    public byte cooldown;
    public int pendingValue;
    public int pendingCount;
    public int bonus;
    public int bonusTimer;
    private String[] messages2;
    private byte[] messageTimers;
    private String pendingText;
    public static boolean autoRepeat;
    public byte effectType;
    public static byte pendingIndex;
    public int effectTimer;
    private short damageValue;
    private int[] cooldowns;
    private int cooldownTimer;
    private int cooldownMax;
    private int[] effectIds;
    private String[] effectNames;
    public static boolean clearKindOnStart;
    public int[] arrowState = new int[2];
    public int prevLevel = 0;
    public int bonusCount = 0;
    public byte autoMode = 0;
    public long lastTime = 0L;
    public Vector messages = new Vector();
    public String dialogText;
    public static boolean reviving;
    public boolean dirty = false;
    public long[] lastTimes = new long[2];
    public boolean effectPending = false;
    public static byte activeSlot;
    public static int[] frameStates;
    public static boolean bonusMode;
    public byte hudMode = 0;
    public int slotCount = 0;
    public int[] equipSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] battleStats;
    public int selectedItem = -1;
    public int drawIndex = -1;
    public int pageStart = 0;
    public int elapsedTime = 0;
    public short[][] tileMap;
    public short[][] collisionMap;
    public int scrollX = 0;
    public int[] pathNodes;
    public int currentTarget = 0;
    public boolean blockFlag;
    public int destX;
    public static boolean doubleDamageMode;
    public static boolean forceEncounter;
    public int debugLevel;
    public byte bannerPhase = -1;
    public byte bannerType = 0;
    public static byte blinkCounter;
    public static boolean paused2;
    public int activeTurn = -1;
    public int flashAlpha = 100;
    public int[] flashColors = {16711680, 16777215};
    public static int currentColor;
    public static boolean laserFired;
    public static short comboCount;
    public static boolean autoFire;
    public static boolean fastMode;
    public static byte difficulty;
    public static int comboScore;
    public static int comboLimit;
    public static int comboColor;
    public static boolean showCombo;
    public static boolean comboActive;
    public static boolean showDamage;
    public static int damageLimit;
    public static int damageStep;
    public static int rewardX;
    public static int rewardY;
    public static int[] rewardIds;
    public static int[] rewardCounts;
    public static int[] rewardTypes;
    public static byte[] rewardFlags;
    public static int rewardSlots;

    static {
        byte[] slotDefaults = {-1, -1, -1, -1, -1, -1};
        highlightRow = -1;
        highlightColumn = -1;
        markedRow = -1;
        markedColumn = -1;
        flagBytes = new byte[5];
        killCount = 0;
        hitCount = 0;
        deathCount = 0;
        upgradeCount = 0;
        extraFlags = 0;
        tripleValues = new int[3];
        waveIndex = 0;
        eightFlags = new byte[8];
        stageFlags = new byte[10];
        centerLine = 160;
        showHud = true;
        holdFlag = false;
        codeCount = 2;
        modeCount = 2;
        levelCount = 1;
        targetId = -1;
        targetX = 0;
        targetY = 0;
        targetDir = 0;
        targetTimer = 0;
        targetMode = 0;
        targetRange = 4;
        overlayLevel = 0;
        resHuTai = -1;
        buttonAImageId = -1;
        buttonImageIds = new int[14];
        portraitImage = -1;
        buttonFImageIds = new int[10];
        inventorySlots = new int[GameConfig.itemTypes.length];
        floatMenuGraphics = -1;
        framchangemap = -1;
        frameHomeTown = -1;
        iconEquipStart = -1;
        commonPowImg = -1;
        hudHdImage = -1;
        hudNpcImage = -1;
        commonImage1 = -1;
        buttonBImageId = -1;
        buttonImgWorld = -1;
        extraHpMenuGraphics = -1;
        framePacketGraphics = -1;
        framePacketHp = -1;
        frameHeroHp = -1;
        framClouds = -1;
        panelIcon = -1;
        bannerIcon = -1;
        hudIcon = -1;
        imageIndex = -1;
        framCountdown = -1;
        keyState = 0;
        clearKindOnStart = true;
        activeSlot = 0;
        frameStates = new int[100];
        byte[] slotFlags = new byte[17];
        slotFlags[1] = 1;
        slotFlags[2] = 1;
        slotFlags[3] = 1;
        slotFlags[4] = 1;
        slotFlags[5] = 1;
        slotFlags[6] = 1;
        slotFlags[7] = 1;
        slotFlags[8] = 1;
        slotFlags[9] = 1;
        slotFlags[10] = 1;
        slotFlags[11] = 1;
        slotFlags[12] = 1;
        slotFlags[13] = 1;
        slotFlags[14] = 1;
        slotFlags[15] = 1;
        slotFlags[16] = 1;
        int[] slotIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        bonusMode = false;
        battleStats = new int[3];
        doubleDamageMode = false;
        forceEncounter = true;
        blinkCounter = 0;
        comboLimit = 20;
        comboColor = 16777215;
        showCombo = true;
        showDamage = true;
        damageLimit = 60;
        damageStep = 30;
        rewardSlots = 5;
    }

    /**
     * arrowState holds the cache handles for "sign1" and "sign2", one per array entry.
     */
    public GameScreen(GameCanvas parent) {
        game = parent;
        world = new GameLevel();
        hud = new ScriptScheduler(this);
        canvas = new FloatTextPanel();
        GameCanvas.font = ImageCache.acquire("ui_font1");
        for (int i = 0; i < arrowState.length; i++) {
            arrowState[i] = ImageCache.acquire("sign" + (i + 1));
        }
    }

    /**
     * Resets per-session fields. gameState -1 against a requested 40 guarantees the next
     * applyStateChange runs the start setup.
     */
    public final void init() {
        prevState = -1;
        gameState = -1;
        idleTimer = 40;
        // Each slot of the four-entry held-direction queue holds a direction, or -1 for none.
        moveDir = new byte[4];
        for (int i = 3; i >= 0; i--) {
            moveDir[i] = -1;
        }
        cursorX = 0;
        cursorY = 0;
        panelX = 0;
        panelY = 0;
        panelScroll = 0;
        panelMargin = 20;
        // The panel is centred with equal margins: 240 - 2 * 20 = 200 pixels wide.
        panelWidth = 240 - (panelMargin << 1);
        panelHeight = 50;
        listTop = 0;
        listSelection = 0;
        activeIndices = null;
        activeCount = 0;
        cutsceneActive = 0;
        messages2 = new String[5];
        messageTimers = new byte[5];
        pendingText = null;
        autoRepeat = false;
        dialogOptions = null;
        hasChoice = 0;
        hoveredOption = 0;
        scriptTarget = 0;
        animTick = 0;
        animPhase = 0;
        Math.min(60, 80);
        world.reset();
        gameTask = new Sprite2((short) -1);
        gameTask.x = 210;
        gameTask.y = 288;
        gameTask.setModel(world.idSet);
        lastBattleMode = -1;
        if (GameCanvas.isNewGame) {
            pendingAction = -1;
        }
        GameCanvas.countdown = -4;
        afterLoadState = 40;
        // Every inventory slot starts empty at -1. The array is sized from GameConfig.itemTypes at
        // class load.
        for (int i = 0; i < inventorySlots.length; i++) {
            inventorySlots[i] = -1;
        }
    }

    /**
     * Each handle is set to -1 after release, so later "== -1" checks reacquire the image rather
     * than reuse a freed one. flushUnused runs only after all of them are released.
     */
    public final void release() {
        ImageCache.release(resHuTai);
        resHuTai = -1;
        ImageCache.release(buttonAImageId);
        buttonAImageId = -1;
        for (int i = 0; i < buttonImageIds.length; i++) {
            ImageCache.release(buttonImageIds[i]);
            buttonImageIds[i] = -1;
        }
        for (int i = 0; i < buttonFImageIds.length; i++) {
            ImageCache.release(buttonFImageIds[i]);
            buttonFImageIds[i] = -1;
        }
        ImageCache.release(floatMenuGraphics);
        floatMenuGraphics = -1;
        ImageCache.release(framchangemap);
        framchangemap = -1;
        ImageCache.release(frameHomeTown);
        frameHomeTown = -1;
        ImageCache.release(iconEquipStart);
        iconEquipStart = -1;
        ImageCache.release(commonPowImg);
        commonPowImg = -1;
        ImageCache.release(hudHdImage);
        hudHdImage = -1;
        ImageCache.release(hudNpcImage);
        hudNpcImage = -1;
        ImageCache.release(commonImage1);
        commonImage1 = -1;
        ImageCache.release(buttonBImageId);
        buttonBImageId = -1;
        ImageCache.release(buttonImgWorld);
        buttonImgWorld = -1;
        ImageCache.release(extraHpMenuGraphics);
        extraHpMenuGraphics = -1;
        ImageCache.release(framePacketGraphics);
        framePacketGraphics = -1;
        ImageCache.release(bannerIcon);
        bannerIcon = -1;
        ImageCache.release(hudIcon);
        hudIcon = -1;
        ImageCache.release(framePacketHp);
        framePacketHp = -1;
        ImageCache.release(frameHeroHp);
        frameHeroHp = -1;
        ImageCache.release(framClouds);
        framClouds = -1;
        ImageCache.release(panelIcon);
        panelIcon = -1;
        ImageCache.flushUnused();
        // The null checks let release run a second time without failing on world or hud.
        if (world != null) {
            world.release();
            world = null;
        }
        if (hud != null) {
            ScriptScheduler.clearScripts();
            hud = null;
        }
    }

    /** Switches to the requested state (idleTimer) and runs its setup. */
    public final void applyStateChange() {
        // A request equal to the current state neither rereads the setup nor resets frameCount.
        if (idleTimer == gameState) {
            return;
        }
        System.out.println("gameStateNew = " + idleTimer);
        // Directions still held from the old state are dropped, so movement does not carry over.
        for (int i = 3; i >= 0; i--) {
            moveDir[i] = -1;
        }
        GameCanvas.frameCount = 0;
        switch (idleTimer) {
            case 40:
                enterStart();
                break;
            case 41:
                clearTargetSlots();
                break;
            case 42:
                startLoading();
                break;
            case 43:
                initHelpText();
                break;
            case 44:
                initChoices();
                break;
            case 45:
                initDialogue();
                break;
            case 46:
                clearFlag();
                break;
            case 47:
                initBanner();
                break;
            case 48:
                loadItemList();
                break;
            case 50:
                loadResultData();
                break;
            case 59:
                showMessageBox((byte) 0);
                break;
            case 60:
                showMessageBox((byte) 1);
                break;
            case 61:
                showMessageBox((byte) 2);
                break;
            default:
                break;
        }
        // prevState must be taken before gameState is overwritten. updateOverlay returns to
        // prevState.
        prevState = gameState;
        gameState = idleTimer;
    }

    /**
     * Types 0, 1 and 2 belong to states 59, 60 and 61. Type 2 builds its text around
     * battleStats[2].
     */
    private void showMessageBox(byte type) {
        switch (type) {
            case 0:
                dialogText = "Nhân vật đạt cấp 30 sẽ không nhận được điểm kinh nghiệm. Tiêu hao 50000 vàng để mở hạn mức LV cao nhất 99, chức năng này cũng có thể được kích hoạt trong vật phẩm đặc hiệu trong cửa hàng.";
                break;
            case 1:
                dialogText = "Nhân vật đã sức tàn lực kiệt, bạn có muốn giúp nhân vật thoát khỏi tình cảnh khó khăn?";
                break;
            case 2:
                dialogText = String.valueOf(Strings.scoreText[0]) + battleStats[2] + Strings.scoreText[1];
                break;
            default:
                break;
        }
        // The shared dialog box is created on first use and reused afterwards. Size and colour are
        // set on every call.
        if (GameCanvas.dialog == null) {
            GameCanvas.dialog = new DialogBox();
        }
        GameCanvas.dialog.setSize(200, 160);
        GameCanvas.dialog.textColor = 16777215;
        GameCanvas.dialog.setText(dialogText);
    }

    public final void update() {
        // pendingCount moves one step towards zero each frame from either sign.
        if (pendingCount > 0) {
            pendingCount--;
        } else if (pendingCount < 0) {
            pendingCount++;
        }
        updateCounter();
        System.out.println("gameState=" + gameState);
        switch (gameState) {
            case 40:
                updateStart();
                break;
            case 41:
                updateFrame();
                break;
            case 42:
                updateTransition();
                break;
            case 43:
                bumpCounter();
                break;
            case 45:
                advanceDialogue();
                break;
            case 46:
            case 55:
                updateBattle();
                break;
            case 48:
                refreshView();
                break;
            case 50:
                tickResult();
                break;
            case 54:
                updateOverlay();
                break;
            default:
                break;
        }
        // states below 40 are handed over to the canvas
        if (idleTimer < 40) {
            GameCanvas.nextScreen = idleTimer;
            idleTimer = gameState;
        }
    }

    private void updateOverlay() {
        // The menu closes only after the world's event handler has finished. Control then returns
        // to whatever state preceded the overlay.
        if (GameCanvas.menuOpen && world.eventHandler.isFinished()) {
            GameCanvas.menuOpen = false;
            ScriptScheduler.takeScript(lastScreenId);
            idleTimer = prevState;
        }
        cullBullets();
        updateBullets();
        // activeIndices must hold at least spriteCount entries before state 54 runs, because init
        // leaves it null.
        for (int i = world.spriteCount - 1; i >= 0; i--) {
            int idx = activeIndices[i];
            if (world.sprites[idx].typeId == 393) {
                animateBounce(idx);
            }
        }
    }

    /** Counts the displayed combo up towards the current hit streak. */
    private void updateCounter() {
        if (paused2) {
            return;
        }
        // battleStats[1] only ever grows here, so it keeps the best streak seen.
        if (hitStreak != 0 && battleStats[1] < hitStreak) {
            battleStats[1] = hitStreak;
        }
        if (gameState == 40) {
            bulletCount = 0;
            loadWait = 0;
        }
        // Once the counter has caught up, it lingers for 31 more frames before the counter and
        // streak both reset to zero.
        if (bulletCount == hitStreak) {
            if (loadWait > 30) {
                loadWait = 0;
                bulletCount = 0;
                hitStreak = 0;
                return;
            }
            loadWait++;
        } else if (bulletCount < hitStreak) {
            // The counter climbs one step every second frame: loadDelay goes 0 to 1 on one frame
            // and back to 0 on the step. At value 2 it steps again at once without waiting.
            if (loadDelay > 0 || bulletCount == 2) {
                bulletCount++;
                // The label threshold depends on how far the counter still has to go. With 10 or
                // more steps left it is 1, so every value shows; closer than that it is 3, so 1
                // and 2 are skipped. For example, a streak of 5 shows only 3, 4 and 5, while a
                // streak of 25 shows 1 onward until the gap drops below 10.
                if (bulletCount >= (((hitStreak - bulletCount) / 10) > 0 ? 1 : 3)) {
                    canvas.addNumber(bulletCount);
                }
                loadDelay = 0;
            } else {
                loadDelay++;
            }
        } else {
            bulletCount = 0;
            loadWait = 0;
        }
    }

    public final void paint(Graphics g) {
        System.out.println("ll------- =" + debugLevel);
        switch (gameState) {
            case 40:
                paintLoading(g);
                break;
            case 41:
                paintEnding(g);
                break;
            case 42:
                paintFade(g);
                break;
            case 43:
                paintPrompt(g);
                break;
            case 44:
                paintChoices(g);
                break;
            case 45:
                // A RuntimeException while drawing dialogue is dropped, so that frame simply shows
                // whatever was drawn before it.
                try {
                    paintDialogue(g);
                } catch (RuntimeException e) {
                }
                break;
            case 46:
            case 55:
                paintScreen(g);
                break;
            case 47:
                paintBanner(g);
                break;
            case 48:
                paintList(g);
                break;
            case 50:
                paintResult(g);
                break;
            case 52:
                paintSelector(g);
                break;
            case 53:
                paintStats(g);
                break;
            case 54:
                renderScene(g);
                break;
            case 59:
            case 60:
            case 61:
                renderRevive(g);
                break;
            default:
                break;
        }
    }

    private static void renderRevive(Graphics g) {
        // The clip is reset to the full 240x320 screen and cleared to black, so nothing drawn
        // earlier with a narrower clip shows through.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if (reviving) {
            g.setColor(0xffffff);
            g.drawString("hồi sinh thành công", 60, 60, 0x14);
        } else {
            GameCanvas.dialog.paint(g, 20, 60, 0x14, -1, true);
        }
        GameCanvas.drawSoftkey(g, 0, 216, 318, (byte) 1);
        if (!reviving) {
            GameCanvas.drawSoftkey(g, 0, 216, 318, (byte) 2);
        }
    }

    private void renderScene(Graphics g) {
        renderWorld(g);
    }

    private void handleDialogKey(int key) {
        switch (key) {
            case 5:
            case 10:
                if (gameState == 60) {
                    // reviving is true once the revive has gone through. Confirming then refills
                    // player health to maxHp[0], sets currentExp[0] to nextExp[0], and returns to
                    // state 41.
                    if (reviving) {
                        idleTimer = 41;
                        GameCanvas.screen.world.sprites[GameCanvas.screen.world.playerIndex].health = GameState.maxHp[0];
                        GameState.currentExp[0] = GameState.nextExp[0];
                        spawnBullet(world.playerIndex, (byte) 2);
                        reviving = false;
                        return;
                    }
                    // Without billing the confirm key does nothing here. Only the back key leaves
                    // the screen.
                    if (GameConfig.billingEnabled == 1) {
                        GameCanvas.purchaseType = 2;
                        GameCanvas.billing.request(GameCanvas.purchaseType, game);
                        return;
                    }
                    break;
                }
                if (gameState == 59) {
                    // The level-cap unlock costs 50000 coins. With fewer coins it falls back to
                    // billing when that is enabled, and otherwise shows a notice.
                    if (GameState.coins >= 50000) {
                        GameState.coins -= 50000;
                        Notifier.show("Kích hoạt cấp đạt mức");
                        idleTimer = 41;
                        GameConfig.levelCapUnlocked = 1;
                        return;
                    }
                    if (GameConfig.billingEnabled == 1) {
                        GameCanvas.purchaseType = 1;
                        GameCanvas.billing.request(GameCanvas.purchaseType, game);
                        return;
                    }
                    Notifier.show(String.valueOf(Strings.labels[40]) + "Không đủ");
                    return;
                }
                // State 61 submits battleStats[2] as the score and stays on this screen.
                if (gameState == 61) {
                    String[] titles = {"Bảng xếp hạng"};
                    GameCanvas.billing.setTitles(titles);
                    GameCanvas.billing.submitScore(0, battleStats[2]);
                    return;
                }
                break;
            case 11:
                // While reviving, the back key does nothing. renderRevive likewise draws only
                // softkey 1 then.
                if (!reviving) {
                    if (gameState != 60 && gameState != 61) {
                        if (gameState == 59) {
                            idleTimer = 41;
                        }
                        break;
                    }
                    // From the revive (60) and score (61) prompts, back goes to state 42. From the
                    // level-cap prompt (59) it goes to 41.
                    idleTimer = 42;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void onKeyPressed(int key) {
        // While an overlay is up, keys go to handleAction in every state except dialogue (45). The
        // per-state switch below still runs afterwards.
        if (overlayLevel > 0 && gameState != 45) {
            handleAction(key);
        } else if (key == 11 && GameConfig.exitPending == 1 && gameState != 40) {
            GameCanvas.countdown = -7;
            GameCanvas.exitRequested = false;
            GameCanvas.nextScreen = -6;
            GameConfig.exitPending = 0;
        }
        switch (gameState) {
            case 41:
                handleAction(key);
                break;
            case 43:
                handleEndKey(key);
                break;
            case 44:
                handleChoiceKey(key);
                break;
            case 45:
                handleConversationKey(key);
                break;
            case 47:
                handleBannerKey(key);
                break;
            case 48:
                handleListKey(key);
                break;
            case 50:
                finishResult();
                break;
            case 52:
                handleSelectorKey(key);
                break;
            case 53:
                handleResultKey(key);
                break;
            case 59:
            case 60:
            case 61:
                handleDialogKey(key);
                break;
            default:
                break;
        }
        // Same hand-over as in update: a request below 40 goes to the canvas and the local request
        // is cancelled.
        if (idleTimer < 40) {
            GameCanvas.nextScreen = idleTimer;
            idleTimer = gameState;
        }
    }

    /** Removes the released direction from the held-direction queue. */
    public final void onKeyReleased(int key) {
        int dir = -1;
        // Releases are tracked only in state 41 or at overlay level 1.
        if (gameState == 41 || overlayLevel == 1) {
            // Keys 2, 4, 6 and 8 map to directions 0, 3, 1 and 2. Other keys leave the queue
            // untouched.
            switch (key) {
                case 2:
                    dir = 0;
                    break;
                case 4:
                    dir = 3;
                    break;
                case 6:
                    dir = 1;
                    break;
                case 8:
                    dir = 2;
                    break;
                default:
                    break;
            }
            if (dir != -1) {
                int i = 0;
                while (i < 4 && moveDir[i] != dir) {
                    i++;
                }
                // The entries after the released direction shift down one place, and the last slot
                // is emptied. If the direction is not queued, i stays at 4 and only slot 3 is
                // cleared.
                while (i < 3) {
                    moveDir[i] = moveDir[i + 1];
                    i++;
                }
                moveDir[3] = -1;
                return;
            }
        }
    }

    /**
     * Entering the start state. countdown 7 gives seven frames in updateStart before
     * advanceStartSequence runs.
     */
    private void enterStart() {
        GameCanvas.countdown = 7;
        cutsceneActive = 0;
        clickCount = 0;
        GameCanvas.buttonImage = ImageCache.acquire("ui_button");
        GameCanvas.miscImage = ImageCache.acquire("ui_misc3");
        GameCanvas.imageCache.loadPending();
        // battleMode 1 clears dragOffset and queues an ActionEntry of type 38. Every other mode
        // sets dragOffset to 1.
        if (battleMode != 1) {
            dragOffset = 1;
        } else {
            dragOffset = 0;
            ActionEntry entry = new ActionEntry((byte) 38, 1);
            entry.flag = 1;
            GameState.addItem(entry);
        }
        pendingIndex = 0;
        // sprites may still be null on the first entry, before a level has loaded.
        if (world.sprites != null) {
            world.sprites[world.playerIndex].hitPoints = 0;
        }
        killCount = 0;
        hitCount = 0;
        bonus = 0;
        extraFlags = 0;
        deathCount = 0;
        upgradeCount = 0;
        highlightColumn = -1;
        highlightRow = -1;
        for (int i = 0; i < stageFlags.length; i++) {
            stageFlags[i] = 0;
        }
        // The loading image is acquired only when not already held. updateStart releases it and
        // sets it back to -1.
        if (imageIndex == -1) {
            imageIndex = ImageCache.acquire("loading");
            GameCanvas.imageCache.loadPending();
        }
        bulletCount = 0;
        hitStreak = 0;
        loadDelay = 0;
        loadWait = 0;
        canvas.removeFlagged();
        // Only slots whose item count at index 10 or 11 is positive get a fresh timestamp. The
        // others keep their old value.
        for (int i = 0; i < lastTimes.length; i++) {
            if (GameState.itemCounts[10 + i] > 0) {
                lastTimes[i] = System.currentTimeMillis();
            }
        }
        GameCanvas.dialog.setFont(GameCanvas.tipFont);
        GameCanvas.dialog.setSize(220, 110);
        GameCanvas.dialog.textColor = 16777215;
        game.tipTick = 0;
        GameCanvas.dialog.setText(Strings.tips[RenderUtil.randomBelow(Strings.tips.length)]);
    }

    private void updateStart() {
        if (GameCanvas.countdown > 0) {
            GameCanvas.countdown--;
            return;
        }
        if (GameCanvas.countdown == 0) {
            cursorX = 0;
            cursorY = 0;
            cooldown = 1;
            pendingValue = 0;
            pendingCount = 0;
            advanceStartSequence();
            return;
        }
        // A negative countdown rises one per frame, and reaching -1 finishes loading. From -4 this
        // takes three frames. A value of 0 instead runs advanceStartSequence once.
        if (GameCanvas.countdown < 0) {
            GameCanvas.countdown++;
            if (GameCanvas.countdown == -1) {
                // afterLoadState becomes the requested state, so the next applyStateChange
                // performs the switch.
                idleTimer = afterLoadState;
                ImageCache.release(imageIndex);
                imageIndex = -1;
                ImageCache.flushUnused();
                laserFired = false;
                // The timer is stamped for mode 1 and for the multiples of ten from 10 to 80. Zero
                // is excluded even though it is a multiple of ten.
                if (battleMode == 1 || battleMode % 10 == 0 && battleMode < 90 && battleMode != 0) {
                    lastTime = System.currentTimeMillis();
                }
                if (battleMode == 0) {
                    GameCanvas.menuState = 0;
                    if (GameCanvas.dialogRenderer.prepare(GameCanvas.subMode, 0)) {
                        GameCanvas.menuMode2 = 2;
                    }
                    GameCanvas.setPhase((byte) 1);
                    // A game just loaded from a save is not saved again on entry. The flag is
                    // cleared so the next entry does save.
                    if (GameCanvas.loadedFromSave == 0) {
                        GameState.saveGame();
                    } else {
                        GameCanvas.loadedFromSave = 0;
                    }
                } else {
                    // area index 1..3 for regular stages, 6 otherwise
                    int area = 6;
                    // Example: battleMode 40 gives 4 % 3 + 1 = 2, and 130 gives 13 % 3 + 1 = 2.
                    // From 200 up the area stays 6.
                    if (battleMode < 200) {
                        area = battleMode / 10 % 3 + 1;
                    }
                    if (GameCanvas.dialogRenderer.prepare(GameCanvas.subMode, area)) {
                        GameCanvas.menuMode2 = 2;
                    }
                    GameCanvas.setPhase((byte) 1);
                }
                bulletCount = 0;
                hitStreak = 0;
                for (int i = 0; i < world.sprites.length; i++) {
                    if (world.sprites[i] != null) {
                        if (world.sprites[i].typeId == 215 && GameConfig.resetEffects) {
                            world.sprites[i].effectLevel = 0;
                        }
                        if (clearKindOnStart && world.sprites[i].typeId == 98) {
                            world.sprites[i].kind = 0;
                        }
                        // playerIndex is updated inside this same pass. Sprites earlier in the
                        // array than the typeId 0 sprite are tested at line 919 against the
                        // previous player index.
                        if (world.sprites[i].typeId == 0) {
                            world.playerIndex = i;
                        }
                        // Every sprite's owner is set to its own slot before spawnEffect reads it
                        // on the next line.
                        world.sprites[i].ownerIndex = i;
                        if (world.sprites[i].spriteMode == 2 && i != world.playerIndex) {
                            spawnEffect(world.sprites[i].ownerIndex, (short) 397, world.sprites[i].x, world.sprites[i].y, (short) 0, 1);
                        }
                    }
                }
                return;
            }
        }
    }
}
