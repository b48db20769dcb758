import javax.microedition.lcdui.Graphics;

// Draws the tile map of a level around the camera.
final class LevelRenderer {
	private TileLevel level;
	private int cameraX, cameraY;

	public LevelRenderer(TileLevel level) {
		this.level = level;
	}

	public final void setCamera(int camX, int camY) {
		cameraX = camX;
		cameraY = camY;
	}

	// draws the tiles that lie in view: invalid tiles black, negative ones not at all
	public final void renderBackground(Graphics g, Rect view, int camX, int camY) {
		int ts = level.tileSize;
		// Columns and rows are clamped to the map. With tile 16, camX 20 and view width 176,
		// columns 1 to 12 are drawn; the +1 covers a partly shown last tile.
		int startCol = Math.max(0, camX / ts), startRow = Math.max(0, camY / ts);
		int endCol = Math.min(level.tileCols, (camX + view.width) / ts + 1);
		int endRow = Math.min(level.tileRows, (camY + view.height) / ts + 1);
		for (int r = startRow; r < endRow; r++) {
			for (int c = startCol; c < endCol; c++) {
				// Tiles are stored row by row, tileCols to a row.
				int frame = level.tiles[c + r * level.tileCols].count;
				int px = view.x + c * ts - camX, py = view.y + r * ts - camY;
				if (frame >= level.tileSheet.getFrameCount()) {
					g.setColor(0);
					g.fillRect(px, py, ts, ts);
				} else if (frame >= 0) {
					level.tileSheet.drawFrame(g, px, py, frame, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}
}
