import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean exitRequested;

    public static byte menuMode2;

    public static byte subMode;

    public static int screenId2;

    public static int nextScreen;

    public static GameScreen gameWorld;

    public static RecordStorage dataStore;

    public static int frameCount;

    public static int lastSelection = -1;

    public static int bannerImageId;

    public static ScrollList cursor;

    public static DialogBox dialog;

    public static byte moneyScale;
    public static int dialogState;

    public byte colorIndex;

    public short equipSlot = 0;

    public byte selectedOption;

    public byte[] itemIds;

    public byte itemCount;

    public byte confirmMode;

    public byte dialogMode;

    public int costPreview;

    public byte effectCountByte;

    public byte cursorOffset;

    public byte savedCursorE;

    public byte savedCursorF;

    public boolean canReturn;

    public byte scrollOffset;

    public static GameCanvas2 dialogBox;

    public static GameCanvas canvasRef;

    public int bonusValue;

    // Forge screen: forging the selected weapon (option 0) or punching a socket (option 1)
    private void handleForgeKey(int keyCode) {
        byte b_byte;
        switch (keyCode) {
            case 2:
                if (confirmMode == 1) {
                    cursor.moveSelection(2);
                    if (scrollOffset > 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                        b_byte = scrollOffset;
                    } else {
                        b_byte = (byte) 0;
                    }
                    scrollOffset = b_byte;
                }
                break;
            case 5:
            case 10:
                // The forge works on the item currently selected in PlayerData. Its index is kept
                // in equipSlot for this whole press.
                equipSlot = PlayerData.selectedItem;
                if (confirmMode == 0) {
                    if (PlayerData.items[equipSlot].forgePoints >= PlayerData.forgeCaps[4]) {
                        Notifier.show("R\u00e8n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ed1c ");
                        break;
                    }
                    // forgeCaps, forgeCosts and forgeGains are indexed by difficulty-1, so
                    // difficulty must be 1..5 here. The absolute cap forgeCaps[4] is tested first
                    // so that its message wins over the upgrade hint.
                    if (PlayerData.items[equipSlot].forgePoints >= PlayerData.forgeCaps[PlayerData.difficulty - 1]) {
                        dialog.setMessage("H\u00e3y n\u00e2ng c\u1ea5p ti\u1ec7m r\u00e8n \u0111\u1ec3 c\u00f3 th\u1ec3 ti\u1ebfp t\u1ee5c r\u00e8n v\u0169 kh\u00ed");
                        break;
                    }
                    // The same scaled cost is compared here, taken from coins and added to score
                    // below, so all three stay equal.
                    if (PlayerData.coins < PlayerData.forgeCosts[PlayerData.difficulty - 1] / moneyScale) {
                        if (Config.billingMode == 1) {
                            dialogState = 1;
                            dialogBox.showResult(dialogState, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(Texts.labels[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                    // every fifth forge also raises both bonus stats
                    if (PlayerData.items[equipSlot].forgeCount > 0 && PlayerData.items[equipSlot].forgeCount % 5 == 0) {
                        PlayerData.items[equipSlot].minBonus++;
                        PlayerData.items[equipSlot].maxBonus++;
                    }
                    PlayerData.items[equipSlot].forgeCount++;
                    PlayerData.items[equipSlot].forgePoints += PlayerData.forgeGains[PlayerData.difficulty - 1];
                    PlayerData.coins -= PlayerData.forgeCosts[PlayerData.difficulty - 1] / moneyScale;
                    PlayerData.score += PlayerData.forgeCosts[PlayerData.difficulty - 1] / moneyScale;
                    Notifier.show("R\u00e8nTh\u00e0nh c\u00f4ng");
                    break;
                }
                if (confirmMode == 1) {
                    // Only a slot holding -2 can be punched. Punching sets it to -1, the empty
                    // value that the enchant screen will accept (it rejects anything below -1).
                    if (PlayerData.items[PlayerData.selectedItem].slots[cursor.selected] == -2) {
                        // The socket price grows with item level and slot position. For example,
                        // level 4, third slot (selected 2) and moneyScale 1 give 4*525*3 = 6300.
                        // Integer division truncates, and moneyScale must not be zero or the
                        // division throws ArithmeticException.
                        int cost = PlayerData.items[PlayerData.selectedItem].level * 525 * (cursor.selected + 1) / moneyScale;
                        if (PlayerData.coins >= cost) {
                            PlayerData.coins -= cost;
                            PlayerData.score += cost;
                            PlayerData.items[PlayerData.selectedItem].slots[cursor.selected] = -1;
                            Notifier.show("\u0110\u1ee5c l\u1ed7Th\u00e0nh c\u00f4ng");
                            // applyMenuCode rebuilds this screen. Saving the list position first
                            // and writing it back afterwards keeps the cursor on the slot just
                            // punched.
                            savedCursorE = (byte) cursor.selected;
                            savedCursorF = (byte) cursor.scrollOffset;
                            applyMenuCode((byte) screenId2);
                            cursor.selected = savedCursorE;
                            cursor.scrollOffset = savedCursorF;
                            break;
                        }
                        if (Config.billingMode == 1) {
                            dialogState = 1;
                            dialogBox.showResult(dialogState, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(Texts.labels[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                    Notifier.show("\u0110\u00e3 m\u1edf");
                }
                break;
            case 8:
                if (confirmMode == 1) {
                    cursor.moveSelection(8);
                    // The list scrolls at most 3 - itemCount rows, so with itemCount 2
                    // scrollOffset stays between 0 and 1.
                    if (scrollOffset < (byte) (3 - itemCount)) {
                        scrollOffset = (byte) (scrollOffset + 1);
                        b_byte = scrollOffset;
                    } else {
                        b_byte = (byte) (3 - itemCount);
                    }
                    scrollOffset = b_byte;
                }
                break;
            case 11:
                // Back leaves to screen 16 only from mode 0. Mode 3 returns directly to 0, and
                // other modes step back one.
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
        // The cost shown is recomputed after every key, whatever the key did. Mode 0 shows the
        // forge cost, and mode 1 shows the price of the slot under the cursor.
        if (confirmMode == 0) {
            costPreview = PlayerData.forgeCosts[PlayerData.difficulty - 1] / moneyScale;
            return;
        }
        if (confirmMode == 1) {
            costPreview = PlayerData.items[PlayerData.selectedItem].level * 525 * (cursor.selected + 1) / moneyScale;
        }
    }

    // Forge main menu: open a sub screen or upgrade the forge itself
    private void handleMenuKey4(int keyCode) {
        byte b_byte;
        switch (keyCode) {
            case 5:
            case 10:
                if (dialogMode == 0) {
                    if (confirmMode != 0) {
                        if (confirmMode != 1) {
                            if (confirmMode != 2) {
                                nextScreen = -7;
                                break;
                            } else {
                                // The upgrade step opens only below level 5. At 5 the press does
                                // nothing, and the hint below says so.
                                if (PlayerData.difficulty < 5) {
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
                    // The forge upgrade price is (difficulty*10-8)*625/moneyScale. At difficulty 1
                    // that is 2*625 = 1250, and at difficulty 4 it is 32*625 = 20000. This step is
                    // reached only below difficulty 5, so the final upgrade is from 4 to 5.
                    if (PlayerData.coins >= (PlayerData.difficulty * 10 - 8) * 625 / moneyScale) {
                        PlayerData.coins -= (PlayerData.difficulty * 10 - 8) * 625 / moneyScale;
                        PlayerData.score += (PlayerData.difficulty * 10 - 8) * 625 / moneyScale;
                        PlayerData.difficulty++;
                        if (PlayerData.difficulty < 5) {
                            Notifier.show("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng");
                            break;
                        }
                        Notifier.show("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                        // Below the cap the mode stays at 1, so another confirm buys the next
                        // level straight away. At the cap it drops back to the menu.
                        dialogMode = (byte) 0;
                        break;
                    } else if (Config.billingMode == 1) {
                        dialogState = 1;
                        dialogBox.showResult(dialogState, canvasRef);
                        break;
                    } else {
                        Notifier.show(new StringBuffer(String.valueOf(Texts.labels[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                } else if (dialogMode == 2) {
                    dialogMode = (byte) 0;
                    break;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    // The cursor stops at the last option and does not wrap. The window of
                    // itemCount rows scrolls one row when the cursor passes its bottom.
                    if (confirmMode == Texts.menuOptions.length - 1) {
                        b_byte = (byte) (Texts.menuOptions.length - 1);
                    } else {
                        confirmMode = (byte) (confirmMode + 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    if (confirmMode == 0) {
                        scrollOffset = (byte) 0;
                    } else if (confirmMode >= scrollOffset + itemCount) {
                        scrollOffset = (byte) (scrollOffset + 1);
                    }
                    System.out.println(new StringBuffer("MenuStep=").append(dialogMode).append("MenuIndex2=").append(confirmMode).append("topIndex=").append(scrollOffset).toString());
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
                    if (confirmMode == 0) {
                        b_byte = (byte) 0;
                    } else {
                        confirmMode = (byte) (confirmMode - 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    // When the cursor is on the last entry, the window is pinned to show the last
                    // itemCount rows. Otherwise it scrolls up one row when the cursor moves above
                    // it, never below 0.
                    if (confirmMode == Texts.menuEntries.length - 1) {
                        scrollOffset = (byte) (Texts.menuEntries.length - itemCount);
                    } else if (confirmMode < scrollOffset && scrollOffset != 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                    }
                    System.out.println(new StringBuffer("MenuStep=").append(dialogMode).append("MenuIndex2=").append(confirmMode).append("topIndex=").append(scrollOffset).toString());
                    break;
                }
                break;
        }
        String str = Texts.forgeHints[confirmMode];
        // At difficulty 5 the upgrade option's hint is replaced, matching the press that no longer
        // opens the upgrade step.
        if (PlayerData.difficulty >= 5 && confirmMode == 2) {
            str = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
        }
        dialog.setMessage(str);
    }

    /**
     * Returns the count of the first item with that typeId, or 0 when none exists.
     */
    private static int getSkillLevel(int skillId) {
        for (int i = 0; i < PlayerData.items.length; i++) {
            if (PlayerData.items[i].typeId == skillId) {
                return PlayerData.items[i].count;
            }
        }
        return 0;
    }

    // Enchant screen: choose a tier, then socket the chosen effect into the selected item
    private void handleSkillKey(int keyCode) {
        byte b_byte;
        switch (keyCode) {
            case 2:
                if (dialogMode < 2) {
                    cursor.moveSelection(2);
                }
                if (dialogMode == 2) {
                    if (confirmMode <= 0) {
                        b_byte = (byte) 0;
                    } else {
                        confirmMode = (byte) (confirmMode - 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    break;
                }
                break;
            case 4:
                if (dialogMode == 0) {
                    // Tier selection wraps around at both ends, from the first tier to the last
                    // and back. The menus instead stop at their ends.
                    if (colorIndex == 0) {
                        b_byte = (byte) (Texts.enchantTiers.length - 1);
                    } else {
                        colorIndex = (byte) (colorIndex - 1);
                        b_byte = colorIndex;
                    }
                    colorIndex = b_byte;
                    // On wrapping to the last tier, the visible window is pinned to the final
                    // effectCountByte entries.
                    if (colorIndex == Texts.enchantTiers.length - 1) {
                        cursorOffset = (byte) (Texts.enchantTiers.length - effectCountByte);
                    } else if (colorIndex < cursorOffset && cursorOffset != 0) {
                        cursorOffset = (byte) (cursorOffset - 1);
                    }
                    applyMenuCode((byte) 20);
                    dialog.setMessage(new StringBuffer(String.valueOf(Texts.effectNames[itemIds[0]])).append(Config.effectTable[itemIds[0]][1] * (colorIndex + 1)).toString());
                }
                break;
            case 5:
            case 10:
                if (dialogMode == 0) {
                    // A tier is usable only while weaponA is at least tier+1. For example, tier
                    // index 2 needs weaponA 3.
                    if (PlayerData.weaponA >= colorIndex + 1) {
                        if (PlayerData.coins < costPreview / moneyScale) {
                            if (Config.billingMode == 1) {
                                dialogState = 1;
                                dialogBox.showResult(dialogState, canvasRef);
                                break;
                            }
                            Notifier.show("C\u00f3 ti\u1ec1n\uff1aKh\u00f4ng \u0111\u1ee7");
                            break;
                        }
                        // Tiers 0..4 use stone types 13..17, the same mapping the search below
                        // uses.
                        if (getSkillLevel(13 + colorIndex) < 1) {
                            Notifier.show("Ti\u00ean th\u1ea1chKh\u00f4ng \u0111\u1ee7");
                            break;
                        }
                        savedCursorE = (byte) cursor.selected;
                        savedCursorF = (byte) cursor.scrollOffset;
                        selectedOption = itemIds[cursor.selected];
                        dialogMode = (byte) (dialogMode + 1);
                        applyMenuCode((byte) 20);
                        break;
                    }
                    Notifier.show("Ph\u00e1p s\u01b0 c\u1ea7n n\u00e2ng c\u1ea5p");
                    break;
                } else if (dialogMode == 1) {
                    boolean success = true;
                    // The duplicate check starts at slot 1, so an effect may not appear twice
                    // among slots 1 and up. Slot 0 is not compared.
                    for (int i = 1; i < PlayerData.items[PlayerData.selectedItem].slots.length; i++) {
                        if (PlayerData.items[PlayerData.selectedItem].slots[i] == selectedOption) {
                            Notifier.show("Kh\u00f4ng th\u1ec3 kh\u1ea3m n\u1ea1m l\u1ea1i");
                            success = false;
                            break;
                        }
                    }
                    // Slot 0 accepts only effect ids above 8, and every other slot only ids 8 or
                    // below. A slot below -1 has not been punched yet and takes nothing.
                    if (success && (PlayerData.items[PlayerData.selectedItem].slots[cursor.selected] < -1 || ((cursor.selected == 0 && selectedOption <= 8) || (cursor.selected != 0 && selectedOption > 8)))) {
                        Notifier.show("Kh\u00f4ng th\u1ec3 kh\u1ea3m v\u00e0o l\u1ed7 n\u00e0y");
                        success = false;
                    }
                    if (success && cursor.selected == 0 && selectedOption <= 8) {
                        Notifier.show("V\u00f4 song chuy\u00ean d\u1ee5ng");
                        success = false;
                    }
                    if (success) {
                        dialogMode = (byte) (dialogMode + 1);
                        String str = "X\u00e1c nh\u1eadn?";
                        // A slot value of 0 or more already holds an effect, and confirming will
                        // replace it.
                        if (PlayerData.items[PlayerData.selectedItem].slots[cursor.selected] >= 0) {
                            str = "Kh\u1ea3m n\u1ea1m s\u1ebd b\u1ecb che khu\u1ea5t,X\u00e1c nh\u1eadn?";
                        }
                        dialog.setMessage(str);
                        break;
                    }
                    break;
                } else if (dialogMode == 2) {
                    // This commits the enchant. It writes the effect id into the slot and records
                    // tier+1 as that effect's level. It charges
                    // effectTable[id][0]*(tier+1)/moneyScale: a base of 300 at tier index 2 costs
                    // 900. It then uses one stone at equipSlot, the slot found by the tier search
                    // at the end of the previous mode-0 key press.
                    Notifier.show("Ph\u00f9 ph\u00e9pTh\u00e0nh c\u00f4ng");
                    PlayerData.items[PlayerData.selectedItem].slots[cursor.selected] = selectedOption;
                    PlayerData.items[PlayerData.selectedItem].enchantLevels[selectedOption] = (byte) (colorIndex + 1);
                    PlayerData.coins -= (Config.effectTable[selectedOption][0] * (colorIndex + 1)) / moneyScale;
                    PlayerData.score += (Config.effectTable[selectedOption][0] * (colorIndex + 1)) / moneyScale;
                    PlayerData.consumeItemAt(equipSlot, 1);
                    dialogMode = (byte) 0;
                    applyMenuCode((byte) 20);
                    cursor.selected = savedCursorE;
                    cursor.scrollOffset = savedCursorF;
                    break;
                } else if (dialogMode == 3) {
                    // This mode writes into the slot chosen by confirmMode on the item at
                    // itemIds[cursor.selected], charges the same price and uses no stone.
                    PlayerData.items[itemIds[cursor.selected]].slots[confirmMode] = selectedOption;
                    PlayerData.items[itemIds[cursor.selected]].enchantLevels[selectedOption] = (byte) (colorIndex + 1);
                    PlayerData.coins -= (Config.effectTable[selectedOption][0] * (colorIndex + 1)) / moneyScale;
                    PlayerData.score += (Config.effectTable[selectedOption][0] * (colorIndex + 1)) / moneyScale;
                    confirmMode = (byte) 0;
                    dialogMode = (byte) 0;
                    applyMenuCode((byte) 20);
                    cursor.selected = savedCursorE;
                    cursor.scrollOffset = savedCursorF;
                    break;
                }
                break;
            case 6:
                if (dialogMode == 0) {
                    if (colorIndex == Texts.enchantTiers.length - 1) {
                        b_byte = (byte) 0;
                    } else {
                        colorIndex = (byte) (colorIndex + 1);
                        b_byte = colorIndex;
                    }
                    colorIndex = b_byte;
                    if (colorIndex == 0) {
                        cursorOffset = (byte) 0;
                    } else if (colorIndex >= cursorOffset + effectCountByte) {
                        cursorOffset = (byte) (cursorOffset + 1);
                    }
                    applyMenuCode((byte) 20);
                    dialog.setMessage(new StringBuffer(String.valueOf(Texts.effectNames[itemIds[0]])).append(Config.effectTable[itemIds[0]][1] * (colorIndex + 1)).toString());
                    break;
                }
                break;
            case 8:
                // In modes 0 and 1 up and down move the list. In mode 2 they move confirmMode,
                // which is held between 0 and 3.
                if (dialogMode < 2) {
                    cursor.moveSelection(8);
                }
                if (dialogMode == 2) {
                    if (confirmMode >= 3) {
                        b_byte = (byte) 3;
                    } else {
                        confirmMode = (byte) (confirmMode + 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    break;
                }
                break;
            case 11:
                if (dialogMode == 0) {
                    nextScreen = 18;
                    break;
                } else if (dialogMode == 1) {
                    dialogMode = (byte) (dialogMode - 1);
                    applyMenuCode((byte) 20);
                    cursor.selected = savedCursorE;
                    cursor.scrollOffset = savedCursorF;
                    break;
                } else if (canReturn && dialogMode == 2) {
                    if (PlayerData.weaponA < colorIndex + 1) {
                        dialogMode = (byte) 0;
                    } else {
                        dialogMode = (byte) 1;
                    }
                    confirmMode = (byte) 0;
                    break;
                } else {
                    dialogMode = (byte) (dialogMode - 1);
                    break;
                }
        }
        System.out.println(new StringBuffer("MenuStep=").append(dialogMode).toString());

        String str2;
        if (dialogMode == 0) {
            int i2 = 0;
            // equipSlot is -1 when no stone of the current tier exists. The loop does not stop
            // early, so if several items match, the last one wins.
            equipSlot = (byte) -1;
            // find the stone item matching the chosen tier
            while (i2 < PlayerData.items.length) {
                switch (colorIndex) {
                    case 0:
                        if (PlayerData.items[i2].typeId == 13) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 1:
                        if (PlayerData.items[i2].typeId == 14) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 2:
                        if (PlayerData.items[i2].typeId == 15) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 3:
                        if (PlayerData.items[i2].typeId == 16) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    case 4:
                        if (PlayerData.items[i2].typeId == 17) {
                            equipSlot = (byte) i2;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                i2++;
            }
            costPreview = (Config.effectTable[itemIds[cursor.selected]][0] * (colorIndex + 1)) / moneyScale;
            // Effect ids 0..1 show a plain value and ids 2..7 show a percent. Id 8 shows only its
            // name. Higher ids replace each '1' in the name with the tier digit: (tier+1)+48 is
            // the ASCII digit, so tier index 2 gives '3'. This holds only for single digits.
            if (itemIds[cursor.selected] <= 1) {
                dialog.setMessage(new StringBuffer(String.valueOf(Texts.effectNames[itemIds[cursor.selected]])).append(Config.effectTable[itemIds[cursor.selected]][1] * (colorIndex + 1)).toString());
            } else if (itemIds[cursor.selected] >= 2 && itemIds[cursor.selected] <= 7) {
                dialog.setMessage(new StringBuffer(String.valueOf(Texts.effectNames[itemIds[cursor.selected]])).append(Config.effectTable[itemIds[cursor.selected]][1] * (colorIndex + 1)).append("%").toString());
            } else if (itemIds[cursor.selected] == 8) {
                dialog.setMessage(Texts.effectNames[itemIds[cursor.selected]]);
            } else {
                dialog.setMessage(Texts.effectNames[itemIds[cursor.selected]].replace('1', (char) ((colorIndex + 1) + 48)));
            }
        } else if (dialogMode == 1) {
            byte byteItem = PlayerData.items[PlayerData.selectedItem].slots[itemIds[cursor.selected]];
            // A negative slot is empty (-1) or not yet punched (-2), so there is no effect to
            // describe.
            if (byteItem < 0) {
                dialog.setMessage("Kh\u00f4ng");
            } else {
                if (byteItem <= 1) {
                    str2 = new StringBuffer(String.valueOf(Texts.effectNames[byteItem])).append(Config.effectTable[byteItem][1] * (colorIndex + 1)).toString();
                } else if (byteItem >= 2 && byteItem <= 7) {
                    str2 = new StringBuffer(String.valueOf(Texts.effectNames[byteItem])).append(Config.effectTable[byteItem][1] * (colorIndex + 1)).append("%").toString();
                } else if (byteItem == 8) {
                    str2 = Texts.effectNames[byteItem];
                } else {
                    str2 = Texts.effectNames[byteItem].replace('1', (char) ((colorIndex + 1) + 48));
                }
                if (PlayerData.weaponA >= colorIndex + 1) {
                    dialog.setMessage(str2);
                }
            }
        }
        // This runs after every other message and overrides it whenever the current tier is above
        // weaponA.
        if (PlayerData.weaponA < colorIndex + 1) {
            dialog.setMessage("C\u00f3 g\u00ec c\u1ea7n ta gi\u00fap \u0111\u1ee1 th\u00ec c\u1ee9 n\u00f3i \u0111i");
        }
    }

    // Mage menu: open a sub screen or upgrade the mage
    private void handleUpgradeKey(int keyCode) {
        byte b_byte;
        switch (keyCode) {
            case 5:
            case 10:
                if (dialogMode == 0) {
                    if (confirmMode == 3) {
                        nextScreen = -7;
                        break;
                    } else if (confirmMode == 2) {
                        if (PlayerData.weaponA < 5) {
                            dialogMode = (byte) (dialogMode + 1);
                            break;
                        }
                        dialogMode = (byte) 0;
                        dialog.setMessage("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                        break;
                    } else if (confirmMode == 1) {
                        nextScreen = 19;
                        break;
                    } else {
                        nextScreen = 20;
                        break;
                    }
                } else if (dialogMode == 1) {
                    // The upgrade price is ((weaponA+1)*12-10)*525/moneyScale. At weaponA 0 that
                    // is 2*525 = 1050, and at weaponA 4 it is 50*525 = 26250. It is reached only
                    // while weaponA is below 5.
                    if (PlayerData.coins >= ((PlayerData.weaponA + 1) * 12 - 10) * 525 / moneyScale) {
                        PlayerData.coins -= ((PlayerData.weaponA + 1) * 12 - 10) * 525 / moneyScale;
                        PlayerData.score += ((PlayerData.weaponA + 1) * 12 - 10) * 525 / moneyScale;
                        PlayerData.weaponA++;
                        if (PlayerData.weaponA < 5) {
                            dialog.setMessage("Oh, ta c\u1ea3m th\u1ea5y ma l\u1ef1c \u0111ang tu\u00f4n ch\u1ea3y kh\u00f4ng ng\u1eebng");
                        } else {
                            dialog.setMessage("\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t");
                            dialogMode = (byte) 0;
                        }
                        Notifier.show("N\u00e2ng c\u1ea5pTh\u00e0nh c\u00f4ng");
                        break;
                    } else {
                        // If coins are short, this menu leaves the confirm step before reporting,
                        // unlike the forge upgrade, which stays in it.
                        dialogMode = (byte) (dialogMode - 1);
                        if (Config.billingMode == 1) {
                            dialogState = 1;
                            dialogBox.showResult(dialogState, canvasRef);
                            break;
                        }
                        Notifier.show(new StringBuffer(String.valueOf(Texts.labels[40])).append("Kh\u00f4ng \u0111\u1ee7").toString());
                        break;
                    }
                } else if (dialogMode == 2) {
                    dialogMode = (byte) 0;
                    break;
                }
                break;
            case 8:
                if (dialogMode == 0) {
                    if (confirmMode == Texts.menuOptions.length - 1) {
                        b_byte = (byte) (Texts.menuOptions.length - 1);
                    } else {
                        confirmMode = (byte) (confirmMode + 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    if (confirmMode == 0) {
                        scrollOffset = (byte) 0;
                    } else if (confirmMode >= scrollOffset + itemCount) {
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
                    if (confirmMode == 0) {
                        b_byte = (byte) 0;
                    } else {
                        confirmMode = (byte) (confirmMode - 1);
                        b_byte = confirmMode;
                    }
                    confirmMode = b_byte;
                    if (confirmMode == Texts.menuEntries.length - 1) {
                        scrollOffset = (byte) (Texts.menuEntries.length - itemCount);
                    } else if (confirmMode < scrollOffset && scrollOffset != 0) {
                        scrollOffset = (byte) (scrollOffset - 1);
                        break;
                    }
                }
                break;
        }

        String str = Texts.mageHints[confirmMode];
        if (PlayerData.weaponA >= 5 && confirmMode == 2) {
            str = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
        }
        dialog.setMessage(str);
    }

    private void handleTabKey(int keyCode) {
        // The character screen handles the key first. Up and down then pick entry 0 or 1, and the
        // text is refreshed only when that choice changes and the entry is not -1.
        handleCharacterKey(keyCode);
        int lastF = bonusValue;

        switch (keyCode) {
            case 2:
                bonusValue = 0;
                break;
            case 8:
                bonusValue = 1;
                break;
            case 11:
                nextScreen = -7;
                break;
        }

        if (lastF != bonusValue && PlayerData.equippedIndices[bonusValue] != -1) {
            dialog.setMessage(buildStatusText(PlayerData.equippedIndices[bonusValue]));
        }
    }

    // Quest name followed by its progress or a completion note
    private static String buildStatusText(int index) {
        // questNames is indexed by the given index, but Quests.list by index+1. The increment
        // keeps the two tables aligned.
        String description = Texts.questNames[index];
        index++;

        // goals[0] of -1 marks a quest without a counted goal. Otherwise goals[2] is progress and
        // goals[1] the target, shown as for example "(3/10)" until progress reaches the target.
        if (Quests.list[index].goals != null && Quests.list[index].goals[0] != -1) {
            if (Quests.list[index].goals[2] < Quests.list[index].goals[1]) {
                description += "(" + Quests.list[index].goals[2] + "/" + Quests.list[index].goals[1] + ")";
            } else {
                description += "(Nhi\u1ec7m v\u1ee5 h\u00f2an th\u00e0nh)";
            }
        } else if (Quests.isDone(index)) {
            description += "(Nhi\u1ec7m v\u1ee5 h\u00f2an th\u00e0nh)";
        }

        return description;
    }

}
