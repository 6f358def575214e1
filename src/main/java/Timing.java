/**
 * tickMillis is GameConstants.tickMillis, the time of one track step in ms. The other values are
 * counts of update ticks.
 */
interface Timing extends GameConstants
{
	/**
	 * Each value comes from a method call, so none is a compile-time constant and other classes
	 * read it at run time.
	 */
	public static final int pathTime = computePathTime();
	public static final int idleTime = computeIdleTime();
	public static final int chargeTime = computeChargeTime();
	public static final int stunTime = computeStunTime();
	public static final int carryTime = computeCarryTime();
	public static final int alert = computeAlert();

	static int computePathTime()
	{
		return 32;
	}
	static int computeIdleTime()
	{
		return 48;
	}
	static int computeChargeTime()
	{
		return 24;
	}
	static int computeStunTime()
	{
		return 40;
	}
	static int computeCarryTime()
	{
		return 1;
	}
	static int computeAlert()
	{
		return 16;
	}
}
