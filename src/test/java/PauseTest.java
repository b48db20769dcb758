import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.junit.Test;

// The pause menu in level 1 (right soft key): continue, help, options, quit; hiding the application pauses
public class PauseTest
{
	static Object s;

	static String overlay() throws Exception
	{
		Object o = Emu.get( s, "overlay" );
		// A GameScreen overlay gets its state appended, as in "GameScreen 1".
		return o == null ? "none" : o.getClass().getName() + ( o.getClass().getName().equals( "GameScreen" ) ? " " + Emu.get( o, "state" ) : "" );
	}

	static void await( String what ) throws Exception
	{
		// On timeout the assertEquals fails and shows the overlay actually seen.
		if( !Emu.until( 2000, () -> overlay().equals( what ) ) ) assertEquals( what, overlay() );
	}

	// the game stands still under the menu
	static void standsStill() throws Exception
	{
		Object player = Emu.get( s, "player" );
		int x = (Integer)Emu.get( player, "bounds.x" ), y = (Integer)Emu.get( player, "bounds.y" );
		Thread.sleep( 500 );
		assertEquals( x, Emu.get( player, "bounds.x" ) );
		assertEquals( y, Emu.get( player, "bounds.y" ) );
	}

	@Test
	public void pausesResumesShowsHelpAndOptionsAndQuits() throws Exception
	{
		Emu.start( null );
		s = Emu.playFromLevelSelect( 0, 0 );

		// A key held while pausing checks that the game does not keep moving under the menu.
		Emu.hold( Emu.RIGHT );
		Emu.press( Emu.SOFT_RIGHT );
		await( "MainMenuScreen" );
		assertEquals( 4, ( (java.util.Vector<?>)Emu.get( s, "overlay.menu.items" ) ).size() );
		standsStill();
		Emu.release( Emu.RIGHT );
		Emu.press( Emu.SELECT );
		await( "none" );

		Emu.press( Emu.SOFT_RIGHT );
		Emu.press( Emu.DOWN );
		Emu.press( Emu.SELECT );
		await( "GameScreen 1" );
		// the lives cheat works here too
		for( int key : new int[] { Emu.UP, Emu.UP, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.LEFT, Emu.RIGHT, '5', '7', '3' } ) Emu.press( key );
		assertEquals( 30, Emu.get( s, "gameData.stats.lives" ) );
		Emu.press( Emu.SOFT_RIGHT );
		await( "MainMenuScreen" );
		Emu.press( Emu.DOWN );
		Emu.press( Emu.DOWN );
		Emu.press( Emu.SELECT );
		await( "GameScreen 3" );
		Emu.press( Emu.SOFT_RIGHT );
		await( "MainMenuScreen" );
		Emu.press( Emu.SELECT );
		await( "none" );

		// another screen takes the display (as a call would): the game pauses
		Emu.hold( Emu.RIGHT );
		// Another Displayable on the display hides the canvas.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent( new Form( "call" ) );
		await( "MainMenuScreen" );
		// Showing the canvas again leaves the pause menu open.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent( (javax.microedition.lcdui.Displayable)Emu.get( Emu.cls( "GameCanvas" ), "instance" ) );
		standsStill();
		Emu.release( Emu.RIGHT );

		// quit, confirmed: the score goes into the table and the title splash follows
		Emu.set( Emu.get( s, "gameData.stats" ), "score", 4321L );
		for( int i = 0; i < 3; i++ ) Emu.press( Emu.DOWN );
		Emu.press( Emu.SELECT );
		await( "GameScreen 16" );
		Emu.press( Emu.SELECT );
		Emu.awaitScreen( 10, 3000 );
		assertEquals( 4321L, Emu.get( ( (Object[])Emu.get( Emu.app(), "prefs.slots" ) )[0], "score" ) );
	}
}
