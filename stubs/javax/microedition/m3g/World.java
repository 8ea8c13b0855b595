// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    /**
     * Keeps no camera, unlike M3G.
     */
    public void setActiveCamera(Camera camera) {
    }

    public void setBackground(Background background) {
    }
}
