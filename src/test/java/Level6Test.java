import static org.junit.Assert.*;

import org.junit.Test;

// Level 6: entered at exit id 1 (as beating boss 4 does), the elevator ride, the exit to level 7; reaching it
// raises GameSave.maxStage, written at the level start, and level select then offers it
public class Level6Test
{
	static Object s;

	/**
	 * levelIndex counts from 0: index 5 is stage 6.
	 */
	static Object awaitLevel( int index ) throws Exception
	{
		assertTrue( "level index " + index + ", at " + Emu.where(), Emu.until( 6000, () -> Emu.scene().getClass().getName().equals( "SideScrollingScreen" )
				&& (Integer)Emu.get( Emu.scene(), "levelIndex" ) == index ) );
		return Emu.awaitPlay( 4000 );
	}

	static Object savedGame() throws Exception
	{
		// Reads record 0 as stored now, rather than the app's copy in memory.
		Object save = Emu.newInstance( "GameSave" );
		Emu.call( save, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 0 ) );
		return save;
	}

	@Test
	public void entersRidesTheElevatorAndLeavesForLevelSeven() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 0, 0 );
		// Jumps straight to stage 6 at exit id 1, as beating boss 4 does.
		Emu.call( s, "startExit", 6, 1 );
		s = awaitLevel( 5 );

		// placed on the exit with id 1, maxStage raised and written with the saved game at the level start
		Object entry = null;
		// If several exits have kind 1, the last one wins.
		for( Object e : (Object[])Emu.get( s, "level.exits" ) ) if( e != null && (Integer)Emu.get( e, "kind" ) == 1 ) entry = e;
		assertEquals( Emu.get( entry, "bounds.x" ), Emu.get( s, "player.bounds.x" ) );
		assertEquals( 1, Emu.num( s, "gameData.maxStage" ) );
		Object save = savedGame();
		assertEquals( 6, Emu.get( save, "stage" ) );
		assertEquals( 1, Emu.get( save, "entryId" ) );
		assertEquals( 1, Emu.get( save, "maxStage" ) );

		// level select now offers level 6: pause, quit, and start anew
		Emu.press( Emu.SOFT_RIGHT );
		// Right soft key pauses, three downs reach quit, and the two selects quit and confirm,
		// ending on the title splash.
		for( int i = 0; i < 3; i++ ) Emu.press( Emu.DOWN );
		Emu.press( Emu.SELECT );
		Emu.press( Emu.SELECT );
		// One press of right: level 6 is offered second in level select.
		Emu.playFromSplash( 0, 1 );
		s = awaitLevel( 5 );

		// the elevator carries the player up to its rest at y 64
		assertTrue( "it starts", Emu.until( 5000, () -> Emu.num( s, "level.elevator.frame" ) == 1 ) );
		assertTrue( "it arrives", Emu.until( 30000, () -> Emu.num( s, "level.elevator.bounds.y" ) == 64 ) );
		// The player's feet (y + height) rest on the elevator's top at y 64.
		assertTrue( "the player stands on it", Emu.until( 6000, () -> Emu.num( s, "player.state" ) == 0
				&& Emu.num( s, "player.bounds.y" ) + Emu.num( s, "player.bounds.height" ) == 64 ) );

		// the exit at the top leads to level 7, entry 1
		Emu.hold( Emu.RIGHT, 5000 );
		s = awaitLevel( 6 );
		assertEquals( 7, Emu.get( Emu.app(), "gameSave.stage" ) );
		assertEquals( 1, Emu.get( Emu.app(), "gameSave.entryId" ) );
	}
}
