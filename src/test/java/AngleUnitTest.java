/*
 * Checks that the angle constants, Game's fixed-point sin and cos, angleOf, angleToDegrees and the
 * aim step all share one scale, in which a full turn is 256 units and sin or cos of 1 is 256.
 * Angles.up gives sin -256, so up has negative y.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One angle unit: the constants, Game.sin/cos/angleOf and the aim step agree on a quarter turn. */
public class AngleUnitTest {
    @Test
    public void quarterTurnIsAQuarterTurn() {
        int quarter = AngleUnits.angle90;
        assertEquals(AngleUnits.angle360, 4 * quarter);
        assertEquals(256, AngleUnits.angle360);
        assertEquals(Angles.full, AngleUnits.angle360);
        assertEquals(0, Game.cos(quarter));
        assertEquals(256, Game.sin(quarter));
        assertEquals(256, Game.cos(AngleUnits.angle0));
        assertEquals(-256, Game.sin(Angles.up));
        assertEquals(quarter, 4 * AimRange.step);
        assertEquals(quarter, Game.angleOf(0, 100));
        assertEquals(Angles.left, Game.angleOf(-100, 0));
        assertEquals(Angles.up, Game.angleOf(0, -7));
        assertEquals(AngleUnits.angle45, Game.angleOf(50, 50));
        assertEquals(90, Game.angleToDegrees(Angles.down));
        // A negative angle wraps: minus a quarter turn reads as 270 degrees.
        assertEquals(270, Game.angleToDegrees(-quarter));
        // Round trip over every seventh unit: the angle of (cos a, sin a), times 40, gives back a.
        for (int a = 0; a < AngleUnits.angle360; a += 7) {
            assertEquals(a, Game.angleOf(Game.cos(a) * 40, Game.sin(a) * 40));
        }
        assertEquals(Angles.aimCenter, Angles.up);
        assertEquals(Angles.aimHigh, AngleUnits.angle225);
        assertEquals(0, Angles.aimLow % AimRange.step);
    }
}
