import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// the saved game, kept in record 0
final class GameSave
{
	String playerName = "";
	int mode, character;
	// 1-based number of the level to load, and the exit id to enter it at (-1 = its start)
	int stage = 1, entryId = -1;
	// the highest level-select entry unlocked
	int maxStage;
	boolean facingRight = true;
	SaveData stats = new SaveData();

	public final byte[] serialize() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );

		out.writeUTF( playerName );
		out.writeInt( mode );
		out.writeInt( character );
		out.writeInt( stage );
		out.writeInt( entryId );
		out.writeInt( maxStage );
		out.writeBoolean( facingRight );
		out.writeLong( stats.score );
		out.writeInt( stats.lives );
		out.writeByte( stats.weapon );
		out.writeByte( stats.altWeapon );
		out.writeInt( stats.shotDelay );
		out.writeBoolean( stats.autoFire );
		out.writeInt( stats.level );
		out.writeInt( stats.previousLevel );
		out.close();

		return bytes.toByteArray();
	}

	public final void deserialize( byte[] data ) throws Exception
	{
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );

		playerName = in.readUTF();
		mode = in.readInt();
		character = in.readInt();
		stage = in.readInt();
		entryId = in.readInt();
		maxStage = in.readInt();
		facingRight = in.readBoolean();
		stats.score = in.readLong();
		stats.lives = in.readInt();
		stats.weapon = in.readByte();
		stats.altWeapon = in.readByte();
		stats.shotDelay = in.readInt();
		stats.autoFire = in.readBoolean();
		stats.level = in.readInt();
		stats.previousLevel = in.readInt();
		in.close();
	}

	// restore the per-run statistics (continue after the last life; the caller keeps the name)
	public final void reset()
	{
		playerName = "";
		stats.score = 0;
		stats.lives = 6;
		stats.weapon = 0;
		stats.altWeapon = 0;
		stats.shotDelay = 250;
		stats.autoFire = true;
	}

	// start a new game from the first level
	public final void clearProgress()
	{
		reset();
		stage = 1;
		entryId = -1;
	}
}
