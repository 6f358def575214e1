import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen Canvas whose loop thread updates and paints the game at its tick. The
 * game is an 800x480 landscape picture drawn into an off-screen buffer, shown rotated on the
 * 480x800 portrait screen; KeypadCheatController rotates touch back. Engine state is static.
 */
final class Game extends Canvas implements Runnable
{
	Game( MIDlet midlet, Display display )
	{
		setFullScreenMode(true);
		Game.display = display;
	}

	final void initialize()
	{
		buffer = Image.createImage(800, 480);
		currentGraphics = buffer.getGraphics();
		try{
			loadResources();
		} catch ( java.io.IOException e ){
			throw new RuntimeException(e.toString());
		}
		SoundManager.loadAllSounds();
		screen = 4;
	}

	final void resume()
	{
		paused = false;
		display.setCurrent(this);
		if ( thread == null ){
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	static void pause()
	{
		paused = true;
		clearKeys();
		SoundManager.refreshSound();
	}

	static void shutdown()
	{
		running = false;
		thread = null;
		GloftGRFS.instance.notifyDestroyed();
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while ( running ){
			long now = System.currentTimeMillis();
			if ( !paused ){
				frameDelta = (int)(now - last);
				tickMs = frameDelta;
				elapsed = frameDelta;
				spriteStep = slowMotion ? frameDelta / slowFactor : frameDelta;
				frameCounter++;
				pollKeys();
				updateFrame();
				SoundManager.playNextSound();
				paintFrame(currentGraphics);
				repaint();
				serviceRepaints();
			}
			last = now;
			long wait = GameConstants.baseValue - (System.currentTimeMillis() - now);
			try{
				Thread.sleep(wait > 1 ? wait : 1);
			} catch ( InterruptedException e ){
				return;
			}
		}
	}

	private static void updateFrame()
	{
	}

	private static void paintFrame( Graphics g )
	{
		g.setClip(0, 0, 800, 480);
		g.setColor(0);
		g.fillRect(0, 0, 800, 480);
		if ( screen == 4 )
			paintSplash();
		drawFade();
	}

	protected final void paint( Graphics g )
	{
		if ( buffer != null )
			g.drawRegion(buffer, 0, 0, 800, 480, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The game is drawn at its own size, so values need no scaling.
	 */
	/**
	 * KeypadCheatController hands on the landscape pointer position each frame.
	 */
	final void updatePointer( int x, int y )
	{
		pointerX = x;
		pointerY = y;
	}

	static int scaleValue( int value )
	{
		return value;
	}

	// ---- angles: GameConstants2.angle360 units per turn, y down, 0 pointing right; sin and cos
	// are fixed point with 256 = 1.0

	static int sin( int angle )
	{
		int full = GameConstants2.angle360;
		if ( sineTable == null ){
			int[] table = new int[full];
			for ( int i = 0; i < full; i++ ){
				double s = Math.sin(i * 2 * Math.PI / full) * 256;
				table[i] = (int) (s < 0 ? s - 0.5 : s + 0.5);
			}
			sineTable = table;
		}
		return sineTable[(angle % full + full) % full];
	}

	static int cos( int angle )
	{
		return sin(angle + GameConstants2.angle90);
	}

	/**
	 * The angle of the vector (dx, dy), in [0, angle360); 0 for a zero vector.
	 */
	static int angleOf( int dx, int dy )
	{
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		if ( ax == 0 && ay == 0 )
			return 0;
		// the angle from the x axis within the first quadrant, found on the sine table
		int quarter = GameConstants2.angle90;
		int a = 0;
		while ( a < quarter && (long) sin(a + 1) * ax <= (long) cos(a + 1) * ay )
			a++;
		if ( a < quarter && (long) sin(a + 1) * ax - (long) cos(a + 1) * ay
				< (long) cos(a) * ay - (long) sin(a) * ax )
			a++;
		if ( dx < 0 )
			a = GameConstants2.angle180 - a;
		if ( dy < 0 )
			a = GameConstants2.angle360 - a;
		return a % GameConstants2.angle360;
	}

	/**
	 * Degrees in [0, 360) of an angle in game units, for degree arithmetic on angleOf results.
	 */
	static int angleToDegrees( int angle )
	{
		int full = GameConstants2.angle360;
		return (angle % full + full) % full * 360 / full;
	}

	/**
	 * The same degrees in [0, 360) as angleToDegrees.
	 */
	static int normalizeAngle( int angle )
	{
		return angleToDegrees(angle);
	}

	static int[] sineTable;

	// ---- sprite sheets, fonts, texts and layouts: sheet i is read from /sheetI.txt when it
	// exists; fonts are the same sheets

	static void loadResources() throws java.io.IOException
	{
		spriteSheets = new FrameLoader[60];
		for ( int i = 0; i < spriteSheets.length; i++ ){
			if ( Game.class.getResourceAsStream("/sheet" + i + ".txt") != null )
				spriteSheets[i] = new FrameLoader("/sheet" + i + ".txt");
		}
		fonts = spriteSheets;
		loadTexts();
		loadLayouts();
		loadTracks();
	}

	/**
	 * /texts.txt holds lines "ID TEXT"; ids with no line read as their id in brackets.
	 */
	private static void loadTexts() throws java.io.IOException
	{
		String data = new String(readResource("/texts.txt"), "UTF-8");
		String[] table = new String[0];
		for ( int start = 0; start < data.length(); ){
			int end = data.indexOf('\n', start);
			if ( end < 0 )
				end = data.length();
			String line = data.substring(start, end);
			start = end + 1;
			int space = line.indexOf(' ');
			if ( line.length() == 0 || line.charAt(0) == '#' || space < 0 )
				continue;
			int id = Integer.parseInt(line.substring(0, space));
			if ( id >= table.length ){
				String[] bigger = new String[id + 1];
				System.arraycopy(table, 0, bigger, 0, table.length);
				table = bigger;
			}
			table[id] = line.substring(space + 1);
		}
		for ( int i = 0; i < table.length; i++ )
			if ( table[i] == null )
				table[i] = "[" + i + "]";
		texts = table;
	}

	/**
	 * The text of an id: always the same String instance.
	 */
	static String getText( int id )
	{
		return texts[id];
	}

	static String formatText( int value )
	{
		return String.valueOf(value);
	}

	static String getNumericText( int index )
	{
		return String.valueOf(index);
	}

	/**
	 * /layouts.txt holds lines "LAYOUT ELEMENT NAME=VALUE..." giving the properties of an element;
	 * unset properties are 0.
	 */
	private static void loadLayouts() throws java.io.IOException
	{
		String data = new String(readResource("/layouts.txt"), "UTF-8");
		layouts = new int[40][][];
		for ( int start = 0; start < data.length(); ){
			int end = data.indexOf('\n', start);
			if ( end < 0 )
				end = data.length();
			String line = data.substring(start, end).trim() + " ";
			start = end + 1;
			if ( line.length() == 1 || line.charAt(0) == '#' )
				continue;
			int[] values = new int[24];
			int at = 0;
			int layout = -1, element = -1;
			while ( at < line.length() ){
				int next = line.indexOf(' ', at);
				String word = line.substring(at, next);
				at = next + 1;
				if ( word.length() == 0 )
					continue;
				int equals = word.indexOf('=');
				if ( equals < 0 ){
					if ( layout < 0 )
						layout = Integer.parseInt(word);
					else
						element = Integer.parseInt(word);
					continue;
				}
				String name = word.substring(0, equals);
				for ( int p = 0; p < LAYOUT_PROPERTIES.length; p++ )
					if ( LAYOUT_PROPERTIES[p].equals(name) )
						values[LAYOUT_PROPERTY_INDEX[p]] = Integer.parseInt(word.substring(equals + 1));
			}
			int[][] elements = layouts[layout] == null ? new int[0][] : layouts[layout];
			if ( element >= elements.length ){
				int[][] bigger = new int[element + 1][];
				System.arraycopy(elements, 0, bigger, 0, elements.length);
				for ( int i = elements.length; i < bigger.length; i++ )
					bigger[i] = new int[24];
				elements = bigger;
			}
			elements[element] = values;
			layouts[layout] = elements;
		}
	}

	/**
	 * A property of a layout element: 1 sheet, 2 x, 3 y, 4 animation, 5 width, 6 height or
	 * frame, 7 font, 8 anchor, 15 and 16 extra width and height of its touch area.
	 */
	static int layoutValue( int layout, int element, int property )
	{
		return layouts[layout][element][property];
	}

	/**
	 * Makes a layout the current one.
	 */
	static void updateLayout( int layout )
	{
		layoutId = layout;
	}

	/**
	 * A sprite at a layout element playing its animation once, or looping if loop is set.
	 */
	static Sprite createMainSprite( int layout, int element, boolean loop )
	{
		int[] e = layouts[layout][element];
		Sprite sprite = new Sprite(spriteSheets[e[1]], e[2], e[3]);
		sprite.setAnimation(e[4], loop ? -1 : 1);
		return sprite;
	}

	/**
	 * A sprite at a layout element looping its animation.
	 */
	static Sprite createBannerSprite( int layout, int element )
	{
		return createMainSprite(layout, element, true);
	}

	/**
	 * Draws the frame of a layout element moved by (dx, dy).
	 */
	static void drawFrame( int layout, int element, int dx, int dy )
	{
		int[] e = layouts[layout][element];
		spriteSheets[e[1]].drawFrame(currentGraphics, e[6], e[2] + dx, e[3] + dy, 0);
	}

	/**
	 * The same, cut to width x height from the element's corner; -1 takes the frame's size.
	 */
	static void drawFrameRegion( int layout, int element, int dx, int dy, int width, int height )
	{
		int[] e = layouts[layout][element];
		FrameLoader sheet = spriteSheets[e[1]];
		currentGraphics.setClip(e[2] + dx, e[3] + dy, width < 0 ? sheet.getFrameWidth(e[6]) : width,
				height < 0 ? sheet.getFrameHeight(e[6]) : height);
		drawFrame(layout, element, dx, dy);
		resetClip(currentGraphics, 0, 0, 800, 480);
	}

	/**
	 * Draws lineCount lines (-1: all) from firstLine of text wrapped to a layout element's width,
	 * in its font at its place and anchor, moved by (dx, dy).
	 */
	static void drawText( String text, int layout, int element, int dx, int dy, int firstLine, int lineCount )
	{
		int[] e = layouts[layout][element];
		FrameLoader font = fonts[e[7]];
		font.drawWrapped(currentGraphics, text, font.wrapText(text, e[5], 0), e[2] + dx, e[3] + dy, firstLine, lineCount,
				e[8] == 0 ? Graphics.TOP | Graphics.LEFT : e[8]);
	}

	// ---- drawing into currentGraphics, in 800x480 landscape coordinates; a colour with an alpha
	// byte other than 0 and 255 is drawn translucent, through images (drawRGB would not blend)

	static void setColor( int argb )
	{
		color = argb;
		currentGraphics.setColor(argb & 0xFFFFFF);
	}

	static void setColor( int r, int g, int b )
	{
		setColor(r << 16 | g << 8 | b);
	}

	static void setAlphaColor( int argb )
	{
		setColor(argb);
	}

	static void fillRect( int x, int y, int w, int h )
	{
		fillRect(currentGraphics, x, y, w, h);
	}

	static void fillRect( Graphics g, int x, int y, int w, int h )
	{
		int alpha = color >>> 24;
		if ( alpha == 0 || alpha == 255 ){
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			return;
		}
		// tiled with a translucent image of the colour, inside the clip
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		Image tile = translucentTile(color, 32);
		for ( int j = y; j < y + h; j += 32 )
			for ( int i = x; i < x + w; i += 32 )
				g.drawImage(tile, i, j, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * A size x size image of one ARGB colour, kept while the colour is used.
	 */
	private static Image translucentTile( int argb, int size )
	{
		if ( tileImage == null || tileColor != argb || tileImage.getWidth() != size ){
			int[] pixels = new int[size * size];
			for ( int i = 0; i < pixels.length; i++ )
				pixels[i] = argb;
			tileImage = Image.createRGBImage(pixels, size, size, true);
			tileColor = argb;
		}
		return tileImage;
	}

	static void drawRect( int x, int y, int w, int h )
	{
		drawRect(currentGraphics, x, y, w, h);
	}

	/**
	 * An outline in the colour of g.
	 */
	static void drawRect( Graphics g, int x, int y, int w, int h )
	{
		g.drawRect(x, y, w, h);
	}

	static void drawLine( int x1, int y1, int x2, int y2 )
	{
		currentGraphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * A line in an ARGB colour; a translucent one is drawn a pixel at a time.
	 */
	static void drawLine( Graphics g, int x1, int y1, int x2, int y2, int argb )
	{
		int alpha = argb >>> 24;
		if ( alpha == 0 || alpha == 255 ){
			g.setColor(argb & 0xFFFFFF);
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		Image dot = translucentTile(argb, 1);
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		for ( int i = 0; i <= steps; i++ ){
			int x = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
			int y = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
			g.drawImage(dot, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void setClip( int x, int y, int w, int h )
	{
		currentGraphics.setClip(x, y, w, h);
	}

	static void resetClip( Graphics g, int x, int y, int w, int h )
	{
		g.setClip(x, y, w, h);
	}

	static void drawImage( Image image, int x, int y, int anchor )
	{
		currentGraphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// ---- fades: fadeLevel 0 is clear and 255 black; fadeState 0 idle, 1 out (it stays 1 at
	// black until fadeIn), 2 in; a speed is the number of updates a fade takes

	static void fadeOut()
	{
		fadeOut(8);
	}

	static void fadeOut( int speed )
	{
		fadeState = 1;
		fadeStep = (255 + speed - 1) / speed;
	}

	static void fadeIn()
	{
		fadeIn(8);
	}

	static void fadeIn( int speed )
	{
		fadeState = 2;
		fadeStep = (255 + speed - 1) / speed;
	}

	static void updateFade()
	{
		if ( fadeState == 1 ){
			fadeLevel = Math.min(255, fadeLevel + fadeStep);
		} else if ( fadeState == 2 ){
			fadeLevel = Math.max(0, fadeLevel - fadeStep);
			if ( fadeLevel == 0 )
				fadeState = 0;
		}
	}

	static boolean isFadeDone()
	{
		return fadeState == 1 ? fadeLevel == 255 : fadeLevel == 0;
	}

	static void drawFade()
	{
		if ( fadeLevel <= 0 )
			return;
		setColor(fadeLevel >= 255 ? 0 : fadeLevel << 24);
		fillRect(0, 0, 800, 480);
	}

	/**
	 * The splash: the logo sheet's animation and the start prompt, blinking.
	 */
	static void paintSplash()
	{
		if ( splashSprite == null ){
			splashSprite = new Sprite(spriteSheets[1], 400, 200);
			splashSprite.setAnimation(0, -1);
		}
		splashSprite.update(frameDelta);
		splashSprite.draw();
		if ( frameCounter % 16 < 12 ){
			fonts[3].setPalette(0);
			fonts[3].drawString(currentGraphics, getText(1), 400, 330, Graphics.HCENTER | Graphics.TOP);
		}
	}

	static Sprite splashSprite;
	static FrameLoader[] spriteSheets;
	static FrameLoader[] fonts;
	static String[] texts;
	static String overrideText;
	static int[][][] layouts;
	static int layoutId;
	static int color;
	private static Image tileImage;
	private static int tileColor;
	static int fadeLevel;
	static int fadeState;
	static int fadeStep;
	private static final String[] LAYOUT_PROPERTIES = {
		"sheet", "x", "y", "anim", "w", "h", "frame", "font", "anchor", "pw", "ph"
	};
	private static final int[] LAYOUT_PROPERTY_INDEX = {
		1, 2, 3, 4, 5, 6, 6, 7, 8, 15, 16
	};

	// ---- keys: bits 0..9 the digits, 10..14 up, down, left, right, fire, 15.. the other keys

	public final void keyPressed( int keyCode )
	{
		int bit = keyBit(keyCode);
		keysDown |= bit;
		keysHit |= bit;
	}

	public final void keyReleased( int keyCode )
	{
		keysDown &= ~keyBit(keyCode);
	}

	private int keyBit( int keyCode )
	{
		if ( keyCode >= 48 && keyCode <= 57 )
			return 1 << (keyCode - 48);
		switch ( keyCode ){
			case -6: return 1 << 15;
			case -7: return 1 << 16;
			case 42: return 1 << 17;
			case 35: return 1 << 18;
			case -11: return 1 << 19;
			case -12: return 1 << 20;
		}
		int action = 0;
		try{
			action = getGameAction(keyCode);
		} catch ( IllegalArgumentException e ){
			return 0;
		}
		switch ( action ){
			case UP: return 1 << 10;
			case DOWN: return 1 << 11;
			case LEFT: return 1 << 12;
			case RIGHT: return 1 << 13;
			case FIRE: return 1 << 14;
		}
		return 0;
	}

	/**
	 * Latches this frame's keys: a key pressed and released between two frames still counts as
	 * pressed and held for one frame.
	 */
	private static void pollKeys()
	{
		int previous = keysHeld;
		keysPressed = keysHit;
		keysHit = 0;
		keysHeld = keysDown | keysPressed;
		keysReleased = previous & ~keysHeld;
		keyHoldTicks = keysHeld == 0 ? 0 : keyHoldTicks + 1;
	}

	static boolean isKeyPressed( int mask )
	{
		return (keysPressed & mask) != 0;
	}

	static boolean isKeyReleased( int mask )
	{
		return (keysReleased & mask) != 0;
	}

	static boolean isKeyHeld( int mask )
	{
		return (keysHeld & mask) != 0;
	}

	static void clearKeys()
	{
		keysPressed = 0;
		keysHeld = 0;
		keysHit = 0;
		keysDown = 0;
	}

	/**
	 * Turns a single digit bit into the full mask of that key, its game action included.
	 */
	static int keyMask( int bit )
	{
		switch ( bit ){
			case 1 << 2: return 1028;
			case 1 << 8: return 2304;
			case 1 << 4: return 4112;
			case 1 << 6: return 8256;
			case 1 << 5: return 16416;
		}
		return bit;
	}

	static void consumeKey( int mask )
	{
		keysPressed &= ~mask;
		keysHeld &= ~mask;
		keysHit &= ~mask;
		keysDown &= ~mask;
	}

	// ---- sound: ids below 8 are music, the rest effects; channel 0 and 1 are sounds 6 and 7,
	// channel 2 the music (SoundManager.soundChannelMap)

	static void playSound( int id )
	{
		SoundManager.playSoundEffect(id, 1);
	}

	static void setSound( short id )
	{
		musicId = id;
	}

	/**
	 * Starts the music chosen by setSound; a count of -1 or 0 loops it forever.
	 */
	static void setLoop( int count )
	{
		SoundManager.playSoundEffect(musicId, count < 0 ? 0 : count);
	}

	static void finishScene()
	{
		stopSound(2);
	}

	static void stopMusic()
	{
		stopSound(2);
	}

	static void stopSound( int channel )
	{
		int id = SoundManager.getCurrentSoundId();
		for ( int i = 0; i < SoundManager.soundChannelMap.length; i++ )
			if ( SoundManager.soundChannelMap[i][0] == id && SoundManager.soundChannelMap[i][1] == channel )
				SoundManager.refreshSound();
	}

	static void setVolume( int channel, int level )
	{
		try{
			javax.microedition.media.control.VolumeControl volume = (javax.microedition.media.control.VolumeControl)
					SoundManager.currentPlayer.getControl("VolumeControl");
			volume.setLevel(level * 100 / 255);
		} catch ( Exception e ){
		}
	}

	// ---- integer and fixed-point math: world positions have 8 fractional bits

	static int abs( int a )
	{
		return a < 0 ? -a : a;
	}

	static int min( int a, int b )
	{
		return a < b ? a : b;
	}

	static int max( int a, int b )
	{
		return a > b ? a : b;
	}

	static int clamp( int value, int low, int high )
	{
		return value < low ? low : (value > high ? high : value);
	}

	static boolean inRange( int value, int low, int high )
	{
		return value >= low && value <= high;
	}

	static int center( int a, int b )
	{
		return (a + b) / 2;
	}

	static int toFixed( int value )
	{
		return value << 8;
	}

	static int fromFixed( int value )
	{
		return value >> 8;
	}

	/**
	 * A product with a sin or cos (256 = 1.0) back to whole units.
	 */
	static int scale( int value )
	{
		return value >> 8;
	}

	static int normalize( int value )
	{
		return value;
	}

	/**
	 * Pixel distance between two fixed-point points.
	 */
	static int distance( int x1, int y1, int x2, int y2 )
	{
		long dx = (x2 - x1) >> 8;
		long dy = (y2 - y1) >> 8;
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	/**
	 * Point at t (0..curveScale) on the quadratic curve from (x0, y0) through the control point
	 * (x1, y1) to (x2, y2), left in curveX and curveY.
	 */
	static void curvePoint( int x0, int y0, int x1, int y1, int x2, int y2, int t )
	{
		long u = curveScale - t;
		long s = (long) curveScale * curveScale;
		curveX = (int) ((u * u * x0 + 2 * u * t * x1 + (long) t * t * x2) / s);
		curveY = (int) ((u * u * y0 + 2 * u * t * y1 + (long) t * t * y2) / s);
	}

	/**
	 * One of eight directions, 0 right and counting clockwise (y points down).
	 */
	static int directionOf( int dx, int dy )
	{
		int ax = abs(dx), ay = abs(dy);
		if ( ay * 5 < ax * 2 )
			return dx < 0 ? 4 : 0;
		if ( ax * 5 < ay * 2 )
			return dy < 0 ? 6 : 2;
		if ( dx > 0 )
			return dy > 0 ? 1 : 7;
		return dy > 0 ? 3 : 5;
	}

	static int dirX( int direction )
	{
		return DIRECTION_X[direction & 7];
	}

	static int dirY( int direction )
	{
		return DIRECTION_X[(direction + 6) & 7];
	}

	/**
	 * A random int from low up to, not including, high.
	 */
	static int randomRange( int low, int high )
	{
		return high <= low ? low : low + (randomizer.nextInt() >>> 1) % (high - low);
	}

	static int randomIndex( int low, int high )
	{
		return randomRange(low, high);
	}

	static int randomVariant( int count )
	{
		return randomRange(0, count);
	}

	static boolean randomBool()
	{
		return (randomizer.nextInt() & 1) != 0;
	}

	// ---- boxes: int[4] {x1, y1, x2, y2} in fixed point; all zero is an empty box

	static int[] ensureBox( int[] box )
	{
		if ( box == null )
			return new int[4];
		clearBox(box);
		return box;
	}

	static void clearBox( int[] box )
	{
		box[0] = box[1] = box[2] = box[3] = 0;
	}

	static boolean isEmptyBox( int[] box )
	{
		return box == null || (box[0] | box[1] | box[2] | box[3]) == 0;
	}

	static boolean overlapsHorizontally( int[] a, int[] b )
	{
		return a[0] < b[2] && b[0] < a[2];
	}

	static boolean overlapsVertically( int[] a, int[] b )
	{
		return a[1] < b[3] && b[1] < a[3];
	}

	static boolean boxesOverlap( int[] a, int[] b )
	{
		return overlapsHorizontally(a, b) && overlapsVertically(a, b);
	}

	static boolean containsPoint( int x, int y, int[] box )
	{
		return isInView(x, y, box[0], box[1], box[2], box[3]);
	}

	static boolean isInView( int x, int y, int x1, int y1, int x2, int y2 )
	{
		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	/**
	 * The box lies wholly inside the area.
	 */
	static boolean isInArea( int[] box, int[] area )
	{
		return box[0] >= area[0] && box[1] >= area[1] && box[2] <= area[2] && box[3] <= area[3];
	}

	/**
	 * Grows box (allocated when null, replaced when empty) to hold other; returns it.
	 */
	static int[] unionBox( int[] box, int[] other )
	{
		if ( box == null )
			box = new int[4];
		if ( isEmptyBox(box) ){
			System.arraycopy(other, 0, box, 0, 4);
			return box;
		}
		box[0] = min(box[0], other[0]);
		box[1] = min(box[1], other[1]);
		box[2] = max(box[2], other[2]);
		box[3] = max(box[3], other[3]);
		return box;
	}

	/**
	 * When (x, y) lies outside the rectangle, the line from (cx, cy) inside it through (x, y) meets
	 * the rectangle's edge at two points, left in edgePoints with the left one first; returns 1,
	 * else 0.
	 */
	static int edgeIntersect( int cx, int cy, int x, int y, int x1, int y1, int x2, int y2 )
	{
		if ( isInView(x, y, x1, y1, x2, y2) )
			return 0;
		float dx = x - cx, dy = y - cy;
		float low = -Float.MAX_VALUE, high = Float.MAX_VALUE;
		if ( dx != 0 ){
			float a = (x1 - cx) / dx, b = (x2 - cx) / dx;
			low = Math.max(low, Math.min(a, b));
			high = Math.min(high, Math.max(a, b));
		}
		if ( dy != 0 ){
			float a = (y1 - cy) / dy, b = (y2 - cy) / dy;
			low = Math.max(low, Math.min(a, b));
			high = Math.min(high, Math.max(a, b));
		}
		int[] first = edgePoints[0], second = edgePoints[1];
		first[0] = cx + (int) (dx * low);
		first[1] = cy + (int) (dy * low);
		second[0] = cx + (int) (dx * high);
		second[1] = cy + (int) (dy * high);
		if ( first[0] > second[0] ){
			edgePoints[0] = second;
			edgePoints[1] = first;
		}
		return 1;
	}

	// ---- sound pack: the index holds one little-endian int offset per entry plus the end; each
	// entry of the pack is a type byte and the sound data

	static void openPack( String name ) throws java.io.IOException
	{
		pack = readResource(name);
	}

	static void loadPackIndex( String name ) throws java.io.IOException
	{
		byte[] data = readResource(name);
		packIndex = new int[data.length / 4];
		for ( int i = 0; i < packIndex.length; i++ )
			packIndex[i] = (data[i * 4] & 0xFF) | (data[i * 4 + 1] & 0xFF) << 8
					| (data[i * 4 + 2] & 0xFF) << 16 | (data[i * 4 + 3] & 0xFF) << 24;
	}

	static byte[] readSoundData( int index )
	{
		int start = packIndex[index];
		byte[] data = new byte[packIndex[index + 1] - start - 1];
		lastDataType = pack[start];
		System.arraycopy(pack, start + 1, data, 0, data.length);
		return data;
	}

	static void closePack()
	{
		pack = null;
		packIndex = null;
	}

	static String getContentType( byte type )
	{
		return type == 1 ? "audio/x-wav" : "audio/midi";
	}

	static byte[] readResource( String name ) throws java.io.IOException
	{
		InputStream in = Game.class.getResourceAsStream(name);
		if ( in == null )
			throw new java.io.IOException(name);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for ( int n; (n = in.read(chunk)) > 0; )
			out.write(chunk, 0, n);
		in.close();
		return out.toByteArray();
	}

	// ==== lifecycle (declared for the build; filled by the step that joins it)
	static boolean requestResume;

	// ==== input (declared for the build; filled by the step that joins it)
	static int controlMode;
	static boolean hoverEnabled;
	static Actor hoveredActor;
	static int inputFrames;
	static InputHandler inputHandler;
	static boolean inputLockA;
	static boolean inputLockB;
	static boolean lockInput;
	static int poll() {
		return 0;
	}
	static void resetControls() {
	}
	static boolean scriptLock;
	static int scrollDelta;

	// ==== resources (declared for the build; filled by the step that joins it)
	/**
	 * The little-endian short at pos.
	 */
	static short readShort( byte[] data, int pos )
	{
		return (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
	}

	// ==== sound (declared for the build; filled by the step that joins it)
	static void playEffect(int a0, int a1, int a2, int a3, int a4, int a5, int a6) {
	}

	// ==== math (declared for the build; filled by the step that joins it)
	static int distance(Actor a0, Actor a1) {
		return 0;
	}

	// ==== geometry (declared for the build; filled by the step that joins it)
	static boolean actorTouches(Actor a0, int[] a1) {
		return false;
	}
	static boolean isInside(Actor a0, int[] a1) {
		return false;
	}
	static int[] safeArea;
	static void submitBox(int[] a0) {
	}

	// ==== level and tiles (declared for the build; filled by the step that joins it)
	static boolean isObstructed(int[] a0) {
		return false;
	}
	static int[] levelInfo;
	static void setTile(int a0, int a1, int a2) {
	}
	static int terrainAt(int a0, int a1) {
		return 0;
	}
	static int tileAt(int a0, int a1) {
		return 0;
	}
	static int tileAt(int a0) {
		return 0;
	}

	// ==== camera and view (declared for the build; filled by the step that joins it)
	static void applyBounds(int[] a0) {
	}
	static int cameraHomeX;
	static int cameraHomeY;
	static int[] cameraLimits;
	static int cameraOffsetX;
	static int cameraOffsetY;
	static int cameraSpeed;
	static int cameraX;
	static int cameraY;
	static Object defaultFocus;
	static Object defaultSetting;
	static boolean focusActive;
	static Actor focusedActor;
	static boolean holdCamera;
	static Actor hoverZone;
	static Object override;
	static void refreshView() {
	}
	static void resetCamera() {
	}
	static int screenToWorldX(int a0) {
		return 0;
	}
	static int screenToWorldY(int a0) {
		return 0;
	}
	static void setCamera(int a0, int a1) {
	}
	static void setCamera(int a0, int a1, int a2) {
	}
	static int toScreenX(int a0) {
		return 0;
	}
	static int toScreenY(int a0) {
		return 0;
	}
	static void updateCamera() {
	}
	static boolean viewDirty;
	static int viewTop;
	static int[] viewport;

	// ==== world and actors (declared for the build; filled by the step that joins it)
	static int actorCount;
	static Actor[] actorList;
	static int actorListCount;
	static Actor[] actorPool;
	static Actor[] actors;
	static boolean actorsChanged;
	static void addActor(Actor a0) {
	}
	static int alarmLevel;
	static int allActorCount;
	static Actor[] allActors;
	static int areaActorCount;
	static Actor[] areaActors;
	static int auxActorCount;
	static Actor[] auxActors;
	static int[] behaviorTypes;
	static boolean canInteract() {
		return false;
	}
	static int captureProgress;
	static int chainCount;
	static void clearTarget() {
	}
	static Actor companion;
	static int controllerCount;
	static UnitController[] controllers;
	static void deliverTo(Actor a0, int a1) {
	}
	static int effectCount;
	static UnitController[] enemies;
	static int enemyCount;
	static Actor[] entities;
	static int entityCount;
	static Actor findActor(int a0) {
		return null;
	}
	static Actor flowStart;
	static boolean forceRefresh;
	static int globalDelta;
	static Actor head;
	static Actor[] inactiveActors;
	static int inactiveCount;
	static boolean isPlayerStriking() {
		return false;
	}
	static int liveCount;
	static int markedCount;
	static Actor pendingTarget;
	static boolean pickupActive;
	static int pickupCount;
	static Actor[] pickups;
	static Player2 player;
	static boolean playerSafe;
	static void raiseAlarm() {
	}
	static void refreshActors() {
	}
	static void sendCommand(int a0) {
	}
	static int sightFlags;
	static Actor spawnActor(int a0, int a1, int a2, int a3) {
		return null;
	}
	static Actor spawnActor(int a0) {
		return null;
	}
	static void spawnEffect(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l) {
	}
	static Actor spawnProjectile(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, int a8, int a9) {
		return null;
	}
	static boolean subStepping;
	static int subSteps;
	static int timing;
	static Actor trackedActor;
	static int translateId(short a0) {
		return 0;
	}
	static int unitCount;
	static UnitController[] unitPool;
	static Actor[] units;
	static int walkSpeed;

	// ==== HUD (declared for the build; filled by the step that joins it)
	static boolean aimHintShown;
	static boolean bossFight;
	static boolean canRest;
	static int[] counter;
	static int counterAmount;
	static int counterValue;
	static boolean flagJ;
	static boolean guardPending;
	static boolean hideBars;
	static TrackPlayer hudSprite;
	static boolean largeIcon;
	static boolean markerShown;
	static boolean mountPrompt;
	static boolean optionB;
	static Object overlay;
	static int progressCount;
	static int progressTotal;
	static boolean scanHintShown;
	static void showBanner(int a0, int a1, int a2) {
	}
	static void showHint(int a0) {
	}
	static boolean showInteractPrompt;
	static void showMessage(UnitController a0, int a1) {
	}
	static void showOverlay() {
	}
	static int timerValue;
	static void toggleMap() {
	}
	static int total;
	static boolean useFixedHud() {
		return false;
	}
	static boolean usePrompt;
	static int viewMode;

	// ==== flags, options and progress (declared for the build; filled by the step that joins it)
	static int abilityMask;
	static boolean altMode;
	static void applyLevel(int a0) {
	}
	static int buildVariant;
	static int difficulty;
	static boolean fancyDeaths;
	static boolean isAlternateMode() {
		return false;
	}
	static boolean isModeActive() {
		return false;
	}
	static boolean isSpecialMode() {
		return false;
	}
	static boolean levelOver;
	static void nextStage() {
	}
	static void onGoalLost() {
	}
	static void onTimeUp() {
	}
	static boolean optionEnabled() {
		return false;
	}
	static int pendingLevel;
	static int savedAbilityMask;
	static void setNextStage(int a0) {
	}
	static void setStageReward(int a0) {
	}
	static void setStat(int a0, int a1, int a2) {
	}
	static int stage;
	static void stageFailed() {
	}
	static int switchesActivated;
	static boolean timeUp;
	static boolean worldFlag;

	// ==== screens and menus (declared for the build; filled by the step that joins it)
	static int confirmChoice;
	static int confirmPage;
	static boolean confirmShown;
	static String confirmText;
	static int confirmType;
	static int currentMode() {
		return 0;
	}
	static boolean extraSlotEnabled;
	static int firstVisibleItem;
	static boolean isMenuVisible() {
		return false;
	}
	static int itemCount;
	static int[] itemIds;
	static boolean menuLocked;
	static int menuState;
	static boolean menuVisible;
	static void openMenu() {
	}
	static Object[] pauseOptions;
	static TrackPlayer pauseOverlay;
	static Popup popup;
	static int previousScreen;
	static Object[] saveSlots;
	static int screenId;
	static int selectedItem;
	static void setMode(int a0) {
	}
	static ShopPanel shopPanel;
	static boolean storeEnabled;
	static void switchScreen(int a0, int a1, boolean a2) {
	}
	static int visibleItemCount;

	// ==== cheats and debug (declared for the build; filled by the step that joins it)
	static boolean cheatsAllowed;
	static boolean debugDraw;
	static String debugMessage;
	static int debugMessageTimer;
	static boolean showDebug;
	static boolean showLinks;
	static boolean showPaths;
	static void toggleCheat(int a0) {
	}

	// ==== scenes and scripts: the tracks TrackPlayer plays, read at start from /tracks.txt, and
	// the global tracks the world loop runs through updateScenes and paintScenes
	static TrackPlayer activeTrack;

	/**
	 * Script op 108: the actor the running scene is about; stop() of the global track lets go.
	 */
	static void attachTarget( Actor actor, short param )
	{
		focusActor = actor;
	}

	static void beginEvent()
	{
	}

	static void clearScene()
	{
	}

	static void closeMenu()
	{
	}

	static void endMenu()
	{
	}

	static MapTile eventNode;
	static int[] flags;

	static void flushMove()
	{
	}

	static Actor focusActor;
	static boolean hasPendingActor;

	static void moveUnit( int unit, int node )
	{
	}

	/**
	 * The number of argument bytes after an extended op code (100 and above).
	 */
	static int opLength( int op )
	{
		switch ( op ){
			case 103: case 109: case 114:
				return 2;
			case 101: case 104: case 105: case 106: case 108: case 110: case 112:
				return 4;
			case 100: case 111:
				return 6;
			case 102:
				return 9;
		}
		return 0;
	}

	static int packedTarget;
	static Actor pendingActor;
	static boolean pendingFlag;
	static int pendingTimer;

	static void queueEvent( int event )
	{
	}

	static void runEvent( int event )
	{
	}

	static boolean scriptFlag;
	static boolean scriptSignal;
	static boolean scriptToggle;
	static Actor selectedActor;
	static int sequenceIndex;
	static boolean skipLocked;
	static boolean skipPending;
	static int[] trackIds;
	static byte[][][] trackTable;

	static void trigger( int a, int b, int c )
	{
	}

	static void triggerEvent( int event )
	{
	}

	static void triggerEvent( int a, int b, int c )
	{
	}

	/**
	 * /tracks.txt: "track ID" starts a track and "layer" one of its layers; the other lines give
	 * the layer's bytes, N a byte and Ns a little-endian short; # starts a comment. Also makes the
	 * script flags and the dialogue listener.
	 */
	static void loadTracks() throws java.io.IOException
	{
		String data = new String(readResource("/tracks.txt"), "UTF-8");
		java.util.Vector tracks = new java.util.Vector();
		java.util.Vector ids = new java.util.Vector();
		java.util.Vector layers = null;
		java.io.ByteArrayOutputStream layer = null;
		for ( int start = 0; start < data.length(); ){
			int end = data.indexOf('\n', start);
			if ( end < 0 )
				end = data.length();
			String line = data.substring(start, end);
			start = end + 1;
			if ( line.indexOf('#') >= 0 )
				line = line.substring(0, line.indexOf('#'));
			line = line.replace('\t', ' ').trim() + " ";
			if ( layer != null && (line.startsWith("layer ") || line.startsWith("track ")) ){
				layers.addElement(layer.toByteArray());
				layer = null;
			}
			if ( line.startsWith("track ") ){
				layers = new java.util.Vector();
				tracks.addElement(layers);
				ids.addElement(new Integer(Integer.parseInt(line.substring(6).trim())));
				continue;
			}
			if ( line.startsWith("layer ") ){
				layer = new java.io.ByteArrayOutputStream();
				continue;
			}
			for ( int at = 0; at < line.length(); ){
				int next = line.indexOf(' ', at);
				String word = line.substring(at, next);
				at = next + 1;
				if ( word.length() == 0 )
					continue;
				if ( word.endsWith("s") ){
					int value = Integer.parseInt(word.substring(0, word.length() - 1));
					layer.write(value & 0xFF);
					layer.write(value >> 8 & 0xFF);
				} else
					layer.write(Integer.parseInt(word) & 0xFF);
			}
		}
		if ( layer != null )
			layers.addElement(layer.toByteArray());
		trackTable = new byte[tracks.size()][][];
		trackIds = new int[tracks.size()];
		for ( int i = 0; i < trackTable.length; i++ ){
			java.util.Vector track = (java.util.Vector) tracks.elementAt(i);
			trackTable[i] = new byte[track.size()][];
			track.copyInto(trackTable[i]);
			trackIds[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		flags = new int[32];
		dialogueListener = new DialogueListener();
	}

	/**
	 * One tick of the global tracks and the talk box; a track or box that has ended is dropped.
	 */
	static void updateScenes()
	{
		if ( hudSprite != null ){
			hudSprite.update(frameDelta);
			if ( hudSprite != null && hudSprite.isFinished() )
				hudSprite = null;
		}
		if ( activeTrack != null ){
			activeTrack.update(frameDelta);
			if ( activeTrack != null && activeTrack.isFinished() )
				activeTrack = null;
		}
		if ( activeDialogue != null ){
			activeDialogue.update();
			if ( activeDialogue != null && !activeDialogue.initialized )
				activeDialogue = null;
		}
	}

	/**
	 * The talk box and the two-option menu of the running scene, over the world.
	 */
	static void paintScenes( Graphics g )
	{
		if ( activeDialogue != null )
			activeDialogue.draw();
		if ( activeTrack != null )
			activeTrack.render(g);
	}

	// ==== dialogue: the talk box of a scene (a banner of layout 15; bubbles belong to actors)
	static Dialogue activeDialogue;
	static boolean dialogueAwaitingKey;
	static DialogueListener dialogueListener;

	/**
	 * Script command 18: the talk box closes (sliding out), which ends its wait.
	 */
	static void skipLine()
	{
		if ( activeDialogue != null )
			activeDialogue.active = false;
	}

	static UnitController talkingUnit;

	// ==== drawing (declared for the build; filled by the step that joins it)
	static void beginBlend(int a0) {
	}
	static int[] bossSheetIndex;
	static void clearScreen() {
	}
	static boolean clipToPlayfield;
	static void drawArc(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
	}
	static void drawMarker(Graphics a0, int a1, int a2, int a3, int a4) {
	}
	static void endBlend(int a0) {
	}
	static int[] enemySheetIndex;
	static int fade;
	static void flash(int a0) {
	}
	static Actor hiddenActor;
	static int iconFrame(int a0) {
		return 0;
	}
	static boolean isAltLayer() {
		return false;
	}
	static int playfieldHeight;
	static int[] propSheetIndex;
	static void redraw() {
	}
	static boolean redrawNeeded;
	static void selectStyle(int a0) {
	}
	static int sortKey(Actor a0) {
		return 0;
	}
	static int[] spriteIds;
	static int tintSize;
	static Object tintSource;
	static int tintX;
	static int tintY;
	static int[] trapSheetIndex;
	static int[] typeSheetIndex;
	static int[] unitSheetIndex;

	// ==== more members declared for the build
	static void applySetting(Object a0) {
	}
	static boolean canSee(int a0, int a1) {
		return false;
	}
	static void drawCounter(int a0, int a1, int a2, int a3) {
	}
	static void drawTinted(Graphics a0, Actor a1, Object a2, int a3, int a4, int a5, int a6, int a7) {
	}
	static void resetFlags( int[] flags )
	{
		for ( int i = 0; i < flags.length; i++ )
			flags[i] = 0;
	}
	/**
	 * A script coordinate in the game's own size scaled to the view: value * size / scriptSize.
	 */
	static int scaleCoord( int value, int size, int scriptSize )
	{
		return value * size / scriptSize;
	}
	static void setCameraLimits(int[] a0) {
	}
	static void setFocus(Object a0) {
	}
	static Actor spawnMessage(int a0, String a1) {
		return null;
	}

	static void applyDamage(Actor a0, int a1, int a2) {
	}

	static final class Popup { boolean isActive() { return false; } }
	static final class ShopPanel { boolean isOpen() { return false; } boolean itemSelected; }
	/**
	 * A talk box waiting for the fire key holds the global tracks until it has closed.
	 */
	static final class DialogueListener
	{
		void onDialogueStart()
		{
			if ( activeTrack != null )
				activeTrack.pause();
			if ( hudSprite != null )
				hudSprite.pause();
		}

		void onDialogueEnd()
		{
			if ( activeTrack != null )
				activeTrack.unpause();
			if ( hudSprite != null )
				hudSprite.unpause();
		}
	}
	static final class InputHandler { void reset() { } }

	static Display display;
	static Thread thread;
	static boolean running;
	static boolean paused;
	static Image buffer;
	static Graphics currentGraphics;

	static int frameDelta;
	static int tickMs;
	static int elapsed;
	static int spriteStep;
	static int frameCounter;
	static boolean slowMotion;
	static int slowFactor = 1;

	static int pointerX;
	static int pointerY;
	static int keysDown;
	static int keysHit;
	static int keysPressed;
	static int keysHeld;
	static int keysReleased;
	static int keyHoldTicks;

	static int screen;
	static int gameState;
	static boolean sfxEnabled = true;
	static boolean musicEnabled = true;
	static boolean soundLocked;

	static byte[] pack;
	static int[] packIndex;
	static int lastDataType;

	static short musicId;
	static int curveScale = 256;
	static int curveX;
	static int curveY;
	static final int[] DIRECTION_X = { 1, 1, 0, -1, -1, -1, 0, 1 };
	static final java.util.Random randomizer = new java.util.Random();
	static int[][] edgePoints = new int[2][2];
	static int[] tempBox = new int[4];
	static int[] tempRect = new int[4];
	static int[] tmpBounds = new int[4];
}
