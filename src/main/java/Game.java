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
		if ( screenId == 17 ) updateWorld();
	}

	private static void paintFrame( Graphics g )
	{
		g.setClip(0, 0, 800, 480);
		g.setColor(0);
		g.fillRect(0, 0, 800, 480);
		if ( screen == 4 )
			paintSplash();
		if ( screenId == 17 ) paintWorld(g);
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
	/**
	 * Plays a sound and covers the rectangle (x, y, w, h) in red at alpha percent for ms.
	 */
	static void playEffect( int id, int alpha, int ms, int x, int y, int w, int h ) {
		playSound(id);
		flashColour = alpha * 255 / 100 << 24 | 0xFF0000;
		flashTime = ms;
		flashBox[0] = x;
		flashBox[1] = y;
		flashBox[2] = w;
		flashBox[3] = h;
	}
	static int flashTime;
	static int flashColour;
	static int[] flashBox = new int[4];

	// ==== math
	/**
	 * Pixel distance between two actors' positions.
	 */
	static int distance( Actor a, Actor b )
	{
		return distance(a.posX, a.posY, b.posX, b.posY);
	}

	// ==== geometry
	/**
	 * The actor's position lies in the box.
	 */
	static boolean actorTouches( Actor actor, int[] box )
	{
		return containsPoint(actor.posX, actor.posY, box);
	}

	/**
	 * Boxes that moving units hand in each update; isObstructed tests them with the walls. The
	 * list starts empty each update.
	 */
	static void submitBox( int[] box )
	{
		if ( submittedCount < submittedBoxes.length )
			System.arraycopy(box, 0, submittedBoxes[submittedCount++], 0, 4);
	}

	static int[] safeArea = new int[4];
	static int[][] submittedBoxes = new int[40][4];
	static int submittedCount;

	// ==== level and tiles: /levelN.txt; terrain ids are 40 px tiles, 0 outside the map
	/**
	 * A wall (terrain 2) under the box, or a box a unit handed in this update.
	 */
	static boolean isObstructed( int[] box )
	{
		for ( int ty = (box[1] >> 8) / 40; ty <= (box[3] >> 8) / 40; ty++ )
			for ( int tx = (box[0] >> 8) / 40; tx <= (box[2] >> 8) / 40; tx++ )
				if ( tileAt(tx, ty) == 2 )
					return true;
		for ( int i = 0; i < submittedCount; i++ )
			if ( boxesOverlap(box, submittedBoxes[i]) )
				return true;
		return false;
	}

	/**
	 * [0] columns, [1] rows, [2] and [3] the largest x and y, [7] and [9] the smallest, in pixels.
	 */
	static int[] levelInfo;
	static short[] terrain;

	static void setTile( int x, int y, int id )
	{
		if ( x >= 0 && y >= 0 && x < levelInfo[0] && y < levelInfo[1] ){
			terrain[y * levelInfo[0] + x] = (short) id;
			Sprite.invalidateLayer(0);
		}
	}

	/**
	 * The terrain id at a pixel.
	 */
	static int terrainAt( int x, int y )
	{
		return x < 0 || y < 0 ? 0 : tileAt(x / 40, y / 40);
	}

	static int tileAt( int x, int y )
	{
		if ( terrain == null || x < 0 || y < 0 || x >= levelInfo[0] || y >= levelInfo[1] )
			return 0;
		return terrain[y * levelInfo[0] + x];
	}

	/**
	 * The terrain id of a tile index (row * columns + column).
	 */
	static int tileAt( int index )
	{
		return tileAt(index % levelInfo[0], index / levelInfo[0]);
	}

	/**
	 * Reads /levelN.txt: "size COLUMNS ROWS", "tiles SHEET" (frame n of the sheet draws terrain
	 * n), "map" and one line a row of terrain ids in base 36, "layer L" and rows of tile numbers
	 * for the tile layer L ('.' empty; layer 0 is the terrain unless given), and "actor TYPE
	 * DATA..." lines whose numbers are the short[] record Actor.create reads. The first type-0
	 * actor is the player.
	 */
	static void loadLevel( int level )
	{
		resetWorld();
		stage = level;
		String text;
		try{
			text = new String(readResource("/level" + level + ".txt"), "UTF-8");
		} catch ( java.io.IOException e ){
			throw new RuntimeException(e.toString());
		}
		int columns = 0, rows = 0, row = 0, layer = -1;
		for ( int start = 0; start < text.length(); ){
			int end = text.indexOf('\n', start);
			if ( end < 0 )
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if ( line.length() == 0 || line.charAt(0) == '#' )
				continue;
			if ( line.startsWith("size ") ){
				int space = line.indexOf(' ', 5);
				columns = Integer.parseInt(line.substring(5, space));
				rows = Integer.parseInt(line.substring(space + 1).trim());
				levelInfo = new int[10];
				levelInfo[0] = columns;
				levelInfo[1] = rows;
				levelInfo[2] = columns * 40;
				levelInfo[3] = rows * 40;
				terrain = new short[columns * rows];
				for ( int l = 0; l < 5; l++ ){
					Sprite.layerMaps[l] = null;
					Sprite.layerColumns[l] = columns;
					Sprite.layerRows[l] = rows;
				}
				Sprite.layerMaps[0] = terrain;
			} else if ( line.startsWith("tiles ") ){
				for ( int l = 0; l < 5; l++ )
					Sprite.layerTiles[l] = spriteSheets[Integer.parseInt(line.substring(6).trim())];
			} else if ( line.equals("map") ){
				layer = 0;
				row = 0;
			} else if ( line.startsWith("layer ") ){
				layer = Integer.parseInt(line.substring(6).trim());
				Sprite.layerMaps[layer] = new short[columns * rows];
				row = 0;
			} else if ( line.startsWith("actor ") ){
				layer = -1;
				short[] values = parseShorts(line.substring(6));
				short[] data = new short[values.length - 1];
				System.arraycopy(values, 1, data, 0, data.length);
				Actor actor = Actor.create(values[0], data);
				if ( values[0] == 0 && player == null )
					player = (Player2) actor;
			} else if ( layer >= 0 && row < rows ){
				short[] map = layer == 0 ? terrain : Sprite.layerMaps[layer];
				for ( int col = 0; col < columns && col < line.length(); col++ )
					map[row * columns + col] = (short) (line.charAt(col) == '.' ? -1 : Character.digit(line.charAt(col), 36));
				row++;
			}
		}
		for ( int l = 1; l < 5; l++ )
			if ( Sprite.layerMaps[l] == null )
				Sprite.layerTiles[l] = null;
		Actor.restorePathTargets();
		total = effectCount;
		companion = player;
		updatePlayerBoxes();
		setCameraLimits(cameraLimits);
		Player2.resetMapLimits();
		buildLists();
		resetCamera();
		findNearActors();
		cameraHomeX = cameraX;
		cameraHomeY = cameraY;
	}

	private static short[] parseShorts( String s )
	{
		short[] values = new short[s.length() / 2 + 1];
		int count = 0;
		for ( int i = 0; i < s.length(); ){
			while ( i < s.length() && s.charAt(i) == ' ' )
				i++;
			int from = i;
			while ( i < s.length() && s.charAt(i) != ' ' )
				i++;
			if ( i > from )
				values[count++] = (short) Integer.parseInt(s.substring(from, i));
		}
		short[] result = new short[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * Forgets the last level: its actors, lists, counters, camera and end state.
	 */
	private static void resetWorld()
	{
		for ( int i = 0; i < allActorCount; i++ )
			allActors[i] = null;
		allActorCount = actorCount = unitCount = enemyCount = pickupCount = 0;
		player = null;
		companion = null;
		head = null;
		flowStart = null;
		hoverZone = null;
		focusedActor = null;
		trackedActor = null;
		hiddenActor = null;
		pendingTarget = null;
		hudSprite = null;
		chainCount = 1;
		effectCount = markedCount = switchesActivated = 0;
		counter = new int[5];
		alarmLevel = 0;
		captureProgress = 0;
		levelOver = false;
		levelResult = 0;
		nextLevel = -1;
		timeUp = false;
		mapShown = false;
		focusActive = false;
		holdCamera = false;
		bannerText = null;
		flashTime = 0;
		for ( int i = 0; i < Actor.entryCount; i++ )
			Actor.pool[i] = null;
		Actor.entryCount = 0;
		for ( int i = 0; i < Actor.idCounter; i++ )
			Actor.units[i] = null;
		Actor.idCounter = 0;
		Actor.clearWayPoints();
		Actor.boostTime = 0;
		Actor.lastPart = null;
		Actor.stopFreeze();
	}

	// ==== camera and view: cameraX and cameraY are the view's top left in pixels
	/**
	 * Sets the box to the view.
	 */
	static void applyBounds( int[] box )
	{
		if ( box != null )
			System.arraycopy(viewport, 0, box, 0, 4);
	}
	static int cameraHomeX;
	static int cameraHomeY;
	/**
	 * The view's smallest x and y and largest x and y in pixels; a largest of 0 leaves the level's.
	 */
	static int[] cameraLimits = new int[4];
	static int cameraOffsetX = -400;
	static int cameraOffsetY = -240;
	static int cameraSpeed;
	static int cameraX;
	static int cameraY;
	static Object defaultFocus;
	static Object defaultSetting;
	static boolean focusActive;
	/**
	 * The actor the camera follows instead of the player.
	 */
	static Actor focusedActor;
	static boolean holdCamera;
	static Actor hoverZone;
	static Object override;

	/**
	 * Takes a camera position set directly into the view box and the tile layers.
	 */
	static void refreshView()
	{
		viewport[0] = cameraX << 8;
		viewport[1] = cameraY << 8;
		viewport[2] = cameraX + 800 << 8;
		viewport[3] = cameraY + 480 << 8;
		for ( int l = 0; l < 5; l++ ){
			Sprite.layerScrollX[l] = cameraX;
			Sprite.layerScrollY[l] = cameraY;
		}
		viewTop = cameraY;
	}

	/**
	 * The camera follows the player again with it at the centre of the view.
	 */
	static void resetCamera()
	{
		focusedActor = null;
		holdCamera = false;
		cameraOffsetX = -400;
		cameraOffsetY = -240;
		updateCamera();
	}

	static int screenToWorldX( int x )
	{
		return x + cameraX << 8;
	}

	static int screenToWorldY( int y )
	{
		return y + cameraY << 8;
	}

	/**
	 * Moves the view to (x, y), kept within the camera limits and the level.
	 */
	static void setCamera( int x, int y )
	{
		int maxX = (cameraLimits[2] != 0 ? cameraLimits[2] : levelInfo[2] - 800);
		int maxY = (cameraLimits[3] != 0 ? cameraLimits[3] : levelInfo[3] - 480);
		int minX = max(cameraLimits[0], levelInfo[7]);
		int minY = max(cameraLimits[1], levelInfo[9]);
		cameraX = clamp(x, minX, max(minX, maxX));
		cameraY = clamp(y, minY, max(minY, maxY));
		refreshView();
	}

	/**
	 * Mode 0 moves the view to (x, y); any other mode keeps the followed actor at screen (x, y).
	 */
	static void setCamera( int x, int y, int mode )
	{
		if ( mode == 0 ){
			setCamera(x, y);
			return;
		}
		cameraOffsetX = -x;
		cameraOffsetY = -y;
		updateCamera();
	}

	static int toScreenX( int x )
	{
		return (x >> 8) - cameraX;
	}

	static int toScreenY( int y )
	{
		return (y >> 8) - cameraY;
	}

	/**
	 * Follows the focused actor, or the player, unless the camera is held.
	 */
	static void updateCamera()
	{
		Actor focus = focusedActor != null ? focusedActor : player;
		if ( holdCamera || focus == null )
			setCamera(cameraX, cameraY);
		else
			setCamera((focus.posX >> 8) + cameraOffsetX, (focus.posY >> 8) + cameraOffsetY);
	}
	static boolean viewDirty;
	static int viewTop;
	/**
	 * [0..3] the view box in fixed point; script coordinates scale by [7]/[8] in x, [9]/[10] in y.
	 */
	static int[] viewport = { 0, 0, 0, 0, 0, 0, 0, 800, 800, 480, 480 };

	// ==== world and actors: allActors holds every actor of the level; the lists below are built
	// from it whenever actorsChanged is set
	/**
	 * Actors within half a view of the view; at 60 no more shots are made.
	 */
	static int actorCount;
	static Actor[] actors = new Actor[500];
	static boolean actorsChanged;

	static void addActor( Actor actor )
	{
		if ( allActorCount == allActors.length ){
			Actor[] bigger = new Actor[allActorCount * 2];
			System.arraycopy(allActors, 0, bigger, 0, allActorCount);
			allActors = bigger;
		}
		allActors[allActorCount++] = actor;
		actorsChanged = true;
	}
	static int alarmLevel;
	static int allActorCount;
	static Actor[] allActors = new Actor[500];
	/**
	 * The behaviour of a unit kind (type 4's stats[0]), as dispatchUpdate reads it.
	 */
	static int[] behaviorTypes = { 2, 17, 23, 55, 0, 0, 0 };

	static boolean canInteract()
	{
		return player.canInteract();
	}
	static int captureProgress;
	static int chainCount = 1;

	static void clearTarget()
	{
		player.lockedTarget = null;
	}
	static Actor companion;

	/**
	 * Hands the actor its part: it wakes.
	 */
	static void deliverTo( Actor actor, int kind )
	{
		actor.refresh();
	}
	static int effectCount;
	/**
	 * The guards' controllers.
	 */
	static UnitController[] enemies = new UnitController[100];
	static int enemyCount;

	/**
	 * The actor with an id (a record's data[1]) while it is listed, or null; spawned actors have
	 * none (-1).
	 */
	static Actor findActor( int id )
	{
		if ( id < 0 )
			return null;
		for ( int i = 0; i < allActorCount; i++ )
			if ( allActors[i].frameCounter2 == id )
				return allActors[i];
		return null;
	}
	static Actor flowStart;
	static boolean forceRefresh;
	static int globalDelta;
	static Actor head;

	static boolean isPlayerStriking()
	{
		return player.isShooting();
	}
	static int markedCount;
	static Actor pendingTarget;
	static boolean pickupActive;
	static int pickupCount;
	/**
	 * The shots (type 2).
	 */
	static Actor[] pickups = new Actor[500];
	static Player2 player;
	static boolean playerSafe;

	/**
	 * Every guard takes up the alarm level.
	 */
	static void raiseAlarm()
	{
		for ( int i = 0; i < enemyCount; i++ )
			enemies[i].stats[16] = alarmLevel;
	}

	static void refreshActors()
	{
		actorsChanged = true;
	}

	/**
	 * An order is acknowledged by its sound.
	 */
	static void sendCommand( int sound )
	{
		playSound(sound);
	}
	static int sightFlags;

	/**
	 * A new actor of a type at a world point, made from a record with no id that puts kind where
	 * the type reads its kind: data[0] for shots, the animation data[5] on sheet 0 for effects
	 * (type 7), data[4] for the rest.
	 */
	static Actor spawnActor( int x, int y, int type, int kind )
	{
		short[] data = new short[32];
		data[0] = (short) type;
		data[1] = -1;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[6] = 20;
		data[7] = 20;
		if ( type == 2 ){
			data[0] = (short) kind;
			data[6] = 0;
		} else if ( type == 7 )
			data[5] = (short) kind;
		else
			data[4] = (short) kind;
		Actor actor = Actor.create(type, data);
		if ( actor != null ){
			actor.posX = x;
			actor.posY = y;
		}
		return actor;
	}

	static Actor spawnActor( int type )
	{
		return spawnActor(0, 0, type, 0);
	}

	/**
	 * An actor of a type at (x, y) moving at (vx, vy) px per update with acceleration ax.
	 */
	static void spawnEffect( int type, int x, int y, int height, int vx, int vy, int ax, int x2, int y2, int direction, int flags, int depth )
	{
		Actor actor = spawnActor(x, y, type, 0);
		if ( actor == null )
			return;
		actor.deltaX = vx;
		actor.velocityY = vy;
		actor.accelX = ax;
		actor.flags |= flags & 0x600;
		actor.setAction(depth);
	}

	/**
	 * A shot (type 2) of a kind (the low byte of kind) from (x, y) at an angle, drawn at depth;
	 * stats[8..11] hold the segment from the shooter at (fromX, fromY) to it. A shot not from the
	 * player's side is aimed at the player (its target). Null once 60 actors are near the view.
	 */
	static Actor spawnProjectile( int kind, int angle, int x, int y, int depth, int fromX, int fromY, boolean friendly, int extra, int flags )
	{
		short[] data = new short[10];
		data[0] = (short) (kind & 0xFF);
		data[1] = -1;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[4] = (short) (SHOT_SPEED * cos(angle) >> 8);
		data[5] = (short) (SHOT_SPEED * sin(angle) >> 8);
		data[6] = (short) (40 << 8);
		data[7] = (short) depth;
		data[8] = (short) angle;
		data[9] = (short) extra;
		Actor shot = Actor.create(2, data);
		if ( shot == null )
			return null;
		shot.posX = x;
		shot.posY = y;
		shot.stats[8] = fromX;
		shot.stats[9] = fromY;
		shot.stats[10] = x;
		shot.stats[11] = y;
		shot.flags |= flags & 0x610;
		shot.target = friendly ? null : player;
		// the shot's sprites: actorB flies (drawn for kinds 8 and 18), actorC marks the tracer
		shot.actorB = new Sprite(spriteSheets[0], 0, 0);
		shot.actorB.setAnimation(shot.stats[0], -1);
		shot.actorC = new Sprite(spriteSheets[0], 0, 0);
		shot.actorC.setAnimation(shot.stats[0], -1);
		return shot;
	}
	static boolean subStepping;
	static int subSteps = 1;
	static int timing = 1;
	static Actor trackedActor;

	/**
	 * A record's speed in pixels per update, in fixed point.
	 */
	static int translateId( short speed )
	{
		return speed << 8;
	}
	static int unitCount;
	/**
	 * The actors that fight: the player, soldiers, turrets, blindages, RTS units and guards.
	 */
	static Actor[] units = new Actor[500];
	static int walkSpeed = 512;
	private static final int SHOT_SPEED = 12;

	/**
	 * Drops the actors marked for removal and builds the lists again.
	 */
	static void buildLists()
	{
		int kept = 0;
		for ( int i = 0; i < allActorCount; i++ ){
			Actor actor = allActors[i];
			if ( (actor.flags & 0x8000) != 0 && actor != player )
				actor.release();
			else
				allActors[kept++] = actor;
		}
		for ( int i = kept; i < allActorCount; i++ )
			allActors[i] = null;
		allActorCount = kept;
		unitCount = enemyCount = pickupCount = 0;
		for ( int i = 0; i < allActorCount; i++ ){
			Actor actor = allActors[i];
			switch ( actor.type ){
				case 8:
					enemies[enemyCount] = (UnitController) actor;
					((UnitController) actor).sightMask = 1 << (enemyCount & 31);
					enemyCount++;
				case 0:
				case 3:
				case 12:
				case 22:
				case 27:
					units[unitCount++] = actor;
					break;
				case 2:
					pickups[pickupCount++] = actor;
					break;
			}
		}
		actorsChanged = false;
	}

	/**
	 * The actors within half a view of the view.
	 */
	static void findNearActors()
	{
		actorCount = 0;
		for ( int i = 0; i < allActorCount; i++ ){
			Actor actor = allActors[i];
			if ( isInView(actor.posX, actor.posY, viewport[0] - (400 << 8), viewport[1] - (240 << 8),
					viewport[2] + (400 << 8), viewport[3] + (240 << 8)) && (actor.flags & 0x8000) == 0 )
				actors[actorCount++] = actor;
		}
	}

	/**
	 * One update of play: every actor (a suspended one, flag 0x20, only as far as its update lets
	 * it), the chain, the freeze, the camera, what the guards see, and the level's end when time
	 * is up.
	 */
	static void updateWorld()
	{
		if ( levelResult != 0 )
			return;
		submittedCount = 0;
		int count = allActorCount;
		for ( int i = 0; i < count; i++ ){
			Actor actor = allActors[i];
			if ( (actor.flags & 0x8000) != 0 )
				continue;
			// zones and triggers test their box (bounds) without making it
			if ( actor.type >= 100 || actor.sprite == null || actor.type == 9 || actor.type == 10
					|| actor.type >= 33 && actor.type <= 36 )
				actor.updateBox(3);
			actor.update(!actor.isActive2());
			if ( actor == player )
				updatePlayerBoxes();
		}
		if ( head == null )
			findChainHead();
		if ( head != null )
			Actor.tickAll();
		Actor.tickFreeze();
		if ( actorsChanged )
			buildLists();
		updateScenes();
		updateCamera();
		findNearActors();
		updateSight();
		bossFight = false;
		for ( int i = 0; i < actorCount; i++ )
			if ( actors[i].type == 11 && !Actor.isFinished(actors[i]) )
				bossFight = true;
		progressCount = switchesActivated;
		progressTotal = markedCount;
		if ( bannerTime > 0 )
			bannerTime--;
		if ( flashTime > 0 )
			flashTime -= frameDelta;
		if ( timeUp )
			stageFailed();
	}

	/**
	 * A chain of type-110 nodes (stats[6] 0) starts when its first node (stats[7] 1) wakes:
	 * it becomes the head and levelOver is set until the chain's end clears both.
	 */
	private static void findChainHead()
	{
		for ( int i = 0; i < allActorCount; i++ ){
			Actor node = allActors[i];
			if ( node.type == 110 && node.stats[6] == 0 && node.stats[7] == 1 && node.isActive2()
					&& node.state == 0 && (node.flags & 0x8000) == 0 ){
				head = node;
				chainCount = 1;
				levelOver = true;
				return;
			}
		}
	}

	/**
	 * The player's boxes, which the other actors test against, for where it stands now.
	 */
	static void updatePlayerBoxes()
	{
		for ( int kind = 0; kind < 4; kind++ )
			player.updateBox(kind);
	}

	/**
	 * sightFlags gets the bit (sightMask) of each guard within 320 px of the player, on the
	 * player's layer and facing it, with no wall between.
	 */
	private static void updateSight()
	{
		sightFlags = 0;
		for ( int i = 0; i < enemyCount; i++ ){
			UnitController guard = enemies[i];
			int dx = player.posX - guard.posX;
			if ( distance(guard, player) <= 320 && !Actor.differInactive(guard, player)
					&& (dx < 0) == guard.isFlipX() && clearLine(guard.posX, guard.posY, player.posX, player.posY) )
				sightFlags |= guard.sightMask;
		}
	}

	/**
	 * No wall tile (terrain 2) on the line between two world points.
	 */
	static boolean clearLine( int x1, int y1, int x2, int y2 )
	{
		int steps = distance(x1, y1, x2, y2) / 20 + 1;
		for ( int i = 0; i <= steps; i++ )
			if ( terrainAt((x1 + (x2 - x1) / steps * i) >> 8, (y1 + (y2 - y1) / steps * i) >> 8) == 2 )
				return false;
		return true;
	}

	/**
	 * The level's picture: tile layers 0 to 3 (layer 1 when inside), the actors not hidden (flag
	 * 0x10) in depth order through Actor's own sorting, then the HUD.
	 */
	static void paintWorld( Graphics g )
	{
		currentGraphics = g;
		g.setClip(0, 0, 800, 480);
		Actor.clearTrail();
		Sprite.drawLayer(g, 0);
		if ( isAltLayer() )
			Sprite.drawLayer(g, 1);
		Sprite.drawLayer(g, 2);
		Sprite.drawLayer(g, 3);
		Actor.resetActive();
		for ( int i = 0; i < allActorCount && i < 500; i++ )
			if ( (allActors[i].flags & 0x8000) == 0 && allActors[i].visible && !allActors[i].isHidden() )
				Actor.addActive(i);
		Actor.sortActive();
		for ( int i = 0; i < Actor.counter; i++ ){
			allActors[Actor.activeIndices[i]].paint(g);
			g.setClip(0, 0, 800, 480);
		}
		paintHud(g);
		paintScenes(g);
	}

	// ==== HUD: the player's health, counters, timers, messages, banners and prompts
	static boolean aimHintShown;
	static boolean bossFight;
	static boolean canRest;
	/**
	 * [4] the items (pickups of kind 0) taken; total is how many the level holds.
	 */
	static int[] counter = new int[5];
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

	/**
	 * Shows text id for seconds seconds across the top, in a colour (0xFFFF white).
	 */
	static void showBanner( int id, int seconds, int colour )
	{
		bannerText = getText(id);
		bannerTime = seconds * 1000 / GameConstants.baseValue;
		bannerColour = colour == 0xFFFF ? 0xFFFFFF : 0xFFCC00;
	}

	static void showHint( int id )
	{
		showBanner(id, 3, 0xFFFF);
	}
	static boolean showInteractPrompt;

	/**
	 * The unit says a text over its head.
	 */
	static void showMessage( UnitController unit, int id )
	{
		unit.startText(id, 0);
	}

	/**
	 * Draws the level map now (an actor asks for it while it paints).
	 */
	static void showOverlay()
	{
		paintMap(currentGraphics);
	}
	static int timerValue;

	/**
	 * The level map stays over the play until toggled off.
	 */
	static void toggleMap()
	{
		mapShown = !mapShown;
	}
	static int total;

	/**
	 * Prompts are drawn over the actor that asks for them.
	 */
	static boolean useFixedHud()
	{
		return false;
	}
	static boolean usePrompt;
	static int viewMode;
	static boolean mapShown;
	static String bannerText;
	static int bannerTime;
	static int bannerColour;

	/**
	 * Health at the top left, the items and switches counters under it, the timers, the
	 * messages actors speak, the banner and the prompt asked for in this update.
	 */
	static void paintHud( Graphics g )
	{
		FrameLoader font = fonts[5];
		font.setPalette(0);
		if ( player != null && player.stats[7] > 0 && !hideBars ){
			int health = clamp(player.stats[8], 0, player.stats[7]);
			setColor(0x80000000);
			fillRect(g, 8, 8, 164, 16);
			g.setColor(0xCC2020);
			g.fillRect(10, 10, 160 * health / player.stats[7], 12);
			g.setColor(0xFFFFFF);
			g.drawRect(10, 10, 160, 12);
		}
		int y = 30;
		if ( total > 0 ){
			font.drawString(g, getText(277) + " " + counter[4] + "/" + total, 10, y, Graphics.TOP | Graphics.LEFT);
			y += 22;
		}
		if ( progressTotal > 0 )
			font.drawString(g, progressCount + "/" + progressTotal, 10, y, Graphics.TOP | Graphics.LEFT);
		if ( Actor.boostTime > 0 && Actor.boostMax > 0 )
			Actor.drawTimerBar();
		Actor.drawWaveStatus(g);
		for ( int i = 0; i < allActorCount; i++ )
			if ( allActors[i].label != null )
				allActors[i].paintText(g);
		if ( mapShown )
			paintMap(g);
		if ( bannerTime > 0 && bannerText != null ){
			fonts[3].setPalette(0);
			fonts[3].drawString(g, bannerText, 400, 60, Graphics.TOP | Graphics.HCENTER);
		}
		if ( showInteractPrompt || usePrompt || mountPrompt )
			font.drawString(g, getText(275), 400, 440, Graphics.TOP | Graphics.HCENTER);
		showInteractPrompt = usePrompt = false;
		if ( flashTime > 0 ){
			setColor(flashColour);
			fillRect(g, flashBox[0], flashBox[1], flashBox[2], flashBox[3]);
		}
	}

	/**
	 * The terrain, 4 px a tile, with the player as a white dot.
	 */
	private static void paintMap( Graphics g )
	{
		int columns = levelInfo[0], rows = levelInfo[1];
		int x0 = 800 - columns * 4 - 10, y0 = 10;
		for ( int row = 0; row < rows; row++ )
			for ( int col = 0; col < columns; col++ ){
				int id = terrain[row * columns + col];
				g.setColor(id == 2 ? 0x808080 : id == 0 ? 0 : 0x305030);
				g.fillRect(x0 + col * 4, y0 + row * 4, 4, 4);
			}
		g.setColor(0xFFFFFF);
		g.fillRect(x0 + (player.posX >> 8) / 10 - 1, y0 + (player.posY >> 8) / 10 - 1, 3, 3);
	}

	// ==== flags, options and progress; the level's end: levelResult 1 once it is won (nextLevel
	// the level to play next, stageReward its reward), 2 once it is lost
	static int abilityMask;
	static boolean altMode;

	static void applyLevel( int level )
	{
		pendingLevel = level;
	}
	static int buildVariant;
	static int difficulty;
	static boolean fancyDeaths;

	static boolean isAlternateMode()
	{
		return altMode;
	}

	static boolean isModeActive()
	{
		return Mode.current() != 0;
	}

	static boolean isSpecialMode()
	{
		return false;
	}
	/**
	 * A chain of nodes is under way (see findChainHead).
	 */
	static boolean levelOver;
	static int levelResult;
	static int nextLevel = -1;
	static int stageReward;

	/**
	 * A scene ends the level: won, on to the level after this one.
	 */
	static void nextStage()
	{
		setNextStage(stage + 1);
	}

	/**
	 * The escorted ones are lost: the level is lost.
	 */
	static void onGoalLost()
	{
		stageFailed();
	}

	static void onTimeUp()
	{
		timeUp = true;
	}

	static boolean optionEnabled()
	{
		return false;
	}
	static int pendingLevel;
	static int savedAbilityMask;

	/**
	 * The level is won; the next one to play is level.
	 */
	static void setNextStage( int level )
	{
		nextLevel = level;
		levelResult = 1;
	}

	static void setStageReward( int reward )
	{
		stageReward = reward;
	}

	/**
	 * A player statistic: kind 2 is the player's stats, so value goes into player.stats[index].
	 */
	static void setStat( int kind, int index, int value )
	{
		if ( kind == 2 )
			player.stats[index] = value;
	}
	static int stage;

	static void stageFailed()
	{
		levelResult = 2;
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

	static void beginEvent() {
	}
	static void clearScene() {
	}
	static void closeMenu() {
	}
	static void endMenu() {
	}
	static MapTile eventNode;
	static int[] flags;
	static void flushMove() {
	}
	static Actor focusActor;
	static boolean hasPendingActor;
	static void moveUnit(int a0, int a1) {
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
	static void queueEvent(int a0) {
	}
	static void runEvent(int a0) {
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
	static void trigger(int a0, int a1, int a2) {
	}
	static void triggerEvent(int a0) {
	}
	static void triggerEvent(int a0, int a1, int a2) {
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
	/**
	 * MIDP draws have no blend modes: a blended draw is drawn plain.
	 */
	static void beginBlend( int mode ) {
	}
	static int[] bossSheetIndex = { 48 };
	static void clearScreen() {
	}
	static boolean clipToPlayfield;
	/**
	 * A beam width px wide from (x1, y1) to (x2, y2) in an RGB colour at an alpha.
	 */
	static void drawArc( Graphics g, int width, int x1, int y1, int x2, int y2, int rgb, int alpha, int alpha2 ) {
		int vertical = abs(x2 - x1) > abs(y2 - y1) ? 1 : 0;
		for ( int i = -width / 2; i < width - width / 2; i++ )
			drawLine(g, x1 + i * (1 - vertical), y1 + i * vertical, x2 + i * (1 - vertical), y2 + i * vertical, alpha << 24 | rgb);
	}
	/**
	 * The outline of a w x h box at (x, y) in the colour selectStyle chose.
	 */
	static void drawMarker( Graphics g, int x, int y, int w, int h ) {
		g.setColor(markerColour);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
	static void endBlend( int mode ) {
	}
	static int[] enemySheetIndex = { 43, 43 };
	static int fade;
	static void flash(int a0) {
	}
	static Actor hiddenActor;
	/**
	 * The frame of an icon in the font sheet 3: frames 6 and 7 are the two options of a scene's
	 * menu.
	 */
	static int iconFrame( int icon ) {
		return icon;
	}
	/**
	 * Inside a hovered place (focusActive) the actors with flag 1024 are the ones shown.
	 */
	static boolean isAltLayer() {
		return focusActive;
	}
	static int playfieldHeight = 480;
	static int[] propSheetIndex = { 47, 53 };
	static void redraw() {
		redrawNeeded = true;
	}
	static boolean redrawNeeded;
	/**
	 * The marker colour: style 0 white, 1 green, 2 red.
	 */
	static void selectStyle( int style ) {
		markerColour = style == 1 ? 0x40FF40 : style == 2 ? 0xFF4040 : 0xFFFFFF;
	}
	static int markerColour = 0xFFFFFF;
	/**
	 * Actors of one depth are drawn from the top of the screen down.
	 */
	static int sortKey( Actor actor ) {
		return actor.posY;
	}
	static int[] spriteIds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49 };
	static int tintSize;
	static Object tintSource;
	static int tintX;
	static int tintY;
	static int[] trapSheetIndex = { 46, 46 };
	/**
	 * The sheet of each actor type, -1 for types drawn otherwise.
	 */
	static int[] typeSheetIndex = typeSheets();
	/**
	 * The sheet of a unit kind: kinds 0 to 3 units (type 4), 4 switches, 5 type 31, 6 props (39).
	 */
	static int[] unitSheetIndex = { 44, 44, 44, 44, 45, 50, 51 };

	private static int[] typeSheets()
	{
		int[] sheets = new int[115];
		int[] pairs = { 0, 14, 1, 15, 5, 16, 6, 17, 9, 18, 11, 19, 12, 20, 14, 21, 15, 22, 17, 23, 18, 24, 20, 25,
				21, 26, 22, 27, 23, 28, 24, 29, 25, 31, 26, 32, 28, 33, 29, 34, 30, 35, 32, 37, 33, 38, 34, 40, 35, 41,
				37, 42 };
		for ( int i = 0; i < sheets.length; i++ )
			sheets[i] = -1;
		for ( int i = 0; i < pairs.length; i += 2 )
			sheets[pairs[i]] = pairs[i + 1];
		return sheets;
	}

	// ==== more members declared for the build
	static void applySetting(Object a0) {
	}
	/**
	 * A guard sees the player when its bit is among those updateSight set.
	 */
	static boolean canSee( int mask, int flags ) {
		return (mask & flags) != 0;
	}
	/**
	 * "value/amount" centred over (x, y).
	 */
	static void drawCounter( int x, int y, int value, int amount ) {
		fonts[5].setPalette(0);
		fonts[5].drawString(currentGraphics, value + "/" + amount, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
	/**
	 * Draws the actor with its frame covered by an ARGB colour, level percent of its strength.
	 */
	static void drawTinted( Graphics g, Actor actor, Object source, int argb, int x, int y, int size, int level ) {
		actor.refreshSprite();
		Sprite sprite = actor.sprite;
		if ( sprite == null || sprite.getFrameCount() == 0 )
			return;
		sprite.data.getBounds(tintBox, sprite.animationIndex, sprite.frameIndex, sprite.posX, sprite.posY, sprite.flags);
		setColor((argb >>> 24) * clamp(level, 0, 100) / 100 << 24 | argb & 0xFFFFFF);
		fillRect(g, tintBox[0], tintBox[1], tintBox[2] - tintBox[0], tintBox[3] - tintBox[1]);
	}
	static int[] tintBox = new int[4];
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
	/**
	 * Sets the limits to the level's: the view stays on the map.
	 */
	static void setCameraLimits( int[] limits ) {
		limits[0] = levelInfo[7];
		limits[1] = levelInfo[9];
		limits[2] = levelInfo[2] - 800;
		limits[3] = levelInfo[3] - 480;
	}
	/**
	 * The camera follows the actor given; null is the player.
	 */
	static void setFocus( Object focus ) {
		focusedActor = (Actor) focus;
	}
	/**
	 * A message at the player (a type-101 actor) saying text id and the suffix.
	 */
	static Actor spawnMessage( int id, String suffix ) {
		Actor message = spawnActor(player.posX, player.posY, 101, 0);
		message.type = 101;
		message.startText(id, 0);
		message.label = message.label + suffix;
		message.savedBox[1] = message.label.length();
		return message;
	}

	/**
	 * Damage from no actor: the target takes amount as its kind of hit.
	 */
	static void applyDamage( Actor target, int kind, int amount ) {
		target.applyEffect(target, amount, kind, 0, 0, 0);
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
