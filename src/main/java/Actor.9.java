import javax.microedition.lcdui.Graphics;

/**
 * Map actor whose positions and boxes are 24.8 fixed point: shift right by 8 for pixels, so 480 *
 * 256 is 480 px. Screen coordinates assume an 800 x 480 view, which is why 400 and 240 appear as
 * centre offsets.
 */
class Actor {
	int state;
	int extraValue;
	int type;
	int posX;
	int posY;
	int deltaX;
	int velocityY;
	int timer;
	int screenX;
	int screenY;
	int flags;
	int[] stats;
	int[] bounds = new int[4];
	int[] path;
	int[] bounds2;
	public static MapTile[] nodes = new MapTile[1000];
	int slotIndex;
	Sprite sprite;
	Sprite actorB;
	Sprite effect;
	int frameCounter2;
	Actor attached;
	Actor owner;
	Actor assistTarget;
	Actor target;
	boolean active;
	static short[] activeIndices = new short[500];
	static int[] bounds3 = new int[4];
	static boolean paused;
	static int[][] dirTable = new int[20][4];
	MapTile animation;
	Actor linkedActor;
	static int tick = 0;
	public MapTile activeItem;
	public boolean visible = true;
	public static int boostTime;
	static Actor[] units = new Actor[100];

	// Runs the trigger behaviour selected by stats[2].
	private void runBehavior() {
		switch (this.stats[2]) {
			case 0:
				break;
			case 1: {
				// Fires only while the player overlaps the box, after the stats[9] delay has run
				// out and on frames that are a multiple of stats[10]. stats[10] must be non-zero.
				if (Game.boxesOverlap(Game.player.path, this.bounds) && --this.stats[9] <= 0 && Game.frameCounter % this.stats[10] == 0) {
					Game.spawnActor(((Actor) Game.player).posX + Game.toFixed(Game.randomRange(-40, 40)), Game.player.posY + Game.toFixed(Game.randomRange(-40, 40)), 7, 1).markInactive();
					// stats[3] counts spawns left in this burst. At zero the delay is re-armed
					// from stats[8] and the next burst gets 1..stats[4] spawns.
					if (--this.stats[3] <= 0) {
						this.stats[9] = this.stats[8];
						this.stats[3] = Game.randomRange(1, this.stats[4]);
					}
					return;
				}
				break;
			}
			case 2: {
				if (Game.player.owner == null && (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds2) || Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.path)))
				{
					Game.player.owner = this;
					int dx = this.bounds[2] - this.bounds[0], dy = this.bounds[3] - this.bounds[1];
					// stats[3] == 0 measures the diagonal from top-left to bottom-right. Otherwise
					// dy is flipped so the angle follows the opposite diagonal.
					if (this.stats[3] == 0)
						this.stats[5] = Game.angleOf(dx, dy);
					else
					{
						dy = this.bounds[1] - this.bounds[3];
						this.stats[5] = Game.angleOf(dx, dy);
					}
					int ratioX = Game.normalize(dx >> 8), ratioY = Game.normalize(dy >> 8);
					// place the player on the slope through the box
					if (this.stats[3] == 1)
					{
						Game.player.posY = this.bounds[3] - (((Actor) Game.player).posX - this.bounds[0]) * ratioY / ratioX;
					}
					else
					{
						Game.player.posY = this.bounds[1] + ((((Actor) Game.player).posX - this.bounds[0]) * ratioY / ratioX);
					}
					// Action 20 is what the player returns to on leaving the box, so it is not set
					// again here.
					if (this.stats[14] != 20)
					{
						Game.player.setAction(this.stats[14]);
					}
				}
				else if (Game.player.owner == this && !Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds))
				{
				Game.player.owner = null;
				Game.player.setAction(20);
				}
				break;
			}
			case 3: {
				if (Game.boxesOverlap(Game.player.path, bounds))
				{
					if (this.stats[3] == 1)
					   {  Game.setNextStage(this.stats[6]);
						  Game.setStageReward(this.stats[8]);
					   }
					else Game.stageFailed();
					this.destroy();
				}
				break;
			}
			case 4:{
				// stats[9] == stats[8] means armed but not counting. Once tick is non-zero,
				// stats[8] is bumped so the countdown starts on the next call.
				if (this.stats[9] != this.stats[8])
				{
					this.stats[9]--;
					if ( this.stats[9] <= 0 )
					{
						Game.onTimeUp();
						this.destroy();
						return;
					}
				}
				else
				{
					if ( Actor.tick != 0 )
					{
						this.stats[8]++;
						return;
					}
				}
				break;
			}
			case 5:{
				   if(Game.boxesOverlap(Game.player.bounds, this.bounds))
					{
						Game.player.abilityChanged = true;
						// stats[10] is a bit index and must stay within 0..31. The bit is kept in
						// the saved mask too, so the ability survives a reload.
						Game.abilityMask |= 1 << this.stats[10];
						Game.savedAbilityMask |= 1 << this.stats[10];
						this.destroy();
					}
				break;
			}
			case 6: {
				break;
			}
			case 7: {
				break;
			}
			case 8:
			{
				break;
			}
			case 9:
			{
				if (Game.boxesOverlap(Game.player.path, this.bounds))
				{
					final Actor re;
					if ((re = Game.findActor(this.stats[15])) != null) {
						re.refresh();
						re.beginAction(35);
					}
					this.destroy();
				}
				break;
			}
			case 10: {
				break;
			}
			case 11: {
				if (Game.boxesOverlap(Game.player.path, bounds))
				{
					if (this.stats[15] < 0) this.updateAllIdle();
					else
					{
						final Actor re;
						if ( (re = Game.findActor(this.stats[15])) != null)
						{
							re.startRetreat();
						}
					}
					this.destroy();
				}
				break;
			}
			case 12: {
				if (Game.boxesOverlap(this.bounds, Game.player.bounds))
				{
					if (this.stats[15] < 0) this.endFreeze(1);
					else
					{
						final Actor re;
						if ((re = Game.findActor(this.stats[15])) != null) re.freeze(1);
					}
					this.destroy();
				}
				break;
			}
			case 13: {
				if (Game.boxesOverlap(Game.player.path, this.bounds))
				{
					if (this.stats[15] < 0) this.resetAllIdle();
					else
					{
						final Actor re;
						if ((re = Game.findActor(this.stats[15])) != null) re.startRest();
					}
					this.destroy();
				}
				break;
			}
			case 14:
			{
				if (Game.boxesOverlap(this.bounds, Game.player.path))
				{
					applyEffect(Game.player, 40, 0, 0, 0, -1);
					if ( Game.player.hurtTimer <= 0 ) Game.player.hurtTimer = 16;
					Game.playEffect(8, 85, 90, 0, 0, 800, 480);
				}
				break;
			}
			case 15: {
				if (Game.boxesOverlap(Game.player.path, this.bounds))
				{
					Actor re = Game.findActor(this.stats[15]), enemy = Game.findActor(this.stats[16]);
					if (re != null && enemy != null)
					{
						re.assistTarget = enemy;
						if (re.posX < enemy.posX) re.setFacing(2);
						else re.setFacing(6);
						re.beginAction(30);
					}
					this.destroy();
				}
				break;
			}
			case 16: {
				if (Game.boxesOverlap(this.bounds, Game.player.bounds))
				   Game.flowStart = this;
				break;
			}
			
			case 17:// shifts the player, the view and nearby actors to the linked flow start
			{
				// Only the exit whose frameCounter2 matches the last entered flow start
				// (stats[15]) moves anything.
				if (Game.flowStart != null && Game.flowStart.stats[15] == this.frameCounter2)
				{
					int nest = Game.flowStart.bounds[3], flowy = this.bounds[3];
					// Without braces, the view check below runs only while the player overlaps
					// this box.
					if (Game.boxesOverlap(this.bounds, Game.player.bounds))
					if ( Game.viewTop + 480 <= (flowy >> 8) )
					{
						// Keeps the view's offset to the box bottom while moving it to the target
						// box. Example: nest 1000 px, flowy 3000 px, viewTop 2500, velocityY 0
						// gives 1000 + 2980 - 3000 - 480 = 500, which is still 500 px above the
						// bottom.
						Game.viewTop = (nest >> 8) + (Game.viewTop + 480 - ((flowy + Game.player.velocityY) >> 8)) - 480;
						Game.cameraY = (nest >> 8) + (Game.cameraY + 480 - ((flowy + Game.player.velocityY) >> 8)) - 480;
						final int flowD = Game.player.posY - flowy;
						Game.player.posY = nest + flowD;
						for (int i = 0; i < Game.auxActorCount; i++)
						{
							final Actor re;
							if ((re = Game.auxActors[i]) != null && re.type == 39)
							if ( Game.inRange(re.posY, nest, flowy) )
							{
								re.reset();
							}
						}
						for (int i = 0; i < Game.actorCount; i++)
						{
							final Actor re;
							if ((re = Game.actors[i]) != null
									&& (re.type == 4 && Game.behaviorTypes[re.stats[0]] == 2 || re.type == 6
									|| re.type == 7 || re.type == 2 || re.type == 7 && re.stats[0] == 50 || re.type == 27
									|| re.type == 5 && re.isNearlyFinished() || re.type == 26)) {
								// Listed actors keep their offset from the box bottom, so they
								// move with the player.
								re.posY = nest + (re.posY - flowy);
								if ( re.type == 7 && re.stats[0] == 50 ) {
									// These actors carry their own box, which has to follow the
									// new posY.
									re.updateBox(3);
								}
							}
						}
						Game.refreshView();
					}
				}
				break;
			}
			case 19:
			{
				if (((Actor) Game.player).state != 26 && Game.boxesOverlap(this.bounds, Game.player.bounds))
				{
				   Game.player.changeState(26);
				}
				break;
			}
	case 20: {
		break;
	}
	case 21: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds))
		{
			Game.player.specialArea = this.stats[3] == 1;
		}
		break;
	}
	case 22: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			Game.player.reversed = !Game.player.reversed;
			this.destroy();
		}
		break;
	}
	case 23: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			Game.player.altArea = this.stats[3] == 1;
		}
		break;
	}
	case 24: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			Actor re = Game.findActor(this.stats[15]);
			re.stats[5] = this.stats[8];
			this.destroy();
		}
		break;
	}
	case 25: {

		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds) && !Game.player.isSuspended() && (((Actor) Game.player).state == 2 || ((Actor) Game.player).state == 12)) {

			if (this.owner == null) {
				Actor se;
				for (int i = 0; i < Game.actorCount; i++) {
					se = Game.actors[i];
					if (se.type == 4 && Game.containsPoint(se.posX, se.posY, this.bounds))
						if (se.isGatherable()) {
							this.owner = se;
							break;
						}
				}
			}
			if (this.assistTarget == null)
				this.assistTarget = Game.findActor(this.stats[16]);
			if (this.activeItem == null)
				this.activeItem = this.findNode(this.stats[15]);
			// Load 144 is the prompt shown at the linked node. The node lookup is cached after the
			// first call.
			if (this.attachAt(144, this.activeItem.positionX, this.activeItem.positionY)) {
				Game.showInteractPrompt = true;
				this.activateChild();
			}
			if (Game.isKeyPressed(32 + 16384)) {
				if (this.assistTarget != null)
					this.assistTarget.refresh();
				Game.player.launcher = null;
				Actor se;
				// No break: if several suspended launchers qualify, the last one in the list wins.
				for (int i = 0; i < Game.actorCount; i++) {
					se = Game.actors[i];
					if (se.type == 27 && se.isSuspended() && se.canAttackNow() && Game.containsPoint(se.posX, se.posY, this.bounds)) {
						Game.player.launcher = se;
					}
				}
				Game.player.changeState(66);
				// The prompt child is removed before this actor is destroyed, so it is not left on
				// screen.
				this.removeChild();
				this.destroy();
			}
		} else
			this.deactivateChild();
		break;
	}
	case 26: {
		// rewrites the 40 px map tiles covered by the box
		int tile;
		// The tiles are only rewritten while the tile at this actor differs from stats[6], so a
		// finished box costs one check per frame.
		if ((tile = this.stats[6]) != this.getTileId()) {
			// Tiles are 40 px and both ends are inclusive. Example: bounds[0] = 100 px and
			// bounds[2] = 130 px cover tiles 2..3.
			int left = (this.bounds[0] >> 8) / 40;
			int top = (this.bounds[1] >> 8) / 40;
			int right = (this.bounds[2] >> 8) / 40;
			int bottom = (this.bounds[3] >> 8) / 40;
			for (int tx = left; tx <= right; tx++) {
				for (int ty = top; ty <= bottom; ty++) {
					Game.setTile(tx, ty, tile);
				}
			}
		}
		break;
	}
	case 27: {
		this.decayClock();
		if (Actor.boostTime <= 0) {
			Game.onTimeUp();
			this.destroy();
		}
		break;
	}
	case 28: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			Game.triggerEvent(this.stats[6], this.stats[7], this.stats[9]);
			this.destroy();
		}
		break;
	}
	case 29: {
		// The mount is released every frame and only reclaimed while it stays ridden inside the
		// box.
		if (Game.player.mount != null)
			Game.player.mount.owner = null;
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			if (Game.player.isRiding()) {
				Game.player.mount.owner = this;
				if (this.activeItem == null)
					this.activeItem = this.findNode(this.stats[15]);
				if (this.attachAt(144, this.activeItem.positionX, this.activeItem.positionY)) {
					Game.showInteractPrompt = true;
					this.activateChild();
				}
				if (Game.isKeyPressed(1 << this.stats[10])) {
					Game.findActor(this.stats[16]).refresh();
					this.removeChild();
					this.destroy();
				}
			} else
				this.deactivateChild();
		} else
			this.deactivateChild();
		break;
	}
	case 30: {
		// Modes 6 and 7 mean the transition is already under way. Before that, the player is held
		// still while the screen fades out.
		if (Game.currentMode() != 6 && Game.currentMode() != 7) {
			Game.player.halt();
			Game.updateFade();
			if (Game.fadeState == 0) {
				Game.fadeOut();
				return;
			}
			if (Game.fadeState == 1 && Game.fadeLevel == 255) {
				// The pending resource is loaded at most once, at full black, before the view
				// jumps.
				if (Game.override != null) {
					Game.override = null;
					Game.applySetting(Game.defaultSetting);
				}
				Game.setMode(6);
				// Centres the view on this actor, and the cursor on the view, in the 800 x 480
				// screen.
				Game.setCamera((this.posX >> 8) - 400, (this.posY >> 8) - 240);
				Game.player.cursorX = Game.cameraX + 400;
				Game.player.cursorY = Game.cameraY + 240;
				Game.queueEvent(31);
				return;
			}
			break;
		}
		if (Game.currentMode() == 6) {
			if (Game.fadeLevel == 255)
				Game.fadeIn();
			// Fading in happens in mode 6, and the trigger ends when the fade reaches 0. Mode 7
			// leaves it idle.
			if (Game.fadeLevel == 0) {
				Game.player.changeState(19);
				this.destroy();
			}
		}
		break;
	}
	case 31: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1) {
				if (!Game.player.isTransformed() && ((Actor) Game.player).state != 78)
					Game.player.changeState(6);
			} else if (Game.player.isTransformed() && ((Actor) Game.player).state != 78) {
				Game.player.changeState(2);
			}
		}
		break;
	}
	case 32: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1) {
				if (!Game.player.hasFlag(512)) {
					Game.player.addFlags(512);
					Game.player.setAction(70);
				}
			} else if (Game.player.hasFlag(512)) {
				Game.player.clearFlags(512);
				Game.player.setAction(20);
			}
		}
		break;
	}
	case 33: {
		for (int i = 0; i < Game.areaActorCount; i++) {
			final Actor re;
			if ((re = Game.areaActors[i]) != null)
				this.checkInteraction(re);
		}
		break;
	}
	case 34: {

		if (this.target == null)
			this.target = Game.findActor(this.stats[16]);
		if (this.assistTarget == null)
			this.assistTarget = Game.findActor(this.stats[15]);

		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1)
			{
				this.target.refresh();
				if (this.assistTarget != null)
					this.assistTarget.suspend();
			} else {
				this.target.suspend();
				if (this.assistTarget != null)
					this.assistTarget.refresh();
			}
		}
		break;
	}
	case 35: {
		if (this.animation == null)
			this.animation = this.findNode(this.stats[15]);
		// Event 36 fires only when the node leaves state 13, not when it stays there.
		if (this.animation.state == 13 && this.stats[9] != 13)
		{
			Game.queueEvent(36);
		}
		this.animation.state = this.stats[9];
		this.destroy();
		break;
	}
	case 36: {
		if (Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds)) {
			if (this.target == null)
				this.target = Game.findActor(this.stats[16]);
			if (this.owner == null)
				this.owner = Game.findActor(this.stats[15]);
			if (this.target != null)
				this.target.setAction(this.stats[14]);
			if (this.owner != null)
				this.owner.setAction(this.stats[14]);
		}
		break;
	}
	case 37: {

		int flow = this.bounds[3];
		int jay = this.bounds[1];
		// The player is moved down to the same offset from this line, 480 px below the box top.
		// The view top snaps to the box top.
		int flowfield = this.bounds[1] + 480 * 256;
		if (Game.boxesOverlap(this.bounds, Game.player.bounds))
		{
			if (Game.viewTop + 480 <= (flow >> 8))
			{
				int xeg = Game.player.posY - flow;
				Game.player.posY = flowfield + xeg;
				Game.player.owner.posY = Game.player.posY;
				Game.viewTop = jay >> 8;
				Game.cameraY = Game.viewTop;
				Game.refreshView();
				this.destroy();
			}
		}
		break;
	}
	case 38: {

		// Counts down by elapsed time rather than by frames, and fires once when it drops below
		// zero.
		this.stats[9] -= Game.elapsed;
		if (this.stats[9] < 0) {
			Game.timeUp = true;
			this.destroy();
		}
		break;
	}
	default:
			break;
		}
	}

	public static void updateViewport(boolean actorChanged) {
		// Focus flag 1024 is set or cleared on the player, the companion and any mount together.
		// Layers are cleared and the view marked dirty only when focus actually changes.
		if (Game.hoverEnabled || actorChanged) {
			if (Game.hoveredActor == null)
			{
				if (Game.focusActive) {
					Game.player.clearFlags(1024);
					Game.companion.clearFlags(1024);
					if (Game.player.mount != null)
						Game.player.mount.clearFlags(1024);
				}
				if (Game.focusActive) {
					Sprite.clearLayer(0);
					Sprite.clearLayer(2);
					Sprite.clearLayer(3);
					Game.viewDirty = true;
				}
				Game.focusActive = false;
			} else {
				if (!Game.focusActive)
					Sprite.clearLayer(1);
				Player2.focusBox[0] = Game.hoveredActor.bounds[0];
				Player2.focusBox[1] = Game.hoveredActor.bounds[1];
				Player2.focusBox[2] = Game.hoveredActor.bounds[2];
				Player2.focusBox[3] = Game.hoveredActor.bounds[3];
				Game.player.addFlags(1024);
				Game.companion.addFlags(1024);
				if (!Game.focusActive)
					Game.viewDirty = true;
				Game.focusActive = true;
				if (Game.player.mount != null)
					Game.player.mount.addFlags(1024);
			}
		}
	}

	private void markHovered() {
		if (!Game.hoverEnabled)
			return;
		boolean ink = Game.boxesOverlap(Game.player.path, this.path);
		// The cursor is in pixels, so it is shifted into fixed point before testing the hover box.
		if (ink || (Game.controlMode == 6 && Game.containsPoint(Game.player.cursorX << 8, Game.player.cursorY
												<< 8, this.path))) {
			Game.hoveredActor = this;
		}
	}

	final void paintTooltip(final Graphics g) {
		if (!Game.useFixedHud())
			this.updateTooltip();
		FrameLoader frame;
		(frame = Game.fonts[3]).setStyle(0);
		// The tooltip text is three lines, and its height places the box above the actor.
		if (Game.useFixedHud() == false) {
			frame.setText(Game.getText(277) + "\n" + Game.getText(275) + "\n"
					+ Game.getText(276));
		}
		int loved = frame.getHeight() ;
		switch(this.getSpriteIndex()) {
		case 58:
			int xx = this.screenX, yx =  this.screenY - 50 - loved;
		if (Game.useFixedHud()) {
			FrameLoader frame2;
			(frame2 = Game.fonts[4]).setStyle(4);
			frame2.setText(Game.getText(277));
			Game.setColor(0x7f000000);
			Game.fillRect(g, 396 - ((FrameLoader.textWidth() >> 1) ), 0, FrameLoader.textWidth() + 12, 40);
			// Blinks: drawn on 2 of every 4 frames.
			if (Game.frameCounter % 4 >= 2) frame2.drawString(g, Game.getText(277), 402, 2, 17);
			return;
		}

			if (Game.frameCounter % 4 >= 2) {
		Game.setColor(0x7f000000);
		Game.fillRect(g, this.screenX - ((FrameLoader.textWidth() >> 1) ) - 10, this.screenY - 97, FrameLoader.textWidth() + 20, 47);
		frame.drawString(g, Game.getText(277) , xx,  yx + loved / 2, 33);
	}

break;

case 59:
	if (!Game.useFixedHud()) {
	Game.setColor(0x7f000000);
	Game.fillRect(g, this.screenX - ((FrameLoader.textWidth() >> 1) ) - 10, this.screenY - 97 - 0, FrameLoader.textWidth() + 20, 47);
    // Layout 16 swaps the order of the two lines.
    if ( Game.layoutId == 16 )
    {
	frame.drawString(g, Game.getText(276), this.screenX, this.screenY - 50 - loved, 33);
	frame.drawString(g, Game.getText(275), this.screenX, this.screenY - 50, 33);
}
else {
	frame.drawString(g, Game.getText(275), this.screenX, this.screenY - 50 - loved, 33);
	frame.drawString(g, Game.getText(276), this.screenX, this.screenY - 50, 33);

}
}
return;
	}
	}

	final void handleTouch() {
		switch (this.getSpriteIndex()) {
			case 58: {
				// Sprite 58 is the used state. stats[5] then counts frames until removal.
				if (--this.stats[5] <= 0)
					this.destroy();
				break;
			}
			case 59: {
				if (anyStateMatch(this, Game.player) && ((Actor) Game.player).state != 63 && Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, this.bounds))
				{
					// stats[5] is read as a node index here and is overwritten just below with the
					// event duration, so the order matters.
					if (this.stats[5] >= 0) Game.eventNode = this.findNode(this.stats[5]);
					else Game.eventNode = null;
					Game.beginEvent();
					this.setFrame(58,-1);
					this.stats[5] = Settings.eventDuration;
					if (Game.useFixedHud() ) {
						this.setAction(100);
						this.addFlags(12);
					}
					Game.queueEvent(9);
				}
				break;
			}
			default:
				break;
		}
	}

	private boolean spawnUnit(int kind, int firstIndex, int secondIndex, int x, int y) {
		final short[] ss = new short[15];
		ss[0] = 9;
		ss[1] = -1;
		ss[2] = (short) (x);
		ss[3] = (short) (y);
		ss[4] = (short) (kind);
		// Fixed layout of the spawn record passed to create(9, ...). Index 4 holds the sprite to
		// load, and 10 and 11 hold the two indices.
		ss[7] = 50;
		ss[8] = 50;
		ss[9] = 0;
		ss[10] = (short) (firstIndex);
		ss[11] = (short) (secondIndex);
		ss[5] = 0;
		ss[6] = 100;
		ss[13] = 0;
		ss[14] = 0;
		final Actor rif;
		if ((rif = create(9, ss)) != null) {
			this.attached = rif;

			// Mode 3 makes the child's own updateState do nothing, so it only shows or hides under
			// this parent.
			this.attached.stats[7] = 3;
			if (this.isSuspended())
				this.attached.addFlags(1024);
		} else
			return false;
		return true;
	}

	final boolean attachAt(int loadId, int x, int y) {
		// A negative load id never attaches. An existing child is reused and moved instead of
		// being spawned again.
		if (loadId < 0) return false;
		if ( this.attached == null ) {
			if (!this.spawnUnit(loadId, 0, 0, x, y))
				return false;
		} else if ( this.attached != null ) {
			this.attached.setFrame(loadId, -1);
			this.attached.posX = (x);
			this.attached.posY = (y);
		} else return false;
		return true;
	}

	final void removeChild() {
		if (this.attached != null) {
			this.attached.destroy();
			this.attached = null;
		}
	}

	final void activateChild() {
		if ( this.attached != null ) {
			// Shows the child by clearing 0x10 and setting 0x8 and 0x4. deactivateChild reverses
			// exactly these three bits.
			this.attached.flags &= ~0x10;
			this.attached.flags |= 0x8;
			this.attached.flags |= 0x4;
			if (this.isSuspended()) {
				this.attached.addFlags(1024);
			} else {
				this.attached.clearFlags(1024);
			}
		}
	}

	final void deactivateChild() {
		if ( this.attached != null ) {
			this.attached.flags |= 0x10;
			this.attached.flags &= ~0x8;
			this.attached.flags &= ~0x4;
		}
	}


	final void placeEffect(int loadId) {
		if ( this.attachAt(loadId, this.posX + this.deltaX, this.bounds[1]) ) this.activateChild();
	}

	private void updateState() {
		// stats[7] picks the visibility mode. stats[3] records that the player has been inside,
		// and stats[4] == 1 destroys this actor the first time the player leaves.
		switch (this.stats[7]) {
			case 0:
			case 2:
			{
				if (anyStateMatch(this, Game.player) && Game.boxesOverlap(Game.player.path, this.bounds)) {
					this.flags &= ~0x10;
					this.stats[3] = 1;
				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						this.actorB = null;
						return;
					}
					this.flags |= 0x10;
					this.actorB = null;
				}
			}
			break;
			case 1:
			{

				if (anyStateMatch(this, Game.player)&& Game.boxesOverlap(Game.player.path, this.bounds)) {
					// Flag 0x20 locks visibility. Otherwise this actor hides while the player's
					// own child is showing.
					if ((this.flags & 0x20) == 0) {
						if (Game.player.attached != null && (Game.player.attached.flags & 0x10) == 0) {
							this.flags |= 0x10;
						} else
							this.flags &= ~0x10;
					}
					this.stats[3] = 1;

				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						this.actorB = null;
						return;
					}
				}
			}
			break;
			case 3:
			{
				break;
			}
			case 4:
			{

				// Removed as soon as its box is in the screen box while the state check holds.
				if (anyStateMatch(this, Game.player)&& Game.isInArea(this.bounds, Game.viewport)) {
					this.destroy();
				}
			}
			break;
			case 5:
			{
				if (anyStateMatch(this, Game.player)&& Game.boxesOverlap(Game.player.path, this.bounds)) {
					// Reverse of modes 0 and 2: hidden while the player is inside and shown again
					// after leaving.
					this.addFlags(0x10);
					this.stats[3] = 1;
				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						return;
					}
					this.clearFlags(0x10);

				}
			}
			break;
			default:
				break;
		}
	}
}
