/*
 * All tests share one running application, started once and brought to the title with the sound
 * on. Name order matters: a_ to f_ drive it by keys, each beginning with open or a wait for the
 * title menu. g_ to j_ build GameApp, GameScreen or TextEntry objects, or call TextWrapper,
 * directly through Emu and leave the running scene alone. State is read back by dotted field paths
 * through Emu.get and Emu.call.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The title menu's jobs on a fresh store, with keys as the device sends them. Menu items: 0 start, 1 options,
// 2 help, 3 about, 4 high scores, 5 more games, 6 quit; right moves the cursor down, left up (wrapping).
// The new game ends in a level; the rules after it run on screens of their own.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TitleMenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
		Emu.awaitScreen( 18, 8000 );
		Emu.toTitle(); // music stays on
	}

	// moves the title cursor down to item and selects it
	static void open( int item, int state ) throws Exception
	{
		// Waits for the title first, so keys are not sent while the previous test's screen is
		// still closing.
		Emu.awaitScreen( 0, 2000 );
		// Each RIGHT moves the cursor one item down from 0, so item 4 takes four presses.
		for( int i = 0; i < item; i++ ) Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( state, 2000 );
	}

	static int soundEnabled() throws Exception
	{
		return (Integer)Emu.call( Emu.cls( "GameHelper" ), "getSoundEnabled" );
	}

	static int storedMusic() throws Exception
	{
		// Reads the prefs record from the store, so this shows what was persisted, not only the
		// value in memory.
		Object prefs = Emu.newInstance( "SaveData2" );
		Emu.call( prefs, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 1 ) );
		return (Integer)Emu.get( prefs, "soundEnabled" );
	}

	@Test
	public void a_optionsSwitchMusicAndStoreIt() throws Exception
	{
		open( 1, 3 );
		Emu.press( Emu.LEFT );
		assertEquals( "left: music off", 0, soundEnabled() );
		assertEquals( "written to the prefs record", 0, storedMusic() );
		Emu.press( Emu.RIGHT );
		assertEquals( "right: music on", 1, soundEnabled() );
		assertEquals( 1, storedMusic() );
		Emu.press( Emu.SOFT_RIGHT );
	}

	@Test
	public void b_helpAndAboutScrollAndGoBack() throws Exception
	{
		// Cleared so that a non-null player afterwards can only come from this selection.
		Emu.set( Emu.cls( "GameHelper" ), "currentPlayer", null );
		for( int item = 2; item <= 3; item++ )
		{
			// Help (item 2) opens state 1 and about (item 3) state 2.
			open( item, item - 1 );
			if( item == 2 )
			{
				Object played = Emu.get( Emu.cls( "GameHelper" ), "currentPlayer" );
				assertNotNull( "selecting with music on plays a sound", played );
				Object sound77 = Emu.call( Emu.cls( "GameHelper" ), "getRecord", 77 );
				assertSame( "sound 77", Emu.get( sound77, "cached" ), played );
			}
			Emu.press( Emu.DOWN );
			int down = (Integer)Emu.get( Emu.scene(), "textBox.scrolloffset" );
			assertTrue( "down scrolls state " + (item - 1), down > 0 );
			Emu.press( Emu.UP );
			assertEquals( "up scrolls back", 0, Emu.get( Emu.scene(), "textBox.scrolloffset" ) );
			Emu.press( Emu.SOFT_RIGHT );
			Emu.awaitScreen( 0, 2000 );
		}
	}

	@Test
	public void c_highScoresShowThePrefsTable() throws Exception
	{
		// Edits slot 0 of the running app's prefs in memory; the table then shows it, though
		// nothing was stored.
		Object slot = ( (Object[])Emu.get( Emu.app(), "prefs.slots" ) )[0];
		Emu.set( slot, "name", "ACE" );
		Emu.set( slot, "score", 1234L );
		open( 4, 12 );
		String[] lines = (String[])Emu.get( Emu.scene(), "mainLabel.lines" );
		assertEquals( "1. ACE  1234", lines[0] );
		Emu.press( Emu.SOFT_RIGHT );
	}

	@Test
	public void d_quitNoReturnsAndMoreGamesOpensTheBuyPrompt() throws Exception
	{
		Emu.awaitScreen( 0, 2000 );
		// LEFT from item 0 wraps to quit (item 6); in the confirm screen (16) RIGHT moves to NO,
		// which returns to the title.
		Emu.press( Emu.LEFT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 16, 2000 );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 0, 2000 );

		open( 5, 19 );
		// choice 1 is BUY; LEFT moves off it, so SELECT goes back to the title.
		assertEquals( "BUY offered", 1, ( (Number)Emu.get( Emu.scene(), "choice" ) ).intValue() );
		Emu.press( Emu.LEFT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 0, 2000 );
	}

	@Test
	public void e_cheatGivesThirtyLives() throws Exception
	{
		Emu.awaitScreen( 0, 2000 );
		for( int key : new int[] { Emu.UP, Emu.UP, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.LEFT, Emu.RIGHT, '5', '7' } )
			Emu.press( key );
		// 5 has opened the name entry (it selects START); the cheat carries on there
		Emu.awaitScreen( 13, 2000 );
		// Ten of the eleven keys give no lives yet; the final 3 sets 30.
		assertEquals( 6, Emu.get( Emu.app(), "gameSave.stats.lives" ) );
		Emu.press( '3' );
		assertEquals( 30, Emu.get( Emu.app(), "gameSave.stats.lives" ) );
		Emu.press( Emu.SOFT_RIGHT );
		Emu.awaitScreen( 0, 2000 );
		assertEquals( "the title resets the lives", 6, Emu.get( Emu.app(), "gameSave.stats.lives" ) );
	}

	static String name() throws Exception
	{
		return (String)Emu.call( Emu.get( Emu.scene(), "nameEntry" ), "getText" );
	}

	// whether the canvas shows the colour of the centre of the first frame of image id (12 frames)
	static boolean shows( int[] pixels, int id ) throws Exception
	{
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image)Emu.call( Emu.cls( "ResourceStore" ), "getImage", id );
		int[] c = new int[1];
		// Sampling at width/24 and height/2 takes the centre of the first of 12 frames laid across
		// the image.
		image.getRGB( c, 0, 1, image.getWidth() / 24, image.getHeight() / 2, 1, 1 );
		for( int p : pixels ) if( p == c[0] ) return true;
		return false;
	}

	@Test
	public void f_newGameNameCharacterLevel() throws Exception
	{
		open( 0, 13 );
		Emu.press( Emu.UP );
		// UP raises the first letter from A to B; after RIGHT, DOWN lowers the next from A to @,
		// one code point below.
		assertEquals( "B", name() );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.DOWN );
		assertEquals( "B@", name() );
		Emu.press( Emu.LEFT );
		assertEquals( "B", name() );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.SOFT_RIGHT );
		assertEquals( "back deletes", "B", name() );
		Emu.press( Emu.SOFT_RIGHT );
		Emu.awaitScreen( 0, 2000 );

		open( 0, 13 );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 14, 2000 );
		// Confirming without changing a letter stores the default AAA.
		assertEquals( "AAA", Emu.get( Emu.app(), "gameSave.playerName" ) );

		// character select: Bill Rizer (set 10 over image 12), Solomon Caesar (set 11 over image 13)
		int[] bill = Emu.render();
		assertTrue( "Bill drawn", shows( bill, 12 ) && !shows( bill, 13 ) );
		Emu.press( Emu.RIGHT );
		int[] solomon = Emu.render();
		assertTrue( "Solomon drawn", shows( solomon, 13 ) && !shows( solomon, 12 ) );
		Emu.press( Emu.LEFT );
		assertEquals( 0, Emu.get( Emu.scene(), "variant" ) );
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 6, 2000 );
		assertEquals( 1, Emu.get( Emu.app(), "gameSave.character" ) );

		// level select: only level 1 before any progress
		Emu.press( Emu.RIGHT );
		// With no progress level select has one entry, so RIGHT leaves the offset at 0.
		assertEquals( 0, Emu.get( Emu.scene(), "scrollOffset" ) );
		Emu.press( Emu.SELECT );
		assertTrue( "the level starts", Emu.until( 3000, () -> Emu.scene().getClass().getName().equals( "SideScrollingScreen" ) ) );
		assertEquals( 1, Emu.get( Emu.app(), "gameSave.stage" ) );
	}

	// the rows of the high-score table a fresh GameScreen (state 12) shows with this game and prefs slots
	// of 500, 400, 300, 200 and 100 points
	static String scoreRows( int mode, long score ) throws Exception
	{
		// A new GameApp, separate from the running one, so these slots do not touch the live
		// table.
		Object app = Emu.newInstance( "GameApp" );
		Object[] slots = (Object[])Emu.get( app, "prefs.slots" );
		for( int i = 0; i < 5; i++ )
		{
			Emu.set( slots[i], "name", "P" + i );
			Emu.set( slots[i], "score", (long)( 5 - i ) * 100 );
		}
		Object save = Emu.get( app, "gameSave" );
		Emu.set( save, "playerName", "NEW" );
		Emu.set( save, "mode", mode );
		Emu.set( Emu.get( save, "stats" ), "score", score );
		Object screen = Emu.newInstance( "GameScreen", app, 12, 0 );
		// Separators are collapsed and rank prefixes and spaces removed, so a row such as 1. P0
		// 500 becomes P0500.
		return String.join( "|", (String[])Emu.get( screen, "mainLabel.lines" ) ).replaceAll( "\\|+", "|" ).replaceAll( "\\d\\. | +", "" );
	}

	@Test
	public void g_scoreTableRanksOnlyAOnePlayerGameWithPoints() throws Exception
	{
		// 300 ties P2 and is placed before it; 900 goes first; 50 and 0 are not ranked, and mode 1
		// never is.
		assertEquals( "P0500|P1400|NEW300|P2300|P3200", scoreRows( 0, 300 ) );
		assertEquals( "NEW900|P0500|P1400|P2300|P3200", scoreRows( 0, 900 ) );
		assertEquals( "P0500|P1400|P2300|P3200|P4100", scoreRows( 0, 50 ) );
		assertEquals( "no points", "P0500|P1400|P2300|P3200|P4100", scoreRows( 0, 0 ) );
		assertEquals( "a two-player game", "P0500|P1400|P2300|P3200|P4100", scoreRows( 1, 900 ) );
	}

	@Test
	public void h_nameLettersWrapAndStopAtThree() throws Exception
	{
		Object entry = Emu.newInstance( "TextEntry", Emu.newInstance( "Rect", 0, 0, 40, 12 ), 3, 0, 79 );
		// 'A' - ' ' is 33 presses of key 1, which lower the first letter from A to space.
		for( int i = 0; i < 'A' - ' '; i++ ) Emu.call( entry, "handleKey", 1 );
		assertEquals( " ", Emu.call( entry, "getText" ) );
		Emu.call( entry, "handleKey", 1 );
		assertEquals( "down from space wraps to ~", "~", Emu.call( entry, "getText" ) );
		Emu.call( entry, "handleKey", 0 );
		assertEquals( "up from ~ wraps to space", " ", Emu.call( entry, "getText" ) );
		assertFalse( "left keeps the last letter", (Boolean)Emu.call( entry, "handleKey", 2 ) );
		// Three RIGHT keys add two more letters at A and then stop, leaving three characters.
		for( int i = 0; i < 3; i++ ) Emu.call( entry, "handleKey", 3 );
		assertEquals( " AA", Emu.call( entry, "getText" ) );
	}

	@Test
	public void i_cheatRestartsOnAWrongKey() throws Exception
	{
		Object app = Emu.newInstance( "GameApp" );
		Object title = Emu.newInstance( "GameScreen", app, 0, 0 );
		int[] cheat = { 0, 0, 1, 1, 2, 3, 2, 3, 12, 14, 10 };
		// The first ten cheat keys, then key 4 instead of the last; the wrong key restarts the
		// count, so the final 10 grants nothing and lives stay 6.
		for( int i = 0; i < 10; i++ ) Emu.call( title, "handleKeyUp", cheat[i] );
		Emu.call( title, "handleKeyUp", 4 );
		Emu.call( title, "handleKeyUp", 10 );
		assertEquals( 6, Emu.get( app, "gameSave.stats.lives" ) );
		for( int key : cheat ) Emu.call( title, "handleKeyUp", key );
		assertEquals( 30, Emu.get( app, "gameSave.stats.lives" ) );
	}

	// an address too wide for a line breaks at its at-sign, then wherever it must
	@Test
	public void j_aLongAddressWrapsWithinTheWidth() throws Exception
	{
		Object font = Emu.call( Emu.cls( "GameHelper" ), "loadFont", 1 );
		// Ten character widths: AVERYLONGCOMPANYNAME is 20 letters, so after the break at the
		// at-sign it splits into two lines of exactly ten.
		int width = 10 * (Integer)Emu.call( font, "getCharWidth" );
		String[] lines = (String[])Emu.call( Emu.cls( "TextWrapper" ), "wrapText", width, "MAIL: SUPPORT@AVERYLONGCOMPANYNAME", font );
		assertEquals( "MAIL:|SUPPORT@|AVERYLONGC|OMPANYNAME", String.join( "|", lines ) );
	}
}
