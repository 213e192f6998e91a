import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static long lastTickTime;
  public static boolean globalFlag;
  public static byte menuMode2;
  public static int screenId2;
  public static GameScreen gameWorld;
  public static GameModule module;
  public static int globalValue;
  public static int[] imageIds = new int[GameConfig.icons.length];
  public static int coinIconIndex;
  public static int panelX;
  public static int imgMisc3;
  public static int bgImage2Id;
  public static int arrowImageId;
  public static int bgImage3Id;
  public static int font7ImageId;
  public static int buttonImageId;
  public static int numberImageId;
  public static int barY;
  public static int barWidth;
  public static int counterImageId;
  public static ScrollList cursor;
  public static ImageCache imageCache;
  public static Font font;
  public static int fontLineOffset;
  public static int lineHeight;
  public static byte fontBaseline;
  public static DialogBox dialog;
  public static byte moneyScale;
  public byte colorIndex;
  public int cursorX, cursorY;
  public int[] iconImageIds;
  public int gridIconId;
  public byte[] itemIds;
  public byte itemCount;
  public byte confirmMode;
  public byte dialogMode;
  public int costPreview;
  public byte cursorOffset;
  public byte scrollOffset;
  public int leftInset, rowOffsetY;
  public int[] itemCounts;
  private int pendingNext;
  public int bonusValue;
  public static boolean bonusUnlocked;
  public static int gameTick;
  private void paintMain(Graphics g) {
    g.setClip(0, 0, 240, 320);
    RenderUtil.drawPanel(g, imgMisc3, 10, 5, 220, 200, 2039593);
    if (dialogMode == 0) {
      drawSlotRow(g);
    }
    // Content shows only when weaponA reaches colorIndex + 1. Otherwise the locked text is drawn.
    if (GameState.weaponA >= colorIndex + 1) {
      int x = 20;
      int y = 33;
      if (dialogMode == 0) {
        paintCharacterInfo(g, 25, 33);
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
      // Dividing by moneyScale assumes it is non-zero. The glyph table maps '-' to glyph 0,
      // '1'..'9' to 1..9 and '0' to 10.
      String costStr = "-" + (costPreview / moneyScale);
      RenderUtil.drawDigitString(g, ImageCache.images[coinIconIndex], 230 + x, lineHeight * 3 + 5 + y, 1, 2, digits, costStr);
      drawItemList(g);
      // Once the list is drawn, with a dialog open, the weaponB slot is drawn on top of it.
      if (dialogMode >= 1) {
        drawItemSlot(g, GameState.weaponB, 10, 70, (byte) 1);
      }
    }
    else {
      g.setClip(0, 0, 240, 320);
      g.setColor(12122110);
      g.drawString("Chưa mở", 120, 110, 17);
    }
    paintFrame(g, true);
  }
  private void drawSlotRow(Graphics g) {
    int startX = 18;
    int unusedPad = 0;
    int count = 5;
    int offset = 0;
    if (screenId2 == 19) {
      count = 4;
      startX = 40;
      offset = 1;
    }
    // Slots before colorIndex are drawn left to right, the rest right to left down to colorIndex.
    // A slot is highlighted (frame 1) when index + cursorOffset equals colorIndex, and only with
    // no dialog open.
    for (int index = 0; index < colorIndex; ++index) {
      int frame = 0;
      if (colorIndex == index + cursorOffset && dialogMode == 0) {
        frame = 1;
      }
      // The icon sheet holds 5 stacked icons. Clipping to one fifth and shifting the image up by
      // slotHeight * (index + offset) shows icon index + offset. Screen 19 shows 4 slots starting
      // from sheet row 1.
      short slotHeight = (short) (ImageCache.images[iconImageIds[frame]].getHeight() / 5);
      RenderUtil.drawBarBorder(g, panelX, startX + index * 38, 10, 50, frame, 2);
      g.setClip(startX + index * 38 + 10, 15, ImageCache.images[iconImageIds[frame]].getWidth(),
          slotHeight);
      g.drawImage(ImageCache.images[iconImageIds[frame]], startX + 10 + index * 38,
          15 - slotHeight * (index + offset), 0);

    }
    for (int index = count - 1; index >= colorIndex; --index) {
      int frame = 0;
      if (colorIndex == index + cursorOffset && dialogMode == 0) {
        frame = 1;
      }
      short slotHeight = (short) (ImageCache.images[iconImageIds[frame]].getHeight() / 5);
      RenderUtil.drawBarBorder(g, panelX, startX + index * 38, 10, 50, frame, 2);
      g.setClip(startX + index * 38 + 10, 15, ImageCache.images[iconImageIds[frame]].getWidth(),
          slotHeight);
      g.drawImage(ImageCache.images[iconImageIds[frame]], startX + 10 + index * 38,
          15 - slotHeight * (index + offset), 0);
    }
  }
  private void paintUpgrade(Graphics g) {
    drawBackdrop(g);
    drawCounter(g, -100, 0);
    RenderUtil.drawPanel(g, imgMisc3, 30, 85, 180, 160, 2039593);
    // Arrows appear only when the list overflows. The arrow image's top half points up; its bottom
    // half, shifted up by half the height, points down.
    if (cursor.count > cursor.visibleRows) {
      if (cursor.selected != 0) {
        g.setClip(116, 92, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], 116,
            92, 20);
      }
      if (cursor.selected < cursor.count - 1) {
        int pad = 0;
        g.setClip(116, 225, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], 116,
            105 - ImageCache.images[arrowImageId].getHeight() / 2 + 120, 20);
      }
    }
    if (cursor.count == 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("trống", 115, 160, 17);
    }
    drawItemList(g);
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[bgImage2Id], 240 >> 1,
                320 - 5, 33);
    // The description box is shown only when the first entry refers to an existing item with a
    // type.
    if (GameState.items != null && itemIds[0] >= 0 &&
        GameState.items[itemIds[0]].typeId != -1) {
      dialog.draw(g,
               30 + 5,
               320 - lineHeight * 3 + 5);
    }
    if (dialogMode == 1) {
      RenderUtil.drawPanel(g, imgMisc3, cursorX + cursor.itemWidth - 8,
                           cursorY + cursor.rowHeight + 1 - 12, 50, 60, 2039593);
      String[] options = new String[] {
          "Dùng", "Hủy"};
      for (int i = 0; i < options.length; i++) {
        if (confirmMode == i) {
          g.setColor(16776960);
        }
        else {
          g.setColor(4969718);
        }
        g.drawString(options[i], cursorX + cursor.itemWidth + 1
                     ,
                     cursorY + cursor.rowHeight + 1 + i * (lineHeight + 2), 0);
      }
      return;
    }
  }
  private void drawItemList(Graphics g) {
    int x = (240 - cursor.width) >> 1;
    int rowY = rowOffsetY;
    int y = -30;
    if (screenId2 == 6) {
      x = 180 - (cursor.width >> 1);
      y += lineHeight * 5;
    }
    else if (screenId2 == 7) {
      y += lineHeight * 5;
    }
    else if (screenId2 == 8) {
      x = 5 + leftInset;
      y += lineHeight * 3;
    }
    else if (screenId2 == 9 || screenId2 == 23 || screenId2 == 24) { //商店
      x = 5;
      y += (lineHeight * 5 - 20);
      if (dialogMode != 0 || screenId2 == 24) {
        x += leftInset;
        y += rowOffsetY + 20;
      }
      if ( (screenId2 == 9 || screenId2 == 23) && confirmMode == 3) {
        x = 80;
      }
    }
    else if (screenId2 == 20) {
      x = 48;
      y += lineHeight * 4;
      if (dialogMode >= 1) {
        x += 100;
        y -= 30;
      }
    }
    else if (screenId2 == 17) {
      x = 140;
      y += lineHeight * 2;
    }
    else if (screenId2 == 14) {
      x = 180 - (cursor.width >> 1);
      y += lineHeight * 2;
    }
    // At most visibleRows rows are shown. The clip keeps partially scrolled rows inside the list
    // area.
    int min = Math.min(cursor.count, cursor.visibleRows);
    int baseY;
    int top = (baseY = y + fontBaseline) +
        (fontBaseline + cursor.topPadding);
    g.setClip(x, top,
              cursor.itemWidth,
              min * (cursor.rowHeight + cursor.gap));
    if ( ((screenId2 != 20) && (screenId2 != 6)) && (screenId2 != 7)
        && (screenId2 != 8) && (screenId2 != 14) &&
        (screenId2 != 17) && (screenId2 != 9) && (screenId2 != 23) &&
        (screenId2 != 24)) {
      RenderUtil.drawTiledBorder(g,
                                 bgImage3Id,
                                 x - 10, top - 10,
                                 cursor.itemWidth + 35, 30 + min * (cursor.rowHeight + cursor.gap));
    }
    // Rows are drawn bottom-up. After the loop, rowY holds the top visible row's y, which the
    // scroll arrows below rely on. With no rows, it keeps rowOffsetY.
    for (int row = min - 1; row >= 0; row--) {
      // cursor.scrollOffset, not this class's scrollOffset, selects the first visible item.
      int index = row + cursor.scrollOffset;
      rowY = top + row * (cursor.rowHeight + cursor.gap);
      boolean selected;
      if (index == cursor.selected) {
        selected = true;
      }
      else {
        selected = false;
      }
      if (selected) {
        g.setColor(0xffdc5e);
      }
      else {
        if (screenId2 == 8 && GameState.items[itemIds[index]].status == 1) {
          g.setColor(0xa2ff00);
        }
        else {
          g.setColor(0xbaf6fe);
        }
      }
      g.setClip(0, 0, 240,
                320);
      // The button image stacks two states. A selected row shows the top half; other rows shift
      // the image up by half its height so the clip shows the bottom half.
      if (selected) {
        g.setClip(0, rowY + fontLineOffset + cursor.rowHeight - 5,
                  240,
                  ImageCache.images[buttonImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[buttonImageId],
                    x + (cursor.itemWidth) / 2,
                    rowY + fontLineOffset + cursor.rowHeight - 5,
                    17);
        // Stores the selected row's position. paintUpgrade places its use/cancel popup from these,
        // so drawItemList must run before that popup is drawn.
        cursorX = x;
        cursorY = rowY;
      }
      else {
        g.setClip(0, rowY + fontLineOffset + cursor.rowHeight - 5,
                  240,
                  ImageCache.images[buttonImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[buttonImageId],
                    x + (cursor.itemWidth) / 2,
                    rowY + fontLineOffset + cursor.rowHeight -
                    ImageCache.images[buttonImageId].getHeight() / 2 - 5,
                    17);
      }
      ScrollList.drawItem(g, cursor.items[index].cells[0],
                          x + (cursor.itemWidth) / 2, rowY + fontLineOffset,
                          cursor.columnWidths[0], cursor.rowHeight, 0x11, selected);
      if (screenId2 == 7 || (screenId2 == 9 && dialogMode != 0) ||
          screenId2 == 23 || screenId2 == 24) {
        int category = 3;
        byte type;
        // On shop screens with a dialog open, and on screen 23, itemIds hold item types directly.
        // Elsewhere they index GameState.items, and the type is read from there.
        if ( (screenId2 == 9 && dialogMode != 0) || screenId2 == 23) {
          type = itemIds[index];
        }
        else {
          type = GameState.items[itemIds[index]].typeId;
        }
        // Maps type ranges to icon slots in imageIds. Types 18-25 except 21, and 40 and up, keep
        // the default slot 3.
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
        g.setClip(x + (cursor.itemWidth) / 2 -
                  ImageCache.images[imageIds[category]].getWidth() * 4, rowY + 3,
                  ImageCache.images[imageIds[category]].getWidth(),
                  ImageCache.images[imageIds[category]].getHeight());
        g.drawImage(ImageCache.images[imageIds[category]],
                    x + (cursor.itemWidth) / 2 -
                    ImageCache.images[imageIds[category]].getWidth() * 4, rowY + 3, 0);
      }
      g.setClip(0, 0, 240,
                320);
      if (screenId2 == 7) {
        g.drawString("" + GameState.items[itemIds[index]].amount,
                     x + cursor.itemWidth + 30,
                     rowY + fontLineOffset, 24);
      }
      if (screenId2 == 9 || screenId2 == 23 || screenId2 == 24) {
        g.setClip(0, 0, 240,
                  320);
        // Price column. Ids beyond itemTable show 0. Screen 24 divides by 10, not moneyScale, and
        // types 26 and up read the price from column 6.
        int category = itemIds[index] < GameConfig.itemTable.length ?
            GameConfig.itemTable[itemIds[index]][2] / moneyScale : 0;
        byte type = itemIds[index];
        if (screenId2 == 24) {
          category = GameConfig.itemTable[
              GameState.items[itemIds[index]].typeId]
              [2] / 10;
          if (GameState.items[itemIds[index]].typeId >= 26) {
            category = GameConfig.itemTable[GameState.items[itemIds[
                index]].typeId][6] / 10;
          }
          type = GameState.items[itemIds[index]].typeId;
        }
        if (confirmMode != 3) {
          g.drawString(String.valueOf(category),
                       x + 80,
                       rowY + fontLineOffset, 0);
        }
        // Items whose table kind is 18, 19 or 20 never show a count. The status text below covers
        // them instead.
        if (confirmMode != 1 && type < GameConfig.itemTable.length &&
            GameConfig.itemTable[type][0] != 18 && GameConfig.itemTable[type][0] != 19 &&
            GameConfig.itemTable[type][0] != 20) {
          g.drawString(String.valueOf(itemCounts[index]),
                       x + 150, rowY + fontLineOffset, 24);
        }
        if (type == 48 || (type == 49 && bonusUnlocked) ||
            (type == 47 && GameConfig.item47Active == 1) ||
            (type < GameConfig.itemTable.length &&
             ((GameConfig.itemTable[type][0] == 18 && GameConfig.type18Active == 1) ||
              (GameConfig.itemTable[type][0] == 19 && GameConfig.type19Active == 1) ||
              (GameConfig.itemTable[type][0] == 20 && GameConfig.type20Active == 1))
            )) {
          // Type 48's text depends on pendingNext. A value above gameTick, any other positive
          // value, and zero or less each give a different label.
          g.drawString( (type == 48) ?
                       ( (pendingNext > gameTick) ? "Có thể đổi" :
                        ( (pendingNext > 0) ? "Đã đổi" :
                         "Không thể đổi")) : "Đã kích hoạt",
                       225, rowY + fontLineOffset, 24);
        }
      }
      if (screenId2 == 20 && dialogMode == 0) {
        g.setClip(0, 0, 240,
                  320);
        g.drawString("Tiêu hao" +
                     1, 215, rowY + fontLineOffset, 24);
        g.drawImage(ImageCache.images[imageIds[4]], x + 90, rowY + fontLineOffset + 2, 0);
        g.drawImage(ImageCache.images[GameScreen.iconTable[itemIds[index]]],
                    x,
                    rowY + fontLineOffset - 2,
                    24);
      }
      if ( (screenId2 == 20 && dialogMode >= 1) || screenId2 == 17) {
        if (GameState.items[GameState.weaponB].sockets[itemIds[index]] >= 0) {
          g.drawImage(ImageCache.images[GameScreen.iconTable[GameState.items[GameState.weaponB].sockets[itemIds[index]]]],
                      x,
                      rowY + fontLineOffset - 2,
                      24);
        }
      }
    }
    if (screenId2 == 20 && (dialogMode == 0 || dialogMode >= 1) ||
        screenId2 == 17) {
      int arrowX = 80;
      rowY -= 8;
      if (dialogMode >= 1) {
        arrowX = 180;
      }
      if (screenId2 == 17) {
        arrowX = 170;
      }
      if (cursor.selected != 0) {
        g.setClip(arrowX, rowY, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], arrowX, rowY, 20);
      }
      if (cursor.selected < cursor.count - 1) {
        g.setClip(arrowX, rowY + 25 + 66, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], arrowX,
                    rowY + 25 - ImageCache.images[arrowImageId].getHeight() / 2 +
                    66, 20);
      }
    }
  }
  private void paintConfirm(Graphics g) {
    if (dialogMode == 1) {
      RenderUtil.drawPanel(g, imgMisc3, 10, 5, 220, 200, 2039593);
    }
    RenderUtil.drawPanel(g, imgMisc3, 0, 250, 240, 70, 2039593);
    if (dialogMode != 1) {
      for (int i = 0; i < itemCount; i++) {
        // Panel width is measured from gameMenu while the text comes from gemOptions. Both are
        // indexed by i + scrollOffset.
        RenderUtil.drawPanel(g, imgMisc3, 120 - font.stringWidth(GameStrings.gameMenu[i + scrollOffset]) / 2 - 10, lineHeight * (3 + i * 2) - 5,
                             font.stringWidth(GameStrings.gameMenu[i + scrollOffset]) + 20,
                             lineHeight + 10,
                             2039593);
        if (confirmMode == i + scrollOffset) {
          g.setColor(0xffdc5e);
        }
        else {
          g.setColor(0xbaf6fe);
        }
        g.setClip(120 - ImageCache.images[buttonImageId].getWidth() / 2,
                  lineHeight * (3 + i * 2) + lineHeight - 5,
                  240,
                  ImageCache.images[buttonImageId].getHeight() / 2);
        // The selected option shows the button's top half; the others show the bottom half.
        g.drawImage(ImageCache.images[buttonImageId], 120,
                    lineHeight * (3 + i * 2) + lineHeight - 5 - ( (confirmMode == i + scrollOffset) ? 0 : ImageCache.images[buttonImageId].getHeight() / 2), 17);
        g.setClip(0, 0,
                  240,
                  320);
        g.drawString(GameStrings.gemOptions[i + scrollOffset],
                     120, lineHeight * (3 + i * 2), 17);
      }
    }
    if (dialogMode != 0) {
      if (dialogMode == 1) {
        g.setClip(0, 0, 240,
                  320);
        drawCounter(g, -110, -25);
        g.setColor(0xffdc5e);
        // levelNames is indexed by weaponA - 1, so weaponA must be at least 1 here.
        g.drawString("Cấp bậc tiệm phép hiện tại：" +
                     GameStrings.levelNames[GameState.weaponA - 1],
                     120,
                     160 - cursor.rowHeight * 2 - 25, 17);
        g.drawString("Cần tiêu hao ngân lượng" +
                     ( ( (GameState.weaponA + 1) * 12 - 10) * 525 / moneyScale)
                     , 120,
                     160 - cursor.rowHeight - 25, 17);
        g.drawString("Xác nhận?", 120, 135, 17);
      }
    }
    paintFrame(g, true);
    if (dialogMode == 0) {
      paintItemBox(g, 1, 0, 270);
    }
  }
  private void paintCharacter(Graphics g) {
    drawBackdrop(g);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[counterImageId], 240 >> 1,
                lineHeight * 3, 0x11);
    g.setClip( (240 >> 1) -
              ImageCache.images[font7ImageId].getWidth() / 2 -
              10, lineHeight * 3 + 5,
              ImageCache.images[counterImageId].getWidth() / 2,
              ImageCache.images[font7ImageId].getHeight() / 7);
    g.drawImage(ImageCache.images[font7ImageId],
                (240 >> 1) +
                ImageCache.images[counterImageId].getWidth() / 2 - 10,
                lineHeight * 3 + 5, 0x18);
    int digitCount = 1;
    if (GameState.upgradeCount < 10) {
      digitCount = 1;
    }
    else if (GameState.upgradeCount < 100) {
      digitCount = 2;
    }
    RenderUtil.drawNumber(g, numberImageId, GameState.upgradeCount,
                          (240 >> 1) + 5,
                          lineHeight * 3 + 5,
                          ImageCache.images[numberImageId].getWidth() / 10, 1, digitCount, 20);
    RenderUtil.drawPanel(g, imgMisc3, (240 >> 1) + 2, 80, 110,
                         168, 2039593);
    drawItemList(g);
    drawScrollArrows(g, 174, 100, 110);
    // Markers are drawn over the map at positions indexed by the selected entry. Entries 2, 5, 6
    // and 11 get a second marker.
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[barY], 240 / 20, 80, 20);

    g.drawImage(ImageCache.images[barWidth],
                GameConfig.mapMarkers[cursor.selected][0],
                GameConfig.mapMarkers[cursor.selected][1],
                20);
    switch (cursor.selected) {
      case 2:
        g.drawImage(ImageCache.images[barWidth],
                    GameConfig.mapMarker2[0],
                    GameConfig.mapMarker2[1],
                    20);
        break;
      case 5:
        g.drawImage(ImageCache.images[barWidth],
                    GameConfig.mapMarker5[0],
                    GameConfig.mapMarker5[1],
                    20);
        break;
      case 6:
        g.drawImage(ImageCache.images[barWidth],
                    GameConfig.mapMarker6[0],
                    GameConfig.mapMarker6[1],
                    20);
        break;

      case 11:
        g.drawImage(ImageCache.images[barWidth],
                    GameConfig.mapMarker11[0],
                    GameConfig.mapMarker11[1],
                    20);
        break;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[bgImage2Id], 240 >> 1,
                320 - 5, 33);
    dialog.drawBox(g,
             30 + 5,
             320 - lineHeight * 3 + 5, 20, 0, true);
  }
  private static void drawScrollArrows(Graphics g, int x, int y,
                                       int offsetY) {
    // Loads the arrow image on demand when its id is unset or its slot was freed.
    if (arrowImageId == -1 || ImageCache.images[arrowImageId] == null) {
      arrowImageId = ImageCache.acquire("ui_arrow");
      imageCache.loadPending();
    }
    if (cursor.count > cursor.visibleRows) {
      if (cursor.selected != 0) {
        g.setClip(x, y, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], x,
                    y, 20);
      }
      if (cursor.selected < cursor.count - 1) {
        g.setClip(x, y + offsetY, 240, ImageCache.images[arrowImageId].getHeight() / 2);
        g.drawImage(ImageCache.images[arrowImageId], x,
                    y - ImageCache.images[arrowImageId].getHeight() / 2 + offsetY, 20);
      }
    }
  }
  private void paintSlotSelector(Graphics g) {
    drawBackdrop(g);
    // Unselected cards are drawn first and the selected card last, so it overlaps the others. Each
    // card is offset 10 px diagonally per index.
    for (int i = 0; i < 2; i++) {
      if (i != bonusValue) {
        drawSlotCard(g,
                     20 + i * 10,
                     60 + i * 10,
                     240 - 50,
                     320 - 110, i);
      }
    }
    drawSlotCard(g,
                 20 + bonusValue * 10,
                 60 + bonusValue * 10,
                 240 - 50,
                 320 - 110, bonusValue);
    int x = 40 + bonusValue * 10;
    g.setClip(x, 60 + bonusValue * 10 - ImageCache.images[font7ImageId].getHeight() / 7 + 3,
              ImageCache.images[font7ImageId].getWidth() / 2,
              ImageCache.images[font7ImageId].getHeight() / 7);
    // The font7 strip has 7 rows. Row bonusValue + 2 is brought into the one-row clip.
    g.drawImage(ImageCache.images[font7ImageId], x,
                60 + bonusValue * 10 - ImageCache.images[font7ImageId].getHeight() / 7 * (bonusValue + 2) -
                ImageCache.images[font7ImageId].getHeight() / 7 + 3, 20);
  }
  private void drawSlotCard(Graphics g, int x, int y, int width,
                            int height, int index) {
    RenderUtil.drawPanel(g, imgMisc3, x, y, width, height, 2039593);
    short base = 0;
    short mult = 0;
    // Screen 10 reads entries through equippedIndices. An index of -1 leaves base and mult at 0
    // and shows the empty text.
    if (screenId2 != 10) {
      base = QuestTable.entries[index][3];
      mult = QuestTable.entries[index][7];
    }
    else if (screenId2 == 10 && GameState.equippedIndices[index] != -1) {
      base = QuestTable.entries[GameState.equippedIndices[index]][3];
      mult = QuestTable.entries[GameState.equippedIndices[index]][7];
    }
    int total, max;
    // Difficulty icon count is base * mult / 3, clamped to 1..8. For example, base 6 and mult 5
    // give 10, which is drawn as 8 icons in two rows of 4.
    int min = Math.min( (max = Math.max( (total = (base * mult / 3)), 1)), 8);
    if (screenId2 != 10 ||
        (screenId2 == 10 && GameState.equippedIndices[index] != -1)) {
      String label = GameStrings.eventTexts[QuestTable.entries[index][0] - 1];
      if (screenId2 == 10) {
        label = GameStrings.eventTexts[GameState.equippedIndices[index]];
      }
      g.setColor(0xffdc5e);
      g.drawString(label,
                   x + (width >> 1),
                   y + 10,
                   17);
      for (int col = 0; col < min; col++) {
        g.drawImage(ImageCache.images[gridIconId],
                    x + (width >> 1) - 20 + col % 4 *
                    ImageCache.images[gridIconId].getWidth(),
                    y + (height >> 1) + 40 +
                    col / 4 *
                    ImageCache.images[gridIconId].getHeight(), 0);
      }
      int rowOff = 0;
      // When icons wrap to a second row, the label moves down half an icon height to stay centred.
      if (min > 4) {
        rowOff = ImageCache.images[gridIconId].getHeight() / 2;
      }
      g.drawString("Độ khó：",
                   x + 30,
                   y + (height >> 1) + 40 +
                   rowOff - 3, 20);
      dialog.draw(g,
               x + 10,
               y + 40);
    }
    else {
      g.setColor(0xffdc5e);
      g.drawString("Không", x + (width >> 1),
                   y + (height >> 2), 17);
    }
    if (screenId2 == 10) {
      // On screen 10 the first card's arrow points below the card and the others' above.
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
    // 2] contains lastRowIndex give their id (col 0) as a candidate. Slots still holding -1 in
    // unlockFlags are filled with id - 1, never repeating an id already stored there.
    int[] candidates = new int[QuestTable.entries.length];
    int found = 0;
    System.out.println("SpriteMain.maxMap=" + GameState.lastRowIndex);
    for (int row = 0; row < 24; row++) {
      if (GameState.lastRowIndex <= QuestTable.entries[row][2] &&
          GameState.lastRowIndex >=
          QuestTable.entries[row][1]) {
        candidates[found++] = QuestTable.entries[row][0];
      }
    }
    int[] filtered = new int[found];
    int count = 0;
    // Zero ids are dropped here, so count can be below found. With no non-zero match, count is 0
    // and the division below throws ArithmeticException.
    for (int k = 0; k < candidates.length; k++) {
      if (candidates[k] != 0) {
        filtered[count++] = candidates[k];
      }
    }
    // Each candidate gets an equal percent chance per visit. With 4 candidates, chance is 25 and a
    // roll of 1..25 accepts.
    int chance = 100 / count;
    int slot = 0;
    int idx = 0;
    // The loop ends only once slots 0, 1 and 2 all differ from -1. It cycles idx over the
    // candidates until enough distinct ids are accepted.
    while (slot < 3) {
      if (GameState.unlockFlags[slot] == -1) {
        // The roll happens only on the last m, and only if no earlier slot already holds this id.
        // That keeps stored ids unique.
        for (int m = 0; m < GameState.unlockFlags.length; m++) {
          if (GameState.unlockFlags[m] == filtered[idx] - 1) {
            break;
          }
          if (m == GameState.unlockFlags.length - 1) {
            if ( (RenderUtil.randomBelow(100) + 1) <= chance) {
              GameState.unlockFlags[slot++] = (byte) (filtered[idx] - 1);
            }
          }
        }
      }
      else if (GameState.unlockFlags[slot] != -1) {
        slot++;
      }
      idx++;
      if (idx > filtered.length - 1) {
        idx = 0;
      }
    }
  }
}
