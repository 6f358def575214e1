/**
 * Counts of update ticks. captureTime divides, so it is never 0.
 */
interface Balance
{
	/**
	 * This is 64 ticks. Because it divides, computeCaptureTime must never return 0.
	 */
	public static final int captureTime = computeCaptureTime();
	public static final int cooldownTime = computeCooldownTime();
	public static final int aimTime = computeAimTime();

	static int computeCaptureTime()
	{
		return 64;
	}
	static int computeCooldownTime()
	{
		return 32;
	}
	static int computeAimTime()
	{
		return 16;
	}
}
