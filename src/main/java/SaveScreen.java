import javax.microedition.lcdui.Graphics;

final class SaveScreen implements Scene, BattleHandler
{
	protected GameApp game;
	protected ScrollText dialog;

	/**
	 * Record 0 holds the game save and record 1 the prefs. A missing record is written from the
	 * current values in game. Any failure returns false, and the constructor then shows the error
	 * dialog.
	 */
	private boolean loadSaveData()
	{
		GameSave save = null;
		SaveData2 prefs = null;

		//is there existing saved game data?
		if( RecordIO.hasRecord( 0 ) )
		{
			//load existing save data
			save = new GameSave();
			try
			{
				save.deserialize( RecordIO.loadRecord( 0 ) );
			}
			catch( Exception e )
			{
				System.out.println( "error loading savegame "+e );
				return false;
			}
			// The game's save is replaced only after deserialize succeeds.
			game.gameSave = save;
		}
		else
		{
			//initialize savedata
			try
			{
				RecordIO.saveRecord( 0, game.gameSave.serialize() );
			}
			catch( Exception e )
			{
				System.out.println( "Couldn't store savegame" );
				return false;
			}
		}

		//save settings to game.prefs
		if( RecordIO.hasRecord( 1 ) )
		{
			//load existing save data
			prefs = new SaveData2();
			try
			{
				prefs.deserialize( RecordIO.loadRecord( 1 ) );
			}
			catch( Exception e )
			{
				System.out.println( "error loading saveprefs" );
				return false;
			}
			game.prefs = prefs;
			// The stored sound setting takes effect at once.
			GameHelper.setSoundEnabled( game.prefs.soundEnabled );
		}
		else
		{
			try
			{
				RecordIO.saveRecord( 1, game.prefs.serialize() );
			}
			catch( Exception e )
			{
				System.out.println( "Couldn't store saveprefs" );
				return false;
			}
		}
		
		return true;
	}

	public SaveScreen( TextHost theGame )
	{
		game = (GameApp)theGame;
		dialog = null;
		
		// where should the dialog be drawn
		Rect sector = GameHelper.createViewport();

		// load the game save data
		if( !RecordIO.isSupported() )
		{
			// no save game support
		}
		else if( loadSaveData() )
		{
			// game started successfully
			return;
		}

		// it could not be started an error message should 
		// be displayed.
		String text = "ERROR: COULD NOT ALLOCATE "+
								5+
								"K BYTES TO SAVE SETTINGS. "+
								"PLEASE FREE UP MORE MEMORY.\n\n"+
								"PRESS OK TO CONTINUE WITHOUT SAVING.";

		// create a scrolltext to display
		dialog = new ScrollText(
							sector, 
							0xffff, 0xff0000,
							GameHelper.loadFont( 1 ) );

		// write the text out to the dialog
		dialog.setText( text );
	}
	
	public final void onEvent( TextHost from )
	{
	}

	public final void draw( Graphics g )
	{
		// clear the background
		g.setColor( 0 );
		g.fillRect( 0, 0,
					GameHelper.getCanvasWidth(),
					GameHelper.getCanvasHeight() );

		// draw the message on the screen
		if( dialog != null ) dialog.paint( g );
	}

	public final void update()
	{
		if( dialog == null )
		{
			// go to the intro screen
			game.showMessage( "gs_Intro" );
			return;
		}
	}	

	public final boolean handleKeyDown( int key )
	{
		// Keys 0, 1, 9 and 15 scroll the text, 4 and 12 go on to the intro, and 7 closes the app.
		if( dialog != null && ( key == 0 || key == 1 || key == 9 || key == 15 ) )
		{
			// standard keys for scrolling text
			dialog.scroll( key );
		}

		if( key == 4 || key == 12 )
		{
			// go to the intro screen which is the next in the hierarchy
			game.showMessage( "gs_Intro" );
			return true;
		}

		if( key == 7 )
		{
			game.close();
			return true;
		}

		return false;
	}

	public final boolean handleKeyUp( int key )
	{
		// key releases are not handled by this screen
		return false;
	}
	public final void onEnter() {}
	public final void onExit() {}

}
