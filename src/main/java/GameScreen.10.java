import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Per-level play screen that owns the spare sprite slots for shots, the on-screen messages, the
 * screen flash and the falling-particle overlay. Much of its state is static and outlives any one
 * instance.
 */
public final class GameScreen {
   public FloatTextPanel floatText;
   public int x;
   public GameCanvas canvas;
   public GameLevel world;
   public static int missCounter;
   public static int missFlag;
   public static byte messageId;
   public static byte messageParam;
   public static short message;
   public static Sprite2 focusSprite;
   public static byte[] stageData;
   public static byte stageMode;
   public static int action;
   public static int actionTimer;
   public static int screenState;
   public int cutsceneMode;
   public static short difficulty;
   private int activeBullet;
   private int[] bullets;
   public static int missStreak;
   public int shakeX;
   public static byte stageType;
   public static short stageTimer;
   private String[] messages;
   private byte[] messageTimers;
   public byte stageStep;
   public int stageProgress;
   public static byte animFrame;
   /**
    * Target list for homing shots, ended by -1. When the first entry is -1 there is no target at
    * all.
    */
   public static int[] enemies;
   public int selection = -1;
   public static byte homingPhase;
   public static boolean paused;
   /**
    * -1 means no flash is running. drawFlash advances it once per draw.
    */
   public int flashFrame = -1;
   public int flashLength = 100;
   public int[] flashColors = {16711680, 16777215};
   public static int homingShots;
   public static boolean specialFired;
   public static short missileShot;
   public static boolean ringPending;
   public static boolean scatterPending;
   public static int windTimer;
   public static int windInterval;
   public static int flakeColor;
   public static boolean weatherOn;
   public static boolean weatherReady;
   public static boolean weatherMoving;
   public static int flakeCapacity;
   public static int flakeCount;
   public static int windDrift;
   public static int fallSpeed;
   public static int[] flakeX;
   public static int[] flakeY;
   public static int[] flakeDrift;
   public static byte[] flakeShape;
   public static int particleStyle;

   /**
    * Takes the first of the 20 effect slots whose active is 0. When all are busy the effect is
    * dropped without notice.
    */
   public final void spawnEffect(short effectType, int variant, int posX, int posY) {
      for(int slot = 0; slot < 20; ++slot) {
         if (this.world.effects[slot].active == 0) {
            this.world.effects[slot].spawn(effectType, variant, posX, posY);
            return;
         }
      }
   }

   /**
    * Gives the new message a timer 4 longer than the longest live one, with a floor of 24. A lone
    * message gets 28, and one added beside it gets 32, so messages expire in the order they were
    * added. When all 5 slots are in use the message is dropped.
    */
   private void addMessage(String msg) {
      int longest = 24;
      for(int slot = 4; slot >= 0; --slot) {
         if (this.messageTimers[slot] > 0) {
            longest = Math.max(longest, this.messageTimers[slot]);
         }
      }

      for(int slot = 0; slot < 5; ++slot) {
         if (this.messageTimers[slot] == 0) {
            this.messages[slot] = msg;
            this.messageTimers[slot] = (byte)(longest + 4);
            return;
         }
      }
   }

   public final void spawnBullet(int ownerId, short type, int posX, int posY, short damage, int direction) {
      if (type == 91) {
         // Only type 91 gets the party attack bonus, as a percentage: damage 50 with a bonus of 20
         // becomes 60.
         damage += damage * PartyData.attackBonus / 100;
      }

      // Shots go only into the spare slots after the level's own sprites. A slot counts as free
      // when its state is 0 or below.
      int idx = this.world.spriteCount;

      do {
         if (this.world.sprites[idx].state <= 0) {
            this.world.sprites[idx].ownerIndex = idx;
            this.world.sprites[idx].setType(type);
            ActorPhysics.prepare(this.world.sprites[idx]);
            // A negative damage marks a team-1 shot placed at the player rather than at posX/posY.
            // The sign is dropped below, so the stored damage is always positive.
            if (damage < 0) {
               this.world.sprites[idx].team = 1;
               if (type != 80 && type != 79) {
                  this.world.sprites[idx].x = this.world.sprites[this.world.playerIndex].x;
                  this.world.sprites[idx].y = this.world.sprites[this.world.playerIndex].y;
               } else {
                  this.world.sprites[idx].x = this.world.sprites[this.world.playerIndex].x - 40 + RenderUtil.randomBelow(80);
                  this.world.sprites[idx].y = this.world.sprites[this.world.playerIndex].y - 40 + RenderUtil.randomBelow(80);
               }

               damage = (short)Math.abs(damage);
            } else {
               this.world.sprites[idx].team = (byte)direction;
               if (direction != 0 && direction != 2) {
                  if (type == 91 || type == 98) {
                     this.world.sprites[idx].x = posX;
                  } else {
                     // getFacing()*2-1 turns facing 0/1 into -1/+1, so facing 1 spawns 10 pixels
                     // left of posX and facing 0 spawns 10 pixels right.
                     this.world.sprites[idx].x = posX - (this.world.sprites[idx].getFacing() * 2 - 1) * 10;
                  }
               } else {
                  this.world.sprites[idx].x = posX;
               }

               this.world.sprites[idx].y = posY;
            }

            if (type >= 91 && type <= 93) {
               this.world.sprites[idx].setAction(direction + 1);
            }

            if (type >= 94 && type <= 98) {
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 98) {
               this.world.goalIndex = idx;
            }

            if (type == 417) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].setAction(1);
            }

            // Zero keeps the damage that setType gave the sprite.
            if (damage != 0) {
               this.world.sprites[idx].damage = damage;
            }

            this.world.sprites[idx].yOffset = 0;
            // The order of these branches decides kind. Types 392-396 and 70-84 become 7. Types
            // 400-416 rise from below. Other types above 35, apart from 272-281, are kind 6 from
            // 90 upward. All the rest, types up to 35 and 272-281, are set up as units.
            if (this.world.sprites[idx].typeId >= 392 && this.world.sprites[idx].typeId <= 396 || this.world.sprites[idx].typeId >= 70 && this.world.sprites[idx].typeId <= 84) {
               this.world.sprites[idx].kind = 7;
            } else if (type >= 400 && type <= 416) {
               this.world.sprites[idx].sourceId = ownerId;
               this.world.sprites[idx].pause = 125;
               // Upward speed is 15 to 19 and startY is jittered by up to 5. cullBullets uses that
               // startY as the sort depth for these types.
               int speed = 15 + RenderUtil.randomBelow(5);
               this.world.sprites[idx].startY = posY + RenderUtil.randomRange(-5, 5);
               this.world.sprites[idx].phase = RenderUtil.randomBelow(2);
               this.world.sprites[idx].velocity = -speed;
               this.world.sprites[idx].setAction(1);
            } else if (this.world.sprites[idx].typeId > 35 && (this.world.sprites[idx].typeId < 272 || this.world.sprites[idx].typeId > 281)) {
               if (this.world.sprites[idx].typeId >= 90) {
                  this.world.sprites[idx].kind = 6;
               }
            } else {
               this.world.sprites[idx].kind = 2;
               this.world.sprites[idx].activeFlag = 1;
               this.setUnitAction(idx, this.world.sprites[idx].state);
            }

            if (type == 393) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].pause = 0;
               this.world.sprites[idx].lifeTimer = 10;
               if (direction == 0) {
                  this.world.sprites[idx].team = 1;
               } else {
                  this.world.sprites[idx].team = 3;
               }

               this.world.sprites[idx].setAction(direction + 1);
            }

            if (type == 394) {
               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].setAction(direction);
               this.world.sprites[idx].subStep = 0;
            }

            if (type == 395) {
               if (direction == 0) {
                  this.world.sprites[idx].team = 1;
               } else {
                  this.world.sprites[idx].team = 3;
               }

               this.world.sprites[idx].setAction(2 - direction);
               this.world.sprites[idx].startX = this.world.sprites[idx].x;
               this.world.sprites[idx].startY = this.world.sprites[idx].y;
               this.world.sprites[idx].targetY = this.world.sprites[idx].y + 40;
               int angle = 255;
               if (direction == 1) {
                  angle = 285;
               }

               this.world.sprites[idx].lifeTimer = 5;
               // Moves the sprite from its start point along angle 255, or 285 when direction is
               // 1, using targetY as the scale.
               this.world.sprites[idx].x = this.world.sprites[idx].startX + MathUtil.cosScaled(angle, this.world.sprites[idx].targetY);
               this.world.sprites[idx].y = this.world.sprites[idx].startY + MathUtil.sinScaled(angle, this.world.sprites[idx].targetY);
            }

            if (this.world.sprites[idx].typeId == 396) {
               this.world.sprites[idx].setAction(3);
            }

            // This must run after the kind chain above. A kind-6 shot from the player stays
            // inactive, and one from any other owner becomes an active kind 7.
            if (this.world.sprites[idx].kind == 6) {
               if (ownerId == GameCanvas.screen.world.playerIndex) {
                  this.world.sprites[idx].activeFlag = 0;
               } else {
                  this.world.sprites[idx].kind = 7;
                  this.world.sprites[idx].activeFlag = 1;
               }
            }

            if (type == 392) {
               // Direction 3 drops the shot from y = -30 at speed 20. startY keeps the height it
               // was aimed at.
               if (direction == 3) {
                  this.world.sprites[idx].x = posX + 3;
                  this.world.sprites[idx].startY = posY;
                  this.world.sprites[idx].y = -30;
                  this.world.sprites[idx].velocity = 20;
                  this.world.sprites[idx].state = 3;
                  this.world.sprites[idx].kind = 7;
               } else {
                  this.world.sprites[idx].state = 2;
               }

               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].activeFlag = 1;
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 397) {
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].y = -10;
               this.world.sprites[idx].ownerRef = ownerId;
               this.world.sprites[idx].setAction(direction);
            }

            if (type == 255) {
               this.world.sprites[idx].team = 1;
               this.world.sprites[idx].state = 2;
               this.world.sprites[idx].setAction(1);
            }

            return;
         }

         ++idx;
      } while(idx != this.world.spriteCount + GameConfig.spareSlots - 1);

      // When every spare slot is taken the shot is lost, and only a console line records it.
      System.out.println(new StringBuffer("type =").append(type).append(" is lost").toString());
      System.out.println("Bullet overflow.");
   }

   private void updateBullets() {
      // Walks the draw-order list built by cullBullets from its end back to the start.
      for(int order = this.activeBullet - 1; order >= 0; --order) {
         int idx = this.bullets[order];
         // While paused, only sprites of typeId 0 keep running.
         if (!paused || this.world.sprites[idx].typeId == 0) {
            if (this.world.sprites[idx].state != 0) {
               if (this.world.sprites[idx].typeId > 0 && this.world.sprites[idx].typeId <= 35) {
                  // During a flash whose length is 31 or less, units 1-35 update only in states 5,
                  // 6, 10 and 11 and hold still otherwise.
                  if (this.flashFrame >= 0 && this.flashLength <= 31) {
                     if (this.world.sprites[idx].state == 5 || this.world.sprites[idx].state == 6 || this.world.sprites[idx].state == 10 || this.world.sprites[idx].state == 11) {
                        this.world.sprites[idx].update();
                     }
                  } else {
                     this.world.sprites[idx].update();
                  }
               } else {
                  this.world.sprites[idx].update();
               }
            }

            // Hit and invulnerability timers count down only in cutscene modes 41 and 46.
            if (this.cutsceneMode == 41 || this.cutsceneMode == 46) {
               if (this.world.sprites[idx].hitCooldown > 0) {
                  --this.world.sprites[idx].hitCooldown;
               }

               if (this.world.sprites[idx].invulnTimer > 0) {
                  --this.world.sprites[idx].invulnTimer;
               }
            }

            // State 11 pushes the sprite 10 pixels toward its facing plus bobOffset vertically.
            // Types 290-294 are exempt.
            if (this.world.sprites[idx].state == 11 && (this.world.sprites[idx].typeId < 290 || this.world.sprites[idx].typeId > 294)) {
               this.moveSprite(idx, this.world.sprites[idx].x + ((this.world.sprites[idx].getFacing() << 1) - 1) * 10, this.world.sprites[idx].y + this.world.sprites[idx].bobOffset, 10 + Math.abs(this.world.sprites[idx].bobOffset), false);
            }
         }
      }

      if (message > 0) {
         --message;
         // When the timer reaches 0, the message id and parameter are cleared together.
         if (message == 0) {
            messageId = 0;
            messageParam = 0;
         }
      }

      for(int slot = 19; slot >= 0; --slot) {
         if (this.world.effects[slot].active != 0) {
            this.world.effects[slot].update();
         }
      }

   }

   // Collects the sprites near the view and sorts them into drawing order.
   private void cullBullets() {
      this.activeBullet = 0;

      int first;
      // Scans every slot, including the last spare one, which spawnBullet never fills.
      for(first = this.world.spriteCount + GameConfig.spareSlots - 1; first >= 0; --first) {
         // Keeps sprites within 160 pixels of the 240x320 view.
         if (this.world.sprites[first].x < this.world.eventHandler.viewX - 160 || this.world.sprites[first].x > this.world.eventHandler.viewX + 240 + 160 || this.world.sprites[first].y < this.world.eventHandler.viewY - 160 || this.world.sprites[first].y > this.world.eventHandler.viewY + 320 + 160) {
            if ((this.world.sprites[first].kind == 6 || this.world.sprites[first].kind == 7) && (this.world.sprites[first].typeId < 36 || this.world.sprites[first].typeId > 40)) {
               // A live type 91 or 94 leaving the area counts as a miss. The first one resets
               // missCounter and raises missFlag, and later ones reset missStreak.
               if ((this.world.sprites[first].typeId == 91 || this.world.sprites[first].typeId == 94) && this.world.sprites[first].state != 0) {
                  if (missFlag != 0) {
                     missStreak = 0;
                  } else {
                     missCounter = 0;
                     missFlag = 1;
                  }
               }

               this.setUnitAction(first, (byte)0);
            }

            // Type 40 is kept in the list even when far off view.
            if (this.world.sprites[first].typeId != 40) {
               continue;
            }
         }

         this.bullets[this.activeBullet++] = first;
      }

      // Exchange sort over the list. Larger facing, then larger depth, moves toward index 0, so
      // the backward walk meets small facing and small depth first. The cost grows with the square
      // of the list length.
      for(first = this.activeBullet - 1; first > 0; --first) {
         for(int second = first - 1; second >= 0; --second) {
            int firstY = this.world.sprites[this.bullets[first]].y;
            int secondY = this.world.sprites[this.bullets[second]].y;
            // These types travel vertically away from their base line, so they are sorted by
            // startY instead of y.
            if (this.world.sprites[this.bullets[first]].typeId >= 400 && this.world.sprites[this.bullets[first]].typeId <= 416 || this.world.sprites[this.bullets[first]].typeId == 395 || this.world.sprites[this.bullets[first]].typeId == 173 || this.world.sprites[this.bullets[first]].typeId == 280 && this.world.sprites[this.bullets[first]].state == 23) {
               firstY = this.world.sprites[this.bullets[first]].startY;
            }

            if (this.world.sprites[this.bullets[second]].typeId >= 400 && this.world.sprites[this.bullets[second]].typeId <= 416 || this.world.sprites[this.bullets[second]].typeId == 395 || this.world.sprites[this.bullets[second]].typeId == 173 || this.world.sprites[this.bullets[second]].typeId == 280 && this.world.sprites[this.bullets[second]].state == 23) {
               secondY = this.world.sprites[this.bullets[second]].startY;
            }

            if (this.world.sprites[this.bullets[first]].facing > this.world.sprites[this.bullets[second]].facing || this.world.sprites[this.bullets[first]].facing == this.world.sprites[this.bullets[second]].facing && firstY > secondY) {
               int swap = this.bullets[first];
               this.bullets[first] = this.bullets[second];
               this.bullets[second] = swap;
            }
         }
      }

   }

   /**
    * Returns 1, -1 or 0 for a pair of codes, and any pair not listed gives 0. It is not symmetric:
    * (0, 2) gives 1 but (2, 0) gives -1.
    */
   private static byte type(short type1, short type2) {
      if (type1 == 0) {
         if (type2 != 2 && type2 != 1 && type2 != 3 && type2 != 4 && type2 != 5 && type2 != 11 && type2 != 7 && type2 != 10 && type2 != 0) {
            return 0;
         } else {
            return 1;
         }
      } else if (type1 == 1) {
         if (type2 != 2 && type2 != 1 && type2 != 4 && type2 != 5 && type2 != 7) {
            return 0;
         } else {
            return 1;
         }
      } else if (type1 == 2) {
         if (type2 != 2 && type2 != 5 && type2 != 7 && type2 != 6) {
            if (type2 != 0 && type2 != 1) {
               return 0;
            } else {
               return (byte)-1;
            }
         } else {
            return 1;
         }
      } else if (type1 == 3) {
         if (type2 == 5) {
            return 1;
         } else if (type2 == 0) {
            return (byte)-1;
         } else {
            return 0;
         }
      } else if (type1 == 4) {
         if (type2 != 0 && type2 != 1) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 5) {
         if (type2 != 6 && type2 != 7) {
            if (type2 != 0 && type2 != 1 && type2 != 2 && type2 != 3) {
               return 0;
            } else {
               return (byte)-1;
            }
         } else {
            return 1;
         }
      } else if (type1 == 6) {
         if (type2 != 2 && type2 != 5) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 7) {
         if (type2 != 0 && type2 != 2 && type2 != 1 && type2 != 5) {
            return 0;
         } else {
            return (byte)-1;
         }
      } else if (type1 == 10 && type2 == 0) {
         return (byte)-1;
      } else {
         return 0;
      }
   }

   private String prepareStage(int index) {
      System.out.println(new StringBuffer("index:").append(index).toString());
      // Index -2, and the listed indices, use stage type 2. -1 also resets progress and step.
      // Every other index uses type 1.
      switch(index) {
      case -2:
         stageType = 2;
         stageTimer = 0;
         break;
      case -1:
         stageType = 0;
         stageTimer = 0;
         this.stageProgress = 0;
         this.stageStep = 0;
         break;
      case 1:
      case 2:
      case 15:
      case 25:
      case 36:
      case 46:
      case 57:
      case 67:
      case 78:
      case 90:
         stageType = 2;
         stageTimer = 0;
         break;
      default:
         stageType = 1;
         stageTimer = 0;
      }

      // The returned name ignores the index. It is "city" for difficulty 0 and otherwise the
      // difficulty in decimal, e.g. 3 gives "3".
      if (difficulty == 0) {
         return "city";
      }
      return (new StringBuffer()).append(difficulty).toString();
   }

   public static void loadRecord(int recordId) {
      byte[] data;
      if ((data = GameCanvas.dataStore.readRecord(recordId)) == null) {
         return;
      }
   }

   private void drawFlash(Graphics graphics) {
      // Each entry picks a colour from flashColors, 0 for the first and 1 for the second.
      byte[] pattern = new byte[31];
      pattern[2] = 1;
      pattern[3] = 1;
      pattern[5] = 1;
      pattern[6] = 1;
      pattern[8] = 1;
      pattern[11] = 1;
      pattern[12] = 1;
      pattern[14] = 1;
      pattern[18] = 1;
      pattern[19] = 1;
      pattern[21] = 1;
      pattern[22] = 1;
      pattern[23] = 1;
      pattern[24] = 1;
      pattern[25] = 1;
      pattern[26] = 1;
      pattern[27] = 1;
      pattern[28] = 1;
      pattern[29] = 1;
      pattern[30] = 1;
      byte[] colorPattern = pattern;
      if (this.flashFrame < 0) {
         return;
      }

      // The frame is advanced before use, so entry 0 is never shown. With the default length of
      // 100, frames 1-30 are drawn and the flash then switches off.
      ++this.flashFrame;
      if (this.flashFrame < this.flashLength && this.flashFrame < colorPattern.length) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(this.flashColors[colorPattern[this.flashFrame]]);
         graphics.fillRect(0, 0, 240, 320);
         return;
      }

      this.flashFrame = -1;
   }

   public final void fireSpecial(int posX, int posY, int direction) {
      int index = 0;

      // The switch uses the item at animFrame, but damage is read from the active set's item. The
      // table index is the item value minus 1.
      switch(PartyData.items[animFrame].actions[0]) {
      case 9: {
         int damage = GameConfig.weaponDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;
         if (this.world.sprites[this.world.playerIndex].actionId == 25 || this.world.sprites[this.world.playerIndex].actionId == 26) {
            this.spawnBullet(GameCanvas.screen.world.playerIndex, (short)92, posX, posY, (short)damage, direction);
         }

         // Set even when the player is not in action 25 or 26 and no shot was spawned.
         specialFired = true;
         Sprite2.actionType = GameConfig.weaponSprite[PartyData.items[animFrame].values[PartyData.items[animFrame].actions[0]] - 1];
         return;
      }
      case 11: {
         int damage = GameConfig.specialDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;
         if (this.world.sprites[this.world.playerIndex].actionId == 25 || this.world.sprites[this.world.playerIndex].actionId == 26) {
            GameCanvas.screen.spawnBullet(GameCanvas.screen.world.playerIndex, (short)95, posX, posY, (short)damage, 1);
         }

         Sprite2.specialActive = false;
         break;
      }
      default:
         break;
      }
   }

   public final void fireHoming() {
      int damage = GameConfig.missileDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;
      // With no target, shots land within 40 pixels of the player's x, and the third call ends the
      // special. With targets, each call fires at the next listed enemy and ends at a -1 entry or
      // before the last array slot.
      if (enemies[0] == -1) {
         GameCanvas.screen.spawnBullet(GameCanvas.screen.world.playerIndex, (short)96, RenderUtil.randomRange(this.world.sprites[this.world.playerIndex].x - 40, this.world.sprites[this.world.playerIndex].x + 40), this.world.sprites[this.world.playerIndex].y, (short)damage, 1);
         ++homingShots;
         if (homingShots == 1) {
            homingPhase = 0;
         }

         if (homingShots < 3) {
            return;
         }
      } else {
         if (enemies[homingShots] != -1) {
            this.spawnBullet(GameCanvas.screen.world.playerIndex, (short)96, this.world.sprites[enemies[homingShots]].x, this.world.sprites[enemies[homingShots]].y, (short)damage, 1);
         }

         ++homingShots;
         if (homingShots == 1) {
            homingPhase = 0;
         }

         if (homingShots < enemies.length - 1 && enemies[homingShots] != -1) {
            return;
         }
      }

      Sprite2.specialActive = false;
   }

   public final void fireMissile(int posX, int posY) {
      // Difficulty flag 1 forces 999 damage in place of the table value.
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;
      this.spawnBullet(GameCanvas.screen.world.playerIndex, (short)97, posX + GameConfig.fireOffsets[missileShot][0], posY + GameConfig.fireOffsets[missileShot][1], (short)damage, 1);
      ++missileShot;
      // Six calls fire offsets 0-5. The counter then wraps to 0 and the special ends.
      if (missileShot >= 6) {
         Sprite2.specialActive = false;
         missileShot = 0;
      }

   }

   public final void explodeRing(int posX, int posY) {
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;

      for(int shot = 0; shot < 8; ++shot) {
         this.spawnBullet(GameCanvas.screen.world.playerIndex, (short)97, posX + GameConfig.burstOffsets[shot][0], posY + GameConfig.burstOffsets[shot][1], (short)damage, 3);
      }

      for(int spark = 0; spark < 12; ++spark) {
         this.spawnEffect((short)90, 1, posX + RenderUtil.randomRange(-85, 70), posY + RenderUtil.randomRange(-45, 45));
      }

      ringPending = false;
   }

   public final void explodeScatter(int posX, int posY) {
      int damage = GameConfig.difficultyFlag == 1 ? 999 : GameConfig.rageDamage[PartyData.items[PartyData.activeSet].values[PartyData.items[PartyData.activeSet].actions[0]] - 1] * PartyData.powerPercent[0] / 100;

      for(int spark = 0; spark < 16; ++spark) {
         this.spawnEffect((short)90, 1, posX + RenderUtil.randomRange(-110, 110), posY + RenderUtil.randomRange(-65, 65));
      }

      for(int shot = 0; shot < 12; ++shot) {
         this.spawnBullet(GameCanvas.screen.world.playerIndex, (short)97, posX + GameConfig.scatterOffsets[shot][0], posY + GameConfig.scatterOffsets[shot][1], (short)damage, 3);
      }

      scatterPending = false;
   }

   public final void drawStarfield(Graphics graphics) {
      if (!weatherOn) {
         return;
      }

      // In world space, flakes are stored in world coordinates shifted by the view and the shake.
      // The vertical shift uses the shake only when it is not negative.
      int offsetX = GameCanvas.worldSpace ? this.world.eventHandler.viewX + this.shakeX : 0;
      int offsetY = GameCanvas.worldSpace ? this.world.eventHandler.viewY + (this.shakeX < 0 ? 0 : this.shakeX) : 0;
      graphics.setClip(0, 0, 240, 320);
      if (!weatherReady) {
         flakeX = new int[flakeCapacity];
         flakeY = new int[flakeCapacity];
         flakeDrift = new int[flakeCapacity];
         flakeShape = new byte[flakeCapacity];
         fallSpeed = 2;

         for(int flake = 0; flake < flakeCapacity; ++flake) {
            // Percent 0-99 scaled to the screen: 99 gives x 237 and y 316. randomInRange(0, 1) is
            // always 0, so flakes start with no drift until the first wind change.
            flakeX[flake] = randomInRange(0, 100) * 240 / 100 + offsetX;
            flakeY[flake] = randomInRange(0, 100) * 320 / 100 + offsetY;
            flakeDrift[flake] = randomInRange(0, 1);
            flakeShape[flake] = (byte)randomInRange(0, 2);
         }

         weatherReady = true;
      }

      graphics.setColor(flakeColor);
      if (weatherMoving) {
         if (windTimer > 1) {
            if (!paused) {
               --windTimer;
            }
         } else {
            // Wind changes every windInterval plus 0-7 frames. The loop rejects 0, so windDrift
            // comes out as 1.
            windTimer = windInterval + randomInRange(0, 8);

            do {
               windDrift = randomInRange(0, 2);
            } while(windDrift == 0);
         }
      }

      // Only the first flakeCount flakes are moved and drawn, so flakeCount must not exceed
      // flakeCapacity.
      for(int flake = 0; flake < flakeCount; ++flake) {
         if (weatherMoving) {
            if (!paused) {
               flakeX[flake] += flakeDrift[flake];
               flakeY[flake] += fallSpeed;
            }

            // wrap around the screen
            flakeX[flake] = (flakeX[flake] - offsetX + 240) % 240 + offsetX;
            // Adding the screen size before % keeps the result non-negative for flakes just past
            // the left or top edge, e.g. -2 becomes 238.
            flakeY[flake] = (flakeY[flake] - offsetY + 320) % 320 + offsetY;
            // On a wind change, every flake takes the new windDrift.
            if (windTimer <= 1) {
               int roll;
               if ((roll = randomInRange(0, 10)) < -6) {
                  do {
                     flakeDrift[flake] = randomInRange(0, 2);
                  } while(flakeDrift[flake] == 0);
               } else {
                  flakeDrift[flake] = windDrift;
               }
            }
         }

         // Style 5 and above draws every flake as a point or a 2x2 box. Below 5, only shape-0
         // flakes are drawn, as sparkles.
         if (particleStyle >= 5) {
            if (flakeShape[flake] != 0) {
               graphics.drawLine(flakeX[flake] - offsetX, flakeY[flake] - offsetY, flakeX[flake] - offsetX, flakeY[flake] - offsetY);
            } else {
               graphics.drawRect(flakeX[flake] - offsetX, flakeY[flake] - offsetY, 1, 1);
            }
         } else if (flakeShape[flake] == 0) {
            drawSparkle(graphics, flakeX[flake] - offsetX, flakeY[flake] - offsetY);
         }
      }
   }

   /**
    * Draws a 3x3 X with its centre in a second colour. That second colour is left set on graphics.
    */
   private static void drawSparkle(Graphics graphics, int posX, int posY) {
      graphics.setColor(16721019);
      graphics.drawLine(posX - 1, posY - 1, posX + 1, posY + 1);
      graphics.drawLine(posX - 1, posY + 1, posX + 1, posY - 1);
      graphics.setColor(11272261);
      graphics.drawLine(posX, posY, posX, posY);
   }

   private static int randomInRange(int base, int range) {
      if (range == 0) {
         return base;
      }
      // >>> 1 clears the sign bit so % stays non-negative. The result runs from base to base +
      // range - 1.
      return (GameCanvas.random.nextInt() >>> 1) % range + base;
   }

   // Takes (value, chance) pairs and returns each value as many times as its rolled count.
   private int[] buildWeightedPool(int[] weights) {
      // weights must hold an even number of values, since each value is read with the chance that
      // follows it.
      Vector vector = new Vector<>();
      for(int pair = 0; pair < weights.length; pair += 2) {
         int chance = weights[pair + 1];
         // Luck 1 raises each chance by 20% and luck 2 by 50%, e.g. 60 becomes 72 or 90.
         if (GameCanvas.luckLevel == 1) {
            chance = chance * 120 / 100;
         } else if (GameCanvas.luckLevel == 2) {
            chance = chance * 150 / 100;
         }

         for(int copy = 0; copy < this.rollCount(chance); ++copy) {
            vector.addElement(new Integer(weights[pair]));
         }
      }

      int[] pool = new int[vector.size()];
      int pos = 0;
      Enumeration enumeration = vector.elements();
      while(enumeration.hasMoreElements()) {
         pool[pos] = Integer.parseInt(enumeration.nextElement().toString());
         ++pos;
      }

      return pool;
   }

   // Each full 100 of the chance gives one entry; the remainder is rolled as a percentage.
   private int rollCount(int chance) {
      int count = 0;
      if (chance <= 100) {
         if (RenderUtil.randomBelow(100) + 1 <= chance) {
            return 1;
         }
         return 0;
      }

      int total;
      // Chance 250 gives two entries plus a 50% roll for a third.
      return total = 1 + this.rollCount(chance - 100);
   }
}
