/**
 * Holds the tick length in milliseconds, fixed at 62.
 */
interface GameConstants
{
	public static final int tickMillis = computeTickMillis();

	static int computeTickMillis()
	{
		return 62;
	} 
}
