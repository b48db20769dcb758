import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// A new start of the game with the records an earlier run wrote at a level start (level 6 reached, a score,
// music off): it continues from them, and the level start writes them again
public class ContinueTest
{
	@Test
	public void continuesFromTheSavedGameAndPrefs() throws Exception
	{
		// Stage 2, maxStage 1 and score 700 are saved; level select 0,1 then gives levelIndex 5.
		GameSave saved = new GameSave();
		saved.stage = 2;
		saved.maxStage = 1;
		saved.stats.score = 700;
		SaveData2 prefs = new SaveData2();
		prefs.soundEnabled = 0;
		// This runs before the game starts, so the records are there at launch; the game record is
		// written first and the prefs second.
		Emu.start( () -> {
			// game records 0 and 1 are records 1 and 2 of the host's store "rms0"
			RecordStore rs = RecordStore.openRecordStore( "rms0", true );
			byte[] game = saved.serialize(), settings = prefs.serialize();
			rs.addRecord( game, 0, game.length );
			rs.addRecord( settings, 0, settings.length );
			rs.closeRecordStore();
			return null;
		} );
		Emu.awaitScreen( 18, 9000 );
		assertEquals( "music off, from the prefs", 0, Emu.call( Emu.cls( "GameHelper" ), "getSoundEnabled" ) );

		Object s = Emu.playFromLevelSelect( 0, 1 );
		assertEquals( "level 6 from level select", 5, Emu.get( s, "levelIndex" ) );
		assertEquals( 700L, Emu.get( s, "gameData.stats.score" ) );

		Object save = Emu.newInstance( "GameSave" );
		Emu.call( save, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 0 ) );
		// Record 0 is read back after the level start rewrote it.
		assertEquals( "the saved game written at the level start", -1, Emu.get( save, "entryId" ) );
		assertEquals( 6, Emu.get( save, "stage" ) );
		Object written = Emu.newInstance( "SaveData2" );
		Emu.call( written, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 1 ) );
		assertEquals( "the prefs written at the level start", 1, Emu.get( written, "level" ) );
	}
}
