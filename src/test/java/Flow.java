/**
 * Test helper for the screens: taps on list entries and buttons go through KeypadCheatController,
 * which presses their key a few frames after the release, so each waits for it.
 */
final class Flow {
    /** Frames until a tap's delayed key press has been read. */
    static void settle() {
        // Eight frames cover the controller's delayed key press; a shorter wait lets the caller
        // assert before the screen has changed.
        Phone.waitFrames(8);
    }

    /** Taps a list entry of the landscape picture: pressed, held a frame, released. */
    static void tapEntry(int x, int y) {
        // Landscape (x, y) becomes portrait (480 - y, x); e.g. (220, 130) lands at (350, 220).
        Phone.display().pointerPressed(480 - y, x);
        // Held two frames so the press is read before the release.
        Phone.waitFrames(2);
        Phone.display().pointerReleased(480 - y, x);
        settle();
    }

    /** Taps a button of the landscape picture. */
    static void tapButton(int x, int y) {
        tapEntry(x, y);
    }

    /** Presses and releases a key, then waits for the screen to take it. */
    static void key(int code) {
        Phone.key(code);
        Phone.waitFrames(2);
    }

    /** Waits until level 0's start scene and its banner have ended. */
    static void sceneOver() {
        // At most 200 frames; it returns quietly if the scene never ends, so callers must check
        // the state themselves.
        for (int i = 0; i < 200 && (Game.hudTrack != null || Game.activeTrack != null || Game.activeDialogue != null); i++) {
            Phone.waitFrames(1);
        }
    }

    /** From the start through the splash and the sound prompt (sound on) to the main menu. */
    static void toMenu() {
        Phone.start();
        Phone.waitFrames(5);
        key(-5);
        key(-6); // sound on
        org.junit.Assert.assertEquals(6, Game.screenId);
    }

    /** Waits on the loading screen until the level is loaded. */
    static void waitForLoad() {
        org.junit.Assert.assertEquals(21, Game.screenId);
        // Up to 50 frames; the assert below fails the test if loading takes longer.
        for (int i = 0; i < 50 && !Game.levelLoaded; i++) {
            Phone.waitFrames(1);
        }
        org.junit.Assert.assertTrue(Game.levelLoaded);
        Phone.waitFrames(6);
    }
}
