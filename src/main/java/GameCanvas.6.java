import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean loadedFromSave;
    public static boolean inGame;
    public static boolean fadeFinished = false;
    public static byte saveState;
    public static byte saveSlot;
    public static long frameTime;
    public static int frameState;
    public static GameWorld world;
    public static int tick;
    public static int[] uiImageIds = new int[GameData.uiImageNames.length];
    public static int optionImageId = -1;
    public static int buttonImageId = -1;
    public static int number1ImageId;
    public static int frameImageId;
    public static int backgroundImageId4 = -1;
    public static int title2ImageId;
    public static int titleBgImageId = -1;
    public static int backgroundImageId2 = -1;
    public static int backgroundImageId3 = -1;
    public static int overlayImageId = -1;
    public static int misc3ImageId;
    public static int bg2ImageId;
    public static int footerImageId;
    public static int arrowImageId;
    public static int panelImageId;
    public static int font1ImageId;
    public static int iconImageId;
    public static int borderImageId;
    public static int font7ImageId;
    public static int misc4ImageId;
    public static int number3ImageId;
    public static int markerImageId;
    public static int labelImageId;
    public static int statusImageId;
    public static int title1ImageId;
    public static int[] equipmentImageIds;
    public static int fadeLevel;
    public static Profile profile;
    public static long frameStart;
    public static Font font;
    public static SaveManager saveManager;
    public static ImageCache imageCache;
    public static long lastTime;
    public static Random random;
    public static Font menuFont;
    public static int spareValue;
    public static int lineHeight;
    public static long resumeTime;
    public static long pauseTime;
    public static TextBox textBox;
    public static int[][][] tileCache;
    public static int[] valueTable;
    public static byte costDivisor;
    public static int stateValue;
    public boolean paused;
    public boolean running;
    public byte menuIndex;
    public byte menuPage;
    public int menuFrame;
    public int menuEnd;
    public int stepCounter;
    public byte gradeIndex;
    private Main midlet;
    public int cursorX;
    public int cursorY;
    public byte optionState = 0;
    public byte optionIndex = 0;
    public byte keyDelay = 0;
    public byte flashTimer = 0;
    public byte quantity;
    public byte frameIndex = 0;
    public static Display display;
    public int introAnimImageId = -1;
    public int bootImageId = -1;
    public int[] faceImageIds = {-1};
    public int[] headImageIds;
    public int titleFontImageId;
    public int[] sideArrowImageIds;
    public int skillIconImageId;
    public int[] skillImageIds;
    public int skillFrameImageId;
    public int skillBgImageId;
    public int skillCursorImageId;
    public Cutscene cutscene;
    public int[] introImageIds;
    public int[] mapImageIds;
    public int gridImageId;
    public int gridCursorImageId;
    public int[] gridCellImageIds;
    public byte visibleCount;
    public byte selectedIndex;
    public Sprite introSprite;
    public byte confirmState;
    public int cost;
    public AnimationData animationData;
    public byte topIndex;
    public Image splashImage;
    public boolean splashReady;
    public int saveExists;

    private void drawSynthesisScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        DrawUtil.drawFrame(graphics, misc3ImageId, 10, 5, 220, 200, 2039593);
        drawTitleBar(graphics);
        drawCharacter(graphics, -100, -10);
        char[] glyphs = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        // costDivisor must not be 0 or this throws ArithmeticException. The result has only '-'
        // and digits, all of which are in glyphs, even when the quotient is negative.
        String costText = new StringBuffer("-").append(cost / costDivisor).toString();
        DrawUtil.drawGlyphText(graphics, ImageCache.images[number1ImageId], 130, lineHeight * 3 + 5 - 10, 1, 2, glyphs, costText);
        drawItemSlots(graphics, 25, 40);
        DrawUtil.drawFrame(graphics, misc3ImageId, 30, lineHeight * 5 - 10 + 20, 180, lineHeight * 4 + 20, 2039593);
        graphics.setColor(12252926);
        graphics.drawString(new StringBuffer(String.valueOf(Texts.synthesisTexts[0])).append(Texts.gradeNames[gradeIndex]).append(Texts.synthesisTexts[1]).toString(),
                120, lineHeight * 5 + 20, 17);
        int offset = 0;
        int digitCount = 0;
        // quantity is a byte, so it is at most 127 and digitCount is never left at 0. A negative
        // quantity counts as 1 digit. For example, 45 gives 2 digits, and width/10 treats the
        // number3 strip as ten equal cells.
        if (quantity < 10) {
            digitCount = 1;
        } else if (quantity < 100) {
            digitCount = 2;
        } else if (quantity < 1000) {
            digitCount = 3;
        }
        DrawUtil.drawNumber(graphics, number3ImageId, quantity, 120, lineHeight * 7 + 20 + 5, ImageCache.images[number3ImageId].getWidth() / 10, 1, digitCount, 24);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(Texts.synthesisTexts[2], 120, lineHeight * 7 + 20, 20);
        // upper and lower halves of the arrow image bob with the tick counter
        graphics.setClip(0, lineHeight * 6 - tick % 6 / 2 + 8 + 20, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        graphics.drawImage(ImageCache.images[arrowImageId], 120, lineHeight * 6 - tick % 6 / 2 + 8 + 20, 17);
        // The image is drawn half its height higher so that this clip shows its lower half. tick %
        // 6 / 2 steps 0,0,1,1,2,2, so the halves move apart by up to 2 px each.
        graphics.setClip(0, lineHeight * 8 + tick % 6 / 2 + 20, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        graphics.drawImage(ImageCache.images[arrowImageId], 120, lineHeight * 8 - ImageCache.images[arrowImageId].getHeight() / 2 + tick % 6 / 2 + 20, 17);
        graphics.setClip(0, 0, 240, 320);
        // confirmState 1 asks to confirm the price, 2 reports success, and 0 shows the action
        // button below.
        if (confirmState == 1) {
            DrawUtil.drawPanel(graphics, panelImageId, 40, 160 - profile.textHeight - 5, 160, profile.textHeight * 2 + 10);
            graphics.setColor(12252926);
            graphics.drawString(new StringBuffer("C\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng")
                    .append(quantity * 250 * (gradeIndex + 1)).toString(), 120, 160 - profile.textHeight, 17);
            graphics.drawString("X\u00e1c nh\u1eadn?", 120, 160, 17);
        } else if (confirmState == 2) {
            DrawUtil.drawPanel(graphics, panelImageId, 120 - profile.textHalfWidth, 160 - profile.textHeight / 2 - 5, profile.textHalfWidth * 2, profile.textHeight + 10);
            graphics.drawString("H\u1ee3p th\u00e0nh th\u00e0nh c\u00f4ng", 120, 160 - profile.textHeight / 2, 17);
        }
        drawSoftKeys(graphics, true);
        if (confirmState == 0) {
            drawButton(graphics, 1, 0, 270);
        }
    }

    private void drawOptionList(Graphics graphics) {
        drawBackdrop(graphics);
        // Rows are drawn from topIndex. topIndex + visibleCount must not exceed menuItems.length.
        // Rows sit two line heights apart, starting at line 5.
        for (int i = 0; i < visibleCount; i++) {
            DrawUtil.drawFrame(graphics, misc3ImageId, 120 - menuFont.stringWidth(Texts.menuItems[i + topIndex]) / 2 - 10, lineHeight * (5 + i * 2) - 5,
                    menuFont.stringWidth(Texts.menuItems[i + topIndex]) + 20, lineHeight + 10, 2039593);
            if (selectedIndex == i + topIndex) {
                // The selected row uses 0xFFDC5E and the others 0xBAF6FE.
                graphics.setColor(16768094);
            } else {
                graphics.setColor(12252926);
            }
            graphics.drawString(Texts.menuItems[i + topIndex], 120, lineHeight * (5 + i * 2), 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void drawDialogScreen(Graphics graphics) {
        DrawUtil.drawFrame(graphics, misc3ImageId, 122, 28, 110, 168, 2039593);
        drawEquipmentList(graphics);
        drawPortrait(graphics, 171, 48, 100);
        graphics.setClip(0, 0, 240, 320);
        // Anchor 33 is BOTTOM|HCENTER, so the footer's bottom edge sits at y 315.
        graphics.drawImage(ImageCache.images[bg2ImageId], 120, 315, 33);
        graphics.setClip(0, 0, 240, 320);
        textBox.paint(graphics, 35, 320 - lineHeight * 2, 20, -1, true);
    }

    private void drawNpcMenu(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[title1ImageId], 10, lineHeight * 3, 20);
        graphics.setClip(5, lineHeight * 2 + ImageCache.images[font7ImageId].getHeight() / 7 + 5, ImageCache.images[title1ImageId].getWidth() / 2, ImageCache.images[font7ImageId].getHeight() / 7);
        // The font7 image is cut into seven equal rows of height/7, and the clip shows only one of
        // them. The image top sits 4 rows above the baseline and the clip top 1 row below it, so
        // row index 5 is visible. For example, with height 70: rows are 10 px, the image starts at
        // lineHeight*2-35, and the clip covers image pixels 50..59.
        graphics.drawImage(ImageCache.images[font7ImageId], 15, lineHeight * 2 + 5 - ImageCache.images[font7ImageId].getHeight() / 7 * 4, 20);
        // The option panel is drawn only while no confirmation is pending.
        if (confirmState == 0) {
            DrawUtil.drawPanel(graphics, panelImageId, 30, lineHeight * 4 + 10, 180, lineHeight * 6);
            for (int i = 0; i < visibleCount; i++) {
                graphics.setColor(12252926);
                graphics.drawString(Texts.npcMenuItems[i + topIndex], 120, lineHeight * (5 + i * 2), 17);
                // the selected row shows the upper half of the marker image, the others the lower half
                if (selectedIndex == i + topIndex) {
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

    private void drawTransition(Graphics graphics) {
        if (inGame) {
            drawBackdrop(graphics);
            graphics.setColor(16777215);
            // misc3 may have been released by the time this is drawn, so it is loaded on demand
            // and finished at once before the frame is drawn.
            if (misc3ImageId == -1) {
                misc3ImageId = ImageCache.load("ui_misc3");
                imageCache.finishLoading();
            }
            DrawUtil.drawFrame(graphics, misc3ImageId, 60, 150, 120, 40, 2039593);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12449791);
            graphics.drawString(new StringBuffer(String.valueOf(Texts.messages[4])).append("?").toString(), 120, 160, 17);
            return;
        }
        if (!splashReady) {
            drawCenteredText(graphics, Texts.messages[1], 160);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Until splashImage is set, the ready splash frame is plain black.
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    private static void releaseWorld() {
        if (world != null) {
            world.dispose();
        }
        world = null;
        ImageCache.reset();
    }

    public final void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                frameTime = frameStart;
                repaint();
                serviceRepaints();
                // keep each frame at least 52 ms long
                while (System.currentTimeMillis() - frameStart < 52L) {
                    Thread.yield();
                }
                // This sleep comes after the 52 ms busy-wait, so each unpaused iteration lasts at
                // least 62 ms.
                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
            }
        }
        // The loop exits only once running is cleared (stopLoop), and then this thread itself
        // destroys the MIDlet.
        midlet.destroyApp(true);
    }

    private void update() {
        if (!inGame) {
            // world must be non-null whenever inGame is false. freezeTimer counts down first, and
            // a negative fadeLevel moves toward 0 only once freezeTimer has reached 0.
            if (world.freezeTimer > 0) {
                world.freezeTimer--;
            } else if (fadeLevel < 0) {
                fadeLevel++;
            }
        }
        // tick runs 0..2520 and then restarts at 0. 2520 is a multiple of every number from 1 to
        // 10, so tick % n for any such n lands on 0 at the wrap and never jumps mid-cycle. The
        // value 0 shows on two consecutive frames, once as 2520 and once as 0.
        if (tick < 2520) {
            tick++;
        } else {
            tick = 0;
        }
        System.out.println(new StringBuffer("frameState=").append(frameState).toString());
        // States -19 and unlisted ones fall through to the end. The other states with no per-frame
        // logic return at once.
        switch (frameState) {
            case -19:
                updateLoading();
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
                updateForge();
                return;
            case -9:
                updateNpc();
                return;
            case -8:
                return;
            case -7:
                updateShop();
                return;
            case -6:
                updateStatus();
                return;
            case -5:
                return;
            case -4:
                updateInventory();
                return;
            case -3:
                updateHelp();
                return;
            case -2:
                updateSettings();
                return;
            case 1:
            case 4:
                return;
            case 2:
                updateMenu();
                return;
            case 3:
                updateGameplay();
                return;
            case 56:
                cutscene.update();
                return;
            case 57:
                updateEnding();
                return;
            default:
                break;
        }
    }

    private void updateTimers() {
        if (keyDelay > 0) {
            keyDelay--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    private void startLoop() {
        running = true;
        paused = false;
    }

    private void stopLoop() {
        running = false;
    }

    private void releaseFaceImages() {
        for (int i = 0; i < faceImageIds.length; i++) {
            ImageCache.release(faceImageIds[i]);
            // Each id is reset to -1 after release, so a second call releases -1 rather than a
            // stale id.
            faceImageIds[i] = -1;
        }
        ImageCache.collect();
    }

    private void releaseIntro() {
        // animationData must be non-null here, i.e. loadIntro has run since the last release.
        // releaseMenu checks for null, this method does not.
        animationData.release();
        introSprite = null;
        animationData = null;
        ImageCache.release(introAnimImageId);
        introAnimImageId = -1;
        ImageCache.release(bootImageId);
        bootImageId = -1;
        ImageCache.collect();
    }

    private static void releaseTitleBackground() {
        ImageCache.release(titleBgImageId);
        ImageCache.collect();
        titleBgImageId = -1;
    }

    private void releaseMenu() {
        if (animationData != null) {
            animationData.release();
        }
        animationData = null;
        introSprite = null;
        // Outside a game every cached image is dropped, so the title ids are reset with it. In
        // game, only the animation is dropped.
        if (!inGame) {
            ImageCache.releaseAll();
            titleFontImageId = -1;
            titleBgImageId = -1;
        }
        ImageCache.collect();
    }

    private static void collectImages() {
        ImageCache.collect();
    }

    private static void releaseBackgrounds() {
        ImageCache.release(titleBgImageId);
        titleBgImageId = -1;
        ImageCache.release(overlayImageId);
        overlayImageId = -1;
        ImageCache.collect();
    }

    private void resetSkillImages() {
        ImageCache.releaseAll();
        skillIconImageId = -1;
        skillImageIds = new int[PlayerData.slots.length];
        for (int i = 0; i < skillImageIds.length; i++) {
            if (PlayerData.slots[i][1] != -1) {
                // The fresh array starts at 0. Only entries reached through a slot whose [1] is
                // not -1 become -1. skillTable[i][7] must be below slots.length, and skillTable
                // needs at least slots.length rows.
                skillImageIds[GameData.skillTable[i][7]] = -1;
            }
        }
        skillBgImageId = -1;
        skillCursorImageId = -1;
        skillFrameImageId = -1;
    }

    private void releaseMapImages() {
        for (int i = 0; i < mapImageIds.length; i++) {
            ImageCache.release(mapImageIds[i]);
        }
        ImageCache.collect();
    }

    private void releaseGridImages() {
        for (int i = 0; i < gridCellImageIds.length; i++) {
            ImageCache.release(gridCellImageIds[i]);
            gridCellImageIds[i] = -1;
        }
        ImageCache.release(gridImageId);
        gridImageId = -1;
        ImageCache.release(gridCursorImageId);
        gridCursorImageId = -1;
        ImageCache.collect();
    }

    private void loadFrameImage() {
        frameIndex = 0;
        misc3ImageId = ImageCache.load("ui_misc3");
        imageCache.finishLoading();
    }

    private void loadForgeScreen() {
        int type = equipmentType(PlayerData.equipment[PlayerData.currentEquipment]);
        equipmentImageIds[type] = ImageCache.load(GameData.equipmentImageNames[type]);
        number3ImageId = ImageCache.load("ui_number3");
        statusImageId = ImageCache.load("ui_status1");
        arrowImageId = ImageCache.load("ui_arrow");
        for (int i = 0; i < PlayerData.equipment[PlayerData.currentEquipment].partIds.length; i++) {
            // Negative part ids mark empty parts and get no image.
            if (PlayerData.equipment[PlayerData.currentEquipment].partIds[i] >= 0) {
                GameWorld.itemImageIds[PlayerData.equipment[PlayerData.currentEquipment].partIds[i]] = ImageCache.load(GameData.itemImageNames[PlayerData.equipment[PlayerData.currentEquipment].partIds[i]]);
            }
        }
        font7ImageId = ImageCache.load("ui_font7_1");
        number1ImageId = ImageCache.load("ui_number1");
        textBox.setSize(180, 45);
        if (selectedIndex == 0) {
            // Needs PlayerData.level >= 1, since level 1 reads expTable[0].
            cost = PlayerData.expTable[PlayerData.level - 1] / costDivisor;
        } else if (selectedIndex == 1) {
            // For example, tier 2, profile.level 1 and costDivisor 1 give 2*525*2 = 2100. A
            // selectedIndex other than 0 or 1 leaves cost as it was.
            cost = PlayerData.equipment[PlayerData.currentEquipment].tier * 525 * (profile.level + 1) / costDivisor;
        }
        imageCache.finishLoading();
    }

    private void loadNpcMenu() {
        selectedIndex = 0;
        confirmState = 0;
        visibleCount = 2;
        misc4ImageId = ImageCache.load("ui_misc4");
        misc3ImageId = ImageCache.load("ui_misc3");
        textBox.setSize(180, 45);
        textBox.setText("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        imageCache.finishLoading();
    }

    private void loadIntro() {
        if (animationData == null) {
            animationData = new AnimationData();
        }
        short[] animationIds = {162};
        animationData.load(animationIds.length, animationIds);
        // Sprite 162 matches the only animation id loaded above.
        introSprite = new Sprite((short) 162);
        introSprite.setAnimationData(animationData);
        introSprite.direction = 1;
        introSprite.x = 120;
        introSprite.y = 89;
        introSprite.setAction(1);
        // introImageIds needs at least two entries.
        introImageIds[0] = ImageCache.load("bg");
        introImageIds[1] = ImageCache.load("chatu_2");
        introAnimImageId = ImageCache.load("donghua_2");
        bootImageId = ImageCache.load("kaiji");
        imageCache.finishLoading();
        stepCounter = 0;
    }

    private void loadStatusScreen() {
        textBox.setSize(180, 45);
        buttonImageId = ImageCache.load("ui_button");
        font7ImageId = ImageCache.load("ui_font7_1");
        number3ImageId = ImageCache.load("ui_number3");
        title1ImageId = ImageCache.load("ui_title1");
        misc3ImageId = ImageCache.load("ui_misc3");
        title2ImageId = ImageCache.load("ui_title2");
        // headImageIds must hold at least headNames.length entries.
        for (int i = 0; i < GameData.headNames.length; i++) {
            headImageIds[i] = ImageCache.load(GameData.headNames[i]);
        }
        // Equipment images are all dropped to -1 here. loadForgeScreen loads only the one for the
        // current equipment type.
        for (int i = 0; i < equipmentImageIds.length; i++) {
            equipmentImageIds[i] = -1;
        }
        arrowImageId = ImageCache.load("ui_arrow");
        for (int i = 0; i < GameWorld.itemImageIds.length; i++) {
            GameWorld.itemImageIds[i] = ImageCache.load(GameData.itemImageNames[i]);
        }
        uiImageIds[4] = ImageCache.load(GameData.uiImageNames[4]);
        number1ImageId = ImageCache.load("ui_number1");
        imageCache.finishLoading();
    }

    private void loadWorld() {
        // On return to the menu from play, the menu UI ids are cleared and only ui_font1 is loaded
        // back.
        if (inGame) {
            misc4ImageId = -1;
            number3ImageId = -1;
            panelImageId = -1;
            borderImageId = -1;
            title1ImageId = -1;
            iconImageId = -1;
            optionImageId = -1;
            bg2ImageId = -1;
            footerImageId = -1;
            ImageCache.release(title2ImageId);
            title2ImageId = -1;
            ImageCache.release(frameImageId);
            frameImageId = -1;
            ImageCache.release(font7ImageId);
            font7ImageId = -1;
            uiImageIds = new int[GameData.uiImageNames.length];
            for (int i = 0; i < uiImageIds.length; i++) {
                ImageCache.release(uiImageIds[i]);
                uiImageIds[i] = -1;
            }
            ImageCache.collect();
            font1ImageId = ImageCache.load("ui_font1");
            imageCache.finishLoading();
            return;
        }
        // Capacity depends on bonusMode, so enableBonusMode must run before this to take effect.
        if (GameWorld.bonusMode) {
            GameData.capacity = 65;
        } else {
            GameData.capacity = 50;
        }
        // The title and background images are released and collected before GameWorld is built, so
        // they are not held at the same time as the new world.
        ImageCache.release(titleBgImageId);
        ImageCache.release(backgroundImageId2);
        ImageCache.release(backgroundImageId3);
        ImageCache.release(backgroundImageId4);
        titleBgImageId = -1;
        backgroundImageId2 = -1;
        backgroundImageId3 = -1;
        backgroundImageId4 = -1;
        ImageCache.collect();
        if (world != null) {
            world.dispose();
            world = null;
        }
        world = new GameWorld(this);
        arrowImageId = ImageCache.load("ui_arrow");
        statusImageId = ImageCache.load("ui_status1");
        GameWorld.buffImageId = ImageCache.load("ui_buf");
        GameWorld.xtxImageId = ImageCache.load("ui_xtx");
        // Only the last five item images are loaded for play. The rest keep whatever ids they had.
        for (int i = GameWorld.itemImageIds.length - 5; i < GameWorld.itemImageIds.length; i++) {
            GameWorld.itemImageIds[i] = ImageCache.load(GameData.itemImageNames[i]);
        }
        GameWorld.comboNumberImageId = ImageCache.load("ui_numbercombo");
        ImageCache.load("ui_numbercri");
        GameWorld.misc1ImageId = ImageCache.load("ui_misc1");
        GameWorld.number2ImageId = ImageCache.load("ui_number2");
        GameWorld.number3ImageId = ImageCache.load("ui_number3");
        GameWorld.number4ImageId = ImageCache.load("ui_number4");
        GameWorld.misc2ImageId = ImageCache.load("ui_misc2");
        GameWorld.shadowImageId = ImageCache.load("yingzi");
        world.init();
        if (!loadedFromSave) {
            world.start();
        } else {
            // A restored game skips start() and instead enters world state 1. resumeTime is
            // stamped with the current frame time.
            GameWorld.changeState(1);
            resumeTime = frameTime;
        }
        inGame = true;
        // Cached tile rows are dropped once the world is ready.
        for (int i = 0; i < tileCache.length; i++) {
            if (tileCache[i] != null) {
                tileCache[i] = null;
            }
        }
    }

    private void loadHelpText(byte mode) {
        misc3ImageId = ImageCache.load("ui_misc3");
        imageCache.finishLoading();
        textBox.setSize(180, 160);
        // Mode 1 shows the controls and NPC guide. Any other value shows the publisher notice.
        if (mode == 1) {
            textBox.setText("Trong th\u1eddi lo\u1ea1n th\u1ebf nam n\u1eef t\u01b0\u01a1ng giao m\u1edf ra m\u1ed9t truy\u1ec1n k\u1ef3%n%%n%H\u01b0\u1edbng d\u1eabn thao t\u00e1c\uff1a%n%%c0%\u0110i l\u00ean%c%\uff1a%n%Ph\u00edm 2\u3002%n%%c0%\u0110i xu\u1ed1ng%c%\uff1a%n%Ph\u00edm 8\u3002%n%%c0%Sang tr\u00e1i%c%\uff1a%n%Ph\u00edm 4\u3002%n%%c0%Sang ph\u1ea3i%c%\uff1a%n%Ph\u00edm 6\u3002%n%%c0%cC\u00f4ng k\u00edch%c%\uff1a%n%Ph\u00edm 5\u3002%n%%c0%K\u1ef9 n\u0103ng \u0111\u1eb7c bi\u1ec7t%c%\uff1a%n%Ph\u00edm 7\u3002%n%%c0%V\u00f4 song%c%\uff1a%n%Ph\u00edm 9\u3002%n%%c0%Danh m\u1ee5c%c%\uff1a%n%Ph\u00edm m\u1ec1m tr\u00e1i\u3002%n%%n%Thu\u1ed9c t\u00ednh nh\u00e2n v\u1eadt\uff1a%n%%c0%Sinh m\u1ea1ng%c%\uff1a%n%Khi v\u1ec1 0 nh\u00e2n v\u1eadt s\u1ebd ch\u1ebft\u3002%n%%c0%Kh\u00ed l\u1ef1c%c%\uff1a%n%Kh\u00ed l\u1ef1c kh\u00f4ng \u0111\u1ee7 kh\u00f4ng th\u1ec3 d\u00f9ng k\u1ef9 n\u0103ng\u3002%n%%c0%B\u1ea1o k\u00edch%c%\uff1a%n%T\u0103ng x\u00e1c xu\u1ea5t s\u00e1t th\u01b0\u01a1ng\u3002%n%%c0%Tr\u00e1nh%c%\uff1a%n%Tr\u00e1nh c\u00f4ng k\u00edch c\u1ee7a \u0111\u1ed1i ph\u01b0\u01a1ng\u3002%n%%c0%T\u01b0 ch\u1ea5t%c%\uff1a%n%D\u1ea1t \u0111\u01b0\u1ee3c khi n\u00e2ng c\u1ea5p,c\u00f3 th\u1ec3 d\u00f9ng \u1edf gi\u1edbi tu luy\u1ec7n \u0111\u1ec3 \u0111\u1ea3 th\u00f4ng c\u00e1c huy\u1ec7t m\u1ea1ch t\u0103ng l\u1ef1c chi\u1ebfn\u3002%n%%n%Ch\u1ec9 d\u1eabn NPC\uff1a%n%%c0%C\u00f4ng T\u00f4n Y\u1ebfn Ng\u1ecdc%c%\uff1a%n%C\u00f3 th\u1ec3 d\u00f9ng t\u00ec\u1ec1n \u0111\u1ec3 l\u00e0m t\u0103ng kh\u1ea3 n\u0103ng chi\u1ebfn \u0111\u1ea5u\u3002%n%%c0%Th\u1ee3 r\u00e8n%c%\uff1a%n%C\u00f3 th\u1ec3 c\u00e1i t\u1ea1o v\u00e0 c\u01b0\u1eddng h\u00f3a v\u0169 kh\u00ed\u3002%n%%c0%Ph\u00e1p s\u01b0%c%\uff1a%n%C\u00f3 th\u1ec3 kh\u1ea3m bi\u1ebfn v\u0169 kh\u00ed th\u00e0nh v\u00f4 song%n%%c0%Th\u01b0\u01a1ng nh\u00e2n%c%\uff1a%n%Mua b\u00e1n v\u1eadt ph\u1ea9m\u3002%n%%c0%Binh s\u1ef9%c%\uff1a%n%Nh\u1eadn nhi\u1ec7m v\u1ee5 ph\u1ee5\u3002%n%");
        } else {
            textBox.setText("Ph\u00e1t H\u00e0nh \u0110\u1ed9c Quy\u1ec1n b\u1edfi Acme Studio.Kho Game\u201cHot Nh\u1ea5t\u201c\u0110\u1ed3ng \u00fd Truy C\u1eadp?");
        }
        textBox.textColor = 16777215;
        stepCounter = 0;
    }

    private static void resetFade() {
        // The forge state -10 keeps its current fade level.
        if (frameState != -10) {
            fadeLevel = 0;
        }
        titleBgImageId = -1;
    }

    private void loadMenuBackground() {
        if (frameState != -10) {
            // In state -10 the menu background is neither loaded nor reset.
            menuEnd = ImageCache.counter + 7;
            menuFrame = 0;
            ImageCache.load("caidan_7");
            ImageCache.load("caidan_word2");
            bg2ImageId = ImageCache.load("ui_bg2");
            imageCache.finishLoading();
        }
    }

    private void loadTitleScreen() {
        if (animationData == null) {
            animationData = new AnimationData();
        }
        if (inGame) {
            menuPage = 0;
            menuIndex = 0;
            ImageCache.load("caidan_7");
        } else {
            confirmState = 0;
            if (world != null && world.pendingEvent != null) {
                world.pendingEvent = null;
            }
            ImageCache.releaseAll();
            saveSlot = 1;
            // saveState becomes 2 only when slot 1 has entry 6. Otherwise it keeps its previous
            // value.
            if (saveManager.hasEntry(saveSlot, 6)) {
                saveState = 2;
            }
            selectTitleMode((byte) 1);
            titleBgImageId = ImageCache.load("title_bg");
            titleFontImageId = ImageCache.load("fontfm");
            sideArrowImageIds[0] = ImageCache.load("ui_zjt");
            sideArrowImageIds[1] = ImageCache.load("ui_yjt");
            misc3ImageId = ImageCache.load("ui_misc3");
            RecordReader reader;
            // saveExists is 1 only if record 1 of the "MainActor" store reads back non-null.
            if ((reader = new RecordReader("MainActor")).read(1) != null) {
                saveExists = 1;
            } else {
                saveExists = 0;
            }
        }
        imageCache.finishLoading();
    }

    private static void beginFade() {
        // update() only counts negative levels toward 0, so it leaves this positive level as it
        // is.
        fadeLevel = 20;
    }

    private static void beginFadeBack() {
        if (frameState == -10) {
            return;
        }
        // update() raises a negative level by 1 per frame while out of game and unfrozen, so -8
        // reaches 0 after 8 such frames.
        fadeLevel = -8;
    }

    private static void clearFade() {
        // fadeFinished is set only outside state -10. Inside -10 both fields stay untouched.
        if (frameState != -10) {
            fadeLevel = 0;
            fadeFinished = true;
        }
    }

    private static void enableBonusMode() {
        imageCache.finishLoading();
        // Pending loads are finished before the flag is set.
        GameWorld.bonusMode = true;
    }
}
