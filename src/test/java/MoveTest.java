import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

// TileLevel.moveEntity on a hand-made 10x10 map of 8-pixel tiles: a floor row (flag 0x08) at row 8,
// optionally a wall column
public class MoveTest
{
	static final int FLOOR = 8;

	// counts landings (moveEntity calls reset) and wall hits (it calls dispose)
	static class Mover extends Actor
	{
		int landed, hitWall;
		Mover( int x, int y ) { bounds = new Rect( x, y, 8, 16 ); }
		public void draw( Graphics g, int x, int y ) {}
		public void reset() { landed++; }
		public void dispose() { hitWall++; }
	}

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
}
