/**
 * Fixed array of maxEntries slots, all null at first, plus selection, count and two rectangles.
 */
final class SlotTable 
{
	public SlotEntry[] entries;
	public int selectedIndex;
	public int itemCount;
	public Rect primary, secondary;

	public SlotTable( int maxEntries )
	{
		primary = new Rect();
		secondary = new Rect();
		entries = new SlotEntry[maxEntries];
	}

}
