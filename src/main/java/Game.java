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
		// The Canvas takes the whole screen, which the rotated 800x480 buffer fills.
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
			// A missing resource ends start-up with an unchecked exception.
			throw new RuntimeException(e.toString());
		}
		SoundManager.loadAllSounds();
		// Screens need the sheets, texts and layouts loaded above.
		startScreens(this);
	}

	final void resume()
	{
		paused = false;
		display.setCurrent(this);
		// Only the first resume starts the loop thread; later ones just unpause it.
		if ( thread == null ){
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	static void pause()
	{
		paused = true;
		// Keys are dropped so that none still counts as held after the pause.
		clearKeys();
		// This does nothing outside a level (screen 17).
		openMenu();
		SoundManager.stopAllSounds();
	}

	static void shutdown()
	{
		SoundManager.stopAllSounds();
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
				// frameDelta is the wall time since the previous loop, sleep included.
				frameDelta = (int)(now - last);
				tickMs = frameDelta;
				elapsed = frameDelta;
				// In slow motion, slowFactor divides and must not be 0.
				spriteStep = slowMotion ? frameDelta / slowFactor : frameDelta;
				frameCounter++;
				// Keys are latched before the update, so one frame's update sees one fixed key
				// state.
				pollKeys();
				updateFrame();
				SoundManager.playNextSound();
				paintFrame(currentGraphics);
				repaint();
				// serviceRepaints waits until paint has copied the buffer, so the next update does
				// not draw over it mid-copy.
				serviceRepaints();
			}
			// This is updated while paused too, so the first frame after resuming measures one
			// loop, not the whole pause.
			last = now;
			long wait = GameConstants.tickMillis - (System.currentTimeMillis() - now);
			try{
				// The loop sleeps at least 1 ms, even when a frame overran the tick, so other
				// threads get to run.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch ( InterruptedException e ){
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	private static void updateFrame()
	{
		updateScreen();
		inputHandler.updateFrame();
	}

	private static void paintFrame( Graphics g )
	{
		// The full picture is reset every frame, because screens and actors leave their own clips.
		g.setClip(0, 0, 800, 480);
		g.setColor(0);
		g.fillRect(0, 0, 800, 480);
		paintScreen(g);
		paintDebug(g);
		// The fade is drawn last, so it covers the debug text too.
		drawFade();
	}

	protected final void paint( Graphics g )
	{
		if ( buffer != null )
			g.drawRegion(buffer, 0, 0, 800, 480, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * KeypadCheatController hands on the landscape pointer position each frame (-9999 for none);
	 * in mode 6 a touch held down puts the player's cursor on that point of the view.
	 */
	final void updatePointer( int x, int y )
	{
		// -9999 means no pointer.
		if ( mode == 6 && KeypadCheatController.touchActive && x != -9999 ){
			player.cursorX = cameraX + x;
			player.cursorY = cameraY + y;
		}
	}

	/**
	 * The game is drawn at its own size, so values need no scaling.
	 */
	static int scaleValue( int value )
	{
		return value;
	}

	// ---- angles: AngleUnits.angle360 units per turn, y down, 0 pointing right; sin and cos
	// are fixed point with 256 = 1.0

	static int sin( int angle )
	{
		int full = AngleUnits.angle360;
		// The table is built on first use: 256 entries from -256 to 256, rounded half away from
		// zero. sin(32) is 181 and sin(64) is 256.
		if ( sineTable == null ){
			int[] table = new int[full];
			for ( int i = 0; i < full; i++ ){
				double s = Math.sin(i * 2 * Math.PI / full) * 256;
				table[i] = (int) (s < 0 ? s - 0.5 : s + 0.5);
			}
			sineTable = table;
		}
		// Negative angles wrap: -1 reads entry 255.
		return sineTable[(angle % full + full) % full];
	}

	static int cos( int angle )
	{
		// cos(0) reads sin(64), which is 256.
		return sin(angle + AngleUnits.angle90);
	}

	/**
	 * The angle of the vector (dx, dy), in [0, angle360); 0 for a zero vector.
	 */
	static int angleOf( int dx, int dy )
	{
		// Magnitudes work in the first quadrant; the signs mirror the result afterwards.
		int ax = dx < 0 ? -dx : dx;
		int ay = dy < 0 ? -dy : dy;
		if ( ax == 0 && ay == 0 )
			return 0;
		// the angle from the x axis within the first quadrant, found on the sine table
		int quarter = AngleUnits.angle90;
		int a = 0;
		// This steps a up while direction a + 1 is still at or below the vector, i.e. tan(a + 1)
		// <= ay / ax. Long keeps the products from overflowing.
		while ( a < quarter && (long) sin(a + 1) * ax <= (long) cos(a + 1) * ay )
			a++;
		// The cross products with directions a and a + 1 pick the nearer of the two.
		if ( a < quarter && (long) sin(a + 1) * ax - (long) cos(a + 1) * ay
				< (long) cos(a) * ay - (long) sin(a) * ax )
			a++;
		// The mirrors give (-1, 0) 128, (0, 1) 64 and (0, -1) 256 - 64 = 192.
		if ( dx < 0 )
			a = AngleUnits.angle180 - a;
		if ( dy < 0 )
			a = AngleUnits.angle360 - a;
		// Maps 256 back to 0, e.g. for (1000, -1), where a is 0.
		return a % AngleUnits.angle360;
	}

	/**
	 * Degrees in [0, 360) of an angle in game units, for degree arithmetic on angleOf results.
	 */
	static int angleToDegrees( int angle )
	{
		int full = AngleUnits.angle360;
		// Precision is lost: 64 gives 90, but angle(30), which is 21, comes back as 29.
		return (angle % full + full) % full * 360 / full;
	}

	static int[] sineTable;

	// ---- sprite sheets, fonts, texts and layouts: sheet i is read from /sheetI.txt when it
	// exists; the fonts are sheets too

	static void loadResources() throws java.io.IOException
	{
		// Sheets 0 to 59; a missing file leaves its slot null.
		spriteSheets = new FrameLoader[60];
		for ( int i = 0; i < spriteSheets.length; i++ ){
			if ( Game.class.getResourceAsStream("/sheet" + i + ".txt") != null )
				spriteSheets[i] = new FrameLoader("/sheet" + i + ".txt");
		}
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
			// An id must be a non-negative decimal. If an id appears twice, its later line wins.
			int id = Integer.parseInt(line.substring(0, space));
			if ( id >= table.length ){
				String[] bigger = new String[id + 1];
				System.arraycopy(table, 0, bigger, 0, table.length);
				table = bigger;
			}
			// The text is everything after the first space, kept untrimmed.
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
		// Ids above the highest in /texts.txt throw.
		return texts[id];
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
			// The trailing space lets indexOf find the end of the last word. A blank line becomes
			// length 1.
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
					// The first bare number names the layout (below 40), and the next one the
					// element. A line needs both, or element -1 throws.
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
		// -1 loops the animation and 1 plays it once.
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
		// The clip goes back to the full picture, not to the clip that was set before.
		resetClip(currentGraphics, 0, 0, 800, 480);
	}

	/**
	 * Draws lineCount lines (-1: all) from firstLine of text wrapped to a layout element's width,
	 * in its font at its place and anchor, moved by (dx, dy).
	 */
	static void drawText( String text, int layout, int element, int dx, int dy, int firstLine, int lineCount )
	{
		int[] e = layouts[layout][element];
		FrameLoader font = spriteSheets[e[7]];
		font.drawWrapped(currentGraphics, text, font.wrapText(text, e[5], 0), e[2] + dx, e[3] + dy, firstLine, lineCount,
				e[8] == 0 ? Graphics.TOP | Graphics.LEFT : e[8]);
	}

	// ---- drawing into currentGraphics, in 800x480 landscape coordinates; a colour with an alpha
	// byte other than 0 and 255 is drawn translucent, through images (drawRGB would not blend)

	static void setColor( int argb )
	{
		color = argb;
		// Graphics keeps only the RGB part; fillRect reads the alpha from color.
		currentGraphics.setColor(argb & 0xFFFFFF);
	}

	static void setColor( int r, int g, int b )
	{
		// The result has alpha 0, which fillRect draws opaque.
		setColor(r << 16 | g << 8 | b);
	}

	static void fillRect( int x, int y, int w, int h )
	{
		fillRect(currentGraphics, x, y, w, h);
	}

	static void fillRect( Graphics g, int x, int y, int w, int h )
	{
		int alpha = color >>> 24;
		// Alpha 0 counts as opaque, so a plain 0xRRGGBB fills solid.
		if ( alpha == 0 || alpha == 255 ){
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			return;
		}
		// tiled with a translucent image of the colour, inside the clip
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// Whole 32 px tiles may run past the rectangle; the clip cuts them to size.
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
		// One tile is cached. Switching colour, or size between rects (32) and lines (1), rebuilds
		// it.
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
		// One dot is drawn per step along the longer axis: (0, 0) to (10, 4) gives 11 dots, and a
		// zero-length line one dot.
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
		// Rounds up so that the fade completes: speed 8 gives 32, reaching 255 in 8 updates. speed
		// must be above 0.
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
		// A fade out is done at black; anything else is done when clear.
		return fadeState == 1 ? fadeLevel == 255 : fadeLevel == 0;
	}

	static void drawFade()
	{
		if ( fadeLevel <= 0 )
			return;
		// Full black is drawn opaque. Below 255, fadeLevel becomes the alpha of black.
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
		// The prompt shows for 12 frames of every 16.
		if ( frameCounter % 16 < 12 ){
			spriteSheets[3].setPalette(0);
			spriteSheets[3].drawString(currentGraphics, getText(1), 400, 330, Graphics.HCENTER | Graphics.TOP);
		}
	}

	static Sprite splashSprite;
	static FrameLoader[] spriteSheets;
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
		// Digits 0 to 9 take bits 0 to 9.
		if ( keyCode >= 48 && keyCode <= 57 )
			return 1 << (keyCode - 48);
		switch ( keyCode ){
			// Soft keys, * and # take bits 15 to 20.
			case -6: return 1 << 15;
			case -7: return 1 << 16;
			case 42: return 1 << 17;
			case 35: return 1 << 18;
			case -11: return 1 << 19;
			case -12: return 1 << 20;
		}
		int action = 0;
		try{
			// getGameAction throws for codes the platform does not know; those keys map to no bit.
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
		// keysHit gathers the presses since the last poll on the event thread. keysDown follows
		// what is down now.
		int previous = keysHeld;
		keysPressed = keysHit;
		keysHit = 0;
		// A key pressed and released before this poll still counts as held for this frame.
		keysHeld = keysDown | keysPressed;
		// Released means held last frame but not now.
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
			// Each mask pairs a digit with its game action: 1028 = bit 2 | bit 10 (up), 2304 = bit
			// 8 | bit 11 (down), 4112 = bit 4 | bit 12 (left), 8256 = bit 6 | bit 13 (right),
			// 16416 = bit 5 | bit 14 (fire).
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
		// The key is removed from every set, so it counts again only when pressed anew.
		keysPressed &= ~mask;
		keysHeld &= ~mask;
		keysHit &= ~mask;
		keysDown &= ~mask;
	}

	// ---- sound: ids below 8 are music, the rest effects; channel 0 and 1 are sounds 6 and 7,
	// channel 2 the music (SoundManager.soundChannelMap)

	static void playSound( int id )
	{
		// A count of 1 plays the effect once.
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

	static void stopMusic()
	{
		stopSound(2);
	}

	static void stopSound( int channel )
	{
		// Only a sound that belongs to the channel is stopped, but stopAllSounds then stops every
		// sound.
		int id = SoundManager.getCurrentSoundId();
		for ( int i = 0; i < SoundManager.soundChannelMap.length; i++ )
			if ( SoundManager.soundChannelMap[i][0] == id && SoundManager.soundChannelMap[i][1] == channel )
				SoundManager.stopAllSounds();
	}

	static void setVolume( int channel, int level )
	{
		try{
			javax.microedition.media.control.VolumeControl volume = (javax.microedition.media.control.VolumeControl)
					SoundManager.currentPlayer.getControl("VolumeControl");
			// Levels 0 to 255 map to 0 to 100: 128 gives 50. Without a player or control, the call
			// does nothing.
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
		// With 8 fractional bits, 3 px is 768.
		return value << 8;
	}

	static int fromFixed( int value )
	{
		// The shift rounds down: -1 gives -1, not 0.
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
		// Fractions are dropped before squaring, and long holds the squares: (0, 0) to (768, 1024)
		// gives 5.
		long dx = (x2 - x1) >> 8;
		long dy = (y2 - y1) >> 8;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Point at t (0..curveScale) on the quadratic curve from (x0, y0) through the control point
	 * (x1, y1) to (x2, y2), left in curveX and curveY.
	 */
	static void curvePoint( int x0, int y0, int x1, int y1, int x2, int y2, int t )
	{
		long u = curveScale - t;
		long s = (long) curveScale * curveScale;
		// t 0 gives the start and t curveScale the end. At t 128 of 256 the point is (p0 + 2 * p1
		// + p2) / 4.
		curveX = (int) ((u * u * x0 + 2 * u * t * x1 + (long) t * t * x2) / s);
		curveY = (int) ((u * u * y0 + 2 * u * t * y1 + (long) t * t * y2) / s);
	}

	/**
	 * One of eight directions, 0 right and counting clockwise (y points down).
	 */
	static int directionOf( int dx, int dy )
	{
		int ax = abs(dx), ay = abs(dy);
		// A ratio of 2/5 counts as along the axis: (10, 3) gives 0, (10, 5) gives 1.
		if ( ay * 5 < ax * 2 )
			return dx < 0 ? 4 : 0;
		if ( ax * 5 < ay * 2 )
			return dy < 0 ? 6 : 2;
		if ( dx > 0 )
			return dy > 0 ? 1 : 7;
		// A zero vector reaches this line and gives 5.
		return dy > 0 ? 3 : 5;
	}

	static int dirX( int direction )
	{
		return DIRECTION_X[direction & 7];
	}

	static int dirY( int direction )
	{
		// The x table shifted two places: dirY(2) is 1 (down), dirY(6) is -1 (up).
		return DIRECTION_X[(direction + 6) & 7];
	}

	/**
	 * A random int from low up to, not including, high.
	 */
	static int randomRange( int low, int high )
	{
		// >>> 1 makes the value non-negative before the modulo. An empty range gives low.
		return high <= low ? low : low + (randomizer.nextInt() >>> 1) % (high - low);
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
		// A real box at (0, 0, 0, 0) is also empty, as is null.
		return box == null || (box[0] | box[1] | box[2] | box[3]) == 0;
	}

	static boolean overlapsHorizontally( int[] a, int[] b )
	{
		// The test is strict, so boxes that only touch at an edge do not overlap. containsPoint
		// includes edges.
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
		return isInRect(x, y, box[0], box[1], box[2], box[3]);
	}

	static boolean isInRect( int x, int y, int x1, int y1, int x2, int y2 )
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
			// An empty box is replaced, so the union does not stretch to the origin.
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
		if ( isInRect(x, y, x1, y1, x2, y2) )
			return 0;
		float dx = x - cx, dy = y - cy;
		float low = -Float.MAX_VALUE, high = Float.MAX_VALUE;
		if ( dx != 0 ){
			// This clips the line to the rectangle slab by slab: low is where it enters and high
			// where it leaves, as multiples of (dx, dy) from (cx, cy).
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
			// The rows are swapped, not copied, so read edgePoints again after each call rather
			// than keep its rows.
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
		// An entry runs to the next offset, less its type byte: offsets 0 and 10 give 9 data
		// bytes. index must be below packIndex.length - 1.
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

	// ==== lifecycle
	/**
	 * Script op 31 asks the game to resume: the next frame closes the menu open over the level.
	 */
	static boolean requestResume;

	// ==== input
	static boolean hoverEnabled;
	static Actor hoveredActor;
	static boolean inputLockA;
	static boolean inputLockB;
	static boolean lockInput;
	static int poll() {
		return 0;
	}
	static boolean scriptLock;

	// ==== resources
	/**
	 * The little-endian short at pos.
	 */
	static short readShort( byte[] data, int pos )
	{
		// Bytes 0x34 0x12 give 0x1234.
		return (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
	}

	// ==== sound
	/**
	 * Plays a sound and covers the rectangle (x, y, w, h) in red at alpha percent for ms.
	 */
	static void playEffect( int id, int alpha, int ms, int x, int y, int w, int h ) {
		playSound(id);
		// Percent becomes an alpha byte: 50 gives 127. Shift binds after the arithmetic.
		flashColour = alpha * 255 / 100 << 24 | 0xFF0000;
		flashTime = ms;
		// flashBox holds x, y, width and height, not the corners used by boxes.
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
		// Only 40 boxes per update are kept, and later ones are dropped. The box is copied, so the
		// caller may reuse its array.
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
		// Fixed point becomes pixels, then 40 px tiles. The range is inclusive, so a box edge
		// exactly on a tile boundary also tests the next tile.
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
			// The terrain layer is redrawn after a change. Tiles outside the map are ignored.
			Sprite.invalidateLayer(0);
		}
	}

	/**
	 * The terrain id at a pixel.
	 */
	static int terrainAt( int x, int y )
	{
		// -10 / 40 is 0 in Java, so the sign test stops pixels just left of or above the map from
		// reading column or row 0.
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
		// Index 25 in a 10-column map is column 5, row 2.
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
				// "size" must come before "map" and "layer", which size their rows from it.
				int space = line.indexOf(' ', 5);
				columns = Integer.parseInt(line.substring(5, space));
				rows = Integer.parseInt(line.substring(space + 1).trim());
				levelInfo = new int[10];
				levelInfo[0] = columns;
				levelInfo[1] = rows;
				levelInfo[2] = columns * 40;
				levelInfo[3] = rows * 40;
				terrain = new short[columns * rows];
				// Every tile layer takes the map's size and starts empty, except terrain.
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
				// The first type-0 actor must be a Player2.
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
		// Path targets are restored only here, once every actor exists.
		Actor.restorePathTargets();
		itemTotal = itemsLoaded;
		companion = player;
		updatePlayerBoxes();
		// The limits come before resetCamera, which clamps with them.
		setCameraLimits(cameraLimits);
		Player2.resetMapLimits();
		buildLists();
		resetCamera();
		// This runs after resetCamera, whose view box it searches.
		findNearActors();
		// The start view is kept as the camera's home.
		cameraHomeX = cameraX;
		cameraHomeY = cameraY;
	}

	private static short[] parseShorts( String s )
	{
		// Each number needs a digit and a space, so length / 2 + 1 slots suffice.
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
		allActorCount = actorCount = unitCount = enemyCount = projectileCount = 0;
		player = null;
		companion = null;
		chainHead = null;
		flowStart = null;
		hoverZone = null;
		focusedActor = null;
		trackedActor = null;
		hiddenActor = null;
		pendingTarget = null;
		hudTrack = null;
		chainCount = 1;
		itemsLoaded = markedCount = switchesActivated = 0;
		counter = new int[5];
		alarmLevel = 0;
		captureProgress = 0;
		chainRunning = false;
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
		for ( int i = 0; i < Actor.minionCount; i++ )
			Actor.minions[i] = null;
		Actor.minionCount = 0;
		Actor.clearWayPoints();
		Actor.timeLeft = 0;
		Actor.minionSpawner = null;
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
	/**
	 * Minus half the view centres the followed actor.
	 */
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
		// The addition binds before the shift: cameraX 100 gives 25600 to 230400.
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
		// A largest limit of 0 falls back to the level size less the view.
		int minX = max(cameraLimits[0], levelInfo[7]);
		int minY = max(cameraLimits[1], levelInfo[9]);
		// max keeps the clamp valid when the level is narrower than the view: a 600 px level gives
		// maxX -200, so x stays at minX.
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
		// The offsets are negated: mode 1 with (400, 240) centres the actor.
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
			// Doubles the list; actorsChanged makes buildLists take the new actor.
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
		actor.wake();
	}
	static int itemsLoaded;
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
			if ( allActors[i].id == id )
				return allActors[i];
		return null;
	}
	static Actor flowStart;
	static boolean forceRefresh;
	static int globalDelta;
	static Actor chainHead;

	static boolean isPlayerStriking()
	{
		return player.isShooting();
	}
	static int markedCount;
	static Actor pendingTarget;
	static boolean pickupActive;
	static int projectileCount;
	/**
	 * The shots (type 2).
	 */
	static Actor[] projectiles = new Actor[500];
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
		// The record holds whole pixels; the exact fixed-point position is set after create.
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[6] = 20;
		data[7] = 20;
		if ( type == 2 ){
			// A shot reads its kind from data[0], in place of the type.
			data[0] = (short) kind;
			data[6] = 0;
		} else if ( type == 7 )
			data[5] = (short) kind;
		else
			data[4] = (short) kind;
		Actor actor = Actor.create(type, data);
		// create may give null, and callers get that null.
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
		// Speed 12 scaled by the table: angle 0 gives 12 px, angle 32 gives 12 * 181 >> 8 = 8.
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
		// Only flags 0x610 carry over.
		shot.flags |= flags & 0x610;
		shot.target = friendly ? null : player;
		// the shot's sprites: spriteB flies (drawn for kinds 8 and 18), spriteC marks the tracer
		shot.spriteB = new Sprite(spriteSheets[0], 0, 0);
		shot.spriteB.setAnimation(shot.stats[0], -1);
		shot.spriteC = new Sprite(spriteSheets[0], 0, 0);
		shot.spriteC.setAnimation(shot.stats[0], -1);
		return shot;
	}
	static boolean subStepping;
	static int subSteps = 1;
	static int timing = 1;
	static Actor trackedActor;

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
			// The player is never released, even when marked.
			if ( (actor.flags & 0x8000) != 0 && actor != player )
				actor.release();
			else
				allActors[kept++] = actor;
		}
		for ( int i = kept; i < allActorCount; i++ )
			allActors[i] = null;
		allActorCount = kept;
		unitCount = enemyCount = projectileCount = 0;
		for ( int i = 0; i < allActorCount; i++ ){
			Actor actor = allActors[i];
			switch ( actor.type ){
				case 8:
					// The sight bit repeats every 32 guards: guard 32 shares guard 0's bit.
					enemies[enemyCount] = (UnitController) actor;
					((UnitController) actor).sightMask = 1 << (enemyCount & 31);
					enemyCount++;
				// Type 8 falls through with no break, so guards are listed as units as well.
				case 0:
				case 3:
				case 12:
				case 22:
				case 27:
					units[unitCount++] = actor;
					break;
				case 2:
					projectiles[projectileCount++] = actor;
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
			// The view is widened by half its size on each side: 1600 x 960 px in all.
			if ( isInRect(actor.posX, actor.posY, viewport[0] - (400 << 8), viewport[1] - (240 << 8),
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
		// Units hand in their boxes again every update.
		submittedCount = 0;
		// The count is taken first, so actors added during the loop first update next time.
		int count = allActorCount;
		for ( int i = 0; i < count; i++ ){
			Actor actor = allActors[i];
			if ( (actor.flags & 0x8000) != 0 )
				continue;
			// zones and triggers test their box (bounds) without making it
			if ( actor.type >= 100 || actor.sprite == null || actor.type == 9 || actor.type == 10
					|| actor.type >= 33 && actor.type <= 36 )
				actor.updateBox(3);
			actor.update(!actor.isAwake());
			// rest spots met later in this update allow the player's next rest
			if ( actor == player ){
				updatePlayerBoxes();
				canRest = false;
			}
		}
		for ( int i = 0; i < projectileCount; i++ )
			projectiles[i].checkWaitExit();
		if ( chainHead == null )
			findChainHead();
		if ( chainHead != null )
			Actor.tickAll();
		Actor.tickFreeze();
		// Lists are rebuilt before the scenes, the camera and sight read them.
		if ( actorsChanged )
			buildLists();
		updateScenes();
		if ( talkingUnit != null && talkingUnit.label == null )
			talkingUnit = null;
		// The camera moves before findNearActors, so that search uses this update's view.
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
		// flashTime counts milliseconds, while bannerTime counts updates.
		if ( flashTime > 0 )
			flashTime -= frameDelta;
		// A time-up loss is set last, after the update has run.
		if ( timeUp )
			stageFailed();
	}

	/**
	 * A chain of type-110 nodes (stats[6] 0) starts when its first node (stats[7] 1) wakes:
	 * it becomes the chainHead and chainRunning is set until the chain's end clears both.
	 */
	private static void findChainHead()
	{
		for ( int i = 0; i < allActorCount; i++ ){
			Actor node = allActors[i];
			// The first matching node in allActors order becomes the head.
			if ( node.type == 110 && node.stats[6] == 0 && node.stats[7] == 1 && node.isAwake()
					&& node.state == 0 && (node.flags & 0x8000) == 0 ){
				chainHead = node;
				chainCount = 1;
				chainRunning = true;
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
			// A guard flipped in x counts as facing left, and must be for a player with dx < 0.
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
		// Samples lie about 20 px apart, half a tile: distance 100 gives 6 steps and 7 samples,
		// both ends included.
		int steps = distance(x1, y1, x2, y2) / 20 + 1;
		for ( int i = 0; i <= steps; i++ )
			if ( terrainAt((x1 + (x2 - x1) / steps * i) >> 8, (y1 + (y2 - y1) / steps * i) >> 8) == 2 )
				return false;
		return true;
	}

	/**
	 * The level's picture: tile layers 0 to 3 (layer 1 when inside), the actors not hidden (flag
	 * 0x10) in depth order through Actor's own sorting, with the chains of nodes they head, then
	 * the HUD.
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
		// Only the first 500 actors can be drawn.
		for ( int i = 0; i < allActorCount && i < 500; i++ )
			if ( (allActors[i].flags & 0x8000) == 0 && allActors[i].visible && !allActors[i].isHidden() )
				Actor.addActive(i);
		Actor.sortActive();
		for ( int i = 0; i < Actor.activeCount; i++ ){
			Actor actor = allActors[Actor.activeIndices[i]];
			actor.paint(g);
			// The clip is reset after each actor, because painting may change it.
			g.setClip(0, 0, 800, 480);
			if ( actor.type == 110 && actor.stats[6] == 1 && actor.stats[7] == 1 && actor.isAwake() )
				actor.updateChain();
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
	static TrackPlayer hudTrack;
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
		// Seconds become updates at tickMillis each.
		bannerTime = seconds * 1000 / GameConstants.tickMillis;
		// Only 0xFFFF gives white; any other value gives 0xFFCC00.
		bannerColour = colour == 0xFFFF ? 0xFFFFFF : 0xFFCC00;
	}

	static void showHint( int id )
	{
		showBanner(id, 3, 0xFFFF);
	}
	static boolean showInteractPrompt;

	/**
	 * The unit says a text over its head; it is the talking unit until the text is gone.
	 */
	static void showMessage( UnitController unit, int id )
	{
		talkingUnit = unit;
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
	static int itemTotal;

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
		FrameLoader font = spriteSheets[5];
		font.setPalette(0);
		if ( player != null && player.stats[7] > 0 && !hideBars ){
			// Health is clamped for the bar: 30 of 120 fills 40 of its 160 px.
			int health = clamp(player.stats[8], 0, player.stats[7]);
			setColor(0x80000000);
			fillRect(g, 8, 8, 164, 16);
			g.setColor(0xCC2020);
			g.fillRect(10, 10, 160 * health / player.stats[7], 12);
			g.setColor(0xFFFFFF);
			g.drawRect(10, 10, 160, 12);
		}
		int y = 30;
		if ( itemTotal > 0 ){
			font.drawString(g, getText(277) + " " + counter[4] + "/" + itemTotal, 10, y, Graphics.TOP | Graphics.LEFT);
			y += 22;
		}
		if ( progressTotal > 0 )
			font.drawString(g, progressCount + "/" + progressTotal, 10, y, Graphics.TOP | Graphics.LEFT);
		if ( Actor.timeLeft > 0 && Actor.timeLimit > 0 )
			Actor.drawTimerBar();
		Actor.drawWaveStatus(g);
		for ( int i = 0; i < allActorCount; i++ )
			if ( allActors[i].label != null )
				allActors[i].paintText(g);
		if ( mapShown )
			paintMap(g);
		if ( bannerTime > 0 && bannerText != null ){
			spriteSheets[3].setPalette(0);
			spriteSheets[3].drawString(g, bannerText, 400, 60, Graphics.TOP | Graphics.HCENTER);
		}
		if ( showInteractPrompt || usePrompt || mountPrompt )
			font.drawString(g, getText(275), 400, 440, Graphics.TOP | Graphics.HCENTER);
		// These prompts must be asked for again every update to stay on screen.
		showInteractPrompt = usePrompt = false;
		if ( flashTime > 0 ){
			setColor(flashColour);
			fillRect(g, flashBox[0], flashBox[1], flashBox[2], flashBox[3]);
		}
		inputHandler.paintButtons(g);
	}

	/**
	 * The terrain, 4 px a tile, with the player as a white dot.
	 */
	private static void paintMap( Graphics g )
	{
		int columns = levelInfo[0], rows = levelInfo[1];
		// Tiles are 4 px at the top right, 10 px from the edges.
		int x0 = 800 - columns * 4 - 10, y0 = 10;
		for ( int row = 0; row < rows; row++ )
			for ( int col = 0; col < columns; col++ ){
				int id = terrain[row * columns + col];
				g.setColor(id == 2 ? 0x808080 : id == 0 ? 0 : 0x305030);
				g.fillRect(x0 + col * 4, y0 + row * 4, 4, 4);
			}
		g.setColor(0xFFFFFF);
		// Pixels divided by 10 match the 4 px a 40 px tile gets.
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
	static boolean chainRunning;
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

	// ==== screens and menus
	// screenId: 4 splash, 22 sound prompt, 6 main menu, 30 level list, 10 stage list, 21 loading,
	// 3 tutorial, 17 in game, 12 pause, 20 options panel, 25 options, 16 settings, 15 help, 28 and
	// 18 credits, 8 shop, 7 inventory, 23 notice, 26 win, 27 result, 11 continue, 14 scores, 13
	// ranking. KeypadCheatController lays out the taps of each screen and turns them into keys:
	// list items and full-screen buttons press 5 (with selectedItem or confirmChoice set), the
	// soft key buttons -6 on the left and -7 on the right (-11 or -12 in its place on some screens).

	private static final int STAGE_COUNT = 4;
	private static final int[] MENU_ENTRIES = { 84, 79, 76, 75, 86, 299, 108, 81 };
	private static final int[] PRODUCTS = { 190, 191, 192 };
	/**
	 * 5, fire and the left soft key (16416 | bit 15).
	 */
	private static final int KEY_OK = 49184;
	/**
	 * Bits 16, 19 and 20: the right soft key and codes -11 and -12.
	 */
	private static final int KEY_BACK = 1638400;
	private static final int KEY_MENU = 32768;
	/**
	 * Each direction is a digit plus its game action, as in keyMask.
	 */
	private static final int KEY_UP = 1028;
	private static final int KEY_DOWN = 2304;
	private static final int KEY_LEFT = 4112;
	private static final int KEY_RIGHT = 8256;
	/**
	 * The high bit marks a locked list entry and leaves the index in the low bits.
	 */
	private static final int LOCKED = 0x80000000;

	static int screenId;
	static int previousScreen;
	static int gameState;
	/**
	 * Frames shown of the current screen.
	 */
	static int screenTimer;
	/**
	 * The highlighted entry of a list: moved by keys, and by touch through selectedItem.
	 */
	static int menuCursor;
	static int selectedItem = -1;
	static int itemCount;
	static int[] itemIds;
	static int firstVisibleItem;
	static int visibleItemCount;
	static boolean confirmShown;
	static int confirmType;
	static String confirmText;
	static int confirmPage;
	static int confirmChoice = -1;
	/**
	 * The screen id of the menu open over the level (12 while paused), else 0.
	 */
	static int menuState;
	/**
	 * Scripts hide and lock the in-game menu button during scenes.
	 */
	static boolean menuVisible = true;
	static boolean menuLocked;
	static int[] pauseOptions = { 116, 117, 118, 119 };
	static int[] continueOptions = { 135, 136, 137 };
	static boolean extraSlotEnabled = true;
	static TrackPlayer pauseOverlay;
	static Popup popup;
	static ShopPanel shopPanel = new ShopPanel();
	/**
	 * The in-game store key needs this as well as Store.isAvailable().
	 */
	static boolean storeEnabled = true;
	static int mode;
	static KeypadCheatController inputHandler;
	/**
	 * Drag step on the scrolling panel this frame; -9999 for none.
	 */
	static int scrollDelta = -9999;

	/**
	 * Stages are the level files /level0.txt, /level1.txt...; each STAGE_COUNT of them make a
	 * level of the level list.
	 */
	static int stageTotal;
	static int levelCount;
	static int chosenLevel;
	static int chosenStage;
	static boolean levelLoaded;
	static int helpPage;
	static int tutorialPage;
	static int scrollOffset;
	static int noticeText;
	static int stageTime;
	static int stageScore;
	static boolean newBest;

	// progress, kept in the record store
	static boolean soundAsked;
	static boolean tutorialSeen;
	static int unlockedStages = 1;
	static int[] bestScores;
	static int[] rankScores = new int[6];
	static int[] rankStages = { -1, -1, -1, -1, -1, -1 };
	static int ownedProducts;

	private static void startScreens( Game game )
	{
		inputHandler = KeypadCheatController.getInstance(game);
		// Stages are counted from /level0.txt up to the first missing file.
		while ( Game.class.getResourceAsStream("/level" + stageTotal + ".txt") != null )
			stageTotal++;
		// Rounds up: 10 stages make 3 levels.
		levelCount = (stageTotal + STAGE_COUNT - 1) / STAGE_COUNT;
		bestScores = new int[stageTotal];
		loadProgress();
		switchScreen(4, -2, false);
	}

	/**
	 * Shows a screen and sets up its list; previous is recorded as the screen to go back to, -2
	 * for the current one. Negative screens (-4 normal, -5 swap) change the in-game controls,
	 * whose touch buttons are then laid out again.
	 */
	static void switchScreen( int screen, int previous, boolean fade )
	{
		inputHandler.needsRebuild = true;
		// Negative screens only rebuild the touch buttons; the screen stays.
		if ( screen < 0 )
			return;
		previousScreen = previous == -2 ? screenId : previous;
		screenId = screen;
		screenTimer = 0;
		menuCursor = 0;
		selectedItem = -1;
		confirmShown = false;
		firstVisibleItem = 0;
		if ( fade ){
			// A faded switch starts fully black and fades in.
			fadeLevel = 255;
			fadeIn();
		}
		switch ( screen ){
			case 6:
				gameState = 0;
				menuState = 0;
				itemIds = MENU_ENTRIES;
				itemCount = MENU_ENTRIES.length;
				break;
			case 30:
				itemCount = levelCount;
				itemIds = new int[levelCount];
				for ( int i = 0; i < levelCount; i++ )
					itemIds[i] = i | (i * STAGE_COUNT < unlockedStages ? 0 : LOCKED);
				menuCursor = chosenLevel;
				break;
			case 10:
				// The last level may hold fewer stages: with 10 stages, level 2 lists 2.
				itemCount = min(STAGE_COUNT, stageTotal - chosenLevel * STAGE_COUNT);
				menuCursor = chosenStage;
				break;
			case 8:
				itemIds = PRODUCTS;
				itemCount = PRODUCTS.length;
				break;
			case 7:
				// owned products first: KeypadCheatController gives slot i the item index i
				itemIds = new int[8];
				itemCount = 0;
				for ( int i = 0; i < PRODUCTS.length; i++ )
					if ( (ownedProducts & 1 << i) != 0 )
						itemIds[itemCount++] = PRODUCTS[i];
				for ( int i = itemCount; i < 8; i++ )
					itemIds[i] = LOCKED;
				break;
			case 14:
				itemCount = min(STAGE_COUNT, stageTotal - chosenLevel * STAGE_COUNT);
				break;
			case 13:
				itemCount = 0;
				while ( itemCount < rankStages.length && rankStages[itemCount] >= 0 )
					itemCount++;
				break;
			case 11:
				itemCount = continueOptions.length;
				break;
			case 12:
				itemCount = pauseOptions.length;
				break;
			case 22:
				gameState = 3;
				break;
		}
		visibleItemCount = itemCount;
		// the menus' music (sound 0) plays outside the level from the sound prompt on
		if ( screen != 4 && gameState != 1 && gameState != 2 && SoundManager.getCurrentSoundId() != 0 ){
			setSound((short) 0);
			setLoop(-1);
		}
	}

	static void setMode( int value )
	{
		mode = value;
	}

	static int currentMode()
	{
		return mode;
	}

	static boolean isMenuVisible()
	{
		return menuVisible;
	}

	/**
	 * Opens the pause menu over the level.
	 */
	static void openMenu()
	{
		if ( screenId != 17 )
			return;
		// gameState is set before switchScreen, so its music check keeps the level's music.
		gameState = 2;
		switchScreen(12, -2, false);
		menuState = 12;
	}

	/**
	 * Closes the menu open over the level and plays on.
	 */
	static void closeMenu()
	{
		if ( menuState == 0 )
			return;
		// As in openMenu, gameState goes first, so switching back does not start menu music.
		gameState = 1;
		menuState = 0;
		switchScreen(17, -2, false);
	}

	/**
	 * Ends the game's last scene: the level is left for the credits.
	 */
	static void endMenu()
	{
		saveProgress();
		gameState = 0;
		// gameState 0 first, so the credits start menu music.
		switchScreen(28, 6, false);
		menuState = 0;
	}

	static void resetControls()
	{
		clearKeys();
		scrollDelta = -9999;
	}

	public final void pointerPressed( int x, int y )
	{
		KeypadCheatController.getInstance(this).onTouchPressed(x, y);
	}

	public final void pointerDragged( int x, int y )
	{
		KeypadCheatController.getInstance(this).onTouchDragged(x, y);
	}

	public final void pointerReleased( int x, int y )
	{
		KeypadCheatController.getInstance(this).onTouchReleased(x, y);
	}

	/**
	 * One frame of the current screen; the touch layer runs after it, so a key it presses is
	 * read next frame together with the selection the tap made.
	 */
	private static void updateScreen()
	{
		screenTimer++;
		// The resume asked for by a script is handled at the start of a frame.
		if ( requestResume ){
			requestResume = false;
			closeMenu();
		}
		// Only a fade in advances here.
		if ( fadeState == 2 )
			updateFade();
		if ( debugMessageTimer > 0 )
			debugMessageTimer--;
		switch ( screenId ){
			case 4:
				// OK is ignored for the first 4 frames of the splash.
				if ( screenTimer > 4 && isKeyPressed(KEY_OK) )
					switchScreen(soundAsked ? 6 : 22, -2, false);
				break;
			case 22:
				if ( isKeyPressed(KEY_OK) || isKeyPressed(KEY_BACK) ){
					// OK turns sound on and back turns it off.
					sfxEnabled = musicEnabled = isKeyPressed(KEY_OK);
					if ( !musicEnabled )
						stopMusic();
					soundAsked = true;
					saveProgress();
					switchScreen(6, -2, false);
				}
				break;
			case 6:
				updateMainMenu();
				break;
			case 30:
				if ( confirmShown ){
					if ( isKeyPressed(KEY_OK | KEY_BACK) )
						confirmShown = false;
					break;
				}
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(6, -2, false);
					break;
				}
				int level = listInput(itemCount, 1);
				if ( level >= 0 ){
					if ( (itemIds[level] & LOCKED) != 0 ){
						openConfirm(0, 103);
					} else {
						chosenLevel = level;
						chosenStage = 0;
						switchScreen(10, -2, false);
					}
				}
				break;
			case 10:
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(30, -2, false);
					break;
				}
				int stage = listInput(itemCount, 5);
				// Locked stages are ignored.
				if ( stage >= 0 && chosenLevel * STAGE_COUNT + stage < unlockedStages ){
					chosenStage = stage;
					switchScreen(21, -2, false);
				}
				break;
			case 21:
				if ( !levelLoaded ){
					// drawn once before the level loads
					if ( screenTimer > 1 ){
						loadLevel(chosenLevel * STAGE_COUNT + chosenStage);
						levelLoaded = true;
						// Keys pressed during loading must not start the stage.
						clearKeys();
					}
				} else if ( isKeyPressed(KEY_BACK) ){
					levelLoaded = false;
					switchScreen(10, -2, false);
				} else if ( isKeyPressed(KEY_OK) ){
					levelLoaded = false;
					if ( !tutorialSeen ){
						switchScreen(3, -2, false);
						openConfirm(0, 150);
					} else {
						startStage();
					}
				}
				break;
			case 3:
				if ( confirmShown ){
					int answer = confirmInput();
					// Yes (1) shows the tutorial from page 1; no (0) skips it.
					if ( answer == 1 ){
						confirmShown = false;
						tutorialPage = 0;
					} else if ( answer == 0 ){
						tutorialSeen = true;
						saveProgress();
						startStage();
					}
				} else if ( isKeyPressed(KEY_OK) && ++tutorialPage == 3 ){
					tutorialSeen = true;
					saveProgress();
					startStage();
				}
				break;
			case 17:
				// The menu key is checked first, so the world does not advance on the frame the
				// menu opens.
				if ( isKeyPressed(KEY_MENU) && !menuLocked ){
					openMenu();
					break;
				}
				updateWorld();
				// stageTime counts milliseconds.
				stageTime += frameDelta;
				if ( levelResult == 1 )
					stageWon();
				else if ( levelResult == 2 )
					stageLost();
				break;
			case 12:
				updatePause();
				break;
			case 20:
				if ( isKeyPressed(KEY_OK) ){
					switchScreen(16, -2, false);
					menuState = 16;
				} else if ( isKeyPressed(KEY_BACK) ){
					switchScreen(12, -2, false);
					menuState = 12;
				}
				break;
			case 25:
				if ( isKeyPressed(KEY_LEFT) )
					difficulty = (difficulty + 2) % 3;
				else if ( isKeyPressed(KEY_RIGHT) )
					difficulty = (difficulty + 1) % 3;
				else if ( isKeyPressed(KEY_OK | KEY_BACK) ){
					saveProgress();
					switchScreen(6, -2, false);
				}
				break;
			case 16:
				if ( isKeyPressed(KEY_LEFT) ){
					sfxEnabled = !sfxEnabled;
					saveProgress();
				} else if ( isKeyPressed(KEY_RIGHT) ){
					musicEnabled = !musicEnabled;
					if ( !musicEnabled )
						stopMusic();
					saveProgress();
				} else if ( isKeyPressed(KEY_BACK) ){
					goBack();
				}
				break;
			case 15:
				if ( isKeyPressed(KEY_LEFT) )
					helpPage = (helpPage + 2) % 3;
				else if ( isKeyPressed(KEY_RIGHT) )
					helpPage = (helpPage + 1) % 3;
				else if ( isKeyPressed(KEY_BACK) )
					goBack();
				break;
			case 28:
				if ( isKeyPressed(KEY_OK) ){
					scrollOffset = 0;
					switchScreen(18, -2, false);
				} else if ( isKeyPressed(KEY_BACK) ){
					switchScreen(6, -2, false);
				}
				break;
			case 18:
				if ( scrollDelta != -9999 )
					scrollOffset -= scrollDelta;
				else if ( isKeyHeld(KEY_UP) )
					scrollOffset -= 8;
				else if ( isKeyHeld(KEY_DOWN) )
					scrollOffset += 8;
				else
					scrollOffset += 2;
				scrollOffset = clamp(scrollOffset, 0, 700);
				if ( isKeyPressed(KEY_OK | KEY_BACK) )
					switchScreen(6, -2, false);
				break;
			case 8:
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(6, -2, false);
					break;
				}
				int product = listInput(itemCount, 1);
				if ( product >= 0 && Store.isAvailable() ){
					// The owned bit is the product's index. ownedProducts is saved as a byte, so
					// at most 8 products fit.
					ownedProducts |= 1 << product;
					saveProgress();
				}
				break;
			case 7:
				if ( isKeyPressed(KEY_BACK) )
					switchScreen(6, -2, false);
				else
					listInput(itemCount, 4);
				break;
			case 23:
				// A notice closes after 40 frames, or on a key after 4.
				if ( screenTimer > 40 || (screenTimer > 4 && keysPressed != 0) )
					goBack();
				break;
			case 26:
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(10, -2, false);
					break;
				}
				int next = listInput(2, 1);
				if ( next == 0 ){
					// A win with no valid next stage goes back to the stage list.
					if ( nextLevel >= 0 ){
						chosenLevel = nextLevel / STAGE_COUNT;
						chosenStage = nextLevel % STAGE_COUNT;
						switchScreen(21, -2, false);
					} else {
						switchScreen(10, -2, false);
					}
				} else if ( next == 1 ){
					switchScreen(27, -2, false);
				}
				break;
			case 27:
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(10, -2, false);
					break;
				}
				int list = listInput(2, 1);
				if ( list >= 0 )
					switchScreen(list == 0 ? 14 : 13, -2, false);
				break;
			case 14:
			case 13:
				listInput(itemCount, 1);
				if ( isKeyPressed(KEY_BACK) )
					switchScreen(27, -2, false);
				break;
			case 11:
				if ( isKeyPressed(KEY_BACK) ){
					switchScreen(10, -2, false);
					break;
				}
				// Without the extra slot, the last option cannot be chosen.
				int slot = listInput(extraSlotEnabled ? itemCount : itemCount - 1, 1);
				if ( slot == 0 )
					switchScreen(21, -2, false);
				else if ( slot == 1 )
					switchScreen(10, -2, false);
				else if ( slot == 2 )
					switchScreen(6, -2, false);
				break;
		}
	}

	private static void updateMainMenu()
	{
		if ( confirmShown ){
			int answer = confirmInput();
			if ( answer == 1 ){
				// Progress is saved before the game shuts down.
				saveProgress();
				shutdown();
			} else if ( answer == 0 ){
				confirmShown = false;
			}
			return;
		}
		int entry = listInput(itemCount, 1);
		if ( entry < 0 )
			return;
		switch ( itemIds[entry] ){
			case 84:
				switchScreen(30, -2, false);
				break;
			case 79:
				switchScreen(16, -2, false);
				break;
			case 76:
				helpPage = 0;
				switchScreen(15, -2, false);
				break;
			case 75:
				switchScreen(25, -2, false);
				break;
			case 86:
				// the shop sells through the phone's store only
				if ( Store.isAvailable() ){
					switchScreen(8, -2, false);
				} else {
					noticeText = 145;
					switchScreen(23, -2, false);
				}
				break;
			case 299:
				switchScreen(7, -2, false);
				break;
			case 108:
				switchScreen(28, -2, false);
				break;
			case 81:
				openConfirm(41, 123);
				break;
		}
	}

	private static void updatePause()
	{
		if ( confirmShown ){
			int answer = confirmInput();
			if ( answer == 1 ){
				levelLoaded = false;
				switchScreen(6, -2, false);
			} else if ( answer == 0 ){
				confirmShown = false;
			}
			return;
		}
		if ( isKeyPressed(KEY_BACK) ){
			closeMenu();
			return;
		}
		switch ( listInput(itemCount, 1) ){
			case 0:
				closeMenu();
				break;
			case 1:
				switchScreen(20, -2, false);
				menuState = 20;
				break;
			case 2:
				helpPage = 0;
				switchScreen(15, -2, false);
				menuState = 15;
				break;
			case 3:
				openConfirm(12, 120);
				break;
		}
	}

	/**
	 * Back from help, settings or a notice to the screen they were opened from.
	 */
	private static void goBack()
	{
		int back = previousScreen;
		switchScreen(back, -2, false);
		// In a paused level, menuState follows the screen so that it stays over the level.
		if ( gameState == 2 )
			menuState = back;
	}

	private static void startStage()
	{
		// gameState 1 is set before switchScreen, so menu music is not restarted after stopMusic.
		stopMusic();
		stageTime = 0;
		gameState = 1;
		menuState = 0;
		switchScreen(17, -2, true);
	}

	/**
	 * The stage is won: its score is kept and the stage the level names next is opened.
	 */
	private static void stageWon()
	{
		int index = chosenLevel * STAGE_COUNT + chosenStage;
		// A next stage outside the stage files counts as none.
		if ( nextLevel < 0 || nextLevel >= stageTotal )
			nextLevel = -1;
		stageScore = stageReward;
		newBest = stageScore > bestScores[index];
		if ( newBest )
			bestScores[index] = stageScore;
		for ( int i = 0; i < rankScores.length; i++ ){
			// The score goes in ahead of the first lower or empty rank. Lower ranks shift down,
			// and the last one drops.
			if ( rankStages[i] < 0 || stageScore > rankScores[i] ){
				System.arraycopy(rankScores, i, rankScores, i + 1, rankScores.length - i - 1);
				System.arraycopy(rankStages, i, rankStages, i + 1, rankStages.length - i - 1);
				rankScores[i] = stageScore;
				rankStages[i] = index;
				break;
			}
		}
		// With no next stage, nextLevel + 1 is 0 and unlockedStages is unchanged.
		unlockedStages = max(unlockedStages, nextLevel + 1);
		saveProgress();
		gameState = 0;
		switchScreen(26, -2, false);
	}

	private static void stageLost()
	{
		gameState = 0;
		switchScreen(11, -2, false);
	}

	/**
	 * Moves menuCursor over count entries, columns in a row, by keys or to the entry under the
	 * touch; returns the entry chosen by fire, 5 or the left soft key, else -1.
	 */
	private static int listInput( int count, int columns )
	{
		if ( count <= 0 )
			return -1;
		// A tap moves the cursor before keys are read.
		if ( selectedItem >= 0 && selectedItem < count )
			menuCursor = selectedItem;
		// Only one direction counts per frame, tried up, down, left, right.
		if ( isKeyPressed(KEY_UP) )
			menuCursor -= columns;
		else if ( isKeyPressed(KEY_DOWN) )
			menuCursor += columns;
		else if ( columns > 1 && isKeyPressed(KEY_LEFT) )
			menuCursor--;
		else if ( columns > 1 && isKeyPressed(KEY_RIGHT) )
			menuCursor++;
		// The cursor wraps: -1 with 5 entries becomes 4.
		menuCursor = (menuCursor % count + count) % count;
		return isKeyPressed(KEY_OK) ? menuCursor : -1;
	}

	private static void openConfirm( int type, int text )
	{
		confirmShown = true;
		confirmType = type;
		confirmText = getText(text);
		confirmPage = 0;
		confirmChoice = -1;
	}

	/**
	 * A two-button confirm: the left button is yes (1), the right one no (0). Returns the choice
	 * made by fire, 5 or the left soft key, 0 for the back key, else -1.
	 */
	private static int confirmInput()
	{
		if ( isKeyPressed(KEY_LEFT | KEY_UP) )
			confirmChoice = 1;
		else if ( isKeyPressed(KEY_RIGHT | KEY_DOWN) )
			confirmChoice = 0;
		// Back means no (0), whatever is highlighted.
		if ( isKeyPressed(KEY_BACK) )
			return 0;
		return isKeyPressed(KEY_OK) ? confirmChoice : -1;
	}

	// ---- drawing the screens, in the 800x480 picture

	private static void paintScreen( Graphics g )
	{
		switch ( screenId ){
			case 4:
				paintSplash();
				return;
			case 17:
				paintWorld(g);
				if ( menuVisible && !menuLocked ){
					setColor(0x80000000);
					fillRect(724, 8, 64, 64);
					setColor(0xFFFFFF);
					fillRect(744, 22, 8, 36);
					fillRect(760, 22, 8, 36);
				}
				return;
			case 12:
			case 20:
			case 26:
			case 11:
				paintWorld(g);
				// These screens show the level dimmed behind them.
				setColor(0xA0000000);
				fillRect(0, 0, 800, 480);
				break;
			default:
				setColor(0x18243C);
				fillRect(0, 0, 800, 480);
				break;
		}
		switch ( screenId ){
			case 22:
				paintLine(getText(148), 200, 0);
				paintSoftKeys(121, 122);
				break;
			case 6:
				paintTitle(110);
				for ( int i = 0; i < itemCount; i++ )
					paintEntry(4, menuElement(itemIds[i]), menuOffset(itemIds[i]), getText(itemIds[i]),
							i == menuCursor && !confirmShown, false);
				if ( confirmShown )
					paintConfirm(10, 3, 10, 4);
				break;
			case 30:
				paintTitle(111);
				for ( int i = 0; i < itemCount; i++ ){
					boolean locked = (itemIds[i] & LOCKED) != 0;
					paintEntry(32, 7 + i, 0, locked ? levelName(i) + " (" + getText(157) + ")" : levelName(i), i == menuCursor, locked);
				}
				if ( confirmShown )
					paintMessage(confirmText);
				else
					paintSoftKeys(-1, 129);
				break;
			case 10:
				paintTitle(levelName(chosenLevel));
				for ( int i = 0; i < itemCount; i++ ){
					int index = chosenLevel * STAGE_COUNT + i;
					paintEntry(21, 7 + i, 0, String.valueOf(i + 1), i == menuCursor, index >= unlockedStages);
					spriteSheets[4].setPalette(7);
					// Locked stages show "-" instead of a score.
					spriteSheets[4].drawString(currentGraphics, index >= unlockedStages ? "-" : String.valueOf(bestScores[index]),
							layoutValue(21, 7 + i, 2) + 50, layoutValue(21, 7 + i, 3) + 104, Graphics.HCENTER | Graphics.TOP);
				}
				paintSoftKeys(-1, 129);
				break;
			case 21:
				paintTitle(levelName(chosenLevel));
				paintLine(getText(156) + " " + (chosenStage + 1), 200, 0);
				paintLine(getText(levelLoaded ? 114 : 113), 260, frameCounter % 16 < 12 ? 2 : 7);
				if ( levelLoaded )
					paintSoftKeys(130, 129);
				break;
			case 3:
				paintTitle(149);
				if ( confirmShown ){
					paintLine(confirmText, 200, 0);
					paintConfirm(2, 1, 2, 2);
				} else {
					paintLine(getText(165 + tutorialPage), 200, 0);
					paintLine((tutorialPage + 1) + " / 3", 260, 7);
				}
				break;
			case 12:
				paintTitle(115);
				for ( int i = 0; i < itemCount; i++ )
					paintEntry(8, 1 + i, 0, getText(pauseOptions[i]), i == menuCursor && !confirmShown, false);
				if ( confirmShown ){
					paintMessage(confirmText);
					paintBox(11, 5, getText(121), confirmChoice == 1);
					paintBox(11, 7, getText(122), confirmChoice == 0);
					paintSoftKeys(-1, 122);
				}
				break;
			case 20:
				paintTitle(117);
				paintLine(getText(125) + ": " + getText(sfxEnabled ? 127 : 128), 150, 0);
				paintLine(getText(126) + ": " + getText(musicEnabled ? 127 : 128), 200, 0);
				paintLine(getText(152) + ": " + getText(153 + difficulty), 250, 0);
				paintSoftKeys(124, 129);
				break;
			case 25:
				paintTitle(117);
				paintLine(getText(152), 180, 0);
				paintLine("< " + getText(153 + difficulty) + " >", 230, 2);
				paintSoftKeys(130, -1);
				break;
			case 16:
				paintTitle(124);
				paintToggle(27, 5, 125, sfxEnabled);
				paintToggle(27, 4, 126, musicEnabled);
				paintSoftKeys(-1, 129);
				break;
			case 15:
				paintTitle(118);
				paintLine(getText(160 + helpPage), 200, 0);
				paintLine((helpPage + 1) + " / 3", 260, 7);
				drawFrame(25, 10, 0, 0);
				drawFrame(25, 9, 0, 0);
				spriteSheets[3].setPalette(0);
				spriteSheets[3].drawString(currentGraphics, "<", layoutValue(25, 10, 2) + 30, layoutValue(25, 10, 3) + 30, Graphics.HCENTER | Graphics.VCENTER);
				spriteSheets[3].drawString(currentGraphics, ">", layoutValue(25, 9, 2) + 30, layoutValue(25, 9, 3) + 30, Graphics.HCENTER | Graphics.VCENTER);
				paintSoftKeys(-1, 129);
				break;
			case 28:
				paintTitle(142);
				paintLine(getText(170), 200, 0);
				paintLine(getText(171), 250, 7);
				paintSoftKeys(143, -1);
				break;
			case 18:
				paintTitle(142);
				setClip(0, 70, 800, 340);
				// At scroll 0 the first line sits at y 340; at the 700 maximum the last sits at
				// 80.
				for ( int i = 0; i < 12; i++ )
					paintLine(getText(172 + i), 100 + i * 40 - scrollOffset + 240, i % 2 == 0 ? 2 : 0);
				setClip(0, 0, 800, 480);
				paintSoftKeys(129, -1);
				break;
			case 8:
				paintTitle(144);
				for ( int i = 0; i < itemCount; i++ )
					paintEntry(20, 12 + i, 0, (ownedProducts & 1 << i) != 0 ? getText(itemIds[i]) + " *" : getText(itemIds[i]),
							i == menuCursor, false);
				paintSoftKeys(-1, 129);
				break;
			case 7:
				paintTitle(146);
				for ( int i = 0; i < 8; i++ )
					paintEntry(7, 25 + i, 0, (itemIds[i] & LOCKED) != 0 ? getText(147) : getText(itemIds[i]),
							i == menuCursor && i < itemCount, (itemIds[i] & LOCKED) != 0);
				paintSoftKeys(-1, 129);
				break;
			case 23:
				paintMessage(getText(noticeText));
				break;
			case 26:
				paintTitle(131);
				paintLine(getText(138) + ": " + stageScore + (newBest ? "  (" + getText(139) + ")" : ""), 200, 2);
				paintBox(17, 4, getText(132), menuCursor == 0);
				paintBox(17, 6, getText(133), menuCursor == 1);
				paintSoftKeys(-1, 129);
				break;
			case 27:
				paintTitle(133);
				int index = chosenLevel * STAGE_COUNT + chosenStage;
				paintLine(levelName(chosenLevel) + " - " + getText(156) + " " + (chosenStage + 1), 110, 0);
				paintLine(getText(138) + ": " + stageScore, 170, 2);
				paintLine(getText(158) + ": " + stageTime / 1000 + " s", 220, 0);
				paintLine(getText(139) + ": " + bestScores[index], 270, 0);
				paintBox(18, 4, getText(141), menuCursor == 0);
				paintBox(18, 6, getText(140), menuCursor == 1);
				paintSoftKeys(-1, 129);
				break;
			case 14:
				paintTitle(141);
				for ( int i = 0; i < itemCount; i++ ){
					int stage = chosenLevel * STAGE_COUNT + i;
					paintEntry(24, 5 + i, 0, getText(156) + " " + (i + 1) + ":  " + bestScores[stage], i == menuCursor, stage >= unlockedStages);
				}
				paintSoftKeys(-1, 129);
				break;
			case 13:
				paintTitle(140);
				for ( int i = 0; i < itemCount; i++ )
					paintEntry(22, 5 + i, 0, (i + 1) + ".  " + levelName(rankStages[i] / STAGE_COUNT) + " - "
							+ (rankStages[i] % STAGE_COUNT + 1) + ":  " + rankScores[i], i == menuCursor, false);
				paintSoftKeys(-1, 129);
				break;
			case 11:
				paintTitle(134);
				for ( int i = 0; i < itemCount; i++ )
					paintEntry(12, 6 + i, 0, getText(continueOptions[i]), i == menuCursor, !extraSlotEnabled && i == itemCount - 1);
				paintSoftKeys(-1, 129);
				break;
		}
	}

	/**
	 * The main menu entry of a text id: KeypadCheatController's element of layout 4 for it.
	 */
	private static int menuElement( int text )
	{
		switch ( text ){
			case 75: return 14;
			case 76: return 11;
			case 79: return 10;
			case 81: return 15;
			case 82: return 17;
			case 84: return 7;
			case 86: return 9;
			case 108: return 13;
		}
		return 12;
	}

	/**
	 * KeypadCheatController moves the touch areas of the small entries 10 down.
	 */
	private static int menuOffset( int text )
	{
		return text == 76 || text == 79 || text == 84 || text == 86 ? 0 : 10;
	}

	private static void paintTitle( int text )
	{
		paintTitle(getText(text));
	}

	private static void paintTitle( String text )
	{
		spriteSheets[3].setPalette(2);
		spriteSheets[3].drawString(currentGraphics, text, 400, 16, Graphics.HCENTER | Graphics.TOP);
	}

	private static String levelName( int level )
	{
		return getText(185) + " " + (level + 1);
	}

	private static void paintLine( String text, int y, int palette )
	{
		spriteSheets[3].setPalette(palette);
		spriteSheets[3].drawString(currentGraphics, text, 400, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * A list entry: the frame of a layout element, moved down by dy, with its label; the
	 * highlighted one framed, a locked one greyed.
	 */
	private static void paintEntry( int layout, int element, int dy, String label, boolean selected, boolean dim )
	{
		int[] e = layouts[layout][element];
		FrameLoader sheet = spriteSheets[e[1]];
		int w = sheet.getFrameWidth(e[6]), h = sheet.getFrameHeight(e[6]);
		drawFrame(layout, element, 0, dy);
		if ( selected ){
			currentGraphics.setColor(0xFFE040);
			currentGraphics.drawRect(e[2] - 2, e[3] + dy - 2, w + 3, h + 3);
			currentGraphics.drawRect(e[2] - 3, e[3] + dy - 3, w + 5, h + 5);
		}
		spriteSheets[4].setPalette(dim ? 7 : selected ? 2 : 0);
		spriteSheets[4].drawString(currentGraphics, label, e[2] + w / 2, e[3] + dy + h / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * A button given by the width and height of a layout element.
	 */
	private static void paintBox( int layout, int element, String label, boolean selected )
	{
		int[] e = layouts[layout][element];
		setColor(0x3A5F8C);
		fillRect(e[2], e[3], e[5], e[6]);
		currentGraphics.setColor(selected ? 0xFFE040 : 0xA0C0E0);
		currentGraphics.drawRect(e[2], e[3], e[5] - 1, e[6] - 1);
		if ( selected )
			currentGraphics.drawRect(e[2] + 1, e[3] + 1, e[5] - 3, e[6] - 3);
		spriteSheets[4].setPalette(selected ? 2 : 0);
		spriteSheets[4].drawString(currentGraphics, label, e[2] + e[5] / 2, e[3] + e[6] / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Yes and no of a confirm on two layout elements.
	 */
	private static void paintConfirm( int yesLayout, int yes, int noLayout, int no )
	{
		if ( screenId != 3 )
			paintMessage(confirmText);
		paintEntry(yesLayout, yes, 0, getText(121), confirmChoice == 1, false);
		paintEntry(noLayout, no, 0, getText(122), confirmChoice == 0, false);
	}

	private static void paintMessage( String text )
	{
		setColor(0xA0000000);
		fillRect(0, 0, 800, 480);
		setColor(0xE0101828);
		fillRect(100, 140, 600, 160);
		currentGraphics.setColor(0xA0C0E0);
		currentGraphics.drawRect(100, 140, 599, 159);
		spriteSheets[3].setPalette(0);
		// Wrapping at 560 leaves 20 px on each side of the 600 px box.
		spriteSheets[3].drawWrapped(currentGraphics, text, spriteSheets[3].wrapText(text, 560, 0), 400, 220, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * A setting's name and state over its on/off button.
	 */
	private static void paintToggle( int layout, int element, int text, boolean on )
	{
		int x = layoutValue(layout, element, 2), y = layoutValue(layout, element, 3);
		spriteSheets[3].setPalette(0);
		spriteSheets[3].drawString(currentGraphics, getText(text), x + 30, y - 60, Graphics.HCENTER | Graphics.TOP);
		drawFrame(layout, element, 0, 0);
		spriteSheets[3].setPalette(on ? 4 : 3);
		spriteSheets[3].drawString(currentGraphics, getText(on ? 127 : 128), x + 30, y + 30, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The labels of the soft keys in their places (layout 5), -1 for none.
	 */
	private static void paintSoftKeys( int left, int right )
	{
		if ( left >= 0 )
			paintBox(5, 0, getText(left), false);
		if ( right >= 0 )
			paintBox(5, 1, getText(right), false);
	}

	// ---- progress: one record in the record store "progress"

	private static void loadProgress()
	{
		try{
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("progress", true);
			// Difficulty is 1 until a record says otherwise.
			difficulty = 1;
			if ( store.getNumRecords() > 0 ){
				// The read order must match saveProgress field for field.
				java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
				soundAsked = in.readBoolean();
				sfxEnabled = in.readBoolean();
				musicEnabled = in.readBoolean();
				difficulty = in.readByte();
				tutorialSeen = in.readBoolean();
				// Bytes read back signed, so unlockedStages, ownedProducts and the score count
				// must stay below 128.
				unlockedStages = in.readByte();
				ownedProducts = in.readByte();
				int scores = in.readByte();
				for ( int i = 0; i < scores; i++ ){
					int score = in.readInt();
					if ( i < bestScores.length )
						bestScores[i] = score;
				}
				for ( int i = 0; i < rankScores.length; i++ ){
					rankScores[i] = in.readInt();
					rankStages[i] = in.readByte();
				}
			}
			// A short or bad record keeps the values read before the failure.
			store.closeRecordStore();
		} catch ( Exception e ){
		}
	}

	static void saveProgress()
	{
		try{
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			out.writeBoolean(soundAsked);
			out.writeBoolean(sfxEnabled);
			out.writeBoolean(musicEnabled);
			out.writeByte(difficulty);
			out.writeBoolean(tutorialSeen);
			out.writeByte(unlockedStages);
			out.writeByte(ownedProducts);
			out.writeByte(bestScores.length);
			for ( int i = 0; i < bestScores.length; i++ )
				out.writeInt(bestScores[i]);
			for ( int i = 0; i < rankScores.length; i++ ){
				out.writeInt(rankScores[i]);
				out.writeByte(rankStages[i]);
			}
			byte[] data = bytes.toByteArray();
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("progress", true);
			if ( store.getNumRecords() == 0 )
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch ( Exception e ){
		}
	}

	// ==== cheats and debug
	/**
	 * The touch cheat panel works only where this is set; this build ships it (code 1, 2, 3 on
	 * the main menu's top buttons, then the toggle at the top right in a level).
	 */
	static boolean cheatsAllowed = true;
	static int cheatFlags;
	static boolean debugDraw;
	static boolean showDebug;
	static boolean showPaths;
	static boolean showLinks;
	static String debugMessage;
	static int debugMessageTimer;

	/**
	 * Cheats of the touch panel: 0 fast move, 1 boxes, 2 physics, 3 paths and links, 4 god mode,
	 * 5 frame rate, 7 all levels open, 8 win the stage, 9 lose it.
	 */
	static void toggleCheat( int cheat )
	{
		// Each call flips the cheat. Cases 7, 8 and 9 act on every call, on or off.
		cheatFlags ^= 1 << cheat;
		boolean on = (cheatFlags & 1 << cheat) != 0;
		switch ( cheat ){
			case 1:
				debugDraw = on;
				break;
			case 2:
				showDebug = on;
				break;
			case 3:
				showPaths = on;
				showLinks = on;
				break;
			case 7:
				unlockedStages = stageTotal;
				saveProgress();
				break;
			case 8:
				nextStage();
				break;
			case 9:
				stageFailed();
				break;
		}
	}

	private static void paintDebug( Graphics g )
	{
		if ( cheatsAllowed )
			inputHandler.paintCheats(g);
		spriteSheets[4].setPalette(3);
		if ( (cheatFlags & 1 << 5) != 0 && frameDelta > 0 )
			spriteSheets[4].drawString(g, 1000 / frameDelta + " fps", 4, 460, Graphics.LEFT | Graphics.TOP);
		if ( debugMessageTimer > 0 && debugMessage != null )
			spriteSheets[4].drawString(g, debugMessage, 400, 80, Graphics.HCENTER | Graphics.TOP);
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
	static MapTile eventNode;
	static int[] scriptFlags;
	static void flushMove() {
	}
	static Actor focusActor;
	static boolean hasPendingActor;
	static void moveUnit( int unit, int node ) {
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
	static void queueEvent( int event ) {
	}
	static void runEvent( int event ) {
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
	static void trigger( int kind, int id, int value ) {
	}
	static void triggerEvent( int event ) {
	}
	static void triggerEvent( int event, int id, int value ) {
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
			// Everything after a '#' is dropped, and tabs count as spaces.
			if ( line.indexOf('#') >= 0 )
				line = line.substring(0, line.indexOf('#'));
			line = line.replace('\t', ' ').trim() + " ";
			// A layer is closed when the next layer or track starts, or at the end of the file.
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
				// A byte line needs a "layer" line above it. "300s" writes 0x2C, then 0x01.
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
		scriptFlags = new int[32];
		dialogueListener = new DialogueListener();
	}

	/**
	 * One tick of the global tracks and the talk box; a track or box that has ended is dropped.
	 */
	static void updateScenes()
	{
		if ( hudTrack != null ){
			hudTrack.update(frameDelta);
			// The null test is repeated because update may clear the field itself.
			if ( hudTrack != null && hudTrack.isFinished() )
				hudTrack = null;
		}
		if ( activeTrack != null ){
			activeTrack.update(frameDelta);
			if ( activeTrack != null && activeTrack.isFinished() )
				activeTrack = null;
		}
		if ( activeDialogue != null ){
			activeDialogue.update();
			// A dialogue that has ended (initialized cleared) is dropped.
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

	// ==== drawing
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
		// A mostly horizontal beam (vertical 1) is widened by lines offset in y, otherwise in x.
		int vertical = abs(x2 - x1) > abs(y2 - y1) ? 1 : 0;
		// Offsets are centred: width 3 gives -1 to 1, width 4 gives -2 to 1.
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
	/**
	 * Script op 5: the whole picture flashes white for ms.
	 */
	static void flash( int ms ) {
		flashColour = 0xC0FFFFFF;
		flashTime = ms;
		flashBox[0] = flashBox[1] = 0;
		flashBox[2] = 800;
		flashBox[3] = 480;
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
		// Pairs of type and sheet. Types 0 to 114 that are not listed get -1.
		int[] pairs = { 0, 14, 1, 15, 5, 16, 6, 17, 9, 18, 11, 19, 12, 20, 14, 21, 15, 22, 17, 23, 18, 24, 20, 25,
				21, 26, 22, 27, 23, 28, 24, 29, 25, 31, 26, 32, 28, 33, 29, 34, 30, 35, 32, 37, 33, 38, 34, 40, 35, 41,
				37, 42 };
		for ( int i = 0; i < sheets.length; i++ )
			sheets[i] = -1;
		for ( int i = 0; i < pairs.length; i += 2 )
			sheets[pairs[i]] = pairs[i + 1];
		return sheets;
	}

	// ==== helpers the actors and scenes call
	static void applySetting( Object setting ) {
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
		spriteSheets[5].setPalette(0);
		spriteSheets[5].drawString(currentGraphics, value + "/" + amount, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
	/**
	 * Draws the actor with its frame covered by an ARGB colour, level percent of its strength.
	 */
	static void drawTinted( Graphics g, Actor actor, Object source, int argb, int x, int y, int size, int level ) {
		actor.refreshSprite();
		Sprite sprite = actor.sprite;
		if ( sprite == null || sprite.getFrameCount() == 0 )
			return;
		sprite.sheet.getBounds(tintBox, sprite.animationIndex, sprite.frameIndex, sprite.posX, sprite.posY, sprite.flags);
		// Alpha scaled by level: 0xFF at 50 gives 127.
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
		// With the viewport's 800 / 800 and 480 / 480, values come back unchanged.
		return value * size / scriptSize;
	}
	/**
	 * Sets the limits to the level's: the view stays on the map.
	 */
	static void setCameraLimits( int[] limits ) {
		limits[0] = levelInfo[7];
		limits[1] = levelInfo[9];
		// A level exactly one view wide gives 0 here. setCamera reads that as unset, and its
		// fallback is 0 too.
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
		message.textTiming[1] = message.label.length();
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
			// A paused track stops where it is and continues from there on unpause.
			if ( activeTrack != null )
				activeTrack.pause();
			if ( hudTrack != null )
				hudTrack.pause();
		}

		void onDialogueEnd()
		{
			if ( activeTrack != null )
				activeTrack.unpause();
			if ( hudTrack != null )
				hudTrack.unpause();
		}
	}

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

	static int keysDown;
	static int keysHit;
	static int keysPressed;
	static int keysHeld;
	static int keysReleased;
	static int keyHoldTicks;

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
