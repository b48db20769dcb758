/*
 * Setup runs once, on the first startApp; each later start only shows the canvas again and
 * restarts its loop, which pauseApp and destroyApp stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: builds the canvas, the resources, the strings and the application, and runs the game loop
public final class Contra4 extends MIDlet
{
	public static Contra4 instance;

	private GameCanvas canvas;

	public Contra4()
	{
		instance = this;
	}

	protected void startApp()
	{
		if( canvas == null )
		{
			canvas = new GameCanvas();
			try
			{
				// A failed index load is only printed, and startup carries on without it.
				new GameHelper( canvas, "/res.idx" );
			}
			catch( Exception e )
			{
				System.out.println( "could not load the resource index "+e );
			}
			LocalStrings.loadBabble( "/text", 0 );

			GameCanvas.gameTitle = getAppProperty( "MIDlet-Name" );
			GameCanvas.gameVersion = getAppProperty( "MIDlet-Version" );
			GameCanvas.moreGamesUrl = LocalStrings.getInstance().getUrl( 0 );
			GameCanvas.moreGamesAvailable = GameCanvas.moreGamesUrl != null;
			// Exit is allowed only when a more-games URL was found.
			GameCanvas.exitAllowed = GameCanvas.moreGamesAvailable;

			canvas.app = new GameApp();
			canvas.app.scene = new SaveScreen( canvas.app );
		}
		Display.getDisplay( this ).setCurrent( canvas );
		canvas.start();
	}

	protected void pauseApp()
	{
		canvas.stop();
	}

	protected void destroyApp( boolean unconditional )
	{
		// The canvas is still null if the MIDlet is destroyed before startApp ran.
		if( canvas != null ) canvas.stop();
	}
}
