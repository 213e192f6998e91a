// Unit movement and enemy AI.
public final class GameScreen {
    public FloatTextPanel canvas;
    public int bulletCount;
    public GameLevel world;
    public static int frameCounter;
    public static byte hudState;
    /**
     * speedBonus is added to the player's speed both as the step distance and as the moveSprite
     * limit.
     */
    public static byte speedBonus;
    public static byte mode;
    public static byte[] bossTypes;
    public static int frameCounter2;
    public int idleTimer;
    public static short battleMode;
    /**
     * dirInput[0] is -1 for no input, 0 for up, 1 for right, 2 for down and 3 for left. The same
     * codes are used for facing.
     */
    public static byte[] dirInput;

    private void updateIdle() {
        // A player of typeId 0 in state 0 never moves here. Only when battleMode is above 2 is
        // idleTimer set, to 60, or 42 in hard mode.
        if (world.sprites[world.playerIndex].typeId == 0 && world.sprites[world.playerIndex].state == 0) {
            if (battleMode > 2) {
                if (!GameConfig.hardMode) {
                    idleTimer = 60;
                    return;
                }
                idleTimer = 42;
            }
            return;
        }

        // A frozen player keeps its state and position.
        if (world.sprites[world.playerIndex].frozen) {
            return;
        }
        moveByDirection();
    }

    private void moveByDirection() {
        // With no direction held, a walking player (state 3) drops back to standing (state 2).
        if (dirInput[0] == -1) {
            if (world.sprites[world.playerIndex].state == 3) {
                setUnitAction(world.playerIndex, (byte) 2);
            }
            return;
        }
        // Facing changes and walking starts only from standing. Other states neither turn nor
        // move, because of the state 3 check below.
        boolean wasIdle = world.sprites[world.playerIndex].state == 2;
        if (dirInput[0] == 0) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 0) {
                    world.sprites[world.playerIndex].facing = 0;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                        world.sprites[world.playerIndex].y - world.sprites[world.playerIndex].speed - speedBonus,
                        world.sprites[world.playerIndex].speed + speedBonus, true);
                // An unchanged y after moveSprite is read as being blocked. Only then are the
                // cells beside the blocked row probed.
                if (world.sprites[world.playerIndex].y == world.sprites[world.playerIndex].prevY) {
                    // Blocked: if only one side is free, slide around the corner towards it
                    int row = world.sprites[world.playerIndex].bounds[1] - world.tileHeight;
                    int tileBefore = world.tileAt(world.sprites[world.playerIndex].bounds[0] - 1, row);
                    // Tiles 1 and 8 count as solid for corner sliding. Every other tile value
                    // counts as passable.
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.tileAt(world.sprites[world.playerIndex].bounds[0] + world.sprites[world.playerIndex].bounds[2], row);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    // Corner sliding happens only when exactly one side cell is free. If both are
                    // free or both are blocked, the sprite stays put this frame.
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            // Slide left until the right edge sits on a tile boundary. The mask
                            // only works if scrollX, which serves here as the tile width, is a
                            // power of two. With scrollX 16 and the right edge at 37, 37 & 15 = 5,
                            // so the sprite moves 5 left to 32.
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - (world.sprites[world.playerIndex].bounds[0] + world.sprites[world.playerIndex].bounds[2] & world.scrollX - 1),
                                    world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                            return;
                        }
                        // Slide right until the left edge reaches the next tile boundary. With
                        // scrollX 16 and the left edge at 37, the move is 16 - 5 = 11, which puts
                        // the edge at 48.
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.scrollX - (world.sprites[world.playerIndex].bounds[0] & world.scrollX - 1),
                                world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                        return;
                    }
                }
            }
        } else if (dirInput[0] == 2) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 2) {
                    world.sprites[world.playerIndex].facing = 2;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                        world.sprites[world.playerIndex].y + world.sprites[world.playerIndex].speed + speedBonus,
                        world.sprites[world.playerIndex].speed + speedBonus, true);
                if (world.sprites[world.playerIndex].y == world.sprites[world.playerIndex].prevY) {
                    // This is the first tile row below the bottom edge, so the row probed is the
                    // one the sprite is walking into.
                    int row = world.sprites[world.playerIndex].bounds[1] + world.sprites[world.playerIndex].bounds[3] + world.tileHeight - 1;
                    int tileBefore = world.tileAt(world.sprites[world.playerIndex].bounds[0] - 1, row);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.tileAt(world.sprites[world.playerIndex].bounds[0] + world.sprites[world.playerIndex].bounds[2], row);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - (world.sprites[world.playerIndex].bounds[0] + world.sprites[world.playerIndex].bounds[2] & world.scrollX - 1),
                                    world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.scrollX - (world.sprites[world.playerIndex].bounds[0] & world.scrollX - 1),
                                world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                        return;
                    }
                }
            }
        } else if (dirInput[0] == 1) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 1) {
                    world.sprites[world.playerIndex].facing = 1;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x + world.sprites[world.playerIndex].speed + speedBonus,
                        world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                if (world.sprites[world.playerIndex].x == world.sprites[world.playerIndex].prevX) {
                    // This is a column in the next tile past the right edge. It is probed just
                    // above the top edge and just below the bottom edge.
                    int column = world.sprites[world.playerIndex].bounds[0] + world.sprites[world.playerIndex].bounds[2] + world.scrollX - 1;
                    int tileBefore = world.tileAt(column, world.sprites[world.playerIndex].bounds[1] - 1);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.tileAt(column, world.sprites[world.playerIndex].bounds[1] + world.sprites[world.playerIndex].bounds[3]);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                    world.sprites[world.playerIndex].y - (world.sprites[world.playerIndex].bounds[1] + world.sprites[world.playerIndex].bounds[3] & world.tileHeight - 1),
                                    world.sprites[world.playerIndex].speed + speedBonus, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                world.sprites[world.playerIndex].y + world.tileHeight - (world.sprites[world.playerIndex].bounds[1] & world.tileHeight - 1),
                                world.sprites[world.playerIndex].speed + speedBonus, true);
                        return;
                    }
                }
            }
        } else if (dirInput[0] == 3) {
            if (wasIdle) {
                if (world.sprites[world.playerIndex].facing != 3) {
                    world.sprites[world.playerIndex].facing = 3;
                }
                setUnitAction(world.playerIndex, (byte) 3);
            }
            if (world.sprites[world.playerIndex].state == 3) {
                moveSprite(world.playerIndex, world.sprites[world.playerIndex].x - world.sprites[world.playerIndex].speed - speedBonus,
                        world.sprites[world.playerIndex].y, world.sprites[world.playerIndex].speed + speedBonus, true);
                if (world.sprites[world.playerIndex].x == world.sprites[world.playerIndex].prevX) {
                    // This is a column one tile width left of the left edge, mirroring the
                    // rightward probe.
                    int column = world.sprites[world.playerIndex].bounds[0] - world.scrollX;
                    int tileBefore = world.tileAt(column, world.sprites[world.playerIndex].bounds[1] - 1);
                    boolean freeBefore = tileBefore != 1 && tileBefore != 8;
                    int tileAfter = world.tileAt(column, world.sprites[world.playerIndex].bounds[1] + world.sprites[world.playerIndex].bounds[3]);
                    boolean freeAfter = tileAfter != 1 && tileAfter != 8;
                    if (freeBefore != freeAfter) {
                        if (freeBefore) {
                            moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                    world.sprites[world.playerIndex].y - (world.sprites[world.playerIndex].bounds[1] + world.sprites[world.playerIndex].bounds[3] & world.tileHeight - 1),
                                    world.sprites[world.playerIndex].speed + speedBonus, true);
                            return;
                        }
                        moveSprite(world.playerIndex, world.sprites[world.playerIndex].x,
                                world.sprites[world.playerIndex].y + world.tileHeight - (world.sprites[world.playerIndex].bounds[1] & world.tileHeight - 1),
                                world.sprites[world.playerIndex].speed + speedBonus, true);
                    }
                }
            }
        }
    }

    private void updateEnemy(int sprIdx, boolean neverChaser) {
        // thinkTimer counts down once per call and is clamped at 0. Zero means the unit may pick a
        // new target.
        world.sprites[sprIdx].thinkTimer--;
        if (world.sprites[sprIdx].thinkTimer < 0) {
            world.sprites[sprIdx].thinkTimer = 0;
        }
        // An enemy more than 180 from originX + 120 does no AI at all. That limit is 60 beyond
        // either end of the originX..originX+240 span. thinkTimer still counts down first.
        if (Math.abs(world.sprites[sprIdx].x - (world.eventHandler.originX + 120)) > 180) {
            return;
        }
        boolean actionSet = false;
        if (world.sprites[sprIdx].state == 3 || world.sprites[sprIdx].state == 2) {
            // An attack needs all of the following: the cooldown is at 0, the player is not in
            // state 10 or 5, and a 50 percent roll succeeds. Then either the player must be within
            // 80 across and 30 down, or the enemy must stand exactly on its target.
            if (world.sprites[sprIdx].attackTimer == 0 && world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 5 && world.sprites[sprIdx].attackTimer == 0 &&
                    RenderUtil.randomBelow(100) < 50 &&
                    (Math.abs(world.sprites[world.playerIndex].x - world.sprites[sprIdx].x) <= 80 &&
                    Math.abs(world.sprites[world.playerIndex].y - world.sprites[sprIdx].y) <= 30 ||
                    (world.sprites[sprIdx].x == world.sprites[sprIdx].targetX &&
                    world.sprites[sprIdx].y == world.sprites[sprIdx].targetY))) {
                // Turn toward the player before attacking. An equal x counts as facing right.
                if (world.sprites[sprIdx].x - world.sprites[world.playerIndex].x > 0) {
                    world.sprites[sprIdx].facing = 3;
                } else {
                    world.sprites[sprIdx].facing = 1;
                }
                // With neverChaser set and hp at most half of maxHp, a roll picks action 23
                // instead of 4. The half uses integer math: maxHp 7 gives a threshold of 3.
                if (neverChaser && ((RenderUtil.randomBelow(100) <= 50 && world.sprites[sprIdx].hp <= world.sprites[sprIdx].maxHp * 50 / 100))) {
                    setUnitAction(sprIdx, (byte) 23);
                } else {
                    setUnitAction(sprIdx, (byte) 4);
                }
                actionSet = true;
                world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
            }

            if (!actionSet && world.sprites[sprIdx].thinkTimer == 0) {
                setDashTarget(sprIdx);
                // Hold the next dash re-target for 20 plus randomBelow(10) calls of this method.
                world.sprites[sprIdx].thinkTimer = (byte) (20 + RenderUtil.randomBelow(10));
                if (world.sprites[sprIdx].direction() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                } else if (world.sprites[sprIdx].direction() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                }
                setUnitAction(sprIdx, (byte) 3);
            }
        } else if (world.sprites[sprIdx].state == 2) {
            if (world.sprites[sprIdx].direction() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].facing = 3;
                setUnitAction(sprIdx, (byte) 2);
            } else if (world.sprites[sprIdx].direction() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].facing = 1;
                setUnitAction(sprIdx, (byte) 2);
            }
            world.sprites[sprIdx].thinkTimer -= 2;
        }
        // When moveSprite returns false, retreatChance percent of units keep walking and the rest
        // stand. Both then wait attackCooldown before thinking again.
        if (world.sprites[sprIdx].state == 3
                && !moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
            if (RenderUtil.randomBelow(100) < world.sprites[sprIdx].retreatChance) {
                setUnitAction(sprIdx, (byte) 3);
                world.sprites[sprIdx].thinkTimer = 0;
            } else {
                setUnitAction(sprIdx, (byte) 2);
            }
            world.sprites[sprIdx].thinkTimer = world.sprites[sprIdx].attackCooldown;
        }
    }

    private void updateTarget(int sprIdx) {
        // Clearing thinkTimer means only targetX/targetY and the state drive this unit.
        world.sprites[sprIdx].thinkTimer = 0;
        if (world.sprites[sprIdx].state == 3) {
            boolean needNewTarget = false;
            // A target of (-1, -1) marks an unset target that must be picked now.
            if (world.sprites[sprIdx].targetX == -1 && world.sprites[sprIdx].targetY == -1) {
                needNewTarget = true;
            }
            if (!moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
                needNewTarget = true;
            }
            // Once a walking unit comes within twice its range of the player, it turns away from
            // the way the player faces and picks a target off that side.
            if (world.sprites[sprIdx].state != 10 && !needNewTarget && MathUtil.distance(world.sprites[sprIdx].x, world.sprites[sprIdx].y, world.sprites[world.playerIndex].x, world.sprites[world.playerIndex].y) < (world.sprites[sprIdx].range * 2)) {
                needNewTarget = true;
                if (world.sprites[world.playerIndex].facing == 1) {
                    world.sprites[sprIdx].facing = 3;
                } else {
                    world.sprites[sprIdx].facing = 1;
                }
                setUnitAction(sprIdx, (byte) 3);
            }

            if (needNewTarget) {
                if (world.sprites[sprIdx].facing == 3) {
                    // The target is 60 left of originX, or originX + 480 to the right. Either way
                    // the unit walks past the span. The target y is 30 past the player on the
                    // unit's own side.
                    world.sprites[sprIdx].targetX = world.eventHandler.originX - 60;
                } else {
                    world.sprites[sprIdx].targetX = world.eventHandler.originX + 240 + 240;
                }
                if (world.sprites[sprIdx].y < world.sprites[world.playerIndex].y) {
                    world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y - 30;
                } else {
                    world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y + 30;
                }
            }

            // The unit is given action 0 once x leaves 0..mapWidth * scrollX, widened by half of
            // hitBox(50)[3].
            if (world.sprites[sprIdx].x < world.sprites[sprIdx].hitBox(50)[3] / 2 || world.sprites[sprIdx].x > (world.mapWidth *
                    world.scrollX) + world.sprites[sprIdx].hitBox(50)[3] / 2) {
                setUnitAction(sprIdx, (byte) 0);
            }
        }
    }

    private void updateAttackRange(int sprIdx, int yForward, int yBack, boolean canWithdraw) {
        world.sprites[sprIdx].thinkTimer--;
        if (world.sprites[sprIdx].thinkTimer < 0) {
            world.sprites[sprIdx].thinkTimer = 0;
        }
        if (Math.abs(world.sprites[sprIdx].x - (world.eventHandler.originX + 120)) > 180) {
            return;
        }
        if (world.sprites[sprIdx].state == 3 || world.sprites[sprIdx].state == 2) {
            boolean attacked = false;
            if (world.sprites[world.playerIndex].state != 10) {
                if (world.sprites[world.playerIndex].state != 5) {
                    if (world.sprites[sprIdx].attackTimer == 0) {
                        // The player must be strictly inside the band from y - yForward to y +
                        // yBack. They must also be within range on the side chosen by direction().
                        if (world.sprites[world.playerIndex].y > world.sprites[sprIdx].y - yForward && world.sprites[world.playerIndex].y < world.sprites[sprIdx].y + yBack) {
                            if (world.sprites[sprIdx].direction() == 0 && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x && world.sprites[world.playerIndex].x < world.sprites[sprIdx].x +
                                    world.sprites[sprIdx].range || world.sprites[sprIdx].direction() == 1 && world.sprites[world.playerIndex].x < world.sprites[sprIdx].x && world.sprites[world.playerIndex].x >
                                    world.sprites[sprIdx].x - world.sprites[sprIdx].range) {
                                if (world.sprites[sprIdx].typeId == 273 || world.sprites[sprIdx].typeId == 280) {
                                    // Type 273 below half hp has a 30 percent chance to split
                                    // evenly between actions 26 and 25. Failing that, it has a 50
                                    // percent chance of action 24.
                                    if (world.sprites[sprIdx].typeId == 273 && world.sprites[sprIdx].hp < world.sprites[sprIdx].maxHp * 50 / 100 && RenderUtil.randomBelow(100) < 30) {
                                        if (RenderUtil.randomBelow(100) < 50) {
                                            setUnitAction(sprIdx, (byte) 26);
                                        } else {
                                            setUnitAction(sprIdx, (byte) 25);
                                        }
                                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                                    } else if (world.sprites[sprIdx].typeId == 273 && RenderUtil.randomBelow(100) < 50) {
                                        setUnitAction(sprIdx, (byte) 24);
                                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                                    } else if (world.sprites[sprIdx].typeId == 273 || world.sprites[sprIdx].typeId == 280 && RenderUtil.randomBelow(100) <= 30 && world.sprites[sprIdx].hp < world.sprites[sprIdx].maxHp * 50 / 100) {
                                        setUnitAction(sprIdx, (byte) 23);
                                    } else {
                                        setUnitAction(sprIdx, (byte) 4);
                                    }
                                } else {
                                    setUnitAction(sprIdx, (byte) 4);
                                }
                            }
                        }
                        // attacked is set whenever attackTimer was 0, in range or not. So the
                        // cooldown restarts and the wander step below is skipped.
                        attacked = true;
                    } else if (world.sprites[world.playerIndex].y > world.sprites[sprIdx].y - yForward && world.sprites[world.playerIndex].y < world.sprites[sprIdx].y + yBack && (world.sprites[sprIdx].direction() == 0 && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x && world.sprites[world.playerIndex].x
                            < world.sprites[sprIdx].x + world.sprites[sprIdx].range || world.sprites[sprIdx].direction() == 1 && world.sprites[world.playerIndex].x <
                            world.sprites[sprIdx].x && world.sprites[world.playerIndex].x > world.sprites[sprIdx].x - world.sprites[sprIdx].range)) {
                        setUnitAction(sprIdx, (byte) 2);
                    }
                    if (attacked) {
                        world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
                    }
                    // After an attack, half the time the unit sidesteps 40 straight up or down.
                    if (attacked && RenderUtil.randomBelow(100) < 50) {
                        if (RenderUtil.randomBelow(100) < 50) {
                            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - 40;
                        } else {
                            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + 40;
                        }
                    }
                }
            }
            if (!attacked && world.sprites[sprIdx].thinkTimer == 0) {
                // Outside the map bounds, x is nudged back by speed directly, without going
                // through moveSprite.
                if (world.sprites[sprIdx].x < world.sprites[sprIdx].hitBox(50)[3] / 2) {
                    setUnitAction(sprIdx, (byte) 3);
                    world.sprites[sprIdx].x += world.sprites[sprIdx].speed;
                    return;
                } else if (world.sprites[sprIdx].x > (world.mapWidth * world.scrollX) + world.sprites[sprIdx].hitBox(50)[3] / 2)
                {
                    setUnitAction(sprIdx, (byte) 3);
                    world.sprites[sprIdx].x -= world.sprites[sprIdx].speed;
                    return;
                } else if (world.sprites[sprIdx].targetX < 0) {
                    if (world.sprites[sprIdx].typeId == 7 || world.sprites[sprIdx].typeId == 10 || world.sprites[sprIdx].typeId == 31) {
                        setDashTarget(sprIdx);
                    } else {
                        chooseMoveTarget(sprIdx, canWithdraw);
                    }
                }
                // Clamp the target inside the map. With mapWidth 20 and tileShiftX 4, targetX
                // stays within 0..320.
                world.sprites[sprIdx].targetX = Math.max(world.sprites[sprIdx].targetX, 0);
                world.sprites[sprIdx].targetX = Math.min(world.sprites[sprIdx].targetX, world.mapWidth << world.tileShiftX);
                world.sprites[sprIdx].targetY = Math.max(world.sprites[sprIdx].targetY, 0);
                world.sprites[sprIdx].targetY = Math.min(world.sprites[sprIdx].targetY, world.mapHeight << world.tileShiftX);
                if (world.sprites[sprIdx].direction() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                } else if (world.sprites[sprIdx].direction() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                }
                if (!moveSprite(sprIdx, world.sprites[sprIdx].targetX, world.sprites[sprIdx].targetY, world.sprites[sprIdx].speed, true)) {
                    setUnitAction(sprIdx, (byte) 2);
                    world.sprites[sprIdx].thinkTimer = world.sprites[sprIdx].attackCooldown;
                    int gap = Math.abs(world.sprites[sprIdx].x - world.sprites[world.playerIndex].x) + Math.abs(world.sprites[sprIdx].y - world.sprites[world.playerIndex].y);
                    // The chance to re-target grows when the player is close. With retreatChance
                    // 40 and a Manhattan gap below 100, the chance is 40 + (100 - 40) / 2 = 70
                    // percent.
                    if (RenderUtil.randomBelow(100) < world.sprites[sprIdx].retreatChance + (gap < 100 ? (100 - world.sprites[sprIdx].retreatChance) / 2 : 0)) {
                        if (world.sprites[sprIdx].typeId == 7 || world.sprites[sprIdx].typeId == 10) {
                            setDashTarget(sprIdx);
                        } else {
                            chooseMoveTarget(sprIdx, canWithdraw);
                        }
                        world.sprites[sprIdx].thinkTimer = 0;
                    }
                }
            } else if (world.sprites[sprIdx].state == 2) {
                if (world.sprites[sprIdx].direction() == 0 && world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 3;
                    setUnitAction(sprIdx, (byte) 2);
                } else if (world.sprites[sprIdx].direction() == 1 && world.sprites[sprIdx].x < world.sprites[world.playerIndex].x) {
                    world.sprites[sprIdx].facing = 1;
                    setUnitAction(sprIdx, (byte) 2);
                }
            }
        }
    }

    private void chooseMoveTarget(int sprIdx, boolean neverChaser) {
        // If the unit's hitbox overlaps a 40 x 50 box centred on the player, it steps to 30 left
        // or right of the player at the player's y.
        if (RenderUtil.rectsOverlap(world.sprites[sprIdx].hitBox(50), new int[]{world.sprites[world.playerIndex].x - 20, world.sprites[world.playerIndex].y - 25, 40, 50}) == 1) {
            if (RenderUtil.randomBelow(2) == 0) {
                world.sprites[sprIdx].targetX = world.sprites[world.playerIndex].x - 30;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[world.playerIndex].x + 30;
            }
            world.sprites[sprIdx].targetY = world.sprites[world.playerIndex].y;
            return;
        }
        int hDist = Math.abs(world.sprites[sprIdx].x - world.sprites[world.playerIndex].x);
        int vDist = Math.abs(world.sprites[sprIdx].y - world.sprites[world.playerIndex].y);
        // The chance of a horizontal step is 50 + (hDist - 2 * vDist) / 10, and it can fall
        // outside 0..100. With hDist 200 and vDist 30 it is 50 + 14 = 64. With vDist 300 and hDist
        // 0 it is -10, so a horizontal step never happens.
        if (RenderUtil.randomBelow(100) < 50 + ((hDist - (vDist * 2)) / 10)) {
            if (world.sprites[sprIdx].x > world.sprites[world.playerIndex].x) {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x - 40;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y;
                return;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x + 40;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y;
                return;
            }
        }
        // Unless neverChaser is set, 65 percent of the remaining cases step 40 up or down at
        // random.
        if (!neverChaser && RenderUtil.randomBelow(100) >= 35) {
            if (RenderUtil.randomBelow(100) < 50) {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + 40;
                return;
            } else {
                world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
                world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - 40;
                return;
            }
        }
        // Otherwise the unit closes on the player's row. It steps 20 if within 40 rows and 40 if
        // further away.
        if (world.sprites[sprIdx].y > world.sprites[world.playerIndex].y) {
            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y - (vDist < 40 ? 20 : 40);
        } else {
            world.sprites[sprIdx].targetX = world.sprites[sprIdx].x;
            world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + (vDist < 40 ? 20 : 40);
        }
    }

    private void setDashTarget(int sprIdx) {
        // For direction() 0 the offsets are -80 and -40; for direction() 1 they are +80 and +40.
        // The dash is always diagonal.
        world.sprites[sprIdx].targetX = world.sprites[sprIdx].x + ((world.sprites[sprIdx].direction() << 1) - 1) * 80;
        world.sprites[sprIdx].targetY = world.sprites[sprIdx].y + ((world.sprites[sprIdx].direction() << 1) - 1) * 40;
    }

    private void updateEntry(int sprIdx) {
        // State 1 holds the sprite at originX - 30 until attackTimer reaches 0. It is then placed
        // just off the left or right edge, depending on facing, and starts walking.
        if (world.sprites[sprIdx].state == 1) {
            world.sprites[sprIdx].x = world.eventHandler.originX - 30;
            if (world.sprites[sprIdx].attackTimer == 0) {
                if (world.sprites[sprIdx].facing == 1) {
                    world.sprites[sprIdx].x = world.eventHandler.originX - 30;
                } else {
                    world.sprites[sprIdx].x = world.eventHandler.originX + 240 + 30;
                }
                setUnitAction(sprIdx, (byte) 3);
                return;
            }
        } else {
            boolean enter = false;
            if (world.sprites[sprIdx].facing == 1) {
                // A walking sprite crosses the span until it is 30 past the far edge. It then
                // switches to state 1 beside the player, with a full cooldown.
                if (world.sprites[sprIdx].x > (world.eventHandler.originX + 240 + 30)) {
                    enter = true;
                } else {
                    world.sprites[sprIdx].x += world.sprites[sprIdx].speed;
                }
            } else {
                if (world.sprites[sprIdx].x < world.eventHandler.originX - 30) {
                    enter = true;
                } else {
                    world.sprites[sprIdx].x -= world.sprites[sprIdx].speed;
                }
            }
            if (enter) {
                setUnitAction(sprIdx, (byte) 1);
                world.sprites[sprIdx].x = (world.sprites[world.playerIndex].x + 50);
                world.sprites[sprIdx].attackTimer = world.sprites[sprIdx].attackCooldown;
            }
        }
    }

}
