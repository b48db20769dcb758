/**
 * Pairs an id with the time passed as when.
 */
public final class TimedEntry {

	int id;
	long time;
	
	public TimedEntry( int id, long when, long now )
	{
		this.id = id;
		time = when;
	}
}
