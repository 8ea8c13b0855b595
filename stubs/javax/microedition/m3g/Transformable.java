// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float[] translation = {0, 0, 0};
    private float[] scale = {1, 1, 1};
    private float[] orientation = Transform.identity();
    private float[] transform = Transform.identity();

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] {tx, ty, tz};
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] {sx, sy, sz};
    }

    public void scale(float sx, float sy, float sz) {
        scale = new float[] {scale[0] * sx, scale[1] * sy, scale[2] * sz};
    }

    /**
     * A zero axis with a nonzero angle yields NaN entries here and in postRotate, where the real
     * API throws IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = Transform.rotation(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation = Transform.multiply(orientation, Transform.rotation(angle, ax, ay, az));
    }

    public void setTransform(Transform transform) {
        this.transform = transform == null ? Transform.identity() : (float[]) transform.matrix.clone();
    }

    // T R S M of the components above.
    public void getCompositeTransform(Transform composite) {
        float[] t = Transform.identity();
        t[3] = translation[0];
        t[7] = translation[1];
        t[11] = translation[2];
        float[] s = Transform.identity();
        s[0] = scale[0];
        s[5] = scale[1];
        s[10] = scale[2];
        composite.matrix = Transform.multiply(Transform.multiply(Transform.multiply(t, orientation), s), transform);
    }
}
