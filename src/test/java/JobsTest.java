/*
 * Drives the whole MIDlet in Phone's headless emulator: the main menu, race loading, driving,
 * boost, pull-back, karts, camera and pause. Each test starts a fresh HSpeed, acts with key codes
 * on the shown canvas, then polls with Phone.waitFor, because the game reacts in its own thread.
 * Changes to a running race go through Phone.betweenFrames, which applies them under the track's
 * lock while frameBusy is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JobsTest {
    @Test
    public void mainMenuShowsTheLabelsOfMainTxt() {
        HSpeed midlet = Phone.start();
        assertTrue(Phone.shown(midlet) instanceof MainCanvas);
        assertArrayEquals(new String[] {"Start", "Exit"}, (String[]) Phone.get(Phone.menu(midlet), "labels"));
    }

    @Test
    public void menuChoiceStartsTheRaceOrExits() {
        HSpeed midlet = Phone.start();
        Carousel items = Phone.menu(midlet);
        // Key -2 moves the highlight down one item and -5 picks it; picking Start opens the race
        // screen.
        Phone.press(Phone.shown(midlet), -2);
        Phone.waitFor("the highlight on Exit", () -> (Integer) Phone.get(items, "selectedIndex") == 1);
        Phone.press(Phone.shown(midlet), -2);
        Phone.waitFor("the highlight back on Start", () -> (Integer) Phone.get(items, "selectedIndex") == 0);
        Phone.press(Phone.shown(midlet), -5);
        Phone.waitFor("the race screen", () -> Phone.shown(midlet) instanceof TrackCanvas);

        HSpeed second = Phone.start();
        Carousel items2 = Phone.menu(second);
        // Key -1 moves up, so from Start at index 0 it wraps to Exit at index 1, and pressing 35
        // with Exit highlighted ends the MIDlet.
        Phone.press(Phone.shown(second), -1);
        Phone.waitFor("the highlight wrapped to Exit", () -> (Integer) Phone.get(items2, "selectedIndex") == 1);
        Phone.press(Phone.shown(second), 35);
        Phone.waitFor("the MIDlet's end", () -> !Phone.running(second));
    }

    @Test
    public void loadingBuildsTheRace() {
        TrackCanvas track = Phone.race();
        assertNotNull(track.world);
        assertNotNull(track.player.chassis);
        assertNotNull(track.view.camera);
        Kart[] karts = (Kart[]) Phone.get(track, "karts");
        // The loaded race holds 30 karts, each of which must already have its scene node.
        assertEquals(30, karts.length);
        for (Kart kart : karts) {
            assertNotNull(kart.node);
        }
    }

    @Test
    public void drivingMovesTheCarShiftsTheBoostAndPullsItBack() {
        TrackCanvas track = Phone.race();
        CarController car = track.player;
        // Holding -4 builds speed above 1 and turns the heading away from 0; holding -2 afterwards
        // brakes until speed drops below 1.
        track.keyPressed(-4);
        Phone.waitFor("speed and a turn", () -> car.speed > 1 && (Float) Phone.get(car, "heading") != 0);
        track.keyReleased(-4);

        track.keyPressed(-2);
        Phone.waitFor("the car stopped", () -> car.speed < 1);
        // Three presses of 55 (KEY_NUM7) leave boost at -1 and two presses of 49 (KEY_NUM1) bring
        // it back to 1, so each press moves boost by one.
        pressBoost(track, 55, 3);
        assertEquals(-1, car.boost);
        pressBoost(track, 49, 2);
        assertEquals(1, car.boost);
        int[] vibrations = new int[1];
        // The car is moved 30 units off pathPoint in x, past the 12.5 limit; the vibration count
        // taken at that moment lets the test see that the pull-back vibrates exactly once.
        Phone.betweenFrames(track, () -> {
            vibrations[0] = Phone.vibrations;
            car.setPosition(car.pathPoint[0] + 30, car.pathPoint[1], car.pathPoint[2]);
        });
        Phone.waitFor("the car back near the path", () -> Math.hypot(car.position[0] - car.pathPoint[0], car.position[2] - car.pathPoint[2]) < 12.5);
        assertEquals(vibrations[0] + 1, Phone.vibrations);
        track.keyReleased(-2);
        // Once the brake is released, boost climbs to 4 with no key pressed, and a further press
        // of 49 leaves it at 4, so 4 is its ceiling.
        Phone.waitFor("the top boost", () -> car.boost == 4);
        pressBoost(track, 49, 1);
        assertEquals(4, car.boost);
    }

    private static void pressBoost(TrackCanvas track, int key, int times) {
        for (int i = 0; i < times; i++) {
            track.keyPressed(key);
            // keysDown holds 49 in slot 4 and any other key in slot 5; waiting for the slot to
            // clear makes sure the game has used one press before the next is sent.
            Phone.waitFor("the boost key", () -> !((boolean[]) Phone.get(track, "keysDown"))[key == 49 ? 4 : 5]);
        }
    }

    @Test
    public void kartsNearThePlayerDriveAndBumpIt() {
        TrackCanvas track = Phone.race();
        Kart[] karts = (Kart[]) Phone.get(track, "karts");
        // Kart 1 starts near the player and kart 15 far from it: only kart 1 must move, and kart
        // 15 must keep its exact position.
        float[] near = karts[1].position.clone();
        float[] far = karts[15].position.clone();
        Phone.waitFor("the near kart driving", () -> Math.abs(karts[1].position[0] - near[0]) + Math.abs(karts[1].position[2] - near[2]) > 1);
        assertArrayEquals(far, karts[15].position, 0);

        // a kart just behind the start line, on the track's last point and driving away, is near the player too
        int last = track.pointCount - 1;
        float[] seam = new float[3];
        Phone.betweenFrames(track, () -> {
            // The player is still on path index 0, so a kart on the last index sits just behind it
            // across the wrap of the track.
            assertEquals(0, track.player.pathIndex);
            karts[29].index = last;
            karts[29].direction = -1;
            karts[29].setPosition(track.midCoord(0, last), track.midCoord(1, last), track.midCoord(2, last));
            System.arraycopy(karts[29].position, 0, seam, 0, 3);
        });
        Phone.waitFor("the kart behind the start line driving", () -> Math.abs(karts[29].position[0] - seam[0]) + Math.abs(karts[29].position[2] - seam[2]) > 1);

        CarController car = track.player;
        float[] put = new float[3];
        float[] bumped = new float[7];
        Phone.betweenFrames(track, () -> {
            // onVibrate runs in the game thread at the moment of the bump and records kart 0's
            // position, the car's position and the kart's velocityZ as they are then.
            Phone.onVibrate = () -> {
                System.arraycopy(karts[0].position, 0, bumped, 0, 3);
                System.arraycopy(car.position, 0, bumped, 3, 3);
                bumped[6] = karts[0].velocityZ;
            };
            karts[0].index = car.pathIndex;
            karts[0].velocityX = karts[0].velocityZ = 0;
            // Kart 0 is put 1 unit from the car in z, on the car's path index and with no
            // velocity, close enough for a bump on the next frame.
            karts[0].setPosition(car.position[0], car.position[1], car.position[2] + 1.0F);
            System.arraycopy(karts[0].position, 0, put, 0, 3);
        });
        Phone.waitFor("the bump", () -> bumped[2] != 0);
        Phone.onVibrate = null;
        // After the bump the kart has moved more than 0.5 units further in z, and the gap between
        // kart and car in z is more than 2.5.
        assertTrue("the kart is pushed away", bumped[2] - put[2] > 0.5F);
        assertTrue("the car is pushed away", bumped[2] - bumped[5] > 2.5F);
        // Kart.move subtracts the velocity: the bump's velocity carries the kart on away from the car
        assertTrue("the kart drives on away", -bumped[6] * (bumped[2] - bumped[5]) > 0);
    }

    @Test
    public void starCyclesTheCameraOffsets() {
        TrackCanvas track = Phone.race();
        for (int expected : new int[] {1, 2, 0}) {
            // Each press of 42 (KEY_STAR) steps offsetIndex through 1, 2 and back to 0, and
            // offsetY always takes the entry of yOffsets at that index.
            Phone.press(track, 42);
            assertEquals(expected, Phone.get(track.view, "offsetIndex"));
            assertEquals(((float[]) Phone.get(track.view, "yOffsets"))[expected], (Float) Phone.get(track.view, "offsetY"), 0);
        }
        Phone.waitFor("speed", () -> track.player.speed > 5);
        // Once speed passes 5, offsetX is expected above 5.1.
        assertTrue((Float) Phone.get(track.view, "offsetX") > 5.1F);
    }

    @Test
    public void poundPausesTheRaceWithTheLabelsOfRusTxt() {
        TrackCanvas track = Phone.race();
        Phone.press(track, 35);
        // State 4 is the pause menu and state 2 the running race: -5 on the first item returns to
        // the race, while -2 then -5 picks Exit and ends the MIDlet.
        Phone.waitFor("the pause menu", () -> (Integer) Phone.get(track, "state") == 4);
        Carousel menu = (Carousel) Phone.get(track, "textScreen");
        assertArrayEquals(new String[] {"Continue", "Exit", "-", "-", "Exit"}, (String[]) Phone.get(menu, "labels"));
        Phone.press(track, -5);
        Phone.waitFor("the race again", () -> (Integer) Phone.get(track, "state") == 2);

        Phone.press(track, 35);
        Phone.waitFor("the pause menu", () -> (Integer) Phone.get(track, "state") == 4);
        Carousel again = (Carousel) Phone.get(track, "textScreen");
        Phone.press(track, -2);
        Phone.waitFor("the highlight on Exit", () -> (Integer) Phone.get(again, "selectedIndex") == 1);
        Phone.press(track, -5);
        HSpeed midlet = (HSpeed) Phone.get(track, "game");
        Phone.waitFor("the MIDlet's end", () -> !Phone.running(midlet));
    }
}
