/*
 * Checks Platform's key queue, key states, sound loading and record storage. MIDP key codes go in
 * through keyPressed and keyReleased and come out of nextKey as game keys, with -66 when the queue
 * is empty. isKeyDown reports a tap once, but reports a held key for as long as it is held.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class PlatformTest {
    @Test
    public void midpKeyCodesQueueAsGameKeys() {
        // Codes 48 and 57 map to keys 0 and 9, and -1..-4, -6, -7, -5 map to 10..15 and 18. Code
        // 35 queues nothing, so the tenth nextKey finds the queue empty.
        int[] codes = {48, 57, -1, -2, -3, -4, -6, -7, -5, 35};
        for (int code : codes) {
            Platform.keyPressed(code);
            Platform.keyReleased(code);
        }
        for (int key : new int[] {0, 9, 10, 11, 12, 13, 14, 15, 18}) {
            assertEquals(key, Platform.nextKey());
        }
        assertEquals(-66, Platform.nextKey());
    }

    @Test
    public void tapIsSeenOnceHeldKeyStaysDown() {
        Platform.keyPressed(-1);
        Platform.keyReleased(-1);
        // After a press and a release, the first isKeyDown still reports the tap and the second
        // does not.
        assertTrue(Platform.isKeyDown(10));
        assertFalse(Platform.isKeyDown(10));
        Platform.keyPressed(50);
        assertTrue(Platform.isKeyDown(2));
        assertTrue(Platform.isKeyDown(2));
        Platform.keyReleased(50);
        assertFalse(Platform.isKeyDown(2));
        Platform.keyPressed(52);
        // clearKeyStates drops both the held state and the queued key.
        Platform.clearKeyStates();
        assertFalse(Platform.isKeyDown(4));
        assertEquals(-66, Platform.nextKey());
        Platform.keyPressed(54);
        // resetKeys empties the queue, but a key still held stays down.
        Platform.resetKeys();
        assertEquals(-66, Platform.nextKey());
        assertTrue(Platform.isKeyDown(6));
        Platform.keyReleased(54);
        Platform.keyPressed(56);
        Platform.keyReleased(56);
        Platform.resetKeys();
        assertFalse("a tap before the reset is forgotten", Platform.isKeyDown(8));
    }

    @Test
    public void soundsReadTheirFormatAndPlayWithoutAudio() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Laid out as loadSounds reads it: a count byte of 2, then per sound an int length and its
        // bytes, the second of length 0. The trailing 42 shows that loadSounds reads exactly its
        // part.
        out.writeByte(2);
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        out.writeInt(0);
        out.writeInt(42);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Platform.loadSounds(in);
        assertEquals(42, in.readInt());
        // Playing both cues, the empty one too, and then stopping must not throw when no audio
        // plays.
        Platform.playSound(0, 1);
        Platform.playSound(1, 1);
        Platform.stopSound();
    }

    @Test
    public void recordsLoadWhatWasSaved() {
        GameHarness.start();
        byte[] data = {4, 5, 6};
        // Record 2 reads back what was saved, and record 7, never saved, reads as null.
        assertTrue((Boolean) GameHarness.call("Platform", "saveRecord", 2, data));
        assertArrayEquals(data, (byte[]) GameHarness.call("Platform", "loadRecord", 2));
        assertNull(GameHarness.call("Platform", "loadRecord", 7));
    }
}
