/*
 * Holds the whole game on one MIDlet: the host calls startApp, pauseApp and destroyApp, a
 * GameCanvas thread calls tick and paint, and key events arrive through keyPressed and
 * softKeyPressed. Each tick runs 24 / frameRate updates. In each one the BikeGame updates itself
 * from merged key input, then each slot's bike particles, and a crashed rider's, are integrated,
 * relaxed by distance constraints and pushed out of a ground polyline built from the current
 * level's pieces. All state is static and shared by these calls, so startLevel must run before the
 * first tick or paint.
 */
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet and the game it holds: math, physics world, course, rider data, drawing and HUD.
// 16.16 fixed point throughout, y grows downward; one update is 41 ms.
public class Game extends MIDlet {
    public static GameCanvas canvas;
    private static Game instance;
    private static BikeGame player;

    /**
     * Physics constants in 16.16: gravity points down (positive y) at 300/65536 of a unit, damping
     * is 65503/65536, just under 1.0, friction is 66/65536, about 0.001, and restitution is
     * exactly 1.0.
     */
    public static final int gravityX = 0;
    public static final int gravityY = 300;
    public static final int damping = 65503;
    public static final int friction = 66;
    public static final int restitution = 65536;

    // rig points in tenths of a unit, x from rearWheel toward frontWheel, y across (up is negative):
    // 0, 1 wheel ends of the bike; 2, 3 feet; 4, 5 knees; 6 pelvis; 7 shoulders; 8 elbow; 9 hand;
    // 10 head; 11 on the head; 12 the far arm's grip (the bike's third particle)
    public static final int[] pose1 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 8, -21, 14, -30, 18, -25, 19, -17, 17, -35, 19, -36, 19, -17});
    public static final int[] pose2 = pose(new int[] {20, -5, 0, -5, 9, -8, 8, -4, 12, -15, 12, -12, 8, -20, 14, -28, 18, -24, 19, -17, 17, -34, 19, -35, 19, -17});
    public static final int[] pose3 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 12, -11, 13, -11, 6, -15, 13, -24, 16, -20, 19, -17, 17, -28, 19, -30, 19, -17});
    public static final int[] pose4 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 9, -16, 12, -16, 8, -25, 13, -34, 17, -26, 19, -17, 14, -38, 17, -40, 19, -17});
    public static final int[] pose5 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 9, -14, 10, -14, 3, -18, 9, -27, 14, -22, 19, -17, 12, -32, 14, -34, 19, -17});
    public static final int[] pose6 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 8, -14, 9, -14, 0, -17, 6, -26, 12, -22, 19, -17, 7, -31, 9, -32, 19, -17});
    public static final int[] pose7 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 13, -14, 14, -14, 12, -22, 19, -28, 22, -22, 19, -17, 23, -32, 26, -32, 19, -17});
    public static final int[] pose8 = pose(new int[] {20, -5, 0, -5, 7, -12, 10, -12, 12, -18, 13, -18, 7, -24, 14, -32, 18, -26, 19, -17, 17, -37, 19, -38, 19, -17});
    public static final int[] pose9 = pose(new int[] {20, -5, 0, -5, 2, -11, 14, -11, 6, -17, 13, -17, 8, -24, 14, -32, 18, -26, 19, -17, 17, -37, 19, -38, 19, -17});
    public static final int[] pose10 = pose(new int[] {20, -5, 0, -5, 0, -14, 3, -12, 4, -18, 6, -17, 9, -24, 17, -28, 18, -22, 19, -17, 20, -32, 23, -32, 19, -17});
    public static final int[] pose11 = pose(new int[] {20, -5, 0, -5, -10, -26, -8, -24, -2, -25, -1, -24, 6, -26, 14, -26, 17, -21, 19, -17, 19, -30, 22, -30, 19, -17});
    public static final int[] pose12 = pose(new int[] {20, -5, 0, -5, 7, -6, 26, -16, 10, -14, 18, -18, 8, -22, 13, -31, 17, -25, 19, -17, 16, -36, 18, -37, 19, -17});
    public static final int[] pose13 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 8, -21, 13, -30, 12, -36, 12, -42, 16, -35, 18, -36, 19, -37});
    public static final int[] pose14 = pose(new int[] {20, -5, 0, -5, 7, -6, -4, -11, 10, -14, 0, -16, 8, -21, 14, -30, 18, -25, 19, -17, 17, -35, 19, -36, 19, -17});
    public static final int[] pose15 = pose(new int[] {20, -5, 0, -5, 7, -6, -7, -18, 10, -14, -1, -20, 9, -22, 16, -30, 18, -25, 19, -17, 18, -35, 20, -36, 19, -17});
    public static final int[] pose16 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -12, 12, -12, 4, -17, 12, -26, 16, -21, 19, -17, 14, -31, 17, -32, 19, -17});
    public static final int[] pose17 = pose(new int[] {20, -5, 0, -5, 13, -16, 16, -15, 10, -22, 13, -21, 16, -26, 18, -34, 19, -26, 19, -17, 20, -38, 23, -40, 19, -17});
    public static final int[] pose18 = pose(new int[] {20, -5, 0, -5, 28, -11, 29, -14, 24, -18, 26, -20, 20, -26, 18, -34, 19, -26, 19, -17, 17, -38, 14, -40, 19, -17});
    public static final int[] pose19 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 8, -21, 14, -30, 13, -36, 14, -42, 17, -35, 19, -36, 19, -17});
    public static final int[] pose20 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 8, -21, 14, -30, 18, -25, 19, -17, 17, -35, 19, -36, 18, -42});
    public static final int[] pose21 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 7, -20, 13, -27, 17, -24, 19, -17, 17, -31, 19, -30, 19, -17});
    public static final int[] pose22 = pose(new int[] {20, -5, 0, -5, 7, -6, 10, -6, 10, -14, 13, -14, 7, -20, 13, -27, 17, -24, 19, -17, 13, -31, 10, -30, 19, -17});

    // tricks as pairs (pose, ms): ending on pose 1 pays once, any other pose is held
    public static final int[] trickFrames1 = {8, 70, 9, 70, 8, 70, 9, 70, 8, 70, 9, 70, 8, 70, 1, 70};
    public static final int[] trickFrames2 = {10, 150, 11, 150};
    /**
     * Pose 12 for 120 ms then pose 1 for 120 ms, 240 ms in all or about six 41 ms updates, and
     * since it ends on pose 1 it pays once.
     */
    public static final int[] trickFrames3 = {12, 120, 1, 120};
    public static final int[] trickFrames4 = {13, 150};
    public static final int[] trickFrames5 = {14, 100, 15, 100, 1, 120};
    public static final int[] trickFrames6 = {16, 200};
    public static final int[] trickFrames7 = {17, 90, 18, 90, 17, 90, 18, 90, 17, 90, 18, 90, 17, 90, 1, 90};
    /**
     * One value per trick, in the same order as texts 1 to 7: Tailwhip 250 up to Decade 300.
     */
    public static final int[] trickPoints = {250, 120, 150, 100, 200, 150, 300};
    /**
     * 90 and 30 degrees in the 16.16 degree form that drawRotatedPart takes.
     */
    public static final int twistAngle = 90 << 16;
    public static final int armTwistAngle = 30 << 16;

    // 1-7 tricks, 8-9 flips, 10-13 wheelies and manuals, then the texts 45-51: crash, combo, finish
    private static final String[] texts = {
        null, "Tailwhip", "Superman", "Can Can", "No Hander", "Nac Nac", "Feeble Grind", "Decade",
        "Backflip", "Frontflip", "Nose Manual", "Manual", "Nose Wheelie", "Wheelie",
        "Crash", "Combo", "Platinum!", "Bronze", "Silver", "Gold!", "Need % more"
    };

    // per level: mode, target, finishX, stopX, minSpeed (1/1000), zoneStart, zoneEnd, modeFinishX,
    // then the respawn points, in units
    private static final int[][] levels = {
        {0, 200, 350, 340, 90, 0, 0, 0, 0, 60, 160, 300, 316},
        {1, 300, 320, 310, 60, 110, 200, 240, 0},
        {2, 400, 340, 330, 90, 0, 0, 0, 0, 100, 220},
        {3, 250, 250, 240, 80, 0, 0, 0, 0, 60, 110}
    };
    // per level the course from x = -50 on, as pieces: length in units, the slope in hundredths that
    // the piece bends to (y grows downward), the kind of ground (0 plain, 1 object top);
    // a piece of length 0 is a wall that drops the ground by that many units
    private static final int[][] courses = {
        {70, 0, 0, 20, 20, 0, 40, 20, 0, 15, 0, 0, 10, -40, 0, 0, 3, 0, 3, 50, 0, 25, 50, 0, 20, 0, 0, 30, 0, 0,
            20, 15, 0, 20, 15, 0, 10, 0, 0, 8, -50, 0, 0, 4, 0, 3, 60, 0, 25, 60, 0, 20, 0, 0, 14, 0, 0,
            6, -30, 0, 0, 110, 0, 1, 0, 0, 300, 0, 0},
        {70, 0, 0, 20, 50, 0, 40, 50, 0, 20, 0, 0, 12, -50, 0, 0, 3, 0, 4, 60, 0, 90, 60, 0, 30, 0, 0, 300, 0, 0},
        {70, 0, 0, 20, 10, 0, 50, 10, 0, 20, 0, 0, 60, 0, 0, 8, -30, 0, 0, 2, 0, 3, 40, 0, 20, 40, 0, 15, 0, 0,
            40, 0, 0, 20, 10, 0, 40, 10, 0, 20, 0, 0, 300, 0, 0},
        {70, 0, 0, 10, 15, 0, 20, 15, 0, 10, 0, 0, 8, -30, 0, 4, 0, 0, 20, 0, 1, 0, 2, 0, 10, 0, 0, 8, -30, 0,
            4, 0, 0, 20, 0, 1, 0, 2, 0, 10, 0, 0, 8, -30, 0, 4, 0, 0, 20, 0, 1, 0, 2, 0, 30, 0, 0, 300, 0, 0}
    };

    /**
     * Index into levels and courses of the level being played; in this class only startLevel sets
     * it.
     */
    public static int levelNumber;
    public static int finishMode;
    /**
     * finishX, stopX, modeFinishX, zoneStart and zoneEnd are the table's whole units shifted into
     * 16.16, e.g. 350 becomes 350 << 16 = 22937600.
     */
    public static int finishX;
    public static int stopX;
    public static int modeFinishX;
    /**
     * The table's thousandths of a unit in 16.16: 90 gives 90 * 65536 / 1000 = 5898 after
     * truncation.
     */
    public static int minSpeed;
    public static int zoneStart;
    public static int zoneEnd;
    /**
     * 2 while riding, set by startLevel and onRespawn; 1 after onPlayerCrash.
     */
    public static int phase;
    /**
     * When raised, the next tick snaps the camera onto the player's camera point instead of easing
     * toward it, then lowers it.
     */
    public static boolean viewDirty;
    /**
     * Flat array of x, y, kind triples from build; segment, terrainHeight and paint read it, so it
     * must be built before any of them runs.
     */
    private static int[] course;
    private static boolean paused;
    /**
     * The world point drawn a third across and half down the screen; tick moves it a quarter of
     * the way toward the player's camera point each frame.
     */
    private static int viewX;
    private static int viewY;

    private static String popupName;
    private static int popupValue;
    /**
     * Display timers in ms, with the same rule for popup, flash and message: 0 hides the text, a
     * negative value shows it until changed, a positive one counts down 41 per update.
     */
    private static int popupTime;
    private static String flash;
    private static int flashTime;
    private static String message;
    private static int messageTime;

    // the physics world, per rider slot
    private static Vector[] bikeParticles;
    private static Vector[] bikeConstraints;
    private static Vector[] riderParticles;
    private static Vector[] riderConstraints;
    /**
     * Poses each slot's rider particles while it is not crashed; step switches to free simulation
     * once crashed[slot] is set.
     */
    private static PoseRig[] rigs;
    private static boolean[] crashed;

    /**
     * Pixels per world unit: a 16.16 offset times 12, shifted down 16, is a pixel count.
     */
    private static final int SCALE = 12;
    /**
     * Colour by part number as given to drawPart; parts 0 and 1 are the bike halves that
     * drawRotatedPart finishes with a wheel.
     */
    private static final int[] colours = {
        0xc02020, 0xc02020, 0xf0f0f0, 0xf0c090, 0x203080, 0x6070d0, 0xf0c090, 0x3050e0,
        0x303030, 0x3050e0, 0x2040b0, 0x505050, 0x20a040, 0x90e090
    };

    /**
     * The first call builds the canvas and level 0 and starts the loop thread; later calls, after
     * the host has paused the MIDlet, only resume the canvas.
     */
    public void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            startLevel(0);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else
            canvas.resumeGame();
    }

    public void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    /**
     * Loads level n's table into the static fields, rebuilds the course, clears every on-screen
     * text and sets phase 2. The player and its one-slot world are made on the first call only;
     * later calls clear the crash flag before reset so the rider goes back to being posed.
     */
    static void startLevel(int n) {
        int[] l = levels[n];
        levelNumber = n;
        finishMode = l[0];
        finishX = l[2] << 16;
        stopX = l[3] << 16;
        minSpeed = l[4] * 65536 / 1000;
        zoneStart = l[5] << 16;
        zoneEnd = l[6] << 16;
        modeFinishX = l[7] << 16;
        course = build(courses[n]);
        popupTime = flashTime = messageTime = 0;
        phase = 2;
        if (player == null) {
            bikeParticles = new Vector[] {new Vector()};
            bikeConstraints = new Vector[] {new Vector()};
            riderParticles = new Vector[] {new Vector()};
            riderConstraints = new Vector[] {new Vector()};
            rigs = new PoseRig[1];
            crashed = new boolean[1];
            player = new BikeGame();
            player.spawn(0);
        } else {
            setCrashed(0, false);
            player.reset();
        }
    }

    public static BikeGame playerBike() {
        return player;
    }

    /**
     * Advances the game one display frame; nothing moves while paused, and the camera easing waits
     * too.
     */
    public static void tick() {
        if (paused)
            return;
        // At frameRate 12 this runs 24 / 12 = 2 updates of 41 ms, 82 ms per frame; integer
        // division rounds a rate that does not divide 24 down, so 10 also gives 2.
        for (int n = 24 / GameCanvas.frameRate; --n >= 0;) {
            // Keeps the queued trick bits 4 to 7 and replaces the low four bits with the keys held
            // now, e.g. input 0x30 with keys 1 becomes 0x31.
            player.input = player.input & 0xf0 | GameCanvas.keys;
            player.update();
            for (int slot = rigs.length; --slot >= 0;)
                step(slot);
            popupTime = expire(popupTime);
            flashTime = expire(flashTime);
            messageTime = expire(messageTime);
            // Once the player is crashed and its timer has run out, the level restarts, or the
            // next one starts if the total beats the level target; the modulo wraps from the last
            // level back to level 0.
            if (player.isCrashed() && player.timer <= 0)
                startLevel(rankFor(player.tally.total) > 0 ? (levelNumber + 1) % levels.length : levelNumber);
        }
        if (viewDirty) {
            resetView();
            viewDirty = false;
        }
        // Eases the camera a quarter of the remaining gap per frame: 8 units behind, it moves 2,
        // then 1.5, and so on.
        viewX += (player.cameraPos.x - viewX) / 4;
        viewY += (player.cameraPos.y - viewY) / 4;
    }

    /**
     * Counts a display timer down by one 41 ms update, stopping at 0; negative (held) values come
     * back unchanged. 1500 reaches 0 after 37 updates.
     */
    private static int expire(int ms) {
        return ms < 0 ? ms : max(ms - 41, 0);
    }

    public static void resetView() {
        viewX = player.cameraPos.x;
        viewY = player.cameraPos.y;
    }

    /**
     * A press while paused only unpauses; otherwise keys 1, 3, 7, 9, * and # queue tricks 2 to 7
     * in bits 4 to 6 of the player's input.
     */
    public static void keyPressed(int code) {
        // '1' gives 0 + 2 = 2 and '#' gives 5 + 2 = 7; any other code gives -1 + 2 = 1, which the
        // check below turns away.
        int trick = "1379*#".indexOf(code) + 2;
        if (paused)
            setPaused(false);
        else if (trick > 1)
            player.input |= trick << 4;
    }

    /**
     * Soft key 0 toggles pause; any other soft key ends the MIDlet through destroyApp and then
     * notifyDestroyed.
     */
    public static void softKeyPressed(int key) {
        if (key == 0) {
            setPaused(!paused);
        } else {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }

    public static void setPaused(boolean b) {
        paused = b;
    }

    /**
     * Drops held keys and any queued trick so nothing carries over the pause.
     */
    public static void onPause() {
        if (player != null)
            player.input = 0;
    }

    public static void onResume() {
        canvas.repaint();
    }

    public static void onPlayerCrash() {
        phase = 1;
        popupTime = 0;
    }

    public static void onRespawn() {
        phase = 2;
    }

    // ---- fixed-point math ----

    public static int fixedMul(int a, int b) {
        // The product is taken in 64 bits before the shift, so 1.5 * 2.0 = 98304 * 131072 >> 16 =
        // 196608 (3.0) does not overflow an int on the way.
        return (int) ((long) a * b >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // Shifts the dividend up in 64 bits first: 3.0 / 2.0 = (196608 << 16) / 131072 = 98304
        // (1.5). A zero divisor throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static long fixedDivLong(int a, long b) {
        return ((long) a << 16) / b;
    }

    /**
     * The sum of squares is shifted back to 16.16 but kept as a long, since a length over about
     * 181 units squares past the int range.
     */
    public static long squaredLength(int x, int y) {
        return (long) x * x + (long) y * y >> 16;
    }

    public static long square(int a) {
        return (long) a * a >> 16;
    }

    /**
     * Scaling the 16.16 input by 65536 makes the square root come out in 16.16: 4.0 is 262144,
     * times 65536 is 2^34, whose root 131072 is 2.0.
     */
    public static int sqrt(long a) {
        return (int) Math.sqrt(a * 65536.0);
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ---- physics world ----

    public static void addBikeParticle(int slot, Particle p) {
        bikeParticles[slot].addElement(p);
    }

    public static void addBikeConstraint(int slot, DistanceConstraint c) {
        bikeConstraints[slot].addElement(c);
    }

    public static void addRiderParticle(int slot, Particle p) {
        riderParticles[slot].addElement(p);
    }

    public static void addRiderConstraint(int slot, DistanceConstraint c) {
        riderConstraints[slot].addElement(c);
    }

    public static void addPoseRig(int slot, PoseRig rig) {
        rigs[slot] = rig;
    }

    // a crashed rider falls loose from where the pose put him, with the bike's speed
    public static void setCrashed(int slot, boolean b) {
        crashed[slot] = b;
        if (b) {
            Particle bike = (Particle) bikeParticles[slot].elementAt(0);
            Vec2 velocity = bike.position.minus(bike.previousPosition);
            for (int i = riderParticles[slot].size(); --i >= 0;) {
                Particle p = (Particle) riderParticles[slot].elementAt(i);
                p.previousPosition = p.position.minus(velocity);
            }
        }
    }

    /**
     * The bike is always simulated; the rider is either posed by its rig or, once crashed,
     * simulated loose with its own constraints.
     */
    private static void step(int slot) {
        simulate(bikeParticles[slot], bikeConstraints[slot]);
        if (crashed[slot])
            simulate(riderParticles[slot], riderConstraints[slot]);
        else
            rigs[slot].updatePoints();
    }

    /**
     * Integrates every particle, relaxes every constraint four times, then resolves ground
     * contact, so a constraint may pull a particle under the surface but collision has the last
     * word in each step.
     */
    private static void simulate(Vector particles, Vector constraints) {
        for (int i = particles.size(); --i >= 0;)
            ((Particle) particles.elementAt(i)).integrate();
        for (int n = 0; n < 4; n++)
            for (int i = constraints.size(); --i >= 0;)
                ((DistanceConstraint) constraints.elementAt(i)).solve();
        for (int i = particles.size(); --i >= 0;)
            collide((Particle) particles.elementAt(i));
    }

    // a particle under the surface is put back onto it along the surface's normal
    private static void collide(Particle p) {
        // y grows downward, so a positive depth means the particle is below the ground at its x.
        int depth = p.position.y - terrainHeight(p.position.x);
        if (depth > 0) {
            Vec2 normal = slopeAt(p.position.x);
            // Depth is vertical; times -normal.y, the cosine of the slope, it becomes the distance
            // along the normal, so contactPoint lands on the surface line. On flat ground the
            // normal is (0, -1) and a depth of 0.5 puts the point 0.5 straight up.
            p.contactPoint = p.position.plus(normal.scaled(fixedMul(depth, -normal.y)));
            // The kind stored with the segment's end point, 1 for an object top.
            p.groundKind = course[segment(p.position.x) + 5];
            p.onObject = p.groundKind == 1;
            p.resolveContact(normal);
        }
    }

    // ---- course and levels ----

    // the course as points x, y (16.16) and the kind of the ground that ends there
    private static int[] build(int[] pieces) {
        // One point at x = -50 to start, then 3 ints per unit of each piece, and 3 for a wall,
        // which adds a single point.
        int n = 3;
        for (int i = 0; i < pieces.length; i += 3)
            n += 3 * max(pieces[i], 1);
        int[] points = new int[n];
        int x = -50 << 16;
        int y = 0;
        int slope = 0;
        points[0] = x;
        for (int i = 0, k = 3; i < pieces.length; i += 3) {
            int length = pieces[i];
            int end = pieces[i + 1];
            // A wall moves y by its value at the current x and adds a point there, leaving the
            // slope as it was; (0, 3) drops the ground 3 units since y grows down.
            if (length == 0)
                y += end << 16;
            for (int u = 1; u <= max(length, 1); u++, k += 3) {
                if (length > 0) {
                    x += 65536;
                    // The slope moves linearly from the previous piece's end slope to this piece's
                    // across its length, and y steps by that slope, in hundredths, each unit: from
                    // 0 to 20 over 20 units, unit 1 adds 1 * 65536 / 100 = 655 and unit 20 adds
                    // 13107.
                    y += (slope + (end - slope) * u / length) * 65536 / 100;
                }
                points[k] = x;
                points[k + 1] = y;
                points[k + 2] = pieces[i + 2];
            }
            if (length > 0)
                slope = end;
        }
        return points;
    }

    /**
     * Returns the index of the point that starts the segment under x, never past the
     * second-to-last point, so i + 3 to i + 5 stay in range; an x left of the first point gives 0.
     */
    private static int segment(int x) {
        int i = 0;
        // A point whose x equals x is passed, so at a wall's x the scan steps over the wall's
        // zero-width segment onto the one starting at its lower point.
        while (i < course.length - 6 && course[i + 3] <= x)
            i += 3;
        return i;
    }

    public static int terrainHeight(int x) {
        int i = segment(x);
        int x0 = course[i];
        int y0 = course[i + 1];
        // Interpolates y linearly across the segment with x clamped to it, so the ground is flat
        // beyond either end; the product is a long because a 10 unit drop times 1 unit is 655360 *
        // 65536, past the int range. Halfway along a segment rising from 0 to 13107 gives 6553.
        return y0 + (int) ((long) (course[i + 4] - y0) * (clamp(x, x0, course[i + 3]) - x0) / (course[i + 3] - x0));
    }

    // the unit normal of the surface at x, pointing out of the ground
    public static Vec2 slopeAt(int x) {
        int i = segment(x);
        // (dy, -dx) is the segment direction turned a quarter; on flat ground it is (0, -65536),
        // pointing up out of the ground before normalizing.
        return new Vec2(course[i + 4] - course[i + 1], course[i] - course[i + 3]).normalize();
    }

    /**
     * Returns the last respawn point at or before x, in 16.16; the scan stops at index 8, the
     * first point, which is returned when x lies before all of them. For level 0 and x at 250
     * units it gives 160.
     */
    public static int respawnX(int x) {
        int[] l = levels[levelNumber];
        int i = l.length - 1;
        while (i > 8 && l[i] << 16 > x)
            i--;
        return l[i] << 16;
    }

    public static int levelTarget(int n) {
        return levels[n][1];
    }

    /**
     * Rank is the total's whole multiples of the target, from 1 to 4, and 0 unless the total is
     * strictly greater: with target 200, 450 gives 2, 200 gives 0 and 1000 gives 4.
     */
    public static int rankFor(int total) {
        int target = levelTarget(levelNumber);
        return total > target ? clamp(total / target, 1, 4) : 0;
    }

    // ---- texts and scoring UI ----

    public static String text(int i) {
        // Ids below 45 index texts directly; 45 to 51 map to slots 14 to 20, so 45 gives Crash and
        // 51 the Need % more template.
        return texts[i < 45 ? i : i - 31];
    }

    /**
     * Replaces the first '%'; the text must contain one, or substring(0, -1) throws.
     * format(text(51), "20") gives "Need 20 more".
     */
    public static String format(String text, String arg) {
        int i = text.indexOf('%');
        return text.substring(0, i) + arg + text.substring(i + 1);
    }

    /**
     * A count above 1 is prefixed, e.g. 2 gives "2x Backflip".
     */
    public static String backflipName(int n) {
        return (n > 1 ? n + "x " : "") + text(8);
    }

    public static String frontflipName(int n) {
        return (n > 1 ? n + "x " : "") + text(9);
    }

    /**
     * A held popup stays until releasePopup starts its 1500 ms countdown; otherwise it shows for
     * 1500 ms at once.
     */
    public static void showPopup(String name, int value, boolean held, Tally tally) {
        updatePopup(name, value, tally);
        popupTime = held ? -1 : 1500;
    }

    /**
     * Changes the shown name and value and holds the popup, so a running trick's updates stay on
     * screen until released.
     */
    public static void updatePopup(String name, int value, Tally tally) {
        popupName = name;
        popupValue = value;
        popupTime = -1;
    }

    /**
     * Only a held popup starts counting down; one already counting or hidden is left alone.
     */
    public static void releasePopup(Tally tally) {
        if (popupTime < 0)
            popupTime = 1500;
    }

    public static void showText(String text, Tally tally) {
        flash = text;
        flashTime = 1000;
    }

    /**
     * A negative ms keeps the message up until replaced, since expire leaves negatives alone.
     */
    public static void showMessage(String text, int ms, Tally tally) {
        message = text;
        messageTime = ms;
    }

    // ---- drawing ----

    private static int screenX(int x) {
        // World 16.16 to pixels at SCALE per unit, with viewX a third across: a point 5 units
        // right of the view lands 60 pixels right of that.
        return (int) ((long) (x - viewX) * SCALE >> 16) + canvas.getWidth() / 3;
    }

    private static int screenY(int y) {
        return (int) ((long) (y - viewY) * SCALE >> 16) + canvas.getHeight() / 2;
    }

    public static void paint(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0x80c0f0);
        g.fillRect(0, 0, w, h);
        for (int x = 0; x < w; x += 2) {
            // Inverts screenX for this column: the pixel offset from w / 3, shifted into 16.16 and
            // divided by SCALE, gives the world x whose ground is sampled.
            int wx = viewX + ((x - w / 3) << 16) / SCALE;
            int y = screenY(terrainHeight(wx));
            // Object tops are drawn brown, other ground green.
            g.setColor(course[segment(wx) + 5] == 1 ? 0xa07040 : 0x508030);
            g.fillRect(x, y, 2, h - y);
        }
        g.setColor(0xffffff);
        g.drawLine(screenX(finishX), 0, screenX(finishX), h);
        player.drawRider(g);
        Tally tally = player.tally;
        g.setColor(0xffffff);
        g.drawString(String.valueOf(tally.total), 2, 2, Graphics.TOP | Graphics.LEFT);
        // progress counts in 16.16 with 100.0 (6553600) per multiplier step: 150.0 shows x2.
        g.drawString("x" + (1 + tally.progress / 6553600), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        // The bar shows the part of progress past the last full 100 on a 30 pixel scale: 150.0
        // gives 50 * 30 / 100 = 15 pixels.
        g.fillRect(w - 32, 18, tally.progress / 65536 % 100 * 30 / 100, 3);
        if (popupTime != 0)
            g.drawString(popupName + " " + popupValue, w / 2, 24, Graphics.TOP | Graphics.HCENTER);
        if (flashTime != 0)
            g.drawString(flash, w / 2, 40, Graphics.TOP | Graphics.HCENTER);
        if (messageTime != 0)
            g.drawString(message, w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
        if (paused)
            g.drawString("Paused", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Maps both ends to the screen and draws a two pixel wide line in the part's colour.
     */
    public static void drawPart(Graphics g, Vec2 a, Vec2 b, int part) {
        int x1 = screenX(a.x);
        int y1 = screenY(a.y);
        int x2 = screenX(b.x);
        int y2 = screenY(b.y);
        g.setColor(colours[part]);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
    }

    // the segment c-p turned by angle (16.16 degrees) about c; the bike's halves end in a wheel
    public static void drawRotatedPart(Graphics g, Vec2 c, Vec2 p, int part, int angle) {
        // The angle is degrees in 16.16; the standard rotation of p's offset about c, with y
        // pointing down, turns clockwise on screen for positive angles.
        double a = Math.toRadians(angle / 65536.0);
        int dx = p.x - c.x;
        int dy = p.y - c.y;
        Vec2 end = new Vec2(c.x + (int) (dx * Math.cos(a) - dy * Math.sin(a)), c.y + (int) (dx * Math.sin(a) + dy * Math.cos(a)));
        drawPart(g, c, end, part);
        // Wheels are circles one unit (SCALE pixels) across, centred on the end; drawArc takes the
        // top-left corner, hence the half-SCALE shift.
        if (part < 2)
            g.drawArc(screenX(end.x) - SCALE / 2, screenY(end.y) - SCALE / 2, SCALE, SCALE, 0, 360);
    }

    /**
     * Turns each half of a-b about their shared midpoint by its own angle, so unequal angles swing
     * the two ends apart.
     */
    public static void drawJointPart(Graphics g, Vec2 a, Vec2 b, int p1, int p2, int ang1, int ang2) {
        Vec2 middle = new Vec2((a.x + b.x) / 2, (a.y + b.y) / 2);
        drawRotatedPart(g, middle, a, p1, ang1);
        drawRotatedPart(g, middle, b, p2, ang2);
    }

    /**
     * Converts tenths to 16.16 in place and returns the same array: 20 becomes 131072 (2.0) and 7
     * becomes 45875 after truncation.
     */
    private static int[] pose(int[] tenths) {
        for (int i = tenths.length; --i >= 0;)
            tenths[i] = tenths[i] * 65536 / 10;
        return tenths;
    }
}
