// the application: owns the save data and the current scene, and routes scene requests
final class GameApp implements TextHost
{
	// the game is the unpaid version with a buy link; the user has asked to quit it
	static boolean buyOption, trialOver;

	GameSave gameSave = new GameSave();
	SaveData2 prefs = new SaveData2();

	// exits stay inactive until the player has left the one he arrived on
	boolean exitLock;
	boolean fromMenu;
	int mode;
	Player2 player;

	// the scene that the canvas runs and draws
	Scene scene;

	// the scene names, indexed by the GameScreen state that shows them
	private static final String[] SCENES =
	{
		"gs_Menu", "gs_Help", "gs_About", "gs_Options", "gs_Death", null, "gs_LevelSelect",
		"gs_Intro", "gs_Prologue", "gs_Epilogue", "gs_Splash", null, "gs_Highscores", "gs_InputName",
		"gs_SelectCharacter", null, "gs_QuitConfirm", null, "gs_Sound", "gs_MoreGamesQuitConfirm"
	};

	public GameApp()
	{
		buyOption = LocalStrings.getInstance().hasBuyOption( false );
	}

	public void showMessage( String msg )
	{
		if( msg.equals( "level" ) )
		{
			scene = new SideScrollingScreen( this, gameSave.stage, 0 );
			return;
		}

		for( int i = 0; i < SCENES.length; i++ )
		{
			if( msg.equals( SCENES[i] ) )
			{
				scene = new GameScreen( this, i, 0 );
				return;
			}
		}
		System.out.println( "no scene for "+msg );
	}

	public void close()
	{
		Contra4.instance.destroyApp( true );
		Contra4.instance.notifyDestroyed();
	}

	public Object getResource( String name )
	{
		if( name.equals( "SaveGame" ) ) return gameSave;
		if( name.equals( "SavePrefs" ) ) return prefs;
		if( name.equals( "dushEngineSuxx0rz" ) ) return Boolean.FALSE;
		if( name.equals( "JUSTWARPED" ) )
		{
			// a warp from level select starts the level at its beginning
			gameSave.entryId = -1;
			return Boolean.TRUE;
		}
		return null;
	}
}
