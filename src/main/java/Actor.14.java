/**
 * Game unit driven by a numeric state. setAction2 enters a state and each update method runs one
 * tick of it. Positions and velocities are fixed point; Game.fromFixed converts them to pixels.
 */
class Actor {

    int state;
    int previousState;
    int variant;
    int type;
    int posX;
    int posY;
    int groupId;
    int deltaX;
    int velocityY;
    int accelX;
    int timer;
    int screenX;
    int screenY;
    int flags;
    int[] stats;
    int[] path;
    public static MapTile[] pool = new MapTile[1000];
    int[] history;
    int depth;
    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    Sprite effect;
    int frameCounter2;
    TrackPlayer animation2;
    Actor owner;
    Actor assistTarget;
    Actor target;
    boolean active;
    static boolean paused;
    static int[][] dirTable = new int[20][4];
    Actor currentTarget;
    String label = null;
    public static boolean paused2 = false;
    public static int count = 0;
    static Actor[] units = new Actor[100];

    public final void updateFacing() {
        switch(assistTarget.stats[2]) {
        case 0:
            stats[18] = 0;
            break;

        case 1:
            stats[18] = 3;
            break;

        case 2:
            stats[18] = 9;
            break;

        case 3:
            stats[18] = 6;
            break;

        case 4:
            stats[18] = 0;
            break;

        case 5:
            stats[18] = 0;
            if(Game.isAlternateMode()) {
                stats[18] = getFacing();
            }
            break;
        }
        // Runs for every stats[2] value. For values outside 0..5, stats[18] keeps its previous
        // value.
        stats[13] = stats[14];
    }

    public final void updateAction2() {
        // Movement toward currentTarget is skipped only while phase 2 has canMoveTo(489, 0) true.
        if(!isPhase2() || (isPhase2() && !canMoveTo(489, 0))) {
            moveTowards(currentTarget);
        }
        switch(state) {
        case 28: // '\034'
            updateAnimation();
            if(getHp() <= 0) {
                return;
            }
            // Folds stats[18] into a 0..11 index when it is non-negative. Indices 4 to 8 are drawn
            // mirrored: 6 is flipped, while 3 and 9 (both set by updateFacing) are not.
            int index = stats[18] % 12;
            int unused = 0;
            setFrame(145, -1);
            if(index >= 4 && index <= 8) {
                setFlipX(true);
            } else {
                setFlipX(false);
            }
            int frame = UnitStats.frames[index];
            // The assist target uses the alternate frame table when its stats[3] is 0. It is
            // re-framed only when its index differs, and it copies this actor's mirroring.
            if(assistTarget.stats[3] == 0) {
                frame = UnitStats.altFrames[index];
            }
            if(assistTarget.getSpriteIndex() != frame) {
                assistTarget.setFrame(frame, -1);
                assistTarget.setFlipX(isFlipX());
            }
            return;

        case 17: // '\021'
        case 23: // '\027'
            if(isPhase2() && canMoveTo(484, 0)) {
                if(Game.isAlternateMode()) {
                    ((Actor) assistTarget).posX = currentTarget.getCenterX(0);
                    assistTarget.posY = currentTarget.getCenterY(0);
                }
                if(isSpriteValid()) {
                    playAnimation(489, 1, 0);
                    Game.playSound(40);
                    assistTarget.addFlags(16);
                }
                return;
            }
            if(isPhase3() && canMoveTo(365, 0)) {
                // Flag 16 on the assist target follows whether the player is aiming at this actor.
                // setAction2 states 17/23 apply the same rule on entry, so keep the two in step.
                if(Game.player.isAiming() && Game.player.isTargeting(this)) {
                    assistTarget.addFlags(16);
                } else {
                    assistTarget.clearFlags(16);
                }
                ((Actor) assistTarget).posX = currentTarget.getCenterX(0);
                assistTarget.posY = currentTarget.getCenterY(0);
                if(isSpriteValid()) {
                    playAnimation(375, 1, 0);
                    // The assist target is destroyed and nulled here, so the phase 3 branch above
                    // runs its hit logic once.
                    assistTarget.destroy();
                    assistTarget = null;
                }
                return;
            }
            if(isPhase6() && canMoveTo(365, 0)) {
                if(isSpriteValid()) {
                    playAnimation(375, 1, 0);
                }
                return;
            }
            updateBox(2);
            if(!Game.isEmptyBox(history)) {
                endFreeze(1);
                int angle = getAngleToCamera();
                int cost = 5;
                // Shot cost is 5 by default, 8 in phase 2 with an assist target, and 6 in phases 3
                // and 6. Phase 8 keeps 5.
                if(isPhase2() && assistTarget != null) {
                    cost = 8;
                    // In phase 2 the shot aims along the vector from the hit point in history to
                    // the assist target. The target is then consumed, so this applies to one hit
                    // only.
                    angle = Game.angleOf(((Actor) assistTarget).posX - history[0], assistTarget.posY - history[1]);
                    assistTarget.destroy();
                    assistTarget = null;
                } else if(isPhase3()) {
                    cost = 6;
                } else if(isPhase6()) {
                    cost = 6;
                    if(currentTarget != null && currentTarget.type == 14) {
                        // A target with 0x8000 set takes no damage, but it is still dropped once
                        // isFinished reports it.
                        if((currentTarget.flags & 0x8000) == 0) {
                            currentTarget.takeHit(100);
                        }
                        if(isFinished(currentTarget)) {
                            currentTarget = null;
                        }
                    }
                } else if(isPhase8()) {
                    if(currentTarget != null && currentTarget.type == 14) {
                        if((currentTarget.flags & 0x8000) == 0) {
                            currentTarget.takeHit(3);
                        }
                        if(isFinished(currentTarget)) {
                            currentTarget = null;
                        }
                    }
                }
                // 0x200 is the same bit as flag 512. The shot carries it if either this actor or
                // the player has it. State 47 clears it on this actor.
                if(!hasFlag(512) && !Game.player.hasFlag(512)) {
                    Game.spawnProjectile(cost, angle, history[0], history[1], getAction(), posX, posY, false, 0, flags);
                } else {
                    Game.spawnProjectile(cost, angle, history[0], history[1], getAction(), posX, posY, false, 0, flags | 0x200);
                }
            }
            // Outside phase 2, each valid sprite frame replays the animation and spends one of
            // stats[23]. The state ends when that count reaches 0. Phase 2 ends after a single
            // valid sprite.
            if(!isPhase2() && isSpriteValid()) {
                playAnimation(18, 1, 0);
                stats[23]--;
            }
            if((!isPhase2() && stats[23] <= 0) || (isPhase2() && isSpriteValid())) {
                // Exits pair up by entry state: 17 goes to 18 and 23 goes to 25.
                if(state == 17) {
                    setAction2(18);
                } else if(state == 23) {
                    setAction2(25);
                }
            }
            return;

        case 26: // '\032'
        case 29: // '\035'
            if(collidesV(3)) {
                endFreeze(1);
                updateBox(2);
                if(!Game.isEmptyBox(history)) {
                    spawnChild(24, ((Actor) currentTarget).posX, currentTarget.posY);
                    Game.playSound(38);
                }
            }
            if(sprite.isDone()) {
                // Phase 4 skips the middle state: 29 goes straight to 18 and 26 to 25. Otherwise
                // 29 chains to 17 and 26 to 23.
                if(isPhase4()) {
                    if(state == 29) {
                        setAction2(18);
                    } else if(state == 26) {
                        setAction2(25);
                    }
                } else if(state == 29) {
                    setAction2(17);
                } else if(state == 26) {
                    setAction2(23);
                }
            }
            return;

        case 16: // '\020'
            updateBox(2);
            if(!Game.isEmptyBox(history)) {
                Game.playSound(39);
                applyEffect(currentTarget, getScoreValue(5), 7, 0, 0, 5);
            }
            if(sprite.isDone()) {
                setAction2(1);
            }
            return;
        }
    }

    public final void updateIdle() {
        updateConvertFrame(80);
        updateBox(2);
        // The first hit detaches the assist target. It is nulled afterwards, so later hits do
        // nothing more here.
        if(!Game.isEmptyBox(history) && assistTarget != null) {
            assistTarget.detach();
            assistTarget = null;
        }
        if(sprite.isDone()) {
            setAction2(1);
        }
    }

    public final void updateRest() {
        // A collision zeroes velocity on both axes.
        if(moveWithCollision()) {
            deltaX = 0;
            velocityY = 0;
        }
        if(isSpriteValid()) {
            setAction2(29);
        }
    }

    public final boolean isAttackAction() {
        if(state == 35 || state == 36) {
            return true;
        }
        return false;
    }

    public final void updateFollow() {
        if(state == 35 || state == 36) {
            updateConvertFrame(80);
        }
        Game.player.updateBox(1);
        // updateBox(1) must run first, because the position is taken from the player's box centre
        // and path[1]. Depth is kept one above the player.
        posX = Game.player.getCenterX(1);
        posY = Game.player.path[1];
        depth = Game.player.depth + 1;
    }

    public final void updateLinkTarget() {
        // -1 means no linked actor. The link is refreshed while this actor is inside its path area
        // and suspended otherwise.
        if(stats[29] != -1) {
            Actor lf = Game.findActor(stats[29]);
            if(lf != null) {
                if(Game.containsPoint(posX, posY, lf.path)) {
                    lf.refresh();
                } else {
                    lf.suspend();
                }
            }
        }
        return;
    }

    public final boolean findFreeDirection() {
        if(!isOnGround()) {
            return false;
        }
        // Converts fixed point to pixels, then to 40-pixel tiles. For example, pixel 95 lies in
        // tile 2.
        int tileX = Game.fromFixed(posX) / 40;
        int tileY = Game.fromFixed(posY) / 40;
        // Direction 0 is skipped. The neighbours are tried in the order right (2), down (4), left
        // (6), and the first tile not in {12, 13, 17..21} wins.
        for(int dir = 0; dir <= 6; dir += 2) {
            if(dir == 0) {
                continue;
            }
            int nx = tileX;
            int ny = tileY;
            if(dir == 2) {
                nx++;
            } else if(dir == 4) {
                ny++;
            } else if(dir == 6) {
                nx--;
            }
            int tile;
            if((tile = Game.tileAt(nx, ny)) != 12 && tile != 13 && tile != 17 && tile != 18 && tile != 19 && tile != 20 && tile != 21) {
                if(dir == 2) {
                    deltaX = 3072;
                    velocityY = 6144;
                    stats[10] = 6;
                } else if(dir == 4) {
                    velocityY = 6144;
                } else if(dir == 6) {
                    deltaX = -3072;
                    velocityY = 6144;
                    stats[10] = 2;
                }
                return true;
            }
        }

        return false;
    }

    public final void updateGlide() {
        integrate();
        int doneX = 0;
        int doneY = 0;
        if(deltaX != 0) {
            // Friction of 512 per tick toward zero. For example, 2048 takes three ticks to reach
            // 512.
            deltaX += deltaX >= 0 ? -512 : 512;
            if(deltaX <= Game.abs(512)) {
                doneX = 1;
            }
        } else {
            doneX = 1;
        }
        if(velocityY != 0) {
            velocityY += velocityY >= 0 ? -512 : 512;
            if(velocityY <= Game.abs(512)) {
                doneY = 1;
            }
        } else {
            doneY = 1;
        }
        if(doneX != 0 && doneY != 0) {
            setAction2(47);
        }
    }

    public final boolean isNearTarget(int limit) {
        moveWithCollision();
        int nearX = 0;
        int nearY = 0;
        // accelX and timer are set opposite in sign to the current velocity. The result is true
        // only when both velocity components are within limit.
        accelX = deltaX >= 0 ? -limit : limit;
        if(Game.abs(deltaX) <= Game.abs(limit)) {
            nearX = 1;
        }
        timer = velocityY >= 0 ? -limit : limit;
        if(Game.abs(velocityY) <= Game.abs(limit)) {
            nearY = 1;
        }
        if(nearX != 0 && nearY != 0) {
            return true;
        }
        return false;
    }

    public final void updateTurn() {
        if(isNearTarget(512)) {
            // Assigns the state directly instead of calling setAction2, so no animation starts and
            // previousState is unchanged. The same applies at the other direct assignments of 44.
            state = 44;
        }
    }

    public final void updateApproach() {
        if(isNearTarget(768)) {
            setAction2(1);
        }
    }

    public final void updateWander() {
        if(canMoveTo(46, 1)) {
            // The wander sound repeats every 10th tick.
            if(Game.frameCounter % 10 == 0) {
                Game.playSound(34);
            }
            if(moveWithCollision()) {
                deltaX = 0;
                velocityY = 0;
            }
            if(deltaX == 0 && velocityY == 0) {
                // When stopped, the actor picks a random diagonal of 2304 on each axis.
                deltaX = (Game.randomBool() ? 1 : -1) * 2304;
                velocityY = (Game.randomBool() ? 1 : -1) * 2304;
            }
            setFacing(directionFromDelta(deltaX, velocityY));
            setAction2(state);
            // stats[26] counts down the wander. When it expires, animation 49 is queued.
            if(--stats[26] <= 0) {
                playAnimation(49, 1, 1);
            }
            return;
        }
        if(canMoveTo(49, 1)) {
            if(isSpriteValid()) {
                playAnimation(52, 1, 1);
            }
        } else if(isSpriteValid()) {
            state = 44;
            Game.stopSound(0);
        }
    }

    public final void updateBuild() {
        if(stats[17] >= 0) {
            Actor lf;
            // stats[17] holds an actor index, and a negative value means none. An actor of type 38
            // takes over this position and this actor is removed. Otherwise attachment is retried
            // each tick until it succeeds, and then the index is cleared.
            if((lf = Game.findActor(stats[17])) != null && lf.type == 38) {
                destroy();
                lf.posX = posX;
                lf.posY = posY;
            } else if(attachToIndex(stats[17], true)) {
                stats[17] = -1;
            }
        }
        if(!isSpriteValid()) {
            return;
        }
        if(hasStatus6()) {
            destroy();
            return;
        }
        if(isPhase7()) {
            if(!collidesH(3)) {
                destroy();
                return;
            }
        } else {
            if(!isOnGround() && !hasFlag(128)) {
                if(Game.isAlternateMode()) {
                    setAction(currentTarget.depth - 3);
                }
                markDirty();
                return;
            }
            if(currentTarget != null && depth == currentTarget.depth) {
                setAction(currentTarget.depth - 3);
            }
        }
    }

    public final void spawnWorker() {
        // The worker is looked up by the index in stats[18]. It is placed on this actor one depth
        // below and points back here through target.
        owner = Game.findActor(stats[18]);
        ((Actor) owner).posX = posX;
        owner.posY = posY;
        owner.target = this;
        owner.setAction(depth - 1);
        setAction2(51);
        owner.setMode(1);
        Game.playSound(36);
    }

    public final boolean hasPathAnimator() {
        if(actorC != null) {
            return true;
        }
        return false;
    }

    public final void startPath() {
        if(actorC == null) {
            actorC = new Sprite(getAnimation(), posX, posY);
            actorC.play(412, -1);
        }
        // The countdown restarts on every call, even when the animator already exists.
        stats[26] = Timing.pathTime;
    }

    public final void updatePathAnimator() {
        if(hasPathAnimator()) {
            updateConvertFrame(137);
            if(--stats[26] <= 0) {
                queueMove(posX, posY, -1, false, true, false, 1);
                // owner.target is cleared before the owner is destroyed, so the owner does not
                // keep a reference to this actor.
                owner.target = null;
                owner.destroy();
                owner = null;
                destroy();
                removeChild();
            }
        }
    }

    public final void updateChase2() {
        deltaX = 0;
        // Vertical velocity is forced to -4608 every tick, before any steering.
        velocityY = -4608;
        integrate();
        if(state == 54 || state == 55) {
            return;
        }
        MapTile le;
        if((le = findNode(stats[20])) != null) {
            // The path node counts as reached within fromFixed(1536) pixels. stats[20] is then set
            // to -1, so steering falls through to the screen-bounds branch from the next tick.
            if(moveTowardPoint(Game.fromFixed(le.x), Game.fromFixed(le.y), Game.fromFixed(1536))) {
                stats[20] = -1;
            }
        } else {
            boolean bCanMove = true;
            for(int idx = 0; idx < Game.actorCount; idx++) {
                Actor lf;
                if((lf = Game.actors[idx]).type == 27 && !isFinished(lf) && lf.frameCounter2 != frameCounter2) {
                    bCanMove = !canPass(lf, 0);
                } else if(lf == Game.player) {
                    bCanMove = !canPass(lf, 0);
                    new StringBuffer().append("bCanMove ----------------------------------------------------- ").append(bCanMove);
                }
            }

            if(bCanMove) {
                syncTileFromPos();
                currentTarget.syncTileFromPos();
                // Screen is 800x480. The margins are 25 pixels horizontally and 50 vertically.
                if(screenX - 25 <= 0) {
                    accelX = 768;
                } else if(screenX + 25 >= 800) {
                    accelX = -768;
                }
                if(screenY - 50 <= 0) {
                    timer = 768;
                } else if(screenY + 50 >= 480) {
                    timer = -768;
                }
                int midY;
                // The vertical goal alternates between 120 and 360, switching every 150 ticks over
                // a 300-tick cycle.
                if(Game.frameCounter % 300 < 150) {
                    midY = 120;
                } else {
                    midY = 360;
                }
                if(screenY < midY) {
                    timer = 768;
                } else if(screenY > midY) {
                    timer = -768;
                } else {
                    timer = 0;
                }
            }
        }
        updatePathAnimator();
        // Terrain is looked up with the fixed-point coordinates shifted right by 8.
        if(Game.terrainAt(posX >> 8, posY >> 8) == 15) {
            if(owner.actorB != null && owner.actorB.type == 5) {
                owner.actorB.play(11, -1);
            }
            // Post-increment means the check first passes when the counter already reads 16, which
            // is the 17th consecutive tick on terrain 15. Leaving that terrain resets the counter
            // to 0.
            if(stats[27]++ >= 16) {
                Actor lf;
                // The spawned actor keeps its own sprite index but is re-framed with mode 1 after
                // the -1 reset.
                int a4 = (lf = Game.spawnActor(posX, posY, 24, 12)).getSpriteIndex();
                lf.setFrame(-1, -1);
                lf.setFrame(a4, 1);
                owner.target = null;
                owner.destroy();
                owner = null;
                destroy();
            }
        } else {
            stats[27] = 0;
            if(owner != null && owner.actorB != null) {
                owner.actorB.play(5, -1);
            }
        }
    }

    public final void updateHunt() {
        updateChase2();
        // Once the stats[24] countdown has run out, each tick has a 50% chance to switch to state
        // 52.
        if(--stats[24] <= 0 && Game.randomRange(0, 100) < 50) {
            setAction2(52);
        }
    }

    public final void updateAttackUnit() {
        updateChase2();
        updateBox(2);
        if(!Game.isEmptyBox(history)) {
            spawnChild(0, ((Actor) currentTarget).posX, currentTarget.posY);
            Game.playSound(38);
        }
        if(isSpriteValid()) {
            startRest();
            setAction2(51);
            setFlipX(false);
        }
    }

    public final void updateRetreat2() {
        updateChase2();
        if(isSpriteValid()) {
            setAction2(51);
            setFlipX(false);
        }
    }

    public final void updateCarry() {
        updateChase2();
        if(isAirborne()) {
            // The new stats[5] is mirrored into owner.stats[0], and the owner takes this actor's
            // groupId. The landing sound plays only on the tick airborne ends.
            stats[5] = applyAccel(stats, 36);
            owner.groupId = groupId;
            owner.stats[0] = stats[5];
            if(!isAirborne()) {
                Game.playSound(17);
            }
            return;
        } else {
            setAction2(51);
            return;
        }
    }

    public final void updateReturn() {
        updateChase2();
        // Both branches release the owner to depth + 1 in mode 3. Losing the horizontal collision
        // also destroys this actor.
        if(!collidesH(3)) {
            destroy();
            owner.target = null;
            owner.setAction(depth + 1);
            owner.setMode(3);
            owner = null;
        } else if(isSpriteValid()) {
            state = 44;
            owner.target = null;
            owner.setAction(depth + 1);
            owner.setMode(3);
            owner = null;
        }
    }

    public final void updateSpawnPoint() {
        if(Game.player.isAlive() && !isStructure()) {
            syncTileFromPos();
            // Acts only when edgeIntersect reports a crossing of the 800x480 screen from its
            // centre (400, 240) and the actor lies outside Game.safeArea.
            if(Game.edgeIntersect(400, 240, screenX, screenY, 0, 0, 800, 480) != 0 && !Game.containsPoint(posX, posY, Game.safeArea)) {
                int tileY;
                int tileX;
                // The angle in degrees is rounded to one of 45-degree sectors, offset by 53. For
                // example, 90 degrees gives (90+23)/45 = 2, so 55.
                int angle = 53 + ((tileX = Game.angleToDegrees(tileY = Game.angleOf(screenX - 400, screenY - 240))) + 23) / 45;
                int px;
                int py;
                if(screenX < Game.edgePoints[0][0]) {
                    px = Game.edgePoints[0][0];
                    py = Game.edgePoints[0][1];
                } else {
                    px = Game.edgePoints[1][0];
                    py = Game.edgePoints[1][1];
                }
                // The marker point is pulled 20 pixels inside any screen edge it touches.
                if(px <= 0) {
                    px += 20;
                } else if(px >= 800) {
                    px -= 20;
                }
                if(py <= 0) {
                    py += 20;
                } else if(py >= 480) {
                    py -= 20;
                }
                if(attachAt(angle, Game.screenToWorldX(px), Game.screenToWorldY(py))) {
                    activateChild();
                }
            }
        }
    }

    // Enters the given state: starts its animation and sounds, then remembers the previous state.
    public final void setAction2(int action) {
        switch(action) {
        case 1: // '\001'
            // Facing and stats[11] are reset from stats[9] and stats[12] only when entering state
            // 1 from another state. Re-entering state 1 keeps the current values.
            if(state != 1) {
                setFacing(stats[9]);
                stats[11] = stats[12];
            }
            if(isPhase3()) {
                playAnimation(365, -1, 0);
            } else if(isPhase6()) {
                playAnimation(365, -1, 0);
            } else {
                playAnimation(0, -1, 0);
            }
            break;

        case 2: // '\002'
            playAnimation(stats[0], -1, 2);
            break;

        case 17: // '\021'
        case 23: // '\027'
            if(isPhase2()) {
                playAnimation(484, 1, 0);
                prepareMove();
            } else if(isPhase3()) {
                playAnimation(365, 1, 0);
                prepareMove();
                if(Game.player.isAiming() && Game.player.isTargeting(this)) {
                    assistTarget.addFlags(16);
                } else {
                    assistTarget.clearFlags(16);
                }
            } else if(isPhase6()) {
                playAnimation(365, 1, 0);
            } else {
                playAnimation(18, 1, 0);
            }
            break;

        case 18: // '\022'
            if(!isPhase2() && !isPhase4()) {
                Game.playSound(20);
            }
            if(isPhase2()) {
                playAnimation(479, 1, 0);
            } else if(isPhase4()) {
                playAnimation(99, -1, 0);
            } else if(isPhase3()) {
                playAnimation(370, -1, 0);
            } else if(isPhase6()) {
                playAnimation(370, -1, 0);
            } else {
                playAnimation(23, -1, 0);
            }
            break;

        case 25: // '\031'
            if(!isPhase2() && !isPhase4()) {
                Game.playSound(20);
            }
            if(isPhase2()) {
                playAnimation(479, 1, 0);
            } else if(isPhase4()) {
                playAnimation(28, -1, 1);
            } else {
                playAnimation(28, -1, 1);
            }
            break;

        case 15: // '\017'
            playAnimation(122, 1, 1);
            break;

        case 5: // '\005'
            playAnimation(0, -1, 0);
            break;

        case 19: // '\023'
        case 20: // '\024'
            playAnimation(10, -1, 1);
            break;

        case 21: // '\025'
            playAnimation(28, -1, 1);
            break;

        case 22: // '\026'
        case 32: // ' '
        case 33: // '!'
            playAnimation(31, 1, 0);
            if(Game.randomBool());
            Game.playSound(-1);
            break;

        case 24: // '\030'
            playAnimation(0, -1, 0);
            stats[27] = Timing.carryTime;
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 9: // '\t'
            playAnimation(5, -1, 0);
            break;

        case 30: // '\036'
            playAnimation(132, 1, 2);
            break;

        case 31: // '\037'
            playAnimation(142, 1, 1);
            Game.playSound(41);
            clearVelocity();
            // Facing codes map to axes: 0 means -Y, 2 means +X, 4 means +Y and 6 means -X. The
            // push speed is 768.
            if(getFacing() == 0) {
                velocityY = -768;
            } else if(getFacing() == 4) {
                velocityY = 768;
            } else if(getFacing() == 6) {
                deltaX = -768;
            } else if(getFacing() == 2) {
                deltaX = 768;
            }
            break;

        case 4: // '\004'
        case 11: // '\013'
            playAnimation(13, -1, 0);
            break;

        case 26: // '\032'
        case 29: // '\035'
            playAnimation(116, 1, 1);
            break;

        case 8: // '\b'
            playAnimation(0, -1, 0);
            stats[26] = Timing.idleTime;
            break;

        case 27: // '\033'
            playAnimation(145, -1, 2);
            break;

        case 10: // '\n'
            playAnimation(129, 1, 2);
            stats[26] = Timing.chargeTime;
            break;

        case 28: // '\034'
            playAnimation(145, -1, 2);
            break;

        case 13: // '\r'
        case 14: // '\016'
            playAnimation(99, -1, 0);
            break;

        case 16: // '\020'
            playAnimation(133, 1, 2);
            break;

        case 7: // '\007'
            playAnimation(99, -1, 0);
            break;

        case 47: // '/'
            playAnimation(76, 1, 2);
            clearFlags(512);
            setAction(20);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 36: // '$'
            setFrame(499, 1);
            break;

        case 41: // ')'
            playAnimation(104, 1, 0);
            int ownerAngle = Game.angleOf(posX - ((Actor) Game.player.owner).posX, posY - Game.player.owner.posY);
            // Knockback of 6400, scaled by cos and sin, along the direction from the player's
            // owner to this actor.
            deltaX = Game.fromFixed(6400 * Game.cos(ownerAngle));
            velocityY = Game.fromFixed(6400 * Game.sin(ownerAngle));
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 37: // '%'
            setFrame(500, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 38: // '&'
            playAnimation(90, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(2);
            Game.stopSound(0);
            break;

        case 39: // '\''
            playAnimation(85, 1, 2);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(2);
            Game.stopSound(0);
            break;

        case 42: // '*'
            setFrame(114, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 35: // '#'
            setFrame(498, 1);
            break;

        case 40: // '('
            playAnimation(58, 1, 0);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 43: // '+'
            playAnimation(58, 1, 0);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 45: // '-'
            playAnimation(74, 1, 2);
            Game.playSound(-1);
            break;

        case 46: // '.'
            playAnimation(75, 1, 2);
            break;

        case 48: // '0'
            playAnimation(63, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 34: // '"'
            playAnimation(119, -1, 1);
            stats[26] = Timing.stunTime;
            setSubState(0);
            break;

        case 50: // '2'
            playAnimation(46, -1, 1);
            stats[1] = 0;
            break;

        case 12: // '\f'
            playAnimation(0, -1, 0);
            break;

        case 49: // '1'
            int playerAngle = Game.angleOf(posX - ((Actor) Game.player).posX, posY - Game.player.posY);
            deltaX = Game.fromFixed(2560 * Game.cos(playerAngle));
            velocityY = Game.fromFixed(2560 * Game.sin(playerAngle));
            // The actor faces opposite to its travel direction, (d + 4) % 8. For example, travel 2
            // gives facing 6.
            setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);
            playAnimation(55, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 44: // ','
            if(Game.randomRange(0, 100) < 50) {
                playAnimation(36, 1, 0);
            } else {
                playAnimation(55, 1, 1);
            }
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            // In alternate mode, an actor that is off the ground gets setAction(depth - 1) when
            // entering state 44.
            if(Game.isAlternateMode() && !isOnGround()) {
                setAction(depth - 1);
            }
            break;

        case 51: // '3'
        case 54: // '6'
            setFrame(400, -1);
            break;

        case 52: // '4'
            // Mirrors the sprite when currentTarget lies to the left.
            setFlipX(((Actor) currentTarget).posX < posX);
            setFrame(407, 1);
            break;

        case 53: // '5'
            setFlipX(((Actor) currentTarget).posX < posX);
            setFrame(404, 1);
            break;

        case 55: // '7'
            actorC = null;
            setFlipX(((Actor) currentTarget).posX < posX);
            setFrame(406, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;
        }
        // Order matters: the switch above reads the old state (case 1 compares against it), so
        // state is overwritten only after it and previousState records the state being left.
        previousState = state;
        state = action;
    }
}
