import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Device layer: keys, sounds, vibration and saved records.
 */
public final class Platform {
    /** The MIDlet's display, set by PMOrigins. */
    static Display display;
    /** Game key numbers of the MIDP codes -1 to -7: up, down, left, right, fire, left and right soft. */
    private static final int[] SPECIAL_KEYS = {10, 11, 12, 13, 18, 14, 15};
    private static final boolean[] held = new boolean[19];
    // A press stays latched until isKeyDown has seen it, so a tap between two polls still counts.
    private static final boolean[] latched = new boolean[19];
    private static final int[] queue = new int[16];
    private static int queued;
    private static byte[][] sounds;
    private static Player player;
    private static RecordStore store;

    private static int gameKey(int code) {
        if (code >= 48 && code <= 57) {
            return code - 48;
        }
        return code < 0 && code >= -7 ? SPECIAL_KEYS[-code - 1] : -1;
    }

    public static synchronized boolean isKeyDown(int key) {
        boolean down = held[key] || latched[key];
        latched[key] = false;
        return down;
    }

    /**
     * Releases all held keys and forgets the latched and queued presses: while a script runs,
     * no key but the skip key may act, then or once it ends.
     */
    public static synchronized void clearKeyStates() {
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
        }
        resetKeys();
    }

    /** Takes the oldest queued press; -66 when none is queued. */
    public static synchronized int nextKey() {
        if (queued == 0) {
            return -66;
        }
        int key = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queued);
        return key;
    }

    /** Forgets the latched and queued presses; a key still held stays down. */
    public static synchronized void resetKeys() {
        for (int i = 0; i < latched.length; i++) {
            latched[i] = false;
        }
        queued = 0;
    }

    public static synchronized void keyPressed(int code) {
        int key = gameKey(code);
        if (key >= 0) {
            held[key] = true;
            latched[key] = true;
            if (queued < queue.length) {
                queue[queued++] = key;
            }
        }
    }

    public static synchronized void keyReleased(int code) {
        int key = gameKey(code);
        if (key >= 0) {
            held[key] = false;
        }
    }

    public static void vibrate(int strength, int duration) {
        display.vibrate(duration);
    }

    /** Reads the sounds: a count byte, then per cue an int length and the bytes of a WAV file. */
    public static void loadSounds(DataInputStream in) throws IOException {
        sounds = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new byte[in.readInt()];
            in.readFully(sounds[i]);
        }
    }

    /** Plays a cue count times, in place of any sound still playing. */
    public static synchronized void playSound(int cue, int count) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[cue]), "audio/x-wav");
            player.setLoopCount(count);
            player.start();
        }
        catch (Exception ex) {
            // No sound for this cue, or no audio device.
        }
    }

    public static synchronized void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** The bytes of record index (record id index + 1), or null when there is none. */
    public static byte[] loadRecord(int index) {
        try {
            return openStore().getRecord(index + 1);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** Stores the bytes as record index; returns whether they were stored. */
    public static boolean saveRecord(int index, byte[] data) {
        try {
            RecordStore rs = openStore();
            while (rs.getNextRecordID() <= index + 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(index + 1, data, 0, data.length);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static RecordStore openStore() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("pmorigins", true);
        }
        return store;
    }
}
