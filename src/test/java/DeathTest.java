import static org.junit.Assert.*;

import org.junit.Test;

// Deaths in level 1: an enemy shot, an enemy and a pit each take a life and the player comes back at the last
// safe spot; with no lives left the game-over screen (state 4) continues the level or saves the score and quits
public class DeathTest
{
	static Object s;

	// waits for the life to be taken and the new player to stand at the old one's last safe spot
	static void comesBack( String cause, int lives ) throws Exception
	{
		Object old = Emu.get( s, "player" );
		// This is read from the old player, since a new player object replaces it.
		int safeX = (Integer)Emu.get( old, "lastSafe.x" );
		assertTrue( cause + " takes a life", Emu.until( 5000, () -> Emu.num( s, "gameData.stats.lives" ) == lives ) );
		assertNotSame( old, Emu.get( s, "player" ) );
		assertEquals( cause + ": back at the last safe spot", safeX, Emu.num( s, "player.bounds.x" ) );
		// The wait also covers the respawn, since hits in the two seconds after it are ignored.
		assertTrue( Emu.until( 5000, () -> Emu.num( s, "player.state" ) == 0 && !(Boolean)Emu.call( Emu.get( s, "player" ), "isRespawning" ) ) );
	}

	static void fallIntoThePit() throws Exception
	{
		// from the ground before the first pit (the safe spot stays in view)
		Emu.place( Emu.get( s, "player" ), 120, 120 );
		// The safe spot must update to 120 before the drop, or the respawn check would see the old
		// one.
		assertTrue( Emu.until( 3000, () -> Emu.num( s, "player.lastSafe.x" ) == 120 ) );
		// (136,150) is inside the pit.
		Emu.place( Emu.get( s, "player" ), 136, 150 );
	}

	@Test
	public void livesRespawnsAndGameOver() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 0, 0 );
		assertTrue( Emu.until( 3000, () -> Emu.num( s, "player.state" ) == 0 ) );
		Emu.hold( Emu.RIGHT, 800 );
		// There are six lives at the start, and each death takes one.
		assertEquals( 6, Emu.num( s, "gameData.stats.lives" ) );

		// a sniper's shot (weapon 0) flying at the player
		Object shot = Emu.newInstance( "Hazard", Emu.num( s, "player.bounds.x" ) + 12, Emu.num( s, "player.bounds.y" ) + 8, 20, true, -2, 0, true, false, true,
				5000, false, 0, 41, (byte)0, false, 12, s, 0, false, false );
		Emu.call( s, "addEntity", shot );
		comesBack( "a shot", 5 );

		// the first soldier walks into the player
		Object soldier = ( (Object[])Emu.get( s, "level.monsters" ) )[0];
		Emu.place( soldier, Emu.num( s, "player.bounds.x" ), Emu.num( s, "player.bounds.y" ) );
		comesBack( "an enemy", 4 );

		fallIntoThePit();
		comesBack( "the pit", 3 );

		// no lives left: the game-over screen; continue restarts the level with fresh lives
		Emu.set( Emu.get( s, "gameData.stats" ), "lives", 0 );
		fallIntoThePit();
		Emu.awaitScreen( 4, 5000 );
		Emu.press( Emu.SELECT );
		s = Emu.awaitPlay( 5000 );
		assertEquals( 0, Emu.num( s, "levelIndex" ) );
		assertEquals( 6, Emu.num( s, "gameData.stats.lives" ) );

		// again, but not continuing: the score goes into the table and the title splash follows
		Emu.set( Emu.get( s, "gameData.stats" ), "lives", 0 );
		Emu.set( Emu.get( s, "gameData.stats" ), "score", 1234L );
		fallIntoThePit();
		Emu.awaitScreen( 4, 5000 );
		// RIGHT moves off continue, so SELECT quits and the score lands in slot 0.
		Emu.press( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 10, 3000 );
		assertEquals( 1234L, Emu.get( ( (Object[])Emu.get( Emu.app(), "prefs.slots" ) )[0], "score" ) );
	}
}
