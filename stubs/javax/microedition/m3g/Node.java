// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    /**
     * Keeps no flag, unlike M3G.
     */
    public void setRenderingEnable(boolean enable) {
    }
}
