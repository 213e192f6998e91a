import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs every screen of the game on a fixed 240x320 layout. paint() picks what to draw
 * from screenId2, and most state is static so other classes can read and set it directly. Anchors
 * are the MIDP Graphics flags: 20 is TOP|LEFT, 24 is TOP|RIGHT, 17 is TOP|HCENTER, 33 is
 * BOTTOM|HCENTER, 40 is BOTTOM|RIGHT and 3 is HCENTER|VCENTER.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean  exitRequested;
    public static boolean  showHelp = false;
    public static byte     menuMode2;
    public static byte     subMode;
    public static long     lastTickTime;
    public static int      screenId2;
    public static int      nextScreen;
    public static GameScreen gameWorld;
    public static RecordStorage dataStore;
    public static int      frameCount;
    public static int      lastSelection = -1;
    public static int      coinIconIndex;
    public static int      focusIndex = -1;

    public static int      panelX;
    public static int      backdropImageId = -1;
    public static int      bgImageIdV = -1;
    public static int      bgImageId = -1;
    public static int      cursorImageId = -1;
    public static int      iconImageId = -1;
    public static int      imgMisc3;
    public static int      bgImage2Id;
    public static int      bannerImageId;
    public static int      arrowImageId;
    public static int      bgImage3Id;
    public static int      font1ImageId;
    public static int      arrowIconIndex;
    public static int      font6ImageId;
    public static int      font7ImageId;
    public static int      buttonImageId;
    public static int      numberImageId;
    public static int      barY;
    public static int      barWidth;
    public static int      barHeight;
    public static int      counterImageId;
    public static int      countdown;

    public static ImageCache imageCache;
    public static long     startTime;
    public static Font     font;
    public static int      lineHeight;
    public static long     lastInputTime;

    public static DialogBox dialog;
    public static Display  display;
    public static int      currentLevel;

    public boolean         paused;
    public byte            cursor2;
    public byte            menuFlag;
    public int             currentIndex;
    public int             loadIndex;
    public int             introFrame;
    public int             cursorX;
    public int             cursorY;
    public byte            attackMode = 0;
    public byte            defenseMode = 0;
    public byte            actionCooldown = 0;
    public byte            colFlash = 0;
    public byte            amount;
    public byte            cancelInput = 0;
    public int             bgAnimId = -1;
    public int             kaijiImageId = -1;
    public int             barRow;
    public int[]           arrowIds;
    public int             backgroundImageId;
    public int[]           mapImageIds;
    public int             pageIndex;
    public int             markerImageId;
    public int             pageMin;
    public int             menuMode;
    public ActiveView      activeView;
    public byte[]          selectionOffsets;
    public byte            dialogMode;
    public byte            optionRow;
    public byte            bootsByte;
    public byte            confirmTimer;
    public byte            directionLock;
    public byte[]          barLevels;
    public int             barIndex;
    public int             itemHighlight;
    public int             itemMarker;

    /**
     * barRow is a vertical strip of GameStrings.menuItems.length rows, and the clip shows exactly
     * one row at y 283. Example: strip height 120 with 4 items gives 30 px rows. Level 2 draws the
     * strip at 283 - 60 = 223, so row 2 lands in the 283..313 window.
     */
    private void drawStatusBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[backdropImageId], 0, 0, 20);
        g.drawImage(ImageCache.images[arrowIds[0]], 71, 288, 24);
        g.drawImage(ImageCache.images[arrowIds[1]], 77 + ImageCache.images[barRow].getWidth(), 288, 20);
        g.setClip(0, 283, 240, ImageCache.images[barRow].getHeight() / GameStrings.menuItems.length);
        int barOffsetY = 283 - ((barLevels[barIndex] * ImageCache.images[barRow].getHeight()) / GameStrings.menuItems.length);
        g.drawImage(ImageCache.images[barRow], 74, barOffsetY, 20);
        gameWorld.drawStarfield(g);
        // In dialog mode 1 the current dialog page and both side buttons are drawn over the bar.
        if (dialogMode == 1) {
            RenderUtil.drawPanel(g, imgMisc3, 0, 120, 240, 70, 2039593);
            dialog.drawPage(g, 10, 126, 17, -1, true);
            drawSideButton(g, 0, 216, 190, (byte) 1);
            drawSideButton(g, 0, 216, 190, (byte) 2);
        }
    }

    private void drawCounter(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[counterImageId], 230 + offsetX, lineHeight * 3 + offsetY, 24);
        // font7 is a strip of 7 rows. The clip starts one row below where the image is drawn, so
        // only its second row shows.
        g.setClip(120 + offsetX, ((lineHeight * 2) + (ImageCache.images[font7ImageId].getHeight() / 7)) + 5 + offsetY, ImageCache.images[counterImageId].getWidth() / 2, ImageCache.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageCache.images[font7ImageId], 130 + offsetX, (lineHeight * 2) + 5 + offsetY, 20);
        String coinText = String.valueOf(GameState.coins);
        int digitCount = coinText.length();
        // digit strip is loaded on first use
        if (itemHighlight == -1) {
            itemHighlight = ImageCache.acquire("ui_number3");
            imageCache.loadPending();
        }
        // Each digit glyph is a tenth of the strip width. The digit count is the decimal length,
        // e.g. 1250 coins draws 4 digits.
        RenderUtil.drawNumber(g, itemHighlight, GameState.coins, 230 + offsetX, (lineHeight * 3) + 8 + offsetY, ImageCache.images[itemHighlight].getWidth() / 10, 1, digitCount, 24);
        g.setClip(0, 0, 240, 320);
    }

    private static void drawPausedScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("T\u1ea1m d\u1eebng", 120, 140, 17);
        g.drawString("\u1ea4n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 ti\u1ebfp t\u1ee5c ", 120, 180, 17);
    }

    private static void drawSoundPrompt(Graphics g) {
        g.setFont(font);
        // While the fade is running only the fading overlay is drawn, without the prompt.
        if (countdown > 0) {
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, countdown);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("C\u00f3 mu\u1ed1n b\u1eadt ti\u1ebfng", 120, 152, 33);
        drawSideButton(g, 0, 216, 320, (byte) 1);
        drawSideButton(g, 0, 216, 320, (byte) 2);
    }

    private void drawStatsPanel(Graphics g) {
        drawBase(g);
        int digitCount;
        int expDigits;
        int barLength;
        g.drawImage(ImageCache.images[counterImageId], 10, 320 - (lineHeight * 9), 20);
        g.drawImage(ImageCache.images[counterImageId], 230, 320 - (lineHeight * 14), 24);
        g.setClip(30, (320 - (lineHeight * 9)) + 1, ImageCache.images[font6ImageId].getWidth(), ImageCache.images[font6ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[font6ImageId], 30, (320 - (lineHeight * 9)) + 1, 20);
        g.setClip(230 - ImageCache.images[counterImageId].getWidth(), (320 - (lineHeight * 14)) + 2, ImageCache.images[counterImageId].getWidth(), ImageCache.images[font1ImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[font1ImageId], 230 - ImageCache.images[counterImageId].getWidth(), (320 - (lineHeight * 14)) + 2, 20);
        // Only one or two digits are reserved, so levels above 99 show just their last two.
        if (GameState.upgradeLevels[0] >= 10) {
            digitCount = 2;
        } else {
            digitCount = 1;
        }
        RenderUtil.drawNumber(g, numberImageId, GameState.upgradeLevels[0], 205, (320 - (lineHeight * 14)) + 4, ImageCache.images[numberImageId].getWidth() / 10, 1, digitCount, 0);
        paintItemBox(g, 0, 6, 165);
        RenderUtil.drawTiledBorder(g, bgImage3Id, 230 - ImageCache.images[counterImageId].getWidth(), 320 - (lineHeight * 16), ImageCache.images[counterImageId].getWidth(), 25);
        g.setColor(16768094);
        // A slot state of -1 shows a fixed label instead of a weapon name.
        if (GameState.slotStates[GameState.weaponC] == -1) {
            g.drawString("Kh\u00f4ng", 230 - ((ImageCache.images[counterImageId].getWidth() - font.stringWidth("Kh\u00f4ng")) / 2), lineHeight * 2, 24);
        } else {
            g.drawString(GameStrings.weaponNames[GameState.weaponC], 230 - ((ImageCache.images[counterImageId].getWidth() - font.stringWidth(GameStrings.weaponNames[GameState.weaponC])) / 2), lineHeight * 2, 24);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(3361279);
        // The bar is 69 px at full, scaled as 69 * current / next. Example: 30 of 120 gives 17 px.
        // nextExp[0] must not be zero.
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() / 3) + 14, (69 * GameState.currentExp[0]) / GameState.nextExp[0], 5);
        g.drawImage(ImageCache.images[barHeight], 125, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() / 3), 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() / 3), 48, ImageCache.images[arrowIconIndex].getHeight() / 3);
        g.drawImage(ImageCache.images[arrowIconIndex], 115 - (ImageCache.images[arrowIconIndex].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight(), 20);
        // The digit count tops out at 3, so values of 1000 and above are cut short.
        if (GameState.currentExp[0] < 10) {
            expDigits = 1;
        } else if (GameState.currentExp[0] < 100) {
            expDigits = 2;
        } else {
            expDigits = 3;
        }
        RenderUtil.drawNumber(g, numberImageId, GameState.currentExp[0], 225, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() / 3), ImageCache.images[numberImageId].getWidth() / 10, 1, expDigits, 24);
        g.setClip(0, 0, 240, 320);
        g.setColor(15925504);
        // Same 69 px scale for HP. maxHp[0] must not be zero.
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight() + 10 + 14, (69 * gameWorld.world.entities[gameWorld.world.activeEntity].currentHp) / GameState.maxHp[0], 5);
        g.drawImage(ImageCache.images[barHeight], 125, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight() + 10, 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight() + 10, 48, ImageCache.images[arrowIconIndex].getHeight() / 3);
        g.drawImage(ImageCache.images[arrowIconIndex], 115 - (ImageCache.images[arrowIconIndex].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight() + 10, 20);
        int hpDigits = String.valueOf(gameWorld.world.entities[gameWorld.world.activeEntity].currentHp).length();
        RenderUtil.drawNumber(g, numberImageId, gameWorld.world.entities[gameWorld.world.activeEntity].currentHp, 225, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - ImageCache.images[arrowIconIndex].getHeight() + 10, ImageCache.images[numberImageId].getWidth() / 10, 1, hpDigits, 24);
        g.setClip(0, 0, 240, 320);
        g.setColor(9436673);
        g.fillRect(150, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() * 5 / 3) + 15 + 14, MathUtil.scaleValue(GameState.health[0], 69, GameState.getUpgradeCost()), 5);
        g.drawImage(ImageCache.images[barHeight], 125, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() * 5 / 3) + 15, 20);
        g.setClip(115, 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() * 5 / 3) + 15, 48, ImageCache.images[arrowIconIndex].getHeight() / 3);
        g.drawImage(ImageCache.images[arrowIconIndex], 115 - (ImageCache.images[arrowIconIndex].getWidth() / 2), 320 - (lineHeight * 4) - ImageCache.images[lastSelection].getHeight() - (ImageCache.images[arrowIconIndex].getHeight() * 2) + 15, 20);
        int x = 0;
        // The three stat bars fill the lastSelection frame, each one a third of its height, and
        // the frame is drawn over them afterwards.
        g.setClip(120 - (ImageCache.images[lastSelection].getWidth() >> 1), 320 - (lineHeight * 6) - 20, ImageCache.images[lastSelection].getWidth(), ImageCache.images[lastSelection].getHeight());
        while (true) {
            if (x >= 3) {
                break;
            }
            if (x == 0) {
                g.setColor(15925504);
                // delayMax is scaled against 999 while the other two use 100. Example: with a 90
                // px frame, delayMax 333 gives a 30 px bar.
                barLength = (ImageCache.images[lastSelection].getWidth() * GameState.delayMax[0]) / 999;
            } else if (x == 1) {
                g.setColor(13435384);
                barLength = (ImageCache.images[lastSelection].getWidth() * GameState.delayMin[0]) / 100;
            } else {
                g.setColor(3361279);
                barLength = (ImageCache.images[lastSelection].getWidth() * GameState.durations[0]) / 100;
            }
            g.fillRect(120 - (ImageCache.images[lastSelection].getWidth() >> 1), (300 - (lineHeight * 6)) + ((x * ImageCache.images[lastSelection].getHeight()) / 3), barLength, ImageCache.images[lastSelection].getHeight() / 3);
            x++;
        }
        g.drawImage(ImageCache.images[lastSelection], 120, 320 - (lineHeight * 6) - 20, 17);
        int rowHeight = ImageCache.images[lastSelection].getHeight() / 3;
        char[] c = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        int i = 0;
        while (true) {
            // After the third row the full clip is restored before the footer is drawn.
            if (i >= 3) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(ImageCache.images[bgImage2Id], 120, 315, 33);
                g.setColor(16768094);
                g.drawString("Nh\u1ea5n x\u00e1c nh\u1eadn \u0111\u1ec3 v\u00e0o danh hi\u1ec7u", 120, 320 - lineHeight, 33);
                return;
            }
            // arrowIconIndex is a strip of three rows. Shifting the image up by i thirds puts row
            // i inside this row's clip.
            g.setClip(50, 315 - (lineHeight * 3) - 72 + (i * rowHeight), 48, ImageCache.images[arrowIconIndex].getHeight() / 3);
            int baseY = 320 - (lineHeight * 3);
            int rowY = (baseY - 72) + (i * rowHeight) - 5;
            int height = ImageCache.images[arrowIconIndex].getHeight();
            int hh = height / 3 * i;
            g.drawImage(ImageCache.images[arrowIconIndex], 50, rowY - hh, 20);
            if (i == 0) {
                barLength = GameState.delayMax[0];
            } else if (i == 1) {
                barLength = GameState.delayMin[0];
            } else {
                barLength = GameState.durations[0];
            }
            RenderUtil.drawDigitString(g, ImageCache.images[numberImageId], 130, (318 - (lineHeight * 3)) - 72 + (i * rowHeight), 0, 1, c, new StringBuffer(String.valueOf(barLength)).toString());
            i++;
        }
    }

    private void drawIntro(Graphics g) {
        // Nothing is drawn while a fade is in progress.
        if (gameWorld.fadeTimer == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            boolean pageDone = dialog.drawPage(g, 20, 60, 20, introFrame, false);
            // The bottom-right label shows once the last page is reached or the current page has
            // finished. The text depends on whether more pages remain.
            if (introFrame >= dialog.pageCount() - 1 || pageDone) {
                g.setClip(0, 0, 240, 320);
                String label = "B\u1eaft \u0111\u1ea7u ch\u01a1i";
                if (introFrame < dialog.pageCount() - 1) {
                    label = "games.example";
                }
                g.drawString(label, 235, 315, 40);
            }
        }
    }

    private static void drawSoundConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("C\u00f3 mu\u1ed1n b\u1eadt ti\u1ebfng", 120, 160, 17);
        drawSideButton(g, 0, 216, 296, (byte) 1);
        drawSideButton(g, 0, 216, 296, (byte) 2);
    }

    private void drawMap(Graphics g) {
        // Map mode 0 draws nothing at all.
        if (menuMode == 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(3323354);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
        for (int cell = 0; cell < GameState.grid.length; cell++) {
            // A cell whose second grid value is -1 gets a marker. Columns 1 and 2 of positions are
            // its centre x and y.
            if (GameState.grid[cell][1] == -1) {
                g.drawImage(ImageCache.images[markerImageId], GameConfig.positions[cell][1], GameConfig.positions[cell][2], 3);
            }
        }
        if (currentLevel != 0) {
            g.drawImage(ImageCache.images[pageMin], GameConfig.positions[currentLevel][1], GameConfig.positions[currentLevel][2], 3);
        }
        g.drawImage(ImageCache.images[mapImageIds[GameConfig.positions[currentLevel][7]]], GameConfig.positions[currentLevel][8], GameConfig.positions[currentLevel][9], 0);
        int listTop = 30;
        // When the level's second grid value is 1 the list starts 15 px lower.
        if (GameState.grid[currentLevel][1] == 1) {
            listTop = 30 + 15;
        }
        if (currentLevel != 0 && menuMode == 2) {
            RenderUtil.drawPanel(g, imgMisc3, 80, 80, 80, 120, 2039593);
            g.drawImage(ImageCache.images[arrowIds[0]], 101, (80 + listTop) + (GameState.grid[currentLevel][0] * 20), 24);
            int arrowX = (105 + (ImageCache.images[pageIndex].getWidth() / 3)) + 3;
            int arrowY = (80 + listTop) + (GameState.grid[currentLevel][0] * 20);
            g.drawImage(ImageCache.images[arrowIds[1]], arrowX, arrowY, 20);
            // The bound is inclusive, so a value of n draws n + 1 entries. pageIndex is a strip of
            // three frames and the clip shows frame i, so at most three entries fit.
            for (int i = 0; i <= GameState.grid[currentLevel][1]; i++) {
                int i2 = 105;
                g.setClip(i2, 80 + listTop + (i * 20), ImageCache.images[pageIndex].getWidth() / 3, ImageCache.images[pageIndex].getHeight());
                g.drawImage(ImageCache.images[pageIndex], i2 - ((i * ImageCache.images[pageIndex].getWidth()) / 3), 80 + listTop + (i * 20), 0);
            }
        }
        RenderUtil.drawPanel(g, imgMisc3, 0, 270, 240, 50, 2039593);
        g.setColor(16768094);
        String caption = "V\u1ec1 th\u00e0nh ch\u00ednh: V\u0169 Ch\u00e2u Th\u00e0nh";
        if (currentLevel != 0) {
            // mapNames is indexed from level 1 because level 0 has its own fixed caption. The
            // number is levelOffsets plus 8 per grid step, e.g. an offset of 10 at step 2 shows
            // 26.
            caption = new StringBuffer(String.valueOf(GameStrings.mapNames[currentLevel - 1])).append("-").append("Ki\u1ebfn ngh\u1ecb c\u1ea5p").append(GameStrings.levelOffsets[currentLevel] + (GameState.grid[currentLevel][0] * 8)).toString();
        }
        g.drawString(caption, 120, 320 - (lineHeight * 2), 17);
        drawSideButton(g, 0, 216, 318, (byte) 1);
    }

    private void startPrimaryAction() {
        startAction((byte) 1);
    }

    /**
     * Once directionLock is 1, the game is saved and the screen moves on when itemMarker exceeds
     * 5.
     */
    private void updateSplashTimer() {
        if (directionLock == 1) {
            itemMarker++;
            if (itemMarker > 5) {
                GameState.saveGame();
                directionLock = 0;
                nextScreen = -7;
            }
        }
    }

    private static void updateSession() {
        gameWorld.update();
    }

    // Loads the next logo image every 30 frames; a missing image ends the logo sequence.
    private static void loadLogoFrame() {
        // One logo every 30 frames: countdown 0 loads Logo1, 30 loads Logo2, and so on. The
        // previous logo is released and unused images flushed first, so only one logo is held at a
        // time.
        if (countdown % 30 == 0) {
            if (backdropImageId > -1) {
                ImageCache.release(backdropImageId);
                ImageCache.flushUnused();
                backdropImageId = -1;
            }
            backdropImageId = ImageCache.acquire(new StringBuffer("Logo").append((countdown / 30) + 1).toString());
            imageCache.loadImage(backdropImageId);
            if (ImageCache.images[backdropImageId] == null) {
                GameScreen.battleMode = 200;
                nextScreen = -3;
            }
        }
        countdown++;
    }

    private void loadNextItem() {
        System.out.println(new StringBuffer("loadListLen:").append(ImageCache.pendingCount).toString());
        // Loads one pending item per call so the loading screen can repaint between items. The
        // index runs up to pendingCount inclusive before moving to screen -5.
        if (loadIndex <= ImageCache.pendingCount) {
            imageCache.loadPendingAt(loadIndex);
            loadIndex++;
            return;
        }
        nextScreen = -5;
    }

    private void updateSelectionAnimation() {
        startAction((byte) 1);
        if (!exitRequested) {
            // Each offset moves one step per frame, toward 2 for the entry at cursor2 (index plus
            // menuFlag) and toward -2 for the others. It stays within -2..2.
            for (int i = 0; i < selectionOffsets.length; i++) {
                if (menuFlag + i == cursor2) {
                    if (selectionOffsets[i] < 2) {
                        selectionOffsets[i] = (byte) (selectionOffsets[i] + 1);
                    }
                } else if (selectionOffsets[i] > -2) {
                    selectionOffsets[i] = (byte) (selectionOffsets[i] - 1);
                }
            }
            // Particles are spawned every 15 frames.
            if (frameCount % 15 == 0) {
                spawnParticles(-1, 2, RenderUtil.randomBelow(240) - 50, -50, 15, 10, 100, true);
            }
        }
    }

    private void drawSecondaryButtons() {
        startAction((byte) 2);
    }

    /**
     * Release and thread pause happen only on the frame the countdown goes from 1 to 0. A
     * countdown already at 0 does nothing.
     */
    private void updateCountdown() {
        if (countdown > 0) {
            countdown--;
            if (countdown == 0) {
                releaseEngine();
                pauseThread();
            }
        }
    }

    private static void decrementCountdown() {
        if (countdown > 0) {
            countdown--;
        }
    }

    private static void advanceTurnCounter() {
        gameWorld.slotCount++;
        // The count is capped at 2.
        if (gameWorld.slotCount >= 2) {
            gameWorld.slotCount = 2;
        }
    }

    /**
     * A confirmTimer of -1 means idle. Any other value counts up, and the reset below runs on the
     * frame it reaches 5.
     */
    private void updateConfirmTimer() {
        if (confirmTimer > -1) {
            confirmTimer = (byte) (confirmTimer + 1);
            if (confirmTimer == 5) {
                GameScreen.flashActive = false;
                if (GameScreen.paused) {
                    nextScreen = -7;
                    // The paused path does a full reset: it sets the battle mode from the chosen
                    // row and reallocates the per-run arrays at their configured sizes.
                    GameScreen.battleMode = (short) (optionRow + 100);
                    GameScreen.pendingAction = -2;
                    GameScreen.attackRange = -30;
                    GameScreen.hitFlag = 0;
                    GameScreen.comboCount = 0;
                    GameScreen.comboTimer = 0;
                    GameScreen.coins = 0;
                    GameScreen.attackCount = 0;
                    GameState.currentExp[0] = 0;
                    for (int i = 0; i < GameScreen.inventorySlots.length; i++) {
                        GameScreen.inventorySlots[i] = 0;
                    }
                    GameScreen.buffer = new byte[GameScreen.difficulty];
                    GameScreen.eliteTypes = new byte[GameScreen.mode];
                    GameScreen.bossTypes = new byte[GameScreen.bossTypeCount];
                    GameScreen.difficulty2 = 0;
                } else {
                    nextScreen = -7;
                    GameScreen.pendingAction = -1;
                    GameScreen.hitFlag = 0;
                    GameScreen.comboCount = 0;
                    GameScreen.comboTimer = 0;
                    GameScreen.coins = 0;
                    GameScreen.attackCount = 0;
                    GameState.currentExp[0] = 0;
                    for (int i2 = 0; i2 < GameScreen.inventorySlots.length; i2++) {
                        GameScreen.inventorySlots[i2] = 0;
                    }
                    // Packs two choices into one value, four rows per bootsByte step. Example:
                    // bootsByte 2 with row 1 gives 9.
                    GameScreen.difficulty2 = (byte) ((bootsByte * 4) + optionRow);
                }
            }
        }
    }

    /**
     * MIDP calls this when the canvas is hidden. It always switches to the paused screen (-10).
     */
    public final void hideNotify() {
        paused = true;
        if (showHelp) {
            startAction((byte) 2);
        }
        if (exitRequested) {
            GameScreen.attackQueued = false;
            // Moves startTime forward by the gap between the last tick and the last input.
            startTime += lastTickTime - lastInputTime;
            if (gameWorld.gameState == 41) {
                for (int i = 0; i < GameScreen.moveDir.length; i++) {
                    GameScreen.moveDir[i] = -1;
                }
            }
        }
        // Keeps the screen to return to. The guard stops a second hide from overwriting it with
        // the paused screen itself.
        if (screenId2 != -10) {
            currentIndex = screenId2;
        }
        nextScreen = -10;
    }

    /**
     * Key handling, the clock, input and the frame update all run here before drawing, so the game
     * only advances when a repaint happens.
     */
    public final void paint(Graphics g) {
        handleQueuedKey();
        tickClock();
        updateInput();
        updateFrame();
        g.setFont(font);
        switch (screenId2) {
            case -13:
                drawMap(g);
                break;
            case -10:
                drawPausedScreen(g);
                break;
            case -8:
                drawLoadingScreen(g);
                break;
            // These screens draw the game scene first and then lay their own overlay on top,
            // chosen by screenId2.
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
                if (screenId2 == 18) {
                    paintConfirm(g);
                }
                if (screenId2 == 19) {
                    drawPurchaseScreen(g);
                }
                if (screenId2 == 20) {
                    paintMain(g);
                }
                if (screenId2 == 16) {
                    drawMenuList(g);
                }
                if (screenId2 == 17) {
                    drawStatPreview(g);
                }
                if (screenId2 == 22) {
                    paintOptionList(g);
                }
                if (screenId2 == 23) {
                    paintScreen(g);
                }
                if (screenId2 == 24) {
                    paintQuantityDialog(g);
                }
                if (screenId2 == 25) {
                    paintStatsScreen(g);
                }
                if (screenId2 == 26) {
                    paintMenu(g);
                    break;
                }
                break;
            case -6:
                paintSettingsOrDefault(g);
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
                paintBackdrop(g);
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
                drawStatBars(g);
                break;
            case 9:
                drawPanel(g);
                break;
            case 10:
                paintStats(g);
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
        // Drawn after the per-screen switch so it sits above every screen.
        if (!(gameWorld == null || gameWorld.canvas == null)) {
            gameWorld.canvas.render(g);
        }
        Notifier.drawNotice(g, imgMisc3, 16768094);
        // Fades are drawn last so they cover everything, including the notice.
        if (!exitRequested) {
            if (gameWorld.fadeTimer != 0) {
                RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, gameWorld.dialogArg, gameWorld.fadeTimer);
            }
            if (countdown != 0) {
                RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, countdown);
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

    private void drawLeaveConfirm(Graphics g) {
        paintGame(g);
        RenderUtil.drawPanel(g, imgMisc3, 0, 110, 240, 60, 2039593);
        g.setColor(16768094);
        g.drawString("C\u00f3 mu\u1ed1n r\u1eddi kh\u1ecfi ch\u1ed7 n\u00e0y?", 120, 120, 17);
        drawSideButton(g, 0, 216, 180, (byte) 1);
        drawSideButton(g, 0, 216, 180, (byte) 2);
    }

    /**
     * directionLock 0 shows the dialog frame and 1 shows the first save status label. Other values
     * draw only the panel.
     */
    private void drawHelpScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        RenderUtil.drawPanel(g, imgMisc3, 10, 30, 220, 250, 2039593);
        if (directionLock == 0) {
            dialog.drawFrame(g, 20, 60);
        } else if (directionLock == 1) {
            g.setColor(16777215);
            g.drawString(GameStrings.saveStatusLabels[0], 120, 160, 17);
        }
    }
}
