import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The talk box of a scene (a banner of layout 15), run by hand with the game loop paused: pages
 * of two lines, the next line, a new speaker sliding in, and the end that lets the scene go on.
 */
public class DialogueTest {
    /**
     * The fire key's bit in Game.keysPressed.
     */
    static final int FIRE = 1 << 14;
    static String[] shippedTexts;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Game.paused = true;
        // Tests drive updates and paints by hand while Game.paused holds the loop.
        Phone.sleep(200);
        // Kept so each test can swap Game.texts and have them restored.
        shippedTexts = Game.texts;
    }

    /** Each test may replace the texts and leaves a box or a scene behind. */
    @After
    public void restore() {
        Game.texts = shippedTexts;
        Game.activeTrack = null;
        Game.activeDialogue = null;
    }

    @AfterClass
    public static void resume() {
        Game.paused = false;
    }

    /**
     * Reads a private int field of a Dialogue by reflection.
     */
    static int field(Dialogue d, String name) throws Exception {
        Field f = Dialogue.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(d);
    }

    /** A scene that has not begun, as the global track. */
    static TrackPlayer scene() {
        TrackPlayer scene = new TrackPlayer();
        // Reset so the scene has not begun when a box opens over it.
        scene.load(TrackPlayer.findIndex(1673));
        scene.reset();
        Game.activeTrack = scene;
        return scene;
    }

    /**
     * Keys are set for one update only, and the clip is reset to the full 800x480 picture before
     * each paint.
     */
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
        String[] texts = new String[] {
            "#04One two three four five six seven eight nine ten eleven twelve thirteen fourteen"
                + " fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two"
                + " twenty-three twenty-four twenty-five twenty-six twenty-seven twenty-eight",
            "#04The same speaker goes on.",
            "#05Another speaker answers.",
        };
        Game.texts = texts;
        TrackPlayer scene = scene();
        KeypadCheatController.touchState = 0;
        Game.activeDialogue = new Dialogue();
        Game.activeDialogue.init(null, Game.spriteSheets[3], false, 0, 2, 0);
        Dialogue box = Game.activeDialogue;
        assertTrue(scene.paused);
        // Precondition: the first line, with its three-character tag dropped, wraps to more than
        // two lines, so it takes more than one page.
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

        // After the last line the box slides out. Only then is it removed and the scene unpaused.
        update(1, FIRE); // past the last line
        assertFalse(box.active);
        assertFalse(Game.dialogueAwaitingKey);
        update(10, 0);
        assertNull(Game.activeDialogue);
        assertFalse(scene.paused);
    }

    static final String[] TWO_SPEAKERS = {
        "#04Parent one", "#14Child one", "#04Parent two", "#14Child two",
        "#05Parent three", "#15Child three", "#16Child four",
    };

    /** A box of TWO_SPEAKERS that has slid in, with the given ticks a page (0: by key). */
    static Dialogue twoSpeakers(int duration) {
        Game.texts = TWO_SPEAKERS;
        scene();
        KeypadCheatController.touchState = -1;
        // A static flag, cleared so a wait left by an earlier test does not carry over.
        Dialogue.waitingForInput = false;
        Game.activeDialogue = new Dialogue();
        Game.activeDialogue.init(null, Game.spriteSheets[3], false, 0, 6, duration);
        update(8, 0);
        return Game.activeDialogue;
    }

    static Dialogue child(Dialogue box) throws Exception {
        Field f = Dialogue.class.getDeclaredField("child");
        f.setAccessible(true);
        return (Dialogue) f.get(box);
    }

    @Test
    public void twoSpeakersTakeTurnsAndTheOneNotSpeakingWaits() throws Exception {
        Dialogue box = twoSpeakers(0);
        update(1, FIRE); // the second speaker's box slides in
        update(8, 0);
        Dialogue child = child(box);
        assertEquals(1, field(child, "startIndex"));

        update(1, FIRE); // back to the first speaker, same banner: the text switches in place
        assertTrue(box.active);
        update(1, 0);
        assertEquals(2, field(box, "startIndex"));
        assertEquals("the press is not taken twice", 1, field(child, "startIndex"));
        update(1, FIRE); // the second speaker, same banner
        update(1, FIRE); // the first speaker, another banner: the box slides out and in
        assertFalse(box.active);
        update(10, 0);
        assertEquals(4, field(box, "startIndex"));
        update(1, FIRE); // the second speaker, same banner
        update(1, FIRE); // the second speaker goes on; the first waits
        assertTrue(child.active);
        assertEquals(6, field(child, "startIndex"));
        assertEquals(4, field(box, "startIndex"));
    }

    @Test
    public void aTimedExchangeShowsEachLineItsTime() throws Exception {
        Dialogue box = twoSpeakers(10);
        Field idle = Dialogue.class.getDeclaredField("idle");
        idle.setAccessible(true);
        // A tick counts for whichever box is active and idle, under its startIndex.
        int[] shown = new int[TWO_SPEAKERS.length]; // the ticks each line is the speaking one
        for (int i = 0; i < 80 && Game.activeDialogue != null; i++) {
            update(1, 0);
            Dialogue child = child(box);
            if (box.active && idle.getBoolean(box)) {
                shown[field(box, "startIndex")]++;
            } else if (child != null && child.active && idle.getBoolean(child)) {
                shown[field(child, "startIndex")]++;
            }
        }
        for (int line = 0; line < shown.length; line++) {
            // At 10 ticks a page, each line must be the idle one for at least 8. The 80-update cap
            // stops a box that never closes.
            assertTrue("line " + line + ": " + java.util.Arrays.toString(shown), shown[line] >= 8);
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
    }

    @Test
    public void commandEighteenClosesTheBox() {
        TrackPlayer scene = scene();
        Game.activeDialogue = new Dialogue();
        Game.activeDialogue.init(null, Game.spriteSheets[3], false, 1, 1, 0);
        update(8, 0);
        // skipLine closes the box, and after it slides out the scene goes on.
        Game.skipLine();
        update(10, 0);
        assertNull(Game.activeDialogue);
        assertFalse(scene.paused);
    }
}
