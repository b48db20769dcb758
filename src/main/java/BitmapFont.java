import javax.microedition.lcdui.Graphics;

// a fixed-width font: an image strip of 95 glyphs for the characters 32..126
final class BitmapFont
{
	// the glyph strip (not through GameHelper.loadFrameImage: loadFont has claimed this record as a font)
	private FrameImage image;

	public BitmapFont( int id )
	{
		image = new FrameImage( id );
	}

	public final int getCharWidth()
	{
		return image.getFrameWidth();
	}

	public final int getHeight()
	{
		return image.getImageHeight();
	}

	public final int stringWidth( String text )
	{
		return text.length() * getCharWidth();
	}

	public final boolean hasChar( char c )
	{
		return c >= 32 && c <= 126;
	}

	public final String[] wrap( String text, int width )
	{
		return TextWrapper.wrapText( width, text, this );
	}

	// draw one line of text at the Graphics anchor point (no horizontal anchor means LEFT)
	public final void drawString( Graphics g, String text, int x, int y, int anchor )
	{
		int cw = getCharWidth();

		if( ( anchor & Graphics.HCENTER ) != 0 ) x -= stringWidth( text ) / 2;
		else if( ( anchor & Graphics.RIGHT ) != 0 ) x -= stringWidth( text );

		if( ( anchor & Graphics.VCENTER ) != 0 ) y -= getHeight() / 2;
		else if( ( anchor & ( Graphics.BOTTOM | Graphics.BASELINE ) ) != 0 ) y -= getHeight();

		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			if( hasChar( c ) && c != ' ' ) image.drawFrame( g, x + i * cw, y, c - 32, Graphics.LEFT | Graphics.TOP );
		}
	}

	// wrap the text to maxWidth and draw the lines as one block at the anchor point
	public final void drawString( Graphics g, int maxWidth, String text, int x, int y, int anchor )
	{
		String[] lines = wrap( text, maxWidth );
		int step = getHeight() + 2;
		int height = lines.length * step - 2;

		if( ( anchor & Graphics.VCENTER ) != 0 ) y -= height / 2;
		else if( ( anchor & ( Graphics.BOTTOM | Graphics.BASELINE ) ) != 0 ) y -= height;

		for( int i = 0; i < lines.length; i++ )
		{
			drawString( g, lines[i], x, y + i * step, anchor & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT ) );
		}
	}
}
