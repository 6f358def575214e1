interface Tuning
{
	/**
	 * Angle units per second: a quarter turn.
	 */
	public static final int turnRate = GameConstants2.angle(90);
}
