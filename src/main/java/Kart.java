/*
 * Drives one kart around a closed loop of track points held by TrackCanvas. move shifts the
 * position by the velocity scaled by the track's dt. update snaps the kart onto the nearest
 * segment and advances the index when the next segment is closer. It then aims the kart at a lane
 * point further along, accelerates toward that heading and writes the transform to the kart's own
 * scene node. Index arithmetic wraps both ways, so the last point joins the first.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class Kart {
  public TrackCanvas track;
  public Group node;
  public Transform transform = new Transform();
  public float radius = 1.35f;
  /**
   * Start point of the segment the kart is on, kept within 0..pointCount-1.
   */
  public int index = 0;
  public int lane = 2;
  /**
   * findNearestPoint treats any value other than 1 as travelling backwards through the points.
   */
  public int direction = 1;
  public float velocityX = 0.0f;
  public float velocityZ = 0.0f;
  public float[] position = {0, 0, 0};
  /**
   * Latest projection result {x, y, z, t}, where t is the fraction along the current segment.
   */
  public float[] trackPoint = {0, 0, 0, 0};

  public Kart(TrackCanvas track) {
    this.track = track;
    // Each kart gets its own copy of the template group, so its transform does not affect the
    // others.
    node = (Group)track.carGroup.duplicate();
    track.world.addChild(node);
  }

  public final void setPosition(float x, float y, float z) {
    position[0] = x;
    position[1] = y;
    position[2] = z;
  }

  public final void move() {
    // Velocity is subtracted, so positive velocity moves toward negative x and z; 3 scales the
    // speed.
    position[0] -= velocityX * track.dt * 3.0f;
    position[2] -= velocityZ * track.dt * 3.0f;
  }

  public final void update() {
    trackPoint = findNearestPoint(position[0], position[2], index);
    float distSq = (position[0]-trackPoint[0])*(position[0]-trackPoint[0]) + (position[2]-trackPoint[2])*(position[2]-trackPoint[2]);

    // Past the middle of the segment: switch to the next one if it is closer
    if(trackPoint[3] > 0.5f) {
      int next = index + direction;
      // Wraps at both ends: with 10 points, index 9 and direction 1 give next 0.
      if(next >= track.pointCount) next = 0;
      else if(next < 0) next = track.pointCount - 1;
      float[] nextPoint = findNearestPoint(position[0], position[2], next);
      float nextDistSq = (position[0]-nextPoint[0])*(position[0]-nextPoint[0]) + (position[2]-nextPoint[2])*(position[2]-nextPoint[2]);
      if(nextDistSq < distSq) {
        trackPoint[0] = nextPoint[0];
        trackPoint[1] = nextPoint[1];
        trackPoint[2] = nextPoint[2];
        trackPoint[3] = nextPoint[3];
        index += direction;
        if(index >= track.pointCount) index = 0;
        else if(index < 0) index = track.pointCount - 1;
      }
    }

    // Height comes only from the track, so the kart follows its slope whatever its velocity.
    position[1] = trackPoint[1];

    int ahead = index + direction;
    if(ahead >= track.pointCount) ahead = 0;
    else if(ahead < 0) ahead = track.pointCount - 1;
    int beyond = ahead + direction;
    if(beyond >= track.pointCount) beyond = 0;
    else if(beyond < 0) beyond = track.pointCount - 1;

    // The target lies between the two points after the current index, at the kart's own fraction
    // t, and is offset to its lane through lerpCoord.
    float lookX = track.lerpCoord(0, ahead, lane) + (track.lerpCoord(0, beyond, lane) - track.lerpCoord(0, ahead, lane)) * trackPoint[3];
    float lookY = track.lerpCoord(1, ahead, lane) + (track.lerpCoord(1, beyond, lane) - track.lerpCoord(1, ahead, lane)) * trackPoint[3];
    float lookZ = track.lerpCoord(2, ahead, lane) + (track.lerpCoord(2, beyond, lane) - track.lerpCoord(2, ahead, lane)) * trackPoint[3];
    float[] matrix = MathUtil.lookAt(position[0], position[1], position[2], lookX, lookY, lookZ, 0f, 1f, 0f, 1f, 1f, 1f);
    transform.set(matrix);

    // Entries 2 and 10 of the lookAt matrix feed acceleration, so the velocity gradually turns
    // toward the heading at 0.2 per unit dt.
    velocityX += matrix[2] * 0.2f * track.dt;
    velocityZ += matrix[10] * 0.2f * track.dt;
    float speed = (float)Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
    // Caps planar speed at 1 and keeps the direction: velocity (1.2, 1.6) has speed 2 and becomes
    // (0.6, 0.8).
    if(speed > 1.0f) {
      velocityX *= (1.0f / speed);
      velocityZ *= (1.0f / speed);
    }

    node.setTransform(transform);
  }

  // Projects (x, z) onto the segment from point i to the following point in the
  // current direction; returns {x, y, z, t} with t in [0, 1] along the segment.
  private float[] findNearestPoint(float x, float z, int i) {
    float nextX, nextY, nextZ;
    // The neighbour is the next point in travel order, wrapping at either end of the point list.
    if(direction == 1) {
      if(i + 1 < track.pointCount) {
        nextX = track.midCoord(0, i + 1);
        nextY = track.midCoord(1, i + 1);
        nextZ = track.midCoord(2, i + 1);
      } else {
        nextX = track.midCoord(0, 0);
        nextY = track.midCoord(1, 0);
        nextZ = track.midCoord(2, 0);
      }
    } else {
      if(i - 1 >= 0) {
        nextX = track.midCoord(0, i - 1);
        nextY = track.midCoord(1, i - 1);
        nextZ = track.midCoord(2, i - 1);
      } else {
        nextX = track.midCoord(0, track.pointCount - 1);
        nextY = track.midCoord(1, track.pointCount - 1);
        nextZ = track.midCoord(2, track.pointCount - 1);
      }
    }

    float dx = nextX - track.midCoord(0, i);
    float dz = nextZ - track.midCoord(2, i);
    // Dot product of the offset from point i with the segment vector, using x and z only.
    float proj = (x - track.midCoord(0, i)) * dx + (z - track.midCoord(2, i)) * dz;
    float lenSq;
    float[] result = new float[4];

    // A position before the segment start clamps to point i with t = 0.
    if(proj <= 0) {
      result[0] = track.midCoord(0, i);
      result[1] = track.midCoord(1, i);
      result[2] = track.midCoord(2, i);
      result[3] = 0;
    } else {
      lenSq = dx * dx + dz * dz;
      // A proj at or beyond the squared length means t would reach 1, so the result clamps to the
      // neighbour.
      if(lenSq <= proj) {
        result[0] = nextX;
        result[1] = nextY;
        result[2] = nextZ;
        result[3] = 1;
      } else {
        // For example, dx = 4, dz = 0 and x one unit past point i give proj 4, lenSq 16 and t =
        // 0.25.
        result[3] = proj / lenSq;
        result[0] = track.midCoord(0, i) + result[3] * dx;
        // Height is interpolated with the same t because the projection ignores y.
        result[1] = track.midCoord(1, i) + result[3] * (nextY - track.midCoord(1, i));
        result[2] = track.midCoord(2, i) + result[3] * dz;
      }
    }
    return result;
  }
}
