import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Quit from the title menu in the unpaid version: YES leads to the buy prompt, whose BUY hands the more-games URL
// of contra4.jad to the host and ends the application
public class QuitTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( null );
		// Installed after start, so only calls made from here on are recorded.
		Emu.watchHost();
		Emu.awaitScreen( 18, 8000 );
		// The same steps as toTitle, from state 18.
		for( int state : new int[] { 8, 10, 0 } )
		{
			Emu.press( Emu.SELECT );
			Emu.awaitScreen( state, 2000 );
		}
	}

	@Test
	public void yesThenBuyOpensTheUrlAndEnds() throws Exception
	{
		Emu.press( Emu.LEFT );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 16, 2000 );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 19, 2000 );
		assertTrue( "the trial is over", (Boolean)Emu.get( Emu.cls( "GameApp" ), "trialOver" ) );
		assertFalse( Emu.destroyed );
		Emu.press( Emu.SELECT );
		assertTrue( "the application ends", Emu.until( 2000, () -> Emu.destroyed ) );
		// Exactly one request, with the jad's more-games URL.
		assertEquals( "[http://localhost:8080/games]", Emu.requests.toString() );
		assertNull( "the game loop stops", Emu.get( Emu.cls( "GameCanvas" ), "instance.loop" ) );
	}
}
