class Actor {
    int state;
    int previousState;
    int stateData;
    int type;
    int posX;
    int posY;
    int health;
    int frame;
    int deltaX;
    int velocityY;
    int timer;
    int screenX;
    int screenY;
    int[] stats;
    int[] path;
    int[] bounds2;
    public static MapTile[] nodes = new MapTile[1000];
    int baseFrame;
    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    TrackPlayer animation2;
    Actor owner;
    Actor assistTarget; // sub actor, child actor
    Actor target;
    boolean active;
    static int counter = 0;
    static short[] activeIndices = new short[500];
    static boolean paused;
    static int[][] dirTable = new int[20][4];
    MapTile animation;
    Actor currentTarget;
    public MapTile recycled;
    public static boolean paused2 = false;
    static Actor[] units = new Actor[100];
    static Actor lastPart;

    public final boolean shouldHold() {
        // Phases 6 and 8 ignore the player entirely and hold only while they have a target.
        if (isPhase6() || isPhase8()) {

            if (currentTarget != null) {
                return true;
            }

            return false;
        }

        Actor player = Game.player;

        if (bothInactive(player, this)) {
            return false;
        }

        if (state == 34) {
            return false;
        }

        if (hasStatus6()) {
            return false;
        }

        if (isPhase2() && isStunned()) {

            if (collidesV(3)) {
                return true;
            }

        } else if (isStunned()) {

            return true;
        }

        // This branch has side effects even though it is a query: it clears the player's hidden
        // flag and sets and ends the freeze before reporting true.
        if (anyStateMatch(player, this) && isReachable(player, 1)) {
            Game.player.hidden = false;
            setFreezeState(1);
            endFreeze(1);
            return true;
        }

        if (Game.player.hidden) {
            return false;
        }

        if (player.isDisabled2()) {
            if (!isDisabled2()) {
                if (state != 12 && state != 13 && state != 14 && state != 7) {
                    return false;
                }
            }
        }

        if (Game.player.isSneaking() && Game.player.canHideFrom(this)) {
            if (state != 12) {
                return false;
            }
        }

        int distance = 320;

        if (isVehicle() || isPhase3()) {
            distance = 480;
        }

        // closeRange covers the player being outside the arc of relation 0 but within relation 1
        // and no more than 80 units away, so a player at the actor's side or back is still noticed
        // when very close.
        boolean closeRange = !isInRange(player, 0) && isInRange(player, 1) && Game.distance(player, this) <= 80;

        // Detection needs the player within the arc and the range (320, or 480 for vehicles and
        // phase 3), or closeRange, and in both cases the hasLineOfSight call with the two
        // positions must return false.
        boolean detected = (isInRange(player, 0) && Game.distance(player, this) <= distance || closeRange)
                && !hasLineOfSight(posX, posY, player.posX, player.posY, 0);

        // While the player is in state 63 or 64, detection does not hold the actor: it turns
        // toward its target, switches to action 13, restarts stats[13] and reloads stats[26] from
        // stats[14], then reports false.
        if (detected && (Game.player.state == 63 || Game.player.state == 64)) {

            moveTowards(currentTarget);

            setAction2(13);

            stats[13] = 0;

            stats[26] = stats[14];

            return false;
        }

        if (detected && isPhase3()) {
            setFreezeState(1);
        }

        return detected;
    }

    public final boolean isInRange(Actor other, int type) {

        return isAimedAt(other.posX, other.posY, type);
    }

    public final boolean isAimedAt(int targetX, int targetY, int relation) {

        int dist2 = Game.angleOf(targetX - posX, targetY - posY);

        if (relation == 0) {

            // Relation 0 tests the arc around stats[10]; any other value tests facing.
            return isInArc(stats[10], dist2);
        }

        return isFacing(stats[10], dist2);
    }

    public final void moveTowards(Actor other) {

        if (other == null) {
            return;
        }

        setDirection(other.posX, other.posY);
    }

    public final void setDirection(int targetX, int targetY) {
        int dir = directionFromDelta(targetX - posX, targetY - posY);

        // Re-applying the current action happens only when the direction changes, so the facing is
        // refreshed without restarting every tick.
        if (stats[10] != dir) {

            stats[10] = dir;

            setAction2(state);
        }

    }

    public final int getTerrainMask() {
        int mask = 2304;

        // States 3, 20, 19, 9 and 6 move with a different terrain mask.
        if (state == 3 || state == 20 || state == 19 || state == 9 || state == 6) {
            mask = 3584;
        }

        return mask;
    }

    public final boolean isInAttackZone() {

        // Only a stunned vehicle has an attack zone. Kind seven accepts two separate angle ranges,
        // and its upper one excludes ANGLE_MAX.
        if (isVehicle() && isStunned()) {

            // tile + angle zones

            int tile = updateCurrentTile();
            int angle = Game.angleOf(Game.player.posX - posX, Game.player.posY - posY);

            if (isTileKindSix(tile) && angle >= GameConstants2.ANGLE_LOW && angle <= GameConstants2.ANGLE_HIGH) {
                return true;
            }

            if (isTileKindSeven(tile) && (angle >= GameConstants2.ANGLE_MIN && angle <= GameConstants2.ANGLE_LOW
                    || angle >= GameConstants2.ANGLE_HIGH && angle < GameConstants2.ANGLE_MAX)) {
                return true;
            }

            if (isTileKindFour(tile) && angle >= GameConstants2.ANGLE_MID && angle <= GameConstants2.ANGLE_MAX) {
                return true;
            }

            if (isTileKindFive(tile) && angle >= GameConstants2.ANGLE_MIN && angle <= GameConstants2.ANGLE_MID) {
                return true;
            }

            return false;
        }

        return false;
    }

    public final boolean isVehicle() {

        return state == 21 || state == 22 || state == 23 || state == 24 || state == 25 || state == 26;
    }

    public final boolean isStructure() {
        return state == 44 || state == 38 || state == 40 ||
                state == 43 || state == 41 || state == 42 || state == 39
                || state == 45 || state == 46 || state == 47 || state == 37
                || state == 48 || state == 49 || state == 50 || state == 55;
    }

    /**
     * States 21 and 25 can never attack through canAttack, so attack types 4, 2 and 1 are the only
     * way they count as able to attack.
     */
    public final boolean canAttackFrom(int target) {

        // placement (can attack from other directions)

        return state != 21 && state != 25 || target != 4 && target != 2 && target != 1 ? canAttack() : true;

    }

    public final boolean canAttack() {
        return canAttackNow() && state != 21 && state != 25 && state != 33 && state != 31 && state != 54;
    }

    public final boolean canAttackNow() {

        if (hasPendingTask()) {

            return false;
        }

        // With status 6, the result depends only on whether the player is vulnerable.
        if (!hasStatus6()) {

            return isActive2() && !hasFlag(64) && !isStructure() && state != 0 && state != 54;
        }

        return Game.player.isVulnerable();
    }

    public final boolean canRetreat() {
        return !isStunned() && !isPhase5() && state != 8 && state != 9 && state != 10 && state != 12 && state != 13 && state != 14 && state != 21 && state != 25;
    }

    public final void acquireTarget() {
        if (isPhase6() || isPhase8()) {

            // Phases 6 and 8 keep an existing target; findIdleUnit is consulted only when there is
            // none.
            if (currentTarget == null) {

                currentTarget = findIdleUnit(this);
            }

            return;
        }

        // While the player is in state 20, the player's assistTarget is targeted instead of the
        // player.
        if (Game.player.state == 20) {

            currentTarget = Game.player.assistTarget;

            return;
        }

        currentTarget = Game.player;
    }

    public final boolean isIdle() {
        if (isPhase2() && (state == 17 || state == 23)) {
            return false;
        } else if (!isPhase3() && !isPhase6()) {
            return state != 30 && state != 31 && state != 35 && state != 36 && state != 19 && state != 29 && state != 26 && state != 32 && state != 22 && state != 53;
        } else {
            return false;
        }
    }

    public final void takeDamage(int damage, int attackType, int source) {

        // Already-dead actors, pairs where both are inactive, and attack type 11 take no damage at
        // all.
        if (getHp() <= 0) {
            return;
        }

        if (bothInactive(this, Game.player)) {
            return;
        }

        if (attackType == 11) {
            return;
        }

        // In phase 5 the actor only loses health; the linked assistTarget, which must be non-null
        // here, is torn down only when health runs out while assistTarget.state is 1.
        if (isPhase5()) {

            stats[1] -= damage;

            if (getHp() <= 0) {

                if (assistTarget.state == 1) {

                    queueMove(posX, posY, -1, false, true, false, 5);

                    if (Game.isModeActive() && assistTarget.actorB.animationId != 11 && assistTarget.actorB.animationId != 13) {

                        assistTarget.sprite.setAnimation(33, 1);

                    } else {
                        assistTarget.sprite.setAnimation(31, 1);
                    }

                    assistTarget.actorB.setLoopCount(-1);

                    assistTarget.target.destroy();

                    assistTarget.target = null;

                    assistTarget.state = 3;

                    if (Game.isModeActive()) {
                        assistTarget.setAction(baseFrame - 1);
                    }

                }
            }

            return;
        }

        if (isPhase7()) {

            stats[1] -= damage;

            if (getHp() <= 0) {
                return;
            }

            setAction2(53);

            return;
        }

        // An idle phase 2 actor loses its assistTarget and then falls through to the normal damage
        // handling below.
        if (isPhase2() && isIdle()) {

            if (assistTarget != null) {

                assistTarget.destroy();

                assistTarget = null;
            }
        } else if (isAttackAction()) {

            stats[1] -= damage;

            if (getHp() <= 0) {

                setAction2(37);
            }

            return;
        }

        // Attack types 4 and 2 set damage to 9999, which kills unless the remaining health exceeds
        // that.
        if (attackType == 4 || attackType == 2) {

            damage = 9999;

            if (Game.altMode && attackType == 4 && Game.optionEnabled()) {

                clearVelocity();

                stats[26] = 32;

                setAction2(50);

            } else {

                // (direction + 4) % 8 faces the opposite way to the current motion, e.g. moving in
                // direction 1 gives facing 5.
                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setAction2(43);
            }
        } else if (attackType == 1) {

            if (!Game.altMode) {

                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setAction2(43);

            } else {

                clearVelocity();
                stats[26] = 32;
                setAction2(50);
            }
        } else if (attackType != 12 && attackType != 13) {

            if (source == 22 || source == 1 || source == 3 || source == 2) {

                damage = 9999;

                if (findFreeDirection()) {

                    setAction2(45);

                } else {

                    setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                    if (Game.altMode && Game.optionEnabled()) {

                        setAction2(48);

                    } else {
                        setAction2(40);
                    }
                }
            }
        } else {

            damage = 9999;
            setAction2(42);
        }

        // Sources 1 and 2 alert nearby units instead of freezing, and do so only without status 6.
        if (source != 1 && source != 2) {
            setFreezeState(1);
            endFreeze(1);
        } else if (!hasStatus6()) {

            attackNearby2();
        }

        // Only the branches above that fall through reach this subtraction. The phase 5, phase 7
        // and attack-action branches have already applied damage and returned.
        stats[1] -= damage;

        if (isIdle()) {

            if (getHp() <= 0) {
                return;
            }

            if (attackType == 10) {

                setAction2(34);

                return;
            }

            if (attackType == 3) {

                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setAction2(33);

                return;
            }

            if (isVehicle()) {

                setAction2(22);

                return;
            }

            // Two thirds uses integer division, e.g. stats[2] = 100 gives a threshold of 66. The
            // roll makes this reaction happen about half the time.
            if (isSpecialA() && getHp() <= stats[2] * 2 / 3 && Game.randomRange(0, 100) < 50) {

                syncTileFromPos();

                // The new facing depends on which half of the screen the actor is on, split at
                // screenY 240 and screenX 400.
                if (getFacing() == 2 || getFacing() == 6) {

                    setFacing(screenY > 240 ? 0 : 4);

                } else {
                    setFacing(screenX > 400 ? 6 : 2);
                }

                setAction2(31);

                return;
            }

            if (isPhase7()) {

                setAction2(53);

                return;
            }

            setAction2(32);
        }
    }

    public final void startAnimation() {
        // Runs only while stats[6] is positive. Setting it to -1 prevents a restart until
        // something sets it again.
        if (stats[6] > 0) {
            animation2 = new TrackPlayer();
            animation2.findIndex(TrackPlayer.forId(stats[6]));
            animation2.reset();
            stats[6] = -1;
        }
    }

    public final void startTransform() {
        // The spawned actor links back to this one through its target field and shares
        // currentTarget.
        assistTarget = Game.spawnActor(stats[18]);
        assistTarget.posX = posX;
        assistTarget.posY = posY;
        assistTarget.state = 1;
        assistTarget.target = this;
        assistTarget.currentTarget = currentTarget;
        setAction2(27);
        if (Game.isModeActive()) {
            assistTarget.setFrame(18, -1);
            assistTarget.actorB = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
            if (assistTarget.stats[1] == 1) {
                assistTarget.actorB.setAnimation(16, -1);
            } else {
                assistTarget.actorB.setAnimation(14, -1);
            }

            // When node stats[20] does not exist, the assist actor is set up the same way as
            // outside mode, with frame 20, animation 11 and stats[3] set to 1.
            recycled = findNode(stats[20]);
            if (recycled != null) {
                recycled.resetTimer();
            } else {
                assistTarget.stats[3] = 1;
                assistTarget.setFrame(20, -1);
                assistTarget.actorB.setAnimation(11, -1);
            }
            Game.playSound(36);
        } else {
            assistTarget.setFrame(20, -1);
            assistTarget.actorB = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
            assistTarget.actorB.setAnimation(11, -1);
        }
    }

    public final void prepareMove() {
        // Creates the helper only once. currentTarget must be non-null on the first call.
        if (assistTarget == null) {
            assistTarget = Game.spawnActor(posX, posY, 0, 0);
            assistTarget.setFrame(-1, -1);
            assistTarget.setFrame(0, -1);
            assistTarget.posX = currentTarget.getCenterX(0);
            assistTarget.posY = currentTarget.getCenterY(0);
            assistTarget.target = this;
        }
    }

    public final void planNextAction() {
        if (!hasStatus6()) {
            startAnimation();
        }

        // Targets and timers are reset before the freeze state and the first action are chosen.
        clearTargets();
        resetTimers();
        if (isFrozen() || Game.isModeActive()) {
            setFreezeState(1);
        } else {
            setFreezeState(0);
        }

        if (isPhase5()) {
            startTransform();
        } else if (isPhase7()) {
            spawnWorker();
        } else {
            MapTile node;
            // A kind 9 node at stats[20] takes priority over the status flags.
            if ((node = findNode(stats[20])) != null && node.kind == 9) {
                setAction2(21);
            } else if (!hasStatus2() && !hasStatus3()) {
                if (!hasStatus4() && !hasStatus5() && !hasStatus6()) {
                    setAction2(1);
                } else {
                    setAction2(2);
                }
            } else {
                setAction2(4);
            }
        }
    }

    public final void updateAttackState() {
        if (shouldHold()) {

            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }

        } else if (searchTarget()) {
            setAction2(8);
        } else {
            if (hasStatus6() && !Game.player.hidden && !Game.player.isSneaking()) {

                int distance;

                // A frozen actor reacts from further away: 240 units instead of 160.
                if ((distance = Game.distance(this, currentTarget)) <= 160 || isFrozen() && distance <= 240) {

                    stats[15] = 1;
                    startAnimation();
                }

            } else if (!hasStatus2() && !hasStatus3()) {

                startRest();
            } else {
                setAction2(4);
            }
        }
    }

    public final void updateFireState() {
        if (shouldHold()) {

            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }

        } else {
            MapTile node;
            placeEffect(82);
            moveTowards(currentTarget);
            // When stats[26] counts down to zero, the current position is stored in stats[3] and
            // stats[4] as the point the move-to state walks back to.
            if (--stats[26] <= 0) {

                if (isSpecialB() && attachToIndex(stats[17], false)) {
                    stats[17] = -1;
                }

                stats[3] = posX;
                stats[4] = posY;
                if ((node = findNode(stats[21])) != null && node.kind == 1) {

                    currentTarget = null;
                    stats[11] = 85;
                    stats[27] = 2;
                    stats[13] = 0;
                    stats[26] = stats[14];
                    setAction2(14);
                    stats[22] = 0;
                    animation = null;

                } else {
                    setAction2(9);
                }
            }
        }
    }

    public final void updateBombState() {
        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else {
            placeEffect(82);
            moveTowards(currentTarget);
            moveToward(currentTarget.posX, currentTarget.posY, getTerrainMask());
            int dist;
            // Arriving within 40 units ends the approach and drops the target and path.
            // currentTarget must be non-null until then.
            if ((dist = Game.distance(this, currentTarget)) <= 40) {
                setAction2(10);
                currentTarget = null;
                clearPath();
            }
        }
    }

    public final void updateWaitState() {

        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else {

            // Frames play in order: 129 once, then 130 loops until stats[26] runs out, then 131
            // once before the next action.
            if (isFrame(129)) {

                playFrames(130, -1, 2);

            } else if (getSpriteIndex() == 130) {

                placeEffect(82);
                if (--stats[26] <= 0) {
                    playFrames(131, 1, 2);
                }

            } else if (isFrame(131)) {

                stats[11] = 85;

                if (hasMultipleSlots()) {

                    setAction2(13);
                    stats[27] = 2;
                    stats[13] = 0;
                    stats[26] = stats[14];

                } else if (!hasStatus2() && !hasStatus3()) {

                    setAction2(11);
                } else {

                    setAction2(4);
                }
            }
        }
    }

    public final void updateReloadState() {
        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else {
            MapTile node;
            placeEffect(82);
            if (--stats[26] <= 0) {

                // A kind 1 node at stats[21] saves the current position as the return point before
                // action 6.
                if ((node = findNode(stats[21])) != null && node.kind == 1) {

                    stats[3] = posX;
                    stats[4] = posY;
                    setAction2(6);
                    stats[22] = 0;
                    animation = null;
                } else if (state == 14) {
                    setAction2(6);
                } else if (previousState == 10) {
                    setAction2(15);
                } else {
                    setAction2(1);
                }
            }
        }
    }

    public final void updateDeathState() {
        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else if (animationEnded()) {
            if (hasStatus2() || hasStatus3()) {
                setAction2(4);
            } else {
                setAction2(11);
            }
        }
    }

    public final void updateMoveToState() {
        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else {
            setDirection(stats[3], stats[4]);
            if (moveToward(stats[3], stats[4], getTerrainMask())) {
                if (hasStatus2() || hasStatus3()) {
                    setAction2(4);
                } else {
                    setAction2(1);
                }
            }
        }
    }

    public final void updateApproachState() {
        moveTowards(currentTarget);
        // currentTarget must be non-null in this state.
        moveToward(currentTarget.posX, currentTarget.posY, getTerrainMask());
        int dist;
        // The hold check runs after this, so when shouldHold is false, action 1 overrides the
        // action 17 set here.
        if ((dist = Game.distance(this, currentTarget)) <= 320 && canReach(1)) {
            setAction2(17);
        }

        if (!shouldHold()) {
            setAction2(1);
        }
    }

    public final void updateSeekState() {
        if (shouldHold()) {

            if (isStunned()) {
                setAction2(17);
            } else {

                setAction2(12);
            }

        } else if (state == 4 && searchTarget()) {

            setAction2(8);

        } else {

            // Routes come in two chains: state 4 follows node stats[20] and other states follow
            // node stats[21]. Which one is chosen is decided by state at each step.
            int index = 0;

            if (state == 4) {
                index = stats[20];
            } else {
                index = stats[21];
            }

            if (index >= 0 && animation == null) {

                if (state == 4) {
                    animation = findNode(stats[20]);
                } else {
                    animation = findNode(stats[21]);
                }

                // Any index of 0 or more must resolve to a node here, because its delay is read
                // without a null check.
                stats[26] = animation.delay;
            }

            if (animation != null) {

                setDirection(animation.positionX, animation.positionY);

                if (moveToward(animation.positionX, animation.positionY, getTerrainMask())) {

                    // stats[22] is the route direction: 0 follows targetX links and 1 follows
                    // targetY links. At a node with no link in the current direction, it flips to
                    // the other, so a patrol walks the chain back and forth.
                    if (stats[22] == 0) {

                        if (animation.targetX >= 0) {

                            if (state == 4) {
                                stats[20] = animation.targetX;
                            } else {
                                stats[21] = animation.targetX;
                            }

                        } else if (animation.targetY >= 0) {

                            stats[22] = 1;

                            if (state == 4) {
                                stats[20] = animation.targetY;
                            } else {
                                stats[21] = animation.targetY;
                            }

                        }


                    } else if (animation.targetY >= 0) {

                        if (state == 4) {
                            stats[20] = animation.targetY;
                        } else {
                            stats[21] = animation.targetY;
                        }

                    } else if (animation.targetX >= 0) {

                        stats[22] = 0;

                        if (state == 4) {
                            stats[20] = animation.targetX;
                        } else {
                            stats[21] = animation.targetX;
                        }
                    }

                    // A priority of -1 leaves the current facing unchanged at the waypoint.
                    if (animation.priority != -1) {
                        stats[10] = animation.priority;
                    }

                    // Clearing the node makes the next call look up the following waypoint and
                    // reload the stats[26] wait from its delay.
                    animation = null;

                    if (state == 4) {
                        setAction2(5);
                    } else {
                        setAction2(7);
                    }
                }
            }
        }
    }

    public final void updateHealState() {
        if (shouldHold()) {
            if (isStunned()) {
                setAction2(17);
            } else {
                setAction2(12);
            }
        } else {
            if (state == 5 && searchTarget()) {
                setAction2(8);
            } else {
                // stats[26] is the waypoint wait loaded by the seek state. When it runs out, state
                // 5 resumes route 4; otherwise stats[22] chooses action 6 or 15.
                if (--stats[26] <= 0) {
                    if (state == 5) {
                        setAction2(4);
                    } else if (stats[22] == 0) {
                        setAction2(6);
                    } else {
                        setAction2(15);
                    }
                }
            }
        }
    }

    public final void updateSpawnState() {
        placeEffect(80);
        moveTowards(currentTarget);
        // stats[27] counts down before the hold check; until it reaches zero, the actor only turns
        // toward its target.
        if (--stats[27] <= 0) {
            if (shouldHold()) {
                setFreezeState(1);
                endFreeze(1);
                if (anyStateMatch(currentTarget, this) && isReachable(currentTarget, 1)) {
                    setAction2(16);
                } else {
                    setAction2(17);
                }
            } else {
                setAction2(0);
            }
        }
    }

    public final void updateCaptureState() {
        if (recycled != null) {
            setDirection(recycled.positionX, recycled.positionY);
        }
        // A stepPath result of 1 ends the capture and clears the node index stats[20].
        if (stepPath(getTerrainMask(), Game.tickMs) == 1) {
            setAction2(1);
            stats[20] = -1;
        }
    }

    public final void updateCooldown() {
        MapTile node;
        // Only a kind 0 node keeps this state going. Otherwise the actor returns to action 1.
        if ((node = findNode(stats[20])) != null && node.kind == 0) {
            setDirection(node.positionX, node.positionY);
            if (moveToward(node.positionX, node.positionY, getTerrainMask())) {
                setAction2(21);
            }
        } else {
            setAction2(1);
        }
    }

    public final void resetTimers() {
        // Phases 2, 3 and 6 get a shorter stats[23] value of 1; all others get 3.
        if (!isPhase2() && !isPhase3() && !isPhase6()) {
            if (isVehicle()) {}
            stats[23] = 3;
        } else {
            stats[23] = 1;
        }

        stats[24] = stats[25];
    }

    public final void updateIdle() {
        if (isPhase2()) {
            if (animationEnded()) {
                if (state == 18) {
                    setAction2(17);
                } else if (state == 25) {
                    setAction2(23);
                }
            }
        } else if (--stats[24] <= 0) {
            resetTimers();
            if (isPhase1()) {
                int roll = Game.randomRange(0, 100);
                // While the player sneaks the roll succeeds below 30 instead of below 20.
                if (Game.player.isSneaking() && roll < 30 || roll < 20) {
                    if (state == 18) {
                        setAction2(29);
                    } else if (state == 25) {
                        setAction2(26);
                    }
                } else if (state == 18) {
                    setAction2(17);
                } else if (state == 25) {
                    setAction2(24);
                }
            } else if (isPhase4()) {
                if (state == 18) {
                    setAction2(29);
                } else if (state == 25) {
                    setAction2(26);
                }
            } else if (state == 18) {
                setAction2(17);
            } else if (state == 25) {
                setAction2(24);
            }
        }
    }

    public final void updateSwap() {
        if (assistTarget.stats[1] == 1) {
            Game.player.updateBox(1);
            updateBox(1);
            // When the player's box overlaps this one, actorC is created once and kept until the
            // overlap ends. The player's owner.stats[6] records the overlap as 1 or 0.
            if (Game.boxesOverlap(Game.player.path, path)) {
                assistTarget.actorB.setAnimation(17, -1);
                if (assistTarget.actorC == null) {
                    assistTarget.actorC = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
                    assistTarget.actorC.setAnimation(35, -1);
                }

                Game.player.owner.stats[6] = 1;
            } else {
                assistTarget.actorB.setAnimation(16, -1);
                assistTarget.actorC = null;
                Game.player.owner.stats[6] = 0;
            }
        }
    }

    public final void updateConvert() {
        if (!Game.isModeActive()) {
            return;
        }

        int stepValue = 0;
        if (recycled != null) {
            stepValue = recycled.repeatCount;
        }

        // In mode, a stepPath result of 4 on a kind 8 node marks assistTarget.stats[3].
        if (stepPath(stepValue, Game.tickMs) == 4 && recycled != null && recycled.kind == 8) {
            assistTarget.stats[3] = 1;
        }

        updateSwap();

        assistTarget.posX = posX;

        assistTarget.posY = posY;

        // The box is refreshed after moving so the overlap checks below use the current position.
        updateBox(1);


        for (int index = 0; index < Game.actorCount; ++index) {

            Actor other;

            // Only type 27 actors that are not finished and not in phase 5 react to overlapping
            // this actor's box, and they switch to action 41.
            if ((other = Game.actors[index]).type == 27 && !isFinished(other) && !other.isPhase5()) {

                other.updateBox(0);

                if (Game.boxesOverlap(path, other.bounds2)) {
                    other.setAction2(41);
                }
            }
        }

    }

    public final void updateAnimation() {

        updateConvert();

        if (assistTarget.stats[2] == 5) {

            if (assistTarget.stats[3] == 1) {

                int angle = Game.angleOf(currentTarget.posX - posX, currentTarget.posY - posY);

                int degrees = Game.angleToDegrees(angle);

                // Rounds the angle to the nearest 30° step, e.g. 44° gives (44 + 15) / 30 = 1 and
                // 359° gives 12.
                stats[18] = (degrees + 15) / 30;
            }

            if (Game.isModeActive()) {
                return;
            }

            // For sweep kind 5, assistTarget.stats[3] toggles on and off. Turning it off arms a
            // fixed 48-tick pause and returns early. Only turning it on falls through to reload
            // stats[13] from stats[14].
            if (--stats[13] > 0) {
                return;
            }

            if (assistTarget.stats[3] == 1) {

                assistTarget.stats[3] = 0;

                stats[13] = 48;

                return;
            }

            assistTarget.stats[3] = 1;

        } else {

            if (--stats[13] > 0) {
                return;
            }

            // Each sweep kind moves stats[18] one step per period and bounces between limits: kind
            // 1 between 3 and 9, kind 2 between 9 and 15, kind 3 between 6 and 12, kind 4 between
            // 0 and 6. Kind 0 only counts upward and has no limit.
            switch (assistTarget.stats[2]) {
                case 0:

                    ++stats[18];

                    break;
                case 1:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 3) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 9) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 2:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 9) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 15) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 3:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 6) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 12) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 4:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 0) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 6) {
                            stats[22] = 1;
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        // Reached by the sweep kinds and by kind 5 only when it switches on, so the next step
        // waits stats[14] ticks.
        stats[13] = stats[14];
    }
}
