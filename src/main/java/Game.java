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
	}

	protected final void paint( Graphics g )
	{
		if ( buffer != null )
			g.drawRegion(buffer, 0, 0, 800, 480, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The game is drawn at its own size, so values need no scaling.
	 */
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
		keysPressed = keysHit;
		keysHit = 0;
		keysHeld = keysDown | keysPressed;
	}

	static boolean isKeyPressed( int mask )
	{
		return (keysPressed & mask) != 0;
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

	static int screen;
	static int gameState;
	static boolean sfxEnabled = true;
	static boolean musicEnabled = true;
	static boolean soundLocked;

	static byte[] pack;
	static int[] packIndex;
	static int lastDataType;
}
