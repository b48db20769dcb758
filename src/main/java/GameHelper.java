import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The constructor fills static state, so every helper uses the canvas and timers from the most
 * recent construction.
 */
public final class GameHelper extends ResourceStore
{
	private static Canvas canvas = null;
	private static Random random = new Random();
	//set this to 0 to disable sound/music
	private static int soundEnabled = 1;
	private static Player currentPlayer = null;
	
	public static long[] startTimes = null;
	public static long[] pauseTimes = null;
	public static int timerCount = 0;

	public GameHelper(Canvas argCanvas, String resourceNamesFilename)
												throws IOException
	{
		GameHelper.canvas = argCanvas;

		// load all the resource names from the file into the static array
		loadIndex(resourceNamesFilename);

		//create a preliminary timer so you'll always be able to getElapsed without arguments
		long nowTime = System.currentTimeMillis();
		// There are ten timer slots. Timer 0 is created here so getElapsed() always has a timer,
		// and createTimer returns -1 once all ten are used.
		startTimes = new long[10];
		pauseTimes = new long[10];
		startTimes[0] = nowTime;
		pauseTimes[0] = 0;
		timerCount = 1;

		return;
	}
	
	public static int getCanvasWidth()
   	{
		if( canvas == null ) return 0;
		return canvas.getWidth();
	}

	public static int getCanvasHeight()
   	{
		if( canvas == null ) return 0;
		// This returns the play height of the GameCanvas rather than the full canvas height. The
		// canvas must be a GameCanvas or the cast throws.
		return ((GameCanvas)canvas).getPlayHeight();
	}

	/**
	 * There is no null check here, so this must only be called after a GameHelper has been
	 * constructed.
	 */
	public static void showStatus( String status )
   	{
		((GameCanvas)canvas).showStatus(status);
	}
	
	public static void showHint( String hint )
   	{
		((GameCanvas)canvas).showHint(hint);
	}

	public static void waitFrame()
	{

		// sleep at least for a while
		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e)
		{
			
		}

		return ;
	}
	
	public static Rect createViewport()
	{
		return new Rect( 0, 0,
							getCanvasWidth(),
							getCanvasHeight() );
	}

	/**
	 * Both ends are inclusive. For min 3 and max 7, dif is 5, ret is 0..4 and the result is 3..7.
	 */
	public static int randomRange( int min, int max )
   	{
		int dif ;
		int ret ;

		// if the valules are given in the wrong order then
		// swap them round
		if( min > max )
		{
			ret = min; min = max; max = ret;
		}

		// nextInt might return a negative value so set the sign bit
		// to zero to ensure that the random value is positive
		ret = random.nextInt() & 0x7fffffff;

		// random value into the valid range
		dif = Math.abs( max - min + 1 );
		ret %= dif ;

		// shift up to the range min -> min+dif-1
		return ret + min ;
	}

	public static FrameImage loadFrameImage( int id )
	{
		SlotEntry rec ;

		// get the resource entry from the array
		rec = getRecord( id );
		if( rec == null ) return null;

		// this resource has now been accessed
		rec.lastAccess = accessClock++ ;

		// if this resource has not been read, do so now
		if( rec.kind == 0 )
		{
			rec.kind = 2;
			rec.cached = new FrameImage( id );
			return (FrameImage)rec.cached;
		}

		// if it is already an image then return it
		else if( rec.kind == 2 )
		{
			return (FrameImage)rec.cached;
		}

		// otherwise it has already been loaded as another kind
		System.out.println( "getImage could not cast file "+id+" to image, already cast as "+rec.kind );
		return null;
	}

	public static BitmapFont loadFont( int id )
	{
		SlotEntry rec ;

		// choose the default font if id is 0
		if( id == 0 ) id = 1;

		// get the resource entry from the array
		rec = getRecord( id );
		if( rec == null ) return null;

		// this resource has now been accessed
		rec.lastAccess = accessClock++ ;

		// if this resource has not been read, do so now
		if( rec.kind == 0 )
		{
			rec.kind = 4;
			rec.cached = new BitmapFont(id);
			return (BitmapFont)rec.cached;
		}

		// if it is already a font then return it
		if( rec.kind == 4 )
		{
			return (BitmapFont)rec.cached;
		}

		// otherwise it has already been loaded as another kind
		System.out.println( "getFont could not cast file "+id+" to font, already cast as "+rec.kind );
		return null;
	}

	public static byte[] loadResource( int id )
	{
		SlotEntry rec ;

		// get the resource entry from the array
		rec = getRecord( id );
		if( rec == null ) return null;

		// this resource has now been accessed
		rec.lastAccess = accessClock++ ;

		// if this resource has not been read then allocate it
		if( rec.kind == 0 )
		{
			rec.kind = 1;
		}

		if( rec.data == null )
		{
			// The resource path is "/" plus the id, so id 12 loads "/12". The bytes are kept in
			// the entry after the first load.
			rec.data = loadResourceByName("/"+id );
		}
		
		return rec.data ;
	}
	
	//set this to enable/disable sound
	public static void setSoundEnabled( int enable )
	{
		soundEnabled = enable;
		if( soundEnabled == 0 ) stopSound( false );
	}

	public static int getSoundEnabled( )
	{
		return soundEnabled;
	}

	/**
	 * The Player is cached in the entry without setting its kind. If creation throws, the error is
	 * printed and null is cached and returned.
	 */
	private static Player loadPlayer( int id )
	{
		SlotEntry rec ;
		Player pl ;

		// get the resource entry from the array
		rec = getRecord( id );
		if( rec == null ) 
		{
			System.out.println( "playsound could not find resource with id "+id );
			return null;
		}

		// see if the sound is already loaded
		pl = (Player)rec.cached ;

		if( pl == null )
		{
			try
			{
				// create the player for this MIDI
				pl = Manager.createPlayer( getStream( id ), "audio/midi" );
			}
			catch( Exception e )
			{
				System.out.println( "loadSound "+id+" error "+e );
			}
		}

		rec.cached = pl ;
		rec.enabled = false ;

		return pl;
	}

	public static void playSound( int id, int repeat, boolean ifEmpty )
	{
		Player pl = null ;

		// the sound is disabled so don't play it
		if( soundEnabled == 0 ) return ;

		try
		{
			// stop any existing sound first
			stopSound( true );
			pl = loadPlayer( id );

			// sound not available
			if( pl == null )
			{
				System.out.println( "playsound could not get Player for "+id );
				return ;
			}

			// prepare the player with the current resource
			pl.realize();
			pl.setLoopCount( repeat );

			// if sound is no longer enabled then return without playing
			if( soundEnabled != 0 )
			{
				pl.start();
			}

			// The player is remembered even when it was not started, so that stopSound can still
			// release it.
			currentPlayer = pl;
		}
		catch( Exception e )
		{
			System.out.println( "playSound "+id+" error "+e );
		}
	}

	private static void stopSound( boolean unload )
	{
		if( currentPlayer != null )
		{
			try
			{
				// Errors from deallocate are ignored, and currentPlayer is cleared either way.
				currentPlayer.deallocate();
			}
			catch( Exception e )
			{
			}
			currentPlayer = null ;
		}
	}

	public static long getElapsed( )
	{
		return getElapsed(0);
	}
	
	public static int createTimer( )
	{
		if( timerCount == startTimes.length ) return -1;
		
		long nowTime = System.currentTimeMillis();
		startTimes[timerCount] = nowTime;
		pauseTimes[timerCount] = 0;
		
		int timerId = timerCount;
		timerCount++;
		
		return timerId;
	}
	
	public static void resetTimer( int which )
	{
		if( which >= 0 && which < timerCount )
		{
			startTimes[which] = System.currentTimeMillis();
			pauseTimes[which] = 0;
		}
	}

	public static long getElapsed( int which )
	{
		//invalid timer ID
		if( which < 0 || which >= timerCount ) return -1;
		
		//handle a paused timer
		if( pauseTimes[which] != 0 )
			return System.currentTimeMillis() - (startTimes[which] + (System.currentTimeMillis()-pauseTimes[which]));
			
		return System.currentTimeMillis() - startTimes[which];
	}
	
	public static void pauseTimer( int which )
	{
		if( which < 0 || which >= timerCount )
			return;
			
		pauseTimes[which] = System.currentTimeMillis();
		return;
	}
	
	public static void resumeTimer( int which )
	{
		if( which < 0 || which >= timerCount )
			return;
			
		if( pauseTimes[which] == 0 )
			return;
			
		long startTime = startTimes[which];
		// Resuming moves the start forward by the paused time. Start 1000, paused at 4000 and
		// resumed at 6000 gives start 3000, so elapsed carries on from 3000.
		long pausedFor = System.currentTimeMillis() - pauseTimes[which];
		
		startTimes[which] = startTime + pausedFor;
		pauseTimes[which] = 0;
		
		return;
	}
	
	public static void pauseAllTimers()
	{
		long nowTime = System.currentTimeMillis();
		for( int i = 0; i < timerCount; i++ )
			if( pauseTimes[i] == 0 )
				pauseTimes[i] = nowTime;
	}
	
	public static void resumeAllTimers()
	{
		long nowTime = System.currentTimeMillis();
		for( int i = 0; i < timerCount; i++ )
		{
			if( pauseTimes[i] != 0 )
			{
				long startTime = startTimes[i];
				long pausedFor = nowTime - pauseTimes[i];
				
				startTimes[i] = startTime + pausedFor;
				pauseTimes[i] = 0;
			}
		}
	}
	
	//converts an int (treats a short as an int) from big-endian to little-endian
	public static int swapBytes( int in )
	{
		// Reverses all four bytes, so 0x11223344 becomes 0x44332211. A short such as 0x1234 comes
		// out as 0x34120000.
		return   ((in & 0xff )   << 24) 
			   + ((in & 0xff00 ) << 8)
			   + ((in & 0xff0000 ) >> 8)
			   + ((in >> 24) & 0xff);

	}

	public static void collectGarbage()
	{
		//don't loop infinitely removing resources
		int maxCount = 0;

		// release resources until we have reached the limit
		while( evictOne() > 0 && maxCount++ < 10 );

		System.gc();

		//allow for gc thread to finish properly
		try
		{
			// Sleeping and yielding gives the collector time to run before play resumes.
			Thread.sleep( 100 );

			Thread.yield();
		}
		catch( Exception e )
		{
		}
	}
}
