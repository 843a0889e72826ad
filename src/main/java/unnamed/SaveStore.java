/*
 * Stores an int array as one RecordStore record. write packs each value as four big-endian bytes
 * through DataOutputStream, read unpacks count of them from the same record, and size reports how
 * many records the store holds. Each call opens and closes the store itself, so no state is kept
 * between calls; 15 ints take 60 bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps int values in one record of a named record store.
 */
public final class SaveStore {

    /**
     * Adds the record on the first write and overwrites it afterwards. Store errors are ignored.
     */
    public static void write(String name, int[] values, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, and addRecord gives the next free one, so a missing record
            // can only be added as the next id. For an empty store and record 1, 0 < 1 adds record
            // 1, and later writes overwrite it.
            if (store.getNumRecords() < record) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(record, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save failed " + name);
        }
    }

    /**
     * The number of records saved, 0 when the store does not exist.
     */
    public static int size(String name) {
        try {
            // Opening with false does not create the store, so a missing store throws and is
            // reported as 0.
            RecordStore store = RecordStore.openRecordStore(name, false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Throws when the record is missing or holds fewer than count values.
     */
    public static int[] read(String name, int count, int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The record is already in a byte array here, so closing the store next leaves the stream
        // readable. A longer record is read only as far as count values.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
        store.closeRecordStore();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
