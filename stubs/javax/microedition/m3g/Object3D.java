// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    int userID = 0;

    /**
     * Unlike M3G, searches no referenced objects.
     */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public final Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
