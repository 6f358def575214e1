import javax.microedition.lcdui.Graphics;

/**
 * Game actor: placement, path following, projectile updates, freeze handling
 * and AI target selection.
 */
class Actor {

	int state;
	int quantity;
	int type;
	int posX;
	int posY;
	int aimIndex;
	int mercyTimer;
	int deltaX;
	int velocityY;
	int accelX;
	int timer;
	int screenX;
	int screenY;
	int flags;
	int[] stats;
	int[] forHits = new int[4];
	int[] bodyRect;
	int[] attackRect;
	public static PathNode[] pool = new PathNode[1000];
	int[] params;
	int animFrame;
	int action;
	AnimSprite sprite;        // primary sprite
	AnimSprite actorB;
	AnimSprite extraSprite;
	int id;
	AnimSet animSet;
	Actor owner;
	Actor partner;
	Actor target;
	boolean marked;
	static boolean paused;
	static int[][] rectTable = new int[20][4];
	PathNode homeNode;
	Actor currentTarget;
	static int tick = 0;                      // freeze countdown
	public PathNode activeItem;
	int[] savedStats;
	public static int count = 0;
	public static int cursorIndex = 0;
	static Actor[] units = new Actor[100];

	public static void queueOrderWithTarget(int type, int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, boolean withFlag62, Actor target) {
		if (type == 54) {
			Game.sendCommand(10);
		} else if (special) {
			Game.sendCommand(14);
			Game.spawnActor(x, y, 14, 0);
		} else {
			if (Mode.current() == 19 || Mode.current() == 21) {
				Mode.reset();
			}
			Game.sendCommand(15);
		}
		Actor actor = null;


		if (special) {
			if (withFlag62) {
				actor = Game.spawnActor(x, y, type, 62);
			}
		} else if (count >= 0) {

			if (count == 46) {
				actor = Game.spawnActor(x, y, type, count);
				actor.setAction(10);
			} else if (count == 49) {
				actor = Game.spawnActor(x, y, type, count);
				actor.setAction(Game.player.action);
			} else if (count == 61) {
				actor = Game.spawnActor(x, y, type, count);
				Game.captureProgress = 0;
				actor.flags |= 0x800;
				Game.showBanner(10, 10, 65535);
			} else {
				actor = Game.spawnActor(x, y, type, count);
			}
			if (actor != null) {
				// cursorIndex is consumed by one spawned actor and then reset.
				if (cursorIndex > 0) {
					actor.stats[3] = cursorIndex;
					cursorIndex = 0;
				}
			}
		}

		if (target == null) {
				target = Game.player;
		}



		actor.addFlags(2048);
		if (target.isInactive()) {
			actor.addFlags(1024);
		}

		Game.applyLevel(dir);
		if (resetPending && dir < 0) {
			Game.pendingLevel = -1;
			Game.clearKeys();
		}
		if (showHint) {
			Game.showBanner(2, 4, 0x10);
		}
	}

	public final boolean isAttackAnim() {
		int anim = getSpriteIndex();
		if (stats[0] == 13 && (anim == 4 || anim == 7 || anim == 8 || anim == 5 || anim == 6)) {
			return true;
		}
		return false;
	}

	// Spawns the blast actor (or queues a move on a miss), frees the linked unit and removes this actor
	public final void detonate(boolean hit) {
		if (hit) {
			// The blast keeps only the 0x200 and 0x400 bits of this actor's flags.
			Game.spawnActor(getCenterX(3), getCenterY(3), 2, 19).addFlags(flags & 0x600);
			Game.refreshActors();
			Game.showBanner(3, 3, 16);
			if (getSpriteIndex() == 4 && detachUnit(stats[4], false)) {
				stats[4] = -1;
			}
		} else {
			queueMove(posX, posY, -1, true, true, false, 18);
			if (detachUnit(stats[4], false)) {
				stats[4] = -1;
			}
		}
		destroy();
	}

	// Sets the control (stats[8..9]) and end (stats[10..11]) points of the throw curve
	public final void launchArc() {
		if (getSpriteIndex() == 5) {
			// World coordinates are 8.8 fixed point: the end point is 120 px to the side and 240
			// px down, and the control point is 60 px to the side and 15 px down.
			stats[10] = posX - 30720;
			stats[11] = posY + 61440;
			stats[8] = posX - 15360;
			stats[9] = posY + 3840;
			playAnim(7, 1);
			return;
		}
		if (getSpriteIndex() == 6) {
			stats[10] = posX + 30720;
			stats[11] = posY + 61440;
			stats[8] = posX + 15360;
			stats[9] = posY + 3840;
			playAnim(8, 1);
			return;
		}
		new StringBuffer().append("Do not suport this anim ai. uid = ").append(id).append(" anim: ").append(getSpriteIndex());
	}

	public final void updateProjectile() {
		switch (getSpriteIndex()) {
			case 2:
				if (isActiveFrame(3)) {
					for (int n = 0; n < Game.actorCount; n++) {
						Actor other;
						if ((other = Game.actors[n]) != null && other.stats[0] != 5 && other.stats[0] != 6 && other.stats[0] != 17
								&& other.stats[0] != 18 && other.stats[0] != 13 && Game.actorTouches(other, forHits)) {
							detonate(false);
							// Actors of kinds 22, 1 and 3 are not knocked into state 2 by the hit.
							if (other.stats[0] != 22 && other.stats[0] != 1 && other.stats[0] != 3) {
								other.state = 2;
							}
						}
					}
					return;
				}
				break;
			case 4:
				// The attack rectangle is built once, on first use, and reused afterwards.
				if (attackRect == null) {
					updateRect(0);
				}
				if (isActiveFrame(3) && Game.boxesOverlap(Game.player.bodyRect, attackRect)) {
					detonate(true);
				}
				for (int n = 0; n < Game.allActorCount; n++) {
					Actor other;
					if ((other = Game.allActors[n]).type == 27 && !isFinished(other) && other.isPhase5()) {
						other.updateRect(1);
						if (Game.boxesOverlap(attackRect, other.bodyRect)) {
							detonate(true);
						}
					}
				}
				return;
			case 7:
			case 8:
				// Position along the curve from start (stats[6..7]) through stats[8..9] to stats[10..11]
				Game.curvePoint(Game.toScreenX(stats[6]), Game.toScreenY(stats[7]), Game.toScreenX(stats[8]), Game.toScreenY(stats[9]),
						Game.toScreenX(stats[10]), Game.toScreenY(stats[11]), getAnimTime() * Game.curveScale / getAnimLength());
				screenX = Game.curveX;
				screenY = Game.curveY;
				syncWorldFromScreen();
				if (isActiveFrame(3)) {
					if (attackRect == null) {
						updateRect(0);
					}
					// Detonates on touching the player or on reaching the end of the curve,
					// whichever comes first.
					if (!Game.boxesOverlap(Game.player.bodyRect, attackRect) && !reachedEnd()) {
						break;
					}
					detonate(true);
				}
				break;
			default:
				break;
		}
	}

	public final void updateSpecial() {
		switch (stats[0]) {
			case 13:
				updateProjectile();
				break;
			default:
				break;
		}
	}

	public final boolean hasOwner() {
		if (owner != null) {
			return true;
		}
		return false;
	}

	public final void enterState(int newState) {
		switch (newState) {
			case 1:
			case 2:
				playAnim(1, -1);
				if (actorB == null) {
					actorB = new AnimSprite(getAnimation(), posX, posY);
					actorB.play(5, -1);
				}
				break;
			case 3:
				clearVelocity();
				// An 18 px per tick launch in 8.8 fixed point; updateMode integrates it while
				// velocityY stays positive and removes the actor otherwise.
				velocityY = -18 << 8;
				break;
			default:
				break;
		}
		state = newState;
	}

	private void drawUnit(Graphics g) {
		paintSelectionRing(g);
		if (this.stats[0] > 0 && this.stats[0] != 100) {
			this.sprite.frameOverride = this.stats[0];
		} else {
			placeSpriteAt(this.actorB, this.sprite.frame);
		}

		if (isAirborne()) {
			applyOffsetStep();
		}

		applyPosition();
		refreshFrame();
	}

	private void updateMode() {
		switch (state) {
			case 0:
				return;
			case 1:
				if (target != null) {
					posX = ((Actor) target).posX;
					posY = target.posY;
					return;
				}
				break;
			case 3:
				if (velocityY > 0) {
					timer = 768;
					integrate();
				} else {
					queueMove(posX, posY, -1, false, true, false, 2);
					actorB = null;
					destroy();
				}

				if (!collidesH(3)) {
					destroy();
				}
				break;
			default:
				break;
		}
	}

	public final void setState4(int newState) {
		switch (newState) {
		case 1:
			if (state == 0) {
				activeItem = findNode(stats[1]);
				timer = 34;
				accelX = 34;
				stats[2] = 6 << 8;
			}
			playAnim(7, -1);
			stats[2] = 0;
			break;
		case 2:
			queueMove(posX, posY, -1, false, false, false, 10);
			break;
		case 3:
			queueMove(posX, posY, -1, false, false, false, 10);
			playAnim(6, -1);
			Game.player.overlay.setTint(13, -1);
			break;
		default:
			break;
		}
		state = newState;
	}


	public final void advancePath() {
		// Kind 13 is a terminal node; the path never advances past it.
		if (activeItem.kind == 13) {
			return;
		}
		activeItem = findNode(activeItem.next);
			if (activeItem == null) {
					return;
			}
			if (activeItem.kind == 10) {
					stats[2] = activeItem.speed;
			} else if (activeItem.kind == 11) {
					// Solves v² = u² + 2·a·d for a; the divisor groups as (2·distance) << 8, so
					// speed 512 from rest over distance 10 gives 262144 / 5120 = 51. The distance
					// must not be zero, or the integer division throws.
					int n = (activeItem.speed * activeItem.speed - stats[2] * stats[2]) / (2 * Game.distance(posX, posY, activeItem.x, activeItem.y) << 8);
					timer = n;
					accelX = n;
			} else if (activeItem.kind == 13) {
					// Same formula with a target speed of 0, giving the deceleration that brings
					// the actor to rest on the node.
					int n = (0 - stats[2] * stats[2]) / (2 * Game.distance(posX, posY, activeItem.x, activeItem.y) << 8);
					timer = n;
					accelX = n;
			} else if (stats[2] > activeItem.speed) {
					timer = -34;
					accelX = -34;
			} else {
					timer = 34;
					accelX = 34;
			}
	}

	// Computes this step's velocity toward the active node without moving the actor
	final void computePathVelocity() {
		if (activeItem == null) {
			clearVelocity();
			return;
		}
		// Previews this step's acceleration without storing it; followTarget is what commits the
		// new speed to stats[2].
		int speed = stats[2] + timer;
		int startX = posX;
		int startY = this.posY;
		// Clamps so acceleration never overshoots the node's speed in the direction it is heading.
		if (timer > 0 && speed > activeItem.speed || timer < 0 && speed < activeItem.speed) {
			speed = activeItem.speed;
		}
		int targetX = activeItem.x;
		int targetY = activeItem.y;
		if (posX == targetX && this.posY == targetY) {
			clearVelocity();
			return;
		}
		int angle = Game.angleOf(targetX - posX, targetY - this.posY);
		deltaX = speed * Game.cos(angle) >> 8;
		velocityY = speed * Game.sin(angle) >> 8;
		// Snaps onto the node when the remaining distance on the dominant axis is no more than one
		// step, so the actor never oscillates around it.
		if (Game.abs(deltaX) > Game.abs(velocityY) && Game.abs(posX - targetX) <= Game.abs(deltaX)
				|| Game.abs(deltaX) <= Game.abs(velocityY) && Game.abs(this.posY - targetY) <= Game.abs(velocityY)) {
			posX = targetX;
			this.posY = targetY;
		} else {
			posX += deltaX;
			this.posY += velocityY;
		}
		// Turns the result into a delta and restores the position, so only deltaX and velocityY
		// change.
		deltaX = posX - startX;
		velocityY = this.posY - startY;
		posX = startX;
		this.posY = startY;
	}

	private boolean followTarget() {
		if (activeItem == null) {
			return true;
		}
		// Unlike computePathVelocity, this stores the new speed and really moves the actor; it
		// returns true once no node remains.
		stats[2] += timer;
		if (timer > 0 && stats[2] > activeItem.speed || timer < 0 && stats[2] < activeItem.speed) {
			stats[2] = activeItem.speed;
		}
		if (stepToward(activeItem.x, activeItem.y, stats[2])) {
			advancePath();
		}
		if (activeItem == null) {
			return true;
		}
		return false;
	}

	final void setCooldown(int value) {
		stats[5] = value;
	}

	static void updateTimeOfDay() {
		int baseHour = 13;

		// Scroll position in whole screen widths, rounded to the nearest, e.g. width 240 and
		// scrollX 2000 give (2000 + 120) / 240 = 8.
		int hour = (Game.player.scrollX + Screen.width / 2) / Screen.width;

		if (Game.player.isIdle) {
			baseHour = 20;
		}

		int index;
		if (hour >= 8 && hour < 12) {
			// Hours 8 to 11 count back down, so hour 8 with base 13 gives tint 17.
			index = baseHour + 12 - hour;
				Game.player.overlay.setNight(true);
		} else {
			index = baseHour + hour - 12;
				Game.player.overlay.setNight(false);
		}

		Game.player.overlay.setTint(index, -1);
	}

	private void updateMovement2() {
		int oldX = posX;
		int oldY = this.posY;

		Actor player = Game.player;

		switch (state) {
		case 1:
			this.stats[5]--;
			if (this.stats[5] < 0) {
				this.stats[5] = 0;
			}
			if (this.stats[5] <= 0) {
				// The unit follows its path only while the player's owner is this unit; otherwise
				// it drops back to state 0.
				if (player.owner != null && player.owner == this) {
					followTarget();
				} else {
					state = 0;
				}
			}

			if (this.stats[6] == 0) {
				// 256 is one pixel in 8.8 fixed point; smaller horizontal moves use the plain walk
				// or idle animation.
				if (posX - oldX >= 256) {
					playAnim(11, -1);
				} else if (posX - oldX <= -256) {
					playAnim(10, -1);
				} else if (posX == oldX && this.posY == oldY) {
					playAnim(6, -1);
				} else {
					playAnim(7, -1);
				}
			} else if (this.stats[6] == 1) {
				playAnim(27, -1);
			}

			break;
		case 2:
			if (player.owner != null && player.owner == this) {
				followTarget();
			}
			break;

			default:
				break;
		}

		// Deltas are recorded after movement so other code sees this tick's displacement.
		deltaX = (posX - oldX);
		velocityY = (this.posY - oldY);
	}

	// Copies position and stats[1..4] to the player or controller whose id is stats[5], then removes this actor
	private void broadcastState() {
		if (Game.controllers == null) {
			return;
		}

		// The player is checked first; a match there removes the actor without updating any
		// controller.
		Player2 stateData = Game.player;
		if (stateData.id == this.stats[5]) {
			stateData.stateSet = true;
			stateData.stateX = posX >> 8;
			stateData.stateY = posY >> 8;
			stateData.state1 = this.stats[1];
			stateData.state2 = this.stats[2];
			stateData.state3 = this.stats[3];
			stateData.state4 = this.stats[4];
			Player2.stateDelay = 8;
			destroy();
			return;
		}

	for (int i = 0; i < Game.controllerCount; i++) {
			UnitController other = Game.controllers[i];
			if (other.id == this.stats[5]) {
						other.dirty = true;
						other.viewX = posX >> 8;
						other.viewY = posY >> 8;
						other.viewWidth = this.stats[1];
						other.viewHeight = this.stats[2];
						other.viewOffsetX = this.stats[3];
						other.viewOffsetY = this.stats[4];
						other.fadeTimer = 8;
				}
		}
		destroy();
	}

	public static void startFreeze() {
		tick = Constants.freezeTicks;
	}

	public static void stopFreeze() {
		tick = 0;
	}

	public static boolean isFrozen() {
		if (tick > 0) {
			return true;
		}
		return false;
	}

	public static void tickFreeze() {
		// The countdown only runs while every relevant unit is idle and the player is not in state
		// 68. It ends once tick drops below 0, i.e. after freezeTicks + 1 counted ticks.
		if (isFrozen() && areAllIdle() && ((Actor) Game.player).state != 68) {
			--tick;
			if (tick < 0) {
				stopFreeze();
				// Clears stats[19] on every eligible unit; stopFreeze is reached again through
				// setFreezeState.
				endFreeze(0);
			}
		}
	}

	public static void endFreeze(int freezeFlag) {
		affectUnits(freezeFlag, -1);
	}

	public static void affectUnits(int state, int excludeId) {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && actor.id != excludeId && !actor.hasFlag(64) && actor.state != 34) {
				actor.setFreezeState(state);
			}
		}
	}

	public final void attackNearby2() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && actor.id != id && !actor.hasFlag(64) && actor.state != 34) {
				final int distance = Game.distance(actor, this);
				if (distance <= 160) {
					actor.setFacing(directionFromDelta(posX - actor.posX, posY - actor.posY));
				}
			}
		}
	}

	public static void resetAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && !actor.hasFlag(64)) {
				actor.startRest();
			}
		}
	}

	public static void updateAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && !actor.hasFlag(64) && !actor.isStunned() && actor.state != 34 && !actor.isPhase5()) {
				actor.startRetreat();
			}
		}
	}

	public static void releaseTargets() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (actor.type == 27 && !isFinished(actor) && actor.isPhase7() && actor.state != 54 && actor.isTargetable(Game.player, 0)) {
				actor.queueMove(actor.posX, actor.posY, -1, false, true, false, 1);
				// The owner's link back is cleared before the owner is destroyed, and only then is
				// this actor's owner reference dropped.
				actor.owner.target = null;
				actor.owner.destroy();
				actor.owner = null;
				actor.destroy();
				actor.removeChild();
			}
		}
	}

	public static boolean areAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor)) {
				return false;
			}
			// A type 6 actor counts as busy by its target's state, not its own.
			if (actor.type == 6 && !isFinished(actor.target)) {
				return false;
			}
			if (actor.type == 12 && !isFinished(actor)) {
				return false;
			}
		}
		return true;
	}

	public static void updateSpawnEffects() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (actor.type == 27 && !isFinished(actor)) {
				actor.actorB = new AnimSprite(Game.spriteSheets[59], actor.screenX, actor.screenY);
				actor.actorB.play(15, -1);
			}
		}
	}

	public static void clearAllEffects() {
		for (int i = 0; i < Game.inactiveCount; i++) {
			Actor actor = Game.inactiveActors[i];
			if (actor.type == 27 && actor.actorB != null) {
				actor.actorB = null;
			}
		}
	}

	public final void drawHealthBar() {
		if (target == null) {
			return;
		}

		// Health bar
		final int n = this.screenX - 10;
		final int n2 = this.screenY - 20;
		final int n3 = target.getHp();
		// The bar is 20 px at full health, so 5 of 100 gives 1 px. A positive hp that rounds to 0
		// px is drawn 2 px wide so it stays visible. stats[2] must be non-zero.
		int w = 20 * n3 / target.stats[2];
		if (w == 0 && n3 > 0) {
			w = 2;
		}
		Game.setColor(16711680);
		Game.fillRect(n, n2, w, 3);
		Game.setColor(0);
		Game.drawRect(n, n2, 20, 3);
	}

	public final void setFrame(int state, int endFrame, int flipType) {
		if (flipType == 0) {
			// Facings 5 to 7 reuse the frames of 3 to 1 mirrored, so facing 6 plays offset 2
			// flipped.
			if (stats[10] >= 5) {
				setFlipX(true);
				state += 8 - stats[10];
			} else {
				setFlipX(false);
				state += stats[10];
			}
		} else if (flipType == 1) {
			// This layout has three frames: 2 for facings 3 to 5, 1 for facings 2 and 6 (6
			// mirrored), 0 otherwise.
			if (stats[10] >= 3 && stats[10] <= 5) {
				state += 2;
				setFlipX(false);
			} else if (stats[10] == 2) {
				++state;
				setFlipX(false);
			} else if (stats[10] == 6) {
				++state;
				setFlipX(true);
			} else {
				setFlipX(false);
			}
		} else if (stats[10] >= 5) {
			setFlipX(true);
		} else {
			setFlipX(false);
		}

		playAnim(state, endFrame);
	}

	public final boolean canMoveTo(int worldX, int worldY) {
		return isAtDistance(worldX, worldY);
	}

	public final boolean isJumping() {
		if (getSpriteIndex() >= 28) {
			if (getSpriteIndex() <= 30) {
				return true;
			}
		}
		return false;
	}

	public final void updateSpeed() {
		if (isPhase7()) {
			return;
		} else if (isJumping()) {
			// 5 × 0x400 = 5120 while jumping, against 12800 otherwise; phase 7 keeps the current
			// value.
			aimIndex = 5 * 0x400;
			return;
		}
		aimIndex = 12800;
	}

	public final boolean isSpecialA() {
		if (stats[30] == 57 && stats[32] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isSpecialB() {
		if (stats[30] == 47 && stats[32] == 3) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus0() {
		if (stats[15] == 0) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus1() {
		if (stats[15] == 1) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus2() {
		if (stats[15] == 2) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus3() {
		if (stats[15] == 3) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus4() {
		if (stats[15] == 4) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus5() {
		if (stats[15] == 5) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus6() {
		if (stats[15] == 6) {
			return true;
		}
		return false;
	}

		public final boolean isPhase1() {
		if (stats[16] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isPhase2() {
		if (stats[16] == 2) {
			return true;
		}
		return false;
	}

	public final boolean isPhase3() {
		if (stats[16] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isPhase6() {
		if (stats[16] == 6) {
			return true;
		}
		return false;
	}

	public final boolean isPhase4() {
		if (stats[16] == 4) {
			return true;
		}
		return false;
	}

	public final boolean isPhase5() {
		if (stats[16] == 5) {
			return true;
		}
		return false;
	}

	public final boolean isPhase7() {
		if (stats[16] == 7) {
			return true;
		}
		return false;
	}

	public final boolean isPhase8() {
		if (stats[16] == 8) {
			return true;
		}
		return false;
	}

	public final void setFacing(int dir) {
		stats[10] = dir;
	}

	public final int getFacing() {
		return stats[10];
	}

	public final void setHp(int hp) {
		stats[1] = hp;
	}

	public final int getHp() {
		return stats[1];
	}

	public final void updateAI() {

		if (Game.player.isSwapLocked()) {
			if (isTargetCounted(this)) {
						setTransformed(false);
			} else {
				if (!isStructure()) {
								setTransformed(true);
				}
			}
		}
	}

	// Switches to action 95, saving the previous action in stats[35]; restores it when turned off
	public final void setTransformed(boolean transform) {
		if (transform) {
			if (action != 95) {
				// Guarded by action != 95, so a second call does not overwrite the saved action
				// with 95.
				stats[35] = action;
				setAction(95);
				setFlags(false);
				animFrame = 2;
			}
		} else {
			if (action == 95) {
				// The action is restored directly, without setAction.
				action = stats[35];
				setFlags(true);
				animFrame = stats[32];
			}
		}
	}

	public final void startRetreat() {
		setFacing(directionFromDelta(((Actor) Game.player).posX - posX, Game.player.posY - posY));
		setFrame(0, -1, 0);
		this.state = 1;
	}

	public final void startRest() {
		if (!isStunned()) {
			if (state != 13) {
				if (state != 34) {
					setAction2(13);
					stats[13] = 0;
			stats[26] = stats[14];
				}
			}
		}
	}

	public final boolean isStunned() {
		if (stats[19] == 1) {
			return true;
		}
		return false;
	}

	public final void setFreezeState(int state) {
		if (Game.player.isInDeathCam()) {
			return;
		}
		if (state == 1) {
			startFreeze();
		} else if (state == 0) {
			stopFreeze();
		}
		stats[19] = state;

		// stats[27] is refilled from stats[28] only when it has run out.
		if (stats[27] <= 0) {
			stats[27] = stats[28];
		}
	}

	// Number of bits set in the low byte of stats[11]
	public final int countSlots() {
		int setCount = 0;
		for (int bit2 = 0; bit2 <= 7; bit2++) {
			if ((stats[11] & 1 << bit2) != 0)
				setCount++;
		}
		return setCount;
	}

	public final boolean hasMultipleSlots() {
		if (countSlots() > 1) {
			return true;
		}
		return false;
	}

	public final void rotateSlot() {
		if (!hasMultipleSlots()) {
			return;
		}
		--stats[13];
		// stats[13] counts down to the next rotation and is refilled from stats[14].
		if (stats[13] <= 0) {
			stats[13] = stats[14];
			// Scans from the slot after the current facing and wraps modulo 8, so with stats[11] =
			// 0b00100101 and facing 0 the next facing is 2. Eight tries come back to the current
			// slot if no other bit is set.
			int bitPos = (stats[10] + 1) % 8;
			for (int k = 0; k < 8; ++k) {
				if ((1 << bitPos & stats[11]) != 0) {
					stats[10] = bitPos;
					setAction2(state);
					break;
				}
				bitPos = ++bitPos % 8;
			}
		}
	}

	public final void clearTargets() {
		for (int i = 33; i <= 34; i++) {
			stats[i] = -1;
		}
	}

	public final void addTarget(int targetId) {
		// Only two target slots exist, stats[33] and stats[34]; when both are taken the new id is
		// dropped.
		for (int i = 33; i <= 34; i++) {
			if (stats[i] == -1) {
				stats[i] = targetId;
				return;
			}
		}
	}

	public final boolean containsTarget(int targetId) {
		for (int i = 33; i <= 34; i++) {
			if (stats[i] == targetId) {
				return true;
			}
		}
		return false;
	}

	public final boolean searchTarget() {
		boolean matchTitle = false;
		if (isFrozen() || Game.player.isInDeathCam() || state == 34 || hasStatus6() || isPhase3() || isPhase6() || isPhase8()) {
			return false;
		}

		// While a type 27 target is held, no new search is made.
		if (currentTarget != null && currentTarget.type == 27) {
			return true;
		}

		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			// Only finished type 27 actors not already held in the two target slots are
			// considered.
			if (actor.type != 27 || !isFinished(actor) || containsTarget(actor.id)) {
				continue;
			}
			matchTitle = anyStateMatch(actor, this) && isFacingTarget(actor, 0) && Game.distance(actor, this) <= 240 && !hasLineOfSight(posX, posY, actor.posX, actor.posY, 0);
			if (matchTitle) {
				addTarget(actor.id);
				if (actor.state == 45 || actor.state == 46) {
					startRest();
					return false;
				}
				currentTarget = actor;
			}
		}
		return matchTitle;
	}


}
