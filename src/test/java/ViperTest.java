import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The Black Viper of level 7, played with keys from its idle to the title splash
public class ViperTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
	}

	static int n( Object target, String path ) throws Exception
	{
		return BossPlay.n( target, path );
	}

	// a lane attack: from the far corner of the low lane (the one sweeping the floor) shoot its chain's head (re-armed
	// each attack, as a respawn takes the weapon; another attack if it holds out), walk under the rail that opens at
	// its pad, hook onto it ('0') and turn to the Viper; returns the lane
	static int hookOntoALane( Object screen, Object boss ) throws Exception
	{
		byte[] phase = (byte[])Emu.get( boss, "lanePhase" );
		int low = -1;
		// Repeats lane attacks until the low lane's phase reaches 5, failing after three attacks.
		for( int attack = 0; low < 0 || phase[low] != 5; attack++ )
		{
			assertTrue( "a lane opened within three attacks", attack < 3 );
			BossPlay.await( "a lane attack", 8000, () -> n( boss, "state" ) == 7 && n( boss, "boss.frame" ) == 1 );
			// lane is a copy of low: the lambda below needs an effectively final local, and low is
			// reassigned.
			int lane = low = n( boss, "attackSide" ) == 1 ? 0 : 1;
			Emu.set( Emu.get( Emu.app(), "gameSave.stats" ), "weapon", (byte)4 );
			BossPlay.walkTo( low == 0 ? 166 : 1 );
			Emu.tap( low == 0 ? Emu.LEFT : Emu.RIGHT );
			// The result is not checked; the loop condition looks at the phase again, and a change
			// of state ends the wait early.
			Emu.until( 15000, () -> phase[lane] == 5 || n( boss, "state" ) != 7 );
		}
		Object[] rails = (Object[])Emu.get( screen, "level.rails" );
		Object rail = ( (Object[])Emu.get( boss, "laneRails" ) )[low];
		// The two lane rails are the last two entries of level.rails, lane 0 first.
		assertSame( "its rail opens", rail, rails[rails.length - 2 + low] );
		BossPlay.walkTo( n( rail, "bounds.x" ) );
		Emu.tap( '0' );
		BossPlay.await( "hanging on it", 1000, () -> n( screen, "player.state" ) == 3 );
		Emu.tap( low == 0 ? Emu.RIGHT : Emu.LEFT );
		return low;
	}

	@Test
	public void fromItsIdleToTheTitleSplash() throws Exception
	{
		Object screen = BossPlay.toLevel( 7, 1, 4 );
		Object boss = Emu.get( screen, "boss" );
		assertNotNull( "the fight starts at the level's entry", boss );
		BossPlay.await( "idle", 3000, () -> n( boss, "state" ) == 2 );

		int low = hookOntoALane( screen, boss );
		// Read after hooking on, so the next wait needs a hit taken from the rail.
		int health = n( boss, "headHealth" );
		BossPlay.await( "hit from the rail", 6000, () -> n( boss, "headHealth" ) < health );
		int lives = n( Emu.app(), "gameSave.stats.lives" );
		Object[] rails = (Object[])Emu.get( screen, "level.rails" );
		BossPlay.await( "the corridor closes", 8000, () -> rails[rails.length - 2 + low] == null );
		BossPlay.await( "dropped off the rail", 3000, () -> n( screen, "player.state" ) == 0 );
		// Lives unchanged and dyingTime 0 show the drop caused no death.
		assertEquals( "unharmed", lives, n( Emu.app(), "gameSave.stats.lives" ) );
		assertEquals( "unharmed", 0, n( screen, "player.dyingTime" ) );

		// hit, it rushes off the top of the screen and comes back hovering and firing
		byte[] phase = (byte[])Emu.get( boss, "lanePhase" );
		BossPlay.await( "rushes", 4000, () -> n( boss, "boss.frame" ) >= 2 );
		// The bottom edge at or above y 0 means it is wholly above the screen.
		BossPlay.await( "off screen", 5000, () -> n( boss, "boss.bounds.y" ) + n( boss, "boss.bounds.height" ) <= 0 );
		BossPlay.await( "hovering", 9000, () -> phase[0] == 7 );
		BossPlay.await( "firing", 3000, () -> BossPlay.countExtras( 44 ) + BossPlay.countExtras( 45 ) > 0 );
		// shot from below (its rush health cut to 10 to keep the test short) it goes back to rest
		Emu.set( boss, "laneHealth", new int[] { 10, 40 } );
		BossPlay.walkTo( n( boss, "boss.bounds.x" ) + 28 );
		BossPlay.holdUntil( Emu.UP, "back at rest", 15000, () -> n( boss, "state" ) == 2 );

		// the rest of its health (cut to 1) from the rail of the next lane attack
		Emu.set( boss, "headHealth", 1 );
		hookOntoALane( screen, boss );
		// Read before the final hit, so the check below counts only the points it adds.
		long score = (Long)Emu.get( Emu.app(), "gameSave.stats.score" );
		BossPlay.await( "beaten", 6000, () -> (Boolean)Emu.get( boss, "defeated" ) );
		assertEquals( "explodes", 9, n( boss, "state" ) );
		long total = (Long)Emu.get( Emu.app(), "gameSave.stats.score" );
		assertTrue( "its points added", total >= score + 10000 );
		Object save = Emu.newInstance( "GameSave" );
		// Polls the stored record until its score equals the new total.
		BossPlay.await( "the game saved", 1000, () -> {
			Emu.call( save, "deserialize", Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 0 ) );
			return (Long)Emu.get( save, "stats.score" ) == total;
		} );

		// the epilogue scrolls, the score is in the high-score table, the title splash follows
		Emu.awaitScreen( 9, 8000 );
		int offset = n( Emu.scene(), "scrollOffset" );
		// scrollOffset must fall within 1 s for the epilogue to count as scrolling.
		BossPlay.await( "scrolling", 1000, () -> n( Emu.scene(), "scrollOffset" ) < offset );
		// The new total is the top slot of the table.
		assertEquals( "the high score", total, Emu.get( ( (Object[])Emu.get( Emu.app(), "prefs.slots" ) )[0], "score" ) );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 10, 2000 );
	}
}
