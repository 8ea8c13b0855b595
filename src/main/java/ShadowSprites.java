/*
 * Builds flat M3G meshes for shadow and sprite drawing. The constructor first loads one texture
 * into textures[0], then makes a dark grey quad (wheelMesh) and a textured quad (bodyMesh) that
 * multiplies the pixels beneath it. Texture loading must come first, because createTexturedMesh
 * reads textures[textureIndex]. Each mesh's Appearance layer sets its draw order: lower layers
 * render before higher ones, and depth testing is off for the quads with a CompositingMode.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ShadowSprites
{

    /**
     * Holds one slot, indexed by createTexturedMesh.
     */
    public Texture2D[] textures    = new Texture2D[1];
    public Mesh wheelMesh   = null;
    public Mesh bodyMesh       = null;

    /**
     * Class constructor.
     */
    public ShadowSprites(TrackCanvas canvas) {
        String baseName = "/shad.dat";

        String[] spriteImages = { baseName, };

        // formats[i] pairs with spriteImages[i]; with the single image, the RGB entry applies.
        int[] formats = {
            Image2D.RGB ,
            Image2D.LUMINANCE ,
            Image2D.RGB ,
            Image2D.RGBA ,
            Image2D.RGB ,
            Image2D.RGB
        };

        for (int i = 0; i < spriteImages.length; i++) {
            try {
                // If loading throws, the error is printed and textures[0] stays null.
                Image2D texture = new Image2D(formats[i], canvas.loadImage(spriteImages[i]));
                textures[i]     = new Texture2D(texture);
                // FUNC_REPLACE makes the texel colour replace the vertex colour.
                textures[i].setBlending(Texture2D.FUNC_REPLACE);
            } catch(Exception e) {
                System.out.println("Textures: " + e);
            }
        }

        wheelMesh = createShadowMesh();
        bodyMesh = createTexturedMesh(0, 4);
        createBorderMesh();
    }

    /**
     * Builds a 2x2 quad in the y = 0 plane, with x and z spanning -1 to 1.
     */
    private Mesh createTexturedMesh(int textureIndex, int layer) {
        // Generate triangle strip...

        byte[] positions = new byte[] {
            -1,  0,  1,
             1,  0,  1,
            -1,  0, -1,
             1,  0, -1
        };
    
        // 4 vertices of 3 components, each stored in one byte.
        VertexArray vertices = new VertexArray(positions.length/3, 3, 1);
        vertices.set(0, positions.length/3, positions);

        // u runs from 1 at x = -1 to 0 at x = 1, and v from 0 at z = -1 to 1 at z = 1.
        byte[] texCoordData = new byte[] {
            1, 1,
            0, 1,
            1, 0,
            0, 0
        };
    
        VertexArray texCoords = new VertexArray(texCoordData.length/2, 2, 1);
        texCoords.set(0, texCoordData.length/2, texCoordData);
        
        VertexBuffer buf = new VertexBuffer();
        buf.setPositions(vertices, 1.0f, null);
        buf.setTexCoords(0, texCoords, 1.0f, null);

        // The strip 0,1,2,3 yields triangles (0,1,2) and (1,2,3), which together make the quad.
        int[] stripIndices = new int[] {
            0, 1, 2, 3, 
        };
    
        int[] stripLengths = new int[] {
            4
        };
    
        TriangleStripArray indices = new TriangleStripArray(stripIndices, stripLengths);
       
        Appearance textured_app = new Appearance();
        // Layer 4 draws before the layer 5 shadow quad.
        textured_app.setLayer(layer);
   
        CompositingMode cm2 = new CompositingMode();
        // MODULATE multiplies the destination by the texel colour, so the texture darkens what is
        // already drawn.
        cm2.setBlending(CompositingMode.MODULATE);

        // Depth is neither tested nor written, so visibility rests on layer order alone.
        cm2.setDepthTestEnable(false);
        cm2.setDepthWriteEnable(false);   
        cm2.setAlphaWriteEnable(false);   
        textured_app.setCompositingMode(cm2);
        //----- <PolygonMode> -----

        PolygonMode pm2 = new PolygonMode();
        // Affine texture mapping is used. Back faces are culled, so the quad shows only from its
        // front side.
        pm2.setPerspectiveCorrectionEnable(false);
        pm2.setCulling(PolygonMode.CULL_BACK);
        pm2.setShading(PolygonMode.SHADE_SMOOTH);
        textured_app.setPolygonMode(pm2);

        //----- </PolygonMode> -----
    
        textured_app.setTexture(0, textures[textureIndex]);
   
        return new Mesh(buf, indices, textured_app);
    }

    /**
     * Builds a quad from z = 0 to z = 1, centred on x. It is solid 0x333333 and REPLACE overwrites
     * the pixels below.
     */
    private static Mesh createShadowMesh() {
        // Generate triangle strip...

        byte[] positions = new byte[] {
            -1,  0,  0,
             1,  0,  0,
            -1,  0,  1,
             1,  0,  1,
        };
    
        VertexArray vertices = new VertexArray(positions.length/3, 3, 1);
        vertices.set(0, positions.length/3, positions);
        
        VertexBuffer buf = new VertexBuffer();
        buf.setPositions(vertices, 1.0f, null);
        buf.setDefaultColor(0xFF333333);

        int[] stripIndices = new int[] {
            0, 1, 2, 3, 
        };
    
        int[] stripLengths = new int[] {
            4
        };
    
        TriangleStripArray indices = new TriangleStripArray(stripIndices, stripLengths);
   
        Appearance shadow_app = new Appearance();
        // Layer 5 draws after the layer 4 textured quad.
        shadow_app.setLayer(5);
   
        CompositingMode cm3 = new CompositingMode();
        cm3.setBlending(CompositingMode.REPLACE);   
        cm3.setDepthTestEnable(false);
        cm3.setDepthWriteEnable(false);   
        cm3.setAlphaWriteEnable(false);   
        shadow_app.setCompositingMode(cm3);


        return new Mesh(buf, indices, shadow_app);
    }

    /**
     * Builds a black vertical quad in the x = 0 plane. With no CompositingMode set, default
     * compositing with depth testing applies.
     */
    private static Mesh createBorderMesh() {
        // Generate triangle strip...

        byte[] positions = new byte[] {
             0,  1, -1,
             0,  1,  1,
             0, -1, -1,
             0, -1,  1,
        };
    
        VertexArray vertices = new VertexArray(positions.length/3, 3, 1);
        vertices.set(0, positions.length/3, positions);
        
        VertexBuffer buf = new VertexBuffer();
        buf.setPositions(vertices, 1.0f, null);
        buf.setDefaultColor(0xFF000000);

        int[] stripIndices = new int[] {
            0, 1, 2, 3,
        };
    
        int[] stripLengths = new int[] {
            4
        };

        TriangleStripArray indices = new TriangleStripArray(stripIndices, stripLengths);
   
        Appearance polygon_app = new Appearance();
        polygon_app.setLayer(15); 
   
        //----- <PolygonMode> -----
 
        PolygonMode pm4 = new PolygonMode();
        pm4.setPerspectiveCorrectionEnable(false);
        // No culling, so both sides of the upright quad are drawn.
        pm4.setCulling(PolygonMode.CULL_NONE);
        pm4.setShading(PolygonMode.SHADE_SMOOTH);
        polygon_app.setPolygonMode(pm4);
      
        //----- </PolygonMode> -----
    
       return new Mesh(buf, indices, polygon_app);
    }

    /**
     * Builds a single triangle in the y = 0 plane, pointing toward +z, drawn on layer 30 from both
     * sides.
     */
    public static Mesh createTriangleMesh() {
        
        byte[] positions = new byte[] {
            -1,  0,  0,
             1,  0,  0,
             0,  0,  1,
        };

        VertexArray vertices = new VertexArray(positions.length/3, 3, 1);
        vertices.set(0, positions.length/3, positions);

        VertexBuffer buf = new VertexBuffer();
        buf.setPositions(vertices, 1.0f, null);
        buf.setDefaultColor(0xFF444444);

        int[] stripIndices = new int[] {
            0, 1, 2, 
        };
    
        int[] stripLengths = new int[] {
            3
        };

        TriangleStripArray indices =
            new TriangleStripArray(stripIndices, stripLengths);

        Appearance polygon_app = new Appearance();
        polygon_app.setLayer(30);

        CompositingMode cm = new CompositingMode();
        // ALPHA_ADD adds the alpha-weighted colour. With alpha FF, each channel gains 0x44.
        cm.setBlending(CompositingMode.ALPHA_ADD);  

        polygon_app.setCompositingMode(cm);

        PolygonMode pm = new PolygonMode();
        pm.setPerspectiveCorrectionEnable(false);
        pm.setCulling(PolygonMode.CULL_NONE);   
        pm.setShading(PolygonMode.SHADE_SMOOTH);
        polygon_app.setPolygonMode(pm);

        return new Mesh(buf, indices, polygon_app);
    }

}
