import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	
	// variables
	String lines[];
	
	BitmapFont font;
	int width;
	
	int contentHeight;
	
	private Rect vp;
	private int bgColor, sbColor, scrolloffset, lineCount, textAlignment,
		textOffset;
	
	private boolean centered;
	private int textOffsetY = 0;
	
	public int lineHeight;
	
	private void init(String text, int maxWidth, BitmapFont f) {
		
		centered = false;
		// setAlignment reads vp only for RIGHT or HCENTER, so TOP|LEFT is the only safe choice
		// before vp exists.
		setAlignment(Graphics.TOP | Graphics.LEFT);
	
		font = f;
		// Each line is the font height plus 2 pixels of spacing; setText, drawText and paint use
		// the same pitch.
		lineHeight = font.getHeight() + 2;
		width = maxWidth;
		
		if(text != null) {
			setText(text);
		} else {
			lines = null;
			contentHeight = 0;
		}
	}
	
	public ScrollText(String text, int maxWidth, BitmapFont f) {

		init(text, maxWidth, f);

	} // constructor

	public ScrollText(Rect viewport, int sbcolor, int bgcolor, BitmapFont f) {
		vp = new Rect(viewport);
		final int sbWidth = 6;
		final int textPadding = 2;
		// Wrap width excludes the 6-pixel scrollbar and 2 pixels of padding per side. For example,
		// a 100-pixel viewport wraps at 88.
		init(null, viewport.width - sbWidth - (textPadding * 2), f);			
		// Must come after init(), which sets lineHeight.
		lineCount = vp.height / (lineHeight);

		bgColor = bgcolor;
		sbColor = sbcolor;

	}

	// update the text with new content:
	public final void setText(String text) {

		// clear old text
		if(lines != null) clear();
		
		// create a new array of line references:
		lines = font.wrap(text, width);

		// find minimum height needed to hold the text:
		contentHeight = lines.length * (font.getHeight() + 2);

	} // setText
	
	// this function draws the lines that can be seen in the passed in canvas object
	public final void drawText(Graphics g, int atX, int atY, int alignment) {

		if (lines == null) {
			System.out.println("drawing a scrollable text without any text, bailing.");
			return;
		}

		// constrain drawing to our clipping region:
		final int existingClipX = g.getClipX(),
						existingClipY = g.getClipY(),
						existingClipWidth = g.getClipWidth(),
						existingClipHeight = g.getClipHeight();

		final int amLeft = atX;
		final int amTop = atY;
		int x = atX;
		int y = atY;

		// alignment
		if ((alignment & Graphics.HCENTER) != 0) {

		    x -= width / 2;

		} else if ((alignment & Graphics.RIGHT) != 0) {

		    x -= width;

		}

		if ((alignment & Graphics.VCENTER) != 0) {

		    y -= (contentHeight) / 2;

		} else if ((alignment & Graphics.BOTTOM) != 0) {

		    y -= contentHeight;

		}

		g.clipRect(x, y, width, contentHeight);

		// calculate which text lines to show (saves drawing off screen
		// lines):

		int fontHeight = (font.getHeight() + 2);
		int startAt = (existingClipY - amTop) / fontHeight;
		int endAt = startAt + (existingClipHeight / fontHeight) + 1;
		int yAtStart = amTop - textOffsetY;

		// constrain range:
		if (startAt < 0) startAt = 0;
		if (endAt > lines.length) endAt = lines.length;

		// draw onscreen lines:
		for (int i = startAt; i < endAt; i++) {
		    font.drawString(g, lines[i], amLeft, yAtStart +
					(fontHeight * i), alignment);
		}
		
		g.setClip(existingClipX, existingClipY,
			existingClipWidth, existingClipHeight);
	}

	public final void paint(Graphics g) {
		// Text built with the plain constructor has no viewport, so paint and scroll do nothing.
		if (vp == null) return;
		int existingColor = g.getColor();

		// constrain drawing to our clipping region:
		final int existingClipX = g.getClipX(),
						existingClipY = g.getClipY(),
						existingClipWidth = g.getClipWidth(),
						existingClipHeight = g.getClipHeight();

		// draw clipped within our scrolling window:
		g.clipRect(vp.x, vp.y, vp.width, vp.height);

		// draw background (0xFF00FF means none):
		if (bgColor != 0xFF00FF) {
		    g.setColor(bgColor);
	 	    g.fillRect(vp.x, vp.y, vp.width, vp.height);
		}

		// draw the text within the viewport:
		int yOffset = 0;
		if (centered) {
		    // Centres short text vertically. For example, 4 lines in a 10-line viewport start 3
		    // lines down; longer text gives a negative shift.
		    yOffset = ((lineCount - lines.length) / 2) * (font.getHeight() + 2);
		}

		drawText(g, vp.x + 2 + textOffset, vp.y - scrolloffset + yOffset, textAlignment);
		
		// draw the scroll bar (if any) when the text doesn't fit:
		if (sbColor != 0xFF00FF) {

		    if (vp.height < contentHeight) {

				g.setColor(sbColor);
				g.drawRect(vp.x + vp.width - 6 - 1, vp.y, 6, vp.height - 1);
				// Thumb size and position are proportional. For example, a 100-pixel viewport over
				// 400 of content gives a 25-pixel thumb, at 37 for a scroll of 150.
				int innerHeight = ((vp.height * vp.height) / contentHeight);
				int ofs = (scrolloffset * vp.height) / contentHeight;
				g.fillRect(vp.x + vp.width - 6 - 1, vp.y + ofs, 6, innerHeight);

		    }
		}

		// restore environment:
		g.setColor(existingColor);
		g.setClip(existingClipX, existingClipY, existingClipWidth, existingClipHeight);

	}

	// scroll the text up and down:
	public final void scroll(int dir) {

		if (vp == null) return;
		if ((dir == 0) || (dir == 9)) {

		    scrolloffset -= lineHeight;
		    if (scrolloffset < 0) {
				scrolloffset = 0;
		    }

		}

		if ((dir == 1) || (dir == 15)) {

		    scrolloffset += lineHeight;
		    // Scrolling stops with the last line at the bottom; content shorter than the viewport
		    // stays at 0.
		    if (scrolloffset >= (contentHeight - vp.height)) {
				scrolloffset = contentHeight - vp.height;
		    }
		    if (scrolloffset < 0) {
				scrolloffset = 0;
		    }
		}
	} // scroll

	// clear resources:
	private void clear() {

		// reset:
		scrolloffset = 0;
		if (lines != null) {
		    lines = null;
		}

	} // clear
	
	private void setAlignment(int align) {
		
		centered = false;
		
		// alignment
		if ((align & Graphics.LEFT) != 0) {

		    textOffset = 0;

		} else if ((align & Graphics.RIGHT) != 0) {

		    textOffset = vp.width;

		} else if ((align & Graphics.HCENTER) != 0) {

		    centered = true;
		    int textLen = vp.width / 2;
		    textLen -= 3; // account for scrollbar width
		    textLen -= 2; // account for padding
		    textOffset = textLen;

		}

		// text alignment during drawing:
		textAlignment = align;
		
	}

}
