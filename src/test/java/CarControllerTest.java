/*
 * Checks CarController's rules on a race from Phone.loadedRace, which runs no game thread, so each
 * test steps the frames itself through handleInput or updateTrack. drive holds one key state for
 * 100 frames, enough for steering and throttle to settle at their limits. putBesidePath sets the
 * car a chosen sideways distance from the path and runs one track update.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CarControllerTest {
    private static void drive(CarController car, boolean[] keys) {
        for (int frame = 0; frame < 100; frame++) {
            car.handleInput(keys);
        }
    }

    @Test
    public void steeringIsClampedToMaxSteer() {
        CarController car = Phone.loadedRace().player;
        boolean[] keys = new boolean[6];
        // Holding keys[2] alone drives steering to -0.12, and keys[3] alone to +0.12; the zero
        // tolerance means the clamp must land on the limit exactly.
        keys[2] = true;
        drive(car, keys);
        assertEquals(-0.12F, (Float) Phone.get(car, "steering"), 0);
        keys[2] = false;
        keys[3] = true;
        drive(car, keys);
        assertEquals(0.12F, (Float) Phone.get(car, "steering"), 0);
    }

    @Test
    public void throttleStaysAtATenthWhileBraking() {
        CarController car = Phone.loadedRace().player;
        boolean[] keys = new boolean[6];
        keys[1] = true;
        drive(car, keys);
        assertEquals(0.1F, (Float) Phone.get(car, "throttle"), 0);
    }

    // Puts the car beside segment 5 of the path, the given distance from it, and runs updateTrack.
    private static void putBesidePath(TrackCanvas track, float distance) {
        float x = track.midCoord(0, 5), z = track.midCoord(2, 5);
        float dx = track.midCoord(0, 6) - x, dz = track.midCoord(2, 6) - z;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        track.player.pathIndex = 5;
        // (-dz, dx) / length is the unit normal of segment 5 to 6, so the car sits 40% along that
        // segment and exactly distance units to its side.
        track.player.setPosition(x + 0.4F * dx - dz * distance / length, track.midCoord(1, 5), z + 0.4F * dz + dx * distance / length);
        track.player.updateTrack();
    }

    @Test
    public void pullBackStartsOnlyPast12AndAHalfUnitsFromThePath() {
        TrackCanvas track = Phone.loadedRace();
        putBesidePath(track, 12.4F);
        assertFalse(track.player.pulledBack);
        assertTrue(track.vibrationArmed);
        // Passing 12.5 both sets pulledBack and clears vibrationArmed, and within that same update
        // the car is already moved back inside 12.6 of pathPoint.
        putBesidePath(track, 12.6F);
        assertTrue(track.player.pulledBack);
        assertFalse(track.vibrationArmed);
        float[] p = track.player.position, q = track.player.pathPoint;
        assertTrue(Math.hypot(p[0] - q[0], p[2] - q[2]) < 12.6);
    }
}
