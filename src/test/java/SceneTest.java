import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The scenes of level 0 in the running game. At the start the player walks in under a timed
 * banner, and the skip button ends it. Later the player comes into a trigger: the view pans, the
 * talk box shows and goes on by the fire key (which the player does not take), the menu's
 * choice plays an answer, and play comes back.
 */
public class SceneTest {
    /**
     * A key code for the display's keyPressed, unlike TrackPlayerTest.FIRE, which is a bit of
     * Game.keysPressed.
     */
    static final int FIRE = -5;

    @Before
    public void startLevel() {
        Phone.start();
        // The loop is paused and given 200 ms before the level loads, so no update of the running
        // game meets a half-loaded level.
        Game.paused = true;
        Phone.sleep(200);
        Game.loadLevel(0);
        Game.screenId = 17;
        Game.paused = false;
    }

    /** The box has slid in and waits for the fire key. */
    static boolean waiting(Dialogue box) {
        try {
            java.lang.reflect.Field f = Dialogue.class.getDeclaredField("slideOffset");
            f.setAccessible(true);
            // The null check comes before getInt, so a missing box gives false rather than an
            // exception; an offset of 0 means the slide has ended.
            return box != null && box.active && f.getInt(box) == 0 && Game.dialogueAwaitingKey;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls once a frame for at most 400 frames, then fails with what.
     */
    static void waitFor(String what, Condition condition) {
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            int frame = Game.frameCounter;
            Phone.waitFrames(1);
            // A frame that does not advance the counter fails at once, so a stalled loop is not
            // taken for a slow condition.
            assertTrue("the game runs", Game.frameCounter > frame);
        }
        assertTrue(what, condition.holds());
    }

    @Test
    public void theStartSceneEndsOnTheSkipButton() {
        waitFor("the start scene plays", () -> Game.activeTrack != null && Game.activeDialogue != null);
        assertEquals("the player walks in, scripted", 1, Game.player.state);
        assertTrue((Game.player.posX >> 8) < 120);
        Flow.tapButton(680, 450); // skip
        // The skip may end the track within the same call or leave it running with skipping set.
        assertTrue(Game.activeTrack == null || Game.activeTrack.skipping);
        waitFor("the scene and its banner end", () -> Game.activeTrack == null && Game.activeDialogue == null);
        // Positions are 8.8 fixed point; a skipped walk still ends at x 120.
        assertEquals(120, Game.player.posX >> 8);
        assertFalse(Game.holdCamera);
        Phone.display().keyPressed(-4); // play goes on
        Phone.waitFrames(5);
        Phone.display().keyReleased(-4);
        assertTrue((Game.player.posX >> 8) > 120);
    }

    @Test
    public void theTriggerPlaysTheSceneAndGivesPlayBack() {
        waitFor("the start scene plays", () -> Game.activeTrack != null);
        waitFor("the start scene ends", () -> Game.activeTrack == null && Game.activeDialogue == null);
        // 520 << 8 is 133120, the trigger's spot in fixed point.
        Game.player.posX = 520 << 8;
        Game.player.posY = 360 << 8;
        waitFor("the trigger starts the scene", () -> Game.activeTrack != null);
        assertTrue(Game.holdCamera);
        waitFor("the view pans to the unit", () -> Game.cameraX == 850 && Game.cameraY == 120);
        waitFor("the talk box shows", () -> waiting(Game.activeDialogue));
        Dialogue box = Game.activeDialogue;
        TrackPlayer scene = Game.activeTrack;
        assertTrue("the scene waits for the box", scene.paused);

        // The key is held over two frames to show that the box takes it on press and the player
        // never starts aiming.
        Phone.display().keyPressed(FIRE); // line 401, same speaker
        Phone.waitFrames(2);
        assertFalse("the key is the box's: the player does not aim", Game.player.isAiming());
        Phone.display().keyReleased(FIRE);
        Phone.waitFrames(2);
        assertSame(box, Game.activeDialogue);
        // A new speaker makes the same box inactive at once, until it slides back in.
        Phone.key(FIRE); // line 402, another speaker: the box slides out and in
        assertFalse(box.active);
        waitFor("the next speaker", () -> waiting(box));
        Phone.key(FIRE);
        waitFor("the box closes", () -> Game.activeDialogue == null);
        waitFor("the menu opens", () -> Game.activeTrack != null && Game.activeTrack.menuOpen);
        assertSame(scene, Game.activeTrack);

        Phone.key(FIRE); // the right option: track 103
        // The choice starts a new player rather than reusing the scene.
        assertNotSame(scene, Game.activeTrack);
        assertEquals(TrackPlayer.findIndex(103), Game.activeTrack.trackIndex);
        waitFor("the answer shows", () -> waiting(Game.activeDialogue));
        Phone.key(FIRE);
        waitFor("the scene ends", () -> Game.activeTrack == null && Game.activeDialogue == null);
        assertFalse(Game.holdCamera);
        assertFalse("the lock ends with the scene", Game.skipLocked);
        // the view follows the player again
        Game.player.posX += 100 << 8;
        Phone.waitFrames(2);
        // The view keeps the player 400 px from its left edge: a player at x 1000 puts cameraX at
        // 600.
        assertEquals((Game.player.posX >> 8) - 400, Game.cameraX);
    }
}
