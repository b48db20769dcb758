import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Rules of level 1: weapon pick-up and upgrade (and the bonus), the respawn point, exits and entries
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RulesTest
{
	/**
	 * Set once in start() and shared by every test below, so each test begins where the one before
	 * left the player.
	 */
	static Object s;

	static void put( int x, int y ) throws Exception
	{
		Emu.place( Emu.get( s, "player" ), x, y );
	}

	/**
	 * Fails the test unless player.state reaches 0 within 3000 ms.
	 */
	static void standing() throws Exception
	{
		assertTrue( Emu.until( 3000, () -> Emu.num( s, "player.state" ) == 0 ) );
	}

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 0, 0 );
		standing();
	}

	// a weapon pickup (as a shot box leaves it) touched by the player
	static void pickUp( int weapon ) throws Exception
	{
		// The pickup sits 4 px below the player's own top left, so it overlaps the player as soon
		// as it is in the level.
		Object pickup = Emu.newInstance( "AnimatedSprite", (byte)0, weapon, 95 );
		put( (Integer)Emu.get( s, "player.bounds.x" ), (Integer)Emu.get( s, "player.bounds.y" ) );
		Emu.set( Emu.get( pickup, "bounds" ), "x", Emu.num( s, "player.bounds.x" ) );
		Emu.set( Emu.get( pickup, "bounds" ), "y", Emu.num( s, "player.bounds.y" ) + 4 );
		Object[] pickups = (Object[])Emu.get( s, "level.pickups" );
		// Whatever held the last pickup slot is overwritten; the wait below ends only when the
		// game sets that slot back to null.
		pickups[pickups.length - 1] = pickup;
		assertTrue( "picked up", Emu.until( 2000, () -> pickups[pickups.length - 1] == null ) );
	}

	// the colour of the main weapon's HUD icon (red upgraded, blue basic)
	static int icon() throws Exception
	{
		Object font = Emu.call( Emu.cls( "GameHelper" ), "loadFont", 0 );
		Emu.render();
		// Samples one pixel at y 10; with a char width of 8 that is x 8 * 13 / 2 + 26 = 78.
		return Emu.pixel( (Integer)Emu.call( font, "getCharWidth" ) * 13 / 2 + 26, 10 );
	}

	/**
	 * Tests run in name order, and this one leaves weapon 7 for the later ones.
	 */
	@Test
	public void aWeaponPickUpAndUpgrade() throws Exception
	{
		Object stats = Emu.get( s, "gameData.stats" );
		pickUp( 3 );
		assertEquals( "a new weapon", (byte)3, Emu.get( stats, "weapon" ) );
		assertEquals( 600, Emu.get( stats, "shotDelay" ) );
		assertEquals( 0x4040e0, icon() );
		pickUp( 3 );
		assertEquals( "picked up again: upgraded", (byte)4, Emu.get( stats, "weapon" ) );
		assertEquals( 500, Emu.get( stats, "shotDelay" ) );
		assertEquals( 0xe04040, icon() );
		pickUp( 3 );
		assertEquals( "the upgrade stays", (byte)4, Emu.get( stats, "weapon" ) );
		pickUp( 7 );
		assertEquals( "another weapon replaces it", (byte)7, Emu.get( stats, "weapon" ) );
		int lives = (Integer)Emu.get( stats, "lives" );
		pickUp( 0 );
		assertEquals( "value 0 is the bonus: a life", lives + 1, Emu.get( stats, "lives" ) );
		assertEquals( (byte)7, Emu.get( stats, "weapon" ) );
	}

	@Test
	public void bRespawnPoint() throws Exception
	{
		// the ground is a safe spot; the bridge and the blocks are not, they fall away
		put( 150, 120 );
		assertTrue( Emu.until( 1000, () -> Emu.num( s, "player.bounds.y" ) == 128 ) );
		// Gives the game time to record a safe spot if it were going to; the check that follows
		// can only fail by waiting.
		Thread.sleep( 300 );
		assertNotEquals( 150, Emu.num( s, "player.lastSafe.x" ) );
		put( 300, 120 );
		assertTrue( Emu.until( 1000, () -> Emu.num( s, "player.lastSafe.x" ) == 300 ) );
		put( 350, 120 );
		assertTrue( Emu.until( 1000, () -> Emu.num( s, "player.bounds.y" ) == 128 ) );
		Thread.sleep( 300 );
		assertEquals( 300, Emu.num( s, "player.lastSafe.x" ) );
		// y 170 is below the floor the player landed on at y 128, so the player falls and is put
		// back on the last safe spot.
		put( 350, 170 );
		assertTrue( "back on the ground", Emu.until( 5000, () -> Emu.num( s, "player.bounds.x" ) == 300 ) );

		// no safe spot yet: the level's start point, the lowest floor in view
		standing();
		// -1, -1 marks no safe spot, so the respawn has to use the level's start rectangle.
		Emu.set( Emu.get( s, "player.lastSafe" ), "x", -1 );
		Emu.set( Emu.get( s, "player.lastSafe" ), "y", -1 );
		Object start = Emu.call( Emu.get( s, "level" ), "getStartRect" );
		put( 136, 170 );
		assertTrue( "at the start point", Emu.until( 5000, () -> Emu.num( s, "player.bounds.x" ) == (Integer)Emu.get( start, "x" ) ) );
	}

	@Test
	public void cExitsAndEntries() throws Exception
	{
		// the entries (target level 0) never leave; a locked exit waits until the player has left it
		standing();
		put( 8, 120 );
		Thread.sleep( 500 );
		assertSame( s, Emu.scene() );
		Emu.set( Emu.app(), "exitLock", true );
		put( 1000, 100 );
		// A fixed wait: the check that follows shows that nothing happened in 1.5 s.
		Thread.sleep( 1500 );
		assertTrue( "locked while on it", (Boolean)Emu.get( Emu.app(), "exitLock" ) && !(Boolean)Emu.get( s, "exiting" ) );
		put( 900, 100 );
		assertTrue( "unlocked off it", Emu.until( 2000, () -> !(Boolean)Emu.get( Emu.app(), "exitLock" ) ) );
		put( 1000, 100 );
		assertTrue( "leaves", Emu.until( 2000, () -> (Boolean)Emu.get( s, "exiting" ) ) );
	}
}
