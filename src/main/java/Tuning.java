/**
 * A full turn is 256 units (see AngleUnitTest), so this is 64.
 */
interface Tuning
{
	/**
	 * Angle units per second: a quarter turn.
	 */
	public static final int turnRate = AngleUnits.angle(90);
}
