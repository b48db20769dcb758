/*
 * Seeds the host store before the application starts, then walks the sound prompt, the high-score
 * table and level select. Methods run in name order because each one starts on the screen the
 * previous one left: a_ and b_ end on the title menu, which c_ starts from.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A start with the records a former run left (game record 0 = record 1 of the host's store "rms0", game record 1
// = its record 2): music off, five high scores, a game of BOB's with 1500 points that has reached the Black Viper
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SavedStartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The callback writes the records before the application reads them; the order of the
		// addRecord calls fixes which record gets id 1.
		Emu.start( () -> {
			GameSave save = new GameSave();
			save.playerName = "BOB";
			save.stats.score = 1500;
			// maxStage 1 adds a second level-select entry: c_ scrolls to offset 1 and starts stage
			// 6.
			save.maxStage = 1;
			SaveData2 prefs = new SaveData2();
			prefs.soundEnabled = 0;
			String[] names = { "AAA", "BBB", "CCC", "DDD", "EEE" };
			// 1500 ranks third, between 3000 and 1000, so the 100 drops out of the five rows.
			long[] scores = { 25000, 3000, 1000, 500, 100 };
			for( int i = 0; i < 5; i++ )
			{
				prefs.slots[i].name = names[i];
				prefs.slots[i].score = scores[i];
			}
			RecordStore rs = RecordStore.openRecordStore( "rms0", true );
			for( byte[] b : new byte[][] { save.serialize(), prefs.serialize() } ) rs.addRecord( b, 0, b.length );
			rs.closeRecordStore();
			return null;
		} );
	}

	static int soundEnabled() throws Exception
	{
		return (Integer)Emu.call( Emu.cls( "GameHelper" ), "getSoundEnabled" );
	}

	@Test
	public void a_soundPromptShowsTheStoredChoiceAndSwitches() throws Exception
	{
		Emu.awaitScreen( 18, 8000 );
		assertEquals( "music off, read back by SaveScreen", 0, soundEnabled() );
		Emu.press( Emu.RIGHT );
		assertEquals( "right: on", 1, soundEnabled() );
		Emu.press( Emu.LEFT );
		assertEquals( "left: off", 0, soundEnabled() );
		Emu.toTitle();
	}

	@Test
	public void b_highScoresRankTheCurrentGameAndSelectIsSilent() throws Exception
	{
		for( int i = 0; i < 4; i++ ) Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 12, 2000 );
		// a_ left the setting at 0, so selecting plays nothing and never loads sound 77.
		assertNull( "no sound with music off", Emu.get( Emu.cls( "GameHelper" ), "currentPlayer" ) );
		assertNull( "sound 77 not even loaded", Emu.get( Emu.call( Emu.cls( "GameHelper" ), "getRecord", 77 ), "cached" ) );

		String[] lines = (String[])Emu.get( Emu.scene(), "mainLabel.lines" );
		// Blank lines in the label leave double separators, which the replace collapses.
		String table = String.join( "|", lines ).replace( "||", "|" );
		assertEquals( "1. AAA   25K|2. BBB  3000|3. BOB  1500|4. CCC  1000|5. DDD   500", table );
		Emu.press( Emu.SOFT_RIGHT );
		Emu.awaitScreen( 0, 2000 );
	}

	@Test
	public void c_levelSixOnceTheBlackViperIsReached() throws Exception
	{
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 13, 2000 );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 14, 2000 );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 6, 2000 );
		Emu.press( Emu.RIGHT );
		assertEquals( 1, Emu.get( Emu.scene(), "scrollOffset" ) );
		Emu.press( Emu.SELECT );
		assertTrue( "the level starts", Emu.until( 3000, () -> Emu.scene().getClass().getName().equals( "SideScrollingScreen" ) ) );
		assertEquals( 6, Emu.get( Emu.app(), "gameSave.stage" ) );
	}
}
