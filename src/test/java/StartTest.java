import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The start, headless through Contra4, GameCanvas and GameApp, with keys as the canvas receives them:
// save check, logo (7), sound prompt (18), prologue (8), splash (10), title menu (0)
public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
	}

	@Test
	public void reachesTheTitleMenu() throws Exception
	{
		// the save check passes on a fresh store and hands over to the logo, which moves on by itself
		Emu.awaitScreen( 7, 5000 );
		// The logo must move on to the sound prompt without a key.
		Emu.awaitScreen( 18, 4000 );
		// sound prompt: right turns the music off, select stores the choice
		Emu.press( Emu.RIGHT );
		Emu.toTitle();
		Object title = Emu.scene();
		// Nothing is pressed for 1 s; assertSame proves the scene object was not replaced.
		Thread.sleep( 1000 );
		assertSame( "the title menu stays, at " + Emu.where(), title, Emu.scene() );

		Object prefs = Emu.newInstance( "SaveData2" );
		Emu.call( prefs, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 1 ) );
		assertEquals( "music off stored in the prefs record", 0, Emu.get( prefs, "soundEnabled" ) );
		Object save = Emu.newInstance( "GameSave" );
		Emu.call( save, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 0 ) );
		// Even a fresh store gets a save record, holding stage 1.
		assertEquals( "the save record made by the save check", 1, Emu.get( save, "stage" ) );
	}
}
