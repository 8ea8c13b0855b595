/*
 * Checks MathUtil.atan2 against Math.atan2 within 1e-4, including the axes and (0, 0), and checks
 * the 4x4 matrix that MathUtil.lookAt builds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void atan2FollowsMathAtan2InEveryQuadrantAndOnTheAxes() {
        float[][] points = {{1, 2}, {2, -1}, {-1, -2}, {-2, 1}, {0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (float[] p : points) {
            assertEquals(p[0] + ", " + p[1], Math.atan2(p[0], p[1]), MathUtil.atan2(p[0], p[1]), 1e-4);
        }
        assertEquals(0.0, MathUtil.atan2(0, 0), 0);
    }

    @Test
    public void lookAtGivesOrthonormalAxesAndTheEyeAsTranslation() {
        float[] m = MathUtil.lookAt(1, 2, 3, 4, -2, 8, 0, 1, 0, 1, 1, 1);
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                // m is row-major with rows at offsets 0, 4 and 8, so this is the dot product of
                // columns a and b, and the first three columns must be orthonormal.
                float dot = m[a] * m[b] + m[4 + a] * m[4 + b] + m[8 + a] * m[8 + b];
                assertEquals(a == b ? 1 : 0, dot, 1e-5);
            }
        }
        // From the eye (1, 2, 3) to the target (4, -2, 8) is (3, -4, 5), of length sqrt(50); the
        // third column holds that vector negated and normalized, and the fourth column holds the
        // eye.
        float length = (float) Math.sqrt(9 + 16 + 25);
        assertEquals(-3 / length, m[2], 1e-5);
        assertEquals(4 / length, m[6], 1e-5);
        assertEquals(-5 / length, m[10], 1e-5);
        assertEquals(1, m[3], 0);
        assertEquals(2, m[7], 0);
        assertEquals(3, m[11], 0);
        assertEquals(1, m[15], 0);
    }
}
