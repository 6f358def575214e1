import javax.microedition.lcdui.Graphics;

class Actor {
    int state;
    int mode;
    int type;
    int posX;
    int posY;
    int height;
    int deltaX;
    int velocityY;
    int screenX;
    int screenY;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    int[] bounds2;
    public static Entry[] entries = new Entry[1000];
    int[] extraValues;
    int action;
    Sprite sprite;
    Sprite effectSprite;
    Sprite extraSprite;
    Actor owner;
    Actor assistTarget;
    Actor target;
    Actor linkedActor;
    public boolean visible = true;
    static Actor[] pool = new Actor[100];

    private void runSkillCheck() {
        switch (state) {
            case 0:
                setFacing(0);
                // Collected on path contact. Kind 0 can also be collected by bounds2 contact while
                // the player is in state 9 or 10.
                if (hasPathBetween(this, Game.player)
                        && (Game.boxesOverlap(bounds2, Game.player.path)
                        || ((stats[0] == 0)
                        && ((((Actor) Game.player).state == 10)
                        || (((Actor) Game.player).state == 9))
                        && Game.boxesOverlap(bounds2, Game.player.bounds2)))) {
                    Game.playSound(25);
                    switch (stats[0]) {
                        case 0:
                            Game.counter[4]++;
                            Actor message;
                            (message = Game.spawnMessage(278,
                                    " " + Game.counter[4] + " / " + Game.total))
                                    .markInactive();
                            message.clearFlag(2048);
                            break;
                        case 2:
                            Game.player.stats[2] = Game.player.stats[1];
                            break;
                        case 4:
                            // Adds 50, capped at 200. Kind 5 below caps at stats[7] instead: 180
                            // plus 50 with a cap of 200 gives 200.
                            Game.player.stats[1] += 50;
                            if (Game.player.stats[1] > 200) {
                                Game.player.stats[1] = 200;
                            }
                            break;
                        case 5:
                            Game.player.stats[8] += 50;
                            if (Game.player.stats[8] > Game.player.stats[7]) {
                                Game.player.stats[8] = Game.player.stats[7];
                            }
                            break;
                        case 6:
                            Game.player.stats[7] = 200;
                            break;
                        case 14:
                            Game.player.stats[14] = 3;
                            break;
                        case 15:
                            Game.player.stats[15] = 2;
                            break;
                        case 16:
                            Game.player.stats[3] = Game.player.stats[1] / 2;
                            Game.player.stats[4] = Game.player.stats[3];
                            break;
                        default:
                            break;
                    }
                    // After the effect the actor enters state 1 and stays pinned to the player,
                    // one unit lower in y, until its sprite finishes.
                    setState2(9, 1);
                    state = 1;
                    posX = ((Actor) Game.player).posX;
                    posY = Game.player.posY + 1;
                    setAction(Game.player.action);
                }
                break;
            case 1:
                if (sprite.isFinished()) {
                    stopFreeze();
                } else {
                    posX = ((Actor) Game.player).posX;
                    posY = Game.player.posY + 1;
                }
                break;
            default:
                break;
        }
    }

    private void runHudCheck() {
        switch (stats[0]) {
            case 0:
                // hudSprite is cleared on every call, so with stats[1] > 0 a fresh Delay is always
                // created and loaded.
                Game.hudSprite = null;
                if (stats[1] > 0) {
                    if (Game.hudSprite == null) {
                        Game.hudSprite = new Delay();
                    }
                    if (!Game.hudSprite.isRunning()) {
                        int trackIndex;
                        // A negative index means stats[1] has no track. Nothing is loaded, but the
                        // block below still runs.
                        if ((trackIndex = Delay.findIndex(stats[1])) >= 0) {
                            // When unpaused, with the timer at 0 and flagJ set, track 1673
                            // replaces the requested one. flagJ survives only if optionB is set,
                            // and then the pair below clears both and makes the track loop.
                            if (!Game.paused && (Game.timerValue == 0) && Game.flagJ) {
                                trackIndex = Delay.findIndex(1673);
                                if (!Game.optionB) {
                                    Game.flagJ = false;
                                }
                            }
                            Game.hudSprite.load(trackIndex);
                            Game.hudSprite.reset();
                            if (Game.flagJ && Game.optionB) {
                                Game.optionB = false;
                                Game.flagJ = false;
                                Game.hudSprite.looping = true;
                            }
                        }
                        Game.player.setState6(0);
                        stopFreezeAndRelease();
                        stopFreeze();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void readInputIdle() {
        int triggered = 0;
        // Flag 16 stays set only while an alive player overlaps this actor's path.
        setFlag(16);
        if (Game.boxesOverlap(path, Game.player.path)
                && Game.player.isAlive()) {
            switch (stats[6]) {
                case 0:
                    // stats[5] picks a single bit for tileAt. For example, stats[5] = 3 tests mask
                    // 8.
                    if (Game.isOnGround(Game.tileAt(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 1:
                    if (Game.isBlockedTile(Game.tileAt(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 2:
                    if (Game.isWaterTile(Game.tileAt(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 3:
                    // Holds the player in state 2, facing stats[8], until the tile test passes.
                    // With stats[5] = 0, guardPending is raised on each waiting call and cleared
                    // only when the guard toggles.
                    Game.scriptLock = true;
                    Game.player.stop();
                    ((Actor) Game.player).state = 2;
                    Game.player.setDirection(stats[8], -1);
                    if (stats[5] == 0) {
                        Game.guardPending = true;
                    }
                    if (Game.isOnGround(Game.tileAt(1 << stats[5]))) {
                        Game.scriptLock = false;
                        triggered = 1;
                        if (stats[5] == 0) {
                            Game.guardPending = false;
                            Game.player.toggleGuard();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            clearFlag(16);
        }
        if (triggered != 0) {
            Game.playSound(8);
            if (stats[7] > 0) {
                setHighlightFlag(stats[7], false);
            }
            stopFreeze();
            Game.redraw();
        }
    }

    private void handleIdleInput() {
        // Kind 2 and kinds above 24 never update here.
        switch (stats[0]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                updateLayer();
                break;
            default:
                break;
        }
    }

    public final void checkWaitExit() {
        if (state != 1) {
            return;
        }
        // Leaving the range takes priority over any unit hit. The loop below returns on the first
        // unit that matches, so later units in Game.units are not tested.
        if (isInRange(stats[8], stats[9], stats[10], stats[11], 1)) {
            state = 2;
            stats[17] = 0;
            return;
        }
        for (int index = 0; index < Game.unitCount; index++) {
            Actor unit;
            if ((unit = Game.units[index]).type == 3) {
                // 7680 is 30 whole units in the 8-bit fixed-point scale.
                if (height <= 7680 && unit.isSpriteValid(getTypeFlags())
                        && Game.actorTouches(this, unit.bounds2)) {
                    unit.reduceHealth(getScoreValue(stats[0]));
                    state = 2;
                    stats[17] = 0;
                    stats[13] = 14;
                    return;
                }
            } else if (unit.type == 22) {
                unit.setFacing(0);
                if (unit.stats[1] > 0
                        && Game.actorTouches(this, unit.bounds2)
                        && ((getTypeFlags() & 2) != 0)) {
                    // Drains 20 only while stats[1] is at least a quarter of stats[2]. With
                    // stats[2] = 200, draining stops once stats[1] falls below 50.
                    if (unit.stats[1] >= unit.stats[2] / 4) {
                        unit.stats[1] -= 20;
                    }
                    state = 2;
                    stats[17] = 2;
                    stats[13] = 14;
                    return;
                }
            } else if (unit.type == 108) {
                if (!Game.player.isInactive()
                        && ((target == Game.player && Game.player.partner == null)
                        || (Game.player.partner != null
                        && !Game.player.partner.isDisabled2()))) {
                    if (Game.isInside(this, unit.path)) {
                        if (stats[0] != 1) {
                            state = 2;
                            stats[17] = 0;
                            stats[13] = 14;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void updateMovement() {
        // Stops whenever the key-held state differs from flag 1024. With the flag set the actor
        // keeps going only while the key is held; without it, a held key stops it.
        if (((Game.isAltLayer() && !hasFlag(1024))
                || (!Game.isAltLayer() && hasFlag(1024)))) {
            stopFreeze();
        }
        if (stats[0] == 21) {
            deltaX = 2560;
            integrate();
        }
        // Kinds 14, 15, 18 and 8 are never culled. Others that leave the viewport, widened by
        // 10240 (40 whole units), end with stats[17] = 0.
        if ((stats[0] != 14) && (stats[0] != 15) && (stats[0] != 18)
                && (stats[0] != 8) && !Game.isInView(posX, posY,
                Game.viewport[0] - 10240, Game.viewport[1] - 10240,
                Game.viewport[2] + 10240, Game.viewport[3] - 10240)
                && !Game.player.isSpecialA()) {
            stats[17] = 0;
            if (stats[0] == 20) {
                // stats[1] is in whole units while posX carries 8 fraction bits, hence the shift.
                // The actor snaps to whichever viewport edge lies on the far side of stats[1].
                if (stats[1] < posX >> 8) {
                    posX = Game.viewport[2];
                } else {
                    posX = Game.viewport[0];
                }
                stats[17] = 1;
            }
            state = 2;
            return;
        }
        int stepX = stats[3];
        // A running HUD sprite adds its speed to the step, but a nonzero globalDelta replaces that
        // result rather than adding to it. With stats[3] = 512 and speed 1 the step is 768; with
        // globalDelta 2 it is 1024 either way.
        if (Game.hudSprite != null && Game.hudSprite.visible) {
            stepX = stats[3] + (Game.hudSprite.speed << 8);
        }
        if (Game.globalDelta != 0) {
            stepX = stats[3] + (Game.globalDelta << 8);
        }
        // Game.timing must be nonzero. Integer division drops the remainder each call, so a step
        // of 768 with timing 5 moves 153.
        posX += stepX / Game.timing;
        posY += stats[4] / Game.timing;
        if (stats[0] == 8) {
            Game.spawnActor(posX, posY, 2, 79);
        }
        // Both ends of the segment in stats[8..11] move by the same amount, so its length stays
        // fixed. The debug line in paintSelection draws it.
        stats[10] += stepX / Game.timing;
        stats[11] += stats[4] / Game.timing;
        stats[8] += stepX / Game.timing;
        stats[9] += stats[4] / Game.timing;
        height -= 256 / Game.timing;
        int distance;
        // The trail point in stats[5,6] only follows once it is more than 70 away. Until then it
        // stays behind, which is what paintSelection uses to tell that the actor has moved.
        if ((distance = Game.distance(posX, posY, stats[5], stats[6])) > 70) {
            stats[5] += stepX / Game.timing;
            stats[6] += stats[4] / Game.timing;
        }
        if ((stats[0] == 10) || (stats[0] == 9)) {
            int anchorX = 0, anchorY = 0, reach = 0;
            distance = Game.distance(stats[1] << 8, stats[2] << 8, posX, posY);
            // Reach and anchor come from an assist target of type 6 or from a stunned player's
            // owner. Otherwise reach stays 0, so any distance of 0 or more ends the flight and
            // places the actor at (0, 0).
            if ((Game.player.assistTarget != null)
                    && (Game.player.assistTarget.type == 6)) {
                reach = Game.player.assistTarget.stats[7];
                anchorX = Game.player.assistTarget.stats[5];
                anchorY = Game.player.assistTarget.stats[6];
            } else {
                if (Game.player.isStunned()) {
                    reach = Game.player.owner.stats[4];
                    anchorX = ((Actor) Game.player.owner).posX;
                    anchorY = Game.player.owner.posY;
                }
            }
            if (distance >= reach) {
                posX = anchorX;
                posY = anchorY;
                stats[17] = 0;
                state = 2;
                return;
            }
        } else if ((stats[0] == 12) || (stats[0] == 14)
                || (stats[0] == 15)) {
            if (posY >= stats[16]) {
                state = 2;
                posX = stats[15];
                posY = stats[16];
                return;
            }
        } else if (stats[0] == 19) {
            if ((distance = Game.distance(stats[1] << 8, stats[2] << 8, posX, posY))
                    > 160) {
                stats[17] = 0;
                state = 2;
                return;
            }
        } else if (stats[0] == 21) {
            if (posY <= stats[16]) {
                state = 2;
                posY = stats[16];
                return;
            }
        }
    }

    /**
     * Returns a bit set: 2 for kinds 5 and 6, 1 for kind 0, and 0 for every other kind.
     */
    private int getTypeFlags() {
        if ((stats[0] == 5) || (stats[0] == 6)) {
            return 2;
        } else if (stats[0] == 0) {
            return 1;
        }
        return 0;
    }

    private void updateLayer() {
        switch (state) {
            case 0:
                // The start point is recorded and the segment end advanced once, so stats[10,11]
                // leads stats[8,9] by one step before movement begins.
                stats[5] = posX;
                stats[6] = posY;
                state = 1;
                int stepX = stats[3];
                if (Game.hudSprite != null && Game.hudSprite.visible) {
                    stepX = stats[3] + (Game.hudSprite.speed << 8);
                }
                if (Game.globalDelta != 0) {
                    stepX = stats[3] + (Game.globalDelta << 8);
                }
                stats[10] += stepX / Game.timing;
                stats[11] += stats[4] / Game.timing;
                break;
            case 1:
                updateMovement();
                break;
            case 2:
                // Flag 32768 keeps the actor parked in state 2 without stopping it or spawning an
                // end effect.
                if ((flags & 32768) != 0) {
                    break;
                }
                stopFreeze();
                switch (stats[0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 13:
                    case 17:
                    case 22:
                        // stats[17] chooses the end effect: 0 gives an attached effect 0, shown
                        // only if stats[13] is 2 or being faced; 2 gives effect 17; 3 gives effect
                        // 24; any other value gives none.
                        if (stats[17] == 0) {
                            if (stats[13] != 2 && !isFacing(stats[13])) {
                                break;
                            }
                            Game.spawnActor(posX, posY, 7, 0).attachTo(this);
                            break;
                        } else if (stats[17] == 2) {
                            Game.spawnActor(posX, posY, 7, 17);
                            break;
                        } else if (stats[17] == 3) {
                            Game.spawnActor(posX, posY, 7, 24);
                        }
                        return;
                    case 8:
                    case 20:
                        queueMove(posX, posY, -1, false, true, false, 18);
                        return;
                    case 18:
                        queueMove(posX, posY, -1, false, false, false, 23);
                        return;
                    case 19:
                        Game.spawnActor(posX, posY, 7, 0);
                        return;
                    default:
                        return;
                }
                break;
            case 3:
                break;
            case 4:
                sprite.actor.setSpriteHold(0, 1);
                // Applies stats[7] as damage and lowers it by 20 each call. Starting at 50, it
                // deals 50, 30 and 10, then moves to state 2.
                if (stats[7] <= 0) {
                    state = 2;
                } else {
                    Game.applyDamage(sprite.actor, 0, stats[7]);
                    stats[7] -= 20;
                }
                break;
            default:
                break;
        }
    }

    private void paintSelection(Graphics graphics, int pass) {
        if (Game.containsPoint(posX, posY, Game.viewport)
                && (stats[5] != posX || stats[6] != posY)) {
            paintTarget(graphics, pass);
            if (Game.showDebug) {
                int x1 = Game.toScreenX(stats[8]);
                int y1 = Game.toScreenY(stats[9]);
                int x2 = Game.toScreenX(stats[10]);
                int y2 = Game.toScreenY(stats[11]);
                Game.setColor(16711680);
                Game.drawLine(x1, y1, x2, y2);
            }
        }
    }

    private void paintTarget(Graphics graphics, int pass) {
        if (effectSprite != null) {
            // Pass 24 draws a 120-long arc toward angle stats[14]. Passes 4, 9 and 14 draw
            // nothing, and every other pass draws a 40-long line.
            if (pass == 24) {
                syncTileFromPos();
                int endX = screenX + Game.scale(120 * Game.cos(stats[14]));
                int endY = screenY + Game.scale(120 * Game.sin(stats[14]));
                Game.drawArc(graphics, 4, screenX, screenY, endX, endY, 16711680,
                        191, 191);
            } else {
                if (pass == 4) {
                    return;
                }
                if (pass == 9) {
                    return;
                }
                if (pass == 14) {
                    return;
                }
                syncTileFromPos();
                int endX = screenX + Game.scale(40 * Game.cos(stats[14]));
                int endY = screenY + Game.scale(40 * Game.sin(stats[14]));
                Game.setColor(255, 204, 0);
                Game.drawLine(screenX, screenY, endX, endY);
            }
        }
    }

    private void updateChase() {
        int targetX = stats[1] << 8;
        int targetY = stats[2] << 8;
        stats[3]++;
        if (isFacing2(targetX, targetY, 7680)) {
            queueMove(posX, posY, -1, false, true, false, 62);
            stopFreeze();
        } else {
            // Spawns effect 4 on every call until the actor faces the target within 7680.
            if (stats[3] % 1 == 0) {
                Game.spawnActor(posX, posY, 6, 4);
            }
        }
    }

    public final void setupLevel(int value) {
        setAction(95);
        stats[0] = 0;
        stats[1] = 1;
        stats[2] = value;
        stats[3] = 800;
        stats[4] = 480;
    }

    private void updateStart() {
        if (stats[1] == 1) {
            screenX = 0;
            screenY = 0;
            syncPosFromTile();
        }
    }

    boolean think2() {
        switch (stats[1]) {
            case 0:
                // step along the curve through stats[4..9]; stats[2] is the progress
                Game.curvePoint(stats[4], stats[5], stats[6], stats[7],
                        stats[8], stats[9], stats[2] * Game.curveScale / 16);
                screenX = Game.curveX;
                screenY = Game.curveY;
                syncPosFromTile();
                stats[2]++;
                if (stats[2] > 16) {
                    queueMove(posX, posY, -1, false, true, false, 1);
                    stopFreeze();
                }
                return false;

            case 1:
                deltaX = 0;
                velocityY = 0;
                setFacing(0);
                if (!Game.isEmptyBox(bounds2)) {
                    if (Game.boxesOverlap(bounds2, Game.player.bounds2)) {
                        setFlag2(Game.player, 70, 2, 0, 0, 2);
                        Player2.setFlag23(5);
                    }
                    queueAnimated(70, 2, false);
                }
                return true;

            case 2:
            case 8:
            case 43:
                return true;

            case 10:
                setState2(10, -1);
                posX = ((Actor) Game.player.owner).posX;
                posY = Game.player.owner.posY;
                return true;

            case 11:
            case 15:
            case 16:
                setState2(stats[1], -1);
                queueAnimated(20, 1, true);
                if (!Game.boxesOverlap(bounds, Game.viewport)) {
                    stopFreeze();
                }
                return false;

            case 18:
                queueAnimated(70, 4, true);
                return true;
            case 19:
                queueAnimated(50, 4, true);
                return true;
            case 24:
            case 25:
            case 40:
            case 44:
                // An 8-step curve in screen coordinates, after which 25 becomes 27, 24 becomes 26
                // (stepping action back by one), 40 becomes 41 and 44 becomes 45.
                if (stats[2] > 8) {
                    if (stats[1] == 25) {
                        stats[1] = 27;
                        setState2(27, 1);
                        effectSprite.setFrame(23, -1);
                    } else if (stats[1] == 24) {
                        stats[1] = 26;
                        setState2(26, 1);
                        effectSprite.setFrame(23, -1);
                        setAction(action - 1);
                    } else if (stats[1] == 40) {
                        stats[1] = 41;
                        setState2(41, 1);
                    } else if (stats[1] == 44) {
                        stats[1] = 45;
                        setState2(45, 1);
                    }
                    return false;
                } else {
                    Game.curvePoint(Game.toScreenX(stats[4]),
                            Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                            Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                            Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 8);
                    screenX = Game.curveX;
                    screenY = Game.curveY;
                    syncPosFromTile();
                    stats[2]++;
                }
                return false;
            case 26:
            case 27:
                if (sprite.isFinished()) {
                    queueMove(posX, posY, -1, false, true, false, 23);
                    stopFreeze();
                    stopMovement();
                }
                return false;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                // shift the trail entries (three values each) one slot back
                for (int slot = 4; slot != 0; slot--) {
                    int offset = slot * 3;
                    stats[10 + offset + 0] = stats[10 + offset - 3 + 0];
                    stats[10 + offset + 0]++;
                    if (stats[10 + offset + 0] >= 30) {
                        stats[10 + offset + 0] = 30;
                    }
                    stats[10 + offset + 1] = stats[10 + offset - 3 + 1];
                    stats[10 + offset + 2] = stats[10 + offset - 3 + 2];
                }
                if (stats[2] <= 20
                        && !Game.boxesOverlap(Game.player.bounds2, bounds)) {
                    // A negative stats[2] is a pre-roll: it rises by two per call, and velocities
                    // are zeroed only if it lands exactly on 0 between the increments. From -1
                    // that happens (-1, 0, 1); from -2 it does not (-2, -1, 0), and the next call
                    // takes the curve branch.
                    if (stats[2] < 0) {
                        integrate();
                        stats[2]++;
                        if (stats[2] == 0) {
                            deltaX = 0;
                            velocityY = 0;
                        }
                        stats[2]++;
                    } else {
                        Game.curvePoint(Game.toScreenX(stats[4]),
                                Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                                Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                                Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 20);
                        screenX = Game.curveX;
                        screenY = Game.curveY;
                        syncPosFromTile();
                        stats[10] = 28;
                        stats[11] = posX;
                        stats[12] = posY;
                        // deltaX counts curve steps here. After three steps velocityY ramps by one
                        // per call up to 4, and it is never below 1, so progress always advances.
                        // From stats[2] = 0 it goes 1, 2, 3, 5, 8, 12, 16, 20, then exits past 20.
                        deltaX++;
                        if (deltaX > 3) {
                            velocityY++;
                            if (velocityY >= 4) {
                                velocityY = 4;
                            }
                        }
                        if (velocityY <= 0) {
                            velocityY = 1;
                        }
                        stats[2] += velocityY;
                        // The sprite faces along the first control leg (stats[4,5] to stats[6,7])
                        // for the first half of the curve and toward the end point stats[8,9]
                        // after it.
                        if (stats[2] <= 10) {
                            sprite.setFrame(
                                    31 + getFacingIndex(Game.angleOf(
                                            stats[6] - stats[4],
                                            stats[7] - stats[5])), -1);
                        } else {
                            sprite.setFrame(
                                    31 + getFacingIndex(Game
                                    .angleOf(stats[8] - posX,
                                    stats[9] - posY)), -1);
                        }
                    }
                    return false;
                } else {
                    queueMove(posX, posY, -1, false, false, false, 22);
                    stopFreeze();
                }
                return false;
            case 41:
                if (sprite.isFinished()) {
                    queueOrder(posX, posY, 0, true, true, true, false);
                }
                return false;
            case 45:
                if (sprite.isFinished()) {
                    queueMove(posX, posY, -1, false, true, false, 46);
                    stopFreeze();
                }
                return false;
            case 47:
                if (target != null && target.type == 22) {
                    syncPosFromTile();
                }
                return true;
            case 48:
                if (target != null) {
                    if (target.type == 7
                            && target.target != null
                            && (target.target.flags & 32768) == 0) {
                        syncPosFromTile();
                    }
                    integrate();
                    syncTileFromPos();
                    // Falls until it reaches the target's y, then lands exactly on it. The
                    // follow-up is 57 when the target has its own target and 49 otherwise.
                    if (posY < target.posY) {
                        return false;
                    }
                    posY = target.posY;
                    if ((target != null) && (target.target != null)) {
                        queueMove(((Actor) target).posX, target.posY, -1, false,
                                false, false, 57);
                    } else {
                        queueMove(((Actor) target).posX, target.posY, -1, false,
                                false, false, 49);
                    }
                    target.stats[2] = -2;
                }
                // Runs even when target is null.
                stopFreeze();
                return false;
            case 49:
            case 57:
                setFacing(0);
                if (bounds2[0] != bounds2[2]) {
                    for (int index = 0; index < Game.unitCount; index++) {
                        Game.units[index].setFacing(1);
                        if (Game.boxesOverlap(bounds2, Game.units[index].path)) {
                            setFlag2(Game.units[index], 70, 2, 0, 0, 2);
                        }
                    }
                }
                return true;
            case 52:
            case 54:
                break;
            case 53:
                screenX = stats[4];
                syncPosFromTile();
                integrate();
                // A negative stats[2] moves the screen x left by 8 per call. From 0 it counts to 8
                // and then switches to 55.
                if (stats[2] >= 0) {
                    if (stats[2]++ >= 8) {
                        stats[1] = 55;
                        setState2(55, 1);
                    }
                } else {
                    stats[4] -= 8;
                }
                if (Game.boxesOverlap(bounds, Game.player.path)) {
                    queueMove(posX, posY, -1, false, true, false, 1);
                } else if (posX >= Game.viewport[0]
                        && posY <= Game.viewport[3]) {
                    break;
                }
                stopFreeze();
                break;
            case 55:
                screenX = stats[4];
                stats[4] -= 4;
                syncPosFromTile();
                if (sprite.isFinished()) {
                    stats[2] = -1;
                    stats[1] = 53;
                    setState2(53, 1);
                    setAction(Game.player.action);
                    // Returns to 53 in the sliding mode (stats[2] = -1) and halves the vertical
                    // speed.
                    velocityY >>= 1;
                }
                break;
            case 61:
                int step = sprite.getSpeed() << 1;
                // Sprite speed must be nonzero. With speed 5 the fade gains 25 per call and is
                // capped at 255 on the eleventh call.
                Game.fade += 255 / step;
                if (Game.fade >= 255) {
                    Game.fade = 255;
                }
                if (sprite.isFinished()) {
                    stopFreeze();
                }
                return true;
            case 62:
                queueAnimated(700, 2, false);
                return true;
            case 65:
                if (--stats[2] <= 0) {
                    stopFreeze();
                    queueMove(posX, posY, -1, false, false, false, 66);
                }
                return true;
            case 67:
                if (stats[2] <= 8) {
                    Game.curvePoint(Game.toScreenX(stats[4]),
                            Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                            Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                            Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 8);
                    screenX = Game.curveX;
                    screenY = Game.curveY;
                    syncPosFromTile();
                    stats[2]++;
                } else {
                    stats[1] = 68;
                    setState2(68, 1);
                    setAction(action - 1);
                }
                return false;
            case 68:
            case 71:
                if (sprite.isFinished()) {
                    queueFollowUp(posX, posY, -1, false, false, false, 0);
                }
                return true;
            case 70:
                // Holds at stats[4,5] for four calls when starting from 0, then moves to 71.
                if (stats[2] <= 3) {
                    posX = stats[4];
                    posY = stats[5];
                    stats[2]++;
                } else {
                    stats[1] = 71;
                    setState2(71, 1);
                }
                return false;
            case 79:
                if (isIdle()) {
                    stopFreeze();
                }
                return true;
            default:
                queueAnimated(70, 2, true);
                return true;
        }
        return false;
    }
}
