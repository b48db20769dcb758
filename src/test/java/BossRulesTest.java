import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the boss fights rest on, on level 7 in the running game with its loop stopped: the test runs the frames
// (SideScrollingScreen.update, BossBattle.update/render) and places the player's shots itself
public class BossRulesTest
{
	static Object screen, level, player, viper;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
		screen = BossPlay.toLevel( 7, 1, 0 );
		// With the loop stopped, only frame() advances the game; the pause lets a frame already
		// running end.
		Emu.call( Emu.get( Emu.cls( "GameCanvas" ), "instance" ), "stop" );
		Thread.sleep( 300 );
		level = Emu.get( screen, "level" );
		player = Emu.get( screen, "player" );
		viper = Emu.get( screen, "boss" );
		// Autofire off leaves only the shots the tests place.
		Emu.set( Emu.get( Emu.app(), "gameSave.stats" ), "autoFire", false );
	}

	static int n( Object target, String path ) throws Exception
	{
		return BossPlay.n( target, path );
	}

	static long now() throws Exception
	{
		return (Long)Emu.call( Emu.cls( "GameHelper" ), "getElapsed", 1 );
	}

	static Object rect( int x, int y, int w, int h ) throws Exception
	{
		return Emu.newInstance( "Rect", x, y, w, h );
	}

	// the only shot in the level: a still player shot (sprite 82) of that damage at x,y
	static Object shot( int x, int y, int damage ) throws Exception
	{
		Emu.set( level, "extras", new Vector() );
		Object h = Emu.newInstance( "Hazard", x, y, 0, false, 0, 0, true, true, true, 2000, false, 0, 82, (byte)0, false,
				damage, screen, 0, false, false );
		Emu.call( screen, "addEntity", h );
		return h;
	}

	static void frame() throws Exception
	{
		Emu.call( screen, "update" );
	}

	// each test starts without enemies, with the player standing on the floor
	@Before
	public void clear() throws Exception
	{
		// Each test starts the same way: no enemies, and the player 8x16 at (72,144).
		java.util.Arrays.fill( (Object[])Emu.get( level, "monsters" ), null );
		Emu.set( player, "bounds", rect( 72, 144, 8, 16 ) );
		frame();
	}

	// a type-4 boss fighting in round r, its heads at (40,40) and (100,40)
	static Object typeFour( int round ) throws Exception
	{
		Object b = Emu.newInstance( "BossBattle", 4, player, level, screen, rect( 0, 0, 8, 8 ) );
		Emu.call( b, "restart" );
		Emu.set( b, "inactive", false );
		Emu.set( b, "round", round );
		// State 2 is the boss in place, the state Boss4Test waits for.
		Emu.set( b, "state", (byte)2 );
		Emu.set( b, "lastActionTime", now() );
		Emu.set( b, "headRect", rect( 40, 40, 24, 16 ) );
		Emu.set( b, "rightHead", rect( 100, 40, 24, 16 ) );
		Emu.set( screen, "boss", b );
		return b;
	}

	// a shot that hits two soldiers at once is spent on the first; the shot before it in the list stays
	@Test
	public void aShotSpentOnOneOfTwoEnemiesLeavesTheOtherShots() throws Exception
	{
		// This shot is far from the soldiers at (140,136), so only the second shot touches them.
		Object far = shot( 150, 100, 1 );
		Object[] monsters = (Object[])Emu.get( level, "monsters" );
		for( int i = 0; i < 2; i++ )
			monsters[i] = Emu.newInstance( "Enemy", 18, 140, 136, false, true, player, screen, (byte)0, (byte)0, 0, true, false );
		Object r = Emu.call( monsters[0], "getHitRect" );
		// It is aimed at the first soldier's centre; both soldiers share the spot, so the shot
		// overlaps both.
		Emu.call( screen, "addEntity", Emu.newInstance( "Hazard", n( r, "x" ) + n( r, "width" ) / 2, n( r, "y" ) + n( r, "height" ) / 2,
				0, false, 0, 0, true, true, true, 2000, false, 0, 82, (byte)0, false, 1, screen, 0, false, false ) );
		Object first = monsters[0], second = monsters[1];
		frame();
		assertTrue( "one dies", (Boolean)Emu.call( first, "isDying" ) );
		assertFalse( "the other lives", (Boolean)Emu.call( second, "isDying" ) );
		assertTrue( "the other shot stays", ( (Vector<?>)Emu.get( level, "extras" ) ).contains( far ) );
	}

	// the Viper starting a lane attack (idle, empty lanes, no rails); returns the lane that got the first pod
	static int laneAttack() throws Exception
	{
		Emu.set( screen, "boss", viper );
		Emu.set( viper, "state", (byte)2 );
		Emu.set( viper, "stateTime", now() - 1000 );
		Emu.set( viper, "pendingAttack", 0 );
		// Both lanes are idle, with 40 health and no pods.
		Emu.set( viper, "lanePhase", new byte[2] );
		Emu.set( viper, "laneHealth", new int[] { 40, 40 } );
		Emu.set( viper, "laneHit", new boolean[2] );
		Emu.set( viper, "laneBullets", new Vector[] { new Vector(), new Vector() } );
		Object[] rails = (Object[])Emu.get( level, "rails" );
		// The last two rails are the lanes' rails; nulling them leaves no lane open.
		rails[rails.length - 1] = rails[rails.length - 2] = null;
		Emu.call( viper, "update" );
		Emu.set( viper, "introDone", true );
		// attackSide 1 puts the first pod in lane 0, otherwise it goes to lane 1.
		return n( viper, "attackSide" ) == 1 ? 0 : 1;
	}

	static Object laneHead( int lane ) throws Exception
	{
		return ( (Vector<?>)( (Object[])Emu.get( viper, "laneBullets" ) )[lane] ).firstElement();
	}

	@Test
	public void shotsHurtTheHeadOrBodyTheyHit() throws Exception
	{
		Object b = typeFour( 2 );
		// This point is inside the left head at (40,40) 24x16; 5 damage takes 50 to 45 and leaves
		// the other head untouched.
		shot( 50, 45, 5 );
		frame();
		assertEquals( "head 0", 45, n( b, "headHealth" ) );
		assertEquals( 50, n( b, "headHealth2" ) );
		// 110,45 lies in the right head only.
		shot( 110, 45, 5 );
		frame();
		assertEquals( "head 1", 45, n( b, "headHealth2" ) );
		assertEquals( 45, n( b, "headHealth" ) );

		// the Viper's body, idle at (56,28) 64x40: hidden from a player below it, hurt from level with it
		laneAttack();
		Emu.set( viper, "state", (byte)2 );
		Emu.set( viper, "stateTime", now() );
		int health = n( viper, "headHealth" );
		// 88,48 is inside the body, which spans x 56 to 120 and y 28 to 68.
		shot( 88, 48, 5 );
		frame();
		assertEquals( "out of reach from below", health, n( viper, "headHealth" ) );
		// y 42 puts the player level with the body.
		Emu.set( Emu.get( player, "bounds" ), "y", 42 );
		shot( 88, 48, 5 );
		frame();
		assertEquals( "body", health - 5, n( viper, "headHealth" ) );
		assertEquals( "its rush queued", 1, n( viper, "pendingAttack" ) );

		// rushing, hovering: hits wear down the rush, not the Viper (the player back on the floor, clear of its body)
		Emu.set( Emu.get( player, "bounds" ), "y", 144 );
		// In state 7 with lane 0 in phase 7 and 100 rush health, a shot at the body's middle takes
		// 5 off the rush, leaving 95.
		Emu.set( viper, "state", (byte)7 );
		Emu.set( Emu.get( viper, "boss" ), "frame", 2 );
		Emu.set( viper, "lanePhase", new byte[] { 7, 0 } );
		Emu.set( viper, "laneHealth", new int[] { 100, 40 } );
		Emu.set( viper, "swayOffset", 4 );
		shot( n( viper, "boss.bounds.x" ) + 32, n( viper, "boss.bounds.y" ) + 20, 5 );
		frame();
		assertEquals( "rush", 95, ( (int[])Emu.get( viper, "laneHealth" ) )[0] );
		assertEquals( health - 5, n( viper, "headHealth" ) );
	}

	@Test
	public void theFirstHeadFallingStartsRoundTwoWithTwoHeads() throws Exception
	{
		Object b = typeFour( 1 );
		// With 3 health, a hit of 5 ends round 1.
		Emu.set( b, "headHealth", 3 );
		// The round change must clear this sniper.
		assertTrue( "a sniper", (Boolean)Emu.call( screen, "spawnActor", 17, 60, 100, Emu.call( level, "getScreenRect" ), (byte)1,
				(byte)0, true, false, true ) );
		Emu.call( b, "onDamage", 5, 0 );
		assertEquals( 2, n( b, "round" ) );
		assertEquals( "both heads whole", 50, n( b, "headHealth" ) );
		assertEquals( 50, n( b, "headHealth2" ) );
		for( Object m : (Object[])Emu.get( level, "monsters" ) )
		{
			assertTrue( "the screen cleared", m == null || (Boolean)Emu.call( m, "isDead" ) );
		}
		frame();
		assertEquals( "rises again", 1, n( b, "state" ) );
		assertTrue( "the second head", n( b, "rightHead.width" ) > 0 );
		assertTrue( "the first head below it", n( b, "headRect.y" ) > n( b, "rightHead.y" ) );
	}

	@Test
	public void aLaneRailOpensWithItsChainAndTheCorridorDropsThePlayerUnharmed() throws Exception
	{
		int lane = laneAttack();
		// With 1 health, a 1-damage shot opens the lane (phase 5).
		Emu.set( viper, "laneHealth", new int[] { 1, 1 } );
		Object head = laneHead( lane );
		shot( n( head, "bounds.x" ) + 4, n( head, "bounds.y" ) + 4, 1 );
		Emu.call( viper, "update" );
		assertEquals( "open", 5, ( (byte[])Emu.get( viper, "lanePhase" ) )[lane] );
		Object[] rails = (Object[])Emu.get( level, "rails" );
		Object rail = ( (Object[])Emu.get( viper, "laneRails" ) )[lane];
		// Lane i's rail sits at rails[length - 2 + i].
		assertSame( "its rail", rail, rails[rails.length - 2 + lane] );

		// its chain's explosions gone, hooked onto it from the floor below
		Emu.set( level, "extras", new Vector() );
		// At the rail's x on the floor, the hook (action 10) reaches it within jumpHeight.
		Emu.set( player, "bounds", rect( n( rail, "bounds.x" ), 144, 8, 16 ) );
		Emu.call( player, "setAction", 10 );
		frame();
		assertEquals( "hanging", 3, n( player, "state" ) );
		assertSame( rail, Emu.get( player, "rail" ) );

		// the other lane back in its pad and six seconds gone: the corridor closes
		int lives = n( Emu.app(), "gameSave.stats.lives" );
		( (byte[])Emu.get( viper, "lanePhase" ) )[1 - lane] = 8;
		( (Vector<?>)( (Object[])Emu.get( viper, "laneBullets" ) )[1 - lane] ).removeAllElements();
		// This is over six seconds in the past; with the other lane back in phase 8, the rail is
		// removed.
		Emu.set( viper, "stateTime", now() - 6100 );
		Emu.call( viper, "update" );
		assertEquals( "closed", 8, ( (byte[])Emu.get( viper, "lanePhase" ) )[lane] );
		assertNull( rails[rails.length - 2 + lane] );
		// The player gets up to 60 frames to fall to the floor.
		for( int i = 0; i < 60 && n( player, "state" ) != 0; i++ ) frame();
		assertEquals( "dropped to the floor", 0, n( player, "state" ) );
		assertEquals( "unharmed", 0, n( player, "dyingTime" ) );
		assertEquals( lives, n( Emu.app(), "gameSave.stats.lives" ) );
	}

	// the centre pixel of the head of a lane's chain as render draws it
	static int headPixel( int lane ) throws Exception
	{
		// The image is screen-sized; drawOffset turns level coordinates into screen ones, and +8
		// reaches the head's centre.
		Image image = Image.createImage( 176, 208 );
		Emu.call( viper, "render", image.getGraphics() );
		Object head = laneHead( lane );
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, n( head, "bounds.x" ) + n( level, "drawOffsetX" ) + 8,
				n( head, "bounds.y" ) + n( level, "drawOffsetY" ) + 8, 1, 1 );
		// The mask drops alpha, leaving the RGB.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aHitLaneHeadFlickersOnce() throws Exception
	{
		int lane = laneAttack();
		int shown = headPixel( lane );
		assertEquals( "the head (image 38)", 0x606870, shown );
		Object head = laneHead( lane );
		shot( n( head, "bounds.x" ) + 4, n( head, "bounds.y" ) + 4, 1 );
		Emu.call( viper, "update" );
		// This is 40 health less the 1 damage.
		assertEquals( "hit", 39, ( (int[])Emu.get( viper, "laneHealth" ) )[lane] );
		// The sleep waits out the hit cooldown before the render that leaves the head out.
		Thread.sleep( 150 );
		assertNotEquals( "left out once the cooldown has run", shown, headPixel( lane ) );
		// Only one render skips the head.
		assertEquals( "then shown again", shown, headPixel( lane ) );
	}
}
