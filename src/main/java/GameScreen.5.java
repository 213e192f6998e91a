public final class GameScreen {
   public FloatTextPanel canvas;
   public int bulletCount;
   public GameLevel world;
   public static byte lastState = -1;
   public static byte defenseBonus;
   public static byte hudState;
   public static short lastIndex;
   public static Sprite2 gameTask;
   public static int[] heroStats;
   public static byte[] activeTimers;
   public static int spawnBaseY;
   public static boolean paused;
   public static byte[] buffer;
   public static byte difficulty;
   public static byte[] eliteTypes;
   public static byte mode;
   public static byte[] bossTypes;
   public static byte bossTypeCount;
   public static byte difficulty2;
   public static short attackRange;
   public static short comboCount;
   public static short comboTimer;
   public static short coins;
   public static byte sceneFlag;
   public static int globalCounter;
   public int idleTimer;
   public static short battleMode;
   private int activeCount;
   private int[] activeIndices;
   public static byte battleFlags;
   public int banTimer;
   public byte cooldown;
   public static byte exitState;
   public int pendingIndex;
   public static boolean autoRepeat;
   public int bonusCount = 0;
   public byte autoMode = 0;
   public static int[] battleStats;
   public int currentTarget = 0;
   public static boolean paused2;
   public int activeTurn = -1;

   private void updateSummon(int index) {
      // Summon cycle: state 1, then 8 (appear), then 7 (descend), then 4.
      if (this.world.sprites[index].state == 1) {
         if (this.world.sprites[index].attackTimer == 0) {
            // Appears within -25..24 px in x and -20..19 px in y of the player.
            this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x + RenderUtil.randomBelow(50) - 25;
            this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y + RenderUtil.randomBelow(40) - 20;
            this.world.sprites[index].setAction(2);
            this.world.sprites[index].state = 8;
            this.world.sprites[index].attackTimer = this.world.sprites[index].actionDelay;
            return;
         }
         // A state-1 summon whose linkIndex is -1 is deactivated.
         if (this.world.sprites[index].linkIndex == -1) {
            this.world.sprites[index].state = 0;
            return;
         }
      } else if (this.world.sprites[index].state == 8) {
         if (this.world.sprites[index].frameIndex >= this.world.sprites[index].frameCount - 1) {
            this.world.sprites[index].setAction(1);
            // Starts 60 above its ground y. yOffset then falls by speed each tick, clamped to 0,
            // and state 4 begins on the following tick.
            this.world.sprites[index].yOffset = this.world.sprites[index].y + 60;
            this.world.sprites[index].state = 7;
            return;
         }
      } else if (this.world.sprites[index].state == 7) {
         if (this.world.sprites[index].yOffset <= 0) {
            this.world.sprites[index].setAction(5);
            this.world.sprites[index].state = 4;
            return;
         }

         this.world.sprites[index].yOffset -= this.world.sprites[index].speed;
         if (this.world.sprites[index].yOffset < 0) {
            this.world.sprites[index].yOffset = 0;
            return;
         }
      } else if (this.world.sprites[index].frameIndex >= this.world.sprites[index].frameCount - 1) {
         this.setUnitAction(index, (byte)1);
         this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x + 30;
         this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y + 30;
      }

   }

   private void startAttack(int index) {
      // Attacks only when attackTimer is 0. Resetting it to actionDelay spaces attacks.
      if (this.world.sprites[index].attackTimer == 0) {
         this.setUnitAction(index, (byte)4);
         this.world.sprites[index].attackTimer = this.world.sprites[index].actionDelay;
      }

   }

   private void checkRoundProgress() {
      // The threshold is ten kills per stage, capped at 100. Stage 4 needs 40 bonus kills, stage
      // 12 or later needs 100.
      if (GameConfig.challengeMode && this.bonusCount >= Math.min(GameState.stageIndex * 10, 100)) {
         for (int i = this.world.spriteCount - 1; i >= 0; --i) {
            // Activates every enemy of type 6–35 or 272–294 not yet activated. This is the set the
            // clear test below inspects.
            if ((this.world.sprites[i].typeId >= 6 && this.world.sprites[i].typeId <= 35 || this.world.sprites[i].typeId >= 272 && this.world.sprites[i].typeId <= 294) && this.world.sprites[i].hasChoice == 0) {
               this.world.sprites[i].hasChoice = 1;
            }
         }

         if (this.autoMode == 0) {
            int cleared = 1;

            for (int i = 0; i < this.world.spriteCount; ++i) {
               // A side-2 enemy blocks the clear while it is alive or not yet activated.
               if ((this.world.sprites[i].typeId >= 6 && this.world.sprites[i].typeId <= 35 || this.world.sprites[i].typeId >= 272 && this.world.sprites[i].typeId <= 294) && this.world.sprites[i].side == 2 && (this.world.sprites[i].hp > 0 || this.world.sprites[i].hasChoice == 0)) {
                  cleared = 0;
                  break;
               }
            }

            if (cleared != 0) {
               for (int i = 0; i < this.world.spriteCount; ++i) {
                  // Activates only the first inactive type 215. autoMode = 1 keeps this block from
                  // running again.
                  if (this.world.sprites[i].typeId == 215 && this.world.sprites[i].hasChoice == 0) {
                     this.world.sprites[i].hasChoice = 1;
                     this.autoMode = 1;
                     break;
                  }
               }
            }
         }
      }

      if (battleFlags == 2) {
         // The loop body is empty on purpose. Scanning stops at the first sprite whose HP floor
         // applyTaskBonus enforced.
         for (int i = this.world.spriteCount - 1; i >= 0 && !this.applyTaskBonus(i); --i) {
         }
      }

      // While cooldown counts down, the exit check is skipped for that tick.
      if (this.cooldown > 0) {
         --this.cooldown;
      } else {
         if (battleFlags == 2 && exitState == 0) {
            int cleared = 1;

            for (int i = this.world.spriteCount - 1; i >= 0; --i) {
               // Types 290–294 never hold the stage open. Any other stage-2 unit that is active
               // and activated does.
               if (GameLevel.activateStage(this.world.sprites[i].typeId) == 2 && (this.world.sprites[i].typeId < 290 || this.world.sprites[i].typeId > 294) && this.world.sprites[i].state != 0 && this.world.sprites[i].hasChoice == 1) {
                  cleared = 0;
                  break;
               }
            }

            // Drop slots sit right after the first spriteCount entries, so sprites must hold
            // spriteCount + dropSlotCount items. An active pickup of type 400–416 delays the exit.
            for (int i = this.world.spriteCount; i < this.world.spriteCount + GameConfig.dropSlotCount; ++i) {
               if (this.world.sprites[i].state != 0 && this.world.sprites[i].typeId >= 400 && this.world.sprites[i].typeId <= 416) {
                  cleared = 0;
                  break;
               }
            }

            if (cleared != 0) {
               if (!GameConfig.challengeMode && battleMode != 2) {
                  this.idleTimer = 50;
               }

               // If no default script starts, the check is retried 14 ticks later from
               // pendingIndex 0.
               if (!ScriptScheduler.activateDefault()) {
                  this.cooldown = 14;
                  this.pendingIndex = 0;
               }

               // exitState 1 stops this exit check from firing a second time.
               exitState = 1;
            }
         }

      }
   }

   private boolean applyTaskBonus(int index) {
      switch(battleMode) {
      case 15:
         // In battle mode 15 with quest 24 equipped and open, enemy HP cannot drop below half. For
         // maxHp 300 it is held at 150. Returning true tells the caller to stop scanning.
         if (this.world.sprites[index].side == 2 && GameState.equippedIndices[0] == 24 && !QuestTable.isCompleted(GameState.equippedIndices[0]) && this.world.sprites[index].hp <= this.world.sprites[index].maxHp / 2) {
            this.world.sprites[index].hp = this.world.sprites[index].maxHp / 2;
            this.idleTimer = 50;
            return true;
         }
         break;
      case 46:
         // Mode 46 with quest 27 holds enemy HP at 10% of max, using integer math. For maxHp 250
         // that is 25.
         if (this.world.sprites[index].side == 2 && GameState.equippedIndices[0] == 27 && !QuestTable.isCompleted(GameState.equippedIndices[0]) && this.world.sprites[index].hp <= this.world.sprites[index].maxHp * 10 / 100) {
            this.idleTimer = 50;
            this.world.sprites[index].hp = this.world.sprites[index].maxHp * 10 / 100;
            return true;
         }
      }

      // when a leader falls, every living unit on the other side dies with it
      if (this.world.sprites[index].leaderFlag == 1 && this.world.sprites[index].hp <= 0) {
         for (int i = this.world.spriteCount - 1; i >= 0; --i) {
            if (this.world.sprites[i].side != 2 && this.world.sprites[i].hp > 0 && this.world.sprites[i].state != 0 && this.world.sprites[i].state != 6 && this.world.sprites[i].kind == 2) {
               this.applyHpChange(i, -this.world.sprites[i].hp, true);
            }
         }
      }

      return false;
   }

   private void updateTurn() {
      // Respawn and collisions run only when no turn is active. Actor updates and boss AI run only
      // when paused2 is false.
      if (this.activeTurn < 0) {
         this.updateRespawn();
      }

      if (!paused2) {
         this.updateActors();
      }

      if (!paused2) {
         this.updateBossAi();
      }

      if (this.activeTurn < 0) {
         this.resolveEntityCollisions();
      }

   }

   private void spawnWaveMonsters() {
      // Wave size grows by 4 for every 3 levels of difficulty2, using integer division. For
      // difficulty2 = 6: total = 6 + 24/3 = 14, elites = min(1 + 12/3, 14) = 5, normals = 14 - 5 =
      // 9.
      int total = 6 + 4 * difficulty2 / 3;
      int bossCount = 0;
      activeTimers[1] = (byte)Math.min(1 + 2 * difficulty2 / 3, total);
      activeTimers[0] = (byte)(total - activeTimers[1]);
      int spawnNow;
      // At most 10 units are placed per call. difficulty2 = 6 gives 4 + 6/5 = 5.
      if ((spawnNow = 4 + difficulty2 / 5) > 10) {
         spawnNow = 10;
      }

      // Splits this batch in the same elite-to-total ratio as the whole wave. For 5 * 5 / 14 = 1
      // elite, 4 normals. If a pool still has units left, it gets at least one, so the batch can
      // exceed spawnNow by one.
      int eliteNow = spawnNow * activeTimers[1] / total;
      int normalNow = spawnNow - eliteNow;
      if (eliteNow == 0 && activeTimers[1] > 0) {
         eliteNow = 1;
      }

      if (normalNow == 0 && activeTimers[0] > 0) {
         normalNow = 1;
      }

      if (difficulty2 > 1) {
         // One boss joins when difficulty2 is 10, 19, 28 and so on. Difficulty2 of 1 or less never
         // brings one.
         bossCount = (difficulty2 - 1) % 9 == 0 ? 1 : 0;
      }

      // activeTimers[1] and activeTimers[0] keep the elites and normals still owed after this
      // batch. In the example they become 4 and 5.
      activeTimers[1] -= eliteNow;
      activeTimers[0] -= normalNow;

      for (int i = 0; i < normalNow; ++i) {
         int roll = RenderUtil.randomBelow(100);
         // Spawns 40 px beyond the left or right edge of the 240-wide view. Direction is 1 on the
         // left and 3 on the right, and y is up to 79 below spawnBaseY.
         spawnBullet(-1, buffer[RenderUtil.randomBelow(difficulty)], roll < 50 ? this.world.eventHandler.viewX - 40 : this.world.eventHandler.viewX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

      for (int i = 0; i < eliteNow; ++i) {
         int roll = RenderUtil.randomBelow(100);
         spawnBullet(-1, eliteTypes[RenderUtil.randomBelow(mode)], roll < 50 ? this.world.eventHandler.viewX - 40 : this.world.eventHandler.viewX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

      for (int i = 0; i < bossCount; ++i) {
         int roll = RenderUtil.randomBelow(100);
         spawnBullet(-1, bossTypes[RenderUtil.randomBelow(bossTypeCount)], roll < 50 ? this.world.eventHandler.viewX - 40 : this.world.eventHandler.viewX + 240 + 40, spawnBaseY + RenderUtil.randomBelow(80), (short)0, roll < 50 ? 1 : 3);
      }

   }

   private void updateRespawn() {
      if (this.banTimer <= 0) {
         for (int i = this.activeCount - 1; i >= 0; --i) {
            if ((battleFlags & 2) != 2 && this.world.sprites[this.activeIndices[i]].kind != 6 && this.world.sprites[this.activeIndices[i]].kind != 7) {
               // Type 274 waits 30 ticks in state 0, counted in subStep, instead of using
               // respawnCount.
               if (this.world.sprites[this.activeIndices[i]].typeId == 274 && this.world.sprites[this.activeIndices[i]].state == 0 && this.world.sprites[this.activeIndices[i]].subStep < 30) {
                  ++this.world.sprites[this.activeIndices[i]].subStep;
               }

               // respawn only while the spawn point is outside the visible area
               if (((this.world.sprites[this.activeIndices[i]].respawnCount > 0 || this.world.sprites[this.activeIndices[i]].respawnCount == -2) && this.world.sprites[this.activeIndices[i]].typeId != 274 || this.world.sprites[this.activeIndices[i]].typeId == 274 && this.world.sprites[this.activeIndices[i]].subStep >= 30) && this.world.sprites[this.activeIndices[i]].state == 0 && this.world.sprites[this.activeIndices[i]].hasChoice == 1 && (this.world.sprites[this.activeIndices[i]].spawnX < this.world.eventHandler.viewX || this.world.sprites[this.activeIndices[i]].spawnX > this.world.eventHandler.viewX + 240)) {
                  // A respawnCount of -2 is never decremented, so such units respawn without
                  // limit. Others respawn on the pass that brings the count to 0.
                  if (this.world.sprites[this.activeIndices[i]].respawnCount != -2) {
                     --this.world.sprites[this.activeIndices[i]].respawnCount;
                  }

                  if (this.world.sprites[this.activeIndices[i]].typeId == 274) {
                     // Resets the 30-tick wait for the next cycle.
                     this.world.sprites[this.activeIndices[i]].subStep = 0;
                  }

                  if (this.world.sprites[this.activeIndices[i]].respawnCount == 0 || this.world.sprites[this.activeIndices[i]].respawnCount == -2) {
                     this.world.sprites[this.activeIndices[i]].hp = this.world.sprites[this.activeIndices[i]].maxHp;
                     this.world.sprites[this.activeIndices[i]].x = this.world.sprites[this.activeIndices[i]].spawnX;
                     this.world.sprites[this.activeIndices[i]].y = this.world.sprites[this.activeIndices[i]].spawnY;
                     // A respawned unit faces direction 1 or 3 at random.
                     this.world.sprites[this.activeIndices[i]].direction = RenderUtil.randomBelow(100) < 50 ? (byte)3 : (byte)1;
                     this.setUnitAction(this.activeIndices[i], this.world.sprites[this.activeIndices[i]].respawnAction);
                  }
               }
            }
         }

      }
   }

   private void updateBossAi() {
      if (autoRepeat && battleMode != 0) {
         int target = this.world.playerIndex;
         if (this.world.sprites[this.world.goalIndex].targetIndex != -1) {
            target = this.world.sprites[this.world.goalIndex].targetIndex;
         }

         // Candidates farther than 320 are ignored. With >=, a tie goes to the one checked later.
         int nearest = 320;
         // Picks a new target only on the tick waitTimer was just reset to actionDelay, and only
         // if there is no target or the target is in state 0, 6 or 10.
         if (this.world.sprites[this.world.goalIndex].waitTimer == this.world.sprites[this.world.goalIndex].actionDelay && (this.world.sprites[this.world.goalIndex].targetIndex == -1 || this.world.sprites[this.world.goalIndex].targetIndex != -1 && (this.world.sprites[target].state == 0 || this.world.sprites[target].state == 10 || this.world.sprites[target].state == 6))) {
            for (int i = this.activeCount - 1; i >= 0; --i) {
               this.currentTarget = this.activeIndices[i];
               int[] box = this.world.sprites[this.currentTarget].getBox(50);
               int[] view = new int[]{this.world.eventHandler.viewX, this.world.eventHandler.viewY, 240, 320};
               // Targets must be on-screen (the view box is 240 by 320), kind 2, activated, and in
               // a living state. Types 8–271, type 291 and the player are never chosen.
               if ((this.world.sprites[this.currentTarget].typeId < 8 || this.world.sprites[this.currentTarget].typeId >= 272) && this.currentTarget != this.world.playerIndex && this.world.sprites[this.currentTarget].typeId != 291 && RenderUtil.rectsOverlap(box, view) != 0 && this.world.sprites[this.currentTarget].state != 0 && this.world.sprites[this.currentTarget].state != 6 && this.world.sprites[this.currentTarget].state != 11 && this.world.sprites[this.currentTarget].state != 10 && this.world.sprites[this.currentTarget].kind == 2 && this.world.sprites[this.currentTarget].hasChoice != 0) {
                  int distance = MathUtil.distance(this.world.sprites[this.currentTarget].x, this.world.sprites[this.currentTarget].y, this.world.sprites[this.world.goalIndex].x, this.world.sprites[this.world.goalIndex].y);
                  if (nearest >= distance) {
                     nearest = distance;
                     target = this.currentTarget;
                     this.world.sprites[this.world.goalIndex].targetIndex = this.currentTarget;
                     if (RenderUtil.randomBelow(100) < 50) {
                        // Parks 60 px to the left or right of the target, at random, on the same
                        // row.
                        this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[target].x - 60;
                        this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[target].y;
                     } else {
                        this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[target].x + 60;
                        this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[target].y;
                     }
                  }
               }
            }
         }

         // too far from the player: fall back to a spot near the player
         if (this.world.sprites[this.world.goalIndex].moveTargetX < 0 || MathUtil.distance(this.world.sprites[this.world.playerIndex].x, this.world.sprites[this.world.playerIndex].y, this.world.sprites[this.world.goalIndex].x, this.world.sprites[this.world.goalIndex].y) > 240) {
            this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[this.world.playerIndex].x + RenderUtil.randomRange(-30, 30);
            this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[this.world.playerIndex].y + RenderUtil.randomRange(-40, 40);
            if (this.world.sprites[this.world.goalIndex].getFacing() == 0 && this.world.sprites[this.world.goalIndex].x > this.world.sprites[this.world.playerIndex].x) {
               this.world.sprites[this.world.goalIndex].direction = 3;
            } else if (this.world.sprites[this.world.goalIndex].getFacing() == 1 && this.world.sprites[this.world.goalIndex].x < this.world.sprites[this.world.playerIndex].x) {
               this.world.sprites[this.world.goalIndex].direction = 1;
            }

            this.setUnitAction(this.world.goalIndex, (byte)3);
         }

         // waitTimer counts down to 0 and stays there.
         --this.world.sprites[this.world.goalIndex].waitTimer;
         if (this.world.sprites[this.world.goalIndex].waitTimer < 0) {
            this.world.sprites[this.world.goalIndex].waitTimer = 0;
         }

         if (this.world.sprites[this.world.goalIndex].state == 3 || this.world.sprites[this.world.goalIndex].state == 2) {
            if (this.world.sprites[this.world.goalIndex].waitTimer == 0) {
               // Near either horizontal bound, within half of getBox(50)[3], the unit is pushed
               // back inward by speed instead of steering.
               if (this.world.sprites[this.world.goalIndex].x < this.world.sprites[this.world.goalIndex].getBox(50)[3] / 2) {
                  this.setUnitAction(this.world.goalIndex, (byte)3);
                  this.world.sprites[this.world.goalIndex].x += this.world.sprites[this.world.goalIndex].speed;
               } else if (this.world.sprites[this.world.goalIndex].x > this.world.pageWidth * this.world.scrollX + this.world.sprites[this.world.goalIndex].getBox(50)[3] / 2) {
                  this.setUnitAction(this.world.goalIndex, (byte)3);
                  this.world.sprites[this.world.goalIndex].x -= this.world.sprites[this.world.goalIndex].speed;
               } else {
                  if (this.world.sprites[this.world.goalIndex].getFacing() == 0 && this.world.sprites[this.world.goalIndex].x > this.world.sprites[target].x) {
                     this.world.sprites[this.world.goalIndex].direction = 3;
                  } else if (this.world.sprites[this.world.goalIndex].getFacing() == 1 && this.world.sprites[this.world.goalIndex].x < this.world.sprites[target].x) {
                     this.world.sprites[this.world.goalIndex].direction = 1;
                  }

                  // When moveSprite returns false, the unit idles for actionDelay ticks. It then
                  // picks a fresh flank spot, or drops a target that has gone to state 0.
                  if (!this.moveSprite(this.world.goalIndex, this.world.sprites[this.world.goalIndex].moveTargetX, this.world.sprites[this.world.goalIndex].moveTargetY, this.world.sprites[this.world.goalIndex].speed, true)) {
                     this.setUnitAction(this.world.goalIndex, (byte)2);
                     this.world.sprites[this.world.goalIndex].waitTimer = this.world.sprites[this.world.goalIndex].actionDelay;
                     if (this.world.sprites[target].state != 0) {
                        if (RenderUtil.randomBelow(100) < 50) {
                           this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[target].x - 60;
                           this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[target].y;
                        } else {
                           this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[target].x + 60;
                           this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[target].y;
                        }
                     } else {
                        this.world.sprites[this.world.goalIndex].targetIndex = -1;
                     }
                  }
               }
            }

            // Attacks need a non-player target within reach horizontally and with y from 6 above
            // to 3 below its own.
            if (target != this.world.playerIndex && Math.abs(this.world.sprites[target].x - this.world.sprites[this.world.goalIndex].x) <= this.world.sprites[this.world.goalIndex].reach && this.world.sprites[target].y >= this.world.sprites[this.world.goalIndex].y - 6 && this.world.sprites[target].y < this.world.sprites[this.world.goalIndex].y + 4 && this.world.sprites[this.world.goalIndex].attackTimer == 0) {
               this.world.sprites[this.world.goalIndex].waitTimer = this.world.sprites[this.world.goalIndex].actionDelay;
               if (this.world.sprites[this.world.goalIndex].x > this.world.sprites[target].x) {
                  this.world.sprites[this.world.goalIndex].direction = 3;
               } else if (this.world.sprites[this.world.goalIndex].x < this.world.sprites[target].x) {
                  this.world.sprites[this.world.goalIndex].direction = 1;
               }

               int roll;
               // A roll of 0–30 always gives action 23. Actions 24 and 25 need upgradeLevels[1] >=
               // 3, and action 26 needs exactly 5. Unmet rolls fall to action 4, so with low
               // upgrades 69% of attacks use it.
               if ((roll = RenderUtil.randomBelow(100)) <= 30) {
                  this.setUnitAction(this.world.goalIndex, (byte)23);
               } else if (roll > 30 && roll <= 50 && GameState.upgradeLevels[1] >= 3) {
                  this.setUnitAction(this.world.goalIndex, (byte)24);
                  this.world.sprites[this.world.goalIndex].velocity = 15;
               } else if (roll > 50 && roll <= 70 && GameState.upgradeLevels[1] >= 3) {
                  this.world.sprites[this.world.goalIndex].velocity = 15;
                  this.setUnitAction(this.world.goalIndex, (byte)25);
               } else if (roll > 70 && roll <= 80 && GameState.upgradeLevels[1] == 5) {
                  this.world.sprites[this.world.goalIndex].subStep = 0;
                  this.setUnitAction(this.world.goalIndex, (byte)26);
               } else {
                  this.setUnitAction(this.world.goalIndex, (byte)4);
               }

               // Pinning the move target to the current spot keeps the unit still while attacking.
               // attackTimer 20 spaces attacks.
               this.world.sprites[this.world.goalIndex].moveTargetX = this.world.sprites[this.world.goalIndex].x;
               this.world.sprites[this.world.goalIndex].moveTargetY = this.world.sprites[this.world.goalIndex].y;
               this.world.sprites[this.world.goalIndex].attackTimer = 20;
            }
         }
      }
   }

   private void updateActors() {
      for (int i = this.activeCount - 1; i >= 0; --i) {
         int index;
         if ((index = this.activeIndices[i]) != this.world.playerIndex) {
            // Non-player units update only when they are active and activated, no turn is running,
            // and lastState is negative or above 21.
            if (this.world.sprites[index].state != 0 && this.world.sprites[index].hasChoice == 1 && this.activeTurn < 0 && (lastState < 0 || lastState > 21)) {
               if (this.world.sprites[index].state == 6) {
                  if ((this.world.sprites[index].typeId >= 6 && this.world.sprites[index].typeId <= 35 || this.world.sprites[index].typeId >= 272 && this.world.sprites[index].typeId <= 294) && this.world.sprites[index].lootFlag == 1) {
                     if (GameConfig.challengeMode) {
                        // Challenge score is by rank: rank 1 gives 1, rank 2 gives 5, rank 3 gives
                        // 10. Every counted kill also raises bonusCount for checkRoundProgress.
                        if (this.world.sprites[index].rank == 1) {
                           battleStats[2]++;
                        } else if (this.world.sprites[index].rank == 2) {
                           battleStats[2] += 5;
                        } else if (this.world.sprites[index].rank == 3) {
                           battleStats[2] += 10;
                        }

                        ++this.bonusCount;
                     }

                     int[] drops = expandWeighted(this.world.sprites[index].dropTable);
                     this.checkTaskProgress(index);
                     int dropType = 0;
                     if (drops != null) {
                        for (int j = 0; j < drops.length; ++j) {
                           // Maps drop codes to pickup types: 0–5 to 403–408, 22–25 to 413–416,
                           // 40–42 to 400–402. Several ranges share one type.
                           if (drops[j] >= 0 && drops[j] <= 5) {
                              dropType = 403 + (drops[j] - 0);
                           } else if (drops[j] >= 6 && drops[j] <= 12) {
                              dropType = 412;
                           } else if (drops[j] >= 13 && drops[j] <= 17) {
                              dropType = 410;
                           } else if (drops[j] >= 22 && drops[j] <= 25) {
                              dropType = 413 + (drops[j] - 22);
                           } else if (drops[j] >= 26 && drops[j] <= 30) {
                              dropType = 409;
                           } else if (drops[j] >= 40 && drops[j] <= 42) {
                              dropType = 400 + (drops[j] - 40);
                           } else if (drops[j] == 21) {
                              dropType = 411;
                           }

                           spawnBullet(drops[j], (short)dropType, this.world.sprites[index].x, this.world.sprites[index].y, (short)0, 0);
                        }
                     }
                  }
               } else {
                  if (this.world.sprites[index].typeId == 99) {
                     this.world.sprites[index].x = this.world.sprites[this.world.playerIndex].x;
                     this.world.sprites[index].y = this.world.sprites[this.world.playerIndex].y;
                     // Every third frame, type 99 spawns a type 100 hit, owned by the player, on
                     // each on-screen enemy of type 6–35 that is in an active state.
                     if (GameCanvas.frameCount % 3 == 0) {
                        for (int j = this.activeCount - 1; j >= 0; --j) {
                           int other = this.activeIndices[j];
                           if (this.world.sprites[other].typeId >= 6 && this.world.sprites[other].typeId <= 35 && RenderUtil.rectsOverlap(this.world.sprites[other].getBox(50), new int[]{this.world.eventHandler.viewX, this.world.eventHandler.viewY, 240, 320}) == 1 && this.world.sprites[other].state != 0 && this.world.sprites[other].state != 1 && this.world.sprites[other].state != 6 && this.world.sprites[other].state != 10 && this.world.sprites[other].state != 11) {
                              spawnBullet(this.world.playerIndex, (short)100, this.world.sprites[other].x, this.world.sprites[other].y, (short)1113, 0);
                           }
                        }
                     }
                  } else if (this.world.sprites[index].typeId != 93) {
                     if (this.world.sprites[index].typeId >= 71 && this.world.sprites[index].typeId <= 83 && this.world.sprites[index].typeId != 73 && this.world.sprites[index].typeId != 79 && this.world.sprites[index].typeId != 80) {
                        // A walking unit is deactivated when walkSprite reports false.
                        if (!this.walkSprite(index)) {
                           this.world.sprites[index].state = 0;
                        }
                     } else if (this.world.sprites[index].typeId == 274) {
                        this.updateTarget(index);
                     } else if (this.world.sprites[index].typeId != 291 && this.world.sprites[index].typeId != 293) {
                        if (this.world.sprites[index].typeId != 272 && this.world.sprites[index].typeId != 277) {
                           // Types 6–25 and 273–281 share one range setting. Types 26–35 use a
                           // shorter first value and the true flag.
                           if (this.world.sprites[index].typeId >= 6 && this.world.sprites[index].typeId <= 15 || this.world.sprites[index].typeId > 272 && this.world.sprites[index].typeId <= 281) {
                              this.updateAttackRange(index, 6, 4, false);
                           } else if (this.world.sprites[index].typeId >= 16 && this.world.sprites[index].typeId <= 25) {
                              this.updateAttackRange(index, 6, 4, false);
                           } else if (this.world.sprites[index].typeId >= 26 && this.world.sprites[index].typeId <= 35) {
                              this.updateAttackRange(index, 4, 4, true);
                           } else if (this.world.sprites[index].typeId == 39) {
                              this.updateEntry(index);
                           } else if (this.world.sprites[index].typeId == 40) {
                              this.updateSummon(index);
                           } else if (this.world.sprites[index].typeId == 52) {
                              this.startAttack(index);
                           } else if (this.world.sprites[index].typeId == 393) {
                              this.animateBounce(index);
                           }
                        } else if (this.world.sprites[index].typeId == 272) {
                           this.updateEnemy(index, true);
                        } else {
                           this.updateEnemy(index, false);
                        }
                     } else {
                        this.enterDeathState(index);
                     }
                  }

                  this.updateEntityBehavior(index);
               }
            }
         } else {
            // The player gets only updateEntityBehavior, with none of the gating above.
            this.updateEntityBehavior(index);
         }
      }

   }

   private void checkTaskProgress(int index) {
      for (int i = 0; i < GameState.equippedIndices.length; ++i) {
         // Quest records are stored one slot after the equipped index. The kill counts when the
         // level matches, the stage is reached or one short, and the victim type equals
         // killGoal[0].
         if (GameState.equippedIndices[i] != -1 && !QuestTable.isCompleted(GameState.equippedIndices[i]) && QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal != null && QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[0] != -1 && GameCanvas.currentLevel == QuestTable.quests[GameState.equippedIndices[i] + 1].level && GameCanvas.lastStageLevel >= QuestTable.quests[GameState.equippedIndices[i] + 1].stage - 1 && QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[0] == this.world.sprites[index].typeId) {
            // killGoal[1] is the goal and killGoal[2] the progress. Progress is clamped to the
            // goal and status set to 3 on completion.
            ++QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[2];
            String message;
            if (QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[2] >= QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[1]) {
               QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[2] = QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[1];
               QuestTable.quests[GameState.equippedIndices[i] + 1].status = 3;
               message = (new StringBuffer("Nhiệm vụ")).append(GameStrings.eventTexts[GameState.equippedIndices[i]]).append("Hoàn thành").toString();
               this.canvas.addText(message);
            } else {
               // Progress text shows as "(count/goal)", for example "(4/10)".
               message = (new StringBuffer(String.valueOf(GameStrings.eventTexts[GameState.equippedIndices[i]]))).append("(").append(QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[2]).append("/").append(QuestTable.quests[GameState.equippedIndices[i] + 1].killGoal[1]).append(")").toString();
               this.canvas.addTextWithValue(message, 15);
            }
         }
      }

   }

   private void enterDeathState(int index) {
      // Enters state 4 only once, and only while alive (type 291 even at 0 HP) and attackTimer is
      // 0. Type 293 holds 100 ticks, others hold for speed ticks.
      if (this.world.sprites[index].state != 4 && (this.world.sprites[index].hp > 0 || this.world.sprites[index].typeId == 291) && this.world.sprites[index].attackTimer == 0) {
         this.world.sprites[index].state = 4;
         if (this.world.sprites[index].typeId == 293) {
            this.world.sprites[index].attackTimer = 100;
         } else {
            this.world.sprites[index].attackTimer = this.world.sprites[index].speed;
         }

         this.setUnitAction(index, this.world.sprites[index].state);
      }

   }
}
