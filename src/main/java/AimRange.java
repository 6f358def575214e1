/**
 * The aim moves by step, a sixteenth of a turn, between min (index 8, left) and max (index 16,
 * right) through up; only those indices have frames.
 */
interface AimRange
{
	/**
	 * With 256 units a turn: step 16, min 128 (left), max 256.
	 */
	public static final int step = AngleUnits.computeSector();
	public static final int min = 8 * AngleUnits.computeSector();
	/**
	 * max is a whole turn, so aim values run 128 to 256 without wrapping to 0.
	 */
	public static final int max = 16 * AngleUnits.computeSector();
}
