/*
 * Holds a name and score, which writeTo and readFrom handle in the same order, UTF string then
 * long.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SaveRecord
{
	public String name;
	public long score;

	public SaveRecord()
	{
		name = "   ";
		score = 0;

	}

	public SaveRecord( SaveRecord org )
	{
		name = org.name;
		score = org.score;
	}
	
	public final void writeTo( DataOutputStream to ) throws Exception
	{
		to.writeUTF( name );
		to.writeLong( score );
	}
	 
	public final void readFrom( DataInputStream from ) throws Exception
	{
		name = from.readUTF( );
		score = from.readLong( );
	}
}
