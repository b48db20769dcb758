import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Runs the game in MicroEmulator without a window, as the host does, and reaches into it by reflection.
// One emulator per JVM: the tests that use it run in a fresh JVM per class (see pom.xml).
final class Emu
{
	// device key codes
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * A condition polled by until. It may throw, so a failed reflective read ends the wait with
	 * that exception instead of a timeout.
	 */
	interface Cond { boolean ok() throws Exception; }

	/**
	 * Cached by cls on the first call that finds a MIDlet, and kept for the rest of the JVM.
	 */
	static Object midlet;

	private Emu() {}

	// Headless.main's steps (--rms memory --propertiesjad contra4.jad Contra4) in a daemon thread; beforeStart,
	// if not null, runs once the host's record stores exist and before the MIDlet is loaded
	static void start( final Callable<?> beforeStart ) throws Exception
	{
		// The host thread stores any failure here, so the wait below can stop early. It is a
		// one-element array because the lambda can only capture effectively final locals.
		final Throwable[] failure = new Throwable[1];
		Thread host = new Thread( () -> {
			try
			{
				Headless headless = new Headless();
				// The Common inside Headless is read by reflection, so Headless.main's steps can
				// be replayed one by one with beforeStart between them.
				Common common = (Common)get( headless, "emulator" );
				List<String> args = new ArrayList<>( Arrays.asList( "--rms", "memory", "--propertiesjad", "contra4.jad", "Contra4" ) );
				common.initParams( args, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
				// Runs after initParams, which per the comment above has made the record stores,
				// and before initMIDlet loads the game.
				if( beforeStart != null ) beforeStart.call();
				common.initMIDlet( true );
			}
			catch( Throwable t )
			{
				failure[0] = t;
			}
		}, "headless" );
		// A daemon thread, so the emulator never keeps the test JVM alive.
		host.setDaemon( true );
		host.start();
		// Until the MIDlet exists, cls gives null and get on null gives null. The condition stays
		// false until the first scene is set or the host has failed.
		boolean up = until( 20000, () -> failure[0] != null || get( cls( "GameCanvas" ), "instance.app.scene" ) != null );
		if( failure[0] != null ) throw new AssertionError( "host failed", failure[0] );
		if( !up ) throw new AssertionError( "the MIDlet did not start" );
	}

	// a game class, loaded by the MIDlet's own loader (null before the MIDlet exists)
	static Class<?> cls( String name ) throws Exception
	{
		// Until initMIDlet has run there is no MIDlet. In that case midlet stays null and the next
		// call looks again.
		if( midlet == null ) midlet = MIDletBridge.getCurrentMIDlet();
		if( midlet == null ) return null;
		// The game's classes must come from the MIDlet's loader. The same name loaded by another
		// loader is a different class with its own statics.
		return Class.forName( name, true, midlet.getClass().getClassLoader() );
	}

	/**
	 * Takes the first declared constructor with as many parameters as given, whatever their types.
	 * The class must be loadable, so this only works once the MIDlet exists.
	 */
	static Object newInstance( String className, Object... args ) throws Exception
	{
		for( Constructor<?> c : cls( className ).getDeclaredConstructors() )
		{
			if( c.getParameterCount() != args.length ) continue;
			c.setAccessible( true );
			return c.newInstance( args );
		}
		throw new IllegalArgumentException( "no constructor " + className + "/" + args.length );
	}

	private static Field field( Class<?> c, String name ) throws NoSuchFieldException
	{
		// Searches from the class up through its superclasses. The nearest declaration wins, so a
		// shadowing field hides the inherited one.
		for( Class<?> k = c; k != null; k = k.getSuperclass() )
		{
			try
			{
				Field f = k.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			}
			catch( NoSuchFieldException e )
			{
			}
		}
		throw new NoSuchFieldException( c.getName() + "." + name );
	}

	// follows a dotted field path from an object, or from a class's statics; null once a link is null
	static Object get( Object target, String path ) throws Exception
	{
		for( String name : path.split( "\\." ) )
		{
			if( target == null ) return null;
			// A Class target means that class's statics. Because of this, fields of a Class object
			// itself can't be read this way.
			boolean isStatic = target instanceof Class;
			Class<?> c = isStatic ? (Class<?>)target : target.getClass();
			target = field( c, name ).get( isStatic ? null : target );
		}
		return target;
	}

	static void set( Object target, String name, Object value ) throws Exception
	{
		boolean isStatic = target instanceof Class;
		// Takes a single field name, not a dotted path like get.
		field( isStatic ? (Class<?>)target : target.getClass(), name ).set( isStatic ? null : target, value );
	}

	// calls the method of that name and arity (a static one when target is a class)
	static Object call( Object target, String name, Object... args ) throws Exception
	{
		boolean isStatic = target instanceof Class;
		// The first method with that name and arity wins, searching the subclass first. Between
		// overloads of equal arity, which one is picked depends on getDeclaredMethods' order,
		// which is unspecified.
		for( Class<?> k = isStatic ? (Class<?>)target : target.getClass(); k != null; k = k.getSuperclass() )
		{
			for( Method m : k.getDeclaredMethods() )
			{
				if( !m.getName().equals( name ) || m.getParameterCount() != args.length ) continue;
				m.setAccessible( true );
				try
				{
					return m.invoke( isStatic ? null : target, args );
				}
				catch( InvocationTargetException e )
				{
					// Unwraps the game's own exception so tests see it directly. An Error stays
					// wrapped.
					if( e.getCause() instanceof Exception ) throw (Exception)e.getCause();
					throw e;
				}
			}
		}
		throw new NoSuchMethodException( name + "/" + args.length );
	}

	static Object app() throws Exception
	{
		return get( cls( "GameCanvas" ), "instance.app" );
	}

	static Object scene() throws Exception
	{
		return get( app(), "scene" );
	}

	// the current scene is a GameScreen in that state
	static boolean atScreen( int state ) throws Exception
	{
		Object s = scene();
		// Compares the class name without a package, since the game's classes are in the default
		// package. Also, state must hold an Integer.
		return s != null && s.getClass().getName().equals( "GameScreen" ) && (Integer)get( s, "state" ) == state;
	}

	// the current scene, for failure messages
	static String where() throws Exception
	{
		Object s = scene();
		if( s == null ) return "no scene";
		return s.getClass().getName() + ( s.getClass().getName().equals( "GameScreen" ) ? " state " + get( s, "state" ) : "" );
	}

	// a key press as the device sends it; the loop runs a frame per 100 ms, so the key is held for two frames
	static void press( int code ) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
		// 220 ms covers two 100 ms frames. The 120 ms after release lets the game see the key up
		// before any next press.
		Thread.sleep( 220 );
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
		Thread.sleep( 120 );
	}

	// waits until the condition holds; false on timeout
	static boolean until( long timeoutMs, Cond cond ) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked at least once, even with a zero timeout, and once more after
		// the deadline before giving up. It is polled every 20 ms.
		while( !cond.ok() )
		{
			if( System.currentTimeMillis() > end ) return false;
			Thread.sleep( 20 );
		}
		return true;
	}

	// waits for a GameScreen state, failing with where the game is instead
	static void awaitScreen( int state, long timeoutMs ) throws Exception
	{
		if( !until( timeoutMs, () -> atScreen( state ) ) )
			throw new AssertionError( "expected GameScreen state " + state + " within " + timeoutMs + " ms, at " + where() );
	}

	// the URLs the MIDlet handed to platformRequest, and whether it called notifyDestroyed, since watchHost()
	static final List<String> requests = new ArrayList<>();
	/**
	 * Set on the MIDlet's thread and read by the test thread, hence volatile.
	 */
	static volatile boolean destroyed;

	// puts a proxy over the host (MIDletBridge's MicroEmulator) that notes those calls and hands every call on
	static void watchHost()
	{
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Proxy works here because MicroEmulator is an interface. The real host is captured first
		// and gets every call.
		MIDletBridge.setMicroEmulator( (MicroEmulator)Proxy.newProxyInstance( MicroEmulator.class.getClassLoader(),
			new Class<?>[] { MicroEmulator.class }, ( p, m, a ) -> {
				// Calls are noted before they are forwarded, so a call that then fails is still
				// recorded.
				if( m.getName().equals( "platformRequest" ) ) requests.add( (String)a[0] );
				if( m.getName().equals( "notifyDestroyed" ) ) destroyed = true;
				try
				{
					return m.invoke( host, a );
				}
				catch( InvocationTargetException e )
				{
					// Rethrows the host's own exception, so the MIDlet sees what it would see
					// without the proxy.
					throw e.getCause();
				}
			} ) );
	}

	static int[] screen;
	static int screenWidth;

	// the current scene drawn into an image of the canvas' size: its ARGB pixels, kept in screen
	static int[] render() throws Exception
	{
		Object canvas = get( cls( "GameCanvas" ), "instance" );
		int w = (Integer)call( canvas, "getWidth" ), h = (Integer)call( canvas, "getHeight" );
		// A fresh mutable image each time, so drawing here never touches the device's display.
		Image image = Image.createImage( w, h );
		// the game loop draws too, and may be loading the same image: try again once it has
		for( int tries = 0; ; tries++ )
		{
			try
			{
				call( scene(), "draw", image.getGraphics() );
				break;
			}
			catch( RuntimeException e )
			{
				// Three attempts in all (tries 0, 1 and 2), 200 ms apart. The third failure is
				// thrown.
				if( tries == 2 ) throw e;
				Thread.sleep( 200 );
			}
		}
		// Replaced on every render; pixel always reads the latest one.
		screen = new int[w * h];
		screenWidth = w;
		image.getRGB( screen, 0, w, 0, 0, w, h );
		return screen;
	}

	// the RGB colour at x,y of the last render
	static int pixel( int x, int y )
	{
		// Drops the alpha byte. Example: 0xff285aaa gives 0x285aaa.
		return screen[y * screenWidth + x] & 0xffffff;
	}

	// a key held down, and let go, as the device sends them
	static void hold( int code )
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
	}

	static void release( int code )
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
	}

	// a key pressed and let go within one frame: the game sees it down for a single frame
	static void tap( int code ) throws Exception
	{
		hold( code );
		release( code );
		// 250 ms after the release spans more than two frames, so the next key is a separate
		// event.
		Thread.sleep( 250 );
	}

	// holds a key down for that long
	static void hold( int code, long ms ) throws Exception
	{
		hold( code );
		Thread.sleep( ms );
		release( code );
		Thread.sleep( 120 );
	}

	// from the sound prompt, its choice made, through the prologue and the splash to the title menu
	static void toTitle() throws Exception
	{
		press( SELECT );
		// Each press waits for the next state before the next press, so a press can't land on a
		// screen that is still changing.
		awaitScreen( 8, 2000 );
		press( SELECT );
		awaitScreen( 10, 2000 );
		press( SELECT );
		awaitScreen( 0, 2000 );
	}

	// from the start through the title menu, name entry and character select (rights: presses of right there)
	// to level select, then the stage that many presses of right away; returns the level's screen once play begins
	static Object playFromLevelSelect( int characterRights, int stageRights ) throws Exception
	{
		// 18 is the state the game opens on. The two presses repeat toTitle's first steps as far
		// as state 10.
		awaitScreen( 18, 9000 );
		press( SELECT );
		awaitScreen( 8, 2000 );
		press( SELECT );
		return playFromSplash( characterRights, stageRights );
	}

	// the same from the title splash (state 10) on
	static Object playFromSplash( int characterRights, int stageRights ) throws Exception
	{
		awaitScreen( 10, 3000 );
		press( SELECT );
		awaitScreen( 0, 2000 );
		press( SELECT );
		awaitScreen( 13, 2000 );
		press( SELECT );
		awaitScreen( 14, 2000 );
		for( int i = 0; i < characterRights; i++ ) press( RIGHT );
		press( SELECT );
		awaitScreen( 6, 2000 );
		for( int i = 0; i < stageRights; i++ ) press( RIGHT );
		press( SELECT );
		return awaitPlay( 5000 );
	}

	// waits for a level's screen to be past its name hint
	static Object awaitPlay( long timeoutMs ) throws Exception
	{
		// scene() being null here makes getClass throw, which ends the wait with that exception.
		if( !until( timeoutMs, () -> scene().getClass().getName().equals( "SideScrollingScreen" )
				&& (Boolean)get( scene(), "initialized" ) && !(Boolean)get( scene(), "hintShown" ) ) )
			throw new AssertionError( "no level in play within " + timeoutMs + " ms, at " + where() );
		return scene();
	}

	static int num( Object target, String path ) throws Exception
	{
		// Throws if the field is null or is not an Integer.
		return (Integer)get( target, path );
	}

	// moves an actor (its bounds) to x,y
	static void place( Object actor, int x, int y ) throws Exception
	{
		set( get( actor, "bounds" ), "x", x );
		set( get( actor, "bounds" ), "y", y );
	}
}
