/*
 * Holds a vertical list of OptionMenu rows in a fixed rectangle and tracks one selected row.
 * handleKey either moves the selection with wrap-around or passes the key to the selected option
 * and returns its navigate result. paint sums row heights to find a scroll offset that centers the
 * selection where the list allows, then draws background, highlight, rows and choice arrows under
 * a clip that it restores afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

	// variables
	BitmapFont font = null;
	
	int x, y, width, height;
	int selected;
	
	int backColor, highlightColor;
	
	/**
	 * OptionMenu entries in display order; selected indexes into it.
	 */
	Vector items;
	
	public Menu(Rect v, int selColor, int bgColor, BitmapFont f) {
		selected = 0;
		backColor = 0;
		highlightColor = 0;
		font = null;
		items = new Vector(2, 1);
		font = f;
		x = v.x;
		y = v.y;
		width = v.width;
		height = v.height;
		backColor = bgColor;
		highlightColor = selColor;
	}
	
	private void addEntry(OptionMenu option) {
		items.addElement(option);
	}
	
	public final void addItem(String title, int id)
	{
		addEntry(new OptionMenu(title, id, width, font));
	}
	
	public final int handleKey(int keyCode) {
		switch(keyCode) {
	
			// select the previous item
			case 0:
			case 9:
				// From the first row the selection wraps to the last; with an empty list this
				// gives -1.
				if(selected > 0) {
					selected--;
				} else {
					// restart at last
					selected = (items.size() - 1);
				}
				return -1;

			// select the next item
			case 1:
			case 15:
					// Wraps from the last row back to 0.
					selected++;
					if(selected == items.size()) {
						// restart at 0
						selected = 0;
					}
					return -1;

			// pass the key on to the current option
			case 2:
			case 3:
			case 4:
			case 11:
			case 12:
			case 13:
			
				OptionMenu curOption = (OptionMenu)items.elementAt(selected);
				
				// Codes 11, 13 and 12 become 2, 3 and 4, so the option only sees those three;
				// codes not in the switch return -1.
				if(keyCode == 11)
					 keyCode	=	2;
				if(keyCode == 13)
					 keyCode	=	3;
				if(keyCode == 12)
					 keyCode	=	4;
				
				return (curOption.navigate(keyCode));
			}
		return -1;
	}
	
	public final void paint(Graphics g, int alignment) {
		// save user viewport:
		int	oldClipX = g.getClipX(),
		oldClipY = g.getClipY(),
		oldClipWidth = g.getClipWidth(),
		oldClipHeight = g.getClipHeight(),
		oldColor = g.getColor();
		
		// selY ends as the total height of all rows; selOffset and selHeight are the top and
		// height of the selected row.
		int selOffset = 0;
		int selY = 0;
		int selHeight = 0;
		for(int n = 0; n < items.size(); n++) {
			if(n == selected) {
				selOffset = selY;
				selHeight = ((OptionMenu)items.elementAt(n)).getRowHeight();
			}
			selY += ((OptionMenu)items.elementAt(n)).getRowHeight();
		}
		
		int scrolloffset;
		// Scrolling starts once the selected row's middle passes half the view and the list is
		// taller than the view; near the end it is capped at total minus view height. Example:
		// view 100, ten rows of 20: row 6 at 120 gives 120 - (50 - 10) = 80, centering it, and row
		// 9 gives the cap 100.
		if(selOffset + selHeight / 2 >= height / 2
		&& selY >= height) {
			if(selOffset + selHeight / 2 > selY - height / 2) {
				scrolloffset = selY - height;
			} else {
				scrolloffset = selOffset - (height / 2 - selHeight / 2);
			}
		} else {
			scrolloffset = 0;
		}
		
		int textXOffset;
		
		// draw background (0xFF00FF means none):
		if(backColor != 0xFF00FF) {
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
		}
		
		// text horizontal alignment
		textXOffset = x;
		
		if ((alignment & Graphics.HCENTER) != 0) {
		
			textXOffset += width / 2;
		
		}
		
		if ((alignment & Graphics.RIGHT) != 0) {
		
			textXOffset += width;
		
		}
		
		
		// draw ourself clipped within our scrolling window:
		g.clipRect(x, y, width, height);
		
		// at is each row's top relative to y; rows failing the test are not drawn but still
		// advance at.
		int at = -scrolloffset;
		for(int n = 0; n < items.size(); n++) {
			OptionMenu curItem;
		
			curItem = (OptionMenu)items.elementAt(n);
		
			// bound within view:
			if (at + curItem.getRowHeight()>= 0
			&& at <= y + height) {
		
				// draw highlight under selected item:
				if(n == selected) {
					if(highlightColor != 0xFF00FF) {
						g.setColor(highlightColor);
						g.fillRect(x, y + at, width, curItem.getRowHeight());
					}
				}
		
				// draw text itself:
				curItem.paint(g, textXOffset, y + at + 2, alignment);
		
				// draw option selector for currently highlighted item:
				if(n == selected && curItem.hasChoices()) {
					font.drawString(g, "<", x, y + at + curItem.getRowHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
					font.drawString(g, ">", x + width, y + at +	curItem.getRowHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
				}
		
				at += curItem.getRowHeight();
			} else {
				// skip over this row:
				at += curItem.getRowHeight();			
			}
		}
		
		// restore user clipping rectangle:
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

		// restore original color:
		g.setColor(oldColor);
		
			
	}
}
