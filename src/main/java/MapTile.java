/**
 * Node of a singly linked chain through next. It holds positions whose value >> 8 gives the tile,
 * link ids, movement values and a countdown timer. Both constructors set index and both ids to -1.
 */
public final class MapTile
{
	public int index;
	public int positionX;
	public int positionY;
	public int nextId;
	public int previousId;
	public int speed;
	public int delay;
	public int stepSpeed;
	public int facing;
	public int kind;
	public int id;
	public MapTile next;
	public int timer;
	
	public MapTile()
	{
		next = null;
		positionX = -1;
		positionY = -1;
		index = -1;
		nextId = -1;
		previousId = -1;
	}
	
	public MapTile(int posX, int posY)
	{
		next = null;
		positionX = posX;
		positionY = posY;
		index = -1;
		nextId = -1;
		previousId = -1;
	}
	
	public final boolean isSameTile(MapTile other)
	{
		// Example: x values 1300 and 1400 both give tile 5, so they match.
		return ( (positionX >> 8) == (other.positionX >> 8) && (positionY >> 8) == (other.positionY >> 8));
	}
	
	public final String toString()
	{
		return new StringBuffer().append("x:").append(positionX >> 8).append(" y:").append(positionY >> 8).toString();
	}
	
	public final void resetTimer()
	{
		// A delay of -1 loads the largest int instead.
		if ( delay == -1)
			timer = 0x7fffffff;
		else 
			timer = delay;
	}
	
	public final boolean advanceTimer( int dt )
	{
		timer -= dt;
		if ( timer <= 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Recurses to the end of the chain first, unlinking every node after this one.
	 */
	public final void releaseNext()
	{
		if ( next != null){
			next.releaseNext();
			next = null;
		}
	}

}
