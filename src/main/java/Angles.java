/**
 * In the angle units of AngleUnits.
 */
interface Angles
{
	public static final int full = AngleUnits.angle(360);
	public static final int right = AngleUnits.angle(0);
	public static final int down = AngleUnits.angle(90);
	public static final int left = AngleUnits.angle(180);
	public static final int up = AngleUnits.angle(270);
	/**
	 * Half the angle between two of the four directions, so every angle matches one.
	 */
	public static final int tolerance = AngleUnits.angle(45);
	/**
	 * Aim targets of the up, up-left and up-right keys: 12, 10 and 14 aim steps.
	 */
	public static final int aimCenter = 12 * AngleUnits.computeSector();
	/**
	 * With 16-unit steps these are aimCenter 192 (up), aimHigh 160 and aimLow 224.
	 */
	public static final int aimHigh = 10 * AngleUnits.computeSector();
	public static final int aimLow = 14 * AngleUnits.computeSector();
}
