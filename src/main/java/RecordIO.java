/**
 * A static wrapper over ResourceStore records keyed by int id; saveRecord reports success only
 * when the store reports writing every byte of the array.
 */
public final class RecordIO {
    private RecordIO() {
    }

    public static boolean saveRecord(int id, byte[] data) {
        if (ResourceStore.writeRecord(id, data) == data.length) {
            return true;
        }
        return false;
    }

    public static byte[] loadRecord(int id) {
        return ResourceStore.readRecord(id);
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean hasRecord(int id) {
        return ResourceStore.hasRecord(id);
    }
}
