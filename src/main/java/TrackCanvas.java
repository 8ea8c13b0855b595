/*
 * Runs a 3D driving scene on a full-screen M3G canvas: loading, driving, and a paused text
 * overlay, switched by the integer `state`. The constructor fills the track table. The first paint
 * starts a thread, and `run` splits it in two: one thread loads models and images through
 * `loadScene`, the other keeps updating and repainting. `loadScene` ends by setting state 2, so
 * the loop and `paint` leave the scene alone until the world, view, sun and karts exist. Each loop
 * pass updates karts, camera and sun, calls `repaint`, then blocks on `frameBusy` until `paint`
 * has drawn that frame. The flow is -1 (first paint) to 0 (loading) to 2 (driving), then 2 to 3 to
 * 4 (overlay) and back to 2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class TrackCanvas extends Canvas implements Runnable {

    /**
     * Lane positions as fractions of the way across a track point's pair of edge coordinates.
     * `lerpCoord` indexes this with a kart's lane, 0 to 3.
     */
    public float[] ratios = new float[]{0.195F, 0.382F, 0.625F, 0.796F};
    private Sprite3D sun;
    /**
     * Left edge of the sliding loading-bar block, in pixels from the bar's left end. It runs from
     * -20 to 80 and then wraps back to -20.
     */
    private int progressPos = -20;
    public int pointCount = 0;
    public ShadowSprites shadows;
    public boolean fancy = false;
    private HSpeed game;
    /**
     * Low-pass copy of `player.force` that drives the needle drawn in `paint`. It moves 10% of the
     * remaining gap each frame.
     */
    private float smoothAngle;
    public int screenW;
    public int screenH;
    public int viewW;
    public int viewY;
    public int viewH;
    public World world;
    public BackgroundScene view;
    /**
     * Three rows, indexed by axis 0, 1, 2. Each track point takes two consecutive entries in a
     * row, so point i is at columns 2i and 2i+1 and `pointCount` is half the row length.
     */
    private float[][] trackPoints;
    public CarController player;
    private Kart[] karts;
    private int kartCount;
    public boolean vibrationArmed;
    private boolean threadStarted;
    /**
     * Set by the main loop before `repaint` and cleared by `paint` with `notifyAll`. The loop
     * waits on this monitor until it is false, so frames never overlap.
     */
    private boolean frameBusy;
    /**
     * Held-key flags passed to `player.handleInput`: 0 up, 1 down, 2 left, 3 right, and 4 and 5
     * for the two extra digit keys.
     */
    private boolean[] keysDown;
    private long lastTime;
    private int elapsed;
    /**
     * Menu command queued by `keyPressed` in state 4 (1 up, 2 down, 3 select). The main loop hands
     * it to `textScreen` and resets it to 0.
     */
    private int pendingCmd;
    /**
     * Frame time scale: `run` sets it to 0.0125 per elapsed millisecond, so an 80 ms frame gives
     * 1.0 and a 40 ms frame gives 0.5.
     */
    public float dt;
    /**
     * Screen mode: -1 before the first paint, 0 or 1 while loading, 2 driving, 3 capturing the
     * frozen frame, 4 showing the text overlay.
     */
    private int state;
    private Image numbers;
    private Image panel;
    private Image offscreen;
    private Image shadow;
    public boolean switchRequested;
    private Carousel textScreen;
    public Graphics3D renderer;
    public Group carGroup;

    /**
     * Screen and view sizes start at 176x208 and are replaced with the real canvas size by `paint`
     * during loading. `kartCount` comes from the array length (30). `buildTrack` runs here so
     * `pointCount` is set before `loadScene` places karts.
     */
    public TrackCanvas(HSpeed midlet) {
        this.vibrationArmed = true;
        this.threadStarted = false;
        this.frameBusy = false;
        this.keysDown = new boolean[6];
        this.lastTime = 0L;
        this.elapsed = 0;
        this.pendingCmd = 0;
        this.dt = 1.0F;
        this.state = -1;
        this.numbers = null;
        this.panel = null;
        this.offscreen = null;
        this.shadow = null;
        this.switchRequested = false;
        this.textScreen = null;
        this.smoothAngle = 0.0F;
        this.screenW = 176;
        this.screenH = 208;
        this.viewW = 176;
        this.viewY = 0;
        this.viewH = 208;
        this.karts = new Kart[30];
        this.kartCount = this.karts.length;
        this.game = midlet;
        this.setFullScreenMode(true);
        this.buildTrack();
    }

    // The resource starts with its size; the payload is stored back to front with
    // filler bytes at stream positions 9, 151 and 246. The header is put in front.
    private byte[] readResource(String resPath, int[] resHead) {
        InputStream is = this.getClass().getResourceAsStream(resPath);
        DataInputStream dis = new DataInputStream(is);
        byte[] resData = new byte[0];
        int headLen = 0;

        try {
            // The size is a two-byte unsigned value, so the payload can be at most 65535 bytes;
            // the output array is that size plus the header length.
            int resSize = dis.readUnsignedShort();
            if (resHead != null) {
                resData = new byte[resSize + resHead.length];
                for (; headLen < resHead.length; headLen++) {
                    resData[headLen] = (byte) resHead[headLen];
                }
            } else {
                resData = new byte[resSize];
            }

            // The write index starts at the last payload slot and moves down. With a 2-byte header
            // and a 10-byte payload, the array holds 12 bytes and the first kept byte lands at
            // index 11.
            int dataBufferIndex = resSize-1;
            // Counts only bytes read after the size field, so the skipped positions are measured
            // from the start of the payload.
            int streamCounter = 0;
            while(true) {
                int streamResult = is.read();
                if(streamResult == -1) {
                    dis.close();
                    break;
                }

                if(streamCounter != 9 && streamCounter != 151 && streamCounter != 246) {
                    resData[headLen + dataBufferIndex] = (byte)streamResult;
                    --dataBufferIndex;
                }

                ++streamCounter;
            }
        } catch (Exception e) {
            // On any read failure the error is printed and the array is returned as far as it was
            // filled, or empty if the size could not be read.
            System.out.println("ReadError: " + e);
        }

        return resData;
    }

    public final Image loadImage(String resPath) {
        // These fixed bytes are written ahead of the stored payload, and the joined array is
        // decoded by `Image.createImage`.
        int[] resHead = new int[]{137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0};
        byte[] resData = this.readResource(resPath, resHead);
        return Image.createImage(resData, 0, resData.length);
    }

    public final byte[] loadM3gBytes(String m3gPath) {
        // Prefixes these fixed bytes to the payload so `Loader.load` in `loadScene` receives a
        // complete stream.
        int[] m3gHead = new int[]{171, 74, 83, 82, 49, 56, 52, 187, 13, 10, 26, 10, 0};
        return this.readResource(m3gPath, m3gHead);
    }

    /**
     * Runs on the loader thread. The order matters: the world must exist before `createView` and
     * `createSun` add nodes to it, and the view must exist before `placeKarts` calls
     * `updateCamera`. Setting state 2 last is what lets the main loop and `paint` start using the
     * scene.
     */
    private void loadScene() {
        try {
            this.carGroup = new Group();
            // `Loader.load` returns an array of root objects; the first is taken as the car mesh,
            // turned half a turn about Z and scaled to 0.45.
            Mesh car = (Mesh)Loader.load(this.loadM3gBytes("/scar.dat"), 0)[0];
            this.carGroup.addChild(car);
            car.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
            car.scale(0.45F, 0.45F, 0.45F);
        } catch (Exception e) {
            System.out.println("Loader: " + e);
        }

        this.threadStarted = false;
        // The shared `Graphics3D` instance is kept in `renderer` and is bound to a target only for
        // the length of each render in `paint`.
        this.renderer = Graphics3D.getInstance();
        this.renderer.resetLights();

        try {
            this.world = (World)Loader.load(this.loadM3gBytes("/res.dat"), 0)[0];
        } catch (Exception e) {
            System.out.println("Loader: " + e);
        }

        this.shadows = new ShadowSprites(this);
        this.createView();
        this.createSun();
        this.placeKarts();

        try {
            this.numbers = this.loadImage("/nums.dat");
            this.panel = this.loadImage("/panel.dat");
        } catch (Exception e) {
            System.out.println("Images1: " + e);
        }

        // A collection is requested before switching to state 2, so loading leftovers are freed
        // before the first driving frame.
        System.gc();
        this.state = 2;
    }

    /**
     * Returns the halfway value between the two entries of a track point on one axis. For point 0
     * on axis 0: -17.63825 + (9.958767 + 17.63825) / 2 ≈ -3.84.
     */
    public final float midCoord(int axis, int index) {
        return this.trackPoints[axis][2 * index] + (this.trackPoints[axis][2 * index + 1] - this.trackPoints[axis][2 * index]) / 2.0F;
    }

    /**
     * Like `midCoord`, but moves the fraction `ratios[ratioIdx]` of the way from the first entry
     * to the second. Lane 0 sits 19.5% across, lane 3 sits 79.6% across.
     */
    public final float lerpCoord(int axis, int index, int ratioIdx) {
        return this.trackPoints[axis][2 * index] + (this.trackPoints[axis][2 * index + 1] - this.trackPoints[axis][2 * index]) * this.ratios[ratioIdx];
    }

    /**
     * The player starts at point 0's midpoint, offset by 1 on X and Z. The karts are spaced evenly
     * along the track, each in a random lane.
     */
    private void placeKarts() {
        this.player = new CarController(this);
        this.player.pathIndex = 0;
        this.player.setPosition(this.midCoord(0, 0) + 1.0F, this.midCoord(1, 0), this.midCoord(2, 0) + 1.0F);

        for(int i = 0; i < this.kartCount; ++i) {
            this.karts[i] = new Kart(this);
            // The random value scaled by 4 and truncated picks lane 0 to 3. Lanes 0 and 1 get
            // direction -1, and the other lanes keep the `Kart` default.
            this.karts[i].lane = (int)(MathUtil.randomFloat() * 4.0F);
            if(this.karts[i].lane <= 1) {
                this.karts[i].direction = -1;
            }

            // The multiplication happens before the integer division, so spacing does not drift.
            // With 120 points and 30 karts, kart 7 starts at point 7 * 120 / 30 = 28.
            this.karts[i].index = i * this.pointCount / this.kartCount;
            this.karts[i].setPosition(this.lerpCoord(0, i * this.pointCount / this.kartCount, this.karts[i].lane), this.lerpCoord(1, i * this.pointCount / this.kartCount, this.karts[i].lane), this.lerpCoord(2, i * this.pointCount / this.kartCount, this.karts[i].lane));
        }

        // Moves the camera to the player at once, so the first driving frame is not rendered from
        // the camera's start pose.
        this.view.updateCamera(this.player.position);
    }

    /**
     * Fills the fixed track table. Each point stores two values per axis, from which lane
     * positions and midpoints are interpolated.
     */
    private void buildTrack() {
        this.trackPoints = new float[][]{{-17.63825F, 9.958767F, -17.710844F, 9.885571F, -17.724585F, 9.87183F, -18.722511F, 8.873904F,
                -18.343973F, 9.252442F, -18.848478F, 8.747936F, -17.69765F, 9.898765F, -18.2398F, 9.356616F, -19.28801F,
                8.308406F, -18.483122F, 9.113294F, -19.498259F, 8.098106F, -18.311436F, 9.28498F, -18.705267F,
                8.891149F, -19.197107F, 8.399307F, -18.229708F, 9.366707F, -22.71445F, 2.3634148F, -45.43355F,
                -27.963762F, -75.32026F, -60.68489F, -106.35139F, -91.71603F, -136.02902F, -121.393654F, -165.98979F,
                -151.35443F, -196.77065F, -182.13533F, -225.64374F, -204.88968F, -245.50307F, -224.74905F, -263.48795F,
                -242.72784F, -282.5305F, -261.77032F, -302.7709F, -282.0108F, -322.86722F, -302.109F, -341.4125F,
                -320.65427F, -365.96542F, -350.77576F, -397.0311F, -392.20612F, -437.31732F, -432.50043F, -475.79324F,
                -470.9763F, -515.0706F, -510.25366F, -554.91364F, -550.09674F, -595.9574F, -591.1404F, -635.7148F,
                -630.8979F, -675.9286F, -671.11176F, -715.8912F, -711.0742F, -760.20074F, -755.3838F, -807.8204F,
                -803.0035F, -857.57623F, -852.7593F, -903.92816F, -899.1112F, -952.7068F, -947.88983F, -1005.26434F,
                -1000.4474F, -1062.7946F, -1057.9777F, -1123.8687F, -1119.0516F, -1181.5774F, -1176.7604F, -1232.1956F,
                -1236.5392F, -1292.7877F, -1299.6957F, -1345.3613F, -1358.3911F, -1392.345F, -1412.8221F, -1427.3673F,
                -1451.4204F, -1447.1449F, -1472.9208F, -1460.0575F, -1485.8334F, -1473.1588F, -1498.9347F, -1483.6536F,
                -1509.4296F, -1494.1366F, -1519.9125F, -1503.7347F, -1529.5107F, -1513.2743F, -1539.0502F, -1515.9766F,
                -1543.5737F, -1511.1357F, -1538.0999F, -1501.222F, -1526.3282F, -1481.4873F, -1502.1487F, -1450.2424F,
                -1465.3872F, -1409.7068F, -1417.7255F, -1369.875F, -1369.1328F, -1327.7261F, -1319.0363F, -1284.9612F,
                -1276.2715F, -1238.3848F, -1238.1154F, -1193.4893F, -1197.9342F, -1152.9937F, -1162.0671F, -1112.5204F,
                -1128.5927F, -1081.1958F, -1101.8746F, -1053.6141F, -1074.293F, -1023.49384F, -1044.1726F, -996.0587F,
                -1016.73755F, -967.3751F, -988.05396F, -938.43964F, -959.11847F, -911.09424F, -931.7731F, -881.4483F,
                -902.12714F, -850.2822F, -870.96106F, -821.48676F, -842.1656F, -792.6215F, -813.30035F, -763.79083F,
                -784.46967F, -733.439F, -754.11786F, -700.0124F, -720.6912F, -668.9591F, -689.63794F, -639.0107F,
                -659.6895F, -601.3984F, -622.0772F, -574.69025F, -595.36914F, -547.21796F, -567.8968F, -519.85236F,
                -540.53125F, -491.7878F, -510.7428F, -458.68414F, -470.66315F, -420.80875F, -426.64288F, -378.99768F,
                -382.2563F, -338.5297F, -336.6299F, -299.5524F, -297.65262F, -259.01202F, -255.66478F, -214.46732F,
                -208.4463F, -176.99673F, -166.70844F, -142.67732F, -128.02104F, -112.4427F, -94.52646F, -83.019966F,
                -61.851868F, -57.439114F, -36.298805F, -39.73038F, -13.823978F, -26.24988F, 0.38625333F, -21.957985F,
                5.527544F, -20.414272F, 7.1833477F},
                {15.396893F, 15.396893F, 14.078007F, 14.078007F, 11.747466F, 11.747466F, 10.478331F, 10.478331F,
                8.313054F, 8.313054F, 7.19554F, 7.19554F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
                5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
                5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
                5.987401F, 2.4967017F, 2.4967017F, -3.6534507F, -3.6534507F, -9.337195F, -9.336176F, -10.003745F,
                -10.002726F, -10.738879F, -10.595025F, -11.335647F, -11.1917925F, -15.285406F, -15.285406F, -22.206228F,
                -22.206228F, -27.734844F, -27.734844F, -29.652657F, -29.708344F, -29.058558F, -29.114246F, -28.480022F,
                -28.414198F, -27.961256F, -27.722998F, -32.322365F, -32.322365F, -37.80549F, -37.80549F, -47.487003F,
                -47.487003F, -56.89332F, -56.89332F, -62.58363F, -62.58363F, -68.09419F, -68.09419F, -69.006134F,
                -69.006134F, -69.907974F, -69.907974F, -69.907974F, -69.907974F, -69.90794F, -69.90794F, -69.90794F,
                -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90791F,
                -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F,
                -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F,
                -69.90791F, -67.30313F, -67.30313F, -62.439865F, -62.439865F, -57.619934F, -57.619934F, -52.37504F,
                -52.37504F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
                -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
                -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
                -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
                -49.974743F, -45.488102F, -45.488102F, -36.67268F, -36.67268F, -25.964214F, -25.964214F, -13.200619F,
                -13.200619F, -6.32427F, -6.32427F, -6.959722F, -6.959722F, -11.670826F, -11.670826F, -13.200619F,
                -13.200619F, -8.993079F, -8.993079F, 2.4930732F, 2.4930732F, 15.317094F, 15.317094F, 26.029339F,
                26.029339F, 29.46138F, 29.46138F, 28.296125F, 28.296125F, 21.011694F, 21.011694F, 13.548234F,
                13.548234F, 12.673775F, 12.673775F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
                14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
                14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
                14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
                14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
                14.293923F},
                {6.6017365F, 6.5034394F, -20.468805F, -20.746809F, -49.67358F, -49.951584F, -81.144165F, -81.422165F,
                -113.736F, -114.014F, -146.91367F, -147.19167F, -184.92616F, -185.20416F, -221.86949F, -222.14755F,
                -257.52124F, -257.79922F, -293.67004F, -293.94806F, -330.54422F, -330.82224F, -364.40732F, -364.68533F,
                -401.86835F, -402.1464F, -440.64365F, -440.9217F, -480.38763F, -480.6656F, -512.5033F, -524.02454F,
                -534.38354F, -555.74805F, -555.0656F, -578.4631F, -574.72687F, -598.1243F, -594.7388F, -618.1363F,
                -613.27954F, -636.67706F, -634.00476F, -657.40216F, -665.01215F, -683.19977F, -695.93036F, -714.118F,
                -725.7025F, -743.8863F, -757.5085F, -775.6923F, -791.0178F, -809.20154F, -823.04767F, -841.2331F,
                -856.51355F, -874.69904F, -881.82043F, -904.86127F, -894.37274F, -921.5395F, -896.4341F, -923.6081F,
                -898.2525F, -925.4265F, -900.0829F, -927.2568F, -902.5622F, -929.7362F, -904.48706F, -931.6611F,
                -903.3456F, -930.5196F, -902.2221F, -929.3961F, -900.01337F, -927.1873F, -898.316F, -925.49F,
                -895.7652F, -922.9393F, -893.0371F, -920.2111F, -893.24066F, -920.41455F, -893.24066F, -920.4147F,
                -893.24066F, -920.41473F, -892.23926F, -919.41327F, -892.1266F, -919.30054F, -892.0225F, -919.1964F,
                -884.854F, -912.1076F, -866.05804F, -892.77716F, -844.49414F, -868.82227F, -809.66046F, -828.1624F,
                -767.2101F, -780.7406F, -721.6585F, -731.5193F, -678.80396F, -688.66473F, -634.24994F, -644.1107F,
                -592.6057F, -602.46655F, -549.96484F, -559.8256F, -515.9166F, -525.77747F, -477.24976F, -487.11057F,
                -437.95245F, -438.11902F, -399.71866F, -393.8398F, -360.07675F, -348.61752F, -326.64532F, -308.3494F,
                -303.08685F, -280.01587F, -289.07327F, -262.6661F, -289.42944F, -261.84167F, -299.90234F, -273.70834F,
                -316.1012F, -289.9072F, -326.05307F, -298.45667F, -324.5203F, -297.28284F, -316.6201F, -290.55655F,
                -301.11185F, -278.67703F, -272.72238F, -254.44612F, -242.33963F, -224.06339F, -212.29713F, -194.02084F,
                -183.54654F, -165.2703F, -153.83806F, -135.56181F, -125.68214F, -107.40589F, -96.799225F, -78.52298F,
                -67.96845F, -49.692207F, -39.189713F, -20.91347F, -12.018549F, 6.2576957F, 15.241919F, 33.51816F,
                42.453156F, 60.7294F, 71.17092F, 89.44717F, 101.39242F, 119.66866F, 129.22597F, 147.50221F, 159.01566F,
                177.2919F, 195.35138F, 213.62762F, 223.09596F, 241.37221F, 251.33907F, 269.61533F, 280.9957F,
                299.27194F, 309.61063F, 329.6692F, 330.06165F, 354.92404F, 343.01785F, 369.99194F, 347.9894F, 375.3941F,
                343.2033F, 370.73566F, 336.8062F, 364.3385F, 328.15637F, 355.5504F, 315.79465F, 342.7276F, 301.55405F,
                327.16238F, 278.35815F, 301.74258F, 251.32303F, 272.31458F, 220.89548F, 238.6028F, 191.97842F,
                209.71883F, 158.68799F, 168.20088F, 123.274864F, 130.49634F, 88.14983F, 90.6363F, 51.149746F,
                51.231255F}};
        // Each point uses two entries per row, so the point count is half the length of the X row.
        this.pointCount = this.trackPoints[0].length / 2;
    }

    /**
     * Loads the sun texture into a `Sprite3D` with `scaled` false, so M3G draws it at its image
     * size in pixels. The main loop keeps moving it to a fixed offset from the player.
     */
    private void createSun() {

        Image2D sunImg = null;

        try {
            sunImg = new Image2D(Image2D.RGBA, this.loadImage("/sun.dat"));
        } catch (Exception e) {
            System.out.println("Sun: " + e);
        }

        Appearance sunAppear = new Appearance();
        CompositingMode sunMode = new CompositingMode();
        // Additive alpha blending with depth test and depth write both off draws the sun over
        // whatever is behind it without hiding later geometry.
        sunMode.setBlending(CompositingMode.ALPHA_ADD);
        sunMode.setDepthWriteEnable(false);
        sunMode.setDepthTestEnable(false);
        sunAppear.setCompositingMode(sunMode);
        // Layer 50 makes M3G draw the sun after objects on lower layers.
        sunAppear.setLayer(50);
        this.sun = new Sprite3D(false, sunImg, sunAppear);
        this.world.addChild(this.sun);
        if (this.fancy) {
            this.buildSegments(true);
        }

    }

    /**
     * Places one copy of a scene group along each track segment, from a point's midpoint to the
     * next point's midpoint. Each copy gets a transform built by `MathUtil.lookAt` from the two
     * endpoints and the segment length.
     */
    private void buildSegments(boolean atStart) {
        // One slot per track point is needed here, since the loop below stores the copy for point
        // i at index i.
        Group[] sceneTmp = new Group[this.pointCount / 3 * 10];
        if (atStart) {
            sceneTmp[0] = MathUtil.createSceneGroup();
            sceneTmp[0].setTranslation(0.0F, 0.0F, 0.0F);
        }

        for(int i = 0; i < this.pointCount; ++i) {
            float x1 = this.midCoord(0, i);
            float y1 = this.midCoord(1, i);
            float z1 = this.midCoord(2, i);
            // The last point connects back to point 0, which closes the loop of segments.
            int nextIdx = i + 1;
            if (nextIdx >= this.pointCount) {
                nextIdx = 0;
            }

            float x2 = this.midCoord(0, nextIdx);
            float y2 = this.midCoord(1, nextIdx);
            float z2 = this.midCoord(2, nextIdx);
            // Every segment is a duplicate of the template held in slot 0, so slot 0 must be
            // filled before the loop reaches it.
            sceneTmp[i] = (Group)sceneTmp[0].duplicate();
            this.world.addChild(sceneTmp[i]);

            // The straight-line distance between the two midpoints, passed to `lookAt` as the last
            // argument.
            float span = (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
            float[] t = MathUtil.lookAt(x1, y1, z1, x2, y2, z2, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, span);

            try {
                Transform trans = new Transform();
                trans.set(t);
                sceneTmp[i].setTransform(trans);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The view's root node joins the world, and its camera and background become the world's
     * active camera and background, so `renderer.render(world)` draws from this view.
     */
    private void createView() {
        this.view = new BackgroundScene(this.viewW, this.viewH, this);
        this.world.addChild(this.view.root);
        this.world.setActiveCamera(this.view.camera);
        this.world.setBackground(this.view.background);
    }

    /**
     * Games keys update `keysDown` only in state 2. In state 4, up, down and select become
     * `pendingCmd` values for the text screen instead. Up and down set their held flags in every
     * state except 4.
     */
    public final void keyPressed(int nativeCode) {
        int act = nativeCode;
        // The listed codes are matched as raw key codes. Every other key is first translated with
        // `getGameAction`, so the arrow keys reach the `UP`, `DOWN`, `LEFT` and `RIGHT` cases.
        if (nativeCode != 42 && nativeCode != 35 && nativeCode != -6 && nativeCode != -7 && nativeCode != -5 && nativeCode != 49 && nativeCode != 55) {
            act = super.getGameAction(nativeCode);
        }

        switch(act) {
            case -7:
            case RIGHT:
                if (this.state == 2) {
                    this.keysDown[3] = true;
                }
                break;
            case -6:
            case LEFT:
                if (this.state == 2) {
                    this.keysDown[2] = true;
                }
                break;
            case -5:
                if (this.state == 4) {
                    this.pendingCmd = 3;
                }
                break;
            case UP:
                if (this.state == 4) {
                    this.pendingCmd = 1;
                } else {
                    this.keysDown[0] = true;
                }
                break;
            case DOWN:
                if (this.state == 4) {
                    this.pendingCmd = 2;
                } else {
                    this.keysDown[1] = true;
                }
                break;
            case 35:
                if (this.state == 2) {
                    // Opening the overlay also clears the four direction flags, so the car does
                    // not keep steering on keys released while the overlay is shown.
                    this.switchRequested = true;
                    this.keysDown[0] = false;
                    this.keysDown[1] = false;
                    this.keysDown[2] = false;
                    this.keysDown[3] = false;
                } else if (this.state == 4) {
                    this.pendingCmd = 3;
                }
                break;
            case 42:
                if (this.state == 2) {
                    // Moves the camera to its next offset on each press.
                    this.view.nextOffset();
                }
                break;
            case 49:
                if (this.state == 2) {
                    this.keysDown[4] = true;
                }
                break;
            case 55:
                if (this.state == 2) {
                    this.keysDown[5] = true;
                }
        }

    }

    /**
     * Releases are handled in every state, so a key let go during the overlay still clears its
     * flag.
     */
    public final void keyReleased(int nativeCode) {
        int act = nativeCode;
        if (nativeCode != 42 && nativeCode != 35 && nativeCode != -6 && nativeCode != -7 && nativeCode != -5 && nativeCode != 49 && nativeCode != 55) {
            act = super.getGameAction(nativeCode);
        }

        switch(act) {
            case -7:
            case RIGHT:
                this.keysDown[3] = false;
                break;
            case -6:
            case LEFT:
                this.keysDown[2] = false;
                break;
            case UP:
                this.keysDown[0] = false;
                break;
            case DOWN:
                this.keysDown[1] = false;
                break;
        }

    }

    /**
     * Going from 2 to 3, it allocates a screen-sized back buffer, loads the shade image if needed
     * and creates the text screen. `paint` then fills the buffer once and moves to state 4.
     * Leaving 3 or 4 drops the buffer and text screen and returns to driving.
     */
    private void switchState() {
        if (this.state == 2) {
            // The back buffer is created here and released on the way back to state 2, so it takes
            // memory only while the overlay is up.
            this.offscreen = Image.createImage(this.screenW, this.screenH);
            if (this.shadow == null) {
                try {
                    this.shadow = this.loadImage("/mshad.dat");
                } catch (Exception e) {
                    System.out.println("Mshad: " + e);
                }
            }

            this.textScreen = new Carousel("/rus.txt", 5, this.screenW, this.screenH);
            this.state = 3;
        } else if (this.state == 3 || this.state == 4) {
            // Clearing both references before `System.gc` is what lets the buffer and the text
            // screen be freed.
            this.offscreen = null;
            this.textScreen = null;
            System.gc();
            this.state = 2;
        }

    }

    /**
     * Every path except the first paint ends by clearing `frameBusy` and calling `notifyAll`,
     * which releases the main loop's wait. Because the method is synchronized, it cannot run while
     * the loop is between setting `frameBusy` and waiting.
     */
    public final synchronized void paint(Graphics gc) {
        if(this.state == -1) {
            gc.setColor(-16777216);
            gc.fillRect(0, 0, this.screenW, this.screenH);
            // The first paint only blanks the screen, moves to state 0 and starts the thread whose
            // `run` splits into the loop and the loader.
            ++this.state;
            new Thread(this).start();
        } else {
            if(this.state == 0 || this.state == 1) {
                // The real canvas size is read on each loading frame, so the view dimensions are
                // final before `loadScene` builds the view.
                this.screenW = this.getWidth();
                this.screenH = this.getHeight();
                this.viewW = this.screenW;
                this.viewY = 0;
                this.viewH = this.screenH;
                this.drawLoading(gc);
            } else if(this.state == 2) {
                // The shade image from the loading screen is no longer needed while driving.
                // Dropping it lets it be collected, and `switchState` reloads it if missing.
                this.shadow = null;

                this.view.drawBackground(gc);

                try {
                    // The target is released in `finally`, so a failed render does not leave
                    // `Graphics3D` bound to this `Graphics`.
                    this.renderer.bindTarget(gc);
                    this.renderer.setViewport(0, this.viewY, this.viewW, this.viewH);
                    this.renderer.render(this.world);
                } catch (Exception e) {
                    System.out.println("Paint error: " + e);
                } finally {
                    this.renderer.releaseTarget();
                }

                gc.drawImage(this.panel, 0, this.screenH, Graphics.BOTTOM | Graphics.LEFT);
                gc.setColor(-65536);
                // The boost digit is clamped at 0, since a negative value would select a row above
                // the digit strip.
                int boostOff = this.player.boost;
                if(boostOff < 0) {
                    boostOff = 0;
                }

                // Digits sit in `numbers` as 15x9 cells stacked vertically, so digit d is the
                // region starting at y = d * 9.
                gc.drawRegion(this.numbers, 0, boostOff * 9, 15, 9, 0, this.screenW - 5, this.screenH - 5, Graphics.BOTTOM | Graphics.RIGHT);
                // Each frame the needle angle closes 10% of the gap to the current force, which
                // smooths sudden jumps.
                this.smoothAngle += (this.player.force - this.smoothAngle) * 0.1F;
                // With force 0 the angle is 180°, giving kx 0 and ky 25, so the needle points
                // straight down. At half of `engineForce` the angle is 0° and ky is -25, so it
                // points up.
                double rad = Math.toRadians((180.0F - this.smoothAngle * 360.0F / this.player.engineForce));
                int kx = -((int)(25.0D * Math.sin(rad)));
                int ky = -((int)(25.0D * Math.cos(rad)));
                gc.setColor(-16777216);
                // The line is drawn twice, first one pixel down and right in the first colour,
                // then at the true position, giving the needle a drop shadow.
                gc.drawLine(27, this.viewH - 27 + 1, 27 + kx, this.viewH - 27 + ky + 1);
                gc.setColor(-1);
                gc.drawLine(26, this.viewH - 27, 26 + kx, this.viewH - 27 + ky);
                // Shows the speed multiplied by 3 as up to three digits. For speed 41 the value is
                // 123, and the hundreds digit is (int)(123 / 100) = 1.
                int hdig = (int) (this.player.speed * 3.0F / 100.0F);
                if(hdig > 0) {
                    gc.drawRegion(this.numbers, 0, hdig * 9, 15, 9, 0, 20, this.screenH - 5, Graphics.BOTTOM | Graphics.LEFT);
                }

                // For 123, (int)(12.3) - 10 = 2. The tens digit is skipped only when both it and
                // the hundreds digit are zero, so a leading zero never shows.
                int tdig = (int) (this.player.speed * 3.0F / 10.0F) - hdig * 10;
                if(tdig > 0 || hdig > 0) {
                    gc.drawRegion(this.numbers, 0, tdig * 9, 15, 9, 0, 32, this.screenH - 5, Graphics.BOTTOM | Graphics.LEFT);
                }

                // The units digit is always drawn. For 123, it is 123 - 12 * 10 = 3.
                gc.drawRegion(this.numbers, 0, (int) (this.player.speed * 3.0F - (int) (this.player.speed * 3.0F / 10.0F) * 10) * 9, 15, 9, 0, 44, this.screenH - 5, Graphics.BOTTOM | Graphics.LEFT);

            } else if(this.state == 3) {
                Graphics offscreenGc = this.offscreen.getGraphics();
                this.view.drawBackground(offscreenGc);

                try {
                    this.renderer.bindTarget(offscreenGc);
                    this.renderer.setViewport(0, this.viewY, this.viewW, this.viewH);
                    this.renderer.render(this.world);
                } catch (Exception e) {
                    System.out.println("Paint error: " + e);
                } finally {
                    this.renderer.releaseTarget();
                }

                offscreenGc.drawImage(this.panel, 0, this.screenH, Graphics.BOTTOM | Graphics.LEFT);

                // The shade image is tiled down the full screen height over the frozen frame. This
                // needs the image loaded by `switchState`, which is why state 3 only follows that
                // method.
                int shadowH = this.shadow.getHeight();
                for(int fy = 0; fy < this.screenH; fy += shadowH) {
                    offscreenGc.drawImage(this.shadow, 0, fy, Graphics.TOP | Graphics.LEFT);
                }

                this.shadow = null;
                // The frozen frame is rendered only once. Later frames in state 4 just copy
                // `offscreen` and draw the text over it.
                this.state = 4;
                this.frameBusy = false;
                this.notifyAll();
                return;
            } else if(this.state == 4) {
                // State 4 redraws the captured frame each time, and the text screen advances by
                // the frame's `dt`.
                gc.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.textScreen.render(gc, this.dt);
            }
        }

        this.frameBusy = false;
        this.notifyAll();
    }

    /**
     * The first call, while `shadow` is null, draws the full loading screen: background, logo,
     * tiled shade, label and bar frame. Later calls only redraw the 80-pixel bar track and its
     * sliding 20-pixel block.
     */
    private void drawLoading(Graphics gc) {
        int cx = this.screenW / 2;
        int cy = this.screenH * 3 / 4;
        // The shade image loaded here also marks that the static part has been drawn, so it is not
        // redrawn every frame.
        if (this.shadow == null) {
            gc.setColor(-12303292);
            gc.fillRect(0, 0, this.screenW, this.screenH);
            Image mlogo = null;

            try {
                this.shadow = this.loadImage("/mshad.dat");
                mlogo = this.loadImage("/logo.dat");
            } catch (Exception e) {
                System.out.println("Mshad: " + e);
            }

            gc.drawImage(mlogo, cx, this.screenH / 3, Graphics.HCENTER | Graphics.VCENTER);
            int shadowH = this.shadow.getHeight();

            for(int ty = 0; ty < this.screenH; ty += shadowH) {
                gc.drawImage(this.shadow, 0, ty, Graphics.TOP | Graphics.LEFT);
            }

            gc.setColor(-16777216);
            gc.drawString("Loading", cx + 1, cy - 2 - 5 + 1, Graphics.BOTTOM | Graphics.HCENTER);
            gc.setColor(-35038);
            gc.drawString("Loading", cx, cy - 2 - 5, Graphics.BOTTOM | Graphics.HCENTER);
            gc.setColor(-16777216);
            gc.drawRect(cx - 40 - 1 - 2, cy - 1 - 1 - 2, 85, 7);
            gc.setColor(-8947849);
            gc.drawRect(cx - 40 - 1 - 1, cy - 1 - 1 - 1, 83, 5);
        }

        gc.setColor(-15658735);
        gc.fillRect(cx - 40 - 1, cy - 1 - 1, 2 * 40 + 2, 4);
        gc.setColor(-1);
        // The block is clipped at both ends of the track. At progressPos -5 it draws from 0 with
        // width 15. At 70 its width is 20 - (70 - 60) = 10, so it ends exactly at the right end.
        int barX = this.progressPos;
        int barW = 20;
        if (this.progressPos < 0) {
            barX = 0;
            barW = 20 + this.progressPos;
        } else if (this.progressPos > 80 - 20) {
            barW = 20 - (this.progressPos - (80 - 20));
        }

        gc.fillRect(cx - 40 + barX, cy - 1, barW, 2);
        ++this.progressPos;
        // After passing the right end, the block re-enters from the left fully hidden at -20.
        if (this.progressPos > 80) {
            this.progressPos = -20;
        }

    }

    /**
     * Only karts from one point behind to three points ahead of the player are moved and drawn.
     * The others have rendering turned off, so they stay frozen and hidden.
     */
    private void updateKarts() {
        this.player.handleInput(this.keysDown);

        for(int i = 0; i < this.kartCount; ++i) {
            // Measures a kart's distance along the track, wrapped. Adding `pointCount` keeps the
            // operand of `%` non-negative, and the +1/-1 maps a kart just behind to -1 instead of
            // `pointCount` - 1. With 100 points and the player at 50, a kart at 49 gives -1 and
            // one at 52 gives 2.
            int relIdx = (this.karts[i].index - this.player.pathIndex + this.pointCount + 1) % this.pointCount - 1;
            if (relIdx >= -1 && relIdx <= 3) {
                this.karts[i].move();
                // Collisions are tested only for karts at the player's point or the next one.
                if (relIdx == 0 || relIdx == 1) {
                    this.collide(this.player, this.karts[i], true);
                }

                this.karts[i].update();
                this.karts[i].node.setRenderingEnable(true);
            } else {
                // Karts outside the window are hidden but keep their last state, since `move` and
                // `update` are skipped for them.
                this.karts[i].node.setRenderingEnable(false);
            }
        }

        // The player's track update runs after the karts, so it sees positions already changed by
        // this frame's collisions.
        this.player.updateTrack();
    }

    /**
     * Treats the player as a circle of radius 1.35 in the XZ plane. When it overlaps a kart's
     * circle, the two are pushed apart along the line between their centres by the overlap
     * distance.
     */
    private void collide(CarController carCtrl, Kart kart, boolean doShake) {
        float[] carPos = carCtrl.position;
        float[] kartPos = kart.position;
        float dx = carPos[0] - kartPos[0];
        float dz = carPos[2] - kartPos[2];
        float dist = (float)Math.sqrt(dx * dx + dz * dz);
        // For dist 2 and kart radius 1, the overlap is 0.35. With dx 2 and dz 0, nx becomes 0.35:
        // the player moves +0.175 on X and the kart moves -0.175.
        if (dist < 1.35F + kart.radius) {
            float push = 1.35F + kart.radius - dist;
            float nx = dx * push / dist;
            float nz = dz * push / dist;
            // The player keeps Z in `posZ` with the opposite sign to `position[2]`, so Z
            // corrections to the player are subtracted. The player takes half the push as velocity
            // and the kart a seventh.
            carCtrl.velX += nx / 2.0F;
            carCtrl.velZ -= nz / 2.0F;
            kart.velocityX += nx / 7.0F;
            kart.velocityZ += nz / 7.0F;
            carCtrl.posX += nx / 2.0F;
            carCtrl.posZ -= nz / 2.0F;
            kart.position[0] -= nx / 2.0F;
            kart.position[2] -= nz / 2.0F;
            // `position` is refreshed from `posX` and `posZ` with Z negated again, so both stay
            // consistent after the push.
            carCtrl.position[0] = carCtrl.posX;
            carCtrl.position[2] = -carCtrl.posZ;
            if (doShake) {
                this.vibrateOnce();
            }
        }

    }

    /**
     * A latch: after one vibration, later calls do nothing until the public `vibrationArmed` flag
     * is set to true again.
     */
    public final void vibrateOnce() {
        if (this.vibrationArmed) {
            this.vibrationArmed = false;
            this.game.vibrate();
        }

    }

    public final void run() {
        // The first thread starts a loader thread and then runs the main loop.
        if (!this.threadStarted) {
            this.threadStarted = true;
            new Thread(this).start();

            while(true) {
                // `lastTime` is updated straight after measuring, so each pass measures the time
                // since the previous pass began.
                this.elapsed = (int)(System.currentTimeMillis() - this.lastTime);
                this.lastTime = System.currentTimeMillis();
                this.dt = 0.0125F * this.elapsed;
                // Switches take effect only at the top of a loop pass, never during a paint. They
                // are allowed from state 2 or 4, but not from 3, which waits for its capture
                // paint.
                if ((this.state == 2 || this.state == 4) && this.switchRequested) {
                    this.switchRequested = false;
                    this.switchState();
                }

                if (this.state == 2) {
                    this.updateKarts();
                    this.view.updateCamera(this.player.position);
                    float[] cp = this.player.position;
                    // Keeps the sun 70 units along X and 20 above the player, so it always appears
                    // in the same spot relative to the car.
                    this.sun.setTranslation(cp[0] + 70.0F, cp[1] + 20.0F, cp[2]);
                } else if (this.state == 4) {
                    // A command is handed over once, then cleared, so each key press acts exactly
                    // once.
                    if (this.pendingCmd != 0) {
                        this.textScreen.handleInput(this.pendingCmd);
                        this.pendingCmd = 0;
                    }

                    // When the text screen finishes, action 1 requests a return to driving on the
                    // next pass, and action 0 quits through the MIDlet.
                    if (this.textScreen.finished) {
                        if (this.textScreen.action == 1) {
                            this.switchRequested = true;
                        } else if (this.textScreen.action == 0) {
                            this.game.quit();
                        }
                    }
                }

                // Setting `frameBusy` and calling `repaint` inside the monitor means `paint`
                // cannot clear the flag before the wait starts. The wait releases the monitor,
                // which lets the synchronized `paint` run.
                synchronized(this) {
                    this.frameBusy = true;
                    this.repaint();

                    // The flag is checked again after each wake-up, so the loop continues only
                    // once a paint has actually finished.
                    while(this.frameBusy) {
                        try {
                            this.wait();
                        } catch (Exception ex) {
                            System.out.println("MainLoop: " + ex);
                        }
                    }
                }
            }
        }

        // The second thread finds `threadStarted` already true, skips the loop and does all
        // loading here before ending.
        this.loadScene();
    }
}
