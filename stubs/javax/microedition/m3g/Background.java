// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    /**
     * Keeps no colour, unlike M3G.
     */
    public void setColor(int argb) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
