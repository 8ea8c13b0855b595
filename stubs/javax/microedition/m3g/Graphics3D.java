// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void resetLights() {
    }

    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
