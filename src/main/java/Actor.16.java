import javax.microedition.lcdui.Graphics;

class Actor {
	int state;
	int subtype;
	int type;

	int posX;
	int posY;

	int deltaX;
	int velocityY;
	int timer;

	int screenX;
	int screenY;

	int[] stats;

	int[] bounds = new int[4];
	int[] bounds2;

	public static PathNode[] pool = new PathNode[1000];
	int animFrame;

	AnimSprite sprite;
	AnimSprite actorC;
	AnimSprite effect;

	TrackPlayer animation2;

	Actor attached;
	Actor owner;
	Actor target;

	boolean active;

	static int[] offsets;

	static int counter = 0;
	static boolean paused;
	PathNode waypoint;
	Actor currentTarget;

	static int tick = 0;
	public PathNode activeItem;
	public boolean visible = true;
	public static boolean paused2 = false;
	public static int boostTime;
	static Actor[] units = new Actor[100];

    public final void updateAi()
	{
        final Actor targetUnit = Game.player.lockTarget;
        // Flag 16 is cleared every frame and set again on each path that hides this actor. The
        // early return for unsupported target types leaves it cleared.
        clearFlags(16);
        if (targetUnit == null && !this.isFrozen() || isValidTarget(targetUnit)) {
            stats[0] = 0;
        }
        // When the player is in any of these states or conditions, no tracking happens and the
        // else branch only sets flag 16.
        if (!(((Actor) Game.player).state == 68 || ((Actor) Game.player).state == 69 || ((Actor) Game.player).state == 78 ||
			((Actor) Game.player).state == 30 || ((Actor) Game.player).state == 32 || ((Actor) Game.player).state == 31 ||
			((Actor) Game.player).state == 70 || ((Actor) Game.player).state == 71 || ((Actor) Game.player).state == 65 ||
			((Actor) Game.player).state == 66 || ((Actor) Game.player).state == 67 || ((Actor) Game.player).state == 63 ||
			((Actor) Game.player).state == 64 || Game.player.isInDeathCam() ||
			(Game.activeMessage != null && !Game.player.isStunned()) ||
			(Game.activeScript != null && !Game.player.isStunned()) ||
			!Game.player.canControl || (!Game.player.onFoot && !Game.player.isStunned()) ||
			(targetUnit == null && !Game.player.isBusy()))) {
            this.currentTarget = targetUnit;

			int lockStep = 0;

			if (this.sprite == null) {
				this.sprite = new AnimSprite(Game.spriteSheets[0], 0, 0);
				this.sprite.setAnimation(16, -1);
			}
			if (this.actorC == null) {
				this.actorC = new AnimSprite(Game.spriteSheets[0], 0, 0);
				this.actorC.setAnimation(39, -1);
			}

			if (this.activeItem == null) {
				this.activeItem = new PathNode();
			}

			// State 6 follows the target directly. A new target gets a random orbit phase in
			// 0..1499, so the circling does not restart at the same point.
			if (this.state == 6) {
				if (this.target != targetUnit) {
					this.target = targetUnit;
					this.stats[3] = Game.randomRange(0, 1500);
				}
			} else if (!Game.player.isBusy()) {
				if (targetUnit.type == 27 && !targetUnit.canRetreat() && this.state != 0 && this.state != 3) {
					this.setMode2(3);
				} else if (targetUnit.type == 27 && targetUnit.canRetreat() && this.state == 3) {
					this.setMode2(1);
				}

				if (targetUnit.type == 27) {
					// Aims 10240 position units above type-27 targets, unless an offset from
					// computeOffsets replaces the point.
					this.activeItem.positionX = targetUnit.posX;
					this.activeItem.positionY = targetUnit.posY - 10240;

					if (targetUnit.canMoveTo(365, 0) || targetUnit.canMoveTo(370, 0) || targetUnit.canMoveTo(365, 0) || targetUnit.canMoveTo(375, 0)) {
						targetUnit.computeOffsets();
						if (offsets != null) {
							this.activeItem.positionX = targetUnit.posX + (offsets[0] << 8);
							this.activeItem.positionY = targetUnit.posY + (offsets[1] << 8);
						}
					}
				} else {
					// Apart from type 27, only types 12, 19, 11 and 4 are tracked. Any other type
					// returns before a position is chosen.
					if (targetUnit.type != 12 && targetUnit.type != 19 &&
						targetUnit.type != 11 && targetUnit.type != 4) {
						return;
					}
					this.activeItem.positionX = targetUnit.getCenterX(0);
					this.activeItem.positionY = targetUnit.getCenterY(0);
				}

				// While the player moves, attacks or grabs, the mode is set to -1 and the actor is
				// hidden for this frame.
				if (Game.player.isMoving() || Game.player.canAttackTarget() ||
					Game.player.canGrabTarget()) {
					this.setMode2(-1);
					this.addFlags(16);
					return;
				}
				// Three lock levels per animation frame: lockLevel 17 gives lockStep 5 and
				// animation 26. At lockLevel 33, lockStep reaches 11 and case 1 switches to the
				// locked animation.
				lockStep = Game.player.lockLevel / 3;
				if (Game.player.lockPending) {
					Game.player.hitChance = 65 + Game.player.lockLevel * 1;
				}
			}
            switch (this.state) {
            case 0: {
                // Hit chance is 65 plus lockLevel, jittered by up to 4 either way and capped at
                // 100. With lockLevel 0 it spans 61..69.
                Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.sprite.setAnimation(21 + lockStep, 1);
                if ((targetUnit.type == 27 && targetUnit.canRetreat()) || (targetUnit.type == 19 && !this.isFrozen())) {
                    this.setMode2(1);
                }
                else {
                    this.setMode2(3);
                }
                this.moveToActiveItem();
                break;
            }
            case 1: {
                if (lockStep >= 11) {
                    this.sprite.setAnimation(32, 1);
                    this.setMode2(2);
                    break;
                }
                this.sprite.setAnimation(21 + lockStep, 1);
                // Lock builds every frame while the target stays where it was last frame
                // (stats[1], stats[2]), and only every other frame while it moves.
                if ((this.stats[1] - targetUnit.posX == 0 && this.stats[2] - targetUnit.posY == 0) || Game.frameCounter % 2 == 0) {
                    Game.player.lockLevel++;
                }
                Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.moveToActiveItem();
                break;
            }
            case 2: {
                if (this.sprite.animation == 32 && this.sprite.isFinished()) {
                    this.sprite.setAnimation(33, -1);
                }
                Game.player.notifyLock(this.state, false);
                Game.player.hitChance = 100;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.moveToActiveItem();
                break;
            }
            case 3: {
                if (this.hasNoPath()) {
                    Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                    Game.player.hitChance += Game.randomRange(-4, 4);
                }
                else {
                    Game.player.hitChance = 65;
                }
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.setFrame(21 + lockStep, 1);
                this.moveToActiveItem();
                break;
            }
            case 4: {
                if (Game.player.isStunned()) {
                    this.setFrame(43, -1);
                    Game.player.aimAngle = Angles.aimCenter;
                }
                else if (Game.player.isInDialogue()) {
                    this.sprite.setAnimation(34, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                else if (Game.player.isInMenu()) {
                    this.sprite.setAnimation(40, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                else {
                    this.sprite.setAnimation(21, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                final int getFacing = this.getZoneEdge(Game.player.getFacing());
                this.posX = ((Actor) Game.player).posX + Game.fromFixed(Game.cos(getFacing) * 30720);
                this.posY = Game.player.posY + Game.fromFixed(Game.sin(getFacing) * 30720);
                this.setMode2(5);
                this.applyMovement();
                break;
            }
            case 5: {
                if (Game.player.isStunned()) {
                    this.updateBox(0);
                    // Keys nudge the aim angle by one step or move it toward a preset angle
                    if (Game.isKeyPressed(4112) || (Game.isKeyHeld(4112) && Game.keyHoldTicks % 5 == 0)) {
                        Game.player.aimAngle -= AimRange.step;
                    }
                    else if (Game.isKeyPressed(8256) || (Game.isKeyHeld(8256) && Game.keyHoldTicks % 5 == 0)) {
                        Game.player.aimAngle += AimRange.step;
                    }
                    else if (Game.isKeyPressed(128) || (Game.isKeyHeld(128) && Game.keyHoldTicks % 5 == 0)) {
                        Game.player.aimAngle -= AimRange.step;
                    }
                    else if (Game.isKeyPressed(512) || (Game.isKeyHeld(512) && Game.keyHoldTicks % 5 == 0)) {
                        Game.player.aimAngle += AimRange.step;
                    }
                    else if (Game.isKeyPressed(1028) || (Game.isKeyHeld(1028) && Game.keyHoldTicks % 5 == 0)) {
                        if (Game.player.aimAngle > Angles.aimCenter) {
                            Game.player.aimAngle -= AimRange.step;
                        }
                        else if (Game.player.aimAngle < Angles.aimCenter) {
                            Game.player.aimAngle += AimRange.step;
                        }
                    }
                    else if (Game.isKeyPressed(2) || (Game.isKeyHeld(2) && Game.keyHoldTicks % 5 == 0)) {
                        if (Game.player.aimAngle > Angles.aimHigh) {
                            Game.player.aimAngle -= AimRange.step;
                        }
                        else if (Game.player.aimAngle < Angles.aimHigh) {
                            Game.player.aimAngle += AimRange.step;
                        }
                    }
                    else if (Game.isKeyPressed(8) || (Game.isKeyHeld(8) && Game.keyHoldTicks % 5 == 0)) {
                        if (Game.player.aimAngle > Angles.aimLow) {
                            Game.player.aimAngle -= AimRange.step;
                        }
                        else if (Game.player.aimAngle < Angles.aimLow) {
                            Game.player.aimAngle += AimRange.step;
                        }
                    }
                    // Clamped after the key step so that stepping past either end cannot leave the
                    // aim out of range.
                    if (Game.player.aimAngle < AimRange.min) {
                        Game.player.aimAngle = AimRange.min;
                    }
                    if (Game.player.aimAngle > AimRange.max) {
                        Game.player.aimAngle = AimRange.max;
                    }
                    // Rounds the angle to the nearest step index. With a step of 16, an angle of
                    // 40 gives (40+8)/16 = 3.
                    final int setFrame = (Game.player.aimAngle + AimRange.step / 2) / AimRange.step;
                    int setFrame2;
                    // Indices 8..11 reuse frames 47..44 mirrored: index 8 gives 47 and index 11
                    // gives 44. Other indices map to 31+index, so index 12 gives 43 and index 16
                    // gives 47.
                    if (setFrame >= 8 && setFrame < 12) {
                        setFrame2 = 55 - setFrame;
                        this.setFlipX(true);
                    }
                    else {
                        setFrame2 = 43 + setFrame - 12;
                        this.setFlipX(false);
                    }
                    this.setFrame(setFrame2, -1);
                    this.posX = ((Actor) Game.player).posX + Game.fromFixed(Game.cos(Game.player.aimAngle) * 51200);
                    this.posY = Game.player.posY + Game.fromFixed(Game.sin(Game.player.aimAngle) * 51200);
                }
                else if (Game.player.isInMenu()) {
                    this.updateBox(0);
                    if (Game.player.lockTarget != null) {
                        this.sprite.setAnimation(41, -1);
                    }
                    else {
                        this.sprite.setAnimation(40, -1);
                    }
                    if (Game.isKeyHeld(16350)) {
                        this.applyMovement();
                    }
                }
                else if (Game.isKeyHeld(16350)) {
                    this.applyMovement();
                }
                // Every branch of case 5 ends inside the view bounds, including after
                // applyMovement.
                this.posX = Game.clamp(this.posX, Game.viewport[0], Game.viewport[2]);
                this.posY = Game.clamp(this.posY, Game.viewport[1], Game.viewport[3]);
                break;
            }
            case 6: {
                if (((Actor) Game.player).state != 49) {
                    // The orbit phase advances with frame time and wraps at 1500. It holds still
                    // while the player is in state 49.
                    this.stats[3] += Game.frameDelta;
                    this.stats[3] %= 1500;
                }
                this.posX = targetUnit.getCenterX(0);
                this.posY = targetUnit.getCenterY(0);
                // Distance is capped at 320, and anything under 120 counts as 0, so close targets
                // get the tightest orbit and the widest windows.
                int distance = Game.distance(((Actor) Game.player).posX, Game.player.posY, targetUnit.posX, targetUnit.posY);
                if (distance > 320) {
                    distance = 320;
                }
                if (distance < 120) {
                    distance = 0;
                }
                // Circle around the target; the orbit widens with distance
                final int orbitRadius = 40 * (110 + 90 * distance / 320) / 100;
                // stats[3] runs 0..1499 and maps onto one full turn, so the sine completes one
                // cycle per 1500 units of frame time.
                final int orbitOffset = Game.fromFixed(orbitRadius * Game.sin(this.stats[3] * Angles.fullTurn / 1500));
                // The cycle is split into quarters at 375, 750 and 1125. Additive operators bind
                // tighter than the shift, so (orbitRadius - orbitOffset) is converted to position
                // units as a whole.
                if (this.stats[3] < 375) {
                    this.posX -= orbitRadius - orbitOffset << 8;
                }
                else if (this.stats[3] >= 375 && this.stats[3] < 750) {
                    this.posX += orbitRadius - orbitOffset << 8;
                }
                else if (this.stats[3] >= 750 && this.stats[3] < 1125) {
                    this.posX += orbitRadius + orbitOffset << 8;
                }
                else {
                    this.posX -= orbitRadius + orbitOffset << 8;
                }
                // span shrinks as distance grows: 1400 at d=0 and 750 at d=320.
                final int span = 750 + 650 * (320 - distance) / 320;
                // Both windows are span/2 wide and centred on 375 and 1125. For d=320 they are
                // 187..562 and 937..1312, and for d=0 they are 25..725 and 775..1475.
                final int firstStart = (1500 - span) / 4;
                final int firstEnd = (1500 + span) / 4;
                final int secondStart = (4500 - span) / 4;
                final int secondEnd = (4500 + span) / 4;
                if (this.stats[3] >= firstStart && this.stats[3] <= firstEnd || this.stats[3] >= secondStart && this.stats[3] <= secondEnd) {
                    this.setFrame(33, -1);
                    break;
                }
                this.setFrame(8, -1);
                break;
            }
            default:
                break;
        }
            // Remembers the target position so the next frame's case 1 can tell whether it moved.
            if (targetUnit != null) {
                this.stats[1] = targetUnit.posX;
                this.stats[2] = targetUnit.posY;
            }
        }
        else {
            this.addFlags(16);
        }
    }

	/**
	 * Kinds 0..4 map to base frames 3, 8, 13, 14 and 15, and any other kind leaves -1. A facing of
	 * -1 keeps the base frame; otherwise adjustOffset shifts it.
	 */
	public final int chooseAnimation(int kind, int facing, int loopMode) {
		int frame = -1;

		switch(kind) {
			case 0:
				if (this.isIdleState()) {
					frame = 3;
				} else {
					frame = 3;
				}
				break;
			case 1:
				if (this.isIdleState()) {
					frame = 8;
				} else {
					frame = 8;
				}
				break;
			case 2:
				if (this.isIdleState()) {
					frame = 13;
				} else {
					frame = 13;
				}
				break;
			case 3:
				if (this.isIdleState()) {
					frame = 14;
				} else {
					frame = 14;
				}
				break;
			case 4:
				if (this.isIdleState()) {
				}
				frame = 15;
		}

		if (facing != -1) {
			frame = adjustOffset(frame, 0, facing);
		}

		this.setFrame(frame, loopMode);
		return frame;
	}

	public final boolean isIdleState() {
		if (this.stats[0] == 53) {
			return true;
		}
		return false;
	}
	public final void paint2(Graphics graphics) {
		paintSelectionRing(graphics);
		setHighlight(false);
		afterPaint();
	}

	public final void setState6(int newState) {
		switch(newState) {
			case 0:
				this.setFlipX(false);
				this.chooseAnimation(2, -1, -1);
				break;
			case 1:
				this.chooseAnimation(0, Game.player.getFacing(), -1);
				break;
			case 2:
				this.setFlipX(false);
				this.chooseAnimation(3, -1, 1);
				break;
			case 3:
				this.setFlipX(false);
				this.chooseAnimation(4, -1, 1);
		}

		// State 4 plays no animation here; only the state is stored.
		this.state = newState;
	}

	public final void fire() {
		if (this.isIdleState()) {
			this.placeEffect(144);
			Game.mountPrompt = true;
		} else {
			this.placeEffect(144);
			Game.usePrompt = true;
		}

	}

	public final boolean canAttack() {
		if (this.isIdleState()) {
			Game.mountPrompt = true;
			return Game.isKeyPressed(262144);
		} else {
			return Game.isKeyPressed(16416);
		}
	}

	public final void updatePosition() {
		offsets = Game.player.computeOffsets();
		int offsetX = 0;
		int offsetY = 0;
		if (offsets != null) {
			offsetX = offsets[0] << 8;
			offsetY = offsets[1] << 8;
		}

		// Half the offset in position units: offsets[0] = 10 gives 2560 after the shift and 1280
		// after halving.
		this.posX = ((Actor) Game.player).posX + (offsetX >> 1);
		this.posY = Game.player.posY + (offsetY >> 1);
	}

	/**
	 * States: 0 waits for the player to overlap, 2 plays the mount animation and then goes to 1
	 * (carried), and 3 plays the dismount animation and then goes back to 0.
	 */
	public final void think() {
		clampSubIndex();
		switch(this.state) {
			case 0:
				this.updateBox(0);
				if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds2)) {
					this.fire();
					if (this.canAttack()) {
						// stats[0] == 53 picks mounting. Otherwise the player leaves foot mode and
						// is attached at index stats[2].
						if (this.isIdleState()) {
							this.setState6(2);
							Game.player.mount = this;
							Game.player.setActionState(75);
						} else {
							Game.player.onFoot = false;
							this.attachToIndex(this.stats[2], false);
							this.setState6(4);
						}
					}
				} else {
					Game.mountPrompt = false;
				}
				break;
			case 1:
				if (Game.isKeyHeld(16350)) {
					this.chooseAnimation(0, Game.player.getFacing(), -1);
				} else {
					this.chooseAnimation(1, Game.player.getFacing(), -1);
				}

				if (((Actor) Game.player).state == 26) {
					this.setState6(3);
				}

				// Dismounting on input is allowed only while no owner is set.
				if (this.canAttack() && this.owner == null) {
					this.setState6(3);
					Game.player.setActionState(76);
					Game.player.mount = null;
				}

				this.updatePosition();
				break;
			case 2:
				if (this.sprite.isFinished()) {
					this.setState6(1);
				}

				this.updatePosition();
				break;
			case 3:
				if (this.sprite.isFinished()) {
					this.setState6(0);
				}

				this.updatePosition();
		}

	}

	public final void reset() {
		this.changeState2(0);
	}

	/**
	 * Bit 16 of stats[4] matches type 27 and bit 8 matches type 0. Every other type never matches.
	 */
	public final boolean hasFlag(Actor other) {
		if (other.type == 27) {
			if ((this.stats[4] & 16) != 0) {
				return true;
			}

			return false;
		} else if (other.type == 0) {
			if ((this.stats[4] & 8) != 0) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

    public final void alertNearby(final int amount) {
        this.updateBox(0);
        // Nothing is alerted while this actor's box is off screen.
        if (!Game.isEmptyBox(this.bounds2)) {
            for (int index = 0; index < Game.entityCount; ++index) {
                final Actor other = Game.entities[index];
                if (this.hasFlag(other)) {
                    other.updateBox(0);
                    if (Game.boxesOverlap(this.bounds2, other.bounds2)) {
                        this.applyEffect(other, this.stats[8], amount, 0, 0, amount);
                    }
                }
            }
        }
    }

	public final boolean isAttackState() {
		if (this.state == 2) {
			return true;
		}

		return false;
	}

	public final boolean isFlyer() {
		if (this.stats[0] == 42) {
			return true;
		}

		return false;
	}

	public final boolean hasBoost() {
		if (this.state == 0 && (this.stats[4] & 32) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isNearOwner() {
		if ((this.stats[4] & 64) != 0) {
			this.updateBox(0);
			if (Game.boxesOverlap(this.bounds2, Game.player.bounds2)) {
				return true;
			}
		}

		return false;
	}

	public final void applyForce(int dx, int dy, int amount) {
		int angle = Game.angleOf(dx, dy);
		if (this.isFlyer()) {
			// These feed the draw offset in drawSelf. They are set only for stats[0] == 42 and
			// cleared on entering state 0.
			this.stats[9] = Game.fromFixed(Game.cos(angle) * 2);
			this.stats[10] = Game.fromFixed(Game.sin(angle) * 2);
		}

		// stats[6] reaching 0 or below sends state 0 to state 1 in checkStateTimers.
		this.stats[6] -= amount;
	}

	public final void drawSelf() {
		this.sprite.frame = this.animFrame;
		this.sprite.setPosition(this.screenX + this.stats[9], this.screenY + this.stats[10]);

		this.sprite.draw();
	}

	/**
	 * State 0 restores stats[6] from stats[5] and zeroes the draw offset. Each state takes its
	 * frame from stats[1], stats[2] or stats[3].
	 */
	public final void changeState2(int newState) {
		switch(newState) {
			case 0:
				this.stats[6] = this.stats[5];
				this.stats[9] = 0;
				this.stats[10] = 0;
				this.setFrame(this.stats[1], -1);
				this.setAction(this.stats[11]);
				break;
			case 1:
				if (this.stats[0] == 56 && this.stats[2] == 5) {
					this.setAction(21);
				}

				if (this.stats[0] == 42) {
					Actor spawned = Game.spawnActor(this.posX, this.posY, 2, 8);
					spawned.markInactive();
					Game.trigger(2, 3, 16);
				}

				this.setFrame(this.stats[2], 1);
				break;
			case 2:
				if (this.stats[0] == 56 && (this.stats[3] == 6 || this.stats[3] == 3)) {
					this.markDirty();
				}

				this.setAction(19);
				this.setFrame(this.stats[3], -1);
		}

		this.state = newState;
	}

	/**
	 * Bits 1, 2 and 4 of stats[4] enable the nearby alert in states 0, 1 and 2 respectively. State
	 * 0 also leaves early when the player overlaps and bit 64 is set.
	 */
	public final void checkStateTimers() {
		switch(this.state) {
			case 0:
				if ((this.stats[4] & 1) != 0) {
					this.alertNearby(13);
				}

				if (this.stats[6] <= 0) {
					this.changeState2(1);
				} else if (this.isNearOwner()) {
					if (Game.player.isStunned()) {
						Game.player.owner.setCooldown(2);
					}

					this.changeState2(1);
				}
				break;
			case 1:
				if ((this.stats[4] & 2) != 0) {
					this.alertNearby(12);
				}

				if (this.sprite.isFinished()) {
					this.changeState2(2);
				}
				break;
			case 2:
				if ((this.stats[4] & 4) != 0) {
					this.alertNearby(12);
				}
		}

	}

	/**
	 * Mode 0: directions 0..4 add the direction, and 5..7 mirror with frame + 8 - direction, so 5
	 * gives +3 and 7 gives +1. Mode 1: directions 3..5 add 2, 2 and 6 add 1 (6 flipped), and the
	 * rest add 0. Other modes only flip.
	 */
	public final void moveWithDirection(int frame, int loopMode, int mode) {
		int direction = this.stats[3];
		if (mode == 0) {
			if (direction >= 5) {
				this.setFlipX(true);
				frame = frame + 8 - direction;
			} else {
				this.setFlipX(false);
				frame += direction;
			}
		} else if (mode == 1) {
			if (direction >= 3 && direction <= 5) {
				frame += 2;
				this.setFlipX(false);
			} else if (direction == 2) {
				++frame;
				this.setFlipX(false);
			} else if (direction == 6) {
				++frame;
				this.setFlipX(true);
			} else {
				this.setFlipX(false);
			}
		} else if (direction >= 5) {
			this.setFlipX(true);
		} else {
			this.setFlipX(false);
		}

		this.setFrame(frame, loopMode);
	}

	public final boolean isStateOne() {
		if (this.stats[4] == 1) {
			return true;
		}

		return false;
	}

	public final boolean isStateTwo() {
		if (this.stats[4] == 2) {
			return true;
		}

		return false;
	}

	public final boolean isStateThree() {
		if (this.stats[4] == 3) {
			return true;
		}

		return false;
	}

	public final void faceTarget2(Actor other) {
		if (other == null) {
			return;
		}

		this.lookAt(other.posX, other.posY);
	}

	public final void lookAt(int x, int y) {
		int direction = this.directionFromDelta(x - this.posX, y - this.posY);
		// The state is re-entered only when the direction changes, so the current animation is not
		// restarted every frame.
		if (this.stats[3] != direction) {
			this.stats[3] = direction;
			this.setState(this.state);
		}

	}

	public final int getRange() {
		int range = 2048;
		if (this.state == 9) {
			range = 2048;
		} else if (this.state == 6) {
			range = 4096;
		}

		return range;
	}

	public final int getHealth() {
		return this.stats[1];
	}

	public final boolean isTargetInRange() {
		Actor opponent = this.currentTarget;
		int range = 120;
		// The reach doubles from 120 to 240 in state 5, when frozen, or when stats[4] is 3.
		if (this.state == 5 || this.isFrozen() || this.isStateThree()) {
			range = 240;
		}

		boolean inRange;
		return inRange = !differInactive(opponent, this) && Game.distance(opponent, this) <= range && !this.hasLineOfSight(this.posX, this.posY, opponent.posX, opponent.posY, 0);
	}

	public static boolean isDisabled() {
		return false;
	}

	public final void onHit(int source, int amount) {
		if (this.getHealth() <= 0 || differInactive(this, this.currentTarget)) {
			return;
		}

		if (this.getHealth() > 0) {
			// A zero amount switches to state 6 without any flee setup.
			if (amount == 0) {
				this.setState(6);
				return;
			}

			if (source == 10) {
				Game.playSound(13);
				this.setState(9);
				this.activeItem = this.findNode(this.stats[9]);
				if (this.activeItem != null) {
					this.activeItem.resetTimer();
					return;
				}
				// With no flee node, the exit point is 80 above the view or at scrollY + 880 below
				// it. stats[6] keeps the starting Y.
				int above = Game.toFixed(Game.cameraX - 80);
				int below = Game.toFixed(Game.cameraX + 800 + 80);
				this.stats[5] = Game.randomBool() ? above : below;
				this.stats[6] = this.posY;
			}
		}
	}

	public final void chooseNextState() {
		// The track is loaded only once: stats[2] becomes -1, so later calls skip it.
		if (this.stats[2] > 0) {
			this.animation2 = new TrackPlayer();
			this.animation2.findIndex(TrackPlayer.getTrack(this.stats[2]));
			this.animation2.reset();
			this.stats[2] = -1;
		}

		if (this.isStateOne()) {
			this.setState(3);
		} else if (this.isStateTwo()) {
			this.setState(2);
		} else {
			this.setState(1);
		}
	}

	public final void guardStep() {
		if (this.isTargetInRange()) {
			this.setState(5);
			this.stats[10] = Delay.alert;
		}
	}

	public final void chaseWaypoint() {
		if (this.isTargetInRange()) {
			this.setState(5);
			this.stats[10] = Delay.alert;
		} else {
			if (this.stats[7] >= 0 && this.waypoint == null) {
				this.waypoint = this.findNode(this.stats[7]);
				this.stats[10] = this.waypoint.delay;
			}

			if (this.waypoint != null) {
				this.lookAt(this.waypoint.positionX, this.waypoint.positionY);
				if (this.moveToward(this.waypoint.positionX, this.waypoint.positionY, this.getRange())) {
					// stats[8] holds the walking direction along the path
					if (this.stats[8] == 0) {
						if (this.waypoint.targetX >= 0) {
							this.stats[7] = this.waypoint.targetX;
						} else if (this.waypoint.targetY >= 0) {
							this.stats[8] = 1;
							this.stats[7] = this.waypoint.targetY;
						}
					} else if (this.waypoint.targetY >= 0) {
						this.stats[7] = this.waypoint.targetY;
					} else if (this.waypoint.targetX >= 0) {
						this.stats[8] = 0;
						this.stats[7] = this.waypoint.targetX;
					}

					// A priority of -1 keeps the current facing.
					if (this.waypoint.priority != -1) {
						this.stats[3] = this.waypoint.priority;
					}

					this.waypoint = null;
					this.setState(4);
				}
			}

		}
	}

	public final void countdownAttack() {
		if (this.isTargetInRange()) {
			this.setState(5);
			this.stats[10] = Delay.alert;
		} else {
			--this.stats[10];
			if (this.stats[10] <= 0) {
				this.setState(3);
			}

		}
	}

	public final void patrol() {
		// The sound repeats every fifth frame while this runs.
		if (Game.frameCounter % 5 == 0) {
			Game.playSound(12);
		}

		this.faceTarget2(this.currentTarget);
		// A pending lock is cancelled every frame this runs.
		if (Game.player.lockPending) {
			Game.player.setFlag24(16);
			Game.player.lockPending = false;
			Game.player.lockTimer = 0;
		}

		if (this.isTargetInRange()) {
			if (this.getSlotPosition() == 1) {
				this.updateAllIdle();
			}

			// stats[10] counts down before acting. When stats[4] is 3, the countdown does not
			// delay the action.
			--this.stats[10];
			if (this.stats[10] > 0 && !this.isStateThree()) {
				return;
			}

			if (((Actor) Game.player).state == 20) {
				this.setState(9);
				return;
			}

			if (anyStateMatch(this.currentTarget, this)) {
				if (this.currentTarget.state != 67 && this.currentTarget.state != 26 && (this.isStateThree() && canReach(this.currentTarget, 1) || !this.isStateThree())) {
					this.setState(6);
					return;
				}
			}
		} else {
			if (this.isStateOne()) {
				this.setState(3);
			} else {
				this.setState(1);
			}

		}
	}
}
