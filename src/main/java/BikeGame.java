/*
 * Drives one bike and rider in a slot of the shared simulation. spawn registers three bike
 * particles and thirteen rider particles with Game. update then runs once per step: it turns the
 * input bit field into leans, jumps, throttle and tricks, advances a state machine, and checks for
 * a finish or a crash. Motion is carried by each particle's position minus its previousPosition,
 * so pushes move position alone. updateAnimation blends pose tables into weights that PoseRig lays
 * onto the axis between the wheels, and drawRider paints the parts from those particles.
 */
import javax.microedition.lcdui.Graphics;

final class BikeGame {
    /**
     * Indexed by pose number, with index 0 null because targetPose 0 means "no pose being blended
     * to". Each array holds x,y pairs in rig axes, two entries per rig particle in the order the
     * rig is built.
     */
    private static final int[][] poseShapes = {
        null, Game.pose1, Game.pose2, Game.pose3, Game.pose4, Game.pose5, Game.pose6, Game.pose7,
        Game.pose8, Game.pose9, Game.pose10, Game.pose11, Game.pose12, Game.pose13, Game.pose14, Game.pose15,
        Game.pose16, Game.pose17, Game.pose18, Game.pose19, Game.pose20, Game.pose21, Game.pose22
    };

    /**
     * Indexed by action id, with id 0 meaning no action. Each array is a list of (pose number,
     * duration in ms) pairs that updateAnimation walks with actionStep.
     */
    private static final int[][] actionFrames = {
        null, Game.trickFrames1, Game.trickFrames2, Game.trickFrames3, Game.trickFrames4, Game.trickFrames5, Game.trickFrames6, Game.trickFrames7
    };

    /**
     * Indexed by state. One entry is the pose that state settles into; two entries make the rider
     * swing between them, since each finished transition picks the other one. An empty array
     * starts no automatic transition.
     */
    private static final int[][] poseNext = {
        { 1, 2 }, { 1 }, { 3 }, { 4 },
        { 4 }, { 3 }, {}, { 5 },
        { 6 }, { 7 }, {}, { 19, 20 },
        { 21, 22 }, {}
    };

    /**
     * Bit field read by update: 1 and 2 lean, 4 charges throttle or cancels a trick, 8 brakes, and
     * bits 4 to 7 carry a trick id.
     */
    public int input;
    /**
     * Milliseconds the throttle bit has been held: clamped to 0..500 on the ground, reduced by 41
     * per airborne step, and cleared when a jump fires.
     */
    private int throttle;
    /**
     * Values 10, 11 and 12 are end states (see isCrashed), 6 waits for respawn, and the others are
     * riding states driven by the switch in update; it also indexes poseNext.
     */
    public int state;
    private boolean airborne;
    public int groundY;
    public int speed;
    public Particle rearWheel;
    public Particle frontWheel;
    private Particle body;
    private Particle frameFront;
    private Particle frameRear;
    private Particle leftFoot;
    private Particle rightFoot;
    private Particle leftKnee;
    private Particle rightKnee;
    private Particle pelvis;
    private Particle shoulders;
    private Particle elbow;
    private Particle hand;
    private Particle head;
    private Particle headTop;
    private Particle grip;
    /**
     * targetPose 0 means no blend is running. transitionProgress runs in 16.16 fixed point up to
     * 65536, where the blend completes, and transitionLength is the blend time in ms.
     */
    private int currentPose;
    private int targetPose;
    private int transitionLength;
    private int transitionProgress;
    private PoseRig rig;
    /**
     * actionId 0 means none. actionStep indexes the frame pairs, and -1 means the action is queued
     * behind a running blend. actionState is 0 idle, 1 playing forward, 2 holding the last frame,
     * and 3 playing backward.
     */
    public int actionId;
    private int actionStep;
    public int actionState;
    /**
     * Countdown in ms set to 2000 on a crash or finish, and lowered by 41 each update while
     * failing or crashed.
     */
    public int timer;
    private int checkpointX;
    public Tally tally;
    /**
     * Chooses which Game lists the particles join and which sprite numbers drawRider uses for head
     * and torso.
     */
    private int slot;
    private Vec2 averageVelocity;
    public Vec2 cameraPos;
    /**
     * Milliseconds with both wheels touching. It is reset whenever either wheel leaves the ground
     * and is used by the alternative finish rule.
     */
    private int idleTime;

    public BikeGame() {
        this.idleTime = 0;
    }

    /**
     * Particles are created once here and registered per slot; reset and placeAtX later only move
     * them, so the registered objects stay the same.
     */
    public final void spawn(int slot) {
        this.slot = slot;
        rearWheel = new Particle(0, 0);
        frontWheel = new Particle(Game.pose1[0], 0);
        body = new Particle(Game.pose1[24], Game.pose1[25], false);
        Game.addBikeParticle(slot, rearWheel);
        Game.addBikeParticle(slot, frontWheel);
        Game.addBikeParticle(slot, body);
        Game.addBikeConstraint(slot, new DistanceConstraint(rearWheel, frontWheel));
        Game.addBikeConstraint(slot, new DistanceConstraint(rearWheel, body));
        Game.addBikeConstraint(slot, new DistanceConstraint(frontWheel, body));
        frameFront = new Particle(0, 0);
        frameRear = new Particle(0, 0);
        leftFoot = new Particle(0, 0);
        rightFoot = new Particle(0, 0);
        leftKnee = new Particle(0, 0);
        rightKnee = new Particle(0, 0);
        pelvis = new Particle(0, 0);
        shoulders = new Particle(0, 0);
        elbow = new Particle(0, 0);
        hand = new Particle(0, 0);
        head = new Particle(0, 0);
        headTop = new Particle(0, 0);
        grip = new Particle(0, 0);
        currentPose = 1;
        targetPose = 0;
        rig = new PoseRig(new Particle[] {
            frameFront, frameRear, leftFoot, rightFoot, leftKnee, rightKnee, pelvis, shoulders, elbow, hand,
            head, headTop, grip
        });
        // The pose is applied before the rider particles are registered, so they enter the
        // simulation at pose-derived positions rather than at the origin.
        updateAnimation();
        rig.updatePoints();
        Game.addPoseRig(slot, rig);
        Game.addRiderParticle(slot, frameFront);
        Game.addRiderParticle(slot, frameRear);
        Game.addRiderParticle(slot, leftFoot);
        Game.addRiderParticle(slot, rightFoot);
        Game.addRiderParticle(slot, leftKnee);
        Game.addRiderParticle(slot, rightKnee);
        Game.addRiderParticle(slot, pelvis);
        Game.addRiderParticle(slot, shoulders);
        Game.addRiderParticle(slot, elbow);
        Game.addRiderParticle(slot, hand);
        Game.addRiderParticle(slot, head);
        Game.addRiderParticle(slot, headTop);
        Game.addRiderParticle(slot, grip);
        Game.addRiderConstraint(slot, new DistanceConstraint(frameRear, frameFront));
        Game.addRiderConstraint(slot, new DistanceConstraint(frameRear, leftFoot));
        Game.addRiderConstraint(slot, new DistanceConstraint(frameFront, leftFoot));
        Game.addRiderConstraint(slot, new DistanceConstraint(frameRear, rightFoot));
        Game.addRiderConstraint(slot, new DistanceConstraint(frameFront, rightFoot));
        Game.addRiderConstraint(slot, new DistanceConstraint(leftFoot, leftKnee));
        Game.addRiderConstraint(slot, new DistanceConstraint(rightFoot, rightKnee));
        Game.addRiderConstraint(slot, new DistanceConstraint(leftKnee, pelvis));
        Game.addRiderConstraint(slot, new DistanceConstraint(rightKnee, pelvis));
        Game.addRiderConstraint(slot, new DistanceConstraint(pelvis, shoulders));
        Game.addRiderConstraint(slot, new DistanceConstraint(shoulders, elbow));
        Game.addRiderConstraint(slot, new DistanceConstraint(shoulders, head));
        Game.addRiderConstraint(slot, new DistanceConstraint(elbow, hand));
        Game.addRiderConstraint(slot, new DistanceConstraint(head, headTop));
        Game.addRiderConstraint(slot, new DistanceConstraint(shoulders, grip));
        this.tally = new Tally();
        // Runs last because reset needs tally, and placeAtX needs rig and the grip particle.
        reset();
    }

    public final void reset() {
        this.tally.start(this);
        this.state = 0;
        airborne = false;
        this.input = 0;
        throttle = 0;
        this.actionState = 0;
        this.actionId = 0;
        this.timer = 0;
        checkpointX = 0;
        averageVelocity = new Vec2(0, 0);
        cameraPos = new Vec2(0, 0);
        this.currentPose = 1;
        targetPose = 0;
        // checkpointX was just zeroed, so a reset always starts the bike at x = 0.
        placeAtX(checkpointX);
        this.idleTime = 0;
    }

    /**
     * Lays the bike onto the terrain at x. The rear wheel sits on the ground, the front wheel is
     * pose1[0] away along the line toward the terrain height that far ahead, and the rider is
     * rebuilt from pose 1 on that axis.
     */
    private void placeAtX(int x) {
        frontWheel.pinned = false;
        rearWheel.pinned = false;
        body.pinned = false;
        this.currentPose = 1;
        targetPose = 0;
        transitionProgress = 0;
        int y = Game.terrainHeight(x);
        rearWheel.position.x = x;
        rearWheel.position.y = y;
        int aheadX = x + Game.pose1[0];
        int aheadY = Game.terrainHeight(aheadX);
        Vec2 direction = new Vec2(aheadX - x, aheadY - y).normalize();
        Vec2 wheelBase = direction.scaled(Game.pose1[0]);
        frontWheel.position.x = x + wheelBase.x;
        frontWheel.position.y = y + wheelBase.y;
        updateAnimation();
        rig.updatePoints();
        // Body is moved onto the rider's grip point, which rig.updatePoints has just computed.
        body.position.copyFrom(grip.position);
        // start with an initial velocity along the slope
        direction.scale(Game.minSpeed);
        // Setting previousPosition one step behind gives all three bike particles the same
        // starting velocity, equal to direction scaled by minSpeed.
        frontWheel.previousPosition = frontWheel.position.minus(direction);
        rearWheel.previousPosition = rearWheel.position.minus(direction);
        body.previousPosition = body.position.minus(direction);
        groundY = Game.terrainHeight(pelvis.position.x);
        Game.viewDirty = true;
    }

    /**
     * End states: once in one of these, update stops applying controls and trick logic.
     */
    public final boolean isCrashed() {
        return this.state == 11 || this.state == 12 || this.state == 10;
    }

    /**
     * State 10 is both failing and crashed, so its timer counts down but the respawn check, which
     * needs "not crashed", passes only for state 6.
     */
    private boolean isFailing() {
        return this.state == 6 || this.state == 10;
    }

    /**
     * Starts a blend only when none is running. Asking for the pose the blend came from instead
     * reverses it in place: for example, going 1→3 at progress 20000 and asking for 1 gives
     * current 3, target 1 and progress 45536, the same on-screen pose.
     */
    private final void startTransition(int pose, int ms) {
        if (this.currentPose != pose) {
            if (targetPose == 0) {
                targetPose = pose;
                transitionLength = ms;
                transitionProgress = 0;
            }
        } else {
            if (targetPose == 0)
                return;
            this.currentPose = targetPose;
            targetPose = pose;
            transitionLength = ms;
            transitionProgress = 65536 - transitionProgress;
        }
    }

    private final void updateAnimation() {
        if (targetPose == 0 && this.actionState == 0) {
            // Automatic idle poses are chosen only when no blend is running and no trick is
            // playing, so tricks are never interrupted by the state's default pose.
            int next[] = poseNext[this.state];
            if (next.length == 1) {
                if (this.currentPose != next[0])
                    startTransition(next[0], 300);
            } else if (next.length == 2)
                if (this.currentPose != next[0])
                    startTransition(next[0], 300);
                else
                    startTransition(next[1], 300);
        }
        int pose[];
        if (targetPose != 0) {
            // blend the two poses by the 16.16 fixed-point progress
            int from[] = poseShapes[this.currentPose];
            int to[] = poseShapes[targetPose];
            // A fresh array is built so the shared pose tables in Game are never written to.
            pose = new int[from.length];
            for (int i = from.length - 2; i >= 0; i -= 2) {
                pose[i] = from[i] + Game.fixedMul(transitionProgress, to[i] - from[i]);
                pose[i + 1] = from[i + 1] + Game.fixedMul(transitionProgress, to[i + 1] - from[i + 1]);
            }

        } else {
            pose = poseShapes[this.currentPose];
        }
        rig.weights = pose;
        Vec2 axis = frontWheel.position.minus(rearWheel.position).normalize();
        rig.origin = rearWheel.position;
        rig.axisX = axis;
        // axisY is axisX turned a quarter turn, so pose y values are measured across the wheel
        // line.
        rig.axisY = new Vec2(-axis.y, axis.x);
        if (targetPose != 0) {
            // 2686976 is 41 × 65536, so each step adds 41 ms divided by the length. For 300 ms
            // that is 8956 per step, and the blend completes on the 8th update (8 × 8956 = 71648 ≥
            // 65536).
            transitionProgress += 2686976 / transitionLength;
            if (transitionProgress >= 65536) {
                this.currentPose = targetPose;
                targetPose = 0;
                if (this.actionState != 0) {
                    int frames[] = actionFrames[actionId];
                    if (actionState == 1) {
                        // On the last frame pair, an action ending on pose 1 pays out at once. Any
                        // other final pose is held in actionState 2 until reverseAction plays it
                        // back.
                        if (actionStep == frames.length / 2 - 1)
                            if (frames[2 * actionStep] == 1) {
                                actionState = 0;
                                tally.payTrick(actionId);
                            } else {
                                actionState = 2;
                                tally.trigger(actionId);
                            }
                        else {
                            actionStep++;
                            startTransition(frames[2 * actionStep], frames[2 * actionStep + 1]);
                        }
                    } else if (actionState == 3) {
                        actionStep--;
                        if (actionStep == -1) {
                            actionId = 0;
                            actionState = 0;
                            tally.finish();
                        } else {
                            // Backward playback uses two thirds of the forward duration, for
                            // example 300 ms becomes 200 ms. It aims at the previous frame's pose,
                            // or pose 1 once step 0 is reached.
                            int ms = 2 * frames[2 * actionStep + 1] / 3;
                            if (actionStep > 0)
                                startTransition(frames[2 * (actionStep - 1)], ms);
                            else
                                startTransition(1, ms);
                        }
                    }
                } else if (state == 3 && currentPose == 4)
                    startTransition(1, 500);
                else if (state == 5 && currentPose == 3)
                    startTransition(1, 500);
            }
        }
    }

    /**
     * Twist for actions 1 and 7 rises and falls twice across steps 0 to 7; action 6 ramps in,
     * holds, and ramps out at half the angle. Parts are drawn in order, so later ones cover
     * earlier ones.
     */
    public final void drawRider(Graphics g) {
        Vec2 middle = new Vec2((frameRear.position.x + frameFront.position.x) / 2, (frameRear.position.y + frameFront.position.y) / 2);
        int twist = 0;
        int armTwist = 0;
        if (this.actionState != 0 && (this.actionId == 1 || this.actionId == 7)) {
            int fraction;
            if (this.actionStep < 0)
                fraction = 0;
            else
            if (this.actionStep < 2)
                fraction = (this.actionStep << 16) / 2 + transitionProgress / 2;
            else
            if (this.actionStep < 4)
                fraction = 65536 - ((this.actionStep - 2 << 16) / 2 + transitionProgress / 2);
            else
            if (this.actionStep < 6)
                fraction = (this.actionStep - 4 << 16) / 2 + transitionProgress / 2;
            else
                fraction = 65536 - ((this.actionStep - 6 << 16) / 2 + transitionProgress / 2);
            twist = Game.fixedMul(Game.twistAngle, fraction);
            armTwist = Game.fixedMul(Game.armTwistAngle, fraction);
        } else
        if (this.actionState != 0 && this.actionId == 6) {
            int fraction;
            if (this.actionState == 2)
                fraction = 65536;
            else
            if (this.actionState == 1)
                fraction = transitionProgress;
            else
                fraction = 65536 - transitionProgress;
            twist = Game.fixedMul(Game.twistAngle / 2, fraction);
            armTwist = Game.fixedMul(Game.armTwistAngle / 2, fraction);
        }
        Game.drawPart(g, shoulders.position, elbow.position, 7);
        // Slot 0 uses sprite 6 for the head and 10 for the torso, and other slots use 13 and 12,
        // so bikes in different slots look different.
        if (slot == 0)
            Game.drawPart(g, shoulders.position, head.position, 6);
        else
            Game.drawPart(g, shoulders.position, head.position, 13);
        Game.drawRotatedPart(g, middle, frameFront.position, 0, -twist);
        Game.drawRotatedPart(g, middle, frameRear.position, 1, twist);
        Game.drawPart(g, pelvis.position, leftKnee.position, 11);
        Game.drawPart(g, pelvis.position, rightKnee.position, 11);
        Game.drawPart(g, leftKnee.position, leftFoot.position, 8);
        Game.drawPart(g, rightKnee.position, rightFoot.position, 8);
        if (slot == 0)
            Game.drawJointPart(g, shoulders.position, pelvis.position, 9, 10, -armTwist, armTwist);
        else
            Game.drawJointPart(g, shoulders.position, pelvis.position, 9, 12, -armTwist, armTwist);
        Game.drawPart(g, elbow.position, hand.position, 3);
        Game.drawPart(g, head.position, headTop.position, 2);
        // While actions 1 and 7 are between steps 3 and 5, the grip is drawn with sprite 5 instead
        // of 4.
        if ((this.actionId == 1 || this.actionId == 7) && this.actionStep >= 3 && this.actionStep <= 5)
            Game.drawPart(g, grip.position, shoulders.position, 5);
        else
            Game.drawPart(g, grip.position, shoulders.position, 4);
    }

    /**
     * Turns a running trick around. Action 1 and actions already reversing are left alone, and a
     * queued action that has not yet started is simply dropped.
     */
    private final void reverseAction() {
        if (this.actionState == 3 || this.actionId == 1)
            return;
        if (this.actionState == 1 && this.actionStep == -1) {
            this.actionState = 0;
            this.actionId = 0;
            return;
        }
        this.actionState = 3;
        this.tally.stop();
        int frames[] = actionFrames[this.actionId];
        // While a blend toward step s is running, current pose equals step s−1's pose, so
        // startTransition takes its reversing branch and the rider turns back without a jump.
        int ms = 2 * frames[2 * this.actionStep + 1] / 3;
        if (this.actionStep > 0)
            startTransition(frames[2 * (this.actionStep - 1)], ms);
        else
            startTransition(1, ms);
    }

    /**
     * If a blend is already running, the action is queued with step −1; when that blend finishes,
     * the forward branch of updateAnimation advances to step 0 and starts the first frame.
     */
    private final void startAction(int id) {
        if (targetPose == 0) {
            this.actionStep = 0;
            this.actionId = id;
            int frames[] = actionFrames[this.actionId];
            transitionProgress = 0;
            transitionLength = frames[1];
            targetPose = frames[0];
            this.actionState = 1;
        } else {
            this.actionStep = -1;
            this.actionId = id;
            this.actionState = 1;
        }
    }

    /**
     * Takes the front wheel's per-step displacement times 7864/65536 and removes it from all three
     * bike particles, cutting their implied velocity by the same vector.
     */
    private final void applyFriction() {
        Vec2 drag = frontWheel.position.minus(frontWheel.previousPosition).scale(7864);
        frontWheel.position.subtract(drag);
        rearWheel.position.subtract(drag);
        body.position.subtract(drag);
    }

    public final void update() {
        if (!isCrashed())
            if (pelvis.position.x > Game.finishX && rearWheel.touching && frontWheel.touching || Game.finishMode == 1 && frameFront.position.x > Game.modeFinishX && (idleTime > 500 || this.state == 6)) {
                switch (Game.rankFor(this.tally.total)) {
                case 1:
                    Game.showMessage(Game.text(48), -1, this.tally);
                    state = 11;
                    break;

                case 2:
                    Game.showMessage(Game.text(49), -1, this.tally);
                    state = 11;
                    break;

                case 3:
                    Game.showMessage(Game.text(50), -1, this.tally);
                    state = 11;
                    break;

                case 4:
                    Game.showMessage(Game.text(47), -1, this.tally);
                    state = 11;
                    break;

                default:
                    // Points still needed to reach the level target. For example, a target of 100
                    // and a total of 95 gives 6.
                    int missing = (Game.levelTarget(Game.levelNumber) - this.tally.total) + 1;
                    Game.showMessage(Game.format(Game.text(51), String.valueOf(missing)), -1, this.tally);
                    state = 12;
                    break;
                }
                if (isFailing())
                    state = 10;
                // Gives the end message 2000 ms on the timer.
                this.timer = 2000;
            }
        if (isFailing()) {
            this.timer -= 41;
            // With 41 ms per step, a 2000 ms timer reaches zero after 49 updates (49 × 41 = 2009),
            // and then the bike is placed back at the crash checkpoint.
            if (!isCrashed() && this.timer <= 0) {
                Game.setCrashed(slot, false);
                state = 0;
                placeAtX(Game.respawnX(checkpointX));
                Game.onRespawn();
                Game.resetView();
            }
        } else if (isCrashed()) {
            // After a finish, physics keeps running with friction so the bike slows, and the
            // end-state poses from poseNext keep animating.
            timer -= 41;
            applyFriction();
            updateAnimation();
        } else {
            airborne = !rearWheel.touching && !frontWheel.touching;
            if (rearWheel.touching && frontWheel.touching)
                idleTime += 41;
            else
                idleTime = 0;
            // Absolute projection of the rear-to-front vector onto the terrain slope under the
            // pelvis, compared below against fixed thresholds.
            speed = Game.abs((frontWheel.position.minus(rearWheel.position)).dot(Game.slopeAt(pelvis.position.x)));
            // Controls are read only before finishX, and only when speed is under 78643 or the
            // bike is in the air. Past stopX with both wheels down, the state is forced to 0.
            if (pelvis.position.x > Game.stopX && rearWheel.touching && frontWheel.touching)
                state = 0;
            else
            if (pelvis.position.x < Game.finishX && (speed < 78643 || airborne)) {
                if ((input & 1) != 0) {
                    state = 8;
                    // Unit vector across the wheel line, scaled by 655 and applied in opposite
                    // directions to the two wheels, so the bike rotates without moving its centre.
                    // Bit 2 does the same in reverse.
                    Vec2 lean = new Vec2(rearWheel.position.y - frontWheel.position.y, frontWheel.position.x - rearWheel.position.x).normalize();
                    lean.scale(655);
                    frontWheel.position.subtract(lean);
                    rearWheel.position.add(lean);
                }
                if ((input & 2) != 0) {
                    state = 9;
                    Vec2 lean = new Vec2(rearWheel.position.y - frontWheel.position.y, frontWheel.position.x - rearWheel.position.x).normalize();
                    lean.scale(655);
                    frontWheel.position.add(lean);
                    rearWheel.position.subtract(lean);
                }
                if (airborne) {
                    if ((input & 0xf0) != 0)
                        if (actionState != 0) {
                            reverseAction();
                        } else {
                            int trick;
                            // In the air, only trick ids 1 to 5 start an action; the nibble is
                            // never 0 here, and larger ids are ignored.
                            if ((trick = (input & 0xf0) >> 4) < 6)
                                startAction(trick);
                        }
                    if ((input & 4) != 0 && actionState != 0)
                        reverseAction();
                    throttle = Game.max(throttle - 41, 0);
                } else
                if (speed < 13107) {
                    // Ground controls apply only below speed 13107. Braking reuses applyFriction,
                    // throttle charges up to 500 ms, and releasing the throttle fires a jump.
                    if ((input & 8) != 0) {
                        state = 7;
                        applyFriction();
                    }
                    if ((input & 4) != 0) {
                        if (actionState != 0) {
                            reverseAction();
                        } else {
                            throttle = Game.clamp(throttle + 41, 0, 500);
                            state = 2;
                        }
                    } else
                    if (throttle > 0) {
                        state = 3;
                        // The jump pushes all three bike particles across the wheel line by 7864 +
                        // throttle × 3932 / 500. For example, throttle 500 gives 11796 and
                        // throttle 250 gives 9830.
                        Vec2 jump = new Vec2(frontWheel.position.y - rearWheel.position.y, rearWheel.position.x - frontWheel.position.x).normalize();
                        // When the rear wheel's groundKind is higher, vertical velocity is zeroed
                        // first and the push gets an extra factor of 76458.
                        if (rearWheel.groundKind > frontWheel.groundKind) {
                            frontWheel.previousPosition.y = frontWheel.position.y;
                            rearWheel.previousPosition.y = rearWheel.position.y;
                            body.previousPosition.y = body.position.y;
                            jump.scale(76458);
                        }
                        // jump strength grows with the time the throttle was held
                        jump.scale(7864 + throttle * 3932 / 500);
                        throttle = 0;
                        frontWheel.position.add(jump);
                        rearWheel.position.add(jump);
                        body.position.add(jump);
                    }
                    // Trick ids 6 and 7 start only while a wheel is on an object.
                    if ((input & 0xf0) != 0 && (frontWheel.onObject || rearWheel.onObject))
                        if (actionState != 0) {
                            reverseAction();
                        } else {
                            int trick;
                            if ((trick = (input & 0xf0) >> 4) >= 6 && trick < 8)
                                startAction(trick);
                        }
                }
                // Clears the trick nibble so one press starts at most one trick or reversal.
                input &= 0xffffff0f;
            }
            switch (state) {
            case 0:
                if (airborne)
                    state = 1;
                break;

            case 1:
                if (airborne) {
                    // Airborne state 1 moves to 4 once the pelvis is within 0x40000 of groundY and
                    // its y is increasing.
                    if (groundY - pelvis.position.y < 0x40000 && pelvis.position.y > pelvis.previousPosition.y)
                        state = 4;
                } else {
                    state = 0;
                }
                break;

            case 2:
                if (throttle == 0)
                    state = 1;
                else {
                    // While throttle is charging, the front wheel's displacement times 393/65536
                    // is added to all three bike particles.
                    Vec2 boost = frontWheel.position.minus(frontWheel.previousPosition).scale(393);
                    frontWheel.position.add(boost);
                    rearWheel.position.add(boost);
                    body.position.add(boost);
                }
                break;

            case 3:
                if (currentPose == 4)
                    state = 1;
                break;

            case 4:
                if (!airborne)
                    state = 5;
                break;

            case 5:
                // Landing finishes once pose 3 is reached or the blend is no longer heading to it.
                if (currentPose == 3 || targetPose != 3)
                    state = 0;
                break;

            case 7:
                if (airborne)
                    state = 1;
                else
                if ((input & 8) == 0)
                    state = 0;
                break;

            case 8:
                if ((input & 1) == 0)
                    if (airborne)
                        state = 1;
                    else
                        state = 0;
                break;

            case 9:
                if ((input & 2) == 0)
                    if (!airborne)
                        state = 0;
                    else
                        state = 1;
                break;
            }
            updateAnimation();
            // keep the bike's average velocity from dropping below the minimum speed
            Vec2 rearMove = frontWheel.position.minus(frontWheel.previousPosition);
            // rearMove holds the front wheel's displacement and frontMove the rear wheel's; each
            // is written back to the particle it was taken from.
            Vec2 frontMove = rearWheel.position.minus(rearWheel.previousPosition);
            Vec2 bodyMove = body.position.minus(body.previousPosition);
            averageVelocity.x = (rearMove.x + frontMove.x + bodyMove.x) / 3;
            averageVelocity.y = (rearMove.y + frontMove.y + bodyMove.y) / 3;
            long squaredSpeed;
            // When the squared average speed is below minSpeed but not zero, the factor
            // sqrt(minSpeed / squared) rescales every displacement so the average's squared length
            // becomes minSpeed. Zero is skipped, which also avoids dividing by it.
            if ((squaredSpeed = averageVelocity.squaredLength()) < Game.minSpeed && squaredSpeed > 0L) {
                int factor = Game.sqrt(Game.fixedDivLong(Game.minSpeed, squaredSpeed));
                rearMove.scale(factor);
                frontMove.scale(factor);
                bodyMove.scale(factor);
                frontWheel.position = frontWheel.previousPosition.plus(rearMove);
                rearWheel.position = rearWheel.previousPosition.plus(frontMove);
                body.position = body.previousPosition.plus(bodyMove);
            }
            int l1;
            // A positive pull from the tally moves the airborne wheel back along the slope, or the
            // rear wheel if the front is down.
            if ((l1 = tally.wheeliePull()) > 0) {
                if (!frontWheel.touching) {
                    frontWheel.position.subtract(Game.slopeAt(frontWheel.position.x).scaled(l1));
                } else {
                    rearWheel.position.subtract(Game.slopeAt(rearWheel.position.x).scaled(l1));
                }
            }
            // A crash happens in three cases: the body touches ground that is not an object; a
            // trick is playing while a wheel touches (for ids 6 and up, only off objects); or the
            // pelvis sits between 0x500000 and 0x640000 short of groundY.
            if (body.touching && !body.onObject || actionState != 0 && (frontWheel.touching || rearWheel.touching) && (actionId < 6 || !frontWheel.onObject && !rearWheel.onObject)
                    || (l1 = groundY - pelvis.position.y) > 0x500000 && l1 < 0x640000) {
                // The respawn point is 196608 behind the rear wheel, floored at 0.
                checkpointX = Game.max(0, rearWheel.position.x - 196608);
                state = 6;
                timer = 2000;
                Game.setCrashed(slot, true);
                actionState = 0;
                actionId = 0;
                tally.crash();
                if (this == Game.playerBike())
                    Game.onPlayerCrash();
            }
            tally.tick();
        }
        if (isFailing()) {
            cameraPos.x = pelvis.position.x;
            cameraPos.y = pelvis.position.y;
        } else {
            // Camera weights the body by one half and each wheel by one quarter; while failing it
            // follows the pelvis instead.
            cameraPos.x = frontWheel.position.x + rearWheel.position.x >> 1;
            cameraPos.y = frontWheel.position.y + rearWheel.position.y >> 1;
            cameraPos.x = body.position.x + cameraPos.x >> 1;
            cameraPos.y = body.position.y + cameraPos.y >> 1;
        }
        // groundY is refreshed from the camera x and used next step by the landing and crash
        // checks.
        groundY = Game.terrainHeight(cameraPos.x);
    }
}
