/*
 * Simulates and draws the player's car in an M3G scene. The constructor loads the body model, puts
 * an additive environment texture on its second texture unit, clones wheel and axle meshes from
 * the game's shadow helper and adds everything to the world. Each frame handleInput stores the key
 * array, eases friction and clamps the step, then runs updateControls and updatePhysics, which
 * integrate velocity and heading into posX/posZ and copy them into position. updateTrack reads
 * that position, ties it to the nearest point of the looped midline path, pulls the car back when
 * it strays far, settles its height and calls updateVisuals to place every mesh.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

// Drives the player's vehicle: reads the control keys, simulates the motion,
// keeps it near the track path and places its meshes.
public final class CarController {
    public TrackCanvas game;    // the game that owns this car.
    private Group sky;           // only used in fancy mode.
    private boolean enabled = true;   // whether to keep the car glued to the track.
    /**
     * Set by every closestPointOnSegment call to whether the 2D cross product of segment direction
     * and car offset is positive; updateTrack turns the heading in opposite directions for the two
     * values.
     */
    private boolean steerRight = false;        // which side of the path segment we're on.
    private Mesh[] wheelMeshes = new Mesh[4];  // the 4 wheel meshes, front then rear.
    /**
     * Replaced by the caller's array in handleInput. Index 0 raises friction, 1 swaps throttle for
     * pedal, 2 and 3 steer negative and positive, 4 and 5 step boost up and down; 4 and 5 are
     * cleared after use, which writes into the caller's array.
     */
    private boolean[] keys = new boolean[6];   // control state passed into handleInput.

    // ---- handling state ----
    private boolean drifting = false;          // is the rear stepping out right now.
    private float maxSteer = 0.12F;            // max steering lock.
    /**
     * The step is baseStep times game.dt, clamped to (0, 0.4]; for example game.dt 2 gives dt
     * 0.22.
     */
    private float baseStep = 0.11F;            // scale from frame time to physics step.

    private float trackWidth = 1.85F;          // lateral spacing of the wheels.
    private float lengthScale = 2.3F;          // scales the pitch response.
    private float scale = 5.0F;                // scales the pitch and roll response.
    private float inputRate = 1.2F;            // how fast the pedal / wheel reach their targets.

    private Transform rotation = new Transform();   // accumulated rear wheel spin.

    private int maxBoost = 4;                  // upper limit for boost.

    public float maxSpeed = 60.0F;             // reference top speed used throughout the physics.
    private float spinAngle = 0.0F;            // rotation of the environment map.
    private float minFriction = 0.06F;         // resting friction.
    private float brakeLevel = 0.2F;           // friction pushed up when key 0 is held.
    private boolean braking = false;           // true while friction is still above minimum.
    private float frictionCoeff = minFriction; // current friction (brakeLevel or minFriction).
    private float drag = 0.5F;                 // constant resistance.

    /**
     * updateTrack sets gear to 1 when the car is more than 9.5 units (distSq 90.25) from the path
     * and to 0 otherwise, so these caps tighten off the track.
     */
    private float[] forceLimits = {20.0F, 10.0F}, turnLimits = {20.0F, 15.0F}, dampLimits = {10.0F, 5.0F};
    // per-gear caps: [0] on track, [1] off track.
    private int gear = 0;                      // index into forceLimits / turnLimits / dampLimits.
    private float wheelOffset = 1.25F;         // longitudinal wheel offset.
    private float inertia = 4.0F;              // how hard it is to rotate.
    public float engineForce = 8000.0F;        // peak value of force.
    private float rollGain = 3.5F;             // how fast the roll follows the lateral force.
    private float pitchGain = 2.0F;            // how fast the pitch follows the drive force.

    private float pitch = 0.0F;                // current pitch (radians).
    private float roll = 0.0F;                 // current roll (radians).

    /**
     * updateControls never lets it fall below 0.1 once a frame has run, so the boost branch of
     * updatePhysics does not divide by a zero target speed.
     */
    private float throttle = 0.0F;             // current smoothed throttle 0.1..1.
    private float dt = 0.0F;                   // fixed-ish timestep after base scaling.
    private float pedal = 0.0F;                // current smoothed pedal 0..1 (brake).
    private float steering = 0.0F;             // current steering angle (-maxSteer..maxSteer).
    public float speed = 0.0F;                 // current speed.
    public float force = 0.0F;                 // smoothed drive force.
    public float posX = 0.0F;                  // integrated x position.
    public float posZ = 0.0F;                  // integrated z position (negated world z).
    private float heading = 0.0F;              // facing angle around Y.
    private float yawRate = 0.0F;              // how fast we're rotating.
    public float velX = 0.0F;                  // velocity along posX.
    public float velZ = 0.0F;                  // velocity along posZ.
    /**
     * Kept between -1 and maxBoost by updateControls, so boost + 1 always indexes one of the six
     * pedalCurve entries.
     */
    public int boost = 0;                      // boost level (-1..maxBoost).
    /**
     * Boost 0 maps to the 0.0 entry, but updatePhysics skips the curve for boost 0; boost -1 maps
     * to a negative ratio, which makes the target speed negative.
     */
    private float[] pedalCurve = {-0.3F, 0.0F, 0.3F, 0.566F, 0.8F, 1.0F};
    // ratio per boost level, indexed by boost + 1.
    public boolean pulledBack = false;                   // true when pulled back toward the track this frame.
    /**
     * t is the fraction along segment pathIndex to pathIndex + 1, and the visuals reuse it to look
     * the same fraction along the following segment.
     */
    public float[] pathPoint = {0.0F, 0.0F, 0.0F, 0.0F};    // {x, y, z, t} nearest point on the path.
    /**
     * Holds last frame's height change, which updateTrack adds back scaled by game.dt so a car
     * leaving a rise keeps climbing before falling.
     */
    private float verticalVel = 0.0F;                   // our own Y gravity while in the air.
    private float pathGain = 0.5F;                      // how hard we pull toward pathPoint every frame.
    public int pathIndex = 0;                           // which path segment we're roughly on.
    public float[] position = {0.0F, 0.0F, 0.0F};       // where the body actually is in the world.
    public float sinHeading = 0.0F;                     // sin(heading).
    public float cosHeading = 0.0F;                     // cos(heading).
    public float[] lastPosition = {0.0F, 0.0F, 0.0F};   // previous frame's position.
    public float wheelRoll = 0.0F;                      // roll of the outer wheel meshes.
    public Mesh chassis = null;                 // the body mesh; also where env-map tex1 lives.
    public Mesh frontLeftWheel = null;          // the 4 world-space wheel meshes.
    public Mesh frontRightWheel = null;
    public Mesh rearLeftWheel = null;
    public Mesh rearRightWheel = null;
    public Mesh frontAxle = null;               // copies of the shadow body mesh attached to the model.
    public Mesh rearAxle = null;
    public Mesh shadow = null;                  // triangle mesh placed behind the car.
    public Group carRoot = new Group();         // root placed at the car's position.
    public Group carModel;                      // loaded M3G body.

    public CarController(TrackCanvas game) {
        this.game = game;
        Image2D envImage;
        Texture2D envTexture;

        if (game.fancy) {
            this.sky = MathUtil.createSceneGroup();
            game.world.addChild(this.sky);
        }

        try {
            // The first loaded object is taken as the car body group; if loading throws, the
            // exception is only printed and carModel stays null, so the find call below then
            // throws.
            Object[] loadedObjects = Loader.load(game.loadM3gBytes("/res2.dat"), 0);
            this.carModel = (Group)loadedObjects[0];
        } catch (Exception exception) {
            System.out.println("Loader: " + exception);
        }

        chassis = (Mesh) carModel.find(45);
        float[] scaleBias = new float[3];

        // Reuses the chassis's first texture coordinates as unit 1 with scale 4e-05F, so the
        // environment texture is positioned by its own texture transform, which updateVisuals
        // rewrites every frame.
        VertexArray vertexArray = chassis.getVertexBuffer().getTexCoords(0, scaleBias);
        chassis.getVertexBuffer().setTexCoords(1, vertexArray, 4e-05F, scaleBias);

        envImage = null;

        try {
            envImage = new Image2D(Image2D.RGBA, game.loadImage("/env.dat"));
        } catch (Exception ee) {
            System.out.println(ee);
        }

        envTexture = new Texture2D(envImage);
        // FUNC_ADD adds the environment image on top of the base texture, and repeat wrapping is
        // needed because updateVisuals keeps rotating the texture transform by spinAngle.
        envTexture.setBlending(Texture2D.FUNC_ADD);
        envTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        chassis.getAppearance(0).setTexture(1, envTexture);

        this.carRoot.addChild(this.carModel);
        this.shadow = ShadowSprites.createTriangleMesh();
        game.world.addChild(this.shadow);

        // Indices 0 and 1 receive the steering rotation and 2 and 3 the rolling spin in
        // updateVisuals, so this order decides which meshes steer.
        wheelMeshes[0] = (Mesh) this.carModel.find(49);
        wheelMeshes[1] = (Mesh) this.carModel.find(48);
        wheelMeshes[2] = (Mesh) this.carModel.find(47);
        wheelMeshes[3] = (Mesh) this.carModel.find(46);

        // Both axle copies are children of carModel, so they follow the body; updateVisuals
        // overwrites these translations every frame to keep them at path height.
        frontAxle = (Mesh) game.shadows.bodyMesh.duplicate();
        rearAxle = (Mesh) game.shadows.bodyMesh.duplicate();

        carModel.addChild(this.frontAxle);
        carModel.addChild(this.rearAxle);

        this.frontAxle.setTranslation(0.0F, -0.45F, 0.0F);
        this.rearAxle.setTranslation(0.0F, -0.45F, 0.0F);
        this.rearAxle.setScale(1.0F, 1.0F, 1.9F);
        this.frontAxle.setScale(1.0F, 1.0F, 1.9F);

        // The four clones sit directly in the world, not under carRoot, so updateVisuals must give
        // them full world transforms, which it does only while drifting.
        this.frontLeftWheel = (Mesh) game.shadows.wheelMesh.duplicate();
        this.frontRightWheel = (Mesh) this.frontLeftWheel.duplicate();
        this.rearLeftWheel = (Mesh) this.frontLeftWheel.duplicate();
        this.rearRightWheel = (Mesh) this.frontLeftWheel.duplicate();

        game.world.addChild(this.frontLeftWheel);
        game.world.addChild(this.frontRightWheel);
        game.world.addChild(this.rearLeftWheel);
        game.world.addChild(this.rearRightWheel);
        game.world.addChild(this.carRoot);
    }

    // Called once per frame: read keys, update controls, run physics.
    public final void handleInput(boolean[] keyStates) {
        // The array is kept by reference, so clearing keys 4 and 5 later clears them for the
        // caller too.
        this.keys = keyStates;

        // key 0 raises friction to brakeLevel; it then decays back to minFriction
        if (this.keys[0]) {
            this.frictionCoeff = this.brakeLevel;
        }

        float newFriction;
        // Friction decays exponentially: each frame removes 0.02 * game.dt of the excess over
        // minFriction. From brakeLevel 0.2 with game.dt 1 the excess 0.14 drops by 0.0028 to
        // 0.1972; braking stays true until it is within 0.001 of the minimum, and updateShadow
        // reads that flag.
        if (this.frictionCoeff > this.minFriction + 0.001F) {
            newFriction = (this.frictionCoeff - this.minFriction) * 0.02F * this.game.dt;
            this.frictionCoeff -= newFriction;
            this.braking = true;
        } else {
            this.braking = false;
        }
        // dt = frameTime * baseStep, clamped so timer jumps don't explode.
        this.dt = this.baseStep * this.game.dt;
        // A zero or negative step is replaced by a tiny positive one because updatePhysics divides
        // by dt in the pedal, turn and yaw terms.
        if (this.dt <= 0.0F) {
            this.dt = 1.0E-9F;
        } else if (this.dt > 0.4F) {
            this.dt = 0.4F;
        }

        // Controls come first so the physics uses this frame's throttle, pedal, steering and
        // boost; position then takes posX and the negated posZ.
        this.updateControls();
        this.updatePhysics();
        this.position[0] = this.posX;
        this.position[2] = -this.posZ;
    }

    // Keeps the car near the track path, then updates the visuals.
    public final void updateTrack() {
        // find the nearest point on the current path segment
        pathPoint = closestPointOnSegment(position[0], position[2], pathIndex);
        // Squared distance in the XZ plane only; the car's height never counts toward leaving the
        // track.
        float distSq = (position[0] - pathPoint[0]) * (position[0] - pathPoint[0])
                + (position[2] - pathPoint[2]) * (position[2] - pathPoint[2]);
        float altPathX, altPathY, altPathZ;
        int altIndex;
        float altDistSq;

        // Only past the middle of the current segment is the next one tested; if it is nearer,
        // pathIndex advances, wrapping to 0 after the last point.
        if (pathPoint[3] > 0.5F) {
            altIndex = pathIndex + 1;
            if (altIndex >= game.pointCount) altIndex = 0;
            // closestPointOnSegment overwrites steerRight, so the side found for the current
            // segment is saved and restored when the next segment is not chosen.
            boolean pathSide = steerRight;
            float[] altPoint = closestPointOnSegment(position[0], position[2], altIndex);
            altPathX = altPoint[0];
            altPathY = altPoint[1];
            altPathZ = altPoint[2];
            altDistSq = (position[0] - altPathX) * (position[0] - altPathX)
                    + (position[2] - altPathZ) * (position[2] - altPathZ);
            if (altDistSq < distSq) {
                pathPoint[0] = altPathX;
                pathPoint[1] = altPathY;
                pathPoint[2] = altPathZ;
                pathPoint[3] = altPoint[3];
                distSq = altDistSq;
                pathIndex++;
                if (pathIndex >= game.pointCount) pathIndex = 0;
            } else {
                steerRight = pathSide;
            }
        }

        pulledBack = false;

        int offTrack;
        float angleOffset;

        // Beyond 9.5 units the car counts as off track and drifting, and the heading is turned by
        // 0.02 * distSq * game.dt / 156.25; at distance 10 with game.dt 1 that is 0.0128 radians,
        // in the direction picked by steerRight.
        if (distSq > 90.25F && this.enabled) {
            offTrack = 1;
            drifting = true;
            angleOffset = 0.02F * distSq * game.dt / 156.25F;
            if (steerRight) {
                heading -= angleOffset;
            } else {
                heading += angleOffset;
            }
            // Recolours the vertex buffer of the shadow helper's wheel mesh, with a different
            // value in the on-track branch below.
            game.shadows.wheelMesh.getVertexBuffer().setDefaultColor(-7832721);

            // Beyond 12.5 units (distSq 156.25) the car is moved back by pathGain times the
            // fraction 1 - 156.25/distSq of its offset. At distance 25 (distSq 625) the fraction
            // is 0.75, times 0.5 gives 0.375, leaving it 15.625 units out.
            if (distSq > 156.25F) {
                if (steerRight) {
                    heading -= 0.04F * game.dt;
                } else {
                    heading += 0.04F * game.dt;
                }
                pulledBack = true;
                float attraction = 1.0F - 156.25F / distSq;
                altPathX = (pathPoint[0] - position[0]) * attraction * pathGain;
                altPathY = (pathPoint[2] - position[2]) * attraction * pathGain;
                position[0] += altPathX;
                position[2] += altPathY;
                // velZ is reduced rather than increased because posZ runs opposite to world z;
                // posX and posZ are then resynced so the next handleInput continues from the
                // corrected spot.
                velX += altPathX;
                velZ -= altPathY;
                posX = position[0];
                this.posZ = -position[2];
            }
        } else {
            offTrack = 0;
            game.shadows.wheelMesh.getVertexBuffer().setDefaultColor(-13421773);
        }
        gear = offTrack;

        if (this.enabled) {
            // altPathX is reused to hold the old height. The car rises by verticalVel, sinks 0.75
            // * game.dt while above the path and never goes below the path point's height; the
            // height change is kept as the next verticalVel.
            altPathX = position[1];
            position[1] += verticalVel * game.dt;
            if (pathPoint[1] < position[1]) {
                position[1] -= 0.75F * game.dt;
            }
            if (pathPoint[1] > position[1]) {
                position[1] = pathPoint[1];
            }
            verticalVel = position[1] - altPathX;
        } else {
            position[1] = 0.0F;
        }
        this.updateVisuals();
    }

    // closest point on segment (startIndex -> startIndex+1)
    // returns [outx, outy, outz, t]  where t=0 at start, t=1 at end, 0-1 in between
    private float[] closestPointOnSegment(float aX, float aZ, int startIndex) {
        // Projects the car onto the segment in XZ and interpolates Y with the same t. For segment
        // (0,0) to (10,0) and car (4,3): dot 40, length squared 100, t 0.4, result x 4 and z 0;
        // cross 30 sets steerRight true. The last point's segment ends at point 0.
        float midX_next, midY_next, midZ_next;
        if (startIndex + 1 < game.pointCount) {
            midX_next = game.midCoord(0, startIndex + 1);
            midY_next = game.midCoord(1, startIndex + 1);
            midZ_next = game.midCoord(2, startIndex + 1);
        } else {
            midX_next = game.midCoord(0, 0);
            midY_next = game.midCoord(1, 0);
            midZ_next = game.midCoord(2, 0);
        }

        float segDX = midX_next - game.midCoord(0, startIndex);
        float segDZ = midZ_next - game.midCoord(2, startIndex);

        float pointDX = aX - game.midCoord(0, startIndex);
        float pointDZ = aZ - game.midCoord(2, startIndex);

        float cross = segDX * pointDZ - pointDX * segDZ;
        this.steerRight = cross > 0.0F;

        float[] outxyzt = new float[4];
        float dotProduct = segDX * pointDX + segDZ * pointDZ;

        // A zero-length segment gives dot 0 and lands here, so the start point is returned without
        // dividing by the zero length.
        if (dotProduct <= 0.0F) {
            outxyzt[0] = game.midCoord(0, startIndex);
            outxyzt[1] = game.midCoord(1, startIndex);
            outxyzt[2] = game.midCoord(2, startIndex);
            outxyzt[3] = 0.0F;
        } else {
            float segLengthSq = segDX * segDX + segDZ * segDZ;
            if (segLengthSq <= dotProduct) {
                outxyzt[0] = midX_next;
                outxyzt[1] = midY_next;
                outxyzt[2] = midZ_next;
                outxyzt[3] = 1.0F;
            } else {
                outxyzt[3] = dotProduct / segLengthSq;
                outxyzt[0] = game.midCoord(0, startIndex) + outxyzt[3] * segDX;
                outxyzt[1] = game.midCoord(1, startIndex) + outxyzt[3] * (midY_next - game.midCoord(1, startIndex));
                outxyzt[2] = game.midCoord(2, startIndex) + outxyzt[3] * segDZ;
            }
        }
        return outxyzt;
    }

    private void updateShadow() {
        boolean showShadow = false;
        // Always shown while pulled back or braking; otherwise shown with probability speed * 0.5
        // / maxSpeed per frame, for example 0.25 at half of maxSpeed.
        if (this.pulledBack || this.braking) {
            showShadow = true;
        } else if (MathUtil.randomFloat() < this.speed * 0.5F / this.maxSpeed) {
            showShadow = true;
        }

        if (showShadow) {
            // Plain driving uses one fixed colour, while braking or pull-back picks between two
            // others at random each frame, making it flicker.
            if (!this.braking && !this.pulledBack) {
                this.shadow.getVertexBuffer().setDefaultColor(-12303292);
            } else {
                if (MathUtil.randomFloat() > 0.5F) {
                    this.shadow.getVertexBuffer().setDefaultColor(-256);
                } else {
                    this.shadow.getVertexBuffer().setDefaultColor(-65536);
                }
            }

            float[] matrix = null;
            if (this.pulledBack && !this.braking) {
                // M3G's Transform.set reads the array row-major, so indices 3, 7 and 11 are the
                // translation that the next lines shift.
                matrix = MathUtil.lookAt(this.position[0], this.position[1], this.position[2], this.lastPosition[0], this.lastPosition[1], this.lastPosition[2], 0.0F, 1.0F, 0.0F, 0.03F, 1.0F, -(this.speed / this.maxSpeed) * 7.0F);
                // The pull-back trail is pushed toward the side the car left from, 0.7 units when
                // it is 12.5 units out, and lifted by a random 0.25 to 0.85.
                matrix[3] += (this.position[0] - this.pathPoint[0]) * 0.7F / 12.5F;
                matrix[7] += 0.25F + MathUtil.randomFloat() * 0.6F;
                matrix[11] += (this.position[2] - this.pathPoint[2]) * 0.7F / 12.5F;
            } else {
                matrix = MathUtil.lookAt(this.position[0], this.position[1] + 0.9F, this.position[2], this.lastPosition[0], this.lastPosition[1] + 0.9F, this.lastPosition[2], 0.0F, 1.0F, 0.0F, 0.03F, 1.0F, -(this.speed / this.maxSpeed) * 7.0F);
                // A random offset between -0.95 and 0.95 is applied along a direction built from
                // the heading's sine and cosine, so the trail jitters from frame to frame.
                float driftDistance = MathUtil.randomFloat() * 1.9F - 0.95F;
                matrix[3] = matrix[3] + driftDistance * (this.cosHeading + this.sinHeading);
                matrix[11] = matrix[11] - driftDistance * (this.cosHeading - this.sinHeading);
            }

            Transform transform = new Transform();
            transform.set(matrix);
            this.shadow.setTransform(transform);
            this.shadow.setRenderingEnable(true);
        } else {
            this.shadow.setRenderingEnable(false);
        }
    }

    private void updateVisuals() {
        // lastPosition must still hold the previous frame here, since the trail, wheel and sky
        // matrices use it; it is overwritten only further down.
        this.updateShadow();

        // place the four outer wheel meshes around the car
        if (this.drifting) {
            float[] wheelMat = MathUtil.lookAt(this.position[0], this.position[1], this.position[2], this.lastPosition[0], this.lastPosition[1], this.lastPosition[2], 0.0F, 1.0F, 0.0F, 0.1F, 1.0F, -this.wheelRoll);
            float px = wheelMat[3];
            float pz = wheelMat[11];

            // Front wheels sit 1.05 ahead and 0.725 to each side. At heading 0 the front-left goes
            // to px + 0.725, pz + 1.05; the rear pair below uses the full 1.25 offset, landing at
            // pz - 1.25.
            float effectiveOffset = this.wheelOffset - 0.2F;
            float effectiveTrack = this.trackWidth / 2.0F - 0.2F;

            float driftX = effectiveTrack * this.cosHeading - -effectiveOffset * -this.sinHeading;
            float driftZ = -effectiveOffset * this.cosHeading + effectiveTrack * -this.sinHeading;

            float offsetX = -effectiveTrack * this.cosHeading - -effectiveOffset * -this.sinHeading;
            float offsetZ = -effectiveOffset * this.cosHeading + -effectiveTrack * -this.sinHeading;

            Transform leftTransform = null;
            Transform rightTransform = null;

            wheelMat[3] = px + driftX;
            wheelMat[11] = pz - driftZ;
            leftTransform = new Transform();
            leftTransform.set(wheelMat);
            this.frontLeftWheel.setTransform(leftTransform);

            wheelMat[3] = px + offsetX;
            wheelMat[11] = pz - offsetZ;
            rightTransform = new Transform();
            rightTransform.set(wheelMat);
            this.frontRightWheel.setTransform(rightTransform);

            float rearOffset = -this.wheelOffset;
            float rearDriftX = effectiveTrack * this.cosHeading - -rearOffset * -this.sinHeading;
            float rearDriftZ = -rearOffset * this.cosHeading + effectiveTrack * -this.sinHeading;

            float rearOffsetX = -effectiveTrack * this.cosHeading - -rearOffset * -this.sinHeading;
            float rearOffsetZ = -rearOffset * this.cosHeading + -effectiveTrack * -this.sinHeading;

            Transform rearLeftTransform = null;
            Transform rearRightTransform = null;

            wheelMat[3] = px + rearDriftX;
            wheelMat[11] = pz - rearDriftZ;
            rearLeftTransform = new Transform();
            rearLeftTransform.set(wheelMat);
            this.rearLeftWheel.setTransform(rearLeftTransform);

            wheelMat[3] = px + rearOffsetX;
            wheelMat[11] = pz - rearOffsetZ;
            rearRightTransform = new Transform();
            rearRightTransform.set(wheelMat);
            this.rearRightWheel.setTransform(rearRightTransform);

            // wheelRoll grows by 0.45 * game.dt per drifting frame and is reset to 0 as soon as
            // drifting stops, when the outer wheels are no longer moved.
            this.wheelRoll = this.wheelRoll + 0.45F * this.game.dt;
        } else {
            this.wheelRoll = 0.0F;
        }

        // Both axles are lowered by the car's height above the path so they stay at road level
        // during jumps; the front one is also pushed 0.45 along the heading.
        this.frontAxle.setTranslation(-this.cosHeading * 0.45F, -0.45F - (this.position[1] - this.pathPoint[1]), this.sinHeading * 0.45F);
        this.rearAxle.setTranslation(0.0F, -0.45F - (this.position[1] - this.pathPoint[1]), 0.0F);

        // Only fancy mode created the sky group, so this guard is what keeps sky from being used
        // when null.
        if (this.game.fancy) {
            float distance = (float)Math.sqrt((this.position[0] - this.pathPoint[0]) * (this.position[0] - this.pathPoint[0]) + (this.position[1] - this.pathPoint[1]) * (this.position[1] - this.pathPoint[1]) + (this.position[2] - this.pathPoint[2]) * (this.position[2] - this.pathPoint[2]));
            float[] matrix = MathUtil.lookAt(this.pathPoint[0], this.pathPoint[1], this.pathPoint[2], this.position[0], this.position[1], this.position[2], 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, distance);
            Transform skyTransform = null;
            skyTransform = new Transform();
            skyTransform.set(matrix);
            this.sky.setTransform(skyTransform);
        }

        this.lastPosition[0] = this.position[0];
        this.lastPosition[1] = this.position[1];
        this.lastPosition[2] = this.position[2];

        // The two following point indices wrap past the end just as in closestPointOnSegment,
        // since the path is a closed loop.
        int nextPathIndex = this.pathIndex + 1;
        if (nextPathIndex >= this.game.pointCount) {
            nextPathIndex = 0;
        }
        int nextNextPathIndex = nextPathIndex + 1;
        if (nextNextPathIndex >= this.game.pointCount) {
            nextNextPathIndex = 0;
        }

        // direction along the path ahead
        float headingX = this.game.midCoord(0, nextPathIndex) + (this.game.midCoord(0, nextNextPathIndex) - this.game.midCoord(0, nextPathIndex)) * this.pathPoint[3] - this.pathPoint[0];
        // Direction from the current path point to the point the same fraction t along the next
        // segment; at t 0 it is simply the next point minus pathPoint.
        float headingY = this.game.midCoord(1, nextPathIndex) + (this.game.midCoord(1, nextNextPathIndex) - this.game.midCoord(1, nextPathIndex)) * this.pathPoint[3] - this.pathPoint[1];
        float headingZ = this.game.midCoord(2, nextPathIndex) + (this.game.midCoord(2, nextNextPathIndex) - this.game.midCoord(2, nextPathIndex)) * this.pathPoint[3] - this.pathPoint[2];

        // steer the front wheels
        Transform tireTransform = new Transform();
        // A new transform each frame so steering does not accumulate; at full lock 0.12 the front
        // wheels turn 30 degrees.
        tireTransform.postRotate(-this.steering * 250.0F, 0.0F, 0.0F, -1.0F);

        this.wheelMeshes[0].setTransform(tireTransform);
        this.wheelMeshes[1].setTransform(tireTransform);

        // spin the rear wheels with speed
        this.rotation.postRotate(this.speed * this.game.dt * 5.0F, 0.0F, 1.0F, 0.0F);

        // rotation is never reset, so the spin keeps accumulating by speed * game.dt * 5 degrees
        // per frame.
        this.wheelMeshes[2].setTransform(this.rotation);
        this.wheelMeshes[3].setTransform(this.rotation);

        // face the road this frame
        float[] bodyMat = null;
        // carRoot faces along the path direction, and carModel's yaw below is applied inside that
        // frame.
        bodyMat = MathUtil.lookAt(0.0F, 0.0F, 0.0F, headingX, headingY, headingZ, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F);
        Transform bodyTransform = new Transform();
        bodyTransform.set(bodyMat);
        this.carRoot.setTransform(bodyTransform);

        // Combines the physics heading with the path direction's angle atan2(x, z) and a half
        // turn, so the body shows the simulated heading even though carRoot already follows the
        // path.
        float yawAngle = (float)Math.toDegrees(-this.heading - Math.PI - MathUtil.atan2(headingX, headingZ));
        this.carModel.setOrientation(yawAngle, 0.0F, 1.0F, 0.0F);

        this.carRoot.setTranslation(this.position[0], this.position[1], this.position[2]);

        // lean the whole body with gas/brake + bank with turns
        this.chassis.setOrientation((float)Math.toDegrees(this.pitch), 1.0F, 0.0F, 0.0F);
        // Pitch is applied about X first, then roll about Z, both converted from radians to
        // degrees.
        this.chassis.postRotate(-(float)Math.toDegrees(this.roll), 0.0F, 0.0F, 1.0F);

        // rotate the environment map with the body
        Transform envTransform = new Transform();
        // The composite transform's translation entries are zeroed so only its rotation drives the
        // texture matrix; the spin then grows by speed * game.dt * 0.05 degrees and wraps after
        // 360.
        this.carRoot.getCompositeTransform(envTransform);
        float[] envArray = new float[16];
        envTransform.get(envArray);
        envArray[11] = 0.0F;
        envArray[7] = 0.0F;
        envArray[3] = 0.0F;
        envTransform.set(envArray);
        this.spinAngle = this.spinAngle + this.speed * this.game.dt * 0.05F;
        if (this.spinAngle > 360.0F) {
            this.spinAngle = this.spinAngle - 360.0F;
        }
        envTransform.postRotate(this.spinAngle, 0.0F, 0.0F, 1.0F);
        envTransform.postRotate(yawAngle, 0.0F, 1.0F, 0.0F);
        this.chassis.getAppearance(0).getTexture(1).setTransform(envTransform);

        // notify the game when the car had to be pulled back to the track
        if (this.pulledBack) {
            // vibrateOnce is called on every pulled-back frame, while vibrationArmed is set true
            // on every other frame.
            this.game.vibrateOnce();
        } else {
            this.game.vibrationArmed = true;
        }
    }

    /**
     * Keeps posX and posZ in step with position, with posZ negated as in handleInput; velocity and
     * heading are left as they are.
     */
    public final void setPosition(float newX, float newY, float newZ) {
        this.position[0] = newX;
        this.position[1] = newY;
        this.position[2] = newZ;
        this.posX = this.position[0];
        this.posZ = -this.position[2];
    }

    private void updatePhysics() {
        float localVelZ = 0.0F;

        float localVelX = 0.0F;

        float slipAngle = 0.0F;

        sinHeading = (float)Math.sin(this.heading);
        cosHeading = (float)Math.cos(this.heading);

        // The angle of the velocity from atan(velX / velZ), with pi added when velZ is negative
        // and plus or minus pi/2 when velZ is near zero; subtracting heading leaves the slip
        // relative to the facing.
        slipAngle = (float)(this.velZ > 1.0E-7F ? MathUtil.atan(this.velX / MathUtil.nonZero(this.velZ)) : (this.velZ < -1.0E-7F ? Math.PI + MathUtil.atan(this.velX / MathUtil.nonZero(this.velZ)) : Math.PI / 2 * sign(this.velX)));
        slipAngle -= this.heading;
        this.speed = (float)Math.sqrt(this.velX * this.velX + this.velZ * this.velZ);
        // Splits speed into forward and sideways parts; at heading 0 with velocity (0, 10) the
        // slip is 0, so forward is 10 and sideways 0.
        localVelX = -this.speed * (float)Math.sin(slipAngle);
        localVelZ = this.speed * (float)Math.cos(slipAngle);

        float throttleRaw = 0.0F;

        float currentForce = 0.0F;
        // Boost 0 gives no drive force. Otherwise the force is the shortfall from ratio * maxSpeed
        // * throttle, times friction, over ratio squared: boost 1 (ratio 0.3), throttle 1,
        // standing still gives target 18 and force 18 * 0.06 / 0.09 = 12.
        if (this.boost == 0) {
            currentForce = 0.0F;
            throttleRaw = this.throttle;
        } else {
            float targetSpeed = this.pedalCurve[this.boost + 1] * this.maxSpeed * this.throttle;
            currentForce = (targetSpeed - localVelZ) * this.frictionCoeff / MathUtil.nonZero(this.pedalCurve[this.boost + 1] * this.pedalCurve[this.boost + 1]);
            throttleRaw = this.throttle * Math.abs(localVelZ / targetSpeed);
        }

        // Pedal and drag oppose forward motion; dividing by dt makes the pedal stronger at small
        // steps, for example 9.09 + 0.5 at pedal 1 and dt 0.11.
        currentForce -= (this.pedal / this.dt + this.drag) * sign(localVelZ);
        // Sideways change needed to follow the steering and cancel sliding; clamping it to the
        // gear's limit is what marks the car as drifting.
        float turnRate = (-localVelZ * this.steering * this.wheelOffset / this.inertia - localVelX) / this.dt;

        boolean slipping = false;
        if (Math.abs(turnRate) > this.turnLimits[this.gear]) {
            turnRate = this.turnLimits[this.gear] * sign(turnRate);
            throttleRaw = (this.throttle + throttleRaw) * 0.5F;
            slipping = true;
        }

        this.drifting = slipping;

        if (Math.abs(currentForce) > this.forceLimits[this.gear]) {
            currentForce = this.forceLimits[this.gear] * sign(currentForce);
            throttleRaw = (this.throttle + throttleRaw) * 0.5F;
        }

        // Any clamp above averages throttleRaw back toward throttle, and the result is kept within
        // 0.07 to 1.2.
        if (throttleRaw < 0.07F) {
            throttleRaw = 0.07F;
        } else if (throttleRaw > 1.2F) {
            throttleRaw = 1.2F;
        }

        // Exponential smoothing with blend dt * 8: from force 0 at dt 0.11 and throttleRaw 1 it
        // reaches 7040, above the 6000 that makes updateControls raise boost.
        this.force = throttleRaw * this.engineForce * this.dt * 8.0F + this.force * (1.0F - this.dt * 8.0F);

        float slipGain = this.boost == 0 ? 0.0F : 2.0F / MathUtil.nonZero(Math.abs(this.pedalCurve[this.boost + 1]) * this.maxSpeed);

        float yawAccel = (this.steering * localVelZ / MathUtil.nonZero(this.inertia) - this.yawRate + localVelX * this.throttle * slipGain) / this.dt;

        // The yaw limit shrinks linearly with forward speed and reaches zero at maxSpeed, so
        // turning gets harder as the car nears top speed.
        float turnDamping = this.dampLimits[this.gear] * (this.maxSpeed - localVelZ) / MathUtil.nonZero(this.maxSpeed);

        if (Math.abs(yawAccel) > turnDamping) {
            yawAccel = sign(yawAccel) * turnDamping;
        }

        float pitchDecay = this.dt * this.pitchGain;
        // Pitch and roll are low-pass filtered toward force and turn scaled by gear caps; in gear
        // 0 the divisors are 230 and 185, so a capped force of 20 aims pitch at about 0.087.
        this.pitch = this.pitch * (1.0F - pitchDecay) + (currentForce / MathUtil.nonZero(this.forceLimits[this.gear] * this.scale * this.lengthScale)) * pitchDecay;

        float rollDecay = this.dt * this.rollGain;
        this.roll = this.roll * (1.0F - rollDecay) + (turnRate / MathUtil.nonZero(this.turnLimits[this.gear] * this.scale * this.trackWidth)) * rollDecay;

        // The local force and turn are rotated into the posX/posZ frame using the heading, then
        // velocities update before positions, so positions use this step's velocities.
        float forwardAccel = currentForce * this.cosHeading + turnRate * this.sinHeading;
        float lateralAccel = currentForce * this.sinHeading - turnRate * this.cosHeading;

        this.yawRate += yawAccel * this.dt;
        this.velX += lateralAccel * this.dt;
        this.velZ += forwardAccel * this.dt;

        this.heading += this.yawRate * this.dt;

        this.posX += this.velX * this.dt;
        this.posZ += this.velZ * this.dt;
    }

    // update throttle, brake, steering and boost from the keys
    private void updateControls() {
        // Without key 1 the throttle rises toward 1 and the pedal falls to 0; with it they move
        // the other way, throttle floored at 0.1. At dt 0.11 each moves 0.132 per frame.
        if (!this.keys[1]) {
            this.throttle += this.dt * this.inputRate;
            if (this.throttle > 1.0F) {
                this.throttle = 1.0F;
            }
            this.pedal -= this.dt * this.inputRate;
            if (this.pedal < 0.0F) {
                this.pedal = 0.0F;
            }
        } else {
            this.throttle -= this.dt * this.inputRate;
            if (this.throttle < 0.1F) {
                this.throttle = 0.1F;
            }
            this.pedal += this.dt * this.inputRate;
            if (this.pedal > 1.0F) {
                this.pedal = 1.0F;
            }
        }

        // One frame at dt 0.11 already reaches the 0.12 lock. Released, steering returns at half
        // rate: 0.12, then 0.054, then below 0.05, where it snaps to 0.
        if (this.keys[2]) {
            this.steering -= this.dt * this.inputRate;
        } else if (this.keys[3]) {
            this.steering += this.dt * this.inputRate;
        } else {
            this.steering -= this.dt * this.inputRate * sign(this.steering) * 0.5F;
            if (Math.abs(this.steering) < 0.05F) {
                this.steering = 0.0F;
            }
        }

        if (this.steering < -this.maxSteer) {
            this.steering = -this.maxSteer;
        } else if (this.steering > this.maxSteer) {
            this.steering = this.maxSteer;
        }

        // Boost rises on key 4 or whenever force exceeds 6000, up to maxBoost, and key 4 is
        // cleared so one press gives one step.
        if (this.keys[4] || this.force > 6000.0F) {
            if (this.boost < this.maxBoost) {
                this.boost++;
            }
            this.keys[4] = false;
        } else if (!this.keys[5] && !(this.force < 2000.0F && this.boost > 1)) {
            return;
        } else {
            if (this.boost > -1) {
                this.boost--;
            }
            this.keys[5] = false;
        }
    }

    // sign of num as -1, 0 or 1
    private static int sign(float num) {
        // Zero and NaN both give 0, because every comparison with NaN is false.
        return num > 0.0F ? 1 : (num < 0.0F ? -1 : 0);
    }
}
