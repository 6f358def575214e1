/*
 * Plays sounds through an MMAPI Player from byte buffers that loadAllSounds loads once.
 * playSoundEffect filters a request and packs it into queuedSound, where a lower priority number
 * replaces a waiting request. playNextSound interrupts the running sound only when the new number
 * is below lastSound's. The poll, stop and update entry points all stop playback and drop the
 * waiting request.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Only one player runs at once; a single queued request waits in queuedSound until playNextSound
 * starts it.
 */
public final class SoundManager
{
	public static void pollSound()
	{
		flushSound();
	}
	
	public static void stopAllSounds()
	{
		flushSound();
	}
	
	public static void updateSound()
	{
		flushSound();
	}

	static boolean isSoundActive()
	{
		return isPlaying();
	}
	
	/**
	 * Example: id 8 at priority 5 with loopCount 0 is queued as 8 | 5<<8 | 15<<12 = 0xF508.
	 */
	static void playSoundEffect( int id, int loopCount )
	{
		if ( id == -1)
			return;
		
		// Ids below 8 follow musicEnabled, except in game state 3, and ids 8 and up follow
		// sfxEnabled.
		if ( !Game.sfxEnabled && id >= 8)
			return;
		
		if ( !Game.musicEnabled && id < 8 && Game.gameState != 3)
			return;
		
		if ( id < 0 || id >= 43 || Game.soundLocked )
			return;
		// A loop count of 0 means loop forever: 15 in bits 12..15, which playSound reads as
		// infinite.
		if ( loopCount == 0)
			loopCount = 15;
		
		queueSound( id , findSoundPriority(id), loopCount);
	}
	
	/**
	 * Any exception ends loading; slots not yet reached stay null, and playSound skips them.
	 */
	static void loadAllSounds()
	{
		try{
			allocateSounds(43);
			Game.openPack("/0");
			Game.loadPackIndex("/2");
			for ( int i = 0; i < 43; i++)
				loadSound(i);
			Game.closePack();
		} catch ( Exception exception){
			return;
		}
	}
	
	private static void allocateSounds( int count)
	{
		soundStreams = new ByteArrayInputStream[count];
		soundTypes = new byte[count];
	}

	private static void loadSound( int index)
	{
		try{
			// Each sound is kept as a byte stream so playSound can rewind and replay it. Its type
			// is read from Game.lastDataType after readSoundData.
			soundStreams[index] = new ByteArrayInputStream(Game.readSoundData(index));
			soundTypes[index] = (byte)Game.lastDataType;
		}catch(Exception e){
			return;
		}
	}
	
	private static void queueSound( int id, int priority, int loopCount)
	{
		// queuedSound layout: bits 0..7 id (255 means empty), 8..11 priority, 12..15 loop count,
		// bit 16 stop request. Upper bits survive each rewrite.
		if ( (queuedSound & 0xFF) == 255)
		{
			queuedSound &= 0xFFFF0000; //clear the low 16 bits
			queuedSound |= id; //store id in the low byte
			queuedSound |= priority << 8;
			queuedSound |= loopCount << 12;
			return;
		} else
		{
			// A lower number means higher priority; an equal or higher number is dropped while
			// another request waits.
			if ( ((queuedSound >> 8) & 0xF) > priority ) //higher priority
			{
				queuedSound &= 0xFFFF0000;
				queuedSound |= id;
				queuedSound |= (priority << 8);
				queuedSound |= (loopCount << 12);
			}
			return;
		}
	}
	
	private static void flushSound()
	{
		if ( isPlaying() )
			stopPlayer();
		if ( (queuedSound & 0xFF) != 255)
		{
			// Keeps bits 16 and up, sets id 255 (empty) and priority 15, and zeroes the loop
			// count.
			queuedSound &= 0xFFFF0000;
			queuedSound |= 0x0FFF; //set the low 12 bits
			return;
		}
	}
	
	public static void playNextSound()
	{
		boolean stopped = false;
		// Bit 16 requests a stop: the player is stopped and every bit above 15 is cleared.
		if ( ((queuedSound >> 16) & 1) != 0 )
		{
			stopPlayer();
			queuedSound &= 0xFFFF;
			stopped = true;
		}
		if ( (queuedSound & 0xFF) != 255)
		{
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED)
			{
				//another sound is playing
				if ( ( (queuedSound >> 8) & 0xF) < ( (lastSound >> 8) & 0xF)) //priority higher?
				{
					if ( !stopped ) //not stopped already?
						stopPlayer();
					playSound( queuedSound & 0xFF, (queuedSound >> 12) & 0xF);
					lastSound = queuedSound;
					// Only the id byte is marked empty; the priority and loop bits stay until
					// queueSound rewrites the low 16 bits.
					queuedSound |= 0xFF;
				} else
				{
					// A request that cannot interrupt the running sound is discarded, not kept for
					// later.
					queuedSound |= 0xFFF;
				}
			} else
			{
				//player is not playing
				playSound( queuedSound & 0xFF, (queuedSound >> 12) & 0xF);
				lastSound = queuedSound;
				queuedSound |= 0xFF;
				return;
			}
		}
	}
	
	private static void playSound( int id, int loopCount)
	{
		try{
			if ( currentPlayer != null )
				stopPlayer();
			if ( soundStreams[id] == null )
				return;
			// Rewinds the stream so each play starts from its first byte.
			soundStreams[id].reset();
			currentPlayer = Manager.createPlayer( soundStreams[id], Game.getContentType( soundTypes[id]));
			if ( loopCount == 15 )
				currentPlayer.setLoopCount(-1);
			else
				currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
		} catch ( Exception e){
			return;
		}
	}
	
	/**
	 * Stops, deallocates and closes the player, then drops it, so isPlaying reports false.
	 */
	private static void stopPlayer()
	{
		try{
			if ( currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			}
		}catch(Exception exception)
		{
			return;
		}
	}
	
	public static boolean isPlaying()
	{
		if ( currentPlayer == null)
			return false;
		else
			if ( currentPlayer.getState() == Player.STARTED)
				return true;
		return false;
	}
	
	public static int getCurrentSoundId()
	{
		if ( currentPlayer == null || currentPlayer.getState() != Player.STARTED)
			return -1;
		else
			return (lastSound & 0xFF);
	}
	
	/**
	 * Searches soundPriority in order by id; the first match wins, and an id that is not found
	 * gives -1.
	 */
	private static int findSoundPriority( int id)
	{
		for ( int i = 0, size = soundPriority.length; i < size; i++)
			if ( id == soundPriority[i][0])
					return soundPriority[i][1];
		return -1;
	}

	final static byte[][] soundChannelMap = new byte[][]{
		{6, 0},
		{7, 1},
		{0, 2},
		{1, 2},
		{2, 2},
		{3, 2},
		{4, 2},
		{5, 2},
		{42, 3}
	};
	/**
	 * Pairs of {sound id, priority}; the smaller priority wins in queueSound and playNextSound.
	 */
	final static byte[][] soundPriority = new byte[][]{
		{ 0, 1 },
		{ 6, 1 },
		{ 7, 1 },
		{ 1, 1 },
		{ 2, 1 },
		{ 3, 1 },
		{ 4, 1 },
		{ 5, 1 },
		{ 42, 1 },
		{ 40, 2 },
		{ 8, 5 },
		{ 9, 4 },
		{ 10, 2 },
		{ 11, 4 },
		{ 12, 2 },
		{ 13, 3 },
		{ -1, 3 },
		{ -1, 3 },
		{ 14, 2 },
		{ 15, 2 },
		{ 16, 4 },
		{ 39, 4 },
		{ 17, 5 },
		{ 18, 2 },
		{ 29, 2 },
		{ 19, 2 },
		{ 20, 3 },
		{ 21, 2 },
		{ 22, 2 },
		{ 23, 2 },
		{ -1, 3 },
		{ 24, 4 },
		{ 26, 5 },
		{ 27, 1 },
		{ 28, 4 },
		{ 25, 4 },
		{ 30, 3 },
		{ 31, 4 },
		{ 32, 3 },
		{ 33, 4 },
		{ 35, 4 },
		{ 36, 4 },
		{ 37, 3 },
		{ 41, 5 },
		{ 34, 3 },
		{ 38, 5 }
	};
	public static int queuedSound;
	public static int lastSound;
	public static Player currentPlayer;
	public static ByteArrayInputStream soundStreams[];
	public static byte soundTypes[];	
	static
	{
		// 255 in the id byte means no request is waiting and no sound has been played.
		queuedSound = 255;
		lastSound = 255;
	}
}
