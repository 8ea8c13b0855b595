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
        if (bias != null) {
            System.arraycopy(bias, 0, scaleBias[index], 1, Math.min(bias.length, 3));
        }
    }

    // Fills scaleBias with the scale, then the bias, as far as it reaches.
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (texCoords[index] != null && scaleBias != null) {
            System.arraycopy(this.scaleBias[index], 0, scaleBias, 0, Math.min(scaleBias.length, 4));
        }
        return texCoords[index];
    }

    public void setDefaultColor(int argb) {
    }
}
