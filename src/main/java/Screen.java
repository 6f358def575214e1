/**
 * Game.scaleValue runs once, when this interface is first initialized, and width keeps that
 * result.
 */
interface Screen
{
	/**
	 * Width of the landscape game picture.
	 */
	public static final int width = Game.scaleValue( 800 );
}
