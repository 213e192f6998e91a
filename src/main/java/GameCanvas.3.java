import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
    // While set, key presses check the earnings and training achievements
    public static boolean exitRequested;

    // Mode / input
    public static byte menuMode;
    public static byte subMode;
    public static byte gameStage;
    public static long lastTickTime;
    public static int currentScreen;
    public static int nextScreen;
    public static GameScreen gameWorld;
    public static RecordStorage dataStore;

    // Menu navigation / focus
    public static int frameCount;
    public static int lastSelection = -1;
    public static int coinIconIndex;
    public static int focusIndex = -1;

    // Cached image handles (populated via ImageCache.acquire)
    public static int arrowIconIndex;
    public static int backdropImageId = -1;
    public static int panelImageId = -1;
    public static int overlayImageId = -1;
    public static int iconImageId = -1;
    public static int cursorImageId = -1;
    public static int imgMisc3;
    public static int bgImage2Id;
    public static int bgImageId;
    public static int arrowImageId;
    public static int bgImage3Id;
    public static int bannerImageId;
    public static int font5ImageId;
    public static int font1ImageId;
    public static int font7ImageId;
    public static int buttonImageId;
    public static int numberImageId;
    public static int skillImageId;
    public static int skillPointImageId;
    public static int statusImageId;
    public static int titleImageId;

    // Character sprite cache (one slot per weapon group)
    public static int[] characterImageIds;

    public static ScrollList cursor;
    public static ImageCache imageCache;
    public static Font font;
    public static int fontLineOffset;
    public static long lastInputTime;
    public static DialogBox dialog;
    // Key pressed since the last dispatch, -1 if none
    private static int pendingKey;

    // Divider applied to prices
    public static byte moneyScale;
    public byte cursor2;
    public byte menuFlag;
    public int loadIndex;
    public int introFrame;
    public byte levelIndex;
    private int keyQueueSize;
    private int keyQueueHead;
    // Keys released since the last dispatch
    private int[] keyQueue;
    private Main midlet;
    public byte toggleIndex = 0;
    public byte rowIndex = 0;
    public byte upFlash = 0;
    public byte downFlash = 0;
    public byte amount;
    public short equipSlot = 0;
    public int gridIconId;
    public ActiveView activeView;
    public byte[] itemIds;
    public byte itemCount;
    public byte confirmMode;
    public byte dialogMode;
    public int costPreview;
    public short previousWeapon;
    public byte levelCount;
    public byte cursorOffset;
    public boolean canReturn;
    public byte scrollOffset;
    public byte commandState;
    public int blinkTimer;
    public byte menuPhase;
    public int[] itemCounts;
    public int bonusValue;
    public byte savePending;
    public byte dirInput;

    // Loads the number font and icon images, clears the character sprite slots and resets the list state.
    private void initResources() {
        coinIconIndex = ImageCache.acquire("ui_number1");
        // -1 marks a sprite slot with no image, so the release loop in handleEquipKey has nothing
        // to free there.
        for (int i = 0; i < characterImageIds.length; i++) {
            characterImageIds[i] = -1;
        }
        for (int i = 0; i < GameScreen.iconTable.length; i++) {
            GameScreen.iconTable[i] = ImageCache.acquire(GameConfig.iconNames[i]);
        }
        imageCache.loadPending();
        scrollOffset = 0;
        itemCount = 3;
        blinkTimer = 14;
        dialogMode = 0;
        previousWeapon = -1;
    }

    // Forge screen: shows the forging cost (or the socketing hint when confirmMode is 1) and the level cap notes.
    private void setupEnhance() {
        equipSlot = GameState.weaponB;
        if (confirmMode == 1) {
            equipSlot = GameState.weaponB;
            openPanel((byte) 17);
        }
        dialogMode = 0;
        scrollOffset = 0;
        itemCount = 3;
        loadCharacterImages();
        // Colour 0xFFDA5E.
        dialog.color = 16768094;
        if (confirmMode == 1) {
            dialog.setText("\u0110\u1ee5c l\u1ed7 c\u00f3 th\u1ec3 l\u00e0m t\u0103ng ch\u1ee7ng lo\u1ea1i  kh\u1ea3m n\u1ea1m");
        } else {
            // forgeLevel is 1-based here, so it must be at least 1 to index forgeCosts and
            // tierValues.
            dialog.setText(new StringBuffer("C\u01b0\u1eddng h\u00f3a c\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng").append(GameState.forgeCosts[GameState.forgeLevel - 1]).toString());
        }
        // The level notes are set after the cost text and replace it. tierValues[4] is the top
        // cap; below it, the cap for the current forge level applies.
        if (GameState.items[equipSlot].level >= GameState.tierValues[4]) {
            dialog.setText("R\u00e8n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ed1c ");
        } else {
            if (GameState.items[equipSlot].level >= GameState.tierValues[GameState.forgeLevel - 1]) {
                dialog.setText("H\u00e3y n\u00e2ng c\u1ea5p ti\u1ec7m r\u00e8n \u0111\u1ec3 c\u00f3 th\u1ec3 ti\u1ebfp t\u1ee5c r\u00e8n v\u0169 kh\u00ed");
            }
        }
        imageCache.loadPending();
    }

    private void setupMenuImages() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.shopOptions.length;
        scrollOffset = 0;
        confirmMode = 0;
        bgImageId = ImageCache.acquire("ui_bg1");
        imgMisc3 = ImageCache.acquire("ui_misc3");
        bgImage2Id = ImageCache.acquire("ui_bg2");
        font5ImageId = ImageCache.acquire("ui_font5");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        statusImageId = ImageCache.acquire("ui_status1");
        titleImageId = ImageCache.acquire("ui_title1");
        bgImage3Id = ImageCache.acquire("ui_bg3");
        buttonImageId = ImageCache.acquire("ui_misc4");
        dialog.setText("Mu\u1ed1n v\u0169 kh\u00ed m\u1ea1nh h\u01a1n? T\u00ecm ta l\u00e0 \u0111\u00fang r\u1ed3i");
        dialog.setBounds(180, 45);
        imageCache.loadPending();
    }

    // Finds the kind 13 item, opens panel 20 and computes the price of the selected entry for the current level.
    private void setupItemMenu() {
        cursorOffset = 0;
        levelIndex = 0;
        levelCount = (byte) GameStrings.levelNames.length;
        font.stringWidth(GameStrings.levelNames[0]);
        // Stays -1 if no item of kind 13 is held.
        equipSlot = -1;
        for (int i = 0; i < GameState.items.length; i++) {
            if (GameState.items[i].kind == 13) {
                equipSlot = (short) i;
                break;
            }
        }
        dialogMode = 0;
        confirmMode = 0;
        openPanel((byte) 20);
        dialog.setText(new StringBuffer(String.valueOf(GameStrings.attributeLabels[0])).append(GameConfig.itemData[0][1]).toString());
        scrollOffset = 0;
        canReturn = false;
        loadMenuImages();
        // Price of the selected entry: base times (level + 1), divided by moneyScale. For example,
        // base 300 at level 0 with scale 2 gives 150. moneyScale must not be 0.
        costPreview = GameConfig.itemData[itemIds[cursor.selected]][0] * (levelIndex + 1) / moneyScale;
        imageCache.loadPending();
    }

    private void setupHelp() {
        dialogMode = 0;
        confirmMode = 0;
        openPanel((byte) 7);
        // The text is only set when the first row holds a real item of a known kind.
        if (GameState.items != null && itemIds[0] >= 0 && GameState.items[itemIds[0]].kind != -1) {
            dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[0]].kind]);
        }
    }

    private void setupNpcTalk() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.npcOptions.length;
        scrollOffset = 0;
        confirmMode = 0;
        buttonImageId = ImageCache.acquire("ui_misc4");
        imgMisc3 = ImageCache.acquire("ui_misc3");
        loadMenuImages();
        dialog.setText("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        imageCache.loadPending();
    }

    private void setupSkillMenu() {
        openPanel((byte) 6);
        dialog.setBounds(180, 45);
        dialog.setText(ActorPhysics.getDescription((byte) 0));
        titleImageId = ImageCache.acquire("ui_title1");
        skillImageId = ImageCache.acquire("ui_skill");
        skillPointImageId = ImageCache.acquire("ui_skillpoint");
        imageCache.loadPending();
    }

    private void setupStarMenu() {
        gridIconId = ImageCache.acquire("ui_star");
        font7ImageId = ImageCache.acquire("ui_font7_1");
        imageCache.loadPending();
        bonusValue = 0;
        arrowImageId = ImageCache.acquire("ui_arrow");
        // The status text is shown only when the first star slot is filled, because bonusValue
        // starts at index 0.
        if (GameState.starSlots[0] != -1) {
            dialog.setBounds(180, 45);
            dialog.setText(buildStatusText(GameState.starSlots[bonusValue]));
        }
    }

    // Stone fusion screen: finds the kind 13 item, derives how many fusions it allows and their price.
    private void setupFusion() {
        cursorOffset = 0;
        levelIndex = 0;
        levelCount = (byte) (GameStrings.levelNames.length - 1);
        font.stringWidth(GameStrings.advancedLevelNames[0]);
        dialogMode = 0;
        for (int i = 0; i < GameState.items.length; i++) {
            if (GameState.items[i].kind == 13) {
                equipSlot = (short) i;
                break;
            }
        }
        // Fusions available equal the quantity held divided by the unit cost. For example, 12 held
        // at cost 4 gives 3.
        amount = (byte) (GameState.items[equipSlot].quantity / GameConfig.unitCosts[0]);
        bgImageId = ImageCache.acquire("ui_bg1");
        imgMisc3 = ImageCache.acquire("ui_misc3");
        bgImage2Id = ImageCache.acquire("ui_bg2");
        arrowImageId = ImageCache.acquire("ui_arrow");
        titleImageId = ImageCache.acquire("ui_title1");
        bgImage3Id = ImageCache.acquire("ui_bg3");
        numberImageId = ImageCache.acquire("ui_number3");
        dialog.setText("Gi\u00fap b\u1ea1n h\u1ee3p th\u00e0nh ma th\u1ea1ch c\u1ea5p th\u1ea5p th\u00e0nh ma th\u1ea1ch c\u1ea5p cao");
        // Each fusion costs 250 times (level + 1), divided by moneyScale. For example, 3 fusions
        // at level 0 with scale 1 cost 750.
        costPreview = amount * 250 * (levelIndex + 1) / moneyScale;
        imageCache.loadPending();
    }

    private void resetSkillList() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.gameMenu.length;
        scrollOffset = 0;
        confirmMode = 0;
    }

    private void showRelicInfo() {
        dialog.setBounds(180, 55);
        openPanel((byte) 14);
        // A relic slot at -1 shows its achievement text; otherwise it shows its stat bonus.
        if (GameState.slotStates[GameState.weaponC] == -1) {
            dialog.setText(GameStrings.achievementTexts[GameState.weaponC]);
            return;
        }
        dialog.setText(GameStrings.statBonuses[GameState.weaponC]);
    }

    private void resetItemList() {
        dialogMode = 0;
        itemCount = (byte) GameStrings.pointsMenu.length;
        scrollOffset = 0;
        confirmMode = 0;
    }

    private void setupExitDialog() {
        dialog.setBounds(220, 320);
        dialog.setText(GameStrings.startExitMenu[commandState]);
        // Colour 0xFFFFFF (white).
        dialog.color = 16777215;
    }

    // Hands the pending key to the current screen's handler, then drains or discards the released keys.
    private void handleQueuedKey() {
        // Each dispatch handles at most one pressed key (pendingKey) and then the releases queued
        // since the last call. Both are cleared at the end, so the same press is never handled
        // twice.
        keyQueueHead = 0;
        switch (currentScreen) {
            case -19:
                if (pendingKey > -1) {
                    handleShopGridKey(pendingKey);
                }
                break;
            case -18:
                if (pendingKey > -1) {
                    goToSettings();
                }
                break;
            case -17:
                if (pendingKey > -1) {
                    handleOptionKey2(pendingKey);
                }
                break;
            case -16:
                if (pendingKey > -1) {}
                break;
            case -15:
                if (pendingKey > -1) {
                    handleMenuKey3(pendingKey);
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
                // On this screen, and on 57 and 58, every queued release is passed on as a
                // navigation key, oldest first.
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
                    resetMenuFlags();
                }
                break;
            case -3:
                if (pendingKey > -1) {
                    handleSoundToggleKey(pendingKey);
                }
                break;
            case -2:
                if (pendingKey > -1) {
                    startGame();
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
                    relayActionToGame(pendingKey);
                }
                // Releases are counted off and dropped here, so the game only sees the press.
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
                // Any queued release clears the direction input, so the quantity spinner stops
                // stepping once the key is let go. Screens 23 and 24 do the same.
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
                    handleSpellKey(pendingKey);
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
                    ActiveView.open(pendingKey);
                }
                // One view step runs per queued release, not per press.
                while (keyQueueHead < keyQueueSize) {
                    ActiveView view = this.activeView;
                    keyQueueHead++;
                    view.step();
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
                    applyActionCode(pendingKey);
                }
                while (keyQueueHead < keyQueueSize) {
                    relayNavKey(keyQueue[keyQueueHead++]);
                }
                break;
            default:
                break;
        }
        // Resetting to -1 marks "no key", which every case above tests with pendingKey > -1.
        keyQueueSize = 0;
        pendingKey = -1;
    }

    // Select moves on to screen -13, back returns to screen -7.
    private static void applyActionCode(int key) {
        // Keys 5 and 10 both act as select on every screen; 11 is back.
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
        // Keys are ignored here while a save is already pending.
        if (savePending == 0) {
            switch (key) {
                case 5:
                case 10:
                    // Saving is refused while battleMode is 1 or 2.
                    if (GameScreen.battleMode >= 1 && GameScreen.battleMode <= 2) {
                        Notifier.show("Kh\u00f4ng th\u1ec3 nh\u1edb \u1edf \u0111\u00e2y");
                        return;
                    }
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
        dirInput = -1;
    }

    public final void keyPressed(int key) {
        // A press while a notice is showing only dismisses it. pendingKey is left unchanged, so no
        // screen sees this key.
        if (Notifier.isShowing()) {
            Notifier.dismiss();
            // Once the last notice is gone and the game is in state 55, idleTimer is restored from
            // the saved prevState.
            if (!Notifier.isShowing() && gameWorld.gameState == 55) {
                gameWorld.idleTimer = gameWorld.prevState;
            }
        } else {
            // While gameStage is 1, every key is swallowed. Only mapped key 10 clears the stage,
            // and even that key is not dispatched.
            if (gameStage == 1) {
                if (KeyMapper.mapKey(key) == 10) {
                    gameStage = 0;
                }
                return;
            }
            pendingKey = KeyMapper.mapKey(key);
        }
        // These checks run on every press, including one that only dismissed a notice. Both can
        // fire on the same press, and each one overwrites prevState before opening its text box.
        if (exitRequested) {
            if (GameState.earnedTotal >= 200000 && GameState.slotStates[9] != 0) {
                gameWorld.prevState = gameWorld.gameState;
                gameWorld.showTextBox(9);
            }
            if (GameState.trainedCount >= 50 && GameState.slotStates[10] != 0) {
                gameWorld.prevState = gameWorld.gameState;
                gameWorld.showTextBox(10);
            }
        }
    }

    public final void keyReleased(int key) {
        // At most eight releases are held between dispatches; any further release is dropped until
        // handleQueuedKey empties the queue.
        if (keyQueueSize < 8) {
            keyQueue[keyQueueSize++] = KeyMapper.mapKey(key);
        }
    }

    // Up/down cycle through five rows and flash the matching arrow, left/right toggle between two columns.
    private void handleMenuKey3(int key) {
        switch (key) {
            case 2:
                // Rows wrap within 0 to 4. The up and down flash counters run for 4 frames each.
                rowIndex--;
                upFlash = 4;
                if (rowIndex < 0) {
                    rowIndex = 4;
                    return;
                }
                break;
            case 4:
            case 6:
                // Left and right both flip toggleIndex between 0 and 1.
                toggleIndex++;
                toggleIndex %= 2;
                return;
            case 8:
                rowIndex++;
                downFlash = 4;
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

    private void handleConfirm(int key) {
        // Character keys are handled only while no dialog is open. The menu handler runs on every
        // key either way.
        if (dialogMode == 0) {
            handleCharacterKey(key);
        }
        handleMenuKey2(key);
    }

    // Steps the quantity spinner and clamps it to what can be sold (screen 24) or afforded and carried.
    private void updateAmount() {
        if (currentScreen == 23 || currentScreen == 9 || currentScreen == 24) {
            // Room left before a stack reaches 99. For example, holding 97 leaves 2.
            byte min2 = (byte) (99 - itemCounts[cursor.selected]);
            byte min;
            // On the sell screen the limit is simply the quantity held.
            if (currentScreen == 24) {
                min = GameState.items[itemIds[cursor.selected]].quantity;
            } else {
                // The buy limit is the smaller of the room left and the number of items the coins
                // pay for. For example, with price 500, scale 1 and 1600 coins, 3 are affordable;
                // with room 2, the limit is 2.
                min = (byte) Math.min(min2, GameState.coins / (GameConfig.skillTable[itemIds[cursor.selected]][2] / moneyScale));
            }
            // Left below 1 wraps to the limit, and right above the limit wraps back to 1.
            if (dirInput == 3 && dialogMode == 3) {
                amount = amount > 1 ? (byte) (amount - 1) : min;
            }
            if (dirInput == 1 && dialogMode == 3) {
                amount = amount < min ? (byte) (amount + 1) : (byte) 1;
            }
            // The final clamp also covers a limit of 0: the amount then becomes 0 even after
            // stepping right.
            amount = (byte) Math.min(amount, min);
        }
    }

    // Equipment screen: select picks a weapon from the list and confirms the swap, back cancels it.
    private void handleEquipKey(int key) {
        byte b;
        // Used at the end to restart the blink whenever this key moved the cursor.
        int previousSelection = cursor.selected;
        handleCharacterKey(key);
        switch (key) {
            case 2:
                // In dialogMode 1 the cursor picks a weapon, and weaponB follows it at once as a
                // preview. Back restores previousWeapon.
                if (dialogMode == 1) {
                    previousSelection = cursor.selected;
                    cursor.moveSelection(2);
                    GameState.weaponB = itemIds[cursor.selected];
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
                    if (GameState.countSpecialItems() == 1) {
                        Notifier.show("Kh\u00f4ngV\u1eadt ph\u1ea9m");
                        break;
                    } else {
                        // Saved before weaponB is overwritten, so cancel and failure can restore
                        // it and confirm can unequip it.
                        previousWeapon = GameState.weaponB;
                        // In battle, the events tied to the outgoing weapon's first category are
                        // turned on.
                        if (GameScreen.battleMode != 0 && GameState.weaponB >= 0 && GameState.items[GameState.weaponB].categories[0] != -1) {
                            if (GameState.items[GameState.weaponB].categories[0] == 9) {
                                gameWorld.world.enableEvent((short) 92);
                                gameWorld.world.enableEvent((short) 93);
                            } else if (GameState.items[GameState.weaponB].categories[0] == 11) {
                                gameWorld.world.enableEvent((short) 95);
                            } else if (GameState.items[GameState.weaponB].categories[0] == 12) {
                                gameWorld.world.enableEvent((short) 97);
                            }
                        }
                        openPanel((byte) 8);
                        GameState.weaponB = itemIds[cursor.selected];
                        dialogMode = 1;
                        break;
                    }
                } else {
                    if (GameState.weaponB != -1) {
                        // The old weapon must be unequipped first: if the same weapon is picked
                        // again, its flag ends up at 1.
                        GameState.items[previousWeapon].equipped = 0;
                        GameState.items[GameState.weaponB].equipped = 1;
                        Notifier.show("Thay \u0111\u1ed5i trang b\u1ecb");
                        // All character sprite slots except the one the new weapon uses are
                        // released, and then unused images are flushed.
                        int equipSlot2 = getEquipSlot(GameState.items[GameState.weaponB]);
                        for (int j = 0; j < characterImageIds.length; j++) {
                            if (j != equipSlot2) {
                                ImageCache.release(characterImageIds[j]);
                                characterImageIds[j] = -1;
                            }
                        }
                        ImageCache.flushUnused();
                        // In battle, event 94 and the events for the new weapon's category are
                        // turned off.
                        if (GameScreen.battleMode != 0 && GameState.weaponB >= 0 && GameState.items[GameState.weaponB].categories[0] != -1) {
                            gameWorld.world.disableEvent((short) 94);
                            if (GameState.items[GameState.weaponB].categories[0] == 9) {
                                gameWorld.world.disableEvent((short) 92);
                                gameWorld.world.disableEvent((short) 93);
                            } else if (GameState.items[GameState.weaponB].categories[0] == 10) {
                                gameWorld.world.disableEvent((short) 96);
                            } else if (GameState.items[GameState.weaponB].categories[0] == 11) {
                                gameWorld.world.disableEvent((short) 95);
                            } else if (GameState.items[GameState.weaponB].categories[0] == 12) {
                                gameWorld.world.disableEvent((short) 91);
                                gameWorld.world.disableEvent((short) 97);
                            }
                        }
                    } else {
                        // If no weapon is selected, the previous one is put back and the change is
                        // reported as failed.
                        GameState.weaponB = (byte) previousWeapon;
                        Notifier.show("Thay \u0111\u1ed5i th\u1ea5t b\u1ea1i");
                    }
                    dialogMode = 0;
                    cursor.reset();
                    break;
                }
            case 8:
                if (dialogMode == 1) {
                    cursor.moveSelection(8);
                    GameState.weaponB = itemIds[cursor.selected];
                    break;
                } else {
                    // Scrolling is kept between 0 and 3 minus itemCount; with three items that
                    // range is just 0.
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
                    cursor.reset();
                    GameState.weaponB = (byte) previousWeapon;
                    break;
                } else {
                    nextScreen = -7;
                    break;
                }
            default:
                break;
        }
        // A changed selection restarts the blink at 14 frames.
        if (previousSelection != cursor.selected) {
            blinkTimer = 14;
        }
    }

    // Maps a weapon kind to the character sprite slot it uses.
    private static int getEquipSlot(ActionEntry actionEntry) {
        // Kinds 26 to 30 map to slots 0 to 4 (kind 28 gives slot 2). The other kinds pair up as 31
        // to 0, 32/35 to 1, 33/36 to 2, 34/37 to 3 and 38/39 to 4. Any other kind falls back to
        // slot 0.
        int i = 0;
        if (actionEntry.kind >= 26 && actionEntry.kind <= 30) {
            i = actionEntry.kind - 26;
        } else if (actionEntry.kind == 31) {
            i = 0;
        } else if (actionEntry.kind == 32 || actionEntry.kind == 35) {
            i = 1;
        } else if (actionEntry.kind == 33 || actionEntry.kind == 36) {
            i = 2;
        } else if (actionEntry.kind == 34 || actionEntry.kind == 37) {
            i = 3;
        } else if (actionEntry.kind == 38 || actionEntry.kind == 39) {
            i = 4;
        }
        return i;
    }

    private void handleItemKey2(int key) {
        handleCharacterKey(key);
        switch (key) {
            case 2:
                if (dialogMode == 0) {
                    cursor.moveSelection(2);
                    // A negative id marks an empty row, so the description is only refreshed for a
                    // real item.
                    if (itemIds[cursor.selected] >= 0) {
                        dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[cursor.selected]].kind]);
                        return;
                    }
                    break;
                }
                // In the confirm dialog, up and down toggle confirmMode between 0 and 1. Only 0
                // lets select use the item.
                confirmMode = confirmMode == 0 ? (byte) 1 : (byte) 0;
                return;
            case 5:
            case 10:
                if (dialogMode == 1 && confirmMode == 0) {
                    // Category 12 items are refused when battleMode is 0.
                    if (GameScreen.battleMode == 0 && GameState.items[itemIds[cursor.selected]].category == 12) {
                        Notifier.show("\u0110\u00e3 \u1edf th\u00e0nh ch\u00ednh");
                    } else {
                        // The item is applied before it is consumed, because both calls read the
                        // same entry.
                        applyPendingItem(GameState.items[itemIds[cursor.selected]].kind, GameState.items[itemIds[cursor.selected]].category);
                        // Using the last unit removes the row. The text is then refreshed for the
                        // entry that now fills the selected row.
                        if (GameState.items[itemIds[cursor.selected]].quantity == 1) {
                            GameState.consumeItemAt(itemIds[cursor.selected], 1);
                            cursor.removeItem(cursor.selected);
                            dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[cursor.selected]].kind]);
                        } else {
                            GameState.consumeItemAt(itemIds[cursor.selected], 1);
                        }
                    }
                }
                if (itemIds[cursor.selected] >= 0) {
                    // Select on an item of kind 5 or below, or kind 21, opens the confirm dialog.
                    // Any other item, or a second select, closes it.
                    dialogMode = (dialogMode != 0 || !(GameState.items[itemIds[cursor.selected]].kind <= 5 || GameState.items[itemIds[cursor.selected]].kind == 21)) ? (byte) 0 : (byte) 1;
                    return;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    cursor.moveSelection(8);
                    if (itemIds[cursor.selected] >= 0) {
                        dialog.setText(GameStrings.itemEffects[GameState.items[itemIds[cursor.selected]].kind]);
                        return;
                    }
                    break;
                }
                confirmMode = confirmMode == 0 ? (byte) 1 : (byte) 0;
                return;
            case 11:
                if (dialogMode == 0) {
                    nextScreen = -7;
                    return;
                }
                dialogMode = 0;
                confirmMode = 0;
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
                cursor.moveSelection(2);
                break;
            case 5:
            case 10:
                // A point is spent only on an unlocked attribute (flag not 0). A flag of 0 means
                // locked and is shown as "????".
                if (GameState.trainPoints > 0 && GameState.achievedFlags[cursor.selected] != 0) {
                    // Rows 0 to 6 cap at 10, rows 7 to 11 cap at 5, and rows beyond 11 cannot be
                    // trained.
                    if (cursor.selected <= 6) {
                        if (GameState.achievedFlags[cursor.selected] < 10) {
                            GameState.achievedFlags[cursor.selected]++;
                            GameState.trainPoints--;
                            // trainedCount feeds the 50-training check in keyPressed.
                            GameState.trainedCount++;
                            dialog.setText(ActorPhysics.getDescription((byte) cursor.selected));
                            Notifier.show("Tu luy\u1ec7nTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("Tu luy\u1ec7n\u0110\u00e3 \u0111\u1ea7y");
                        break;
                    }
                    if (cursor.selected <= 11) {
                        if (GameState.achievedFlags[cursor.selected] < 5) {
                            GameState.achievedFlags[cursor.selected]++;
                            GameState.trainPoints--;
                            GameState.trainedCount++;
                            dialog.setText(ActorPhysics.getDescription((byte) cursor.selected));
                            Notifier.show("Tu luy\u1ec7nTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("Tu luy\u1ec7n\u0110\u00e3 \u0111\u1ea7y");
                    }
                    break;
                }
                if (GameState.achievedFlags[cursor.selected] == 0) {
                    Notifier.show("Ch\u01b0a qua");
                    break;
                }
                Notifier.show("\u0110i\u1ec3m t\u01b0 ch\u1ea5tKh\u00f4ng \u0111\u1ee7");
                break;
            case 8:
                cursor.moveSelection(8);
                break;
            case 11:
                nextScreen = -7;
                break;
            default:
                break;
        }
        // Runs after every key, so the description always matches the row under the cursor.
        if (GameState.achievedFlags[cursor.selected] == 0) {
            dialog.setText("????");
            return;
        }
        dialog.setText(ActorPhysics.getDescription((byte) cursor.selected));
    }

    // Start/exit prompt: select carries out the chosen command, back leaves the prompt.
    private void handleExitKey(int key) {
        switch (key) {
            case 5:
            case 10:
                // commandState 0 resets the first hero's stats, 1 quits the app, and 2 releases
                // the world and returns to screen -6.
                switch (commandState) {
                    case 0:
                        menuFlag = cursor2;
                        menuPhase = 0;
                        GameState.heroStats[0] = 1;
                        GameState.health[0] = 0;
                        return;
                    case 1:
                        // The thread is paused before the MIDlet is destroyed.
                        pauseThread();
                        midlet.destroyApp(true);
                        return;
                    case 2:
                        gameWorld.release();
                        // Cleared so that keyPressed stops checking the earnings and training
                        // achievements.
                        exitRequested = false;
                        nextScreen = -6;
                        return;
                    default:
                        return;
                }
            case 11:
                switch (commandState) {
                    case 0:
                        nextScreen = -6;
                        return;
                    case 1:
                        nextScreen = -6;
                        return;
                    case 2:
                        // Backing out of command 2 returns to the stage screen for the current
                        // levelIndex.
                        nextScreen = GameConfig.stageTable[levelIndex];
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
