/*
 * MIDlet entry point: it builds one Game engine on the first startApp and resumes it on every
 * start. It pauses the engine with the app and stops sound before shutting down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGRFS extends MIDlet
{
	public GloftGRFS()
	{
		GloftGRFS.instance = this;
	}
	public final void startApp()
	{
		// startApp runs again after each pause, so the engine is created only once.
		if ( GloftGRFS.engine == null ){
			GloftGRFS.engine = new Game( this, Display.getDisplay(this) );
			GloftGRFS.engine.initialize();
		}
		GloftGRFS.engine.resume();
	}
	
	public final void pauseApp()
	{
		Game.pause();
	}
	
	public final void destroyApp( boolean unconditional )
	{
		if ( GloftGRFS.engine != null ){
			SoundManager.stopAllSounds();
			Game.shutdown();
		}
	}
	
	public static Game engine;
	public static GloftGRFS instance;

}
