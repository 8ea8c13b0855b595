/*
 * Checks how Kart.update moves a kart's path index. put places the kart on the straight line
 * between the middles of two track points and runs one update. The kart takes the next index only
 * once it is past the middle of its own segment, and the index wraps between 0 and the last point
 * in either direction.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KartTest {
    // Puts the kart on the line from the middle of track point "from" to that of "to", at fraction t.
    private static void put(Kart kart, TrackCanvas track, int from, int to, float t) {
        float[] p = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            p[axis] = track.midCoord(axis, from) + (track.midCoord(axis, to) - track.midCoord(axis, from)) * t;
        }
        kart.setPosition(p[0], p[1], p[2]);
        kart.update();
    }

    @Test
    public void kartTakesTheNextSegmentOnlyPastTheMiddleOfItsOwn() {
        TrackCanvas track = Phone.loadedRace();
        Kart kart = ((Kart[]) Phone.get(track, "karts"))[0];
        kart.direction = 1;
        kart.index = 5;
        put(kart, track, 5, 6, 0.3F);
        assertEquals(5, kart.index);
        // A point 0.1 of the way from 6 to 7 is already past the middle of segment 5 to 6, so
        // index 5 becomes 6.
        put(kart, track, 6, 7, 0.1F);
        assertEquals(6, kart.index);
    }

    @Test
    public void kartWrapsAtBothEndsOfTheTrackInEitherDirection() {
        TrackCanvas track = Phone.loadedRace();
        Kart kart = ((Kart[]) Phone.get(track, "karts"))[0];
        int last = track.pointCount - 1;
        kart.direction = 1;
        kart.index = last;
        put(kart, track, 0, 1, 0.1F);
        assertEquals(0, kart.index);
        kart.direction = -1;
        put(kart, track, last, last - 1, 0.1F);
        assertEquals(last, kart.index);
    }
}
