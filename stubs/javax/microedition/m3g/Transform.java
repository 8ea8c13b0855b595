// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Transform {
    float[] matrix = identity();

    /**
     * Any array length is accepted here, while the real Transform.set throws
     * IllegalArgumentException when the array is shorter than 16.
     */
    public void set(float[] matrix) {
        this.matrix = (float[]) matrix.clone();
    }

    public void get(float[] matrix) {
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        matrix = multiply(matrix, rotation(angle, ax, ay, az));
    }

    static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    // Row-major rotation of angle degrees about the axis (ax, ay, az).
    static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return identity();
        }
        // A zero axis with a nonzero angle divides by zero here and fills the matrix with NaN,
        // whereas the real API throws IllegalArgumentException.
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / length, y = ay / length, z = az / length;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1.0f - c;
        return new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0,                 0,                 0,                 1
        };
    }

    static float[] multiply(float[] a, float[] b) {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                for (int k = 0; k < 4; k++) {
                    product[row * 4 + column] += a[row * 4 + k] * b[k * 4 + column];
                }
            }
        }
        return product;
    }
}
