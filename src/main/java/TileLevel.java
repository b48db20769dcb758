/*
 * Loads a tile map and its per-tile flags and level elements from packed resources, then acts as
 * the level model for a side-scrolling screen. load must run first: it reads the tile size, grid
 * size and frame indices, then calls loadLevelData, which writes the flags into the same tiles and
 * fills the typed element arrays group by group. updateCamera sets cameraX/cameraY and
 * deltaX/deltaY, which drawBackground later uses for parallax, and getScreenRect turns the camera
 * into a level-space view rectangle used for drawing, despawning and getStartRect. boundMode and
 * boundary limit both the camera and moveEntity, which resolves actor movement against flag bits
 * in the tiles.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A tile based level: loads the map and its elements, moves the camera,
// resolves tile collisions and draws the tiles and the background.
final class TileLevel implements BattleHandler {
  // Whether the level renderer follows the camera and draws the map.
  public boolean followCamera = true;
  
  // Extra elements of the level.
  Vector extras;

  // Level elements.
  Element spawn, exit;
  
  // The enemies on the map.
  Enemy[] monsters;
  
  // The exits on the map.
  Element[] exits;
  
  // The blocks on the map.
  AnimatedSprite[] blocks;
  
  // The bridges on the map.
  AnimatedSprite bridges[][];

  // The moving sprites on the map.
  AnimatedSprite actors[];
  
  // The elevator sprite.
  AnimatedSprite elevator;
  
  // Settings for the level background.
  LevelSettings background;
  
  // The rails located on the map.
  Element rails[];
  
  // The spawners.
  Element[] spawners;
  
  // Sprite slots for the weapon pickups.
  AnimatedSprite[] pickups;
  
  // The tile sheet of the level.
  protected FrameImage tileSheet;
  
  // The tile data for the level.
  protected RecordState[] tiles;

  // An integer that holds the number of columns of tiles.
  protected int tileCols;
  
  // An integer that holds the number of rows of tiles.
  protected int tileRows;
  
  // The width of a tile.
  protected int tileSize;
  
  // Stores the loaded level's name.
  protected String levelName;
  
  // The renderer for the level.
  protected LevelRenderer renderer;
  
  // The screen that displays the game.
  protected SideScrollingScreen game;
  
  // The size of the view port for this level.
  protected Rect viewport;
  
  // The position of the camera for this level.
  protected int cameraX, cameraY;
  
  // The gravity for the level.
  protected int gravity;
  
  // Offsets that center a level smaller than the viewport.
  protected int offsetX, offsetY;
  
  // A starter for the timer.
  protected long timerStart;
  
  // The length of the timer.
  protected long timerLength;
  
  // Stored for when using the clips of the levels.
  protected Rect savedClip;
  
  // The current drawing location for the x on the screen relative to camera.
  public int drawOffsetX;
  
  // The current drawing location for the y on the screen relative to camera.
  public int drawOffsetY;
  
  // If the level is the title menu display.
  public boolean isTitle = false;

  // Background scroll offset and the camera movement of the last update.
  public int parallaxX, deltaX, deltaY;
  /**
   * Read from element type 12; loadLevelData resets it to -1. updateCamera treats 0 as a left
   * limit on cameraX, 2 as a limit on the camera's right edge and 1 as a limit on the camera's
   * lower edge, and -1 matches none of them.
   */
  public byte boundMode;
  /**
   * Level coordinate that the active boundMode limits against; updateCamera moves it along with
   * the camera, and moveEntity clamps actors to it in modes 0 and 2.
   */
  public int boundary;
  // When true, camera stops moving horizontally.
  public boolean lockX;
  /**
   * When true, updateCamera leaves cameraY unchanged, so deltaY becomes 0 or keeps following only
   * lastY.
   */
  public boolean lockY;
  
  /**
   * tileSheet, tiles and renderer stay null until load runs. cameraX starts at -1, so the first
   * updateCamera sees a previous value that is not positive and reports deltaX 0.
   */
  public TileLevel(Rect drawArea, int tileSize, SideScrollingScreen parent) {
    tileSheet = null;
    tiles = null;
    renderer = null;
    game = parent;
    this.tileSize = tileSize;
    viewport = new Rect(drawArea);
    cameraX = -1;
    cameraY = 0;
    gravity = 1;
    timerStart = 0;
    timerLength = 0;
    drawOffsetX = 0;
    drawOffsetY = 0;
    parallaxX = 0;
    deltaX = 0;
    deltaY = 0;
    boundary = 0;
    lockX = false;
    lockY = false;
    savedClip = new Rect();
  }

  public final int getTileCols() {
    return tileCols;
  }

  public final int getTileRows() {
    return tileRows;
  }

  public final int getTileSize() {
    return tileSize;
  }

  // True when the two rectangles share part of their horizontal range.
  static boolean overlapsX(Rect a, Rect b) {
    if(a.x > b.x + b.width) {
      return false;
    }
    if(a.x + a.width < b.x) {
      return false;
    }
    return true;
  }

  /**
   * Vertical counterpart of overlapsX; edges that exactly meet count as overlapping because the
   * rejections use strict comparisons, e.g. a.y 0 with height 16 against b.y 16 returns true.
   */
  static boolean overlapsY(Rect a, Rect b) {
    if(a.y > b.y + b.height) {
      return false;
    }
    if(a.y + a.height < b.y) {
      return false;
    }
    return true;
  }

  // True when the two rectangles touch or overlap.
  public static boolean overlaps(Rect a, Rect b) {
    // Edges are inclusive: a.x 0 with width 16 against b.x 16 passes every test, so a tile right
    // beside an actor's box registers as touching in moveEntity.
    if(a.x > b.x + b.width) {
      return false;
    }
    if(a.y > b.y + b.height) {
      return false;
    }
    if(a.x + a.width < b.x) {
      return false;
    }
    if(a.y + a.height < b.y) {
      return false;
    }
    return true;
  }

  // True when the rectangle lies completely inside the visible area.
  final boolean containsView(Rect b) {
    Rect viewZone;
    // getScreenRect builds a new Rect, so it is fetched once here and reused for all four edge
    // tests.
    if(((viewZone = getScreenRect()).x) > (b.x)) {
      return false;
    }
    if(((viewZone).y) > (b.y)) {
      return false;
    }
    if(((viewZone).x + (viewZone).width) < (b.x + b.width)) {
      return false;
    }
    if(((viewZone).y + (viewZone).height) < (b.y + b.height)) {
      return false;
    }
    return true;
  }

  // The visible area in level coordinates.
  public final Rect getScreenRect() {
    // The result's x works out to cameraX minus offsetX: a 160-pixel-wide map in a 176 viewport
    // has offsetX 8 and cameraX 0, giving x -8, so the centering margin maps to negative level
    // coordinates; width and height stay the viewport's.
    Rect r = new Rect(viewport);
    int tempX = viewport.x + offsetX;
    int tempY = viewport.y + offsetY;

    r.x += -tempX + cameraX;
    r.y += -tempY + cameraY;
    return r;
  }

  // Draws the scrolling background selected by the level settings.
  private void drawBackground(Graphics g) {
    int tempX;
    int tempY;
    int drawX;

    // r is the view in level space, while tempX/tempY are the screen position of the level origin;
    // adding them to level coordinates gives screen coordinates.
    Rect r = getScreenRect();
    tempX = viewport.x + offsetX - cameraX;
    tempY = viewport.y + offsetY - cameraY;
    // Clearing to black first keeps any area that the chosen mode does not paint black.
    g.setColor(0);
    g.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
    
    if(background.mode == 0) {
      // Repeating tile background.
      parallaxX -= deltaX / 4;
      // Keeps parallaxX close to one frame width: an exact multiple resets it to 0, otherwise one
      // width is added or removed, e.g. width 32 and parallaxX -40 gives -8.
      if((parallaxX)%(GameHelper.loadFrameImage(background.tileA).getFrameWidth()) == 0) {
        parallaxX = 0;
      } else if((parallaxX) < -GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
        parallaxX += GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      } else if((parallaxX) > GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
        parallaxX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      }
      // The loop has no body; it only steps drawX left by frame widths until it is at or before
      // the view's left edge, so the first copy covers that edge.
      for(drawX = r.x + parallaxX; (drawX) > (r.x); drawX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
      }
      // Places the image so its bottom meets the bottom of the map, raised by background.offsetY,
      // then converted to screen y.
      tempY = (tileRows * tileSize) - GameHelper.loadFrameImage(background.tileA).getImageHeight() + tempY - background.offsetY;
      while((drawX) < (r.x + r.width)) {
        GameHelper.loadFrameImage(background.tileA).drawFrame(g, drawX + tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
        drawX += GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      }

      // When the image starts below the top of the screen, the strip above it is filled with the
      // settings' color.
      if(tempY > 0) {
        g.setColor(background.red, background.green, background.blue);
        g.fillRect(0, 0, viewport.width, tempY);
      }
    } else if(background.mode == 1) {
      // This mode scrolls by one tileSize on every draw call, regardless of camera movement, and
      // wraps after one image height.
      parallaxX -= tileSize;
      if((parallaxX) < -GameHelper.loadFrameImage(background.tileA).getImageHeight()) {
        parallaxX += GameHelper.loadFrameImage(background.tileA).getImageHeight();
      }
      // Starts at -parallaxX, which is not negative, steps up by image heights to at or above the
      // top, then tiles downward at screen x tempX.
      for(tempY = -parallaxX; (tempY) > (0); tempY -= GameHelper.loadFrameImage(background.tileA).getImageHeight()) {
      }
      while((tempY) < (viewport.height)) {
        GameHelper.loadFrameImage(background.tileA).drawFrame(g, tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
        tempY += GameHelper.loadFrameImage(background.tileA).getImageHeight();
      }
    } else if(background.mode == 2) {
      // Repeating background alternating normal and mirrored tiles.
      parallaxX -= deltaX / 4;
      // The repeat period is two frame widths because each step draws a normal copy and a mirrored
      // copy side by side.
      int temp = GameHelper.loadFrameImage(background.tileA).getFrameWidth() * 2;
      if((parallaxX) % (temp) == 0) {
        parallaxX = 0;
      } else if((parallaxX) < -temp) {
        parallaxX += temp;
      } else if((parallaxX) > temp) {
        parallaxX -= temp;
      }
      for(drawX = r.x + parallaxX; (drawX) > (r.x); drawX -= temp) {
      }
      // Centers the image vertically on the map's height, then converts to screen y.
      tempY = ((tileRows * tileSize) / 2) - (GameHelper.loadFrameImage(background.tileA).getImageHeight() / 2) + tempY;
      while((drawX) < (r.x + r.width)) {
        GameHelper.loadFrameImage(background.tileA).drawFrame(g, drawX + tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
        GameHelper.loadFrameImage(background.tileA).drawFrameFlipped(g, drawX + GameHelper.loadFrameImage(background.tileA).getFrameWidth() + tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
        drawX += temp;
      }

      // Color bands fill above and below the image when it does not reach the map's top or bottom
      // edge.
      if((tempY) > (0)) {
        g.setColor(background.red, background.green, background.blue);
        if((tempY) > (r.y)) {
          g.fillRect(0 + 0, 0 + 0, 0 + viewport.width, 0 + tempY);
        }
      }
      if((tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight()) < (tileRows * tileSize)) {
        g.setColor(background.red, background.green, background.blue);
        if(r.y + r.height > (tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight())) {
          g.fillRect(0, tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight(), viewport.width, r.y + r.height - tempY - GameHelper.loadFrameImage(background.tileA).getImageHeight());
        }
      }
    } else if(background.mode == 3){
      // Two stacked tiles scrolling horizontally.
      parallaxX -= deltaX / 4;
      // temp is the combined height of tileA stacked over tileB and decides whether the map
      // extends below the stack.
      int temp = GameHelper.loadFrameImage(background.tileA).getImageHeight() + GameHelper.loadFrameImage(background.tileB).getImageHeight();
      if((parallaxX) % (GameHelper.loadFrameImage(background.tileA).getFrameWidth()) == 0) {
        parallaxX = 0;
      } else if((parallaxX) < -GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
        parallaxX += GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      } else if((parallaxX) > GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
        parallaxX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      }
      for(drawX = r.x + parallaxX; (drawX) > (r.x); drawX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
      }
      // The stack's top sits background.offsetY below the map's top, in screen space.
      tempY = tempY + background.offsetY;
      while((drawX) < (r.x + r.width)) {
        GameHelper.loadFrameImage(background.tileA).drawFrame(g, drawX + tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
        GameHelper.loadFrameImage(background.tileB).drawFrame(g, drawX + tempX, tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight(), 0, Graphics.LEFT | Graphics.TOP);
        drawX += GameHelper.loadFrameImage(background.tileA).getFrameWidth();
      }

      if(tempY > 0) {
        g.setColor(background.red, background.green, background.blue);
        g.fillRect(0 + 0, 0 + 0, 0 + viewport.width, 0 + tempY);
      }
      if(tempY + temp < tileRows * tileSize) {
        // The alternate color fills from the bottom of tileA downward when the stack ends above
        // the map's bottom.
        g.setColor(background.altRed, background.altGreen, background.altBlue);
        if(r.y + r.height > (tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight())) {
          g.fillRect(0 + 0, tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight(), 0 + viewport.width, 0 + r.height - (tempY + GameHelper.loadFrameImage(background.tileA).getImageHeight()));
        }
      }
    } else if(background.mode == 4) {
      // Repeating the background vertically.
      parallaxX -= deltaY / 4;
      // Wraps by image height, since this mode scrolls with deltaY instead of deltaX.
      int temp = GameHelper.loadFrameImage(background.tileA).getImageHeight();
      if((parallaxX) % (temp) == 0) {
        parallaxX = 0;
      } else if((parallaxX) < -temp) {
        parallaxX += temp;
      } else if((parallaxX) > temp) {
        parallaxX -= temp;
      }

      for(drawX = r.x; (drawX) > (r.x); drawX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
      }
      // Steps the first row to at or above the screen top; the nested loops then fill each row,
      // and drawX is set back to r.x after every row.
      for(tempY = tempY - parallaxX; (tempY) > (0); tempY -= GameHelper.loadFrameImage(background.tileA).getImageHeight()) {
      }
      while(tempY < r.y + r.height) {
        while(drawX < r.x + r.width) {
          GameHelper.loadFrameImage(background.tileA).drawFrame(g, drawX + tempX, tempY, 0, Graphics.LEFT | Graphics.TOP);
          drawX += GameHelper.loadFrameImage(background.tileA).getFrameWidth();
        }
        for(drawX = r.x; drawX > r.x; drawX -= GameHelper.loadFrameImage(background.tileA).getFrameWidth()) {
        }
        tempY += GameHelper.loadFrameImage(background.tileA).getImageHeight();
      }
    } else if(background.mode == 5) {
      // Draws image 112 every 15 pixels from level x 0 up to under 176, at level y 184, shifted to
      // the screen by tempX/tempY.
      for(int xr = 0; xr < 176; xr += 15) {
        GameHelper.loadFrameImage(112).drawFrame(g, tempX + xr, tempY + 192 - 8, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  // Centers the camera on the given point, within the level and the boundary mode.
  public final void updateCamera(int newX, int newY) {
    // The previous camera values are kept so deltaX/deltaY can be computed at the end.
    int lastX = cameraX;
    int lastY = cameraY;
    int width = viewport.width;
    if(!lockX) {
      // A map narrower than the viewport pins the camera at 0; the offsetX set in load then
      // centers the map.
      if(width > tileCols * tileSize) {
        cameraX = 0;
      } else {
        // Centers on newX: a 176-wide viewport and newX 300 give cameraX 212 before clamping.
        cameraX = newX - (width / 2);
        if((cameraX) < (0)) {
          cameraX = 0;
        }
        
        // If the boundary mode is for a left bound and the camera move is less we prevent it
        // from moving.
        if(boundMode == 0){
          if((cameraX) < (boundary)) {
            cameraX = boundary;
          }
        // For a right bound, keep the camera's right edge at or before the boundary.
        } else if(boundMode == 2){
          // In mode 2 the camera's right edge may not pass boundary; when boundary is not wider
          // than the viewport, boundary is moved out to the camera's right edge instead.
          if(((cameraX) + (width)) > (boundary)){
              if((boundary - width) > 0){
                  cameraX = boundary - width;
              } else {
                  boundary = cameraX + width;
              }
          }
        }
      
        // The map's right edge is applied last, so it overrides the boundary: 50 columns of 16
        // pixels with width 176 allow cameraX at most 624.
        if(((cameraX) + (width)) >= (tileCols * tileSize)) {
          cameraX = (tileCols * tileSize) - width;
        }
      }
    }
    int height = viewport.height;
    if(!lockY) {
      if(height > tileRows * tileSize) {
        cameraY = 0;
      } else {
        cameraY = newY - (height / 2);
        if((cameraY) < (0)) {
          cameraY = 0;
        }
        // Mode 1 limits the camera's lower edge the same way mode 2 limits its right edge.
        if(boundMode == 1 && ((cameraY) + (height)) > (boundary)) {
          if(boundary - height > 0) {
            cameraY = boundary - height;
          } else {
            boundary = cameraY + height;
          }
        }
        if(((cameraY) + (height)) >= (tileRows * tileSize)) {
          cameraY = (tileRows * tileSize) - height;
        }
      }
    }
    
    // Move the boundary along with the camera.
    if(boundMode == 0){
      // Mode 0 raises boundary to cameraX, so later updates are held at or right of that x by the
      // left-bound check above; modes 2 and 1 lower boundary to the camera's right or lower edge
      // whenever that edge is at or before it.
      if((cameraX) > (boundary)){
        boundary = cameraX;
      }
    } else if(boundMode == 2){
      if(((cameraX) + (width)) <= (boundary)){
        boundary = cameraX + width;
      }
    } else if(boundMode == 1){
      if(((cameraY) + (height)) <= (boundary)){
        boundary = cameraY + height;
      }
    }   
    
    // Track the camera movement since the last update.
    if((lastX) > (0)) {
      deltaX = cameraX - lastX;
    } else {
      deltaX = 0;
    } if((lastY) > (0)) {
      deltaY = cameraY - lastY;
    } else {
      deltaY = 0;
    }
    
    // Let the renderer follow the camera.
    if(!isTitle && followCamera){
      // load builds a renderer only for non-title levels and sets it to null otherwise, so the
      // isTitle check keeps this call off a null renderer.
      renderer.setCamera(cameraX, cameraY);
    }
  }

  final void startTimer(int duration) {
    // Start and length are both in GameHelper.getElapsed(1) units; isScrolling compares the
    // elapsed time against them.
    timerStart = GameHelper.getElapsed(1);
    timerLength = duration;
  }

  // True while the timer is still running.
  final boolean isScrolling() {
    // A length of 0, the constructor's default, makes this false immediately.
    return((GameHelper.getElapsed(1) - (timerStart)) < (timerLength) ? true : false);
  }

  // Saves the current clip and limits drawing to the viewport.
  final void beginClip(Graphics g) {
    // The old clip is held in the single savedClip, so a second beginClip before endClip
    // overwrites it; calls need to be paired.
    savedClip.x = g.getClipX();
    savedClip.y = g.getClipY();
    savedClip.width = g.getClipWidth();
    savedClip.height = g.getClipHeight();
    g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
  }

  // Restores the clip saved by beginClip.
  final void endClip(Graphics g) {
    g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
  }

  // Draws the background and the visible tiles.
  final void drawTiles(Graphics g) {
    if(background.enabled) {
      drawBackground(g);
    }

    // Screen position of the level origin; tile (j, i) is drawn at tempX + j * tileSize, tempY + i
    // * tileSize.
    int tempX = viewport.x + offsetX - cameraX;
    int tempY = viewport.y + offsetY - cameraY;

    // First visible column and row come from integer division of the camera position.
    int cols, startCol = cameraX / tileSize;
    int rows, startRow = cameraY / tileSize;

    // Draw the boss over a black screen when it is active.
    if(game.boss != null && game.boss.shieldDone == true) {
      g.setColor(0);
      g.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
      game.boss.render(g);
    }
    
    // Skip tile rendering if the menu screen is on.
    if(isTitle) {
      return;
    }
    
    // One extra column and two extra rows cover partly visible tiles: a 176 by 192 viewport with
    // 16-pixel tiles spans 12 columns and 14 rows.
    cols = (viewport.width / tileSize) + 1;
    rows = (viewport.height / tileSize) + 2;

    // Let the renderer draw the map unless the boss is shown.
    if(followCamera == true && (game.boss == null || game.boss.shieldDone == false)) {
      // The renderer receives the viewport shifted by the centering offsets.
      Rect r = new Rect(viewport);
      r.x += offsetX;
      r.y += offsetY;
      renderer.renderBackground(g, r, cameraX, cameraY);
    } else {
      for(int i = startRow; i < (startRow + rows) && i < tileRows; i++) {
        for(int j = startCol; j < (startCol + cols); j++) {
          // Cells past the end of the tile array, or with a frame index above the sheet's frame
          // count such as the 9999 that load stores for out-of-range indices, are filled black.
          if((j + (i * tileCols)) < tiles.length && tiles[j + (i * tileCols)].count <= tileSheet.getFrameCount()) {
            tileSheet.drawFrame(g, tempX + (j * tileSize), tempY + (i * tileSize), tiles[j + (i * tileCols)].count, Graphics.LEFT | Graphics.TOP);
          } else {
            g.setColor(0);
            g.fillRect(tempX + (j * tileSize), tempY + (i * tileSize), tileSize, tileSize);
          }
        }
      }
    }
  }

  // Paints black borders around the level when it is smaller than the viewport.
  final void drawBorders(Graphics g) {
    // When the map is smaller than the view, black bars cover the rest: 176 pixels of width with
    // 10 columns of 16 gives i = 8 on each side; vertically the bars run from the viewport top to
    // the map's top on screen and from the map's bottom to the viewport bottom.
    int tempY = viewport.y + offsetY - cameraY;
    if(((viewport.width / tileSize)) + (1) > (tileCols)) {
      int i = (viewport.width - (tileCols * tileSize)) / 2;
      g.setColor(0);
      g.fillRect(viewport.x, viewport.y, i, viewport.height);
      g.fillRect((viewport.x + viewport.width) - i, viewport.y, i, viewport.height);
    }
    if(((viewport.height / tileSize)) + (1) > (tileRows)) {
      g.setColor(0);
      g.fillRect(viewport.x, viewport.y, viewport.width, tempY - viewport.y);
      int i = tempY + (tileRows * tileSize);
      g.fillRect(viewport.x, i, viewport.width, viewport.y + viewport.height - i);
    }
  }

  // Draws an actor relative to the camera, optionally adding the centering offset.
  final void drawEntity(Graphics g, Actor e, boolean asap) {
    // Without asap the offset is only viewport minus camera; asap adds the centering offsets. The
    // results stay in the public drawOffset fields even when e is null and nothing is drawn.
    drawOffsetX = viewport.x - cameraX;
    if(asap) {
      drawOffsetX += offsetX;
    }
    drawOffsetY = viewport.y - cameraY;
    if(asap) {
      drawOffsetY += offsetY;
    }
    if(e != null) {
      e.draw(g, drawOffsetX, drawOffsetY);
    }
  }

  // Draws a frame at level coordinates, optionally adding the centering offset and mirroring it.
  final void drawFrame(Graphics g,
                               int px,
                               int py,
                               FrameImage sheet,
                               int frame,
                               boolean flipped,
                               boolean mirrored) {
    // Here flipped decides whether the centering offsets are added, as asap does in drawEntity,
    // while mirrored selects drawFrameFlipped.
    drawOffsetX = viewport.x - cameraX;
    if(flipped){
      drawOffsetX += offsetX;
    }
    drawOffsetY = viewport.y - cameraY;
    if(flipped){ 
      drawOffsetY += offsetY;
    }
    if(!mirrored) {
      sheet.drawFrame (g, drawOffsetX+px, drawOffsetY+py, frame, Graphics.LEFT|Graphics.TOP);
    } else {
      sheet.drawFrameFlipped(g, drawOffsetX+px, drawOffsetY+py, frame, Graphics.LEFT|Graphics.TOP);
    }

  }

  // Checks whether any tile under the rectangle has one of the given flags.
  public final boolean hasTileFlag(Rect r, byte mask) {
    Rect tempRect = new Rect(r);
    
    // Handle bounds.
    if(((tempRect).x) < (0)) {
      tempRect.width -= Math.abs(tempRect.x);
      tempRect.x = 0;
    } else if(((tempRect).x + (tempRect).width) > ((tileCols * tileSize))) {
      tempRect.width = (tileCols * tileSize) - (tempRect).x;
    }
    if(((tempRect).y) < (0)) {
      tempRect.height -= Math.abs(tempRect.y);
      tempRect.y = 0;
    } else if(((tempRect).y + (tempRect).height) > ((tileRows * tileSize))) {
      tempRect.height = (tileRows * tileSize) - (tempRect).y;
    }

    Rect v = new Rect();
    // Converts to tiles; the span grows by one when x is not tile-aligned, and the loops run
    // inclusive of v.x + v.width, so x 20 with width 16 and 16-pixel tiles scans columns 1 to 3.
    v.x = tempRect.x / tileSize;
    if((v.x) < (0)) {
      v.x = 0;
    }
    v.y = tempRect.y / tileSize;
    if((v.y) < (0)) {
      v.y = 0;
    }
    v.width = tempRect.width / tileSize;
    if(((tempRect).x % tileSize) != 0) {
      v.width++;
    }
    // The column span is capped so v.x + v.width stays below tileCols; rows are capped only to
    // tileRows, and the flattened index check in the loop rejects a row past the end.
    if(((v.x) + (v.width)) >= (tileCols)) {
      v.width = (tileCols - (v.x)) - 1;
    }
    v.height = tempRect.height / tileSize;
    if(((tempRect).y % tileSize) != 0) {
      v.height++;
    }
    if(((v.y) + (v.height)) > (tileRows)) {
      v.height = (tileRows - (v.y));
    }

    // Iterate.
    for(int i = v.y; i <= (v.y + v.height); i++) {
      for(int j = v.x; j <= (v.x + v.width); j++) {
        int offset;
        // Returns at the first tile whose flag shares any bit with mask; an empty scan returns
        // false.
        if(((offset = j + (i * tileCols)) < ((tileCols * tileRows)) && (tiles[(offset)].flag & (mask)) != 0)) {
          return true;
        }
      }
    }

    return false;
  }

  // Moves an actor by its velocity, applying gravity and resolving collisions with the tiles.
  final void moveEntity(Actor actor,
                               boolean doFly,
                               boolean skipLanding,
                               boolean ignoreEventTiles) {
    // actor.x and actor.y act as per-call movement; gravity adds to y only when both visible and
    // ignoreGravity are false.
    if(((!actor.visible) && (!actor.ignoreGravity))) {
      actor.y += (gravity);
    }
    // doFly moves the bounds by the movement with no collision tests or clamping.
    if(doFly) {
      actor.bounds.x += (actor.x);
      actor.bounds.y += (actor.y);
      return;
    }

    Rect rect1;
    // bounds first holds the map size in tiles and is reused below as the range of tiles to scan.
    Rect bounds = rect1 = new Rect();
    rect1.x = rect1.y = 0;
    bounds.width = tileCols;
    bounds.height = tileRows;

    // Downward movement is capped at one tileSize per call: with 16-pixel tiles, y 20 becomes 16.
    if(((actor).y) > ((tileSize))) {
      actor.y = tileSize;
    }
    // mode collects the flag bits that can affect this move: 16 always, 1 when moving right, 2
    // when moving left, 8 when falling, 4 when falling unless ignoreEventTiles, and 32 always;
    // moving right while falling gives 16+1+8+4+32 = 61.
    byte mode = 16;
    if(((actor).x) > (0)) {
      mode = 17;
    }
    if(((actor).x) < (0)) {
      mode |= 2;
    }
    if(((actor).y) > (0)) {
      mode |= 0x08;
    }
    if(((actor).y) > (0) && !ignoreEventTiles) {
      mode |= 4;
    }
    mode |= 0x20;
    boolean moveHorizontal = false;
    // Actors marked despawnOffscreen get init once they are more than two of their widths beyond
    // the view's edge in their direction of travel.
    if((actor).despawnOffscreen) {
      if((((actor).x) < (0) && ((actor).bounds.x) <= (getScreenRect().x - ((actor).bounds.width * 2))) || (((actor).x) > (0) && ((actor).bounds.x) >= (getScreenRect().x + getScreenRect().width + ((actor).bounds.width * 2)))) {
        actor.init();
      }
    } else {
      // Other actors stay inside the map and boundary: moving right into the right edge (or
      // boundary in mode 2) snaps them to it, calls dispose and zeroes x; moving left at x 0 or
      // less, or at or before boundary in mode 0, snaps them to 0 or boundary and calls dispose.
      if(((actor).bounds.x) > (0) && (boundMode != 0 || ((actor).bounds.x) > (boundary))) {
        if((((actor).bounds.x + actor.bounds.width) >= (bounds.width * tileSize) || (boundMode == 2 && ((actor).bounds.x + actor.bounds.width) >= (boundary))) && ((actor).x) > (0)) {
          if(boundMode == 2) {
            actor.bounds.x = boundary - actor.bounds.width;
          } else {
            actor.bounds.x = (bounds.width * tileSize) - actor.bounds.width;
          }
          actor.dispose();
          actor.x = 0;
        }
      } else if(((actor).x) < (0)) {
        if(boundMode == 0) {
          actor.bounds.x = boundary;
        } else {
          actor.bounds.x = 0;
        }
        actor.dispose();
      }
    }
    boolean downward = true;
    Rect r1 = new Rect();
    r1.width = tileSize;
    r1.height = tileSize;
    Rect r2 = new Rect(actor.bounds);
    r2.x += (actor.x);
    r2.y += (actor.y);
    // Scan starts one tile before the moved box: r2.x 40 with 16-pixel tiles gives 40/16 + 1 - 1 =
    // 2.
    bounds.x = (r2.x / tileSize) + (((r2.x % tileSize) != 0 ? 1 : 0)) - 1;
    if((bounds.x) < (0)) {
      bounds.x = 0;
    }
    bounds.y = (r2.y / tileSize) + (((r2.y % tileSize) != 0 ? 1 : 0)) - 1;
    if((bounds.y) < (0)) {
      bounds.y = 0;
    }
    // bounds.width and bounds.height now hold the last column and row indices, not sizes; each
    // spans the box's tile count plus two past the start and is capped at the map's last index.
    bounds.width = (bounds.x) + ((r2.width / tileSize) + (((r2.width % tileSize) != 0 ? 1 : 0))) + 2;
    if(((bounds.width)) >= (tileCols)) {
      bounds.width = tileCols - 1;
    }
    bounds.height = (bounds.y) + ((r2.height / tileSize) + (((r2.height % tileSize) != 0 ? 1 : 0))) + 2;
    if(((bounds.height)) >= (tileRows)) {
      bounds.height = tileRows - 1;
    }
    // Rows are visited from bottom to top, and each column range is inclusive.
    for(int row = Math.min(bounds.y + bounds.height, tileRows - 1); (row) >= (bounds.y); row--) {
      for(int i = bounds.x; (i) <= (bounds.width); i++) {
        int tid;
        // Only tiles whose flag shares a bit with mode and whose pixel square overlaps the moved
        // box r2 are resolved.
        if(((tid = i + (row * tileCols)) < (tiles.length)) && (tiles[tid].flag & mode) != 0) {
          r1.x = i * tileSize;
          r1.y = row * tileSize;
          if(!overlaps(r1, r2)) {
            continue;
          }
          // Ceiling: moving up into a 16 tile the actor was completely below snaps its top to the
          // tile's bottom; r2 is pulled back by the old movement before y is zeroed, so later
          // tiles are tested against the corrected box.
          if((((((actor).y) < (0) && (tiles[tid].flag & 0x10) != 0)) && (((actor).bounds.y) >= ((r1.y + r1.height))))) {
            actor.bounds.y = r1.y + r1.height;
            r2.y -= (actor.y);
            actor.y = 0;
          } else if(
            ((actor).y > 0 && (
              ((tiles[tid].flag & 0x08) != 0 || (tiles[tid].flag & 4) != 0) || (
                ((tiles[tid].flag & 0x10) != 0) && (actor).bounds.x >= r1.x && (actor).bounds.x <= (r1.x + r1.width)))) &&
              (actor).bounds.y + (actor).bounds.height <= r1.y) {
            // Floor: falling onto an 8 or 4 tile, or onto a 16 tile under the actor's left edge,
            // with the actor's bottom at or above the tile top; a 4 tile calls onEvent with the
            // tile's top y, otherwise, unless skipLanding, the actor is set on the tile, stops
            // falling and reset runs.
            if((tiles[tid].flag & 4) != 0) {
              actor.onEvent(r1.y);
            } else if(!skipLanding) {
              actor.bounds.y = r1.y - actor.bounds.height;
              r2.y -= (actor.y);
              actor.y = 0;
              actor.reset();
              downward = false;
            }
          } else if((((actor).x) > (0) && (((actor).bounds.x) <= (r1.x)) && (tiles[tid].flag & 1) != 0) || (((actor).x) < (0) && (((actor).bounds.x) >= ((r1.x + r1.width))) && (tiles[tid].flag & 2) != 0)) {
            if(((actor).x) > (0)) {
              actor.bounds.x = r1.x - actor.bounds.width;
            } else {
              actor.bounds.x = r1.x + r1.width;
            }
            r2.x -= (actor.x);
            actor.dispose();
            moveHorizontal = true;
            downward = false;
          }
        }
      }
    }
    // Movement is applied after resolving; x is skipped when a wall has already placed the actor.
    if(!moveHorizontal) {
      actor.bounds.x += actor.x;
    }
    actor.bounds.y += actor.y;
    // onGround is cleared only when no landing or wall hit happened, the actor is still moving
    // down and visible is false.
    if((!downward) || ((actor).y <= (0)) || ((actor).visible)) {
      return;
    }
    actor.onGround = false;
  }

  // Stops the camera from following horizontally.
  public final void lockCameraX() {
    lockX = true;
  }

  public final boolean isPastBoundary(int boundary) {
    // Only mode 1 can report true, when the argument is greater than the current boundary, e.g.
    // boundary 300 and argument 320.
    if(boundMode == 1 && (boundary) > (this.boundary)) {
      return true;
    }
    return false;
  }

  // Loads the tile sheet and the tile map, then the level's element data.
  public final boolean load(int tileSheet, int mapResource, int mapIndex) {
    // Find out if this level is the title menu.
    isTitle = (tileSheet == 74);
    // The title level reads no map resource and builds an empty grid instead.
    int ts = 0;
    ByteArrayInputStream bi = null;
    java.io.DataInputStream di = null;
    if(!isTitle) {
      this.tileSheet = GameHelper.loadFrameImage(tileSheet);
      ts = (this.tileSheet).getFrameCount();
      bi = new ByteArrayInputStream(GameHelper.loadResource(mapResource));
      di = new java.io.DataInputStream(bi);
    }
    cameraX = cameraY = 0;
    try {
      if(!isTitle) {
        // The map resource holds tile size, columns and rows as big-endian ints, then one frame
        // index per tile, row by row.
        tileSize = di.readInt();
        tileCols = di.readInt();
        tileRows = di.readInt();
        // Gravity scales with tile size: 16-pixel tiles give 2 per call.
        gravity = tileSize / 8;
        tiles = new RecordState[tileCols * tileRows];
        for(int i = 0; i < (tileCols * tileRows); i++) {
          if(tiles[i] == null) {
            tiles[i] = new RecordState();
          }
          tiles[i].count = di.readInt();
          // Frame indices the sheet does not have become 9999, which drawTiles paints as a black
          // cell.
          if((tiles[i].count) >= (ts)) {
            tiles[i].count = 9999;
          }
        }
        di.close();
        bi.close();
      } else {
        // A canvas 240 or more wide selects 16-pixel tiles and an 11 by 12 grid; otherwise 8-pixel
        // tiles give 22 by 24.
        tileSize = (GameHelper.getCanvasWidth() >= 240 ? 16 : 8);
        tileCols = 176 / tileSize;
        tileRows = 192 / tileSize;
        gravity = tileSize / 8;
        tiles = new RecordState[tileCols * tileRows];
        for(int i = 0; i < (tileCols * tileRows); i++) {
          if(tiles[i] == null) {
            tiles[i] = new RecordState();
          }
        }
      }
      if(!isTitle) {
        // Calls clearRecord on the map resource once its data has been parsed.
        ResourceStore.clearRecord(mapResource);
      }
      System.gc();
    } catch(Exception e) {
      // Try to close the streams, if possible.
      try {
        if(di != null) {
          di.close();
        }
        if(bi != null) {
          bi.close();
        }
      } catch(Exception closeError) {
        System.out.println("Couldn't even close the non-null streams: " + closeError);
      }
      System.out.println("Error reading LoadLevel: " + e);
    }
    // Centers a map smaller than the viewport: a 160-pixel map in a 176 viewport gets offsetX 8; a
    // larger map leaves offsetX at its previous value.
    if((tileCols * tileSize) < viewport.width) {
      offsetX = (viewport.width - (tileCols * tileSize)) / 2;
    }
    if((tileRows * tileSize) < viewport.height) {
      offsetY = (viewport.height - (tileRows * tileSize)) / 2;
    }
    // Flags and elements come from a second resource and are written into the tiles created above,
    // so this must follow the grid setup.
    loadLevelData(mapIndex);
    System.out.println("Loading level data " + mapIndex);
    if(renderer != null) {
      renderer = null;
    }
    // false means the tile sheet could not be loaded; the title level returns true without a
    // renderer.
    if(!isTitle) {
      renderer = new LevelRenderer(this);
      if((this.tileSheet) == null) {
        return false;
      }
    }
    return true;
  }

  // Reads the level name, the tile flags and the level elements.
  private void loadLevelData(int levelDataResourceId) {
    // Create a reference to the main background with its default settings.
    background = new LevelSettings();
    // Defaults: no background, the renderer follows the camera, and boundMode -1 matches no
    // boundary branch.
    background.enabled = false;
    followCamera = true;
    boundMode = -1;

    // Open the level map data file.
    ByteArrayInputStream bi = new ByteArrayInputStream(GameHelper.loadResource(levelDataResourceId));
    java.io.DataInputStream di = new java.io.DataInputStream(bi);

    // The level name is item 0 of the level data record.
    levelName = (String)ResourceStore.getRecordItem(levelDataResourceId, 0);
    int levelNameSize = levelName.length();
    System.out.println("levelName " + levelName + "size" + levelNameSize);

    // Replace the start of the name with a localized word.
    if (levelName.length() == 9){
      // A 9-character name gets its first five characters replaced by localized word 64; a
      // 12-character name keeps characters 5 to length - 4 between words 64 and 65, and an
      // 11-character name becomes word 55.
      levelName = LocalStrings.getInstance().getWords(64)+levelName.substring(5, levelNameSize);
    }
    
    if(levelName.length() == 12){
        levelName = LocalStrings.getInstance().getWords(64) + levelName.substring(5, levelNameSize-4) + LocalStrings.getInstance().getWords(65);
    } else if(levelName.length() == 11){
        levelName = LocalStrings.getInstance().getWords(55);
    }

    // Begin reading and parsing the data file to load different level assets.
    try {
      // Skip the header.
      di.readInt();
      di.readInt();
      di.readInt();
      di.readInt();
      // Every int in this resource passes through swapBytes; these local tileSize, tileCols and
      // tileRows shadow the fields, and element positions below are scaled by the local tileSize.
      int tileSize = GameHelper.swapBytes(di.readInt()); // Tile size.
      int tileCols = GameHelper.swapBytes(di.readInt()); // Tile columns.
      int tileRows = GameHelper.swapBytes(di.readInt()); // Tile rows.

      // Parse the tile flags for each tile in the level.
      for(int y = 0; y < tileRows; y++)
          for(int x = 0; x < tileCols; x++){
              // Each flag is stored as a full int and only the low byte is kept; tiles must
              // already hold at least tileRows * tileCols entries.
              tiles[y*tileCols+x].flag =  (byte)GameHelper.swapBytes(di.readInt());
        }
              
      // Parse the level elements.
      int totalElements = GameHelper.swapBytes(di.readInt());
      
      // currentType, currentQty and currentOffset describe the group the cursor is in; offset -1
      // forces the first group header to be read.
      int currentType = 0;
      int currentQty = 0;
      int currentOffset = -1;
      int[] value = new int[30];

      // Initialize some game elements lists.
      extras = new Vector();
      elevator = null;
      exit = null;

      // Elements come in groups that share a type and a count.
      for(int cursor = 0; cursor < totalElements; cursor++) {
          // A new group header is read once the cursor passes the current group's last index: a
          // group at offset 0 with 3 items reads the next header at cursor 3.
          if(cursor > (currentOffset + (currentQty - 1)) || currentOffset == -1){
              currentType = GameHelper.swapBytes(di.readInt());
              currentQty = GameHelper.swapBytes(di.readInt());
              currentOffset = cursor;
          }
          
          // Each element starts with four ints, the second counting the extra ints that follow
          // into value[4] onward; value holds 30 ints, so 26 extras fit.
          value[0] = GameHelper.swapBytes(di.readInt());
          value[1] = GameHelper.swapBytes(di.readInt());
          value[2] = GameHelper.swapBytes(di.readInt());
          value[3] = GameHelper.swapBytes(di.readInt());
          for(int x = 0; x < value[1]; x++)  {
              value[4 + x] = GameHelper.swapBytes(di.readInt());
          }
          switch(currentType) {                
            case 0:
            case 1:
                // Each typed array is allocated at the first item of its group and filled at
                // cursor - currentOffset; a later group of the same type replaces the array.
                if(currentOffset == cursor) {
                    exits = new Element[currentQty];
                }

                Element tempItem;
                tempItem = new Element();
                tempItem.bounds = new Rect();
                // Positions and sizes are stored in tiles and scaled to pixels here.
                tempItem.bounds.x = value[0 + 2] * tileSize;
                tempItem.bounds.y = value[0 + 3] * tileSize;
                tempItem.bounds.width = value[0 + 5] * tileSize;
                tempItem.bounds.height = value[0 + 6] * tileSize;
                tempItem.kind = value[0 + 4];
                tempItem.arg1 = value[0 + 7];
                tempItem.arg2 = value[0 + 8];
                tempItem.time1 = 0;
                tempItem.time2 = 0;
                exits[cursor - currentOffset] = tempItem;
              break;
            case 2: 

                // Make a list of enemies with six extra slots.
                if(currentOffset == cursor) {
                    monsters = new Enemy[currentQty + 6];
                }

                int tempSpeed;
                // A speed field of zero defaults to 25.
                if(value[0 + 5] != 0) {
                    tempSpeed = value[0 + 5];
                } else {
                    tempSpeed = 25;
                }
                // A non-zero value[6] becomes true for the boolean argument; value[4] and value[8]
                // are narrowed to bytes.
                Enemy tempEnemy = new Enemy(value[0 + 7], (value[0 + 2] * tileSize), (value[0 + 3] * tileSize), ((value[0 + 6] != 0 ? true : false)), true, game.getPlayer(), game, (byte)value[0 + 4], (byte)value[0 + 8], tempSpeed, false, false);
                monsters[cursor - currentOffset] = tempEnemy;
                break;
            case 3: // Moving sprite

                if(currentOffset == cursor) {
                    actors = new AnimatedSprite[currentQty];
                }
                AnimatedSprite tempObject = new AnimatedSprite((byte)0, 0, 96);
                int tempId = 96;
                byte type = (byte)value[0 + 4];
                // Type 1 uses image 94 instead of 96, and the bounds take the chosen image's frame
                // width and height.
                if(type == 1){
                    tempId = 94;
                }
                tempObject = new AnimatedSprite(type, value[0 + 5], tempId);
                tempObject.bounds.x = value[0 + 2] * tileSize;
                tempObject.bounds.y = value[0 + 3] * tileSize;
                tempObject.bounds.width = GameHelper.loadFrameImage(tempId).getFrameWidth();
                tempObject.bounds.height = GameHelper.loadFrameImage(tempId).getImageHeight();
                // Type 1 keeps its starting y in phase; type 2 is nudged by (2 * tileSize - width)
                // / 2 and down half a tile, so tileSize 16 and width 24 move it 4 right and 8
                // down.
                if(type == 1){
                    tempObject.phase = tempObject.bounds.y;
                    tempObject.direction = 0;
                } else if(type == 2) {
                    tempObject.bounds.x += (this.tileSize - (tempObject.bounds.width - this.tileSize))/2;
                    tempObject.bounds.y += this.tileSize/2;
                }
                actors[cursor - currentOffset] = tempObject;
                break;
            case 4: // Trigger: the boss or the end of the level.
                // Only one spawn is kept; a later type 4 element replaces it.
                spawn = new Element();
                spawn.bounds = new Rect();
                spawn.bounds.x = value[0 + 2] * tileSize;
                spawn.bounds.y = value[0 + 3] * tileSize;
                spawn.bounds.width = value[0 + 5] * tileSize;
                spawn.bounds.height = value[0 + 6] * tileSize;
                spawn.kind = value[0 + 4];
                spawn.arg1 = 0;
                spawn.arg2 = 0;
                spawn.time1 = 0;
                spawn.time2 = 0;
                
                // Preload images depending on the kind.
                switch(value[0 + 4]) {
                    case 4:
                        GameHelper.loadFrameImage(103);
                        GameHelper.loadFrameImage(104);
                        GameHelper.loadFrameImage(105);
                        GameHelper.loadFrameImage(106);
                        GameHelper.loadFrameImage(107);
                        GameHelper.loadFrameImage(108);
                        GameHelper.loadFrameImage(109);
                        GameHelper.loadFrameImage(110);
                        GameHelper.loadFrameImage(17);
                        GameHelper.loadFrameImage(42);                    
                        break;
                    case 7:
                        GameHelper.loadFrameImage(35);
                        GameHelper.loadFrameImage(36);
                        GameHelper.loadFrameImage(37);
                        GameHelper.loadFrameImage(38);
                        GameHelper.loadFrameImage(44);
                        GameHelper.loadFrameImage(45);
                        break;
                }
                break;
            case 5: // Bridge.
              if(currentOffset == cursor) {
                bridges = new AnimatedSprite[currentQty][];
              }
              // A bridge has value[4] / 2 pieces, each two tiles wide: value[4] 8 with 16-pixel
              // tiles gives 4 pieces of 32 pixels, 128 pixels in all.
              int pieceCount = value[0 + 4] / 2;
              int bridgeX = value[0 + 2] * tileSize;
              int bridgePieceSize = tileSize * 2;
              int bridgeY = value[0 + 3] * tileSize; 
              int bridgeIndex = cursor - currentOffset;
              bridges[bridgeIndex] = new AnimatedSprite[pieceCount];

              // Assign the piece for the beginning of the bridge in its array component.
              AnimatedSprite bridgeFirst = new AnimatedSprite((byte)3, pieceCount, 88);
              bridgeFirst.setPhase(1);
              bridgeFirst.setPhaseStart(-1L);
              bridgeFirst.bounds.x = bridgeX;
              // Every piece sits a quarter tile above the element's row.
              bridgeFirst.bounds.y = bridgeY - tileSize  / 4;
              bridgeFirst.bounds.width = bridgePieceSize;
              bridgeFirst.bounds.height = GameHelper.loadFrameImage(88).getImageHeight();
              bridges[bridgeIndex][0] = bridgeFirst;

              // Assign pieces of the bridge in between in its array component.
              int middleIndex;
              int currentResId;
              AnimatedSprite bridgeMiddle;
              for(middleIndex = 1; middleIndex < pieceCount - 1; middleIndex++) {
                  // Middle pieces alternate images 89 at odd indices and 90 at even ones, starting
                  // with 89 at index 1.
                  currentResId = (middleIndex & 1) == 1 ? 0 : 1;

                  bridgeMiddle = new AnimatedSprite((byte)3, 0, 89 + currentResId);
                  bridgeMiddle.setPhase(0);
                  bridgeMiddle.setPhaseStart(-1L);
                  bridgeMiddle.bounds.x = bridgeX + (middleIndex * bridgePieceSize);
                  bridgeMiddle.bounds.y = bridgeY - tileSize  / 4;
                  bridgeMiddle.bounds.width = bridgePieceSize;
                  bridgeMiddle.bounds.height = GameHelper.loadFrameImage(89 + currentResId).getImageHeight();
                  bridges[bridgeIndex][middleIndex] = bridgeMiddle;
              }

              // Assign the piece for the end of the bridge in its array component.
              AnimatedSprite bridgeRailing = new AnimatedSprite((byte)3, 0, 91);
              bridgeRailing .setPhase(0);
              bridgeRailing .setPhaseStart(-1L);
              bridgeRailing .bounds.x = bridgeX + (pieceCount - 1) * bridgePieceSize;
              bridgeRailing .bounds.y = bridgeY - tileSize  / 4;
              bridgeRailing .bounds.width = bridgePieceSize;
              bridgeRailing .bounds.height = GameHelper.loadFrameImage(91).getImageHeight();
              // With two or more pieces, middleIndex equals pieceCount - 1 after the loop, so the
              // railing fills the final slot.
              bridges[bridgeIndex][middleIndex] = bridgeRailing ;

              break;
            case 6: // Rails.
              if(currentOffset == cursor) {
                // Rails get two spare slots beyond the group's count.
                rails = new Element[currentQty + 2];
              }

              Element tempRail = new Element();
              tempRail.bounds = new Rect();
              tempRail.bounds.x = value[0 + 2] * tileSize;
              tempRail.bounds.y = value[0 + 3] * tileSize;
              // value[4] is the rail length in tiles; the height is one tile.
              tempRail.bounds.width = tileSize * (value[0 + 4]);
              tempRail.bounds.height = tileSize;
              tempRail.kind = 0;
              tempRail.arg1 = 0;
              tempRail.arg2 = 0;
              tempRail.time1 = 0;
              tempRail.time2 = 0;
              rails[cursor - currentOffset] = tempRail;
              break;
            case 7: // Block.
              if(currentOffset == cursor) {
                blocks = new AnimatedSprite[currentQty];
              }
              AnimatedSprite holder = new AnimatedSprite((byte)4, 0, 92);
              holder.bounds.x = value[0 + 2] * tileSize;
              holder.bounds.y = value[0 + 3] * tileSize;
              holder.bounds.width = GameHelper.loadFrameImage(92).getFrameWidth();
              holder.bounds.height = GameHelper.loadFrameImage(92).getImageHeight();
              blocks[cursor - currentOffset] = holder;
              break;
            case 8: // Enemy spawners.
              if(currentOffset == cursor) {
                spawners = new Element[currentQty];
              }

              Element tempSpawner;
              tempSpawner = new Element();
              tempSpawner.bounds = new Rect();
              tempSpawner.bounds.x = value[0 + 2] * tileSize;
              tempSpawner.bounds.y = value[0 + 3] * tileSize;
              tempSpawner.bounds.width = tileSize * (value[0 + 4]);
              tempSpawner.bounds.height = tileSize;
              // Spawner fields map straight from value[5] to value[9], time2 starts at -1, and
              // value[6] is also passed to loadFrameImage.
              tempSpawner.kind = value[0 + 5];
              tempSpawner.arg1 = value[0 + 6];
              tempSpawner.arg2 = value[0 + 7];
              tempSpawner.time1 = value[0 + 8];
              tempSpawner.time2 = -1;
              tempSpawner.arg3 = value[0 + 9];
              spawners[cursor - currentOffset] = tempSpawner;

              // Preload the spawner's image.
              GameHelper.loadFrameImage(value[0 + 6]);
              break;
            case 9: // Elevator.
                // A single elevator takes value[4] as its second constructor argument and value[5]
                // as its phase; a later one replaces it, and getStartRect checks it.
                elevator = new AnimatedSprite((byte)5, value[0 + 4], 23);
                elevator.bounds.x = value[0 + 2] * tileSize;
                elevator.bounds.y = value[0 + 3] * tileSize;
                elevator.phase = value[0 + 5];
                break;
            case 10: // Exit.
                exit = new Element();
                exit.bounds = new Rect();
                exit.bounds.x = value[0 + 2] * tileSize;
                exit.bounds.y = value[0 + 3] * tileSize;
                exit.bounds.width = (tileSize * value[0 + 4]);
                exit.bounds.height = tileSize;
                break;
            case 11: // Background information.                
                // A background element turns off camera following, so updateCamera stops moving
                // the renderer, drawTiles uses its own tile loop, and drawBackground runs.
                background.enabled = true;
                followCamera = false;
                background.mode = value[0 + 4];
                background.tileA = value[0 + 5];
                background.tileB = value[0 + 6];
                background.red = value[0 + 7];
                background.green = value[0 + 8];
                background.blue = value[0 + 9];
                background.offsetY = value[0 + 10];
                background.altRed = value[0 + 11];
                background.altGreen = value[0 + 12];
                background.altBlue = value[0 + 13];
                break;
            case 12: // Boundaries for camera.
                // Only the mode is read; boundary keeps whatever value it had.
                boundMode = (byte)value[0 + 4];
                break;
        }
    }
     
    // Make sure that arrays with no instances are initialized to avoid NullPointerExceptions.
    if(rails == null){
        // Even with no elements, rails keep two spare slots and monsters six, matching the sizes
        // used when the groups exist.
        rails = new Element[2];
    }
    if(spawners == null){
        spawners = new Element[0];
    }
    if(exits == null){
        exits = new Element[0];
    }
    if(blocks == null){
        blocks = new AnimatedSprite[0];
    }
    if(bridges == null){
        bridges = new AnimatedSprite[0][];
    }
    if(actors == null){
        actors = new AnimatedSprite[0];
    }
    if(monsters == null){
        monsters = new Enemy[6];
    }

    // Initialize the pickups array.
    pickups = new AnimatedSprite[5];

      // At the end of all this resource initialization, we can close and clean up the data stream.
      di.close(); bi.close();
      // Calls clearRecord on the level data resource after parsing.
      ResourceStore.clearRecord(levelDataResourceId);
      System.gc();      
    } catch(Exception e) {
      // Try to close the streams, if possible.
      try {
        // Both streams were created before the try, so they are closed without null checks.
        di.close();
        bi.close();
      } catch(Exception closeError) {
        System.out.println("Couldn't even close the non-null streams: " + closeError);
      }
      System.out.println("Error reading LevelMapData: " + e);
      return;
    }
        
  }
  
  // Picks a position in view: the last visible tile with flag 0x08 found by the scan,
  // or a fixed offset from the view's corner.
  public final Rect getStartRect() {
    Rect r = new Rect();
    r.height = 1;
    r.width = 1;
    Rect r2 = getScreenRect();
    // The view is converted to tile units and capped to the map's last column and row.
    r2.x = r2.x / tileSize;
    r2.y = r2.y / tileSize;
    r2.width = r2.width / tileSize;
    r2.height = r2.height / tileSize;

    if(((r2).width) > (tileCols - 1)) {
      r2.width = tileCols - 1;
    }
    if(((r2).height) > (tileRows - 1)) {
      r2.height = tileRows - 1;
    }

    if(((r2).width) > (tileCols - 1)) {
      r2.width = tileCols - 1;
    }
    if(((r2).height) > (tileRows - 1)) {
      r2.height = tileRows - 1;
    }

    Rect r3 = new Rect(-1, -1, 0, 0);
    for(int i = r2.y; i <= (r2.y + r2.height); i++) {
      // Columns run right to left and rows top to bottom with no early exit, so the final match is
      // the leftmost 8-flag tile in the lowest matching row; column r2.x itself is excluded by the
      // strict bound.
      for(int k = r2.x + r2.width - 1; k > r2.x; k--) {
        int tid;
        if(((tid = k + (i * tileCols)) < ((tileCols * tileRows)) && ((tid) >= (0)) && (tiles[(tid)].flag & (0x08)) != 0)) {
          r3.x = k * tileSize;
          r3.y = i * tileSize;
        }
      }
    }
    // When an elevator exists, a fixed point 3 tiles right and 8 down from the view's corner is
    // used; with no match, 3 right and 4 down.
    if((elevator != null)) {
      Rect temprect = getScreenRect();
      r.x = temprect.x + (getTileSize() * 3);
      r.y = temprect.y + (getTileSize() * 8);
    } else if(r3.x == -1 && r3.y == -1) {
      Rect temprect = getScreenRect();
      r.x = temprect.x + (getTileSize() * 3);
      r.y = temprect.y + (getTileSize() * 4);
    } else {
      // A match is returned as a zero-size rect at the tile's top-left pixel, unlike the 1 by 1
      // fallback.
      r = r3;
    }

    return r;
  }
}
