import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Resource manager with limited cache and RMS access. Handles indexes, images and binary records with a simple LRU cache.
class ResourceStore {

	/**
	 * Used only for getResourceAsStream on archive paths; looked up by name once, and again on
	 * later calls if the lookup failed.
	 */
	private static Class midletClass = null;
	protected static SlotEntry[] records = null;

	//a simple clock, will be used for LRU purging
	protected static long accessClock = 0;

	//if it is indexable, we can look it up directly instead of by binary search
	protected static boolean indexed = true;

	private static Class getMidletClass(){
		if (midletClass == null){
			try {
				midletClass = Class.forName("javax.microedition.midlet.MIDlet");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return midletClass;
	}

    //cumulative resource counts per data file, read from /fileIdx.bin
    static int[] fileOffsets = null;

    protected ResourceStore(){ }

    /**
     * With indexed set, id is the array position; otherwise records must be sorted by ascending id
     * for the binary search. Null means there is no table or no such id.
     */
    protected static SlotEntry getRecord(int id){
		if (records==null)
			return null;
		if (indexed){
			if (id>=0 && id<records.length )
				return records[id];
		}
		else {
			// Searches the half-open range bot to top; when the loop ends, the one candidate left
			// at bot is checked below.
			int bot=0, top=records.length, curSpot, curVal;
			for (;top>bot+1;){
				curSpot=(bot+top)/2;
				if ((curVal=(records[curSpot].id-id))==0){
					bot=top=curSpot;
					break;
				}
				if (curVal>0)
					top=curSpot;
				else
					bot=curSpot+1;
			}
			if (bot<records.length&&records[bot].id==id)
				return records[bot];
		}
		return null;
    }

    protected static void allocRecords(int toAllocate){
    	int i;
    	records = new SlotEntry[toAllocate];
    	for (i=0;i<toAllocate;i++)
    		records[i]=new SlotEntry();
    }

    protected static Image getImage(int id) {
		SlotEntry theRec=null;
		if ((theRec=getRecord(id))==null)
			return null;
		// Each access takes the next clock value, so the lowest lastAccess marks the least
		// recently used entry for evictCache.
		theRec.lastAccess = accessClock++;
		if (theRec.image!=null)
			return (Image)theRec.image;
		// Any failure, Error included, returns null and leaves the slot empty, so the next call
		// reads and decodes again.
		try {
	        System.out.println("Getting image file " + id); //DIAG
	        byte[] data = readData(id);
	        theRec.image = Image.createImage(data, 0, data.length);
		} catch (IllegalArgumentException ex) {
			return null;
		} catch (Exception ex) {
			return null;
		} catch (Error ex) {
			return null;
		}
        // The raw bytes are dropped once an image is held.
        theRec.data = null; //GC it for us
	    return (Image)theRec.image;
	}

    public static InputStream getStream(int id){
    	byte[] data=readData(id);
        return new ByteArrayInputStream(data);
    }

    public static byte[] readData(int id){
        DataInputStream file=null, indexFile = null;
        byte[] returnValue = null;
    	int begIdx=0, endIdx=0, i = 0;
        int nStored;
        try {

        	// /fileIdx.bin holds a count followed by that many cumulative resource counts, one per
        	// data file; it is read once and kept.
        	if (fileOffsets == null){
        		indexFile = new DataInputStream(getMidletClass().getResourceAsStream("/fileIdx.bin"));
        		try {
        			nStored = indexFile.readInt();
        			i = 0;

        			fileOffsets = new int[nStored];
        			while (i < fileOffsets.length) {
        				fileOffsets[i++] = indexFile.readInt(); }
        		}
        		catch (Exception e) {}

        		indexFile.close();

        	}

        	i = 0;
            // With counts 10 and 25, id 12 stops at i = 1 and becomes local id 2 in /f1.bin. An id
            // at or past the last count runs off the array and ends in the catch below with null.
            while (id >= fileOffsets[i]) { i++; } //we have to figure out, based on the # of resources we store per file, which file contains this one.

            if (i > 0){ id -= fileOffsets[i-1]; } //we must subtract number of records stored in other files that precede this one in the index.

            file = new DataInputStream(getMidletClass().getResourceAsStream("/f" + i + ".bin")); //we need to find an actual file.
	        // Each data file starts with a table of int offsets, and resource n spans offset n to
	        // offset n+1. After both reads the stream is at 4*id+8, hence that skip: id 2 with
	        // offsets 40 and 100 skips 24 and reads 60 bytes.
	        begIdx=4*id;
	        file.skipBytes(begIdx);
	        begIdx=file.readInt();
	        endIdx=file.readInt();
	        file.skipBytes(begIdx-4*id-8); //skip to the start of the resource data
	        returnValue=new byte[endIdx-begIdx];
	        file.readFully(returnValue);
	        file.close();
        } catch(Exception ex) {
        	System.out.println("error in getDataFromStore = "+ex.toString());
        }
        return returnValue;
    }

    /**
     * Frees the enabled record that has a cached image or data and the lowest lastAccess; disabled
     * records are never freed, and cached is left alone. Returns 1 if one was freed, else 0.
     */
    public static int evictCache(){
    	long clock=ResourceStore.accessClock;
    	int i, which=-1;
    	for (i=0;i<records.length;i++){
    		if (!records[i].enabled)
    			continue;
    		if ((records[i].image!=null || records[i].data!=null) && clock>records[i].lastAccess){
    			clock=records[i].lastAccess;
    			which=i;
    		}
    	}
    	if (which>-1){
   			records[which].image=null;
   			records[which].data=null;
   			return 1;
    	}
    	return 0;
    }

    /**
     * Null for an unknown record, a record without items, or an itemno past the end.
     */
    protected static Object getRecordItem(int recno, int itemno){
    	SlotEntry theRec=null;
    	if ((theRec=getRecord(recno))==null)
    		return null;
    	if (theRec.items==null)
    		return null;
    	if (itemno>=theRec.items.length)
    		return null;
    	return theRec.items[itemno];
    }

    //FILE STUFF

    protected static void loadIndex(String filename) throws IOException{
    	// The header is four ints, of which only the record count and the byte size of the special
    	// section are used. Each record entry is four ints, and only the id is kept.
    	int totalNo, specialLeft;
    	int type, i, j, k;
    	SlotEntry curRec=null;
    	DataInputStream file;
    	file = new DataInputStream(getMidletClass().getResourceAsStream(filename));
    	file.readInt(); //not kept
    	totalNo=file.readInt();
    	file.readInt(); //not kept
    	specialLeft=file.readInt();
    	//we allocate space for the records
    	allocRecords(totalNo);
    	for (j=0;j<totalNo;j++){
    		records[j].id=file.readInt();
    		//the next three fields are not kept
    		file.readInt();
    		file.readInt();
    		file.readInt();
    		records[j].data=null;
    		records[j].image=null;
    		records[j].cached=null;
    		records[j].items=null;
    		// One id out of place switches getRecord to binary search; nothing here sets indexed
    		// back to true.
    		if (records[j].id!=j) //this will let us structure getRecord
    			indexed=false;
    	}
    	//now we perform the special record items
    	while (specialLeft>0){
    		// specialLeft counts bytes: 4 per int, and length plus 1 per zero-terminated string at
    		// one byte per char, so "abc" costs 4. An unknown type label leaves its item null and
    		// reads no payload.
    		k=file.readInt(); specialLeft -= 4; //get the target index
    		j=file.readInt(); specialLeft -= 4; //get the number of items
    		curRec=getRecord(k);
    		curRec.items=new Object[j];
    		for (i=0;i<j;i++){
    			type=file.readInt(); specialLeft -= 4; //read a type label
    			switch (type){
    				case 0: //integer
    					curRec.items[i]=new Integer(file.readInt());
    					specialLeft -= 4;
    					break;
    				case 1: //String
    					curRec.items[i]=readString(file);
    					specialLeft -= ((String)curRec.items[i]).length()+1; 
    					break;
    			}
    		}

    	}
    	file.close();

    }

    protected static byte[] loadResourceByName(String resName){
    	byte[] result=null;
    	int intref;
    	// The first character is dropped and the rest parsed as a decimal id, so "x42" reads
    	// resource 42; anything else throws NumberFormatException.
    	String strref=resName.substring(1,resName.length());
    	intref=Integer.parseInt(strref);
    	result=readData(intref);
    	return result;
    }

    /**
     * Reads bytes up to a zero byte, one char per byte.
     */
    protected static String readString(DataInputStream handle){
    	int num;
    	String retval="";
    	try{
    		while ((num=handle.read())!=0)
    			retval+=(char)num;
    	}catch (Exception e){
    		System.out.println("FS.readString error " + e + ", got retval >>" + retval + "<< so far.");
    	}
    	return retval;
    }

    public static boolean clearRecord(int id){
    	SlotEntry rec=null;
    	if ((rec=getRecord(id))==null)
    		return false;
    	// True if anything was cached; kind is reset either way.
    	boolean result=(rec.data!=null||rec.image!=null||rec.cached!=null);
        rec.data=null; rec.image=null; rec.cached=null; rec.kind=0;
    	return result;
    }

    public static void setRecordEnabled(int id, boolean flag){
    	SlotEntry rec=null;
    	if ((rec=getRecord(id))==null)
    		return;
    	rec.enabled=flag;
    }

    //RECORDSTORE API ENEMY AREA
    protected static int writeRecord(int id, byte[] data){
    	try {
    		writeRecordBytes(id, data, 0, data.length);
    		return data.length;
    	}
    	catch (Exception e){
    		System.out.println("error writing rms " + id + ", " + e);
    		return -1;
    	}
    }

    protected static byte[] readRecord(int id){
    	try {
    		return readRecordBytes(id);
    	}
    	catch (Exception e){
    		System.out.println("error reading rms " + id + ", " + e);
    		return null;
    	}
    }

    protected static boolean hasRecord(int id){
    	// Ids map 15 per store: store "rms" + id/15, record id%15 + 1, so id 37 is record 8 of
    	// rms2.
    	int whichRecs=id/15;
    	int whichRec=id%15;
    	int result=-1;
    	RecordStore handle=null;
    	whichRec++;
	   	handle=openStore(whichRecs);
	   	try{
	   		// getRecordSize throws for a missing record, leaving -1; a one-byte stub written by
	   		// ensureRecords still counts as present.
	   		result=handle.getRecordSize(whichRec);
	   		handle.closeRecordStore();
	   	}
	   	catch (Exception e){
	   		try {handle.closeRecordStore();}
	   		catch (Exception ex){}
	   	}
	   	if (result>-1)
	   		return true;
	   	return false;
    }

    protected static int evictOne(){
    	return evictCache();
    }

 	private static void writeRecordBytes(int id, byte[] bytes, int offset, int numBytes) throws Exception{
		int whichRecs=id/15; //this will be the basis for the RMS selector
		int whichRec=id%15; //this will indicate the Nth record within that RMS
		RecordStore handle;
		whichRec++; //because RMS uses 1.. instead of 0..
		handle=openStore(whichRecs);
		try {
			// RMS hands out record ids in sequence, so the gap up to the target is filled first;
			// otherwise setRecord would have no record to replace.
			if (whichRec>=handle.getNextRecordID())
				ensureRecords(whichRec, handle);
			handle.setRecord(whichRec, bytes, offset, numBytes);
			handle.closeRecordStore();
		}catch (Exception e){
			try {handle.closeRecordStore();}
			catch (Exception ex){}
			// The store is closed on both paths before the exception reaches writeRecord.
			throw e;
		}
	}

	/**
	 * Adds one-byte stubs until num exists: with next id 3 and num 5 it adds ids 3, 4 and 5.
	 */
	private static void ensureRecords(int num, RecordStore handle) throws RecordStoreException{
		int currentNo;
		byte[] stub=null;
		currentNo=handle.getNextRecordID();
		while (num>=currentNo++){
			if (stub==null) //we do this so that only one byte[] has to be created for use in all the addRecord calls.
				stub=new byte[1];
			handle.addRecord(stub, 0, stub.length);
		}
	}

	/**
	 * Creates the store if it is missing. On failure this returns null, and the callers' catch
	 * blocks turn the resulting exceptions into false, -1 or null.
	 */
	private static RecordStore openStore(int which) {
		RecordStore store=null;
		String name="rms"+which;
	   	try{
			store = RecordStore.openRecordStore(name, true);
	   	}
	   	catch (Exception e){
	   	}
		return store;
	}

	private static byte[] readRecordBytes(int id) throws Exception{
		int whichRecs=id/15; //this will be the basis for the RMS selector
		int whichRec=id%15; //this will indicate the Nth record within that RMS
		RecordStore handle;
		whichRec++; //because RMS uses 1.. instead of 0..
		handle=openStore(whichRecs);
		byte[] data = null;
		try {
			data=handle.getRecord(whichRec);
			handle.closeRecordStore();
		}catch (Exception e){
			try {handle.closeRecordStore();}
			catch (Exception ex){}
			throw e;
		}
		return data;
	}

}
