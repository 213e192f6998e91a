import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean needsReload;
	public static boolean soundEnabled = false;
	public static byte musicTrack = 6;
	public static byte musicState;
	public static byte subState;
	public static long frameTime;
	public static int currentScreen;
	public static int nextScreen;
	public static GameScreen gameScreen;
	public static AppController controller;
	public static int screenTicks;
	public static int[] iconImages = new int[GameConfig.iconKeys.length];
	public static int status2Image = -1;
	public static int buttonImage = -1;
	public static int overlayImage;
	public static int font4Image;
	public static int auxImage = -1;
	public static int title2Image;
	public static int popupImage = -1;
	public static int frameImage = -1;
	public static int cursorImage = -1;
	public static int arrowImage = -1;
	public static int iconImage = -1;
	public static int misc3Image;
	public static int panelBgImage;
	public static int bg1Image;
	public static int avatarImage;
	public static int bg3Image;
	public static int font1Image;
	public static int font5Image;
	public static int font8Image;
	public static int font7Image;
	public static int misc4Image;
	public static int number2Image;
	public static int menuImage;
	public static int menuBgImage;
	public static int status1Image;
	public static int title1Image;
	public static int[] slotImages;
	public static int selection;
	public static ScrollList menuList;
	public static long stateStartTime;
	public static Font smallFont;
	public static MidiPlayer music;
	public static ImageCache imageCache;
	public static long startTime;
	public static Random random;
	public static Font font;
	public static int lineCount;
	public static byte rowHeight;
	public static long lastTime;
	public static DialogBox dialog;
	public static int[][][] levelData;
	public static int[] mapFlags;
	public static byte moneyScale;
	public static int frameCount;
	public boolean paused;
	public byte selectMode;
	public byte confirmMode;
	public int previousScreen;
	public byte selectedTab;
	public byte cursorX = 0;
	public byte cursorY = 0;
	public byte offsetX = 0;
	public byte offsetY = 0;
	public byte listPage;
	public short scrollPos = 0;
	public byte effectCount;
	public int[] menuImages = {-1};
	public int selectedIndex;
	public int[] characterImages;
	public int characterImage;
	public int[] slotIconImages;
	public int starImage;
	public byte[] entryIds;
	public byte categoryCount;
	public byte category;
	public byte panelMode;
	public byte tabCount;
	public byte tabOffset;
	public byte categoryScroll;
	public int pageStart;
	public int pageEnd;
	public static ShopState shop;
	public int[] entryCounts;
	private int shopAmount;

	/** Fills the scroll list with the entries of the given menu type. */
	private void buildListMenu(byte type) {
		int[] widths = new int[1];
		String[] label = new String[1];
		widths[0] = 240;
		entryIds = new byte[20];
		// Types 7, 8, 9, 23 and 24 size the list from the item-name width. All other types size it
		// from the catalog-name width.
		if (type != 8 && type != 9 && type != 23 && type != 24 && type != 7) {
			// Width is stringWidth / 4 * 5, with integer division done first. A width of 80 or 81
			// both give 100. The top is 320 - rowHeight * 10, so a rowHeight of 16 gives 160.
			menuList.init(font.stringWidth(GameStrings.catalogNames[0]) / 4 * 5, 320 - rowHeight * 10, font,
					font.stringWidth(GameStrings.catalogNames[0]) / 4 * 5, rowHeight, 5, widths);
		} else if (currentScreen == 17) {
			int x = font.stringWidth(GameStrings.itemNames[38]) + 10;
			int offset = 0;
			// On screen 17 with category 0, the list reserves 12 rows instead of 8. With a
			// rowHeight of 16 it starts at 128 instead of 192.
			menuList.init(x, 320 - rowHeight * (category == 0 ? 12 : 8), font,
					font.stringWidth(GameStrings.itemNames[38]) + 10, rowHeight, 5, widths);
		} else {
			menuList.init(font.stringWidth(GameStrings.itemNames[38]) + 10, 320 - rowHeight * 10, font,
					font.stringWidth(GameStrings.itemNames[38]) + 10, rowHeight, 5, widths);
		}
		if (type == 14) {
			for (int i = 0; i < GameStrings.catalogNames.length; i++) {
				// A value of -1 in discovered hides the name behind "????".
				if (GameState.discovered[i] == -1) {
					label[0] = "????";
				} else {
					label[0] = GameStrings.catalogNames[i];
				}
				menuList.addItem(i, label);
			}
		}
		if (type == 6) {
			for (int i = 0; i < GameStrings.collectionNames.length; i++) {
				if (GameState.collected[i] >= 1) {
					label[0] = GameStrings.collectionNames[i];
				} else {
					label[0] = "????";
				}
				menuList.addItem(i, label);
			}
		}
		if (type == 7 || type == 8) {
			// Type 7 takes item types below 14 and type 8 takes types above 14, so type 14 is
			// never listed. If nothing matches, entryIds becomes a one-slot array holding -1, so
			// it is never empty.
			entryIds = new byte[GameState.items.length];
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			int count = 0;
			if (GameState.items != null) {
				for (int i = 0; i < GameState.items.length; i++) {
					if (GameState.items[i] != null
							&& (type == 7 && GameState.items[i].type < 14 || type == 8 && GameState.items[i].type > 14)) {
						count++;
					}
				}
				if (count == 0) {
					entryIds = new byte[1];
					entryIds[0] = -1;
				} else {
					entryIds = new byte[count];
				}
			}
			int index = 0;
			if (GameState.items != null) {
				for (int i = 0; i < GameState.items.length; i++) {
					if (GameState.items[i] != null
							&& (type == 7 && GameState.items[i].type < 14
									|| type == 8 && GameState.items[i].type > 14 && GameState.items[i].owner == 0)) {
						entryIds[index] = (byte) i;
						label[0] = GameStrings.itemNames[GameState.items[i].itemId];
						// The plus suffix is added only in type 8. For example, level 3 gives the
						// name followed by "+3".
						if (GameState.items[i].plusLevel > 0 && type == 8) {
							String name = label[0];
							label[0] = name + "+" + GameState.items[i].plusLevel;
						}
						menuList.addItem(i, label);
						index++;
					}
				}
			}
		}
		if (type == 44) {
			menuList.visibleRows = 2;
			// The two rows appear in this order. Each row's id is its index into optionNames.
			int[] options = {6, 5};
			entryIds = new byte[options.length];
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			for (int i = 0; i < options.length; i++) {
				entryIds[i] = (byte) options[i];
				label[0] = GameStrings.optionNames[options[i]];
				menuList.addItem(entryIds[i], label);
			}
		}
		if (type == 24) {
			menuList.visibleRows = 5;
			entryIds = new byte[GameState.items.length];
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			entryCounts = new int[GameState.items.length];
			int count = 0;
			for (int i = 0; i < GameState.items.length; i++) {
				// Items with owner 0 are packed to the front of entryIds. entryCounts runs
				// parallel to it, holding each item's stack count.
				if (GameState.items[i].owner == 0) {
					entryIds[count] = (byte) i;
					entryCounts[count] = GameState.items[i].count;
					label[0] = GameStrings.itemNames[GameState.items[i].itemId];
					// In this list, only item ids 26 and above get the plus suffix.
					if (GameState.items[i].itemId >= 26 && GameState.items[i].plusLevel > 0) {
						String name = label[0];
						label[0] = name + "+" + GameState.items[i].plusLevel;
					}
					menuList.addItem(entryIds[count], label);
					count++;
				}
			}
		}
		if (type == 26) {
			menuList.visibleRows = 3;
			entryIds = new byte[GameState.unlockedIds.length];
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			for (int i = 0; i < GameState.unlockedIds.length; i++) {
				entryIds[i] = GameState.unlockedIds[i];
				label[0] = GameStrings.listNames[entryIds[i]];
				menuList.addItem(entryIds[i], label);
			}
		}
		if (type == 9 || type == 23) {
			shopAmount = shop.getAmount();
			menuList.visibleRows = 5;
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			int count = 0;
			for (int i = 0; i < GameStrings.shopEntries.length; i++) {
				// A shop id is kept only when entryIds[count] was set from -1, which is what the
				// check below tests. Category 0 takes ids 0 to 5 and 21. Category 1 takes 6 to 12
				// and 18 to 20. Category 2 takes 13 to 17. Category 3 takes nothing here.
				switch (category) {
				case 0:
					if (i > 5 && i != 21) {
						break;
					}
					entryIds[count] = (byte) i;
					break;
				case 1:
					if (i >= 6 && i <= 12 || i >= 18 && i <= 20) {
						entryIds[count] = (byte) i;
					}
					break;
				case 2:
					if (i >= 13 && i <= 17) {
						entryIds[count] = (byte) i;
					}
					break;
				default:
					break;
				}
				if (entryIds[count] != -1) {
					label[0] = GameStrings.itemNames[entryIds[count]];
					menuList.addItem(entryIds[count], label);
					count++;
				}
			}
			if (category == 3) {
				// Category 3 lists the fixed ids 46 to 49. Their labels are offset by 46, so id 46
				// shows specialNames[0].
				for (int i = 46; i <= 49; i++) {
					entryIds[count] = (byte) i;
					label[0] = GameStrings.specialNames[entryIds[count] - 46];
					menuList.addItem(entryIds[count], label);
					count++;
				}
			}
			if (count > 0) {
				entryCounts = new int[count];
				if (GameState.items != null) {
					// total owned amount of each listed item
					for (int i = 0; i < entryCounts.length; i++) {
						// Counts from every stack with the same itemId are summed. For example,
						// two stacks of 3 and 4 show 7.
						for (int j = 0; j < GameState.items.length; j++) {
							if (GameState.items[j].itemId == entryIds[i]) {
								entryCounts[i] += GameState.items[j].count;
							}
						}
					}
				}
			}
		}
		if (type == 20 || type == 17) {
			menuList.visibleRows = 3;
			for (int i = 0; i < entryIds.length; i++) {
				entryIds[i] = -1;
			}
			int count = 0;
			if (panelMode == 0 && type != 17) {
				// Each tab lists skill ids from 0 up to a limit, skipping id 8 except on tab 3.
				// The limits are 9, 10, 11, 11 and 12 for tabs 0 to 4.
				switch (selectedTab) {
				case 0:
					for (int i = 0; i < GameStrings.skillNames.length; i++) {
						if (i <= 9 && i != 8) {
							entryIds[count] = (byte) i;
						}
						if (entryIds[count] != -1) {
							label[0] = GameStrings.skillNames[entryIds[count]];
							menuList.addItem(entryIds[count], label);
							count++;
						}
					}
					break;
				case 1:
					for (int i = 0; i < GameStrings.skillNames.length; i++) {
						if (i <= 10 && i != 8) {
							entryIds[count] = (byte) i;
						}
						if (entryIds[count] != -1) {
							System.out.println("id:" + entryIds[count]);
							label[0] = GameStrings.skillNames[entryIds[count]];
							menuList.addItem(entryIds[count], label);
							count++;
						}
					}
					break;
				case 2:
					for (int i = 0; i < GameStrings.skillNames.length; i++) {
						if (i <= 11 && i != 8) {
							entryIds[count] = (byte) i;
						}
						if (entryIds[count] != -1) {
							System.out.println("id:" + entryIds[count]);
							label[0] = GameStrings.skillNames[entryIds[count]];
							menuList.addItem(entryIds[count], label);
							count++;
						}
					}
					break;
				case 3:
					for (int i = 0; i < GameStrings.skillNames.length; i++) {
						if (i <= 11) {
							entryIds[count] = (byte) i;
						}
						if (entryIds[count] != -1) {
							System.out.println("id:" + entryIds[count]);
							label[0] = GameStrings.skillNames[entryIds[count]];
							menuList.addItem(entryIds[count], label);
							count++;
						}
					}
					break;
				case 4:
					for (int i = 0; i < GameStrings.skillNames.length; i++) {
						if (i <= 12 && i != 8) {
							entryIds[count] = (byte) i;
						}
						if (entryIds[count] != -1) {
							System.out.println("id:" + entryIds[count]);
							label[0] = GameStrings.skillNames[entryIds[count]];
							menuList.addItem(entryIds[count], label);
							count++;
						}
					}
					break;
				default:
					break;
				}
			} else if ((panelMode == 1 || type == 17) && GameState.items[GameState.selectedItem] != null) {
				// There is one row per slot of the selected item, and the row id is the slot
				// index.
				for (int i = 0; i < GameState.items[GameState.selectedItem].slots.length; i++) {
					entryIds[count] = (byte) i;
					if (entryIds[count] != -1) {
						// A slot value of -1 gets one label and any other negative value gets
						// another. A value of 0 or above is a skill id.
						if (GameState.items[GameState.selectedItem].slots[i] < 0) {
							label[0] = "Ch\u01b0a m\u1edf";
							if (GameState.items[GameState.selectedItem].slots[i] == -1) {
								label[0] = "Kh\u00f4ng";
							}
						} else {
							// The level is looked up in slotLevels by skill id, not by slot index.
							label[0] = GameStrings.skillNames[GameState.items[GameState.selectedItem].slots[i]]
									+ GameState.items[GameState.selectedItem].slotLevels[GameState.items[GameState.selectedItem].slots[i]]
									+ "C\u1ea5p";
						}
						menuList.addItem(entryIds[count], label);
						count++;
					}
				}
			}
		}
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
			if (musicState == 1) {
				musicState = 2;
				music.stop();
				music.setTime(0L);
				return;
			}
		} else if (command == 2) {
			if (musicState == 1) {
				musicState = 2;
				music.stop();
				return;
			}
		} else if (command == 1 && musicState != 1) {
			music.prepare(musicTrack);
			// Tracks 4 and above, except track 6, are started with play(1). All others are started
			// with play(-1).
			if (music.track >= 4 && music.track != 6) {
				music.play(1);
			} else {
				music.play(-1);
			}
			musicState = 1;
		}
	}

	/** Releases the resources of the screen being left. */
	private void leaveScreen() {
		// This must run before switchScreen, which overwrites currentScreen only at its end.
		// Otherwise the new screen's cleanup would run instead of the old one's.
		if (nextScreen == currentScreen) {
			return;
		}
		switch (currentScreen) {
		case -19:
			leaveScreenNeg19();
			return;
		case -18:
			leaveScreenNeg18();
			return;
		case -17:
			leaveScreenNeg17();
			return;
		case -16:
			leaveScreenNeg16();
			return;
		case -15:
			leaveScreenNeg15();
			return;
		case -13:
			leaveScreenNeg13();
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
			leaveScreenNeg6();
			return;
		case -5:
			leaveScreenNeg5();
			return;
		case -4:
			return;
		case -2:
			leaveScreenNeg2();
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

	private void leaveScreen21() {
		bg1Image = -1;
		status2Image = -1;
		font5Image = -1;
		status1Image = -1;
		title1Image = -1;
		font8Image = -1;
		bg3Image = -1;
		characterImage = -1;
		misc4Image = -1;
		for (int i = 0; i < slotIconImages.length; i++) {
			slotIconImages[i] = -1;
		}
		buttonImage = -1;
		title2Image = -1;
		font4Image = -1;
		font7Image = -1;
		GameScreen.effectImages[0] = -1;
		ImageCache.flushUnused();
	}

	private void leaveScreen9() {
		pageStart = 0;
		pageEnd = 0;
		ImageCache.flushUnused();
	}

	private void releaseCharacterImages() {
		number2Image = -1;
		font7Image = -1;
		title1Image = -1;
		for (int i = 0; i < GameConfig.characterImageKeys.length; i++) {
			ImageCache.release(characterImages[i]);
			characterImages[i] = -1;
		}
		for (int i = 0; i < slotImages.length; i++) {
			ImageCache.release(slotImages[i]);
			slotImages[i] = -1;
		}
		ImageCache.release(avatarImage);
		avatarImage = -1;
		// keep only the skill images used by the selected item's slots
		for (int i = 0; i < GameScreen.skillImages.length - 1; i++) {
			for (int j = 0; j < GameState.items[GameState.selectedItem].slots.length
					&& i != GameState.items[GameState.selectedItem].slots[j]; j++) {
				if (j == GameState.items[GameState.selectedItem].slots.length - 1) {
					ImageCache.release(GameScreen.skillImages[i]);
					GameScreen.skillImages[i] = -1;
				}
			}
		}
		ImageCache.release(iconImages[4]);
		iconImages[4] = -1;
		ImageCache.release(overlayImage);
		overlayImage = -1;
		// flushUnused runs after every release and every cleared handle.
		ImageCache.flushUnused();
	}

	private void leaveScreen8() {
		pageStart = 0;
		pageEnd = 0;
		for (int i = 0; i < slotImages.length; i++) {
			ImageCache.release(slotImages[i]);
			slotImages[i] = -1;
		}
		ImageCache.release(overlayImage);
		overlayImage = -1;
		// The scene state is restored before the dialog and the list are cleared.
		SceneLoader.restore(gameScreen.scene.states[gameScreen.scene.stateIndex]);
		dialog.clear();
		menuList.reset();
		ImageCache.flushUnused();
	}

	private static void leaveScreen17() {
		SceneLoader.restore(gameScreen.scene.states[gameScreen.scene.stateIndex]);
		menuList.reset();
	}

	private static void leaveScreen20() {
		SceneLoader.restore(gameScreen.scene.states[gameScreen.scene.stateIndex]);
		dialog.clear();
		menuList.reset();
		for (int i = 0; i < slotImages.length; i++) {
			ImageCache.release(slotImages[i]);
			slotImages[i] = -1;
		}
		ImageCache.release(iconImages[4]);
		iconImages[4] = -1;
		avatarImage = -1;
		misc4Image = -1;
		number2Image = -1;
		bg3Image = -1;
		title1Image = -1;
		status1Image = -1;
		overlayImage = -1;
		title2Image = -1;
		font5Image = -1;
		panelBgImage = -1;
		misc3Image = -1;
		bg1Image = -1;
		ImageCache.flushUnused();
	}

	private static void leaveScreen6() {
		SceneLoader.restore(gameScreen.scene.states[gameScreen.scene.stateIndex]);
		dialog.clear();
		menuList.reset();
		menuBgImage = -1;
		menuImage = -1;
		ImageCache.flushUnused();
	}

	private static void leaveScreen19() {
		number2Image = -1;
		bg3Image = -1;
		title1Image = -1;
		panelBgImage = -1;
		misc3Image = -1;
		bg1Image = -1;
		ImageCache.flushUnused();
	}

	private static void leaveScreen14() {
		SceneLoader.restore(gameScreen.scene.states[gameScreen.scene.stateIndex]);
		dialog.clear();
		menuList.reset();
	}

	private void drawTabBar(Graphics g) {
		tabCount = (byte) GameConfig.tabFrames.length;
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		RenderUtil.drawBackground(g, misc3Image, bg1Image, 240, 320);
		// For example, 5 tabs start at 220 / 5 + 4 = 48, and each tab is placed 20 pixels after
		// the previous one.
		int startX = 220 / tabCount + 4;
		// The font4 strip holds 8 frames stacked vertically. The clip shows one frame, and the
		// image is shifted up by (tabFrames[i] - 5) frames, so a value of 5 shows the top frame.
		int frameHeight = ImageCache.images[font4Image].getHeight() / 8;
		// tabs left of the selection first, then the rest from the right, so the selected tab is drawn last
		for (int i = 0; i < selectedTab; i++) {
			int highlighted = 0;
			// Highlighting compares against i + tabOffset and applies only in panelMode 0.
			if (selectedTab == i + tabOffset && panelMode == 0) {
				g.setColor(16711680);
				highlighted = 1;
			} else {
				g.setColor(16777215);
			}
			RenderUtil.drawTab(g, title2Image, startX + i * 20, 3, 60, highlighted, 2);
			g.setClip(startX + i * 20 + 7, 8, ImageCache.images[font4Image].getWidth(), frameHeight);
			g.drawImage(ImageCache.images[font4Image], startX + 7 + i * 20, 8 - frameHeight * (GameConfig.tabFrames[i] - 5), 0);
		}
		for (int i = tabCount - 1; i >= selectedTab; i--) {
			int highlighted = 0;
			if (selectedTab == i + tabOffset && panelMode == 0) {
				g.setColor(16711680);
				highlighted = 1;
			} else {
				g.setColor(16777215);
			}
			RenderUtil.drawTab(g, title2Image, startX + i * 20, 3, 60, highlighted, 2);
			g.setClip(startX + i * 20 + 7, 8, ImageCache.images[font4Image].getWidth(), frameHeight);
			g.drawImage(ImageCache.images[font4Image], startX + 7 + i * 20, 8 - frameHeight * (GameConfig.tabFrames[i] - 5), 0);
		}
		// The clip is reset to the full screen so the soft keys are not cut off by the last tab's
		// clip.
		g.setClip(0, 0, 240, 320);
		// Soft key 1 is hidden on screens 10 and 1. Soft key 2 is hidden on screen 2.
		if (currentScreen != 10 && currentScreen != 1) {
			drawSoftKey(g, 0, 216, 315, (byte) 1);
		}
		if (currentScreen != 2) {
			drawSoftKey(g, 0, 216, 315, (byte) 2);
		}
		g.setClip(0, 0, 240, 320);
	}

	/** Loads the resources of the requested screen and makes it current. */
	private void switchScreen() {
		// This comes before the equality check, so requesting -7 while already on -7 still reloads
		// it.
		if (nextScreen == -7 && needsReload) {
			gameScreen.reload();
		}
		if (nextScreen == currentScreen) {
			return;
		}
		System.out.println("frameStateNew = " + nextScreen);
		if (currentScreen == -7) {
			GameScreen.sceneActive = false;
		}
		// screenTicks is reset before the enter method runs, so the new screen counts from 0.
		screenTicks = 0;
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
			enterScreenNeg8();
			break;
		case -7:
			enterScreenNeg7();
			break;
		case -6:
			enterScreenNeg6();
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
			enterScreenNeg2();
			break;
		case 1:
			enterModeScreen((byte) 1);
			break;
		case 2:
			enterScreen2();
			break;
		case 3:
			enterScreen3();
			break;
		case 4:
			enterModeScreen((byte) 0);
			break;
		case 5:
			enterScreen5();
			break;
		case 6:
			enterScreen6();
			break;
		case 7:
			enterScreen7();
			break;
		case 8:
			enterScreen8();
			break;
		case 9:
			enterScreen9();
			break;
		case 10:
			enterScreen10();
			break;
		case 11:
			enterScreen11();
			break;
		case 12:
			enterScreen12();
			break;
		case 14:
			enterScreen14();
			break;
		case 16:
			enterScreen16();
			break;
		case 17:
			enterScreen17();
			break;
		case 18:
			enterScreen18();
			break;
		case 19:
			enterScreen19();
			break;
		case 20:
			enterScreen20();
			break;
		case 21:
			enterScreen21();
			break;
		case 22:
			enterScreen22();
			break;
		case 23:
			enterScreen23();
			break;
		case 24:
			enterScreen24();
			break;
		case 25:
			enterScreen25();
			break;
		case 26:
			enterScreen26();
			break;
		case 56:
			enterScreen56();
			break;
		case 57:
			enterScreen57();
			break;
		case 58:
			enterScreen58();
			break;
		default:
			break;
		}
		// These assignments come last so the enter methods still see the old currentScreen, which
		// buildListMenu checks against 17. An unknown screen number still becomes current, with
		// nothing loaded for it.
		previousScreen = currentScreen;
		currentScreen = nextScreen;
	}

	private static void enterScreen58() {
		misc3Image = ImageCache.acquire("ui_misc3");
		imageCache.loadPending();
	}

	private void enterScreen26() {
		misc3Image = ImageCache.acquire("ui_misc3");
		buttonImage = ImageCache.acquire("ui_button");
		category = 0;
		panelMode = 0;
		categoryCount = 2;
		starImage = ImageCache.acquire("ui_star");
		misc4Image = ImageCache.acquire("ui_misc4");
		dialog.setSize(180, 45);
		dialog.setText("Ng\u01b0\u1eddi c\u00f3 th\u1ec3 gi\u00fap \u0111\u01b0\u1ee3c th\u00ec t\u1ed1t qu\u00e1");
		// The reward text applies when the quest one past questIndex[1] has status 3. In that case
		// panelMode becomes 4.
		if (GameState.questIndex[1] != -1 && QuestData.quests[GameState.questIndex[1] + 1].status == 3) {
			panelMode = 4;
			dialog.setText("V\u1ea5t v\u1ea9 qu\u00e1, \u0111\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng c\u1ee7a ng\u01b0\u1eddi");
		}
		imageCache.loadPending();
	}

	private void enterScreen21() {
		bg1Image = ImageCache.acquire("ui_bg1");
		misc3Image = ImageCache.acquire("ui_misc3");
		status2Image = ImageCache.acquire("ui_status2");
		font5Image = ImageCache.acquire("ui_font5");
		status1Image = ImageCache.acquire("ui_status1");
		title1Image = ImageCache.acquire("ui_title1");
		font8Image = ImageCache.acquire("ui_font8");
		bg3Image = ImageCache.acquire("ui_bg3");
		font1Image = ImageCache.acquire("ui_font1");
		characterImage = ImageCache.acquire(GameConfig.characterImageKeys[1]);
		number2Image = ImageCache.acquire("ui_number2");
		misc4Image = ImageCache.acquire("ui_misc4");
		slotIconImages = new int[GameConfig.slotImageKeys.length];
		for (int i = 0; i < slotIconImages.length; i++) {
			slotIconImages[i] = ImageCache.acquire(GameConfig.slotImageKeys[i]);
		}
		buttonImage = ImageCache.acquire("ui_button");
		title2Image = ImageCache.acquire("ui_title2");
		font4Image = ImageCache.acquire("ui_font4");
		font7Image = ImageCache.acquire("ui_font7_1");
		dialog.setSize(180, 45);
		String prefix = "C\u01b0\u1eddng h\u00f3a c\u1ea7n ti\u00eau hao ng\u00e2n l\u01b0\u1ee3ng";
		String text;
		// upgradeCosts is indexed by levels 0 to 3. At level 4 or above, the cost is replaced by
		// the max-level text.
		if (GameState.upgradeLevels[1] < 4) {
			text = prefix + GameState.upgradeCosts[GameState.upgradeLevels[1]];
		} else {
			text = "\u0110\u00e3 n\u00e2ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t";
		}
		dialog.setText(text);
		GameScreen.effectImages[0] = ImageCache.acquire(GameConfig.effectImageKeys[2]);
		imageCache.loadPending();
	}

	private void enterScreenNeg15() {
		// Entering this screen always starts with the cursor and scroll offsets at the origin.
		offsetX = 0;
		offsetY = 0;
		cursorX = 0;
		cursorY = 0;
		menuImages[0] = ImageCache.acquire("caidan_13");
		imageCache.loadPending();
	}

	private void enterScreen9() {
		panelMode = 0;
		categoryScroll = 0;
		category = 0;
		categoryCount = (byte) GameStrings.categoryNames.length;
		listPage = 1;
		dialog.textColor = 16768094;
		dialog.setSize(180, 45);
		// The handle returned here is not stored in any field.
		ImageCache.acquire("ui_number4");
		imageCache.loadPending();
	}
}
