import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From the menu into a stage and back, by taps and by keys; pause and resume; the ends of a stage.
 */
public class PlayFlowTest {
    @BeforeClass
    public static void toMenu() {
        Flow.toMenu();
    }

    @Before
    public void fromMenu() {
        // All tests share one running MIDlet, so each one forces the main menu first.
        if (Game.screenId != 6) {
            Game.switchScreen(6, -2, false);
            Phone.waitFrames(2);
        }
    }

    /** Keys from the menu into stage 1 of level 1, the tutorial seen. */
    private static void playFirstStage() {
        Flow.key(-5);
        Flow.key(-5);
        Flow.key(-5);
        Flow.waitForLoad();
        // With the tutorial seen, OK goes straight into play (17), without the tutorial prompt of
        // screen 3.
        Flow.key(-5);
        assertEquals(17, Game.screenId);
    }

    @Test
    public void walkMenuToLevelAndBack() {
        Flow.tapEntry(220, 130); // Play
        assertEquals(30, Game.screenId);
        Flow.tapEntry(400, 90); // Level 1
        assertEquals(10, Game.screenId);
        Flow.tapEntry(110, 170); // stage 1
        Flow.waitForLoad();
        assertNotNull(Game.player);
        Flow.tapButton(100, 450); // OK
        assertEquals(3, Game.screenId);
        assertTrue(Game.confirmShown);
        Flow.tapEntry(520, 350); // no tutorial
        assertEquals(17, Game.screenId);
        // Play must still be showing ten frames later, so no delayed key has left it.
        Phone.waitFrames(10);
        assertEquals(17, Game.screenId);

        Flow.tapButton(750, 40); // the pause corner
        assertEquals(12, Game.screenId);
        Flow.key(-1); // up from Resume to Quit
        Flow.key(-5);
        assertTrue(Game.confirmShown);
        Flow.tapEntry(280, 350); // Yes
        assertEquals(6, Game.screenId);

        playFirstStage(); // and back in by keys
        // Pause, up to Quit, fire, -3 for Yes, fire: back at the menu.
        Flow.key(-6);
        Flow.key(-1);
        Flow.key(-5);
        Flow.key(-3);
        Flow.key(-5);
        assertEquals(6, Game.screenId);
    }

    @Test
    public void pauseHoldsPlayUntilResumed() {
        playFirstStage();
        Phone.waitFrames(3);
        Flow.key(-6);
        assertEquals(12, Game.screenId);
        assertEquals(12, Game.menuState);
        int time = Game.stageTime;
        Phone.waitFrames(10);
        // Stage time stands still while paused.
        assertEquals(time, Game.stageTime);

        Flow.key(-1); // Quit, then no: still paused
        Flow.key(-5);
        Flow.key(-7);
        assertEquals(12, Game.screenId);
        assertFalse(Game.confirmShown);
        assertEquals(time, Game.stageTime);
        Flow.key(-5); // and by the back button
        Flow.tapButton(680, 450);
        assertEquals(12, Game.screenId);
        assertFalse(Game.confirmShown);

        Flow.tapEntry(400, 80); // Resume
        assertEquals(17, Game.screenId);
        assertEquals(0, Game.menuState);
        Phone.waitFrames(5);
        assertTrue(Game.stageTime > time);

        Flow.key(-6);
        Game.requestResume = true; // script op 31
        // The flag alone ends the pause within two frames.
        Phone.waitFrames(2);
        assertEquals(17, Game.screenId);

        Flow.key(-6);
        Flow.key(-7); // back resumes as well
        assertEquals(17, Game.screenId);

        Game.menuLocked = true; // a scene locks the menu
        Flow.key(-6);
        assertEquals(17, Game.screenId);
        Game.menuLocked = false;
    }

    @Test
    public void stageEndsLeadToResults() {
        playFirstStage();
        Game.setStageReward(50);
        Game.setNextStage(0); // the level names the stage to play next
        // The stage ends by itself within three frames once the reward and next stage are set.
        Phone.waitFrames(3);
        assertEquals(26, Game.screenId);
        assertEquals(50, Game.bestScores[0]);

        Flow.tapEntry(520, 370); // Results
        assertEquals(27, Game.screenId);
        Flow.tapEntry(280, 370); // Scores
        assertEquals(14, Game.screenId);
        Flow.key(-7);
        Flow.tapEntry(520, 370); // Ranking
        assertEquals(13, Game.screenId);
        assertEquals(50, Game.rankScores[0]);
        // The ranking keeps the stage index, 0 here.
        assertEquals(0, Game.rankStages[0]);
        Flow.key(-7);
        Flow.tapButton(680, 450); // Back
        assertEquals(10, Game.screenId);

        Flow.key(-5);
        Flow.waitForLoad();
        Flow.key(-5);
        Game.setStageReward(20);
        Game.setNextStage(0);
        Phone.waitFrames(3);
        // A lower score of 20 leaves the best of 50 but still takes the next ranking slot.
        assertEquals(50, Game.bestScores[0]); // the best stays
        assertEquals(20, Game.rankScores[1]);
        Flow.tapEntry(280, 370); // Next stage: the one the level named
        Flow.waitForLoad();
        Flow.key(-5);
        assertEquals(17, Game.screenId);

        Game.stageFailed();
        Phone.waitFrames(3);
        // A failed stage leads to screen 11.
        assertEquals(11, Game.screenId);
        Flow.tapEntry(400, 130); // Retry
        Flow.waitForLoad();
        // Back on the loading screen returns to the stage list (10).
        Flow.key(-7);
        assertEquals(10, Game.screenId);
    }
}
