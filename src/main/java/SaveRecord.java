import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SaveRecord
{
	public String name;
	public long timestamp;

	public SaveRecord()
	{
		name = "   ";
		timestamp = 0;

	}

	public SaveRecord( SaveRecord org )
	{
		name = org.name;
		timestamp = org.timestamp;
	}
	
	public final void writeTo( DataOutputStream to ) throws Exception
	{
		to.writeUTF( name );
		to.writeLong( timestamp );
	}
	 
	public final void readFrom( DataInputStream from ) throws Exception
	{
		name = from.readUTF( );
		timestamp = from.readLong( );
	}
}
