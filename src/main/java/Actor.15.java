class Actor {
	int state;
	int previousState;
	int variant;
	int type;
	int posX;
	int posY;
	int health;
	int deltaX;
	int timer;
	int screenX;
	int screenY;
	int flags;
	int[] stats;
	int[] bodyBox;
	int[] hitBox;
	public static MapTile[] tilePool = new MapTile[1000];
	int[] attackBox;
	int cell;
	Sprite sprite;
	Sprite actorB;
	Sprite actorC;
	TrackPlayer animation2;
	Actor attached;
	Actor target;
	Actor currentTarget;
	boolean marked;
	static int[] offsets;
	static int counter = 0;
	static boolean paused;
	MapTile anchorTile;
	Actor opponent;
	public MapTile homeTile;
	public boolean active = true;
	public static boolean suspended = false;
	public static int projectileFlags = 256;
	static Actor[] pool = new Actor[100];

	public final void updateSoldier() {
		if (isDisabled()) {
			return;
		}
		if (isSuspended()) {
			return;
		}
		// Retarget every frame unless the current opponent is of type 27.
		if (opponent == null || opponent.type != 27) {
			acquireTarget();
		}
		if (isAlerted()) {
			acquireTarget();
		}
		syncSprite();
		if (getHitPoints() <= 0) {
			if (!isDead()) {
				if (isAirborne()) {
					setState(55);
				} else {
					setState(44);
				}
			}
			// A dead actor in state 50 can still be struck into state 41.
			if (Game.isPlayerStriking() && isInContact(Game.player, this) && state == 50) {
				updateBox(0);
				Game.player.updateBox(1);
				if (Game.boxesOverlap(Game.player.bodyBox, hitBox)) {
					setState(41);
				}
			}
		} else {
			if (isVulnerable()) {
				if (Game.isPlayerStriking() && isInContact(Game.player, this) && !isBlocking() && !isAirborne()
						&& !isKnockedDown() && !isDead()) {
					updateBox(0);
					Game.player.updateBox(1);
					if (Game.boxesOverlap(Game.player.bodyBox, hitBox)) {
						setState(41);
					}
				} else if (checkHits() && getHitPoints() <= 0 && !isDead()) {
					if (isOverHole()) {
						setState(45);
					} else {
						setState(44);
					}
				}
			}
			MapTile tile;
			if (!isDead() && isAlerted() && (isApproaching() || isRetreating() || isCircling() || isStrafing())
					&& state != 19 && (tile = getTile(stats[20])) != null && tile.kind == 12) {
				homeTile = tile;
				if (homeTile != null) {
					homeTile.activate();
				}
				setState(19);
			}
			MapTile postTile;
			if (!isDead() && isAlerted() && (isApproaching() || isRetreating() || isCircling() || isStrafing())
					&& !isGuarding() && state != 20 && (postTile = getTile(stats[20])) != null
					&& postTile.kind == 0) {
				setState(20);
			}
			// A guard whose tile is taken, or who must leave its post, gives up its post
			// (stats[20] = -1) and returns to state 1.
			if (isGuarding() && !isTileFree(getTileIndex()) || shouldLeavePost()) {
				stats[20] = -1;
				setState(1);
			}
		}
		if (!isHardMode() && isAlerted() && !isStunned() && !isGrabbed()) {
			setMoveSpeed(0);
		}
		switch (state) {
		case 0:
			updateState0();
			break;
		case 1:
		case 2:
			updateState1();
			break;
		case 3:
			updateState3();
			break;
		case 4:
		case 6:
			updateState4();
			break;
		case 5:
		case 7:
			updateState5();
			break;
		case 8:
			updateState8();
			break;
		case 9:
			updateState9();
			break;
		case 10:
			updateState10();
			break;
		case 11:
			updateState11();
			break;
		case 12:
			updateState12();
			break;
		case 13:
		case 14:
			updateState13();
			break;
		case 15:
			updateState15();
			break;
		case 16:
		case 17:
		case 29:
			chaseTarget();
			if (!isStunned() && !isGrabbed()) {
				if (isUntargetable(opponent, this)) {
					setMoveSpeed(0);
					setState(0);
					break;
				}
				if (!Game.isPlayerStriking() && isInContact(opponent, this) && canReach(opponent, 1)) {
					setState(16);
					break;
				}
				int distance = Game.distance(this, opponent);
				// This does not break, so tryAttack or a later setState in the same frame can
				// still override state 1.
				if (isCrouching() && isInContact(opponent, this) && distance < 320) {
					stats[16] = 0;
					setState(1);
				}
				if (distance <= 320 && tryAttack(1)) {
					break;
				}
				if (!isApproaching() && !isHolding() && !isCircling()) {
					setState(3);
					break;
				}
				if (!isAlerted()) {
					setState(1);
				}
			}
			break;
		case 18:
		case 25:
			updateState18();
			break;
		case 19:
			updateState19();
			break;
		case 20:
			updateState20();
			break;
		case 21:
			if (isReadyToResume()) {
				setState(23);
			}
			break;
		case 22:
		case 32:
			reactTo(opponent);
			if (sprite.isFinished()) {
				if (isGuarding()) {
					setState(21);
				} else {
					setState(1);
				}
				if (hasPendingDrop()) {
					stats[15] = 1;
					dropItem();
				}
			}
			break;
		case 23:
		case 26:
			chaseTarget();
			if (isUntargetable(opponent, this)) {
				setMoveSpeed(0);
				setState(0);
				break;
			}
			if (!isTargetInRange(1) && !isAlerted()) {
				setState(21);
			}
			break;
		case 24:
			if (--stats[27] <= 0) {
				setState(23);
			}
			break;
		case 27:
			setState(28);
			beginLanding();
			break;
		case 28:
			chaseTarget();
			break;
		case 30:
			updateState30();
			break;
		case 31:
			updateState31();
			break;
		case 33:
			updateState33();
			break;
		case 34:
			if (--stats[26] <= 0) {
				setState(1);
			}
			break;
		case 35:
			updateSequence();
			if (isAnimationDone()) {
				setState(36);
			}
			break;
		case 36:
			updateSequence();
			if (isAnimationDone()) {
				// The effect is spawned once, on entering the last phase of the sequence; the
				// actor is removed when that phase ends.
				setState(37);
				spawnEffect(posX, posY, -1, false, true, false, 23);
			}
			break;
		case 37:
			updateSequence();
			if (isAnimationDone()) {
				remove();
			}
			break;
		case 38:
		case 39:
		case 42:
		case 44:
		case 47:
		case 48:
			updateState38();
			break;
		case 40:
		case 41:
		case 43:
		case 49:
			updateState40();
			break;
		case 45:
			if (sprite.isFinished()) {
				setState(46);
			}
			break;
		case 46:
			updateState46();
			break;
		case 50:
			updateState50();
			break;
		case 51:
			updateState51();
			break;
		case 52:
			updateState52();
			break;
		case 53:
			updateState53();
			break;
		case 54:
			updateState54();
			break;
		case 55:
			updateState55();
			break;
		default:
			break;
		}
		// Physics and effects run after the state update, so they see any state change made this
		// frame.
		updatePhysics();
		updateEffects();
		// The aim hint shows while the player aims, shoots or reloads at this actor and it is
		// alive; otherwise the scan hint shows when the player scans it.
		if (!Game.player.isAiming() && !Game.player.isShooting() && !Game.player.isReloading()
				|| Game.player.focusTarget != this || isDefeated(this)) {
			if (Game.player.isScanning() && Game.player.focusTarget == this && !isDefeated(this)) {
				Game.scanHintShown = true;
				triggerMessage(147);
			}
		} else {
			Game.aimHintShown = true;
			triggerMessage(121);
		}
		updateTimers();
	}

	public final void drawCaptureBar() {
		if (!isAllied() && stats[4] != 0 && stats[4] != Balance.captureTime) {
			int x = screenX - 15;
			int y = screenY + 0;
			Game.setColor(65280);
			// Multiplying before dividing keeps partial progress visible: with captureTime 4 and
			// progress 1, 30 * 1 / 4 = 7 px. The bar is hidden at zero and at full progress.
			Game.fillRect(x, y, 30 * stats[4] / Balance.captureTime, 4);
			Game.setColor(0);
			Game.drawRect(x, y, 30, 4);
			return;
		}
	}

	public final boolean isHealthBarVisible() {
		if (state != 7 && stats[5] != 1) {
			return true;
		}
		return false;
	}

	public final void convert() {
		stats[5] = 1;
		opponent = null;
		actorB = new Sprite(getSpriteSheet(), posX, posY);
		actorB.setAnimation(31, -1);
		addFlags(131072);
	}

	public final void drawHealthBar() {
		if (state != 7 && stats[5] != 1) {
			int x = screenX - 10;
			int y = screenY + 0;
			Game.setColor(16711680);
			// stats[1] must not be zero; 5 of 10 health draws a 10 px bar out of 20.
			Game.fillRect(x, y, 20 * stats[0] / stats[1], 3);
			Game.setColor(0);
			Game.drawRect(x, y, 20, 3);
			return;
		}
	}

	public final boolean isHostile() {
		if (stats[5] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isAllied() {
		if (stats[5] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isFrenzied() {
		if (stats[5] == 2) {
			return true;
		}
		return false;
	}

	// picks the frame offset and mirroring for the current facing (stats[2], 0..7)
	public final void setDirectionalFrame(int frame, int loop, int layout) {
		int direction = stats[2];
		if (layout == 0) {
			// Directions 5 to 7 reuse the frames of 3 to 1 mirrored: direction 6 gives offset 8 -
			// 6 = 2 with flipX set.
			if (direction >= 5) {
				setFlipX(true);
				frame = frame + 8 - direction;
			} else {
				setFlipX(false);
				frame += direction;
			}
		} else if (layout == 1) {
			// In this layout directions 3 to 5 share offset 2, directions 2 and 6 share offset 1
			// (6 mirrored), and 0, 1 and 7 use the base frame.
			if (direction >= 3 && direction <= 5) {
				frame += 2;
				setFlipX(false);
			} else if (direction != 2) {
				if (direction == 6) {
					frame++;
					setFlipX(true);
				} else {
					setFlipX(false);
				}
			} else {
				frame++;
				setFlipX(false);
			}
		} else if (direction >= 5) {
			setFlipX(true);
		} else {
			setFlipX(false);
		}
		setFrame(frame, loop);
	}

	public final void takeDamage(int damage, int force, int attackType) {
		// Hits are ignored once destroyed (state 7) and for attack type 7. Health reaching zero
		// destroys the turret before any retargeting.
		if (state != 7 && attackType != 7) {
			stats[0] -= damage;
			if (stats[0] <= 0) {
				setTurretState(7);
				return;
			}
			if (state != 6) {
				stats[8] = 1;
				// Only an idle turret hit by attack type 0 turns on the player.
				if (state == 1 && attackType == 0) {
					opponent = Game.player;
					setTurretState(3);
				}
			}
			return;
		}
	}

	public final void faceActor(Actor other) {
		if (other == null) {
			return;
		}
		faceTowards(other.posX, other.posY);
	}

	public final void faceTowards(int x, int y) {
		int direction = directionFromDelta(x - posX, y - posY);
		// Only a real change of direction re-applies the state; re-applying it every frame would
		// restart the animation constantly.
		if (stats[2] != direction) {
			stats[2] = direction;
			setTurretState(state);
		}
	}

	public final void acquirePlayer() {
		if (isUntargetable(Game.player, this)) {
			return;
		}
		if (Game.distance(this, Game.player) <= 200 || isHardMode() && Game.distance(this, Game.player) <= 480) {
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			opponent = Game.player;
			setAggression(1);
			setTurretState(3);
		}
	}

	public final void acquireEnemy() {
		// Only candidates strictly closer than 480 count. If none qualifies, opponent keeps its
		// previous value.
		int bestDistance = 480;
		for (int index = 0; index < Game.actorCount; index++) {
			Actor candidate;
			if (!isUntargetable(candidate = Game.actors[index], this)) {
				if (candidate.type == 27 && candidate.isExposed()) {
					int distance;
					if ((distance = Game.distance(this, candidate)) < bestDistance) {
						bestDistance = distance;
						opponent = candidate;
					}
				} else {
					int distance;
					if (candidate.type == 12 && !isDefeated(candidate) && !candidate.isAllied()
							&& candidate.getCurrentState() != 22
							&& (distance = Game.distance(this, candidate)) < bestDistance) {
						bestDistance = distance;
						opponent = candidate;
					}
				}
			}
		}
		if (opponent != null) {
			setTurretState(3);
		}
	}

	public final void chooseTurretTarget() {
		if (isHostile()) {
			acquirePlayer();
			return;
		}
		if (isAllied()) {
			acquireEnemy();
			return;
		}
		if (isFrenzied()) {
			stats[6] = 2;
			setTurretState(6);
		}
	}

	public final void mirrorArray(int[] values) {
		if (stats[2] == 3 || stats[2] == 7) {
			int temp = values[2];
			values[2] = values[0];
			values[0] = temp;
		}
	}

	public final void setTurretState(int newState) {
		switch (newState) {
		case 1:
			setDirectionalFrame(0, -1, 0);
			opponent = null;
			break;
		case 2:
			setDirectionalFrame(0, -1, 0);
			stats[3] = Balance.cooldownTime;
			opponent = null;
			break;
		case 3:
			setDirectionalFrame(15, 1, 0);
			break;
		case 4:
			setDirectionalFrame(5, -1, 0);
			stats[6] = Balance.aimTime;
			break;
		case 5:
			setDirectionalFrame(10, 1, 0);
			stats[3] = Balance.cooldownTime;
			break;
		case 6:
			setDirectionalFrame(5, 1, 0);
			break;
		case 7:
			setDirectionalFrame(22, 1, 2);
			spawnEffect(posX, posY, -1, false, true, false, 5);
			actorB = null;
			break;
		default:
			break;
		}
		// Record the old state before overwriting it.
		previousState = this.state;
		this.state = newState;
	}

	public final void updateTurret() {
		if (!isAllied()) {
			checkHits();
		}
		syncSprite();
		// When the frenzy countdown in stats[7] runs out, the turret turns hostile again (stats[5]
		// = 0) and enters cooldown.
		if (state != 7 && isFrenzied() && --stats[7] <= 0) {
			actorB = null;
			stats[5] = 0;
			setTurretState(2);
		}
		switch (state) {
		case 0:
			setTurretState(1);
			return;
		case 1:
			chooseTurretTarget();
			return;
		case 2:
			if (--stats[3] <= 0) {
				// Capture progress is cleared only when cooldown ends.
				stats[4] = 0;
				setTurretState(1);
				Game.player.cooldownDone = true;
				return;
			}
			break;
		case 3:
			if (isAnimationDone()) {
				setTurretState(4);
				return;
			}
			break;
		case 4:
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			if (--stats[6] <= 0) {
				setTurretState(5);
				return;
			}
			// Firing continues every frame while the target stays valid and within 480. Losing the
			// target drops the turret back to idle.
			if (opponent != null && !isDefeated(opponent) && Game.distance(this, opponent) <= 480
					&& !isUntargetable(opponent, this)) {
				faceActor(opponent);
				updateBox(2);
				if (!Game.isEmptyBox(attackBox)) {
					setAggression(1);
					onFire();
					int projectileType = getProjectileType();
					int spread = 0;
					int targetFlag;
					if (opponent == Game.player) {
						targetFlag = 5;
					} else {
						targetFlag = 0;
					}
					// mirrorArray swaps entries 0 and 2 in place, so the shot point is taken from
					// a copy; mirroring attackBox itself would leave it flipped for the next
					// frame's box test.
					System.arraycopy(attackBox, 0, Game.tempBox, 0, 4);
					mirrorArray(Game.tempBox);
					// fire from one of the two muzzle points of the box at random
					int xIndex = 0;
					int yIndex = 1;
					if (Game.randomRange(0, 2) == 1) {
						xIndex = 2;
						yIndex = 3;
					}
					int shotFlags = targetFlag | projectileFlags;
					Game.spawnProjectile(shotFlags, projectileType, Game.tempBox[xIndex], Game.tempBox[yIndex],
							getDamage(), posX, posY, false, 0, flags | 0x10);
					return;
				}
				break;
			}
			setTurretState(1);
			return;
		case 5:
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			if (--stats[3] <= 0) {
				setTurretState(1);
				return;
			}
			break;
		case 6: {
			// spins through all eight directions, firing once per step
			if (isAnimationDone()) {
				if (--stats[6] <= 0) {
					stats[6] = 2;
					// Directions wrap from 7 back to 0, and resetting stats[6] to 2 holds each
					// direction for two finished animations before turning again.
					stats[2] = ++stats[2] % 8;
				}
				// Re-entering the current state reloads the frame for the new direction;
				// previousState then equals state.
				setTurretState(state);
				return;
			}
			updateBox(2);
			if (Game.isEmptyBox(attackBox)) {
				return;
			}
			int projectileType = getProjectileTypeFor(stats[2]);
			int spread = 0;
			Game.spawnProjectile(7, projectileType, attackBox[0], attackBox[1], getDamage(), posX, posY, false, 0,
					flags);
			return;
		}
		case 7:
			// The actorC check creates the wreck sprite only once after the destruction animation
			// ends.
			if (isAnimationDone() && actorC == null) {
				actorC = new Sprite(Game.spriteSheets[2], screenX, screenY);
				actorC.setMode(14);
			}
			break;
		default:
			break;
		}
	}

	public final boolean isFrameReached() {
		if (stats[1] == sprite.animationId) {
			return true;
		}
		return false;
	}

	public final void drawSprite() {
		sprite.setPosition(screenX, screenY);
		sprite.draw();
	}

	// the player holds the key while standing in the box until stats[10] reaches 2000
	public final void updateSwitch() {
		if (!isFrameReached()) {
			if (sprite.frame < 0) {
				sprite.setFrame(sprite.getFrameCount() - 1);
			}
			return;
		}
		syncSprite();
		updateBox(1);
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, bodyBox)
				&& (((Actor) Game.player).state == 2 || ((Actor) Game.player).state == 12)) {
			Game.player.setInteracting(this, true);
			// The anchor tile is looked up once on first contact; the isNear calls below need
			// getTile(stats[8]) to return a tile.
			if (anchorTile == null) {
				anchorTile = getTile(this.stats[8]);
			}
			// Progress starts only on a fresh press while stats[10] is zero; after that, holding
			// the key adds frameDelta each frame.
			if (this.stats[10] == 0 && Game.isKeyPressed(16416)) {
				this.stats[10] += Game.frameDelta;
			}
			if (Game.isKeyHeld(16416) && this.stats[10] > 0) {
				this.stats[10] += Game.frameDelta;
				if (isNear(135, anchorTile.x, anchorTile.y)) {
					Game.showInteractPrompt = true;
					showPrompt();
				}
				// Progress is capped at 2000. The sprite is moved to animation stats[2], so
				// isFrameReached fails from then on unless stats[1] equals stats[2].
				if (this.stats[10] >= 2000) {
					this.stats[10] = 2000;
					sprite.setAnimation(this.stats[2], 1);
					syncSprite();
					Game.player.setInteracting(this, false);
					Game.clearKeys();
					applyTrigger(this.stats[7], false);
					if (this.stats[9] == 1) {
						Game.switchesActivated++;
					}
					Game.playSound(16);
					return;
				}
			} else {
				// Releasing drains progress back toward zero, clamped at 0, so the player must
				// hold for the full 2000 again.
				this.stats[10] -= Game.frameDelta;
				if (this.stats[10] < 0) {
					this.stats[10] = 0;
				}
				if (isNear(135, anchorTile.x, anchorTile.y)) {
					Game.showInteractPrompt = true;
					showPrompt();
					return;
				}
			}
		} else if (Game.player.interactTarget == this) {
			this.stats[10] = 0;
			Game.player.setInteracting(this, false);
		}
	}

	public final void drawCounter(int x, int y) {
		Player player = Game.player;
		if (player.focusTarget.posX - ((Actor) player).posX > 0) {
			x -= 43;
			y += 0;
		}
		SpriteSheet sheet = Game.spriteSheets[59];
		int value = player.comboCount;
		// Any state other than 2 switches to the digit set 12 frames further on.
		int frameOffset = state != 2 ? 12 : 0;
		int digit = 0;
		sheet.drawFrame(Game.currentGraphics, 98, 0, x + 23 + 0, y + 25 + 0, 0);
		sheet.drawFrame(Game.currentGraphics, 45 + frameOffset, 0, x + 30 + 0, y + 27 + 0, 0);
		// digits are drawn right to left
		while (value != 0) {
			sheet.drawFrame(Game.currentGraphics, 34 + frameOffset + value % 10, 0, x + 43 + digit * -9 + 0, y + 41 + 0, 0);
			value /= 10;
			digit++;
		}
		sheet.drawFrame(Game.currentGraphics, 44 + frameOffset, 0, x + 60 + 0, y + 41 + 0, 0);
	}

	public final void drawWithTether(Actor other) {
		Player player = Game.player;
		if (state != 5 && state != 6) {
			if (other == null) {
				return;
			}
			if (state == 2 && (other.type == 27 && other.isTethered() || player.isTethering(player.focusTarget))) {
				player.computeOffsets();
				int startX = Game.toScreenX(player.getAnchorX(3));
				int startY = Game.toScreenY(player.getAnchorY(3));
				// offsets is static, so this reads whatever the last computeOffsets call left;
				// null falls back to the anchor point.
				if (offsets != null) {
					startX = Game.toScreenX(((Actor) player).posX) + offsets[0];
					startY = Game.toScreenY(player.posY) + offsets[1];
				}
				int endX = Game.toScreenX(player.focusTarget.getAnchorX(0));
				int endY = Game.toScreenY(player.focusTarget.getAnchorY(0));
				if (player.focusTarget.isPlaying(365, 0) || player.focusTarget.isPlaying(370, 0)
						|| player.focusTarget.isPlaying(365, 0) || player.focusTarget.isPlaying(365, 0)) {
					player.focusTarget.computeOffsets();
					if (offsets != null) {
						endX = Game.toScreenX(((Actor) player.focusTarget).posX) + offsets[0];
						endY = Game.toScreenY(player.focusTarget.posY) + offsets[1] + 15;
					}
				}
				// the screen is rotated, so x and y swap when drawing
				Game.currentGraphics.setColor(-862322690);
				Game.currentGraphics.drawLine(480 - startY, startX, 480 - endY - -30, endX);
			}
			if (other.type == 27 && !other.isCrouching()) {
				sprite.setPosition(screenX, screenY - 50);
			} else {
				sprite.setPosition(screenX, screenY);
			}
			sprite.draw();
			if (isNotResting() && player.focusTarget != null) {
				drawCounter(sprite.x, sprite.y);
			}
			return;
		}
		sprite.setPosition(screenX, screenY);
		sprite.draw();
	}

	public static void drawTether(Enemy enemy, Actor other) {
		Actor player = Game.player;
		if (player.state != 68 && player.state != 69 && player.state != 78) {
			if (other == null) {
				return;
			}
			// In hard mode any tether already started is forced to phase 3, which draws nothing.
			if (isHardMode() && enemy.tetherPhase != 0) {
				enemy.tetherPhase = 3;
			}
			if (Game.activeCutscene != null) {
				return;
			}
			if (((Actor) enemy).state == 7) {
				return;
			}
			if (enemy.tetherSprite == null) {
				enemy.tetherSprite = new Sprite(Game.spriteSheets[0], Game.toScreenX(other.posX),
						Game.toScreenY(other.posY));
				enemy.tetherSprite.setAnimation(16, -1);
			}
			enemy.tetherSprite.update(Game.frameDelta);
			int offsetX = 0;
			int offsetY = 0;
			int drawX;
			int drawY;
			if (other.type == 27) {
				drawX = Game.toScreenX(other.posX);
				drawY = Game.toScreenY(other.posY) - 40;
			} else {
				if (other.type != 19) {
					return;
				}
				drawX = Game.toScreenX(other.posX);
				drawY = Game.toScreenY(other.posY) - 20;
			}
			int step = enemy.tetherTick / 3;
			switch (enemy.tetherPhase) {
			case 0:
				enemy.tetherSprite.setAnimation(19, 1);
				if (isHardMode()) {
					enemy.tetherPhase = 3;
					break;
				}
				enemy.tetherPhase = 1;
				break;
			case 1:
				// step is tetherTick / 3, so each of frames 21 to 31 shows for three ticks, and
				// tick 33 moves on to phase 2.
				if (step >= 11) {
					enemy.tetherSprite.setAnimation(32, 1);
					enemy.tetherPhase = 2;
					break;
				}
				enemy.tetherSprite.setAnimation(21 + step, 1);
				enemy.tetherTick++;
				break;
			case 2: {
				if (enemy.tetherSprite.animationId == 32 && enemy.tetherSprite.isFinished()) {
					enemy.tetherSprite.setAnimation(33, -1);
				}
				int startX = Game.toScreenX(enemy.getAnchorX(3));
				int startY = Game.toScreenY(enemy.getAnchorY(3));
				enemy.computeOffsets();
				if (offsets != null) {
					startX = Game.toScreenX(((Actor) enemy).posX) + offsets[0];
					startY = Game.toScreenY(enemy.posY) + offsets[1];
				}
				enemy.tetherTarget.updateBox(0);
				int endX = Game.toScreenX(enemy.tetherTarget.getAnchorX(0));
				int endY = Game.toScreenY(enemy.tetherTarget.getAnchorY(0));
				Game.currentGraphics.setColor(-862322690);
				// This uses the same rotated mapping as drawWithTether.
				Game.currentGraphics.drawLine(480 - startY, startX, 480 - endY - -30, endX);
				if (((Actor) enemy).state != 7) {
					enemy.tetherDirection = toDirection(enemy.angleTo(other, 0, 0));
					enemy.setFrame(enemy.frameFor(217, enemy.tetherDirection), -1);
				}
				break;
			}
			case 3:
				return;
			default:
				break;
			}
			enemy.tetherSprite.setPosition(drawX, drawY - 50);
			enemy.tetherSprite.draw();
			return;
		}
	}

	public final void drawTethers() {
		drawWithTether(Game.player.focusTarget);
		for (int index = 0; index < Game.enemyCount; index++) {
			if (Game.enemies[index].tetherTarget != null) {
				drawTether(Game.enemies[index], Game.enemies[index].tetherTarget);
			}
		}
	}

	public final void moveForward() {
		int heading = getHeading();
		posX += Game.fromFixed(deltaX * Game.cos(heading));
		posY += Game.fromFixed(deltaX * Game.sin(heading));
		// worldBounds holds min x, min y, max x, max y, and the step is clamped to it.
		posX = Game.clamp(posX, Game.viewport[0], Game.viewport[2]);
		posY = Game.clamp(posY, Game.viewport[1], Game.viewport[3]);
	}

	final void setPickupState(int newState) {
		switch (newState) {
		case 0:
			if (isHardMode()) {
				break;
			}
			stats[0] = 0;
			break;
		case 2:
			Game.player.notifyPickup(newState, true);
			break;
		case 6:
			stats[3] = Game.randomRange(0, 1500);
			break;
		default:
			break;
		}
		this.state = newState;
	}

	final boolean isNotResting() {
		if (stats[0] != 1) {
			return true;
		}
		return false;
	}

	final void snapToHome() {
		posX = homeTile.x;
		posY = homeTile.y;
		stats[0] = 1;
		if (stats[0] == 0) {
			posX = homeTile.x;
			posY = homeTile.y;
		} else if (isWithinDistance(2560)) {
			stats[0] = 2;
			return;
		}
		stats[0] = 1;
	}

	final boolean isOtherTarget(Actor other) {
		if (other != opponent && opponent != null && other != null && !Game.player.isAlly(opponent)) {
			return true;
		}
		return false;
	}
}
