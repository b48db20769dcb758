/*
 * Models one level object whose position lives in bounds, while the inherited x and y hold the dx
 * and dy velocity passed in. update first expires it by timeout, then steps its frame animation,
 * then runs logic picked by kind: an orbiting point (6), a timed emitter of burst particles (11),
 * a runner that speeds up and reverses near the level's sides (13), an object re-aimed at the
 * player after leaving the top (14), one that reset arms and that spawns actor 17 (15), and one
 * that switches to a fixed vertical speed (16). The phase field means something different for each
 * of these kinds.
 */
import javax.microedition.lcdui.Graphics;

/** A level object; some kinds carry their own movement or spawning logic. */

final class Hazard extends Actor implements GameConstants {
	
	// variables
	public boolean solid;
	
	/**
	 * Age limit after spawnTime, in GameHelper.getElapsed(1) units; -1 means the object never
	 * times out.
	 */
	protected int timeout;
	protected long spawnTime;
	/**
	 * Minimum gap between frame steps; -1 freezes the frame.
	 */
	protected long animDelay;
	protected long lastAnim;
	protected int animFrame;
	/**
	 * Frame count of the sprite, or 1 for box objects so the frame stays at 0.
	 */
	protected int maxAnim;
	/**
	 * Cleared by timeout, kill, kind 12's reset and kind 13 leaving the level; read through
	 * isDead.
	 */
	protected boolean alive;
	/**
	 * When false the animation stops on its last frame instead of wrapping to 0.
	 */
	protected boolean animLoop;
	
	// sprite used by the animated object types:
	protected FrameImage image;

	// sprite id:
	protected int spriteRes;
	/**
	 * Height of frame image 50, used as the kind 6 radius, the unit for level sizes in kinds 13
	 * and 16, and the kind 16 speed.
	 */
	protected int tileSize;
	// radius of the circular motion of kind 6:
	protected int radius;

	// types of object that possess special logic:
	protected byte kind;
	
	// per-kind logic state:
	protected int phase;
	
	// values used for game logic:
	protected byte stage;
	/**
	 * Only exposed through isPiercing.
	 */
	protected boolean reusable;
	protected boolean persistent;
	/**
	 * Only exposed through isAirborne.
	 */
	protected boolean blocking;
	/**
	 * Window after spawn during which canCollide is true; -1 means always.
	 */
	protected int lifetime;
	protected int damage;
	/**
	 * For kind 6 only: width holds the angle index into SIN_TABLE and x and y hold the resulting
	 * offset from bounds.
	 */
	protected Rect verts;

	// reference to the level:
	protected SideScrollingScreen level;
	
	// create a new object:
	public Hazard(int x1, int y1, int animSpeed, boolean animLoop, int dx, int dy, boolean ignoreGravity, boolean solid, boolean facing, int timeout, boolean animated, int maxAnim, int spriteID, byte kind, boolean blocking, int damage, SideScrollingScreen level, int lifetime, boolean persistent, boolean reusable) {
		
		bounds.x = x1;
		bounds.y = y1;
		this.animDelay = animSpeed;
		this.animLoop = animLoop;
		this.x = dx;
		y = dy;
		this.ignoreGravity = ignoreGravity;
		this.solid = solid;
		this.facing = facing;
		
		// lastAnim starts at spawn time, so the first frame step waits a full animDelay.
		spawnTime = GameHelper.getElapsed(1);
		lastAnim = spawnTime;
		alive = true;
		this.timeout = timeout;
		
		this.level = level;
		
		this.lifetime = lifetime;
		
		this.kind = kind;
		this.blocking = blocking;
		this.damage = damage;
		
		// Only these five sprite IDs are loaded as frame images, sized from the image; every other
		// ID becomes a 3 by 3 box, and draw checks the same list before using image.
		if (spriteID == 37 || spriteID == 38
		|| spriteID == 44 || spriteID == 45 || spriteID == 110) {
			image = GameHelper.loadFrameImage(spriteID);
			spriteRes = spriteID;
			bounds.width = image.getFrameWidth();
			bounds.height = image.getImageHeight();
			this.maxAnim = image.getFrameCount();
		} else {
			image = null;
			spriteRes = spriteID;
			bounds.width = 3;
			bounds.height = 3;
			this.maxAnim = 1;
		}

		tileSize = GameHelper.loadFrameImage(50).getImageHeight();
		radius = tileSize;
		
		phase = 0;
		
		this.persistent = persistent;
		this.reusable = reusable;
		
		stage = 1;
		// Kind 6 starts at angle index 64, and its offset is computed here so getBounds is valid
		// before the first update; stage 2 enables the trailing dot in draw.
		if(this.kind == 6) {			
			verts = new Rect();
			verts.width = 64;
			verts.height = 0;
			verts.x = (SIN_TABLE[(verts.width + 64) % 256] * radius / 256);
			verts.y = (SIN_TABLE[verts.width % 256] * radius / 256);
			bounds.y -= tileSize;
			stage = 2;
		}
		
	} // constructor
	
	// update the object:
	public final void update() {
		
		// kill objects that have timed out:
		long t;
		// The time is kept in t for the animation check; an expired object returns before
		// animating or running its kind logic.
		if (((t = GameHelper.getElapsed(1)) - spawnTime > timeout)
			&& (timeout != -1)) {
			alive = false;
			return;
		}
		
		// determine and animate the next object sprite, using the inter-frame delay:
		if ((t - lastAnim > animDelay) && (animDelay != -1)) {
			animFrame++;
			// Example: maxAnim 4, frame 3 steps to 4; looping wraps it to 0, otherwise it stays at
			// 3.
			if (animFrame >= maxAnim) {
				if (animLoop) {
					animFrame = 0;
				} else {
					animFrame = maxAnim - 1;
				}
			}
			lastAnim = t;
		}
		
		if(kind == 6) {
			// The offset comes from the current angle before stepping. Facing steps the index up
			// by 40, otherwise down; from 64 the upward run is 104, 144, 184, 224, then 264 wraps
			// to 0, while going down past 0 jumps to 255.
			verts.x = (SIN_TABLE[(verts.width + 64) % 256] * radius / 256);
			verts.y = (SIN_TABLE[verts.width % 256] * radius / 256);
			if(facing) {
				verts.width += 40;
				if(verts.width >= 255) {
					verts.width = 0;
					return;
				}
			} else {
				verts.width -= 40;
				if(verts.width < 0) {
					verts.width = 255;
					return;
				}
			}
		} else 
		if(kind == 11) {
			// phase is 0 until the first burst, so the first 200-unit wait counts from spawnTime;
			// afterwards it holds the int-cast time of the last burst.
			if(GameHelper.getElapsed(1) - ((phase != 0) ?
				phase : spawnTime) > 200L) {
				phase = (int)GameHelper.getElapsed(1);
				int low, high;
				// low and high start on the left edge if facing or still, else on the right edge;
				// a still object then spans its width, a facing mover reaches half a width to the
				// left, a non-facing one half a width right. Example bounds.x 100, width 20: still
				// gives 100 to 120, facing and moving gives 100 to 90.
				if(facing || x == 0) {
					low = bounds.x;
				} else {
					low = bounds.x + bounds.width;
				}
				if(facing || x == 0) {
					high = bounds.x;
				} else {
					high = bounds.x + bounds.width;
				}
				if(x != 0) {
					if(facing) {
						high += -bounds.width / 2;
					} else {
						high += bounds.width / 2;
					}
				} else {
					high += bounds.width;
				}	
				level.getEffects().spawnBurst(GameHelper.randomRange(low, high), bounds.y + bounds.height / 2);
			}
		} else
		if(kind == 13) {
			// Example levelWidth 800: in phase 0 a rightward mover whose right edge reaches 500
			// speeds up by 3/2 (4 becomes 6); in phase 1 at 700 its right edge is set to 700 and
			// the speed reverses and triples (6 becomes -18). Leftward movers mirror this at 300
			// and 100. After phase 0, leaving the level in the direction of travel kills it.
			int levelWidth = level.level.getTileCols() * tileSize;
			if(phase == 0) {	  
				if(((x > 0) && (bounds.x + bounds.width >= levelWidth * 5 / 8))
				|| ((x < 0) && (bounds.x <= levelWidth * 3 / 8))) {
					phase = 1;
					x = x * 3 / 2;
					return;
				}
			} else if((phase == 1) && (x > 0) &&
			((bounds.x + bounds.width >= levelWidth * 7 / 8)
			|| (bounds.x + bounds.width >= levelWidth))) {
				x = -x * 3;
				phase = 2;
				bounds.x = levelWidth * 7 / 8 - bounds.width;
				if(bounds.x < 0) {
					bounds.x = 0;
					return;
				}
			} else if((phase == 1) && (x < 0) && ((bounds.x <= levelWidth * 1 / 8) || (bounds.x <= 0))) {
				x = -x * 3;
				phase = 2;
				bounds.x = levelWidth * 1 / 8;
				if(bounds.x + bounds.width > levelWidth) {
					bounds.x = levelWidth - bounds.width;
					return;
				}
			} else if((x > 0 && bounds.x > levelWidth) || ((x < 0) && (bounds.x + bounds.width < 0))) {
				alive = false;
				return;
			}
		} else
		if(kind == 14) {
			// Once fully above the top, y flips sign, the bottom edge is set to row 1, and x is
			// offset back by the number of y-sized steps down to the player's top, so a sideways
			// speed of 1 lines up on the player. Example: player (120, 200), height 10, y 10: (200
			// + 9) / 10 = 20, bounds.x 100.
			if(bounds.y + bounds.height < 0) {
				y = -y;
				bounds.y = 1 - bounds.height;
				
				// aim the return path at the player's position:
				bounds.x = level.player.bounds.x -
				((level.player.bounds.y -
				bounds.y) / y);
				x = 1;
				
				// switch to the next sprite:
				image = GameHelper.loadFrameImage(spriteRes + 1);
				maxAnim = image.getFrameCount();
				bounds.width = image.getFrameWidth();
				bounds.height = image.getImageHeight();	
				return;
			}
		} else
		if(kind == 15) {
			// Fires only after reset has set phase to 1, once the left edge is at or left of the
			// player's center; actor 17 is centered on this left edge with its bottom level with
			// this bottom.
			if(bounds.x <= level.player.bounds.x + level.player.bounds.width / 2
			&& phase > 0) {
				level.spawnActor(17, bounds.x - GameHelper.loadFrameImage(17).getFrameWidth() / 2, bounds.y + bounds.height - GameHelper.loadFrameImage(17).getImageHeight(), level.level.getScreenRect(), (byte) 23, (byte) 0, true, true, true);
				kill();
			}
			return;
		} else
		if(kind == 16) {
			// Above a quarter of the level's pixel height, sideways motion stops and y becomes two
			// thirds of a tile: tile 16 gives 32 / 3 = 10.
			if(bounds.y <= level.level.getTileRows() * tileSize / 4) {
				x = 0;
				y = (tileSize * 2) / 3;
			}
		}
		
	} // update
	
	// draw the object:
	public final void draw(Graphics g, int vx, int vy) {
		
		// Boxes are a 3 by 3 square centered on the top-left of getBounds, which for kind 6
		// includes the orbit offset; non-facing sprites are drawn flipped.
		if (alive) {
			
			if(facing) {
				if(spriteRes == 37
				|| spriteRes == 38
				|| spriteRes == 44
				|| spriteRes == 45
				|| spriteRes == 110
				) {
					image.drawFrame(g, vx + getBounds().x, vy + getBounds().y, animFrame, Graphics.TOP|Graphics.LEFT);
				} else {
					g.setColor(0xff8000);
					g.fillRect(vx + getBounds().x - 1, vy + getBounds().y - 1, 3, 3);
				}
				if((kind == 6) && (stage > 1)) {
					// The second dot trails by 130 angle steps on the same circle; a negative
					// index wraps by adding 255, so 64 - 130 = -66 becomes 189. verts is copied so
					// the live angle is untouched.
					Rect tmp = new Rect(verts);
					tmp.width -= 130;
					if(tmp.width < 0) {
						tmp.width = 255 + tmp.width;
					}
					tmp.x = (SIN_TABLE[(tmp.width + 64) % 256] *
					radius / 256);
					tmp.y = (SIN_TABLE[tmp.width % 256] *
					radius / 256);
					g.setColor(0xff8000);
					g.fillRect(vx + tmp.x + bounds.x - 1,
					vy + tmp.y + bounds.y - 1, 3, 3);
				}
			} else {
				if(spriteRes == 37
				|| spriteRes == 38
				|| spriteRes == 44
				|| spriteRes == 45
				|| spriteRes == 110
				) {
					image.drawFrameFlipped(g, vx + getBounds().x, vy + getBounds().y, animFrame, Graphics.TOP|Graphics.LEFT);
				} else {
					g.setColor(0xff8000);
					g.fillRect(vx + getBounds().x - 1, vy + getBounds().y - 1, 3, 3);
				}
				if((kind == 6) && (stage > 1)) {
					Rect tmp = new Rect(verts);
					tmp.width -= 130;
					if(tmp.width < 0) {
						tmp.width = 255 + tmp.width;
					}
					tmp.x = (SIN_TABLE[(tmp.width + 64) % 256] *
					radius / 256);
					tmp.y = (SIN_TABLE[tmp.width % 256] *
					radius / 256);
					g.setColor(0xff8000);
					g.fillRect(vx + tmp.x + bounds.x - 1,
					vy + tmp.y + bounds.y - 1, 3, 3);
				}
			}
		}
	} // draw
	
	public final void onEvent(int event) {
		
		// no events
		
	} // onEvent
	
	public final void reset() {
		
		// Kind 12 dies on reset and kind 15 is armed for its trigger in update; other kinds are
		// unchanged.
		if(kind == 12) {
			
			alive = false;
		} else
		if(kind == 15) {
			
			phase = 1;
		}
	}
	
	// destroy the object:
	public final void dispose() {
		
	}
	
	// return whether the object is dead:
	public final boolean isDead() {
		
		if (alive) {
			return false;
		} else {
			return true;
		}
		
	}
	
	// return the bounding box for this object:
	public final Rect getBounds() {
		
		// Kind 6 returns a new Rect moved by the orbit offset, keeping bounds as the circle's
		// center; other kinds return bounds itself, so changing the result moves the object.
		if(kind == 6) {
			Rect tmp = new Rect(bounds);
			tmp.x += verts.x;
			tmp.y += verts.y;
			return tmp;
		} else {
			// return a normal square:
			return bounds;
		}
		
	} // getBounds
	
	// return whether the object is blocking:
	public final boolean isAirborne() {
		
		// Returns the blocking flag given to the constructor.
		return blocking;
		
	} // isAirborne
	
	// return the damage the object deals:
	public final int getDamage() {
		
		return damage;
		
	} // getDamage
	
	// return whether object is considered "fresh":
	public final boolean canCollide() {
		
		// Example lifetime 500: true until 500 units after spawn, then false; 0 or any negative
		// other than -1 is never true.
		if (((lifetime > 0) &&
			(GameHelper.getElapsed(1) - spawnTime < lifetime)) ||
			(lifetime == -1)) {
			
			return true;
		}
			
		return false;
		
	} // canCollide
	
	// kill the object:
	public final void kill() {
		
		alive = false;
		
	} // kill
	
	// return whether the object is persistent:
	public final boolean isPersistent() {

		return persistent;
		
	} // isPersistent
	
	public final boolean isPiercing() {
		
		return reusable;
		
	} // isPiercing
	
	public final byte getKind() {
	
		return kind;
		
	} // getKind
	
}
