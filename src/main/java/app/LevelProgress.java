package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The levels reached, kept in a RecordStore across runs, and the record reads and writes that
 * the game's saved settings share.
 */
final class LevelProgress {

    /**
     * Read once, when the class is first used; save keeps it in step with the store.
     */
    static boolean[] unlocked = load();

    static boolean[] load() {
        // Room for 120 levels: a shorter record leaves the rest false, and a longer one is cut
        // off.
        boolean[] flags = new boolean[120];
        byte[] data = read("levels");

        for (int i = 0; data != null && i < data.length && i < flags.length; ++i) {
            // Only a byte of 1 counts as unlocked.
            flags[i] = data[i] == 1;
        }

        return flags;
    }

    static void save(boolean[] flags) throws RecordStoreException {
        byte[] data = new byte[flags.length];

        for (int i = 0; i < flags.length; ++i) {
            // The in-memory flags change before the write, so they hold even when the write
            // throws.
            unlocked[i] = flags[i];
            data[i] = (byte) (flags[i] ? 1 : 0);
        }

        write("levels", data);
    }

    /**
     * Returns the first record of the named store, or null when there is none.
     */
    static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The store is created when missing, so a first run finds no records and gets
                // null. Record ids start at 1.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void write(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Only the first record is used: it is replaced when present and added otherwise.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
