/*
 * Defines enemy actors: a per-type stat table loaded once from a binary resource, and monsters
 * spawned from a type id that wander, chase, charge and fire, react to hits and play out a death
 * sequence. For most kinds, each update call runs a state machine keyed on the state field and
 * then updateAggro, which decides whether to start a charge. Kind 7 instead runs updateShot, a
 * self-moving flyer with its own timers. Routes are built as coarse per-tile headings, and
 * buildPath expands them into moveSteps, which are consumed one entry per tick. Everything reads
 * and writes shared state on MainCanvas: the player, the actor and bullet lists, the map view and
 * the stage flags. loadMonsters must run before findIndex or spawnByName, since both index its
 * arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.action.ActionResource;
import game.util.GameUtil;

/**
 * Instances exist only through spawn, so each one starts with the stats stored for its kind index
 * in the static tables.
 */
public final class Monster extends PathMover {

   /**
    * Parallel per-type tables filled by loadMonsters; a type index from findIndex addresses the
    * same slot in every array, and each array has the record count read from the file.
    */
   public static String[] monsterIds;
   public static String[] monsterNames;
   public static byte[] monsterKinds;
   public static byte[] monsterSizes;
   public static short[] monsterScores;
   public static short[] monsterRanges;
   /**
    * Base-2 logarithm of the pixels moved per tick; spawn derives both speed and framesPerTile
    * from it.
    */
   public static byte[] monsterStepShifts;
   public static byte[] monsterSightRanges;
   public static short[] monsterHealths;
   public static short[] monsterPoints;
   /**
    * Type index into the static tables; the behavior switches below also treat 0 to 8 as distinct
    * kinds, with 7 a moving flyer and 8 a fixed object.
    */
   protected int kind;
   public short health;
   /**
    * Sprite frame index used by draw; update and updateShot recompute it each tick from the state
    * and direction.
    */
   public int frame;
   public ActionResource sprite;
   private boolean alerted;
   /**
    * Ticks left in the hit reaction of state 4; setState sets it to 4.
    */
   private int stunTimer;
   /**
    * Ticks of the death pose before blinking starts; entering state 5 sets it to 12.
    */
   private int deathTimer;
   /**
    * Ticks until a charging monster fires; setState picks the length per kind, and updateShot
    * reuses it with 7 for the flyer's burst.
    */
   private int chargeTimer;
   /**
    * For kind 7 this counts ticks alive, driving its animation row and its 20-tick attack rhythm;
    * in update a positive value forces steps in the current direction.
    */
   private int tickCounter;
   /**
    * Blink countdown after the death pose; draw hides the sprite on some of its last seven values.
    */
   private int flashTimer;
   /**
    * Half-spread of the two muzzle effects drawn for a firing flyer, widened by updateShot later
    * in its animation.
    */
   private int shotOffsetX;
   private int shotOffsetY;
   /**
    * Switches the dying state from the pose countdown to the blink countdown.
    */
   private boolean deathStarted = false;
   /**
    * Set by update with a 32-pixel margin; touchesPlayer ignores monsters marked off screen.
    */
   public boolean onScreen = true;
   /**
    * Spawn position; pickRoute steers back toward it once the monster drifts 32 or more pixels
    * away on one axis.
    */
   private int homeX;
   private int homeY;
   /**
    * Manhattan distance to the player in pixels, -1 until updateTargetInfo first runs;
    * hasClearShot refuses shots beyond 100.
    */
   public int distance;
   /**
    * Whether the monster lies in the half-plane the player faces and has line of sight;
    * updateTargetInfo recomputes it.
    */
   public boolean inView;
   /**
    * Vertical pixels per tick for kind 7, at least 1.
    */
   private int stepY;
   public boolean targeted;


   private Monster() {}

   /**
    * Builds a monster of the given type at tile coordinates. It returns null for an index outside
    * the table, including the -1 that findIndex gives for an unknown id. Tile positions become
    * pixels at the tile's horizontal centre and 12 pixels down: tile (3, 5) gives x = 56, y = 92.
    */
   private static Monster spawn(int index, int posX, int posY) {
      if(index > -1 && index < monsterIds.length) {
         Monster monster = new Monster();
         monster.kind = index;
         monster.health = monsterHealths[index];
         monster.x = (posX << 4) + 8;
         monster.y = (posY << 4) + 12;
         monster.homeX = monster.x;
         monster.homeY = monster.y;
         // Officers on stage type 2 start in state 7, a pose that update holds without calling
         // updateAggro, until a hit moves them to state 4.
         if(MainCanvas.instance.stageType == 2 && monster.kind == 2) {
            monster.setState(7);
         } else {
            monster.setState(0);
         }

         // speed times framesPerTile stays 16 for shifts 0 to 4, so one path heading covers one
         // 16-pixel tile: a shift of 2 gives 4 frames at 4 pixels each.
         monster.framesPerTile = 16 >> monsterStepShifts[index];
         monster.speed = powerOfTwo(monsterStepShifts[index]);
         // On stage 0 a monster placed below row 25 faces direction 0; the same row test later
         // keeps such monsters from wandering or aggroing.
         if(MainCanvas.instance.stage == 0 && posY > 25) {
            monster.direction = 0;
         } else {
            monster.direction = 1;
         }

         monster.distance = -1;
         monster.inView = false;
         monster.targeted = false;
         monster.frame = 1;
         // Kinds 0 to 7 load the sprite set numbered by their kind; kind 8 loads set 9 in its own
         // case below.
         if(monster.kind < 8) {
            MainCanvas.instance.loadEnemySprite(monster.kind);
         }

         // Each kind takes its sprite from MainCanvas; kinds 3, 4, 5 and 8 also have speed forced
         // to 0, overriding the table value.
         switch(monster.kind) {
         case 0:
            monster.sprite = MainCanvas.instance.soldierSpr;
            break;
         case 1:
            monster.sprite = MainCanvas.instance.footmanSpr;
            break;
         case 2:
            monster.sprite = MainCanvas.instance.officerSpr;
            break;
         case 3:
            monster.sprite = MainCanvas.instance.rocketESpr;
            monster.speed = 0;
            break;
         case 4:
            monster.sprite = MainCanvas.instance.bombESpr;
            monster.speed = 0;
            break;
         case 5:
            monster.sprite = MainCanvas.instance.mgunSpr;
            monster.speed = 0;
            break;
         case 6:
            monster.sprite = MainCanvas.instance.tankSpr;
            break;
         case 7:
            monster.sprite = MainCanvas.instance.planeESpr;
            // The flyer keeps raw pixel coordinates, draws its direction from randomInt(1, 3), and
            // derives its motion from the spawn point. Spawning at (100, 200) gives speed 1 and
            // stepY 3, and each is clamped to at least 1. updateShot moves it only for directions
            // 1, 2 and 3.
            monster.x = posX;
            monster.y = posY;
            monster.homeX = monster.x;
            monster.homeY = monster.y;
            monster.direction = GameUtil.randomInt(1, 3);
            monster.stepY = monster.homeY / 64;
            monster.speed = monster.homeX / 64;
            if(monster.stepY < 1) {
               monster.stepY = 1;
            }

            if(monster.speed < 1) {
               monster.speed = 1;
            }

            monster.tickCounter = 0;
            break;
         case 8:
            MainCanvas.instance.loadEnemySprite(9);
            monster.sprite = MainCanvas.instance.canSpr;
            monster.speed = 0;
         }

         return monster;
      } else {
         return null;
      }
   }

   /**
    * Damage is ignored while the monster is stunned or dying, and for zero or negative amounts, so
    * no further hit lands during the four stun ticks. Otherwise health drops and the hit reaction
    * starts, which later chooses between death and state 0.
    */
   public final void takeDamage(int damage) {
      if(this.state != 5 && this.state != 4 && damage > 0) {
         this.health -= damage;
         this.setState(4);
      }
   }

   /**
    * Computes 2 to the power of exponent by recursion, so 3 gives 8; the exponent must be
    * non-negative, because a negative one never reaches the base case.
    */
   private static int powerOfTwo(int exponent) {
      return exponent == 0?1:powerOfTwo(exponent - 1) << 1;
   }

   /**
    * Looks the id up in the type table and spawns that type, so an unknown id yields null.
    */
   public static Monster spawnByName(String id, int posX, int posY) {
      int index = findIndex(id);
      return spawn(index, posX, posY);
   }


   /**
    * Reads the type table from a classpath resource. It starts with a signed byte count, and each
    * record then holds two strings read by GameUtil.readString, kind and size bytes, health, score
    * and range shorts, step-shift and sight bytes, and a points short. The file's field order
    * differs from the array declarations, so a new field must be read at its file position.
    */
   public static void loadMonsters() {
      try {
         DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/enemy/monster.bin"));
         // A count above 127 reads as negative, and the array allocation throws; like any read
         // error it is swallowed below, leaving the arrays null or partly filled.
         byte count = stream.readByte();
         monsterIds = new String[count];
         monsterNames = new String[count];
         monsterKinds = new byte[count];
         monsterSizes = new byte[count];
         monsterScores = new short[count];
         monsterRanges = new short[count];
         monsterStepShifts = new byte[count];
         monsterSightRanges = new byte[count];
         monsterHealths = new short[count];
         monsterPoints = new short[count];

         for(int i = 0; i < count; ++i) {
            monsterIds[i] = GameUtil.readString(stream);
            monsterNames[i] = GameUtil.readString(stream);
            monsterKinds[i] = stream.readByte();
            monsterSizes[i] = stream.readByte();
            monsterHealths[i] = stream.readShort();
            monsterScores[i] = stream.readShort();
            monsterRanges[i] = stream.readShort();
            monsterStepShifts[i] = stream.readByte();
            monsterSightRanges[i] = stream.readByte();
            monsterPoints[i] = stream.readShort();
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Draws only when the screen position lies within -64..240 horizontally and -64..272
    * vertically, with a shadow on every stage type except 4.
    */
   public final void draw(Graphics graphics) {
      if(this.sprite != null) {
         int screenX = x - MainCanvas.mapView.scrollX;
         int screenY = y - MainCanvas.mapView.scrollY;
         if(screenX >= -64 && screenY >= -64 && screenX <= 240 && screenY <= 272) {
            if(MainCanvas.instance.stageType != 4) {
               MainCanvas.instance.shadowFx.draw(0, graphics, screenX, screenY + MainCanvas.screenOffset);
            }

            // Once flashTimer falls below 8, the sprite shows only when flashTimer % 4 is 0 or 1:
            // values 7, 6, 3 and 2 hide it, while 5, 4 and 1 show it.
            if(this.flashTimer <= 0 || this.flashTimer >= 8 || this.flashTimer % 4 <= 1) {
               this.sprite.draw(this.frame, graphics, screenX, screenY + MainCanvas.screenOffset);
               // Officers on stage type 2 carry a small triangle marker above the head whose color
               // switches every three animTick values.
               if(this.kind == 2 && MainCanvas.instance.stageType == 2) {
                  if(MainCanvas.instance.animTick% 6 > 2) {
                     graphics.setColor(16711680);
                  } else {
                     graphics.setColor(16776960);
                  }

                  graphics.fillTriangle(screenX - 5, screenY + MainCanvas.screenOffset - 35, screenX + 5, screenY + MainCanvas.screenOffset - 35, screenX, screenY + MainCanvas.screenOffset - 30);
               }

               // A charging flyer draws two muzzle effects mirrored left and right of its centre.
               // effectFrame is chargeTimer / 4, so the 7-tick burst shows frame 1 while the timer
               // is 4 to 7 and frame 0 below that.
               if(this.kind == 7 && this.state == 3) {
                  int effectFrame = this.chargeTimer >> 2;
                  switch(this.direction) {
                  case 1:
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX + this.shotOffsetX, screenY + this.shotOffsetY + MainCanvas.screenOffset);
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX - this.shotOffsetX, screenY + this.shotOffsetY + MainCanvas.screenOffset);
                     break;
                  case 2:
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX + this.shotOffsetX, screenY - this.shotOffsetY + MainCanvas.screenOffset);
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX - this.shotOffsetX, screenY + this.shotOffsetY + MainCanvas.screenOffset);
                     break;
                  case 3:
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX + this.shotOffsetX, screenY + this.shotOffsetY + MainCanvas.screenOffset);
                     MainCanvas.instance.planeFireFx.draw(effectFrame, graphics, screenX - this.shotOffsetX, screenY - this.shotOffsetY + MainCanvas.screenOffset);
                  }
               }

            }
         }
      }
   }

   /**
    * Turns to face the player in eight directions. When one axis leads the other by more than 5
    * pixels, the monster faces along that axis and turns diagonal only if the other axis differs
    * by more than 20; otherwise it turns diagonal whenever both axes differ. Example: monster at
    * (100, 50), player at (40, 20): dx 60, dy 30, diff 30, and dy > 20 gives 4. If both offsets
    * are zero, the direction is left unchanged.
    */
   private void chooseFacing() {
      int dx = x - MainCanvas.player.x;
      int dy = y - MainCanvas.player.y;
      int diff = (dx >= 0?dx:-dx) - (dy >= 0?dy:-dy);
      if(diff > 5) {
         if(dx > 0) {
            if(dy > 20) {
               this.direction = 4;
            } else if(dy < -20) {
               this.direction = 6;
            } else {
               this.direction = 2;
            }
         } else if(dy > 20) {
            this.direction = 5;
         } else if(dy < -20) {
            this.direction = 7;
         } else {
            this.direction = 3;
         }
      } else if(diff < -5) {
         if(dy > 0) {
            if(dx > 20) {
               this.direction = 4;
            } else if(dx < -20) {
               this.direction = 5;
            } else {
               this.direction = 0;
            }
         } else if(dx > 20) {
            this.direction = 6;
         } else if(dx < -20) {
            this.direction = 7;
         } else {
            this.direction = 1;
         }
      } else if(dx > 0) {
         if(dy > 0) {
            this.direction = 4;
         } else if(dy < 0) {
            this.direction = 6;
         } else {
            this.direction = 2;
         }
      } else if(dx < 0) {
         if(dy > 0) {
            this.direction = 5;
         } else if(dy < 0) {
            this.direction = 7;
         } else {
            this.direction = 3;
         }
      } else if(dy > 0) {
         this.direction = 0;
      } else if(dy < 0) {
         this.direction = 1;
      }

   }

   /**
    * Box test for aggro outside stage type 2: the player must be strictly closer than the range on
    * both axes. Kinds 0, 1, 2 and 6 use fixed ranges and other kinds use their table sight range.
    * A monster that is charging, stunned or dying is never in range, which stops updateAggro from
    * restarting a charge.
    */
   private boolean isInRange() {
      if(this.state != 5 && this.state != 4 && this.state != 3) {
         byte range;
         switch(this.kind) {
         case 0:
            range = 90;
            break;
         case 1:
            range = 80;
            break;
         case 2:
            range = 60;
            break;
         case 6:
            range = 120;
            break;
         default:
            range = monsterSightRanges[this.kind];
         }

         return Math.abs(x - MainCanvas.player.x) < range && Math.abs(y - MainCanvas.player.y) < range;
      } else {
         return false;
      }
   }

   /**
    * Detection test for stage type 2. It fails once MainCanvas.instance.detected is set, beyond
    * 100 pixels of distance, or when the player is outside the facing cone. Otherwise it asks the
    * map for line of sight between points 8 pixels above each position.
    */
   private boolean hasClearShot() {
      if(this.state != 5 && this.state != 4 && this.state != 3 && !MainCanvas.instance.detected) {
         if(this.distance > 100) {
            return false;
         } else {
            boolean facing = true;
            int dx = MainCanvas.player.x - x;
            int dy = MainCanvas.player.y - y;
            int absX = dx >= 0?dx:-dx;
            int absY = dy >= 0?dy:-dy;
            // For directions 0 to 3 the player must be ahead and no farther to the side than
            // forward; direction 0, for example, needs dy <= 0 and |dx| <= |dy|. Diagonals 4 to 7
            // only require the matching quadrant; direction 4, for example, needs dx <= 0 and dy
            // <= 0.
            switch(this.direction) {
            case 0:
               if(dy > 0) {
                  facing = false;
               } else if(absX > absY) {
                  facing = false;
               }
               break;
            case 1:
               if(dy < 0) {
                  facing = false;
               } else if(absX > absY) {
                  facing = false;
               }
               break;
            case 2:
               if(dx > 0) {
                  facing = false;
               } else if(absX < absY) {
                  facing = false;
               }
               break;
            case 3:
               if(dx < 0) {
                  facing = false;
               } else if(absX < absY) {
                  facing = false;
               }
               break;
            case 4:
               if(dy > 0) {
                  facing = false;
               } else if(dx > 0) {
                  facing = false;
               }
               break;
            case 5:
               if(dy > 0) {
                  facing = false;
               } else if(dx < 0) {
                  facing = false;
               }
               break;
            case 6:
               if(dy < 0) {
                  facing = false;
               } else if(dx > 0) {
                  facing = false;
               }
               break;
            case 7:
               if(dy < 0) {
                  facing = false;
               } else if(dx < 0) {
                  facing = false;
               }
            }

            return facing?MainCanvas.mapView.hasLineOfSight(x, y - 8, MainCanvas.player.x, MainCanvas.player.y - 8):false;
         }
      } else {
         return false;
      }
   }

   /**
    * Decides on each update whether to start a charge. Stunned, dying and state-7 monsters never
    * aggro, and neither do monsters below row 25 on stage 0. On stage type 2 every kind except 5
    * needs a clear shot, and spotting the player also sets the global alarm and detected flags,
    * which make every later hasClearShot fail while detected stays set. Elsewhere, and for kind 5,
    * the range box is enough.
    */
   private void updateAggro() {
      if(this.state != 5 && this.state != 4 && this.state != 7) {
         if(MainCanvas.instance.stage == 0 && this.tileY() > 25) {
            return;
         }

         if(MainCanvas.instance.stageType == 2 && this.kind != 5) {
            if(this.hasClearShot()) {
               this.setState(3);
               this.chooseFacing();
               MainCanvas.instance.alarmMode = true;
               MainCanvas.instance.detected = true;
               MainCanvas.instance.animTick = 0;
            }
         } else {
            if(!this.isInRange()) {
               return;
            }

            this.setState(3);
            this.chooseFacing();
         }
      }

   }

   /**
    * Adds one bullet from a muzzle point offset by direction, with wider offsets for kind 6; a
    * non-tank facing 2 fires from (x - 16, y - 16). The bullet type follows the kind, kind 3
    * switches type on stage type 5, and the kind 7 case resets the point to the centre.
    */
   private void fireShot() {
      int shotX = 0;
      int shotY = 0;
      int bulletType = 0;
      switch(this.direction) {
      case 0:
         shotX = x;
         if(this.kind == 6) {
            shotY = y - 64;
         } else {
            shotY = y - 32;
         }
         break;
      case 1:
         shotX = x;
         shotY = y;
         break;
      case 2:
         if(this.kind == 6) {
            shotX = x - 32;
            shotY = y - 36;
         } else {
            shotX = x - 16;
            shotY = y - 16;
         }
         break;
      case 3:
         if(this.kind == 6) {
            shotX = x + 32;
            shotY = y - 36;
         } else {
            shotX = x + 16;
            shotY = y - 16;
         }
         break;
      case 4:
         if(this.kind == 6) {
            shotX = x - 24;
            shotY = y - 64;
         } else {
            shotX = x - 8;
            shotY = y - 24;
         }
         break;
      case 5:
         if(this.kind == 6) {
            shotX = x + 24;
            shotY = y - 64;
         } else {
            shotX = x + 8;
            shotY = y - 24;
         }
         break;
      case 6:
         if(this.kind == 6) {
            shotX = x - 24;
            shotY = y - 16;
         } else {
            shotX = x - 8;
            if(this.kind == 5) {
               shotY = y - 4;
            } else {
               shotY = y - 12;
            }
         }
         break;
      case 7:
         if(this.kind == 6) {
            shotX = x + 24;
            shotY = y - 16;
         } else {
            shotX = x + 8;
            if(this.kind == 5) {
               shotY = y - 4;
            } else {
               shotY = y - 12;
            }
         }
      }

      switch(this.kind) {
      case 0:
         bulletType = 1;
         break;
      case 1:
         bulletType = 7;
         break;
      case 2:
         bulletType = 9;
         break;
      case 3:
         if(MainCanvas.instance.stageType == 5) {
            bulletType = 15;
         } else {
            bulletType = 4;
         }
         break;
      case 4:
         bulletType = 5;
         break;
      case 5:
         bulletType = 8;
         break;
      case 6:
         bulletType = 12;
         break;
      case 7:
         shotX = x;
         shotY = y;
         bulletType = 6;
      }

      // The per-type monsterScores value is passed as the bullet's fourth argument, along with the
      // monster's direction.
      MainCanvas.instance.bullets.addElement(new Bullet(bulletType, shotX, shotY, monsterScores[this.kind], this.direction, 1, 0));
   }

   /**
    * Per-tick logic for the kind 7 flyer, which bypasses the state machine in update. tickCounter,
    * capped at 63 for animation, selects one of eight frames in each direction's row: 0 to 7 for
    * direction 1, 8 to 15 for 2, and 16 to 23 for 3. Each tick y decreases by stepY and x moves by
    * speed.
    */
   private void updateShot() {
      ++this.tickCounter;
      int ticks = this.tickCounter >= 64?63:this.tickCounter;
      switch(this.direction) {
      case 1:
         this.frame = ticks >> 3;
         this.y -= this.stepY;
         // From tick 32 on, which is frame 4 of the row, the muzzle effects spread from 8 to 16
         // pixels.
         if(ticks >> 3 < 4) {
            this.shotOffsetX = 8;
            this.shotOffsetY = 0;
         } else {
            this.shotOffsetX = 16;
            this.shotOffsetY = 0;
         }
         break;
      case 2:
         this.frame = (ticks >> 3) + 8;
         this.x -= this.speed;
         this.y -= this.stepY;
         if(ticks >> 3 < 4) {
            this.shotOffsetX = 8;
            this.shotOffsetY = 8;
         } else {
            this.shotOffsetX = 16;
            this.shotOffsetY = 8;
         }
         break;
      case 3:
         this.frame = (ticks >> 3) + 16;
         this.x += this.speed;
         this.y -= this.stepY;
         if(ticks >> 3 < 4) {
            this.shotOffsetX = 8;
            this.shotOffsetY = 8;
         } else {
            this.shotOffsetX = 16;
            this.shotOffsetY = 8;
         }
      }

      // Every 20 ticks the flyer enters a 7-tick burst. When the burst ends, a randomInt(1, 5)
      // result of 2 takes 30 health from the player directly and raises the alarm, without
      // spawning a bullet. A hit adds 24 to the frame for the damage row and runs the usual stun
      // countdown.
      switch(this.state) {
      case 3:
         if(this.chargeTimer > 0) {
            --this.chargeTimer;
         } else {
            this.state = 0;
            if(GameUtil.randomInt(1, 5) == 2) {
               MainCanvas.player.health -= 30;
               MainCanvas.instance.alarmMode = true;
               if(MainCanvas.player.health > 0) {
                  MainCanvas.instance.animTick = 0;
               }
            }
         }
         break;
      case 4:
         this.frame += 24;
         if(this.stunTimer > 0) {
            --this.stunTimer;
         } else if(this.health <= 0) {
            this.setState(5);
         } else {
            this.setState(0);
         }
         break;
      default:
         if(this.tickCounter % 20 == 0) {
            this.state = 3;
            this.chargeTimer = 7;
         }
      }

      // The shape is refreshed from the current frame before player.checkAutoFireHit runs against
      // this monster.
      this.shape = this.sprite.getSequence(this.frame);
      MainCanvas.player.checkAutoFireHit(this);
      // The flyer is removed once it leaves x 0..176 or goes above y 0; inside that area, zero
      // health spawns a type 3 bullet at its position before removal.
      if(x >= 0 && x <= 176 && y >= 0) {
         if(this.health <= 0) {
            MainCanvas.instance.bullets.addElement(new Bullet(3, x, y, 0, this.direction, 0, 0));
            this.die();
         }

      } else {
         this.die();
      }
   }

   /**
    * Refreshes distance as |dx| + |dy|, and inView as whether the monster lies in the half-plane
    * the player faces. With player direction 4 the test dx <= -dy means dx + dy <= 0, so a monster
    * at offset (-10, 4) counts. In player state 8 every direction counts, and a blocked line of
    * sight always clears inView. On stage types 4 and 5 inView is false and distance keeps its old
    * value.
    */
   private void updateTargetInfo() {
      if(MainCanvas.instance.stageType != 4 && MainCanvas.instance.stageType != 5) {
         int dx = x - MainCanvas.player.x;
         int dy = y - MainCanvas.player.y;
         this.distance = (dx >= 0?dx:-dx) + (dy >= 0?dy:-dy);
         if(MainCanvas.player.state != 8) {
            this.inView = false;
            switch(MainCanvas.player.direction) {
            case 0:
               if(dy <= 0) {
                  this.inView = true;
               }
               break;
            case 1:
               if(dy >= 0) {
                  this.inView = true;
               }
               break;
            case 2:
               if(dx <= 0) {
                  this.inView = true;
               }
               break;
            case 3:
               if(dx >= 0) {
                  this.inView = true;
               }
               break;
            case 4:
               if(dx <= -dy) {
                  this.inView = true;
               }
               break;
            case 5:
               if(dx >= dy) {
                  this.inView = true;
               }
               break;
            case 6:
               if(dx <= dy) {
                  this.inView = true;
               }
               break;
            case 7:
               if(dx >= -dy) {
                  this.inView = true;
               }
            }
         } else {
            this.inView = true;
         }

         if(!MainCanvas.mapView.hasLineOfSight(x, y - 8, MainCanvas.player.x, MainCanvas.player.y - 8)) {
            this.inView = false;
         }

      } else {
         this.inView = false;
      }
   }

   /**
    * Runs one tick for a monster, and kind 7 hands off to updateShot. Other kinds count as on
    * screen when the screen position lies within -32..208 by -32..240. Off screen, only stunned or
    * dying monsters keep updating, so hits and deaths still finish out of view. While the player
    * is in state 1, only dying monsters advance.
    */
   public final void update() {
      if(this.kind == 7) {
         this.updateShot();
      } else {
         int screenX = x - MainCanvas.mapView.scrollX;
         int screenY = y - MainCanvas.mapView.scrollY;
         if(screenX >= -32 && screenY >= -32 && screenX <= 208 && screenY <= 240) {
            this.onScreen = true;
         } else {
            this.onScreen = false;
            if(this.state != 5 && this.state != 4) {
               return;
            }
         }

         if(MainCanvas.player.state != 1 || this.state == 5) {
            this.updateTargetInfo();
            // Kind 8 never moves or aggroes: it shows frame 0 and, once its health is gone, goes
            // through die, which spawns its bullet.
            if(this.kind == 8) {
               this.frame = 0;
               this.shape = this.sprite.getSequence(this.frame);
               if(this.health <= 0) {
                  this.die();
               }

            } else {
               switch(this.state) {
               // State 0 wanders. It follows its short route one step entry per tick and replans
               // with pickRoute when a step is blocked or the route ends. It switches to chase
               // state 1 when the player is within sight range, unless monsterKinds marks it as 1.
               case 0:
                  // Kind 6 frames are indexed by direction directly; other kinds use frames 0 to 3
                  // for straight directions and 17 to 20 for diagonals.
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.direction < 4) {
                     this.frame = this.direction;
                  } else {
                     this.frame = this.direction + 13;
                  }

                  this.shape = this.sprite.getSequence(this.frame);
                  // A positive tickCounter keeps the monster stepping in its current direction and
                  // skips planning and aggro for that tick.
                  if(this.tickCounter > 0) {
                     --this.tickCounter;
                     this.tryStep(true);
                     this.sprite.play(this.frame, -1);
                     return;
                  }

                  if(MainCanvas.instance.stage == 0 && this.tileY() > 25) {
                     return;
                  }

                  // Route headings from pickRoute are 0 to 3, so the direction serves as the frame
                  // with no diagonal offset.
                  if(this.moveSteps != null && this.stepProgress < this.moveSteps.length) {
                     this.direction = this.moveSteps[this.stepProgress++];
                     this.frame = this.direction;
                     this.shape = this.sprite.getSequence(this.frame);
                     this.sprite.play(this.frame, -1);
                     if(!this.tryStep(true)) {
                        this.pickRoute();
                     }
                  } else {
                     this.pickRoute();
                  }

                  if(monsterKinds[this.kind] != 1 && this.canChase()) {
                     this.setState(1);
                     // Dropping the wander route makes state 1 fail its route check on the next
                     // tick and request a path through state 2.
                     this.moveSteps = null;
                  }
                  break;
               // State 1 follows the computed path toward the player tile recorded in goalX and
               // goalY. If the player now stands elsewhere it requests a new path through state 2,
               // and when the current steps run out it calls advanceWaypoint.
               case 1:
                  if(!this.canChase()) {
                     this.setState(0);
                     return;
                  }

                  if(MainCanvas.instance.stage == 0 && this.tileY() > 25) {
                     return;
                  }

                  if(this.moveSteps != null && this.goalX == MainCanvas.player.tileX() && this.goalY == MainCanvas.player.tileY()) {
                     if(this.stepProgress < this.moveSteps.length) {
                        this.direction = this.moveSteps[this.stepProgress++];
                        if(this.kind == 6) {
                           this.frame = this.direction;
                        } else if(this.direction < 4) {
                           this.frame = this.direction;
                        } else {
                           this.frame = this.direction + 13;
                        }

                        this.sprite.play(this.frame, -1);
                        this.tryStep(true);
                     } else {
                        this.advanceWaypoint();
                     }
                  } else {
                     this.setState(2);
                  }
                  break;
               // State 2 waits for a path. The alerted flag set by setState(2) makes the monster
               // enqueue itself with the worker exactly once, and onPathReady, when called, moves
               // it to state 1.
               case 2:
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.direction < 4) {
                     this.frame = this.direction;
                  } else {
                     this.frame = this.direction + 13;
                  }

                  if(MainCanvas.instance.stage == 0 && this.tileY() > 25) {
                     return;
                  }

                  if(this.alerted) {
                     MainCanvas.worker.enqueue(this);
                  }

                  this.alerted = false;
                  break;
               // State 3 charges, then fires. Non-tank frames hold the aim pose 4 + 2 * direction,
               // or 21 + 2 * (direction - 4) for diagonals, and add 1 when chargeTimer is 2 or 1.
               // The shot leaves on the tick the timer reaches 1, so kind 1 with 8 fires on its
               // eighth tick, and the monster then returns to state 0.
               case 3:
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.chargeTimer > 4) {
                     if(this.direction < 4) {
                        this.frame = 4 + this.direction * 2;
                     } else {
                        this.frame = 21 + (this.direction - 4) * 2;
                     }
                  } else if(this.direction < 4) {
                     this.frame = 4 + this.direction * 2 + (4 - this.chargeTimer) / 2;
                  } else {
                     this.frame = 21 + (this.direction - 4) * 2 + (4 - this.chargeTimer) / 2;
                  }

                  if(MainCanvas.instance.stage == 0 && this.tileY() > 25) {
                     return;
                  }

                  this.sprite.play(this.frame, -1);
                  this.shape = this.sprite.getSequence(this.frame);
                  if(this.chargeTimer > 1) {
                     --this.chargeTimer;
                  } else {
                     this.chargeTimer = 0;
                     this.fireShot();
                     this.setState(0);
                  }
                  break;
               // State 4 is the hit reaction: frames 12 to 15 for straight directions and 29 to 32
               // for diagonals. During the four stun ticks, kinds 0 to 3 are pushed one pixel per
               // tick by step. Afterwards the monster dies if its health is gone and returns to
               // wandering otherwise.
               case 4:
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.direction < 4) {
                     this.frame = 12 + this.direction;
                  } else {
                     this.frame = 25 + this.direction;
                  }

                  this.sprite.play(this.frame, -1);
                  if(this.stunTimer > 0) {
                     --this.stunTimer;
                     if(this.kind < 4) {
                        this.step(true, 1);
                     }
                  } else if(this.health <= 0) {
                     this.setState(5);
                  } else {
                     this.setState(0);
                  }
                  break;
               // State 5 dies in two phases: the death pose holds while deathTimer counts down
               // from 12, then flashTimer runs 28 blink ticks (none for kind 5) before die removes
               // the monster.
               case 5:
                  if(this.kind == 6) {
                     this.frame = this.direction + 8;
                  } else {
                     this.frame = 16;
                  }

                  this.sprite.play(this.frame, -1);
                  if(this.deathStarted) {
                     if(this.flashTimer > 0) {
                        --this.flashTimer;
                     } else {
                        this.die();
                     }
                  } else if(this.deathTimer > 1) {
                     --this.deathTimer;
                  } else {
                     this.deathStarted = true;
                     if(this.kind == 5) {
                        this.flashTimer = 0;
                     } else {
                        this.flashTimer = 28;
                     }
                  }
                  break;
               // States 6 and 7 only hold the standing pose; state 6 still continues to
               // updateAggro, while state 7 returns before it.
               case 6:
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.direction < 4) {
                     this.frame = this.direction;
                  } else {
                     this.frame = this.direction + 13;
                  }

                  this.shape = this.sprite.getSequence(this.frame);
                  break;
               case 7:
                  if(this.kind == 6) {
                     this.frame = this.direction;
                  } else if(this.direction < 4) {
                     this.frame = this.direction;
                  } else {
                     this.frame = this.direction + 13;
                  }

                  this.shape = this.sprite.getSequence(this.frame);
                  return;
               }

               // Runs after most states, so a monster that has just fired or finished a stun can
               // start a new charge on the same tick.
               this.updateAggro();
            }
         }
      }
   }

   /**
    * Enters a state and primes its timers. State 0 discards any route, state 2 records start and
    * goal tiles for the path request, and state 3 sets the charge length per kind, for example 8
    * ticks for kind 1 and 40 for kind 3 on stage type 5. State 4 starts four stun ticks, and state
    * 5 starts twelve death-pose ticks, with kind 6 also spawning a type 14 bullet. updateShot
    * writes state directly for its own transitions and skips these side effects.
    */
   private final void setState(int newState) {
      switch(newState) {
      case 0:
         this.path = null;
         this.moveSteps = null;
         this.stepProgress = 0;
         break;
      case 2:
         this.alerted = true;
         this.goalX = MainCanvas.player.tileX();
         this.goalY = MainCanvas.player.tileY();
         this.startX = this.tileX();
         this.startY = this.tileY();
         break;
      case 3:
         switch(this.kind) {
         case 0:
            this.chargeTimer = 20;
            break;
         case 1:
            this.chargeTimer = 8;
            break;
         case 2:
            this.chargeTimer = 20;
            break;
         case 3:
            if(MainCanvas.instance.stageType == 5) {
               this.chargeTimer = 40;
            } else {
               this.chargeTimer = 20;
            }
            break;
         case 4:
            this.chargeTimer = 20;
            break;
         case 5:
            this.chargeTimer = 4;
            break;
         case 6:
            this.chargeTimer = 20;
            break;
         case 7:
            this.chargeTimer = 100;
         }
         break;
      case 4:
         this.stunTimer = 4;
         break;
      case 5:
         this.deathTimer = 12;
         if(this.kind == 6) {
            MainCanvas.instance.bullets.addElement(new Bullet(14, x, y, 0, this.direction, 0, 0));
         }
      }

      this.state = newState;
   }

   /**
    * Starts following a freshly computed path from waypoint index 1, calling advanceWaypoint
    * before switching to chase state 1.
    */
   public final void onPathReady() {
      this.pathIndex = 1;
      this.advanceWaypoint();
      this.setState(1);
   }

   /**
    * Linear, case-sensitive search that returns the first matching index or -1. It needs
    * loadMonsters to have filled monsterIds, and id must not be null because equals is called on
    * it.
    */
   public static final int findIndex(String id) {
      for(int i = 0; i < monsterIds.length; ++i) {
         if(id.equals(monsterIds[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Plans a new route only when randomInt(1, 'd') is below 30, where 'd' is the char value 100.
    * The route is 2 to 4 identical tile headings. Drift of 32 or more pixels from home picks the
    * heading, with x checked first: 3 when left of home, 2 when right, 1 when above, 0 when below;
    * at x 150 with homeX 110 it is 2. Otherwise the heading is random, and kind 5 always takes 1.
    */
   private final void pickRoute() {
      int roll = GameUtil.randomInt(1, 'd');
      if(roll < 30) {
         int offsetX = x - this.homeX;
         int offsetY = y - this.homeY;
         int length = GameUtil.randomInt(2, 4);
         int heading;
         if(offsetX <= -32) {
            heading = 3;
         } else if(offsetX >= 32) {
            heading = 2;
         } else if(offsetY <= -32) {
            heading = 1;
         } else if(offsetY >= 32) {
            heading = 0;
         } else {
            heading = GameUtil.randomInt(0, 3);
         }

         if(this.kind == 5) {
            heading = 1;
         }

         this.path = new int[length];

         for(int i = 0; i < length; ++i) {
            this.path[i] = heading;
         }

         this.buildPath();
      }
   }

   /**
    * Expands each tile heading into framesPerTile identical per-tick entries and restarts
    * stepProgress; path {1, 1} with framesPerTile 4 gives eight entries of 1.
    */
   private final void buildPath() {
      this.moveSteps = new int[this.path.length * this.framesPerTile];
      int index = 0;

      for(int i = 0; i < this.path.length; ++i) {
         for(int j = 0; j < this.framesPerTile; ++j) {
            this.moveSteps[index++] = this.path[i];
         }
      }

      this.stepProgress = 0;
   }

   /**
    * Sight check for chasing, never true on stage type 2; unlike isInRange the box is inclusive,
    * so a player exactly sightRange away on both axes still counts.
    */
   private final boolean canChase() {
      if(MainCanvas.instance.stageType == 2) {
         return false;
      } else {
         int absX = Math.abs(x - MainCanvas.player.x);
         int absY = Math.abs(y - MainCanvas.player.y);
         return absX <= monsterSightRanges[this.kind] && absY <= monsterSightRanges[this.kind];
      }
   }

   /**
    * Turns a randomInt(1, 10) roll into a pickup at the monster's position. Rolls 5 and 7 give
    * nothing, and some pickup types appear only on later stages. On stage 0, rolls above 5 drop
    * nothing and every other roll becomes 2, which gives type 1.
    */
   private void dropPickup() {
      int roll = GameUtil.randomInt(1, 10);
      if(MainCanvas.instance.stage == 0) {
         if(roll > 5) {
            return;
         }

         roll = 2;
      }

      switch(roll) {
      case 1:
         MainCanvas.actors.addElement(new ItemPickup(0, x, y));
         break;
      case 2:
         MainCanvas.actors.addElement(new ItemPickup(1, x, y));
         break;
      case 3:
         if(MainCanvas.instance.stage > 4) {
            MainCanvas.actors.addElement(new ItemPickup(4, x, y));
         }
         break;
      case 4:
         MainCanvas.actors.addElement(new ItemPickup(6, x, y));
         break;
      case 5:
      default:
         break;
      case 6:
         MainCanvas.actors.addElement(new ItemPickup(7, x, y));
         break;
      case 7:
         break;
      case 8:
         if(MainCanvas.instance.stage > 2) {
            MainCanvas.actors.addElement(new ItemPickup(8, x, y));
         }
         break;
      case 9:
         if(MainCanvas.instance.stage > 1) {
            MainCanvas.actors.addElement(new ItemPickup(5, x, y));
         }
         break;
      case 10:
         if(MainCanvas.instance.stage > 4) {
            MainCanvas.actors.addElement(new ItemPickup(9, x, y));
         }
      }

   }

   /**
    * Removes the monster from the actor list and decrements MainCanvas.actorIndex with it. Before
    * that, kinds 0 to 3 get a drop when randomInt(1, 10) returns 5 outside stage types 2, 4, 5 and
    * 6. Kind 5 leaves a type 7 Bomb, and kind 8 spawns a type 3 bullet 8 pixels above its
    * position.
    */
   private void die() {
      if(GameUtil.randomInt(1, 10) == 5 && this.kind < 4 && MainCanvas.instance.stageType != 6 && MainCanvas.instance.stageType != 5 && MainCanvas.instance.stageType != 4 && MainCanvas.instance.stageType != 2) {
         this.dropPickup();
      }

      if(this.kind == 5) {
         MainCanvas.actors.addElement(new Bomb(7, x, y));
      } else if(this.kind == 8) {
         MainCanvas.instance.bullets.addElement(new Bullet(3, x, y - 8, 10, 0, 0, 0));
      }

      MainCanvas.actors.removeElement(this);
      MainCanvas.actorIndex--;
   }

   /**
    * Same list removal and index decrement as die, but without drops, bombs or bullets.
    */
   protected final void removeFromWorld() {
      MainCanvas.actors.removeElement(this);
      --MainCanvas.actorIndex;
   }

   /**
    * Goes through die, so its drop and spawn side effects still apply, then evicts this type's
    * image from ActionResource.imageCache under "/monster/" plus the type id.
    */
   protected final void release() {
      this.die();
      ActionResource.imageCache.remove("/monster/" + monsterIds[this.kind]);
   }


   /**
    * Probes three points along the leading edge of the next-frame bounds (both corners and the
    * middle), pushed speed pixels ahead. Each point is divided by 4 to index
    * MainCanvas.mapView.collisionGrid as [row][column]. Any cell above 0, or an index outside the
    * grid caught as a RuntimeException, blocks the move. A null shape, or checkCollision false,
    * counts as free. Example for direction 0: y 100, offsetY -24, height 24 and speed 2 give row
    * (100 + 0 + 2) >> 2 = 25.
    */
   private boolean isPathFree(boolean checkCollision) {
      if(!checkCollision) {
         return true;
      } else {
         boolean isFree = true;
         if(this.shape != null) {
            // bounds packs x offset, y offset, width and height as four 16-bit fields
            long bounds = this.shape.getNextBounds();
            // Casting each 16-bit field through short keeps negative offsets negative.
            short offsetX = (short)((bounds & -281474976710656L) >> 48);
            short offsetY = (short)((bounds & 281470681743360L) >> 32);
            short shapeWidth = (short)((bounds & 4294901760L) >> 16);
            short shapeHeight = (short)((bounds & 65535L) >> 0);

            // Shifts bind more loosely than additions, so each coordinate is summed first and then
            // divided by 4.
            int[][] nextPositions = new int[3][2];

            switch(this.direction) {
            case 0:  // Moving down
               nextPositions[0][0] = this.x + offsetX >> 2;
               nextPositions[0][1] = this.y + (offsetY + shapeHeight) + speed >> 2;

               nextPositions[1][0] = this.x + (offsetX + (shapeWidth >> 1)) >> 2;
               nextPositions[1][1] = nextPositions[0][1];

               nextPositions[2][0] = this.x + (offsetX + shapeWidth) >> 2;
               nextPositions[2][1] = nextPositions[0][1];
               break;

            case 1:  // Moving up
               nextPositions[0][0] = this.x + offsetX >> 2;
               nextPositions[0][1] = this.y + offsetY - speed >> 2;

               nextPositions[1][0] = this.x + (offsetX + (shapeWidth >> 1)) >> 2;
               nextPositions[1][1] = nextPositions[0][1];

               nextPositions[2][0] = this.x + (offsetX + shapeWidth) >> 2;
               nextPositions[2][1] = nextPositions[0][1];
               break;

            case 2:  // Moving right
               nextPositions[0][0] = this.x + (offsetX + shapeWidth) + speed >> 2;
               nextPositions[0][1] = this.y + offsetY >> 2;

               nextPositions[1][0] = nextPositions[0][0];
               nextPositions[1][1] = this.y + (offsetY + (shapeHeight >> 1)) >> 2;

               nextPositions[2][0] = nextPositions[0][0];
               nextPositions[2][1] = this.y + (offsetY + shapeHeight) >> 2;
               break;

            case 3:  // Moving left
               nextPositions[0][0] = this.x + offsetX - speed >> 2;
               nextPositions[0][1] = this.y + offsetY >> 2;

               nextPositions[1][0] = nextPositions[0][0];
               nextPositions[1][1] = this.y + (offsetY + (shapeHeight >> 1)) >> 2;

               nextPositions[2][0] = nextPositions[0][0];
               nextPositions[2][1] = this.y + (offsetY + shapeHeight) >> 2;
               break;
            }

            for(int i = 0; i < 3; ++i) {
               byte tileType;
               try {
                  tileType = MainCanvas.mapView.collisionGrid[nextPositions[i][1]][nextPositions[i][0]];
               } catch (RuntimeException e) {
                  tileType = 1;
               }

               if(tileType > 0) {
                  isFree = false;
                  break;
               }
            }
         }

         return isFree;
      }
   }


   /**
    * Moves distance pixels when the collision probe passes and reports whether it did; diagonal
    * directions leave the position unchanged. Its signs run opposite to the facing used by
    * chooseFacing and hasClearShot: direction 0 adds to y, while those checks treat 0 as facing
    * smaller y. As a result the stun push in update moves the monster backward.
    */
   private boolean step(boolean checkCollision, int distance) {
      if(this.isPathFree(checkCollision)) {
         switch(this.direction) {
         case 0:
            this.y += distance;
            break;
         case 1:
            this.y -= distance;
            break;
         case 2:
            this.x += distance;
            break;
         case 3:
            this.x -= distance;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Contact test against the player, skipped off screen or while dying. Sharing a tile counts at
    * once; otherwise the monster's next-frame box, inset 8 pixels on every side, is intersected
    * with the player's box. Example: offsets (-16, -32) and size 32 by 32 at (100, 100) give a 16
    * by 16 box at (92, 76). On stage type 6, kinds 0 to 5 that touch take damage equal to their
    * full table health and report no contact.
    */
   protected final boolean touchesPlayer() {
      if(this.onScreen && this.state != 5) {
         if(this.tileX() == MainCanvas.player.tileX() && this.tileY() == MainCanvas.player.tileY()) {
            return true;
         } else {
            boolean hit = false;
            if(this.shape != null) {
               long bounds = this.shape.getNextBounds();
               // The arithmetic shift of the sign-bit mask sign-extends the x offset, so it
               // survives the int cast; the y offset goes through short to the same end.
               int monsterX = (int)((bounds & -281474976710656L) >> 48) + this.x + 8;
               int monsterY = (short)((bounds & 281470681743360L) >> 32) + this.y + 8;
               int monsterWidth = (int)((bounds & 4294901760L) >> 16) - 16;
               int monsterHeight = (int)((bounds & 65535L) >> 0) - 16;

               if(MainCanvas.player.shape != null) {
                  long heroBounds = MainCanvas.player.shape.getNextBounds();
                  int heroX = (int)((heroBounds & -281474976710656L) >> 48) + MainCanvas.player.x;
                  int heroY = (short)((heroBounds & 281470681743360L) >> 32) + MainCanvas.player.y;
                  int heroWidth = (int)((heroBounds & 4294901760L) >> 16);
                  int heroHeight = (int)((heroBounds & 65535L) >> 0);

                  hit = GameUtil.intersects(monsterX, monsterY, monsterWidth, monsterHeight,
                           heroX, heroY, heroWidth, heroHeight);
               }
            }

            if(hit) {
               if(MainCanvas.instance.stageType == 6 && this.kind < 6) {
                  this.takeDamage(monsterHealths[this.kind]);
                  return false;
               } else {
                  return true;
               }
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }
}
