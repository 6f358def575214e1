/**
 * In the angle units of GameConstants2.
 */
interface Angles
{
	public static final int full = GameConstants2.angle(360);
	public static final int right = GameConstants2.angle(0);
	public static final int down = GameConstants2.angle(90);
	public static final int left = GameConstants2.angle(180);
	public static final int up = GameConstants2.angle(270);
	/**
	 * Half the angle between two of the four directions, so every angle matches one.
	 */
	public static final int tolerance = GameConstants2.angle(45);
	/**
	 * Aim targets of the up, up-left and up-right keys: 12, 10 and 14 aim steps.
	 */
	public static final int aimCenter = 12 * GameConstants2.computeSector();
	public static final int aimHigh = 10 * GameConstants2.computeSector();
	public static final int aimLow = 14 * GameConstants2.computeSector();
}
