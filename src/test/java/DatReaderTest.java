/*
 * Checks that TrackCanvas.readResource and MainCanvas.readResourceBytes decode the same resource
 * to the same bytes, with and without a leading array.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class DatReaderTest {
    // /stream.dat holds the 300 bytes i * 7 + 3, back to front, with a filler byte at the stream
    // positions 9, 151 and 246.
    @Test
    public void bothReadersReverseThePayloadAndSkipTheFillers() {
        HSpeed midlet = Phone.start();
        // Given {5, 6}, both readers put those two values ahead of the 300 decoded bytes, and
        // given null they return the 300 bytes alone; for example byte 0 is 3 and byte 1 is 10.
        byte[] expected = new byte[302];
        expected[0] = 5;
        expected[1] = 6;
        for (int i = 0; i < 300; i++) {
            expected[i + 2] = (byte) (i * 7 + 3);
        }
        TrackCanvas track = new TrackCanvas(midlet);
        assertArrayEquals(expected, (byte[]) Phone.call(track, "readResource", "/stream.dat", new int[] {5, 6}));
        assertArrayEquals(Arrays.copyOfRange(expected, 2, 302), (byte[]) Phone.call(track, "readResource", "/stream.dat", null));
        MainCanvas menu = (MainCanvas) Phone.shown(midlet);
        assertArrayEquals(expected, (byte[]) Phone.call(menu, "readResourceBytes", "/stream.dat", new int[] {5, 6}));
        assertArrayEquals(Arrays.copyOfRange(expected, 2, 302), (byte[]) Phone.call(menu, "readResourceBytes", "/stream.dat", null));
    }
}
