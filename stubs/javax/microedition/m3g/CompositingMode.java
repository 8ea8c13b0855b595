// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }
}
