import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's rules, driven through the running MIDlet: settings reach the sound switches,
 * the shop stays shut while the store is unavailable, locked levels cannot be entered, and exit
 * asks first.
 */
public class MenuRulesTest {
    @BeforeClass
    public static void toMenu() {
        Phone.start();
        // A tap on the splash; its key arrives a few frames after the release, hence the settle.
        Phone.tapGame(400, 240);
        Flow.settle();
        Phone.tapGame(100, 450); // "Yes" to sound
        Flow.settle();
        assertEquals(6, Game.screenId);
    }

    @After
    public void backToMenu() {
        // Shuts the store again so every test starts with the shop refused.
        Store.setAvailable(false);
        // Back at most four times; a test left deeper than four screens fails here.
        for (int i = 0; i < 4 && Game.screenId != 6; i++) {
            Flow.key(-7);
        }
        assertEquals(6, Game.screenId);
    }

    @Test
    public void settingsSwitchSoundAndMusic() {
        Flow.tapEntry(220, 210); // Settings
        assertEquals(16, Game.screenId);
        assertTrue(Game.sfxEnabled);
        assertTrue(Game.musicEnabled);
        Flow.tapButton(250, 250); // the sound switch
        assertFalse(Game.sfxEnabled);
        assertTrue(Game.musicEnabled);
        Flow.key(54); // 6: the music switch
        assertFalse(Game.musicEnabled);
        Flow.tapButton(550, 250);
        Flow.key(52);
        assertTrue(Game.sfxEnabled);
        assertTrue(Game.musicEnabled);
    }

    @Test
    public void shopRefusedWhileStoreUnavailable() {
        Flow.tapEntry(580, 120); // Shop
        assertEquals(23, Game.screenId);
        // Screen 23 returns to the menu on its own within 50 frames while the store is
        // unavailable.
        Phone.waitFrames(50);
        assertEquals(6, Game.screenId);

        Store.setAvailable(true);
        Flow.tapEntry(580, 120);
        assertEquals(8, Game.screenId);
        Flow.tapEntry(200, 90); // the first product
        // Bit 0 of ownedProducts marks the first product as owned.
        assertEquals(1, Game.ownedProducts & 1);
    }

    @Test
    public void lockedLevelShowsItsMessage() {
        Game.unlockedStages = 0; // no stage of level 1 open yet
        Flow.tapEntry(220, 130); // Play
        assertEquals(30, Game.screenId);
        // Fire on the locked level keeps screen 30 and shows message 103 instead.
        Flow.key(-5);
        assertEquals(30, Game.screenId);
        assertTrue(Game.confirmShown);
        assertSame(Game.getText(103), Game.confirmText);
        Flow.tapButton(400, 240); // anywhere closes it
        assertFalse(Game.confirmShown);
        // A tap on the locked level acts like fire: screen 30 stays and the message must be closed
        // again.
        Flow.tapEntry(400, 90);
        assertEquals(30, Game.screenId);
        Flow.tapButton(400, 240);

        Game.unlockedStages = 1;
        Flow.key(-7);
        Flow.tapEntry(220, 130);
        Flow.tapEntry(400, 90); // Level 1, open
        assertEquals(10, Game.screenId);
        Flow.key(-7);
        assertEquals(30, Game.screenId);
    }

    @Test
    public void exitAsksFirst() {
        Flow.tapEntry(580, 330); // Exit
        assertEquals(6, Game.screenId);
        assertTrue(Game.confirmShown);
        Flow.tapEntry(520, 350); // No
        assertFalse(Game.confirmShown);
        assertTrue(Game.running);
        Flow.tapEntry(580, 330);
        Flow.key(-7); // back is no as well
        assertFalse(Game.confirmShown);
        assertTrue(Game.running);
    }
}
