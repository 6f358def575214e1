/**
 * Four-entry tables are read at group * 4 + entry, so the fourth group's health is levelMax[14],
 * which is 160.
 */
interface UnitStats
{
	/**
	 * Animation per direction slot (12 slots); slots 4 to 8 are drawn mirrored.
	 */
	public static final int frames[] = {
		0, 1, 2, 3, 4, 3, 2, 1, 0, 5, 6, 7
	};
	/**
	 * Same slots as frames, with each animation 8 higher.
	 */
	public static final int altFrames[] = {
		8, 9, 10, 11, 12, 11, 10, 9, 8, 13, 14, 15
	};
	/**
	 * Four entries per player level; entry 2 is the maximum health.
	 */
	public static final int levelMax[] = {
		0, 0, 100, 0,
		0, 0, 120, 0,
		0, 0, 140, 0,
		0, 0, 160, 0,
		0, 0, 180, 0,
		0, 0, 200, 0,
		0, 0, 220, 0,
		0, 0, 240, 0
	};
	/**
	 * Four entries per rank; entry 1 is the attack power of shot kinds 0 and 1 (Actor.getAttackPower).
	 */
	public static final int rankPower[] = {
		0, 100, 0, 0,
		0, 150, 0, 0,
		0, 200, 0, 0,
		0, 250, 0, 0,
		0, 300, 0, 0,
		0, 400, 0, 0,
		0, 500, 0, 0,
		0, 600, 0, 0
	};
}
