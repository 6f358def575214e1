import javax.microedition.lcdui.Graphics;

/**
 * One class serves several actor kinds, each with its own update and state set. state and params
 * mean different things per kind.
 */
class Actor
{
    int state;
    int previousState;
    int subState;
    int type;
    int vx;
    int vy;
    int moveDir;
    int height;
    int speedY;
    int accelY;
    int screenX;
    int screenY;
    int[] params;
    int[] triggerRect = new int[4];
    int[] attackRect;
    int[] bodyRect;
    int depth;
    Effect animation;
    Effect effect;
    Effect overlayEffect;
    Behavior behavior;
    Actor linked;
    Actor attached;
    Actor owner;
    boolean marked;
    static int[] sharedValues;
    static boolean sharedFlag;
    static int[][] rectPool = new int[20][4];
    Actor assist;
    public Path activeItem;
    public boolean visible = true;
    public static boolean globalSwitch = false;
    public static int offsetX;
    public static int offsetY;
    public static int shiftX = 0;
    public static int shiftY = 0;
    public static int scale = 256;
    static Actor[] minions = new Actor[100];
    static int minionCount = 0;
    static Actor minionSpawner;

    public final void chaseStep()
    {
        faceTarget2(assist);

        // grab the target once it is reached and not in a state that prevents it
        if (moveToward(assist.vx, assist.vy, getRange()) && anyStateMatch(assist, this) && assist.state != 33 && assist.state != 34
                && assist.state != 35 && assist.state != 66 && assist.state != 67 && assist.state != 26 && assist.state != 23
                && canReach(assist, 1))
        {
            if (assist.state == 68 || assist.state == 72 || assist.state == 73 || assist.state == 78)
            {
                Game.switchScreen(-4, -2, false);
                Player2.runMenuSelect();
            }

            Game.player.updateGuard(this);
            Game.player.setActionState(67);
            // holder must be this actor, or the check below and guardStep release the grab on the
            // next frame.
            Game.player.holder = this;

            faceTarget2(assist);

            setState(7);

            vx = assist.vx;
            vy = assist.vy;
        }

        // This also runs in the frame of a grab. Because holder was just set to this, it undoes
        // the grab only when the assist state is 26.
        if (!anyStateMatch(assist, this) || assist.state == 67 && Game.player.holder != this || assist.state == 26)
        {
            setState(5);
        }
    }

    public final void guardStep()
    {
        // The grab is kept only while the player matches, is in state 67 and is held by this
        // actor. Any other case goes back to pursuing.
        if (!anyStateMatch(Game.player, this) || Game.player.state == 67 && Game.player.holder != this || Game.player.state != 67)
        {
            setState(5);
        }

        deactivateChild();

        Game.player.holder = this;

        // damage the held player every fifth frame
        if (Game.frameCounter % 5 == 0)
        {
            // At 10 damage per fifth frame, 30 frames held deal 60.
            Game.player.takeDamage(this, 10, 0);
            Game.playSound(12);
        }
    }

    public final void markerStep()
    {
        // A zero params[5] means no point is set, and the actor follows activeItem instead. A
        // point with x exactly 0 is therefore treated as unset.
        if (params[5] != 0)
        {
            headToward(params[5], params[6]);

            if (stepToward(params[5], params[6], getRange()))
            {
                // Without flag 3 the actor despawns at the point. With it, the actor keeps
                // wandering between off-screen points.
                if (!checkFlag(3))
                {
                    destroy();
                    return;
                }

                // pick a new point just outside the left or right screen edge
                int leftX = Game.toFixed(Game.cameraX - 120);
                // For example, cameraX 1000 gives points at 880 and 1920 before conversion to
                // fixed point.
                int rightX = Game.toFixed(Game.cameraX + 800 + 120);
                params[5] = Game.randomBool() ? leftX : rightX;
                // Keeping the current y makes the next leg horizontal.
                params[6] = vy;
                return;
            }
        }
        else
        {
            // A result of 1 marks the end of the path.
            if (moveToStep(getRange(), Game.tickMs) == 1)
            {
                destroy();
                return;
            }

            headToward(activeItem.x, activeItem.y);
        }
    }

    public final void knockdownStep()
    {
        if (state == 8 && hasFinished(4))
        {
            moveWithDirection(5, -1, 2);

            // This keeps the actor and assist from sharing one depth value.
            if (assist != null && depth == assist.depth)
            {
                setDepth(assist.depth - 1);
            }
        }
    }

    /**
     * The animation is chosen before state changes, so previousState keeps the state being left.
     * Setting the current state again replays its animation.
     */
    public final void setState(int newState)
    {
        switch (newState)
        {
            case 1:
            case 4:
                moveWithDirection(9, -1, 1);
                break;
            case 2:
                moveWithDirection(params[0], -1, 2);
                break;
            case 3:
                moveWithDirection(15, -1, 1);
                break;
            case 5:
                moveWithDirection(6, -1, 1);
                break;
            case 6:
            case 9:
                moveWithDirection(12, -1, 1);
                break;
            case 7:
                moveWithDirection(3, -1, 2);
                break;
            case 8:
                moveWithDirection(4, 1, 2);
                Game.playSound(13);
                params[1] = 0;
                break;
            case 10:
                moveWithDirection(18, 1, 1);
                Game.playSound(13);
                params[1] = 0;
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateGrabber()
    {
        if (!isFrozen() && !isDisabled())
        {
            // The player is rebound as assist every frame. Frozen or disabled actors skip the
            // whole update.
            assist = Game.player;

            switch (state)
            {
                case 0:
                    idleStep();
                    return;
                case 1:
                case 2:
                    patrolStep();
                    return;
                case 3:
                    alertStep();
                    return;
                case 4:
                    returnStep();
                    return;
                case 5:
                    pursueStep();
                    return;
                case 6:
                    chaseStep();
                    return;
                case 7:
                    guardStep();
                    return;
                case 8:
                case 10:
                    knockdownStep();
                    break;
                case 9:
                    // Any actor in state 9 moves a player in state 67 to state 2, whichever actor
                    // holds it.
                    if (Game.player.state == 67)
                    {
                        Game.player.setActionState(2);
                    }
                    markerStep();
                    return;
                default:
                    break;
            }
            return;
        }
    }

    final void doorStep()
    {
        // Flag 16 is set every frame and cleared only while the player stands in the trigger at an
        // idle, unlocked door.
        setFlag(16);

        if (Game.containsPoint(Game.player.vx, Game.player.vy, triggerRect) && !isBlocked(Game.player, this) && Game.player.canInteract())
        {
            if (params[2] > 0 && attached == null)
            {
                attached = Game.findActor(params[2]);
            }

            if (linked == null)
            {
                linked = Game.findActor(params[9]);
            }

            if (state == 0 && !isLocked())
            {
                clearFlag(16);

                if (Game.isKeyPressed(16416))
                {
                    Game.consumeKey(16416);
                    state = 1;
                    Game.player.setFacing(params[7]);

                    // Airborne players get action state 27 instead of 8.
                    if (!Game.player.isGrounded())
                    {
                        Game.player.setActionState(27);
                        return;
                    }

                    Game.player.setActionState(8);
                    return;
                }
            }
            else if (state == 1)
            {
                // wait for the attached door to open, then for the player's animation, then fade out
                if (attached == null || attached.getAnimation() == params[5])
                {
                    if (Game.player.isPlaying(params[6]) && Game.player.isAnimationFinished() || params[6] < 0)
                    {
                        Game.fadeOut(4);
                        state = 2;
                        return;
                    }

                    Game.player.startAnimation(params[6], 1);
                    return;
                }

                if (attached.getAnimation() == params[3])
                {
                    attached.setAnimation(params[4], 1);
                    Game.playSound(33);
                    return;
                }

                if (attached.getAnimation() == params[4] && attached.isAnimationFinished())
                {
                    attached.setAnimation(params[5], -1);
                    return;
                }
            }
            else if (state == 2 && Game.isFadeDone())
            {
                // move the player to the linked exit
                Game.player.setFacing(params[8]);
                Game.player.facing = params[8];
                // linked must have been found through params[9], or this fails.
                Game.player.vx = linked.getPointX(3);
                Game.player.vy = linked.getPointY(3);
                // The >> 8 turns fixed point into pixels, and the 400 and 240 offsets centre the
                // player. For example, vx 25600 is 100 px, which gives a camera x of -300.
                Game.setCamera((Game.player.vx >> 8) - 400, (Game.player.vy >> 8) - 240);
                Game.cameraOffsetX = -400;
                Game.cameraOffsetY = -240;

                if (Game.override != null)
                {
                    Game.override = null;
                    Game.applySetting(Game.defaultSetting);
                }

                Game.fadeIn(4);
                return;
            }
        }
        else
        {
            // Leaving the trigger resets the door at any stage.
            state = 0;
        }
    }

    final void warpStep()
    {
        if (Game.containsPoint(Game.player.vx, Game.player.vy, triggerRect))
        {
            if (state == 0)
            {
                Game.player.setActionState(27);
                Game.fadeOut(4);
                state = 1;
                return;
            }

            if (state == 1 && Game.isFadeDone())
            {
                if (activeItem == null)
                {
                    // params[2] must name an existing path. The path is looked up once and cached.
                    activeItem = findPath(params[2]);
                }

                Game.player.activeItem = activeItem;
                Game.player.setActionState(28);
                Game.player.vx = activeItem.x;
                Game.player.vy = activeItem.y;
                Game.setCamera((activeItem.x >> 8) - 400, (activeItem.y >> 8) - 240);
                Game.cameraOffsetX = -400;
                Game.cameraOffsetY = -240;

                // -1 means no linked actor.
                if (params[3] != -1 && linked == null)
                {
                    linked = Game.findActor(params[3]);
                }

                if (linked != null)
                {
                    if (Game.override != null)
                    {
                        Game.override = null;
                        Game.applySetting(Game.defaultSetting);
                    }

                    linked.refresh(false);
                    Game.updateCamera();
                    Game.setCamera(Game.cameraHomeX, Game.cameraHomeY);
                    Game.updateCamera();
                }

                // Override is non-null here only when linked is null, since the block above clears
                // it.
                if (Game.override != null)
                {
                    Game.override = null;
                    Game.applySetting(Game.defaultSetting);
                }

                Game.fadeIn(4);
                return;
            }
        }
        else
        {
            // Leaving the trigger resets the warp at any stage.
            state = 0;
        }
    }

    public final boolean isStunned()
    {
        if (params[4] == 1)
        {
            return true;
        }
        return false;
    }

    public final int getHealth()
    {
        return params[0];
    }

    public final boolean isVulnerable()
    {
        if (!isDead() && state != 0 && state != 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Blocked hits are ignored and health may go negative; death is handled in updateBoss once
     * settled. A surviving hit of kind 11 stuns the actor into state 5, where updateBoss does
     * nothing.
     */
    public final void damage(int amount, int kind)
    {
        if (getHealth() > 0 && !isBlocked(this, assist))
        {
            params[0] -= amount;

            if (getHealth() > 0 && kind == 11)
            {
                params[4] = 1;
                effect = new Effect(getSprite(), vx, vy);
                effect.play(32, -1);
                setBossState(5);
            }
            return;
        }
    }

    public final void setBossState(int newState)
    {
        switch (newState)
        {
            case 1:
                setAnimation(33, -1);
                break;
            case 2:
                setAnimation(34, 1);
                break;
            case 3:
            case 5:
                setAnimation(35, -1);
                break;
            case 4:
                setAnimation(36, 1);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateBoss()
    {
        if (!isFrozen() && !isDisabled())
        {
            // An attached actor of type 22 is chased instead of the player.
            if (Game.player.attached != null && Game.player.attached.type == 22)
            {
                assist = Game.player.attached;
            }
            else
            {
                assist = Game.player;
            }

            if (isVulnerable() && isSettled() && getHealth() <= 0)
            {
                setBossState(6);
            }

            switch (state)
            {
                case 0:
                    if (params[1] > 0)
                    {
                        behavior = new Behavior();
                        behavior.setScript(Behavior.load(params[1]));
                        behavior.start();
                        // -1 marks the script as loaded so it is created once.
                        params[1] = -1;
                    }
                    setBossState(1);
                    return;
                case 1:
                    if (anyStateMatch(assist, this) && Game.distance(assist, this) <= 240)
                    {
                        setBossState(2);
                        return;
                    }
                    break;
                case 2:
                    // The player's charge is cancelled every frame in states 2 and 3.
                    if (Game.player.charging)
                    {
                        Game.player.clearStatus(16);
                        Game.player.charging = false;
                        Game.player.chargeTime = 0;
                    }

                    if (isAnimationFinished())
                    {
                        setBossState(3);
                        deactivateChild();
                        return;
                    }
                    break;
                case 3:
                    {
                        if (Game.player.charging)
                        {
                            Game.player.clearStatus(16);
                            Game.player.charging = false;
                            Game.player.chargeTime = 0;
                        }

                        moveToward(assist.vx, assist.vy, 2816);

                        if (canReach(assist, 1))
                        {
                            setBossState(4);
                            deactivateChild();
                            return;
                        }
                        break;
                    }
                case 4:
                    if (isAnimationFinished())
                    {
                        setBossState(6);
                        deactivateChild();
                        return;
                    }
                    break;
                case 5:
                    return;
                case 6:
                    if (triggerEvent(params[3], false))
                    {
                        // -1 marks the event as fired.
                        params[3] = -1;
                    }
                    spawnEffect(vx, vy, -1, false, true, false, 18);
                    destroy();
                    deactivateChild();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public static Actor createMinion(int x, int y, int variant, int strength)
    {
        short[] data = new short[9];
        data[0] = 14;
        data[1] = -1;
        // The short casts truncate values outside -32768 to 32767.
        data[2] = (short) Game.fromFixed(x);
        data[3] = (short) Game.fromFixed(y);
        data[4] = (short) variant;
        data[5] = 0;
        data[6] = 20;
        data[7] = (short) strength;
        data[8] = (short) (Game.randomBool() ? -1 : 0);

        return create(14, data);
    }

    /**
     * params[1] must be 0 to 7. Mode 0 draws 5 to 7 as mirrored 3 to 1; for example, dir 7 gives
     * anim + 1 mirrored. Mode 1 uses anim + 2 for 3 to 5 and anim + 1 for 2 and 6, with 6
     * mirrored. Any other mode only mirrors.
     */
    public final void playFacingAnimation(int anim, int loop, int mode)
    {
        // params[1] holds one of eight directions; some are drawn mirrored
        int dir = params[1];

        if (mode == 0)
        {
            if (dir >= 5)
            {
                setMirrored(true);
                anim = anim + 8 - dir;
            }
            else
            {
                setMirrored(false);
                anim += dir;
            }
        }
        else if (mode == 1)
        {
            if (dir >= 3 && dir <= 5)
            {
                anim += 2;
                setMirrored(false);
            }
            else if (dir != 2)
            {
                if (dir == 6)
                {
                    anim++;
                    setMirrored(true);
                }
                else
                {
                    setMirrored(false);
                }
            }
            else
            {
                anim++;
                setMirrored(false);
            }
        }
        else if (dir >= 5)
        {
            setMirrored(true);
        }
        else
        {
            setMirrored(false);
        }

        setAnimation(anim, loop);
    }

    public final void turnToward(int x, int y)
    {
        int dir = directionOf(x - vx, y - vy);

        if (params[1] != dir)
        {
            params[1] = dir;
            // Re-entering the same state reselects the facing animation. Re-entering state 3 here
            // would count another loss; it is called only from state 2 of updateMinion.
            setMinionState(state);
        }
    }

    public final int getMinionHealth()
    {
        return params[0];
    }

    public final boolean isMinionAlive()
    {
        if (!isDead() && state != 0 && state != 3)
        {
            return true;
        }
        return false;
    }

    public final void damageMinion(int amount)
    {
        if (getMinionHealth() > 0 && isMinionAlive())
        {
            params[0] -= amount;

            if (getMinionHealth() <= 0)
            {
                setMinionState(3);
            }
            return;
        }
    }

    public final void setMinionState(int newState)
    {
        switch (newState)
        {
            case 1:
                playFacingAnimation(0, -1, 1);
                break;
            case 2:
                playFacingAnimation(6, -1, 1);
                break;
            case 3:
                if (Game.fancyDeaths)
                {
                    if (Game.randomRange(0, 100) < 50)
                    {
                        playFacingAnimation(32, 1, 2);
                    }
                    else
                    {
                        playFacingAnimation(36, 1, 2);
                    }
                }
                else
                {
                    removeMinion(this);
                    destroy();
                }
                // owner must be set, as spawnStep does. A loss is counted in both branches. With
                // fancy deaths the minion stays listed and is not destroyed here.
                owner.addLost();
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateMinion()
    {
        if (!isFrozen() && !isDisabled())
        {
            // This also catches health dropped by other paths. isMinionAlive is false in state 3,
            // so the loss is counted once.
            if (isMinionAlive() && isSettled() && getMinionHealth() <= 0)
            {
                setMinionState(3);
            }

            switch (state)
            {
                case 0:
                    activeItem = findPath(params[4]);

                    if (activeItem != null)
                    {
                        activeItem.restart();
                        // The path speed is drawn between 768 and 1280.
                        params[2] = Game.randomRange(768, 1280);
                        setMinionState(2);
                        return;
                    }

                    // Without a path the minion stays in state 1 and never moves.
                    setMinionState(1);
                    return;
                case 1:
                    return;
                case 2:
                    // reaching the end of the path counts as an arrival for the spawner
                    if (moveToStep(params[2], Game.tickMs) == 1)
                    {
                        removeMinion(this);
                        owner.addArrived();
                        destroy();
                        return;
                    }

                    turnToward(activeItem.x, activeItem.y);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public static void drawWaveStatus(Graphics graphics)
    {
        if (minionSpawner != null && minionSpawner.state != 0)
        {
            String text = new StringBuffer().append(Game.getText(326)).append(" ").append(Game.getText(324)).append(":").append(getArrivedCount())
                    .append("/").append(getRequiredCount()).append(" ").append(Game.getText(325)).append(":").append(getLostCount()).toString();
            Game.setColor(Integer.MIN_VALUE);
            Game.fonts[5].measure(text);
            int width = SpriteSheet.getMeasuredWidth() + 6;
            // The box's right edge is 800 - 80 = 720, matching the right/top anchored text at x
            // 720. For example, a measured width of 200 gives a box at x 514, 206 wide.
            Game.fillRect(graphics, 800 - width - 80, 0, width, 30);
            Game.fonts[5].setPalette(0);
            Game.fonts[5].drawText(graphics, text, 720, 4, 24);
            return;
        }
    }

    /**
     * These need minionSpawner to be set. On the spawner, params[4] is required, [5] arrived and
     * [6] lost.
     */
    public static int getLostCount()
    {
        return minionSpawner.params[6];
    }

    public static int getRequiredCount()
    {
        return minionSpawner.params[4];
    }

    public static int getArrivedCount()
    {
        return minionSpawner.params[5];
    }

    public static void resetMinions(Actor spawner)
    {
        minionCount = 0;

        for (int i = 0; i < minions.length; i++)
        {
            minions[i] = null;
        }

        minionSpawner = spawner;
    }

    public static void removeMinion(Actor minion)
    {
        if (minion == null)
        {
            return;
        }

        for (int i = 0; i < minionCount; i++)
        {
            if (minions[i] == minion)
            {
                minions[i] = null;
                return;
            }
        }
    }

    public static void addMinion(Actor minion)
    {
        if (minion != null && minionCount < minions.length)
        {
            minions[minionCount] = minion;
            minionCount++;
            return;
        }
    }

    public static int countActiveMinions()
    {
        int count = 0;

        for (int i = 0; i < minionCount; i++)
        {
            Actor minion = minions[i];

            if (minion != null && !isGone(minion))
            {
                count++;
            }
        }
        return count;
    }

    public static Actor pickMinion(Actor hunter)
    {
        Actor picked = null;

        if (!hunter.targetsNearest())
        {
            // a bounded number of random tries
            for (int tries = 0; minionCount > 0 && tries < minions.length; tries++)
            {
                int index = Game.randomRange(0, minionCount - 1);
                Actor candidate = minions[index];

                if (candidate != null && !isGone(candidate) && candidate.isMinionAlive() && candidate.params[5] == 0)
                {
                    picked = candidate;
                    break;
                }
            }
        }
        else
        {
            // Only minions closer than 240 are considered.
            int nearest = 240;

            for (int i = 0; i < minionCount; i++)
            {
                Actor candidate;
                int distance;

                if ((candidate = minions[i]) != null && !isGone(candidate) && candidate.isMinionAlive() && candidate.params[5] == 0
                        && (distance = Game.distance(hunter, candidate)) < nearest)
                {
                    nearest = distance;
                    picked = candidate;
                }
            }
        }

        // mark the minion as taken
        if (picked != null)
        {
            // For minions, params[5] is this taken mark, so each minion goes to one hunter. For a
            // spawner, params[5] is the arrived count.
            picked.params[5] = 1;
        }
        return picked;
    }

    public final void addArrived()
    {
        params[5]++;
    }

    public final void addLost()
    {
        params[6]++;
    }

    public final boolean isGoalReached()
    {
        if (params[5] == params[4])
        {
            return true;
        }
        return false;
    }

    public final boolean isGoalLost()
    {
        int possible;

        // possible is the number of minions that can still arrive: active ones plus params[3]
        // still to spawn. For example, required 10, arrived 6, 3 active and 2 to spawn gives
        // possible 5 against 4 needed, so not lost. With nothing active and nothing left to spawn,
        // this returns true.
        if ((possible = countActiveMinions() + params[3]) > 0 && params[4] - params[5] <= possible)
        {
            return false;
        }
        return true;
    }

    public final void spawnStep()
    {
        // params[3] is minions left to spawn, [7] the countdown and [8] the interval. For example,
        // an interval of 30 spawns one minion every 30 calls.
        if (params[3] > 0 && --params[7] <= 0)
        {
            params[7] = params[8];

            Actor minion = createMinion(vx, vy, 0, params[0]);
            minion.owner = this;
            minion.setFlag(4);
            minion.setFlag(1024);
            addMinion(minion);

            // choose one of three paths at random
            int roll = Game.randomRange(0, 100);
            int index = 0;
            int pathId;

            // A roll below 33 picks the first path, 33 to 65 the second, and anything else the
            // third.
            if (roll < 33)
            {
                pathId = params[9];
            }
            else if (roll >= 33 && roll < 66)
            {
                pathId = params[10];
            }
            else
            {
                pathId = params[11];
            }

            minion.params[4] = pathId;
            params[3]--;
        }

        // Lost is checked before reached. Both may run in the same call.
        if (isGoalLost())
        {
            Game.onGoalLost();
            setSpawnerState(2);
        }

        if (isGoalReached())
        {
            if (triggerEvent(params[12], false))
            {
                params[12] = -1;
            }
            setSpawnerState(2);
        }
    }

    public final void setSpawnerState(int newState)
    {
        switch (newState)
        {
            case 0:
                resetMinions(this);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateSpawner()
    {
        switch (state)
        {
            case 0:
                setSpawnerState(1);
                return;
            case 1:
                spawnStep();
                return;
            case 2:
                destroy();
                break;
            default:
                break;
        }
    }

    public final boolean isPathMode()
    {
        if (params[0] == 0)
        {
            return true;
        }
        return false;
    }

    public final boolean isAmbushMode()
    {
        if (params[0] == 1)
        {
            return true;
        }
        return false;
    }

    public final void initPart()
    {
        if (isPathMode())
        {
            activeItem = findPath(params[1]);

            if (activeItem != null)
            {
                activeItem.restart();
            }

            setPartState(2);
            return;
        }

        // Parts that are not in path mode start hidden.
        setPartState(3);
        effect = new Effect(getSprite(), screenX, screenY);
        effect.play(7, -1);
    }

    public final void pathStep()
    {
        int delay = 0;

        if (activeItem != null)
        {
            delay = activeItem.delay;
        }

        moveToStep(delay, Game.tickMs);
        updateRect(0);

        // knock the player back on contact
        if (!Game.player.isInvulnerable() && Game.containsPoint(Game.player.vx, Game.player.vy, bodyRect))
        {
            Game.player.moveDir = -1;
            Game.player.params[28] = -12800;
            Game.playSound(36);
        }
    }

    public final void hiddenStep()
    {
        // wait below the visible screen area
        screenX = 400;
        screenY = 800;
        applyScreenPosition();

        if (--params[2] <= 0)
        {
            setPartState(4);
        }
    }

    public final void aimStep()
    {
        if (state == 4)
        {
            Game.player.computeScreenPosition();
            // Clamping keeps the part 50 px inside either screen edge.
            int targetX = Game.screenToWorldX(Game.clamp(Game.player.screenX, 50, 750));

            if (approach(40, targetX, Game.screenToWorldY(450)))
            {
                onApproached();
            }

            if (--params[2] <= 0)
            {
                setPartState(5);
                // Stored in screen coordinates and converted back each frame, so the locked spot
                // moves with the camera.
                params[3] = Game.toScreenX(targetX);
            }
            return;
        }

        if (approach(40, Game.screenToWorldX(params[3]), Game.screenToWorldY(450)))
        {
            onApproached();
        }

        if (--params[2] <= 0)
        {
            setPartState(6);
            // Each rising frame the speed grows by accelY: -5, -6, -7 and so on.
            speedY = -5;
            accelY = -1;
            screenX = params[3];
        }
    }

    public final void riseStep()
    {
        if (screenY <= 420)
        {
            screenY = 420;

            if (--params[2] <= 0)
            {
                setPartState(7);
            }
        }
        else
        {
            // The player is hit only while the part is still rising.
            updateRect(1);
            Game.player.updateRect(0);

            if (!Game.isEmptyBox(attackRect) && Game.boxesOverlap(attackRect, Game.player.bodyRect))
            {
                hit(Game.player, 150, 14, 0, 0, -1);
                Player2.vibrate(16);
            }

            screenY += speedY;
            speedY += accelY;
            // The rest timer is reloaded on every rising frame, so the rest counts from arrival at
            // 420.
            params[2] = BossTimings.restTime;

            if (screenY <= 420)
            {
                screenY = 420;
            }
        }

        applyScreenPosition();
    }

    public final void sinkStep()
    {
        screenY += 5;
        applyScreenPosition();

        if (screenY >= 800)
        {
            setPartState(3);
        }
    }

    /**
     * Timers are loaded on entry. The cycle runs hidden 3, aim 4, lock 5, rise 6, sink 7, then
     * back to 3.
     */
    public final void setPartState(int newState)
    {
        switch (newState)
        {
            case 3:
                params[2] = BossTimings.hideTime;
                break;
            case 4:
                params[2] = BossTimings.aimTime;
                break;
            case 5:
                params[2] = BossTimings.lockTime;
                break;
            case 6:
                Game.playSound(37);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updatePart()
    {
        baseStep();

        int previousY = vy;

        switch (state)
        {
            case 0:
                initPart();
                break;
            case 2:
                pathStep();
                break;
            case 3:
                hiddenStep();
                break;
            case 4:
            case 5:
                aimStep();
                break;
            case 6:
                riseStep();
                break;
            case 7:
                sinkStep();
                break;
            default:
                break;
        }

        // carry the player standing on this part along with its vertical movement
        if (isPathMode() && Game.containsPoint(Game.player.vx, Game.player.vy, triggerRect) && !Game.player.isInvulnerable())
        {
            // Game.player.linked must be non-null here. previousY is read after baseStep and
            // before the state step, so vy - previousY is this frame's own movement. For example,
            // a part that rose by 512 gives 4608 + 512 = 5120 in params[30].
            Game.player.linked.linked = this;
            Game.player.params[30] = 4608 - (vy - previousY);
        }
    }
}
