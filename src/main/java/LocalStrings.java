/*
 * Supplies localized text and store-related settings for the MIDlet. loadBabble reads a language
 * file into babbleData and wraps it in babbleStream, and getWords then uses readWord to seek into
 * that stream and fetch one string by index, so loadBabble must run before any getWords call.
 * getInstance lazily creates a single instance tied to Contra4.instance, whose application
 * properties getLabel, getUrl and hasBuyOption read under "HO-" keys.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class LocalStrings extends StringsBase
{
	private LocalStrings( MIDlet app )
	{
		midlet = app;
	}

	public static LocalStrings getInstance()
	{
		if( instance == null )
			instance = new LocalStrings( Contra4.instance );
			
		return instance;
	}

	public final String getLabel( int lang, boolean alternate )
	{
		String label = midlet.getAppProperty( "HO-Label-"+languageCodes[lang] );

		if( label == null || label.length() == 0 )
		{
			// A missing or empty property falls back to babble string 19 for the alternate label,
			// otherwise 15.
			return alternate ? getWords( 19 ) : getWords( 15 );
		}

		// decode any \\uXXXX escapes in the label
		if( label.indexOf( "\\u" ) >= 0 )
		{
			StringBuffer sb = new StringBuffer( label );
			int i = 0;

			char[] unicode = new char[4];

			do
			{
				if( sb.charAt(i++) == '\\' && sb.charAt(i) == 'u' )
				{
					sb.getChars( i + 1, i + 5, unicode, 0);
					sb.setCharAt( i - 1, (char)Integer.parseInt( new String( unicode ), 16 ) );
					sb.delete( i, i + 5 );
				}
			}
			while( i < sb.length() );
			label = sb.toString();
		}
		
		//limit the label length to 16 characters
		if( label.length() > 16 ) label = label.substring( 0, 16 );
		
		return label;
	}

	public final boolean hasBuyOption( boolean fromMenu )
	{
		String buySetup = midlet.getAppProperty( "HO-BuySetup" );
		if( buySetup == null || buySetup.length() == 0 )
			return false;

		// no URL for the current language means no buy option
		if( getUrl( language ) == null )
			return false;

		if( fromMenu )
		{
			// Menu callers look for "menu" in HO-BuySetup, while all other callers look for
			// "exit".
			if( buySetup.indexOf( "menu" ) > -1 )
			{
				return true;
			}
			return false;
		}

		if( buySetup.indexOf( "exit" ) > -1 )
		{
			return true;
		}
		return false;
	}
	
	public final String getUrl( int lang )
	{
		String url = midlet.getAppProperty( "HO-URL-"+languageCodes[lang] );

		if( url == null || url.length() == 0 )
			return null;

		return url;
	}

	public static String getWords( int index )
	{
		getInstance();

		return readWord( index );
	}
	
	public static final String languageCodes[] =
	{
		"en-GB",
	};
	
	static
	{
		String[] languages =
		{
			"ENGLISH",
			"FRANÇAIS",
			"DEUTSCH",
			"ITALIANO",
			"ESPAÑOL"
		};
	}
	
	static byte language = 0;
	
	public static void loadBabble( String babbleFilename, int lang )
	{
		try
		{
			language = 0;
			
			// The resource name is the base name, a dot and the language code, so base "b" opens
			// "b.en-GB".
			InputStream is = Runtime.getRuntime().getClass().getResourceAsStream( babbleFilename+"."+languageCodes[language] );
			
			DataInputStream in = new DataInputStream( is );
			int read = 0;
			
			// The file starts with an int giving the byte count, and the loop keeps reading until
			// that many bytes are in.
			babbleData = new byte[in.readInt()];
			
			while( (read += in.read( babbleData, read, babbleData.length - read )) < babbleData.length );
			in.close();
			
		}
		catch( IOException ioe )
		{
			System.out.println( "ERROR: Couldn't load babble file."+ioe );
		}
		
		babbleStream = new DataInputStream( new ByteArrayInputStream( babbleData ) );
	}
	
	private static String readWord( int index )
	{
		try 
		{
			babbleStream.reset();
			// Each index has a 4-byte offset in a table at the start; that offset is skipped past,
			// then two more bytes, before readUTF reads the string.
			babbleStream.skip( index << 2 );
			babbleStream.skip( babbleStream.readInt() );
			babbleStream.skip( 2 );
			return babbleStream.readUTF();
		}
		catch( IOException ioe )
		{
			System.out.println( "Couldn't find word "+index+" "+ioe );
			return null;
		}
	}
	
	static byte[] babbleData;
	protected static DataInputStream babbleStream; 
	
	public static LocalStrings instance = null;
	MIDlet midlet ;
}
