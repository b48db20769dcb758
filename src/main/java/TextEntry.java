/*
 * Edits a short keypad string one character at a time, changing only its last character: up and
 * down step it through characters the font can draw, right appends a new "A", and left or key 7
 * removes the last one, keeping at least one. paint draws the string with arrow frames for the
 * moves that are possible and markers above and below the character being edited.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class TextEntry {
	
	// variables
	protected Rect bounds;
	
	protected StringBuffer text;
	protected int maxLength;
	
	protected BitmapFont font;
	protected FrameImage icons;
	
	// create a new text entry object:
	public TextEntry(Rect bounds, int maxLength, int font, int iconSet) {
		
		this.bounds = new Rect(bounds);
		this.maxLength = maxLength;
		// Raised to 1 because the text always holds at least one character.
		if(this.maxLength < 1) this.maxLength = 1; 
		
		// fetch the appropriate font and icon images:
		this.font = GameHelper.loadFont(font);
		this.icons = GameHelper.loadFrameImage(iconSet);
		
		text = new StringBuffer(maxLength);
		text.append("A");
		
	} // constructor
	
	// handle keypad user input, returning true if successful (not edge values):
	public final boolean handleKey(int keyCode) {
		
		char lastChar = text.charAt(text.length() - 1);
		
		int mappedCode = GameCanvas.getKeyAction(keyCode);
			
		// False only when deleting at one character or for an unhandled key; right returns true
		// even when full.
		if (mappedCode == Canvas.LEFT || keyCode == 7) {

			if (text.length() > 1) {
				text.deleteCharAt(text.length() - 1);
				return true;
			}
			return false;
			
		} else if (mappedCode == Canvas.RIGHT) {

			if (text.length() < maxLength) {
				text.append("A");
			}
			return true;
			
		} else if (mappedCode == Canvas.UP) {
			
			do {
			    lastChar++;
			    // Stepping up wraps from 127 to space, and characters the font lacks are skipped.
			    if(lastChar == 127) {
		    	    	lastChar = ' '; // restart at "space"
			    }
			} while(!font.hasChar((char)lastChar));
			text.setCharAt(text.length() - 1, (char)lastChar);	
			return true;	
			    
		} else if (mappedCode == Canvas.DOWN) {
			
			do {
			    lastChar--;		
			    // Stepping down wraps from 0 to '~'.
			    if(lastChar == 0) {
				lastChar = '~'; // restart at "~"
			    }
			} while(!font.hasChar((char)lastChar));
			text.setCharAt(text.length() - 1, (char)lastChar);
			return true;
		}
		return false;
	}
	
	// draw the text entry:
	public final void paint(Graphics g) {
		
		final int x = (bounds.x);
		final int y = (bounds.y) + (bounds.height / 2); 
		if(text.length() > 1) {
			icons.drawFrame(g, x - icons.getFrameWidth(), y, 2, Graphics.LEFT | Graphics.VCENTER);
		}
		if(text.length() < maxLength) {
			icons.drawFrame(g, x + bounds.width, y, 3, Graphics.LEFT | Graphics.VCENTER);
		}
		
		font.drawString(g, text.toString(), x,					y, Graphics.LEFT | Graphics.VCENTER);
		
		// find the horizontal center of the last character:
		int posX = (text.length() - 1) * font.getCharWidth() +
			font.getCharWidth() / 2;

		// posX assumes every character is getCharWidth wide: width 8 and length 3 give 2 * 8 + 4 =
		// 20, the middle of the third one. Frame 0 goes above bounds and frame 1 below.
		icons.drawFrame(g, bounds.x + posX, bounds.y, 0, Graphics.BOTTOM | Graphics.HCENTER);
		icons.drawFrame(g, bounds.x + posX, bounds.y + bounds.height, 1, Graphics.TOP | Graphics.HCENTER);
	} // paint
	
	public final String getText() {
		
		return text.toString();

	} // getText
	
} // TextEntry
