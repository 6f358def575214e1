import javax.microedition.lcdui.Graphics;

/**
 * An animation playing on a FrameLoader at a screen position. A frame lasts its ticks of
 * GameConstants.tickMillis ms each; loops -1 repeats forever, n > 0 plays n times and then holds
 * the last frame. The static part draws the tile layers (40 px tiles, layers 0 to 4).
 */
final class Sprite
{
	Sprite( FrameLoader data, int x, int y )
	{
		this.sheet = data;
		posX = x;
		posY = y;
	}

	/**
	 * Starts from frame 0 and clears finished. Loops of 0 or less never finish.
	 */
	final void setAnimation( int anim, int loops )
	{
		animationIndex = anim;
		loopCount = loops;
		frameIndex = 0;
		frameTime = 0;
		finished = false;
	}

	final void setAnimation( int anim )
	{
		setAnimation(anim, -1);
	}

	final void setLoopCount( int loops )
	{
		loopCount = loops;
	}

	final void setSheet( FrameLoader data )
	{
		this.sheet = data;
	}

	final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	final int getFrameCount()
	{
		return sheet == null ? 0 : sheet.frameCount(animationIndex);
	}

	/**
	 * There is no range check here. draw clamps an index past the end to the last frame.
	 */
	final void setFrame( int frame )
	{
		frameIndex = frame;
		frameTime = 0;
	}

	/**
	 * The frame id in the data of the frame showing now.
	 */
	final int currentFrame()
	{
		return sheet.getFrameId(animationIndex, frameIndex);
	}

	/**
	 * Ticks of the frame showing now.
	 */
	final int getFrameTicks()
	{
		int ticks = sheet.getFrameDuration(animationIndex, frameIndex);
		// A duration of 0 or less counts as one tick, so every frame takes time.
		return ticks > 0 ? ticks : 1;
	}

	final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Advances the animation by dt ms; 0 does not advance.
	 */
	final void update( int dt )
	{
		int count = getFrameCount();
		if ( dt <= 0 || count == 0 || finished )
			return;
		frameTime += dt;
		// Leftover ms carry into the next frame, and a large dt can pass several frames. Example:
		// 3 ticks at delay 20 last 60 ms.
		while ( frameTime >= getFrameTicks() * delay ){
			frameTime -= getFrameTicks() * delay;
			if ( frameIndex + 1 < count ){
				frameIndex++;
				continue;
			}
			// Only a positive count runs down, once per full play. At 0 the last frame holds.
			if ( loopCount > 0 && --loopCount == 0 ){
				finished = true;
				frameTime = 0;
				return;
			}
			frameIndex = 0;
		}
	}

	/**
	 * Draws the current frame at the position into Game.currentGraphics, with this sprite's
	 * flags, its palette when set and its opacity when alpha is set.
	 */
	final void draw()
	{
		if ( getFrameCount() == 0 )
			return;
		if ( palette >= 0 )
			sheet.setPalette(palette);
		// Clamped because setFrame or a shorter animation can leave frameIndex past the end.
		int global = sheet.frameAt(animationIndex, frameIndex < getFrameCount() ? frameIndex : getFrameCount() - 1);
		// A mirrored axis also flips the frame's move offset.
		int dx = (flags & 1) != 0 ? -sheet.getMoveX(global) : sheet.getMoveX(global);
		int dy = (flags & 2) != 0 ? -sheet.getMoveY(global) : sheet.getMoveY(global);
		// An alpha of 0 is sent as -1, so it draws opaque.
		sheet.paintFrame(Game.currentGraphics, currentFrame(), posX + dx, posY + dy, flags, alpha > 0 ? alpha : -1);
	}

	FrameLoader sheet;
	int posX;
	int posY;
	/**
	 * The animation set last; -1 before any.
	 */
	int animationIndex = -1;
	int frameIndex;
	int loopCount;
	/**
	 * The ms of one tick of a frame's duration; a scene's animation op sets it to a track step.
	 */
	int delay = GameConstants.tickMillis;
	private int frameTime;
	private boolean finished;
	/**
	 * Bit 1 mirrors x, bit 2 mirrors y.
	 */
	int flags;
	/**
	 * The palette to draw with; -1 keeps the data's.
	 */
	int palette = -1;
	/**
	 * Opacity in percent for the next draws; -1 draws opaque.
	 */
	int alpha = -1;

	// ---- tile layers: per layer a sheet whose frame n is tile n, a map of columns x rows tile
	// numbers (-1 empty), and the scroll position in pixels

	static int scrollX( int layer )
	{
		return layerScrollX[layer];
	}

	static int scrollY( int layer )
	{
		return layerScrollY[layer];
	}

	static int getColumns( int layer )
	{
		return layerColumns[layer];
	}

	static int getRows( int layer )
	{
		return layerRows[layer];
	}

	static void invalidateLayer( int layer )
	{
		layerDirty[layer] = true;
	}

	static void drawTile( Graphics g, int layer, int col, int row, int x, int y )
	{
		if ( layerTiles[layer] == null || col < 0 || row < 0 || col >= layerColumns[layer] || row >= layerRows[layer] )
			return;
		// Maps are row-major: cell (col, row) is at row * columns + col. A negative number leaves
		// the cell empty.
		int tile = layerMaps[layer][row * layerColumns[layer] + col];
		if ( tile >= 0 )
			layerTiles[layer].drawFrame(g, tile, x, y, 0);
	}

	/**
	 * Draws the tiles of a layer that the 800x480 view shows at the layer's scroll.
	 */
	static void drawLayer( Graphics g, int layer )
	{
		int x0 = layerScrollX[layer], y0 = layerScrollY[layer];
		// Both ends are inclusive, to cover partly shown tiles. Example: scroll x 50 draws columns
		// 1 to 21, the first at x -10.
		for ( int row = y0 / 40; row <= (y0 + 480) / 40; row++ )
			for ( int col = x0 / 40; col <= (x0 + 800) / 40; col++ )
				drawTile(g, layer, col, row, col * 40 - x0, row * 40 - y0);
		layerDirty[layer] = false;
	}

	/**
	 * Draws a frame of data at world pixels (x, y) of a layer, mirrored by flags.
	 */
	static void drawFrame( int layer, FrameLoader data, int frameId, int x, int y, int flags, boolean flipped )
	{
		data.drawFrame(Game.currentGraphics, frameId, x - layerScrollX[layer], y - layerScrollY[layer], flags);
	}

	static FrameLoader[] layerTiles = new FrameLoader[5];
	static short[][] layerMaps = new short[5][];
	static int[] layerColumns = new int[5];
	static int[] layerRows = new int[5];
	static int[] layerScrollX = new int[5];
	static int[] layerScrollY = new int[5];
	static boolean[] layerDirty = new boolean[5];
}
