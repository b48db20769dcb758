/*
 * Drives one hostile actor in a side-scrolling stage. The constructor and setUpType turn a type id
 * into a behaviour kind, an animation layout, speed, health, score and muzzle points. Each update
 * call first advances the frame within the current state's slice of the sprite strip, then runs
 * the kind's state machine, which moves the actor, fires shots through spawnShot or asks the stage
 * to spawn other actors. takeDamage, the stun timer cleared in draw and the death timer in update
 * carry it into its end state and then to removable, which isDead reports to the owner. animate
 * marks it removable once the camera has passed it.
 */
import javax.microedition.lcdui.Graphics;

final class Enemy extends Actor implements BattleHandler {
    /**
     * Half of unit; kind 3 clamps the horizontal speed of its lobbed shot to this.
     */
    protected int halfSize;
    /**
     * Hit-box adjustments read by getHitRect; when both overrides are zero, the size is derived
     * from bounds plus the offsets.
     */
    public int offsetX, offsetY, overrideWidth, overrideHeight;
    /**
     * Marks the enemy for dropping; isDead returns it, and only setUpType sets it back to false.
     */
    protected boolean removable;
    /**
     * drawing is true only while draw runs.
     */
    public boolean drawing, paused;
    public boolean enabled;
    /**
     * Behaviour group chosen from type in setUpType; it selects the branch in update and the state
     * count in initFrames.
     */
    public int kind;
    /**
     * Base size in pixels, taken from the height of frame image 50; speeds, offsets and muzzle
     * points all scale with it.
     */
    protected byte unit;
    protected FrameImage sprite;
    /**
     * Absolute index into the sprite strip; -1 hides the sprite in draw.
     */
    protected int frame;
    protected byte state;
    /**
     * frameTime is the moment of the last frame advance; frameDelay is the 100 ms between
     * advances.
     */
    protected long frameTime;
    protected long frameDelay;
    // number of frames in each animation state
    protected byte[] frameSeq;
    protected Player2 target;
    public long deathTime;
    /**
     * -1 means not yet seeded; update seeds it relative to the current time so the first attack
     * comes sooner than later ones.
     */
    protected long lastAttackTime;
    /**
     * Random extra delay added to the fire interval, re-rolled after each kind 1 shot.
     */
    protected int attackJitter;
    /**
     * Muzzle offsets per aiming pose, measured from the left edge of bounds when facing is true
     * and mirrored across the width otherwise.
     */
    public int[] attackX = new int[5], attackY = new int[5];
    protected byte type;
    protected byte weaponType;
    protected int health;
    protected int strength;
    protected int fireDelay;
    protected long scoreValue;
    /**
     * When a state has zero frames, true shows frame 0 instead of hiding the sprite.
     */
    protected boolean cycle;
    /**
     * True makes the animation hold on the state's last frame instead of looping back to its
     * first.
     */
    public boolean waiting;
    protected boolean solid;
    protected boolean immortal;
    /**
     * Time of the last accepted hit, or -1; while it is positive, further hits are ignored and
     * draw blinks the sprite.
     */
    protected long stunTime;
    protected boolean blinking;
    protected boolean charging;
    protected Rect position;
    public boolean active;
    public boolean anchored;
    /**
     * State entered on death; isDying and takeDamage compare against it.
     */
    public byte endState;
    protected int speed;
    protected SideScrollingScreen stage;
    /**
     * boundsCache is dropped at the start of each update and rebuilt lazily by getHitRect.
     */
    public Rect lastBox, boundsCache;

    /**
     * bounds and position both start at the spawn point; setUpType may then shift bounds and sets
     * its size, while position keeps the raw spawn point.
     */
    public Enemy(int spriteRes, int startX, int startY, boolean facing, boolean solid, Player2 targetRef, SideScrollingScreen stageRef, byte typeID, byte weaponType, int speed, boolean ignoreGravity, boolean active) {
        this.sprite = GameHelper.loadFrameImage(spriteRes);
        this.drawing = false;
        this.paused = false;
        this.active = active;
        this.position = new Rect();
        this.bounds.x = (this.position.x = startX);
        this.bounds.y = (this.position.y = startY);
        this.facing = facing;
        this.target = targetRef;
        this.type = typeID;
        this.stage = stageRef;
        this.weaponType = weaponType;
        this.solid = solid;
        // Spreads the first attacks of several enemies apart.
        this.attackJitter = GameHelper.randomRange(500, 1500);
        this.immortal = false;
        this.stunTime = -1L;
        this.blinking = false;
        this.scoreValue = 0L;
        this.lastBox = new Rect();
        this.lastBox.x = -1;
        this.ignoreGravity = ignoreGravity;
        this.deathTime = 0L;
        this.despawnOffscreen = true;
        this.enabled = true;
        this.setUpType();
    }

    /**
     * Resets animation and attack data, then fills the per-type table; a type absent from the
     * switch gets only this common reset.
     */
    private void setUpType() {
        this.frame = 0;
        this.fireDelay = 0;
        this.frameTime = GameHelper.getElapsed(1);
        for (int i = 0; i < 5; i++) {
            this.attackX[i] = (this.attackY[i] = 0);
        }
        this.frameDelay = 100L;
        // With an image height of 16, unit is 16, halfSize is 8 and the common speed unit*2/5 is
        // 6.
        this.unit = (byte) GameHelper.loadFrameImage(50).getImageHeight();
        this.halfSize = this.unit / 2;
        // Bounds take the size of one sprite frame.
        this.bounds.width = this.sprite.getFrameWidth();
        this.bounds.height = this.sprite.getImageHeight();
        this.waiting = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.overrideWidth = 0;
        this.overrideHeight = 0;
        this.state = 0;
        this.cycle = false;
        switch (this.type) {
            case 0:
                this.kind = 0;
                this.initFrames();
                // Type 0 strip: frames 0-5 for state 0, 6-10 for state 1 and frame 11 for the end
                // state.
                this.frameSeq[0] = 6;
                this.frameSeq[1] = 5;
                this.frameSeq[2] = 1;
                this.endState = 2;
                this.speed = this.unit * 2 / 5;
                this.health = 1;
                this.strength = 1;
                this.scoreValue = 25L;
                // A negative offsetX of 3/8 unit narrows the hit box from the left: unit 16 gives
                // -6, moving its x right by 6 and shrinking its width by 6.
                this.setOffsets(-this.unit * 3 / 8, 0, 0, 0);
                break;
            case 1:
                this.bounds.y += this.unit / 8;
                this.kind = 1;
                this.initFrames();
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 1;
                this.frameSeq[2] = 1;
                this.frameSeq[3] = 1;
                this.frameSeq[4] = 1;
                this.frameSeq[5] = 1;
                this.endState = 5;
                this.speed = this.unit * 2 / 5;
                this.health = 2;
                this.strength = 8;
                this.scoreValue = 100L;
                // offsetY of -unit also trims one unit from the top of the hit box.
                this.setOffsets(-this.unit * 3 / 8, -this.unit, 0, 0);
                this.lastAttackTime = -1L;
                // One muzzle point for each aiming state 0-4 used by kind 1, given in 16-pixel
                // units.
                this.attackX[0] = 41;
                this.attackX[1] = 24;
                this.attackX[2] = 39;
                this.attackX[3] = 37;
                this.attackX[4] = 20;
                this.attackY[0] = 22;
                this.attackY[1] = 55;
                this.attackY[2] = 46;
                this.attackY[3] = 5;
                this.attackY[4] = 0;
                break;
            case 15:
                this.bounds.y += this.unit / 4;
                this.kind = 11;
                this.initFrames();
                // Seeding with the current time delays the first spawn by the full fireDelay.
                this.lastAttackTime = GameHelper.getElapsed(1);
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 3;
                this.frameSeq[2] = 1;
                this.fireDelay = 3000;
                // Holding on the last frame keeps the spawner from looping its open animation.
                this.waiting = true;
                this.endState = 2;
                this.speed = 0;
                this.health = 8;
                this.strength = 8;
                this.scoreValue = 200L;
                break;
            case 16:
                this.kind = 0;
                this.initFrames();
                this.frameSeq[0] = 2;
                this.frameSeq[1] = 1;
                this.frameSeq[2] = 1;
                // Starts with upward velocity in the airborne state 1, so the kind 0 logic waits
                // for the landing before walking.
                this.y = -this.unit;
                this.state = 1;
                this.endState = 2;
                this.speed = this.unit * 2 / 5;
                this.health = 1;
                this.strength = 8;
                this.scoreValue = 25L;
                break;
            case 17:
                this.kind = 0;
                this.initFrames();
                this.frameSeq[0] = 2;
                this.frameSeq[1] = 2;
                this.frameSeq[2] = 1;
                this.endState = 2;
                this.speed = this.unit * 2 / 5;
                this.health = 2;
                this.strength = 8;
                this.scoreValue = 200L;
                break;
            case 18:
                this.kind = 11;
                this.initFrames();
                this.lastAttackTime = GameHelper.getElapsed(1);
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 1;
                // A zero-frame end state hides the sprite on death, because cycle is false.
                this.frameSeq[2] = 0;
                this.fireDelay = 3000;
                this.waiting = true;
                this.ignoreGravity = true;
                this.endState = 2;
                this.speed = 0;
                this.health = 12;
                this.strength = 8;
                this.scoreValue = 400L;
                break;
            case 19:
                this.kind = 12;
                this.initFrames();
                this.frameSeq[0] = 2;
                this.frameSeq[1] = 1;
                this.ignoreGravity = true;
                this.solid = false;
                this.endState = 1;
                // unit/10 rounds to zero for units below 10, so speed is raised to at least 1.
                this.speed = this.unit * 1 / 10;
                if (this.speed == 0) {
                    this.speed = 1;
                }
                this.health = 1;
                this.strength = 8;
                this.scoreValue = 25L;
                break;
            case 4:
                this.kind = 3;
                this.initFrames();
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 5;
                this.frameSeq[2] = 1;
                this.endState = 2;
                this.speed = this.unit * 2 / 5;
                this.health = 3;
                this.strength = 8;
                this.scoreValue = 100L;
                this.lastAttackTime = -1L;
                this.attackX[0] = 44;
                this.attackY[0] = 0;
                this.setOffsets(-this.unit * 3 / 8, -this.unit, 0, 0);
                break;
            case 2:
                // Centres the sprite one unit right of and below the spawn point: a 20x20 sprite
                // with unit 16 moves by 16 - 10 = 6 on each axis.
                this.bounds.x += this.unit - this.bounds.width / 2;
                this.bounds.y += this.unit - this.bounds.height / 2;
                this.kind = 1;
                this.initFrames();
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 1;
                this.frameSeq[2] = 1;
                this.frameSeq[3] = 1;
                this.frameSeq[4] = 1;
                this.frameSeq[5] = 0;
                this.endState = 5;
                this.speed = 0;
                this.health = 6;
                this.strength = 8;
                this.scoreValue = 400L;
                this.ignoreGravity = true;
                this.solid = false;
                this.lastAttackTime = -1L;
                this.attackX[0] = 24;
                this.attackX[1] = 11;
                this.attackX[2] = 21;
                this.attackX[3] = 21;
                this.attackX[4] = 11;
                this.attackY[0] = 12;
                this.attackY[1] = 24;
                this.attackY[2] = 21;
                this.attackY[3] = 3;
                this.attackY[4] = 0;
                break;
            case 3:
                this.bounds.y += this.unit / 2;
                this.kind = 2;
                this.initFrames();
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 1;
                this.frameSeq[2] = 1;
                this.endState = 2;
                this.speed = this.unit * 2 / 5;
                this.health = 6;
                this.strength = 8;
                this.scoreValue = 400L;
                this.setOffsets(0, -(this.unit * 5 / 4), 0, 0);
                this.lastAttackTime = -1L;
                this.attackX[0] = 64;
                this.attackY[0] = 22;
                break;
            case 22:
                this.bounds.y += this.unit / 4;
                this.kind = 2;
                this.initFrames();
                this.frameSeq[0] = 1;
                this.frameSeq[1] = 1;
                this.frameSeq[2] = 1;
                this.endState = 2;
                this.speed = 0;
                this.health = 25;
                this.strength = 8;
                this.scoreValue = 200L;
                // Faces left whatever the constructor was given.
                this.facing = false;
                this.ignoreGravity = true;
                this.lastAttackTime = -1L;
                this.attackX[0] = 24;
                this.attackY[0] = 16;
                // No jitter, so this type fires at a fixed interval.
                this.attackJitter = 0;
        }
        // attack points are given for a 16-pixel unit; scale them to the current unit
        for (int i = 0; i < 5; i++) {
            // Example: unit 24 turns 41 into 61 (984 / 16, truncated).
            this.attackX[i] = this.attackX[i] * this.unit / 16;
            this.attackY[i] = this.attackY[i] * this.unit / 16;
        }
        GameHelper.getElapsed(1);
        this.removable = false;
    }

    /**
     * Allocates frameSeq with this kind's state count from the table, with every entry 0; each
     * type case must call it after setting kind and before writing frameSeq.
     */
    private void initFrames() {
        this.frameSeq = new byte[new int[]{3, 6, 3, 3, 4, 3, 4, 3, 4, 4, 3, 3, 2, 3}[this.kind]];
    }

    public final void draw(Graphics gfx, int camX, int camY) {
        this.drawing = true;
        boolean show = true;
        // During a stun the sprite shows on alternate draw calls only. The stun ends here 200 ms
        // after the hit, so takeDamage accepts no new hit until draw has run past that point.
        if (this.stunTime > 0L) {
            show = this.blinking;
            this.blinking = !this.blinking;
            if (GameHelper.getElapsed(1) - this.stunTime > 200L) {
                this.stunTime = -1L;
            }
        }
        // facing true draws the frame as stored; false draws it mirrored.
        if (show && this.frame != -1) {
            if (this.facing) {
                this.sprite.drawFrame(gfx, camX + this.bounds.x, camY + this.bounds.y, this.frame, Graphics.TOP | Graphics.LEFT);
            } else {
                this.sprite.drawFrameFlipped(gfx, camX + this.bounds.x, camY + this.bounds.y, this.frame, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.drawing = false;
    }

    public final void reset() {
        this.onGround = true;
    }

    /**
     * Type 0 is disabled and marked removable as soon as this runs.
     */
    public final void init() {
        switch (this.type) {
            case 0:
                this.enabled = false;
                this.removable = true;
                break;
        }
    }

    public final void dispose() {
    }

    /**
     * Builds a projectile for weaponType centred on (x, y) by subtracting half its image size, and
     * hands it to the stage; a weaponType with no case, such as 3, fires nothing.
     */
    private void spawnShot(int x, int y, int xVel, int yVel) {
        Hazard proj = null;
        switch (this.weaponType) {
            case 0:
                proj = new Hazard(x - GameHelper.loadFrameImage(41).getFrameWidth() / 2, y - GameHelper.loadFrameImage(41).getImageHeight() / 2, 20, true, xVel, yVel, true, false, this.facing, 5000, false, 0, 41, (byte) 0, false, 12, this.stage, 0, false, false);
                break;
            case 1:
                proj = new Hazard(x - GameHelper.loadFrameImage(42).getFrameWidth() / 2, y - GameHelper.loadFrameImage(42).getImageHeight() / 2, 20, true, xVel, yVel, false, false, this.facing, 3500, false, 0, 42, (byte) 12, true, 12, this.stage, 0, false, false);
                break;
            case 2:
                proj = new Hazard(x - GameHelper.loadFrameImage(43).getFrameWidth() / 2, y - GameHelper.loadFrameImage(43).getImageHeight() / 2, 250, true, xVel, yVel, true, false, this.facing, 5000, false, 0, 43, (byte) 0, false, 12, this.stage, 0, false, false);
                break;
            case 4:
                proj = new Hazard(x - GameHelper.loadFrameImage(108).getFrameWidth() / 2, y - GameHelper.loadFrameImage(108).getImageHeight() / 2, 20, true, xVel, yVel, false, false, this.facing, 3500, false, 0, 108, (byte) 0, false, 12, this.stage, 0, false, false);
                break;
            case 5:
                // Weapon 5 ignores the velocity passed in and sits left of x by its full width
                // plus 2.5 units, a quarter unit lower.
                proj = new Hazard(x - GameHelper.loadFrameImage(110).getFrameWidth() - this.unit * 5 / 2, y - GameHelper.loadFrameImage(110).getImageHeight() / 2 + this.unit / 4, 20, true, 0, 0, true, false, this.facing, 1200, false, 0, 110, (byte) 0, false, 12, this.stage, 0, false, false);
                break;
        }
        if (proj != null) {
            this.stage.addEntity(proj);
        }
    }

    public final void update() {
        // Makes the next getHitRect rebuild the box from this tick's bounds.
        this.boundsCache = null;
        long frameLapse = GameHelper.getElapsed(1) - this.frameTime;
        // Horizontal centres of this enemy and the target; kind 3 uses them to face and aim.
        int cx = this.bounds.x + this.bounds.width / 2;
        int tx = this.target.getBounds().x + this.target.getBounds().width / 2;
        this.stage.level.getScreenRect();
        // 750 ms after death the enemy becomes removable, whatever its kind's own end handling
        // does.
        if (!this.removable && this.deathTime != 0L && GameHelper.getElapsed(1) - this.deathTime > 750L) {
            this.removable = true;
        }
        boolean ended = false;
        boolean frameAdvanced = false;
        // Frames of state s follow those of all earlier states. Example, frameSeq {6,5,1} in state
        // 1: frameSum is 11, so frame 11 loops back to 6, or stays at 10 when waiting.
        if (frameLapse > this.frameDelay) {
            this.frameTime = GameHelper.getElapsed(1);
            this.frame++;
            frameAdvanced = true;
            int frameSum = 0;
            for (int i = 0; i <= this.state; i++) {
                frameSum += this.frameSeq[i];
            }
            if (this.frame >= frameSum) {
                this.frame = this.waiting ? frameSum - 1 : frameSum - this.frameSeq[this.state];
                ended = true;
            }
            // A zero-frame state shows frame 0 or hides the sprite, depending on cycle.
            if (this.frameSeq[this.state] == 0) {
                this.frame = this.cycle ? 0 : -1;
            }
        }
        int sx;
        int sy;
        int shh;
        int svv;
        switch (this.kind) {
            case 0:
                Rect camera0 = this.stage.level.getScreenRect();
                // Walking off the screen in the facing direction removes it.
                if (this.facing && this.bounds.x >= camera0.x + camera0.width || !this.facing && this.bounds.x + this.bounds.width <= camera0.x) {
                    this.removable = true;
                    break;
                } else {
                    switch (this.state) {
                        case 0:
                            this.x = this.facing ? this.speed : -this.speed;
                            Rect ahead0;
                            (ahead0 = new Rect()).y = this.bounds.y + this.bounds.height;
                            ahead0.height = this.unit;
                            ahead0.x = this.facing ? this.bounds.x + this.bounds.width + this.unit : this.bounds.x - this.unit;
                            ahead0.width = this.unit;
                            if (this.onGround && !this.stage.level.hasTileFlag(ahead0, (byte) 24)) {
                                this.y = -(this.speed * 3) / 2;
                                this.onGround = false;
                                this.waiting = true;
                                this.setState((byte) 1);
                                return;
                            }
                            break;
                        case 1:
                            if (this.onGround) {
                                this.waiting = false;
                                this.setState((byte) 0);
                                return;
                            }
                            break;
                        case 2:
                            // In the end state, whose death hop set y negative, removal waits
                            // until y exceeds a quarter unit.
                            if (this.y > this.unit / 4) {
                                this.removable = true;
                                return;
                            }
                            break;
                    }
                    return;
                }
            case 1:
                // Seeding 1250 ms in the past makes the first shot come after 1250 ms plus jitter
                // instead of 2500 ms plus jitter.
                if (this.lastAttackTime == -1L) {
                    this.lastAttackTime = GameHelper.getElapsed(1) - 1250L;
                }
                // A type 23 that has charged destroys itself with 999 damage 500 ms after its
                // shot.
                if (this.type == 23 && this.charging && GameHelper.getElapsed(1) - this.lastAttackTime > 500L) {
                    this.takeDamage(999);
                    return;
                }
                // Outside the end state, the sector holding the target picks the aiming pose and
                // facing: level gives state 0, straight below 1, diagonal down 2, diagonal up 3
                // and straight above 4.
                if (this.state != 5) {
                    int sector = this.getRelativeSector();
                    switch (sector) {
                        case 0:
                            this.setState((byte) 4);
                            break;
                        case 1:
                            this.setState((byte) 3);
                            this.facing = true;
                            break;
                        case 2:
                            this.setState((byte) 0);
                            this.facing = true;
                            break;
                        case 3:
                            this.setState((byte) 2);
                            this.facing = true;
                            break;
                        case 4:
                            this.setState((byte) 1);
                            break;
                        case 5:
                            this.setState((byte) 2);
                            this.facing = false;
                            break;
                        case 6:
                            this.setState((byte) 0);
                            this.facing = false;
                            break;
                        case 7:
                            this.setState((byte) 3);
                            this.facing = false;
                            break;
                    }
                }
                // Muzzle point and shot velocity for the current pose; fireOffX holds the muzzle
                // y, and each aimed axis gets a third of unit.
                int firePoseX = this.bounds.x;
                int fireOffX = this.bounds.y;
                int fireAngleH = 0;
                int fireAngleV = 0;
                switch (this.state) {
                    case 0:
                        firePoseX = this.facing ? this.bounds.x + this.attackX[0] : this.bounds.x + (this.bounds.width - this.attackX[0]);
                        fireOffX = this.bounds.y + this.attackY[0];
                        fireAngleH = this.facing ? this.unit / 3 : -this.unit / 3;
                        fireAngleV = 0;
                        break;
                    case 1:
                        firePoseX = this.facing ? this.bounds.x + this.attackX[1] : this.bounds.x + (this.bounds.width - this.attackX[1]);
                        fireOffX = this.bounds.y + this.attackY[1];
                        fireAngleH = 0;
                        fireAngleV = this.unit / 3;
                        break;
                    case 2:
                        firePoseX = this.facing ? this.bounds.x + this.attackX[2] : this.bounds.x + (this.bounds.width - this.attackX[2]);
                        fireOffX = this.bounds.y + this.attackY[2];
                        fireAngleH = this.facing ? this.unit / 3 : -this.unit / 3;
                        fireAngleV = this.unit / 3;
                        break;
                    case 3:
                        firePoseX = this.facing ? this.bounds.x + this.attackX[3] : this.bounds.x + (this.bounds.width - this.attackX[3]);
                        fireOffX = this.bounds.y + this.attackY[3];
                        fireAngleH = this.facing ? this.unit / 3 : -this.unit / 3;
                        fireAngleV = -this.unit / 3;
                        break;
                    case 4:
                        firePoseX = this.facing ? this.bounds.x + this.attackX[4] : this.bounds.x + (this.bounds.width - this.attackX[4]);
                        fireOffX = this.bounds.y + this.attackY[4];
                        fireAngleH = 0;
                        fireAngleV = -this.unit / 3;
                        break;
                    case 5:
                        // In the end state, types 2 and 23 are removed at once; other types only
                        // once y exceeds a quarter unit.
                        if (this.type != 2 && this.type != 23 && this.y <= this.unit / 4) {
                            break;
                        }
                        this.removable = true;
                        return;
                }
                // Fires every 2500 ms plus jitter, never in the end state; type 23 triples the
                // velocity and starts charging.
                if (GameHelper.getElapsed(1) - this.lastAttackTime > 2500 + this.attackJitter && this.state != 5) {
                    if (this.type == 23) {
                        fireAngleH *= 3;
                        fireAngleV *= 3;
                        this.charging = true;
                    }
                    this.spawnShot(firePoseX, fireOffX, fireAngleH, fireAngleV);
                    this.lastAttackTime = GameHelper.getElapsed(1);
                    this.attackJitter = GameHelper.randomRange(500, 1500);
                    return;
                }
                break;
            case 2:
                // Seeding 2200 ms back makes the first shot come 1300 ms plus jitter after the
                // first update.
                if (this.lastAttackTime == -1L) {
                    this.lastAttackTime = GameHelper.getElapsed(1) - 2200L;
                }
                switch (this.state) {
                    case 0:
                        // Fires straight ahead, then shows state 1 until the next frame advance,
                        // about frameDelay later, before returning to state 0.
                        if (GameHelper.getElapsed(1) - this.lastAttackTime > 3500 + this.attackJitter) {
                            sx = this.facing ? this.bounds.x + this.attackX[0] : this.bounds.x + (this.bounds.width - this.attackX[0]);
                            sy = this.bounds.y + this.attackY[0];
                            shh = this.facing ? this.unit / 3 : -this.unit / 3;
                            svv = 0;
                            this.spawnShot(sx, sy, shh, svv);
                            this.lastAttackTime = GameHelper.getElapsed(1);
                            this.setState((byte) 1);
                            return;
                        }
                        break;
                    case 1:
                        if (frameAdvanced) {
                            this.setState((byte) 0);
                            return;
                        }
                        break;
                    case 2:
                        if (this.y > this.unit / 4) {
                            this.removable = true;
                            return;
                        }
                        break;
                }
                return;
            case 3:
                if (this.lastAttackTime == -1L) {
                    // With the 3000 ms threshold below, the first throw comes 1200 ms after the
                    // first update, once the enemy is in view.
                    this.lastAttackTime = GameHelper.getElapsed(1) - 1800L;
                }
                if (tx > cx) {
                    this.facing = true;
                } else {
                    this.facing = false;
                }
                switch (this.state) {
                    case 0:
                        // Throws only while its bounds are in view.
                        if (this.stage.level.containsView(this.bounds) && GameHelper.getElapsed(1) - this.lastAttackTime > 3000L) {
                            this.lastAttackTime = GameHelper.getElapsed(1);
                            this.setState((byte) 1);
                            return;
                        }
                        break;
                    case 1:
                        // The shot leaves on the tick the frame index advances to 2.
                        if (this.frame == 2 && frameAdvanced) {
                            sx = this.facing ? this.bounds.x + this.attackX[0] : this.bounds.x + (this.bounds.width - this.attackX[0]);
                            sy = this.bounds.y + this.attackY[0];
                            shh = this.bounds.y + this.bounds.height / 2;
                            svv = this.target.getBounds().y + this.target.getBounds().height / 2;
                            int xdiff = tx - cx;
                            int ydiff = svv - shh;
                            // lob toward the target: the flight takes longer the further below it is
                            int ntimes = this.unit * 3 / 4 + ydiff / (this.unit * 5 / 8);
                            // Example with unit 16: a target 40 px lower gives 12 + 40/10 = 16
                            // steps. A target far above can make ntimes small or negative, and the
                            // floor of 3 keeps the divisor positive.
                            if (ntimes < 3) {
                                ntimes = 3;
                            }
                            int xvel;
                            // Clamps the horizontal speed to plus or minus halfSize: with unit 16,
                            // xdiff 80 gives 5, while xdiff 200 gives 12, cut to 8.
                            if ((xvel = xdiff / ntimes) > 0 && xvel > this.halfSize) {
                                xvel = this.halfSize;
                            }
                            if (xvel < 0 && xvel < -this.halfSize) {
                                xvel = -this.halfSize;
                            }
                            // Every lob launches upward at 3/4 unit.
                            this.spawnShot(sx, sy, xvel, -this.unit * 3 / 4);
                        }
                        if (ended) {
                            this.setState((byte) 0);
                            return;
                        }
                        break;
                    case 2:
                        if (this.y > this.unit / 4) {
                            this.removable = true;
                            return;
                        }
                        break;
                }
                if (GameHelper.getElapsed(1) - this.lastAttackTime > 3000L && this.state == 1) {
                    return;
                }
                break;
            case 4:
                Rect camera2 = this.stage.level.getScreenRect();
                if (this.facing && this.bounds.x >= camera2.x + camera2.width || !this.facing && this.bounds.x + this.bounds.width <= camera2.x) {
                    this.removable = true;
                    break;
                } else {
                    switch (this.state) {
                        case 0:
                            // Falls in state 0 until grounded, plays state 1 once, then walks in
                            // state 2 with 13/8 unit trimmed from the top of its hit box; leaving
                            // the ground starts the cycle again.
                            if (this.onGround) {
                                this.setOffsets(-this.unit * 3 / 8, -this.unit, 0, 0);
                                this.setState((byte) 1);
                                return;
                            }
                            break;
                        case 1:
                            if (ended) {
                                this.setOffsets(0, -this.unit * 13 / 8, 0, 0);
                                this.setState((byte) 2);
                                return;
                            }
                            break;
                        case 2:
                            // Turns back at the level's left edge.
                            if (!this.facing && this.bounds.x < this.stage.getLevelBounds().x) {
                                this.facing = true;
                            }
                            this.x = this.facing ? this.speed : -this.speed;
                            if (!this.onGround) {
                                this.setState((byte) 0);
                                return;
                            }
                            break;
                        case 3:
                            if (this.y > this.unit / 4) {
                                this.removable = true;
                                return;
                            }
                            break;
                    }
                    return;
                }
            case 11:
                switch (this.state) {
                    case 0:
                        // Every fireDelay ms it asks the stage for a child: type 15 spawns a type
                        // 16 and type 18 a type 19. The timer resets even when the spawn fails, so
                        // a failed attempt waits a full interval.
                        if (GameHelper.getElapsed(1) - this.lastAttackTime > this.fireDelay) {
                            this.lastAttackTime = GameHelper.getElapsed(1);
                            switch (this.type) {
                                case 15:
                                    if (this.stage.spawnActor(31, this.bounds.x, this.bounds.y, this.bounds, (byte) 16, (byte) -1, false, false, false)) {
                                        this.setState((byte) 1);
                                        return;
                                    }
                                    break;
                                case 18:
                                    if (this.stage.spawnActor(34, this.bounds.x, this.bounds.y, this.bounds, (byte) 19, (byte) -1, false, false, false)) {
                                        this.setState((byte) 1);
                                        return;
                                    }
                                    break;
                            }
                            return;
                        }
                        break;
                    case 1:
                        // State 1 lasts 1000 ms, then the timer restarts, so the next spawn comes
                        // a full fireDelay later.
                        if (GameHelper.getElapsed(1) - this.lastAttackTime > 1000L) {
                            this.lastAttackTime = GameHelper.getElapsed(1);
                            this.setState((byte) 0);
                            return;
                        }
                        break;
                    case 2:
                        this.removable = true;
                        return;
                }
                return;
            case 12:
                Rect camera3 = this.stage.level.getScreenRect();
                if (this.facing && this.bounds.x >= camera3.x + camera3.width || !this.facing && this.bounds.x + this.bounds.width <= camera3.x) {
                    this.removable = true;
                    return;
                }
                switch (this.state) {
                    case 0:
                        this.facing = this.target.bounds.x - this.bounds.x > 0;
                        // When the target's top lies between this enemy's top and two units below
                        // it, it drifts diagonally toward the target at speed, keeping its
                        // vertical direction. Otherwise it moves vertically toward the target at
                        // twice speed.
                        if (Math.abs(this.target.bounds.y - this.bounds.y - this.unit) < this.unit) {
                            this.waiting = false;
                            this.y = this.y > 0 ? this.speed : -this.speed;
                            this.x = this.target.bounds.x - this.bounds.x > 0 ? this.speed : -this.speed;
                            return;
                        }
                        this.waiting = true;
                        this.y = this.target.bounds.y - this.bounds.y > 0 ? this.speed * 2 : -this.speed * 2;
                        return;
                    case 1:
                        this.removable = true;
                        break;
                }
                return;
        }
    }

    /**
     * Marks the enemy removable once the camera has passed it. The direction comes from the
     * level's boundMode: 0 when it falls off the left, 2 the right, 1 the bottom; kind 6 instead
     * waits until the screen is past the level exit.
     */
    public final void animate() {
        Rect screenRect = this.stage.level.getScreenRect();
        if (this.kind == 6) {
            if (screenRect.x > this.stage.level.exit.bounds.x + this.stage.level.exit.bounds.width) {
                this.removable = true;
            }
        } else if (this.stage.level.boundMode == 0) {
            if (this.bounds.x + this.bounds.width < screenRect.x) {
                this.removable = true;
            }
        } else if (this.stage.level.boundMode == 2) {
            if (this.bounds.x > screenRect.x + screenRect.width) {
                this.removable = true;
            }
        } else if (this.stage.level.boundMode == 1 && this.bounds.y > screenRect.y + screenRect.height) {
            this.removable = true;
        }
    }

    public final void onEvent(int targetX) {
    }

    /**
     * Enters a state at its first frame, the sum of the frame counts of earlier states, and
     * restarts the frame timer so that frame shows a full frameDelay. Example, frameSeq {6,5,1}:
     * setState(2) starts at frame 11.
     */
    private void setState(byte newState) {
        int frame = 0;
        for (int i = 0; i <= newState - 1; i++) {
            frame += this.frameSeq[i];
        }
        this.state = newState;
        this.frame = frame;
        if (this.frameSeq[this.state] == 0) {
            this.frame = this.cycle ? 0 : -1;
        }
        this.frameTime = GameHelper.getElapsed(1);
    }

    public final void takeDamage(int dmg) {
        // A hit counts only while no stun is running and the enemy is not already dying; it stamps
        // stunTime, which blocks further hits for about 200 ms.
        if (this.stunTime < 0L && this.state != this.endState) {
            this.stunTime = GameHelper.getElapsed(1);
            this.health -= dmg;
        }
        if (this.health > 0) {
            return;
        }
        // Death handling runs once: after setState(endState), this guard fails, so the score is
        // never added twice.
        if (this.state != this.endState) {
            switch (this.type) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 16:
                case 17:
                    // These types get a death hop, using the same upward velocity as the walking
                    // hop.
                    this.y = -(this.speed * 3) / 2;
                    break;
            }
            // Enemies that ignore gravity have no fall to wait for and are removed at once.
            if (this.ignoreGravity) {
                this.removable = true;
            }
            this.x = 0;
            this.stunTime = -1L;
            SaveData save = this.stage.host.gameSave.stats;
            save.score += this.scoreValue;
            this.waiting = true;
            this.setState(this.endState);
            // deathTime starts the 750 ms removal timer in update.
            this.deathTime = GameHelper.getElapsed(1);
        }
    }

    /**
     * The box is built once per update from bounds. x and y move by minus the offsets and, without
     * overrides, width and height grow by the offsets, so negative offsets shrink it from the left
     * and top. Example, offsets (-6, -16) on a 40x48 box at (100, 50) give a 34x32 box at (106,
     * 66). A copy is returned so callers cannot alter the cache.
     */
    public final Rect getHitRect() {
        if (this.boundsCache == null) {
            this.boundsCache = new Rect(this.bounds);
            this.boundsCache.x -= this.offsetX;
            this.boundsCache.y -= this.offsetY;
            if (this.overrideWidth == 0 && this.overrideHeight == 0) {
                this.boundsCache.width += this.offsetX;
                this.boundsCache.height += this.offsetY;
            } else {
                this.boundsCache.width = this.overrideWidth;
                this.boundsCache.height = this.overrideHeight;
            }
        }
        return new Rect(this.boundsCache);
    }

    private void setOffsets(int ox, int oy, int ow, int oh) {
        this.offsetX = ox;
        this.offsetY = oy;
        this.overrideWidth = ow;
        this.overrideHeight = oh;
    }

    // one of eight directions from this enemy's center to the target's center
    private int getRelativeSector() {
        Rect a = new Rect();
        a.x = this.bounds.x + this.bounds.width / 2;
        a.y = this.bounds.y + this.bounds.height / 2;
        a.height = 1;
        a.width = 1;
        Rect b = new Rect();
        b.x = this.target.bounds.x + this.target.bounds.width / 2;
        b.y = this.target.bounds.y + this.target.bounds.height / 2;
        b.height = 1;
        b.width = 1;
        int dir = 0;
        // Screen y grows downward. Within two units horizontally the sector is 4 if the target is
        // lower, else 0. With the target to the right it is 2 when within two units vertically, 1
        // if higher and 3 if lower; to the left, 6, 7 and 5 likewise. With unit 16, a target 20 px
        // right and 100 px below gives 4.
        if (Math.abs(a.x - b.x) < this.unit * 2) {
            if (a.y < b.y) {
                dir = 4;
            } else {
                dir = 0;
            }
        } else if (a.x < b.x) {
            if (Math.abs(a.y - b.y) < this.unit * 2) {
                dir = 2;
            } else if (a.y > b.y) {
                dir = 1;
            } else {
                dir = 3;
            }
        } else if (Math.abs(a.y - b.y) < this.unit * 2) {
            dir = 6;
        } else if (a.y > b.y) {
            dir = 7;
        } else {
            dir = 5;
        }
        return dir;
    }

    public final boolean isDead() {
        // Reports removal readiness, not health.
        return this.removable;
    }

    public final void die() {
        this.removable = true;
    }

    public final boolean isDying() {
        // True from the moment of death until removal.
        return this.state == this.endState;
    }

    public final boolean isFlying() {
        // Returns the solid flag.
        return this.solid;
    }

    public final boolean isShielded() {
        return this.immortal;
    }

    public final void setTarget(Player2 ref) {
        this.target = ref;
    }
}
