// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray[] texCoords = new VertexArray[4];
    private float[][] scaleBias = new float[4][];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        scaleBias[index] = new float[] {scale, 0, 0, 0};
        for (int i = 0; bias != null && i < bias.length && i < 3; i++) {
            scaleBias[index][i + 1] = bias[i];
        }
    }

    // Fills scaleBias with the scale, then the bias, as far as it reaches.
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        for (int i = 0; texCoords[index] != null && scaleBias != null && i < scaleBias.length && i < 4; i++) {
            scaleBias[i] = this.scaleBias[index][i];
        }
        return texCoords[index];
    }

    public void setDefaultColor(int argb) {
    }
}
