// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * Takes a null image; M3G throws.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }
}
