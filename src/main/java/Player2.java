import javax.microedition.lcdui.Image;

/**
 * The player: Actor type 0, made by Actor.createPart and reached as Game.player. Actor.update runs
 * update() each tick after the sprites advance, and Actor.paint draws it (case 0).
 *
 * state and action hold the player's mode: 0 loaded, 1 scripted, 2 idle, 3 walking, 6 transformed,
 * 9 dying, 10 dead, 12 aiming, 13 shooting, 20 operating another actor, 26 resting, 67 held by
 * holder, 75 mounting, 76 dismounting, 78 swap mode. Any other mode plays its animation once and
 * returns to 2.
 *
 * stats: [0] first animation, [1] the special meter in ticks and [2] its maximum (the level value
 * scaled by difficulty), [5] pick-up cooldown, [7] maximum health and [8] health, [10] facing 0
 * (up) to 7 clockwise, [11] and [12] start position, [18] aim as one of 12 slots, [19] box scale
 * in percent.
 */
class Player2 extends Actor {
    /**
     * Centres the view on the player, width and height being the player's offset from the view's
     * corner.
     */
    static final class Camera {
        int playerScreenX;
        int playerScreenY;
        void apply() {
            // Positions are 8.8 fixed point, so >> 8 gives pixels, and the view's corner is the
            // player's pixel position less its screen offset.
            Game.setCamera((Game.player.posX >> 8) - playerScreenX, (Game.player.posY >> 8) - playerScreenY);
        }
    }
    boolean abilityChanged;
    /**
     * Game angle units, kept in [AimRange.min, AimRange.max] (left, through up, to right).
     */
    int aimAngle = Angles.aimCenter;
    // ticks until the next shot
    int aimCooldown;
    // the point 240 px along the aim, 8.8 fixed point
    int aimX;
    int aimY;
    int aimZ;
    boolean altArea;
    boolean alwaysShowBar;
    int auxLevel;
    Camera camera = new Camera();
    boolean canControl = true;
    int clipBottom;
    int clipTop;
    boolean clipped;
    /**
     * The special: while cloaked, flag 16 is set and the meter in stats[1] drains; a turret or a
     * boss that reaches the player clears all three.
     */
    int cloakTimer;
    boolean cloaked;
    // 4 draws no status icon
    int combatState = 4;
    int comboCount;
    boolean cooldownDone;
    int cursorX;
    int cursorY;
    boolean engaged;
    int flashLevel;
    static int[] focusBox = new int[4];
    // the nearest enemy in sight
    Actor focusTarget;
    static Sprite frameSprite;
    // a carried (type 6) or operated (type 22) actor
    Actor heldObject;
    boolean hidden;
    int hitChance;
    // the actor holding the player in mode 67
    Actor holder;
    int hurtTimer;
    Image insetImage;
    boolean insetView;
    Actor interactTarget;
    boolean invincCounter;
    boolean isIdle;
    Actor launcher;
    int level;
    int lockLevel;
    boolean lockPending;
    // focusTarget while aiming
    Actor lockTarget;
    int lockTimer;
    // set by scenes: keys do not move the player
    boolean locked;
    Actor lockedTarget;
    /**
     * The player's movement limits in pixels: left, top, right, bottom.
     */
    static int[] mapLimits = new int[4];
    static int menuState;
    // the ridden actor, also the owner whose boxes the player takes
    Actor mount;
    boolean movable = true;
    int moveDir;
    boolean onFoot = true;
    Actor overlay;
    boolean overlayVisible;
    int panelX;
    int panelY;
    Actor partner;
    int rank;
    boolean reversed;
    MapTile route;
    int scrollX;
    Sprite sightSprite;
    static int slideStep;
    boolean specialArea;
    // the meter is full and the special can start
    boolean specialReady;
    // ticks of the stun after a hit; the player cannot act or be hurt meanwhile
    int stunTimer;
    MapTile targetTile;
    int targetX;
    int targetY;
    boolean toggled;
    Actor useTarget;
    int viewHeight;
    int viewWidth;
    int viewX;
    int viewY;
    // blink counters: odd values dim the player
    static int hurtBlink;
    int lockBlink;
    // the mode last entered (-1 before the first tick), and the animation it last chose; others
    // may play their own animation until the mode wants another
    private int modeState = -1;
    private int modeAnim = -1;
    // the frame toggleCloak last ran in, so the key and a trigger cannot toggle twice in one frame
    private int guardFrame = -1;

    final void update() {
        // Counters stop at 0, and stunTimer drops before the keys are read, so a stun of 4 set by
        // takeShots at the end of a tick blocks the keys for the next 3 ticks.
        if (hurtBlink > 0) hurtBlink--;
        if (lockBlink > 0) lockBlink--;
        if (hurtTimer > 0) hurtTimer--;
        if (aimCooldown > 0) aimCooldown--;
        if (stunTimer > 0) stunTimer--;
        if (stats[5] > 0) stats[5]--;
        // a launch (setLaunchSpeed) makes altitude negative; it rises back to 0 on landing
        if (altitude < 0) {
            // Rises 1536 a tick and clamps at 0 so it never overshoots; for example -6144 lands
            // after 4 ticks.
            altitude += 1536;
            if (altitude > 0) {
                altitude = 0;
            }
        }
        // Runs only on the first tick. It saves the start position that respawn(true) returns to,
        // and setActionState then sets modeState so this never repeats.
        if (modeState < 0) {
            stats[11] = posX;
            stats[12] = posY;
            resetMapLimits();
            overlay = Game.spawnActor(posX, posY, 7, 39);
            setActionState(2);
        } else if (state != modeState) {
            // changeState and direct writes enter a mode without setActionState
            enterMode(state);
        }
        updateMeter();
        boolean keys = canControl && !locked && !Game.lockInput && !Game.scriptLock
                && Game.activeDialogue == null && !Game.dialogueAwaitingKey && stunTimer <= 0;
        // Movement is cleared every tick, so only walk's step moves the player, and mode 6 picks
        // its still or moving animation from these.
        deltaX = 0;
        velocityY = 0;
        switch (state) {
            case 0:
                setActionState(2);
                break;
            case 1:
                if (Game.activeTrack == null) {
                    setActionState(2);
                }
                break;
            case 2:
            case 3:
            case 6:
                control(keys);
                break;
            case 9:
                if (isSpriteValid()) {
                    setActionState(10);
                }
                break;
            case 10:
                // The aim keys revive the player at the level start.
                if (Game.isKeyPressed(16416)) {
                    respawn(true);
                }
                break;
            case 12:
                if (keys && Game.isKeyHeld(16416)) {
                    steerAim();
                    // The cos and sin values are scaled by 256, so 240 * 256 along an axis is 240
                    // px in 8.8.
                    aimX = posX + 240 * Game.cos(aimAngle);
                    aimY = posY + 240 * Game.sin(aimAngle);
                } else if (keys) {
                    shoot();
                } else {
                    setActionState(2);
                }
                break;
            case 13:
            case 75:
            case 76:
                if (isSpriteValid()) {
                    setActionState(2);
                }
                break;
            case 20:
                if (keys && Game.isKeyPressed(262144 | 524288)) {
                    setAimMode(0);
                }
                break;
            case 26:
                // Heals 1% of the maximum a tick by integer division: a maximum of 250 heals 2 a
                // tick, and one below 100 heals nothing.
                stats[8] += stats[7] / 100;
                if (stats[8] > stats[7]) {
                    stats[8] = stats[7];
                }
                // a direction gets up and walks at once, so a rest spot cannot keep the player
                if (keys && (Game.isKeyHeld(16350) || Game.isKeyPressed(16416 | 131072))) {
                    setActionState(2);
                    walk(keys);
                }
                break;
            case 67:
                // The grab ends when the holder is gone, finished or carries flag 0x8000.
                if (holder == null || isFinished(holder) || (holder.flags & 0x8000) != 0) {
                    holder = null;
                    setActionState(2);
                }
                break;
            case 78:
                if (Game.isKeyPressed(1048576)) {
                    runMenuSelect();
                    exitSwapMode();
                }
                break;
            default:
                // With no sprite playModeAnim leaves modeAnim at -1, so an unknown mode then ends
                // on the next tick.
                if (modeAnim < 0 || isSpriteValid()) {
                    setActionState(2);
                }
                break;
        }
        // Rounds the aim to the nearest twelfth of a turn and wraps: with a full turn of 360, an
        // angle of 350 gives (4200 + 180) / 360 = 12, which becomes slot 0.
        stats[18] = (aimAngle * 12 + AngleUnits.angle360 / 2) / AngleUnits.angle360 % 12;
        // only the tick's triggers may hold the player still
        movable = true;
        // Runs after the mode switch so isAiming sees this tick's mode.
        findFocusTarget();
        // The carried actor and the overlay follow the player after it has moved.
        if (heldObject != null) {
            heldObject.posX = posX;
            heldObject.posY = posY;
        }
        if (overlay != null) {
            overlay.posX = posX;
            overlay.posY = posY;
        }
        // Box 2, the muzzle, is refreshed only when shoot needs it.
        updateBox(0);
        updateBox(1);
        updateBox(3);
        // Last, so shots are tested against this tick's body box. A stun it causes makes later
        // shots in the loop miss, because takeDamage ignores them.
        takeShots();
    }

    /**
     * A shot aimed at the player (its target, see Game.spawnProjectile) hits it where it reaches
     * the body box, with the power of its kind, as checkShotHits lets shots hit the other actors.
     */
    private void takeShots() {
        for (int i = 0; i < Game.projectileCount; i++) {
            Actor shot = Game.projectiles[i];
            // Only shots in flight (state 1) aimed at this player count, and setting state 2 lets
            // each hit only once.
            if (shot.target == this && shot.state == 1 && Game.actorTouches(shot, bodyBox)) {
                applyEffect(this, getAttackPower(shot.stats[0]), 0, shot.stats[3], shot.stats[4], shot.stats[0]);
                shot.state = 2;
            }
        }
    }

    /**
     * Idle, walking and transformed: the keys walk and face, and start aiming, resting, carrying
     * and the special.
     */
    private void control(boolean keys) {
        if (keys) {
            if (Game.isKeyPressed(1)) {
                toggleCloak();
            }
            // Transformed, the player can only walk and use the special.
            if (state != 6) {
                // Each action returns so the player does not also walk in the same tick.
                if (Game.isKeyPressed(131072) && Game.canRest) {
                    setActionState(26);
                    return;
                }
                if (Game.isKeyPressed(262144) && useHeld()) {
                    return;
                }
                if (Game.isKeyPressed(16416)) {
                    setActionState(12);
                    return;
                }
            }
        }
        walk(keys);
    }

    /**
     * The direction keys face and walk (unless a trigger holds the player this tick).
     */
    private void walk(boolean keys) {
        if (keys && Game.isKeyHeld(16350)) {
            int angle = getHeldDirection();
            setFacing(zoneOf(angle));
            aimFromFacing();
            // A trigger that holds the player still still lets it turn and enter the walking mode.
            if (movable) {
                // cheat 0, fast move, doubles the step
                int step = 1536 << (Game.cheatFlags & 1);
                deltaX = step * Game.cos(angle) >> 8;
                velocityY = step * Game.sin(angle) >> 8;
                moveWithCollision();
                clampToLimits();
            }
            // These are written directly, with modeState, so update sees no mode change;
            // playModeAnim below switches the animation.
            if (state == 2) {
                previousState = state;
                state = modeState = action = 3;
            }
        } else if (state == 3) {
            previousState = state;
            state = modeState = action = 2;
        }
        playModeAnim();
    }

    /**
     * The aim follows the facing: up, the two upper diagonals, or the side; facing down keeps it.
     */
    private void aimFromFacing() {
        switch (getFacing()) {
            case 0:
                aimAngle = Angles.aimCenter;
                break;
            case 1:
                aimAngle = Angles.aimLow;
                break;
            case 2:
            case 3:
                aimAngle = AimRange.max;
                break;
            case 5:
            case 6:
                aimAngle = AimRange.min;
                break;
            case 7:
                aimAngle = Angles.aimHigh;
                break;
            default:
                break;
        }
    }

    /**
     * Keys nudge the aim angle by one step or move it toward a preset angle, then the angle is
     * clamped to the aim range.
     */
    final void steerAim() {
        // A press steps at once, and a held key repeats every 5 ticks. Only the first matching key
        // group acts in a tick.
        if (Game.isKeyPressed(4112) || (Game.isKeyHeld(4112) && Game.keyHoldTicks % 5 == 0)) {
            aimAngle -= AimRange.step;
        }
        else if (Game.isKeyPressed(8256) || (Game.isKeyHeld(8256) && Game.keyHoldTicks % 5 == 0)) {
            aimAngle += AimRange.step;
        }
        else if (Game.isKeyPressed(128) || (Game.isKeyHeld(128) && Game.keyHoldTicks % 5 == 0)) {
            aimAngle -= AimRange.step;
        }
        else if (Game.isKeyPressed(512) || (Game.isKeyHeld(512) && Game.keyHoldTicks % 5 == 0)) {
            aimAngle += AimRange.step;
        }
        else if (Game.isKeyPressed(1028) || (Game.isKeyHeld(1028) && Game.keyHoldTicks % 5 == 0)) {
            if (aimAngle > Angles.aimCenter) {
                aimAngle -= AimRange.step;
            }
            else if (aimAngle < Angles.aimCenter) {
                aimAngle += AimRange.step;
            }
        }
        else if (Game.isKeyPressed(2) || (Game.isKeyHeld(2) && Game.keyHoldTicks % 5 == 0)) {
            if (aimAngle > Angles.aimHigh) {
                aimAngle -= AimRange.step;
            }
            else if (aimAngle < Angles.aimHigh) {
                aimAngle += AimRange.step;
            }
        }
        else if (Game.isKeyPressed(8) || (Game.isKeyHeld(8) && Game.keyHoldTicks % 5 == 0)) {
            if (aimAngle > Angles.aimLow) {
                aimAngle -= AimRange.step;
            }
            else if (aimAngle < Angles.aimLow) {
                aimAngle += AimRange.step;
            }
        }
        // Clamped after the key step so that stepping past either end cannot leave the aim out of
        // range.
        if (aimAngle < AimRange.min) {
            aimAngle = AimRange.min;
        }
        if (aimAngle > AimRange.max) {
            aimAngle = AimRange.max;
        }
    }

    /**
     * Fires along the aim, or at the locked target with hitChance percent, from the muzzle box
     * (or the body's centre).
     */
    private void shoot() {
        // While reloading, the shot is dropped and the player stands idle again.
        if (aimCooldown > 0) {
            setActionState(2);
            return;
        }
        int angle = aimAngle;
        // The lock aims straight at the target. A roll at or above hitChance misses by one aim
        // step to a random side, and the lock is used up by this one shot.
        if (lockPending && lockTarget != null) {
            angle = angleTo(lockTarget, 0, 0);
            if (Game.randomRange(0, 100) >= hitChance) {
                angle += Game.randomBool() ? AimRange.step : -AimRange.step;
            }
            lockPending = false;
        }
        updateBox(2);
        int x = getCenterX(0);
        int y = getCenterY(0);
        // An empty muzzle box falls back to the body's centre.
        if (!Game.isEmptyBox(muzzleBox)) {
            x = muzzleBox[0];
            y = muzzleBox[1];
        }
        Game.spawnProjectile(4, angle, x, y, getAction(), posX, posY, true, 0, flags | 0x200);
        // The counter drops at the start of each tick, so at most one shot in 6 ticks.
        aimCooldown = 6;
        setActionState(13);
    }

    /**
     * focusTarget is the nearest live soldier within 480 px; while aiming it is also lockTarget.
     */
    private void findFocusTarget() {
        Actor best = null;
        // 481 lets a soldier at exactly 480 px count. With the strict test, a tie keeps the first
        // one in the list.
        int bestDistance = 481;
        // A dying or dead player focuses on nothing.
        if (isAlive()) {
            for (int i = 0; i < Game.actorCount; i++) {
                Actor a = Game.actors[i];
                if (a == null || a.type != 27 || isFinished(a) || !a.isAwake() || differInactive(a, this)) {
                    continue;
                }
                int d = Game.distance(posX, posY, a.posX, a.posY);
                if (d < bestDistance) {
                    best = a;
                    bestDistance = d;
                }
            }
        }
        focusTarget = best;
        if (isAiming()) {
            // A new target restarts the lock.
            if (lockTarget != best) {
                lockLevel = 0;
                lockPending = false;
            }
            lockTarget = best;
        } else {
            lockTarget = null;
            lockLevel = 0;
        }
    }

    /**
     * '#' drops what the player carries, or picks up a free carriable actor (type 6) at its feet.
     */
    private boolean useHeld() {
        if (heldObject != null) {
            clearHeld();
            return true;
        }
        // The cooldown or a mount blocks pick-up. The reach is a 40 px square on each axis, in
        // 8.8.
        if (stats[5] > 0 || mount != null) {
            return false;
        }
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.type == 6 && a.owner == null && a.state == 0
                    && Game.abs(a.posX - posX) < 40 << 8 && Game.abs(a.posY - posY) < 40 << 8) {
                // The link goes both ways (held.owner and owner); clearHeld undoes both, and
                // isCarrying tests both.
                heldObject = a;
                a.owner = this;
                a.state = 1;
                a.stats[3] = 1;
                owner = a;
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the held actor: a carried one goes back to rest where it is, an operated one to its
     * state 2.
     */
    void clearHeld() {
        Actor held = heldObject;
        if (held == null) {
            return;
        }
        // Only types 6 and 22 are reset; any other held actor is just let go.
        if (held.type == 6) {
            held.state = 0;
            held.stats[3] = 0;
            held.setFrame(held.stats[0], -1);
            held.owner = null;
            setCooldown(20);
        } else if (held.type == 22) {
            held.setOperatedState(2);
            clearFlags(16);
        }
        // Owner is cleared only if it is still the held actor, since mounting may have taken it.
        if (owner == held) {
            owner = null;
        }
        heldObject = null;
    }

    private void clampToLimits() {
        // Empty or inverted limits turn clamping off; otherwise the pixel limits are shifted to
        // 8.8.
        if (mapLimits[2] <= mapLimits[0] || mapLimits[3] <= mapLimits[1]) {
            return;
        }
        posX = Game.clamp(posX, mapLimits[0] << 8, mapLimits[2] << 8);
        posY = Game.clamp(posY, mapLimits[1] << 8, mapLimits[3] << 8);
    }

    /**
     * The meter drains one a tick while cloaked, ending the cloak when empty, and refills one
     * every other tick otherwise.
     */
    private void updateMeter() {
        if (cloaked) {
            cloakTimer += Game.frameDelta;
            // A cloak started with a full meter lasts stats[2] ticks, and a refill takes twice
            // that; a maximum of 100 lasts 100 ticks and refills in 200.
            if (--stats[1] <= 0) {
                stats[1] = 0;
                uncloak();
            }
        } else if (stats[1] < stats[2] && !isDying() && (Game.frameCounter & 1) == 0) {
            stats[1]++;
        }
        // Recomputed every tick, so a cloak, a drained meter or dying clears it at once.
        specialReady = !cloaked && stats[1] >= stats[2] && isAlive();
    }

    private void uncloak() {
        cloaked = false;
        cloakTimer = 0;
        clearFlags(16);
    }

    /**
     * The animation of the mode: idle 0, walking 1, aiming 2, shooting 3, dying 5, dead 6,
     * resting 7, any other mode 8, held 9, transformed 10 and 11, swap 12; facings 5 to 7 mirror.
     */
    private void playModeAnim() {
        int anim;
        int loops = -1;
        switch (state) {
            case 2:
                anim = 0;
                break;
            case 3:
                anim = 1;
                break;
            case 6:
                anim = deltaX != 0 || velocityY != 0 ? 11 : 10;
                break;
            case 12:
                anim = 2;
                break;
            case 13:
                anim = 3;
                loops = 1;
                break;
            case 9:
                anim = 5;
                loops = 1;
                break;
            case 10:
                anim = 6;
                break;
            case 26:
                anim = 7;
                break;
            case 67:
                anim = 9;
                break;
            case 78:
                anim = 12;
                break;
            case 1:
            case 20:
                return;
            default:
                anim = 8;
                loops = 1;
                break;
        }
        if (sprite == null) {
            return;
        }
        setFlipX(getFacing() >= 5);
        // A looping animation restarts only when it changes. A one-shot one restarts on every
        // call, so entering its mode again replays it.
        if (anim != modeAnim || loops == 1) {
            modeAnim = anim;
            setFrame(anim, loops);
        }
    }

    /**
     * Enters a mode: state and action both take it, and its animation starts. A grab (67) does not
     * take a dying or dead player, who would otherwise be held without end.
     */
    void setActionState(int s) {
        if (s == 67 && isDying()) {
            return;
        }
        previousState = state;
        state = s;
        enterMode(s);
    }

    private void enterMode(int s) {
        // Mounting makes the mount the owner whose boxes the player takes. Dismounting lets go
        // only if the mount is still the owner.
        if (s == 75 && mount != null) {
            owner = mount;
        } else if (s == 76) {
            if (owner == mount) {
                owner = null;
            }
        }
        // Dying drops the cloak, what is held and the lock.
        if (s == 9) {
            clearVelocity();
            uncloak();
            clearHeld();
            lockTarget = null;
            lockPending = false;
        }
        modeState = s;
        action = s;
        // -1 forces playModeAnim to set the frame even if the animation number is unchanged.
        modeAnim = -1;
        playModeAnim();
    }

    /**
     * Mode 0 hands control back from an operated actor or the aim; any other mode aims.
     */
    void setAimMode(int m) {
        if (m != 0) {
            setActionState(12);
            return;
        }
        assistTarget = null;
        if (heldObject != null && heldObject.type == 22) {
            clearHeld();
        }
        if (state == 12 || state == 20) {
            setActionState(2);
        }
    }

    // one hit takes power percent of the maximum health; the player is stunned briefly or dies
    void takeDamage(Actor src, int power, int type) {
        // cheat 4, god mode, takes no damage
        if (isInvulnerable() || power <= 0 || (Game.cheatFlags & 1 << 4) != 0) {
            return;
        }
        // Takes at least 1. For example, a maximum of 200 at power 5 loses 10, and a maximum of 10
        // at power 5 loses 0, raised to 1.
        stats[8] -= Game.max(1, stats[7] * power / 100);
        vibrate(16);
        if (stats[8] <= 0) {
            stats[8] = 0;
            setActionState(9);
            return;
        }
        // The stun also makes the player invulnerable (isInvulnerable) for those ticks.
        stunTimer = 4;
        setHurtBlink(5);
    }

    /**
     * Back to life with full health and meter: at the start of the level, or where the player fell.
     */
    void respawn(boolean atStart) {
        // Must come first: resetState zeroes stunTimer and sets idle, and the 8-tick stun after it
        // protects the revived player. respawn(false) keeps the position.
        resetState();
        if (atStart) {
            posX = stats[11];
            posY = stats[12];
            setFacing(0);
        }
        stats[1] = stats[2];
        stats[8] = stats[7];
        stunTimer = 8;
    }

    /**
     * Leaves every mode and what it holds, and stands idle.
     */
    void resetState() {
        clearVelocity();
        altitude = 0;
        uncloak();
        clearHeld();
        // clearHeld has already released a held owner; here only the mount is released.
        if (mount != null && owner == mount) {
            owner = null;
        }
        mount = null;
        holder = null;
        assistTarget = null;
        interactTarget = null;
        lockTarget = null;
        lockPending = false;
        lockLevel = 0;
        aimCooldown = 0;
        stunTimer = 0;
        lockBlink = 0;
        // The menu state is cleared only when leaving swap mode.
        if (state == 78) {
            menuState = 0;
        }
        setActionState(2);
    }

    // a scene plays an animation on the player, which waits in mode 1 until the scene ends
    void queueAction(int anim, int loops) {
        // The mode comes first because playModeAnim does nothing in mode 1, so the scene's frame
        // is not overwritten. Update returns to idle once activeTrack is null.
        setActionState(1);
        setFrame(anim, loops);
    }

    void halt() {
        clearVelocity();
        if (state == 3) {
            setActionState(2);
        }
    }

    // a launch pad: velocity upward, so the player is airborne until it lands
    void setLaunchSpeed(int t) {
        // Only a negative value is airborne, and update raises it 1536 a tick.
        altitude = t;
    }

    void setInteracting(Actor a, boolean interacting) {
        if (interacting) {
            interactTarget = a;
        } else if (interactTarget == a) {
            interactTarget = null;
        }
    }

    void faceHolder(Actor a) {
        // Cloak ends before turning toward the given actor.
        if (cloaked) {
            uncloak();
        }
        setFacing(zoneOf(Game.angleOf(a.posX - posX, a.posY - posY)));
    }

    // the special: cloaks while the meter is full, or ends the cloak
    void toggleCloak() {
        // Also sets guardFrame, so a second call in the same frame is ignored.
        if (guardFrame == Game.frameCounter) {
            return;
        }
        guardFrame = Game.frameCounter;
        if (cloaked) {
            uncloak();
        } else if (specialReady) {
            cloaked = true;
            cloakTimer = 0;
            addFlags(16);
            specialReady = false;
        }
    }

    void notifyLock(int actorState, boolean entering) {
        // Only entering state 2 arms a lock for the next shot.
        if (actorState == 2 && entering) {
            lockPending = true;
            lockTimer = 0;
        }
    }

    // shows the key prompt animation over the player
    boolean showKeyPrompt(int key, int x, int y) {
        FrameLoader sheet = Game.spriteSheets[12];
        // An empty or unloaded sheet shows nothing and returns false.
        if (sheet == null || sheet.frameCount(key) == 0) {
            return false;
        }
        if (spriteB == null) {
            spriteB = new Sprite(sheet, x >> 8, y >> 8);
        } else {
            spriteB.setSheet(sheet);
        }
        spriteB.setAnimation(key, -1);
        return true;
    }

    void cancelUse() {
        spriteB = null;
        useTarget = null;
    }

    void clearPlayerFlags() {
        uncloak();
        hurtBlink = 0;
        lockBlink = 0;
    }

    void enterSwapMode() {
        setActionState(78);
    }

    void exitSwapMode() {
        menuState = 0;
        if (state == 78) {
            setActionState(2);
        }
    }

    // the swap selection is made; the swap holds until exitSwapMode
    static void runMenuSelect() {
        menuState = 0;
    }

    // the locked target is within reach
    boolean canGrabTarget() { return lockTarget != null && Game.distance(posX, posY, lockTarget.posX, lockTarget.posY) <= 80; }
    // a sneaking player stays unseen beyond 80 px
    boolean canHideFrom(Actor a) { return Game.distance(posX, posY, a.posX, a.posY) > 80; }
    boolean canInteract() { return (state == 2 || state == 3) && stunTimer <= 0; }
    boolean isHurtBlinkOn() { return (hurtBlink & 1) != 0; }
    boolean isLockBlinkOn() { return (lockBlink & 1) != 0; }
    boolean hasPartner() { return partner != null; }
    boolean isAiming() { return state == 12; }
    boolean isAlive() { return !isDying(); }
    boolean isAlly(Actor a) { return a == this || a == partner || a == Game.companion || a == mount; }
    boolean isBusy() { return lockTarget != null; }
    boolean isCarrying() { return heldObject != null && owner == heldObject; }
    boolean isCloaked() { return cloaked; }
    boolean isDying() { return state == 9 || state == 10; }
    boolean isGrounded() { return !isAirborne(); }
    boolean isHostileTo(Actor a) { return !isAlly(a) && (a.type == 27 || a.type == 11 || a.type == 12 || a.type == 14) && !isFinished(a); }
    // the camera rests on the fallen player until it respawns
    boolean isInDeathCam() { return state == 10; }
    boolean isInDialogue() { return Game.focusActor != null && Game.activeDialogue != null; }
    boolean isInMenu() { return menuState == 1; }
    boolean isInvulnerable() { return stunTimer > 0 || isDying(); }
    boolean isMounted() { return mount != null && owner == mount; }
    boolean isNotFollowing() { return assistTarget == null; }
    boolean isReloading() { return aimCooldown > 0; }
    boolean isScanning() { return focusTarget != null && !isAiming(); }
    boolean isSelecting() { return state == 78; }
    boolean isShooting() { return state == 13; }
    boolean isSneaking() { return cloaked && state == 3; }
    // the swap is chosen and holds the enemies
    boolean isSwapLocked() { return state == 78 && menuState != 1; }
    boolean isSwapReady() { return state == 2 || state == 3; }
    boolean isTargeting(Actor a) { return a != null && a == focusTarget; }
    boolean isTethering(Actor a) { return a != null && a == lockTarget; }
    boolean isTransformed() { return state == 6; }
    boolean isUndetectable() { return cloaked || hidden; }
    boolean usesAltBox() { return isAirborne() || isMounted(); }

    /**
     * The animation of a five-facing group for the player's facing: facings 5 to 7 take 3 to 1.
     */
    int toSector(int firstAnim) {
        int facing = getFacing();
        // Mirrors the left facings: 5 gives firstAnim + 3, 6 gives + 2, and 7 gives + 1.
        return firstAnim + (facing >= 5 ? 8 - facing : facing);
    }

    /**
     * The facing layout of an animation group: 0 for five animations (facings 5 to 7 mirrored),
     * which every group in the sheets has.
     */
    static int sectorOf(int pos) { return 0; }

    static void resetMapLimits() {
        // Without level data the previous limits stay.
        if (Game.levelInfo == null) {
            return;
        }
        mapLimits[0] = Game.levelInfo[7];
        mapLimits[1] = Game.levelInfo[9];
        mapLimits[2] = Game.levelInfo[2];
        mapLimits[3] = Game.levelInfo[3];
    }

    // the tracked or rally actor is gone: its hold on the view and the limits ends
    static void resetStatics() {
        Game.trackedActor = null;
        resetMapLimits();
    }

    static void setHurtBlink(int ticks) { hurtBlink = ticks; }
    void setLockBlink(int ticks) { lockBlink = ticks; }

    static void vibrate(int strength) {
        if (Game.display != null) {
            // The strength is scaled by 10 before it is passed on.
            Game.display.vibrate(strength * 10);
        }
    }
}
