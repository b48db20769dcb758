import static org.junit.Assert.*;

// Plays a boss fight in the running game (see Emu): reaches the boss level the way the game's exits route to it,
// walks the player with keys, reads the fight's state
final class BossPlay
{
	private BossPlay() {}

	static int n( Object target, String path ) throws Exception
	{
		// Any number is read as an int, so a long is truncated.
		return ( (Number)Emu.get( target, path ) ).intValue();
	}

	static void await( String what, long timeoutMs, Emu.Cond cond ) throws Exception
	{
		assertTrue( what + ", at " + Emu.where(), Emu.until( timeoutMs, cond ) );
	}

	// from the start to the title menu with keys (as StartTest), then level `stage` through the router as an exit
	// does (GameSave.stage, entryId, "level"); 30 lives (the title cheat's count) and the given weapon
	static Object toLevel( int stage, int entry, int weapon ) throws Exception
	{
		Emu.awaitScreen( 18, 9000 );
		Emu.press( Emu.RIGHT );
		Emu.toTitle();
		Object save = Emu.get( Emu.app(), "gameSave" );
		Emu.set( save, "stage", stage );
		Emu.set( save, "entryId", entry );
		Emu.set( Emu.get( save, "stats" ), "lives", 30 );
		Emu.set( Emu.get( save, "stats" ), "weapon", (byte)weapon );
		Emu.call( Emu.app(), "showMessage", "level" );
		// A level whose hint is still shown does not count as running.
		await( "level " + stage + " running", 5000, () -> Emu.scene().getClass().getName().equals( "SideScrollingScreen" )
				&& Boolean.TRUE.equals( Emu.get( Emu.scene(), "initialized" ) ) && !(Boolean)Emu.get( Emu.scene(), "hintShown" ) );
		return Emu.scene();
	}

	static int playerX() throws Exception
	{
		return n( Emu.scene(), "player.bounds.x" );
	}

	// holds left or right until the player's x reaches x
	static void walkTo( int x ) throws Exception
	{
		// The direction is picked once; overshooting the target still ends the walk.
		boolean left = x < playerX();
		holdUntil( left ? Emu.LEFT : Emu.RIGHT, "walked to x " + x, 8000, () -> left ? playerX() <= x : playerX() >= x );
	}

	// holds a key until the condition holds, pressing it again each second (a respawn forgets held keys)
	static void holdUntil( int key, String what, long timeoutMs, Emu.Cond cond ) throws Exception
	{
		// The deadline is checked only between one-second rounds, so a run can last up to a second
		// past timeoutMs.
		long end = System.currentTimeMillis() + timeoutMs;
		try
		{
			while( !cond.ok() )
			{
				assertTrue( what + ", at " + Emu.where(), System.currentTimeMillis() < end );
				Emu.hold( key );
				Emu.until( 1000, cond );
				Emu.release( key );
			}
		}
		finally
		{
			// The key is released even when an assertion fails, so it never stays held into later
			// steps.
			Emu.release( key );
		}
	}

	// the shots and explosions in the level whose sprite is id
	static int countExtras( int id ) throws Exception
	{
		int count = 0;
		// toArray takes a snapshot, so the game changing the Vector meanwhile cannot break the
		// loop.
		for( Object h : ( (java.util.Vector<?>)Emu.get( Emu.scene(), "level.extras" ) ).toArray() )
		{
			if( n( h, "spriteRes" ) == id ) count++;
		}
		return count;
	}
}
