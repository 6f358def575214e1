interface Settings
{
	/**
	 * Update ticks an event actor lives.
	 */
	public static final int eventDuration = computeEventDuration();

	/**
	 * Returning the value from a method keeps eventDuration from being a compile-time constant
	 * that other classes inline.
	 */
	static int computeEventDuration()
	{
		return 48;
	}
}
