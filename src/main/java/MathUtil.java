import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MathUtil
{
    private static final Random random = new Random();

    public static float randomFloat() {
        return random.nextFloat();
    }

    /**
     * Only exact zero is replaced, so the reciprocal of a zero length stays finite and a zero
     * vector stays zero after scaling.
     */
    public static final float nonZero(float f) {
        return (f != 0.0f) ? f : 1.0e-9F;
    }

    /**
     * Creates a scene group with a red/green triangle strip.
     */

    public static Group createSceneGroup() {
        // Generate two triangle strips: first red, then green

        short[] positions = new short[] {
            -1,  0,  0,
             1,  0,  0,
            -1,  0, -1,
             1,  0, -1,
        };

        // Three components of two bytes each, matching the short array.
        VertexArray redVertices = new VertexArray(positions.length/3, 3, 2);
        redVertices.set(0, positions.length/3, positions);
        VertexBuffer redTriangle = new VertexBuffer();
        redTriangle.setPositions(redVertices, 1.0f, null);
        redTriangle.setDefaultColor(0xFFFF0000);
        
        int[] stripIndices = new int[] {
            0, 1, 2, 3, 
        };
    
        int[] stripLengths = new int[] {
            4
        };

        // One strip of four indices gives two triangles forming a quad. Both meshes share these
        // indices and the Appearance.
        TriangleStripArray indices =
            new TriangleStripArray(stripIndices, stripLengths);
    
        positions = new short[] {
             0, -1,  0,
             0,  1,  0,
             0, -1, -1,
             0,  1, -1,
        };
    
        VertexArray greenVertices = new VertexArray(positions.length/3, 3, 2);
        greenVertices.set(0, positions.length/3, positions);
        VertexBuffer greenTriangle = new VertexBuffer();
        greenTriangle.setPositions(greenVertices, 1.0f, null);
        greenTriangle.setDefaultColor(0xFF00FF00);
        
        // We don't want to cull the backside, so we must use a
        // polygon mode that disables culling
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_NONE);
    
        Appearance app = new Appearance();
        app.setPolygonMode(polygonMode);
    
        // The red & green triangles will just be drawn on top of
        // each other, without depth testing.
    
        CompositingMode cm = new CompositingMode();
        // With REPLACE and no depth test, draw order alone decides which colour remains.
        cm.setBlending(CompositingMode.REPLACE);
        cm.setDepthWriteEnable(false);
        cm.setDepthTestEnable(false);

        app.setCompositingMode(cm);

        // M3G draws lower layers first, so this is drawn after anything on layers below 50.
        app.setLayer(50);

        Mesh redMesh = new Mesh(redTriangle, indices, app);
        Mesh greenMesh = new Mesh(greenTriangle, indices, app);
    
        Group sceneGroup = new Group();
        sceneGroup.addChild(redMesh);
        sceneGroup.addChild(greenMesh);

        return sceneGroup;
    }

    /**
     * Builds a look-at matrix. The parameters sx, sy, sz allow scaling
     *
     * @param eyex eye position (camera) x coordinate
     * @param eyey eye position (camera) y coordinate
     * @param eyez eye position (camera) z coordinate 
     * @param centerx focal point / target x coordinate
     * @param centery focal point / target y coordinate
     * @param centerz focal point / target z coordinate
     * @param upx "up" vector x coordinate
     * @param upy "up" vector y coordinate
     * @param upz "up" vector z coordinate
     * @param sx x scaling
     * @param sy y scaling
     * @param sz z scaling
     *
     * @return (row-major) resulting matrix.
     */
    public static float[] lookAt(float eyex, float eyey, float eyez,
                                 float centerx, float centery, float centerz,
                                 float upx, float upy, float upz,
                                 float sx, float sy, float sz)
    {
        float [] m = new float[16];
        
        float x[] = new float[3], y[]= new float[3], z[] = new float[3];
        float mag;
        
        /* Make rotation matrix */
        
        /* Z vector */
        z[0] = eyex - centerx;
        z[1] = eyey - centery;
        z[2] = eyez - centerz;
        // Z points from the target back to the eye, the opposite of the viewing direction.
        mag  = 1.0f / nonZero((float)Math.sqrt( z[0] * z[0] + z[1] * z[1] + z[2] * z[2] ));
        z[0] *= mag;
        z[1] *= mag;
        z[2] *= mag;
        
        /* Y vector */
        y[0] = upx;
        y[1] = upy;
        y[2] = upz;
        
        /* X vector = Y cross Z */
        x[0] = y[1] * z[2] - y[2] * z[1];
        x[1] = -y[0] * z[2] + y[2] * z[0];
        x[2] = y[0] * z[1] - y[1] * z[0];
    
        /* cross product gives area of parallelogram, which is < 1.0 for
         * non-perpendicular unit-length vectors; so normalize x here
         */
    
        mag = 1.0f / nonZero((float)Math.sqrt( x[0] * x[0] + x[1] * x[1] + x[2] * x[2] ));
        // When up is parallel to the view direction, x is zero here, and so is the recomputed y
        // axis.
        x[0] *= mag;
        x[1] *= mag;
        x[2] *= mag;
        
        /* Recompute Y = Z cross X */
        y[0] = z[1] * x[2] - z[2] * x[1];
        y[1] = -z[0] * x[2] + z[2] * x[0];
        y[2] = z[0] * x[1] - z[1] * x[0];
        
        // Indexing is m[row*4+col]. Columns 0–2 hold the scaled x, y and z axes and column 3 holds
        // the eye position, so local coordinates map to world with the eye at the origin.
        m[0*4+0] = x[0] * sx;
        m[1*4+0] = x[1] * sx;
        m[2*4+0] = x[2] * sx;
        m[3*4+0] = 0.0f;
        
        m[0*4+1] = y[0] * sy;
        m[1*4+1] = y[1] * sy;
        m[2*4+1] = y[2] * sy;
        m[3*4+1] = 0.0f;
        
        m[0*4+2] = z[0] * sz;
        m[1*4+2] = z[1] * sz;
        m[2*4+2] = z[2] * sz;
        m[3*4+2] = 0.0f;
        
        m[0*4+3] = eyex;
        m[1*4+3] = eyey;
        m[2*4+3] = eyez;
        m[3*4+3] = 1.0f;
        
        return m;
    }

    public static double atan(double arg) {
        // Arctan(x) - Arctan(y) = Arctan( (x-y)/(1+x*y) )
        // Arctan(1/sqrt(3))=0.523599=30º

        int angle_var = 0;    // number of 30º reduction steps
        double atan_var  = 0.0;
        double x_var     = arg;
        boolean neg = false;
        boolean inv = false;

        // Negative inputs are mirrored and get their sign back at the end. Inputs above 1 use
        // atan(x) = π/2 − atan(1/x), so x stays in [0, 1] before reduction.
        if (x_var < 0.0) {
            x_var = -x_var;
            neg = true;
        }

        if (x_var>1.0) {
            x_var = 1.0/x_var;
            inv = true;
        }

        //Argument Reduction..
        while (x_var > 0.2617993877991494) {
            double tmp = x_var*1.732050807568877293527446341506;

            // (x·√3 − 1)/(x + √3) equals tan(atan x − 30°) by the identity above, and each step
            // counts one 30° to add back. For x = 1: 1 → 0.268 → −0.268 in two steps, so 60° − 15°
            // = 45°.
            x_var = (tmp-1.0)*(1.0/(x_var+1.732050807568877293527446341506));
            angle_var++;
        }

        double tmp0, tmp1, tmp2, tmp3, tmp4, tmp5;
        // This rational approximation is meant only for the small reduced argument, which may be
        // slightly negative after the last step.
        tmp0 = x_var*x_var;
        tmp1 = 0.55913709 / (tmp0 + 1.4087812);
        tmp2 = tmp1 + 0.60310579;
        tmp3 = tmp2 - 0.05160454*tmp0;
        tmp4 = tmp3*x_var;
        tmp5 = atan_var + tmp4;
        atan_var = tmp5;

        //Add 30º for each argument reduction step
        while (angle_var > 0) {
            atan_var += 0.5235987755982988;
            angle_var--;
        }

        //Calculate inverse function
        if (inv)
            atan_var = (Math.PI/2) - atan_var;

        if (neg)
            atan_var = -(atan_var);

        return atan_var;
    }

    /**
     * Argument order is (y, x). The result lies in (−π, π], and is 0 when both are zero.
     */
    public static double atan2(float y,float x) {
        if (y == 0.0 && x == 0.0)
            return 0.0;
        else if (x > 0.0)               // Obviously here division by zero can not occur
            return atan(y/x);
        else if (x < 0.0) {             //x<0
            if (y<0.0)
                return -(Math.PI - atan(y/x));
            else                        //y>=0.0
                return Math.PI - atan(-y/x);
        }
        else if (y<0.0)                 //x=0
            return -Math.PI/2;
        else                            //x=0,y>0
            return Math.PI/2;
    }

}
