/*
 * Holds the sound flag in a static and reads or writes it as one byte in the "sound" store.
 */
package app;

import javax.microedition.rms.RecordStoreException;

/**
 * Whether sound is on, kept in a RecordStore across runs.
 */
public final class SoundSettings {

    public static boolean enabled = true;

    public SoundSettings(GameCanvas canvas) {
        byte[] data = LevelProgress.read("sound");
        // With no stored record the flag keeps its current value, which starts as true.
        if (data != null && data.length > 0) {
            enabled = data[0] == 1;
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public void save() throws RecordStoreException {
        LevelProgress.write("sound", new byte[] {(byte) (enabled ? 1 : 0)});
    }
}
