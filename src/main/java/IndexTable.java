// Compact index table for fast lookups.
final class IndexTable {
 /** The index table. */
 public Point[] entries;

 /** Creates a new IndexTable with the given number of entries. */
 public IndexTable(int size) {
         entries = new Point[size];
}

/** Looks in the table for the last entry with the given posX, and returns its posY (-1 if none). */
public final int lookup(int posX) {
        // Negative keys return -1 at once. Every slot must hold a Point first, since a null one
        // throws; scanning to the end lets the last match win.
        if(posX< 0) return -1;
        int n = -1;
        for (int i=0; i<entries.length; i++)
                if (entries[i].posX==posX)
                        n = entries[i].posY;
        return n;
}

}
