import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The touch cheat panel: code 123 on the main menu's boxes, then the panel's buttons in a level.
 */
public class CheatTest {
    @BeforeClass
    public static void toMenu() {
        Flow.toMenu();
    }

    @Test
    public void godModeAndWinByTaps() {
        // Tapping 1, 2 and 3 in order enters code 123 and opens the cheat.
        Flow.tapButton(215, 35); // 1
        Flow.tapButton(290, 35); // 2
        Flow.tapButton(365, 35); // 3
        assertEquals("open cheat", Game.debugMessage);
        assertEquals(6, Game.screenId);
        Flow.key(-5);
        Flow.key(-5);
        Flow.key(-5);
        Flow.waitForLoad();
        Flow.key(-5);
        Flow.tapEntry(520, 350); // no tutorial
        assertEquals(17, Game.screenId);

        // With the panel closed, God is ignored, so damage still lowers stats[8].
        Flow.tapButton(195, 35); // God, with the panel closed: nothing
        int health = Game.player.stats[8];
        Game.player.takeDamage(null, 30, 0);
        assertTrue(Game.player.stats[8] < health);

        Flow.tapButton(555, 35); // the toggle
        Flow.tapButton(195, 35); // God
        assertEquals("god mode", Game.debugMessage);
        Phone.waitFrames(10);
        health = Game.player.stats[8];
        Game.player.takeDamage(null, 30, 0);
        assertEquals(health, Game.player.stats[8]);

        // Win must reach screen 26 within three frames.
        Flow.tapButton(285, 35); // Win
        Phone.waitFrames(3);
        assertEquals(26, Game.screenId);
    }
}
