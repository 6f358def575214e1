/**
 * The active special mode; 0 is the normal one.
 */
final class Mode
{
	static int current()
	{
		return value;
	}

	/**
	 * Returns to the normal mode 0; the value is static, so one mode holds for the whole game.
	 */
	static void reset()
	{
		value = 0;
	}

	static int value;
}
