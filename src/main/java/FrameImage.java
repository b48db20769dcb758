import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws frames laid side by side in one image strip. The image is looked up by id on every draw,
 * so the frame sizes are set once in configure.
 */
public final class FrameImage {
	// the id of the image this draws from
	private int imageId = -1;
	
	// the width of one frame in pixels
	private int frameWidth;
	
	// the number of frames in the image
	private int frameCount;
	
	// the total width of the image represented by the imageId
	protected int imageWidth;
	
	// the total height of the image represented by the imageId
	protected int imageHeight;

	/**
	 * A frame count takes priority over a frame width. For example, a 96 pixel image with 4 frames
	 * gives 24 pixel frames, and with width 32 and no count it gives 3 frames. Integer division
	 * drops spare columns, so 100/3 gives 33.
	 */
	private void configure( int id, int width, int frames )
	{
		// these are preferred values.  If they need adjusting later on then this well happen later
		imageId = id;
		frameWidth = width;
		frameCount = frames;

		// get the image data from the resource store (this will load the data if it isn't already)
		Image img = ResourceStore.getImage( id );
		// With no image, the preferred width and count are kept as given and imageWidth and
		// imageHeight stay 0.
		if( img == null ) return;

		imageWidth = img.getWidth();
		imageHeight = img.getHeight();

		if( frames > 0 )
		{
			// a number of frames was provided, so adjust the width accordingly
			frameWidth = imageWidth / frames ;
		}
		else if( width > 0 )
		{
			// a frame width was provided, so adjust the count accordingly
			frameCount = imageWidth / width ;
		}
		else
		{
			// there is one frame containing the entire image
			frameCount = 1;
			frameWidth = imageWidth ;
		}
	}

	// constructor with a resource name argument
	public FrameImage( int id )
	{
		Integer obj ;
		int width, count ;

		// try to read the width and count from the resource store
		width = count = 0 ;

		// Record items 1 and 2 hold the frame width and count. A missing item leaves 0 so
		// configure falls back to the other value or to one whole-image frame.
		if( ( obj = (Integer)ResourceStore.getRecordItem( id, 1 ) ) != null )
		{
			width = obj.intValue();
		}

		if( ( obj = (Integer)ResourceStore.getRecordItem( id, 2 ) ) != null )
		{
			count = obj.intValue();
		}

		// set up
		this.configure( id, width, count );
	}

    public static void drawRegion(Graphics dst, Image src, int x, int y, 
									int sx, int sy, int w, int h, int anchor)
	{
		dst.drawRegion( src, sx, sy, w, h, 0, x, y, anchor );
	}

    private static void drawRegionTransformed( Graphics dst, Image src, int x, int y, 
									int sx, int sy, int w, int h, int anchor, int type)
	{
		dst.drawRegion( src, sx, sy, w, h, type, x, y, anchor );
	}

	// draw a frame of this image
	public final void drawFrame( Graphics g, int x, int y, int frame, int anchor )
	{
		Image img ;

		// range check the index
		if( frame < 0 || frame >= frameCount ) return ;

		if( ( img = ResourceStore.getImage( imageId ) ) == null )
		{
			System.out.println( "cannot draw image "+imageId+", img allocation error" );
			return ;
		}

		// only draw the entire image of width and height
		if( frameCount == 1 )
		{
			g.drawImage( img, x, y, anchor );
		}
		else
		{
			// Frame n starts at n * frameWidth, so frame 2 of 24 pixel frames is taken from x = 48
			// at full image height.
			drawRegion( g, img, x, y, frame * frameWidth, 0, frameWidth, imageHeight, anchor );
		}
	}

	public final void drawFrameFlipped( Graphics g, int x, int y, int frame, int anchor )
	{
		Image img ;
	
		// range check the index
		if( frame < 0 || frame >= frameCount ) return ;

		if( ( img = ResourceStore.getImage( imageId ) ) == null )
		{
			System.out.println( "cannot draw image "+imageId+", img allocation error" );
			return ;
		}

		// only draw the entire image of width and height
		if( frameCount == 1 )
		{
			// Even a single frame goes through drawRegion, because only drawRegion can apply the
			// mirror transform.
			drawRegionTransformed( g, img, x, y, 0, 0, frameWidth, imageHeight, anchor, Sprite.TRANS_MIRROR );
		}
		else
		{
			drawRegionTransformed( g, img, x, y, frame * frameWidth, 0, frameWidth, imageHeight, anchor, Sprite.TRANS_MIRROR );
		}	
	}

	public final int getFrameCount() { return frameCount; }
	public final int getFrameWidth() { return frameWidth; }
	public final int getImageHeight() { return imageHeight; }
}
