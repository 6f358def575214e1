import javax.microedition.lcdui.Graphics;

/**
 * Chain nodes refer to each other by actor id held in stats, so every walk below goes through
 * Game.findActor rather than through direct references.
 */
class Actor {
    int state;
    int type;
    int posX;
    int posY;
    int actionIndex;
    int screenX;
    int screenY;
    int flags;
    /**
     * The meaning of each slot depends on the role. For chain nodes, stats[5] is the next node's
     * id, stats[8] the actor whose position is drawn, stats[9] the base action, and
     * stats[10]/stats[11] a track actor (-1 for none) and its argument. For triggers, stats[0]
     * selects the rule, stats[3..5] hold source ids and stats[6..8] target ids, and a negative id
     * means an empty slot.
     */
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    public static Entity[] entities = new Entity[1000];
    int[] hitBox;
    int animFrame;
    int speed;
    /**
     * This is static, so every kind-23 trigger counts down the same delay.
     */
    static int triggerDelay;
    Sprite sprVis, sprVis2, sprVis3, sprVis4;
    int serial;
    Actor owner;
    int currentFrame = -1;
    static boolean isPaused;
    Actor target;
    /**
     * Kind-15 triggers keep waiting while this is 0.
     */
    static int triggerSignal = 0;
    public Entity entity;
    public boolean enabled = true;
    public static int counter = 0; // time left for the chain input, in milliseconds
    public static int boostTime;
    public static int boostMax;
    static Actor[] actorList = new Actor[100];

    // Actor methods

    private void updateShooter() {
        switch (state) {
        case 0:
            return;

        case 1:
            // This parses as (target != null && obstructed) || timer not done. A null target
            // therefore never blocks firing; only the timer can.
            if (target != null && isObstructed(target, this) || !isTimerDone(3)) {
                return;
            }
            resetTimer(2);
            // Firing needs the hit box on screen and an owner, because the default aim comes from
            // the owner's stats.
            if (!Game.isEmptyBox(hitBox) && owner != null) {
                triggerEffect(1);
                // The modulo limits the owner value to one of 12 directions.
                int angle = directionAngle(owner.stats[18] % 12);
                // Kind 5 replaces that direction with the exact angle to the target, so target
                // must be non-null here.
                if (stats[2] == 5) {
                    // aim straight at the target
                    angle = Game.angleOf(((Actor) target).posX - posX, target.posY - posY);
                }
                Game.spawnProjectile(13, angle, hitBox[0], hitBox[1], speed, posX, posY, false, 0, flags);
                return;
            }
            break;

        case 2:
            updateMovement();
            if (stats[3] == 1) {
                resetTimer(2);
                // The mover fires only when the hit box is exactly 256 wide. Any other width keeps
                // it silent this tick.
                if (hitBox[2] - hitBox[0] == 256) {
                    Game.spawnProjectile(10, stats[4], hitBox[0], hitBox[1], 20, posX, posY, true, 0, flags);
                    return;
                }
            }
            break;

        case 3:
            // When no frame is playing, the frame getFrame reports is cleared and then set again
            // with 1.
            if (currentFrame < 0) {
                int frame = getFrame();
                setFrame(-1, -1);
                setFrame(frame, 1);
            }
            break;

        case 8:
            return;

        case 9:
            return;

        case 10:
            return;

        default:
            break;
        }
    }

    /**
     * This updates exactly chainCount nodes, starting at Game.head and following stats[5]. The
     * head is always updated, even when chainCount is 1 or less. Game.head must be set, and the
     * chain must hold at least chainCount nodes.
     */
    public static void tickAll() {
        int nextId = 0;
        Actor node = Game.head;
        node.update();
        for (int j = 1; j < Game.chainCount; j++) {
            nextId = node.stats[5];
            node = Game.findActor(nextId);
            node.update();
        }
    }

    /**
     * Updates one chain node. State 0 waits for the intro animation, 1 takes input against
     * counter, 2 is out of play, 3 plays the success animation and 4 is done. sprVis2 to sprVis4
     * are optional button prompts.
     */
    public final void update() {
        int lastId = 0;
        Actor anchor = Game.findActor(stats[8]);
        int drawX = Game.toScreenX(anchor.posX);
        int drawY = Game.toScreenY(anchor.posY);

        switch (state) {
        case 0: // idle
            // A finished loop of the intro animation opens the 3000 ms input window and rewinds
            // every sprite.
            if ((sprVis.frameNumber == 0) && sprVis.isLooped()) {
                counter = 3000;
                state = 1;
                sprVis.setState(0, -1);
                if (sprVis2 != null)
                    sprVis2.setState(0, -1);
                if (sprVis3 != null)
                    sprVis3.setState(0, -1);
                if (sprVis4 != null)
                    sprVis4.setState(0, -1);
            }
            break;

        case 1: // active
            counter -= Game.frameDelta;
            // On timeout the chain loses one node, never dropping below 1, and the node now at the
            // chain's end is reset through passToNext.
            if (counter < 0) {
                state = 2;
                Game.chainCount--;
                if (Game.chainCount <= 0)
                    Game.chainCount = 1;
                state = 2;
                lastId = lastSerial();
                passToNext(lastId);
            }
            // A prompt starts its animation only from frame 0, so holding its key does not restart
            // it mid-play. A key in the mask that matches no present prompt counts as a miss and
            // is handled exactly like a timeout.
            if (Game.isKeyHeld(16350)) {
                if ((sprVis2 != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[2]))) {
                    if (sprVis2.frameNumber == 0)
                        sprVis2.setState(0, 1);
                } else if ((sprVis3 != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[3]))) {
                    if (sprVis3.frameNumber == 0)
                        sprVis3.setState(0, 1);
                } else if ((sprVis4 != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[4]))) {
                    if (sprVis4.frameNumber == 0)
                        sprVis4.setState(0, 1);
                } else {
                    Game.chainCount--;
                    if (Game.chainCount <= 0)
                        Game.chainCount = 1;
                    state = 2;
                    lastId = lastSerial();
                    passToNext(lastId);
                }
            }
            // Stop button animations that have finished
            if (sprVis2 != null)
                if ((sprVis2.frameNumber == 0) && sprVis2.isLooped())
                    sprVis2.stop(0);
            if (sprVis3 != null)
                if ((sprVis3.frameNumber == 0) && sprVis3.isLooped())
                    sprVis3.stop(0);
            if (sprVis4 != null)
                if ((sprVis4.frameNumber == 0) && sprVis4.isLooped())
                    sprVis4.stop(0);
            // The node stays in state 1 while any present prompt is still animating. Once every
            // prompt is back at frame 0 it moves to state 3.
            if (!(sprVis2 == null || sprVis2.frameNumber == 0))
                break;
            if (!(sprVis3 == null || sprVis3.frameNumber == 0))
                break;
            if (!(sprVis4 == null || sprVis4.frameNumber == 0))
                break;
            sprVis.setState(0, 1);
            state = 3;
            // The linked track steps forward here; passToNext steps it back with -1.
            if (stats[10] != -1) {
                Actor track = Game.findActor(stats[10]);
                int frame = track.advanceAlongTrack(242, stats[11]);
                track.setFrame(frame, 1);
            }
            // The action goes one above the base, and passToNext sets it one below.
            setAction(stats[9] + 1);
            break;

        case 2: // inactive
            break;

        case 3:
            if (sprVis.frameNumber == 0)
                if (sprVis.isLooped()) {
                    // If the next node is another chain node (type 110), the chain grows by one
                    // and its new last node is reset. Otherwise the sequence ends: the next actor
                    // is refreshed, all chain nodes are destroyed and the chain is cleared.
                    state = 4;
                    Actor next = Game.findActor(stats[5]);
                    if (next.type == 110) {
                        sprVis.setState(0, -1);
                        state = 4;
                        Game.chainCount++;
                        lastId = lastSerial();
                        passToNext(lastId);
                    } else {
                        next.refresh();
                        stopAll();
                        Game.levelOver = false;
                        Game.head = null;
                        Game.chainCount = 1;
                    }
                }
            break;
        }

        // With stats[6] non-zero the sprites keep their own position, but they still advance
        // below.
        if (stats[6] == 0) {
            sprVis.setPosition(drawX, drawY);
            if (sprVis2 != null)
                sprVis2.setPosition(drawX, drawY);
            if (sprVis3 != null)
                sprVis3.setPosition(drawX, drawY);
            if (sprVis4 != null)
                sprVis4.setPosition(drawX, drawY);
        }
        sprVis.advance(Game.spriteStep);
        if (sprVis2 != null)
            sprVis2.advance(Game.spriteStep);
        if (sprVis3 != null)
            sprVis3.advance(Game.spriteStep);
        if (sprVis4 != null)
            sprVis4.advance(Game.spriteStep);
    }

    /**
     * Draws links between neighbouring nodes that are both in state 1. Only when every node from
     * this one to the end is in state 1 is the start prompt shown, and the key then starts the
     * battle on each of them. The walk stops at the first node whose stats[5] is 0 or negative.
     */
    public final void updateChain() {
        Actor fl = this;
        Actor nextActor = null;
        fl.updateScreen();
        boolean active = false;
        boolean prevActive = false;
        boolean allActive = false;
        active = ((fl.state == 1) ? true : false);
        prevActive = active;
        allActive = active;
        while (fl.stats[5] > 0) {
            nextActor = Game.findActor(fl.stats[5]);
            nextActor.updateScreen();
            active = ((nextActor.state == 1) ? true : false);
            allActive &= active;
            if (prevActive && active)
                Game.drawLine(Game.currentGraphics, fl.screenX, fl.screenY, nextActor.screenX,
                        nextActor.screenX, 0x80ff0000);
            fl = nextActor;
            prevActive = active;
        }

        if (allActive == true) {
            sprVis.setState(15, -1);
            sprVis.setPosition(400, 240);
            if (Game.isKeyHeld(Game.keyMask(32))) {
                fl = this;
                fl.startBattle();
                while (fl.stats[5] > 0) {
                    nextActor = Game.findActor(fl.stats[5]);
                    nextActor = Game.findActor(fl.stats[5]);
                    nextActor.startBattle();
                    fl = nextActor;
                }
            }
        } else if (sprVis.frameNumber == 15) {
            sprVis.setPosition(0, 0);
        }

    }

    /**
     * Puts the node straight into state 3 with a new sprite from sprite data 59, skipping the
     * input window. The track steps forward just as it does after a successful press.
     */
    public final void startBattle() {
        Actor fl = Game.findActor(stats[8]);
        fl.animFrame = 4;
        state = 3;
        sprVis = new Sprite(Game.spriteSheets[59], 0, 0);
        sprVis.setState(0, 1);
        if (stats[10] != -1) {
            fl = Game.findActor(stats[10]);
            int frame = fl.advanceAlongTrack(242, stats[11]);
            fl.setFrame(frame, 1);
        }
        sprVis.setPosition(screenX, screenY);
    }

    /**
     * Follows the anchor's screen position and switches between states 1 and 2 as the anchor
     * enters or leaves bounds.
     */
    public final void updateScreen() {
        Actor fl = Game.findActor(stats[8]);

        screenX = Game.toScreenX(fl.posX);
        screenY = Game.toScreenY(fl.posY);

        switch (state) {
        default:
            break;

        case 1: // running
            // The anchor alternates between anim frame 4 and 2 on odd and even frames.
            if (Game.frameCounter % 2 > 0)
                fl.animFrame = 4;
            else
                fl.animFrame = 2;
            if (!Game.containsPoint(fl.posX, fl.posY, bounds)) {
                state = 2;
                fl.animFrame = 2;
                // Returning here skips the sprite advance for this tick.
                return;
            }
            break;

        case 2: // inactive
            if (Game.containsPoint(fl.posX, fl.posY, bounds)) {
                state = 1;
            }
            break;

        case 3:
            if (sprVis.frameNumber == 0) {
                if (sprVis.isLooped()) {
                    state = 4;
                    sprVis.setState(0, -1);
                }
            }
            sprVis.setPosition(screenX, screenY);
            break;

        case 4:
            sprVis.setPosition(screenX, screenY);
            break;
        }
        sprVis.advance(Game.spriteStep);
    }

    /**
     * Resets node i to idle: state 0, action one below base, track stepped back, and all sprites
     * restarted.
     */
    public final void passToNext(int i) {
        Actor fl = Game.findActor(i);
        fl.state = 0;
        fl.setAction(fl.stats[9] - 1);
        if (fl.stats[10] != -1) {
            Actor track = Game.findActor(fl.stats[10]);
            int j = track.advanceAlongTrack(237, fl.stats[11]);
            track.setFrame(j, -1);
        }
        fl.sprVis.setState(0, 1);
        if (fl.sprVis2 != null)
            fl.sprVis2.setState(0, 1);
        if (fl.sprVis3 != null)
            fl.sprVis3.setState(0, 1);
        if (fl.sprVis4 != null)
            fl.sprVis4.setState(0, 1);
    }

    /**
     * Returns the serial of node number chainCount counted from Game.head. With chainCount 1 or
     * less that is the head itself.
     */
    public static int lastSerial() {
        int nextId = 0;
        Actor node = Game.head;
        for (int j = 1; j < Game.chainCount; j++) {
            nextId = node.stats[5];
            node = Game.findActor(nextId);
        }
        return node.serial;
    }

    /**
     * Destroys nodes from the head along stats[5] while they are type 110. The first actor of
     * another type ends the walk, so the chain must end in one.
     */
    public static void stopAll() {
        Actor fl = Game.head;
        while (fl.type == 110) {
            fl.destroy();
            fl = Game.findActor(fl.stats[5]);
        }
    }

    public static void decayClock() {
        boostTime -= Game.frameDelta;
        if (boostTime < 0)
            boostTime = 0;
    }

    public static void drawTimerBar() {
        Game.setColor(0);
        Game.fillRect(400, 465, 60, 5);
        // draw white bar
        Game.setColor(0xffffff);
        Game.fillRect(401, 466, 58, 3);

        // draw red portion
        Game.setColor(0xff0000);
        // The width is multiplied before dividing so that integer division keeps the fraction. For
        // example, boostTime 1500 of boostMax 3000 gives 58*1500/3000 = 29 pixels. boostMax must
        // be non-zero, and the bar stays within 58 pixels only while boostTime is at most
        // boostMax.
        Game.fillRect(401, 466, 58 * boostTime / boostMax, 3);
    }

    /**
     * Shows boostTime as minutes:seconds:hundredths, each padded to two digits. For example, 75430
     * ms gives "01:15:43". Minutes above 99 print all their digits.
     */
    public static void drawClock(Graphics g) {

        if (boostTime <= 0) {
            // Nothing to draw once the boost has run out
            boostTime = 0;
            return;
        }

        String s = "";
        int seconds = 0;

        Game.fonts[4].setSpacing(0);

        {
            seconds = boostTime / 1000;
            int part = seconds / 60;
            if (part <= 0) {
                s = (new StringBuffer()).append(s).append("00:").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).append(":")
                        .toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).append(":").toString();
            }

            if ((part = seconds % 60) <= 0) {
                s = (new StringBuffer()).append(s).append("00:").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).append(":")
                        .toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).append(":").toString();
            }

            // Hundredths come from the full millisecond value, not from seconds.
            if ((part = (boostTime / 10) % 100) <= 0) {
                s = (new StringBuffer()).append(s).append("00").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).toString();
            }
        }
        Game.setAlphaColor(0x7f000000);
        Game.fillRect(g, 366, 0, 90, 15);
        // During the death cam the text moves down to y 95, while the panel stays at the top.
        if (Game.player != null && Game.player.isInDeathCam()) {
            Game.fonts[4].drawText(g, s, 370, 95, 20);
        } else {
            Game.fonts[4].drawText(g, s, 370, 0, 20);
        }
    }

    /**
     * Trigger logic. Sources and targets are looked up fresh on each call from stats[3..5] and
     * stats[6..8]. With no linked actor, only kinds 6 and 22 run.
     */
    private void runTrigger() {
        int i = 0;
        int anyLinked = 0;

        Actor[] actors1 = new Actor[3];
        Actor[] actors2 = new Actor[3];

        for (i = 0; i < 3; i++) {
            if (stats[3 + i] >= 0)
                actors1[i] = Game.findActor(stats[3 + i]);
            if (stats[6 + i] >= 0)
                actors2[i] = Game.findActor(stats[6 + i]);
            if (actors1[i] != null || actors2[i] != null)
                anyLinked = 1;
        }

        if ((anyLinked != 0) || (stats[0] == 6) || (stats[0] == 22)) {
            switch (stats[0]) {
            default:
                break;

            case 0: // refresh targets whose source is active
                for (i = 0; i < 3; i++) {
                    if ((actors1[i] != null) && actors1[i].isActive2()) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                }
                break;

            case 1: // suspend targets whose source is active
                for (i = 0; i < 3; i++) {
                    if ((actors1[i] != null) && actors1[i].isActive2()) {
                        if (actors2[i] != null) {
                            actors2[i].suspend();
                        }
                    }
                }
                break;

            // A missing source counts as finished. The trigger is not destroyed, so it refreshes
            // its targets again on every call while the condition holds. Kind 3 behaves the same
            // way with suspend.
            case 2: // refresh targets once their source has finished
                for (i = 0; i < 3; i++) {
                    if (actors1[i] == null) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    } else if (isFinished(actors1[i])) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                }
                break;

            case 3: // suspend targets once their source has finished
                for (i = 0; i < 3; i++) {
                    if (actors1[i] == null) {
                        if (actors2[i] != null) {
                            actors2[i].suspend();
                        }
                    } else if (isFinished(actors1[i])) {
                        if (actors2[i] != null) {
                            actors2[i].suspend();
                        }
                    }
                }
                break;

            case 4: // if intersect refresh targets
                if (anyStateMatch(this, Game.player) && Game.containsPoint(((Actor) Game.player).posX,
                        Game.player.posY, bounds) && ((Actor) Game.player).state != 46) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;

            case 5: // if overlaps
                if ((anyStateMatch(this, Game.player))
                        && Game.boxesOverlap(bounds, Game.player.path)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].suspend();
                        }
                    }
                    destroy();
                }
                break;

            // boostTime is static, so every timer trigger decays the same clock on each call.
            case 6: // on timer
                decayClock();
                if ((boostTime <= 0)) {
                    destroy();
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                }
                break;

            case 7:
                break;

            // Empty source slots are ignored, so a trigger with no sources fires at once. Kind 9
            // works the same way.
            case 8: // refresh targets once all sources have finished
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null && !isFinished(actors1[i])) {
                        return;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (actors2[i] != null) {
                        actors2[i].refresh();
                    }
                }
                destroy();
                break;

            case 9: // suspend targets once all sources have finished
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null && !isFinished(actors1[i])) {
                        return;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (actors2[i] != null) {
                        actors2[i].suspend();
                    }
                }
                destroy();
                break;

            case 10:
                break;

            case 11:
            case 13:
            // Only the first non-null target is delivered; the trigger is then destroyed.
            case 14: // hand the first target over when the focus touches the bounds
                if (Game.boxesOverlap(bounds, Game.player.bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            Game.deliverTo(actors2[i], 0);
                            destroy();
                            return;
                        }
                    }
                }
                break;

            // The first slot whose source is missing or blocked delivers its target and ends the
            // trigger.
            case 12: // after sources are blocked
                for (i = 0; i < 3; i++) {
                    if (actors1[i] == null) {
                        if (actors2[i] != null) {
                            Game.deliverTo(actors2[i], 0);
                            destroy();
                            return;
                        }
                    } else if (isBlocked(actors1[i])) {
                        if (actors2[i] != null) {
                            Game.deliverTo(actors2[i], 0);
                            destroy();
                            return;
                        }
                    }
                }
                break;

            case 15:
                if (triggerSignal == 0) {
                    break;
                }
                for (i = 0; i < 3; i++) {
                    if (actors2[i] != null) {
                        actors2[i].refresh();
                    }
                }
                destroy();
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 19:
                break;

            // Needs both targets 0 and 1. If all sources are active, or none are linked, target 0
            // is refreshed; otherwise target 1 is.
            case 20:
                boolean sourceActive = false;
                boolean allActive = true;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null) {
                        sourceActive = actors1[i].isActive2();
                        allActive &= sourceActive;
                    }
                }
                if (actors2[0] != null && actors2[1] != null) {
                    if (allActive) {
                        actors2[0].refresh();
                    } else {
                        actors2[1].refresh();
                    }
                    destroy();
                }
                break;

            case 21: // update actor upon contact
                if ((anyStateMatch(this, Game.player))
                        && Game.boxesOverlap(bounds, Game.player.bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].beginState();
                        }
                    }
                    destroy();
                }
                break;

            case 22: // centre the camera and act on the poll result
                if (!Game.holdCamera) {
                    Game.setCamera(400, 240, 1);
                }
                // A poll result of 1 refreshes target 0, 2 refreshes target 1 and 0 refreshes
                // target 2. Any other result keeps the trigger waiting for the next call.
                switch (Game.poll()) {
                default:
                    break;

                case 0:
                    if (actors2[2] != null) {
                        actors2[2].refresh();
                    }
                    destroy();
                    break;

                case 1:
                    if (actors2[0] != null) {
                        actors2[0].refresh();
                    }
                    destroy();
                    break;

                case 2:
                    if (actors2[1] != null) {
                        actors2[1].refresh();
                    }
                    destroy();
                    break;
                }
                break;

            // Waits until every linked source reaches state 4, then until the shared triggerDelay
            // runs out. Target 0 must be present, because it is refreshed after the sources and
            // this trigger are destroyed.
            case 23:
                boolean allDone = true;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null) {
                        if (((Actor) (actors1[i])).state != 4)
                            allDone = false;
                    }
                }
                if (allDone) {
                    triggerDelay -= Game.frameDelta;
                    if (triggerDelay > 0)
                        return;
                    for (i = 0; i < 3; i++) {
                        if (actors1[i] != null)
                            actors1[i].destroy();
                    }

                    destroy();
                    actors2[0].refresh();

                    Game.levelOver = false;
                    Game.head = null;
                }
                break;

            // This trigger is not destroyed. It refreshes on every call while all sources are
            // active, and on every call when no sources are linked.
            case 24: // if sources active then refresh
                boolean matched = true;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null) {
                        if (!actors1[i].isActive2())
                            matched = false;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (matched && actors2[i] != null) {
                        actors2[i].refresh();
                    }
                }
                break;

            case 25: // destroy targets upon contact
                if ((anyStateMatch(this, Game.player))
                        && Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].destroy();
                        }
                    }
                    destroy();
                }
                break;

            case 26: // flag targets when the focus is inside the bounds
                if ((anyStateMatch(this, Game.player))
                        && Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].flags |= 0x10;
                        }
                    }
                    destroy();
                }
                break;

            // Every linked source must match this trigger's state and sit inside the bounds. With
            // no sources it fires at once.
            case 27: // if sources inside bounds, refresh
                matched = true;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null && (!anyStateMatch(this, actors1[i])
                            || !Game.containsPoint(((Actor) (actors1[i])).posX, actors1[i].posY, bounds))) {
                        matched = false;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;

            // One attacking source is enough. Kind 29 destroys the targets instead of refreshing
            // them.
            case 28: // if sources attack then refresh
                matched = false;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null) {
                        if (actors1[i].isAttackState())
                            matched = true;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;

            case 29:
                matched = false;
                for (i = 0; i < 3; i++) {
                    if (actors1[i] != null) {
                        if (actors1[i].isAttackState())
                            matched = true;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].destroy();
                        }
                    }
                    destroy();
                }
                break;

            case 30: // refresh targets once the focus is mounted
                if (Game.player.mount != null) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;

            case 31:
                if (!Game.player.invincCounter && anyStateMatch(this, Game.player)
                        && Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;

            case 32:
                if (!Game.player.invincCounter && (anyStateMatch(this, Game.player))
                        && Game.containsPoint(((Actor) Game.player).posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].suspend();
                        }
                    }
                    destroy();
                }
                break;

            case 33:
                if (Game.pendingTarget != null
                        && Game.containsPoint(((Actor) Game.pendingTarget).posX, Game.pendingTarget.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (actors2[i] != null) {
                            actors2[i].refresh();
                        }
                    }
                    destroy();
                }
                break;
            }
        }
    }

    /**
     * An actor on the ground inside the bounds gets a value derived from stats[6]: scaled by 256,
     * divided by 40 and negated, so stats[6] of 10 gives -(2560/40) = -64. Type 0 receives it
     * through setTimer; type 27 receives it in stats[36] together with action 54.
     */
    private void checkInteraction(Actor other) {
        if (other.type == 0 && !other.isAirborne() && Game.containsPoint(other.posX, other.posY, bounds)) {
            ((Player2) other).setTimer(-(stats[6] << 8) / 40);
            Game.playSound(36);
            return;
        }
        if (other.type == 27 && !isFinished(other) && other.isPhase7() && !other.isAirborne()
                && Game.containsPoint(other.posX, other.posY, bounds)) {
            other.actionIndex = -1;
            other.stats[36] = -(stats[6] << 8) / 40;
            other.setAction2(54);
            Game.playSound(36);
        }
    }

}
