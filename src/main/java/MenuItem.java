import javax.microedition.lcdui.Graphics;

/**
 * A menu entry whose look and event handling come from one AnimationSet frame.
 */
final class MenuItem extends Actor {

	protected AnimationSet animations;

	// the animation index used for this item
	protected int frame;

	// the event to be sent to the other Actor objects.
	protected long event;

	protected boolean resetDone;

	public MenuItem(AnimationSet set)
	{
		animations = set ;
	}

	public final void dispose()
	{
		// NOP
	}
	
	public final void activate()
	{
		// The time comes from timer 1, so that timer must have been created or getElapsed passes
		// -1.
		animations.handleEvent( frame, event,
					GameHelper.getElapsed( 1 ),
					this );
	}

	public final void reset()
	{
		animations.handleEvent( frame, 1,
					GameHelper.getElapsed( 1 ),
					this );
		y = 0;

		// x is cleared only on the first reset, so later resets keep the horizontal position. y is
		// always cleared.
		if( !resetDone ) x = 0;
		resetDone = true ;
	}

	public final void onEvent( int event ) 
	{
	}

	public final void draw( Graphics g, int x, int y )
	{
		// set the drawing location for this object
		animations.draw( g, frame, bounds.x + x, bounds.y + y,
													facing );

		/// update the objects rectangle from the frame
		// actually displayed
		Rect area = animations.getFrame(frame);

		// The bounds take the size of the frame just drawn, so they stay stale until the first
		// draw.
		bounds.width = area.width;
		bounds.height = area.height;
	}

	public final int getIndex()
	{
		// return the current frame index
		return frame;
	}

	public final boolean handleEvent(int event, long time)
	{
		// Pass events straight to the animation set
		return animations.handleEvent( frame, event, time, this );
	}

}
