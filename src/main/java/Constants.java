interface Constants
{
	/**
	 * Update ticks of a freeze; positive, so the freeze takes hold.
	 */
	public static final int freezeTicks = computeFreezeTicks();

	/**
	 * Each freeze lasts 32 update ticks.
	 */
	static int computeFreezeTicks()
	{
		return 32;
	}
}
