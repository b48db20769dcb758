/*
 * Draws a bordered panel: four corner frames, edge strips tiled along each side, and an interior
 * filled with either a tiled image or a solid colour. The constructor loads the three border
 * sheets and picks the fill mode. paint() draws the borders just outside bounds and the fill
 * inside it, using clip rectangles so that partial tiles are cut at the edges. The drawn area is
 * therefore larger than getBounds() by the corner and strip sizes.
 */
import javax.microedition.lcdui.Graphics;

// Framed box built from tiles (corners/sides), supporting solid or tiled fill.
final class FrameBox {

private Rect bounds;
private FrameImage topTiles;
private FrameImage bottomTiles;
private FrameImage sideTiles;
private FrameImage fillTile;
/**
 * Read only when fillTile is null; fillResource is then taken as an RGB colour rather than a
 * resource id.
 */
private int fillColor;

public FrameBox(Rect frame, int topImage,
                            int bottomImage,
                            int leftImage,
                            boolean patternFill,
                            int fillResource) {

        topTiles = GameHelper.loadFrameImage(topImage);
        bottomTiles = GameHelper.loadFrameImage(bottomImage);
        sideTiles = GameHelper.loadFrameImage(leftImage);
        // A new Rect is built here, so setPosition moves this box without touching the caller's
        // rectangle.
        bounds = new Rect(frame);

        if (patternFill){
                fillTile = GameHelper.loadFrameImage(fillResource);
        }
        else{
       		fillTile = null;
        	fillColor = fillResource;
        }
}



public final void setPosition(int x, int y){
                bounds.x = x;
                bounds.y = y;
}

public final Rect getBounds(){
        return bounds;
}

public final void paint(Graphics graphics, boolean highlighted){

        // Saves the caller's clip so it can be restored after the strips and the fill narrow it.
        Rect temp = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());

        // Pinta las esquinas
        topTiles.drawFrame(graphics,bounds.x, bounds.y,0, Graphics.BOTTOM|Graphics.RIGHT);
        topTiles.drawFrame(graphics,bounds.x, bounds.y + bounds.height,2, Graphics.TOP|Graphics.RIGHT);

        // Only the top-right corner changes when highlighted, switching from frame 1 to frame 4.
        if(highlighted){
                topTiles.drawFrame(graphics, bounds.x + bounds.width, bounds.y, 4, Graphics.BOTTOM|Graphics.LEFT);
        }
        else{
                topTiles.drawFrame(graphics,bounds.x + bounds.width, bounds.y,1, Graphics.BOTTOM|Graphics.LEFT);
        }

        topTiles.drawFrame(graphics,bounds.x + bounds.width, bounds.y + bounds.height,3, Graphics.TOP|Graphics.LEFT);

        // Bordes horizontales

        graphics.setClip(bounds.x, bounds.y - bottomTiles.getImageHeight(), bounds.width, bottomTiles.getImageHeight());

        // Tiles step by the frame width and the clip trims the last one; for a width of 50 and
        // 16-pixel frames, tiles start at 0, 16, 32 and 48, and only 2 pixels of the last one
        // show.
        for(int i = 0; i < bounds.width; i += bottomTiles.getFrameWidth()){
                bottomTiles.drawFrame(graphics, bounds.x + i, bounds.y - bottomTiles.getImageHeight(), 0, Graphics.TOP|Graphics.LEFT);
        }

        graphics.setClip(bounds.x, bounds.y + bounds.height, bounds.width, bottomTiles.getImageHeight());
        for(int i = 0; i < bounds.width; i += bottomTiles.getFrameWidth())
                bottomTiles.drawFrame(graphics, bounds.x + i, bounds.y + bounds.height, 1, Graphics.TOP|Graphics.LEFT);

        // Bordes verticales

        graphics.setClip(bounds.x - sideTiles.getFrameWidth(), bounds.y, sideTiles.getFrameWidth(), bounds.height);
        for(int i = 0; i < bounds.height; i += sideTiles.getImageHeight()){
                sideTiles.drawFrame(graphics, bounds.x - sideTiles.getFrameWidth(), bounds.y + i, 0, Graphics.TOP|Graphics.LEFT);
        }

        graphics.setClip(bounds.x + bounds.width, bounds.y, sideTiles.getFrameWidth(), bounds.height);
        for(int i = 0; i < bounds.height; i += sideTiles.getImageHeight())
                sideTiles.drawFrame(graphics, bounds.x + bounds.width, bounds.y + i, 1, Graphics.TOP|Graphics.LEFT);

        // Rellena la caja

        graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

        // With a pattern fill, tiles cover the interior row by row and the clip set just above
        // cuts off any overhang.
        if(fillTile != null){
        	for(int i = 0; i < bounds.width; i += fillTile.getFrameWidth())
        		for(int j = 0; j < bounds.height; j += fillTile.getImageHeight())
        			fillTile.drawFrame(graphics, bounds.x + i, bounds.y + j, 0, Graphics.TOP|Graphics.LEFT);
        }
        else{
        	graphics.setColor(fillColor);
        	graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // Restoring the saved clip keeps the caller's later drawing from being limited to the box
        // interior.
        graphics.setClip(temp.x, temp.y, temp.width, temp.height);

}

}
