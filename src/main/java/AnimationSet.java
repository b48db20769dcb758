import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// animations over the frames of one FrameImage, loaded from a resource:
// int imageId; int animCount; per animation int frameCount; per frame int frameIndex, int durationMs.
// an animation loops; a frame with a duration <= 0 holds it there
final class AnimationSet
{
	private FrameImage image;
	private int[][] frames;
	private int[][] durations;

	// when the current animation was selected, and the time of the last event
	private long startTime, clock;

	private final Rect frameRect = new Rect();

	public final void setAnimation( int id )
	{
		try
		{
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( GameHelper.loadResource( id ) ) );

			image = GameHelper.loadFrameImage( in.readInt() );
			frames = new int[in.readInt()][];
			durations = new int[frames.length][];

			for( int a = 0; a < frames.length; a++ )
			{
				frames[a] = new int[in.readInt()];
				durations[a] = new int[frames[a].length];
				for( int f = 0; f < frames[a].length; f++ )
				{
					frames[a][f] = in.readInt();
					durations[a][f] = in.readInt();
				}
			}
			in.close();
		}
		catch( Exception e )
		{
			System.out.println( "could not load animation set "+id+" "+e );
		}
		startTime = clock = 0;
	}

	// the position within animation anim reached at the current clock, -1 if there is none
	private int getStep( int anim )
	{
		if( frames == null || anim < 0 || anim >= frames.length || frames[anim].length == 0 ) return -1;

		int[] d = durations[anim];
		long t = clock - startTime;
		int i, total = 0;

		// without a holding frame the animation loops
		for( i = 0; i < d.length && d[i] > 0; i++ ) total += d[i];
		if( i == d.length ) t %= total;

		for( i = 0; i < d.length - 1 && d[i] > 0 && t >= d[i]; i++ ) t -= d[i];
		return i;
	}

	// draw the current frame of animation anim with its top-left corner at x,y, mirrored when facing is false
	public final void draw( Graphics g, int anim, int x, int y, boolean facing )
	{
		int step = getStep( anim );
		if( step < 0 || image == null ) return;

		if( facing ) image.drawFrame( g, x, y, frames[anim][step], Graphics.LEFT | Graphics.TOP );
		else image.drawFrameFlipped( g, x, y, frames[anim][step], Graphics.LEFT | Graphics.TOP );
	}

	// the size of the frame currently shown for animation anim
	public final Rect getFrame( int anim )
	{
		frameRect.width = image == null ? 0 : image.getFrameWidth();
		frameRect.height = image == null ? 0 : image.getImageHeight();
		return frameRect;
	}

	// event e >= 1 selects animation e-1 for the item (restarting it unless it is already running),
	// event 0 only advances the clock
	public final boolean handleEvent( int anim, long event, long time, MenuItem item )
	{
		clock = time;
		if( event < 1 ) return false;

		int next = (int)event - 1;
		int step = getStep( next );
		if( next != item.frame || step < 0 || durations[next][step] <= 0 )
		{
			startTime = time;
		}
		item.frame = next;
		return true;
	}
}
