class Actor {
    int state;
    int previousState;
    int type;
    int posX;
    int posY;
    int aimIndex;
    int frame;
    int deltaX, velocityY;
    int timer;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    int[] bounds2;
    public static MapTile[] pool = new MapTile[1000];
    int[] history;
    int action;
    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    int frameCounter2;
    Actor assistTarget;
    Actor target;
    static boolean sharedFlag;
    Actor currentTarget;
    public MapTile activeItem;
    public boolean visible = true;
    public static int count = 0;
    static Actor[] units = new Actor[100];

    final void updateAction() {
        switch (stats[0]) {
        case 0:
            switch (stats[1]) {
            case 0:
                // The target must still be alive, in state 17 or 23, and findable by its id, or
                // this actor is removed.
                if (target == null || isFinished(target) || (((Actor) target).state != 17 && ((Actor) target).state != 23) ||
                    Game.findActor(target.frameCounter2) == null) {
                    destroy();
                }
                break;
            case 4:
                // These cases return early and skip the sprite-finished check at the end, so they
                // are never destroyed by it.
                return;
            }
            break;
        case 2:
            if (!runBehavior2()) {
                return;
            }
            break;
        case 6:
            // This case always returns, so its only exits are the finished sprite or leaving the
            // screen.
            if (sprite.isDone() || !Game.boxesOverlap(bounds, Game.viewport)) {
                destroy();
            }
            return;
        case 7:
            switch (getSpriteIndex()) {
            case 1:
                updateBox(0);
                Game.player.updateBox(1);
                if (!Game.isEmptyBox(bounds2) && Game.boxesOverlap(bounds2, Game.player.path)) {
                    Game.player.receiveHit(null, 2, 0);
                }
                break;
            }
            if (!Game.boxesOverlap(bounds, Game.viewport)) {
                destroy();
            }
            break;
        case 9:
        case 38:
        case 39:
            return;
        case 45:
            if (getSpriteIndex() == 0) {
                hitArea(0, 11, false);
            }
            break;
        case 54:
            switch (stats[1]) {
            case 0:
                hitArea(0, 10, false);
                break;
            }
            break;
        }
        // For every case that breaks out of the switch, a missing or finished sprite removes the
        // actor.
        if (sprite == null || sprite.isDone()) {
            destroy();
        }
    }

    public static boolean canAttackAny() {
        return true;
    }

    public final boolean hasEnemy() {
        if (stats[9] != -1) {
            return true;
        }
        return false;
    }

    public final void findTargets() {
        currentTarget = null;
        if (actorC == null) {
            int spriteIndex = Game.spriteIds[22];
            actorC = new Sprite(Game.spriteSheets[spriteIndex], 0, 0);
            actorC.setAnimation(20, -1);
        }
        // Attackers only look within 320 and defenders within 640. With nothing in range, both
        // indices stay -1 and currentTarget stays null.
        int bestDist = 320;
        int bestEnemy = 640;
        stats[9] = -1;
        stats[10] = -1;
        // stats[9] and stats[10] hold indices into Game.units, not references. They are only
        // meaningful until that array is rebuilt.
        for (int unitIndex = 0; unitIndex < Game.unitCount; unitIndex++) {
            Actor other;
            if ((other = Game.units[unitIndex]) != null) {
                int dist = Game.distance(other.posX, other.posY, posX, posY);
                // The attacker states (1, 2) and defender states (5, 6, 7) are disjoint, so at
                // most one of these branches can apply to an actor. The comparisons use strict <,
                // so on equal distance the lower index wins.
                if (isAttacker() && (other.type == 27 && other.isTargetable() || other.type == 12 && !isFinished(other))) {
                    if (dist < bestDist && canAttackAny()) {
                        bestDist = dist;
                        stats[9] = unitIndex;
                        // While the player controls this actor, each nearer attacker pick also
                        // becomes the player's locked target.
                        if (isMine()) {
                            Game.player.lockedTarget = other;
                        }
                    }
                } else if (isDefender() &&
                           (other.type == 27 && other.isTargetable() ||
                            other.type == 12 && !isFinished(other)) &&
                           dist < bestEnemy) {
                    bestEnemy = dist;
                    stats[10] = unitIndex;
                    currentTarget = other;
                }
            }
        }
    }

    public final boolean frameInRange(int base) {
        int spriteFrame;
        // Each animation group is 8 consecutive ids. For example, base 20 matches 20 through 27.
        // actorC must already exist.
        if ((spriteFrame = actorC.animation) >= base && spriteFrame < base + 8) {
            return true;
        }
        return false;
    }

    public final boolean isMine() {
        if (Game.player.assistTarget == this) {
            return true;
        }
        return false;
    }

    final Actor getTarget() {
        // A player-controlled defender never reports a target, so turnToward falls back to the
        // movement heading.
        if (stats[9] != -1 && (!isMine() || !isDefender())) {
            return Game.units[stats[9]];
        }
        return null;
    }

    public final int pickDirection(int base, int angle) {
        int index = -1;
        if (Game.abs(angle - Angles.up) <= Angles.tolerance) {
            index = base;
            stats[7] = Angles.up;
        } else if (Game.abs(angle - Angles.right) > Angles.tolerance &&
                   Game.abs(angle - Angles.full) > Angles.tolerance) {
            if (Game.abs(angle - Angles.down) <= Angles.tolerance) {
                index = base + 2;
                stats[7] = Angles.down;
            } else if (Game.abs(angle - Angles.left) <= Angles.tolerance) {
                index = base + 3;
                stats[7] = Angles.left;
            }
        } else {
            // Angles within tolerance of either Angles.right or Angles.full give base + 1, so the
            // wrap point counts as right. An angle matching no direction returns -1 and leaves
            // stats[7] unchanged.
            index = base + 1;
            stats[7] = Angles.right;
        }
        return index;
    }

    public final void turnToward() {
        int targetAngle = 0;
        Actor lf = getTarget();
        targetAngle = stats[6];
        if (lf != null) {
            targetAngle = aimAngle(lf, 0, 0);
        }
        if (targetAngle != stats[7]) {
            int aY = Game.elapsed;
            int step;
            int diff;
            // turn the shorter way round, scaled by elapsed milliseconds
            step = (diff = (targetAngle - stats[7] + Angles.full) % Angles.full) > Angles.left ? -1 : 1;
            // The multiplications run before the division by 1000, so short frames still turn.
            // With turnRate 90 and 50 ms elapsed, 90 * 50 / 1000 gives 4 instead of truncating to
            // 0 per unit.
            stats[7] += step * Tuning.turnRate * aY / 1000;
            // A negative step can take the heading below zero. Adding Angles.full before the
            // modulo brings it back into [0, Angles.full).
            stats[7] = (stats[7] + Angles.full) % Angles.full;
        }
    }

    public final boolean isAttacker() {
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    public final boolean isDefender() {
        if (state != 5 && state != 6 && state != 7) {
            return false;
        }
        return true;
    }

    public final void retreat() {
        queueMove(Game.player.aimX, Game.player.aimY, -1, false, true, false, 62);
    }

    public final void pursue() {
        turnToward();
        int zone = zoneOf(stats[7]);
        if (frameInRange(20)) {
            if (hasEnemy()) {
                setSpriteAnim(actorC, 36, 1, zone);
            } else {
                setSpriteAnim(actorC, 20, -1, zone);
            }
        } else if (frameInRange(36)) {
            if (actorC.isDone()) {
                if (hasEnemy()) {
                    setSpriteAnim(actorC, 36, 1, zone);
                } else {
                    setSpriteAnim(actorC, 44, 1, zone);
                }
            } else {
                updateBox(2);
                if (Game.isEmptyBox(history)) {
                    return;
                }
                Game.spawnProjectile(4, stats[7], history[0], history[1],
                       getAction(), posX, posY, true, 0, flags|0x200);
            }
        } else if (frameInRange(44) && actorC.isDone()) {
            if (hasEnemy()) {
                setSpriteAnim(actorC, 36, 1, zone);
            } else {
                setSpriteAnim(actorC, 20, -1, zone);
            }
        }
    }

    public static int getSearchRadius() {
        return 1024;
    }

    public final void act() {
        int oldX = posX;
        int oldY = posY;
        int away = 0;
        // Actors 320 or more from the player skip movement entirely, and their displacement is
        // treated as zero.
        if (!isMine() && Game.distance(Game.player, this) >= 320) {
            away = 1;
        }
        int stateCode = -1;
        int dx, dy;
        if (away == 0) {
            if (isMine()) {
                // Only the first held key in this order applies, so the player-driven actor never
                // moves diagonally.
                clearVelocity();
                if (Game.isKeyHeld(1028)) {
                    velocityY = -1024;
                } else if (Game.isKeyHeld(2304)) {
                    velocityY = 1024;
                } else if (Game.isKeyHeld(4112)) {
                    deltaX = -1024;
                } else if (Game.isKeyHeld(8256)) {
                    deltaX = 1024;
                }
                moveWithCollision();
            } else {
                stateCode = stepPath(getSearchRadius(), Game.tickMs);
            }
            dx = posX - oldX;
            dy = posY - oldY;
        } else {
            dx = 0;
            dy = 0;
        }
        // The step is undone, not shortened. The actor keeps its position from before this tick.
        if (!isMine() && anyStateMatch(this, Game.player)) {
            int[] otherPath;
            updateBox(1);
            // undo the step if any corner of the player's box lies inside this one
            if (Game.containsPoint((otherPath = Game.player.path)[0],
                       otherPath[1], this.path) ||
                Game.containsPoint(otherPath[0], otherPath[3], this.path) ||
                Game.containsPoint(otherPath[2], otherPath[1], this.path) ||
                Game.containsPoint(otherPath[2], otherPath[3], this.path)) {
                posX -= dx;
                posY -= dy;
                dx = 0;
                dy = 0;
            }
            Game.submitBox(this.path);
        }
        // The heading comes from the displacement after any undo, so a blocked actor records a
        // zero move.
        stats[6] = Game.angleOf(dx, dy);
        int extra = 0;
        if (dx == 0 && dy == 0) {
            playAnim(15, -1);
        }
        if (Game.abs(dx) >= Game.abs(dy)) {
            if (dx > 0) {
                playAnim(18, -1);
            } else {
                playAnim(18, -1);
            }
        } else {
            playAnim(16, -1);
        }
        if (isMine()) {
            if (Game.isKeyPressed(524288)) {
                Game.clearKeys();
                setState3(3);
                return;
            }
        } else {
            if (stateCode == 1) {
                setState3(2);
            }
            // stateCode 2 from stepPath is the only point where the item's width code takes
            // effect.
            if (activeItem != null && stateCode == 2) {
                attachToIndex(activeItem.speed, false);
                if (activeItem.width == 4) {
                    placeEffect(146);
                    Game.pickupActive = true;
                    if (Game.isKeyPressed(524288) &&
                        !isDefender()) {
                        Game.clearKeys();
                        setState3(3);
                        deactivateChild();
                        Game.pickupActive = false;
                        return;
                    }
                } else if (activeItem.width == 6) {
                    // Handing control to the player sets assistTarget, after which isMine() is
                    // true for this actor.
                    if (!isDefender()) {
                        Game.player.clearVelocity();
                        Game.player.setMode(20);
                        Game.player.assistTarget = this;
                        Game.clearKeys();
                        setState3(3);
                        return;
                    }
                } else if (activeItem.width == 5) {
                    if (!isAttacker()) {
                        setState3(4);
                        return;
                    }
                } else {
                    if (activeItem.width == 7) {
                        return;
                    }
                    // This clears a pickup flag left by an earlier width-4 item once a different
                    // item is reached. Width 7 returns first and leaves the flag as it is.
                    if (Game.pickupActive &&
                        activeItem.width != 4) {
                        Game.pickupActive = false;
                    }
                }
            }
        }
    }

    public final void setState3(int newState) {
        switch (newState) {
        case 1:
            updateBox(0);
            setSpriteAnim(actorC, 20, 1, 0);
            break;
        case 2:
            flags = 0;
            updateBox(0);
            updateBox(1);
            playAnim(15, -1);
            break;
        case 3:
            updateBox(1);
            playAnim(106, 1);
            setSpriteAnim(actorC, 20, 1, 0);
            break;
        case 4:
            updateBox(1);
            playAnim(15, 1);
            setSpriteAnim(actorC, 92, 1, 0);
            actorB = null;
            break;
        case 5:
            if (isMine()) {
                Game.player.setAimMode(0);
            } else {
                if (!isDefender()) {
                    Game.player.aimX = posX +
                                  240 * Game.cos(stats[7]);
                    Game.player.aimY = posY +
                                  240 * Game.sin(stats[7]);
                    Game.player.aimCooldown = 0;
                }
            }
            updateBox(1);
            setSpriteAnim(actorC, 102, 1, 0);
            break;
        case 6:
            updateBox(1);
            int pick =
                pickDirection(94, stats[7]);
            actorC.setAnimation(pick, 1);
            break;
        case 7:
            updateBox(1);
            pick =
                pickDirection(98, stats[7]);
            actorC.setAnimation(pick, 1);
            break;
        case 8:
            playAnim(107, 1);
            break;
        case 9:
            playAnim(15, -1);
            if (isAttacker()) {
                int zone =
                    zoneOf(stats[7]);
                setSpriteAnim(actorC, 20, 1, zone);
            } else {
                pick = pickDirection(102, stats[7]);
                actorC.setAnimation(pick, 1);
            }
            break;
        }
        // The state is assigned only after the switch, so isAttacker() and isDefender() inside the
        // entry cases still see the previous state. Case 9 picks its death animation from the
        // state the actor is leaving.
        state = newState;
    }

    public final void update2() {
        // Health at or below zero forces state 9 once. States 9 and 10 are excluded so the death
        // entry isn't replayed every tick.
        if (stats[1] <= 0 && state != 9 && state != 10) {
            setState3(9);
        }
        if (isMine() && isAttacker()) {
            Game.player.lockedTarget = null;
        }
        switch (state) {
        case 0:
            if (actorC == null) {
                int spriteIndex =
                    Game.spriteIds[22];
                actorC =
                    new Sprite(Game.spriteSheets[spriteIndex], 0,
                               0);
                actorC.start(20);
            }
            playAnim(15, -1);
            // A stats[3] other than -1 is expected to name an existing node, since its timer is
            // reset without a null check.
            if (stats[3] != -1) {
                activeItem = findNode(stats[3]);
                activeItem.resetTimer();
                playAnim(15, -1);
            }
            // An actor without an item that isn't player-controlled goes to state 2, which aims
            // and fires but never calls act() to move.
            if (activeItem == null &&
                !isMine()) {
                setState3(2);
                return;
            }
            addFlags(12);
            setState3(1);
            return;
        case 1:
            act();
            findTargets();
            pursue();
            return;
        case 2:
            findTargets();
            pursue();
            Game.submitBox(path);
            return;
        case 3:
            updateBox(1);
            Game.submitBox(path);
            if (getSpriteIndex() == 106) {
                if (sprite.isDone()) {
                    playAnim(108, -1);
                    setSpriteAnim(actorC, 88, 1,
                                  0);
                    return;
                }
            } else if (getSpriteIndex() == 108 &&
                       actorC.isDone()) {
                setState3(5);
                return;
            }
            break;
        case 4:
            updateBox(1);
            Game.submitBox(path);
            if (actorC.isDone()) {
                setState3(1);
                return;
            }
            break;
        case 5:
            updateBox(1);
            Game.submitBox(path);
            int pick = pickDirection(102, Game.angleOf(Game.player.aimX -
                                                 posX,
                                                 Game.player.aimY -
                                                 posY));
            if (actorC.animation != pick) {
                actorC.setAnimation(pick, -1);
            }
            if (Game.player.aimCooldown > 0) {
                Game.player.aimCooldown -= Game.tickMs;
            }
            findTargets();
            if (currentTarget != null &&
                Game.player.aimCooldown <= 0) {
                Game.player.aimX =
                    ((Actor) currentTarget).posX;
                Game.player.aimY = currentTarget.posY;
                pickDirection(102,
                              Game.angleOf(Game.player.aimX -
                                           posX,
                                           Game.player.aimY -
                                           posY));
                setState3(6);
                // Retargeting is throttled to once per 2000 ms of tickMs while in state 5.
                Game.player.aimCooldown = 2000;
            } else if (isMine()) {
                if (Game.isKeyPressed(524288)) {
                    Game.clearKeys();
                    setState3(8);
                }
            } else if (currentTarget == null) {
                Game.clearKeys();
                setState3(4);
                if (activeItem != null) {
                    activeItem.timer = 0;
                }
            }
            // This runs even after a retarget above in the same tick, so all-idle overrides the
            // new aim state.
            if (!isMine() && areAllIdle()) {
                setState3(4);
                if (activeItem != null) {
                    activeItem.timer = 0;
                    return;
                }
            }
            break;
        case 6:
            updateBox(1);
            Game.submitBox(path);
            if (actorC.isDone()) {
                setState3(7);
                return;
            }
            break;
        case 7:
            updateBox(1);
            Game.submitBox(path);
            updateBox(2);
            if (!Game.isEmptyBox(history)) {
                retreat();
            }
            if (actorC.isDone()) {
                setState3(5);
                return;
            }
            break;
        case 8:
            if (isSpriteValid()) {
                setState3(4);
                return;
            }
            break;
        case 9:
            // Health is pinned to 0, and the actor moves to state 10, which this switch has no
            // case for.
            stats[1] = 0;
            queueMove(posX, posY, -1, false, true, false,
                      5);
            setState3(10);
            break;
        }
    }

    private void playAnim(int anim, int flag) {
        setFrame(anim, flag);
    }

    public final boolean isFlagged() {
        if (stats[4] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (getSpriteIndex() == 0) {
            return true;
        }
        return false;
    }

    public final boolean isMoving() {
        if (getSpriteIndex() == 1) {
            return true;
        }
        return false;
    }

    public final void updateSelection() {
        setSelected(Game.player.isSelecting());
    }

    public final void setSelected(boolean selected) {
        if (selected) {
            // The guard keeps repeated selection calls from overwriting the saved action with 95,
            // so deselection restores the original.
            if (action != 95) {
                stats[3] = action;
                setAction(95);
            }
        } else if (action == 95) {
            action = stats[3];
        }
    }

    public final void attackNearby() {
        if (!anyStateMatch(this, Game.player)) {
            return;
        }
        updateBox(0);
        int[] testPath = Game.player.path;
        // Some player states use the alternate box for hits instead of the path box.
        if (Game.player.usesAltBox()) {
            testPath =
                Game.player.bounds2;
        }
        if (Game.boxesOverlap(bounds2, testPath)) {
            Game.player.receiveHit(this, 30, 3);
        }
        for (int unitIndex = 0; unitIndex < Game.unitCount; unitIndex++) {
            Actor other;
            if ((other = Game.units[unitIndex]).type == 27 &&
                !isFinished(other) &&
                !other.hasFlag(64)) {
                other.updateBox(1);
                if (Game.boxesOverlap(bounds2, other.path)) {
                    // The last two arguments push the victim away from this actor along the line
                    // between their centres.
                    applyEffect(other, 10, 3,
                                other.posX - posX,
                                other.posY - posY, -1);
                }
            }
        }
    }

    /**
     * Only this path records previousState. setState3 does not touch it.
     */
    public final void changeState(int newState) {
        previousState = state;
        state = newState;
    }

    public final void updateOrders() {
        if (isHidden()) {
            return;
        }
        updateSelection();
        switch (state) {
        case 0:
            activeItem =
                findNode(stats[2]);
            if (activeItem != null) {
                activeItem.resetTimer();
                changeState(2);
                return;
            }
            changeState(1);
            break;
        case 1:
            attackNearby();
            break;
        case 2:
            attackNearby();
            // Here stats[1] is passed as the search distance, unlike act(), which uses the fixed
            // 1024.
            stepPath(stats[1], Game.tickMs);
            break;
        }
    }

    final void updateHover() {
        boolean hit = Game.containsPoint(((Actor) Game.player).posX,
                             Game.player.posY, bounds);
        if (((Actor) Game.player).state == 20) {
            hit = Game.containsPoint(((Actor) Game.player.assistTarget).posX,
                         Game.player.assistTarget.posY, bounds);
        }
        // In mode 6 the test uses the cursor. If the cursor is inside, the hit is then taken from
        // the screen centre instead.
        if (Game.controlMode == 6) {
            if (Game.containsPoint(Game.player.cursorX << 8, Game.player.cursorY << 8,
                       bounds))
                hit = Game.containsPoint(Game.cameraX + 400 << 8,
                             Game.cameraY + 240 << 8, bounds);
            else {
                hit = false;
            }
        }
        // Only one zone can own the camera limits at a time. Leaving the zone releases them and
        // resets the limits.
        if (hit && (Game.hoverZone == null || Game.hoverZone == this)) {
            Game.hoverZone = this;
            // stats[1] is a bit mask of which edges clamp the camera: 1 left, 2 top, 4 right, 8
            // bottom. A clear bit writes 0 for that side.
            if ((stats[1]&1) != 0) {
                Game.cameraLimits[0] = bounds[0] >> 8;
            } else {
                Game.cameraLimits[0] = 0;
            }
            if ((stats[1]&2) != 0) {
                Game.cameraLimits[1] = bounds[1] >> 8;
            } else {
                Game.cameraLimits[1] = 0;
            }
            if ((stats[1]&4) != 0) {
                // The right limit is the zone's right edge in pixels minus the 800-pixel view
                // width. For example, bounds[2] = 409600 gives 1600 - 800 = 800.
                Game.cameraLimits[2] =
                    (bounds[2] >> 8) - 800;
            } else {
                Game.cameraLimits[2] =
                    0;
            }
            if ((stats[1]&8) != 0) {
                // The bottom limit is the bottom edge in pixels minus the 480-pixel view height.
                Game.cameraLimits[3] =
                    (bounds[3] >> 8) -
                    480;
            } else {
                Game.cameraLimits[3] =
                    0;
            }
        } else if (Game.hoverZone == this) {
            Game.hoverZone = null;
            Game.setCameraLimits(Game.cameraLimits);
        }
    }

    private void updateRally() {
        if (!isMoving2()) {
            return;
        }
        // A zone takes over only while on screen and no other zone holds the rally. It drops its
        // hold once it leaves the screen.
        if (!Game.boxesOverlap(bounds, Game.viewport) || Game.trackedActor != null &&
            Game.trackedActor != this) {
            if (Game.trackedActor == this) {
                Player2.resetStatics();
                return;
            }
            return;
        }
        Game.trackedActor = this;
        Player2.resetMapLimits();
        // Limits are in pixels, hence the >> 8, and are clamped to the level bounds held in
        // levelInfo.
        if (stats[0] == 0 && ((Actor) Game.player).posX >= posX) {
            Player2.mapLimits[0] = posX >> 8;
            Player2.mapLimits[0] =
                Game.clamp(Player2.mapLimits[0], Game.levelInfo[7],
                          Game.levelInfo[2]);
        } else if (stats[0] == 1 && ((Actor) Game.player).posX <= posX) {
            Player2.mapLimits[2] = posX >> 8;
            Player2.mapLimits[2] =
                Game.clamp(Player2.mapLimits[2], Game.levelInfo[7],
                          Game.levelInfo[2]);
        } else if (stats[0] == 2 && Game.player.posY >= posY) {
            Player2.mapLimits[1] = posY >> 8;
            Player2.mapLimits[1] =
                Game.clamp(Player2.mapLimits[1], Game.levelInfo[9],
                          Game.levelInfo[3]);
        } else if (stats[0] == 3 && Game.player.posY <= posY) {
            Player2.mapLimits[3] = posY >> 8;
            Player2.mapLimits[3] =
                Game.clamp(Player2.mapLimits[3], Game.levelInfo[9],
                          Game.levelInfo[3]);
        }
    }

    private boolean isTriggerReady() {
        // Input must have been live for more than 3 frames, and the held key must match the
        // direction stored in stats[3].
        if (Game.inputFrames > 3 &&
            (stats[3] == 0 && Game.isKeyHeld(8256) ||
             stats[3] == 1 && Game.isKeyHeld(4112) ||
             stats[3] == 2 && Game.isKeyHeld(1028) ||
             stats[3] == 3 && Game.isKeyHeld(2304))) {
            return true;
        }
        return false;
    }

    private void updateCharge2() {
        if (Game.player.isBusy()) {
            return;
        }
        switch (stats[0]) {
        case 0:
            if (((Actor) Game.player).state != 3 &&
                ((Actor) Game.player).state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(((Actor) Game.player).posX,
                           Game.player.posY, bounds)) {
                // stats[5] counts consecutive ticks with the player inside. Leaving resets it, so
                // triggering needs at least 4 ticks in a row.
                stats[5] = 0;
                break;
            }
            // The player cannot move while standing inside the zone, whether or not the trigger
            // fires.
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                Game.player.setMode(59);
                if (stats[3] == 2) {
                    Game.player.setFacing(0);
                    return;
                }
                if (stats[3] == 1) {
                    Game.player.setFacing(6);
                    return;
                }
                if (stats[3] == 0) {
                    Game.player.setFacing(2);
                    return;
                }
                if (stats[3] == 3) {
                    Game.player.setFacing(4);
                    return;
                }
            }
            break;
        case 3:
        case 13:
            if (((Actor) Game.player).state != 3 &&
                ((Actor) Game.player).state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(((Actor) Game.player).posX,
                           Game.player.posY, bounds)) {
                stats[5] = 0;
                break;
            }
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                if (stats[3] == 3) {
                    Game.player.setFacing(4);
                } else if (stats[3] == 0) {
                    Game.player.setFacing(2);
                } else if (stats[3] ==
                           1) {
                    Game.player.setFacing(
                        6);
                }
                if (stats[0] == 13) {
                    Game.player.setMode(43);
                    return;
                }
                Game.player.setMode(42);
                return;
            }
            break;
        case 4:
        case 5:
        case 12:
            if (((Actor) Game.player).state != 3 &&
                ((Actor) Game.player).state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(((Actor) Game.player).posX,
                           Game.player.posY, bounds)) {
                stats[5] = 0;
                break;
            }
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                // Only direction 2 sets a facing here. Other directions keep the player's current
                // facing.
                if (stats[3] == 2) {
                    Game.player.setFacing(0);
                }
                if (stats[0] == 4) {
                    Game.player.setMode(33);
                } else if (stats[0] == 5) {
                    Game.player.setMode(34);
                } else if (stats[0] == 12) {
                    Game.player.setMode(35);
                }
                Game.player.setAction(70);
                return;
            }
            break;
        }
    }

    public final void queueCommand(int x, int y, int dir, boolean a, boolean b, boolean c, int n) {
        // count is static, so the value seen when the order is queued is whichever actor set it
        // last.
        count = n;
        queueOrderAt(54, x, y, dir, a, b, c, true);
    }

    public final void queueMove(int x, int y, int dir, boolean a, boolean b, boolean c, int n) {
        count = n;
        queueOrderAt(2, x, y, dir, a, b, c, true);
    }

    public final void queueOrder(int x, int y, int dir, boolean a, boolean b, boolean c, boolean d) {
        queueOrderAt(2, x, y, dir, a, b, c, d);
    }

    /**
     * The first parameter is passed on as an order code, 2 for moves and 54 for commands, despite
     * its name.
     */
    public final void queueOrderAt(int x, int y, int dir, int speed, boolean a, boolean b, boolean c, boolean d) {
        queueOrderFrom(x, y, dir, speed, a, b, c, d, this);
    }

}
