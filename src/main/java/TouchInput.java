/**
 * Records the last raw touch event (portrait device coordinates, before rotation). It needs
 * nothing initialized, so events arriving before the engine starts are safe.
 */
final class TouchInput
{
	static void recordPress( int x, int y )
	{
		record(1, x, y);
	}

	static void recordDrag( int x, int y )
	{
		record(2, x, y);
	}

	static void recordRelease( int x, int y )
	{
		record(3, x, y);
	}

	/**
	 * Phase 1 is press, 2 drag and 3 release, and it is 0 before any event. Each event overwrites
	 * the last.
	 */
	private static void record( int phase, int x, int y )
	{
		lastPhase = phase;
		lastX = x;
		lastY = y;
	}

	static int lastPhase;
	static int lastX;
	static int lastY;
}
