/**
 * Stand-in for the phone's in-app billing service, which this build cannot reach: the store is
 * never available. Only a test may change that, through setAvailable.
 */
final class Store
{
	static boolean isAvailable()
	{
		return available;
	}

	static void setAvailable( boolean value )
	{
		available = value;
	}

	private static boolean available;
}
