import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// Level 1 played from level select: the map and the camera, enemies, pickups, bridges, blocks and the exit
public class Level1Test
{
	/**
	 * The level screen in play, shared by the helpers below.
	 */
	static Object s;

	static void put( int x, int y ) throws Exception
	{
		Emu.place( Emu.get( s, "player" ), x, y );
	}

	static int count( String path ) throws Exception
	{
		Object[] a = (Object[])Emu.get( s, path );
		// A missing array counts as zero, and so do null slots, which removed objects leave
		// behind.
		return a == null ? 0 : (int)Arrays.stream( a ).filter( o -> o != null ).count();
	}

	// the colour of the level point x,y as drawn
	static int drawnAt( int x, int y ) throws Exception
	{
		Emu.render();
		// Level coordinates are turned into screen pixels by adding the level's draw offsets.
		return Emu.pixel( x + Emu.num( s, "level.drawOffsetX" ), y + Emu.num( s, "level.drawOffsetY" ) );
	}

	// the pickup of that weapon lying in the level
	static Object pickup( int weapon ) throws Exception
	{
		// A pickup's frame is its weapon number; the first match is returned.
		for( Object o : (Object[])Emu.get( s, "level.pickups" ) ) if( o != null && (Integer)Emu.get( o, "frame" ) == weapon ) return o;
		return null;
	}

	@Test
	public void playsLevelOneToItsExit() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 0, 0 );

		// the background's sky and the ground tile (frame 0) at column 10 row 18
		assertEquals( 0x285aaa, drawnAt( 80, 20 ) );
		assertEquals( 0x5aa03a, drawnAt( 84, 148 ) );
		// 0L, not 0: the score is a Long, and a boxed Integer would never equal it.
		assertEquals( 0L, Emu.get( s, "gameData.stats.score" ) );
		// The top 30 rows, compared again once the score has changed.
		int[] hud = Arrays.copyOf( Emu.screen, Emu.screenWidth * 30 );

		// the camera follows to the right and keeps its left bound
		Emu.hold( Emu.RIGHT, 4000 );
		int cam = Emu.num( s, "level.cameraX" );
		// The camera keeps the player's centre (x + 4) at screen x 88. Example: player x 300 gives
		// camera 300 + 4 - 88 = 216.
		assertEquals( Emu.num( s, "player.bounds.x" ) + 4 - 88, cam );
		assertEquals( "the ground drawn where the camera looks", 0x5aa03a, drawnAt( cam + 84, 148 ) );
		Emu.hold( Emu.LEFT, 1500 );
		// Moving left does not bring the camera back.
		assertEquals( cam, Emu.num( s, "level.cameraX" ) );
		assertTrue( Emu.num( s, "player.bounds.x" ) >= cam );

		// an enemy placed in the level dies under the automatic fire: its score shows in the HUD
		Object soldier = ( (Object[])Emu.get( s, "level.monsters" ) )[0];
		// Column 28 of 8-pixel tiles is x 224.
		assertEquals( 28 * 8, Emu.get( soldier, "bounds.x" ) );
		Emu.hold( Emu.RIGHT, 400 );
		assertTrue( "score", Emu.until( 8000, () -> (Long)Emu.get( s, "gameData.stats.score" ) > 0 ) );
		// Either state is accepted, since the death may already be over by the time this is
		// checked.
		assertTrue( "it died", (Boolean)Emu.call( soldier, "isDying" ) || (Boolean)Emu.call( soldier, "isDead" ) );
		Emu.render();
		assertFalse( "the HUD shows the score", Arrays.equals( hud, Arrays.copyOf( Emu.screen, Emu.screenWidth * 30 ) ) );

		// the bridge over the first pit falls away after the player steps on it
		put( 150, 120 );
		// Both a dropped array and an emptied first slot count as the bridge gone.
		assertTrue( "the bridge falls", Emu.until( 5000, () -> Emu.get( s, "level.bridges" ) == null
				|| ( (Object[])Emu.get( s, "level.bridges" ) )[0] == null ) );

		// the cannon's bombs break the block in front of it; it fires and the sniper fires
		put( 430, 120 );
		// Counts only non-null slots, so a broken block's null slot drops out.
		assertTrue( "a bomb breaks the block", Emu.until( 8000, () -> count( "level.blocks" ) == 2 ) );

		// the pillbox, shot when open, leaves weapon 7, picked up by touch and shown in the HUD
		put( 700, 120 );
		Emu.hold( Emu.RIGHT, 150 );
		Object pillbox = ( (Object[])Emu.get( s, "level.actors" ) )[2];
		// (byte)2 so the boxed Byte field can compare equal.
		assertEquals( (byte)2, Emu.get( pillbox, "type" ) );
		assertTrue( "the pillbox is shot", Emu.until( 8000, () -> !Arrays.asList( (Object[])Emu.get( s, "level.actors" ) ).contains( pillbox ) ) );
		assertTrue( "it leaves a pickup", Emu.until( 2000, () -> pickup( 7 ) != null ) );
		Object pickup = pickup( 7 );
		Emu.render();
		hud = Arrays.copyOf( Emu.screen, Emu.screenWidth * 30 );
		// The player leaves state 8 before being moved onto the pickup.
		assertTrue( Emu.until( 3000, () -> Emu.num( s, "player.state" ) != 8 ) );
		put( (Integer)Emu.get( pickup, "bounds.x" ), (Integer)Emu.get( pickup, "bounds.y" ) - 8 );
		assertTrue( "picked up", Emu.until( 2000, () -> (Byte)Emu.get( s, "gameData.stats.weapon" ) == 7 ) );
		Emu.render();
		assertFalse( "the HUD shows it", Arrays.equals( hud, Arrays.copyOf( Emu.screen, Emu.screenWidth * 30 ) ) );

		// the spawner (columns 88..127) lets soldiers in from the screen's edge
		Vector<Object> seen = new Vector<>( Arrays.asList( (Object[])Emu.get( s, "level.monsters" ) ) );
		put( 780, 120 );
		Emu.hold( Emu.LEFT, 150 );
		// An array so the lambda can hand out the enemy it found.
		Object[] spawned = new Object[1];
		assertTrue( "a spawned enemy", Emu.until( 10000, () -> ( spawned[0] = Arrays.stream( (Object[])Emu.get( s, "level.monsters" ) )
				.filter( o -> o != null && !seen.contains( o ) ).findFirst().orElse( null ) ) != null ) );
		int ex = (Integer)Emu.get( spawned[0], "bounds.x" );
		// (or falls first to the automatic fire)
		assertTrue( "it moves", Emu.until( 2000, () -> (Integer)Emu.get( spawned[0], "bounds.x" ) != ex
				|| (Boolean)Emu.call( spawned[0], "isDying" ) ) );

		// the exit at column 124 leads to level 2, entry 1
		put( 1000, 100 );
		// Requires a new scene instance, since level 2 uses the same screen class.
		assertTrue( "level 2", Emu.until( 8000, () -> Emu.scene() != s && Emu.scene().getClass().getName().equals( "SideScrollingScreen" ) ) );
		assertEquals( 2, Emu.get( Emu.app(), "gameSave.stage" ) );
		assertEquals( 1, Emu.get( Emu.app(), "gameSave.entryId" ) );
		// levelIndex counts from 0, so stage 2 is index 1.
		s = Emu.awaitPlay( 4000 );
		assertEquals( 1, Emu.num( s, "levelIndex" ) );
	}
}
