//we need a silly little wrapper to hold lookup information
class SlotEntry {
	int id=-1, useCount=0;
	long lastAccess=0;
	boolean enabled=true;
	byte[] data=null;
	Object image=null;
	Object extra=null;
	Object[] items=null;
}
