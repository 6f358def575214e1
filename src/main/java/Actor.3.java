class Actor {

    int state;
    int type;
    int posX;
    int posY;
    int health;
    int deltaX;
    int velocityY;
    int screenX;
    int screenY;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    int[] bounds2;
    public static MapTile[] pool = new MapTile[1000];
    public static int entryCount = 0;
    int animFrame;
    int action;
    Sprite sprite;
    Sprite actorB;
    Dialogue animator;
    int frameCounter2;
    TrackPlayer animation2;
    Actor owner;
    static int counter = 0;
    public MapTile activeItem;
    public static int boostTime;
    public static int boostMax;
    public static int count = 0;
    static Actor[] units = new Actor[100];

    /**
     * A null actor counts as finished. Types without a rule here are never finished.
     */
    static boolean isFinished(Actor actor) {
        if (actor == null) {
            return true;
        }

        if (actor.type == 27) {
            if (actor.getHp() <= 0) {
                return true;
            }
        } else if (actor.type == 22) {
            if (actor.stats[1] <= 0) {
                return true;
            }
        } else if (actor.type == 12) {
            if (actor.stats[0] <= 0 || actor.isBuilding()) {
                return true;
            }
        } else if (actor.type == 1) {
            if (actor.getHealth() <= 0) {
                return true;
            }
        } else if (actor.type == 11) {
            if (actor.getHealth2() <= 0) {
                return true;
            }
        } else if (actor.type == 14) {
            if (actor.getLife() <= 0) {
                return true;
            }
        } else {
            if (actor.type == 4) {
                if (Game.behaviorTypes[actor.stats[0]] == 23 && (actor.getSpriteIndex() == 52 || actor.getSpriteIndex() == 54)) {
                    return true;
                }
                return false;
            }
            if (actor.type == 19) {
                if (actor.stats[0] == 13) {
                    if (actor.getSpriteIndex() == -1) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }


    static boolean isBlocked(Actor actor) {
        if (actor == null) {
            return true;
        }

        // Type 27 also waits for its sprite animation to finish. Type 22 counts only while it has
        // a sprite.
        if (actor.type == 27 && actor.sprite != null) {
            if (isFinished(actor) && actor.sprite.isAnimationDone()) {
                return true;
            }
        } else if (actor.type == 22 && actor.sprite != null) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 1) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 12) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 11) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 14) {
            if (isFinished(actor)) {
                return true;
            }
        }
        return false;
    }

    final void destroy() {
        flags |= 0x8000;

        // Raising actorsChanged lets the actor list react to the 0x8000 removal bit.
        Game.actorsChanged = true;

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }

        if (type == 5) {
            removeChild();
        }
    }

    final void release() {
        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        sprite = null;
        actorB = null;
        animation2 = null;

        // The animator is reset before the reference is dropped.
        if (animator != null) {
            animator.reset();
            animator = null;
        }
    }

    final void setHighlight(boolean flag) {
        FrameLoader sprite = this.sprite.frameLoader;
        if (flag) {
            sprite.renderFlags |= 0x4000;
        } else {
            // 0xFFFFBFFF is the complement of 0x4000. The sprite must be non-null.
            sprite.renderFlags &= 0xFFFFBFFF;
        }
    }

    static boolean isAirType(int type) {
        if (type == 2 || type == 13) {
            return true;
        }
        return false;
    }


    final boolean isActive2() {
        if ((flags & 0x20) == 0) {
            return true;
        }
        return false;
    }

    final boolean isHidden() {
        if ((flags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only a suspended actor (bit 0x20 set) is changed: suspension and the hidden bit 0x10 are
     * cleared.
     */
    final void refresh() {
        if (isActive2()) {
            return;
        }

        flags &= 0xFFFFFFDF;
        flags &= 0xFFFFFFEF;

        if (type == 101) {
            flags |= 4;
        }

        // The boost timer starts at 90000 only if none is running, so it does not reset a boost in
        // progress.
        if (type == 100 && stats[0] == 6) {
            flags |= 4;
            if (boostTime <= 0) {
                boostMax = 0x15f90;
                boostTime = boostMax;
                return;
            }
            return;
        }

        if (type == 104) {
            if (stats[2] == 27) {
                flags |= 8;
                flags |= 4;

                // Unlike the branch above, this always overwrites the boost. For example,
                // stats[9]=50 gives 250000.
                boostTime = boostMax = (stats[9] + 200) * 1000;
                return;
            }
        }
    }


    final void beginState() {
        animFrame = 1;
        setAction(70);
    }

    final void suspend() {
        flags |= 0x20;

        // 0xFFFFFFFB clears bit 4, undoing the bit that refresh sets for this actor.
        if (type == 100 && stats[0] == 6) {
            flags &= 0xFFFFFFFB;
        }

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }
    }

    /**
     * Positions are 8.8 fixed point. For example, posX=25600 is 100 units, and a camera x of 40
     * gives screenX 60. The reverse conversion loses the fractional bits.
     */
    final void syncTileFromPos() {
        screenX = (posX >> 8) - Sprite.cameraX(0);
        screenY = (posY >> 8) - Sprite.cameraY(0);
    }

    final void syncPosFromTile() {
        posX = (screenX + Sprite.cameraX(0)) << 8;
        posY = (screenY + Sprite.cameraY(0)) << 8;
    }

    final int getAction() {
        if (action != 95) {
            return action;
        }
        if (type == 0) {
            return stats[25];
        } else {
            if (type == 27) {
                return stats[35];
            }
            if (type == 8) {
                return stats[20];
            }
        }
        return action;
    }

    /**
     * While action is 95, the real action lives in stats: index 25 for type 0, 35 for type 27 and
     * 20 for type 8. For other types the value is dropped, and action itself cannot leave 95
     * through this method.
     */
    final void setAction(int v) {
        if (action != 95) {
            action = v;
            return;
        }

        if (type == 0) {
            stats[25] = v;
            return;
        } else if (type == 27) {
            stats[35] = v;
            return;
        } else if (type == 8) {
            stats[20] = v;
        }
    }

    public final boolean findTarget() {
        // bounds2 must be refreshed before the touch tests below read it.
        updateBox(0);

        for (int i = 0; i < Game.pickupCount; i++) {
            Actor actor;
            if ((actor = Game.pickups[i]) == null ||
                    (actor.state == 2) ||
                    (actor.stats[0] == 5) ||
                    (actor.stats[0] == 6) ||
                    (actor.stats[0] == 8) ||
                    (actor.stats[0] == 17) ||
                    (actor.stats[0] == 18) ||
                    (actor.stats[0] == 19) ||
                    (actor.stats[0] == 20) ||
                    (actor.stats[0] == 13) ||
                    (!Game.actorTouches(actor, bounds2))) {
                continue;
            }
            if (actor.stats[0] != 16) {
                if (type == 12 || ((type == 27) && isPhase5())) {
                    actor.stats[17] = 2;
                }

                // A kind-1 pickup applies its effect only in the frame recorded in its stats[19].
                // Any touching pickup not filtered out still ends the search with true, even when
                // no effect was applied.
                if (actor.stats[0] != 1 || actor.stats[19] == frameCounter2) {
                    getScoreValue(actor.stats[0]);
                    applyEffect(this, getScoreValue(actor.stats[0]), 0, actor.stats[3], actor.stats[4], actor.stats[0]);
                    actor.state = 2;
                }
            }
            return true;
        }

        return false;
    }

    final void applyEffect(Actor target, int power, int type, int x, int y, int source) {
        applyEffectWithFlags(target, power, type, x, y, source, 0);
    }

    /**
     * The type and flags parameters shadow the fields. Flag bit 1 requests a hit effect. Bit 2
     * spawns effect 23 at the centre of path, and bit 4 spawns effect 24 at the centre of bounds2.
     * If both are set, both effects spawn and only the second is marked inactive.
     */
    final void applyEffectWithFlags(Actor target, int power, int type, int z, int w, int angle, int flags) {
        int targetType = target.type;
        int dx = 0, dy = 0;

        switch (targetType) {
            default:
                break;
            case 0:
                if (type == 13 && Game.player.hasPartner()) {
                    // Each type-13 hit lowers the partner's stats[2] by 512, with a floor of 2048.
                    Game.player.partner.stats[2] -= 512;
                    if (Game.player.partner.stats[2] < 2048) {
                        Game.player.partner.stats[2] = 2048;
                    }
                }
                Game.player.receiveDamage(this, power, type);
                break;
            case 3:
                if (type == 4) {
                    target.reduceHealth(9999);
                    break;
                } else {
                    break;
                }
            case 4:
                if (type == 2 && target.isWaitingToMove()) {
                    target.spawnProjectile();
                }
                break;
            case 19:
                if (target.stats[0] == 13) {
                    if (target.getSpriteIndex() == 2) {
                        target.resetAction(false);
                    } else if (target.isAttackAnim()) {
                        target.resetAction(true);
                    }
                }
                break;
            case 22:
                target.stats[1] -= 20;
                if (target.stats[1] < 0) {
                    target.stats[1] = 0;
                }
                break;
            case 1:
                target.onHit(type, angle);
                break;
            case 12:
                target.takeDamage(power, type, angle);
                break;
            case 11:
                target.receiveHit(power, type);
                break;
            case 14:
                target.takeHit(power);
                break;
            case 27:
                if (target.canAttackFrom(type)) {
                    int angle2 = Game.angleOf(z, w);
                    // Knockback speed is 2560, or 3584 with power forced to 9999 for effect type
                    // 3. Velocity points along the angle of (z, w), which hitArea passes as target
                    // minus attacker, so the push goes away from the attacker.
                    int speed = 2560;
                    if (type == 3) {
                        speed = 0x00E00;
                        power = 0x270f;
                    }
                    target.deltaX = Game.fromFixed((speed * Game.cos(angle2)));
                    target.velocityY = Game.fromFixed((speed * Game.sin(angle2)));
                    target.applyKnockbackDamage(power, type, angle);
                    if ((flags & 1) != 0) {
                        if (!target.isPhase5()) {
                            flags |= 2;

                            target.updateBox(1);
                            if (!Game.isEmptyBox(target.path)) {
                                dx = Game.center(target.path[0], target.path[2]);
                                dy = Game.center(target.path[1], target.path[3]);
                            }
                        } else {
                            flags |= 4;

                            dx = Game.center(target.bounds2[0], target.bounds2[2]);
                            dy = Game.center(target.bounds2[1], target.bounds2[3]);
                        }
                    }
                }
                break;
            case 39:
                target.applyForce(z, w, power);
                if (target.isFlyer()) {
                    flags |= 4;

                    dx = Game.center(target.bounds2[0], target.bounds2[2]);
                    dy = Game.center(target.bounds2[1], target.bounds2[3]);
                }
                break;
        }

        if ((flags & 1) != 0) {
            Actor hitBox = null;

            if ((flags & 2) != 0) {
                hitBox = Game.spawnActor(dx, dy, 7, 23);
            }

            if ((flags & 4) != 0) {
                hitBox = Game.spawnActor(dx, dy, 7, 24);
            }

            if (hitBox != null) {
                hitBox.markInactive();
            }
        }
    }

    public final boolean isSelectable() {
        // Type 4 is selectable only while it is waiting to move.
        if (type != 0 && type != 8 && type != 27 && type != 3 && type != 22 && type != 6 && type != 19 && (type != 4 || !isWaitingToMove()) && type != 12 && type != 11 && type != 1 && type != 14) {
            return false;
        }
        return true;
    }

    public final void hitArea(int damage, int type, boolean includePlayer) {
        updateBox(0);
        // A running script with playerSafe set keeps area damage off the player whatever the
        // caller asked for.
        if (Game.script != null && Game.script.isRunning() && Game.playerSafe) {
            includePlayer = false;
        }
        if (!Game.isEmptyBox(bounds2)) {
            for (int i = 0; i < Game.actorCount; i++) {
                Actor target;
                if ((target = Game.actors[i]).isSelectable() && !differInactive(this, target) && (includePlayer || target.type != 0)) {
                    target.updateBox(0);
                    if (Game.boxesOverlap(bounds2, target.bounds2)) {
                        applyEffect(target, damage, type, target.posX - posX, target.posY - posY, -1);
                    }
                }
            }
        }
    }

    /**
     * The pool is read up to its first null. Each entry with a targetX of 0 or more sets targetY
     * on the entry whose height equals that targetX, so links can be followed back.
     */
    public static void restorePathTargets() {
        MapTile match;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                return;
            }
            if (pool[i].targetX >= 0 && (match = findNode(pool[i].targetX)) != null) {
                match.targetY = pool[i].height;
            }
        }
    }

    /**
     * Only the first entryCount entries are searched. A negative id means no link and returns
     * null.
     */
    public static MapTile findNode(int tarX) {
        MapTile entry;
        if (tarX < 0) {
            return null;
        }
        for (int i = 0; i < entryCount && Actor.pool[i] != null; i++) {
            if ((entry = Actor.pool[i]).height == tarX) {
                return entry;
            }
        }
        return null;
    }

    public final boolean advancePath(int speed) {
        if (activeItem == null) {
            return true;
        }
        if (stepToward(activeItem.positionX, activeItem.positionY, speed)) {
            activeItem = activeItem.next;
        }
        if (activeItem == null) {
            return true;
        }
        return false;
    }

    /**
     * Return codes: 1 when there is no node or the chain has ended, 2 when at the node and waiting
     * out tranDelay, 3 when still moving, 4 when switched to the node linked by targetX with its
     * timer reset. Unlike advancePath, this follows targetX links, not next.
     */
    public final int stepPath(int speed, int tranDelay) {
        if (activeItem == null) {
            return 1;
        }

        if (stepToward(activeItem.positionX, activeItem.positionY, speed)) {
            if (activeItem.advanceTimer(tranDelay)) {
                activeItem = findNode(activeItem.targetX);
                if (activeItem == null) {
                    return 1;
                }
                activeItem.resetTimer();
                return 4;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Counts the nodes after activeItem, not including it.
     */
    public final int pathLength() {
        int i = 0;

        if (activeItem == null) {
            return 0;
        }

        for (MapTile node = activeItem; node.next != null; ) {
            node = node.next;
            i++;
        }

        return i;
    }

    public final boolean hasLongPath() {
        if (pathLength() >= 20) {
            return true;
        }
        return false;
    }

    /**
     * Nodes from the second one onward are released. The head is only dropped.
     */
    public final void clearPath() {
        if (activeItem != null && activeItem.next != null) {
            activeItem.next.releaseNext();
        }
        activeItem = null;
    }

    // Builds a waypoint list toward the target in steps of 2560, walking straight while possible
    // and otherwise looking sideways (up to 8 steps) for an opening around the obstacle.
    public final boolean computePath(int startX, int startY, int tarX, int tarY) {
        clearPath();

        int dist;
        if ((dist = Game.distance(startX, startY, tarX, tarY)) < 10) {
            return false;
        }

        activeItem = new MapTile(startX, startY);
        MapTile startNode = activeItem;

        int curX = startX;
        int curY = startY;
        int dirX = 0;
        int dirY = 0;
        boolean searchUp = true;
        boolean searchDown = true;
        boolean searchLeft = true;
        boolean searchRight = true;

        while (dist >= 10 && (searchLeft || searchRight || searchUp || searchDown)) {
            int deltaX = tarX - curX;
            int deltaY = tarY - curY;

            if (Game.abs(deltaX) < 2560) {
                dirX = 0;
            } else if (deltaX < 0) {
                dirX = -2560;
            } else if (deltaX > 0) {
                dirX = 2560;
            }

            if (Game.abs(deltaY) < 2560) {
                dirY = 0;
            } else if (deltaY < 0) {
                dirY = -2560;
            } else if (deltaY > 0) {
                dirY = 2560;
            }

            if (dirX == 0 && dirY == 0) {
                if (activeItem.next != null) {
                    return true;
                }
                return false;
            }

            boolean moved = false;
            while (isWalkable(curX + dirX, curY + dirY) && dist >= 10) {
                curX += dirX;
                curY += dirY;
                moved = true;
                dist = Game.distance(curX, curY, tarX, tarY);

                deltaX = tarX - curX;
                deltaY = tarY - curY;

                // Stopping once a moving axis is within one step of the target lets the next pass
                // set that axis's direction to 0 instead of overshooting.
                if (dirX != 0 && Game.abs(deltaX) < 2560 || dirY != 0 && Game.abs(deltaY) < 2560) {
                    break;
                }
            }

            if (moved) {
                appendNode(startNode, curX, curY);

                if (hasLongPath()) {
                    return true;
                }

                if (dirX != 0 && Game.abs(deltaX) < 2560 || dirY != 0 && Game.abs(deltaY) < 2560) {
                    continue;
                }
            }

            // Look left and right for a column that lets us continue along dirY.
            boolean detourFound = false;
            // The sideways search runs only when the cell one dirY step ahead is blocked. A side
            // stops being searched once its own row is blocked. The first opening found on the
            // preferred side is taken at once. An opening on the other side is remembered and
            // taken only after 8 probes with no preferred opening.
            searchRight = searchLeft = !isWalkable(curX, curY + dirY);
            boolean preferLeft = searchLeft && dirX <= 0;
            int count = 0;
            int leftDist = 0;
            int rightDist = 0;

            while (dist >= 10 && (searchLeft || searchRight)) {
                count++;

                if (searchLeft && leftDist == 0) {
                    if (!isWalkable(curX - 2560 * count, curY)) {
                        searchLeft = false;
                    }

                    if (searchLeft && isWalkable(curX - 2560 * count, curY + dirY)) {
                        if (preferLeft) {
                            searchRight = false;
                            detourFound = true;
                            break;
                        }
                        leftDist = count;
                    }
                } else if (count >= 8 && leftDist != 0) {
                    searchRight = false;
                    detourFound = true;
                    break;
                }

                if (searchRight && rightDist == 0) {
                    if (!isWalkable(curX + 2560 * count, curY)) {
                        searchRight = false;
                    }

                    if (searchRight && isWalkable(curX + 2560 * count, curY + dirY)) {
                        if (!preferLeft) {
                            searchLeft = false;
                            detourFound = true;
                            break;
                        }
                        rightDist = count;
                    }
                } else if (count >= 8 && rightDist != 0) {
                    searchLeft = false;
                    detourFound = true;
                    break;
                }

                if (!searchLeft && !searchRight) {
                    break;
                }

                if (searchLeft && !searchRight) {
                    dist = Game.distance(curX - 2560 * count, curY + dirY, tarX, tarY);
                    continue;
                }

                if (!searchLeft && searchRight) {
                    dist = Game.distance(curX + 2560 * count, curY + dirY, tarX, tarY);
                }
            }

            if (detourFound) {
                boolean added = false;

                // Example: an opening found at count 3 on the left adds a node 2 steps left, then
                // a second node one more step left and one dirY step on, so the path goes around
                // the corner rather than cutting it.
                if (searchLeft) {
                    if (leftDist != 0) {
                        count = leftDist;
                    }

                    while (count > 1) {
                        count--;
                        curX -= 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX -= 2560;
                    curY += dirY;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                    continue;
                }

                if (searchRight) {
                    if (rightDist != 0) {
                        count = rightDist;
                    }

                    while (count > 1) {
                        count--;
                        curX += 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += 2560;
                    curY += dirY;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                }
                continue;
            }

            // Look up and down for a row that lets us continue along dirX.
            boolean sidestepFound = false;
            searchUp = true;
            searchDown = true;
            // When neither the sideways nor the vertical search finds an opening, all four search
            // flags are false here and the outer loop ends.
            boolean preferUp = dirY <= 0;
            int vCount = 0;
            int upDist = 0;
            int downDist = 0;

            while (dist >= 10 && (searchUp || searchDown)) {
                vCount++;

                if (searchUp && upDist == 0) {
                    if (!isWalkable(curX, curY - 2560 * vCount)) {
                        searchUp = false;
                    }

                    if (searchUp && isWalkable(curX + dirX, curY - 2560 * vCount)) {
                        if (preferUp) {
                            searchDown = false;
                            sidestepFound = true;
                            break;
                        }
                        upDist = vCount;
                    }
                } else if (vCount >= 8 && upDist != 0) {
                    searchDown = false;
                    sidestepFound = true;
                    break;
                }

                if (searchDown && downDist == 0) {
                    if (!isWalkable(curX, curY + 2560 * vCount)) {
                        searchDown = false;
                    }

                    if (searchDown && isWalkable(curX + dirX, curY + 2560 * vCount)) {
                        if (!preferUp) {
                            searchUp = false;
                            sidestepFound = true;
                            break;
                        }
                        downDist = vCount;
                    }
                } else if (vCount >= 8 && downDist != 0) {
                    searchUp = false;
                    sidestepFound = true;
                    break;
                }

                if (!searchUp && !searchDown) {
                    break;
                }

                if (searchUp && !searchDown) {
                    dist = Game.distance(curX + dirX, curY - 2560 * vCount, tarX, tarY);
                    continue;
                }

                if (!searchUp && searchDown) {
                    dist = Game.distance(curX + dirX, curY + 2560 * vCount, tarX, tarY);
                }
            }

            if (sidestepFound) {
                boolean added = false;

                // This mirrors the sideways detour with the axes swapped: it moves vertically
                // count-1 steps, then takes one step that combines dirX with the last vertical
                // step.
                if (searchUp) {
                    if (upDist != 0) {
                        vCount = upDist;
                    }

                    while (vCount > 1) {
                        vCount--;
                        curY -= 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += dirX;
                    curY -= 2560;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                    continue;
                }

                if (searchDown) {
                    if (downDist != 0) {
                        vCount = downDist;
                    }

                    while (vCount > 1) {
                        vCount--;
                        curY += 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += dirX;
                    curY += 2560;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Walks to the tail on every append. The 20-node cap in computePath keeps this short.
     */
    private static void appendNode(MapTile head, int x, int y) {
        MapTile node = new MapTile(x, y);
        MapTile last;
        for (last = head; last.next != null; last = last.next) {
        }
        last.next = node;
    }

    public final boolean isPathClear(int x1, int y1, int x2, int y2) {
        MapTile route = findWaypoint(x1, y1, x2, y2), end;

        if ((end = new MapTile(x2, y2)).isSameTile(route)) {
            return true;
        }

        return false;
    }


    public static int pathDistance(MapTile a, MapTile b) {
        return Game.distance(a.positionX, a.positionY, b.positionX, b.positionY) << 8;
    }

    public final MapTile findWaypoint(int x1, int y1, int x2, int y2) {
        int xd = x2 - x1;
        int yd = y2 - y1;
        int steps;

        // Steps = 2 * max(|xd|/40, |yd|/40) + 1. For example, xd=400 and yd=100 give 21 steps of
        // 19 and 4. Integer division means the last sample, x1+399, can fall short of x2, and the
        // start point itself is never tested.
        steps = Game.max(Game.abs(xd) / 40, Game.abs(yd) / 40) << 1;

        steps++;

        int stepX = xd / steps;
        int stepY = yd / steps;

        int cx = x1;
        int cy = y1;
        int i = 0;

        for (; i < steps; i++) {
            cx += stepX;
            cy += stepY;

            if (!isWalkable(cx, cy)) {
                return new MapTile(cx, cy);
            }
        }

        // If no sample is blocked, the end point is returned, which isPathClear then treats as a
        // clear line.
        return new MapTile(x2, y2);
    }

    public final boolean isWalkable(int x, int y) {
        return isWalkableTile(Game.tileAt((x >> 8), (y >> 8)));
    }


    public final void drawPath() {
        int pathIdx = 0;

        MapTile currentNode;

        if (activeItem == null) {
            return;
        }

        Game.setColor(-1);

        // Segments alternate colour, the first drawn with -1, so neighbouring segments can be told
        // apart.
        for (currentNode = activeItem; currentNode.next != null; ) {

            pathIdx++;

            if ((pathIdx & 0x1) != 0) {
                Game.setColor(-1);
            } else {
                Game.setColor(-65281);
            }

            MapTile next = currentNode.next;

            Game.drawLine((currentNode.positionX >> 8) - Sprite.cameraX(0), (currentNode.positionY >> 8) - Sprite.cameraY(0),
                    (next.positionX >> 8) - Sprite.cameraX(0), (next.positionY >> 8) - Sprite.cameraY(0));
            currentNode = next;
        }
    }

    /**
     * A path already in progress is reused. The target arguments only matter when a new path has
     * to be built. Returns true on arrival and clears the path.
     */
    public final boolean moveToward(int targetX, int targetY, int speed) {
        if (isPathClear(posX, posY, targetX, targetY)) {
            return stepToward(targetX, targetY, speed);
        }

        // speed is in 8.8 fixed point, so speed >> 8 is the per-step distance used as the arrival
        // tolerance.
        if (Game.distance(posX, posY, targetX, targetY) <= (speed >> 8)) {
            clearPath();
            return true;
        }

        if (activeItem == null) {
            computePath(posX, posY, targetX, targetY);
        }

        if (advancePath(speed)) {
            clearPath();
            return true;
        }

        return false;
    }

    /**
     * A target at the same x but a different y still sets the flip.
     */
    public final void faceTarget(int targetX, int targetY) {
        if (posX == targetX && posY == targetY) {
            return;
        }

        int dx;
        if ((dx = posX - targetX) < 0) {
            setFlipX(false);
        } else {
            setFlipX(true);
        }
    }


    /**
     * Odd indexes give 0, even ones give 4.
     */
    public static int parityOffset(int index) {
        if ((index & 0x1) != 0) {
            return 0;
        }
        return 4;
    }
}
