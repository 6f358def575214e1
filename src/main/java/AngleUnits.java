interface AngleUnits
{
	/**
	 * One angle unit for the whole program: angle360 units make a full turn, y points down, so
	 * angle0 is right, angle90 down, angle180 left and angle270 up. Game.sin and Game.cos take
	 * these units.
	 */
	public static final int angle360 = computeFullTurn();
	public static final int angle0 = angle(0);
	/**
	 * Integer division truncates: angle(30) is 21 and angle(60) is 42, so neither is an exact
	 * third of angle90 (64).
	 */
	public static final int angle30 = angle(30);
	public static final int angle45 = angle(45);
	public static final int angle60 = angle(60);
	public static final int angle90 = angle(90);
	public static final int angle120 = angle(120);
	public static final int angle135 = angle(135);
	public static final int angle150 = angle(150);
	public static final int angle180 = angle(180);
	public static final int angle210 = angle(210);
	public static final int angle225 = angle(225);
	public static final int angle240 = angle(240);
	public static final int angle270 = angle(270);
	public static final int angle300 = angle(300);
	public static final int angle315 = angle(315);
	public static final int angle330 = angle(330);

	/**
	 * Aim thresholds, ascending from RIGHT_LOW to RIGHT_HIGH; each LEFT_x is the mirror
	 * angle180 - RIGHT_x of its RIGHT_x.
	 */
	public static final int ANGLE_RIGHT = angle(0);
	public static final int ANGLE_RIGHT_LOW = computeSector();
	public static final int ANGLE_DIAGONAL_LOW_RIGHT = angle(45);
	public static final int ANGLE_DOWN = angle(90);
	public static final int ANGLE_DIAGONAL_LOW_LEFT = angle(135);
	public static final int ANGLE_LEFT_LOW = angle(180) - computeSector();
	public static final int ANGLE_LEFT = angle(180);
	public static final int ANGLE_LEFT_HIGH = angle(180) + computeSector();
	public static final int ANGLE_DIAGONAL_HIGH_LEFT = angle(225);
	public static final int ANGLE_UP = angle(270);
	public static final int ANGLE_DIAGONAL_HIGH_RIGHT = angle(315);
	/**
	 * This is 240; its mirror 128 - 240 = -112 wraps to 144, which is ANGLE_LEFT_HIGH.
	 */
	public static final int ANGLE_RIGHT_HIGH = angle(360) - computeSector();
	public static final int ANGLE_FULL = angle(360);

	public static final int ANGLE_MIN = angle(0);
	public static final int ANGLE_LOW = angle(90);
	public static final int ANGLE_MID = angle(180);
	public static final int ANGLE_HIGH = angle(270);
	public static final int ANGLE_MAX = angle(360);

	/**
	 * A direction arrow rounded to one of 16 sectors: frame = (angle + animTick) % animCycle /
	 * animStep.
	 */
	public static final int animCycle = angle(360);
	public static final int animStep = computeSector();
	/**
	 * Adding half a sector (8) rounds to the nearest frame: angle 250 gives (250 + 8) % 256 / 16 =
	 * 0.
	 */
	public static final int animTick = computeSector() / 2;

	/**
	 * Directions strictly between rangeStart and rangeEnd point left.
	 */
	public static final int rangeStart = angle(90);
	/**
	 * The bounds are excluded, so down (64) and up (192) do not count as left.
	 */
	public static final int rangeEnd = angle(270);

	static int computeFullTurn()
	{
		// Every constant here and the size of Game's sine table follow from this value. A multiple
		// of 16 keeps computeSector exact.
		return 256;
	}

	static int angle( int degrees )
	{
		// Multiplying before dividing keeps precision: 45 gives 32, where 45 / 360 * 256 would
		// give 0.
		return degrees * computeFullTurn() / 360;
	}

	/**
	 * A sixteenth of a turn.
	 */
	static int computeSector()
	{
		return computeFullTurn() / 16;
	}
}
