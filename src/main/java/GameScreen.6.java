public final class GameScreen {
   public static byte hitFlag;
   public int bulletCount;
   public FloatTextPanel canvas;
   public GameCanvas game;
   public static byte comboCount2;
   public static byte[] activeTimers;
   public static int frameCounter;
   public static short comboDamage;
   public static short effectTimer;
   public static int attackCount;
   public static byte actionKey;
   public static boolean attackQueued;
   public GameLevel world;
   public boolean facingTarget;

   public static short comboTimer2;

   private void animateBounce(int index) {
      // Facing 0 moves toward larger x, and any other facing toward smaller x.
      if (world.sprites[index].getFacing() == 0) {
         world.sprites[index].x += world.sprites[index].flySpeed;
      } else {
         world.sprites[index].x -= world.sprites[index].flySpeed;
      }
      // flySpeed grows by 8 plus RenderUtil.randomBelow(10) each call. Once it reaches 120 the
      // sprite is set to state 0.
      world.sprites[index].flySpeed += 8 + RenderUtil.randomBelow(10);
      if (world.sprites[index].flySpeed >= 120) {
         world.sprites[index].state = 0;
      }
   }

   private int activeCount;
   private int[] activeIndices;

   private void updateEntities() {
      // activeIndices holds activeCount sprite ids and is walked from last to first. State 0
      // sprites are skipped.
      for (int index = this.activeCount - 1; index >= 0; index--) {
         int id = this.activeIndices[index];
         if (world.sprites[id].state != 0) {
            if (world.sprites[id].state == 6) {
               if (world.sprites[id].phase < 2) {
                  // sprites in state 6 get no behaviour update here
               }
            } else {
               this.updateEntityBehavior(id);
            }
         }
      }
   }

   private void updateEntityBehavior(int index) {
      if (this.world.sprites[index].state == 7) {
         if (this.world.sprites[index].skill1Id >= 7000 && this.world.sprites[index].skill1Id <= 8400) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill1Start && this.world.sprites[index].frame <= this.world.sprites[index].skill1End) {
               // The shot fires on skill1Start and then every skill1Interval frames up to
               // skill1End. For example, start 10, interval 4 and end 20 fire on frames 10, 14 and
               // 18. An interval of 0 throws ArithmeticException from the integer modulo.
               if ((this.world.sprites[index].frame - this.world.sprites[index].skill1Start) % this.world.sprites[index].skill1Interval == 0) {
                  // The skill id is divided by 100 to give the bullet id, so 7350 gives 73. Facing
                  // 0 passes 1 and facing 1 passes 3.
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill1Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, this.world.sprites[index].skill1Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill1Speed > 0) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill1Start && this.world.sprites[index].frame <= this.world.sprites[index].skill1End) {
               // Facing 0 moves toward x + speed and facing 1 toward x - speed. For example, x
               // 100, speed 12 and facing 1 give a target of 88.
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill1Speed, this.world.sprites[index].y, this.world.sprites[index].skill1Speed, false);
            }
         } else if (this.world.sprites[index].skill1Speed == -1) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill1Start && this.world.sprites[index].frame <= this.world.sprites[index].skill1End) {
               // This dashes at speed 500 to 20 px beside the player: player.x + 20 for facing 0,
               // player.x - 20 for facing 1.
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
               if (this.world.sprites[index].getFacing() == 0) {
                  this.world.sprites[index].direction = 3;
               } else {
                  this.world.sprites[index].direction = 1;
               }
            }
         }
      } else if (this.world.sprites[index].state == 8) {
         if (this.world.sprites[index].skill2Id >= 7000 && this.world.sprites[index].skill2Id <= 8400) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill2Start && this.world.sprites[index].frame <= this.world.sprites[index].skill2End) {
               if ((this.world.sprites[index].frame - this.world.sprites[index].skill2Start) % this.world.sprites[index].skill2Interval == 0) {
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill2Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, this.world.sprites[index].skill2Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill2Speed > 0) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill2Start && this.world.sprites[index].frame <= this.world.sprites[index].skill2End) {
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill2Speed, this.world.sprites[index].y, this.world.sprites[index].skill2Speed, false);
            }
         } else if (this.world.sprites[index].skill2Speed == -1) {
            // Only a non-player sprite dashes here. Unlike states 7 and 9, direction is left
            // unchanged.
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill2Start && this.world.sprites[index].frame <= this.world.sprites[index].skill2End && index != this.world.playerIndex) {
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
            }
         }
      } else if (this.world.sprites[index].state == 9) {
         // The id range is checked first, so a sprite whose skill3Id is in the bullet range never
         // heals or moves in this state.
         if (this.world.sprites[index].skill3Id >= 7000 && this.world.sprites[index].skill3Id <= 8400) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill3Start && this.world.sprites[index].frame <= this.world.sprites[index].skill3End) {
               if ((this.world.sprites[index].frame - this.world.sprites[index].skill3Start) % this.world.sprites[index].skill3Interval == 0) {
                  this.spawnBullet(index, (short)(this.world.sprites[index].skill3Id / 100), this.world.sprites[index].x, this.world.sprites[index].y, this.world.sprites[index].skill3Speed, this.world.sprites[index].getFacing() * 2 + 1);
               }
            }
         } else if (this.world.sprites[index].skill3Id < 0) {
            // a negative skill id heals the sprite, capped at its maximum
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill3Start && this.world.sprites[index].frame <= this.world.sprites[index].skill3End) {
               if ((this.world.sprites[index].frame - this.world.sprites[index].skill3Start) % this.world.sprites[index].skill3Interval == 0) {
                  // skill3Id is negative here, so subtracting it raises hp. An id of -25 adds 25
                  // before the clamp to maxHp.
                  this.world.sprites[index].hp -= this.world.sprites[index].skill3Id;
                  effectTimer = (short)index;
                  comboDamage = 0;
                  comboTimer2 = 30;
                  if (this.world.sprites[index].hp > this.world.sprites[index].maxHp) {
                     this.world.sprites[index].hp = this.world.sprites[index].maxHp;
                  }
               }
            }
         } else if (this.world.sprites[index].skill3Speed > 0) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill3Start && this.world.sprites[index].frame <= this.world.sprites[index].skill3End) {
               this.moveSprite(index, this.world.sprites[index].x - ((this.world.sprites[index].getFacing() << 1) - 1) * this.world.sprites[index].skill3Speed, this.world.sprites[index].y, this.world.sprites[index].skill3Speed, false);
            }
         } else if (this.world.sprites[index].skill3Speed == -1) {
            if (this.world.sprites[index].frame >= this.world.sprites[index].skill3Start && this.world.sprites[index].frame <= this.world.sprites[index].skill3End) {
               this.moveSprite(index, this.world.sprites[this.world.playerIndex].x - ((this.world.sprites[index].getFacing() << 1) - 1) * 20, this.world.sprites[this.world.playerIndex].y, 500, false);
               if (this.world.sprites[index].getFacing() == 0) {
                  this.world.sprites[index].direction = 3;
               } else {
                  this.world.sprites[index].direction = 1;
               }
            }
         }
      }
   }

   private void resolveEntityCollisions() {
      // Only sprites with collisionMode 1 that are not in state 0 or 6 take part, on both sides of
      // a pair.
      for (int index = this.activeCount - 1; index >= 0; index--) {
         int id = this.activeIndices[index];
         if (this.world.sprites[id].state != 0 && this.world.sprites[id].collisionMode == 1 && this.world.sprites[id].state != 6) {
            for (int inner = index - 1; inner >= 0; inner--) {
               int other;
               byte relation;
               // Each unordered pair is visited once because inner stays below index. The other !=
               // id test skips an index listed twice. A pair is handled only when relationOf gives
               // a nonzero value.
               if ((other = this.activeIndices[inner]) != id && this.world.sprites[other].state != 0 && this.world.sprites[other].state != 6 && this.world.sprites[other].collisionMode == 1 && (relation = relationOf((short)this.world.sprites[id].kind, (short)this.world.sprites[other].kind)) != 0) {
                  // Kinds 6 and 7 are only ever passed as the second argument. Kind 3 is handled
                  // in both directions.
                  if (this.world.sprites[id].kind != 6 && this.world.sprites[id].kind != 7) {
                     this.handleCollision(id, other);
                  }

                  if (this.world.sprites[id].kind == 6 || this.world.sprites[id].kind == 7 || this.world.sprites[id].kind == 3) {
                     this.handleCollision(other, id);
                  }
               }
            }

            // A 4 set by handleCollision during this pass drops back to 2 here. A 5 becomes 1, and
            // the script command runs only when its delay is 7.
            if (this.world.sprites[id].script.repeatCount == 4) {
               this.world.sprites[id].script.repeatCount = 2;
            } else if (this.world.sprites[id].script.repeatCount == 5) {
               this.world.sprites[id].script.repeatCount = 1;
               if (this.world.sprites[id].script.delay == 7) {
                  this.runScriptCommand(this.world.sprites[id].script, resolveSpriteIndex(this.world.sprites[id].script, -1, id), id);
               }
            }
         }
      }
   }

   private void handleCollision(int first, int second) {
      if (this.world.sprites[second].kind != 6 && this.world.sprites[second].kind != 7) {
         // The pair blocks only on body overlap. Kind 4 never blocks, and kind 2 blocks only while
         // its hp is above 0.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(50), this.world.sprites[second].getRect(50)) > 0 && this.world.sprites[second].kind != 4 && (this.world.sprites[second].hp > 0 && this.world.sprites[second].kind == 2 || this.world.sprites[second].kind != 2)) {
            this.separateSprites(first, second);
            // A repeatCount of 4 marks contact during this pass, and the collision pass reverts
            // it.
            if (this.world.sprites[second].script.repeatCount == 2 || this.world.sprites[second].script.repeatCount == 5) {
               this.world.sprites[second].script.repeatCount = 4;
            }
         } else {
            if (this.world.sprites[first].kind == 0 && this.world.sprites[second].kind == 3) {
               // checks whether the player stands next to the other sprite and faces it
               this.facingTarget = false;
               // Direction 0 checks a target above (smaller y), 1 to the right, 2 below and 3 to
               // the left. Each check needs overlap on the other axis and a gap of at most 8 px.
               switch (this.world.sprites[first].direction) {
                  case 0:
                     if (this.world.sprites[first].bounds[0] + this.world.sprites[first].bounds[2] > this.world.sprites[second].bounds[0] && this.world.sprites[first].bounds[0] < this.world.sprites[second].bounds[0] + this.world.sprites[second].bounds[2] && this.world.sprites[first].y > this.world.sprites[second].y && this.world.sprites[first].bounds[1] < this.world.sprites[second].bounds[1] + this.world.sprites[second].bounds[3] + 8) {
                        this.facingTarget = true;
                     }
                     break;
                  case 1:
                     if (this.world.sprites[first].bounds[1] + this.world.sprites[first].bounds[3] > this.world.sprites[second].bounds[1] && this.world.sprites[first].bounds[1] < this.world.sprites[second].bounds[1] + this.world.sprites[second].bounds[3] && this.world.sprites[first].x < this.world.sprites[second].x && this.world.sprites[first].bounds[0] + this.world.sprites[first].bounds[2] > this.world.sprites[second].bounds[0] - 8) {
                        this.facingTarget = true;
                     }
                     break;
                  case 2:
                     if (this.world.sprites[first].bounds[0] + this.world.sprites[first].bounds[2] > this.world.sprites[second].bounds[0] && this.world.sprites[first].bounds[0] < this.world.sprites[second].bounds[0] + this.world.sprites[second].bounds[2] && this.world.sprites[first].y < this.world.sprites[second].y && this.world.sprites[first].bounds[1] + this.world.sprites[first].bounds[3] > this.world.sprites[second].bounds[1] - 8) {
                        this.facingTarget = true;
                     }
                     break;
                  case 3:
                     if (this.world.sprites[first].bounds[1] + this.world.sprites[first].bounds[3] > this.world.sprites[second].bounds[1] && this.world.sprites[first].bounds[1] < this.world.sprites[second].bounds[1] + this.world.sprites[second].bounds[3] && this.world.sprites[first].x > this.world.sprites[second].x && this.world.sprites[first].bounds[0] < this.world.sprites[second].bounds[0] + this.world.sprites[second].bounds[2] + 8) {
                        this.facingTarget = true;
                     }
                     break;
                  default:
                     break;
               }

               if (this.facingTarget) {
                  // The interaction fires only for a target with targetId other than -1 and a
                  // queued attack. Clearing attackQueued makes one press trigger once.
                  this.world.sprites[second].script.repeatCount = 1;
                  if (this.world.sprites[second].script.targetId != -1 && this.world.sprites[second].script.repeatCount == 1 && attackQueued) {
                     this.interact(first, second);
                     this.changeState(first, (byte)2);
                     attackQueued = false;
                  }
               }
            }

            // A sprite in state 2 with targetId -3 is marked 5 when the pair does not block. The
            // collision pass then turns it into 1 and may run its script.
            if (this.world.sprites[second].script.repeatCount == 2 && this.world.sprites[second].script.targetId == -3) {
               this.world.sprites[second].script.repeatCount = 5;
            }
         }

         // Hits go both ways between different teams. Only the side in state 4, 7, 8, 9 or 23 to
         // 26, or of kind 7, deals one. Kind 3 is never hit here.
         if (this.world.sprites[first].team != this.world.sprites[second].team && this.world.sprites[second].kind != 3) {
            if (this.world.sprites[first].state == 4 || this.world.sprites[first].state == 7 || this.world.sprites[first].state == 8 || this.world.sprites[first].state == 9 || this.world.sprites[first].state == 23 || this.world.sprites[first].state == 24 || this.world.sprites[first].state == 25 || this.world.sprites[first].state == 26 || this.world.sprites[first].kind == 7) {
               this.applyCollisionEffect(first, second);
            }

            if (this.world.sprites[second].state == 4 || this.world.sprites[second].state == 7 || this.world.sprites[second].state == 8 || this.world.sprites[second].state == 9 || this.world.sprites[second].state == 23 || this.world.sprites[second].state == 24 || this.world.sprites[second].state == 25 || this.world.sprites[second].state == 26 || this.world.sprites[second].kind == 7) {
               this.applyCollisionEffect(second, first);
            }
         }
         return;
      }

      // From here the second sprite is kind 6 or 7. It is ignored in states 0 and 1, and while the
      // first sprite is on hit cooldown.
      if (this.world.sprites[second].state <= 1) {
         return;
      }

      if (this.world.sprites[first].hitCooldown > 0) {
         return;
      }

      // States 6, 10 and 11 are immune. During a skill's guard frames only a second sprite with
      // action 90 or more gets through.
      if (this.world.sprites[first].state != 6 && this.world.sprites[first].state != 10 && this.world.sprites[first].state != 11 && (this.world.sprites[first].state != 7 || this.world.sprites[first].frame < this.world.sprites[first].skill1GuardStart || this.world.sprites[first].frame > this.world.sprites[first].skill1GuardEnd || this.world.sprites[second].action >= 90) && (this.world.sprites[first].state != 8 || this.world.sprites[first].frame < this.world.sprites[first].skill2GuardStart || this.world.sprites[first].frame > this.world.sprites[first].skill2GuardEnd || this.world.sprites[second].action >= 90) && (this.world.sprites[first].state != 9 || this.world.sprites[first].frame < this.world.sprites[first].skill3GuardStart || this.world.sprites[first].frame > this.world.sprites[first].skill3GuardEnd || this.world.sprites[second].action >= 90)) {
         int[] attackRect;
         // Action 392 in state 3 also hits a 50 x 60 box standing on the first sprite's feet, from
         // x - 25 to x + 25 and y - 60 to y. It then needs vertical distance to baseY under 15 and
         // switches the second sprite to state 4 with animation 5.
         if (this.world.sprites[second].team != this.world.sprites[first].team && this.world.sprites[second].action == 392 && this.world.sprites[second].state == 3 && Math.abs(this.world.sprites[first].y - this.world.sprites[second].baseY) < 15 && RenderUtil.rectsOverlap(attackRect = new int[]{this.world.sprites[first].x - 25, this.world.sprites[first].y - 60, 50, 60}, this.world.sprites[second].getRect(50)) > 0 && isCollisionEnabled()) {
            this.attackUnit(second, first, true);
            this.world.sprites[second].hitLock = 0;
            this.world.sprites[second].setAnimation(5);
            this.world.sprites[second].state = 4;
         }

         // Actions 395 and 392 hit only within 10 px of their baseY. The rect-52 overlap returns
         // at once after the hit.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(50), this.world.sprites[second].getRect(52)) > 0 && this.world.sprites[second].team != this.world.sprites[first].team && ((this.world.sprites[second].action == 395 || this.world.sprites[second].action == 392) && Math.abs(this.world.sprites[first].y - this.world.sprites[second].baseY) < 10 || this.world.sprites[second].action != 395 && this.world.sprites[second].action != 392)) {
            if (isCollisionEnabled()) {
               this.attackUnit(second, first, true);
               return;
            }
         } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(50), this.world.sprites[second].getRect(51)) > 0 && this.world.sprites[second].team != this.world.sprites[first].team && ((this.world.sprites[second].action == 395 || this.world.sprites[second].action == 392) && Math.abs(this.world.sprites[first].y - this.world.sprites[second].baseY) < 10 || this.world.sprites[second].action != 395 && this.world.sprites[second].action != 392) && this.world.sprites[second].hitLock == 0 && isCollisionEnabled()) {
            boolean collisionFlag = false;
            if (this.world.sprites[second].action == 392) {
               collisionFlag = true;
            }

            this.attackUnit(second, first, collisionFlag);
            if ((this.world.sprites[second].action > 95 || this.world.sprites[second].action < 92) && this.world.sprites[second].action != 392 && this.world.sprites[second].action != 393) {
               this.world.sprites[second].state = 0;
            }
         }
         return;
      }

      // A guarding player in a skill state only gains 3 frames of hit cooldown. A rect-51 overlap
      // also sets the second sprite to state 0.
      if (first == this.world.playerIndex && this.world.sprites[first].hitCooldown < 1 && (this.world.sprites[first].state == 7 || this.world.sprites[first].state == 8 || this.world.sprites[first].state == 9)) {
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(50), this.world.sprites[second].getRect(52)) > 0) {
            this.world.sprites[first].hitCooldown = 3;
            return;
         }

         if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(50), this.world.sprites[second].getRect(51)) > 0) {
            this.world.sprites[first].hitCooldown = 3;
            this.world.sprites[second].state = 0;
         }
      }
   }

   private void applyCollisionEffect(int first, int second) {
      // These are the same immunity and guard-frame rules as in handleCollision, with no action
      // override.
      if (this.world.sprites[second].state != 6 && this.world.sprites[second].state != 10 && this.world.sprites[second].state != 11 && (this.world.sprites[second].state != 7 || this.world.sprites[second].frame < this.world.sprites[second].skill1GuardStart || this.world.sprites[second].frame > this.world.sprites[second].skill1GuardEnd) && (this.world.sprites[second].state != 8 || this.world.sprites[second].frame < this.world.sprites[second].skill2GuardStart || this.world.sprites[second].frame > this.world.sprites[second].skill2GuardEnd) && (this.world.sprites[second].state != 9 || this.world.sprites[second].frame < this.world.sprites[second].skill3GuardStart || this.world.sprites[second].frame > this.world.sprites[second].skill3GuardEnd)) {
         // The player's hits ignore the target's hit cooldown.
         if (this.world.sprites[second].hitCooldown > 0 && first != this.world.playerIndex) {
            return;
         }

         // A negative hp or maxHp makes the sprite unhittable.
         if (this.world.sprites[second].maxHp < 0 || this.world.sprites[second].hp < 0) {
            return;
         }

         // A kind 1 attacker hits only the sprite stored as its hitPartner.
         if (this.world.sprites[first].kind == 1 && this.world.sprites[first].hitPartner != second) {
            return;
         }

         // Action 280 needs the target within 10 px of the attacker's baseY. Targets with action
         // 290 to 294 take no knockback.
         if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(52), this.world.sprites[second].getRect(50)) > 0 && (this.world.sprites[first].action == 280 && Math.abs(this.world.sprites[first].baseY - this.world.sprites[second].y) <= 10 || this.world.sprites[first].action != 280)) {
            boolean knockback = true;
            if (this.world.sprites[second].action >= 290 && this.world.sprites[second].action <= 294) {
               knockback = false;
            }

            if (isCollisionEnabled()) {
               this.attackUnit(first, second, knockback);
               this.world.sprites[first].hitPartner = second;
               // -1 means no partner, so an existing partner of the target is kept.
               if (this.world.sprites[second].hitPartner == -1) {
                  this.world.sprites[second].hitPartner = first;
               }
            }
         } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(51), this.world.sprites[second].getRect(50)) > 0 && isCollisionEnabled()) {
            // On the rect-51 overlap only the player knocks back, and only when comboCount2 equals
            // actionKey.
            if (first == this.world.playerIndex && comboCount2 == actionKey) {
               boolean knockback = true;
               if (this.world.sprites[second].action >= 290 && this.world.sprites[second].action <= 294) {
                  knockback = false;
               }

               this.attackUnit(first, second, knockback);
            } else {
               this.attackUnit(first, second, false);
            }

            this.world.sprites[first].hitPartner = second;
            if (this.world.sprites[second].hitPartner == -1) {
               this.world.sprites[second].hitPartner = first;
            }
         }
      } else {
         // When the player's skill guard absorbs a hit, the player gets 3 frames of hit cooldown.
         if (second == this.world.playerIndex && this.world.sprites[second].hitCooldown < 1 && (this.world.sprites[second].state == 7 || this.world.sprites[second].state == 8 || this.world.sprites[second].state == 9)) {
            if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(52), this.world.sprites[second].getRect(50)) > 0) {
               this.world.sprites[second].hitCooldown = 3;
            } else if (RenderUtil.rectsOverlap(this.world.sprites[first].getRect(51), this.world.sprites[second].getRect(50)) > 0) {
               this.world.sprites[second].hitCooldown = 3;
            }
         }

      }
   }

   private static boolean isCollisionEnabled(){
      return true;
   }
}
