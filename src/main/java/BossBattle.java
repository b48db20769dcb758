/*
 * Runs two scripted boss fights on a side-scrolling stage, picked by the type passed to the
 * constructor. Type 4 rises from the bottom of the level and fires from one head, then two, at the
 * player's height. Type 7 alternates between sending bullet chains down two side lanes and rushing
 * around the screen while shooting. update advances a byte state machine for the chosen type,
 * using GameHelper.getElapsed(1) against the stateTime and lastActionTime fields, and render draws
 * the result. onDamage charges hits against the rects that getHitRect hands out, and fight
 * punishes body contact. Hit flashes are flags that onDamage sets and render clears through
 * consumeCooldown, so drawing changes state.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instances hold all per-fight state. Fields that serve one type are only created in that type's
 * constructor case: the head rects are built only for type 4, and the pads and lane arrays only
 * for type 7. Code that touches them is therefore always inside a switch on type.
 */
final class BossBattle implements BattleHandler {

    /**
     * Length in ms of every hit flash: consumeCooldown reports a flag as spent only once more than
     * this much time has passed since it was set. It is a public static non-final field, so
     * changing it affects every instance at once.
     */
    public static int cooldownMs = 100;

    protected SideScrollingScreen context; // The parent screen
    protected Player2 player;
    protected TileLevel stage; // The stage the boss is in
    protected AnimationSet spriteLoader; // Sprite loader for boss graphics
    protected MenuItem boss;        // The boss character MenuItem
    protected int type;            // Boss type constant
    int points;                    // Points awarded when the boss is defeated
    protected boolean done;            // Whether boss fight is complete
    protected boolean inactive;        // Whether boss is currently inactive
    protected boolean defeated;        // Whether player defeated the boss
    /**
     * Type 4 uses 0 (place heads), 1 (rise), 2 (watch the player), 7 and 8 (fire from the left or
     * right head) and 9 (defeated). Type 7 uses 0, 2 (idle), 7 (attack) and 9 (defeated), and from
     * any other value it returns to idle once the boss's animation index is 0.
     */
    protected byte state;           // Current boss state
    /**
     * Shared by both type 7 lanes: a reset made by one lane also restarts the other lane's timed
     * checks, and update's local stateDt is measured from it once per call.
     */
    protected long stateTime;           // Timestamp when current state started
    /**
     * Even counts sway by +swayStep and odd counts by -swayStep, so the horizontal drift never
     * exceeds one step.
     */
    protected int toggleCount;       // Counter for alternating movement direction
    protected int swayStep;          // Horizontal sway amount per tick
    protected int dropStep;          // Vertical movement amount per tick
    /**
     * Hit rect of the first type 4 head. update state 0 builds it relative to the boss, and state
     * 1 moves it with the boss. In round 2 it is replaced by an empty rect once its health runs
     * out.
     */
    Rect headRect;
    /**
     * Second type 4 head. It only gets a real size in round 2, and getHitRect returns it for every
     * index other than 0.
     */
    Rect rightHead;
    /**
     * Type 7 draw position of the center pad image (frame image 36), centered across the screen at
     * row 8.
     */
    protected Rect centerPad;
    /**
     * Type 7 hit rect for index 1: four tiles wide, centered on the screen at row 8, and three
     * quarters of the pad image's height tall.
     */
    protected Rect gateRect;
    /**
     * Type 7 left pad, half a tile in from the left edge and 3.5 tiles down. Lane 0 bullets start
     * from its horizontal center and return into it.
     */
    protected Rect leftPad;
    /**
     * Mirror of leftPad: its right edge is half a tile from the right edge of the screen, and it
     * serves lane 1.
     */
    protected Rect rightPad;
    protected int round;             // Current phase (for multi-phase bosses)
    protected long lastActionTime;      // Timestamp of last boss action
    protected int tileSize;          // Tile size in pixels
    protected int screenTiles;       // Number of tiles across the screen
    protected int groundRow;         // The row index of the ground
    /**
     * Picked randomly as 0 or 1 when a type 7 attack begins, and -1 before the first one. In the
     * lane attack, the lane whose index equals it is launched second and turns sideways at row 14;
     * the other lane turns at groundRow - 4.
     */
    protected int attackSide;
    /**
     * False for the first 400 ms of each type 7 attack, and state 7 does nothing else until it
     * turns true.
     */
    protected boolean introDone;
    /**
     * Counter for the type 7 hover. It advances by 4 per tick and wraps at 512; it times the shots
     * and picks the table entries for the sway velocity.
     */
    protected int swayOffset;
    /**
     * Set to 1 by onDamage when the type 7 body (hit point 0) is hit outside a rush, so the next
     * idle pick starts a rush instead of the lane attack. It is cleared when that rush starts.
     */
    protected int pendingAttack;
    /**
     * Per-lane step of the type 7 lane attack: 0 waiting, 1 travelling out, 2 holding at the far
     * end, 3 returning into the pad, 4 chain exploding, 5 corridor rail open, 8 finished. Entry 0
     * is also borrowed as the rush step: 0 start, 3 rising, 1 descending, 7 hovering, 8 returning.
     */
    protected byte[] lanePhase;
    /**
     * Chain of bullet hazards per lane, lead first. New links are appended at the pad, so index 0
     * is the one furthest along the path and the last index is the newest.
     */
    protected Vector[] laneBullets;
    /**
     * Health of each lane's lead bullet, refilled to 40 at idle when spent. Entry 0 also holds the
     * 100 point phase health of a rush hover.
     */
    protected int[] laneHealth;
    /**
     * Flash flag for a lane's lead bullet, set when a player shot hits it and cleared by render
     * through consumeCooldown(2 + lane).
     */
    protected boolean[] laneHit;
    /**
     * Start time of each lane's flash. It is only written while the flag is off, so repeated hits
     * do not extend the flash.
     */
    protected long[] laneHitTime;
    /**
     * Speed in pixels per tick for lane bullets, half a tile: 8 px with 16 px tiles.
     */
    protected int bulletSpeed;
    /**
     * Rail elements that sit under the side pads. A lane's rail is put into the last two slots of
     * stage.rails when its corridor opens (phase 5) and taken out when it closes (phase 8).
     */
    protected Element[] laneRails;
    /**
     * Flipped on every render while its lane is in phase 5, so the marker image shows on alternate
     * frames.
     */
    protected boolean[] laneVisible;
    protected int headHealth;        // Primary boss hit points
    protected int headHealth2;       // Second head hit points
    /**
     * Flash start times for head 0 and head 1, compared with cooldownMs in consumeCooldown.
     */
    protected long shieldStart = 0;
    protected long shieldStart2 = 0;
    /**
     * Flash flag for head 0 or the type 7 body. It is set by startCooldown or by a rush hit,
     * cleared by consumeCooldown(0) during render, and also cleared when a rush's phase health
     * runs out.
     */
    protected boolean shieldOn = false;
    protected boolean shieldOn2 = false;
    protected boolean stopped;         // Whether drawing is stopped
    protected boolean shieldDone;

    /**
     * Reports the end of a flash exactly once. It returns true and clears the flag only when the
     * flag is on and more than cooldownMs has passed; otherwise it returns false. Kind 0 is head
     * 0, kind 1 is head 1, and kind 2 or more is lane kind - 2. Example with cooldownMs 100 and a
     * start at 1000: the flag stays on at 1050 (50 is not > 100), and at 1101 the call clears it
     * and returns true.
     */
    private boolean consumeCooldown(int kind) {
        long now = GameHelper.getElapsed(1);

        if (kind == 0) {         // head 0
            if (shieldOn && (now - shieldStart) > BossBattle.cooldownMs) {
                shieldOn = false;
                return true;
            }
        } else if (kind == 1) {        // head 1
            if (shieldOn2 && (now - shieldStart2) > BossBattle.cooldownMs) {
                shieldOn2 = false;
                return true;
            }
        } else if (laneHit[kind - 2] && (now - laneHitTime[kind - 2]) > BossBattle.cooldownMs) { // lane head
            laneHit[kind - 2] = false;
            return true;
        }

        return false;
    }

    /**
     * Charges hp to headHealth when line is 0, or to headHealth2 for any other line, and starts
     * that head's flash. The health may go below zero; callers compare with < 1.
     */
    private void startCooldown(int hp, int line) {
        long now = GameHelper.getElapsed(1);

        if (line == 0) {
            // The timer is not restarted while the flag is on, so a burst of hits inside
            // cooldownMs gives a single flash timed from the first hit.
            if (!shieldOn) {
                shieldOn = true;
                shieldStart = now;
            }
            headHealth -= hp;
        } else {
            if (!shieldOn2) {
                shieldOn2 = true;
                shieldStart2 = now;
            }
            headHealth2 -= hp;
        }
    }

    // -----------------------------------------------------------------------
    // BattleHandler implementation
    // -----------------------------------------------------------------------

    public BossBattle(int bossType, Player2 p, TileLevel s, SideScrollingScreen g, Rect cell) {
        // All shared flags and timers are reset here; the type switch below then builds only what
        // that type uses.
        this.type = bossType;
        this.player = p;
        this.stage = s;
        this.context = g;
        this.stopped = false;
        this.done = false;
        this.shieldDone = false;
        this.defeated = false;
        this.boss = null;
        this.state = 0;
        this.stateTime = GameHelper.getElapsed(1);
        this.shieldStart = 0;
        this.shieldStart2 = 0;
        this.attackSide = -1;
        // Level metrics: tileSize is in pixels, screenTiles is the column count and groundRow the
        // row count, so groundRow * tileSize is the level's height in pixels.
        this.tileSize = this.stage.getTileSize();
        this.screenTiles = this.stage.getTileCols();
        this.groundRow = this.stage.getTileRows();
        this.toggleCount = 0;
        // Integer division: with 16 px tiles the type 4 boss sways 1 px and moves 4 px per tick;
        // with 24 px tiles it sways 2 px and moves 6 px.
        this.swayStep = this.tileSize / 10;
        this.dropStep = this.tileSize / 4;
        this.inactive = false;
        this.lastActionTime = 0;
        this.round = 1;
        new Rect();

        this.spriteLoader = new AnimationSet();
        GameHelper.getCanvasWidth();

        switch (this.type) {
            case 4: { // Type 4 boss
                // Head rects start empty and inactive is set, so getHitRect hands out nothing
                // until update has placed the heads and the boss has finished rising.
                this.headRect = new Rect(0, 0, 0, 0);
                this.rightHead = new Rect(0, 0, 0, 0);
                this.spriteLoader.setAnimation(39);
                this.stage.lockCameraX();
                this.boss = new MenuItem(this.spriteLoader);
                // The boss starts 2.5 tiles right of the given cell with its top at the bottom
                // edge of the level, and rises from there in update state 1.
                this.boss.setPosition(cell.x + this.tileSize * 5 / 2, this.groundRow * this.tileSize);
                this.boss.bounds.width = GameHelper.loadFrameImage(103).getFrameWidth();
                this.boss.bounds.height = GameHelper.loadFrameImage(103).getImageHeight();
                this.boss.facing = false;
                this.boss.visible = true;
                this.inactive = true;
                // Each head has 50 points. Mode 1 doubles only headHealth, and only for round 1,
                // because onDamage resets both heads to 50 when round 2 starts.
                this.headHealth = 50;
                this.headHealth2 = 50;
                this.points = 10000;
                break;
            }
            case 7: { // Black Viper
                this.spriteLoader.setAnimation(40);
                this.boss = new MenuItem(this.spriteLoader);
                // Centered horizontally using frame image 35's width. Example: 15 columns of 16 px
                // and a 48 px frame give x = (240 - 48) / 2 = 96. The 3.5 tile top is the resting
                // height that rush phase 8 clamps back to.
                this.boss.setPosition(
                        (this.screenTiles * this.tileSize - GameHelper.loadFrameImage(35).getFrameWidth()) / 2,
                        this.tileSize * 7 / 2);
                this.boss.facing = true;
                this.boss.visible = true;
                // Only hits taken outside a rush lower this value; mode 1 makes it 350.
                this.headHealth = 175;
                this.points = 10000;
                this.centerPad = new Rect(
                        (this.screenTiles * this.tileSize - GameHelper.loadFrameImage(36).getFrameWidth()) / 2,
                        this.tileSize * 8,
                        GameHelper.loadFrameImage(36).getFrameWidth(),
                        GameHelper.loadFrameImage(36).getImageHeight());
                // Example: 15 columns of 16 px put the gate at x = 120 - 32 = 88, spanning 64 px.
                this.gateRect = new Rect(
                        this.screenTiles * this.tileSize / 2 - this.tileSize * 2,
                        this.tileSize * 8,
                        this.tileSize * 4,
                        GameHelper.loadFrameImage(36).getImageHeight() * 3 / 4);
                this.leftPad = new Rect(
                        this.tileSize / 2,
                        this.tileSize * 7 / 2,
                        GameHelper.loadFrameImage(38).getFrameWidth(),
                        GameHelper.loadFrameImage(38).getImageHeight());
                this.rightPad = new Rect(
                        this.screenTiles * this.tileSize - this.tileSize / 2 - GameHelper.loadFrameImage(38).getFrameWidth(),
                        this.tileSize * 7 / 2,
                        GameHelper.loadFrameImage(38).getFrameWidth(),
                        GameHelper.loadFrameImage(38).getImageHeight());
                // Index 0 is the left lane and index 1 the right; every lane array below uses the
                // same indexing.
                this.laneBullets = new Vector[2];
                this.laneBullets[0] = new Vector(20);
                this.laneBullets[1] = new Vector(20);
                this.lanePhase = new byte[2];
                this.lanePhase[0] = 0;
                this.lanePhase[1] = 0;
                this.laneRails = new Element[2];
                this.laneRails[0] = new Element();
                this.laneRails[0].bounds = new Rect();
                // Each rail is half the pad's width and centered under it. It starts a quarter
                // tile above the pad's bottom edge and is one tile tall.
                this.laneRails[0].bounds.x = this.leftPad.x + this.leftPad.width / 4;
                this.laneRails[0].bounds.y = this.leftPad.y + this.leftPad.height - this.tileSize / 4;
                this.laneRails[0].bounds.width = this.leftPad.width / 2;
                this.laneRails[0].bounds.height = this.tileSize;
                this.laneRails[1] = new Element();
                this.laneRails[1].bounds = new Rect();
                this.laneRails[1].bounds.x = this.rightPad.x + this.rightPad.width / 4;
                this.laneRails[1].bounds.y = this.rightPad.y + this.rightPad.height - this.tileSize / 4;
                this.laneRails[1].bounds.width = this.rightPad.width / 2;
                this.laneRails[1].bounds.height = this.tileSize;
                // laneHealth starts at 0. The idle state treats that as spent and refills it to 40
                // before the first attack.
                this.laneHealth = new int[2];
                this.bulletSpeed = this.tileSize / 2;
                this.laneHit = new boolean[2];
                this.laneHitTime = new long[2];
                this.laneVisible = new boolean[2];
                this.laneVisible[0] = true;
                this.laneVisible[1] = true;
                break;
            }
            default:
                break;
        }

        // Double head health on difficulty level 1
        GameSave cap = this.context.host.gameSave;
        // This runs after the type switch, so it doubles whatever headHealth the chosen type set;
        // headHealth2 is left unchanged.
        if (cap.mode == 1) {
            this.headHealth *= 2;
        }
    }

    // -----------------------------------------------------------------------
    // Rect / targeting
    // -----------------------------------------------------------------------

    public final Rect getHitRect(int index) {
        // A fresh empty rect comes back while inactive, so a type 4 boss that is still rising
        // cannot be hit.
        if (this.inactive) {
            return new Rect(0, 0, 0, 0);
        }

        switch (this.type) {
            case 4: // Type 4 boss
                // The head rect fields themselves are returned. Index 0 gives the left head, which
                // onDamage charges for hitPoint 0; any other index gives rightHead, whose health
                // any non-zero hitPoint lowers.
                if (index == 0) {
                    return this.headRect;
                }
                return this.rightHead;

            case 7: // Black Viper
                if (this.boss == null) {
                    System.out.println("Black Viper is null");
                    return new Rect(0, 0, 0, 0);
                }
                switch (index) {
                    case 0: // Main boss body
                        // Outside animation indices 2 and 3 the body cannot be hit from below:
                        // when the player's top edge is under the boss's bottom edge, an empty
                        // rect is returned. Example: a boss at y 56 and 40 px tall hides from a
                        // player at y 100 but not from one at y 90.
                        boolean shouldHide = (this.boss.getIndex() != 2 && this.boss.getIndex() != 3
                                && this.player.bounds.y > this.boss.bounds.y + this.boss.bounds.height);
                        if (!shouldHide) {
                            return this.boss.bounds;
                        }
                        return new Rect(0, 0, 0, 0);

                    case 1: // Center gate rect
                        return this.gateRect;

                    default:
                        // Every index other than 0 and 1 gets the boss's own bounds object.
                        return this.boss.bounds;
                }

            default:
                break;
        }

        return this.boss.bounds;
    }

    // -----------------------------------------------------------------------
    // Lifecycle / deactivation
    // -----------------------------------------------------------------------

    public final void end() {
        // Only render and tickIdle read this flag; update keeps advancing the fight.
        this.stopped = true;
    }

    // -----------------------------------------------------------------------
    // Spawn a hazard projectile for the current boss type
    // -----------------------------------------------------------------------

    private void spawnBullet(byte variant, int cx, int cy, int vx, int vy) {
        // Centers the chosen frame image on (cx, cy) by subtracting half its frame width and image
        // height, then adds the hazard to the game's entities. A variant with no case creates and
        // adds nothing.
        Hazard hazard = null;

        switch (variant) {
            case 0:
                hazard = new Hazard(
                        cx - GameHelper.loadFrameImage(41).getFrameWidth() / 2,
                        cy - GameHelper.loadFrameImage(41).getImageHeight() / 2,
                        20, true, vx, vy, true, false, this.boss.facing,
                        3500, false, 0,
                        41, (byte) 0, false, 12, this.stage.game, 0, false, false);
                break;

            case 1:
                hazard = new Hazard(
                        cx - GameHelper.loadFrameImage(42).getFrameWidth() / 2,
                        cy - GameHelper.loadFrameImage(42).getImageHeight() / 2,
                        20, true, vx, vy, false, false, this.boss.facing,
                        3500, false, 0,
                        42, (byte) 0, false, 12, this.stage.game, 0, false, false);
                break;

            case 2:
                hazard = new Hazard(
                        cx - GameHelper.loadFrameImage(43).getFrameWidth() / 2,
                        cy - GameHelper.loadFrameImage(43).getImageHeight() / 2,
                        250, true, vx, vy, true, false, this.boss.facing,
                        5000, false, 0,
                        43, (byte) 0, false, 12, this.stage.game, 0, false, false);
                break;

            case 4: // Head projectile
                hazard = new Hazard(
                        cx - GameHelper.loadFrameImage(108).getFrameWidth() / 2,
                        cy - GameHelper.loadFrameImage(108).getImageHeight() / 2,
                        20, true, vx, vy, false, false, this.boss.facing,
                        3500, false, 0,
                        108, (byte) 0, false, 12, this.stage.game, 0, false, false);
                break;

            // The laser is not centered: its right edge sits 2.5 tiles left of cx, and it ignores
            // vx and vy. Example: with 16 px tiles, update passes cx = headRect.x + 48, so the
            // right edge lands at headRect.x + 8.
            case 5: // Head laser
                hazard = new Hazard(
                        cx - GameHelper.loadFrameImage(110).getFrameWidth() - this.tileSize * 5 / 2,
                        cy - GameHelper.loadFrameImage(110).getImageHeight() / 2 + this.tileSize / 4,
                        20, true, 0, 0, true, false, this.boss.facing,
                        1200, false, 0,
                        110, (byte) 0, false, 12, this.stage.game, 0, false, false);
                break;

            default:
                break;
        }

        if (hazard != null) {
            this.stage.game.addEntity(hazard);
        }
    }

    // -----------------------------------------------------------------------
    // Player touch response
    // -----------------------------------------------------------------------

    public final void fight(Player2 player) {
        // Only type 7 reacts, and only while the boss's animation index is 2 or 3. getHitRect and
        // onDamage use the same index test to recognise the rush.
        switch (this.type) {
            case 7: // Black Viper — body contact punishes the player
                if (this.boss.getIndex() == 2 || this.boss.getIndex() == 3) {
                    if (TileLevel.overlaps(this.boss.bounds, player.bounds)) {
                        player.takeHit();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Debug summary of type, state and round.
     */
    public final String toString() {
        return "(bossbattle, type " + this.type + ", state " + this.state
                + ", m_round " + this.round + ")";
    }

    // ===================================================================
    // update
    // ===================================================================

    public final void update() {
        // Taken once per call; a later reset of stateTime inside this method only affects this
        // tick where stateDt is zeroed as well.
        long stateDt = GameHelper.getElapsed(1) - this.stateTime;

        switch (this.type) {

            // =========================================================== TYPE 4
            case 4: {
                // Sway offset for this tick, shared by the rising and sinking states.
                int aim;

                switch (this.state) {
                    case 0: { // Init
                        if (this.round == 1) {
                            // Round 1 has one head, 0.75 tiles right of and 4 tiles below the boss
                            // top. Round 2 puts the left head 13.5 tiles down and adds the right
                            // head 1.75 tiles in.
                            this.headRect = new Rect(
                                    this.boss.getBounds().x + this.tileSize * 3 / 4,
                                    this.boss.getBounds().y + this.tileSize * 4,
                                    GameHelper.loadFrameImage(109).getFrameWidth(),
                                    GameHelper.loadFrameImage(109).getImageHeight());
                        } else if (this.round == 2) {
                            // The right head's vertical offset is 5.25 tiles for 16 px tiles and
                            // 4.5 tiles for any other size.
                            if (this.tileSize == 16) {
                                this.rightHead = new Rect(
                                        this.boss.getBounds().x + this.tileSize * 7 / 4,
                                        this.boss.getBounds().y + this.tileSize * 21 / 4,
                                        GameHelper.loadFrameImage(105).getFrameWidth(),
                                        GameHelper.loadFrameImage(105).getImageHeight());
                            } else {
                                this.rightHead = new Rect(
                                        this.boss.getBounds().x + this.tileSize * 7 / 4,
                                        this.boss.getBounds().y + this.tileSize * 9 / 2,
                                        GameHelper.loadFrameImage(105).getFrameWidth(),
                                        GameHelper.loadFrameImage(105).getImageHeight());
                            }
                            this.headRect = new Rect(
                                    this.boss.getBounds().x + this.tileSize * 3 / 4,
                                    this.boss.getBounds().y + this.tileSize * 27 / 2,
                                    GameHelper.loadFrameImage(109).getFrameWidth(),
                                    GameHelper.loadFrameImage(109).getImageHeight());
                        }
                        this.state = 1;
                        break;
                    }

                    case 1: { // Rising into position
                        boolean shouldSpawn;

                        // The boss keeps rising while its top is below groundRow * tileSize - 10.5
                        // tiles. Example: 15 rows of 16 px start the top at 240 and stop it at 72,
                        // which takes 42 moves of 4 px.
                        if (this.round == 1 && this.boss.getBounds().y > this.groundRow * this.tileSize - this.tileSize * 21 / 2) {
                            aim = (this.toggleCount++ % 2 == 0) ? this.swayStep : -this.swayStep;
                            this.boss.setPosition(this.boss.getBounds().x + aim, this.boss.getBounds().y - this.dropStep);
                            // The heads move by the same amounts as the boss, so their offsets
                            // hold while rising.
                            this.headRect.x += aim;
                            this.headRect.y -= this.dropStep;
                        } else if (this.round == 2 && this.boss.getBounds().y > this.groundRow * this.tileSize - this.tileSize * 20) {
                            aim = (this.toggleCount++ % 2 == 0) ? this.swayStep : -this.swayStep;
                            this.boss.setPosition(this.boss.getBounds().x + aim, this.boss.getBounds().y - this.dropStep);
                            this.headRect.x += aim;
                            this.headRect.y -= this.dropStep;
                            this.rightHead.x += aim;
                            this.rightHead.y -= this.dropStep;
                        } else if (this.round == 1) {
                            // Reached position -- spawn attached actors
                            this.stage.game.spawnActor(17,
                                    this.boss.getBounds().x + this.tileSize * 5 / 4,
                                    this.boss.getBounds().y - this.tileSize * 9 / 4,
                                    this.stage.getScreenRect(), (byte) 1, (byte) 0, true, false, true);
                            // The 107 and 106 offsets from headRect match those render uses to
                            // draw these images during state 1; a change to one side should be
                            // mirrored in the other.
                            this.stage.game.spawnActor(107,
                                    this.headRect.x - this.tileSize * 6 / 4,
                                    this.headRect.y - this.tileSize * 9 / 4,
                                    this.stage.getScreenRect(), (byte) 22, (byte) 4, true, true, true);
                            this.stage.game.spawnActor(106,
                                    this.headRect.x + this.tileSize * 4 / 4,
                                    this.headRect.y - this.tileSize * 10 / 4,
                                    this.stage.getScreenRect(), (byte) 22, (byte) 4, true, true, true);
                            // inactive is cleared here, on arrival, and nowhere else, which makes
                            // the heads hittable.
                            this.state = 2;
                            this.inactive = false;
                        } else if (this.round == 2) {
                            this.stage.game.spawnActor(17,
                                    this.boss.getBounds().x + this.tileSize * 1 / 4,
                                    this.boss.getBounds().y - this.tileSize * 6 / 4,
                                    this.stage.getScreenRect(), (byte) 1, (byte) 0, true, false, true);
                            this.stage.game.spawnActor(17,
                                    this.boss.getBounds().x + this.tileSize * 5 / 4,
                                    this.boss.getBounds().y - this.tileSize * 6 / 4,
                                    this.stage.getScreenRect(), (byte) 1, (byte) 0, true, false, true);
                            this.stage.game.spawnActor(17,
                                    this.boss.getBounds().x + this.tileSize * 9 / 4,
                                    this.boss.getBounds().y - this.tileSize * 6 / 4,
                                    this.stage.getScreenRect(), (byte) 1, (byte) 0, true, false, true);

                            // Conditionally spawn a fourth actor if it fits on screen
                            shouldSpawn = (this.boss.getBounds().x
                                    + this.tileSize * 13 / 4
                                    + GameHelper.loadFrameImage(17).getFrameWidth() / 2
                                    < GameHelper.getCanvasWidth());
                            // The fourth actor, 3.25 tiles in, spawns only if its center (x + 3.25
                            // tiles + half of frame image 17's width) lies left of the canvas
                            // width.
                            if (shouldSpawn) {
                                this.stage.game.spawnActor(17,
                                        this.boss.getBounds().x + this.tileSize * 13 / 4,
                                        this.boss.getBounds().y - this.tileSize * 6 / 4,
                                        this.stage.getScreenRect(), (byte) 1, (byte) 0, true, false, true);
                            }

                            // Same offsets as the round 2 drawing in render during state 1.
                            this.stage.game.spawnActor(107,
                                    this.headRect.x - this.tileSize * 6 / 4,
                                    this.headRect.y - this.tileSize * 14 / 4,
                                    this.stage.getScreenRect(), (byte) 22, (byte) 4, true, true, true);
                            this.stage.game.spawnActor(106,
                                    this.headRect.x + this.tileSize * 4 / 4,
                                    this.headRect.y - this.tileSize * 23 / 8,
                                    this.stage.getScreenRect(), (byte) 22, (byte) 4, true, true, true);
                            this.state = 2;
                            this.inactive = false;
                        }
                        // This is refreshed on every rising tick too, so the first 3.5 s wait in
                        // state 2 counts from the tick the boss arrived.
                        this.lastActionTime = GameHelper.getElapsed(1);
                        break;
                    }

                    case 2: { // Check heads for player alignment
                        // Every 3.5 s a head fires if the player's vertical span strictly contains
                        // that head's midline. Example: a head at y 100 and 32 px tall has its
                        // midline at 116; a player at y 90 and 40 px tall spans 90 to 130 and sets
                        // it off.
                        if (GameHelper.getElapsed(1) - this.lastActionTime > 3500) {
                            int playerY = this.player.bounds.y;
                            int playerH = this.player.bounds.height;
                            int leftMidY = this.headRect.y + this.headRect.height / 2;
                            int rightMidY = this.rightHead.y + this.rightHead.height / 2;

                            if (playerY < leftMidY && playerY + playerH > leftMidY) {
                                this.state = 7;
                            }
                            // The right head is tested second, so it wins when the player
                            // straddles both midlines.
                            if (this.round == 2 && playerY < rightMidY && playerY + playerH > rightMidY) {
                                this.state = 8;
                            }
                            // Reset whether or not a head fired, so a miss waits a further 3.5 s
                            // before the next check.
                            this.lastActionTime = GameHelper.getElapsed(1);
                        }
                        break;
                    }

                    case 7:
                    case 8: { // Fire laser from left or right head
                        // One second of wind-up after entering 7 or 8, while render shows that
                        // head's frame 2.
                        if (GameHelper.getElapsed(1) - this.lastActionTime < 1000) {
                            break;
                        }
                        if (this.state == 7) {
                            this.spawnBullet((byte) 5,
                                    this.headRect.x + this.tileSize * 3,
                                    this.headRect.y + this.tileSize * 5 / 4, 0, 0);
                        } else if (this.state == 8) {
                            this.spawnBullet((byte) 5,
                                    this.rightHead.x + this.tileSize * 5 / 2,
                                    this.rightHead.y + this.tileSize / 2, 0, 0);
                        }
                        // After firing, the boss goes back to watching, and the 3.5 s wait
                        // restarts from this shot.
                        this.state = 2;
                        this.lastActionTime = GameHelper.getElapsed(1);
                        break;
                    }

                    case 9: { // Defeated: sinking down with debris
                        // The boss sinks dropStep per tick with the same sway and spawns three
                        // debris puffs at random points inside its bounds each tick. Nothing in
                        // update leaves state 9.
                        aim = (this.toggleCount++ % 2 == 0) ? this.swayStep : -this.swayStep;
                        this.boss.setPosition(this.boss.getBounds().x + aim, this.boss.getBounds().y + this.dropStep);

                        for (int dot = 0; dot < 3; dot++) {
                            int px = GameHelper.randomRange(this.boss.bounds.x, this.boss.bounds.x + this.boss.bounds.width);
                            int py = GameHelper.randomRange(this.boss.bounds.y, this.boss.bounds.y + this.boss.bounds.height);
                            this.stage.game.spawnDebris(px, py);
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            // =========================================================== BLACK VIPER
            case 7: {
                switch (this.state) {
                    case 0: { // Init
                        // No setup: the boss goes straight to idle, whose 800 ms wait starts from
                        // the constructor's stateTime.
                        this.state = 2;
                        break;
                    }

                    case 2: { // Idle / pick next attack
                        // After 800 ms of idle a new attack starts. Lane phases are reset here, so
                        // both the lane attack and the rush begin at phase 0.
                        if (stateDt > 800) {
                            this.stateTime = GameHelper.getElapsed(1);
                            this.introDone = false;
                            this.swayOffset = 0;

                            // Reset all rail lanes and bullet lists
                            for (int ln = 0; ln < this.lanePhase.length; ln++) {
                                this.lanePhase[ln] = 0;
                                // Only spent lanes are refilled, so a lead that survived keeps its
                                // remaining health into the next attack.
                                if (this.laneHealth[ln] <= 0) {
                                    this.laneHealth[ln] = 40;
                                }
                            }

                            // With no rush queued, the lane attack starts. The lane opposite
                            // attackSide is launched now, and the other lane starts in state 7
                            // after 1.8 s.
                            if (this.pendingAttack == 0) {
                                int aim = GameHelper.randomRange(0, 1);
                                this.state = 7;
                                this.attackSide = aim;

                                if (this.attackSide == 1) {
                                    Hazard h = new Hazard(
                                            this.leftPad.x + (this.leftPad.width - GameHelper.loadFrameImage(38).getFrameWidth()) / 2,
                                            this.leftPad.y, -1, false, 0, this.bulletSpeed,
                                            true, false, true, -1, false, 0, 38, (byte) 0, true, 1,
                                            this.stage.game, 0, true, false);
                                    this.laneBullets[0].addElement(h);
                                    this.lanePhase[0] = 1;
                                } else {
                                    Hazard h = new Hazard(
                                            this.rightPad.x + (this.rightPad.width - GameHelper.loadFrameImage(38).getFrameWidth()) / 2,
                                            this.rightPad.y, -1, false, 0, this.bulletSpeed,
                                            true, false, true, -1, false, 0, 38, (byte) 0, true, 1,
                                            this.stage.game, 0, true, false);
                                    this.laneBullets[1].addElement(h);
                                    this.lanePhase[1] = 1;
                                }
                                // Event 2 goes to the boss animation; state 7 then branches on the
                                // animation index the boss reports.
                                this.boss.handleEvent(2, this.stateTime);

                            } else if (this.pendingAttack == 1) {
                                // A queued rush picks a side at random and sends event 3 for side
                                // 0 or event 4 for side 1.
                                this.pendingAttack = 0;
                                this.state = 7;
                                this.attackSide = GameHelper.randomRange(0, 1);

                                if (this.attackSide == 0) {
                                    this.boss.handleEvent(3, this.stateTime);
                                } else {
                                    this.boss.handleEvent(4, this.stateTime);
                                }
                            }
                        }
                        break;
                    }

                    case 7: { // Attacking — dispatch by Black Viper variant
                        // Animation index 1 runs the lane attack, 2 and 3 run the rush, 0 returns
                        // to idle, and any other index waits.
                        if (this.boss.getIndex() == 1) {
                            // Variant 1: corridor pad shooting
                            if (!this.introDone) {
                                // Nothing moves for 400 ms after the attack begins.
                                if (stateDt > 400) {
                                    this.introDone = true;
                                }
                                break;
                            }

                            boolean allDone = true;

                            for (int laneIdx = 0; laneIdx < this.laneBullets.length; laneIdx++) {

                                // Spawn a new bullet at the pad
                                if (this.lanePhase[laneIdx] == 0 && stateDt > 1800 && this.laneBullets[laneIdx].size() == 0) {
                                    Hazard b = null;
                                    if (laneIdx == 1) {
                                        b = new Hazard(
                                                this.rightPad.x + (this.rightPad.width - GameHelper.loadFrameImage(38).getFrameWidth()) / 2,
                                                this.rightPad.y, -1, false, 0, this.bulletSpeed,
                                                true, false, true, -1, false, 0, 38, (byte) 0, true, 1,
                                                this.stage.game, 0, true, false);
                                    } else {
                                        b = new Hazard(
                                                this.leftPad.x + (this.leftPad.width - GameHelper.loadFrameImage(38).getFrameWidth()) / 2,
                                                this.leftPad.y, -1, false, 0, this.bulletSpeed,
                                                true, false, true, -1, false, 0, 38, (byte) 0, true, 1,
                                                this.stage.game, 0, true, false);
                                    }
                                    this.laneBullets[laneIdx].addElement(b);
                                    this.lanePhase[laneIdx] = 1;
                                }

                                // Close corridor when both lanes are waiting
                                if (this.lanePhase[laneIdx] == 5 && stateDt > 6000
                                        && this.lanePhase[(laneIdx + 1) % 2] >= 5) {
                                    this.lanePhase[laneIdx] = 8;
                                    int pin = this.stage.rails.length - 2;
                                    this.stage.rails[pin + laneIdx] = null;

                                    // If the player's mode is 0, prepareHit and applyHit run with
                                    // mode set to 1 for the duration, and mode is put back to 0
                                    // afterwards.
                                    if (this.player.mode == 0) {
                                        this.player.prepareHit();
                                        this.player.mode = 1;
                                        this.player.applyHit();
                                        this.player.mode = 0;
                                    }
                                }

                                if (this.laneBullets[laneIdx].size() > 0) {
                                    Hazard b = (Hazard) this.laneBullets[laneIdx].firstElement();

                                    // In phase 4 one bullet explodes per tick, lead first.
                                    // Example: a five-bullet chain whose lead was destroyed needs
                                    // four more ticks to empty.
                                    if (this.lanePhase[laneIdx] == 4) {
                                        this.stage.game.spawnExplosion(
                                                b.bounds.x + b.bounds.width / 2,
                                                b.bounds.y + b.bounds.height / 2, false);
                                        b.kill();
                                        this.laneBullets[laneIdx].removeElementAt(0);
                                    } else {
                                        // Check for player projectile hits against this bullet
                                        for (int ci = 0; ci < this.stage.extras.size(); ci++) {
                                            Hazard pb = (Hazard) this.stage.extras.elementAt(ci);
                                            if (pb.solid && TileLevel.overlaps(b.bounds, pb.bounds)) {
                                                int dmg = pb.getDamage();
                                                this.laneHealth[laneIdx] -= dmg;
                                                if (!this.laneHit[laneIdx]) {
                                                    this.laneHit[laneIdx] = true;
                                                    this.laneHitTime[laneIdx] = GameHelper.getElapsed(1);
                                                }
                                                pb.kill();

                                                // At 0 health the lead is removed and the loop
                                                // stops, since b no longer belongs to the lane.
                                                if (this.laneHealth[laneIdx] <= 0) {
                                                    this.stage.game.spawnExplosion(
                                                            b.bounds.x + b.bounds.width / 2,
                                                            b.bounds.y + b.bounds.height / 2, false);
                                                    this.laneBullets[laneIdx].removeElementAt(0);
                                                    b.kill();
                                                    this.lanePhase[laneIdx] = 4;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // After explosion removed, open that lane's corridor
                                    if (this.laneBullets[laneIdx].size() == 0 && this.lanePhase[laneIdx] == 4) {
                                        this.lanePhase[laneIdx] = 5;
                                        int pin = this.stage.rails.length - 2;
                                        this.stage.rails[pin + laneIdx] = this.laneRails[laneIdx];
                                        this.stateTime = GameHelper.getElapsed(1);
                                        stateDt = 0;
                                    }
                                }

                                // Checked before the moves below, so a lane that finishes during
                                // this tick is counted on the next one.
                                if (this.lanePhase[laneIdx] != 8) {
                                    allDone = false;
                                }

                                // Move bullets through this lane and check hits
                                for (int bi = 0; bi < this.laneBullets[laneIdx].size(); bi++) {
                                    Hazard b = (Hazard) this.laneBullets[laneIdx].elementAt(bi);

                                    // Every bullet in a chain hurts on contact. If that kills the
                                    // player, the death time is recorded and update returns at
                                    // once, skipping the boss move at the end.
                                    if (TileLevel.overlaps(this.player.getBounds(), b.getBounds())) {
                                        this.player.takeHit();
                                        if (this.player.dead) {
                                            this.context.deathTime = GameHelper.getElapsed(1);
                                            return;
                                        }
                                    }

                                    if (this.lanePhase[laneIdx] == 1) {
                                        // Travelling out from the pad
                                        if (bi == 0 && (laneIdx == 0 && b.bounds.x + b.bounds.width >= (this.screenTiles - 3) * this.tileSize
                                                || laneIdx == 1 && b.bounds.x <= 3 * this.tileSize)) {
                                            this.stateTime = GameHelper.getElapsed(1);
                                            this.lanePhase[laneIdx] = 2;
                                            b.y = 0;
                                            b.x = 0;
                                            break;
                                        }

                                        // Each bullet turns toward the middle on its own once its
                                        // top reaches the turn row, so the chain follows the lead
                                        // around the corner.
                                        if (b.bounds.y >= (this.attackSide == laneIdx ? this.tileSize * 14 : (this.groundRow - 4) * this.tileSize)) {
                                            b.y = 0;
                                            b.x = (laneIdx == 0 ? 1 : -1) * this.bulletSpeed;
                                        }

                                        // Spawn next bullet in chain
                                        if (bi == this.laneBullets[laneIdx].size() - 1 && b.bounds.y > this.leftPad.y + this.leftPad.height / 3) {
                                            Hazard nb;
                                            if (laneIdx == 1) {
                                                nb = new Hazard(
                                                        this.rightPad.x + (this.rightPad.width - GameHelper.loadFrameImage(37).getFrameWidth()) / 2,
                                                        this.rightPad.y, -1, false, 0, this.bulletSpeed,
                                                        true, false, true, -1, false, 0, 37, (byte) 0, true, 1,
                                                        this.stage.game, 0, true, false);
                                            } else {
                                                nb = new Hazard(
                                                        this.leftPad.x + (this.leftPad.width - GameHelper.loadFrameImage(37).getFrameWidth()) / 2,
                                                        this.leftPad.y, -1, false, 0, this.bulletSpeed,
                                                        true, false, true, -1, false, 0, 37, (byte) 0, true, 1,
                                                        this.stage.game, 0, true, false);
                                            }
                                            this.laneBullets[laneIdx].addElement(nb);
                                        }
                                        // Only phases 1 and 3 move bullets; held bullets in phase
                                        // 2 stay where they are.
                                        this.stage.moveEntity(b, true, true, true);
                                        b.update();

                                    } else if (this.lanePhase[laneIdx] == 2) {
                                        // Retreating phase — reverse bullet direction
                                        if (stateDt > 2000) {
                                            Hazard rb;
                                            for (Enumeration en = this.laneBullets[laneIdx].elements(); en.hasMoreElements();) {
                                                rb = (Hazard) en.nextElement();
                                                rb.x = -rb.x;
                                                rb.y = -rb.y;
                                            }
                                            b.x = (laneIdx == 0 ? -1 : 1) * this.bulletSpeed;
                                            this.lanePhase[laneIdx] = 3;
                                        }

                                    } else if (this.lanePhase[laneIdx] == 3) {
                                        // Returning into the pad
                                        if (laneIdx == 0 && b.bounds.x < this.leftPad.x + (this.leftPad.width - b.bounds.width) / 2
                                                || laneIdx == 1 && b.bounds.x > this.rightPad.x + (this.rightPad.width - b.bounds.width) / 2) {
                                            b.bounds.x = (laneIdx == 0 ? this.leftPad.x : this.rightPad.x)
                                                    + ((laneIdx == 0 ? this.leftPad.width : this.rightPad.width) - b.bounds.width) / 2;
                                            b.x = 0;
                                            b.y = -this.bulletSpeed;
                                        }

                                        // Only the newest bullet is dropped per tick, once it is
                                        // above a third of the pad's height; when the lane
                                        // empties, it is finished (phase 8).
                                        if (bi == this.laneBullets[laneIdx].size() - 1 && b.bounds.y <= this.leftPad.y + this.leftPad.height / 3) {
                                            this.laneBullets[laneIdx].removeElementAt(bi);
                                            if (this.laneBullets[laneIdx].size() == 0) {
                                                this.lanePhase[laneIdx] = 8;
                                            }
                                        }
                                        this.stage.moveEntity(b, true, true, true);
                                        b.update();
                                    }
                                }
                            }

                            // The lane attack ends only when both lanes are at phase 8.
                            if (allDone) {
                                this.state = 2;
                                this.stateTime = GameHelper.getElapsed(1);
                                this.boss.handleEvent(1, this.stateTime);
                            }
                            break;
                        }

                        // Variants 2 & 3: rushing mode
                        if (this.boss.getIndex() != 2 && this.boss.getIndex() != 3) {
                            // Default: return to idle
                            if (this.boss.getIndex() == 0) {
                                // Any index other than 1, 2 and 3 waits here. Index 0 returns to
                                // idle, zeroing the horizontal velocity and sending event 1.
                                this.state = 2;
                                this.boss.x = 0;
                                this.stateTime = GameHelper.getElapsed(1);
                                this.boss.handleEvent(1, this.stateTime);
                            }
                            break;
                        }

                        if (!this.introDone) {
                            // The same 400 ms wait as the lane attack, measured from the idle
                            // pick.
                            if (stateDt > 400) {
                                this.introDone = true;
                            }
                            break;
                        }

                        switch (this.lanePhase[0]) {
                            case 0: // Start by leaving upward
                                // A rush always begins by leaving upward.
                                this.lanePhase[0] = 3;
                                break;

                            case 1: // Descending until mid-level
                                // The boss descends a third of a tile per tick until its center
                                // reaches half the level height, then gets 100 points of phase
                                // health and stops.
                                if (this.boss.bounds.y + this.boss.bounds.height / 2 >= this.groundRow * this.tileSize / 2) {
                                    this.laneHealth[0] = 100;
                                    this.swayOffset = 0;
                                    this.boss.y = 0;
                                    this.lanePhase[0] = 7;
                                } else {
                                    this.boss.y = this.tileSize / 3;
                                }
                                break;

                            case 3: // Rising off the top of the screen
                                // The boss rises a third of a tile per tick until its bottom is a
                                // full tile above the top of the screen.
                                if (this.boss.bounds.y + this.boss.bounds.height <= -this.tileSize) {
                                    this.lanePhase[0] = 1;
                                } else {
                                    this.boss.y = -this.tileSize / 3;
                                }
                                break;

                            case 7: { // Floating shooting mode
                                // Shots fire while swayOffset is a multiple of 64, which with a
                                // step of 4 is every 16 ticks.
                                if (this.laneHealth[0] > 0) {
                                    // Fire projectiles based on variant
                                    if (this.swayOffset % 64 == 0) {
                                        switch (this.boss.getIndex()) {
                                            case 2: { // Variant 2: single shot
                                                // Variant 2 fires one shot upward at a third of a
                                                // tile per tick, sideways at a quarter tile times a
                                                // random -1, 0 or 1.
                                                int dir = GameHelper.randomRange(-1, 1);
                                                Hazard hb = new Hazard(
                                                        this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(45).getFrameWidth()) / 2,
                                                        this.boss.bounds.y + this.boss.bounds.height / 2,
                                                        100, true, this.tileSize / 4 * dir, -this.tileSize / 3,
                                                        true, false, true, 12000, false, 0, 45, (byte) 16,
                                                        false, 5, this.stage.game, 0, false, true);
                                                this.stage.game.addEntity(hb);
                                                break;
                                            }
                                            case 3: { // Variant 3: four-way burst, diagonal or straight
                                                // Variant 3 alternates: multiples of 128 fire the
                                                // diagonal burst, and the other multiples of 64 fire
                                                // the straight one. With 16 px tiles the diagonal
                                                // speeds are ±5 (112 / 20 truncated toward zero) and
                                                // the straight ones ±8.
                                                if (this.swayOffset % 128 == 0) {
                                                    Hazard hb1 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, this.tileSize * 7 / 20, -this.tileSize * 7 / 20,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb1);
                                                    Hazard hb2 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, this.tileSize * 7 / 20, this.tileSize * 7 / 20,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb2);
                                                    Hazard hb3 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, -this.tileSize * 7 / 20, this.tileSize * 7 / 20,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb3);
                                                    Hazard hb4 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, -this.tileSize * 7 / 20, -this.tileSize * 7 / 20,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb4);
                                                } else {
                                                    Hazard hb = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, 0, -this.tileSize / 2,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb);
                                                    Hazard hb2 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, this.tileSize / 2, 0,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb2);
                                                    Hazard hb3 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, 0, this.tileSize / 2,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb3);
                                                    Hazard hb4 = new Hazard(
                                                            this.boss.bounds.x + (this.boss.bounds.width - GameHelper.loadFrameImage(44).getFrameWidth()) / 2,
                                                            this.boss.bounds.y + this.boss.bounds.height / 2,
                                                            100, true, -this.tileSize / 2, 0,
                                                            true, false, true, 8000, false, 0, 44, (byte) 0,
                                                            false, 5, this.stage.game, 0, false, true);
                                                    this.stage.game.addEntity(hb4);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }

                                    // Sinusoidal hover movement
                                    this.swayOffset = (this.swayOffset + 4) % 512;
                                    // Up to 255 the index equals swayOffset; above that it is (512
                                    // - swayOffset) % 256. Example: 252 gives 252, 256 gives 0,
                                    // 260 gives 252 and 300 gives 212.
                                    int sinIdx = ((this.swayOffset > 255 ? 512 : 0) + (this.swayOffset > 255 ? -1 : 1) * this.swayOffset) % 256;
                                    // Table entries divided by 768 / tileSize (48 for 16 px tiles)
                                    // become the velocity. y reads the entry 64 positions further
                                    // on, wrapping at 256.
                                    this.boss.x = GameConstants.SIN_TABLE[sinIdx] / (768 / this.tileSize);
                                    this.boss.y = GameConstants.SIN_TABLE[(sinIdx + 64) % 256] / (768 / this.tileSize);

                                } else {
                                    // Health for this phase used up — reposition above the screen and descend again
                                    this.stage.game.spawnDebris(
                                            this.boss.bounds.x + this.boss.bounds.width / 2,
                                            this.boss.bounds.y + this.boss.bounds.height / 2);
                                    // With the phase health spent, the flash is stopped, and the
                                    // boss is recentered just above the screen and sent down at a
                                    // third of a tile per tick in phase 8.
                                    this.shieldOn = false;
                                    this.boss.x = 0;
                                    this.boss.y = this.tileSize / 3;
                                    this.boss.bounds.x = (this.screenTiles * this.tileSize
                                            - GameHelper.loadFrameImage(35).getFrameWidth()) / 2;
                                    this.boss.bounds.y = -this.boss.bounds.height - this.tileSize;
                                    this.lanePhase[0] = 8;
                                }
                                break;
                            }

                            case 8: // Descending back to resting height
                                // The boss is clamped to 3.5 tiles, the constructor's resting
                                // height, and then idles again.
                                if (this.boss.bounds.y >= this.tileSize * 7 / 2) {
                                    this.boss.bounds.y = this.tileSize * 7 / 2;
                                    this.boss.y = 0;
                                    this.state = 2;
                                    this.stateTime = GameHelper.getElapsed(1);
                                    this.boss.handleEvent(1, this.stateTime);
                                }
                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    case 9: { // Dead / explosion phase
                        // Debris appears during the first 100 ms of every 400 ms window. Example:
                        // at stateDt 1250, 1250 % 400 is 50, so it spawns with x offset 1250 % 140
                        // - 70 = 60 and y offset 1250 % 100 - 25 = 25.
                        if (stateDt % 400 < 100) {
                            this.stage.game.spawnDebris(
                                    this.boss.bounds.x + this.boss.bounds.width / 2 + (int) (stateDt % 140) - 70,
                                    this.boss.bounds.y + (int) (stateDt % 100) - 25);
                        }
                        // Only horizontal velocity is stopped; any vertical velocity left from
                        // before the defeat still applies.
                        this.boss.x = 0;
                        break;
                    }

                    default: {
                        // Any state without a case returns to idle once the animation index is 0.
                        if (this.boss.getIndex() == 0) {
                            this.state = 2;
                            this.boss.x = 0;
                            this.stateTime = GameHelper.getElapsed(1);
                            this.boss.handleEvent(1, this.stateTime);
                        }
                        break;
                    }
                }

                // Every type 7 state that does not return early ends here: moveEntity applies the
                // x and y velocities set above, and then activate runs.
                this.stage.moveEntity(this.boss, true, true, true);
                this.boss.activate();
                break;
            }

            default:
                break; // other boss types have no update
        }
    }

    // ===================================================================
    // render
    // ===================================================================

    public final void render(Graphics g) {
        // Nothing is drawn after end(), and no flash flags are consumed either.
        if (this.stopped) {
            return;
        }

        long now = GameHelper.getElapsed(1);
        int frame;

        switch (this.type) {

            // =========================================================== TYPE 4
            case 4: {
                // Draw boss body frame 0, then overlay heads
                this.stage.drawFrame(g, this.boss.bounds.x, this.boss.bounds.y,
                        GameHelper.loadFrameImage(103), 0, true, false);

                // While rising (state 1), the heads are drawn as plain images 5 px below their
                // rects. Afterwards a head is drawn only while its health is above 0.
                // consumeCooldown runs before that test and clears an expired flash, so a hit head
                // vanishes for exactly one frame once cooldownMs has passed.
                if (this.round == 1) {
                    if (this.state == 1) {
                        // Heads still emerging — force-draw all three
                        this.stage.drawFrame(g, this.headRect.x, this.headRect.y + 5,
                                GameHelper.loadFrameImage(109), 0, true, true);
                        this.stage.drawFrame(g,
                                this.headRect.x - this.tileSize * 6 / 4,
                                this.headRect.y - this.tileSize * 9 / 4 + 5,
                                GameHelper.loadFrameImage(107), 0, true, true);
                        this.stage.drawFrame(g,
                                this.headRect.x + this.tileSize * 4 / 4,
                                this.headRect.y - this.tileSize * 10 / 4 + 5,
                                GameHelper.loadFrameImage(106), 0, true, true);

                    } else if (!this.consumeCooldown(0) && this.headHealth > 0) {
                        // Frame depends on whether the head is idle
                        this.stage.drawFrame(g, this.headRect.x, this.headRect.y + 5,
                                GameHelper.loadFrameImage(109),
                                (this.state == 2) ? 0 : 2, true, true);
                    }

                } else if (this.round == 2) {
                    if (this.state == 1) {
                        this.stage.drawFrame(g, this.headRect.x, this.headRect.y + 5,
                                GameHelper.loadFrameImage(109), 0, true, true);
                        this.stage.drawFrame(g,
                                this.headRect.x - this.tileSize * 6 / 4,
                                this.headRect.y - this.tileSize * 14 / 4 + 5,
                                GameHelper.loadFrameImage(107), 0, true, true);
                        this.stage.drawFrame(g,
                                this.headRect.x + this.tileSize * 4 / 4,
                                this.headRect.y - this.tileSize * 23 / 8 + 5,
                                GameHelper.loadFrameImage(106), 0, true, true);

                    } else {
                        // Draw right head first (behind left head)
                        if (!this.consumeCooldown(1) && this.headHealth2 > 0) {
                            // The right head shows frame 2 while winding up to fire.
                            if (this.state == 8) {
                                this.stage.drawFrame(g, this.rightHead.x, this.rightHead.y,
                                        GameHelper.loadFrameImage(105), 2, true, false);
                            } else {
                                // Frame 1 shows for 500 ms after lastActionTime. State 2 refreshes
                                // that time every 3.5 s and firing refreshes it too.
                                frame = (now - this.lastActionTime > 500) ? 0 : 1;
                                this.stage.drawFrame(g, this.rightHead.x, this.rightHead.y,
                                        GameHelper.loadFrameImage(105), frame, true, false);
                            }
                        }

                        // Draw left head on top
                        if (!this.consumeCooldown(0) && this.headHealth > 0) {
                            // Drawn after the right head so it lands on top, using frame 0 while
                            // watching and frame 2 otherwise.
                            this.stage.drawFrame(g, this.headRect.x, this.headRect.y + 5,
                                    GameHelper.loadFrameImage(109),
                                    (this.state == 2) ? 0 : 2, true, true);
                        }
                    }
                }
                break;
            }

            // =========================================================== BLACK VIPER
            case 7: {
                // Draw the boss body (with cooldown flicker)
                if (!this.consumeCooldown(0)) {
                    // The body is drawn on every frame except the single one where
                    // consumeCooldown(0) reports an expired flash.
                    this.stage.drawEntity(g, this.boss, true);
                }

                // Draw center pad (when not descending)
                if (!(this.state == 7
                        && (this.boss.getIndex() == 2 || this.boss.getIndex() == 3)
                        && (this.lanePhase[0] == 1 || this.lanePhase[0] == 7))) {
                    // The center pad is hidden while a rush is descending (phase 1) or hovering
                    // (phase 7).
                    this.stage.drawFrame(g, this.centerPad.x, this.centerPad.y,
                            GameHelper.loadFrameImage(36), 0, true, false);
                }

                // Draw side pads and bullets
                for (int i = 0; i < this.laneBullets.length; i++) {
                    // Lane bullets replace the pad image only during the index 1 lane attack. They
                    // are drawn from newest to lead, so the lead ends up on top.
                    if (this.laneBullets[i].size() != 0
                            && this.boss.getIndex() == 1) {
                        // Variant 1: draw bullets
                        for (int k = this.laneBullets[i].size() - 1; k >= 0; k--) {
                            // Short-circuit evaluation means consumeCooldown(2 + i) runs only for
                            // the lead, the only bullet that takes damage.
                            if (k == 0 && this.consumeCooldown(2 + i)) {
                                continue;
                            }
                            this.stage.drawEntity(g, (Hazard) this.laneBullets[i].elementAt(k), true);
                        }
                    } else {
                        // Draw pad sprite
                        int px = (i == 0) ? this.leftPad.x : this.rightPad.x;
                        int py = (i == 0) ? this.leftPad.y : this.rightPad.y;

                        // Phase 5 shows pad frame 1. The marker, drawn straight through the image
                        // with the stage's draw offsets added, sits four tiles below the pad and
                        // centered on it, anchored with Graphics.TOP | Graphics.HCENTER (17).
                        if (this.lanePhase[i] == 5) {
                            // Corridor open — draw opening frame and flickering marker
                            this.stage.drawFrame(g, px, py, GameHelper.loadFrameImage(38), 1, true, false);
                            // The toggle happens on every render, so the marker shows on every
                            // second frame.
                            this.laneVisible[i] = !this.laneVisible[i];
                            if (!this.laneVisible[i]) {
                                GameHelper.loadFrameImage(111).drawFrame(g,
                                        px + this.stage.drawOffsetX + GameHelper.loadFrameImage(38).getFrameWidth() / 2,
                                        py + this.tileSize * 4 + this.stage.drawOffsetY, 1, 17);
                            }
                        } else {
                            this.stage.drawFrame(g, px, py, GameHelper.loadFrameImage(38), 0, true, false);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // ===================================================================
    // tickIdle
    // ===================================================================

    public final void tickIdle() {
        // This does nothing after end(); otherwise it only reads the clock.
        if (this.stopped) {
            return;
        }

        GameHelper.getElapsed(1);
    }

    // ===================================================================
    // onDamage — main hit-handling entry point
    // ===================================================================

    public final void onDamage(int dmg, int hitPoint) {
        // Start head cooldown for most types (Black Viper handles its own cooldowns)
        if (this.type != 7) {
            // For every type but 7 the damage is charged first: hitPoint 0 goes to headHealth and
            // any other value to headHealth2, each with a flash.
            this.startCooldown(dmg, hitPoint);
        }

        switch (this.type) {

            // =========================================================== TYPE 4
            case 4: {
                // Once the round 1 head is spent, the fight moves to round 2. Debris appears at
                // the head's center and the screen area is cleared.
                if (this.round == 1 && this.headHealth < 1) {
                    // First head destroyed — transition to round 2
                    this.stage.game.spawnDebris(
                            this.headRect.x + this.headRect.width / 2,
                            this.headRect.y + this.headRect.height / 2);
                    this.stage.game.clearArea(this.stage.getScreenRect());
                    this.round = 2;
                    this.state = 0;
                    // Both heads restart at 50 whatever the mode. update state 0 then rebuilds
                    // both rects, and state 1 raises the boss again.
                    this.headHealth = 50;
                    this.headHealth2 = 50;

                } else if (this.round == 2) {
                    // Track separate HP for each head
                    if (this.headHealth < 1 && this.headRect.x != 0) {
                        this.stage.game.spawnDebris(
                                this.headRect.x + this.headRect.width / 2,
                                this.headRect.y + this.headRect.height / 2);
                        this.headRect = new Rect(0, 0, 0, 0);
                    }
                    if (this.headHealth2 < 1 && this.rightHead.x != 0) {
                        this.stage.game.spawnDebris(
                                this.rightHead.x + this.rightHead.width / 2,
                                this.rightHead.y + this.rightHead.height / 2);
                        this.rightHead = new Rect(0, 0, 0, 0);
                    }

                    // Both heads destroyed — victory
                    if (this.headHealth < 1 && this.headHealth2 < 1) {
                        this.stage.game.clearArea(this.stage.getScreenRect());
                        this.stage.game.clearArea(this.stage.getScreenRect());
                        this.defeated = true;
                        this.stage.startTimer(6000);
                        this.state = 9;
                        this.stateTime = GameHelper.getElapsed(1);
                        SaveData sd = this.context.host.gameSave.stats;
                        sd.score += this.points;
                    }
                }
                break;
            }

            // =========================================================== BLACK VIPER
            case 7: {
                // Outside a rush (state 7 with animation index 2 or 3), damage goes to the body
                // through startCooldown, which the type check above skipped for type 7. A hit on
                // point 0 also queues a rush.
                if (this.state != 7
                        || this.boss.getIndex() != 2 && this.boss.getIndex() != 3) {
                    // Not in rushing mode — damage the boss and queue the rush attack
                    this.startCooldown(dmg, hitPoint);
                    if (hitPoint == 0) {
                        this.pendingAttack = 1;
                    }

                } else if (hitPoint == 0) {
                    // Rushing mode — damage goes to the phase health
                    if (!this.shieldOn) {
                        this.shieldOn = true;
                        this.shieldStart = GameHelper.getElapsed(1);
                    }
                    this.laneHealth[0] -= dmg;
                }

                // Death
                if (this.headHealth < 1 && this.state != 9) {
                    this.defeated = true;
                    this.stage.startTimer(4000);
                    this.state = 9;
                    this.stateTime = GameHelper.getElapsed(1);
                    this.boss.handleEvent(5, GameHelper.getElapsed(1));
                    this.stage.game.spawnDebris(
                            this.boss.bounds.x + this.boss.bounds.width / 2,
                            this.boss.bounds.y);
                    SaveData sd = this.context.host.gameSave.stats;
                    sd.score += this.points;
                    try {
                        // The serialized game save is stored as record 0. On success the method
                        // returns; an exception is only printed, so the defeat stands either way.
                        RecordIO.saveRecord(0, this.context.host.gameSave.serialize());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // ===================================================================
    // finish / query overrides
    // ===================================================================

    public final void restart() {
        // Sets the done flag, which isActive reports.
        this.done = true;
    }

    /**
     * Returns the done flag, true only after restart has been called.
     */
    public final boolean isActive() {
        return this.done;
    }

    /**
     * True once either boss type has been beaten in onDamage.
     */
    public final boolean isOver() {
        return this.defeated;
    }

    /**
     * Returns the boss type given to the constructor.
     */
    public final int getOutcome() {
        return this.type;
    }

}
