/*
 * Plays level 0 in the running MIDlet by moving the player along rows with walk, so the game's own
 * update runs at each point. At set points it presses keys and checks the mount, the prop, the
 * item count, the clock, the drawn frame and the level result. Before play it stores a snapshot
 * string from look for every listed actor. Afterwards each listed kind must have at least one
 * actor whose snapshot changed or that left the list.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Level 0 played in the running MIDlet: the test puts the player point by point along its three
 * lanes, keys work the mount and the prop, the actors of each kind act, and the exit wins the
 * level.
 */
public class WorldPlayTest {
    @Test
    public void levelIsPlayedAndItsActorsAct() {
        Phone.start();
        Game.loadLevel(0);
        // Actors are keyed by reference, so two actors that happen to look alike stay separate
        // entries.
        Map<Actor, String> before = new IdentityHashMap<Actor, String>();
        for (int i = 0; i < Game.allActorCount; i++) {
            before.put(Game.allActors[i], look(Game.allActors[i]));
        }
        Actor mount = find(38, 1700);
        Actor prop = find(38, 1760);
        Game.screenId = 17;

        walk(120, 1700, 240);
        Phone.key(35);
        assertEquals("'#' mounts the mount", 2, mount.state);
        assertSame(mount, Game.player.mount);
        walk(1760, 1760, 110);
        Phone.key(53);
        assertEquals("FIRE uses the prop", 4, prop.state);
        walk(1760, 2000, 240);
        Phone.waitFrames(4);
        walk(2000, 4180, 240);
        // Slot 4 of the counter counts the items taken along the rows walked so far.
        assertEquals("items taken", 3, Game.counter[4]);
        walk(4100, 200, 720);
        walk(60, 60, 1200);
        assertTrue("the clock runs", Actor.timeLeft > 0);
        walk(3500, 4140, 1200);
        BufferedImage frame = Phone.frame();
        assertNotEquals("the level is drawn", frame.getRGB(240, 400), frame.getRGB(5, 5));
        walk(4200, 4260, 1200);
        assertEquals("the exit wins the level", 1, Game.levelResult);

        StringBuffer still = new StringBuffer();
        int[] kinds = {1, 2, 4, 5, 9, 10, 11, 12, 13, 14, 15, 19, 22, 24, 27, 34, 35, 38, 39, 100, 104, 110};
        for (int k = 0; k < kinds.length; k++) {
            boolean acted = false;
            for (Map.Entry<Actor, String> e : before.entrySet()) {
                Actor a = e.getKey();
                // The trailing space in the prefix keeps kind 1 from matching snapshots of kind 10
                // or 100. An actor has acted if it left the list or if its snapshot changed.
                if (e.getValue().startsWith(kinds[k] + " ") && (!listed(a) || !look(a).equals(e.getValue()))) {
                    acted = true;
                }
            }
            if (!acted) {
                still.append(kinds[k]).append(' ');
            }
        }
        // The message lists every kind with no acting actor, so an empty string means all of them
        // acted.
        assertEquals("kinds that never acted", "", still.toString());
    }

    /**
     * The player stands at each point from (x1, y) to (x2, y), 70 px apart, for a whole update
     * (the second frame: the first may have begun before it was moved).
     */
    private static void walk(int x1, int x2, int y) {
        int step = x2 >= x1 ? 70 : -70;
        // The stride is 70 px toward x2, so the loop may stop short of it: from 120 to 1700 the
        // last point visited is 1660.
        for (int x = x1; step > 0 ? x <= x2 : x >= x2; x += step) {
            Game.player.posX = x << 8;
            Game.player.posY = y << 8;
            int frame = Game.frameCounter;
            Phone.waitFrames(2);
            assertTrue("the game goes on at " + x + "," + y, Game.frameCounter > frame);
        }
        // This move puts the player exactly on x2 after the stride has stopped short, such as 1700
        // after 1660.
        Game.player.posX = x2 << 8;
        Phone.waitFrames(2);
    }

    private static Actor find(int type, int x) {
        for (int i = 0; i < Game.allActorCount; i++) {
            // posX is 8.8 fixed point, so shifting by 8 compares whole pixels.
            if (Game.allActors[i].type == type && Game.allActors[i].posX >> 8 == x) {
                return Game.allActors[i];
            }
        }
        // A missing actor fails the test here, instead of a null turning up later.
        throw new AssertionError("no actor " + type + " at " + x);
    }

    private static boolean listed(Actor a) {
        for (int i = 0; i < Game.allActorCount; i++) {
            if (Game.allActors[i] == a) {
                return true;
            }
        }
        return false;
    }

    private static String look(Actor a) {
        // The string begins with the type and a space, which the kind check matches on. A missing
        // sprite is shown as -1.
        return a.type + " " + a.state + " " + a.posX + " " + a.posY + " " + a.flags + " "
                + (a.sprite == null ? -1 : a.sprite.animationIndex) + " " + java.util.Arrays.toString(a.stats);
    }
}
