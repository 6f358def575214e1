import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scene of level 0 in the running game: the player comes into its trigger, the view pans, the
 * talk box shows and goes on by the fire key, the menu's choice plays an answer, and play comes
 * back.
 */
public class SceneTest {
    static final int FIRE = -5;

    @BeforeClass
    public static void startLevel() {
        Phone.start();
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
            return box != null && box.active && f.getInt(box) == 0 && Game.dialogueAwaitingKey;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            int frame = Game.frameCounter;
            Phone.waitFrames(1);
            assertTrue("the game runs", Game.frameCounter > frame);
        }
        assertTrue(what, condition.holds());
    }

    @Test
    public void theTriggerPlaysTheSceneAndGivesPlayBack() {
        Phone.waitFrames(5);
        assertNull(Game.activeTrack);
        Game.player.posX = 520 << 8;
        Game.player.posY = 360 << 8;
        waitFor("the trigger starts the scene", () -> Game.activeTrack != null);
        assertTrue(Game.holdCamera);
        waitFor("the view pans to the unit", () -> Game.cameraX == 850 && Game.cameraY == 120);
        waitFor("the talk box shows", () -> waiting(Game.activeDialogue));
        Dialogue box = Game.activeDialogue;
        TrackPlayer scene = Game.activeTrack;
        assertTrue("the scene waits for the box", scene.paused);

        Phone.key(FIRE); // line 401, same speaker
        assertSame(box, Game.activeDialogue);
        Phone.key(FIRE); // line 402, another speaker: the box slides out and in
        assertFalse(box.active);
        waitFor("the next speaker", () -> waiting(box));
        Phone.key(FIRE);
        waitFor("the box closes", () -> Game.activeDialogue == null);
        waitFor("the menu opens", () -> Game.activeTrack != null && Game.activeTrack.menuOpen);
        assertSame(scene, Game.activeTrack);

        Phone.key(FIRE); // the right option: track 103
        assertNotSame(scene, Game.activeTrack);
        assertEquals(TrackPlayer.findIndex(103), Game.activeTrack.trackIndex);
        waitFor("the answer shows", () -> waiting(Game.activeDialogue));
        Phone.key(FIRE);
        waitFor("the scene ends", () -> Game.activeTrack == null && Game.activeDialogue == null);
        assertFalse(Game.holdCamera);
        // the view follows the player again
        Game.player.posX += 100 << 8;
        Phone.waitFrames(2);
        assertEquals((Game.player.posX >> 8) - 400, Game.cameraX);
    }
}
