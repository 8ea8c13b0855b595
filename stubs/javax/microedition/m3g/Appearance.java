// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[4];

    public void setLayer(int layer) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < textures.length; i++) {
            if (textures[i] != null) {
                found = textures[i].find(userID);
            }
        }
        return found;
    }
}
