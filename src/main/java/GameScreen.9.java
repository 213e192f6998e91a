import javax.microedition.lcdui.Graphics;

public final class GameScreen {
  public FloatTextPanel canvas;
  public int mode;
  public GameCanvas game;
  public GameLevel world;
  public static byte lastState = -1;
  public static short effectTimer;
  public static short comboDamage;
  public static short lagRight;
  public static int frameCounter2;
  public static byte defenseBonus;
  public static byte hudState;
  public static short lastIndex;
  public static Sprite2 gameTask;
  public static boolean allIdle;
  public static boolean paused;
  public static byte[] buffer;
  public static byte difficulty;
  public static byte difficulty2;
  public static short attackRange;
  public static short killCount;
  public static short eliteKillCount;
  public static int coins;
  public static byte actionKey;
  public static byte pendingFlag;
  public static int lastAction;
  private int cutsceneTimer = 0;
  public static int bgmId;
  public static int iconSlot;
  public static int[] iconTable;
  public static int[] iconIds;
  public static int itemIcon;
  public static int hudIcon;
  public static int dialogId;
  public static int frameCounter;
  public static int resMap;
  public static int resNpc;
  public static int resHero;
  public static int resEnemy;
  public static int bannerIcon;
  public static int panelIcon;
  public int state;
  public static short playerFaction;
  private int activeCount;
  private int[] activeIndices;
  private int cacheCount;
  public int shakeStrength;
  public int cursorX;
  public int cursorY;
  public int battleMode;
  public int scriptId;
  private String[] messages;
  private byte[] messageTimers;
  public int[] arrowState = new int[2];
  public byte bannerPhase = -1;
  public byte bannerType = 0;
  public static byte blinkCounter;
  public static boolean paused2;
  public int activeTurn = -1;

  /**
   * Applies an HP delta to one sprite and runs the hit, death, reward and HP-percent triggers. A
   * sprite whose hp is already 0 or less is left alone. A positive delta only clamps and returns,
   * while a delta of zero goes through the hit path.
   */
  private void applyHpChange(int index, int delta, boolean silent) {
    // For these type ranges and for tier 1 the silent flag is overridden, so they always show the
    // hurt reaction.
    if (world.sprites[index].typeId > 35 && world.sprites[index].typeId < 272
            || world.sprites[index].typeId >= 290 && world.sprites[index].typeId <= 294
            || world.sprites[index].tier == 1) {
      silent = false;
    }
    if (world.sprites[index].hp > 0) {
      if (index == world.playerIndex) {
      }
      // Clamps to 0..maxHp. For example, hp 30 of 100 with delta -50 gives 0, and delta +90 gives
      // 100.
      world.sprites[index].hp = Math.max(0, Math.min(world.sprites[index].maxHp, world.sprites[index].hp + delta));
      if (delta <= 0) {
        if (!silent && world.sprites[index].hp >= 1) {
          world.sprites[index].hurtTimer = world.sprites[index].hurtDuration;
          if (!world.sprites[index].hitFlag) {
            world.sprites[index].hitFlag = true;
          }
          if ((world.sprites[index].tier != 0 && world.sprites[index].state != 23 && world.sprites[index].state != 4
            || world.sprites[index].tier == 0 && world.sprites[index].typeId != 290 && world.sprites[index].typeId != 292)
            && (index == world.playerIndex && world.sprites[index].phase != 19 || index != world.playerIndex)
            && (world.sprites[index].typeId != 273 || GameConfig.gameMode != 1)) {
            setUnitAction(index, (byte) 5);
          }
          if (world.sprites[index].typeId <= 35 || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281) {
            if (index != world.playerIndex) {
              // The expression (facing << 1) - 1 maps facing 0 to -1 and 1 to +1. The target is 80
              // px along x and 20 px along y from the current position.
              world.sprites[index].targetX = world.sprites[index].x + ((world.sprites[index].getFacing() << 1) - 1) * 80;
              world.sprites[index].targetY = world.sprites[index].y + ((world.sprites[index].getFacing() << 1) - 1) * 20;
            }
          }
        } else {
          world.sprites[index].hurtTimer = world.sprites[index].hurtDuration;
          if (index == world.playerIndex && world.sprites[index].phase != 19
            || index != world.playerIndex
            || world.sprites[index].hp < 1) {
            setUnitAction(index, (byte) 11);
          }
          if (world.sprites[index].typeId <= 35 || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281 || world.sprites[index].typeId == 293 || world.sprites[index].typeId == 294) {
            if (index != world.playerIndex && (world.sprites[index].typeId < 290 || world.sprites[index].typeId > 294)) {
              // Only inside a 20 px band around the player's y does the sprite drift. It moves -2
              // when more than 8 px above the player, +2 when more than 8 px below, and stays
              // level otherwise.
              if (world.sprites[index].y > world.sprites[world.playerIndex].y - 20 && world.sprites[index].y < world.sprites[world.playerIndex].y + 20) {
                if (world.sprites[index].y < world.sprites[world.playerIndex].y - 8) {
                  world.sprites[index].moveStep = -2;
                } else {
                  if (world.sprites[index].y > world.sprites[world.playerIndex].y + 8) {
                    world.sprites[index].moveStep = 2;
                  } else {
                    world.sprites[index].moveStep = 0;
                  }
                }
              } else {
                world.sprites[index].moveStep = 0;
              }
            }
            // Kill rewards need typeId 6 or more and a living player, so nothing is counted if the
            // player dies on the same hit.
            if (world.sprites[index].hp < 1 && world.sprites[index].typeId >= 6 && world.sprites[world.playerIndex].hp >= 1) {
              killCount++;
              if (world.sprites[index].typeId >= 16 || world.sprites[index].level > 1) {
                eliteKillCount++;
              }
              coins += world.sprites[index].power;
              if (GameConfig.bonusMode == 1) {
                GameState.health[0] += world.sprites[index].power * 4;
              } else {
                // Integer percent bonus. For example, power 10 with pendingCount 25 gives 10 +
                // 250/100 = 12.
                GameState.health[0] += world.sprites[index].power + world.sprites[index].power * GameState.pendingCount / 100;
              }
              // A single large gain can give several level-ups, and the remainder carries over.
              // The cost is read again on each pass because levelUp runs in between. This needs
              // getUpgradeCost to stay positive.
              while (GameState.health[0] >= GameState.getUpgradeCost()) {
                GameState.health[0] -= GameState.getUpgradeCost();
                levelUp();
              }
            }
          } else if (world.sprites[index].hp < 1 && world.sprites[index].typeId == 54) {
            if (world.sprites[index].level >= 1 && world.sprites[index].level <= 5) {
            } else {
              if (world.sprites[index].level >= 6) {
                world.sprites[index].getClass();
              }
            }
          } else if (world.sprites[index].hp < 1 && world.sprites[index].typeId == 51) {
            if (world.sprites[index].level >= 1 && world.sprites[index].level <= 4) {
              // The bullet id is level + 40, so levels 1..4 give ids 41..44.
              spawnBullet(index, (short) (world.sprites[index].level + 40), world.sprites[index].x, world.sprites[index].y, (short) 0, 0);
            }
          }
          // Death script runs only for a single-repeat frameData flagged with 2. tickTimer then
          // counts the death toward battleMode.
          if (world.sprites[index].hp < 1) {
            if (world.sprites[index].frameData.kind != -1
              && world.sprites[index].frameData.repeatCount == 1
              && checkSpriteFlags(world.sprites[index].frameData.delay, 2)) {
              int spriteIndex = resolveSpriteIndex(world.sprites[index].frameData, -1, index);
              runScriptCommand(world.sprites[index].frameData, spriteIndex, index);
            }
            tickTimer();
          }
        }
        // Trigger theo phần trăm HP còn lại
        if (world.sprites[index].frameData.delay >= 30
          && world.sprites[index].frameData.delay <= 90
          && world.sprites[index].frameData.kind != -1)
        {
          if (world.sprites[index].frameData.repeatCount == 1) {
            // The percent is computed in int and floors. For example, hp 45 of maxHp 150 gives 30.
            // This check also runs for silent hits and on the killing hit.
            if (checkSpriteFlags(world.sprites[index].frameData.delay, world.sprites[index].hp * 100 / world.sprites[index].maxHp)) {
              int spriteIndex = resolveSpriteIndex(world.sprites[index].frameData, -1, index);
              runScriptCommand(world.sprites[index].frameData, spriteIndex, index);
              updateIdleState(index);
            }
          }
        }
      }
    }
  }

  /**
   * Quest entries are offset by one from the ids used here, the same as in openSlot and
   * claimReward.
   */
  private static void setSlotDone(int spawnerId) {
    QuestTable.quests[spawnerId + 1].status = 3;
  }

  public final void openSlot(int id) {
    QuestTable.open(id);

    // Marks the quest as 2 after open. Relations are then recomputed so kind-3 sprites match the
    // current factions.
    QuestTable.quests[id + 1].status = 2;
    refreshRelations();
  }

  /**
   * Only the first equipped slot holding i is cleared. The id is bumped afterwards to reach the
   * offset quest entry.
   */
  public final void claimReward(int i) {
    for (int n = 0; n < GameState.equippedIndices.length; n++) {
      if (GameState.equippedIndices[n] == i) {
        GameState.equippedIndices[n] = -1;
        break;
      }
    }
    ++i;
    if (QuestTable.quests[i].gold > 0) {
      canvas.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c").append(QuestTable.quests[i].gold).append(GameStrings.itemNames[40]).toString());
      GameState.gold += QuestTable.quests[i].gold;
    }
    if (QuestTable.quests[i].exp > 0) {
      canvas.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c")
              .append(QuestTable.quests[i].exp)
              .append("Kinh nghi\u1ec7m")
              .toString());
      // Experience goes into the same health[0] accumulator as kill rewards and uses the same
      // level-up loop.
      GameState.health[0] += QuestTable.quests[i].exp;
      while (GameState.health[0] >= GameState.getUpgradeCost()) {
        GameState.health[0] -= GameState.getUpgradeCost();
        levelUp();
      }
    }
    if (QuestTable.quests[i].rewardType != 0) {
      if (QuestTable.quests[i].rewardType == 3) {
        // Items are added from the last array entry to the first. Slots with itemId -1 are
        // skipped.
        for (int n = QuestTable.quests[i].rewardItems.length - 1; n >= 0; n--) {
          if (QuestTable.quests[i].rewardItems[n].itemId != -1) {
            canvas.addText(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c").append(GameStrings.itemNames[QuestTable.quests[i].rewardItems[n].itemId]).toString());
            GameState.addItem(QuestTable.quests[i].rewardItems[n]);
          }
        }
      } else {
        QuestTable.quests[i].getClass();
      }
    }
    refreshRelations();
  }

  /**
   * Counts battleMode down once per death. The script fires only on the step that reaches 0, so it
   * runs once per arming.
   */
  private void tickTimer() {
    if (battleMode > 0) {
      battleMode--;
      if (battleMode == 0) {
        ScriptScheduler.activateScript(scriptId);
      }
    }
  }

  /**
   * relation 0 means ally, 1 means hostile and -1 means neither. The ally check wins if both
   * match. 0 and 1 index arrowState in renderWorld.
   */
  private void refreshRelations() {
    for (int i = world.spriteCount - 1; i >= 0; i--) {
      if (world.sprites[i].kind == 3) {
        if (Factions.isAlly(playerFaction, world.sprites[i].faction)) {
          world.sprites[i].relation = 0;
        } else if (Factions.isHostile(playerFaction, world.sprites[i].faction)) {
          world.sprites[i].relation = 1;
        } else {
          world.sprites[i].relation = -1;
        }
      }
    }
  }

  /**
   * bannerType must be 0, 1 or 2, otherwise image stays -1 and is used as an array index.
   */
  private void drawBanner(Graphics g) {
    int image = -1;
    switch (bannerType) {
      case 0:
        image = resNpc;
        break;
      case 1:
        image = resHero;
        break;
      case 2:
        image = resEnemy;
        break;
      default:
        break;
    }
    int width = ImageCache.images[image].getWidth();
    int height = ImageCache.images[image].getHeight();
    int barHeight = ImageCache.images[bannerIcon].getHeight();
    int holdFrames = 10;
    if (bannerType == 2) {
      holdFrames = 18;
    }
    if (bannerPhase > -1) {
      g.clipRect(0, 0, 240, 320);
      g.setColor(13034751);
      g.fillRect(0, 64, 240, barHeight + 2);
      g.setColor(5994);
      g.fillRect(0, 65, 240, barHeight);
      // Trượt nền vào, rồi trượt hình lên, giữ lại một lúc rồi tắt
      if (bannerPhase > 8 + holdFrames) {
        // Setting -2 lets the increment below land on -1, which switches the banner off.
        bannerPhase = -2;
      } else if (bannerPhase <= 4) {
        // Anchor 24 is TOP|RIGHT, so the bar's right edge moves from 0 to 240 over phases 0..4.
        // Phase 2 puts it at 120.
        g.drawImage(ImageCache.images[bannerIcon], 240 - 240 * (4 - bannerPhase) / 4, 65, 24);
      } else if (bannerPhase <= 8) {
        g.drawImage(ImageCache.images[bannerIcon], 240, 65, 24);
        g.setClip(4, 64 + (barHeight + 2 - height) / 2, width, height);
        // Inside the clip the picture rises from height*(8-phase)/4 below its rest spot. Phase 5
        // is 3/4 of the height down and phase 8 is at rest. Hold time is 10 phases, or 18 for
        // bannerType 2.
        g.drawImage(ImageCache.images[image], 4, 64 + height + (barHeight + 2 - height) / 2 + height * (8 - bannerPhase) / 4, 36);
      } else {
        g.drawImage(ImageCache.images[bannerIcon], 240, 65, 24);
        g.drawImage(ImageCache.images[image], 4, 64 + height + (barHeight + 2 - height) / 2, 36);
      }
      bannerPhase++;
    }
  }

  /**
   * Walks activeIndices downward from n and stops at the first sprite above layer 1. This expects
   * layer to be non-decreasing as the index falls. Anchor 3 centres the shadow on the sprite's
   * position.
   */
  private void drawShadows(Graphics g, int n) {
    g.setClip(0, 0, 240, 320);
    for (; n >= 0; n--) {
      final int i = activeIndices[n];
      if (world.sprites[i].visibleLayer > 1) {
        return;
      }
      if ((world.sprites[i].typeId <= 35 || world.sprites[i].typeId == 98 || world.sprites[i].typeId >= 272 && world.sprites[i].typeId <= 281)
              && world.sprites[i].state != 0 && world.sprites[i].state != 1 && world.sprites[i].drawFlag == 1
              && (world.sprites[i].typeId != 281 || world.sprites[i].typeId == 281 && world.sprites[i].state != 6 && world.sprites[i].state != 27)) {
        // The y offset uses half the shake, matching the sprite draw so the shadow stays under the
        // sprite.
        g.drawImage(ImageCache.images[resMap],
                world.sprites[i].x - (world.camera.x + shakeStrength),
                world.sprites[i].y - (world.camera.y + (shakeStrength >> 1)),
                3);
      }
    }
  }

  private void renderWorld(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    //Map
    world.drawMap(g, 0,
            world.camera.x + shakeStrength,
            world.camera.y + (shakeStrength < 0 ? 0 : shakeStrength)
    );
    drawFlash(g);
    //color screen
    if (paused2 && blinkCounter % 2 == 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    }

    //<editor-fold defaultstate="collapsed" desc="Vẽ quái">
    boolean fb = false;
    for (int n = activeCount - 1; n >= 0; n--) {
      final int i = activeIndices[n];

      //Shadow layer 1
      if (!fb && world.sprites[i].visibleLayer == 1) {
        // Shadows are drawn once per frame, just before the first layer-1 sprite, so they sit
        // under every sprite from there on.
        fb = true;
        drawShadows(g, n);
      }

      // State-6 sprites show 2 frames of every 4 unless lastAction is 5. The player blinks every
      // other frame while hurtTimer is above 5. While paused2 is set, some types hide on even
      // blink counts.
      if ((world.sprites[i].typeId <= 84 || activeTurn <= -1)
              && (world.sprites[i].typeId != 215 || world.sprites[i].typeId == 215 && cutsceneTimer == 1)
              && (world.sprites[i].state != 6 || GameCanvas.frameCount % 4 <= 1 || lastAction == 5)
              && (i != world.playerIndex || world.sprites[i].hurtTimer <= 5 || GameCanvas.frameCount % 2 <= 0)
              && (world.sprites[i].typeId == 161 ? allIdle : (!paused2 || world.sprites[i].typeId < 165 || blinkCounter % 2 != 0 || world.sprites[i].typeId >= 272 && world.sprites[i].typeId <= 294))) {
        world.sprites[i].draw(g, world.camera.x + shakeStrength,
                world.camera.y + (shakeStrength >> 1));
      }
      if (world.sprites[i].typeId == 393) {
        world.sprites[i].draw(g, world.camera.x + shakeStrength,
                world.camera.y + (shakeStrength >> 1));
      }
      // Mũi tên đánh dấu quan hệ
      if (state == 41 && world.sprites[i].kind == 3
              && world.sprites[i].state != 0 && world.sprites[i].relation != -1) {
        // The relation arrow is clipped to a 16x21 box 80 px above the hit height. Camera shake is
        // not applied here.
        g.setClip(world.sprites[i].x - world.camera.x - 6,
                world.sprites[i].y - world.camera.y - world.sprites[i].getHitHeight() - 80,
                16, 21);
        g.drawImage(ImageCache.images[arrowState[world.sprites[i].relation]],
                world.sprites[i].x - world.camera.x - 6,
                world.sprites[i].y - world.camera.y - world.sprites[i].getHitHeight() - 80,
                Graphics.TOP | Graphics.LEFT);
      }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Vẽ hiệu ứng">
    for (int i = 0; i < 20; i++) {
      if (world.effects[i].type != 0) {
        // Effect 160 is frozen in place once it reaches frame 10.
        if (world.effects[i].spriteId == 160
                && world.effects[i].frame == 10) {
          world.effects[i].speedX = 0;
          world.effects[i].speedY = 0;
        }
        world.effects[i].draw(g, world.camera.x, world.camera.y);
      }
    }
    //</editor-fold>

    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    // cursorX masks both side edges with equal bars, and cursorY masks the bottom edge.
    if (cursorX > 0) {
      g.fillRect(0, 0, cursorX, 320);
      g.fillRect(240 - cursorX, 0, cursorX, 320);
    }
    if (cursorY > 0) {
      g.fillRect(0, 320 - cursorY, 240, cursorY);
    }
    //<editor-fold defaultstate="collapsed" desc="Tutorial">
    if (lastState == 10) {
      // frameCount % 8 / 2 >= 2 shows the hint on frames 4..7 of every 8.
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 5 c\u00f4ng k\u00edch", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (lastState == 14) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 1 s\u1eed d\u1ee5ng phong ma tr\u1ea3m", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (lastState == 18) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 3 s\u1eed d\u1ee5ng v\u00f4 \u0111\u1ecbch tr\u1ea3m", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    } else if (lastState == 22) {
      if (GameCanvas.frameCount % 8 / 2 >= 2) {
        RenderUtil.drawOutlinedString(g, "\u1ea4n ph\u00edm 7 s\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt", 120, 100,
                Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
      }
    }

    g.setClip(0, 0, 240, 320);
    try {
      // Any runtime exception from the banner is swallowed so the rest of the frame still draws.
      drawBanner(g);
    } catch (RuntimeException ex) {
    }
    //</editor-fold>

    g.setClip(0, 0, 240, 320);
    //<editor-fold defaultstate="collapsed" desc="Các hộp thoại">
    for (int i = 0; i < GameCanvas.levelData.length; i++) {
      if (GameCanvas.levelData[i] != null) {
        GameCanvas.drawMessageBox(g, GameCanvas.levelData[i], 16777215, 16777215, 1, true);
      }
      if (GameCanvas.levelData[i] != null) {
        // An entry is drawn this frame before it is dropped on getEquipSlot returning true.
        if (GameCanvas.getEquipSlot(GameCanvas.levelData[i])) {
          GameCanvas.levelData[i] = null;
        }
      }
    }
    //</editor-fold>

    drawStarfield(g);

    if (GameConfig.gameMode == 0) {
      drawHud(g);
    }
  }

  /**
   * Scales value to max pixels. For example, max 77, value 50 and maxValue 200 give 19. The loss
   * segment width comes from the shared static lagRight or comboDamage, so there is one trailing
   * value per orientation.
   */
  private static void drawBars(Graphics g, int x, int y, int max, int h, int borderThickness,
          int value, int maxValue, int bgColor, int fillColor, int lossColor, boolean vertical) {
    // lossColor < 0: không vẽ phần HP vừa mất
    int current = max * value / maxValue;
    int damage;

    if (vertical) {
      damage = max * lagRight / maxValue;
    } else {
      damage = max * comboDamage / maxValue;
    }
    // Không bỏ qua những HP quá ít
    if (lossColor > 0 && value > 0 && current == 0) {
      current = 1;
    }
    // Nền
    g.setColor(bgColor);
    g.fillRect(x, y, current, h);

    g.setColor(fillColor);
    g.fillRect(x, y + 2, current, borderThickness);

    if (lossColor > -1) {
      // Phần HP vừa mất, co dần mỗi khung
      g.setColor(lossColor);
      g.fillRect(x + current, y, damage, h + borderThickness);
      if (vertical) {
        if (lagRight > 0) {
          // Shrinks by maxValue/25 per call, so a full-bar loss drains in about 25 frames.
          lagRight -= maxValue / 25;
          if (lagRight < 0) {
            lagRight = 0;
          }
        }
      } else {
        if (comboDamage > 0) {
          comboDamage -= maxValue / 25;
          if (comboDamage < 0) {
            comboDamage = 0;
          }
        }
      }
    }
  }

  private void drawHud(Graphics g) {
    g.setColor(0);
    g.fillRect(7, 320 - ImageCache.images[panelIcon].getHeight() + 5, 42, 40);
    g.setColor(0);
    g.fillRect(0, 320 - ImageCache.images[panelIcon].getHeight() + 13, 240, ImageCache.images[panelIcon].getHeight() - 13);
    int numberWidth = ImageCache.images[hudIcon].getWidth() / 10;
    short keysss = attackRange;
    if (paused) {
      // While paused the shortcut shows difficulty2 + 1 instead of attackRange. A value of -1 or
      // less hides it.
      keysss = (short) (difficulty2 + 1);
    }
    //Phím tắt
    if (keysss > -1) {
      RenderUtil.drawNumber(g, itemIcon, keysss,
              20, 5,
              ImageCache.images[itemIcon].getWidth() / 10, 3, 3, 20);
      g.setClip(0, 0, 240, 320);

    }

    //<editor-fold defaultstate="collapsed" desc="Vẽ Tên quái ở trên">
    if (effectTimer > -1) {
      g.setClip(0, 0, 240, 320);
      //Tùy loại quái mà hiện khác nhau
      int w = 80;
      // effectTimer holds the index of the sprite whose bar is shown, and -1 means none. Bar width
      // depends on tier: 80, 120 or 190.
      if (world.sprites[effectTimer].tier == 1) {
        w = 120;
      } else if (world.sprites[effectTimer].tier == 2) {
        w = 190;
      }
      drawBars(g, 33, 34,
              w - 3, 2, 1,
              world.sprites[effectTimer].hp,
              world.sprites[effectTimer].maxHp,
              0xFC0000, 0xAB0000, 0xFABFBF, false);

      RenderUtil.drawBarBorder(g, dialogId, 30, 31, w, 0, 1);
      if (world.sprites[effectTimer].titleIndex > -1) {
        // icon loại quái
        g.drawImage(ImageCache.images[iconIds[world.sprites[effectTimer].titleIndex]],
                30 - ImageCache.images[iconIds[world.sprites[effectTimer].titleIndex]].getWidth(), 41,
                36);

        //tên của mob
        g.setColor(0xFFCC00);
        g.drawString(GameStrings.unitTypes[world.sprites[effectTimer].titleIndex],
                30, 31, 36);
      } else if (world.sprites[effectTimer].titleIndex < -1) {
        //Tên Mob đặc biệt
        g.setColor(0xFFCC00);
        String str = "";
        // A titleIndex below -1 holds a negated type id. Each one maps to a fixed entry counted
        // from the end of unitTypes.
        switch (Math.abs(world.sprites[effectTimer].titleIndex)) {
          case 290:
            str = GameStrings.unitTypes[GameStrings.unitTypes.length - 1 - 1];
            break;
          case 292:
            str = GameStrings.unitTypes[GameStrings.unitTypes.length - 1 - 2];
            break;
          case 293:
            str = GameStrings.unitTypes[GameStrings.unitTypes.length - 1 - 3];
            break;
          case 294:
            str = GameStrings.unitTypes[GameStrings.unitTypes.length - 1];
            break;
          default:
            break;
        }
        g.drawString(str, 30, 31, 36);
      }
      g.setClip(0, 0, 240, 320);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DrawHPEXPHUD">
    int x = 0;
    g.setColor(0x8FFE01);
    // health[0] stays below getUpgradeCost after the level-up loops, so this bar stays under 65
    // px.
    g.fillRect(53, 285, 65 * GameState.health[0] / GameState.getUpgradeCost(), 3);

    g.setColor(0x3349FF);
    g.fillRect(71, 309, 85 * GameState.currentExp[0] / GameState.nextExp[0], 6);

    g.setColor(0xF30100);
    g.fillRect(71, 300,
            93 * world.sprites[world.playerIndex].hp
            / GameState.maxHp[0], 6);

    g.setClip(0, 0, 240, 320);
    // Anchor 0 counts as TOP|LEFT in MIDP, which is why x doubles as the anchor here.
    g.drawImage(ImageCache.images[iconSlot], 12, 262,
            x);

    g.setClip(0, 0, 240, 320);
    g.drawImage(ImageCache.images[iconTable[13]],
            174,
            289,
            x);
    if (GameState.weaponB >= 0 && GameState.items[GameState.weaponB] != null) {
      if (GameState.items[GameState.weaponB].icons[0] > 0) {
        g.drawImage(ImageCache.images[iconTable[
                GameState.items[GameState.weaponB].icons[0]
        ]],
                206,
                270,
                x);
      }
    }
    g.drawImage(ImageCache.images[panelIcon], 0, 320, 36);

    // nhãn phím 7 và 9
    final char[] digits = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/'
    };
    final String[] keyLabels = {
      "7", "9"
    };
    for (int n = 0; n < 2; n++) {
      RenderUtil.drawDigitString(g,
              ImageCache.images[hudIcon],
              190 + 32 * n,
              307 - n * 20,
              x,
              2,
              digits,
              keyLabels[n]);
    }

    if (world.sprites[world.playerIndex].phase != 0) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x8FFE01);
      // Feeds the part of a 25000 ms window not yet used since lastActionTime.
      g.fillRect(52, 268, MathUtil.scale((int) (25000L - (System.currentTimeMillis() - GameCanvas.lastActionTime)), 55, 25000), 5);
      g.setClip(52, 255, ImageCache.images[GameCanvas.barHeight].getWidth(), 320);
      g.drawImage(ImageCache.images[GameCanvas.barHeight], 12, 255,
              x);
      g.setClip(0, 0, 240, 320);
    }

    //digit máu của nhân vật
    RenderUtil.drawNumber(g,
            hudIcon,
            world.sprites[world.playerIndex].hp,
            137,
            292,
            numberWidth,
            1,
            x,
            24);

    RenderUtil.drawNumber(g,
            hudIcon,
            GameState.currentExp[0],
            137, 305,
            numberWidth,
            1, x, 24);
    RenderUtil.drawNumber(g,
            hudIcon,
            GameState.upgradeLevels[0],
            153, 283,
            numberWidth,
            1,
            2,
            20);

    if (world.sprites[world.playerIndex].phase != 0) {
      g.setClip(53, 255, ImageCache.images[bgmId].getWidth() / 4,
              ImageCache.images[bgmId].getHeight());
      // chọn khung hình theo phase
      int index = world.sprites[world.playerIndex].phase - 18;
      int[] frameOrder = new int[4];
      frameOrder[0] = 2;
      frameOrder[1] = 3;
      frameOrder[2] = 1;
      g.drawImage(ImageCache.images[bgmId],
              53 - frameOrder[index] * ImageCache.images[bgmId].getWidth() / 4,
              255, x);
    }
    //</editor-fold>
  }

  /**
   * Five message rows, with row i drawn at 296 - (i + 1) * lineHeight. Each call ticks every timer
   * once. Timers above 27 wait hidden. At 27..25 and 3..1 the text is shifted left by 3/4, 1/2 and
   * then 1/4 of its width, and at 0 the slot is freed.
   */
  private void drawMessages(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setFont(GameCanvas.font);
    for (int i = 4; i >= 0; i--) {
      if (messageTimers[i] > 0) {
        messageTimers[i]--;
        if (messageTimers[i] == 0) {
          messages[i] = null;
        } else if (messageTimers[i] < 28) {
          // chữ trượt vào ở các khung đầu và trượt ra ở các khung cuối
          if (messageTimers[i] >= 4 && messageTimers[i] <= 24) {
            RenderUtil.drawOutlinedString(g, messages[i], 2, 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
          } else if (messageTimers[i] != 3 && messageTimers[i] != 25) {
            if (messageTimers[i] != 2 && messageTimers[i] != 26) {
              if (messageTimers[i] == 1 || messageTimers[i] == 27) {
                RenderUtil.drawOutlinedString(g, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) * 3 >> 2), 296 - (i + 1) * GameCanvas.lineHeight,
                        20, 16776960, 0);
              }
            } else {
              RenderUtil.drawOutlinedString(g, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 1), 296 - (i + 1) * GameCanvas.lineHeight, 20,
                      16776960, 0);
            }
          } else {
            RenderUtil.drawOutlinedString(g, messages[i], 2 - (GameCanvas.font.stringWidth(messages[i]) >> 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960,
                    0);
          }
        }
      }
    }
  }

  /**
   * Uses the first of the 20 effect slots with type 0. When every slot is busy the request is
   * dropped.
   */
  private void addEffect(int type, int x, int y) {
    for (int i = 0; i < 20; i++) {
      if (world.effects[i].type == 0) {
        world.effects[i].spawn(type, x, y);
        break;
      }
    }
  }

  /**
   * Same slot rule as addEffect: the first free slot of 20, or nothing if all are taken.
   */
  public final void addEffectText(int x, String s, int frameCounter) {
    for (int i = 0; i < 20; i++) {
      if (world.effects[i].type == 0) {
        world.effects[i].spawnText(x, s, frameCounter);
        break;
      }
    }
  }
}
