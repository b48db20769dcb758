/*
 * Packs sound setting, score, level and ten SaveRecord slots into bytes and back. Both directions
 * use the same fixed order: soundEnabled, score, level, then slots 0 to 9. Changing one side
 * without the other breaks stored saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SaveData2 {
    SaveRecord[] slots;
    int score, level, soundEnabled = 1;

    public SaveData2() {
        // The ten slots exist from construction, so deserialize can read into them directly.
        this.slots = new SaveRecord[10];
        for (int i = 0; i < 10; i++) {
            this.slots[i] = new SaveRecord();
        }
    }

    public final byte[] serialize() throws Exception {
        ByteArrayOutputStream recordStore = new ByteArrayOutputStream();
        DataOutputStream dataWriter = new DataOutputStream(recordStore);
        try {
            dataWriter.writeInt(this.soundEnabled);
            dataWriter.writeInt(this.score);
            dataWriter.writeInt(this.level);
            for (int i = 0; i < 10; i++) {
                this.slots[i].writeTo(dataWriter);
            }
            // Flushing before toByteArray ensures every written byte is in the array.
            dataWriter.flush();
            byte[] record = recordStore.toByteArray();
            dataWriter.close();
            recordStore.close();
            return record;
        } catch (final Exception e) {
            throw e;
        }
    }

    /**
     * Fields are overwritten in order as they are read, so input that ends early throws
     * EOFException with earlier fields already replaced.
     */
    public final void deserialize(byte[] bytes) throws Exception {
        ByteArrayInputStream recordStore = new ByteArrayInputStream(bytes);
        DataInputStream dataReader = new DataInputStream(recordStore);
        try {
            this.soundEnabled = dataReader.readInt();
            this.score = dataReader.readInt();
            this.level = dataReader.readInt();
            for (int i = 0; i < 10; i++) {
                this.slots[i].readFrom(dataReader);
            }
            dataReader.close();
            recordStore.close();
        } catch (final Exception e) {
            throw e;
        }
    }
}
