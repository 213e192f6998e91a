import java.util.Vector;

public final class GameScreen {

    public GameMidlet midlet;
    public int hitStreak;
    public int bulletCount;
    public int loadWait;
    public GameCanvas game;
    public GameLevel world;
    public static byte activeSlot = -1;
    public static short comboTarget;
    public static short comboTimer2;
    public static short comboDamage;
    public static short lagRight;
    public static byte[] bonusValues;
    public static int damageTaken;
    public static byte defenseBonus;
    public static int tickCount;
    public static boolean inputLocked;
    public static int stageIndex;
    public int previousScreenId;
    public static short eventId;
    public static int pendingCount;
    public static byte autoMode;
    private short damageValue;
    public byte readyFlag = 0;
    public Vector messages = new Vector<>();
    public static int[] battleStats;
    public static boolean doubleDamageMode;
    public static boolean forceEncounter;

    // Applies one hit from the attacker to the target: damage, dodge, experience gain and kill handling.
    private void attackUnit(int attacker, int target, boolean heavy) {
        boolean critical = false;
        int damage;
        // Attackers of type 0 or 98 count consecutive hits, and the streak is set only when the
        // count reaches exactly 3. A hit on a type-0 sprite from any other attacker type resets
        // the count.
        if (world.sprites[attacker].typeId != 0 && world.sprites[attacker].typeId != 98) {
            if (world.sprites[target].typeId == 0) {
                bulletCount = 0;
                loadWait = 0;
            }
        } else {
            bulletCount++;
            if (bulletCount == 3) {
                hitStreak = 2;
            }
            loadWait = 0;
        }
        damage = world.sprites[attacker].attack;
        if (attacker == world.playerIndex && world.sprites[world.playerIndex].skill == 18) {
            // A skill-18 player deals 20 percent more, so 50 becomes 60.
            damage += damage * 20 / 100;
        }
        if (world.sprites[attacker].typeId >= 91 && world.sprites[attacker].typeId <= 100) {
            if (world.sprites[target].typeId >= 16 && world.sprites[target].typeId <= 35
                || world.sprites[target].typeId >= 272 && world.sprites[target].typeId <= 281) {
                // Criticals are possible only for attacker types 91 to 100 against types 16 to 35
                // or 272 to 281. Those matchups always have their damage cut to 70 percent, so 60
                // becomes 42.
                if (RenderUtil.randomBelow(100) <= world.sprites[attacker].hitRate) {
                    critical = true;
                }
                damage = damage * 70 / 100;
            }
        }
        // The reduction is a percentage that applies only when the player is hit: defenseBonus
        // plus ten per point of bonusValues[0]. For example, damage 50 with defenseBonus 5 and
        // bonusValues[0] 2 is a 25 percent reduction, so 50 - 25*50/100 = 38, with integer
        // division truncating.
        damageValue = (short) (damage - (target == world.playerIndex ? defenseBonus + bonusValues[0] * 10 : 0) * damage / 100);
        if (critical) {
            if (doubleDamageMode) {
                // A critical of 42 becomes 63 normally, or 79 in double-damage mode. The short
                // cast keeps only the low 16 bits.
                damageValue = (short) (damageValue * 190 / 100);
            } else {
                damageValue = (short) (damageValue * 150 / 100);
            }
        }
        // A reduction above 100 percent makes the value negative, and it is flipped to positive
        // here.
        if (damageValue < 0) {
            damageValue = (short) Math.abs(damageValue);
        }
        if (damageValue == 0 && target == world.playerIndex) {
            damageValue = 1;
        }
        if (attacker == world.playerIndex && bonusValues[2] > 0) {
            // Healing uses the full damageValue even when it exceeds the target's remaining hit
            // points. For example, 40 damage at 10 percent heals 4, capped at the maximum.
            world.sprites[attacker].hitPoints += damageValue * bonusValues[2] / 100;
            if (world.sprites[attacker].hitPoints > world.sprites[attacker].maxHitPoints) {
                world.sprites[attacker].hitPoints = world.sprites[attacker].maxHitPoints;
            }
        }
        // The dodge roll is used only when the player is the target, as the checks further down
        // show. Screen 46 turns dodging off.
        boolean missed = RenderUtil.randomBelow(100) + 1 <= GameState.durations[0];
        if (previousScreenId == 46) {
            missed = false;
        }
        // Hit points here are the value before this hit, because applyHpChange runs later. A
        // target already at zero or below gets no effects, combo count or experience from this
        // block.
        if (world.sprites[target].hitPoints > 0) {
            if (target == world.playerIndex) {
                // The counter is set only after it has run out, so repeated hits do not extend it.
                if (pendingCount <= 0) {
                    pendingCount = 4;
                }
            } else if (!critical
                && (attacker != world.playerIndex
                    || world.sprites[attacker].state != 7 && world.sprites[attacker].state != 8)) {
                if (attacker == world.playerIndex && world.sprites[attacker].state == 4) {
                    int[][] effectPositions = effectPositions(target);
                    for (int effect = 0; effect < effectPositions.length; effect++) {
                        spawnEffect((short) 160, 5 + world.sprites[target].getFacing(), effectPositions[effect][0], effectPositions[effect][1]);
                    }
                    if (world.sprites[attacker].actionId <= 10) {
                        forceEncounter = true;
                    }
                }
            }
            if (target != world.playerIndex) {
                short actualDamage;
                // The recorded damage is capped at the target's remaining hit points, so overkill
                // never adds to the combo total.
                if (damageValue < world.sprites[target].hitPoints) {
                    actualDamage = damageValue;
                } else {
                    actualDamage = (short) world.sprites[target].hitPoints;
                }
                // Hits on the same target add to the combo total, and a different target starts a
                // new total. Each hit resets the timer to 30.
                if (comboTarget == target) {
                    comboDamage += actualDamage;
                } else {
                    comboTarget = (short) target;
                    comboDamage = (short) actualDamage;
                }
                comboTimer2 = 30;
                if (attacker == world.playerIndex && world.sprites[attacker].state == 4) {
                    GameState.currentExp[0] += 2 + bonusValues[1];
                    if (GameState.currentExp[0] > GameState.nextExp[0]) {
                        GameState.currentExp[0] = GameState.nextExp[0];
                    }
                }
            } else {
                short actualDamage;
                if (damageValue < world.sprites[target].hitPoints) {
                    actualDamage = damageValue;
                } else {
                    actualDamage = (short) world.sprites[target].hitPoints;
                }
                if (missed) {
                    battleStats[0]++;
                }
                lagRight += actualDamage;
                // The player earns this experience for being hit even when the hit is dodged.
                // Hitting others earns experience only in state 4.
                GameState.currentExp[0] += 4 + bonusValues[1] * 2;
                if (GameState.currentExp[0] > GameState.nextExp[0]) {
                    GameState.currentExp[0] = GameState.nextExp[0];
                }
            }
            // A dodged hit on the player shows no damage number. Hits on any other target always
            // show one.
            if (!missed || target != world.playerIndex) {
                if (critical) {
                    addEffect(target, damageValue, 1);
                } else {
                    addEffect(target, damageValue, 0);
                }
                if (attacker == world.playerIndex && (world.sprites[attacker].state == 7 || world.sprites[attacker].state == 8)) {
                    damageTaken += damageValue;
                } else if (world.sprites[attacker].typeId >= 91 && world.sprites[attacker].typeId <= 100) {
                    damageTaken += damageValue;
                    if (autoMode == 1) {
                        // Vibration failures are ignored so that a hit never fails because of the
                        // device.
                        try {
                            GameCanvas.display.vibrate(250);
                        } catch (RuntimeException rex) {
                        }
                    }
                }
            }
        }
        if (target == world.playerIndex && heavy && autoMode == 1) {
            try {
                GameCanvas.display.vibrate(300);
            } catch (RuntimeException rex) {
            }
        }
        if (target != world.playerIndex || !missed) {
            applyHpChange(target, -damageValue, heavy);
        } else {
            addEffectText(world.playerIndex, "Tránh", TextColors.warning);
        }
        if (target == world.playerIndex) {
            // This experience grows with damageValue and also counts dodged hits, since it runs
            // before nothing else changes damageValue.
            GameState.currentExp[0] += damageValue * GameState.achievedFlags[8] * GameConfig.bonusRates[8] / 100;
            if (GameState.currentExp[0] >= GameState.nextExp[0]) {
                GameState.currentExp[0] = GameState.nextExp[0];
            }
        }
        // On a kill both sides drop their targets so neither keeps pursuing. Type 290 also queues
        // a message carrying its start position and eventId.
        if (world.sprites[target].hitPoints <= 0) {
            world.sprites[attacker].targetA = -1;
            world.sprites[attacker].targetB = -1;
            world.sprites[target].targetA = -1;
            world.sprites[target].targetB = -1;
            if (world.sprites[target].typeId == 290) {
                messages.addElement(new SpriteFrame(this, world.sprites[target].typeId, world.sprites[target].startX, world.sprites[target].startY, eventId));
            }
        }
    }

    // Picks three distinct positions out of six slots around the sprite.
    private int[][] effectPositions(int sprite) {
        int[] temp = new int[3];
        int[][] positions = new int[3][2];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = RenderUtil.randomBelow(6);
            if (i == 1) {
                while (temp[i] == temp[i - 1]) {
                    temp[i] = RenderUtil.randomBelow(6);
                }
            }
            if (i == 2) {
                while (temp[i] == temp[i - 1] || temp[i] == temp[i - 2]) {
                    temp[i] = RenderUtil.randomBelow(6);
                }
            }
            switch (temp[i]) {
                case 0:
                    positions[i][0] = world.sprites[sprite].x;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 1:
                    // Side slots sit 22 pixels left or right of the sprite, and heights are
                    // multiples of its hit height.
                    positions[i][0] = world.sprites[sprite].x - 10 - 8 - 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 2:
                    positions[i][0] = world.sprites[sprite].x + 10 + 8 + 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 2;
                    break;
                case 3:
                    positions[i][0] = world.sprites[sprite].x;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight() * 3 - 8 - 4;
                    break;
                case 4:
                    positions[i][0] = world.sprites[sprite].x + 10 + 8 + 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight();
                    break;
                case 5:
                    positions[i][0] = world.sprites[sprite].x - 10 - 8 - 4;
                    positions[i][1] = world.sprites[sprite].y - world.sprites[sprite].getHitHeight();
                    break;
                default:
                    break;
            }
        }
        return positions;
    }

    // Handles a collision between two sprites: pushes them apart, sends stuck walkers elsewhere and fires triggers.
    private void separateUnits(int left, int right) {
        // Because && binds tighter than ||, a kind-5 sprite on either side always separates. The
        // team, kind-7, lock and layer tests apply only to the other pairs.
        if (world.sprites[left].team != world.sprites[right].team
            && world.sprites[left].kind != 7 && world.sprites[right].kind != 7
            && !world.sprites[right].locked && world.sprites[left].layer != 0 && world.sprites[right].layer != 0
            || world.sprites[left].kind == 5 || world.sprites[right].kind == 5) {
            pushApart(left, right);
            int[] units = { left, right };
            for (int i = 0; i < 2; i++) {
                // A walker counts as stuck when it is in state 3, did not move since the last step
                // and has not reached its target. It then pauses for 20 and retargets 40 to 59
                // pixels away from the other sprite on each axis.
                if ((units[i] == world.goalIndex || world.sprites[units[i]].typeId == 8
                    || world.sprites[units[i]].typeId == 6
                    || world.sprites[units[i]].typeId >= 272 && world.sprites[units[i]].typeId <= 281)
                    && world.sprites[units[i]].state == 3 && world.sprites[units[i]].x == world.sprites[units[i]].prevX && world.sprites[units[i]].y == world.sprites[units[i]].prevY
                    && (world.sprites[units[i]].x != world.sprites[units[i]].targetX || world.sprites[units[i]].y != world.sprites[units[i]].targetY)) {
                    world.sprites[units[i]].pause = 20;
                    int targetX;
                    int targetY;
                    // Direction changes only when the x positions differ, and an equal x gives a
                    // random offset in both directions.
                    if (world.sprites[units[i]].x < world.sprites[units[1 - i]].x) {
                        targetX = world.sprites[units[i]].x - 40 - RenderUtil.randomBelow(20);
                        world.sprites[units[i]].direction = 3;
                    } else if (world.sprites[units[i]].x > world.sprites[units[1 - i]].x) {
                        targetX = world.sprites[units[i]].x + 40 + RenderUtil.randomBelow(20);
                        world.sprites[units[i]].direction = 1;
                    } else {
                        targetX = world.sprites[units[i]].x + RenderUtil.randomRange(-40, 40);
                    }
                    if (world.sprites[units[i]].y < world.sprites[units[1 - i]].y) {
                        targetY = world.sprites[units[i]].y - 40 - RenderUtil.randomBelow(20);
                    } else if (world.sprites[units[i]].y > world.sprites[units[1 - i]].y) {
                        targetY = world.sprites[units[i]].y + 40 + RenderUtil.randomBelow(20);
                    } else {
                        targetY = world.sprites[units[i]].y + RenderUtil.randomRange(-40, 40);
                    }
                    world.sprites[units[i]].targetX = targetX;
                    world.sprites[units[i]].targetY = targetY;
                    setUnitAction(units[i], (byte) 3);
                }
            }
        }
        // The trigger check runs on every call, whether or not the sprites were separated.
        if (world.sprites[right].timers.scriptId != -1 && (world.sprites[right].timers.triggerMode == 1 || world.sprites[right].timers.triggerMode == 2 && (world.sprites[right].timers.triggerFlags & 4) == 4)) {
            // Flags equal to 7 only switch the mode to 2 and skip the weapon effect for this
            // contact.
            if (world.sprites[right].timers.triggerFlags == 7) {
                world.sprites[right].timers.triggerMode = 2;
                return;
            }
            applyWeaponEffect(left, right);
        }
    }

    /**
     * Types 250 to 256 choose the next screen. Type 255 leaves the pending screen unchanged, and
     * type 256 also passes its state parameter.
     */
    private void applyTypeBonus(int sprite) {
        switch (world.sprites[sprite].typeId) {
            case 250:
                GameCanvas.pendingScreen = 18;
                break;
            case 251:
                GameCanvas.pendingScreen = 21;
                break;
            case 252:
                GameCanvas.pendingScreen = 26;
                break;
            case 253:
                GameCanvas.pendingScreen = 22;
                break;
            case 254:
                GameCanvas.pendingScreen = 16;
                break;
            case 255:
                break;
            case 256:
                GameCanvas.pendingScreen = 25;
                game.pendingParam = world.sprites[sprite].stateParam;
                break;
            default:
                break;
        }
    }

    /**
     * Type-98 attackers never run scripts. In shared mode a script runs only once readyFlag is 1.
     */
    private void applyWeaponEffect(int attacker, int target) {
        if ((world.sprites[target].kind == 3
            || checkSpriteFlags(world.sprites[target].timers.triggerFlags, 1)) && world.sprites[attacker].typeId != 98) {
            int index = resolveSpriteIndex(world.sprites[target].timers, attacker, target);
            if ((world.sprites[target].timers.triggerFlags != 5
                || checkSpriteFlags(world.sprites[target].timers.triggerFlags, 5))
                && (GameConfig.sharedMode && readyFlag == 1 || !GameConfig.sharedMode)) {
                runScriptCommand(world.sprites[target].timers, index, target);
            }
        }
    }

    // Moves two overlapping sprites back so that their boxes only touch, first along x, then along y.
    private void pushApart(int left, int right) {
        int leftMove = world.sprites[left].x - world.sprites[left].prevX;
        int rightMove = world.sprites[right].x - world.sprites[right].prevX;
        int leftWidth;
        if (leftMove > 0) {
            if (rightMove > 0) {
                if (world.sprites[left].prevX > world.sprites[right].prevX) {
                    if ((world.sprites[left].layer & 3) == 3) {
                        // The width is the x distance between the two anchor points when the boxes
                        // just touch. It is left's anchor to its right edge plus right's left edge
                        // to its anchor.
                        leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                        world.sprites[right].x = world.sprites[left].x - leftWidth;
                    }
                } else if (world.sprites[left].prevX < world.sprites[right].prevX && (world.sprites[right].layer & 3) == 3) {
                    leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                    world.sprites[left].x = world.sprites[right].x - leftWidth;
                }
            } else if (rightMove < 0) {
                leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                // The two sprites close on each other, so the contact point is split by their
                // speeds. For example, left goes from 0 by +10, right goes from 30 by -10 and the
                // width is 20, which gives left 0 + 10*(30-0-20)/20 = 5 and right 25. The divisor
                // cannot be zero because the two moves have opposite signs.
                world.sprites[left].x = world.sprites[left].prevX + leftMove * (world.sprites[right].prevX - world.sprites[left].prevX - leftWidth) / (leftMove - rightMove);
                world.sprites[right].x = world.sprites[left].x + leftWidth;
            } else if ((world.sprites[right].layer & 3) == 3) {
                int width = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                // A moving sprite is pushed back against a still one only if it was fully clear
                // before this step. Pairs that already overlapped are left where they are.
                if (world.sprites[left].prevX + width <= world.sprites[right].prevX) {
                    world.sprites[left].x = world.sprites[right].x - width;
                }
            }
        } else if (leftMove < 0) {
            if (rightMove > 0) {
                leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                // This mirrors the head-on case above, with left approaching from the right side.
                world.sprites[left].x = world.sprites[left].prevX + leftMove * (world.sprites[left].prevX - world.sprites[right].prevX - leftWidth) / (rightMove - leftMove);
                world.sprites[right].x = world.sprites[left].x - leftWidth;
            } else if (rightMove < 0) {
                if (world.sprites[left].prevX > world.sprites[right].prevX) {
                    if ((world.sprites[right].layer & 1) == 1) {
                        leftWidth = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                        world.sprites[left].x = world.sprites[right].x + leftWidth;
                    }
                } else if (world.sprites[left].prevX < world.sprites[right].prevX && (world.sprites[left].layer & 1) == 1) {
                    leftWidth = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
                    world.sprites[right].x = world.sprites[left].x + leftWidth;
                }
            } else if ((world.sprites[right].layer & 1) == 1) {
                int width = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                if (world.sprites[left].prevX - width >= world.sprites[right].prevX) {
                    world.sprites[left].x = world.sprites[right].x + width;
                }
            }
        } else if (rightMove > 0) {
            if ((world.sprites[left].layer & 3) == 3) {
                int width = world.sprites[right].box[0] + world.sprites[right].box[2] - world.sprites[right].x + world.sprites[left].x - world.sprites[left].box[0];
                if (world.sprites[right].prevX + width <= world.sprites[left].prevX) {
                    world.sprites[right].x = world.sprites[left].x - width;
                }
            }
        } else if (rightMove < 0 && (world.sprites[left].layer & 1) == 1) {
            int width = world.sprites[left].box[0] + world.sprites[left].box[2] - world.sprites[left].x + world.sprites[right].x - world.sprites[right].box[0];
            if (world.sprites[right].prevX - width >= world.sprites[left].prevX) {
                world.sprites[right].x = world.sprites[left].x + width;
            }
        }
        // The y pass follows the same cases as the x pass, using box[1] as the top and box[3] as
        // the height, with masks 2 and 0 for y.
        leftMove = world.sprites[left].y - world.sprites[left].prevY;
        rightMove = world.sprites[right].y - world.sprites[right].prevY;
        int leftHeight;
        if (leftMove > 0) {
            if (rightMove > 0) {
                if (world.sprites[left].prevY > world.sprites[right].prevY) {
                    if ((world.sprites[left].layer & 0) == 0) {
                        leftHeight = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                        world.sprites[right].y = world.sprites[left].y - leftHeight;
                    }
                } else if (world.sprites[left].prevY < world.sprites[right].prevY && (world.sprites[right].layer & 0) == 0) {
                    leftHeight = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                    world.sprites[left].y = world.sprites[right].y - leftHeight;
                }
            } else if (rightMove < 0) {
                int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                world.sprites[left].y = world.sprites[left].prevY + leftMove * (world.sprites[right].prevY - world.sprites[left].prevY - height) / (leftMove - rightMove);
                world.sprites[right].y = world.sprites[left].y + height;
            } else if ((world.sprites[right].layer & 0) == 0) {
                int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                if (world.sprites[left].prevY + height <= world.sprites[right].prevY) {
                    world.sprites[left].y = world.sprites[right].y - height;
                }
            }
        } else if (leftMove < 0) {
            if (rightMove > 0) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                world.sprites[left].y = world.sprites[left].prevY + leftMove * (world.sprites[left].prevY - world.sprites[right].prevY - height) / (rightMove - leftMove);
                world.sprites[right].y = world.sprites[left].y - height;
            } else if (rightMove < 0) {
                if (world.sprites[left].prevY > world.sprites[right].prevY) {
                    if ((world.sprites[right].layer & 2) == 2) {
                        leftHeight = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                        world.sprites[left].y = world.sprites[right].y + leftHeight;
                    }
                } else if (world.sprites[left].prevY < world.sprites[right].prevY && (world.sprites[left].layer & 2) == 2) {
                    leftHeight = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
                    world.sprites[right].y = world.sprites[left].y + leftHeight;
                }
            } else if ((world.sprites[right].layer & 2) == 2) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                if (world.sprites[left].prevY - height >= world.sprites[right].prevY) {
                    world.sprites[left].y = world.sprites[right].y + height;
                }
            }
        } else if (rightMove > 0) {
            if ((world.sprites[left].layer & 0) == 0) {
                int height = world.sprites[left].y - world.sprites[left].box[1] + (world.sprites[right].box[3] - (world.sprites[right].y - world.sprites[right].box[1]));
                if (world.sprites[right].prevY + height <= world.sprites[left].prevY) {
                    world.sprites[right].y = world.sprites[left].y - height;
                }
            }
        } else if (rightMove < 0 && (world.sprites[left].layer & 2) == 2) {
            int height = world.sprites[right].y - world.sprites[right].box[1] + (world.sprites[left].box[3] - (world.sprites[left].y - world.sprites[left].box[1]));
            if (world.sprites[right].prevY - height >= world.sprites[left].prevY) {
                world.sprites[right].y = world.sprites[left].y + height;
            }
        }
    }
}
