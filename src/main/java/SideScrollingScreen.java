/*
 * Runs one side-scrolling level. The first update() builds the level and the player through
 * initLevel. Each later update moves the player, shots, enemies, bridges, pickups and the camera,
 * and each draw paints the visible entities, the rail markers and the status bar. Key handlers
 * turn presses into dirX/dirY and pass the resulting direction index to the player. While an
 * overlay scene is set, it takes over update, draw and keys, and showMessage and close swap it.
 * Timer 1 of GameHelper stamps every timed event. startExit arms a one-second transition, after
 * which update writes exitCode and exitLevel into the save and asks the host to show "level".
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Passes itself as the host of each overlay it creates, and is handed to every Player2, Enemy,
 * Hazard and BossBattle it builds.
 */
public final class SideScrollingScreen implements TextHost, Scene, BattleHandler {
    /**
     * Cap used while lowMemory is set. spawnActor and spawnEnemies refuse only when the on-screen
     * count is greater than 3, so a count of 3 still lets a fourth enemy in.
     */
    private static final int MAX_ENEMIES_SAY_LOWMEM = 3;
    /**
     * General cap on monsters whose hit rect overlaps the screen. A count of 5 still passes, so
     * these paths can bring the on-screen total to six.
     */
    private static final int MAX_ENEMIES_DEFAULT = 5;

    public GameApp host;
    public TileLevel level;
    /**
     * Player centre in level coordinates, recomputed at the end of each gameplay update and fed to
     * level.updateCamera; lastCenter holds the same value.
     */
    int[] playerCenter = new int[2];
    int[] lastCenter = new int[2];
    protected boolean lowMemory;
    protected boolean hintShown;
    protected boolean transitioning;
    /**
     * Timer-1 timestamp of the running hint or exit transition, or -1 when neither runs. While it
     * is not -1 and no overlay is set, both key handlers swallow input.
     */
    protected long eventTime = -1L;
    protected ParticleSystem effects;
    protected Player2 player;
    /**
     * Timer-1 time of the last player shot. update compares it with shotDelay to pace fire;
     * needsSpawn allows a shot without autoFire and is cleared by each shot.
     */
    protected long lastSpawnTime;
    protected boolean needsSpawn;
    protected int levelIndex;
    protected int stageIndex;
    /**
     * exitLevel becomes the save's entryId and exitCode its stage when the transition completes;
     * both are -1 until startExit sets them.
     */
    protected int exitLevel;
    protected int exitCode;
    /**
     * Stays -1 until an inactive boss is restarted, which sets it to 1. Exits in the level fire
     * only while it is -1.
     */
    protected int bossPhase;
    protected boolean exiting;
    /**
     * Timer-1 time of the player's death or fall, or 0 if none is pending. Any positive value
     * makes update call respawnPlayer once more than 10 ms have passed.
     */
    protected long deathTime;
    /**
     * Blink state of the rail markers; draw flips it whenever more than 200 ms of timer 1 have
     * passed since blinkTime.
     */
    protected boolean blinkOff;
    protected long blinkTime;
    /**
     * X positions, in level coordinates, of up to five rails within jump reach. update packs the
     * used entries at the front and marks the rest -1, so draw stops at the first -1.
     */
    protected int[] targetXs;
    protected GameSave gameData;
    /**
     * When true, key presses bypass an open overlay and go to player control; it is only ever
     * false here.
     */
    protected boolean menuBlocksInput = false;
    /**
     * initialized turns true after the first update has run initLevel. pendingInit, set by
     * onEnter, makes a later update open the pause menu.
     */
    public boolean initialized = false;
    public boolean pendingInit = false;
    /**
     * Scene drawn and updated in place of the level while non-null, such as the pause menu or a
     * help or options screen.
     */
    private Scene overlay = null;
    /**
     * Set while showMessage swaps the overlay; update and draw do nothing while it is true.
     */
    private boolean switching = false;
    /**
     * 0 when no weapon-swap animation is running. Otherwise it is the current frame of image 99,
     * advanced by drawWeaponIcons every 150 ms and set back to 0 at the frame count.
     */
    public int swapFrame;
    public long swapTime;
    public BossBattle boss;
    /**
     * Each axis is -1, 0 or 1, set by the key handlers and read through directionIndex.
     */
    public int dirX;
    public int dirY;
    protected long lastJumpTime;
    /**
     * Held flags for the four diagonal keys, indexed 0 to 3 for keys 8, 10, 14 and 16. The
     * single-axis keys consult them so that releasing one key does not cancel a diagonal that is
     * still held.
     */
    protected boolean[] keysDown;

    /**
     * Maps the pair (dirX, dirY) onto 0..8: 0 when idle, 1 or 2 for the vertical axis alone, 3 or
     * 4 for the horizontal axis alone, and 5 to 8 for diagonals. For example, dirX=1 and dirY=-1
     * gives 8, and dirX=-1 and dirY=1 gives 5. handleKeyDown also treats 2 as a special case for
     * jump keys.
     */
    public final int directionIndex() {
        if (dirX == 0 && dirY == 0) {
            return 0;
        } else if (dirX > 0) {
            if (dirY > 0) {
                return 7;
            } else if (dirY < 0) {
                return 8;
            } else {
                return 4;
            }
        } else if (dirX < 0) {
            if (dirY > 0) {
                return 5;
            } else if (dirY < 0) {
                return 6;
            } else {
                return 3;
            }
        } else {
            if (dirY > 0) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Replaces the host with the caller; a caller that is not a GameApp makes the cast throw
     * ClassCastException.
     */
    public final void onEvent(TextHost from) {
        host = (GameApp) from;
    }

    /**
     * Builds all level state; update calls it on the first frame. The index is decremented, so
     * levelIndex is stored zero-based, and layerOffset selects three consecutive resource ids from
     * 50. Level number 2 gives index 1, which loads layers 53, 54 and 55. The method needs host
     * and host.gameSave to be set, and leaves level, player, effects and targetXs non-null for the
     * rest of the class.
     */
    private void initLevel(int index, final int stage) {
        targetXs = new int[5];
        for (int i = 0; i < targetXs.length; i++) {
            targetXs[i] = -1;
        }
        swapFrame = 0;
        swapTime = 0L;
        dirX = 0;
        dirY = 0;
        index--;
        exitLevel = -1;
        exitCode = -1;
        bossPhase = -1;
        deathTime = 0L;
        boss = null;
        blinkOff = true;
        transitioning = false;

        final int layerOffset = index * 3;
        // Timer 1 supplies every timestamp in this class. It is created when it reports 0 or -1; a
        // timer that still reports a time is instead resumed and reset.
        if (GameHelper.getElapsed(1) == 0L) {
            GameHelper.createTimer();
        }
        if (GameHelper.getElapsed(1) == -1L) {
            GameHelper.createTimer();
        } else {
            GameHelper.resumeTimer(1);
            GameHelper.resetTimer(1);
        }

        // Tile size is the height of frame image 50, and is shared by the player, the level and
        // every later tile-based offset.
        final int tileSize = GameHelper.loadFrameImage(50).getImageHeight();
        player = new Player2(tileSize, this);
        needsSpawn = false;
        lastSpawnTime = 0L;
        // The host keeps the same Player2 reference. respawnPlayer later builds a new player
        // without updating this field.
        host.player = player;
        level = new TileLevel(GameHelper.createViewport(), tileSize, this);
        levelIndex = index;
        level.load(50 + layerOffset, 51 + layerOffset, 52 + layerOffset);

        // preload the images used during play
        GameHelper.loadFrameImage(93);
        GameHelper.loadFrameImage(85);
        GameHelper.loadFrameImage(94);
        GameHelper.loadFrameImage(95);
        GameHelper.loadFrameImage(96);
        GameHelper.loadFrameImage(98);

        // place the player at the exit we entered through
        if (host.gameSave.entryId != -1) {
            // Places the player on the first exit whose kind equals the save's entryId, then
            // centres the camera there. If no exit matches, or entryId is -1, the player keeps
            // Player2's own starting position.
            for (int i = 0; i < level.exits.length; i++) {
                if (level.exits[i] == null || level.exits[i].kind != host.gameSave.entryId) {
                    continue;
                }
                player.setPosition(level.exits[i].bounds.x, level.exits[i].bounds.y);
                playerCenter[0] = player.bounds.x + player.bounds.width / 2;
                playerCenter[1] = player.bounds.y + player.bounds.height / 2;
                lastCenter[0] = playerCenter[0];
                lastCenter[1] = playerCenter[1];
                level.updateCamera(playerCenter[0], playerCenter[1]);
                break;
            }
        }

        stageIndex = stage;
        exiting = false;
        gameData = host.gameSave;

        // Writes the game to record 0 and the prefs to record 1. A failed write is only logged,
        // and the level still starts.
        boolean saved = false;
        try {
            saved = RecordIO.saveRecord(0, gameData.serialize());
        } catch (Exception e) {
            System.out.println("Error serializing saved game in gs_SideScrolling.initLevel: " + e);
        }
        final SaveData2 prefs = host.prefs;
        // A stored prefs level of 0 is raised to 1 before saving.
        if (prefs.level == 0) {
            prefs.level = 1;
        }
        try {
            RecordIO.saveRecord(1, prefs.serialize());
        } catch (Exception e) {
            System.out.println("Error serializing saved prefs in gs_SideScrolling.initLevel: " + e);
        }
        if (!saved) {
            System.out.println("Error: SavedGame was not written to RMS");
        }

        player.facingRight = gameData.facingRight;
        effects = new ParticleSystem();
        lowMemory = false;
        if (Runtime.getRuntime().totalMemory() < 600000L) {
            lowMemory = true;
        }
        // From here on lowMemory is true whatever the memory check found, so the cap of
        // MAX_ENEMIES_SAY_LOWMEM applies.
        lowMemory = true;
        // Locking exits keeps the exit the player was just placed on from firing at once; update
        // clears the lock once the player touches no exit.
        host.exitLock = true;

        // Probes a copy of the player rect 8 pixels lower for tile flag 24 to decide whether the
        // player starts on that tile.
        final Rect below = new Rect(player.bounds);
        below.y += 8;
        if (level.hasTileFlag(below, (byte) 24)) {
            player.onStartTile = true;
        }
        player.facingRight = level.boundMode != 2;

        // A player who starts inside a boss spawn zone gets the boss battle right away, without
        // waiting for update's spawn check.
        if (level.spawn != null && TileLevel.overlaps(player.getHitRect(), level.spawn.bounds) && boss == null) {
            boss = new BossBattle(level.spawn.kind, player, level, this, level.spawn.bounds);
        }
        // Set here and cleared by update just before the scene hands control back to the host.
        GameCanvas.active = true;
    }

    /**
     * Only stores the indices and resets input; level loading is deferred to initLevel on the
     * first update. The host field is still null here, so app is always taken.
     */
    public SideScrollingScreen(GameApp app, final int levelNumber, final int stage) {
        if (host == null) {
            host = app;
        }
        GameHelper.showHint(null);
        lastJumpTime = 0L;

        // reset buttons down
        keysDown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            keysDown[i] = false;
        }

        levelIndex = levelNumber;
        stageIndex = stage;
    }

    /**
     * Paints back to front: tiles, blocks, bridges, actors, pickups, inactive monsters, the boss,
     * active monsters, the elevator, hazards, the player and particles, all inside the level clip.
     * Rail markers, borders, the status bar and the level-name hint are drawn after the clip ends,
     * on top. Before initialization it only clears the canvas to black.
     */
    public final void draw(final Graphics gx) {
        if (!initialized) {
            gx.setColor(0);
            gx.fillRect(0, 0, GameHelper.getCanvasWidth(), GameHelper.getCanvasHeight());
            return;
        }

        if (switching) {
            return;
        }
        if (overlay != null) {
            overlay.draw(gx);
            return;
        }

        level.beginClip(gx);
        level.drawTiles(gx);

        // Draw our level data, but only the parts that are on-screen
        final Rect screen = level.getScreenRect();
        for (int i = 0; i < level.blocks.length; i++) {
            if (level.blocks[i] != null && TileLevel.overlaps(level.blocks[i].bounds, screen)) {
                level.drawEntity(gx, level.blocks[i], true);
            }
        }
        for (int i = 0; i < level.bridges.length; i++) {
            if (level.bridges[i] == null) {
                continue;
            }
            for (int j = 0; j < level.bridges[i].length; j++) {
                if (level.bridges[i][j] != null && TileLevel.overlaps(level.bridges[i][j].bounds, screen)) {
                    level.drawEntity(gx, level.bridges[i][j], true);
                }
            }
        }
        for (int i = 0; i < level.actors.length; i++) {
            if (level.actors[i] == null) {
                continue;
            }
            // With boundMode 1, actors are culled against the full screen rect. Otherwise only
            // horizontal overlap counts, so actors above or below the view are still drawn.
            if (level.boundMode == 1 && TileLevel.overlaps(level.actors[i].bounds, screen)) {
                level.drawEntity(gx, level.actors[i], true);
            } else if (TileLevel.overlapsX(level.actors[i].bounds, screen)) {
                level.drawEntity(gx, level.actors[i], true);
            }
        }
        for (int i = 0; i < level.pickups.length; i++) {
            if (level.pickups[i] != null && TileLevel.overlaps(level.pickups[i].bounds, screen)) {
                level.drawEntity(gx, level.pickups[i], true);
            }
        }

        // monsters drawn behind the boss
        for (int i = 0; i < level.monsters.length; i++) {
            // Inactive monsters are drawn before the boss and active ones after it. Paused (dead)
            // monsters are skipped in both passes.
            if (level.monsters[i] != null && !level.monsters[i].paused
                    && TileLevel.overlaps(level.monsters[i].bounds, screen) && !level.monsters[i].active) {
                level.drawEntity(gx, level.monsters[i], true);
            }
        }

        if (boss != null) {
            // Until shieldDone the boss renders itself. After that, draw only calls tickIdle and
            // paints nothing for it.
            if (!boss.shieldDone) {
                boss.render(gx);
            } else {
                boss.tickIdle();
            }
        }

        // monsters drawn in front of the boss
        for (int i = 0; i < level.monsters.length; i++) {
            if (level.monsters[i] != null && !level.monsters[i].paused
                    && TileLevel.overlaps(level.monsters[i].bounds, screen) && level.monsters[i].active) {
                level.drawEntity(gx, level.monsters[i], true);
            }
        }

        if (level.elevator != null && TileLevel.overlaps(level.elevator.bounds, screen)) {
            level.drawEntity(gx, level.elevator, true);
        }

        final Enumeration extras = level.extras.elements();
        while (extras.hasMoreElements()) {
            final Hazard hazard = (Hazard) extras.nextElement();
            if (TileLevel.overlaps(hazard.bounds, screen)) {
                level.drawEntity(gx, hazard, true);
            }
        }

        level.drawEntity(gx, player, true);

        this.effects.paint(gx, level.drawOffsetX, level.drawOffsetY);

        level.endClip(gx);

        // blinking markers above the rails in reach
        if (targetXs.length > 0) {
            // The blink toggles once more than 200 ms have passed, giving 200 ms on and 200 ms
            // off. While blinkOff is set the loop breaks at once, and otherwise it stops at the
            // first -1 entry.
            if (GameHelper.getElapsed(1) - blinkTime > 200L) {
                blinkOff = !blinkOff;
                blinkTime = GameHelper.getElapsed(1);
            }
            for (int j = 0; j < targetXs.length; j++) {
                if (blinkOff || targetXs[j] == -1) {
                    break;
                }
                // Markers sit half a tile from the top of the canvas, at the rail x shifted into
                // screen space by drawOffsetX.
                GameHelper.loadFrameImage(111).drawFrame(gx, targetXs[j] + level.drawOffsetX, level.getTileSize() / 2, 0,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        level.drawBorders(gx);

        drawStatus(gx);
        // The level name stays centred on screen for the 2000 ms of the hint that update times.
        if (hintShown) {
            GameHelper.loadFont(0).drawString(gx, level.levelName, GameHelper.getCanvasWidth() / 2,
                    GameHelper.getCanvasHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Runs one step, choosing the first matching case. The first call initializes and returns. A
     * pending onEnter opens the pause menu. A running showMessage skips the frame, and an overlay
     * gets the update. Otherwise the gameplay step runs, in order: hint timeout, exit transition,
     * respawn, then movement, collisions, spawning and camera. Several branches return early when
     * the player dies or an exit starts.
     */
    public final void update() {
        if (!initialized) {
            initLevel(levelIndex, stageIndex);
            hintShown = true;
            eventTime = GameHelper.getElapsed(1);
            switching = false;
            GameHelper.showHint(LocalStrings.getInstance().getWords(58));
            initialized = true;
            return;
        } else if (pendingInit) {
            // The menu replaces no overlay or a PopupScene only; any other overlay stays, and
            // pendingInit is cleared either way.
            if ((overlay == null) || ((overlay != null) && (overlay instanceof PopupScene))) {
                GameHelper.pauseTimer(1);
                clearDirection();
                overlay = new MainMenuScreen(this, player.dead);
            }
            pendingInit = false;
            return;
        } else if (switching) {
            return;
        } else if (overlay != null) {
            overlay.update();
            return;
        }

        final long now = GameHelper.getElapsed(1);

        // Pull off the hint once it has been shown long enough
        if (hintShown && (eventTime != -1) && GameHelper.getElapsed(1) - eventTime >= 2000L) {
            hintShown = false;
            eventTime = -1;
        }

        // Completes a transition 1000 ms after startExit. progress becomes 1 only when exitCode is
        // 6 or more and 0 otherwise, so exitCode 4 gives 0 and exitCode 6 gives 1. maxStage is
        // only ever raised.
        if (transitioning && eventTime != -1 && GameHelper.getElapsed(1) - eventTime >= 1000L) {
            final int[] thresholds = {1, 6};
            int progress = 0;
            for (int i = 0; i < thresholds.length; i++) {
                if (exitCode >= thresholds[i]) {
                    progress = i;
                }
            }

            if (progress > gameData.maxStage) {
                gameData.maxStage = progress;
            }

            // final repaint, then leave this scene
            GameCanvas.active = false;
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();

            host.gameSave.stage = exitCode;
            host.gameSave.entryId = exitLevel;
            host.exitLock = true;
            host.showMessage("level");
            return;
        } else if (hintShown || transitioning) {
            // skip player/level movement for now
        } else if (deathTime > 0 && (GameHelper.getElapsed(1) - deathTime) > 10L) {
            respawnPlayer();
        } else {
            final Rect screen = level.getScreenRect();

            Rect area;
            int i;
            // Free movement goes through moveEntity. A player on a ladder or clinging is handled
            // by the rail snap below.
            if (!player.isOnLadder() && !player.isClinging()) {
                level.moveEntity(player, false, level.elevator != null, false);
                if (player.y > 0) { // falling?
                    // the strip at the player's feet
                    area = new Rect(player.bounds);
                    // Checks only the bottom tile-high strip of the player against platforms, and
                    // only while player.y is positive.
                    area.y = area.y + area.height - level.getTileSize();
                    area.height = level.getTileSize();

                    if (level.elevator != null) {
                        // A resting elevator (frame 0) whose y has passed its phase value is set
                        // moving with a y step of minus half a tile; animate then runs it each
                        // frame.
                        if ((level.elevator.frame == 0) && (level.elevator.bounds.y > level.elevator.phase)) {
                            level.elevator.frame = 1;
                            level.elevator.y = -level.getTileSize() / 2;
                        }
                        if (TileLevel.overlaps(area, level.elevator.bounds)) {
                            player.bounds.y = level.elevator.bounds.y - player.bounds.height;
                            player.y = 0;
                            player.land();
                        }
                    }

                    for (i = 0; i < level.bridges.length; i++) {
                        if (level.bridges[i] == null) {
                            continue;
                        }

                        for (int j = 0; j < level.bridges[i].length; j++) {
                            if (level.bridges[i][j] == null) {
                                continue;
                            }
                            // The landing surface of a bridge segment is one tile tall and sits a
                            // quarter tile below the segment's top. With 16-pixel tiles, a segment
                            // at y=100 puts the player's feet at 104.
                            final Rect top = new Rect(level.bridges[i][j].bounds);
                            top.height = level.getTileSize();
                            top.y += (top.height / 4);

                            if (TileLevel.overlaps(area, top)) {
                                player.bounds.y = top.y - player.bounds.height;
                                player.y = 0;
                                player.land();

                                // start collapsing the bridge once it is stepped on
                                if (level.bridges[i][0] != null && level.bridges[i][0].phase == 1
                                        && level.bridges[i][0].phaseStart == -1L) {
                                    level.bridges[i][0].setPhaseStart(GameHelper.getElapsed(1));
                                    break;
                                }
                            }
                        }
                    }

                    for (i = 0; i < level.blocks.length; i++) {
                        if (level.blocks[i] == null) {
                            continue;
                        }

                        // A block's landing surface is shifted a full tile below its top, so the
                        // player stands one tile lower than the block's y.
                        final Rect top = new Rect(level.blocks[i].bounds);
                        top.height = level.getTileSize();
                        top.y += top.height;
                        if (TileLevel.overlaps(area, top)) {
                            player.bounds.y = top.y - player.bounds.height;
                            player.y = 0;
                            player.land();
                        }
                    }
                }
            } else {
                // The first rail overlapping the climb rect snaps the player's y to it. The return
                // then skips the rest of this frame, including shots, enemies and the camera.
                for (i = 0; i < level.rails.length; i++) {
                    if (level.rails[i] != null && TileLevel.overlaps(level.rails[i].bounds, player.getClimbRect())) {
                        player.snapToY(level.rails[i].bounds.y);
                        return;
                    }
                }
            }

            // area from the player's reach down to the top of the screen
            area = new Rect();
            area.x = screen.x;
            area.width = screen.width;
            area.y = player.bounds.y - player.jumpHeight;
            area.height = screen.y - area.y;

            int k = 0;
            // Each rail in the reach band yields a marker x: its left edge if the player centre is
            // left of it, its right edge if the centre is right of it, or the centre itself. For a
            // rail spanning 80 to 120, centres of 50, 130 and 100 give 80, 120 and 100. Rails
            // beyond the fifth are ignored.
            for (i = 0; i < level.rails.length; i++) {
                if (level.rails[i] == null) {
                    continue;
                }
                final Rect rail = level.rails[i].bounds;
                if (TileLevel.overlaps(rail, area)) {
                    if ((player.bounds.x + (player.bounds.width / 2)) < rail.x) {
                        if (k >= targetXs.length) {
                            break;
                        }
                        targetXs[k] = rail.x;
                        k++;
                    } else if ((player.bounds.x + (player.bounds.width / 2)) > (rail.x + rail.width)) {
                        if (k >= targetXs.length) {
                            break;
                        }
                        targetXs[k] = rail.x + rail.width;
                        k++;
                    } else {
                        if (k >= targetXs.length) {
                            break;
                        }
                        targetXs[k] = player.bounds.x + (player.bounds.width / 2);
                        k++;
                    }
                }
            }
            for (i = k; i < targetXs.length; i++) {
                // mark unused targets
                targetXs[i] = -1;
            }

            // If our player is shooting, spawn a shot
            if (player.isShooting() && (gameData.stats.autoFire || needsSpawn)) {
                if ((now - lastSpawnTime) > (gameData.stats.shotDelay + (gameData.stats.shotDelay / 10))) {
                    needsSpawn = false;
                    lastSpawnTime = now;
                    spawnWeaponShot();
                }
            }

            // For an active boss, an outcome is acted on only once the level has stopped
            // scrolling. Outcome 4 ends the boss and exits with code 6 and entry 1, and outcome 7
            // opens the epilogue. Otherwise the boss fights the player, and a death records
            // deathTime and returns.
            if (boss != null && boss.isActive()) {
                boss.update();
                if (player.dead || player.dyingTime != 0L) {
                    deathTime = GameHelper.getElapsed(1);
                    return;
                } else if (boss.isOver()) {
                    if (!level.isScrolling()) {
                        switch (boss.getOutcome()) {
                            case 4:
                                boss.end();
                                startExit(6, 1);
                                break;

                            case 7:
                                showMessage("gs_Epilogue");
                                break;

                            default:
                                break;
                        }
                    }
                } else if (!player.dead) {
                    boss.fight(player);

                    if (player.dead) {
                        deathTime = GameHelper.getElapsed(1);
                        return;
                    }
                }
            } else if (boss != null && !player.dead) {
                // An inactive boss with a living player is restarted and updated. Setting
                // bossPhase to 1 also blocks the level's exits from then on.
                bossPhase = 1;
                boss.restart();
                boss.update();
            }

            // Spawn zone kinds: 1 and 2 lift the player two tiles above the zone and leave for the
            // next level; 4 creates the boss once; 8 leaves for the next level without moving the
            // player. Dying or respawning players are ignored.
            if (!player.isDying() && !player.isRespawning() && player.dyingTime == 0L && level.spawn != null
                    && TileLevel.overlaps(player.getHitRect(), level.spawn.bounds)) {
                switch (level.spawn.kind) {
                    case 1:
                    case 2:
                        player.bounds.y = level.spawn.bounds.y - level.getTileSize() * 2;
                        startExit(9999, 1);
                        return;
                    case 4:
                        if (boss == null) {
                            boss = new BossBattle(level.spawn.kind, player, level, this, level.spawn.bounds);
                        }
                        break;
                    case 8:
                        startExit(9999, 1);
                        return;
                    default:
                        break;
                }
            }

            // Falling below the last tile row or past the level boundary records deathTime even if
            // takeHit leaves the player alive, so respawnPlayer follows and a life is taken.
            if (!player.dead && ((player.bounds.y > (level.getTileRows() * level.getTileSize()))
                    || level.isPastBoundary(player.bounds.y + player.bounds.height))) {
                // fell out of the level
                player.takeHit();
                deathTime = GameHelper.getElapsed(1);
            } else if (player.dead && deathTime == 0) {
                // Player died, but we haven't recorded the time
                deathTime = GameHelper.getElapsed(1);
            }

            spawnEnemies();

            // shots outside this widened screen area are removed
            final Rect activeArea = new Rect(screen.x - level.getTileSize() * 5, screen.y,
                    screen.width + level.getTileSize() * 10, screen.height);
            // Solid hazards are tested against the boss, actors and monsters. Non-solid ones are
            // tested against blocks, other hazards and the player. The loop stops as soon as the
            // player is dead.
            for (i = 0; i < level.extras.size() && !player.dead; i++) {
                final Hazard hazard = (Hazard) level.extras.elementAt(i);

                final Rect hit = new Rect(hazard.getBounds());
                if (hit.width > 0 && hazard.solid) {
                    if (!TileLevel.overlaps(hit, activeArea)) {
                        hazard.kill();
                    }

                    // Check for boss hits
                    if (boss != null && boss.isActive()) {
                        // The boss has two hit rects, so a single hazard can damage both parts in
                        // the same frame.
                        for (int j = 0; j < 2; j++) {
                            if (!boss.isOver() && TileLevel.overlaps(hit, boss.getHitRect(j))) {
                                final int damage = hazard.getDamage();
                                boss.onDamage(damage, j);
                                hazard.kill();
                            }
                        }
                    }

                    for (int j = 0; j < level.actors.length; j++) {
                        // An actor is hit when its type is not 2, or it is type 2 with phase 1.
                        // The actor is removed and replaced by a floating AnimatedSprite carrying
                        // its value, which goes into the first free pickup slot, or is dropped if
                        // none is free. Collecting it later calls selectWeapon with that value.
                        if (level.actors[j] != null && TileLevel.overlaps(hit, level.actors[j].bounds)
                                && (level.actors[j].getType() != 2 || level.actors[j].phase == 1)) {
                            // float the score upward
                            final AnimatedSprite popup = new AnimatedSprite((byte) 0, level.actors[j].getValue(), 95);
                            popup.bounds.x = level.actors[j].bounds.x - GameHelper.loadFrameImage(95).getFrameWidth() / 2
                                    + level.getTileSize() / 2;
                            popup.bounds.y = level.actors[j].bounds.y;
                            for (int m = 0; m < level.pickups.length; m++) {
                                if (level.pickups[m] == null) {
                                    level.pickups[m] = popup;
                                    break;
                                }
                            }

                            effects.spawnDrifter(popup.bounds.x + GameHelper.loadFrameImage(95).getFrameWidth() / 2,
                                    level.actors[j].bounds.y, false);
                            level.actors[j] = null;
                        }
                    }

                    for (int j = 0; j < level.monsters.length; j++) {
                        if (level.monsters[j] == null) {
                            continue;
                        }

                        if (!TileLevel.overlaps(hit, level.monsters[j].getHitRect()) || level.monsters[j].isDying()
                                || hazard.isDead()) {
                            continue;
                        }

                        final int damage = hazard.getDamage();

                        // Piercing hazards, and any hit on a shielded monster, deal damage without
                        // using up the hazard's stage count.
                        if (hazard.isPiercing() || level.monsters[j].isShielded()) {
                            level.monsters[j].takeDamage(damage);
                            continue;
                        }

                        // stage counts the hits a hazard has left. At 0, kind 12 explodes and kind
                        // 11 scatters debris, then the hazard is removed. i is stepped back so
                        // that the outer i++ lands on the element that slid into this slot.
                        hazard.stage -= 1;

                        if (hazard.stage <= 0) {
                            if (hazard.getKind() == 12) {
                                spawnExplosion(hazard.bounds.x, hazard.bounds.y, true);
                            } else if (hazard.getKind() == 11) {
                                spawnDebris(hazard.bounds.x, hazard.bounds.y);
                            }

                            hazard.kill();
                            level.extras.removeElementAt(i);
                            i--;
                        }
                        level.monsters[j].takeDamage(damage);

                        if (i < 0) {
                            break;
                        }
                    }

                } else if (hit.width > 0 && !hazard.solid) {
                    // A non-solid kind-12 hazard destroys every block it overlaps, with a particle
                    // shower for each, and is killed if at least one block broke.
                    if (!hazard.solid && hazard.getKind() == 12) {
                        // hostile bombs break blocks they touch
                        boolean broke = false;
                        if (level.blocks != null) {
                            for (int j = 0; j < level.blocks.length; j++) {
                                if (level.blocks[j] != null && TileLevel.overlaps(hit, level.blocks[j].getBounds())
                                        && !hazard.isDead()) {
                                    final Rect block = new Rect(level.blocks[j].getBounds());
                                    effects.spawnShower(block.x + block.width / 2, block.y);
                                    level.blocks[j] = null;
                                    broke = true;
                                }
                            }
                        }

                        if (broke) {
                            hazard.kill();
                        }
                    } else if (!hazard.solid && hazard.getKind() == 14) {
                        // cancels against the player's shots
                        for (int j = 0; j < level.extras.size() && !player.dead; j++) {
                            final Hazard other = (Hazard) level.extras.elementAt(j);
                            if (other.solid && hazard.canCollide() && TileLevel.overlaps(hazard.bounds, other.bounds)) {
                                effects.spawnDrifter(hazard.getBounds().x + hazard.getBounds().width / 2,
                                        hazard.getBounds().y, true);
                                hazard.kill();
                                if (!other.isPiercing()) {
                                    other.kill();
                                }
                            }
                        }
                    }

                    // Any non-solid hazard still alive that touches the player's hit rect hurts
                    // the player; a death records deathTime and ends the frame.
                    if (!hazard.isDead() && TileLevel.overlaps(player.getHitRect(), hazard.getBounds())) {
                        player.takeHit();
                        if (player.dead) {
                            deathTime = GameHelper.getElapsed(1);
                            return;
                        }
                    }
                }
            }

            // check for enemies crashing into player
            area = new Rect(player.getHitRect());
            if (!player.dead) {
                for (i = 0; i < level.monsters.length; i++) {
                    if (level.monsters[i] == null) {
                        continue;
                    }
                    if (level.monsters[i].isDead() || level.monsters[i].isShielded() || level.monsters[i].isDying()) {
                        continue;
                    }

                    if (TileLevel.overlaps(area, level.monsters[i].bounds)) {
                        player.takeHit();
                        if (player.dead) {
                            deathTime = GameHelper.getElapsed(1);
                            return;
                        }
                    }
                }
            }

            // exits out of the level
            boolean onExit = false;
            if (!player.dead) {
                // An exit fires only when the exit lock is clear, its arg1 is positive and not
                // 9998, and no boss has been restarted. startExit is called only while no hint or
                // transition is timing. The frame returns whenever such an exit is touched.
                for (int j = 0; j < level.exits.length; j++) {
                    if (level.exits[j] == null) {
                        continue;
                    }

                    if (TileLevel.overlaps(level.exits[j].bounds, player.bounds)) {
                        onExit = true;
                        if (!host.exitLock && level.exits[j].arg1 > 0 && bossPhase == -1
                                && level.exits[j].arg1 != 9998) {
                            if (eventTime == -1) {
                                startExit(level.exits[j].arg1, level.exits[j].arg2);
                            }
                            return;
                        }
                    }
                }
            }

            // allow the exits again once the player has left them
            if (!onExit && host.exitLock) {
                host.exitLock = false;
            }

            // collapsing bridges
            for (int j = 0; j < level.bridges.length; j++) {
                if (level.bridges[j] == null) {
                    continue;
                }

                if (level.bridges[j][0] != null && level.bridges[j][0].phase == 1) {
                    if (level.bridges[j][0].phaseStart != -1L
                            && GameHelper.getElapsed(1) - level.bridges[j][0].phaseStart >= 1000L) {
                        level.bridges[j][0].setPhaseStart(GameHelper.getElapsed(1));
                        level.bridges[j][0].setPhase(0);
                    }
                } else {
                    for (int m = 0; m < level.bridges[j].length; m++) {
                        if (level.bridges[j][m] == null) {
                            continue;
                        }
                        if (level.bridges[j][m].phase == 0
                                && GameHelper.getElapsed(1) - level.bridges[j][m].phaseStart >= 250L
                                && level.bridges[j][m].phaseStart != -1L) {
                            // An exception while removing a segment or starting the next one is
                            // printed, and the loop goes on.
                            try {
                                effects.spawnDrifter(level.bridges[j][m].getBounds().x
                                        + level.bridges[j][m].getBounds().width / 2,
                                        level.bridges[j][m].getBounds().y, true);
                                level.bridges[j][m] = null;
                                if (m != level.bridges[j].length - 1) {
                                    level.bridges[j][m + 1].setPhaseStart(GameHelper.getElapsed(1));
                                    level.bridges[j][m + 1].setPhase(0);
                                    break;
                                }
                                level.bridges[j] = null;
                                break;
                            } catch (final Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
            }

            // pickups touched by the player
            for (i = 0; i < level.pickups.length; i++) {
                if (player.isDying()) {
                    break;
                }

                if (level.pickups[i] == null) {
                    continue;
                }
                if (TileLevel.overlaps(player.bounds, level.pickups[i].bounds)) {
                    selectWeapon((byte) level.pickups[i].getValue());
                    level.pickups[i] = null;
                } else if (!level.pickups[i].stationary) {
                    level.moveEntity(level.pickups[i], false, false, true);
                }
            }

            if (level.elevator != null && level.elevator.frame != 0) {
                level.elevator.animate();
            }

            for (i = 0; i < level.actors.length; i++) {
                if (level.actors[i] == null) {
                    continue;
                }

                // When the level has an elevator, every actor animates each frame. With boundMode
                // 1, actors fully on screen animate. Actors overlapping the screen horizontally
                // animate again and are marked active, so one actor can animate twice in a frame.
                if (level.elevator != null) {
                    level.actors[i].animate();
                } else if (level.boundMode == 1 && TileLevel.overlaps(level.actors[i].bounds, screen)) {
                    level.actors[i].animate();
                }

                if (TileLevel.overlapsX(level.actors[i].bounds, screen)) {
                    // drop actors above the screen into view
                    if (level.actors[i].getType() == 1 && !level.actors[i].active
                            && !TileLevel.overlapsY(level.actors[i].bounds, screen)) {
                        level.actors[i].bounds.y = screen.y + level.actors[i].getImage().getImageHeight();
                        level.actors[i].setPhase(level.actors[i].bounds.y);
                    }
                    level.actors[i].animate();
                    level.actors[i].active = true;
                }
            }

            // Dead hazards are removed after their effects: kind 12 explodes, friendly only if it
            // was grounded, and kind 11 scatters debris. Those effects append new hazards to the
            // end of extras, so this same pass also processes them. Live hazards are moved, unless
            // stationary, and then updated.
            for (i = 0; i < level.extras.size(); i++) {
                final Hazard hazard = (Hazard) level.extras.elementAt(i);

                if (hazard.isDead()) {
                    if (hazard.getKind() == 12) {
                        spawnExplosion(hazard.bounds.x, hazard.bounds.y, !hazard.isAirborne());
                    } else if (hazard.getKind() == 11) {
                        spawnDebris(hazard.bounds.x, hazard.bounds.y);
                    }
                    level.extras.removeElementAt(i);

                    if (level.extras.isEmpty()) {
                        break;
                    }
                    i--;
                } else {
                    if (!hazard.stationary) {
                        level.moveEntity(hazard, !hazard.isAirborne(), false, true);
                    }
                    hazard.update();
                }
            }

            for (i = 0; i < level.monsters.length; i++) {
                if (level.monsters[i] == null) {
                    continue;
                }

                level.monsters[i].animate();

                // fell into a pit
                if (!level.monsters[i].isDead()
                        && (level.monsters[i].bounds.y > (level.getTileRows() * level.getTileSize()))) {
                    level.monsters[i].takeDamage(999999);
                    level.monsters[i].die();
                }

                // A newly dead, enabled monster is paused once and leaves a particle trail. Its
                // slot is freed once it is no longer drawing.
                if (level.monsters[i].isDead() && !level.monsters[i].paused && level.monsters[i].enabled) {
                    level.monsters[i].paused = true;
                    effects.spawnTrail(level.monsters[i].bounds.x + level.monsters[i].bounds.width / 2,
                            level.monsters[i].bounds.y + level.monsters[i].bounds.height / 2);
                }

                if (level.monsters[i].paused) {
                    if (!level.monsters[i].drawing) {
                        level.monsters[i] = null;
                    }
                } else if (TileLevel.overlaps(level.monsters[i].bounds, screen)) {
                    level.moveEntity(level.monsters[i], !level.monsters[i].isFlying(), false, true);
                    level.monsters[i].update();
                } else if (!level.monsters[i].anchored && level.monsters[i].getHitRect().x < screen.x) {
                    level.moveEntity(level.monsters[i], !level.monsters[i].isFlying(), false, true);
                    level.monsters[i].update();
                }
            }

            // Camera and particles are updated last, so they follow this frame's final player
            // position.
            player.animate();

            lastCenter[0] = player.bounds.x + (player.bounds.width / 2);
            lastCenter[1] = player.bounds.y + (player.bounds.height / 2);

            playerCenter[0] = lastCenter[0];
            playerCenter[1] = lastCenter[1];

            level.updateCamera(playerCenter[0], playerCenter[1]);

            this.effects.update();
        }
    }

    /**
     * Before initialization it only sets pendingInit, which is acted on by the update after the
     * one that initializes. Afterwards it drops held directions and pauses timer 1.
     */
    public final void onEnter() {
        if (!initialized) {
            pendingInit = true;
            return;
        }

        clearDirection();

        GameHelper.pauseTimer(1);
    }

    /**
     * Opens the pause menu if no overlay is set, then passes onExit to the overlay.
     */
    public final void onExit() {
        if (!initialized) {
            return;
        }

        if (overlay == null) {
            clearDirection();
            overlay = new MainMenuScreen(this, player.dead);
        }

        if (overlay != null) {
            overlay.onExit();
        }
    }

    /**
     * Checks run in order: swallow keys until initialized; key 7 opens the pause menu over nothing
     * or a PopupScene; swallow keys during a hint or transition with no overlay; otherwise forward
     * to an open overlay. Only then does player control run. It returns true for consumed keys,
     * and false for movement keys other than jump.
     */
    public final boolean handleKeyDown(final int key) {
        if (!initialized) {
            return true;
        }

        // Pause menu
        if ((key == 7) && ((overlay == null) || ((overlay != null) && (overlay instanceof PopupScene)))) {
            GameHelper.pauseTimer(1);
            clearDirection();
            overlay = new MainMenuScreen(this, player.dead);
            return true;
        }

        if (eventTime != -1 && overlay == null) {
            return true;
        }

        if (overlay != null && !menuBlocksInput) {
            return overlay.handleKeyDown(key);
        }

        if (!exiting && !player.dead) {
            boolean changed = false;
            // Each vertical key pair is ignored while any diagonal key is held. A horizontal key
            // that reverses direction also zeroes dirY: holding key 8 (dirX -1, dirY 1) and
            // pressing 3 gives dirX 1 and dirY 0.
            if (key == 0 || key == 9) {
                if ((dirY <= 0) && (!keysDown[0] && !keysDown[1] && !keysDown[2] && !keysDown[3])) {
                    dirY = 1;
                    changed = true;
                }
            } else if (key == 1 || key == 15) {
                if ((dirY >= 0) && (!keysDown[0] && !keysDown[1] && !keysDown[2] && !keysDown[3])) {
                    dirY = -1;
                    changed = true;
                }
            } else if (key == 3 || key == 13) {
                if (dirX <= 0) {
                    if (dirX < 0) {
                        dirY = 0;
                    }
                    dirX = 1;
                    changed = true;
                }
            } else if (key == 2 || key == 11) {
                if (dirX >= 0) {
                    if (dirX > 0) {
                        dirY = 0;
                    }
                    dirX = -1;
                    changed = true;
                }
            } else if (key == 8) {
                // Diagonal keys record their held flag and set both axes whenever either axis
                // differs from the diagonal.
                keysDown[0] = true;
                if ((dirX >= 0) || (dirY <= 0)) {
                    dirX = -1;
                    dirY = 1;
                    changed = true;
                }
            } else if (key == 10) {
                keysDown[1] = true;
                if ((dirX <= 0) || (dirY <= 0)) {
                    dirX = 1;
                    dirY = 1;
                    changed = true;
                }
            } else if (key == 14) {
                keysDown[2] = true;
                if ((dirX >= 0) || (dirY >= 0)) {
                    dirX = -1;
                    dirY = -1;
                    changed = true;
                }
            } else if (key == 16) {
                keysDown[3] = true;
                if ((dirX <= 0) || (dirY >= 0)) {
                    dirX = 1;
                    dirY = -1;
                    changed = true;
                }
            } else if (key == 19) {
                player.setAction(12);
            }

            if (key == 17) {
                player.setAction(10);
            }
            if (key == 18) {
                swapWeapon();
            }

            // The player is told only about changes, with the new index from directionIndex.
            if (changed) {
                player.setAction(directionIndex());
            }

            // With direction index 2, a jump key triggers action 12. Within 300 ms of the last
            // jump it triggers action 10. Otherwise it triggers action 9, stamping lastJumpTime,
            // when player.y is at most 0 or the state is neither 0 nor 1. The key counts as
            // consumed even when no action is taken.
            if ((key == 4) || (key == 12)) {
                if (directionIndex() == 2) {
                    player.setAction(12);
                } else if ((GameHelper.getElapsed(1) - lastJumpTime) < 300L) {
                    // second press shortly after a jump
                    player.setAction(10);
                } else if (player.y <= 0 || player.state != 1 && player.state != 0) {
                    player.setAction(9);
                    lastJumpTime = GameHelper.getElapsed(1);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Releasing a single-axis key zeroes its axis only if no held diagonal shares that axis.
     * Releasing a diagonal key clears its flag, and zeroes both axes only if the current direction
     * is still that diagonal. There is no initialized check here, and it returns false unless a
     * transition or overlay takes the key.
     */
    public final boolean handleKeyUp(final int key) {
        if (eventTime != -1) {
            return true;
        }

        if (overlay != null) {
            return overlay.handleKeyUp(key);
        }

        boolean changed = false;
        if (key == 0 || key == 9) {
            if ((dirY > 0) && (!keysDown[0] && !keysDown[1])) {
                dirY = 0;
                changed = true;
            }
        } else if (key == 1 || key == 15) {
            if ((dirY < 0) && (!keysDown[2] && !keysDown[3])) {
                dirY = 0;
                changed = true;
            }
        } else if (key == 3 || key == 13) {
            if ((dirX > 0) && (!keysDown[3] && !keysDown[1])) {
                dirX = 0;
                changed = true;
            }
        } else if (key == 2 || key == 11) {
            if ((dirX < 0) && (!keysDown[2] && !keysDown[0])) {
                dirX = 0;
                changed = true;
            }
        } else if (key == 8) {
            keysDown[0] = false;
            if ((dirX < 0) && (dirY > 0)) {
                dirY = 0;
                dirX = 0;
                changed = true;
            }
        } else if (key == 10) {
            keysDown[1] = false;
            if ((dirX > 0) && (dirY > 0)) {
                dirY = 0;
                dirX = 0;
                changed = true;
            }
        } else if (key == 14) {
            keysDown[2] = false;
            if ((dirX < 0) && (dirY < 0)) {
                dirY = 0;
                dirX = 0;
                changed = true;
            }
        } else if (key == 16) {
            keysDown[3] = false;
            if ((dirX > 0) && (dirY < 0)) {
                dirY = 0;
                dirX = 0;
                changed = true;
            }
        }
        if (changed) {
            player.setAction(directionIndex());
        }

        return false;
    }

    /**
     * Drops all held keys and sends the idle index 0 to the player; it needs the player to exist.
     */
    private void clearDirection() {
        for (int i = 0; i < keysDown.length; i++) {
            keysDown[i] = false;
        }
        dirY = dirX = 0;
        player.setAction(directionIndex());
    }

    /**
     * Appends the hazard to level.extras and returns its index, or -1 for null.
     */
    public final int addEntity(final Hazard hazard) {
        if (hazard == null) {
            return -1;
        }
        if (hazard != null) {
            level.extras.addElement(hazard);
        }
        return level.extras.size() - 1;
    }

    /**
     * Outside respawns, it applies the same on-screen caps as spawnEnemies. It then creates the
     * enemy only if area overlaps the screen, and stores it in the first free monster slot. It
     * returns false when capped, off screen or with no free slot.
     */
    public final boolean spawnActor(final int kind, final int x, final int y, final Rect area, final byte type,
                                    final byte weaponType, final boolean spawnImmediately, final boolean flying,
                                    final boolean isReSpawn) {
        final Rect screen = level.getScreenRect();
        if (!isReSpawn) {
            // limit the number of enemies on screen
            int count = 0;
            for (int i = 0; i < level.monsters.length; i++) {
                if (level.monsters[i] != null && TileLevel.overlaps(level.monsters[i].getHitRect(), screen)) {
                    count++;
                }
            }
            if (lowMemory && count > MAX_ENEMIES_SAY_LOWMEM) {
                return false;
            }
            if (count > MAX_ENEMIES_DEFAULT) {
                return false;
            }
        }

        if (TileLevel.overlaps(area, screen)) {
            final Enemy enemy = new Enemy(kind, x, y, x < player.bounds.x, true, player, this, type, weaponType, 0,
                    spawnImmediately, flying);

            for (int i = 0; i < level.monsters.length; i++) {
                if (level.monsters[i] == null) {
                    level.monsters[i] = enemy;
                    return true;
                }
            }
        }

        return false;
    }

    public final void clearArea(final Rect area) {
        Rect hit = new Rect();

        // Kills every monster overlapping area and starts a trail at the top-left of its rect,
        // through the effects reached from level.game.
        for (int i = 0; i < level.monsters.length; i++) {
            if (level.monsters[i] == null) {
                continue;
            }
            if (TileLevel.overlaps(hit = new Rect(level.monsters[i].bounds), area)) {
                level.monsters[i].die();
                level.game.getEffects().spawnTrail(hit.x, hit.y);
            }
        }
    }

    /**
     * Returns the visible screen rect, not the extent of the whole level.
     */
    public final Rect getLevelBounds() {
        return level.getScreenRect();
    }

    public final ParticleSystem getEffects() {
        return effects;
    }

    /**
     * Slot 0 shows the alternate weapon and slot 1 the current one. Icons and level digits are
     * painted only when no swap animation runs. A weapon of 0 shows image 101 in slot 1 and
     * nothing in slot 0. Values 1 to 10 show the slot icon when even, or image 101 in slot 1 when
     * odd, and every nonzero value adds frame weapon-1 of image 98. A current weapon of 3 shows
     * image 101 and digit frame 2.
     */
    private void drawWeaponIcons(final Graphics gx, final int xx, final int yy, final int anchor) {
        final FrameImage frame = GameHelper.loadFrameImage(99);
        final int frameCount = frame.getFrameCount();
        final int[] icons = {102, 100};
        final int[] weapons = {gameData.stats.altWeapon, gameData.stats.weapon};
        final int[] iconX = {xx + 10, xx + 21};
        final int[] iconY = {yy + 1, yy + 3};
        final int[] levelX = {xx + 16, xx + 32 + 2};
        final int[] levelY = {yy + 5, yy + 7};

        if (swapFrame > 0) {
            // Tick to next frame of the swap animation
            if ((GameHelper.getElapsed(1) - swapTime) > 150L) {
                swapTime = GameHelper.getElapsed(1);
                swapFrame++;
            }

            if (swapFrame == frameCount) {
                swapTime = 0L;
                swapFrame = 0;
            }
        }

        GameHelper.loadFrameImage(99).drawFrame(gx, xx, yy, swapFrame, anchor);
        if (swapFrame == 0) {
            for (int i = 0; i < 2; i++) {
                if (weapons[i] == 0) {
                    if (i == 1) {
                        GameHelper.loadFrameImage(101).drawFrame(gx, iconX[i], iconY[i], 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if (weapons[i] < 11) {
                        if (weapons[i] % 2 == 0) {
                            GameHelper.loadFrameImage(icons[i]).drawFrame(gx, iconX[i], iconY[i], 0,
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (i == 1) {
                            GameHelper.loadFrameImage(101).drawFrame(gx, iconX[i], iconY[i], 0,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    GameHelper.loadFrameImage(98).drawFrame(gx, levelX[i], levelY[i], weapons[i] - 1,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * A canvas taller than 160 pixels uses font 0 with font 97 for lives and tile-based margins.
     * Smaller canvases use font 1 for both, with the text near the corner. Lives are padded to two
     * digits, so 7 shows as 07 and 12 stays 12. The score sits right-aligned one font height below
     * label 59.
     */
    private void drawStatus(final Graphics gx) {
        final int font;
        final int livesFont;
        if (GameHelper.getCanvasHeight() > 160) {
            font = 0;
            livesFont = 97;
        } else {
            livesFont = 1;
            font = 1;
        }

        final int tileSize = level.getTileSize();
        final int textX = font == 0 ? tileSize / 4 : 0;
        final int textY = font == 0 ? tileSize / 2 : 2;
        final int iconsX = font == 0 ? GameHelper.loadFont(font).getCharWidth() * 13 / 2
                : GameHelper.loadFont(font).getCharWidth() * 10 / 2;
        final int iconsY = font == 0 ? ((textY - tileSize / 2) + tileSize / 4) : 0;

        final String lives = gameData.stats.lives < 10 ? "0" + gameData.stats.lives : "" + gameData.stats.lives;

        drawWeaponIcons(gx, iconsX, iconsY, Graphics.LEFT | Graphics.TOP);

        GameHelper.loadFont(livesFont).drawString(gx, "1PX" + lives, textX, textY, Graphics.LEFT | Graphics.TOP);
        final BitmapFont scoreFont = GameHelper.loadFont(font);
        scoreFont.drawString(gx, LocalStrings.getInstance().getWords(59), GameHelper.getCanvasWidth(), textY,
                Graphics.RIGHT | Graphics.TOP);
        GameHelper.loadFont(font).drawString(gx, "" + gameData.stats.score, GameHelper.getCanvasWidth(),
                GameHelper.loadFont(font).getHeight() + textY, Graphics.RIGHT | Graphics.TOP);
    }

    public final Player2 getPlayer() {
        return player;
    }

    /**
     * Costs one life; when lives drop below 0 it shows the death screen and returns with deathTime
     * still set. Otherwise it builds a new Player2 at a checked spot and points every monster and
     * the boss at it. The weapon is reset to 0 with its 250 ms delay, and deathTime is cleared.
     */
    private void respawnPlayer() {
        gameData.stats.lives--;
        if (gameData.stats.lives < 0) {
            host.showMessage("gs_Death");
            return;
        }

        Rect spot = player.getLastSafeRect();

        // the last safe spot is unusable, start from the level's start point
        if (level.isPastBoundary(spot.y + spot.height) || (spot.y + spot.height) > (level.tileRows * level.getTileSize())
                || (spot.x == -1 && spot.y == -1)
                || (level.boundMode == 0 && spot.x < level.boundary)
                || (level.boundMode == 2 && (spot.x + spot.width) > level.boundary)) {
            spot = getRespawnPoint();
        }

        // In elevator levels the spot becomes a copy of the elevator rect raised three tiles, at
        // the last safe x, overriding the checks above.
        if (level.elevator != null) {
            final Rect above = new Rect(level.elevator.bounds);
            spot = above;
            above.y -= (level.getTileSize() * 3);
            spot.x = player.getLastSafeRect().x;
        }

        gameData.stats.weapon = 0;
        gameData.stats.shotDelay = 250;
        player = new Player2(level.getTileSize(), this);

        // tell the monsters about the new player
        for (int j = 0; j < level.monsters.length; j++) {
            if (level.monsters[j] != null) {
                level.monsters[j].setTarget(player);
            }
        }

        if (boss != null) {
            boss.player = player;
        }

        player.setPosition(spot.x, spot.y);
        player.respawn();

        deathTime = 0L;
        player.setAction(9);

        clearDirection();
    }

    /**
     * Freezes the world: stops the player, drops all hazards and particles, and stamps eventTime
     * so update completes the exit 1000 ms later. Because levelIndex is zero-based, levelIndex + 2
     * is the next level's one-based number: level 3 has index 2 and exits with code 4.
     */
    private void startExit(final int levelCode, final int newEntry) {
        transitioning = true;
        eventTime = GameHelper.getElapsed(1);

        exiting = true;

        player.stopMoving();

        level.extras = new Vector();
        effects = new ParticleSystem();

        exitLevel = newEntry;

        // 9999 means the next level
        if (levelCode == 9999) {
            exitCode = levelIndex + 2;
        } else {
            exitCode = levelCode;
        }
    }

    /**
     * Starts the player's fire animation and adds hazards built from the player's shot rect. A
     * clinging player shoots the opposite way from where it faces. Weapon 0 enlarges the rect by
     * half, so 16 by 8 becomes 24 by 12. Weapon 5 shrinks it to three quarters and, facing left,
     * shifts it left by the width of frame image 82.
     */
    private void spawnWeaponShot() {
        player.fire();

        final Rect area = new Rect(player.getShotRect());
        boolean direction = player.facingRight;
        if (player.isClinging()) {
            direction = !direction;
        }

        switch (gameData.stats.weapon) {
            case 0:
                area.width = area.width * 3 / 2;
                area.height = area.height * 3 / 2;
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));
                return;

            case 1:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));
                return;

            case 2:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 0, false, 2, this, 0, false, false));
                return;

            case 3:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        1000, false, 0, 82, (byte) 12, false, 4, this, 0, false, false));
                return;

            case 4:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 12, false, 8, this, 0, false, false));
                return;

            case 5:
                area.width = area.width * 3 / 4;
                area.height = area.height * 3 / 4;
                addEntity(new Hazard(area.x + (direction ? 0 : -GameHelper.loadFrameImage(82).getFrameWidth()), area.y, 50, true,
                        area.width, area.height, true, true, direction, 2000, false, 0, 82, (byte) 6, false, 2, this, 0,
                        false, false));
                return;

            case 6:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 11, false, 6, this, 0, false, false));
                return;

            case 7:
            case 8:
                // spread shot: three shots, five for the upgraded one
                addEntity(new Hazard(area.x - 1, area.y - 1, 200, false, area.width, area.height, true, true,
                        direction, 2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));

                int nextX;
                int nextY = 0;
                // The two side shots add plus or minus half a tile to the rect width, or to the
                // height when the height is 0. Weapon 8 adds two more with a quarter tile.
                if (area.width >= 0) {
                    nextX = level.getTileSize() / 2;
                } else {
                    nextX = -level.getTileSize() / 2;
                }
                if (area.height == 0) {
                    nextX = 0;
                    nextY = level.getTileSize() / 2;
                }
                addEntity(new Hazard(area.x - 1, area.y - 1, 200, false, area.width + nextX, area.height + nextY,
                        true, true, direction, 2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));

                nextY = 0;
                if (area.width >= 0) {
                    nextX = -level.getTileSize() / 2;
                } else {
                    nextX = level.getTileSize() / 2;
                }
                if (area.height == 0) {
                    nextX = 0;
                    nextY = -level.getTileSize() / 2;
                }
                addEntity(new Hazard(area.x - 1, area.y - 1, 200, false, area.width + nextX, area.height + nextY,
                        true, true, direction, 2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));
                if (gameData.stats.weapon == 8) {
                    nextY = 0;
                    if (area.width >= 0) {
                        nextX = level.getTileSize() / 4;
                    } else {
                        nextX = -level.getTileSize() / 4;
                    }
                    if (area.height == 0) {
                        nextX = 0;
                        nextY = level.getTileSize() / 4;
                    }
                    addEntity(new Hazard(area.x - 1, area.y - 1, 200, false, area.width + nextX, area.height + nextY,
                            true, true, direction, 2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));

                    nextY = 0;
                    if (area.width >= 0) {
                        nextX = -level.getTileSize() / 4;
                    } else {
                        nextX = level.getTileSize() / 4;
                    }
                    if (area.height == 0) {
                        nextX = 0;
                        nextY = -level.getTileSize() / 4;
                    }
                    addEntity(new Hazard(area.x - 1, area.y - 1, 200, false, area.width + nextX, area.height + nextY,
                            true, true, direction, 2000, false, 0, 82, (byte) 0, false, 1, this, 0, false, false));
                    return;
                }
                break;

            case 9:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 0, false, 2, this, 0, false, true));
                return;

            case 10:
                addEntity(new Hazard(area.x - 1, area.y - 1, 0, false, area.width, area.height, true, true, direction,
                        2000, false, 0, 82, (byte) 0, false, 3, this, 0, false, true));
                break;

            default:
                break;
        }
    }

    /**
     * Skips spawning when the on-screen caps are reached. Each spawner first draws a random
     * number, and a result above 4 ends the whole pass, not just this spawner. A spawner that is
     * due and overlaps the screen adds one enemy to the first free slot, or drops it if none is
     * free. Either way the spawner's timer is restarted.
     */
    private void spawnEnemies() {
        int count = 0;

        final Rect screen = new Rect(level.getScreenRect());

        for (int i = 0; i < level.monsters.length; i++) {
            if (level.monsters[i] != null && TileLevel.overlaps(level.monsters[i].getHitRect(), screen)) {
                count++;
            }
        }
        if (lowMemory && count > MAX_ENEMIES_SAY_LOWMEM) {
            return;
        }
        if (count > MAX_ENEMIES_DEFAULT) {
            return;
        }

        Rect spawnArea;
        for (int i = 0; i < level.spawners.length; i++) {
            if (GameHelper.randomRange(0, 10) > 4) {
                return;
            }

            if (level.spawners[i] == null) {
                continue;
            }

            // wait until the spawner's interval has passed
            if (GameHelper.getElapsed(1) - level.spawners[i].time2 < level.spawners[i].time1) {
                continue;
            }

            if (!TileLevel.overlaps((spawnArea = new Rect(level.spawners[i].bounds)), screen)) {
                continue;
            }

            int x = spawnArea.x;
            // With arg3 of 0, the enemy enters from the side the spawn area sticks out past; when
            // it sticks out both ways, boundMode 2 picks the left. An area fully inside the screen
            // spawns nothing. Any other arg3 spawns at the area's own x.
            switch (level.spawners[i].arg3) {
                case 0: {
                    // enter from the side of the screen that the spawn area reaches past
                    final boolean leftOut = spawnArea.x < screen.x;
                    final boolean rightOut = (spawnArea.x + spawnArea.width) > (screen.x + screen.width);
                    final boolean fromLeft;
                    if (leftOut && rightOut) {
                        fromLeft = level.boundMode == 2;
                    } else if (leftOut || rightOut) {
                        fromLeft = leftOut;
                    } else {
                        continue;
                    }

                    if (fromLeft) {
                        // From the left, the sprite's right edge ends one tile inside the screen:
                        // screen x 100, frame width 32 and tile 16 give x=84. From the right, x is
                        // one tile inside the right edge.
                        x = screen.x - GameHelper.loadFrameImage(level.spawners[i].kind).getFrameWidth() + level.getTileSize();
                    } else {
                        x = screen.x + screen.width - level.getTileSize();
                    }
                    break;
                }
                default:
                    break;
            }

            final Enemy enemy = new Enemy(level.spawners[i].kind, x, spawnArea.y, x < player.bounds.x, true, player,
                    this, (byte) level.spawners[i].arg1, (byte) level.spawners[i].arg2, 0, false, false);

            for (int j = 0; j < level.monsters.length; j++) {
                if (level.monsters[j] == null) {
                    level.monsters[j] = enemy;
                    break;
                }
            }

            level.spawners[i].time2 = GameHelper.getElapsed(1) + GameHelper.randomRange(0, 2000);
        }
    }

    /**
     * Ignored while a swap animation runs or the player is in state 8. Otherwise it starts the
     * animation, exchanges the current and alternate weapons, and sets the fire delay for the new
     * current weapon.
     */
    private void swapWeapon() {
        // wait for the swap animation to finish
        if (swapFrame > 0) {
            return;
        }

        if (player.state == 8) {
            return;
        }

        swapTime = GameHelper.getElapsed(1);
        swapFrame++;

        final byte current = gameData.stats.weapon;
        gameData.stats.weapon = gameData.stats.altWeapon;
        gameData.stats.altWeapon = current;

        applyWeaponSpeed();
    }

    /**
     * Scatters 10 fragments for a friendly blast or 5 otherwise, at random points in a two-tile
     * square centred on the point. Lifetimes run 300 to 700 ms, doubled while the current weapon
     * is 4. The direction components are random multiples of a sixteenth of a tile, from -2 to 2.
     */
    void spawnExplosion(final int px, final int py, final boolean friendly) {
        final Rect area = new Rect();
        area.x = px - level.getTileSize();
        area.width = level.getTileSize() * 2;
        area.y = py - level.getTileSize();
        area.height = level.getTileSize() * 2;

        for (int i = 0; i < (friendly ? 10 : 5); i++) {
            final int lifetimeMillis = GameHelper.randomRange(300, 700) * (gameData.stats.weapon == 4 ? 2 : 1);
            addEntity(new Hazard(GameHelper.randomRange(area.x, area.x + area.width),
                    GameHelper.randomRange(area.y, area.y + area.height), lifetimeMillis / 3, false,
                    GameHelper.randomRange(-2, 2) * level.getTileSize() / 16,
                    GameHelper.randomRange(-2, 2) * level.getTileSize() / 16, true, friendly, true, lifetimeMillis,
                    false, 0, 85, (byte) 0, false, 1, this, 0, false, false));
        }
    }

    /**
     * Adds four fragments at the four diagonal corners around the point, offset by the frame width
     * and image height of image 1000. Each moves half a tile outward on both axes.
     */
    void spawnDebris(final int px, final int py) {
        final int deltaX = GameHelper.loadFrameImage(1000).getFrameWidth();
        final int deltaY = GameHelper.loadFrameImage(1000).getImageHeight();
        addEntity(new Hazard(px + deltaX, py - deltaY, 100, false, level.getTileSize() / 2, -level.getTileSize() / 2,
                true, true, true, 300, false, 0, 1000, (byte) 0, false, 2, this, 0, false, false));
        addEntity(new Hazard(px - deltaX, py - deltaY, 100, false, -level.getTileSize() / 2, -level.getTileSize() / 2,
                true, true, false, 300, false, 0, 1000, (byte) 0, false, 2, this, 0, false, false));

        final int deltaX2 = GameHelper.loadFrameImage(1000).getFrameWidth();
        final int deltaY2 = GameHelper.loadFrameImage(1000).getImageHeight();
        addEntity(new Hazard(px + deltaX2, py + deltaY2, 100, false, level.getTileSize() / 2, level.getTileSize() / 2,
                true, true, true, 300, false, 0, 1000, (byte) 0, false, 2, this, 0, false, false));
        addEntity(new Hazard(px - deltaX2, py + deltaY2, 100, false, -level.getTileSize() / 2, level.getTileSize() / 2,
                true, true, false, 300, false, 0, 1000, (byte) 0, false, 2, this, 0, false, false));
    }

    /**
     * Sets shotDelay for the current weapon. Canvases 128 pixels wide or less get slower fire for
     * weapons 1, 2, 7 and 8, and any other weapon value leaves the delay unchanged.
     */
    private void applyWeaponSpeed() {
        final boolean smallScreen = GameHelper.getCanvasWidth() <= 128;
        switch (gameData.stats.weapon) {
            case 0:
                gameData.stats.shotDelay = 250;
                return;
            case 1:
                gameData.stats.shotDelay = smallScreen ? 200 : 100;
                return;
            case 2:
                gameData.stats.shotDelay = smallScreen ? 250 : 100;
                return;
            case 3:
                gameData.stats.shotDelay = 600;
                return;
            case 4:
                gameData.stats.shotDelay = 500;
                return;
            case 5:
                gameData.stats.shotDelay = 1000;
                return;
            case 6:
                gameData.stats.shotDelay = 700;
                return;
            case 7:
                gameData.stats.shotDelay = smallScreen ? 500 : 300;
                return;
            case 8:
                gameData.stats.shotDelay = smallScreen ? 500 : 300;
                return;
            case 9:
                gameData.stats.shotDelay = 250;
                return;
            case 10:
                gameData.stats.shotDelay = 250;
                break;
            default:
                break;
        }
    }

    /**
     * Value 0 is a bonus for the player. Picking up the weapon already held upgrades it by one, so
     * 7 becomes 8, the five-shot spread. Picking up the weapon one below the current one is
     * ignored, so 8 keeps 8 when 7 is collected. Anything else replaces the weapon and updates its
     * fire delay.
     */
    private void selectWeapon(final byte shotType) {
        if (shotType == 0) {
            player.collectBonus();
            return;
        }
        // picking up the current weapon upgrades it
        if (gameData.stats.weapon == shotType) {
            gameData.stats.weapon++;
            applyWeaponSpeed();
            return;
        }
        if (shotType != gameData.stats.weapon - 1) {
            gameData.stats.weapon = shotType;
            applyWeaponSpeed();
        }
    }

    /**
     * Uses the level's start rect moved up by the width of the player's hit rect; the start rect
     * is changed in place.
     */
    private Rect getRespawnPoint() {
        final Rect start = level.getStartRect();
        start.y -= player.getHitRect().width;
        return start;
    }

    public final Object getResource(final String uri) {
        return host.getResource(uri);
    }

    /**
     * Resumes timer 1, which the pause paths stop. When an overlay is dismissed it also shows hint
     * 58 again.
     */
    public final void close() {
        GameHelper.resumeTimer(1);

        if (overlay != null) {
            overlay = null;
            GameHelper.showHint(LocalStrings.getInstance().getWords(58));
        }
    }

    /**
     * Swaps the overlay for a named screen, with switching set so update and draw pause meanwhile.
     * An empty name closes the overlay and opens the epilogue when levelIndex is 19. Menu or
     * splash requests from a GameScreen not in state 16 reopen the pause menu. Names it does not
     * map, including a menu request over a MainMenuScreen, go to the host.
     */
    public final void showMessage(final String cType) {
        switching = true;

        if (cType == "") {
            close();

            if (levelIndex == 19) {
                showMessage("gs_Epilogue");
            }

            switching = false;
            return;
        }

        String nextName = "";
        if (overlay != null && ((cType == "gs_Menu") || (cType == "gs_Splash")) && (overlay instanceof GameScreen)
                && (((GameScreen) overlay).state != 16)) {
            nextName = "gs_MultiState";
        }
        if (overlay != null) {
            overlay = null;
        }

        if (nextName.equals("gs_MultiState") && ((cType == "gs_Menu") || (cType == "gs_Splash"))) {
            overlay = new MainMenuScreen(this, player.dead);
        } else if (cType == "gs_Help") {
            overlay = new GameScreen(this, 1, 0);
        } else if (cType == "gs_Options") {
            host.fromMenu = false;
            overlay = new GameScreen(this, 3, 0);
        } else if (cType == "gs_QuitConfirm") {
            overlay = new GameScreen(this, 16, 1);
        } else if (cType == "gs_MoreGamesQuitConfirm") {
            overlay = new GameScreen(this, 19, 1);
        } else if (cType == "ss_PauseMenu") {
            clearDirection();
            overlay = new MainMenuScreen(this, player.dead);
        }

        // not handled here, pass the request on to the application
        if (overlay == null) {
            switching = false;
            host.showMessage(cType);
        }

        switching = false;
    }

    /**
     * Debug text with the current overlay and boss.
     */
    public final String toString() {
        return "(sidescrolling, m_gameState " + overlay + ", m_boss " + boss + ")";
    }
}
