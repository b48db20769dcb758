/*
 * The player character of a side-scrolling level: setAction turns game actions into a state, a
 * facing and a movement value, animate settles that state once per frame, and draw picks the
 * sprite animation from it. The field state moves between the ground (0), the air (1), a one-frame
 * hook cast (2), hanging from a rail (3) and dying (8), and most methods read or set it together
 * with rail, onGround and ignoreGravity. A held rail counts only while the same Element object is
 * still in the level's rails array. A hit starts dying, which turns into dead after a second;
 * respawn gives two seconds in which hits are ignored and the sprite blinks.
 */
import javax.microedition.lcdui.Graphics;

// The player character: runs, jumps, ducks, aims in 8 directions, hooks onto the rails and hangs from them.
final class Player2 extends Actor {
    // 0 on the ground, 1 in the air, 2 casting the hook (one frame), 3 hanging on a rail, 8 dying
    int state;
    int jumpHeight;
    boolean facingRight = true;
    boolean dead;
    long dyingTime;
    boolean onStartTile;
    int mode;

    protected SideScrollingScreen screen;
    protected int tileSize, speed, action, anim;
    protected long respawnTime;
    protected boolean stopped;
    protected Element rail;
    protected Rect lastSafe, shot = new Rect();
    protected AnimationSet set;
    protected MenuItem sprite;

    /**
     * The body is one tile wide and two tall, and lastSafe stays at -1,-1 until keepSafe stores a
     * spot. Character 1 loads its own animation set, and event 1 starts the sprite on animation 0.
     */
    Player2(int tileSize, SideScrollingScreen screen) {
        this.tileSize = tileSize;
        this.screen = screen;
        this.bounds.width = tileSize;
        this.bounds.height = tileSize * 2;
        // Two fifths of a tile, e.g. 6 for 16-pixel tiles.
        this.speed = tileSize * 2 / 5;
        this.jumpHeight = GameHelper.getCanvasHeight() * 3 / 4;
        this.lastSafe = new Rect(-1, -1, this.bounds.width, this.bounds.height);
        this.set = new AnimationSet();
        this.set.setAnimation(screen.host.gameSave.character == 1 ? 11 : 10);
        this.sprite = new MenuItem(this.set);
        this.sprite.handleEvent(1, GameHelper.getElapsed(1));
    }

    /**
     * Ignored while dying, dead or stopped. 9 leaves the ground or a rail, 10 starts a hook cast,
     * 12 lets go of a hold or drops through the floor, and 0..8 set the aim and movement; any
     * other value does nothing.
     */
    void setAction(int a) {
        if (this.state == 8 || this.dead || this.stopped) {
            return;
        }
        switch (a) {
            case 9:
                if (this.state == 0 || this.state == 3) {
                    this.release();
                    // With 16-pixel tiles this gives -14.
                    this.y = -this.tileSize * 7 / 8;
                }
                break;
            case 10:
                if (this.state != 2) {
                    this.state = 2;
                    this.x = 0;
                }
                break;
            case 12:
                // Hanging (ignoreGravity) just lets go; on the ground the drop needs a zero-height
                // strip one pixel under the feet to lack tile flag 0x10.
                if (this.ignoreGravity) {
                    this.release();
                } else if (this.state == 0 && !this.screen.level.hasTileFlag(new Rect(this.bounds.x,
                        this.bounds.y + this.bounds.height + 1, this.bounds.width - 1, 0), (byte) 0x10)) {
                    // drop through the platform
                    this.bounds.y++;
                    this.release();
                }
                break;
            default:
                if (a >= 0 && a <= 8) {
                    this.action = a;
                    this.steer();
                }
                break;
        }
    }

    /**
     * Actions 3, 5 and 6 go left and 4, 7 and 8 right, turning the facing; the others keep it.
     * During a hook cast x stays 0.
     */
    private void steer() {
        int dx = 0;
        if (this.action == 3 || this.action == 5 || this.action == 6) {
            dx = -1;
        } else if (this.action == 4 || this.action == 7 || this.action == 8) {
            dx = 1;
        }
        if (dx != 0) {
            this.facingRight = dx > 0;
        }
        this.x = this.state == 2 ? 0 : dx * this.speed;
    }

    /**
     * Puts the player in the air with no rail and y cleared; setAction, snapToY, takeHit, applyHit
     * and animate all end a hold through it.
     */
    private void release() {
        this.ignoreGravity = false;
        this.rail = null;
        this.onGround = false;
        this.state = 1;
        this.y = 0;
    }

    /**
     * Compares by identity, so a rail replaced in the array counts as gone; a null rail gives
     * false.
     */
    private boolean railHeld() {
        Element[] s = this.screen.level.rails;
        for (int i = 0; this.rail != null && i < s.length; i++) {
            if (s[i] == this.rail) {
                return true;
            }
        }
        return false;
    }

    boolean isOnLadder() {
        return this.state == 2 && this.rail == null;
    }

    boolean isClinging() {
        return this.state == 2 && this.rail != null;
    }

    /**
     * A strip half the body wide, centred on it, reaching jumpHeight minus one pixel above its
     * top; jumpHeight is three quarters of the canvas height.
     */
    Rect getClimbRect() {
        return new Rect(this.bounds.x + this.bounds.width / 4, this.bounds.y - this.jumpHeight, this.bounds.width / 2,
                this.jumpHeight - 1);
    }

    /**
     * Takes the first rail lying exactly at railY within reach, or releases when none does.
     * Example: rail at x 100, width 50, body width 16 with centre 95 gives bounds.x 92, centring
     * the body at 100. steer then recomputes movement for state 3.
     */
    void snapToY(int railY) {
        Rect reach = this.getClimbRect();
        Element[] s = this.screen.level.rails;
        Element caught = null;
        for (int i = 0; caught == null && i < s.length; i++) {
            if (s[i] != null && s[i].bounds.y == railY && TileLevel.overlaps(s[i].bounds, reach)) {
                caught = s[i];
            }
        }
        if (caught == null) {
            this.release();
            return;
        }
        this.rail = caught;
        // hang with the hands on the rail, the body's centre over it
        int cx = this.bounds.x + this.bounds.width / 2;
        if (cx < this.rail.bounds.x) {
            this.bounds.x = this.rail.bounds.x - this.bounds.width / 2;
        } else if (cx > this.rail.bounds.x + this.rail.bounds.width) {
            this.bounds.x = this.rail.bounds.x + this.rail.bounds.width - this.bounds.width / 2;
        }
        this.bounds.y = railY;
        this.y = 0;
        this.ignoreGravity = true;
        this.onGround = false;
        this.state = 3;
        this.steer();
    }

    void land() {
        this.y = 0;
        this.onGround = true;
        if (this.state != 8) {
            this.state = 0;
            // bridges and blocks fall away: the ground (reset) and the elevator are the safe spots
            if (this.screen.level.elevator != null) {
                this.keepSafe();
            }
        }
    }

    private void keepSafe() {
        this.lastSafe.x = this.bounds.x;
        this.lastSafe.y = this.bounds.y;
    }

    /**
     * Ducking (action 2 on the ground) lowers the top to half height, otherwise it starts an
     * eighth down. For height 32 the box is 16 or 28 pixels tall, half the body wide and centred.
     */
    Rect getHitRect() {
        int top = (this.state == 0 && this.action == 2) ? this.bounds.height / 2 : this.bounds.height / 8;
        return new Rect(this.bounds.x + this.bounds.width / 4, this.bounds.y + top, this.bounds.width / 2,
                this.bounds.height - top);
    }

    Rect getShotRect() {
        return this.shot;
    }

    /**
     * A copy, so callers cannot move the stored spot.
     */
    Rect getLastSafeRect() {
        return new Rect(this.lastSafe);
    }

    boolean isShooting() {
        return this.state != 8 && this.state != 2 && !this.dead && !this.stopped;
    }

    // aims the next shot: x,y the muzzle, width,height the velocity
    void fire() {
        int dir = this.facingRight ? 1 : -1;
        int s = this.tileSize / 2;
        // d is close to s divided by the square root of two, so diagonal shots move about as fast
        // as straight ones: 16-pixel tiles give s 8 and d 5.
        int d = this.tileSize * 7 / 20;
        int w = this.bounds.width;
        int h = this.bounds.height;
        int front = this.facingRight ? this.bounds.x + w : this.bounds.x;
        switch (this.action) {
            case 1:
                this.shot = new Rect(this.bounds.x + w / 2 + dir * w / 4, this.bounds.y, 0, -s);
                break;
            case 5:
            case 7:
                this.shot = new Rect(front, this.bounds.y + h / 8, dir * d, -d);
                break;
            case 6:
            case 8:
                this.shot = new Rect(front, this.bounds.y + h * 5 / 8, dir * d, d);
                break;
            // Low and forward on the ground, straight down from the feet in the air.
            case 2:
                if (this.state == 0) {
                    this.shot = new Rect(front, this.bounds.y + h * 3 / 4, dir * s, 0);
                } else {
                    this.shot = new Rect(this.bounds.x + w / 2, this.bounds.y + h, 0, s);
                }
                break;
            default:
                this.shot = new Rect(front, this.bounds.y + h * 3 / 8, dir * s, 0);
                break;
        }
    }

    void takeHit() {
        if (this.dead || this.dyingTime != 0L || this.isRespawning()) {
            return;
        }
        // At least 1, because 0 means no death in progress; respawn does the same for respawnTime.
        this.dyingTime = Math.max(GameHelper.getElapsed(1), 1L);
        this.release();
        this.state = 8;
        this.action = 0;
        this.y = -this.tileSize / 2;
    }

    boolean isDying() {
        return this.dyingTime != 0L;
    }

    void respawn() {
        this.respawnTime = Math.max(GameHelper.getElapsed(1), 1L);
        this.land();
    }

    boolean isRespawning() {
        // Hits are ignored for 2000 ms after a respawn.
        return this.respawnTime != 0L && GameHelper.getElapsed(1) - this.respawnTime < 2000L;
    }

    void stopMoving() {
        this.stopped = true;
        this.action = 0;
        this.x = 0;
        this.y = 0;
    }

    void collectBonus() {
        SaveData stats = this.screen.host.gameSave.stats;
        // Lives stop at 99.
        if (stats.lives < 99) {
            stats.lives++;
        }
    }

    // a rail removed under the player (Black Viper lanes): let go of it
    void prepareHit() {
        if (this.rail != null && !this.railHeld()) {
            this.rail = null;
        }
    }

    /**
     * Acts only once prepareHit has dropped a vanished rail while ignoreGravity is still set.
     */
    void applyHit() {
        if (this.ignoreGravity && this.rail == null) {
            this.release();
        }
    }

    /**
     * While dying, the player drifts back at half speed in the air and is marked dead after 1000
     * ms. A hook cast lasts one call, and hanging ends once the rail is gone or the body's centre
     * leaves its span.
     */
    void animate() {
        if (this.state == 8) {
            this.x = this.onGround ? 0 : (this.facingRight ? -this.speed / 2 : this.speed / 2);
            if (GameHelper.getElapsed(1) - this.dyingTime > 1000L) {
                this.dead = true;
            }
            return;
        }
        if (this.state == 2) {
            // the hook caught nothing
            this.state = this.rail != null ? 3 : 1;
        }
        if (this.state == 3) {
            int cx = this.bounds.x + this.bounds.width / 2;
            if (!this.railHeld() || cx < this.rail.bounds.x || cx > this.rail.bounds.x + this.rail.bounds.width) {
                this.release();
            }
        } else {
            this.state = this.onGround ? 0 : 1;
        }
        this.steer();
    }

    public final void draw(Graphics g, int x, int y) {
        long now = GameHelper.getElapsed(1);
        // 5 dying, 4 on a rail, 2 off the ground, 3 ducking, 1 moving, 0 standing; the sprite gets
        // a+1 only when this changes, 0 otherwise.
        int a = this.state == 8 ? 5 : this.rail != null ? 4 : this.state != 0 ? 2 : this.action == 2 ? 3 : this.x != 0 ? 1 : 0;
        this.sprite.handleEvent(a != this.anim ? a + 1 : 0, now);
        this.anim = a;
        // While respawning the sprite is hidden in every odd 100 ms slice, so it blinks.
        if (this.isRespawning() && ((now / 100) & 1L) != 0L) {
            return;
        }
        Rect f = this.set.getFrame(a);
        this.sprite.facing = this.facingRight;
        // Centred on the body, e.g. a frame 24 wide over a body 16 wide starts 4 pixels left;
        // hanging frames hang from the top, the others stand on the bottom.
        this.sprite.setPosition(this.bounds.x + (this.bounds.width - f.width) / 2,
                a == 4 ? this.bounds.y : this.bounds.y + this.bounds.height - f.height);
        this.sprite.draw(g, x, y);
    }

    /**
     * Unlike land, this stores the safe spot whether or not the level has an elevator, unless the
     * player is dying.
     */
    public final void reset() {
        this.land();
        if (this.state != 8) {
            this.keepSafe();
        }
    }

    /**
     * Stands the player on the given top edge.
     */
    public final void onEvent(int top) {
        this.bounds.y = top - this.bounds.height;
        this.reset();
    }

    public final void dispose() {
    }
}
