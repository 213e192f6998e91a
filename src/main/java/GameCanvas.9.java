import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean exitRequested;
	public static byte menuMode2;
	public static long lastTickTime;
	public static int screenId2;
	public static int nextScreen;
	public static GameScreen gameWorld;
	public static RecordStorage recordStore;

	public static int frameCount;
	public static int font7ImageId;
	public static int buttonImageId;
	public static int numberImageId;
	public static int extraImageId;
	public static int iconImageId;

	public static ScrollList cursor;
	public static long lastInputTime;
	public static DialogBox dialog;
	/**
	 * These are particle groups for spawnParticles; a null entry is a free slot.
	 */
	public static int[][][] levelData;
	/**
	 * This is the divisor for shop prices. loadGame sets it to 2 when unlockA is 1.
	 */
	public static byte moneyScale;
	public static int loadState;
	public static int dialogState;

	public boolean paused;
	public int introFrame;
	public byte amount;
	public int itemIndexA;
	public int[] choiceImageIds;
	public byte[] itemIds;
	public byte itemCount;
	public byte confirmMode;
	public byte dialogMode;

	public byte savedCursorE;
	public byte savedCursorF;
	public byte scrollOffset;
	public byte commandState;
	public static GameCanvas2 dialogBox;
	public static GameCanvas canvasRef;
	public int[] itemCounts;
	public byte dirInput;
	public int itemId;
	public static boolean bonusUnlocked;
	public static int gameTick;
	public static int[][] itemTable;
	public byte rewardByte;
	public byte rewardFlagA;
	public byte rewardFlagB;
	public byte[] menuOrder;

	private void handleBuyKey(int key) {
		switch (key) {
			case 5 : 
			case 10 : {
				// The price is the last entry of the item's price row divided by moneyScale. The
				// same quotient is taken from coins and added to score.
				if (GameState.coins >= GameConfig.itemPrices[this.itemId][GameConfig.itemPrices[this.itemId].length - 1] / moneyScale) {
					GameState.coins -= GameConfig.itemPrices[this.itemId][GameConfig.itemPrices[this.itemId].length - 1] / moneyScale;
					GameState.score += GameConfig.itemPrices[this.itemId][GameConfig.itemPrices[this.itemId].length - 1] / moneyScale;
					ActionEntry itemObj = new ActionEntry((byte) this.itemId, 1);
					gameWorld.blockFlag = false;
					// extraFlags is indexed from item 31, so itemId must be at least 31 here.
					GameState.extraFlags[this.itemId - 31] = 0;
					GameState.addItem(itemObj);
					Notifier.show("MuaThành công");
				} else if (GameConfig.unlockD == 1) {
					dialogState = 1;
					dialogBox.showResult(dialogState, canvasRef);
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
		// Mode 4 completes the quest on any key, before the key is examined.
		if (dialogMode == (byte) 4) {
			dialogMode = 0;
			gameWorld.canvas.addTextWithValue("Hoàn thành nhiệm vụ" + GameStrings.eventTexts[GameState.unlockFlags[1]], 30);
			nextScreen = -7;
			for (int idx = 0; idx < GameState.questOffers.length; idx++) {
				GameState.questOffers[idx] = -1;
			}
			gameWorld.claimReward(GameState.unlockFlags[1]);
			GameState.updateLastRowIndex();
			fillMapDrops();
			return;
		}
		switch (key) {
			case 2 : {
				if (dialogMode == (byte) 0) {
					commandState--;
					commandState = commandState < 0 ? (byte) 0 : commandState;
				}
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == (byte) 0) {
					// commandState runs from 0 to questOffers.length. The extra last position is
					// the leave entry.
					if (commandState == GameState.questOffers.length) {
						nextScreen = -7;
						return;
					}
					if (GameState.unlockFlags[1] == GameState.questOffers[commandState]) {
						Notifier.show("Đã nhận nhiệm vụ");
						return;
					}
					dialogMode = 1;
					dialog.showText(GameStrings.questDescriptions[GameState.questOffers[commandState]]);
					return;
				} else if (dialogMode == 1 || dialogMode == (byte) 2) {
					// With a quest already active, the first confirm only moves to mode 2. A
					// second confirm replaces the active quest.
					if (GameState.unlockFlags[1] != -1 && dialogMode != (byte) 2) {
						dialogMode = 2;
						return;
					}
					dialogMode = (byte) 0;
					GameState.unlockFlags[1] = GameState.questOffers[commandState];
					gameWorld.openSlot(GameState.questOffers[commandState]);
					gameWorld.canvas.addTextWithValue("Nhận nhiệm vụ：" + GameStrings.eventTexts[GameState.questOffers[commandState]], 30);
					nextScreen = -7;
					commandState = (byte) 0;
					return;
				}
				break;
			}
			case 8 : {
				if (dialogMode == (byte) 0) {
					commandState++;
					commandState = commandState > GameState.questOffers.length ? (byte) GameState.questOffers.length : commandState;
				}
				break;
			}
			case 11 : {
				if (dialogMode == (byte) 1) {
					dialogMode = 0;
					dialog.showText("Người có thể giúp được thì tốt quá");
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
					commandState = (byte) (commandState == GameStrings.repairOptions.length - 1 ? GameStrings.repairOptions.length - 1 : commandState + 1);
					if (commandState == 0) {
						scrollOffset = 0;
					} else if (commandState >= scrollOffset + itemCount) {
						scrollOffset++;
					}
				} else if (dialogMode == 1) {
					cursor.moveSelection(8);
				} else if (dialogMode == (byte) 2) {
					commandState = (byte) (commandState == 0 ? 1 : 0);
				}
				break;
			}
			case 2 : {
				if (dialogMode == 0) {
					commandState = commandState == 0 ? (byte) 0 : (byte) (commandState - 1);
					if (commandState == GameStrings.repairOptions.length - 1) {
						scrollOffset = (byte) (GameStrings.repairOptions.length - itemCount);
					} else if (commandState < scrollOffset && scrollOffset != 0) {
						scrollOffset = (byte) (scrollOffset - 1);
					}
				} else if (dialogMode == 1) {
					cursor.moveSelection(2);
				} else if (dialogMode == (byte) 2) {
					commandState = (byte) (commandState == 0 ? 1 : 0);
				}
				break;
			}
			case 6 : {
				dirInput = 1;
				break;
			}
			case 4 : {
				dirInput = 3;
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == 0) {
					showTutorial((byte) 9);
					// When the first id is -1, no description is shown.
					if (itemIds[0] != -1) {
						if (itemIds[cursor.selected] >= 18 && itemIds[cursor.selected] <= 20) {
							dialog.showText(GameStrings.itemEffects[itemIds[0]] + ("Chỉ cần kích hoạt 1 lần"));
						} else if (itemIds[cursor.selected] >= 46 && itemIds[cursor.selected] <= 48) {
							dialog.showText("Chọn");
						} else {
							dialog.showText(GameStrings.itemEffects[itemIds[0]]);
						}
					}
					dialogMode++;
					cursor.scrollOffset = 0;
					cursor.selected = 0;
				} else if (dialogMode == 1) {
					// Items 18, 19, 20 and 47 are one-time unlocks. Once their GameConfig flag is
					// 1 they cannot be bought again.
					if (itemIds[cursor.selected] == 18 && GameConfig.unlockA == 1 || itemIds[cursor.selected] == 19 && GameConfig.unlockB == 1
							|| itemIds[cursor.selected] == 20 && GameConfig.unlockC == 1 || itemIds[cursor.selected] == 47 && GameConfig.unlockD == 1) {
						Notifier.show("Đã kích hoạt");
					} else if (itemCounts[cursor.selected] == 99) {
						Notifier.show("Số lượngĐã đầy");
					} else if (commandState == 3 || GameState.coins >= GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale) {
						if (commandState == 1 || commandState == 3) {
							if (commandState != 3) {
								GameState.coins -= GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale;
								GameState.score += GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale;
								Notifier.show(GameStrings.itemEffects[itemIds[cursor.selected]]);
							}
							runAction(itemIds[cursor.selected], commandState == 3 ? (byte) 0 : (byte) GameConfig.itemPrices[itemIds[cursor.selected]][1]);
						} else {
							// Any other commandState opens the quantity step (mode 3), starting at
							// one unit.
							dialogMode = 3;
							amount = 1;
							dirInput = -1;
							updateFuse();
						}
					} else if (GameConfig.unlockD == 1) {
						dialogState = 1;
						dialogBox.showResult(dialogState, canvasRef);
					} else {
						Notifier.show(GameStrings.itemNames[40] + ("Không đủ"));
					}
				} else if (dialogMode == 3) {
					// The unit price is divided before multiplying, so the remainder is lost on
					// every unit: price 25, moneyScale 2, amount 3 costs 12 * 3 = 36, not 37.
					if (GameState.coins >= GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale * amount) {
						GameState.coins -= GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale * amount;
						GameState.score += GameConfig.itemPrices[itemIds[cursor.selected]][2] / moneyScale * amount;
						Notifier.show("MuaThành công");
						GameState.addItem(new ActionEntry(itemIds[cursor.selected], amount));
						// The selection and scroll offset are captured before showTutorial(9) and
						// written back after it, so the list stays on the item just bought.
						savedCursorE = (byte) cursor.selected;
						savedCursorF = (byte) cursor.scrollOffset;
						showTutorial((byte) 9);
						cursor.selected = savedCursorE;
						cursor.scrollOffset = savedCursorF;
					} else if (GameConfig.unlockD == 1) {
						dialogState = 1;
						dialogBox.showResult(dialogState, canvasRef);
					} else {
						Notifier.show(GameStrings.itemNames[40] + ("Không đủ"));
					}
					dialogMode = 1;
				}
				break;
			}
			case 11 : {
				if (dialogMode == 0) {
					if (screenId2 == 23) {
						nextScreen = 22;
					} else {
						nextScreen = -7;
					}
				} else if (dialogMode == 1) {
					commandState = (byte) 0;
					dialogMode--;
					if (screenId2 != 23) {
						cursor.reset();
						dialog.close();
					}
				} else if (dialogMode == (byte) 4) {
					dialogMode = 1;
					commandState = (byte) 0;
				} else if (dialogMode == 3) {
					dialogMode = 1;
				}
				break;
			}
		}
		// Refreshes the description for the current selection after every key while browsing,
		// except in state 3.
		if (dialogMode == 1 && commandState != 3) {
			if (itemIds[cursor.selected] >= 18 && itemIds[cursor.selected] <= 20) {
				dialog.showText(GameStrings.itemEffects[itemIds[cursor.selected]] + ("Chỉ cần kích hoạt 1 lần"));
			} else {
				dialog.showText(GameStrings.itemEffects[itemIds[cursor.selected]]);
			}
		}
	}

	private void handleItemKey(int key) {
		switch (key) {
			case 2 : {
				cursor.moveSelection(2);
				break;
			}
			case 4 : {
				dirInput = 3;
				break;
			}
			case 6 : {
				dirInput = 1;
				break;
			}
			case 8 : {
				cursor.moveSelection(8);
				break;
			}
			case 5 : 
			case 10 : {
				if (dialogMode == (byte) 0) {
					// An item count of 1 or less is treated as nothing to sell.
					if (GameState.itemCount <= 1) {
						Notifier.show("KhôngVật phẩm");
					} else {
						dialogMode = 3;
						amount = 1;
					}
				} else if (dialogMode == 1) {
				} else if (dialogMode == 3) {
					// Sell price is a tenth of price column 2, or of column 6 for typeId 26 and
					// above. A column value of 250 sold 3 times gives 25 * 3 = 75 coins.
					int price = GameConfig.itemPrices[GameState.items[itemIds[cursor.selected]].typeId][2] / 10;
					price = GameState.items[itemIds[cursor.selected]].typeId >= 26 ? GameConfig.itemPrices[GameState.items[itemIds[cursor.selected]].typeId][6] / 10
							: price;
					GameState.coins += price * amount;
					GameState.consumeItemAt(itemIds[cursor.selected], amount);
					showTutorial((byte) 24);
					dialogMode = 0;
					Notifier.show(GameStrings.itemNames[40] + "+" + price * amount);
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
		// Types 26 and above show their attack, critical and evasion bonuses. Lower types show
		// their effect text.
		if (GameState.itemCount > 1) {
			dialog.showText(GameState.items[itemIds[cursor.selected]].typeId >= 26
					? "Công kích+" + GameState.items[itemIds[cursor.selected]].attack + " " + "Hội tâm+" + GameState.items[itemIds[cursor.selected]].critical + " "
							+ "Tránh+" + GameState.items[itemIds[cursor.selected]].evasion
					: GameStrings.itemEffects[GameState.items[itemIds[cursor.selected]].typeId]);
		}
	}

	public final void showNotify() {
		paused = false;
		if (exitRequested) {
			lastInputTime = lastTickTime;
		}
		// loadState 2 is set by a successful dialog 0 and loadState 3 by a failed one. Both are
		// consumed here when the canvas is shown again. On screen 9 the flag is cleared without
		// acting on it.
		if (loadState == 2) {
			if (screenId2 != 9) {
				gameWorld.idleTimer = 40;
				nextScreen = -7;
			}
			loadState = 0;
		} else if (gameWorld.gameState == 61) {
			gameWorld.idleTimer = 42;
			nextScreen = -7;
		} else if (loadState == 3) {
			if (screenId2 != 9) {
				gameWorld.world.sprites[gameWorld.world.playerIndex].y += 40;
				gameWorld.world.sprites[gameWorld.destX].timers.duration = 1;
				nextScreen = -7;
			}
			loadState = 0;
		}
	}

	// Each particle holds x, y, dx, dy, remaining life and a variant value.
	private static void spawnParticles(int slot, int count, int startX, int startY, int spreadX, int spreadY, int baseLife, boolean fixedSpread) {
		int target = -1;
		// An out-of-range slot means the group takes the first null slot. If every slot is taken,
		// the group is dropped silently.
		if (slot < 0 || slot > levelData.length - 1) {
			for (int idx = 0; idx < levelData.length; idx++) {
				if (levelData[idx] == null) {
					levelData[idx] = new int[count][6];
					target = idx;
					break;
				}
			}
			if (target < 0) {
				return;
			}
		} else {
			levelData[slot] = new int[count][6];
			target = slot;
		}
		for (int idx = 0; idx < count; idx++) {
			levelData[target][idx][0] = startX;
			levelData[target][idx][1] = startY;
			if (!fixedSpread) {
				// Without fixedSpread, each quarter of the group goes to one diagonal quadrant.
				// For count 8: particles 0-1 go up-left, 2-3 down-left, 4-5 up-right, 6-7
				// down-right.
				if (idx < count / 4) {
					levelData[target][idx][2] = -RenderUtil.randomBelow(spreadX);
					levelData[target][idx][3] = -RenderUtil.randomBelow(spreadY);
				} else if (idx < count / 2) {
					levelData[target][idx][2] = -RenderUtil.randomBelow(spreadX);
					levelData[target][idx][3] = RenderUtil.randomBelow(spreadY);
				} else if (idx < count * 3 / 4) {
					levelData[target][idx][2] = RenderUtil.randomBelow(spreadX);
					levelData[target][idx][3] = -RenderUtil.randomBelow(spreadY);
				} else {
					levelData[target][idx][2] = RenderUtil.randomBelow(spreadX);
					levelData[target][idx][3] = RenderUtil.randomBelow(spreadY);
				}
			} else {
				// With fixedSpread, every particle takes the sign of randomBelow as it is.
				levelData[target][idx][2] = RenderUtil.randomBelow(spreadX);
				levelData[target][idx][3] = RenderUtil.randomBelow(spreadY);
			}
			levelData[target][idx][4] = RenderUtil.randomBelow(5) + baseLife;
			levelData[target][idx][5] = RenderUtil.randomBelow(3);
			// A zero horizontal speed is nudged by one either way for rolls below 66. Rolls of 66
			// and above leave it at zero.
			if (levelData[target][idx][2] == 0) {
				int roll = RenderUtil.randomBelow(100);
				if (roll < 33) {
					levelData[target][idx][2]++;
				} else if (roll < 66) {
					levelData[target][idx][2]--;
				}
			}
		}
	}

	public static void drawParticles(Graphics graphics, int[][] particles, int fillColor, int lineColor, int size, boolean streaks) {
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx][4] > 0) {
				if (streaks) {
					// A lineColor of 0 or less means no fixed line colour, so pure black cannot be
					// used as the line colour.
					if (lineColor <= 0) {
						// Each channel is 150 plus randomBelow(100), then one channel is forced to
						// 255.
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
	 * Returns true when no particle has life left, including for an empty array. Dead particles
	 * are not moved.
	 */
	public static boolean updateParticles(int[][] particles) {
		boolean allDone = true;
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx][4] > 0) {
				allDone = false;
				particles[idx][0] += particles[idx][2];
				particles[idx][1] += particles[idx][3];
				// Horizontal speed beyond ±1 shrinks by 1 or 2 on some ticks, so drift slows. A
				// speed of 2 can drop straight to 0.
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
				// Vertical speed is pulled toward 4. Above 4 it slows, negative speeds rise by 2,
				// and 0 to 3 rise by 1, so particles end up falling.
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

	public final void updateState() {
		if (dialogBox.isSuccess(dialogState)) {
			switch (dialogState) {
				case 0 : {
					GameConfig.unlockD = 1;
					loadState = 2;
					// Coins are capped at 999999 when the reward is added.
					GameState.coins = Math.min(GameState.coins + 5000, 999999);
					// Only this reward is written to storage at once, including the unlockD flag
					// just set.
					saveGame();
					pendingNext = dialogBox.getBalance();
					break;
				}
				case 1 : {
					GameState.coins = Math.min(GameState.coins + 50000, 999999);
					pendingNext = dialogBox.getBalance();
					break;
				}
				case 2 : {
					GameScreen.reviving = true;
					pendingNext = dialogBox.getBalance();
					break;
				}
				case 3 : {
					bonusUnlocked = true;
					GameConfig.unlockB = 1;
					pendingNext = dialogBox.getBalance();
				}
			}
			return;
		}
		switch (dialogState) {
			case 0 : {
				// Only dialog 0 has a failure action, and showNotify picks it up.
				loadState = 3;
				break;
			}
		}
	}

	private int pendingNext;

	/**
	 * Record 1 layout, shared with saveGame: four unlock bytes, the int gameTick, then column 0 of
	 * each itemTable row. A missing record leaves all values unchanged.
	 */
	private static void loadGame() {
		RecordStorage rmsMgr = new RecordStorage("Item");
		byte[] data;
		if ((data = rmsMgr.loadRecord(1)) == null) {
			return;
		}
		// readOffset is a shared static cursor and must be reset before each read or write.
		GameState.readOffset = 0;
		GameConfig.unlockA = data[GameState.readOffset++];
		// unlockA halves purchase prices through moneyScale.
		if (GameConfig.unlockA == 1) {
			moneyScale = 2;
		}
		GameConfig.unlockB = data[GameState.readOffset++];
		GameConfig.unlockC = data[GameState.readOffset++];
		GameConfig.unlockD = data[GameState.readOffset++];
		gameTick = GameState.readInt(data);
		for (int idx = 0; idx < itemTable.length; idx++) {
			itemTable[idx][0] = GameState.readInt(data);
		}
	}

	private static void saveGame() {
		// The size is 4 flag bytes, 4 for gameTick and 4 per itemTable row, so 10 rows give 48
		// bytes. The field order must match loadGame.
		byte[] data = new byte[8 + itemTable.length * 4];
		GameState.readOffset = 0;
		RecordStorage rmsMgr = new RecordStorage("Item");
		data[GameState.readOffset++] = GameConfig.unlockA;
		data[GameState.readOffset++] = GameConfig.unlockB;
		data[GameState.readOffset++] = GameConfig.unlockC;
		data[GameState.readOffset++] = GameConfig.unlockD;
		GameState.writeInt(data, gameTick);
		for (int idx = 0; idx < itemTable.length; idx++) {
			GameState.writeInt(data, itemTable[idx][0]);
		}
		rmsMgr.saveRecord(1, data);
		// The status text needs a panel, so one is created if the world has none yet.
		if (gameWorld.canvas == null) {
			gameWorld.canvas = new FloatTextPanel();
		}
		gameWorld.canvas.addText(GameStrings.saveStatusLabels[2]);
	}

	public final void compactMenu() {
		rewardByte = 0;
		rewardFlagA = 0;
		rewardFlagB = 0;
		if (rewardByte == (byte) 1) {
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
		byte[] iMenuIdxs = GameStrings.menuItemOffsets;
		int cnt = 0;
		// Positions 5, 6, 8 and 9 refer to the uncompacted offset list. A second call would index
		// the already shortened array.
		if (rewardByte == (byte) 0) {
			iMenuIdxs[8] = -1;
			cnt++;
		}
		if (rewardFlagA == (byte) 0) {
			iMenuIdxs[5] = -1;
			cnt++;
		}
		if (rewardFlagB == (byte) 0) {
			iMenuIdxs[6] = -1;
			cnt++;
		}
		// Entry 9 is always removed.
		iMenuIdxs[9] = -1;
		cnt++;
		byte[] newMenu = new byte[iMenuIdxs.length - cnt];
		int idxB = 0;
		for (int idx = 0; idx < iMenuIdxs.length; idx++) {
			// -1 marks a removed entry, so a real offset of -1 would also be dropped.
			if (iMenuIdxs[idx] != -1) {
				newMenu[idxB++] = iMenuIdxs[idx];
			}
		}
		GameStrings.menuItemOffsets = newMenu;
	}
}
