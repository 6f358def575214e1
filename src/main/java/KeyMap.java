/**
 * Holds one constant lookup table, keyCodeMap, of 37 entries indexed by position.
 */
interface KeyMap
{
	public static final int keyCodeMap[] = {
    				8, 9, 10, 11, 12, 13, -1, -1, 14, 15,
    				16, 17, 18, 19, 20, 21, 22, 23, -1, 24,
    				25, 26, 27, 28, 29, 30, 42, 32, 33, 34,
    				35, 36, 37, 38, 39, 41, 40
			};
}
