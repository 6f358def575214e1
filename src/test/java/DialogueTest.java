import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The talk box of a scene (a banner of layout 15), run by hand with the game loop paused: pages
 * of two lines, the next line, a new speaker sliding in, and the end that lets the scene go on.
 */
public class DialogueTest {
    static final int FIRE = 1 << 14;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Game.paused = true;
        Phone.sleep(200);
    }

    @AfterClass
    public static void resume() {
        Game.paused = false;
    }

    static int field(Dialogue d, String name) throws Exception {
        Field f = Dialogue.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(d);
    }

    /** A scene that has not begun, as the global track. */
    static TrackPlayer scene() {
        TrackPlayer scene = new TrackPlayer();
        scene.load(TrackPlayer.findIndex(1673));
        scene.reset();
        Game.activeTrack = scene;
        return scene;
    }

    static void update(int times, int keys) {
        for (int i = 0; i < times; i++) {
            Game.keysPressed = keys;
            Game.updateScenes();
            Game.keysPressed = 0;
            Game.currentGraphics.setClip(0, 0, 800, 480);
            Game.paintScenes(Game.currentGraphics);
        }
    }

    @Test
    public void firePagesThroughTheLinesAndTheEndLetsTheSceneGoOn() throws Exception {
        String[] saved = Game.texts;
        String[] texts = new String[] {
            "#04One two three four five six seven eight nine ten eleven twelve thirteen fourteen"
                + " fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two"
                + " twenty-three twenty-four twenty-five twenty-six twenty-seven twenty-eight",
            "#04The same speaker goes on.",
            "#05Another speaker answers.",
        };
        Game.texts = texts;
        try {
            TrackPlayer scene = scene();
            KeypadCheatController.touchState = 0;
            Game.activeDialogue = new Dialogue();
            Game.activeDialogue.init(null, Game.spriteSheets[3], false, 0, 2, 0);
            Dialogue box = Game.activeDialogue;
            assertTrue(scene.paused);
            assertTrue(Game.spriteSheets[3].wrapText(texts[0].substring(3), Game.layoutValue(15, 5, 5), 0)[0] > 2);

            update(8, 0); // slides in
            assertTrue(Game.dialogueAwaitingKey);
            update(1, FIRE); // a press left from before the box is not taken
            assertEquals(0, field(box, "frameIndex"));
            update(1, FIRE);
            assertEquals(2, field(box, "frameIndex"));
            update(3, 0);
            assertEquals(0, field(box, "startIndex"));
            update(1, FIRE);
            assertEquals(1, field(box, "startIndex"));
            assertEquals(0, field(box, "frameIndex"));
            assertTrue(box.active);

            // a new speaker: the box slides out and comes back with the next line
            update(1, FIRE);
            assertFalse(box.active);
            update(10, 0);
            assertTrue(box.active);
            assertEquals(2, field(box, "startIndex"));
            assertTrue(scene.paused);

            update(1, FIRE); // past the last line
            assertFalse(box.active);
            assertFalse(Game.dialogueAwaitingKey);
            update(10, 0);
            assertNull(Game.activeDialogue);
            assertFalse(scene.paused);
        } finally {
            Game.texts = saved;
            Game.activeTrack = null;
            Game.activeDialogue = null;
        }
    }

    @Test
    public void aTimedBoxTurnsItsPagesAndHoldsNothing() throws Exception {
        TrackPlayer scene = scene();
        KeypadCheatController.touchState = -1;
        Game.activeDialogue = new Dialogue();
        Game.activeDialogue.init(null, Game.spriteSheets[3], false, 1, 2, 10);
        assertFalse(scene.paused);
        update(8 + 10, 0);
        assertEquals(2, field(Game.activeDialogue, "startIndex"));
        update(10 + 10, 0);
        assertNull(Game.activeDialogue);
        Game.activeTrack = null;
    }

    @Test
    public void commandEighteenClosesTheBox() {
        TrackPlayer scene = scene();
        Game.activeDialogue = new Dialogue();
        Game.activeDialogue.init(null, Game.spriteSheets[3], false, 1, 1, 0);
        update(8, 0);
        Game.skipLine();
        update(10, 0);
        assertNull(Game.activeDialogue);
        assertFalse(scene.paused);
        Game.activeTrack = null;
    }
}
