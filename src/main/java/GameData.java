/**
 * Shared constant tables: an alertTimes entry of 8 is a 40-tick hold.
 */
interface GameData
{
	/**
	 * Per unit kind: [0] the maximum meter (a divisor, never 0), [1] shots per burst.
	 */
	public static final int unitStats[][] = {
		{100, 24}, {100, 24}, {120, 24}, {120, 24},
		{150, 24}, {150, 24}, {200, 24}, {200, 24}
	};
	/**
	 * Per difficulty; the hold is 5 ticks per unit.
	 */
	public static final int alertTimes[] = {
		8, 6, 4
	};
}
