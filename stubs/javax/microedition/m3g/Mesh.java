// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertexBuffer;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        vertexBuffer = vertices;
        submeshes = new IndexBuffer[] {submesh};
        appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null && vertexBuffer != null) {
            found = vertexBuffer.find(userID);
        }
        for (int i = 0; found == null && i < appearances.length; i++) {
            if (appearances[i] != null) {
                found = appearances[i].find(userID);
            }
        }
        return found;
    }
}
