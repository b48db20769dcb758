/*
 * Checks TileLevel.moveEntity frame by frame on small hand-built maps, with no emulator running.
 * Each test builds a fresh level through level or withRow4, places a Mover by its pixel bounds,
 * sets the speed it reads from x and y, and calls moveEntity for a fixed number of frames. The
 * Mover's overridden callbacks count landings, wall hits and event tiles for the assertions.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

// TileLevel.moveEntity on a hand-made 10x10 map of 8-pixel tiles: a floor row (flag 0x08) at row 8,
// optionally a wall column
public class MoveTest
{
	/**
	 * A row index: the floor's top edge is at pixel 8 * 8 = 64, so a 16-pixel-tall mover standing
	 * on it has bounds.y 48.
	 */
	static final int FLOOR = 8;

	// counts landings (moveEntity calls reset) and wall hits (it calls dispose)
	static class Mover extends Actor
	{
		/**
		 * event starts at -1 so an untouched mover differs from any tile top, such as 32 for row
		 * 4.
		 */
		int landed, hitWall, event = -1;
		Mover( int x, int y ) { bounds = new Rect( x, y, 8, 16 ); }
		public void draw( Graphics g, int x, int y ) {}
		public void reset() { landed++; }
		public void dispose() { hitWall++; }
		public void onEvent( int top ) { event = top; }
	}

	/**
	 * A wallCol of -1 gives no wall, since no column equals it; the floor test runs first, so the
	 * wall column's floor tile still gets 0x08. The tile index is row * 10 + col, so 83 is row 8,
	 * column 3.
	 */
	private static TileLevel level( int wallCol, int wallFlag )
	{
		TileLevel level = new TileLevel( new Rect( 0, 0, 80, 80 ), 8, null );
		level.tileSize = 8;
		level.tileCols = 10;
		level.tileRows = 10;
		level.gravity = 1;
		level.tiles = new RecordState[100];
		for( int i = 0; i < 100; i++ )
		{
			level.tiles[i] = new RecordState();
			int col = i % 10, row = i / 10;
			if( row == FLOOR ) level.tiles[i].flag = 0x08;
			else if( col == wallCol ) level.tiles[i].flag = (byte)wallFlag;
		}
		return level;
	}

	private static void run( TileLevel level, Mover a, int frames )
	{
		for( int i = 0; i < frames; i++ ) level.moveEntity( a, false, false, false );
	}

	@Test
	public void fallsOntoTheFloorAndStaysThere()
	{
		TileLevel level = level( -1, 0 );
		Mover a = new Mover( 24, 0 );
		int maxStep = 0;
		for( int i = 0; i < 30; i++ )
		{
			int y = a.bounds.y;
			level.moveEntity( a, false, false, false );
			maxStep = Math.max( maxStep, a.bounds.y - y );
		}
		// Gravity 1 adds to the fall each frame, so a largest step above 1 means it sped up, and
		// one of at most 8 means it never skipped a tile.
		assertTrue( "gravity pulls it down, at most a tile a frame: " + maxStep, maxStep > 1 && maxStep <= 8 );
		assertEquals( "stands on the floor's top", FLOOR * 8 - 16, a.bounds.y );
		assertEquals( 24, a.bounds.x );
		assertTrue( "landed", a.landed > 0 );
		run( level, a, 10 );
		assertEquals( "does not sink", FLOOR * 8 - 16, a.bounds.y );
		assertEquals( 0, a.hitWall );
	}

	@Test
	public void walkingRightStopsAtAWall()
	{
		// Column 7 begins at pixel 56, so the 8-wide mover stops at x 48; from x 16 at 3 a frame
		// it gets there well within 20 frames.
		TileLevel level = level( 7, 0x01 );
		Mover a = new Mover( 16, FLOOR * 8 - 16 );
		a.x = 3;
		run( level, a, 20 );
		assertEquals( "against the wall's left side", 7 * 8 - 8, a.bounds.x );
		assertEquals( FLOOR * 8 - 16, a.bounds.y );
		assertTrue( a.hitWall > 0 );
	}

	@Test
	public void walkingLeftStopsAtAWall()
	{
		TileLevel level = level( 1, 0x02 );
		Mover a = new Mover( 48, FLOOR * 8 - 16 );
		a.x = -3;
		run( level, a, 20 );
		assertEquals( "against the wall's right side", 2 * 8, a.bounds.x );
		assertEquals( FLOOR * 8 - 16, a.bounds.y );
		assertTrue( a.hitWall > 0 );
	}

	// row 4 of the map given the flag
	private static TileLevel withRow4( int flag )
	{
		TileLevel level = level( -1, 0 );
		for( int c = 0; c < 10; c++ ) level.tiles[40 + c].flag = (byte)flag;
		return level;
	}

	@Test
	public void ceilingsStopJumpsPlatformsLetThemThrough()
	{
		// Its top at 44 is 4 below the ceiling row's bottom at 40; the -6 step would reach 38, so
		// one frame clamps it to 40 and clears the vertical speed.
		Mover a = new Mover( 24, 44 );
		a.y = -6;
		withRow4( 0x10 ).moveEntity( a, false, false, false );
		assertEquals( "stopped under the ceiling", 40, a.bounds.y );
		assertEquals( 0, a.y );

		TileLevel level = withRow4( 0x08 );
		a = new Mover( 24, 44 );
		a.y = -6;
		run( level, a, 4 );
		assertTrue( "through the platform", a.bounds.y < 32 );
		a = new Mover( 24, 0 );
		run( level, a, 20 );
		assertEquals( "lands on it from above", 32 - 16, a.bounds.y );
	}

	@Test
	public void eventTilesAndSkippedLandings()
	{
		TileLevel level = withRow4( 0x04 );
		Mover a = new Mover( 24, 0 );
		run( level, a, 10 );
		assertEquals( "the player's kind of mover is told of an event tile", 32, a.event );
		Mover b = new Mover( 24, 0 );
		for( int i = 0; i < 10; i++ ) level.moveEntity( b, false, false, true );
		assertTrue( "others pass it", b.bounds.y > 32 && b.event == -1 );

		Mover c = new Mover( 24, FLOOR * 8 - 20 );
		for( int i = 0; i < 10; i++ ) level( -1, 0 ).moveEntity( c, false, true, false );
		assertTrue( "skipping landings falls through floors", c.bounds.y > FLOOR * 8 && c.landed == 0 );
	}
}
