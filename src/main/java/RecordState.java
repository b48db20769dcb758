/**
 * Pairs a byte flag with an int count, both starting at zero.
 */
final class RecordState
{
	public byte flag;
	public int count;
	
	public RecordState()
	{
		flag = 0;
		count = 0;
	}
}
