/*
 * A lightweight Actor that draws one frame sheet in one of six styles chosen by type. For types 1,
 * 2 and 5 it also moves or animates the sheet each time animate() is called. The constructor loads
 * the sheet and sizes bounds for the type. animate() changes bounds, step, phase and the timers,
 * and draw() reads them. Type 2 is timed by GameHelper.getElapsed(1). Types 1 and 5 measure their
 * motion against phase, which after construction only setPhase changes.
 */
import javax.microedition.lcdui.Graphics;

// Secondary actor with simple animation patterns for effects (static, movement, presets, etc.).

final class AnimatedSprite extends Actor{

	protected byte type;

	protected FrameImage sheet;
	/**
	 * step is the frame drawn for type 2, and direction is the vertical heading used by type 1.
	 */
	protected int frame, phase,
				  step,
				  direction; //0=up, 1=down
	protected long phaseStart, lastTick;
	protected long frameDelay;

	public boolean active = false;

	public AnimatedSprite(byte type, int value, int resource){
		frame=value;
		this.type=type;
		switch (type){
			case 0:
			case 1:
			case 2:
				sheet = GameHelper.loadFrameImage(resource);
				bounds.width = sheet.getFrameWidth();
				bounds.height = sheet.getImageHeight();
			break;
			case 3:
			case 4:
				sheet = GameHelper.loadFrameImage(resource);
				bounds.width = sheet.getFrameWidth() * 2;
				bounds.height = sheet.getImageHeight() * 2;
			break;
			case 5:
				sheet = GameHelper.loadFrameImage(resource);
				// Type 5 width is the frame width times the value divided by 4; for example,
				// 16-pixel frames and value 20 give 80, and draw() tiles frames across that width.
				bounds.width = sheet.getFrameWidth() * frame / 4;
				bounds.height = sheet.getImageHeight();
				frameDelay = 0;
				frame = 0;
				y = 0;
			break;
		}

		lastTick = 0;
		// This runs after the switch, so every type ends the constructor with frameDelay 200 and
		// lastTick 0 unless type 2 resets lastTick below.
		frameDelay = 200;

		if (type == 0)
			y = -(sheet.getImageHeight() / 2);
		else if (type == 2){
			// Type 2 starts its frame timer now so its first step waits a full frameDelay.
			lastTick = GameHelper.getElapsed(1);
			step = 0;
			direction = 0;
			phase = 0;
		}

	}

	public final byte getType(){
		return type;
	}

	public final void draw (Graphics g, int x, int y){
      	switch (type){
      		case 0:
      	  sheet.drawFrame(g, x + bounds.x, y + bounds.y, frame, Graphics.TOP|Graphics.LEFT);
			return;
		case 1:
			sheet.drawFrame(g, x + bounds.x, y + bounds.y, 0, Graphics.TOP|Graphics.LEFT);
			return;
		case 2:
			sheet.drawFrame(g, x + bounds.x, y + bounds.y, step, Graphics.TOP|Graphics.LEFT);
			break;
		case 3:
		case 4:
			sheet.drawFrame(g, x + bounds.x, y + bounds.y, 0, Graphics.TOP|Graphics.LEFT);
			return;
		case 5:
		//tiles the frame across the whole width
	    	  for (int i=0;i<bounds.width;i+=sheet.getFrameWidth())
	    		  sheet.drawFrame(g, x + bounds.x + i, y + bounds.y - bounds.height / 3, 0, Graphics.TOP|Graphics.LEFT);
			break;
		}
	  }




	public final void animate(){
		int d;

		switch (type){
			case 1:
				// Each tick moves left by an eighth of the frame width and bobs by a sixth of the
				// image height, reversing once the offset from phase passes two thirds of the
				// height. With height 30 the bob step is 5 and the limit is 20, so the fifth step
				// up (offset 25) turns it down.
				d = sheet.getFrameWidth() / 8;
				int f = sheet.getImageHeight() / 6;
				bounds.x -= d; //move left always
				if (direction == 0){
					bounds.y -= f;
					if ((phase - bounds.y) > (sheet.getImageHeight() * 2/3))
						direction = 1;
				}
				else {
					bounds.y += f;
					if ((bounds.y - phase) > (sheet.getImageHeight() * 2/3))
						direction = 0;
				}
				return;
			// Type 2 loops through four phases: frames 0 to 3, one per frameDelay; then 3 and 4
			// alternating until 1500 has passed; then down through 2 to 0; then a wait on frame 0
			// until 2500 has passed.
			case 2:
				if (phase==0){ //phase 0 = moving up the chart
					//the following sets step, which contains the current frame
					if (GameHelper.getElapsed(1) - lastTick > frameDelay){
						step++; //go up.
						lastTick = GameHelper.getElapsed(1);
						if (step >= 3){ //if it's that limit............
							phase = 1; //advance to phase 1
							phaseStart = GameHelper.getElapsed(1);
							step = 3;
						}
					}
				}
				else if (phase==1){ //phase 1 alternates between frames 3 and 4
					if (GameHelper.getElapsed(1) - lastTick > frameDelay){
						if (step==3){
							step=4;
						}
						else if (step==4)
							step=3;
						lastTick = GameHelper.getElapsed(1);
					}
					if (GameHelper.getElapsed(1) - phaseStart > 1500){
						phase=2;
						step=2;
						lastTick = GameHelper.getElapsed(1);
					}
				}
				else if (phase==2){
					if (GameHelper.getElapsed(1) - lastTick > frameDelay){
						step--; //go down.
						if (step<=0){ //if it's that limit............
							phase=3; //advance to phase 3
							phaseStart = GameHelper.getElapsed(1);
							step = 0;
						}
						lastTick = GameHelper.getElapsed(1);
					}
				}
				else if (phase==3){
					if (GameHelper.getElapsed(1) - phaseStart > 2500){
						phase=0;
						phaseStart = GameHelper.getElapsed(1);
						step = 0;
						lastTick = GameHelper.getElapsed(1);
					}
				}
			break;
			// Moves by y while bounds.y is still greater than phase and y is nonzero; otherwise
			// frame and y are zeroed, so the sprite stays still until y is set again.
			case 5:
				//phase holds the limit position, y holds the velocity
				if (bounds.y > phase && y != 0){
					bounds.y += y;
					lastTick = GameHelper.getElapsed(1);
				}
				else {
					frame = 0;
					y = 0;
				}
		}
	}

    public final void onEvent(int event){}
	
	public final FrameImage getImage(){
		return sheet;
	}

	public final void reset(){}

	public final void dispose(){}

	/**
	 * For type 5 this is 0, because the constructor and the stop branch of animate() both clear
	 * it; other types return the constructor value.
	 */
	public final int getValue(){
		return frame;
	}

	
	public final void setPhase(int p){
		phase = p;
	}

	public final void setPhaseStart(long ps){
		phaseStart = ps;
	}

}
