import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// A save record that does not deserialize: SaveScreen shows its error and OK continues without saving
public class SaveErrorTest
{
	/**
	 * Three bytes that cannot deserialize as a save; compared byte for byte at the end to show
	 * nothing was written over them.
	 */
	static final byte[] BROKEN = { 1, 2, 3 };

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start( () -> {
			// game record 0 is record 1 of the host's store "rms0" (ResourceStore: store id/15, record id%15+1)
			RecordStore rs = RecordStore.openRecordStore( "rms0", true );
			rs.addRecord( BROKEN, 0, BROKEN.length );
			rs.closeRecordStore();
			return null;
		} );
	}

	@Test
	public void brokenSaveShowsTheErrorThenContinues() throws Exception
	{
		// A single check after a fixed wait, with no polling.
		Thread.sleep( 500 ); // a few frames: the error stays up until a key
		Object scene = Emu.scene();
		assertEquals( "SaveScreen", scene.getClass().getName() );
		String[] lines = (String[])Emu.get( scene, "dialog.lines" );
		assertNotNull( "error dialog shown", lines );
		String text = String.join( " ", lines );
		assertTrue( text, text.contains( "COULD NOT ALLOCATE" ) && text.contains( "CONTINUE WITHOUT SAVING" ) );

		Emu.press( Emu.SELECT );
		// Screen 7 is the logo, so the start carried on after OK.
		Emu.awaitScreen( 7, 2000 );
		assertArrayEquals( "the broken record is left alone", BROKEN, (byte[])Emu.call( Emu.cls( "RecordIO" ), "loadRecord", 0 ) );
	}
}
