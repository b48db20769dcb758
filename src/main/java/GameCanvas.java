import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the screen: runs the game loop, turns device keys into the game's key codes and
// draws the soft-key labels in a bar under the play area
public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;
	public static boolean active, moreGamesAvailable, exitAllowed, soundOn;
	public static String moreGamesUrl, gameTitle, gameVersion;
	public static int languageIndex = 0;

	// the application whose current scene is run and drawn
	GameApp app;

	private volatile Thread loop;

	// labels of the left (status) and right (hint) soft keys
	private String status, hint;

	// keys (code, code+100 on release) and visibility changes (-1 hidden, -2 shown) for the loop thread
	private final Vector events = new Vector();

	public GameCanvas()
	{
		instance = this;
		setFullScreenMode( true );
	}

	public final int getPlayHeight()
	{
		return getHeight() - getBarHeight();
	}

	private int getBarHeight()
	{
		BitmapFont font = GameHelper.loadFont( 1 );
		return ( font != null ? font.getHeight() : Font.getDefaultFont().getHeight() ) + 2;
	}

	public final void showHint( String text )
	{
		hint = text;
		repaint();
	}

	public final void showStatus( String text )
	{
		status = text;
		repaint();
	}

	// the Canvas game action of one of the game's key codes, 0 if it has none
	public static int getKeyAction( int key )
	{
		switch( key )
		{
			case 0: case 9: return UP;
			case 1: case 15: return DOWN;
			case 2: case 11: return LEFT;
			case 3: case 13: return RIGHT;
			case 4: case 12: return FIRE;
		}
		return 0;
	}

	// the game's key code of a device key, -1 if it has none
	private int mapKey( int keyCode )
	{
		if( keyCode >= '1' && keyCode <= '9' ) return keyCode - '1' + 8;
		if( keyCode == '0' ) return 17;
		if( keyCode == '*' ) return 18;
		if( keyCode == '#' ) return 19;
		if( keyCode == -6 ) return 5;
		if( keyCode == -7 ) return 7;

		int action = 0;
		try
		{
			action = getGameAction( keyCode );
		}
		catch( Exception e )
		{
		}

		switch( action )
		{
			case UP: return 0;
			case DOWN: return 1;
			case LEFT: return 2;
			case RIGHT: return 3;
			case FIRE: return 4;
		}
		return -1;
	}

	protected final void keyPressed( int keyCode )
	{
		int key = mapKey( keyCode );
		if( key >= 0 ) events.addElement( new Integer( key ) );
	}

	protected final void keyReleased( int keyCode )
	{
		int key = mapKey( keyCode );
		if( key >= 0 ) events.addElement( new Integer( key + 100 ) );
	}

	protected final void hideNotify()
	{
		events.addElement( new Integer( -1 ) );
	}

	protected final void showNotify()
	{
		events.addElement( new Integer( -2 ) );
	}

	// hand the queued events to the current scene; a key pressed and released
	// in the same frame is released in the next one, so the scene sees it down
	private void dispatchEvents()
	{
		int pressed = 0;

		while( true )
		{
			int event;
			synchronized( events )
			{
				if( events.isEmpty() ) return;
				event = ( (Integer)events.firstElement() ).intValue();
				if( event >= 100 && ( pressed & ( 1 << ( event - 100 ) ) ) != 0 ) return;
				events.removeElementAt( 0 );
			}

			Scene scene = app.scene;
			if( scene == null ) continue;

			if( event == -1 ) scene.onExit();
			else if( event == -2 ) scene.onEnter();
			else if( event >= 100 ) scene.handleKeyUp( event - 100 );
			else
			{
				pressed |= 1 << event;
				scene.handleKeyDown( event );
			}
		}
	}

	public final void run()
	{
		while( loop == Thread.currentThread() )
		{
			try
			{
				dispatchEvents();
				if( app.scene != null ) app.scene.update();

				// the host's display may not take a repaint yet in the first frames
				repaint();
				serviceRepaints();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			GameHelper.waitFrame();
		}
	}

	final void start()
	{
		if( loop == null )
		{
			loop = new Thread( this );
			loop.start();
		}
	}

	final void stop()
	{
		loop = null;
	}

	protected final void paint( Graphics g )
	{
		int width = getWidth();
		int playHeight = getPlayHeight();
		Scene scene = app == null ? null : app.scene;

		g.setClip( 0, 0, width, playHeight );
		if( scene != null )
		{
			try
			{
				scene.draw( g );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		// the soft-key bar
		g.translate( -g.getTranslateX(), -g.getTranslateY() );
		g.setClip( 0, playHeight, width, getHeight() - playHeight );
		g.setColor( 0 );
		g.fillRect( 0, playHeight, width, getHeight() - playHeight );
		drawLabel( g, status, 1, playHeight, Graphics.LEFT );
		drawLabel( g, hint, width - 1, playHeight, Graphics.RIGHT );
	}

	private void drawLabel( Graphics g, String text, int x, int y, int align )
	{
		if( text == null ) return;

		BitmapFont font = GameHelper.loadFont( 1 );
		if( font != null )
		{
			font.drawString( g, text, x, y + 1, align | Graphics.TOP );
		}
		else
		{
			g.setColor( 0xffffff );
			g.setFont( Font.getDefaultFont() );
			g.drawString( text, x, y + 1, align | Graphics.TOP );
		}
	}
}
