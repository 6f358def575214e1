/*
 * A per-frame controller for one non-player unit, built on Actor. Each frame, update refills the
 * unit's meter, looks for a target, and then either steps the unit's own TrackPlayer script or
 * dispatches on state: patrol or chase (0), return after an interruption (1), firing (2), walking
 * a path (3), an alerted hold while the meter is empty (4), reload cooldown (5), waiting (6) and
 * aimed fire (7). setUnitState records previousState so that state 1 can return to it, and
 * playAnimation records previousAnim for the same purpose. render draws the tile map, the unit and
 * its meter bar into an offscreen image, then draws that image sliding down into place. The static
 * scriptRunning flag and frameSprite are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field selects which branch of update runs. Helpers change it only through
 * setUnitState, so previousState stays meaningful.
 */
final class UnitController extends Actor implements GameConstants, AngleUnits {
   /**
    * The waypoint or scripted node the unit walks toward. When the node's script starts,
    * currentTile moves along the node's nextId chain.
    */
   MapTile currentTile = null;
   /**
    * Stays -1 until state 4 or approachTarget measures the distance to the player.
    */
   int playerDistance = -1;
   boolean playerVisible = false;
   /**
    * The target chosen by findEnemy. findEnemy keeps a previous target unless it was seen shared
    * or there was none.
    */
   Actor focusUnit;
   boolean idle = false;
   /**
    * In state 0, moving together with a visible player makes the unit fire at focusUnit.
    */
   boolean moving = false;
   /**
    * In state 0, when stuck and triggerScene are both set and there is no path, the unit walks to
    * the nearest kind-2 pool node.
    */
   boolean stuck = false;
   boolean triggerScene = false;
   public static boolean scriptRunning = false;
   /**
    * Counts down in state 4. It is set to the difficulty's alert time multiplied by 5.
    */
   int holdTimer = 0;
   /**
    * Frames left before the next meter point is restored. Each refill sets it to 10.
    */
   int regenTimer = 0;
   boolean dirty = false;

   /**
    * Offscreen image that render creates on first use at screenW by screenH. Setting those sizes
    * later does not resize it.
    */
   public Image buf;
   /**
    * Camera offset in pixels. It picks the first tile drawn and shifts the unit's screen position.
    */
   public int cx;
   public int cy;
   public int screenW;
   public int screenH;
   public int bufX;
   public int bufY;
   /**
    * One sprite shared by all instances, created lazily in render and drawn over the buffer's
    * position.
    */
   public static Sprite frameSprite;
   /**
    * Decremented by each render call. Values from 8 down to 0 slide the buffer in, and negative
    * values draw it at rest.
    */
   public int slideTimer;
   /**
    * findEnemy resets this to 0. A value of 2 selects effect 3 and animation 267 in state 7.
    * Freezing sets 3. A value of 1 leaves behavior unchanged in findEnemy.
    */
   public int aggroMode;
   public int behavior;
   public Sprite overlaySprite;
   /**
    * Facing index from getFrameAngle's counterpart getFacingIndex. pickDirection combines it with
    * a base animation id.
    */
   public int aimDirection = 0;
   int sightMask;
   int tetherPhase;
   int tetherTick;
   // Aim angle per attack frame: {facing left, facing right}
   public static final int[][] AIM_ANGLES = new int[][]{
      {AngleUnits.ANGLE_LEFT, AngleUnits.ANGLE_RIGHT}, {AngleUnits.ANGLE_LEFT, AngleUnits.ANGLE_RIGHT},
      {AngleUnits.ANGLE_DIAGONAL_HIGH_LEFT, AngleUnits.ANGLE_DIAGONAL_HIGH_RIGHT}, {AngleUnits.ANGLE_DIAGONAL_HIGH_LEFT, AngleUnits.ANGLE_DIAGONAL_HIGH_RIGHT},
      {AngleUnits.ANGLE_LEFT_HIGH, AngleUnits.ANGLE_RIGHT_HIGH}, {AngleUnits.ANGLE_LEFT_HIGH, AngleUnits.ANGLE_RIGHT_HIGH},
      {AngleUnits.ANGLE_LEFT, AngleUnits.ANGLE_RIGHT}, {AngleUnits.ANGLE_LEFT, AngleUnits.ANGLE_RIGHT},
      {AngleUnits.ANGLE_LEFT_LOW, AngleUnits.ANGLE_RIGHT_LOW}, {AngleUnits.ANGLE_LEFT_LOW, AngleUnits.ANGLE_RIGHT_LOW}
   };

   /**
    * Per-frame step. stats[8] is the meter, stats[17] its maximum, stats[11] a cooldown counter
    * and stats[2] the unit type used to index GameData.unitStats.
    */
   final void update() {
      // A non-positive maximum is reloaded from the unit type's first table column, because the
      // regen check and the meter bar in render divide or compare against it.
      if (this.stats[17] <= 0) {
         this.stats[17] = GameData.unitStats[this.stats[2]][0];
      }

      if (this.regenTimer > 0) {
         this.regenTimer--;
      }

      // Slowly refill the meter up to its maximum
      if (this.regenTimer <= 0 && isScriptIdle() && this.stats[8] > 0 && this.stats[8] < this.stats[17]) {
         // Example: a meter at 3 of 10 gains one point every 10 frames and reaches 10 after 70
         // frames.
         this.regenTimer = 10;
         this.stats[8]++;
      }

      // While a global track plays, the unit only fires on attack frames. The state switch and the
      // speed updates are skipped for that frame.
      if (Game.activeTrack != null) {
         if (this.isAttackFrame()) {
            this.shoot(false);
         }
         return;
      }

      // Freezing clears the tint switch read by render and marks aggroMode 3.
      if (Actor.isFrozen()) {
         this.stats[13] = 0;
         this.aggroMode = 3;
      }

      // The target is re-searched every frame, except in aimed-fire state 7 with aggroMode 2,
      // where the current target is kept.
      if (this.state != 7 || this.aggroMode != 2) {
         this.findEnemy();
      }

      // A unit with its own track runs that track instead of the state switch. A paused track is
      // still processed while the cooldown counter is above 0.
      if (this.trackPlayer != null && (!this.trackPlayer.paused || this.stats[11] > 0) && (!isScriptIdle() || this.state != 4)) {
         this.trackPlayer.update(Game.frameDelta);
         // refreshState(false) clears path and motion and puts the unit back to state 0 on every
         // scripted frame.
         this.refreshState(false);
         if (this.isAttackFrame()) {
            this.findEnemy();
            this.shoot(false);
         }

         // When no cooldown is left, a paused track resumes and the animation from before the
         // pause comes back.
         if (!this.updateUnitCooldown() && this.trackPlayer.paused) {
            this.sprite.setAnimation(this.previousAnim, 1);
            this.trackPlayer.unpause();
         }

         if (this.sprite.isFinished()) {
            this.sprite.setAnimation(this.sprite.animationIndex, 1);
         }

         if (this.trackPlayer.isFinished()) {
            this.trackPlayer = null;
         }
      } else if (this.attached == null) {
         switch (this.state) {
            case 0:
               if (isScriptIdle() && !this.updateUnitCooldown()) {
                  // A stuck unit flagged with triggerScene heads to the nearest kind-2 node,
                  // ignoring the view filter. Within distance 20 the node counts as already
                  // reached.
                  if (this.stuck) {
                     if (this.triggerScene && this.pathNode == null) {
                        this.stuck = false;
                        this.currentTile = this.findNearestEntry(2, true);
                        if (this.currentTile != null) {
                           if (Game.distance(this.posX, this.posY, this.currentTile.positionX, this.currentTile.positionY) < 20) {
                              this.onWaypointReached();
                              break;
                           }

                           this.computePath(this.posX, this.posY, this.currentTile.positionX, this.currentTile.positionY);
                           this.faceTarget(this.currentTile.positionX, this.currentTile.positionY);
                           this.setUnitState(3);
                        }
                     }
                  } else {
                     this.idle = false;
                  }

                  // With no path, a detectable player and a nonzero stats[16] make the unit chase.
                  // Otherwise it patrols and reacts to the tile under it.
                  if (this.pathNode == null) {
                     if (!Game.player.isUndetectable() && this.stats[16] != 0) {
                        this.approachTarget();
                        this.recoverPosition();
                     } else {
                        this.playerVisible = Game.canSee(this.sightMask, Game.sightFlags);
                        if (this.stats[16] == 0 && !this.moving) {
                           this.pickNextWaypoint();
                        }

                        if (!isScriptIdle()) {
                           this.probeTerrain();
                        }

                        // nearbyTiles[8] is the tile kind that probeTerrain fills in. Kind 1 turns
                        // attack animation 3 back into 157, and the listed terrain kinds start
                        // animation 3.
                        if (this.nearbyTiles[8] == 1) {
                           if (isAttacking(this.sprite.animationIndex)) {
                              this.playAnimation(157);
                           }
                        } else if ((Actor.isSoftTerrain(this.nearbyTiles[8]) || Actor.isTileKindFour(this.nearbyTiles[8]) || Actor.isTileKindFive(this.nearbyTiles[8]) || Actor.isTileKindSix(this.nearbyTiles[8]) || Actor.isTileKindSeven(this.nearbyTiles[8])) && !isAttacking(this.sprite.animationIndex)) {
                           this.playAnimation(3);
                        }
                     }

                     // A path started this frame switched the unit to state 3, so the rest of the
                     // chase logic waits for the next frame.
                     if (this.state == 3) {
                        break;
                     }

                     // A blocked target is dropped and replaced. If no replacement is found, the
                     // unit stops moving.
                     if (this.moving && this.focusUnit != null && Actor.isBlocked(this.focusUnit)) {
                        this.focusUnit = null;
                        this.findEnemy();
                        if (this.focusUnit == null) {
                           this.moving = false;
                        }
                     }

                     if (this.moving && this.playerVisible) {
                        if (this.focusUnit == null) {
                           this.findEnemy();
                        }

                        if (this.focusUnit != null) {
                           this.shoot(true);
                           break;
                        }

                        this.moving = false;
                     }
                     break;
                  }

                  // Animation 182 is the walk used while following a path.
                  if (this.sprite.animationIndex != 182) {
                     this.playAnimation(182);
                  }

                  // advancePath(2048) uses the same tolerance as the walk in state 3.
                  if (this.advancePath(2048)) {
                     this.onWaypointReached();
                  }
               }
               break;
            // Return-from-interruption state. After the current animation finishes, the animation
            // saved in previousAnim is restored and the unit goes back to previousState.
            case 1:
               if (this.previousState == 1) {
                  break;
               }

               this.stats[15] = 3;
               if (this.sprite.isFinished()) {
                  if (this.previousAnim >= 0) {
                     // Saved animation 307 is replaced by 157 on restore, and 3 is replayed as-is.
                     if (this.previousAnim == 307) {
                        this.playAnimation(157);
                     } else if (this.previousAnim == 3) {
                        this.playAnimation(3);
                     } else {
                        this.playAnimation(this.previousAnim);
                     }
                  }

                  if (!isScriptIdle()) {
                     this.setUnitState(0);
                     break;
                  }

                  // An empty meter moves the unit into hold state 4. Example: an alert time of 6
                  // gives a 30-frame hold.
                  if (this.isMeterEmpty()) {
                     this.setUnitState(4);
                     if (Game.player.isUndetectable()) {
                        this.playAnimation(312);
                     } else {
                        this.playAnimation(3);
                     }

                     this.holdTimer = GameData.alertTimes[Game.difficulty] * 5;
                     break;
                  }

                  // A paused track resumes. Otherwise a unit that came from patrol with no path
                  // and not idle picks its next waypoint.
                  if (this.trackPlayer != null) {
                     if (this.trackPlayer.paused) {
                        this.trackPlayer.unpause();
                     }
                  } else if (this.pathNode == null && this.previousState == 0 && !this.idle) {
                     this.pickNextWaypoint();
                  }

                  // A previousState of -1 means there is nothing to return to, so the unit stays in
                  // state 1.
                  if (this.previousState != -1) {
                     this.setUnitState(this.previousState);
                  }
               }
               break;
            // Firing state: fires each frame while no cooldown runs and returns to state 0 once
            // the animation finishes.
            case 2:
               if (isScriptIdle() && !this.updateUnitCooldown()) {
                  this.shoot(false);
                  if (this.sprite.isFinished()) {
                     this.setUnitState(0);
                  }
               }
               break;
            // Path-walk state. On arrival, refreshState(true) stops any running track before the
            // tile's own script may start a new one.
            case 3:
               if (!isScriptIdle()) {
                  this.setUnitState(0);
                  break;
               }

               // The walk animation is restarted when it finishes, so the loop continues for as
               // long as the path lasts.
               if (this.sprite.animationIndex != 182 || this.sprite.isFinished()) {
                  this.playAnimation(182);
               }

               if (this.advancePath(2048)) {
                  this.refreshState(true);
                  if (this.currentTile != null && this.currentTile.speed > 0) {
                     if (isScriptIdle()) {
                        scriptRunning = false;
                     }

                     // Reaching a tile that carries a script replaces any running track and then
                     // moves on to the tile's successor. A negative nextId ends the chain.
                     this.trackPlayer = new TrackPlayer();
                     int scriptIndex = TrackPlayer.findIndex(this.currentTile.speed);
                     this.trackPlayer.load(scriptIndex);
                     this.trackPlayer.reset();
                     if (this.currentTile.nextId < 0) {
                        this.currentTile = null;
                     } else {
                        this.currentTile = Actor.findNode(this.currentTile.nextId);
                     }
                  }

                  this.setUnitState(0);
               }
               break;
            // Hold state while the meter is empty. While holdTimer is non-negative and the player
            // is detectable, a child is attached: id 15 within distance 80, id 35 otherwise.
            case 4: {
               if (!isScriptIdle()) {
                  break;
               }

               this.holdTimer--;
               int anim = this.getSpriteIndex();
               if (this.holdTimer >= 0 && !Game.player.isUndetectable()) {
                  if (this.sprite.isFinished()) {
                     this.playAnimation(3);
                  }

                  this.playerDistance = Game.distance(Game.player, this);
                  if (this.playerDistance < 80) {
                     this.attachAt(15, this.posX, this.posY);
                     this.activateChild();
                     // Pressing the key while close refills the meter to its maximum and returns
                     // the unit to patrol.
                     if (Game.isKeyPressed(16416)) {
                        this.removeChild();
                        this.currentTile = null;
                        this.refreshState(false);
                        this.playAnimation(157);
                        this.holdTimer = 0;
                        this.stats[8] = this.stats[17];
                        this.setUnitState(0);
                     }
                     break;
                  }

                  this.attachAt(35, this.posX, this.posY);
                  this.activateChild();
                  break;
               }

               if (anim == 3) {
                  this.playAnimation(3);
               }

               // Once the hold ends, a unit that sees the player raises the alarm, unless it is
               // the unit currently talking. Otherwise it shows message 30.
               if (Game.canSee(this.sightMask, Game.sightFlags) && (Game.talkingUnit == null || Game.talkingUnit.id != this.id)) {
                  Game.alarmLevel = 1;
                  Game.raiseAlarm();
                  break;
               }

               if (Game.talkingUnit != null && Game.talkingUnit.id == this.id) {
                  break;
               }

               Game.showMessage(this, 30);
               break;
            }
            // Reload countdown. countShot sets stats[11] to 32, so the unit enters state 7 after
            // 32 frames.
            case 5:
               if (--this.stats[11] <= 0) {
                  this.setUnitState(7);
               }
               break;
            case 6:
               if (Actor.isFrozen()) {
                  this.setUnitState(7);
                  this.aggroMode = 3;
               }
               break;
            // Aimed fire. A projectile is spawned only when the muzzle box is clear, and the
            // spawned shot stores the target id in stats[19].
            case 7:
               if (this.focusUnit != null && !Actor.isFinished(this.focusUnit)) {
                  this.aimDirection = this.getFacingIndex(this.angleTo(this.focusUnit, 0, 0));
                  this.chooseAnimation(this.focusUnit);
                  this.updateBox(2);
                  if (!Game.isObstructed(this.muzzleBox)) {
                     int effectType = 11;
                     if (this.aggroMode == 2) {
                        effectType = 3;
                     }

                     Actor shot = Game.spawnProjectile(effectType, this.angleTo(this.focusUnit, 0, 0), this.muzzleBox[0], this.muzzleBox[1], this.action, this.posX, this.posY, true, 0, this.flags | 0x200);
                     shot.stats[19] = this.focusUnit.id;
                  }

                  // countShot runs even when the shot was obstructed, so a blocked shot still uses
                  // up the burst.
                  this.countShot();
                  break;
               }

               // With the target gone or finished, the unit shows directional idle frame 157 and
               // keeps its aim direction.
               this.focusUnit = null;
               this.setFrame(pickDirection(157, this.aimDirection), -1);
               break;
            default:
               break;
         }
      }

      // Idle and speed bookkeeping run after the switch in every state except the hold state 4.
      if (this.state != 4) {
         if (this.trackPlayer == null && Game.activeTrack == null && isScriptIdle()) {
            this.updateIdleTimer();
         }

         if (isScriptIdle() || this.trackPlayer != null) {
            this.updateMoveSpeed();
         }
      }
   }

   /**
    * Marks the unit idle and clears its path. A tile with a positive speed value uses that value
    * as the key for TrackPlayer.findIndex, starts the script, and advances currentTile along
    * nextId, where a negative nextId ends the chain. Otherwise the unit starts moving and drops
    * its target, so the next state-0 frame searches again.
    */
   private void onWaypointReached() {
      this.idle = true;
      this.triggerScene = false;
      if (isScriptIdle()) {
         scriptRunning = false;
      }

      this.pathNode = null;
      if (this.currentTile != null && this.currentTile.speed > 0) {
         if (isScriptIdle()) {
            scriptRunning = false;
         }

         this.trackPlayer = new TrackPlayer();
         int scriptIndex = TrackPlayer.findIndex(this.currentTile.speed);
         this.trackPlayer.load(scriptIndex);
         this.trackPlayer.reset();
         if (this.currentTile.nextId >= 0) {
            this.currentTile = Actor.findNode(this.currentTile.nextId);
            return;
         }

         this.currentTile = null;
      } else {
         this.moving = true;
         this.focusUnit = null;
      }
   }

   /**
    * Takes the nearest kind-3 entry that passes the view and distance filter. The entry is kept
    * only if it is more than 4 away and not within 1024 according to isNear. Otherwise the unit
    * clears its path and switches to moving.
    */
   private void pickNextWaypoint() {
      this.currentTile = this.findNearestEntry(3, false);
      if (this.currentTile != null && Game.distance(this.posX, this.posY, this.currentTile.positionX, this.currentTile.positionY) > 4 && !this.isNear(this.currentTile.positionX, this.currentTile.positionY, 1024)) {
         this.faceTarget(this.currentTile.positionX, this.currentTile.positionY);
         return;
      }

      this.currentTile = null;
      this.clearPath();
      this.moving = true;
      this.focusUnit = null;
   }

   private static boolean isScriptIdle() {
      return true;
   }

   /**
    * Treats a missing stats array like a meter at or below 0.
    */
   private boolean isMeterEmpty() {
      return this.stats != null && this.stats[8] > 0 ? false : true;
   }

   /**
    * Clears path flags, the idle counter and velocity. With stopScript it ends the unit's track
    * and leaves state unchanged. Without it, it reloads the burst count stats[10] from the unit
    * type's second column, clears the cooldown and returns the unit to state 0.
    */
   private void refreshState(boolean stopScript) {
      this.pathNode = null;
      this.idle = false;
      this.stuck = false;
      this.triggerScene = false;
      this.stats[12] = 0;
      this.deltaX = 0;
      this.velocityY = 0;
      if (stopScript && this.trackPlayer != null) {
         this.trackPlayer.stop();
         this.trackPlayer = null;
         if (isScriptIdle()) {
            scriptRunning = false;
         }
      } else if (!stopScript) {
         this.stats[10] = GameData.unitStats[this.stats[2]][1];
         this.stats[11] = 0;
         if (isScriptIdle() && scriptRunning) {
            this.moving = true;
         } else {
            this.focusUnit = null;
            this.moving = false;
         }

         this.setUnitState(0);
      }
   }

   /**
    * Scans Actor.pool up to its first null slot for nodes of targetKind whose index is -1, keeping
    * the smallest pathDistance. Ties keep the earliest slot, so distances 50, 30, 30 return slot
    * 1. With the filter on, nodes outside view range are skipped and a best distance over 102400
    * returns null.
    */
   private MapTile findNearestEntry(int targetKind, boolean ignoreFilter) {
      int closestIdx = -1;
      int closestDist = -1;
      MapTile origin = new MapTile(this.posX, this.posY);

      for (int i = 0; i < Actor.pool.length && Actor.pool[i] != null; i++) {
         if (Actor.pool[i].kind == targetKind && Actor.pool[i].index == -1) {
            if (ignoreFilter || this.isInViewRange(Actor.pool[i].positionX, Actor.pool[i].positionY)) {
               int dist = Actor.pathDistance(Actor.pool[i], origin);
               if (closestDist == -1) {
                  closestDist = dist;
                  closestIdx = i;
               }

               if (closestDist > dist) {
                  closestDist = dist;
                  closestIdx = i;
               }
            }
         }
      }

      return closestIdx != -1 && (ignoreFilter || closestDist <= 102400) ? Actor.pool[closestIdx] : null;
   }

   /**
    * With parityOffset 0, the unit's position must lie inside a box that reaches 30720 (120
    * pixels) to the left of the point and 30720 above and below it. With offset 4 the box lies to
    * the point's right. Any other offset sees nothing.
    */
   private boolean isInViewRange(int x, int y) {
      if (Actor.parityOffset(this.flags) == 0) {
         return Game.isInRect(this.posX, this.posY, x - 30720, y - 30720, x, y + 30720);
      } else if (Actor.parityOffset(this.flags) == 4) {
         return Game.isInRect(this.posX, this.posY, x, y - 30720, x + 30720, y + 30720);
      } else {
         return false;
      }
   }

   /**
    * stats[12] counts frames spent in animation 157. At 150 the animation restarts and the count
    * resets. Any other animation resets the count at once.
    */
   private void updateIdleTimer() {
      if (this.sprite.animationIndex == 157) {
         this.stats[12]++;
         if (this.stats[12] < 150) {
            return;
         }

         this.playAnimation(157);
      }

      this.stats[12] = 0;
   }

   /**
    * Trial step: saves position and motion, probes the terrain at the moved box, then restores
    * everything so the probe leaves no displacement. Off walkable terrain the horizontal motion is
    * dropped, and with no vertical motion either, the unit plans a path to the player and enters
    * state 3.
    */
   private void recoverPosition() {
      if (this.deltaX != 0 || this.velocityY != 0 || this.accelX != 0 || this.accelY != 0) {
         int posX = this.posX;
         int posY = this.posY;
         int moveX = this.deltaX;
         int moveY = this.velocityY;
         int moveAccel = this.accelX;
         int moveTimer = this.accelY;
         this.updateBox(3);
         this.probeTerrain();
         if (this.nearbyTiles[8] == 1) {
            if (isAttacking(this.sprite.animationIndex)) {
               this.playAnimation(157);
            }
         } else if ((Actor.isSoftTerrain(this.nearbyTiles[8]) || Actor.isTileKindFour(this.nearbyTiles[8]) || Actor.isTileKindFive(this.nearbyTiles[8]) || Actor.isTileKindSix(this.nearbyTiles[8]) || Actor.isTileKindSeven(this.nearbyTiles[8])) && !isAttacking(this.sprite.animationIndex)) {
            this.playAnimation(187);
         }

         if (!this.isWalking()) {
            moveX = 0;
            moveAccel = 0;
            if (moveY == 0) {
               this.computePath(posX, posY, Game.player.posX, Game.player.posY);
               this.faceTarget(Game.player.posX, Game.player.posY);
               this.setUnitState(3);
            }
         }

         this.posX = posX;
         this.posY = posY;
         this.deltaX = moveX;
         this.velocityY = moveY;
         this.accelX = moveAccel;
         this.accelY = moveTimer;
         this.updateBox(3);
      }
   }

   /**
    * Walkable means a soft terrain kind other than 0 and 2.
    */
   private boolean isWalking() {
      if (this.nearbyTiles[8] != 0 && this.nearbyTiles[8] != 2 && Actor.isSoftTerrain(this.nearbyTiles[8])) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isAttacking(int animId) {
      switch (animId) {
         case 3:
            return true;
         default:
            return false;
      }
   }

   /**
    * A unit keeps its speed in altitude: 5120 marks the slow attacking speed and 12800 the normal
    * speed. Other methods test altitude == 5120 to pick attack-style animations.
    */
   private void updateMoveSpeed() {
      if (isAttacking(this.sprite.animationIndex)) {
         this.altitude = 5120;
      } else {
         this.altitude = 12800;
      }
   }

   /**
    * Overwrites previousState with the current state. Two calls in one frame therefore leave the
    * intermediate state as the one that state 1 returns to.
    */
   private void setUnitState(int state) {
      this.previousState = this.state;
      this.state = state;
   }

   /**
    * While stats[11] is positive, it counts down and shows 134 at attack speed or 317 otherwise.
    * It returns true so callers skip their work that frame. Example: a value of 2 gives true, then
    * true with a switch to state 0, then false.
    */
   private boolean updateUnitCooldown() {
      if (this.stats[11] > 0) {
         this.stats[11]--;
         if (this.getSpriteIndex() != 317 && this.getSpriteIndex() != 134) {
            if (this.altitude == 5120) {
               this.playAnimation(134);
            } else {
               this.playAnimation(317);
            }
         }

         if (this.stats[11] == 0) {
            this.setUnitState(0);
         } else if (this.sprite.isFinished()) {
            this.sprite.setAnimation(this.getSpriteIndex(), 1);
         }

         return true;
      } else {
         return false;
      }
   }

   // After a burst of shots, pause to reload
   private void countShot() {
      // stats[10] holds the shots left in the burst. Example: with 3 left, the third call refills
      // it to 24, starts a 32-frame cooldown and enters state 5.
      if (--this.stats[10] <= 0) {
         this.stats[10] = 24;
         this.stats[11] = 32;
         this.setUnitState(5);
         this.setFrame(pickDirection(317, this.aimDirection), -1);
      }
   }

   /**
    * differInactive rejects first. An awake, visible, unfinished type 27 or an unfinished type 12
    * is accepted. Anything else is accepted only if the player is hostile to it.
    */
   private boolean isValidTarget(Actor candidate) {
      if (Actor.differInactive(candidate, this)) {
         return false;
      } else {
         if (candidate.type != 27 || !candidate.isAwake() || Actor.isFinished(candidate) || candidate.isHidden()) {
            if (candidate.type != 12 || Actor.isFinished(candidate)) {
               if (!Game.player.isHostileTo(candidate)) {
                  return false;
               }

               return true;
            }

            return true;
         } else {
            return true;
         }
      }
   }

   /**
    * Looks for the nearest valid unit closer than 640 and always reconsiders the previous target
    * at any distance. In state 6, units targeted by the player or by another enemy are skipped,
    * and sharedTarget records that the previous target was among them.
    */
   private void findEnemy() {
      boolean sharedTarget = false;
      Actor previous = null;
      if (this.focusUnit != null) {
         previous = this.focusUnit;
      } else {
         this.aggroMode = 0;
      }

      this.focusUnit = null;
      int bestDist = 640;

      for (int i = 0; i < Game.unitCount; i++) {
         if (Game.units[i] != null && this.isValidTarget(Game.units[i])) {
            int dist = Game.distance(this, Game.units[i]);
            // When the previous target passes this test, bestDist takes its distance even if that
            // is over 640.
            if (dist < bestDist || Game.units[i] == previous) {
               boolean available = true;
               if (this.state == 6) {
                  if (Game.units[i] == Game.player.target) {
                     if (Game.player.target == previous) {
                        sharedTarget = true;
                     }
                     continue;
                  }

                  // Skip targets already taken by another unit
                  for (int k = 0; k < Game.enemyCount; k++) {
                     if (Game.enemies[k] != this && Game.enemies[k].focusUnit == Game.units[i]) {
                        available = false;
                        if (Game.enemies[k].focusUnit == previous) {
                           sharedTarget = true;
                        }
                        break;
                     }
                  }
               }

               if (available) {
                  this.focusUnit = Game.units[i];
                  bestDist = dist;
               }
            }
         }
      }

      // A different new target replaces the previous one only if the previous was seen shared or
      // there was none. Otherwise the previous target is restored.
      if (this.focusUnit != previous && this.focusUnit != null) {
         if (sharedTarget || previous == null) {
            this.aggroMode = 0;
         } else {
            this.focusUnit = previous;
         }
      }

      // Example: bestDist 200 gives (10 - 3) * 3 = 21. No target leaves bestDist at 640, which
      // gives (10 - 11) * 3 = -3.
      if (this.aggroMode != 1) {
         if (bestDist < 80) {
            this.behavior = 33;
         } else {
            this.behavior = (10 - bestDist / 58) * 3;
         }
      }

      if (this.focusUnit != null) {
         this.updateFacing(this.focusUnit.posX, this.focusUnit.posY);
      }
   }

   /**
    * Stores the direction towards the point in stats[21].
    */
   private void updateFacing(int x, int y) {
      int angle = Actor.directionFromDelta(x - this.posX, y - this.posY);
      if (this.stats[21] != angle) {
         this.stats[21] = angle;
      }
   }

   /**
    * An all-zero muzzle box means the current frame has no muzzle point, so shoot spawns nothing.
    */
   private boolean hasAimBox() {
      return this.muzzleBox[0] != 0 || this.muzzleBox[1] != 0 || this.muzzleBox[2] != 0 || this.muzzleBox[3] != 0;
   }

   private boolean isAttackFrame() {
      switch (this.sprite.animationIndex) {
         case 3:
            return true;
         default:
            return false;
      }
   }

   /**
    * Column 0 is used when facing left and column 1 when facing right.
    */
   private static int getFrameAngle(int frame, boolean facingLeft) {
      if (frame < 0 || frame >= AIM_ANGLES.length) {
         frame = 0;
      }

      return facingLeft ? AIM_ANGLES[frame][0] : AIM_ANGLES[frame][1];
   }

   /**
    * Base ids 277, 287 and 297 are the level, up and down shots, and aggroMode 2 uses 267 for all
    * three. Up or down is chosen only when exactly one of the unit and the target is airborne.
    */
   private void chooseAnimation(Actor target) {
      int levelAnim = 277;
      int upAnim = 287;
      int downAnim = 297;
      if (this.aggroMode == 2) {
         levelAnim = 267;
         upAnim = 267;
         downAnim = 267;
      }

      if (this.isAirborne2()) {
         if (!target.isAirborne2()) {
            this.setFrame(pickDirection(downAnim, this.aimDirection), -1);
            return;
         }
      } else if (target.isAirborne2()) {
         this.setFrame(pickDirection(upAnim, this.aimDirection), -1);
         return;
      }

      this.setFrame(pickDirection(levelAnim, this.aimDirection), -1);
   }

   /**
    * Without a target, the angle comes from the attack frame or from the facing. With a target,
    * the unit turns to it and aims at it. Effect 11 is spawned only from a nonzero muzzle box, and
    * each spawn counts towards the burst.
    */
   private void shoot(boolean updateAnim) {
      this.updateBox(2);
      int angle;
      if (this.focusUnit == null) {
         switch (this.sprite.animationIndex) {
            case 3:
               angle = getFrameAngle(this.sprite.frameIndex, Actor.parityOffset(this.flags) == 0);
               break;
            default:
               if (Actor.parityOffset(this.flags) == 0) {
                  angle = AngleUnits.ANGLE_LEFT;
                  break;
               }

               angle = AngleUnits.ANGLE_RIGHT;
               break;
         }
      } else {
         this.faceTarget(this.focusUnit.posX, this.focusUnit.posY);
         angle = Game.angleOf(this.focusUnit.posX - this.posX, this.focusUnit.posY - this.posY);
      }

      if (this.hasAimBox()) {
         // Scale the aim rectangle around the unit
         if (this.stats[1] > 0) {
            int offsetX1 = (this.muzzleBox[0] - this.posX) * this.stats[1] / 100;
            int offsetX2 = (this.muzzleBox[2] - this.posX) * this.stats[1] / 100;
            int offsetY1 = (this.muzzleBox[1] - this.posY) * this.stats[1] / 100;
            int offsetY2 = (this.muzzleBox[3] - this.posY) * this.stats[1] / 100;
            this.muzzleBox[0] = this.posX + offsetX1;
            this.muzzleBox[2] = this.posX + offsetX2;
            this.muzzleBox[1] = this.posY + offsetY1;
            this.muzzleBox[3] = this.posY + offsetY2;
         }

         Game.spawnProjectile(11, angle, this.muzzleBox[0], this.muzzleBox[1], this.action, this.posX, this.posY, false, 0, this.flags);
         this.countShot();
      }

      if (updateAnim) {
         this.updateAimAnim(angle);
      }
   }

   private void updateAimAnim(int angle) {
      if (angle >= AngleUnits.ANGLE_RIGHT_LOW && angle <= AngleUnits.ANGLE_FULL) {
         if (angle < AngleUnits.ANGLE_DIAGONAL_LOW_RIGHT) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_DOWN) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_DIAGONAL_LOW_LEFT) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_LEFT_LOW) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_LEFT) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_LEFT_HIGH) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_DIAGONAL_HIGH_LEFT) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_UP) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_DIAGONAL_HIGH_RIGHT) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (angle < AngleUnits.ANGLE_RIGHT_HIGH) {
            if (this.altitude != 5120) {
               this.playAnimation(3);
               return;
            }
         } else if (this.altitude == 5120) {
         }
      } else if (this.altitude != 5120) {
         this.playAnimation(3);
         return;
      }

      this.playAnimation(3);
   }

   /**
    * The current animation is saved in previousAnim unless it is 3 or 307, so state 1 restores
    * what played before an attack.
    */
   private void playAnimation(int animId) {
      switch (this.sprite.animationIndex) {
         case 3:
         case 307:
            break;
         default:
            this.previousAnim = this.sprite.animationIndex;
      }

      this.setFrame(animId, 1);
   }

   /**
    * Action 95 marks the frozen state. The guard saves the original action in stats[20] only once,
    * so a repeated freeze does not overwrite it with 95.
    */
   final void setFrozen(boolean frozen) {
      if (frozen) {
         if (this.action != 95) {
            this.stats[20] = this.action;
            this.setAction(95);
            this.setHighlight(false);
            this.palette = 4;
            this.sprite.palette = this.palette;
         }
      } else if (this.action == 95) {
         this.action = this.stats[20];
         this.setHighlight(true);
         this.palette = 0;
         this.sprite.palette = this.palette;
      }
   }

   /**
    * Has three bands. When the player is visible, the unit holds a pose or steps 1024 towards the
    * player. When the player is hidden but within 520, the unit chases. When the player is hidden
    * and farther away, the unit is placed next to the player.
    */
   private void approachTarget() {
      this.playerDistance = Game.distance(Game.player, this);
      this.playerVisible = Game.canSee(this.sightMask, Game.sightFlags);
      if (this.playerVisible) {
         if (this.sprite.isFinished()) {
            if (this.altitude == 5120) {
               this.playAnimation(3);
            } else {
               this.playAnimation(157);
            }
         }

         // A unit that is not moving but still has motion steps at 1024 (4 pixels) towards the
         // player while it is at least 4 pixels away horizontally.
         if (!this.moving && (this.deltaX != 0 || this.velocityY != 0) && Game.abs(this.posX - Game.player.posX) >= 1024) {
            if (this.posX < Game.player.posX) {
               this.deltaX = 1024;
               this.setFlipX(false);
            } else {
               this.deltaX = -1024;
               this.setFlipX(true);
            }

            this.playAnimation(182);
            return;
         }

         if (!this.moving) {
            if (this.altitude == 5120) {
               this.playAnimation(3);
            } else {
               this.playAnimation(157);
            }

            this.deltaX = 0;
            this.velocityY = 0;
         }
      } else if (this.playerDistance <= 520) {
         this.idle = false;
         this.faceTarget(Game.player.posX, Game.player.posY);
         if (this.sprite.animationIndex != 182 && this.sprite.animationIndex != 187 || this.sprite.isFinished()) {
            if (this.altitude == 5120) {
               this.playAnimation(187);
            } else {
               this.playAnimation(182);
            }
         }

         // The unit copies the player's horizontal speed, or uses 2048 towards the player.
         // Vertical chase starts only beyond 20480 (80 pixels).
         if (Game.player.deltaX != 0) {
            this.deltaX = Game.player.deltaX;
         } else if (this.posX < Game.player.posX) {
            this.deltaX = 2048;
         } else {
            this.deltaX = -2048;
         }

         if (Game.abs(this.posY - Game.player.posY) < 20480) {
            this.velocityY = 0;
         } else if (this.posY < Game.player.posY) {
            this.velocityY = 1024;
         } else {
            this.velocityY = -1024;
         }
      } else {
         // Too far away: place the unit just beside the player
         this.idle = false;
         this.faceTarget(Game.player.posX, Game.player.posY);
         if (this.posX < Game.player.posX) {
            // Example: a player at posX 10000 with the unit on the left puts the unit at 9160.
            this.posX = Game.player.posX - 800 - 40;
         } else {
            this.posX = Game.player.posX + 800 + 40;
         }

         if (Game.abs(this.posY - Game.player.posY) >= 20480) {
            if (this.posY < Game.player.posY) {
               this.posY = Game.player.posY - 20480;
            } else {
               this.posY = Game.player.posY + 20480;
            }
         }

         this.deltaX = 0;
         this.velocityY = 0;
      }
   }

   /**
    * Drawing helpers read Game.currentGraphics, so it points at the buffer while the scene is
    * composed and is restored before the buffer reaches the screen.
    */
   final void render() {
      if (this.buf == null) {
         this.buf = Image.createImage(this.screenW, this.screenH);
      }

      if (frameSprite == null) {
         frameSprite = new Sprite(Game.spriteSheets[59], 0, 0);
         frameSprite.setAnimation(0, 1);
      }

      frameSprite.update(Game.frameDelta);
      this.slideTimer--;
      Graphics graphics = this.buf.getGraphics();
      Graphics savedGraphics = Game.currentGraphics;
      Game.currentGraphics = graphics;
      // Tiles are 40 pixels. The loops are inclusive, so one extra column and row cover partly
      // visible tiles. For example, cx 50 starts at column 1, drawn from x -10.
      int startCol = this.cx / 40;
      int startRow = this.cy / 40;
      int endCol = startCol + this.screenW / 40;
      int endRow = startRow + this.screenH / 40;
      int tileX = -(this.cx % 40);
      int tileY = -(this.cy % 40);

      // Columns form the outer loop. tileY is reset after each column, and layers 0 and 2 are
      // drawn per tile.
      for (int col = startCol; col <= endCol; col++) {
         for (int row = startRow; row <= endRow; row++) {
            Sprite.drawTile(graphics, 0, col, row, tileX, tileY);
            Sprite.drawTile(graphics, 2, col, row, tileX, tileY);
            tileY += 40;
         }

         tileY = -(this.cy % 40);
         tileX += 40;
      }

      // Positions are fixed point with 8 fractional bits. Example: posX 25600 is 100 pixels, and
      // with cx 40 the unit's screenX is 60.
      this.screenX = (this.posX >> 8) - this.cx;
      this.screenY = (this.posY >> 8) - this.cy;
      if (this.stats[1] > 0 && this.stats[1] != 100) {
         this.sprite.alpha = this.stats[1];
      }

      if (this.stats[2] == 0) {
         this.sprite.sheet.palette = 0;
      }

      // The tint level in stats[14] rises by 20 per frame while stats[13] is 1 and falls by 40
      // otherwise. Full tint takes 5 frames, and clearing it takes 3 frames (100, 60, 20, 0).
      if (this.stats[13] == 1) {
         this.stats[14] += 20;
         if (this.stats[14] >= 100) {
            this.stats[14] = 100;
         }
      } else if (this.stats[14] > 0) {
         this.stats[14] -= 40;
         if (this.stats[14] < 0) {
            this.stats[14] = 0;
         }
      }

      if (this.stats[14] > 0) {
         Game.drawTinted(graphics, this, Game.tintSource, 1711276032, Game.tintX, Game.tintY, Game.tintSize, this.stats[14]);
      } else {
         this.sprite.setPosition(this.screenX, this.screenY);
         this.sprite.draw();
      }

      // Alpha and palette are reset because the sheet may be drawn for other actors afterwards.
      this.sprite.alpha = -1;
      this.sprite.sheet.palette = -1;
      // Meter bar above the unit
      if (this.stats[0] == 0 && Actor.isMeterShownFor(this.getSpriteIndex())) {
         if (this.spriteC == null) {
            this.spriteC = new Sprite(Game.spriteSheets[12], this.screenX, this.screenY);
         }

         this.spriteC.setPosition(this.screenX, this.screenY);
         this.spriteC.setAnimation(119, -1);
         this.spriteC.draw();
         this.spriteC.setAnimation(120, -1);
         int barWidth = this.spriteC.sheet.getFrameWidth(this.spriteC.sheet.getFrameId(120, 0));
         // The bar is clipped in proportion to meter / maximum. With a 40-pixel bar and a meter
         // at 5 of 10, 20 pixels show.
         Game.setClip(this.screenX - (barWidth >> 1), this.screenY - 100, barWidth * this.stats[8] / this.stats[17], 200);
         this.spriteC.draw();
         // Restores a full 800 by 480 clip after the bar has been drawn.
         Game.setClip(0, 0, 800, 480);
      }

      Game.currentGraphics = savedGraphics;
      // Pinning slideTimer at -1 stops further decrements. Example: with screenH 200 and bufY 40,
      // timer 8 draws at -200, 4 at -80 and 0 at 40.
      if (this.slideTimer < 0) {
         Game.drawImage(this.buf, this.bufX, this.bufY, 0);
         frameSprite.setPosition(this.bufX, this.bufY);
         this.slideTimer = -1;
      } else {
         int slideY = -this.screenH + (this.bufY + this.screenH) * (8 - this.slideTimer) / 8;
         Game.drawImage(this.buf, this.bufX, slideY, 0);
         frameSprite.setPosition(this.bufX, slideY);
      }

      frameSprite.draw();
   }
}
