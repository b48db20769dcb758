import static org.junit.Assert.*;

import org.junit.Test;

// The player in level 1, played from level select with Solomon Caesar, keys as the device sends them
public class PlayerTest
{
	static Object s;

	static Object p( String field ) throws Exception
	{
		return Emu.get( s, "player." + field );
	}

	static int x() throws Exception { return (Integer)p( "bounds.x" ); }
	static int y() throws Exception { return (Integer)p( "bounds.y" ); }
	static int state() throws Exception { return (Integer)p( "state" ); }

	// holds a key until the player's next shot is aimed, then gives its velocity's signs
	static String aim( int key ) throws Exception
	{
		// Held 150 ms so the new aim applies before watching for a shot.
		Emu.hold( key );
		Thread.sleep( 150 );
		Object before = p( "shot" );
		// A different shot object means a new shot.
		assertTrue( "fires", Emu.until( 2000, () -> p( "shot" ) != before ) );
		// The shot's width and height hold its velocity; only their signs are compared.
		String signs = Integer.signum( (Integer)p( "shot.width" ) ) + "," + Integer.signum( (Integer)p( "shot.height" ) );
		Emu.release( key );
		return signs;
	}

	@Test
	public void runsJumpsDucksAimsFiresHooksDropsAndSwaps() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 1, 0 );
		assertTrue( Emu.until( 3000, () -> state() == 0 ) );

		// the sprite is the chosen character's: Solomon's red (image 13) at the body's centre
		Emu.render();
		// 4 and 8 are half the 8x16 body.
		int cx = x() + 4 + (Integer)Emu.get( s, "level.drawOffsetX" ), cy = y() + 8 + (Integer)Emu.get( s, "level.drawOffsetY" );
		assertEquals( Integer.toHexString( Emu.pixel( cx, cy ) ), 0xd04040, Emu.pixel( cx, cy ) );

		int x0 = x();
		Emu.hold( Emu.RIGHT, 600 );
		assertTrue( "runs right", x() > x0 + 10 && (Boolean)p( "facingRight" ) );
		Emu.hold( Emu.LEFT, 200 );
		assertFalse( "turns left", (Boolean)p( "facingRight" ) );

		int ground = y();
		Emu.press( Emu.SELECT );
		assertTrue( "jumps", Emu.until( 1000, () -> y() < ground - 12 ) );
		assertTrue( "lands", Emu.until( 3000, () -> state() == 0 && y() == ground ) );

		// ducks: the hit box shrinks to the lower half
		Emu.hold( Emu.DOWN );
		Thread.sleep( 300 );
		Object hit = Emu.call( Emu.get( s, "player" ), "getHitRect" );
		// Ducking puts the hit box at least 8 pixels down.
		assertTrue( "ducks", (Integer)Emu.get( hit, "y" ) >= y() + 8 );
		Emu.release( Emu.DOWN );

		// aims in eight directions (keypad 1, 3, 7, 9 are the diagonals; y grows downwards); down only in the air
		int[] keys = { Emu.RIGHT, '3', Emu.UP, '1', Emu.LEFT, '7', '9' };
		String[] aims = { "1,0", "1,-1", "0,-1", "-1,-1", "-1,0", "-1,1", "1,1" };
		for( int i = 0; i < keys.length; i++ ) assertEquals( aims[i], aim( keys[i] ) );
		// A tap of jump puts the player in the air before aiming down.
		Emu.hold( Emu.SELECT );
		Emu.release( Emu.SELECT );
		assertEquals( "down, in the air", "0,1", aim( Emu.DOWN ) );
		assertTrue( Emu.until( 3000, () -> state() == 0 ) );

		// the hook (keypad 0) catches the rail above (row 11, x 320..399) and the player moves along it
		Emu.place( Emu.get( s, "player" ), 330, 128 );
		Thread.sleep( 300 );
		Emu.press( '0' );
		// The rail's row 11 gives y 88 (11 * 8).
		assertTrue( "hangs on the rail", Emu.until( 1000, () -> state() == 3 && y() == 88 ) );
		int hx = x();
		Emu.hold( Emu.RIGHT, 500 );
		assertTrue( "moves along it", x() > hx + 6 && y() == 88 && state() == 3 );
		// keypad # lets go
		Emu.press( '#' );
		assertTrue( "drops", Emu.until( 1000, () -> y() > 88 ) );
		assertTrue( Emu.until( 3000, () -> state() == 0 ) );

		// a second jump press within 300 ms is the hook too; down with jump lets go
		Emu.place( Emu.get( s, "player" ), 330, 128 );
		Thread.sleep( 300 );
		Emu.hold( Emu.SELECT );
		Emu.release( Emu.SELECT );
		// 120 ms after the first jump, inside the 300 ms window for the hook.
		Thread.sleep( 120 );
		Emu.press( Emu.SELECT );
		assertTrue( "hangs on the rail", Emu.until( 1000, () -> state() == 3 && y() == 88 ) );
		Emu.hold( Emu.DOWN );
		Emu.press( Emu.SELECT );
		Emu.release( Emu.DOWN );
		assertTrue( "drops", Emu.until( 1000, () -> y() > 88 ) );

		// keypad * swaps the two weapons
		Object stats = Emu.get( s, "gameData.stats" );
		// Bytes, to match the field's type.
		Emu.set( stats, "weapon", (byte)5 );
		Emu.set( stats, "altWeapon", (byte)3 );
		Emu.press( '*' );
		assertEquals( (byte)3, Emu.get( stats, "weapon" ) );
		assertEquals( (byte)5, Emu.get( stats, "altWeapon" ) );
	}
}
