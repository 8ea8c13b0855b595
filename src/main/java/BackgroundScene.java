/*
 * Draws a three-layer scrolling backdrop behind a 3D scene and steers the camera that chases the
 * player. updateCamera takes the player position, drags a follow point behind it in the xz plane,
 * and applies a look-at matrix to root, which holds the camera. From that matrix it derives
 * scroll, a pixel offset taken from the view heading. From the track height a few points ahead it
 * derives horizonY. drawBackground reads scroll, prevScroll and horizonY, so the layers only move
 * after updateCamera has run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class BackgroundScene  {

    public Group root;
    public Camera camera;
    public Background background;

    public TrackCanvas track;
    // camera offsets of the current preset
    private float offsetX, offsetY, offsetZ;

    // camera offset presets, selected by offsetIndex
    private final float[] xOffsets = {5.1f, 7.0f, 0.1f};
    private final float[] yOffsets = {2.5f, 0.0f, 5.2f};
    private final float[] zOffsets = {1.99f, 0.0f, 0.0f};

    // Track the coords, because camera is following
    private float followX = 0, followZ = 0;
    /**
     * scroll is the view heading in pixels, where a full turn spans 7 * imageWidth. prevScroll
     * holds the value from the previous updateCamera call. horizonY is the player height minus the
     * height of the track ahead.
     */
    private float scroll = 0.0f, horizonY = 0.0f, prevScroll = 0.0f;

    /**
     * Accumulated x positions of the front and middle layers, wrapped into (-imageWidth,
     * screenWidth) on every draw.
     */
    private float l1Offset = 0, l2Offset = 0;
    private int  screenWidth, screenHeight, imageWidth = 0;
    /**
     * Starts at the last preset so the constructor's nextOffset call wraps it to 0.
     */
    private int offsetIndex = 2;

    private Image layer1Image = null,
                  layer2Image = null,
                  layer3Image = null;
    
    public BackgroundScene(int screenWidth, int screenHeight, TrackCanvas track) {
        this.root = new Group();
        this.track = track;
        this.camera = new Camera();

	this.screenWidth  = screenWidth;
	this.screenHeight = screenHeight;
        camera.setPerspective(
            60.0f, // fovY
            ((float)screenWidth  / screenHeight),
            0.5f,  // near
            140.0f // far
        );
        camera.setTranslation(0.0f, 0.0f, 0.0f);
        root.addChild(camera);
 
        // Must run before the first updateCamera, which reads offsetY and offsetZ straight from
        // these fields.
        nextOffset();
        loadImages();
    }
    
    public final void nextOffset() {
        offsetIndex++;
        if (offsetIndex >= yOffsets.length) offsetIndex = 0;

        offsetX = xOffsets[offsetIndex];
        offsetY = yOffsets[offsetIndex];
        offsetZ = zOffsets[offsetIndex];
    }

    private void loadImages() {

        background = new Background();
        background.setColor(0xFFB98C60);
        // Clearing the colour buffer is turned off, so rendering with this Background does not
        // erase what drawBackground painted.
        background.setColorClearEnable(false);

        try {
            layer1Image = track.loadImage("/rna.dat");
            layer2Image = track.loadImage("/bg2.dat");
            layer3Image = track.loadImage("/bg3.dat");
            // All three layers wrap on the width of layer 1. If loading throws, imageWidth stays
            // 0.
            imageWidth = layer1Image.getWidth();
        }
        catch (Exception e) {
            System.out.println("Back:" + e);
        }    
    }    
    
    /**
     * Draw in the background (animation).
     */
    public final void drawBackground(Graphics g) {

        g.setColor(0xb98c60);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // This will animate the background image
        int x = 0, y = 0;

        // delta is the change in scroll between the last two updateCamera calls.
        float delta = prevScroll - scroll;  //  for front layer

        // Removes the jump when the heading crosses ±PI. With imageWidth 100, a delta of 690
        // becomes 340 and then -10.
        while (delta > imageWidth) {
            delta -= imageWidth *(3.5f);
        }
        while (delta < -imageWidth) {
            delta += imageWidth *(3.5f);
        }

        // The front layer moves at half of delta and the middle layer at two thirds. The back
        // layer follows scroll 1:1, which gives parallax.
        l1Offset -= delta/2.0f;
        y  = (int) (horizonY/2.0f - 10.0f);

        while (l1Offset <= -imageWidth)
            l1Offset += imageWidth;
        while (l1Offset >= screenWidth)
            l1Offset -= imageWidth;
        x  =  (int)l1Offset;


        g.drawImage(layer1Image, x, y, g.TOP | g.LEFT);
        // The second copy covers whichever side the first one leaves bare. When the offset is
        // positive, the gap is on the left.
        if (l1Offset > 0)
            g.drawImage(layer1Image, ((int) l1Offset - imageWidth), y, g.TOP | g.LEFT);
        else
            g.drawImage(layer1Image, ((int) l1Offset + imageWidth), y, g.TOP | g.LEFT);

        // The same effect, but in the middle
        l2Offset -= delta*2.0f/3.0f;
        y  = (int)(horizonY*2.0f/3.0f + 54);

        while (l2Offset <= -imageWidth)
            l2Offset += imageWidth;
        while (l2Offset >= screenWidth)
            l2Offset -= imageWidth;

        x  =  (int)l2Offset;

        g.drawImage(layer2Image, x, y, g.TOP | g.LEFT);
        if (l2Offset > 0)
            g.drawImage(layer2Image, ((int) l2Offset - imageWidth), y, g.TOP | g.LEFT);
        else
            g.drawImage(layer2Image, ((int) l2Offset + imageWidth), y, g.TOP | g.LEFT);

        // The back layer uses scroll directly instead of an accumulated offset.
        x = (int) scroll;
        y = (int) horizonY + 77;

        while (x <= -imageWidth)
            x += imageWidth;
        while (x >= screenWidth)
            x -= imageWidth;

        g.drawImage(layer3Image, x, y, g.TOP | g.LEFT);        
        if (x > 0)
            g.drawImage(layer3Image, (x - imageWidth), y, g.TOP | g.LEFT);
        else
            g.drawImage(layer3Image, (x + imageWidth), y, g.TOP | g.LEFT);
    }

    public final void updateCamera(float[] ppos) {
        float dx = ppos[0] - followX,
              dz = ppos[2] - followZ,
              length = (float)Math.sqrt(dx*dx+dz*dz);

        // FAR/NEAR/NORMAL VIEW (depending on speed)
        offsetX = xOffsets[offsetIndex] + track.player.speed * 2.0f / track.player.maxSpeed;

        // Keeps the follow point at most offsetX away from the player in xz. Example: follow at
        // (0,0), player at (10,0), offsetX 5 gives a new followX of 10 - 10*5/10 = 5.
        if (length > offsetX) {
             followX += ppos[0]-(ppos[0]-followX)*offsetX/length-followX;
             followZ += ppos[2]-(ppos[2]-followZ)*offsetX/length-followZ;
        }

        // The eye sits at the follow point raised by offsetY. It aims at the player raised by
        // offsetZ, with unit scale.
        float[] m = MathUtil.lookAt(followX, ppos[1] + offsetY, followZ,
                                    ppos[0], ppos[1] + offsetZ, ppos[2],
                                    0.0f, 1.0f, 0.0f,
                                    1.0f, 1.0f, 1.0f);

        Transform t = new Transform();
        t.set(m);
        root.setTransform(t);
        // m[2] and m[10] are the x and z parts of the view axis. Their atan2 in [-PI, PI] is
        // scaled to pixels.
        double angle = MathUtil.atan2(m[10],m[2]) * imageWidth * 3.5 / Math.PI;

        prevScroll = scroll;
        scroll = (float) -angle;

        // bind 3D-track & background together and choose image's segment
        int i = track.player.pathIndex + 3;
        while (i >= track.pointCount) {
            i -= track.pointCount;
        }
        int j = i + 1;
        while (j >= track.pointCount) {
            j -= track.pointCount;
        }
        // Interpolate the height between two consecutive track points
        float Y = track.midCoord(1, i) + 
                  ( track.midCoord(1, j) - track.midCoord(1, i)) * 
                  track.player.pathPoint[3];
        // The track height is blended between points i and j, weighted by pathPoint[3].
        horizonY = ppos[1] - Y;
    }
}
