import javax.microedition.lcdui.Graphics;

/**
 * Holds the per-screen state and the paint, key and tick handlers for the prompt, the list, the
 * ending, the results, the region selector and the choice screens. Most counters are static and
 * shared across screens.
 */
public final class GameScreen {

    public FloatTextPanel canvas;
    public int scrollX;
    public GameCanvas game;
    public World world;
    public static byte lastState = -1;
    public static short lastIndex;
    public static short effectTimer;
    public static short comboDamage;
    public static byte[] inventorySlots;
    public static int lastAction;
    public static byte shopMode;
    public static short stageTimer;
    public static Sprite2 linkedSprite;
    public static int[] heroStats;
    public static byte selectedRegion;
    public static byte[] regionLevels;
    public static byte[] unitTarget;
    public static int effectTimer2;
    public static boolean paused;
    public static boolean allIdle;
    public static byte[] activeTimers;
    public static byte difficulty;
    public static byte[] buffer;
    public static byte frameCounter;
    public static short comboTimer;
    public static short coins;
    public static int frameCounter2;
    public static int stageIndex;
    public int idleTimer;
    public int prevState;
    public static short currentLevel;
    public static short eventId;
    public static int eventArg;
    public static byte[] keyBuffer;
    private int dragX;
    private int dialogueId;
    private int cacheCount;
    public int[] dialogOptions;
    public int hasChoice;
    public int hoveredOption;
    public short scriptTarget;
    public int animTick;
    public int animPhase;
    public byte actionType;
    private String pendingText;
    private int[] effectIds;
    private String[] effectNames;

    private void initBanner() {
        game.introFrame = 0;
        GameCanvas.dialog.setSize(192, 116);
        GameCanvas.dialog.setFont(GameCanvas.font);
        GameCanvas.dialog.setText(pendingText);
        GameCanvas.dialog.color = 0xffffff;
        // Text longer than one line starts one clip height (116) down, so it scrolls in from the
        // bottom edge. Single-line text stays at scroll offset 0.
        if(GameCanvas.dialog.lineCount() > 1)
            game.introFrame = -116;
    }

    private void paintPrompt(Graphics g) {
        renderWorld(g);
        g.setClip(0, 0, 240, 320);
        // The border grows 30 px when the choice row is shown, so the row at y of about 237 fits
        // inside it.
        RenderUtil.drawTiledBorder(g, GameCanvas.bannerImageId, 0, 86, 240, 136 + (hudMode > 0 ? 30 : 0));
        if(hudMode > 0)
        {
            g.setClip(0, 0, 240, 320);
            int baseY = 237 - GameCanvas.lineHeight / 2;
            int charWidth = GameCanvas.defaultFont.charWidth('\u662F');
            int lineH = GameCanvas.lineHeight;
            g.setColor(0xffffff);
            // The highlight sits behind the chosen label. hudMode 1 gives x = 65, just left of the
            // label at 70. hudMode 2 gives x = 165, left of the label at 170.
            g.fillRect((120 + (hudMode == 1 ? -50 : 50)) - 5, baseY - 1, charWidth + 10, lineH + 2);
            g.setColor(0);
            g.drawString("C\u00F3", 70, baseY, 20);
            g.drawString("Kh\u00F4ng", 170, baseY, 20);
        }
        g.setClip(24, 96, 192, 116);
        if(GameCanvas.dialog.lineCount() > 1)
        {
            // Scrolls 2 px per frame. Drawing at 96 - introFrame with introFrame = -116 puts the
            // text top at 212, the bottom of the 96..212 clip. Past textHeight + 10 it restarts
            // from below.
            game.introFrame += 2;
            if(game.introFrame > GameCanvas.dialog.textHeight() + 10)
                game.introFrame = -116;
            GameCanvas.dialog.paint(g, 24, 96 - game.introFrame);
        } else
        {
            GameCanvas.dialog.paint(g, 24, 96);
        }
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)1);
    }

    private void handlePromptKey(int key) {
        switch(key) {
        case 4: // '\004'
        case 6: // '\006'
            // Left or right only toggle between 1 and 2. hudMode 0 means no choice row, and it is
            // left unchanged.
            if(hudMode == 1)
                hudMode = 2;
            else
            if(hudMode == 2)
                hudMode = 1;
            break;

        case 5: // '\005'
        case 10: // '\n'
            if(prevState == 46)
                idleTimer = 46;
            else
                idleTimer = 41;
            // lastState only moves on from 0. With hudMode 0 the else branch picks 23.
            if(lastState == 0) {
                if(hudMode == 1)
                    lastState = 1;
                else
                    lastState = 23;
            }
            break;
        }
    }

    private void loadItemList() {
        hasChoice = 0;
        animPhase = 16;
        effectNames = new String[1];
        effectIds = new int[1];
        effectIds[0] = 0x40;
        // The cursor is sized for 1 + dialogOptions[0] rows. dialogOptions[0] is the option count,
        // and entries 1 to dialogOptions[0]-1 are quest ids.
        GameCanvas.cursor.init(effectIds[0], (1 + dialogOptions[0]) * GameCanvas.fontBaseline, GameCanvas.font, effectIds[0], GameCanvas.fontBaseline, 0, effectIds);
        // A sprite of typeId 181 gets no leading talk row, so row r maps to dialogOptions[1 + r].
        if(world.sprites[hoveredOption].typeId == 181) {
            actionType = 1;
            animTick = dialogOptions[1 + hasChoice];
        } else {
            actionType = 0;
            animTick = -1;
            effectNames[0] = "N\u00f3i chuy\u1ec7n";
            GameCanvas.cursor.addItem(0, effectNames);
        }
        for(int idx = 1; idx < dialogOptions[0]; idx++) {
            // questNames is indexed by id - 1, while QuestTable.quests is indexed by the id
            // itself.
            effectNames[0] = GameStrings.questNames[dialogOptions[idx] - 1];
            // The completed suffix is shown for status 3, or for status 2 once isFinished reports
            // true.
            if(QuestTable.quests[dialogOptions[idx]].status == 2 && QuestTable.isFinished(dialogOptions[idx]) || QuestTable.quests[dialogOptions[idx]].status == 3)
                effectNames[0] += "(Ho\u00e0n th\u00e0nh)";
            GameCanvas.cursor.addItem(0, effectNames);
        }

    }

    private void refreshView() {
        updateBullets();
    }

    private void paintList(Graphics g) {
        renderWorld(g);
        g.setClip(0, 0, 240, 320);
        g.setFont(GameCanvas.font);
        g.setColor(0xffffff);
        // The highlight row is at y = 48 + baseline * (1 + hasChoice), inset 2 px on each side.
        // Row 0 therefore lies one baseline below 48, matching the items drawn at j + 1.
        g.fillRect(animPhase + 2, (48 + GameCanvas.fontBaseline * (1 + hasChoice)) + 2, GameCanvas.cursor.width - 4, GameCanvas.fontBaseline - 4);
        g.setColor(0);
        for(int j = 0; j < GameCanvas.cursor.count; j++)
            ScrollList.drawItem(g, GameCanvas.cursor.items[j].texts[0], animPhase + 4, 48 + GameCanvas.fontBaseline * (j + 1), effectIds[0], GameCanvas.fontBaseline, 17, j == hasChoice);

        if(GameCanvas.countdown != 0)
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, GameCanvas.countdown);
    }

    private void handleListKey(int key) {
        // Keys are ignored while a fade is running.
        if(GameCanvas.countdown != 0)
            return;
        switch(key) {
        case 2: // '\002'
            // Adding n - 1 instead of subtracting 1 keeps the modulo non-negative. For example,
            // with n = 4, row 0 wraps to 3.
            hasChoice = (hasChoice + (dialogOptions[0] - 1)) % dialogOptions[0];
            // With actionType 0, row 0 is the talk entry (-1) and row r is dialogOptions[r]. With
            // actionType 1, the last row is -1 and the others are dialogOptions[1 + r].
            if(actionType == 0) {
                if(hasChoice > 0)
                    animTick = dialogOptions[hasChoice];
                else
                    animTick = -1;
            } else
            if(actionType == 1)
                if(hasChoice == dialogOptions[0] - 1)
                    animTick = -1;
                else
                    animTick = dialogOptions[1 + hasChoice];
            break;

        case 8: // '\b'
            // Wraps from the last row back to 0. For example, with n = 4, row 3 goes to 0.
            hasChoice = (hasChoice + 1) % dialogOptions[0];
            if(actionType == 0) {
                if(hasChoice > 0)
                    animTick = dialogOptions[hasChoice];
                else
                    animTick = -1;
            } else
            if(actionType == 1)
                if(hasChoice == dialogOptions[0] - 1)
                    animTick = -1;
                else
                    animTick = dialogOptions[1 + hasChoice];
            break;

        case 5: // '\005'
        case 10: // '\n'
            // The talk row looks up the script entry and switches to state 45 instead of closing
            // the list.
            if(actionType == 0 && hasChoice == 0)
            {
                dragX = JActorPhysicsHelper.findEntry(currentLevel, scriptTarget);
                cacheCount = -1;
                idleTimer = 45;
                return;
            }
            if(actionType != 1 || hasChoice != dialogOptions[0] - 1)
            {
                // Only ids below 25 are used to index QuestTable.quests here.
                if(animTick >= 25)
                    return;
                if(QuestTable.quests[animTick].status != 1)
                    QuestTable.quests[animTick].getClass();
                return;
            }
        // Reached by fall-through when confirming the last row of an actionType 1 list, so that
        // row closes the list like key 11.
        case 11: // '\013'
            idleTimer = 41;
            break;
        }
    }

    private static void startLoading() {
        // Starts a 28-frame fade that updateTransition counts down.
        GameCanvas.countdown = 28;
        // Only one player may be open. The old one is closed and dropped, and memory is collected,
        // before a new one is allocated.
        if(GameCanvas.dialogRenderer != null) {
            GameCanvas.dialogRenderer.close();
            GameCanvas.dialogRenderer = null;
        }
        System.gc();
        GameCanvas.dialogRenderer = new MidiPlayer();
        // menuMode2 changes only when open succeeds.
        if(GameCanvas.dialogRenderer.open(1, 7))
            GameCanvas.menuMode2 = 2;
    }

    private void updateTransition() {
        // A negative countdown, such as -7 set by the choice screen, is never decremented here.
        if(GameCanvas.countdown > 0) {
            GameCanvas.countdown--;
            // Fires at 1 rather than 0, so the switch happens exactly once on the last fading
            // frame.
            if(GameCanvas.countdown == 1)
                if(allIdle) {
                    idleTimer = 53;
                } else
                {
                    // The game is saved only in special mode, and before images are flushed.
                    if(GameConfig.specialMode)
                        GameState.saveGame();
                    idleTimer = 44;
                    ImageCache.flushUnused();
                }
        }
    }

    private static void paintFade(Graphics g) {
        if(GameCanvas.countdown != 0)
            RenderUtil.fillAlphaRect(g, 0, 0, 240, 320, 0, GameCanvas.countdown);
    }

    private static void initHelpText() {
        GameCanvas.dialog.setSize(200, 160);
        GameCanvas.dialog.color = 0xffffff;
        GameCanvas.dialog.setText(GameStrings.longTexts[300]);
    }

    private void bumpCounter() {
        slotCount++;
        // Clamps the counter at 2.
        if(slotCount >= 2)
            slotCount = 2;
    }

    private void paintEnding2(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        boolean a = GameCanvas.dialog.paintPage(g, 20, 60, 20, game.introFrame, false);
        // The bottom label appears once the last line is reached, or when paintPage returns true.
        if(game.introFrame >= GameCanvas.dialog.lineCount() - 1 || a)
        {
            g.setClip(0, 0, 240, 320);
            String s = "Quay l\u1ea1i";
            if(game.introFrame < GameCanvas.dialog.lineCount() - 1)
                s = "games.example";
            g.drawString(s, 235, 315, 40);
        }
    }

    public final void handleEndingKey(int key) {
        switch(key) {
        case 11: // '\013'
            // Key 11 pages forward one line at a time. On the last line it resets the page and
            // leaves, either to screen -7 or, on exit, to state 44.
            if(game.introFrame >= GameCanvas.dialog.lineCount() - 1)
            {
                game.introFrame = 0;
                if(!GameCanvas.exitRequested)
                {
                    GameCanvas.nextScreen = -7;
                    eventId = 1;
                    eventArg = -1;
                    return;
                }
                GameState.resumeMode = 1;
                idleTimer = 44;
                return;
            }
            game.introFrame++;
            break;
        }
    }

    private static void paintStats(Graphics g) {
        GameCanvas.drawTiledBand(g, 0, 320);
        g.setColor(0xffffff);
        g.drawString(GameStrings.statLabels[1], 54, 80, 20);
        // frameCounter is shown one higher than stored.
        g.drawString((new StringBuffer()).append(frameCounter + 1).toString(), 184, 80, 24);
        g.drawString(GameStrings.statLabels[2], 54, 106, 20);
        g.drawString((new StringBuffer()).append(comboTimer).toString(), 184, 106, 24);
        g.drawString(GameStrings.statLabels[3], 54, 132, 20);
        g.drawString((new StringBuffer()).append(coins).toString(), 184, 132, 24);
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)1);
    }

    private void handleResultKey(int key) {
        switch(key) {
        case 5: // '\005'
        case 10: // '\n'
            idleTimer = 44;
            // Each slot is released and then set to -1, so a second pass releases nothing twice.
            for(int j = 0; j < equipSlots.length; j++) {
                ImageCache.release(equipSlots[j]);
                equipSlots[j] = -1;
            }
            ImageCache.flushUnused();
            break;

        case 2: // '\002'
        case 8: // '\b'
        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        default:
            break;
        }
    }

    private void loadResultData() {
        pageStart = 0;
        GameCanvas.pageCounter = 0;
        elapsedTime = (int)(System.currentTimeMillis() - lastTime);
        for(int idx = 0; idx < GameStrings.resultLabels.length; idx++) {
            if(idx == 0) {
                // Stat 0 counts down from 100 with a floor of 0, while stats 1 and 2 are capped at
                // 100. For example, 30 gives 70, so pageCounter tops out at 300.
                int score = 100 - battleStats[0] >= 0 ? 100 - battleStats[0] : 0;
                GameCanvas.pageCounter += score;
            } else
            if(idx == 1) {
                int score = battleStats[1] <= 100 ? battleStats[1] : 100;
                GameCanvas.pageCounter += score;
            }
            if(idx == 2) {
                int score = battleStats[2] <= 100 ? battleStats[2] : 100;
                // totalPoints gets the uncapped stat 2 and is then clamped to 9999.
                GameState.totalPoints += battleStats[2];
                if(GameState.totalPoints > 9999)
                    GameState.totalPoints = 9999;
                GameCanvas.pageCounter += score;
            }
        }

        GameCanvas.numberImageId = ImageCache.acquire("ui_number2");
        selectedItem = ImageCache.acquire("ui_font6");
        drawIndex = ImageCache.acquire("ui_title1");
        game.gridIconId = ImageCache.acquire("ui_star");
        GameCanvas.buttonImageId = ImageCache.acquire("ui_misc4");
        GameCanvas.imgMisc3 = GameCanvas.imgMisc3 = ImageCache.acquire("ui_misc3");
        GameCanvas.imageCache.loadPending();
    }

    private void tickResult() {
        // Advances one step per tick and stops at 30. The reveal and the prompt in paintResult key
        // off 25 and 30.
        pageStart++;
        if(pageStart > 20)
        {
            if(pageStart > 30)
                pageStart = 30;
            // Checked only on the tick where pageStart is exactly 25. Setting status 3 keeps the
            // message from being added twice.
            if(pageStart == 25 && GameState.questSlots[1] != -1)
                if(QuestTable.isFinished(GameState.questSlots[1]) && QuestTable.quests[1 + GameState.questSlots[1]].status != 3)
                {
                    // quests is indexed one above the quest slot, while questNames uses the slot
                    // itself.
                    QuestTable.quests[1 + GameState.questSlots[1]].status = 3;
                    String s = (new StringBuffer()).append("Nhi\u1ec7m v\u1ee5").append(GameStrings.questNames[GameState.questSlots[1]]).toString() + "Ho\u00e0n th\u00e0nh";
                    canvas.addTextWithValue(s, 15);
                }
        }
    }

    private void paintResult(Graphics g) {
        RenderUtil.drawPanel(g, GameCanvas.imgMisc3, 10, 40, 220, 220, 0x1f1f29);
        Object o = null;
        String s;
        // Event 1 uses the second-to-last title. Special mode overrides everything with the last
        // title.
        if(eventId == 1) {
            s = GameStrings.stageTitles[GameStrings.stageTitles.length - 2];
        } else
        {
            s = GameStrings.stageTitles[GameCanvas.currentLevel - 1];
        }
        if(GameConfig.specialMode)
            s = GameStrings.stageTitles[GameStrings.stageTitles.length - 1];
        g.setColor(0xb8f7ff);
        g.setClip(0, 0, 240, 320);
        g.drawString(s, 120, 50, 17);
        // A row appears every 5 ticks, capped by the label count. For example, pageStart 12 shows
        // 2 rows.
        for(int idx = 0; idx < Math.min(GameStrings.resultLabels.length, pageStart / 5); idx++)
        {
            g.drawString(GameStrings.resultLabels[idx], 60, 90 + idx * 30, 17);
            // The clip starts at the row y and the image is drawn half its height higher, so only
            // the lower half of the image is visible.
            g.setClip(120, 103 + idx * 30, ImageCache.images[GameCanvas.buttonImageId].getWidth(), ImageCache.images[GameCanvas.buttonImageId].getHeight() / 2);
            g.drawImage(ImageCache.images[GameCanvas.buttonImageId], 120, 103 + idx * 30 - ImageCache.images[GameCanvas.buttonImageId].getHeight() / 2, 20);
            g.setClip(0, 0, 240, 320);
            int count;
            if(idx == 0) {
                // One star per 20 points. For example, a score of 70 gives 3 stars, and at least
                // one star is always drawn.
                count = 100 - battleStats[0] >= 0 ? (100 - battleStats[0]) / 20 : 0;
            } else
            {
                count = Math.min(battleStats[idx], 100) / 20;
            }
            int max = Math.max(count, 1);
            for(int k = 0; k < max; k++)
                g.drawImage(ImageCache.images[game.gridIconId], 110 + ImageCache.images[game.gridIconId].getWidth() * k, 93 + idx * 30, 20);

        }

        g.drawImage(ImageCache.images[drawIndex], 120, 193, 17);
        // Same half-image clip as the row buttons.
        g.setClip(77, 194, ImageCache.images[selectedItem].getWidth(), ImageCache.images[selectedItem].getHeight() / 2);
        g.drawImage(ImageCache.images[selectedItem], 77, 194 - ImageCache.images[selectedItem].getHeight() / 2, 20);
        if(pageStart >= 25)
        {
            char digits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
            };
            RenderUtil.drawDigitString(g, ImageCache.images[GameCanvas.numberImageId], 125, 198, 0, 1, digits, String.valueOf(GameCanvas.pageCounter));
        }
        // Blinks: visible on 3 of every 6 frames.
        if(pageStart >= 30 && GameCanvas.frameCount % 6 > 2)
            g.drawString("\u1ea4n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 ti\u1ebfp t\u1ee5c ", 120, 223, 17);
    }

    private void finishResult() {
        // Nothing happens until the reveal has reached 30.
        if(pageStart >= 30)
        {
            idleTimer = 41;
            if(eventId == 1)
                ScriptScheduler.activateScript(33);
            else
            if(eventId == 25 && GameState.questSlots[0] == 25 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(11);
            else
            if(eventId == 36 && GameState.questSlots[0] == 26 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(6);
            else
            if(eventId == 57 && GameState.questSlots[0] == 28 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(3);
            else
            if(eventId == 67 && GameState.questSlots[0] == 29 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(6);
            else
            if(eventId == 78 && GameState.questSlots[0] == 30 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(3);
            else
            if(eventId == 90 && GameState.questSlots[0] == 31 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(5);
            else
            if(eventId == 15 && GameState.questSlots[0] == 24 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(3);
            else
            if(eventId == 46 && GameState.questSlots[0] == 27 && !QuestTable.isFinished(GameState.questSlots[0]))
                ScriptScheduler.activateScript(5);
            else
            {
                idleTimer = 40;
                eventId = 0;
                eventArg = -1;
            }
            selectedItem = -1;
            drawIndex = -1;
            ImageCache.flushUnused();
        }
    }

    private void paintSelector(Graphics g) {
        GameCanvas.drawTiledBand(g, 0, 320);
        int idx = 0;
        for(int j = 0; j < regionRects.length; j++)
        {
            g.setColor(0);
            g.fillRect(0 + regionRects[j][0], 30 + regionRects[j][1], regionRects[j][2], regionRects[j][3]);
            // Priority is selected first, then level above 9, then default. The legend below lists
            // the same three colours in that order.
            if(selectedRegion == j)
                g.setColor(0x8dff76);
            else
            if(regionLevels[j] > 9)
                g.setColor(0xffd654);
            else
                g.setColor(0x794b2a);
            // Inset by 2 px, so the black fill shows as a 2 px frame.
            g.fillRect(0 + 2 + regionRects[j][0], 30 + 2 + regionRects[j][1], regionRects[j][2] - 4, regionRects[j][3] - 4);
        }

        for(int j = 0; j < markerRects.length; j++)
        {
            g.setColor(0xffd654);
            g.fillRect(0 + markerRects[j][0], 30 + markerRects[j][1], markerRects[j][2], markerRects[j][3]);
        }

        int colors[] = {
            0x8dff76, 0xffd654, 0x794b2a
        };
        int j = 12;
        for(int k = 0; k < 3; k++) {
            g.setColor(colors[k]);
            g.fillRect(j, 200, 10, 10);
            g.setColor(0xffffff);
            g.drawString(GameStrings.legendLabels[k], j + 12, 205 - GameCanvas.lineHeight / 2, 20);
            // The next legend item starts after the 10 px swatch, a 2 px gap, the label width and
            // 5 px of spacing.
            j += 12 + GameCanvas.defaultFont.stringWidth(GameStrings.legendLabels[k]) + 5;
        }

        RenderUtil.drawTiledBorder(g, GameCanvas.bannerImageId, 0, 214, 240, 106);
        g.setClip(20, 224, 200, 80);
        if(GameCanvas.dialog.lineCount() > 1)
        {
            game.introFrame += 2;
            if(game.introFrame > GameCanvas.dialog.textHeight() + 10)
                game.introFrame = -80;
            GameCanvas.dialog.paint(g, 20, 224 - game.introFrame);
        } else
        {
            GameCanvas.dialog.paint(g, 20, 224);
        }
        GameCanvas.drawSideButton(g, 0, 216, 320, (byte)2);
    }

    private void handleSelectorKey(int key) {
        switch(key) {
        case 2: // '\002'
        case 8: // '\b'
            break;
        case 9: // '\t'
        case 11: // '\013'
            idleTimer = 41;
            break;
        case 4: // '\004'
            break;
        case 6: // '\006'
            break;
        }
    }

    private void initChoices() {
        choiceIds = (new int[] {
            6, 7
        });
    }

    private void paintChoices(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        for(int idx = 0; idx < choiceIds.length; idx++)
            g.drawString(GameStrings.menuLabels[choiceIds[idx]], 120, 160 - choiceIds.length / 2 * 20 + idx * 20, 17);

        // The cursor bobs 0 to 2 px as frameCount % 6 / 2 cycles.
        RenderUtil.drawShadedLines(g, 48 + GameCanvas.frameCount % 6 / 2, 160 - choiceIds.length / 2 * 20 + choiceIndex * 20 + 8, 40 + GameCanvas.frameCount % 6 / 2, 160 - choiceIds.length / 2 * 20 + choiceIndex * 20 - 7 + 8, 14, 0x562300, 0xffffff);
    }

    private void handleChoiceKey(int key) {
        // Ignores keys until initChoices has filled choiceIds.
        if(choiceIds == null)
            return;
        switch(key) {
        case 2: // '\002'
            choiceIndex = choiceIndex != 0 ? choiceIndex - 1 : choiceIds.length - 1;
            break;

        case 8: // '\b'
            choiceIndex = choiceIndex != choiceIds.length - 1 ? choiceIndex + 1 : 0;
            break;

        case 5: // '\005'
        case 10: // '\n'
            switch(choiceIds[choiceIndex]) {
            case 6: // '\006'
                GameConfig.specialMode = false;
                idleTimer = 40;
                eventArg = -1;
                eventId = 0;
                break;

            case 7: // '\007'
                release();
                // A negative countdown is not stepped by updateTransition.
                GameCanvas.countdown = -7;
                GameCanvas.exitRequested = false;
                GameCanvas.nextScreen = -6;
                break;
            }
            break;
        }
    }

    private void applyState() {
        // The map must be loaded before enter places the player.
        world.loadMap(setLayout(eventId));
        world.enter(0, true);
        paused = false;
    }

    /**
     * Sets a sprite's state and picks its animation. Most actions are a base index plus
     * getFacing(). Kind 10 only records the state.
     */
    public final void setUnitAction(int idx, byte state) {
        if(world.sprites[idx].kind == 10)
        {
            world.sprites[idx].state = state;
            return;
        }
        world.sprites[idx].visible = false;
        if(state == 0)
            world.sprites[idx].setAction(0);
        else
        if(state == 1)
            world.sprites[idx].setAction(0);
        else
        if(state == 2)
        {
            if(idx == world.playerIndex)
            {
                // Entering state 2 clears the player's buffered keys.
                for(int j = 0; j < keyBuffer.length; j++)
                    keyBuffer[j] = -1;

            }
            world.sprites[idx].setAction(1 + world.sprites[idx].getFacing());
        } else
        if(state == 3)
            world.sprites[idx].setAction(3 + world.sprites[idx].getFacing());
        else
        if(state == 4)
        {
            if(world.sprites[idx].typeId == 281 || world.sprites[idx].typeId == 280)
                world.sprites[idx].velocity = 20;
            if(world.sprites[idx].typeId == 277 || world.sprites[idx].typeId == 272)
                world.sprites[idx].subStep = 0;
            world.sprites[idx].setAction(5 + world.sprites[idx].getFacing());
        } else
        if(state == 7)
        {
            // (facing << 1) - 1 maps facing 0 to -1, which scrolls to 0, and facing 1 to 1, which
            // scrolls to 720. Any other facing leaves the target unchanged.
            if((GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].getFacing() << 1) - 1 == -1)
                Sprite2.scrollTargetX = 0;
            else
            if((GameCanvas.gameWorld.world.sprites[GameCanvas.gameWorld.world.playerIndex].getFacing() << 1) - 1 == 1)
                Sprite2.scrollTargetX = 120 * 6;
            Sprite2.scrollRequested = true;
            Sprite2.scrollActive = true;
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(19 + world.sprites[idx].getFacing());
        } else
        if(state == 8)
        {
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(23 + skillDirection);
            paused2 = true;
        } else
        if(state == 9)
        {
            world.sprites[idx].moveDir = -1;
            world.sprites[idx].setAction(25 + world.sprites[idx].getFacing());
        } else
        if(state == 5)
        {
            if(world.sprites[idx].typeId <= 35 || world.sprites[idx].typeId >= 272 && world.sprites[idx].typeId <= 281)
            {
                if(idx != world.playerIndex)
                {
                    // A sprite to the right of the player gets direction 3, otherwise 1.
                    byte dir = (byte)(world.sprites[idx].x > world.sprites[world.playerIndex].x ? 1 : 0);
                    if(dir == 1)
                    {
                        world.sprites[idx].dirX = 3;
                        world.sprites[idx].dirY = 3;
                    } else
                    {
                        world.sprites[idx].dirX = 1;
                        world.sprites[idx].dirY = 1;
                    }
                }
                world.sprites[idx].waitTimer = 0;
            }
            world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
        } else
        if(state == 6)
        {
            if(world.sprites[idx].typeId == 280)
                world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
            else
                world.sprites[idx].setAction(17 + world.sprites[idx].getFacing());
        } else
        if(state == 27)
        {
            if(world.sprites[idx].typeId == 272)
                world.sprites[idx].setAction(29 + world.sprites[idx].getFacing());
            else
                world.sprites[idx].setAction(17 + world.sprites[idx].getFacing());
        } else
        if(state >= 23 && state <= 26)
        {
            world.sprites[idx].loopCount = 0;
            world.sprites[idx].subStep = 0;
            world.sprites[idx].attackState = 0;
            // States 23 to 26 select loopTable rows 0 to 3. Loop, step and attack counters restart
            // first.
            world.sprites[idx].setAction(world.sprites[idx].loopTable[state - 23][0] + world.sprites[idx].getFacing());
        } else
        if(state == 11) {
            world.sprites[idx].moveDir = -1;
            if(world.sprites[idx].typeId <= 35 || world.sprites[idx].typeId >= 272 && world.sprites[idx].typeId <= 281)
            {
                if(idx != world.playerIndex)
                {
                    byte dir = (byte)(world.sprites[idx].x > world.sprites[world.playerIndex].x ? 1 : 0);
                    if(dir == 1)
                    {
                        world.sprites[idx].dirX = 3;
                        world.sprites[idx].dirY = 3;
                    } else
                    {
                        world.sprites[idx].dirX = 1;
                        world.sprites[idx].dirY = 1;
                    }
                }
                if(idx == world.playerIndex)
                    world.sprites[idx].waitTimer = 0;
                if(world.sprites[idx].typeId == 280)
                    world.sprites[idx].setAction(13 + world.sprites[idx].getFacing());
                else
                    world.sprites[idx].setAction(29 + world.sprites[idx].getFacing());
            } else
            if(world.sprites[idx].typeId == 293 || world.sprites[idx].typeId == 294)
                world.sprites[idx].setAction(15);
            else
            {
                world.sprites[idx].animStep = 5;
                world.sprites[idx].setAction(19 + world.sprites[idx].getFacing());
                // Sprites outside the listed types are stored as state 6, not 11.
                state = 6;
            }
        }
        // Stored last, after any rewrite above.
        world.sprites[idx].state = state;
    }

    public long lastTime = 0L;
    public byte hudMode = 0;
    public int slotCount = 0;
    public int[] equipSlots = {
        -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static int[] battleStats;
    public int selectedItem = -1;
    public int drawIndex = -1;
    public int pageStart = 0;
    public int elapsedTime = 0;
    public short[][] regionRects;
    public short[][] markerRects;
    public int choiceIndex = 0;
    public int[] choiceIds;
    public static boolean paused2;
    public static byte skillDirection;
}
