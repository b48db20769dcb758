/*
 * Each test starts on an empty in-memory store. It either writes records with RecordIO and reads
 * them back into new objects, or builds a GameApp and a SaveScreen and checks what the screen
 * wrote to the store or loaded into the app. assertSaveEquals compares the saves value by value.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

// The save (record 0) and prefs (record 1) records through RecordIO on MicroEmulator's memory record stores,
// without the emulator: a stand-in MicroEmulator only hands out a fresh store manager for each test.
public class RecordTest
{
	@Before
	public void freshStores()
	{
		// A new manager per test, so records one test writes never reach the next.
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// The proxy answers getRecordStoreManager with rms and returns null for every other
		// method.
		MIDletBridge.setMicroEmulator( (MicroEmulator)Proxy.newProxyInstance( MicroEmulator.class.getClassLoader(),
			new Class<?>[] { MicroEmulator.class }, ( p, m, a ) -> m.getName().equals( "getRecordStoreManager" ) ? rms : null ) );
		// Set to 1 before each test so that the 0 read in saveScreenLoadsExistingRecords can only
		// come from the prefs record.
		GameHelper.setSoundEnabled( 1 );
	}

	private static GameSave someSave( String name, int stage )
	{
		GameSave s = new GameSave();
		s.playerName = name;
		s.mode = 1;
		s.character = 1;
		s.stage = stage;
		s.entryId = 3;
		s.maxStage = 4;
		s.facingRight = false;
		// Above the int range, so the round trip proves the score keeps all 64 bits.
		s.stats.score = 12345678901L;
		s.stats.lives = 2;
		s.stats.weapon = 3;
		s.stats.altWeapon = 1;
		s.stats.shotDelay = 100;
		s.stats.autoFire = false;
		s.stats.level = 5;
		s.stats.previousLevel = 4;
		return s;
	}

	private static void assertSaveEquals( GameSave e, GameSave a )
	{
		assertEquals( e.playerName, a.playerName );
		// Numeric fields are widened to long so one array assertion covers them all; the name and
		// the booleans are checked apart.
		assertArrayEquals( new long[] { e.mode, e.character, e.stage, e.entryId, e.maxStage, e.stats.score, e.stats.lives,
				e.stats.weapon, e.stats.altWeapon, e.stats.shotDelay, e.stats.level, e.stats.previousLevel },
			new long[] { a.mode, a.character, a.stage, a.entryId, a.maxStage, a.stats.score, a.stats.lives,
				a.stats.weapon, a.stats.altWeapon, a.stats.shotDelay, a.stats.level, a.stats.previousLevel } );
		assertEquals( e.facingRight, a.facingRight );
		assertEquals( e.stats.autoFire, a.stats.autoFire );
	}

	private static SaveData2 somePrefs()
	{
		SaveData2 p = new SaveData2();
		p.soundEnabled = 0;
		p.score = 777;
		p.level = 3;
		for( int i = 0; i < 10; i++ )
		{
			p.slots[i].name = "P" + i;
			// Scores 1, 1001, ..., 9001 differ per slot, so slots read back in the wrong order
			// would fail.
			p.slots[i].score = 1000L * i + 1;
		}
		return p;
	}

	@Test
	public void saveAndPrefsRecordsReadBackSeparately() throws Exception
	{
		assertFalse( RecordIO.hasRecord( 0 ) );
		// Record 0 is written before record 1 and then rewritten, so the rewrite must leave record
		// 1 intact.
		assertTrue( RecordIO.saveRecord( 0, someSave( "OLD", 2 ).serialize() ) );
		SaveData2 prefs = somePrefs();
		assertTrue( RecordIO.saveRecord( 1, prefs.serialize() ) );
		// overwrite the save, as the game does after the first write
		GameSave save = someSave( "ABC", 7 );
		assertTrue( RecordIO.saveRecord( 0, save.serialize() ) );
		assertTrue( RecordIO.hasRecord( 0 ) && RecordIO.hasRecord( 1 ) );

		GameSave s = new GameSave();
		s.deserialize( RecordIO.loadRecord( 0 ) );
		assertSaveEquals( save, s );

		SaveData2 p = new SaveData2();
		p.deserialize( RecordIO.loadRecord( 1 ) );
		assertEquals( 0, p.soundEnabled );
		assertEquals( 777, p.score );
		assertEquals( 3, p.level );
		for( int i = 0; i < 10; i++ )
		{
			assertEquals( "P" + i, p.slots[i].name );
			assertEquals( 1000L * i + 1, p.slots[i].score );
		}
	}

	private static GameApp newApp()
	{
		new Contra4();
		return new GameApp();
	}

	@Test
	public void saveScreenCreatesMissingRecords() throws Exception
	{
		GameApp app = newApp();
		SaveScreen screen = new SaveScreen( app );
		assertNull( "no error shown", screen.dialog );
		assertTrue( RecordIO.hasRecord( 0 ) && RecordIO.hasRecord( 1 ) );

		GameSave s = new GameSave();
		s.deserialize( RecordIO.loadRecord( 0 ) );
		// A missing save is created holding the values a new GameSave holds.
		assertSaveEquals( new GameSave(), s );
		SaveData2 p = new SaveData2();
		p.deserialize( RecordIO.loadRecord( 1 ) );
		assertEquals( 1, p.soundEnabled );
		assertEquals( "   ", p.slots[9].name );
	}

	@Test
	public void saveScreenLoadsExistingRecords() throws Exception
	{
		RecordIO.saveRecord( 0, someSave( "ABC", 7 ).serialize() );
		RecordIO.saveRecord( 1, somePrefs().serialize() );
		GameApp app = newApp();
		SaveScreen screen = new SaveScreen( app );
		assertNull( "no error shown", screen.dialog );
		// SaveScreen loaded record 0 into app.gameSave and record 1 into app.prefs, and applied
		// the prefs' sound setting.
		assertSaveEquals( someSave( "ABC", 7 ), app.gameSave );
		assertEquals( "P9", app.prefs.slots[9].name );
		assertEquals( "sound setting from the prefs", 0, GameHelper.getSoundEnabled() );
	}
}
