// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    /**
     * Checks no sizes, unlike M3G.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
