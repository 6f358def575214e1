/**
 * Counts of update ticks of the boss part cycle: rest, hide, aim, lock.
 */
interface BossTimings
{
	/**
	 * In cycle order: rest 48, hide 32, aim 24, lock 16, so one cycle lasts 120 ticks.
	 */
	public static final int restTime = computeRestTime();
	public static final int hideTime = computeHideTime();
	public static final int aimTime = computeAimTime();
	public static final int lockTime = computeLockTime();

	static int computeRestTime()
	{
		return 48;
	}
	static int computeHideTime()
	{
		return 32;
	}
	static int computeAimTime()
	{
		return 24;
	}
	static int computeLockTime()
	{
		return 16;
	}
}
