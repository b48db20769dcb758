import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The type-4 boss of level 2, played with keys from its trigger to level 6
public class Boss4Test
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
	}

	static int monsters( Object screen, int type ) throws Exception
	{
		int count = 0;
		for( Object m : (Object[])Emu.get( screen, "level.monsters" ) )
		{
			if( m != null && BossPlay.n( m, "type" ) == type ) count++;
		}
		return count;
	}

	@Test
	public void fromTheTriggerToLevelSix() throws Exception
	{
		// Level 2 at entry -1, with weapon 0.
		Object screen = BossPlay.toLevel( 2, -1, 0 );
		// The player starts left of the trigger at 400, so the walk enters it.
		Emu.set( Emu.get( screen, "player.bounds" ), "x", 380 );
		BossPlay.walkTo( 404 ); // into the trigger (x 400)
		Object boss = Emu.get( screen, "boss" );
		assertNotNull( "the trigger starts the fight", boss );
		Emu.press( Emu.LEFT ); // facing away from it (autofire is on)
		// A smaller y afterwards shows that the boss rose.
		int startY = BossPlay.n( boss, "boss.bounds.y" );

		// it rises into place, then spawns its snipers (enemy type 1) and its heads (type 22)
		BossPlay.await( "in place", 8000, () -> BossPlay.n( boss, "state" ) == 2 );
		assertTrue( "rose", BossPlay.n( boss, "boss.bounds.y" ) < startY );
		assertTrue( "snipers", monsters( screen, 1 ) >= 1 );
		assertEquals( "heads", 2, monsters( screen, 22 ) );

		// level with the head: its laser (sprite 110)
		BossPlay.await( "laser fired", 6000, () -> BossPlay.countExtras( 110 ) > 0 );

		// facing it, the first head falls (its health cut to 10 to keep the test short): round 2 with two heads
		Emu.set( boss, "headHealth", 10 );
		// One pixel to the right turns the player to face it again.
		BossPlay.walkTo( BossPlay.playerX() + 1 );
		BossPlay.await( "round 2", 8000, () -> BossPlay.n( boss, "round" ) == 2 );
		Emu.set( boss, "headHealth", 10 );
		Emu.set( boss, "headHealth2", 10 );
		BossPlay.await( "round 2 in place", 8000, () -> BossPlay.n( boss, "state" ) == 2 );
		assertTrue( "the upper head", BossPlay.n( boss, "rightHead.width" ) > 0 );
		assertEquals( "round 2 heads", 2, monsters( screen, 22 ) );

		// under the upper head (in the lower one's reach), firing up until both fall
		long score = (Long)Emu.get( Emu.app(), "gameSave.stats.score" );
		BossPlay.walkTo( BossPlay.n( boss, "rightHead.x" ) + 6 );
		BossPlay.holdUntil( Emu.UP, "beaten", 20000, () -> (Boolean)Emu.get( boss, "defeated" ) );
		// State 9 follows the defeat.
		assertEquals( 9, BossPlay.n( boss, "state" ) );
		assertTrue( "its points added", (Long)Emu.get( Emu.app(), "gameSave.stats.score" ) >= score + 10000 );
		// y grows as it sinks.
		int sunkFrom = BossPlay.n( boss, "boss.bounds.y" );
		BossPlay.await( "sinks", 2000, () -> BossPlay.n( boss, "boss.bounds.y" ) > sunkFrom );

		BossPlay.await( "the next level", 10000, () -> Emu.scene() != screen );
		// Its exit leads to stage 6, entry 1.
		assertEquals( "level 6", 6, BossPlay.n( Emu.app(), "gameSave.stage" ) );
		assertEquals( "entry 1", 1, BossPlay.n( Emu.app(), "gameSave.entryId" ) );
		assertEquals( "SideScrollingScreen", Emu.scene().getClass().getName() );
	}
}
