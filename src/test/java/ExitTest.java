import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Yes on the exit confirm leaves the MIDlet (its own JVM: the MIDlet does not come back).
 */
public class ExitTest {
    @Test
    public void yesLeavesTheMidlet() {
        Phone.start();
        Phone.waitFrames(5);
        Flow.key(-5); // splash
        Flow.key(-7); // no sound
        assertEquals(6, Game.screenId);
        assertFalse(Game.sfxEnabled);
        // Seven presses down from the first menu entry reach Exit.
        for (int i = 0; i < 7; i++) {
            Flow.key(-2);
        }
        Flow.key(-5); // Exit
        assertTrue(Game.confirmShown);
        Flow.key(-5); // fire with nothing chosen does nothing
        assertTrue(Game.running);
        Flow.key(-3); // yes
        Phone.display().keyPressed(-5);
        // Leaving is not immediate: polls every 20 ms, up to 5 s, for the game loop to stop.
        long end = System.currentTimeMillis() + 5000;
        while (Game.running && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertFalse(Game.running);
        assertNull(Game.thread);
    }
}
