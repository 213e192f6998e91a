import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public FloatTextPanel canvas;
    public int bulletCount;
    public GameCanvas game;
    public GameLevel world;
    public static byte lastState = -1;
    public static short effectTimer;
    public static short comboTimer2;
    public static short lastIndex;
    public static byte[] dialogueText;
    public static int savedState;
    public static byte marketCategory;
    public static byte skillScrollOffset;
    public static short levelTimer;
    public static int[] heroStats;
    public static boolean paused;
    public static byte[] stageFlags;
    public static byte mode;
    public static byte targetMode;
    public static byte menuIndex;
    public static short attackRange;
    public static short comboCount;
    public static int cursorSelected;
    public static byte subMode;
    public static byte comboCount2;
    public static byte actionKey;
    public static byte chainCount;
    public static int lastAction;
    private int clickCount = 0;
    private int listOffset = 0;
    private int dragOffset = 0;
    private int linkCategory = -1;
    private int linkTarget = -1;
    public static int skillSelectCooldown;
    public static int[] cursorIcons;
    public static int levelIndex;
    public static int imageIndex;
    public int gameState;
    public int idleTimer;
    public int prevState;
    private int afterLoadState;
    public static short currentLevel;
    public static short battleMode;
    private int activeCount;
    private int[] activeIndices;
    /**
     * Move queue, newest direction at index 0, empty slots -1.
     */
    public static byte[] moveDir;
    private int dialogueId;
    private int cacheCount;
    private int dragX;
    private int barWidth;
    private int barLength;
    public int initStage;
    public int hasChoice;
    public int animTick;
    public static int pendingCount;
    public int shakeOffset;
    public int cursorX;
    public int cursorY;
    public byte dialogPhase;
    public int dialogArg;
    public int dialogDelta;
    public static boolean attackQueued;
    public byte cooldown;
    public int bonusCount = 0;
    public byte autoMode = 0;
    public Vector messages = new Vector();
    public boolean dirty = false;
    public long[] lastTimes = new long[2];
    public boolean effectPending = false;
    public static byte activeSlot;
    public static int[] targetIds;
    public static boolean flashActive;
    public boolean blockFlag;
    public static byte blinkCounter;
    public static boolean paused2;
    public int activeTurn = -1;
    public int flashAlpha = 100;
    public static int currentColor;
    public static boolean laserFired;
    public static short rageValue;
    public static byte skillDirection;

    // Loads the level one step per call; initStage tracks the current step.
    private void advanceStartSequence() {
        // Step 0 restarts the scheduler before any stage is activated.
        if (initStage == 0) {
            Scheduler.init();
            applyState();
            initStage++;
            return;
        }

        // Steps 1 to endIndex + 1 activate stages 0 to endIndex, one per call.
        if (initStage <= world.endIndex + 1) {
            world.activateStage(initStage - 1);

            initStage++;
            return;
        }

        if (initStage == world.endIndex + 2) {
            // Sized for every sprite plus GameConfig.extraSlots. updateBattle reads the first
            // spriteCount entries.
            activeIndices = new int[world.spriteCount + GameConfig.extraSlots];
            // Hero setup runs only while GameState.hero is null. Later loads keep the existing
            // hero and only clear its invulnerability.
            if (GameState.hero == null) {
                GameState.hero = world.sprites[world.playerIndex];

                if (GameCanvas.isNewGame) {
                    GameState.loadGame();
                }

                world.sprites[world.playerIndex].power = world.sprites[world.playerIndex].maxPower;

                GameState.currentExp[0] = GameState.nextExp[0];
            }
            world.sprites[world.playerIndex].invulnerable = false;

            initStage++;
            return;
        }

        if (initStage == world.endIndex + 3) {
            world.eventHandler.reset();

            // Shift binds tighter than the comparison, so this tests the map's pixel width. A
            // narrower map is centred: 10 tiles at shift 4 are 160 px, which gives cursorX (240 -
            // 160) / 2 = 40.
            if (world.mapWidth << world.tileShiftX < 240) {
                cursorX = (240 - (world.mapWidth << world.tileShiftX)) >> 1;
            } else {
                cursorX = 0;
            }

            // Centres the map the same way vertically, against the camera view height.
            if (world.mapHeight << world.tileShiftY < CameraController.viewHeight) {
                cursorY = (CameraController.viewHeight - (world.mapHeight << world.tileShiftY)) >> 1;
            } else {
                cursorY = 0;
            }

            initStage++;
            return;
        }

        if (initStage == world.endIndex + 4) {
            cullBullets();

            refreshCooldowns();

            if (paused) {
                spawnWaveMonsters();
            }

            initStage++;
            return;
        }

        // This is the last step and it does not advance initStage. afterLoadState is the state
        // entered after loading: 46 when Scheduler.checkEndScript() reports true, otherwise 41.
        if (initStage == world.endIndex + 5) {
            if (Scheduler.checkEndScript()) {
                afterLoadState = 46;
            } else {
                afterLoadState = 41;
            }

            // dialogPhase 2 switches state at once. Otherwise countdown -7 starts a fade, which
            // updateFrame counts up to 0.
            if (dialogPhase == 2) {
                dialogDelta = 0;
                idleTimer = afterLoadState;
            } else {
                GameCanvas.countdown = -7;
            }

            currentLevel = battleMode;
            System.out.println(new StringBuffer().append("currentLevel:").append(currentLevel).toString());

            if (GameConfig.cheatMode) {
                bonusCount = 0;
                autoMode = 0;

                // Only sprites of type 8 or types 272 to 294 are scaled. Tier 3 sprites grow twice
                // as fast per stage.
                for (int i3 = 0; i3 < world.spriteCount; i3++) {
                    if (world.sprites[i3].typeId != 8) {
                        if (world.sprites[i3].typeId < 272 || world.sprites[i3].typeId > 294) {
                            continue;
                        }
                    }

                    int val = 10;
                    if (world.sprites[i3].tier == 3) {
                        val = 20;
                    }

                    // Integer math multiplies before dividing, so small stats still grow. At
                    // stageIndex 3 and val 10, maxPower 1000 becomes 1000 + 1000 * 2 * 10 / 100 =
                    // 1200. Stage 1 leaves stats unchanged.
                    world.sprites[i3].maxPower += world.sprites[i3].maxPower * (GameState.stageIndex - 1) * val / 100;
                    world.sprites[i3].defense += world.sprites[i3].defense * (GameState.stageIndex - 1) * val / 100;
                    world.sprites[i3].speed += world.sprites[i3].speed * (GameState.stageIndex - 1) * val / 100;

                    if (world.sprites[i3].maxPower > 99999) {
                        world.sprites[i3].maxPower = 99999;
                    }

                    world.sprites[i3].power = world.sprites[i3].maxPower;
                    if (world.sprites[i3].defense > 255) {
                        world.sprites[i3].defense = 255;
                    }
                    if (world.sprites[i3].speed > 50000) {
                        world.sprites[i3].speed = 50000;
                    }
                }

                // Cheat mode returns here, so the type 290 matching below is skipped.
                return;
            }

            messages.elements();

            // A type 290 sprite is put into state 0 when messages holds a SpriteFrame with the
            // same type, start position and battleMode.
            label177:
            for (int i2 = 0; i2 < world.spriteCount; i2++) {
                if (world.sprites[i2].typeId == 290) {
                    Enumeration entries = messages.elements();

                    SpriteFrame frame;
                    do {
                        if (!entries.hasMoreElements()) {
                            continue label177;
                        }

                        frame = (SpriteFrame) entries.nextElement();
                    } while (frame.id != world.sprites[i2].typeId || world.sprites[i2].startX != frame.x || world.sprites[i2].startY != frame.y || battleMode != frame.type);

                    world.sprites[i2].state = 0;
                }
            }
            return;
        }

    }

    private void paintLoading(Graphics paramGraphics) {
        if (GameCanvas.countdown >= 0) {
            paramGraphics.setColor(0x000000);
            paramGraphics.fillRect(0, 0, 240, 320);

            paramGraphics.setColor(0xff0000);
            // The bar width is scaled from initStage against world.endIndex, so it grows as the
            // loader advances.
            paramGraphics.fillRect(125 - ImageCache.images[imageIndex].getWidth() / 2, 166, MathUtil.scale(initStage, 145, world.endIndex), (ImageCache.images[imageIndex].getHeight() / 2) + 1);

            paramGraphics.setClip(120 - ImageCache.images[imageIndex].getWidth() / 2, 160, ImageCache.images[imageIndex].getWidth(), ImageCache.images[imageIndex].getHeight());
            // Anchor 17 is HCENTER | TOP, which centres the image on x 120. The clip limits
            // drawing to the image's own bounds.
            paramGraphics.drawImage(ImageCache.images[imageIndex], 120, 160, 17);
            paramGraphics.setClip(0, 0, 240, 320);

            GameCanvas.dialog.draw(paramGraphics, 10, 180, 0x11, 0, true);
        } else if (GameCanvas.countdown < 0) {
            renderWorld(paramGraphics);
            RenderUtil.fillAlphaRect(paramGraphics, 0, 0, 240, 320, 0, GameCanvas.countdown);
        }
    }

    private static void clearTargetSlots() {
        // Marks every target slot empty with -1.
        for (int i = 0; i < targetIds.length; i++) {
            targetIds[i] = -1;
        }
    }

    private void updateFrame() {
        GameCanvas.applyActionCode((byte) 1);

        // A positive countdown counts down and switches to afterLoadState when it reaches 1; a
        // negative one counts up to 0. In both cases the rest of the frame is skipped.
        if (GameCanvas.countdown > 0) {
            GameCanvas.countdown--;

            if (GameCanvas.countdown == 1) {
                idleTimer = afterLoadState;
            }

            return;
        } else if (GameCanvas.countdown < 0) {
            GameCanvas.countdown++;

            return;
        }

        if (pendingCount > 0) {
            pendingCount--;

            if (pendingCount > 0) {
                // frameCount % 4 cycles through -2, -1, 0, 1. The -2 is folded to 0 and the result
                // doubled, giving shake offsets 0, -2, 0, 2.
                shakeOffset = GameCanvas.frameCount % 4 - 2;

                if (shakeOffset == -2) {
                    shakeOffset = 0;
                }

                shakeOffset = shakeOffset * 2;
            } else {
                shakeOffset = 0;
            }
        }

        if (comboTimer2 > 0) {
            comboTimer2--;

            if (comboTimer2 == 0) {
                effectTimer = -1;
            }
        }

        // Runs once every 20 frames. comboCount stops at 10000. attackRange ticks down here and,
        // on reaching 0, empties the player's power and sets action 11.
        if (GameCanvas.frameCount % 20 == 0) {
            if (comboCount < 10000) {
                comboCount++;
            }

            if (attackRange > 0) {
                attackRange--;

                if (attackRange == 0) {
                    world.sprites[world.playerIndex].power = 0;
                    setUnitAction(world.playerIndex, (byte) 11);
                }
            }
        }

        checkRoundProgress();

        Scheduler.tick();

        cullBullets();
        updateBullets();

        if (effectPending) {
            // Nudges the player 3 px: for facing 1 the target is x - 3, for facing 0 it is x + 3.
            // The flag is set by a chained attack and consumed within one frame.
            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - ((world.sprites[world.playerIndex].getFacing() << 1) - 1) * 3, world.sprites[world.playerIndex].y, 3, false);
            effectPending = false;
        }

        // While cooldown is positive, idle, turn, event and regen logic all pause.
        if (cooldown > 0) {
            return;
        }

        updateIdle();
        updateTurn();

        if (heroStats[0] <= 0) {
            world.eventHandler.update();
        }

        // Cleared after updateIdle and updateTurn, so an attack flag from handleAction lasts only
        // until the next update.
        attackQueued = false;

        // Each regen bonus has its own timestamp in lastTimes and fires at most once per second.
        // Index 0 refills power and index 1 refills exp; both are capped.
        if (GameState.achievedFlags[10] > 0 && System.currentTimeMillis() - lastTimes[0] >= 1000L) {
            lastTimes[0] = System.currentTimeMillis();
            world.sprites[world.playerIndex].power += GameState.achievedFlags[10] * GameConfig.bonusRates[10];
            if (world.sprites[world.playerIndex].power >= world.sprites[world.playerIndex].maxPower) {
                world.sprites[world.playerIndex].power = world.sprites[world.playerIndex].maxPower;
            }
        }
        if (GameState.achievedFlags[11] > 0 && System.currentTimeMillis() - lastTimes[1] >= 1000L) {
            lastTimes[1] = System.currentTimeMillis();

            GameState.currentExp[0] += GameState.achievedFlags[11] * GameConfig.bonusRates[11];
            if (GameState.currentExp[0] >= GameState.nextExp[0]) {
                GameState.currentExp[0] = GameState.nextExp[0];
            }
        }

        // While dirty, power drops by one every frame, with no lower bound here.
        if (dirty) {
            world.sprites[world.playerIndex].power--;
        }

        // hitTimer is cleared after 25 seconds without a recorded action.
        if (world.sprites[world.playerIndex].hitTimer != 0 && System.currentTimeMillis() - GameCanvas.lastActionTime > 25000L) {
            world.sprites[world.playerIndex].hitTimer = 0;
            GameCanvas.lastActionTime = 0L;
        }

    }

    private void paintEnding(Graphics graphics) {
        if (idleTimer != 41) {
            return;
        }

        renderWorld(graphics);

        if (cooldown > 0) {
            return;
        }

        if (idleTimer == 41) {
            drawMessages(graphics);
        }

        if (GameCanvas.countdown != 0) {
            RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0, GameCanvas.countdown);
        }

    }

    // Drops queued directions that repeat the newest one.
    private static void shiftSkillQueue() {
        // Scans from the oldest slot toward the newest, so a shift never moves an unchecked entry
        // past the loop index. For example, [1,2,1,0] becomes [1,2,0,-1]. moveDir needs at least
        // four entries.
        for (int i2 = 3; i2 > 0; --i2) {
            if (moveDir[i2] == moveDir[0]) {
                for (int i1 = i2; i1 < 3; ++i1) {
                    moveDir[i1] = moveDir[i1 + 1];
                }
                moveDir[3] = -1;
            }
        }

    }

    private void handleAction(int key) {
        // Input is ignored outside gameState unless lastAction is 0 or more. It is always ignored
        // during cooldown or a fade.
        if (idleTimer != gameState && lastAction < 0) {
            return;
        }
        if (cooldown != 0) {
            return;
        }
        if (GameCanvas.countdown != 0) {
            return;
        }

        // lastAction 3 and 4 each force a single key (7 and 9). Any other key only shows a hint
        // line.
        if (lastAction == 3 && key != 7) {
            Notifier.show(GameStrings.dialogLines[14]);
            return;
        }
        if (lastAction == 4 && key != 9) {
            Notifier.show(GameStrings.dialogLines[18]);
            return;
        }
        switch (key) {
            case 1:
                return;
            // Direction keys queue a move only in player states 2, 3, 4, 5, 7, 8, 9 or 10, and
            // only when lastAction is below 2.
            case 2:
                if (lastAction >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                // Pushes the direction onto the front of the four-entry queue and drops the
                // oldest. Keys 2, 6, 8 and 4 push 0, 1, 2 and 3.
                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 0;

                shiftSkillQueue();
                break;
            case 3:
                return;
            case 4:
                if (lastAction >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 3;

                shiftSkillQueue();
                break;
            case 5:
                if (lastAction != 2 && lastAction != 0) {
                    return;
                }

                // State 2 or 3 starts a combo at action 4. In state 4, a further press chains the
                // next hit only when chainCount is positive and actionKey is below comboCount2.
                if (!blockFlag && world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 11 && world.sprites[world.playerIndex].state != 5
                        && battleMode != 0 && world.sprites[world.playerIndex].power > 0) {
                    if (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3) {
                        setUnitAction(world.playerIndex, (byte) 4);

                        world.sprites[world.playerIndex].waitTimer = -1;
                        actionKey = 1;
                        chainCount = 0;
                    } else if (world.sprites[world.playerIndex].state == 4 && actionKey < comboCount2 && chainCount > 0) {
                        chainCount = 0;
                        actionKey++;
                        // Shift binds looser than minus, so this is 5 + facing + (actionKey - 1) *
                        // 2. With actionKey 2 and facing 1 the action is 8.
                        world.sprites[world.playerIndex].setAction(5 + world.sprites[world.playerIndex].getFacing() + (actionKey - 1 << 1));
                        world.sprites[world.playerIndex].waitTimer = -1;

                        effectPending = true;
                    }

                }

                // Set even when no attack starts, so the press is still registered.
                attackQueued = true;
                break;
            case 6:
                if (lastAction >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 1;

                shiftSkillQueue();
                break;
            case 7:
                // Blocks lastAction 1, 2 and negative values; 0 and values above 2 pass.
                if (lastAction <= 2 && lastAction != 0) {
                    return;
                }

                if (battleMode != 0 && world.sprites[world.playerIndex].power > 0 && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3
                        || world.sprites[world.playerIndex].state == 4)) {
                    // Cost is 10% of nextExp[0] plus upgradeLevels[0], reduced by achievedFlags[2]
                    // * bonusRates[2] percent. With nextExp 500 and upgrade 5 the cost is 55; a
                    // 20% discount leaves 55 - 11 = 44.
                    int i2 = GameState.nextExp[0] * 10 / 100 + GameState.upgradeLevels[0];

                    if (GameState.currentExp[0] >= i2 - i2 * GameState.achievedFlags[2] * GameConfig.bonusRates[2] / 100) {
                        actionKey = 0;

                        setUnitAction(world.playerIndex, (byte) 7);

                        world.sprites[world.playerIndex].waitTimer = -1;

                        // battleMode 1 casts without spending exp.
                        if (battleMode != 1) {
                            GameState.currentExp[0] -= i2 - i2 * GameState.achievedFlags[2] * GameConfig.bonusRates[2] / 100;
                        }
                    }
                }

                if (lastAction == 3) {
                    lastAction = -1;
                }

                attackQueued = true;

                break;
            case 8:
                if (lastAction >= 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4
                        && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9
                        && world.sprites[world.playerIndex].state != 5 && world.sprites[world.playerIndex].state != 10) {
                    return;
                }

                for (int i = 3; i > 0; --i) {
                    moveDir[i] = moveDir[i - 1];
                }

                moveDir[0] = 2;

                shiftSkillQueue();
                break;
            case 9:
                if (lastAction <= 2 && lastAction != 0) {
                    return;
                }

                if (world.sprites[world.playerIndex].power > 0 && battleMode != 0 && !laserFired && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3
                        || world.sprites[world.playerIndex].state == 4 || world.sprites[world.playerIndex].state == 7)) {
                    activeSlot = GameState.weaponB;

                    skillDirection = (byte) world.sprites[world.playerIndex].getFacing();

                    // Returning here also skips the lastAction 4 reset below.
                    if (GameState.items == null || activeSlot < 0 || GameState.items[activeSlot].effectIds == null || GameState.items[activeSlot].effectIds[0] <= -1) {
                        return;
                    }

                    int i = 0;

                    blinkCounter = 0;

                    switch (GameState.items[activeSlot].effectIds[0]) {
                        case 9:
                            if (laserFired) {
                                Sprite2.skillTime = System.currentTimeMillis();
                                return;
                            }
                            // Skill cost is a per-effect multiplier (22, 25, 20 or 30) times the
                            // item's effect value.
                            i = 22 * GameState.items[activeSlot].effectValues[GameState.items[activeSlot].effectIds[0]];
                            break;
                        case 10: {
                            i = 25 * GameState.items[activeSlot].effectValues[GameState.items[activeSlot].effectIds[0]];
                            world.sprites[world.playerIndex].skillPhase = 5;
                            int targetCount = 0;
                            // Collect visible, active enemies as skill targets.
                            for (int slot = activeCount - 1; slot >= 0; slot--) {
                                // targetIds is filled from index 0 with no end marker. It must be
                                // at least as long as the number of matches, and slots past the
                                // matches keep their old values unless clearTargetSlots runs.
                                int index = activeIndices[slot];

                                if ((world.sprites[index].typeId >= 6 && world.sprites[index].typeId <= 35
                                        || world.sprites[index].typeId >= 272 && world.sprites[index].typeId <= 281 || world.sprites[index].typeId == 293)
                                        && RenderUtil.rectsOverlap(world.sprites[index].getBox(50), new int[]{world.eventHandler.viewX, world.eventHandler.viewY, 240, 320}) == 1
                                        && world.sprites[index].state != 0 && world.sprites[index].state != 1) {
                                    targetIds[targetCount] = index;
                                    targetCount++;
                                }
                            }

                            blinkCounter = -1;
                            currentColor = 0;
                            break;
                        }
                        case 11:
                            i = 20 * GameState.items[activeSlot].effectValues[GameState.items[activeSlot].effectIds[0]];
                            world.sprites[world.playerIndex].skillPhase = 5;
                            break;
                        case 12:
                            i = 30 * GameState.items[activeSlot].effectValues[GameState.items[activeSlot].effectIds[0]];
                            world.sprites[world.playerIndex].skillPhase = 0;
                            rageValue = 0;
                            break;
                        default:
                            break;
                    }

                    // Uses the same percentage discount as key 7. battleMode 1 casts without
                    // spending exp.
                    if (battleMode == 1 || GameState.currentExp[0] >= i - i * GameState.achievedFlags[2] * GameConfig.bonusRates[2] / 100) {
                        if (battleMode != 1) {
                            GameState.currentExp[0] -= i - i * GameState.achievedFlags[2] * GameConfig.bonusRates[2] / 100;
                        }

                        actionKey = 0;

                        setUnitAction(world.playerIndex, (byte) 8);

                        world.sprites[world.playerIndex].waitTimer = -1;
                    } else {
                        canvas.addText("Không đủ khí lực");
                    }

                }

                if (lastAction == 4) {
                    lastAction = -1;
                    return;
                }
                break;
            case 10:
                // Escape is refused in battleMode 2 and when lastAction is 1 or 2. Otherwise it
                // clears the move queue before switching to screen 5.
                if (lastAction > 0 && lastAction <= 2 || battleMode == 2) {
                    return;
                }

                if (world.sprites[world.playerIndex].power > 0 && world.sprites[world.playerIndex].state != 4 && world.sprites[world.playerIndex].state != 7
                        && world.sprites[world.playerIndex].state != 8 && world.sprites[world.playerIndex].state != 9 && world.sprites[world.playerIndex].state != 10) {
                    for (int i = 0; i < moveDir.length; i++) {
                        moveDir[i] = -1;
                    }
                    setUnitAction(world.playerIndex, (byte) 2);
                    GameCanvas.nextScreen = 5;
                }
                break;
            case 11:
                if (lastAction == 1) {
                    return;
                }
                break;
            case 13:
                if (lastAction < 2) {
                    // Screen 56 opens only for battleMode 3 to 90 outside cheat mode.
                    if (battleMode > 2 && battleMode <= 90 && !GameConfig.cheatMode) {
                        GameCanvas.nextScreen = 56;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initDialogue() {
        System.out.println("InitDialogue");
        game.charIndex = 0;
        cacheCount = 0;
        GameState.hero.moveX = 0;
        GameState.hero.moveY = 0;
        GameCanvas.dialog.setSize(barWidth, barLength);
        // scriptTable[dialogueId][line] holds a portrait code at [0] and a dialogLines index at
        // [1]. cacheCount is the current line.
        GameCanvas.dialog.setText(GameStrings.dialogLines[ActorPhysics.scriptTable[dialogueId][cacheCount][1]]);
        GameCanvas.imgMisc3 = ImageCache.acquire("ui_misc3");
        GameCanvas.arrowImageId = ImageCache.acquire("ui_arrow");
        GameCanvas.imageCache.loadPending();
    }

    private static void paintHud(Graphics graphics, int offset) {
        RenderUtil.drawPanel(graphics, GameCanvas.imgMisc3, 0, 250, 240, 70, 0x1F1F29);
        GameCanvas.dialog.color = 0xFFDC5E;
        GameCanvas.dialog.draw(graphics, 15, 320 - GameCanvas.lineHeight * 3 - 10, 0x14, offset, true);
    }

    private void advanceDialogue() {
        // Moves on as soon as charIndex reaches the text length. After the last line, the dialogue
        // ends.
        if (game.charIndex >= GameCanvas.dialog.getLength()) {
            if (cacheCount < ActorPhysics.scriptTable[dialogueId].length - 1) {
                cacheCount++;
                game.charIndex = 0;
                GameCanvas.dialog.setText(GameStrings.dialogLines[ActorPhysics.scriptTable[dialogueId][cacheCount][1]]);
            } else {
                finishDialogue();
            }
        }

        updateBullets();
    }

    private void paintDialogue(Graphics graphics) {
        renderWorld(graphics);

        graphics.setClip(0, 0, 240, 320);

        graphics.setClip(0, 0, 240, 320);
        paintHud(graphics, game.charIndex);
        int i = ActorPhysics.scriptTable[dialogueId][cacheCount][0];
        int portrait = -1;
        // Codes 100 and 101 map to portraits 0 and 2, code 5 draws none, and any other code is
        // used directly as the portrait.
        switch (i) {
            case 100:
                portrait = 0;
                break;
            case 101:
                portrait = 2;
                break;
            default:
                if (i != 5) {
                    portrait = i;
                }
                break;
        }

        if (portrait != -1) {
            GameCanvas.paintItemBox(graphics, portrait, 0, 270);
        }

        if (game.charIndex < GameCanvas.dialog.getLength()) {
            // The arrow bobs 0 to 5 px with frameCount % 6. It is drawn half a height above the
            // clip top, so only the image's lower half shows. Anchor 20 is LEFT | TOP.
            graphics.setClip(220, 305 + GameCanvas.frameCount % 6, 240, ImageCache.images[GameCanvas.arrowImageId].getHeight() / 2);
            graphics.drawImage(ImageCache.images[GameCanvas.arrowImageId], 220, 305 - ImageCache.images[GameCanvas.arrowImageId].getHeight() / 2 + GameCanvas.frameCount % 6, 20);
        }

    }

    private void handleDialogueKey(int type) {
        switch (type) {
            // Key 10 skips the rest of the dialogue; key 5 steps charIndex by one.
            case 10:
                finishDialogue();
                break;
            case 5:
                game.charIndex++;
                break;
            default:
                break;
        }
    }

    private void finishDialogue() {
        // After an in-game dialogue, dragX 0 to 19 picks a script and enters state 46; otherwise
        // the previous state resumes. Quest dialogues (prevState 48) return to 41 and may claim
        // the reward first.
        if (prevState == 46 || prevState == 41) {
            if (dragX > -1 && dragX < 20) {
                Scheduler.takeScript(dragX);
                idleTimer = 46;
            } else {
                idleTimer = prevState;
            }
        } else if (prevState == 48) {
            if (hasChoice != 0) {
                if (QuestTable.quests[animTick].kind == 1) {
                    if (GameStrings.questDescriptions[animTick - 1] == "") {
                        idleTimer = 41;
                        claimReward(animTick);
                    } else {
                        idleTimer = 41;
                    }
                } else if (QuestTable.quests[animTick].kind == 3) {
                    if (QuestTable.quests[animTick].requirement == 0 || GameStrings.questDescriptions[animTick - 1] == "") {
                        idleTimer = 41;
                        claimReward(animTick);
                    } else {
                        idleTimer = 41;
                    }
                }

            } else {
                idleTimer = 41;
            }
        }
        // Releases every cursor icon and marks its slot -1, then drops unused images before the
        // font is reloaded.
        for (int i = 0; i < cursorIcons.length; i++) {
            ImageCache.release(cursorIcons[i]);
            cursorIcons[i] = -1;
        }

        ImageCache.flushUnused();

        GameCanvas.font1ImageId = ImageCache.acquire("ui_font1");

        GameCanvas.imageCache.loadPending();
    }

    private static void clearFlag() {
        paused2 = false;
    }

    private void updateBattle() {
        if (GameCanvas.countdown > 0) {
            GameCanvas.countdown--;

            if (GameCanvas.countdown == 1) {
                idleTimer = afterLoadState;
            }

            return;
        } else if (GameCanvas.countdown < 0) {
            GameCanvas.countdown++;

            return;
        }

        // During a turn flash with flashAlpha above 31, every other frame is skipped, which halves
        // game speed.
        if (activeTurn > -1 && flashAlpha > 31 && GameCanvas.frameCount % 2 == 0) {
            return;
        }

        if (pendingCount > 0) {
            pendingCount--;

            if (pendingCount > 0) {
                shakeOffset = GameCanvas.frameCount % 4 - 2;

                if (shakeOffset == -2) {
                    shakeOffset = 0;
                }

                shakeOffset = shakeOffset * 2;
            } else {
                shakeOffset = 0;
            }
        }

        // gameState 55 freezes scripts while bullets and sprites still update.
        if (gameState != 55) {
            Scheduler.tick();
        }

        cullBullets();
        updateBullets();

        if (flashActive) {
            updateEntities();
        }

        for (int i2 = world.spriteCount - 1; i2 >= 0; --i2) {
            int i1 = activeIndices[i2];

            // A sprite in state 3 follows its path. When moveSprite returns false, the node's
            // script runs if checkSpriteFlags(flag, 1) holds, and the sprite then moves on to the
            // node's nextIndex.
            if (world.sprites[i1].state == 3 && world.sprites[i1].pathIndex > -1 && !moveSprite(i1, world.paths[world.sprites[i1].pathIndex].x, world.paths[world.sprites[i1].pathIndex].y, world.sprites[i1].hitRadius, true)) {
                if (checkSpriteFlags(world.paths[world.sprites[i1].pathIndex].flag, 1)) {
                    runScriptCommand(world.paths[world.sprites[i1].pathIndex], resolveSpriteIndex(world.paths[world.sprites[i1].pathIndex], i1, -1), -1);
                }

                world.sprites[i1].pathIndex = world.paths[world.sprites[i1].pathIndex].nextIndex;
            }

            if (world.sprites[i1].typeId == 393) {
                animateBounce(i1);
            }
        }

        if (heroStats[0] <= 0 && clickCount == 0) {
            world.eventHandler.update();
        }

        if (lastAction != 0 && lastAction != 5) {
            updateIdle();
        }

        // When a sprite with stateParam linkCategory reaches state 0, script linkTarget is
        // activated and the link is cleared. Every match in this same pass activates it.
        if (dragOffset == 1) {
            for (int i = activeCount - 1; i >= 0; --i) {
                int i2 = activeIndices[i];
                if (world.sprites[i2].stateParam == linkCategory && world.sprites[i2].state == 0) {
                    dragOffset = 0;
                    Scheduler.activateScript(linkTarget);
                }
            }
        }

        if (lastAction != 0 || listOffset == 1 || GameConfig.demoMode == 1) {
            updateEnemy();
        }

    }

    private void paintScreen(Graphics graphics) {
        // dialogPhase 2 with no delta covers the screen in solid dialogArg. Otherwise dialogDelta
        // blends that colour over the world.
        if (dialogDelta == 0 && dialogPhase == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(dialogArg);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            renderWorld(graphics);
            graphics.setClip(0, 0, 240, 320);
            drawMessages(graphics);

            if (dialogDelta != 0) {
                RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, dialogArg, dialogDelta);
            }

            if (GameCanvas.countdown != 0) {
                RenderUtil.fillAlphaRect(graphics, 0, 0, 240, 320, 0, GameCanvas.countdown);
            }

        }
    }

}
