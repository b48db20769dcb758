//we need a silly little wrapper to hold lookup information
class SlotEntry {
	/**
	 * id stays -1 until loadIndex fills it; setting enabled to false keeps the entry out of
	 * evictCache.
	 */
	int id=-1, kind=0;
	long lastAccess=0;
	boolean enabled=true;
	byte[] data=null;
	Object image=null;
	Object cached=null;
	Object[] items=null;
}
