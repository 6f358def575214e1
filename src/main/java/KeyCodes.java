/**
 * Key constants: a start of 32, an end of 48, and a limit from Game.scaleValue(25).
 */
interface KeyCodes
{
	     public static final int keyStart = computeKeyStart();
	     public static final int keyEnd = computeKeyEnd();
	     public static final int keyLimit = Game.scaleValue( 25 );

	     static int computeKeyStart() {
	          return 32;
	     }
	     static int computeKeyEnd() {
	          return 48;
	     }

}
