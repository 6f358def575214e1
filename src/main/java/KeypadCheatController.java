/*
 * Turns touch input into key presses for a game, with a debug cheat layer on top. The three touch
 * handlers rotate each raw point into curX and curY and set the shared touchState. Once per frame,
 * updateFrame checks for a change of screen id or screen kind. On a change it clears every button,
 * item and region and calls that screen's build method; the screen's update method then hit-tests
 * the current point. Buttons sit in a 16-row table, items in a flat list of up to 20 rectangles,
 * and drag regions in an id-sorted list of up to 20 entries, and every path ends in pressKey or
 * releaseKey on the Game passed to getInstance. A single static delay slot can defer a press, and
 * releases are queued per button row and sent on a later frame.
 */
import javax.microedition.lcdui.Graphics;

public final class KeypadCheatController {
    /**
     * Incremented by each onTouchPressed and zeroed at the end of every updateFrame. Type-0
     * buttons read it on release: a value above zero means press and release both arrived before
     * this frame's hit test, so the key was never pressed and must be pressed and released now.
     */
    public int pressCount = 0;
    /**
     * Incremented by each onTouchReleased and zeroed with pressCount at the end of updateFrame.
     */
    public int releaseCount = 0;
    /**
     * Screen id, kind and sub-kind seen on the previous frame. They start at -1 so that the first
     * hasStateChanged call reports a change for any real screen and the first build runs.
     */
    int lastScreen = -1;
    int lastScreenKind = -1;
    int lastSubKind = -1;
    /**
     * Result of this frame's hasStateChanged. updateFrame overwrites it before any screen switch
     * reads it.
     */
    boolean stateChanged = true;
    /**
     * Indexed by button row, not by key code. queueRelease sets the row's flag, and the next
     * updateFrame that is not waiting on a delay sends the release and clears the flag.
     * hasPendingRelease lets that frame skip the scan when nothing is queued.
     */
    private boolean[] pendingReleases = new boolean[16];
    private boolean hasPendingRelease = false;
    /**
     * One shared delay slot. Scheduling a new delay overwrites any delay already pending, so only
     * the latest survives. delayAction 1 runs applyDelayedAction and 2 runs pressPendingKey. While
     * delayActive is set, updateFrame only counts down and returns, so no hit testing, queued
     * release or screen rebuild happens during the wait.
     */
    public static boolean delayActive = false;
    public static int delayFrames = -1;
    public static int delayAction = 0;

    /**
     * When set, the next updateFrame reruns the current screen's build method and soft-key
     * placement even without a state change, then clears the flag.
     */
    boolean needsRebuild = false;

    /**
     * Sixteen rows of [x, y, width, height, keyCode, state, type, delayFrames]. State 0 is
     * inactive, 1 active and idle, and 2 held under the touch. Type 0 holds its key while touched,
     * type 1 fires on release and type 2 fires on press. clearButtonValues zeroes every column
     * except 4, so the key codes stay fixed for the object's life.
     */
    private int[][] buttons = {
        {-1, -1, -1, -1, 48, 0, 0, 0},
        {-1, -1, -1, -1, 49, 0, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0, 0},
        {-1, -1, -1, -1, 53, 0, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0, 0},
        {-1, -1, -1, -1, 55, 0, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0, 0},
        {-1, -1, -1, -1, 42, 0, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0, 0},
        {-1, -1, -1, -1, -11, 0, 0, 0},
        {-1, -1, -1, -1, -12, 0, 0, 0}
    };
    /**
     * Row, state and flag bits that applyDelayedAction uses once the delay slot expires.
     * hitTestButtonsAt always stores state 1 and flags 7.
     */
    int delayedButton = -1;
    int delayedButtonState = -1;
    int delayedButtonFlags = 0;
    /**
     * lastPressedButton and pressHoldFrames let isButtonPressed still report a button for one
     * frame after its state has returned to 1.
     */
    int lastPressedButton = -1;
    int pressHoldFrames = 0;
    /**
     * Set on press and cleared on release. hitTestItemsAt also sets it while an item is hovered
     * and clears it when an item is released.
     */
    public static boolean touchActive = false;
    /**
     * Items are stored flat as [x, y, width, height, keyCode], so the 100-entry array holds at
     * most 20 items. hoveredItem is the item index under the last press or drag, or -1.
     */
    int itemCount;
    int[] itemRects = new int[100];
    int hoveredItem;
    /**
     * Frames of delay before an item's key fires. Builders set it to 4, and resetItems zeroes it
     * on every state change.
     */
    int itemPressDelay = 0;
    /**
     * Key fired by delay action 2. reset sets it to -9999.
     */
    int pendingKey = 0;
    /**
     * Up to 20 regions of [id, x, y, width, height, flags]. A region is hit only when flag bits 1
     * and 2 are both set, and bit 4 marks the region currently under the touch. The slots are kept
     * sorted by id so that findRegionIndex can binary search.
     */
    private int[] touchRegions = new int[120];
    private int regionCount = 0;
    /**
     * Starts at -9999 so that the first idle call of hitTestRegionsAt clears the bit-4 flags once.
     */
    private int lastTouchState = -9999;
    /**
     * touchX and touchY hold the last point passed to hitTestRegionsAt. anchorX and anchorY are
     * the point that dragDx and dragDy are measured from.
     */
    private int touchX = -9999;
    private int anchorX = -9999;
    private int touchY = -9999;
    private int anchorY = -9999;
    /**
     * Slot index of the region under this frame's press or drag, or -1. updateFrame compares it
     * with prevHoverIndex to detect when the touch moves to a different region.
     */
    private int dragIndex = -1;
    private int prevHoverIndex = -1;
    /**
     * Id, not slot index, of the region that received this frame's release. updateFrame consumes
     * it and sets it back to -1.
     */
    private int pressedRegionId = -1;
    /**
     * -9999 means no drag anchor yet. hitTestRegionsAt re-anchors on the next hit while either
     * value holds it.
     */
    public int dragDx = -9999;
    /**
     * Vertical partner of dragDx, with the same -9999 meaning.
     */
    public int dragDy = -9999;
    /**
     * Set when region 991 is touched and cleared when a release lands on it.
     */
    private static boolean region991Held = false;
    /**
     * Incremented once per hitTestRegionsAt call that finds regions, and zeroed when a release
     * lands on a region.
     */
    private int holdCounter = 0;

    /**
     * Soft key flags read by updateButtonsForScreen. State changes reset only the two shown flags
     * through setSoftKeysShown(false, false). leftSoftKeyInCorner and alternateRightSoftKey carry
     * over into the next screen unless its build method sets them.
     */
    private static boolean leftSoftKeyShown = false;
    private static boolean rightSoftKeyShown = false;
    private static boolean leftSoftKeyInCorner = false;
    private static boolean alternateRightSoftKey = false;

    /**
     * Four triples of character codes, indexed by pickCheatButton as quadrant plus 0, 1 or 2, with
     * quadrant 0, 3, 6 or 9. Each returned value goes straight to pressKey.
     */
    public static final int[] digitKeys = new int[]{
        '6', '9', '8',
        '8', '7', '4',
        '4', '1', '2',
        '2', '3', '6'
    };
    /**
     * When false, updateCheatTouch and releaseCheatKey do nothing. updateFrame sets it false on
     * every state change.
     */
    public static boolean cheatEnabled = false;
    /**
     * cheatPendingKey is the key chosen from the current drag direction and cheatActiveKey the one
     * currently held. Both use -1 for none, and pickCheatButton can also yield -9999 inside its
     * dead zone.
     */
    public static int cheatPendingKey = -1;
    public static int cheatActiveKey = -1;
    /**
     * Mode 0 holds a direction key while region 10000 is selected. Any other value taps the key
     * through releaseCheatKey.
     */
    public static int cheatMode = -1;
    public static boolean cheatHardMode = false;
    /**
     * Runtime switches flipped by runCheat. cheatMenuOpen gates every code except 123.
     */
    public static boolean cheatMenuOpen = false;
    public static boolean numberKeyMode = false;
    public static boolean cheatPanelOpen = false;
    /**
     * Digits entered so far. cheatModulus, set to 100 by resetCheats, keeps only the last two
     * digits before each new one is appended.
     */
    public static int cheatInput = 0;
    public static int cheatModulus = 1;
    /**
     * Rectangles [x, y, width, height] along the top edge in rotated coordinates. Tapping row i on
     * screen 6 enters digit i + 1.
     */
    public static final int[][] cheatDigitButtons = new int[][]{
        {180, 0, 70, 70},//1
        {255, 0, 70, 70},//2
        {330, 0, 70, 70},//3
    };
    /**
     * Row i runs cheat code i + 1 when tapped on screen 17 while the panel is open. cheatNames
     * holds the label for each row by the same index.
     */
    public static final int[][] cheatButtons = new int[][]{
        {160, 0, 70, 70}, // god
        {250, 0, 70, 70}, // win
        {420, 0, 70, 70}, // lose
        {330, 70, 70, 70}, // move
        {160, 70, 70, 70}, // rect
        {250, 70, 70, 70}, // phy
        {420, 70, 70, 70}, // ways
        {330, 0, 70, 70}  // fps
    };
    /**
     * One rectangle whose tap runs code 99, which toggles the panel once the menu is open.
     */
    public static final int[][] cheatToggleButton = new int[][]{
        {520, 0, 70, 70}
    };
    public static final String[] cheatNames = new String[]{
        "God", "Win", "Lose", "Move", "Rect", "Phy", "Ways", "FPS"
    };
    /**
     * Set by the constructor. pressKey and releaseKey forward every key event to it.
     */
    private static Game keyHandler;

    /**
     * Origin and bin thresholds for pickCheatButton. The origin is subtracted from the touch
     * point, and both thresholds are compared with a squared slope scaled by 256.
     */
    public static int touchOriginX = 0;
    public static int touchOriginY = 0;
    public static int nearThreshold = 0;
    public static int farThreshold = 0;

    /**
     * Touch phase shared by all hit tests: 2 after onTouchPressed, 0 after onTouchDragged, 1 after
     * onTouchReleased, and -1 when idle or consumed. resetTouch returns it to -1, so only one
     * handler acts on a given event.
     */
    public static int touchState = -1;
    /**
     * Created lazily by getInstance.
     */
    public static KeypadCheatController instance;
    /**
     * Touch point in rotated coordinates. -9999 means no touch, which lies outside every rectangle
     * registered here.
     */
    public int curX;
    public int curY;

    /**
     * Handles raw touch event from screen press
     * Converts coordinates to game coordinate system
     * Updates input state and triggers cheat touch logic if enabled
     */
    final void onTouchPressed(int x, int y) {
        // Set before the coordinate update so that handlers running on this thread see the finger
        // as down.
        touchActive = true;
        TouchInput.recordPress(x, y);

        // rotate into landscape coordinates
        int[] point = newPoint(y, 480 - x);
        // Raw x and y swap, and the raw x is subtracted from 480. For example, raw (100, 300)
        // becomes curX 300 and curY 380.
        curX = point[0];
        curY = point[1];

        // Must be set before handleCheatTouch, which only acts when touchState is 2.
        touchState = 2;

        if (Game.cheatsAllowed) {
            handleCheatTouch(this.curX, this.curY);
        }

        // Counted even when the press is consumed by a cheat rectangle. The next updateFrame
        // resets the count to 0.
        this.pressCount++;
    }

    /**
     * Handles a touch event of state 1.
     * Converts coordinates and updates current touch state
     */
    final void onTouchReleased(int x, int y) {
        // Release uses the same rotation as press, so curX and curY name the lift point. The
        // buttons and items tested next frame see this point together with state 1.
        touchActive = false;
        TouchInput.recordRelease(x, y);

        // rotate into landscape coordinates
        int[] point = newPoint(y, 480 - x);
        curX = point[0];
        curY = point[1];

        touchState = 1;

        this.releaseCount++;
    }

    /**
     * Handles a touch event of state 0.
     * Converts coordinates and updates the touch state
     */
    final void onTouchDragged(int x, int y) {
        TouchInput.recordDrag(x, y);

        // rotate into landscape coordinates
        int[] point = newPoint(y, 480 - x);
        curX = point[0];
        curY = point[1];

        // A drag leaves touchActive and both counters alone and only moves the point and sets
        // state 0.
        touchState = 0;
    }

    private void buildCreditsScroll() {
        // One region covering the whole 800 by 480 area, so every touch counts as a drag for
        // scrolling.
        addRegion(995, 0, 0, 800, 480);

        // Arriving from screen 28 shows only the left soft key. Any other previous screen shows
        // only the right one.
        if (Game.previousScreen == 28) {
            setSoftKeysShown(true, false);
        } else {
            setSoftKeysShown(false, true);
        }
        setButtonDelay(13, 4);
    }

    private void updateCreditsScroll() {
        // Buttons are tested before regions, so a soft key press that resets the touch leaves
        // hitTestRegions with state -1.
        hitTestButtons();
        hitTestRegions();
        // Game.scrollDelta uses -9999 for no scroll and 0 for a finger that is down but not
        // moving.
        if (isButtonPressed(13) || isButtonPressed(12)) {
            Game.scrollDelta = -9999;
        } else if (touchState == 0) {
            // dragDy stays -9999 until the first drag frame sets an anchor, so that frame leaves
            // the previous delta in place.
            if (dragDy != -9999) {
                Game.scrollDelta = dragDy;
            }
        } else if (touchState == 2) {
            Game.scrollDelta = 0;
        } else {
            Game.scrollDelta = -9999;
        }

        // Moving the anchor to the current point every frame makes dragDy a per-frame step instead
        // of the distance since touch-down. With the anchor at 200 and the finger at 215, dragDy
        // is 15; the anchor then becomes 215, and a finger at 222 on the next frame gives 7.
        anchorY = touchY;
    }

    private void buildCreditsScreen() {
        // Left soft key only, with the right key's row given a press delay for any later
        // placement.
        setSoftKeysShown(true, false);
        setButtonDelay(13, 4);
    }

    private void updateCreditsScreen() {
        hitTestButtons();
    }

    private void buildOptionsScreen() {
        // Only the left soft key; no items or regions are registered.
        setSoftKeysShown(true, false);
    }

    private void updateOptions() {
        hitTestButtons();
    }

    /**
     * Builds game screen UI based on current game screen kind
     */
    private void buildGameScreen() {
        // Clearing both drag offsets forces the next region hit to take a new anchor, so no offset
        // carries over from before the rebuild.
        this.dragDx = -9999;
        this.dragDy = -9999;

        switch (getScreenKind()) {
            case 0:
                // layoutButtons first places rows 1 to 9 as a 3 by 3 grid of hold buttons. Row 5
                // is then moved next to row 10, so the later setButton must follow the layout call
                // or the grid cell would win.
                Game.resetControls();

                this.layoutButtons(-10, 200, 110);
                this.setButton(5, 675, 345, 110, 110, 0);
                // Row 0 starts here as a type-1 tap button, but updateGameScreen re-places or
                // clears it every frame from player state.
                this.setButton(0, 10, 5, 80, 80, 1);

                this.setButton(10, 675, 225, 110, 110, 0);
                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(true);

                this.setSoftKeysShown(true, true);
                break;

            case 1:
                this.setAlternateRightSoftKey(true);
                // Row 15 is placed directly at the same layout position that
                // updateButtonsForScreen uses for the alternate right key.
                this.setButtonDefault(15, Game.layoutValue(5, 6, 2), Game.layoutValue(5, 6, 3), 230, 60);

                // Rows 2, 4, 6 and 8 become tap buttons, each 185 by 110, at positions taken from
                // layout 13.
                this.setButtonDefault(2, (0 + Game.layoutValue(13, 8, 2)), (0 + Game.layoutValue(13, 8, 3)), 185, 110);
                this.setButtonDefault(4, (0 + Game.layoutValue(13, 11, 2)), (0 + Game.layoutValue(13, 11, 3)), 185, 110);
                this.setButtonDefault(6, (0 + Game.layoutValue(13, 9, 2)), (0 + Game.layoutValue(13, 9, 3)), 185, 110);
                this.setButtonDefault(8, (0 + Game.layoutValue(13, 10, 2)), (0 + Game.layoutValue(13, 10, 3)), 185, 110);

                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(false);
                this.setSoftKeysShown(true, false);
                break;

            case 2:
                // Row 14 is registered only while a shop item is selected. Row 5 then covers the
                // whole screen with a lower index, so row 14 is tested first wherever the two
                // overlap.
                if (Game.shopPanel.itemSelected) {
                    this.setButtonDefault(14, 570, 420, 230, 60);
                    this.setButtonDelay(14, 4);
                }
                this.setButtonDefault(5, 0, 0, 800, 480);
                this.clearButton(15);

                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(false);
                this.setSoftKeysShown(true, false);
                break;

            case 3:
                // Same grid as kind 0, but row 0 takes the spot beside row 5 as a hold button, and
                // no row 10 is set.
                this.layoutButtons(-10, 200, 110);
                this.setButton(5, 675, 345, 110, 110, 0);
                this.setButton(0, 675, 225, 110, 110, 0);

                this.clearButton(15);

                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(false);
                this.setSoftKeysShown(true, false);
                break;

            case 5:
                this.setAlternateRightSoftKey(true);
                this.setButtonDefault(15, Game.layoutValue(5, 6, 2), Game.layoutValue(5, 6, 3), 230, 60);

                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(false);
                this.setSoftKeysShown(true, false);
                break;

            case 6:
                // A single full-screen tap on row 5 handles any touch while a popup is active.
                this.setButtonDefault(5, 0, 0, 800, 480);
                this.clearButton(15);

                this.setLeftSoftKeyInCorner(true);
                this.setAlternateRightSoftKey(false);
                this.setSoftKeysShown(true, false);
                break;

            default:
                break;
        }

        // These calls only set the delay column and do not activate the rows. Soft keys that
        // updateButtonsForScreen places afterward fire five frames after their release.
        this.setButtonDelay(13, 4);
        this.setButtonDelay(12, 4);
        this.setButtonDelay(14, 4);

    }

    private void updateGameScreen() {
        // Only kind 0 changes buttons per frame. The other kinds keep what buildGameScreen set.
        switch (getScreenKind()) {
            case 0:
                // For player actions outside 48 to 53, row 11 as a hold button or row 10 as a tap
                // button fills the same 110 by 110 slot, depending on Game.canRest and action 26.
                if(Game.player.action != 48 && Game.player.action != 49 && Game.player.action != 50 && Game.player.action != 51 && Game.player.action != 52 && Game.player.action != 53){
                	if(Game.canRest && Game.player.action != 26){
                		this.clearButton(10);
                		this.setButton(11, 675, 225, 110, 110, 0 );
                	}else{
                		this.clearButton(11);
                		this.setButton(10, 675, 225, 110, 110, 1);
                	}
                	// Row 0 appears in the top-left corner only while the special is ready, and is
                	// cleared otherwise.
                	if(Game.player.specialReady){
                		this.setButton(0, 10, 5, 80, 80, 1);
                	}else{
                		this.clearButton(0);
                	}
                }else{
                	// For actions 48 to 53, a boss fight keeps row 0 in the side slot as a hold
                	// button. Otherwise both side buttons are cleared.
                	if(Game.bossFight){
                		this.setButton(0, 675, 225, 110, 110, 0);
                	}else{
                		this.clearButton(10);
                		this.clearButton(0);
                	}
                }
                break;
        }

        // Buttons are tested before regions, so a button that resets the touch hides that point
        // from the region test in the same frame.
        this.hitTestButtons();
        this.hitTestRegions();
        // The pointer gets curX and curY after both hit tests, which means -9999 if either reset
        // the touch.
        this.keyHandler.updatePointer(this.curX, this.curY);
    }

    /**
     * Builds the main menu UI based on current world state
     * Registers all selectable menu items
     */
    private void buildMainMenuScreen() {
        // With a confirm dialog open, only two items for the two answers are registered, and the
        // answer is cleared to -1 until a touch selects one.
        if (Game.confirmShown) {
            Game.confirmChoice = -1;
            if (Game.confirmType == 41) {
                addItem(Game.layoutValue(10, 3, 2),
                        Game.layoutValue(10, 3, 3),
                        Game.spriteSheets[10].getFrameWidth(Game.layoutValue(10, 3, 6)) + Game.layoutValue(10, 3, 15),
                        Game.spriteSheets[10].getFrameHeight(Game.layoutValue(10, 3, 6)) + Game.layoutValue(10, 3, 16),
                        53);

                addItem(Game.layoutValue(10, 4, 2),
                        Game.layoutValue(10, 4, 3),
                        Game.spriteSheets[10].getFrameWidth(Game.layoutValue(10, 4, 6)) + Game.layoutValue(10, 4, 15),
                        Game.spriteSheets[10].getFrameHeight(Game.layoutValue(10, 4, 6)) + Game.layoutValue(10, 4, 16),
                        53);

            } else {
                if (Game.confirmType == 44) {
                    addItem(Game.layoutValue(6, 9, 2),
                            Game.layoutValue(6, 9, 3),
                            Game.spriteSheets[10].getFrameWidth(Game.layoutValue(6, 9, 6)) + Game.layoutValue(6, 9, 15),
                            Game.spriteSheets[10].getFrameHeight(Game.layoutValue(6, 9, 6)) + Game.layoutValue(6, 9, 16),
                            53);
                    addItem(Game.layoutValue(6, 10, 2),
                            Game.layoutValue(6, 10, 3),
                            Game.spriteSheets[10].getFrameWidth(Game.layoutValue(6, 10, 6)) + Game.layoutValue(6, 10, 15),
                            Game.spriteSheets[10].getFrameHeight(Game.layoutValue(6, 10, 6)) + Game.layoutValue(6, 10, 16),
                            53);
                }
            }
        } else {
            Game.selectedItem = -1;
            // Visits min(itemCount, visibleItemCount) rows starting at firstVisibleItem and wraps
            // with the modulo. With 6 items, 4 visible and first row 4, the rows are 4, 5, 0 and
            // 1. Ids not listed below add no item, so later items move down one index, and that
            // item index is what selectItem stores.
            for (int i = 0; i < (Game.itemCount < Game.visibleItemCount ? Game.itemCount : Game.visibleItemCount); i++) {
                int row = (Game.firstVisibleItem + i) % Game.itemCount;
                switch (Game.itemIds[row]) {
                    case 75:
                        addItem(Game.layoutValue(4, 14, 2),
                                10 + Game.layoutValue(4, 14, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 14, 6)) + Game.layoutValue(4, 14, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 14, 6)) + Game.layoutValue(4, 14, 16),
                                53);
                        break;
                    case 76:
                        addItem(Game.layoutValue(4, 11, 2),
                                Game.layoutValue(4, 11, 3),
                                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(4, 11, 6)) + Game.layoutValue(4, 11, 15),
                                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(4, 11, 6)) + Game.layoutValue(4, 11, 16),
                                53);
                        break;
                    case 79:
                        addItem(Game.layoutValue(4, 10, 2),
                                Game.layoutValue(4, 10, 3),
                                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(4, 10, 6)) + Game.layoutValue(4, 10, 15),
                                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(4, 10, 6)) + Game.layoutValue(4, 10, 16),
                                53);
                        break;
                    case 81:
                        addItem(Game.layoutValue(4, 15, 2),
                                10 + Game.layoutValue(4, 15, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 15, 6)) + Game.layoutValue(4, 15, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 15, 6)) + Game.layoutValue(4, 15, 16),
                                53);
                        break;
                    case 82:
                        addItem(Game.layoutValue(4, 17, 2),
                                Game.layoutValue(4, 17, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 17, 6)) + Game.layoutValue(4, 17, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 17, 6)) + Game.layoutValue(4, 17, 16),
                                53);
                        break;
                    case 84:
                        addItem(Game.layoutValue(4, 7, 2),
                                Game.layoutValue(4, 7, 3),
                                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(4, 7, 6)) + Game.layoutValue(4, 7, 15),
                                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(4, 7, 6)) + Game.layoutValue(4, 7, 16),
                                53);
                        break;
                    case 86:
                        // This entry's touch box starts 20 units further left and is 30 units
                        // larger in each direction than its frame.
                        addItem(Game.layoutValue(4, 9, 2) - 20,
                                Game.layoutValue(4, 9, 3),
                                30 + (Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 9, 6)) + Game.layoutValue(4, 9, 15)),
                                30 + (Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 9, 6)) + Game.layoutValue(4, 9, 16)),
                                53);
                        break;
                    case 108:
                        addItem(Game.layoutValue(4, 13, 2),
                                10 + Game.layoutValue(4, 13, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 13, 6)) + Game.layoutValue(4, 13, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 13, 6)) + Game.layoutValue(4, 13, 16),
                                53);
                        break;
                    case 299:
                        addItem(Game.layoutValue(4, 12, 2),
                                10 + Game.layoutValue(4, 12, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(4, 12, 6)) + Game.layoutValue(4, 12, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(4, 12, 6)) + Game.layoutValue(4, 12, 16),
                                53);
                        break;
                }
            }
            // Both soft keys stay hidden, so only the items respond on this list.
            setSoftKeysShown(false, false);
        }
        // Item taps on this screen fire their key five frames after release.
        this.itemPressDelay = 4;
    }

    private void updateMainMenuScreen() {
        hitTestButtons();
        hitTestItems();
    }

    /**
     * Builds the stage/level selection list
     * Registers all selectable menu items into touch system
     */
    private void buildStageList() {
        Game.selectedItem = -1;
        // One item per row of layout 21, starting at row 7. addItem ignores anything past its
        // 20-item cap.
        for (int i = 0; i < Game.itemCount; ++i) {
            addItem(Game.layoutValue(21, 7 + i, 2),
                    Game.layoutValue(21, 7 + i, 3),
                    Game.spriteSheets[8].getFrameWidth(Game.layoutValue(21, 7 + i, 6)),
                    Game.spriteSheets[8].getFrameHeight(Game.layoutValue(21, 7 + i, 6)),
                    53);
        }
        this.itemPressDelay = 4;
        setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);
    }

    private void updateStageList() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the score screen UI
     * Registers selectable score entries and navigation buttons
     */
    private void buildScoreScreen() {
        Game.spriteSheets[10].getFrameWidth(Game.spriteSheets[10].getFrameId(0, 0));
        Game.spriteSheets[10].getFrameHeight(Game.spriteSheets[10].getFrameId(0, 0));

        // Score rows start at layout 24 row 5. Their touch box is exactly the frame size, with no
        // padding columns added.
        for (int i = 0; i < Game.itemCount; ++i) {
            addItem(Game.layoutValue(24, 5 + i, 2),
                    Game.layoutValue(24, 5 + i, 3),
                    Game.spriteSheets[10].getFrameWidth(Game.layoutValue(24, 5 + i, 6)),
                    Game.spriteSheets[10].getFrameHeight(Game.layoutValue(24, 5 + i, 6)),
                    53);
        }
        this.itemPressDelay = 4;
        setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);

    }

    private void updateScoreScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the continue/save selection screen
     * Registers up to 3 save slots
     */
    private void buildContinueScreen() {
        // The last continue option counts only when extraSlotEnabled is set. With three options
        // and the flag off, slotCount is 2, so the first two items are added.
        int slotCount = Game.continueOptions.length;
        if (!Game.extraSlotEnabled) {
            slotCount = Game.continueOptions.length - 1;
        }
        // The three checks add items cumulatively, so a slotCount above 3 still adds only three
        // items.
        if (slotCount != 0) {
            addItem(Game.layoutValue(12, 6, 2),
                    Game.layoutValue(12, 6, 3),
                    Game.spriteSheets[8].getFrameWidth(Game.layoutValue(12, 6, 6)) + Game.layoutValue(12, 6, 15),
                    Game.spriteSheets[8].getFrameHeight(Game.layoutValue(12, 6, 6)) + Game.layoutValue(12, 6, 16),
                    53);
        }
        if (slotCount >= 2) {
            addItem(Game.layoutValue(12, 7, 2),
                    Game.layoutValue(12, 7, 3),
                    Game.spriteSheets[8].getFrameWidth(Game.layoutValue(12, 7, 6)) + Game.layoutValue(12, 7, 15),
                    Game.spriteSheets[8].getFrameHeight(Game.layoutValue(12, 7, 6)) + Game.layoutValue(12, 7, 16),
                    53);
        }
        if (slotCount >= 3) {
            addItem(Game.layoutValue(12, 8, 2),
                    Game.layoutValue(12, 8, 3),
                    Game.spriteSheets[8].getFrameWidth(Game.layoutValue(12, 8, 6)) + Game.layoutValue(12, 8, 15),
                    Game.spriteSheets[8].getFrameHeight(Game.layoutValue(12, 8, 6)) + Game.layoutValue(12, 8, 16),
                    53);
        }
        this.itemPressDelay = 4;
        this.setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);
    }

    private void updateContinueScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the help screen navigation UI
     * Sets up buttons for navigation only
     */
    private void buildHelpScreen() {
        // Rows 4 and 6 become tap buttons, each widened by 60 and heightened by 50 beyond its
        // frame and shifted up by 25. Row 4 is shifted 5 to the left and row 6 is shifted 60 to
        // the left.
        this.setButtonDefault(4,
                Game.layoutValue(25, 10, 2) - 5,
                Game.layoutValue(25, 10, 3) - 25,
                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(25, 10, 6)) + Game.layoutValue(25, 10, 15) + 60,
                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(25, 10, 6)) + Game.layoutValue(25, 10, 16) + 50)
                ;

        this.setButtonDefault(6, Game.layoutValue(25, 9, 2) - 60,
                Game.layoutValue(25, 9, 3) - 25,
                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(25, 9, 6)) + Game.layoutValue(25, 9, 15) + 60,
                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(25, 9, 6)) + Game.layoutValue(25, 9, 16) + 50);

        this.setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);
    }

    private void updateHelpScreen() {
        this.hitTestButtons();
    }

    /**
     * Builds the settings UI screen
     * Registers the two setting buttons
     */
    private void buildSettingsScreen() {
        // Same enlarged tap-button layout as the help screen, taken from layout 27 rows 5 and 4.
        this.setButtonDefault(4,
                Game.layoutValue(27, 5, 2) - 5,
                Game.layoutValue(27, 5, 3) - 25,
                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(27, 5, 6)) + Game.layoutValue(27, 5, 15) + 60,
                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(27, 5, 6)) + Game.layoutValue(27, 5, 16) + 50);
        this.setButtonDefault(6, Game.layoutValue(27, 4, 2) - 60,
                Game.layoutValue(27, 4, 3) - 25,
                Game.spriteSheets[10].getFrameWidth(Game.layoutValue(27, 4, 6)) + Game.layoutValue(27, 4, 15) + 60,
                Game.spriteSheets[10].getFrameHeight(Game.layoutValue(27, 4, 6)) + Game.layoutValue(27, 4, 16) + 50);
        this.setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);
    }

    private void updateSettingsScreen() {
        this.hitTestButtons();
    }

    /**
     * Builds the pause menu UI
     * Registers menu items and control buttons
     */
    private void buildPauseScreen() {
        if (Game.confirmShown) {
            // The confirm boxes take width and height straight from layout columns 5 and 6, not
            // from a sprite frame.
            addItem(Game.layoutValue(11, 5, 2),
                    Game.layoutValue(11, 5, 3),
                    Game.layoutValue(11, 5, 5),
                    Game.layoutValue(11, 5, 6),
                    53);

            addItem(Game.layoutValue(11, 7, 2),
                    Game.layoutValue(11, 7, 3),
                    Game.layoutValue(11, 7, 5),
                    Game.layoutValue(11, 7, 6),
                    53);

            this.setAlternateRightSoftKey(false);
            this.setSoftKeysShown(false, true);
            this.setButtonDelay(13, 4);
        } else {
            // One item per pause option, taken from layout 8 starting at row 1.
            for (int i = 0; i < Game.pauseOptions.length; i++) {
                addItem(Game.layoutValue(8, 1 + i, 2),
                        Game.layoutValue(8, 1 + i, 3),
                        Game.spriteSheets[10].getFrameWidth(Game.layoutValue(8, 1 + i, 6)),
                        Game.spriteSheets[10].getFrameHeight(Game.layoutValue(8, 1 + i, 6)),
                        53);
            }

            this.setAlternateRightSoftKey(false);
            this.setSoftKeysShown(false, false);
            this.itemPressDelay = 4;
        }

        // Repeats the press delay for the confirm branch as well, so both branches wait five frames
        // before the item press.
        this.itemPressDelay = 4;
    }

    private void updatePauseScreen() {
        // Regions are tested first here, unlike the other screens. A region release resets the
        // touch before the buttons and items see it.
        this.hitTestRegions();
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the end-game result screen
     * Registers result items and navigation buttons
     */
    private void buildResultScreen() {
    	// The two result boxes come straight from layout 18 columns 2, 3, 5 and 6.
    	addItem(Game.layoutValue(18, 4, 2),
                Game.layoutValue(18, 4, 3),
                Game.layoutValue(18, 4, 5),
                Game.layoutValue(18, 4, 6),
                53);


        addItem(Game.layoutValue(18, 6, 2),
                Game.layoutValue(18, 6, 3),
                Game.layoutValue(18, 6, 5),
                Game.layoutValue(18, 6, 6),
                53);

        this.itemPressDelay = 4;
        this.setSoftKeysShown(false, true);
    }

    private void updateResultScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the win screen UI
     * Registers win-related menu items and buttons
     */
    private void buildWinScreen() {
        // The two win boxes come from layout 17 rows 4 and 6.
        addItem(Game.layoutValue(17, 4, 2),
                Game.layoutValue(17, 4, 3),
                Game.layoutValue(17, 4, 5),
                Game.layoutValue(17, 4, 6),
                53);
        addItem(Game.layoutValue(17, 6, 2),
                Game.layoutValue(17, 6, 3),
                Game.layoutValue(17, 6, 5),
                Game.layoutValue(17, 6, 6),
                53);

        this.itemPressDelay = 4;
        this.setSoftKeysShown(false, true);
    }

    private void updateWinScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the inventory screen UI
     * Registers all item slots if not empty
     */
    private void buildInventoryScreen() {
        Game.selectedItem = -1;
        for (int i = 0; i < 8; ++i) {
            // A slot whose id has the sign bit set adds no item. Every later item then sits one
            // index lower, so an item index equals its slot number only while no earlier slot was
            // skipped.
            if ((Game.itemIds[i] & 0x80000000) != 0x80000000) {
                addItem(Game.layoutValue(7, 25 + i, 2),
                        Game.layoutValue(7, 25 + i, 3),
                        Game.spriteSheets[8].getFrameWidth(Game.layoutValue(7, 25 + i, 6)) + Game.layoutValue(7, 25 + i, 15),
                        Game.spriteSheets[8].getFrameHeight(Game.layoutValue(7, 25 + i, 6)) + Game.layoutValue(7, 25 + i, 16),
                        53);
            }
        }
        this.setSoftKeysShown(false, true);
        this.itemPressDelay = 4;
        this.setButtonDelay(13, 4);
    }

    private void updateInventoryScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the shop UI by type
     * Registers selectable shop items or actions
     */
    private void buildShopScreen() {
        // Kind 0 lists the shop items, kind 1 adds two confirm answers, and kind 2 is one
        // full-screen tap. Any other kind registers nothing but still sets the item delay below.
        switch (this.getScreenKind()) {
            case 0: {
                Game.selectedItem = -1;
                for (int i = 0; i < Game.itemCount; ++i) {
                    addItem(Game.layoutValue(20, 12 + i, 2),
                            Game.layoutValue(20, 12 + i, 3),
                            Game.spriteSheets[8].getFrameWidth(Game.layoutValue(20, 12 + i, 6)) + Game.layoutValue(20, 12 + i, 15),
                            Game.spriteSheets[8].getFrameHeight(Game.layoutValue(20, 12 + i, 6)) + Game.layoutValue(20, 12 + i, 16),
                            53);
                }
                this.setSoftKeysShown(false, true);
                this.setButtonDelay(13, 4);
                break;
            }

            case 1: {
                Game.confirmChoice = -1;
                // The confirm boxes use the size of sprite frame 5, not a frame named in the
                // layout.
                addItem(Game.layoutValue(23, 6, 2),
                        Game.layoutValue(23, 6, 3),
                        Game.spriteSheets[10].getFrameWidth(5),
                        Game.spriteSheets[10].getFrameHeight(5),
                        53);
                addItem(Game.layoutValue(23, 7, 2),
                        Game.layoutValue(23, 7, 3),
                        Game.spriteSheets[10].getFrameWidth(5),
                        Game.spriteSheets[10].getFrameHeight(5),
                        53);
                this.setSoftKeysShown(false, true);
                break;
            }
            case 2: {
                this.setButtonDefault(5, 0, 0, 800, 480);
                break;
            }
        }
        this.itemPressDelay = 4;
    }

    private void updateShopScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the ranking list screen
     * Registers rank items
     */
    private void buildRankScreen() {
        Game.spriteSheets[10].getFrameWidth(Game.spriteSheets[10].getFrameId(0, 0));
        Game.spriteSheets[10].getFrameHeight(Game.spriteSheets[10].getFrameId(0, 0));

        for (int i = 0; i < Game.itemCount; ++i) {
            addItem(
                    Game.layoutValue(22, 5 + i, 2),
                    Game.layoutValue(22, 5 + i, 3),
                    Game.spriteSheets[10].getFrameWidth(Game.layoutValue(22, 5 + i, 6)),
                    Game.spriteSheets[10].getFrameHeight(Game.layoutValue(22, 5 + i, 6)),
                    53);
        }
        this.setSoftKeysShown(false, true);
        this.setButtonDelay(13, 4);
        this.itemPressDelay = 4;

    }

    private void updateRankScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the level list UI by screen kind
     * Registers list items or confirmation choices
     */
    private void buildLevelList() {
        switch (this.getScreenKind()) {
            case 0: {
                Game.selectedItem = -1;
                for (int i = 0; i < Game.itemCount; ++i) {
                    // Level entries whose id has the sign bit set are skipped, as in the
                    // inventory.
                    if ((Game.itemIds[i] & 0x80000000) != 0x80000000) {
                        addItem(Game.layoutValue(32, 7 + i, 2),
                                Game.layoutValue(32, 7 + i, 3),
                                Game.spriteSheets[8].getFrameWidth(Game.layoutValue(32, 7 + i, 6)) + Game.layoutValue(32, 7 + i, 15),
                                Game.spriteSheets[8].getFrameHeight(Game.layoutValue(32, 7 + i, 6)) + Game.layoutValue(32, 7 + i, 16),
                                53);
                    }
                }
                this.setSoftKeysShown(false, true);
                this.setButtonDelay(13, 4);
                break;
            }
            case 1: {
                Game.confirmChoice = -1;
                // The confirm answers use layout 23 rows 6 and 7, padded by columns 15 and 16.
                addItem(Game.layoutValue(23, 6, 2),
                        Game.layoutValue(23, 6, 3),
                        Game.spriteSheets[10].getFrameWidth(Game.layoutValue(23, 6, 6)) + Game.layoutValue(23, 6, 15),
                        Game.spriteSheets[10].getFrameHeight(Game.layoutValue(23, 6, 6)) + Game.layoutValue(23, 6, 16),
                        53);
                addItem(Game.layoutValue(23, 7, 2),
                        Game.layoutValue(23, 7, 3),
                        Game.spriteSheets[10].getFrameWidth(Game.layoutValue(23, 7, 6)) + Game.layoutValue(23, 7, 15),
                        Game.spriteSheets[10].getFrameHeight(Game.layoutValue(23, 7, 6)) + Game.layoutValue(23, 7, 16),
                        53);

                this.setSoftKeysShown(false, false);
                break;
            }
            case 2: {
                this.setButtonDefault(5, 0, 0, 800, 480);
                break;
            }
        }
        this.itemPressDelay = 4;
    }

    private void updateLevelList() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the loading screen UI
     * Shows only the left/right soft buttons
     */
    private void buildLoadingScreen() {
        // Both soft keys are shown, the left one at its layout position. Rows 12, 13 and 14 each
        // fire five frames after release.
        setLeftSoftKeyInCorner(false);
        setAlternateRightSoftKey(false);
        setSoftKeysShown(true, true);

        this.setButtonDelay(12, 4);
        this.setButtonDelay(13, 4);
        this.setButtonDelay(14, 4);
        this.itemPressDelay = 4;
    }

    private void updateLoadingScreen() {
        this.hitTestButtons();
    }

    /**
     * Builds the options quick-access panel
     * Sets visibility flags and default buttons
     */
    private void buildOptionsPanel() {
        setLeftSoftKeyInCorner(false);
        setSoftKeysShown(true, true);
        this.setButtonDelay(12, 4);
        this.setButtonDelay(13, 4);
        // updateButtonsForScreen runs after this. When alternateRightSoftKey is false, it places
        // row 13 again at its layout position and overrides these coordinates.
        this.setButtonDefault(13, 570, 420, 230, 60);
    }

    private void updateOptionsPanel() {
        hitTestButtons();
    }

    /**
     * Shows both left/right soft buttons and sets the item press delay.
     */
    private void buildPromptScreen() {
        // Registers no items, so the item hit test on this screen finds nothing unless some other
        // code adds items.
        this.itemPressDelay = 4;
        this.setSoftKeysShown(true, true);
    }

    private void updatePromptScreen() {
        this.hitTestButtons();
        this.hitTestItems();
    }

    /**
     * Builds the tutorial UI
     * Registers confirmation items or a full-screen button
     */
    private void buildTutorialScreen() {
        // With a confirm open, only two answer items are live. Without one, a full-screen row 5
        // tap is live. updateTutorialScreen tests only the matching kind.
        if (Game.confirmShown) {
            Game.confirmChoice = -1;
            addItem(Game.layoutValue(2, 1, 2),
                    Game.layoutValue(2, 1, 3),
                    Game.spriteSheets[10].getFrameWidth(Game.layoutValue(2, 1, 6)) + Game.layoutValue(2, 1, 15),
                    Game.spriteSheets[10].getFrameHeight(Game.layoutValue(2, 1, 6)) + Game.layoutValue(2, 1, 16),
                    53);
            addItem(Game.layoutValue(2, 2, 2),
                    Game.layoutValue(2, 2, 3),
                    Game.spriteSheets[10].getFrameWidth(Game.layoutValue(2, 2, 6)) + Game.layoutValue(2, 2, 15),
                    Game.spriteSheets[10].getFrameHeight(Game.layoutValue(2, 2, 6)) + Game.layoutValue(2, 2, 16),
                    53);
            this.itemPressDelay = 4;

        } else {
            this.setButtonDefault(5, 0, 0, 800, 480);

        }

        this.setSoftKeysShown(false, false);
    }

    private void updateTutorialScreen() {
        if (Game.confirmShown) {
            hitTestItems();
        } else {
            hitTestButtons();
        }
    }

    /**
     * Builds the splash screen UI
     * Registers a full-screen touch button
     */
    private void buildSplashScreen() {
        // Any touch anywhere fires row 5 as a tap on release.
        this.setButtonDefault(5, 0, 0, 800, 480);
        this.setSoftKeysShown(false, false);
    }

    private void updateSplashScreen() {
        this.hitTestButtons();
    }

    public final void resetTouch() {
        // -9999 lies outside every rectangle and state -1 makes every hit test return early, so a
        // reset touch cannot trigger anything else this frame.
        this.curX = -9999;
        this.curY = -9999;
        touchState = -1;
    }

    /**
     * Determines whether the current screen state has changed.
     * Compares the current scene ID, screen kind, and sub-state
     * against the previously stored values.
     * Updates the last known state and returns true if any value differs.
     */
    private boolean hasStateChanged() {
        // getSubKind always returns -1 here, so only the screen id and the kind can report a
        // change.
        int screenId = this.getScreenId();
        int kind = this.getScreenKind();
        int subKind = this.getSubKind();
        if (screenId == this.lastScreen && subKind == this.lastSubKind && kind == this.lastScreenKind) {
            return false;
        }
        this.lastScreen = screenId;
        this.lastScreenKind = kind;
        this.lastSubKind = subKind;
        return true;
    }


    /**
     * Main update loop called every frame.
     * Handles delayed actions, touch release processing,
     * screen state changes, and screen-specific UI updates.
     */
    public final void updateFrame() {
        int i;
        // Counts down by one per frame and fires when the count drops below zero, so a stored 4
        // fires on the fifth call. The early return also holds back queued releases and screen
        // changes until the action has run.
        if (delayActive) {
            --delayFrames;
            if (delayFrames < 0) {
                delayActive = false;
                if (delayAction == 1) {
                    this.applyDelayedAction();
                } else {
                    if (delayAction == 2) {
                        this.pressPendingKey();
                    }
                }
            }
            return;
        }
        // Each queued row's key is released here on the first frame after the press that is not
        // waiting on a delay. This gives the game at least one frame with the key down.
        if (this.hasPendingRelease) {
            this.hasPendingRelease = false;
            i = 0;
            while (i < 16) {
                if (this.pendingReleases[i]) {
                    this.releaseKey(this.buttons[i][4]);

                    // Clearing the state keeps the touch that caused the press from being
                    // hit-tested again.
                    this.touchState = -1;
                    this.pendingReleases[i] = false;
                }
                ++i;
            }
        }

        this.stateChanged = this.hasStateChanged();
        if (this.stateChanged) {
            // hasStateChanged has already stored the new kind, so the touch survives when the new
            // screen is 17 or the new kind is 2, and is reset otherwise.
            if (this.getScreenId() != 17 && this.lastScreenKind != 2) {
                this.resetTouch();
            }

            // Teardown on every state change: items, button geometry, regions, key states, left/right
            // flags and button activity are all cleared before the new screen's build method runs.
            // Build methods may assume a blank slate.
            this.resetItems();
            // clearButtonValues zeroes the geometry, delay and type columns, and clearAllButtons
            // then leaves every state at 0.
            this.clearButtonValues();
            this.clearRegions();
            this.clearGameKeys();
            this.setSoftKeysShown(false, false);
            this.clearAllButtons();
            // Cheat drag handling stays off after every change, because the same teardown clears
            // cheatEnabled.
            setCheatEnabled(false);
        }

        // lastScreen now equals the current screen id. Each case rebuilds on a change or on
        // needsRebuild, places the soft keys from the flags the build left, runs the per-frame
        // update, and then applies the two cheat release checks.
        switch (this.lastScreen) {
            // Rebuild happens before the per-frame update so that the new buttons are tested
            // against this frame's touch.
            case 17: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildGameScreen();
                    this.updateButtonsForScreen();
                }

                this.updateGameScreen();

                // When the touch moves to another region or leaves one, a tap for the previous
                // direction is sent once. prevHoverIndex then follows dragIndex, so the tap is not
                // repeated.
                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                // A release that landed on a region also sends the direction tap, and the id is
                // consumed here so the next frame does not see it again.
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;
            }
            case 4: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildSplashScreen();
                    this.updateButtonsForScreen();
                }

                this.updateSplashScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;
            }

            case 3: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildTutorialScreen();
                    this.updateButtonsForScreen();
                }

                this.updateTutorialScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 11: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildContinueScreen();
                    this.updateButtonsForScreen();
                }

                this.updateContinueScreen();
                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;
            }
            case 13: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildRankScreen();
                    this.updateButtonsForScreen();
                }

                this.updateRankScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 15: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildHelpScreen();
                    this.updateButtonsForScreen();
                }

                this.updateHelpScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 16: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildSettingsScreen();
                    this.updateButtonsForScreen();
                }

                this.updateSettingsScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 21: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildLoadingScreen();
                    this.updateButtonsForScreen();
                }

                this.updateLoadingScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 27: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildResultScreen();
                    this.updateButtonsForScreen();
                }

                this.updateResultScreen();
                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 18: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildCreditsScroll();
                    this.updateButtonsForScreen();
                }

                this.updateCreditsScroll();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }

            case 6: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildMainMenuScreen();
                    this.updateButtonsForScreen();
                }

                this.updateMainMenuScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 7: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildInventoryScreen();
                    this.updateButtonsForScreen();
                }

                this.updateInventoryScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }

            case 26: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildWinScreen();
                    this.updateButtonsForScreen();
                }

                this.updateWinScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 30: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildLevelList();
                    this.updateButtonsForScreen();
                }

                this.updateLevelList();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 25: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildOptionsScreen();
                    this.updateButtonsForScreen();
                }

                this.updateOptions();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 14: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildScoreScreen();
                    this.updateButtonsForScreen();
                }

                this.updateScoreScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 10: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildStageList();
                    this.updateButtonsForScreen();
                }

                this.updateStageList();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 8: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildShopScreen();
                    this.updateButtonsForScreen();
                }

                this.updateShopScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }

            case 28: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildCreditsScreen();
                    this.updateButtonsForScreen();
                }

                this.updateCreditsScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 12: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildPauseScreen();
                    this.updateButtonsForScreen();
                }

                this.updatePauseScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 22: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildPromptScreen();
                    this.updateButtonsForScreen();
                }

                this.updatePromptScreen();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            case 23: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    // Screen 23 has no build or update method, so only the soft keys left by the
                    // flags are placed and nothing is hit-tested.
                    this.updateButtonsForScreen();
                }

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }

            case 20: {
                if (this.stateChanged || this.needsRebuild) {
                    this.needsRebuild = false;
                    this.buildOptionsPanel();
                    this.updateButtonsForScreen();
                }

                this.updateOptionsPanel();

                if (this.prevHoverIndex != this.dragIndex) {
                    if (this.prevHoverIndex >= 0) {
                        this.releaseCheatKey();
                    }
                    this.prevHoverIndex = this.dragIndex;
                }
                if (this.pressedRegionId >= 0) {
                    this.releaseCheatKey();
                    this.pressedRegionId = -1;
                }
                break;

            }
            default: {
                break;
            }
        }

        // The cheat drag runs after the screen update, so it sees the region flags set by
        // hitTestRegionsAt this frame.
        if (cheatEnabled) {
            // Runs once per frame after every screen branch and reads region 10000's bit 4 as set
            // by this frame's region test.
            this.updateCheatTouch();
        }

        // Zeroed last, so type-0 buttons and nothing else in the frame could read the counts from
        // the touches since the previous frame.
        this.pressCount = 0;
        this.releaseCount = 0;
    }


    private void queueRelease(int keyCode) {
        // Takes the first row whose key code matches. A key code that is in no row is never
        // queued, so its release must come from elsewhere.
        for (int i = 0; i < 16; ++i) {
            if (this.buttons[i][4] != keyCode) {
                continue;
            }
            this.hasPendingRelease = true;
            this.pendingReleases[i] = true;
            return;
        }

    }

    public final void reset() {
        // Clears the touch, cancels any pending delay and sets every button row's state to 1. The
        // queued releases and the items are left as they are.
        this.resetTouch();
        delayActive = false;
        delayFrames = -1;
        delayAction = 0;
        this.pendingKey = -9999;
       this.restoreButtons();
    }

    /**
     * Applies a delayed button action after its delay has expired.
     * Performs key press/release, resets touch if needed,
     * and updates button state based on configured flags.
     */
    private void applyDelayedAction() {
        // Runs when a delay expires. It relies on delayedButton, delayedButtonState and
        // delayedButtonFlags, which were stored when the delay was scheduled. Flag 1 resets the
        // touch, flag 2 stores delayedButtonState as the row's state, and flag 4 queues the release.
        int btnIndex = delayedButton;
        // A new delay can overwrite delayedButton before this runs, so the row used is always the
        // one from the latest schedule.
        int keyCode = this.buttons[btnIndex][4];
        this.pressKey(keyCode);
        if ((delayedButtonFlags & 1) != 0) {
            this.resetTouch();
        }
        if ((delayedButtonFlags & 2) != 0) {
            this.buttons[btnIndex][5] = delayedButtonState;
        }
        if ((delayedButtonFlags & 4) != 0) {
            this.queueRelease(keyCode);
        }
    }

    /**
     * Checks whether a button at the given index is active.
     * A button is considered active if its state value is greater than zero.
     */
    private boolean isButtonActive(int buttonIndex) {
        // States 1 and 2 both count as active, so hit testing skips only rows cleared to 0.
        return this.buttons[buttonIndex][5] > 0;
    }

    /**
     * Clears (deactivates) the state of a button at the given index.
     * Sets its internal state value to zero.
     */
    private void clearButton(int buttonIndex) {
        this.buttons[buttonIndex][5] = 0;
    }

    /**
     * Configures the full properties of a button at the given index.
     * Sets position, size, activation state, and interaction type.
     */
    private void setButton(int buttonIndex, int x, int y, int width, int height, int type) {
        // Writing state 1 turns the row on even if an earlier clearButton turned it off. Column 7,
        // the delay, is left unchanged.
        this.buttons[buttonIndex][0] = x;
        this.buttons[buttonIndex][1] = y;
        this.buttons[buttonIndex][2] = width;
        this.buttons[buttonIndex][3] = height;
        this.buttons[buttonIndex][5] = 1;
        this.buttons[buttonIndex][6] = type;
    }

    /**
     * Configures a button with interaction type 1.
     * This is a simplified version of setButton for common usage.
     */
    private void setButtonDefault(int buttonIndex, int x, int y, int width, int height) {
        this.setButton(buttonIndex, x, y, width, height, 1);
    }

    /**
     * Clears (deactivates) all buttons in the system.
     * Iterates through the entire buttons array and resets their state.
     */
    private void clearAllButtons() {
        // Turns every row off and keeps its geometry. The rows come back only through setButton or
        // restoreButtons.
        for (int i = 0; i < this.buttons.length; ++i) {
            this.clearButton(i);
        }
    }

    /**
     * Refreshes touch interaction for all buttons using current touch position.
     * Delegates the touch handling to hitTestButtonsAt with current coordinates.
     */
    private void hitTestButtons() {
        this.hitTestButtonsAt(this.curX, this.curY);
    }

    /**
     * Handles touch interaction for all buttons at a given screen position.
     * It performs hit testing for each button based on its type,
     * updates button states (active/pressed/idle), triggers key press/release,
     * and schedules delayed actions when necessary.
     */
    private void hitTestButtonsAt(int x, int y) {
        int i;
        // The hold counter ticks even when there is no touch, so a press marked last frame expires
        // on schedule.
        this.tickPress();
        if (KeypadCheatController.touchState == -1) {
            return;
        }
        boolean consumed = false;
        // Rows are scanned from 15 down to 0, and the first row containing the point sets
        // consumed. Higher rows therefore win overlaps, and a lower row under the same point is
        // treated as not touched.
        for (i = this.buttons.length - 1; i >= 0; --i) {
            int type = this.buttons[i][6];
            if (!this.isButtonActive(i)) {
                continue;
            }
            switch (type) {
                case 1: {
                    if (!consumed && x >= this.buttons[i][0]
                            && x <= this.buttons[i][0] + this.buttons[i][2]
                            && y >= this.buttons[i][1]
                            && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        consumed = true;

                         // Type 1 acts only on release inside the box. Press or drag inside shows
                         // state 2, and outside, or blocked by a higher row, it returns to state
                         // 1.
                         if (KeypadCheatController.touchState == 1) {

                            if (this.buttons[i][7] > 0) {
                                // Scheduled path: state stays as it is, and touchState remains 1
                                // until applyDelayedAction resets it. updateFrame skips hit
                                // testing during the countdown.
                                delayActive = true;
                                delayAction = 1;
                                delayFrames = this.buttons[i][7];

                                delayedButton = i;
                                delayedButtonState = 1;
                                delayedButtonFlags = 1 | 2 | 4;
                            } else {
                                // Immediate path: press now, drop the touch, and queue the release
                                // for a later frame.
                                this.pressKey(this.buttons[i][4]);
                                this.resetTouch();
                                this.buttons[i][5] = 1;
                                this.queueRelease(this.buttons[i][4]);
                                this.markPressed(i);
                            }
                        } else if ((KeypadCheatController.touchState == 2 || KeypadCheatController.touchState == 0)) {
                            this.markPressed(i);
                            this.buttons[i][5] = 2;
                        }
                        continue;
                    }
                    this.buttons[i][5] = 1;
                    break;
                }
                case 2: {
                    if (!consumed && x >= this.buttons[i][0]
                            && x <= this.buttons[i][0] + this.buttons[i][2]
                            && y >= this.buttons[i][1]
                            && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        consumed = true;

                        // Type 2 fires on the press frame itself. Once it fires immediately,
                        // resetTouch sets the state to -1, so the held-state branch below does not
                        // run on that frame.
                        if (KeypadCheatController.touchState == 2) {
                            if (this.buttons[i][7] > 0) {
                                delayActive = true;
                                delayAction = 1;
                                delayFrames = this.buttons[i][7];

                                delayedButton = i;
                                delayedButtonState = 1;
                                delayedButtonFlags = 1 | 2 | 4;
                            } else {
                                this.pressKey(this.buttons[i][4]);
                                this.resetTouch();
                                this.queueRelease(this.buttons[i][4]);
                                this.buttons[i][5] = 1;
                            }
                        }

                        if (KeypadCheatController.touchState == 2
                                || KeypadCheatController.touchState == 0) {
                            this.markPressed(i);
                            this.buttons[i][5] = 2;
                        }
                    } else {
                        this.buttons[i][5] = 1;
                    }
                }
                break;
                case 0: {
                    if (!consumed && x >= this.buttons[i][0]
                            && x <= this.buttons[i][0] + this.buttons[i][2]
                            && y >= this.buttons[i][1]
                            && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        consumed = true;

                        // Type 0 mirrors the finger: the key goes down when the point enters and
                        // up when it leaves or lifts. With pressCount above zero the press never
                        // reached the game, so it is pressed and released together.
                        if (KeypadCheatController.touchState == 1) {
                            if (this.pressCount > 0) {
                                this.pressKey(this.buttons[i][4]);
                                this.queueRelease(this.buttons[i][4]);
                            } else {
                                this.releaseKey(this.buttons[i][4]);
                            }
                            this.touchState = -1;
                            this.buttons[i][5] = 1;
                            this.markPressed(i);
                            this.resetTouch();
                        } else if ((KeypadCheatController.touchState == 2 || KeypadCheatController.touchState == 0)) {
                            // The key is pressed only on the first frame inside, so dragging
                            // within the box does not repeat the press.
                            if (this.buttons[i][5] != 2) {
                                this.pressKey(this.buttons[i][4]);
                            }
                            this.markPressed(i);
                            this.buttons[i][5] = 2;
                        }
                    } else {
                        // Leaving the box while held releases the key, which gives hold buttons a
                        // slide-off release.
                        if (this.buttons[i][5] == 2) {
                            this.releaseKey(this.buttons[i][4]);
                        }
                        this.buttons[i][5] = 1;
                    }
                    continue;
                }
            }
        }

        // Key 53, the code that every addItem call here passes, is released when no button took
        // the touch and no cheat direction is pending.
        if (!consumed &&
            Game.isKeyHeld(53) &&
            KeypadCheatController.cheatPendingKey == -1) {
            this.releaseKey(53);
        }

    }

    /**
     * Checks whether a button is considered pressed.
     * A button is pressed if it is in active state (2),
     * or if it was recently pressed (hold frame logic).
     */
    public final boolean isButtonPressed(int buttonIndex) {
        // A tap that has already returned to state 1 still reads as pressed for the frame after
        // markPressed, as long as it was the last button marked.
        if (this.buttons[buttonIndex][5] == 2) {
            return true;
        }
        if (buttonIndex == this.lastPressedButton
                && this.buttons[buttonIndex][5] == 1
                && this.pressHoldFrames > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the press delay, in frames, for a button at the given index.
     */
    private void setButtonDelay(int buttonIndex, int frames) {
        // Column 7 is a delay in frames. The value 4 used by callers defers the
        // key press by five frames.
        this.buttons[buttonIndex][7] = frames;
    }

    /**
     * Resets all button data except the key code.
     * Clears positions, sizes, types, delays, and state values.
     */
    private void clearButtonValues() {
        // Column 4 is kept, so rows keep their key codes while all geometry, state, type and delay
        // are zeroed.
        for (int i = 0; i < this.buttons.length; ++i) {
            for (int j = 0; j < this.buttons[i].length; ++j) {
                if (j != 4) {
                    this.buttons[i][j] = 0;
                }
            }
        }
    }

    /**
     * Marks a button as recently pressed.
     * Stores its index and starts a hold frame counter for input detection.
     */
    private void markPressed(int buttonIndex) {
        // Only one button is tracked at a time, and a later mark replaces the earlier one.
        this.lastPressedButton = buttonIndex;
        // A hold of 1 means the press stays visible until the next tickPress, which runs at the
        // start of the next hitTestButtonsAt.
        this.pressHoldFrames = 1;
    }

    /**
     * Updates the "press hold" state each frame.
     * Decreases the hold frame counter and resets the last pressed button
     * when the hold duration ends.
     */
    private void tickPress() {
        // With a hold of 1, the first tick brings the count to 0 and forgets the button.
        if (this.pressHoldFrames > 0) {
            --this.pressHoldFrames;
            if (this.pressHoldFrames == 0) {
                this.lastPressedButton = -1;
            }
        }
    }

    private void restoreButtons() {
        // Sets every row's state to 1, including rows whose geometry was zeroed. Those rows have
        // zero size at 0, 0, but they still pass the isButtonActive test.
        for (int i = this.buttons.length - 1; i >= 0; --i) {
            this.buttons[i][5] = 1;
        }
    }

    /**
     * Resets all item-related state used in hit testing and interaction.
     * Clears item count, currently hovered item index, and item press delay.
     */
    private void resetItems() {
        // The rectangle data stays in itemRects and is overwritten by later addItem calls. Only
        // the count limits what is scanned.
        this.itemCount = 0;
        this.hoveredItem = -1;
        this.itemPressDelay = 0;
    }

    /**
     * Adds a new item's hit rectangle data into the pending item list.
     * Converts item bounds (x, y, width, height, keyCode) into flat storage format.
     * If item capacity is full, the request is ignored.
     */
    private void addItem(int x, int y, int width, int height, int keyCode) {
        // Items past the twentieth are dropped without notice, because 20 items of 5 ints fill the
        // 100-entry array.
        if (this.itemCount < 20) {
            int offset = this.itemCount * 5;
            this.itemRects[offset + 0] = x;
            this.itemRects[offset + 1] = y;
            this.itemRects[offset + 2] = width;
            this.itemRects[offset + 3] = height;
            this.itemRects[offset + 4] = keyCode;
            ++this.itemCount;
        }
    }

    /**
     * Performs hit testing for the current touch position and touch state.
     * Delegates to hitTestItemsAt using the current cursor coordinates (curX, curY).
     */
    private int hitTestItems() {
        return this.hitTestItemsAt(this.curX, this.curY);
    }

    /**
     * Performs hit testing at a specific screen position (x, y).
     * Determines which registered item the touch falls on and updates
     * interaction behavior based on the current touch state.
     */
    private int hitTestItemsAt(int x, int y) {
        int i;
        int hitIndex = -1;
        // An idle frame clears the game's selection as well, so a highlight lasts only while the
        // finger is down.
        if (KeypadCheatController.touchState == -1) {
            Game.selectedItem = -1;
        }
        if (KeypadCheatController.touchState == -1) {
            return -1;
        }

        for (i = 0; i < this.itemCount; ++i) {
            int offset = i * 5;
            int rx = this.itemRects[offset + 0];
            int ry = this.itemRects[offset + 1];
            int rw = this.itemRects[offset + 2];
            int rh = this.itemRects[offset + 3];

            // Items use half-open bounds: a box at x 100 with width 50 covers 100 to 149. Buttons
            // are inclusive on both edges and regions exclusive on both.
            if (x >= rx
                    && y >= ry
                    && x < rx + rw
                    && y < ry + rh) {
                hitIndex = i;
                break;
            }

        }

        if (hitIndex >= 0) {
            // Press and drag only move the highlight. The key fires on release, and only if the
            // release lands on the same item that was hovered.
            switch (KeypadCheatController.touchState) {
                case 2:
                case 0: {
                    this.hoveredItem = hitIndex;
                    this.selectItem(hitIndex);
                    touchActive = true;
                    break;
                }
                case 1: {
                    // A release on a different item than the one hovered cancels the touch.
                    // Dragging from item 0 to item 1 and lifting on item 1 fires nothing, because
                    // the drag frame moved hoveredItem to 1 and the release frame then matches it.
                    if (this.hoveredItem == hitIndex) {
                        touchActive = false;
                        this.selectItemOnRelease(hitIndex);
                        // Builders set itemPressDelay to 4, so item presses go through the delay
                        // slot as delay action 2 and fire five frames later.
                        if (this.itemPressDelay > 0) {
                            // Item presses take the shared delay slot, so a press here replaces
                            // any button delay that is still pending.
                            delayActive = true;
                            delayAction = 2;
                            delayFrames = this.itemPressDelay;
                            this.pendingKey = this.itemRects[hitIndex * 5 + 4];
                        } else {
                            this.pressKey(this.itemRects[hitIndex * 5 + 4]);
                            this.queueRelease(this.itemRects[hitIndex * 5 + 4]);
                        }
                    } else {
                        this.resetTouch();
                    }
                    break;
                }
            }
        } else {
            // Leaving all items while one was hovered clears the hover and the game's selection.
            if (this.hoveredItem >= 0) {
                // hitIndex is -1 here.
                this.hoveredItem = hitIndex;// -1
                this.clearSelection();
            }
        }
        return hitIndex;
    }

    /**
     * Executes a delayed hold action for a pending item key.
     * Applies a press event and queues its release for future frame.
     */
    private void pressPendingKey() {
        // The release is queued, and the next frame's pending-release pass sends it once the delay
        // has passed.
        this.pressKey(this.pendingKey);
        this.queueRelease(this.pendingKey);
    }

    /**
     * Registers or updates a touch region with its ID, position, and size.
     * Searches for an existing region with the same ID first, otherwise
     * reuses an empty slot, or expands the region list if capacity allows.
     *
     * Each region stores:
     * [id, x, y, width, height, stateFlags].
     */
    private void addRegion(int id, int x, int y, int width, int height) {
        int index = -1;

        int offset = 0;

        // An existing region with the same id is updated in place, which keeps ids unique.
        for (int k = 0; k < this.regionCount; ++k) {
            if (this.touchRegions[offset + 0] == id) {
                index = k;
                break;
            }

            offset += 6;
        }

        if (index == -1) {
            offset = 0;

            // Otherwise, the first slot whose bit 1 is clear is reused. addRegion itself always
            // sets that bit, so such a slot can only hold stale data from outside this method.
            for (int k = 0; k < this.regionCount; ++k) {
                if ((this.touchRegions[offset + 5] & 1) == 0) {
                    index = k;
                    break;
                }

                offset += 6;
            }
        }

        // When all 20 slots are taken and no id matches, the region is dropped without notice.
        if (index == -1 && this.regionCount < 20) {
            index = this.regionCount;
            this.regionCount++;
        }

        if (index >= 0) {
            int base = index * 6;
            this.touchRegions[base + 0] = id;
            this.touchRegions[base + 1] = x;
            this.touchRegions[base + 2] = y;
            this.touchRegions[base + 3] = width;
            this.touchRegions[base + 4] = height;
            // Flags 3 set the live and enabled bits and clear bit 4, so a re-added region starts
            // unselected.
            this.touchRegions[base + 5] = 3;
        }
        // Sorting after every add keeps findRegionIndex's binary search valid.
        this.sortRegions();
    }


    /**
     * Clears all registered touch regions by resetting the active region count.
     * This effectively removes all previously stored region definitions.
     */
    private void clearRegions() {
        // Slot contents remain but are never scanned, because every loop stops at regionCount.
        this.regionCount = 0;
    }

    /**
     * Handles a single touch state update for the touch regions.
     * - state -1: clears the active flag of all regions
     * - states 0 and 2: tracks drag offsets and marks the region under the point
     * - state 1: records the id of the region under the point as pressed
     */
    private void hitTestRegionsAt(int x, int y) {
        // With no regions, dragIndex and pressedRegionId keep their previous values.
        if (this.regionCount == 0) {
            // On screens without regions, dragIndex and pressedRegionId are not reset here.
            return;
        }

        boolean hitSelected = false;
        int offset = 0;
        this.touchX = x;
        this.touchY = y;
        // Both results are reset on each call, so only what this frame's touch hits survives.
        this.dragIndex = -1;
        this.pressedRegionId = -1;

        switch (KeypadCheatController.touchState) {
            case -1: {
                // Bit 4 is cleared once when the touch goes idle. Later idle frames skip the loop
                // until a touch arrives.
                if (this.lastTouchState == -1) {
                    break;
                }

                this.lastTouchState = -1;

                for (int i = 0; i < this.regionCount; ++i) {
                    this.touchRegions[offset + 5] &= ~4;
                    offset += 6;
                }
                break;
            }

            case 0:
            case 2: {
                this.lastTouchState = KeypadCheatController.touchState;

                for (int i = 0; i < this.regionCount; ++i) {
                    // Only regions with bits 1 and 2 both set can be hit. Others keep their flags
                    // unchanged.
                    if ((this.touchRegions[offset + 5] & 1) != 0
                            && (this.touchRegions[offset + 5] & 2) != 0) {
                        int id = this.touchRegions[offset + 0];
                        int rx = this.touchRegions[offset + 1];
                        int ry = this.touchRegions[offset + 2];
                        int rw = this.touchRegions[offset + 3];
                        int rh = this.touchRegions[offset + 4];

                        // Region 991 latches region991Held when touched on state 2 or 0 and clears
                        // it when released inside on state 1.
                        if (id == 991
                                && !region991Held
                                && isInsideRect(x, y, rx, ry, rw, rh)) {
                            // The latch is set on press or drag and cleared only by a release
                            // inside region 991.
                            region991Held = true;
                        }

                        if (hitSelected
                                || hitSelected
                                || !isInsideRect(x, y, rx, ry, rw, rh)) {
                            this.touchRegions[offset + 5] &= ~4;
                        } else {
                            // The first hit after a reset sets the anchor to the current point, so
                            // the first offset is 0, 0.
                            if (this.dragDx == -9999 || this.dragDy == -9999) {
                                this.anchorX = this.touchX;
                                this.anchorY = this.touchY;
                            }

                            // Offsets are measured from the anchor. With the anchor at 300, 200
                            // and the touch at 320, 190, dragDx is 20 and dragDy is -10. The
                            // credits screen moves the anchor each frame, which turns this into a
                            // step.
                            this.dragDx = this.touchX - this.anchorX;
                            this.dragDy = this.touchY - this.anchorY;

                            this.touchRegions[offset + 5] |= 4;
                            // Once one region is selected, every later slot has bit 4 cleared.
                            // Regions are sorted by id, so the lowest-id region under the point
                            // wins.
                            hitSelected = true;
                            this.dragIndex = i;
                        }
                    }

                    offset += 6;
                }
                break;
            }

            case 1: {
                // A release clears both offsets, so the next press takes a fresh anchor.
                this.dragDx = -9999;
                this.dragDy = -9999;
                this.lastTouchState = KeypadCheatController.touchState;
                for (int i = 0; i < this.regionCount; ++i) {
                    // On release, only the first enabled region containing the point is taken.
                    // pressedRegionId holds that region's id, not its slot index.
                    if (this.pressedRegionId >= 0
                            || (this.touchRegions[offset + 5] & 1) == 0
                            || (this.touchRegions[offset + 5] & 2) == 0
                            || !isInsideRect(x, y,
                                    this.touchRegions[offset + 1],
                                    this.touchRegions[offset + 2],
                                    this.touchRegions[offset + 3],
                                    this.touchRegions[offset + 4])) {
                        // Every region, hit or not, loses bit 4 on release, so nothing stays
                        // selected after the finger lifts.
                        this.touchRegions[offset + 5] &= ~4;
                        offset += 6;
                        continue;
                    }
                    this.pressedRegionId = this.touchRegions[offset + 0];
                    this.holdCounter = 0;
                    if (this.pressedRegionId == 991) {
                        region991Held = false;
                    }
                    this.touchRegions[offset + 5] &= ~4;
                    offset += 6;
                }

                if (this.pressedRegionId >= 0) {
                    // The touch is reset so that buttons and items tested after the regions in the
                    // same frame do not also act on this release.
                    this.resetTouch();
                }
                break;
            }
        }

        // Runs for every touch state, including idle frames, as long as regions exist.
        ++this.holdCounter;
    }

    /**
     * Processes the current touch event using the cached cursor position.
     * Forwards curX and curY to the main touch state handler for interpretation.
     */
    private void hitTestRegions() {
        // Uses the same rotated point as buttons and items. A reset touch passes -9999, which lies
        // outside every region.
        this.hitTestRegionsAt(this.curX, this.curY);
    }

    /**
     * Returns whether a region has the active-selection flag.
     * Delegates to hasRegionFlagAt(id, 4).
     */
    private boolean hasRegionFlag(int id) {
        return this.hasRegionFlagAt(id, 4);
    }

    /**
     * Sorts all registered touch regions by their ID values
     * using a simple exchange sort.
     * Each region is stored as 6 integers:
     * [id, x, y, width, height, stateFlags].
     */
    private void sortRegions() {
        int i = 0;
        int offset = 0;
        int[] tmp = new int[6];

        // Exchange sort over whole 6-int records. Each pass moves the smallest remaining id into
        // slot i, and regions with equal ids keep their relative order.
        while (i < this.regionCount - 1) {
            int other = offset + 6;
            int j = i + 1;

            while (j < this.regionCount) {
                if (this.touchRegions[offset + 0] > this.touchRegions[other + 0]) {
                    System.arraycopy(this.touchRegions, offset, tmp, 0, 6);
                    System.arraycopy(this.touchRegions, other, this.touchRegions, offset, 6);
                    System.arraycopy(tmp, 0, this.touchRegions, other, 6);
                }

                other += 6;
                ++j;
            }

            offset += 6;
            ++i;
        }
    }

    /**
     * Searches for a region index by its ID using binary search.
     * Assumes touchRegions are already sorted by ID.
     * Returns -1 if the region ID is not found.
     */
    private int findRegionIndex(int id) {
        // Searches the range [low, high). For ids 991, 995 and 10000, looking up 10000 checks mid
        // 1, then low becomes 2 and mid 2 matches.
        int low = 0;
        int high = this.regionCount;

        while (high > low) {
            int mid = low + (high - low >> 1);
            int value = this.touchRegions[mid * 6 + 0];

            if (id > value) {
                low = mid + 1;
                continue;
            }

            if (id < value) {
                high = mid;
                continue;
            }

            return mid;
        }

        return -1;
    }


    /**
     * Checks whether a region with the given ID has a specific state flag set.
     * First locates the region index, then verifies if the given flag is enabled
     * in the region's state bits.
     */
    private boolean hasRegionFlagAt(int id, int flag) {
        int idx = this.findRegionIndex(id);

        if (idx < 0) {
            return false;
        }

        // Flags sit at offset 5 of the found record. An id not present reads as no flags set.
        int stateFlags = this.touchRegions[idx * 6 + 5];
        return (stateFlags & flag) != 0;
    }


    /**
     * Places or clears the shared soft buttons (12, 13 and 15)
     * according to the soft key flags.
     */
    private void updateButtonsForScreen() {
        // Places the shared soft keys from their flags. leftSoftKeyShown selects button 12 (in a
        // corner box when leftSoftKeyInCorner is set), and rightSoftKeyShown selects button 15 when
        // alternateRightSoftKey is set or button 13 otherwise. Clearing the left key while it is in
        // the corner, or the right key while it is the alternate, also resets that flag for later
        // screens.
        if (!leftSoftKeyInCorner) {
            // Not in the corner: row 12 sits at its layout position, 230 by 60.
            if (leftSoftKeyShown) {
                setButtonDefault(12,
                        Game.layoutValue(5, 0, 2),
                        Game.layoutValue(5, 0, 3),
                        230,
                        60);
            } else {
                clearButton(12);
            }
        } else {
            if (leftSoftKeyShown) {
                // Corner layout: a 90 by 90 box at 710, -2 in the top-right corner of the rotated
                // space.
                setButtonDefault(12,
                        710,
                        -2,
                        90,
                        90);
            } else {
                clearButton(12);
                // Hiding the left key while the corner layout is set also clears the corner flag
                // for later screens.
                setLeftSoftKeyInCorner(false);

            }
        }

        if (alternateRightSoftKey) {
            if (rightSoftKeyShown) {
                setButtonDefault(15,
                        Game.layoutValue(5, 6, 2),
                        Game.layoutValue(5, 6, 3),
                        230,
                        60);
            } else {
                clearButton(15);
                setAlternateRightSoftKey(false);
            }
        } else {
            if (rightSoftKeyShown) {
                setButtonDefault(13,
                        Game.layoutValue(5, 1, 2),
                        Game.layoutValue(5, 1, 3),
                        230,
                        60);
            } else {
                clearButton(13);
            }

        }
    }

    /**
     * Sets the alternateRightSoftKey flag, which selects button 15 over button 13.
     */
    private static void setAlternateRightSoftKey(boolean alternate) {
        alternateRightSoftKey = alternate;
    }

    /**
     * Sets the leftSoftKeyInCorner flag, which selects the corner layout of button 12.
     */
    private static void setLeftSoftKeyInCorner(boolean inCorner) {
        leftSoftKeyInCorner = inCorner;
    }

    /**
     * Updates the left and right soft key visibility flags together.
     * Both flags are controlled in a single call for convenience.
     */
    private static void setSoftKeysShown(boolean left, boolean right) {
        leftSoftKeyShown = left;
        rightSoftKeyShown = right;
    }


    /**
     * Checks whether a screen point is inside an axis-aligned rectangle.
     * The point must lie strictly between the rectangle bounds.
     */
    private static boolean isInsideRect(int touchX, int touchY, int rectX, int rectY, int rectW, int rectH) {
        // Points on an edge do not count. A region at x 0 with width 800 accepts x from 1 to 799.
        return touchX > rectX && touchY > rectY && touchX < rectX + rectW && touchY < rectY + rectH;
    }

    private void updateCheatTouch() {
        if (!cheatEnabled) {
            return;
        }

        // Mode 0 holds one direction key while region 10000 is selected. A change of direction
        // releases the old key before pressing the new one.
        if (cheatEnabled && cheatMode == 0) {
            if (this.hasRegionFlag(10000)) {
                // pickCheatButton returns -9999 inside the dead zone. That counts as no key, so
                // entering the dead zone releases the active key and sets it to -1.
                cheatPendingKey = this.pickCheatButton();

                if (cheatActiveKey != cheatPendingKey) {
                    if (cheatActiveKey >= 0) {
                        this.releaseKey(cheatActiveKey);
                    }

                    if (cheatActiveKey == -1) {
                        if (cheatPendingKey >= 0) {
                            cheatActiveKey = cheatPendingKey;
                            this.pressKey(cheatPendingKey);
                            return;
                        }
                    } else if (cheatPendingKey >= 0) {
                        cheatActiveKey = cheatPendingKey;
                        this.pressKey(cheatPendingKey);
                        return;
                    } else {
                        cheatActiveKey = -1;
                    }
                }
            } else {
                // When region 10000 is no longer selected, both keys are released and both slots
                // go back to -1.
                if (cheatPendingKey >= 0) {
                    this.releaseKey(cheatPendingKey);
                }
                if (cheatActiveKey >= 0) {
                    this.releaseKey(cheatActiveKey);
                }
                cheatPendingKey = -1;
                cheatActiveKey = -1;
            }
        }
    }

    private void releaseCheatKey() {
        if (!cheatEnabled) {
            return;
        }

        // In any mode other than 0, the direction under the current point is tapped once: pressed
        // now and released through the queue on a later frame.
        if (cheatEnabled && cheatMode != 0) {
            cheatPendingKey = this.pickCheatButton();
            if (cheatPendingKey >= 0) {
                this.pressKey(cheatPendingKey);
                this.queueRelease(cheatPendingKey);
            }
        }
        // Cleared in every mode, so updateCheatTouch in mode 0 does not see a stale pending key.
        cheatPendingKey = -1;
    }

    private static void setCheatEnabled(boolean enable) {
        cheatEnabled = enable;
    }

    private int pickCheatButton() {
        // Measures from touchOrigin to the last region touch point, not to curX and curY.
        int dx = this.touchX - touchOriginX;
        int dy = this.touchY - touchOriginY;
        int quadrant = 0;
        int slope;
        // Folds the offset into the quadrant where dx and dy are both 0 or more, and records the
        // quadrant as 0, 3, 6 or 9. For dx -30 and dy 80, quadrant 3 applies, and dx becomes 80
        // and dy becomes 30.
        if (dx < 0 && dy < 0) {
            quadrant = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            quadrant = 3;
            slope = -dx;
            dx = dy;
            dy = slope;
        } else if (dy < 0) {
            quadrant = 9;
            slope = -dy;
            dy = dx;
            dx = slope;
        }

        // Dead zone: both folded components under 50 pick nothing. For dx 40 and dy 49, -9999 is
        // returned.
        if (dx < 50 && dy < 50) {
            return -9999;
        }
        if (dx != 0) {
            // Fixed-point slope test. slope is dy/dx scaled by 256, and total is the squared
            // slope scaled by 256. For dx=100 and dy=50, slope = 12800/100 = 128 and total =
            // 16384>>8 = 64. total is compared with nearThreshold and farThreshold, so both must
            // be on the same squared-slope-times-256 scale.
            slope = (dy << 8) / dx;
            // Larger totals mean steeper angles, so the three bins in each quadrant run from
            // flattest to steepest.
            int total = (slope * slope) >> 8;
            if (!cheatHardMode) {
                if (total <= nearThreshold) {
                    return digitKeys[quadrant + 0];
                }
                if (total <= farThreshold) {
                    return digitKeys[quadrant + 1];
                }
                return digitKeys[quadrant + 2];
            } else {
                // Hard mode drops the middle bin and splits at the midpoint. With nearThreshold 64
                // and farThreshold 256, totals up to 160 return the first key and higher totals
                // the third.
                if (total <= nearThreshold + ((farThreshold - nearThreshold) >> 1)) {
                    return digitKeys[quadrant + 0];
                }
                return digitKeys[quadrant + 2];
            }
        }
        // dx of 0 after folding means a purely vertical offset, which must have dy of at least 50
        // and takes the steepest key.
        return digitKeys[quadrant + 2];
    }

    private void layoutButtons(int startX, int startY, int cellSize) {
        // Places rows 1 to 9 as hold buttons in a 3 by 3 grid. With -10, 200, 110, the top row is
        // at x 5, 115 and 195: 110 by 110, then 80 by 150 starting at y 160, then 110 by 110. The
        // middle row sits at y 310 with sizes 110, 80 and 160 wide by 70 high. The bottom row is
        // at y 380.
        int currentY = startY;
        int index = 1;

        for (int row = 0; row < 3; ++row) {
            int currentX = startX;
            for (int col = 0; col < 3; ++col) {
                if (row == 0 || row == 2) {
                    if (col == 0) {
                        this.setButton(index, 15 + currentX, currentY, cellSize, cellSize, 0);
                        currentX = currentX + (cellSize + 15);
                    } else if (col == 1) {
                        if (row == 0) {
                            // The top middle cell is raised by 40 and made 40 taller, so it
                            // reaches up into the space above the row.
                            this.setButton(index, currentX, currentY - 40, cellSize - 30, cellSize + 40, 0);
                        } else {
                            this.setButton(index, currentX, currentY, cellSize - 30, cellSize + 40, 0);
                        }
                        currentX = currentX + (cellSize - 30);
                    } else if (col == 2) {
                        this.setButton(index, currentX, currentY, cellSize, cellSize, 0);
                    }
                } else if (row == 1) {
                    if (col == 0) {
                        this.setButton(index, 15 + currentX, currentY, cellSize, cellSize - 40, 0);
                        currentX = currentX + (cellSize + 15);
                    } else if (col == 1) {
                        this.setButton(index, currentX, currentY, cellSize - 30, cellSize - 40, 0);
                        currentX = currentX + (cellSize - 30);
                    } else if (col == 2) {
                        this.setButton(index, currentX, currentY, cellSize + 50, cellSize - 40, 0);
                    }
                }
                ++index;
            }

            if (row == 1) {
                // The middle row is 40 units shorter, so the next row starts cellSize minus 40
                // lower.
                currentY = currentY + (cellSize - 40);
                continue;
            }
            currentY = currentY + cellSize;
        }
    }

    private static int[] newPoint(int x, int y) {
        // A new two-element array on every touch event, holding x then y.
        return new int[]{x, y};
    }

    private static int getScreenId() {
        return Game.screenId;
    }

    /**
     * Returns the sub-kind of the current screen, derived from game state.
     */
    private int getScreenKind() {
        // On screen 17, kind 1 is checked first, followed by dying with no popup, an open shop,
        // and an active popup. Kind 0 covers everything else, including an open shop with nothing
        // selected when the store is unavailable or disabled.
        if (getScreenId() == 17) {
            int kind = 0;
            if (Game.player.action == 78) {
                kind = 1;
            } else if (Game.popup == null && Game.player.isDying()) {
                kind = 3;
            } else if (Game.shopPanel != null && Game.shopPanel.isOpen()) {
                // An open shop with nothing selected and no active popup is kind 5 when the store
                // is usable. A selection or an active popup makes it kind 2.
                if (!Game.shopPanel.itemSelected && (Game.popup == null || !Game.popup.isActive())) {
                    if (Store.isAvailable() && Game.storeEnabled) {
                        kind = 5;
                    }
                } else {
                    kind = 2;
                }
            } else if (Game.popup != null && Game.popup.isActive()) {
                kind = 6;
            }
            return kind;
        }
        if (getScreenId() == 30) {
            int kind = 0;
            if (Game.confirmShown) {
                // The text is compared by reference, so kind 2 requires the very String object
                // that getText(103) returns.
                if (Game.confirmPage == 0 && Game.confirmText == Game.getText(103)) {
                    kind = 2;
                } else {
                    kind = 1;
                }
            }
            return kind;
        }
        // Any other screen with a confirm open reports kind 99, so opening or closing a confirm
        // counts as a state change and rebuilds the screen.
        if (Game.confirmShown) {
            return 99;
        }
        return 0;
    }

    private static int getSubKind() {
        // Constant, so sub-kind never causes a rebuild.
        return -1;
    }

    private static void pressKey(int keyCode) {
        // Both key helpers are static and go through the Game stored by the constructor, so they
        // need getInstance to have run first.
        keyHandler.keyPressed(keyCode);
    }

    private static void clearGameKeys() {
        Game.clearKeys();
    }

    private static void releaseKey(int keyCode) {
        keyHandler.keyReleased(keyCode);
    }

    /**
     * Moves the game's selection to the item under the touch.
     */
    private void selectItem(int itemIndex) {
        // Screens whose items are yes and no answers map item 0 to choice 1 and any other item to
        // 0. List screens store the item index as the selected item.
        switch (getScreenId()) {
            case 3:
                Game.confirmChoice = toItemIndex(itemIndex) == 0 ? 1 : 0;
                return;
            case 6:
                if (Game.confirmShown) {
                    // Screen 6 with a confirm of any other type leaves the selection unchanged.
                    if (Game.confirmType == 41) {
                        Game.confirmChoice = toItemIndex(itemIndex) == 0 ? 1 : 0;
                        return;
                    }
                    if (Game.confirmType == 44) {
                        Game.confirmChoice = toItemIndex(itemIndex) == 0 ? 1 : 0;
                        return;
                    }
                    break;
                }
                Game.selectedItem = toItemIndex(itemIndex);
                return;
            case 7:
                // An inventory item whose id has the sign bit set clears the selection instead of
                // selecting.
                if ((Game.itemIds[toItemIndex(itemIndex)] & 0x80000000) == Integer.MIN_VALUE) {
                    Game.selectedItem = -1;
                    return;
                }
                Game.selectedItem = toItemIndex(itemIndex);
                return;
            case 8:
            case 12:
            case 30:
                if (Game.confirmShown) {
                    Game.confirmChoice = toItemIndex(itemIndex) == 0 ? 1 : 0;
                    return;
                }
                Game.selectedItem = toItemIndex(itemIndex);
                return;
            default:
                Game.selectedItem = toItemIndex(itemIndex);
                break;
        }
    }

    private void selectItemOnRelease(int itemIndex) {
        // The inventory keeps the selection set on press, while every other screen sets it again
        // from the released item.
        switch (getScreenId()) {
            case 7:
                return;
            default:
                Game.selectedItem = toItemIndex(itemIndex);
                return;
        }
    }

    private void clearSelection() {
        // Answer screens reset the choice to -1 and list screens reset the selected item.
        switch (getScreenId()) {
            case 3:
                Game.confirmChoice = -1;
                return;
            case 6:
            case 8:
            case 12:
            case 30:
                if (Game.confirmShown) {
                    Game.confirmChoice = -1;
                    return;
                }
                Game.selectedItem = -1;
                return;
            case 7:
                Game.selectedItem = -1;
                return;
            default:
                Game.selectedItem = -1;
                return;
        }
    }

    private static int toItemIndex(int itemIndex) {
        // Item index and game index are the same value.
        return itemIndex;
    }

    private static boolean isInsideButton(int[][] buttons, int index, int x, int y) {
        // Inclusive on all four edges, the same bounds that button hit testing uses.
        return x >= buttons[index][0]
                && x <= buttons[index][0] + buttons[index][2]
                && y >= buttons[index][1]
                && y <= buttons[index][1] + buttons[index][3];
    }

    /**
     * Handles touch input for cheat-related UI interactions.
     * It processes touch events on game screens 6 and 17,
     * detects which on-screen cheat buttons are tapped,
     * and triggers corresponding cheat actions or digit entry.
     */
    private void handleCheatTouch(int screenX, int screenY) {
        // Cheat input areas: on screen 6 the three cheatDigitButtons enter digits 1 to 3, and on screen
        // 17 the toggle and the panel buttons run cheat codes.
        if (getScreenId() == 6 && touchState == 2) {
            // Only the first digit box containing the press counts, and only on the press event
            // itself.
            for (int i = 0; i < cheatDigitButtons.length; i++) {
                if (isInsideButton(cheatDigitButtons, i, screenX, screenY)) {
                    enterCheatDigit(i + 1);
                    break;
                }
            }
        }
        if (getScreenId() == 17 && touchState == 2) {
            // The toggle is tested before the panel, but the rectangles do not overlap: the panel
            // ends at x 490 and the toggle starts at 520.
            if (isInsideButton(cheatToggleButton, 0, screenX, screenY)) {
                runCheat(99);
            }

            if (cheatPanelOpen) {
                for (int i = 0; i < cheatButtons.length; i++) {
                    // Stops at the first panel row containing the point, in table order.
                    if (isInsideButton(cheatButtons, i, screenX, screenY)) {
                        runCheat(i + 1);
                        return;
                    }
                }
            }
        }

    }

    private static void runCheat(int code) {
        // Code 123 is the only one that works with the menu closed, and every other code is
        // ignored until it has been entered.
        if (code == 123) {
            cheatMenuOpen = !cheatMenuOpen;
            cheatInput = 0;
            Game.debugMessage = "open cheat";
            Game.debugMessageTimer = 30;
            return;
        }

        if (cheatMenuOpen) {
            switch (code) {
                // 99 flips the panel that handleCheatTouch and paintCheats use on screen 17.
                case 99: {
                    cheatPanelOpen = !cheatPanelOpen;
                    Game.debugMessage = "cheat : " + cheatPanelOpen;
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 1: {
                    // Codes 1 to 8 come from panel rows 0 to 7. Each toggles one Game cheat slot,
                    // clears the digit entry and shows a message for 30 frames.
                    Game.toggleCheat(4);//god
                    cheatInput = 0;
                    Game.debugMessage = "god mode";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 2: {
                    Game.toggleCheat(8);//win
                    cheatInput = 0;
                    Game.debugMessage = "win level";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 3: {
                    Game.toggleCheat(9);//lose
                    cheatInput = 0;
                    Game.debugMessage = "lose level";
                    Game.debugMessageTimer = 30;
                    break;

                }
                case 4: {
                    Game.toggleCheat(0);//move
                    cheatInput = 0;
                    Game.debugMessage = "fast move";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 5: {
                    Game.toggleCheat(1);//rectangle
                    cheatInput = 0;
                    Game.debugMessage = "show rect";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 6: {
                    Game.toggleCheat(2);//physic
                    cheatInput = 0;
                    Game.debugMessage = "show phy";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 7: {
                    Game.toggleCheat(3);//ways
                    cheatInput = 0;
                    Game.debugMessage = "show ways";
                    Game.debugMessageTimer = 30;

                    break;
                }
                case 8: {
                    Game.toggleCheat(5);
                    cheatInput = 0;
                    // Sets the timer without setting debugMessage, so the text already stored
                    // there is shown again.
                    Game.debugMessageTimer = 30;
                    break;
                }

                case 222: {
                    Game.toggleCheat(7);
                    cheatInput = 0;
                    Game.debugMessage = "unlock all levels";
                    Game.debugMessageTimer = 30;
                    break;
                }
                case 333: {
                    // Three-digit codes 222 and 333 can only arrive through enterCheatDigit.
                    numberKeyMode = !numberKeyMode;
                    cheatInput = 0;
                    if (numberKeyMode) {
                        Game.debugMessage = "activate number key";
                    } else {
                        Game.debugMessage = "deactivate number key";
                    }
                    Game.debugMessageTimer = 30;

                    break;
                }
            }
        }
    }

    private void enterCheatDigit(int digit) {
        // With a modulus of 100, tapping 1, 2 and 3 gives input 1, then 12, then 123. The scaled
        // values passed on are 100, 120 and 123, so only the third tap opens the menu, and
        // runCheat then clears the input.
        cheatInput %= cheatModulus;
        cheatInput = cheatInput * 10 + digit;

        int value = cheatInput;

        // Scales up until the value has at least the modulus's digit count, so one or two digits
        // never match a three-digit code. It also means digit taps never produce codes 1 to 8.
        while (value < cheatModulus) {
            value *= 10;
        }

        runCheat(value);
    }

    private static void resetCheats() {
        cheatMenuOpen = false;
        cheatPanelOpen = false;
        cheatInput = 0;
        cheatModulus = 1;
        // Two passes make the modulus 100, which keeps two digits before each new one.
        for (int i = 1; i < 3; i++) {
            cheatModulus *= 10;
        }
    }

    /**
     * In the game, the touch buttons that are set, as boxes in the pause button's style.
     */
    public final void paintButtons(Graphics g) {
        // Buttons are drawn only on screen 17. Every row with a non-zero state gets a filled box
        // with a white border.
        if (getScreenId() != 17) {
            return;
        }
        for (int i = 0; i < this.buttons.length; i++) {
            if (this.buttons[i][5] != 0) {
                Game.setColor(0x80000000);
                Game.fillRect(g, this.buttons[i][0], this.buttons[i][1], this.buttons[i][2], this.buttons[i][3]);
                g.setColor(0xFFFFFF);
                Game.drawRect(g, this.buttons[i][0], this.buttons[i][1], this.buttons[i][2], this.buttons[i][3]);
            }
        }
    }

    public final void paintCheats(Graphics g) {
        if (this.getScreenId() == 6) {
            g.setColor(0xff0000);
            for (int i = 0; i < cheatDigitButtons.length; i++) {
                Game.drawRect(g, cheatDigitButtons[i][0], cheatDigitButtons[i][1], cheatDigitButtons[i][2], cheatDigitButtons[i][3]);
            }
        }
        if (this.getScreenId() == 17) {
            if (cheatMenuOpen) {
                g.setColor(0xff0000);
                // The toggle's x is used with the y and size of cheatButtons row 0. Both have y 0
                // and size 70, so the box matches the toggle's rectangle.
                Game.drawRect(g, cheatToggleButton[0][0], cheatButtons[0][1], cheatButtons[0][2], cheatButtons[0][3]);
                Game.spriteSheets[3].setPalette(0);
                Game.spriteSheets[3].drawString(g, "cheat", cheatToggleButton[0][0], cheatButtons[0][1], 0);
            }
            if (cheatPanelOpen) {
                // Each panel row is drawn at its rectangle with its cheatNames label at the
                // top-left corner.
                for (int i = 0; i < cheatButtons.length; i++) {
                    g.setColor(0xff0000);
                    Game.drawRect(g, cheatButtons[i][0], cheatButtons[i][1], cheatButtons[i][2], cheatButtons[i][3]);
                    Game.spriteSheets[3].setPalette(0);
                    Game.spriteSheets[3].drawString(g, cheatNames[i], cheatButtons[i][0], cheatButtons[i][1], 0);
                }
            }
        }
    }

    private KeypadCheatController(Game game) {
        // The Game is stored in a static field that every instance shares, and resetCheats
        // restores the cheat state before any input arrives.
        this.keyHandler = game;
        this.curX = -9999;
        this.curY = -9999;
        this.resetCheats();
    }

    public static KeypadCheatController getInstance(Game game) {
        // The first call creates the instance. Later calls return it and ignore their argument.
        if (instance == null) {
            instance = new KeypadCheatController(game);
        }
        return instance;

    }

}
