import javax.microedition.lcdui.Image;

class Player2 extends Actor {
    // TrackPlayer.java:executeOp
    static final class Camera {
        int width;
        int height;
        void apply() { }
    }
    // Actor.java:runBehavior
    boolean abilityChanged;
    // Actor.java:updateAi
    int aimAngle;
    // Actor.java:setState3, Actor.java:update2
    int aimCooldown;
    // Actor.java:retreat, Actor.java:setState3, Actor.java:update2, TrackPlayer.java:executeCommand
    int aimX;
    // Actor.java:retreat, Actor.java:setState3, Actor.java:update2, TrackPlayer.java:executeCommand
    int aimY;
    // TrackPlayer.java:executeCommand
    int aimZ;
    // Actor.java:runBehavior
    boolean altArea;
    // Actor.java:paint
    boolean alwaysShowBar;
    // Actor.java:drawFrame
    int auxLevel;
    // TrackPlayer.java:executeOp
    Camera camera;
    // Actor.java:updateAi
    boolean canControl;
    // Actor.java:updateBoss
    int chargeTime;
    // Actor.java:updateBoss
    boolean charging;
    // Actor.java:renderClipped
    int clipBottom;
    // Actor.java:renderClipped
    int clipTop;
    // Actor.java:paint
    boolean clipped;
    // Actor.java:acquirePlayer, Actor.java:updateTurret
    int cloakTimer;
    // Actor.java:acquirePlayer, Actor.java:updateTurret
    boolean cloaked;
    // Actor.java:paintStatusIcon
    int combatState;
    // Actor.java:drawCounter
    int comboCount;
    // Actor.java:updateTurret
    boolean cooldownDone;
    // Actor.java:markHovered, Actor.java:runBehavior, Actor.java:updateHover
    int cursorX;
    // Actor.java:markHovered, Actor.java:runBehavior, Actor.java:updateHover
    int cursorY;
    // TrackPlayer.java:executeCommand
    boolean engaged;
    // Actor.java:doorStep
    int facing;
    // Actor.java:paint
    int flashLevel;
    // Actor.java:updateViewport
    static int[] focusBox;
    // Actor.java:drawCounter, Actor.java:drawTethers, Actor.java:drawWithTether, Actor.java:updateSoldier
    Actor focusTarget;
    // Actor.java:paint
    static Sprite frameSprite;
    // TrackPlayer.java:executeCommand, TrackPlayer.java:executeOp
    Actor heldObject;
    // Actor.java:shouldHold, Actor.java:updateAttackState
    boolean hidden;
    // Actor.java:updateAi
    int hitChance;
    // Actor.java:chaseStep, Actor.java:guardStep
    Actor holder;
    // Actor.java:runBehavior
    int hurtTimer;
    // Actor.java:paint, TrackPlayer.java:executeCommand
    Image image;
    // Actor.java:broadcastState, Actor.java:paint
    boolean insetView;
    // Actor.java:updateSwitch
    Actor interactTarget;
    // Actor.java:runTrigger
    boolean invincCounter;
    // Actor.java:updateTimeOfDay
    boolean isIdle;
    // Actor.java:runBehavior
    Actor launcher;
    // Actor.java:paintUnit
    int level;
    // Actor.java:updateAi
    int lockLevel;
    // Actor.java:patrol, Actor.java:updateAi
    boolean lockPending;
    // Actor.java:updateAi
    Actor lockTarget;
    // Actor.java:patrol
    int lockTimer;
    // TrackPlayer.java:executeOp
    boolean locked;
    // Actor.java:findTargets, Actor.java:update2
    Actor lockedTarget;
    // Actor.java:updateMovement, Actor.java:updateRally
    static int[] mapLimits;
    // TrackPlayer.java:executeCommand
    static int menuState;
    // Actor.java:runBehavior, Actor.java:runTrigger, Actor.java:think, Actor.java:updateViewport
    Actor mount;
    // Actor.java:updateBox
    Actor mountedActor;
    // Actor.java:updateCharge2
    boolean movable;
    // TrackPlayer.java:executeOp
    int moveDir;
    // Actor.java:think, Actor.java:updateAi
    boolean onFoot;
    // Actor.java:paint, Actor.java:setState4, Actor.java:updateTimeOfDay, TrackPlayer.java:update
    Actor overlay;
    // Actor.java:drawFrame
    boolean overlayVisible;
    // Actor.java:broadcastState, Actor.java:paint
    int panelX;
    // Actor.java:broadcastState, Actor.java:paint
    int panelY;
    // Actor.java:applyEffectWithFlags, Actor.java:checkWaitExit
    Actor partner;
    // Actor.java:getScoreValue
    int rank;
    // Actor.java:runBehavior
    boolean reversed;
    // TrackPlayer.java:executeCommand
    MapTile route;
    // Actor.java:updateTimeOfDay
    int scrollX;
    // Actor.java:paintStatusIcon
    Sprite sightSprite;
    // Actor.java:broadcastState, Actor.java:paint
    static int slideStep;
    // Actor.java:runBehavior
    boolean specialArea;
    // KeypadCheatController.java:updateGameScreen
    boolean specialReady;
    // Actor.java:paintUnit
    int stunTimer;
    // Actor.java:paintTargetArrow
    MapTile targetTile;
    // Actor.java:paint
    int targetX;
    // Actor.java:paint
    int targetY;
    // TrackPlayer.java:executeCommand
    boolean toggled;
    // TrackPlayer.java:executeCommand
    Actor useTarget;
    // Actor.java:broadcastState, Actor.java:paint
    int viewHeight;
    // Actor.java:broadcastState, Actor.java:paint
    int viewWidth;
    // Actor.java:broadcastState, Actor.java:paint
    int viewX;
    // Actor.java:broadcastState, Actor.java:paint
    int viewY;
    // Actor.java:updateAi
    boolean canAttackTarget() { return false; }
    // Actor.java:updateAi
    boolean canGrabTarget() { return false; }
    // Actor.java:shouldHold
    boolean canHideFrom(Actor a) { return false; }
    // Actor.java:doorStep
    boolean canInteract() { return false; }
    // TrackPlayer.java:executeOp
    void cancelUse() { }
    // TrackPlayer.java:executeOp
    boolean checkKey(int key, int x, int y) { return false; }
    // TrackPlayer.java:executeCommand
    void clearHeld() { }
    // TrackPlayer.java:executeOp
    void clearPlayerFlags() { }
    // TrackPlayer.java:executeCommand
    void endSwap() { }
    // TrackPlayer.java:executeCommand
    void enterSwapMode() { }
    // TrackPlayer.java:executeCommand
    void exitSwapMode() { }
    // Actor.java:runBehavior
    void halt() { }
    // Actor.java:issueCommandToTarget, Actor.java:paintUnit
    boolean hasOddFlag23() { return false; }
    // Actor.java:paintUnit
    boolean hasOddFlag24() { return false; }
    // Actor.java:applyEffectWithFlags
    boolean hasPartner() { return false; }
    // Actor.java:paint, Actor.java:setAction2, Actor.java:updateAction2, Actor.java:updateSoldier
    boolean isAiming() { return false; }
    // Actor.java:readInputIdle, Actor.java:updateSpawnPoint
    boolean isAlive() { return false; }
    // Actor.java:isOtherTarget
    boolean isAlly(Actor a) { return false; }
    // Actor.java:updateAi, Actor.java:updateCharge2
    boolean isBusy() { return false; }
    // Actor.java:updateBox
    boolean isCarrying() { return false; }
    // Actor.java:paint
    boolean isCharging() { return false; }
    // KeypadCheatController.java:getScreenKind
    boolean isDying() { return false; }
    // Actor.java:doorStep
    boolean isGrounded() { return false; }
    // UnitController.java:isValidTarget
    boolean isHostileTo(Actor a) { return false; }
    // Actor.java:assignWayPoint, Actor.java:drawClock, Actor.java:getScoreValue, Actor.java:searchTarget, Actor.java:setFreezeState, Actor.java:updateAi, Actor.java:updateMovement, TrackPlayer.java:stop
    boolean isInDeathCam() { return false; }
    // Actor.java:paintRangeRing, Actor.java:updateAi
    boolean isInDialogue() { return false; }
    // Actor.java:updateAi
    boolean isInMenu() { return false; }
    // Actor.java:pathStep, Actor.java:updatePart
    boolean isInvulnerable() { return false; }
    // Actor.java:issueCommandToTarget, Actor.java:updateBox, TrackPlayer.java:stop
    boolean isMounted() { return false; }
    // TrackPlayer.java:stop
    boolean isNotFollowing() { return false; }
    // Actor.java:updateSoldier
    boolean isReloading() { return false; }
    // Actor.java:runBehavior
    boolean isRiding() { return false; }
    // Actor.java:updateSoldier
    boolean isScanning() { return false; }
    // Actor.java:paint, Actor.java:updateSelection
    boolean isSelecting() { return false; }
    // Actor.java:updateSoldier
    boolean isShooting() { return false; }
    // Actor.java:shouldHold, Actor.java:updateAttackState, Actor.java:updateIdle
    boolean isSneaking() { return false; }
    // Actor.java:paintUnit, Actor.java:updateAI
    boolean isSwapLocked() { return false; }
    // TrackPlayer.java:executeCommand
    boolean isSwapReady() { return false; }
    // Actor.java:setAction2, Actor.java:updateAction2
    boolean isTargeting(Actor a) { return false; }
    // Actor.java:drawWithTether
    boolean isTethering(Actor a) { return false; }
    // Actor.java:runBehavior
    boolean isTransformed() { return false; }
    // UnitController.java:update
    boolean isUndetectable() { return false; }
    // Actor.java:updateAi
    void notifyLock(int state, boolean b) { }
    // Actor.java:setPickupState
    void notifyPickup(int state, boolean b) { }
    // TrackPlayer.java:update
    void queueAction(int anim, int loops) { }
    // Actor.java:applyEffectWithFlags
    void receiveDamage(Actor src, int power, int type) { }
    // Actor.java:attackNearby, Actor.java:updateAction
    void receiveHit(Actor src, int power, int type) { }
    // Actor.java:guardStep, TrackPlayer.java:executeCommand
    void takeDamage(Actor src, int power, int type) { }
    // Actor.java:updateMovement, Actor.java:updateRally
    static void resetMapLimits() { }
    // TrackPlayer.java:executeCommand
    void resetState() { }
    // Actor.java:destroy, Actor.java:release, Actor.java:suspend, Actor.java:updateRally
    static void resetStatics() { }
    // TrackPlayer.java:executeCommand
    void respawn(boolean b) { }
    // TrackPlayer.java:executeCommand
    void respawnAtStart() { }
    // Actor.java:chaseStep, TrackPlayer.java:executeCommand
    static void runMenuSelect() { }
    // Actor.java:advanceAlongTrack
    static int sectorOf(int pos) { return 0; }
    // Actor.java:chaseStep, Actor.java:doorStep, Actor.java:think, Actor.java:updateGrabber, Actor.java:warpStep, TrackPlayer.java:executeCommand
    void setActionState(int s) { }
    // Actor.java:setState3
    void setAimMode(int m) { }
    // Actor.java:think2
    static void setFlag23(int f) { }
    // Actor.java:patrol
    void setFlag24(int f) { }
    // Actor.java:updateSwitch
    void setInteracting(Actor a, boolean b) { }
    // Actor.java:act, Actor.java:updateCharge2
    void setMode(int m) { }
    // Actor.java:checkInteraction
    void setTimer(int t) { }
    // Actor.java:riseStep, Actor.java:updateAttack
    static void vibrate(int strength) { }
    // Actor.java:readInputIdle
    void stop() { }
    // Actor.java:paintRangeRing
    int toSector(int v) { return 0; }
    // Actor.java:readInputIdle
    void toggleGuard() { }
    // Actor.java:chaseStep
    void updateGuard(Actor a) { }
    // Actor.java:attackNearby
    boolean usesAltBox() { return false; }
}
