import javax.microedition.lcdui.Graphics;

final class BikeGame {
    private static final int[][] poseShapes = {
        null, Game.pose1, Game.pose2, Game.pose3, Game.pose4, Game.pose5, Game.pose6, Game.pose7,
        Game.pose8, Game.pose9, Game.pose10, Game.pose11, Game.pose12, Game.pose13, Game.pose14, Game.pose15,
        Game.pose16, Game.pose17, Game.pose18, Game.pose19, Game.pose20, Game.pose21, Game.pose22
    };

    private static final int[][] actionFrames = {
        null, Game.trickFrames1, Game.trickFrames2, Game.trickFrames3, Game.trickFrames4, Game.trickFrames5, Game.trickFrames6, Game.trickFrames7
    };

    private static final int[][] poseNext = {
        { 1, 2 }, { 1 }, { 3 }, { 4 },
        { 4 }, { 3 }, {}, { 5 },
        { 6 }, { 7 }, {}, { 19, 20 },
        { 21, 22 }, {}
    };

    public int input;
    private int throttle;
    public int state;
    private boolean grounded;
    public int baseY;
    public int speed;
    public Particle frontWheel;
    public Particle rearWheel;
    private Particle body;
    private Particle hip;
    private Particle shoulder;
    private Particle leftKnee;
    private Particle rightKnee;
    private Particle leftElbow;
    private Particle rightElbow;
    private Particle head;
    private Particle frontHand;
    private Particle backHand;
    private Particle leftFoot;
    private Particle chest;
    private Particle rightFoot;
    private Particle headTop;
    private int currentPose;
    private int targetPose;
    private int transitionLength;
    private int transitionProgress;
    private PoseRig rig;
    public int actionId;
    private int actionStep;
    public int actionState;
    public int timer;
    private int checkpointX;
    public Tally listener;
    private int level;
    private Vec2 centroid;
    public Vec2 cameraPos;
    private int idleTime;

    public BikeGame() {
        this.idleTime = 0;
    }

    public final void loadLevel(int i) {
        this.level = i;
        BikeGame bikegame = this;
        bikegame.frontWheel = new Particle(0, 0);
        bikegame.rearWheel = new Particle(Game.pose1[0], 0);
        bikegame.body = new Particle(Game.pose1[24], Game.pose1[25], false);
        Game.addBikeParticle(bikegame.level, bikegame.frontWheel);
        Game.addBikeParticle(bikegame.level, bikegame.rearWheel);
        Game.addBikeParticle(bikegame.level, bikegame.body);
        Game.addBikeConstraint(bikegame.level, new DistanceConstraint(bikegame.frontWheel, bikegame.rearWheel));
        Game.addBikeConstraint(bikegame.level, new DistanceConstraint(bikegame.frontWheel, bikegame.body));
        Game.addBikeConstraint(bikegame.level, new DistanceConstraint(bikegame.rearWheel, bikegame.body));
        bikegame.hip = new Particle(0, 0);
        bikegame.shoulder = new Particle(0, 0);
        bikegame.leftKnee = new Particle(0, 0);
        bikegame.rightKnee = new Particle(0, 0);
        bikegame.leftElbow = new Particle(0, 0);
        bikegame.rightElbow = new Particle(0, 0);
        bikegame.head = new Particle(0, 0);
        bikegame.frontHand = new Particle(0, 0);
        bikegame.backHand = new Particle(0, 0);
        bikegame.leftFoot = new Particle(0, 0);
        bikegame.chest = new Particle(0, 0);
        bikegame.rightFoot = new Particle(0, 0);
        bikegame.headTop = new Particle(0, 0);
        bikegame.currentPose = 1;
        bikegame.targetPose = 0;
        bikegame.rig = new PoseRig(new Particle[] {
            bikegame.hip, bikegame.shoulder, bikegame.leftKnee, bikegame.rightKnee, bikegame.leftElbow, bikegame.rightElbow, bikegame.head, bikegame.frontHand, bikegame.backHand, bikegame.leftFoot,
            bikegame.chest, bikegame.rightFoot, bikegame.headTop
        });
        bikegame.updateAnimation();
        bikegame.rig.updatePoints();
        Game.addPoseRig(bikegame.level, bikegame.rig);
        Game.addRiderParticle(bikegame.level, bikegame.hip);
        Game.addRiderParticle(bikegame.level, bikegame.shoulder);
        Game.addRiderParticle(bikegame.level, bikegame.leftKnee);
        Game.addRiderParticle(bikegame.level, bikegame.rightKnee);
        Game.addRiderParticle(bikegame.level, bikegame.leftElbow);
        Game.addRiderParticle(bikegame.level, bikegame.rightElbow);
        Game.addRiderParticle(bikegame.level, bikegame.head);
        Game.addRiderParticle(bikegame.level, bikegame.frontHand);
        Game.addRiderParticle(bikegame.level, bikegame.backHand);
        Game.addRiderParticle(bikegame.level, bikegame.leftFoot);
        Game.addRiderParticle(bikegame.level, bikegame.chest);
        Game.addRiderParticle(bikegame.level, bikegame.rightFoot);
        Game.addRiderParticle(bikegame.level, bikegame.headTop);
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.shoulder, bikegame.hip));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.shoulder, bikegame.leftKnee));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.hip, bikegame.leftKnee));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.shoulder, bikegame.rightKnee));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.hip, bikegame.rightKnee));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.leftKnee, bikegame.leftElbow));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.rightKnee, bikegame.rightElbow));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.leftElbow, bikegame.head));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.rightElbow, bikegame.head));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.head, bikegame.frontHand));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.frontHand, bikegame.backHand));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.frontHand, bikegame.chest));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.backHand, bikegame.leftFoot));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.chest, bikegame.rightFoot));
        Game.addRiderConstraint(bikegame.level, new DistanceConstraint(bikegame.frontHand, bikegame.headTop));
        this.listener = new Tally();
        reset();
    }

    public final void reset() {
        this.listener.start(this);
        this.state = 0;
        grounded = false;
        this.input = 0;
        throttle = 0;
        this.actionState = 0;
        this.actionId = 0;
        this.timer = 0;
        checkpointX = 0;
        centroid = new Vec2(0, 0);
        cameraPos = new Vec2(0, 0);
        this.currentPose = 1;
        targetPose = 0;
        placeAtX(checkpointX);
        this.idleTime = 0;
    }

    private void placeAtX(int i) {
        rearWheel.pinned = false;
        frontWheel.pinned = false;
        body.pinned = false;
        this.currentPose = 1;
        targetPose = 0;
        transitionProgress = 0;
        int j = Game.terrainHeight(i);
        frontWheel.position.x = i;
        frontWheel.position.y = j;
        int k = i + Game.pose1[0];
        int l = Game.terrainHeight(k);
        Vec2 direction;
        (direction = new Vec2(k - i, l - j)).normalize();
        Vec2 vec2 = direction.scaled(Game.pose1[0]);
        rearWheel.position.x = i + vec2.x;
        rearWheel.position.y = j + vec2.y;
        updateAnimation();
        rig.updatePoints();
        body.position.copyFrom(headTop.position);
        // start with an initial velocity along the slope
        direction.scale(Game.minSpeed);
        rearWheel.previousPosition = rearWheel.position.minus(direction);
        frontWheel.previousPosition = frontWheel.position.minus(direction);
        body.previousPosition = body.position.minus(direction);
        baseY = Game.terrainHeight(head.position.x);
        Game.viewDirty = true;
    }

    public final boolean isCrashed() {
        return this.state == 11 || this.state == 12 || this.state == 10;
    }

    private boolean isFailing() {
        return this.state == 6 || this.state == 10;
    }

    private final void startTransition(int i, int j) {
        if (this.currentPose != i) {
            if (targetPose == 0) {
                targetPose = i;
                transitionLength = j;
                transitionProgress = 0;
            }
        } else {
            if (targetPose == 0)
                return;
            this.currentPose = targetPose;
            targetPose = i;
            transitionLength = j;
            transitionProgress = 65536 - transitionProgress;
        }
    }

    private final void updateAnimation() {
        if (targetPose == 0 && this.actionState == 0) {
            int ai[] = poseNext[this.state];
            if (ai.length == 1) {
                if (this.currentPose != ai[0])
                    startTransition(ai[0], 300);
            } else if (ai.length == 2)
                if (this.currentPose != ai[0])
                    startTransition(ai[0], 300);
                else
                    startTransition(ai[1], 300);
        }
        PoseRig poserig = rig;
        int ai1[];
        if (targetPose != 0) {
            // blend the two poses by the 16.16 fixed-point progress
            int ai2[] = poseShapes[this.currentPose];
            int ai3[] = poseShapes[targetPose];
            int j = transitionProgress;
            int ai4[] = ai3;
            int ai5[] = ai2;
            ai1 = new int[ai2.length];
            for (int i = ai5.length - 2; i >= 0; i -= 2) {
                ai1[i] = ai5[i] + Game.fixedMul(j, ai4[i] - ai5[i]);
                ai1[i + 1] = ai5[i + 1] + Game.fixedMul(j, ai4[i + 1] - ai5[i + 1]);
            }

        } else {
            ai1 = poseShapes[this.currentPose];
        }
        int ai6[] = ai1;
        PoseRig poserig1 = poserig;
        poserig.weights = ai6;
        PoseRig poserig2 = rig;
        Vec2 vec2 = frontWheel.position;
        Vec2 vec2_1;
        (vec2_1 = rearWheel.position.minus(frontWheel.position)).normalize();
        Vec2 vec2_2 = vec2;
        PoseRig poserig3;
        (poserig3 = poserig2).origin = vec2_2;
        poserig3.axisX = new Vec2((vec2_1 = vec2_1).x, vec2_1.y);
        poserig3.axisY = new Vec2(-vec2_1.y, vec2_1.x);
        if (targetPose != 0) {
            transitionProgress += 2686976 / transitionLength;
            if (transitionProgress >= 65536) {
                this.currentPose = targetPose;
                targetPose = 0;
                BikeGame bikegame = this;
                if (this.actionState != 0) {
                    int ai7[] = actionFrames[bikegame.actionId];
                    if (bikegame.actionState == 1) {
                        if (bikegame.actionStep == ai7.length / 2 - 1)
                            if (ai7[2 * bikegame.actionStep] == 1) {
                                bikegame.actionState = 0;
                                bikegame.listener.purchase(bikegame.actionId);
                            } else {
                                bikegame.actionState = 2;
                                bikegame.listener.trigger(bikegame.actionId);
                            }
                        else {
                            bikegame.actionStep++;
                            bikegame.startTransition(ai7[2 * bikegame.actionStep], ai7[2 * bikegame.actionStep + 1]);
                        }
                    } else if (bikegame.actionState == 3) {
                        bikegame.actionStep--;
                        if (bikegame.actionStep == -1) {
                            bikegame.actionId = 0;
                            bikegame.actionState = 0;
                            bikegame.listener.finish();
                        } else {
                            int i1 = 2 * ai7[2 * bikegame.actionStep + 1] / 3;
                            if (bikegame.actionStep > 0)
                                bikegame.startTransition(ai7[2 * (bikegame.actionStep - 1)], i1);
                            else
                                bikegame.startTransition(1, i1);
                        }
                    }
                } else if (bikegame.state == 3 && bikegame.currentPose == 4)
                    bikegame.startTransition(1, 500);
                else if (bikegame.state == 5 && bikegame.currentPose == 3)
                    bikegame.startTransition(1, 500);
            }
        }
    }

    public final void drawRider(Graphics g) {
        Vec2 vec2 = new Vec2((shoulder.position.x + hip.position.x) / 2, (shoulder.position.y + hip.position.y) / 2);
        int i = 0;
        int k = 0;
        if (this.actionState != 0 && (this.actionId == 1 || this.actionId == 7)) {
            int j;
            if (this.actionStep < 0)
                j = 0;
            else
            if (this.actionStep < 2)
                j = (this.actionStep << 16) / 2 + transitionProgress / 2;
            else
            if (this.actionStep < 4)
                j = 65536 - ((this.actionStep - 2 << 16) / 2 + transitionProgress / 2);
            else
            if (this.actionStep < 6)
                j = (this.actionStep - 4 << 16) / 2 + transitionProgress / 2;
            else
                j = 65536 - ((this.actionStep - 6 << 16) / 2 + transitionProgress / 2);
            i = Game.fixedMul(Game.twistAngle, j);
            k = Game.fixedMul(Game.armTwistAngle, j);
        } else
        if (this.actionState != 0 && this.actionId == 6) {
            int l;
            if (this.actionState == 2)
                l = 65536;
            else
            if (this.actionState == 1)
                l = transitionProgress;
            else
                l = 65536 - transitionProgress;
            i = Game.fixedMul(Game.twistAngle / 2, l);
            k = Game.fixedMul(Game.armTwistAngle / 2, l);
        }
        Game.drawPart(g, frontHand.position, backHand.position, 7);
        if (level == 0)
            Game.drawPart(g, frontHand.position, chest.position, 6);
        else
            Game.drawPart(g, frontHand.position, chest.position, 13);
        Game.drawRotatedPart(g, vec2, hip.position, 0, -i);
        Game.drawRotatedPart(g, vec2, shoulder.position, 1, i);
        Game.drawPart(g, head.position, leftElbow.position, 11);
        Game.drawPart(g, head.position, rightElbow.position, 11);
        Game.drawPart(g, leftElbow.position, leftKnee.position, 8);
        Game.drawPart(g, rightElbow.position, rightKnee.position, 8);
        if (level == 0)
            Game.drawJointPart(g, frontHand.position, head.position, 9, 10, -k, k);
        else
            Game.drawJointPart(g, frontHand.position, head.position, 9, 12, -k, k);
        Game.drawPart(g, backHand.position, leftFoot.position, 3);
        Game.drawPart(g, chest.position, rightFoot.position, 2);
        if ((this.actionId == 1 || this.actionId == 7) && this.actionStep >= 3 && this.actionStep <= 5)
            Game.drawPart(g, headTop.position, frontHand.position, 5);
        else
            Game.drawPart(g, headTop.position, frontHand.position, 4);
    }

    private final void reverseAction() {
        if (this.actionState == 3 || this.actionId == 1)
            return;
        if (this.actionState == 1 && this.actionStep == -1) {
            this.actionState = 0;
            this.actionId = 0;
            return;
        }
        this.actionState = 3;
        this.listener.stop();
        int ai[] = actionFrames[this.actionId];
        int i = 2 * ai[2 * this.actionStep + 1] / 3;
        if (this.actionStep > 0)
            startTransition(ai[2 * (this.actionStep - 1)], i);
        else
            startTransition(1, i);
    }

    private final void startAction(int i) {
        if (targetPose == 0) {
            this.actionStep = 0;
            this.actionId = i;
            int ai[] = actionFrames[this.actionId];
            transitionProgress = 0;
            transitionLength = ai[1];
            targetPose = ai[0];
            this.actionState = 1;
        } else {
            this.actionStep = -1;
            this.actionId = i;
            this.actionState = 1;
        }
    }

    private final void applyFriction() {
        Vec2 vec2;
        (vec2 = rearWheel.position.minus(rearWheel.previousPosition)).scale(7864);
        rearWheel.position.subtract(vec2);
        frontWheel.position.subtract(vec2);
        body.position.subtract(vec2);
    }

    public final void update() {
        if (!isCrashed())
            if (head.position.x > Game.finishX && frontWheel.forceApplied && rearWheel.forceApplied || Game.finishMode == 1 && hip.position.x > Game.modeFinishX && (idleTime > 500 || this.state == 6)) {
                switch (Game.rankFor(this.listener.total)) {
                case 1: // '\001'
                    Game.showMessage(Game.text(48), -1, this.listener);
                    state = 11;
                    break;

                case 2: // '\002'
                    Game.showMessage(Game.text(49), -1, this.listener);
                    state = 11;
                    break;

                case 3: // '\003'
                    Game.showMessage(Game.text(50), -1, this.listener);
                    state = 11;
                    break;

                case 4: // '\004'
                    Game.showMessage(Game.text(47), -1, this.listener);
                    state = 11;
                    break;

                default:
                    int i = (Game.levelTarget(Game.levelNumber) - this.listener.total) + 1;
                    Game.showMessage(Game.format(Game.text(51), (new StringBuffer()).append("").append(i).toString()), -1, this.listener);
                    state = 12;
                    break;
                }
                if (isFailing())
                    state = 10;
                this.timer = 2000;
            }
        if (isFailing()) {
            this.timer -= 41;
            if (!isCrashed() && this.timer <= 0) {
                BikeGame bikegame = this;
                Game.setCrashed(bikegame.level, false);
                bikegame.state = 0;
                bikegame.placeAtX(Game.respawnX(bikegame.checkpointX));
                Game.onRespawn();
                Game.resetView();
            }
        } else if (isCrashed()) {
            timer -= 41;
            applyFriction();
            updateAnimation();
        } else {
            grounded = !frontWheel.forceApplied && !rearWheel.forceApplied;
            if (frontWheel.forceApplied && rearWheel.forceApplied)
                idleTime += 41;
            else
                idleTime = 0;
            speed = Game.abs((rearWheel.position.minus(frontWheel.position)).dot(Game.slopeAt(head.position.x)));
            if (head.position.x > Game.stopX && frontWheel.forceApplied && rearWheel.forceApplied)
                state = 0;
            else
            if (head.position.x < Game.finishX && (speed < 78643 || grounded)) {
                BikeGame bikegame = this;
                if ((bikegame.input & 1) != 0) {
                    bikegame.state = 8;
                    BikeGame bikegame2 = bikegame;
                    Vec2 vec2;
                    (vec2 = new Vec2(bikegame2.frontWheel.position.y - bikegame2.rearWheel.position.y, bikegame2.rearWheel.position.x - bikegame2.frontWheel.position.x)).normalize();
                    vec2.scale(655);
                    bikegame2.rearWheel.position.subtract(vec2);
                    bikegame2.frontWheel.position.add(vec2);
                }
                if ((bikegame.input & 2) != 0) {
                    bikegame.state = 9;
                    BikeGame bikegame2 = bikegame;
                    Vec2 vec2;
                    (vec2 = new Vec2(bikegame2.frontWheel.position.y - bikegame2.rearWheel.position.y, bikegame2.rearWheel.position.x - bikegame2.frontWheel.position.x)).normalize();
                    vec2.scale(655);
                    bikegame2.rearWheel.position.add(vec2);
                    bikegame2.frontWheel.position.subtract(vec2);
                }
                if (bikegame.grounded) {
                    if ((bikegame.input & 0xf0) != 0)
                        if (bikegame.actionState != 0) {
                            bikegame.reverseAction();
                        } else {
                            int j;
                            if ((j = (bikegame.input & 0xf0) >> 4) < 6)
                                bikegame.startAction(j);
                        }
                    if ((bikegame.input & 4) != 0 && bikegame.actionState != 0)
                        bikegame.reverseAction();
                    bikegame.throttle = Game.max(bikegame.throttle - 41, 0);
                } else
                if (bikegame.speed < 13107) {
                    if ((bikegame.input & 8) != 0) {
                        bikegame.state = 7;
                        bikegame.applyFriction();
                    }
                    if ((bikegame.input & 4) != 0) {
                        if (bikegame.actionState != 0) {
                            bikegame.reverseAction();
                        } else {
                            bikegame.throttle = Game.clamp(bikegame.throttle + 41, 0, 500);
                            bikegame.state = 2;
                        }
                    } else
                    if (bikegame.throttle > 0) {
                        bikegame.state = 3;
                        BikeGame bikegame2 = bikegame;
                        Vec2 vec2;
                        (vec2 = new Vec2(bikegame2.rearWheel.position.y - bikegame2.frontWheel.position.y, bikegame2.frontWheel.position.x - bikegame2.rearWheel.position.x)).normalize();
                        if (bikegame2.frontWheel.group > bikegame2.rearWheel.group) {
                            bikegame2.rearWheel.previousPosition.y = bikegame2.rearWheel.position.y;
                            bikegame2.frontWheel.previousPosition.y = bikegame2.frontWheel.position.y;
                            bikegame2.body.previousPosition.y = bikegame2.body.position.y;
                            vec2.scale(76458);
                        }
                        // jump strength grows with the time the throttle was held
                        vec2.scale(7864 + bikegame2.throttle * 3932 / 500);
                        bikegame2.throttle = 0;
                        bikegame2.rearWheel.position.add(vec2);
                        bikegame2.frontWheel.position.add(vec2);
                        bikegame2.body.position.add(vec2);
                    }
                    if ((bikegame.input & 0xf0) != 0 && (bikegame.rearWheel.grounded || bikegame.frontWheel.grounded))
                        if (bikegame.actionState != 0) {
                            bikegame.reverseAction();
                        } else {
                            int k;
                            if ((k = (bikegame.input & 0xf0) >> 4) >= 6 && k < 8)
                                bikegame.startAction(k);
                        }
                }
                bikegame.input &= 0xffffff0f;
            }
            BikeGame bikegame = this;
            switch (state) {
            case 0: // '\0'
                if (bikegame.grounded)
                    bikegame.state = 1;
                break;

            case 1: // '\001'
                if (bikegame.grounded) {
                    if (bikegame.baseY - bikegame.head.position.y < 0x40000 && bikegame.head.position.y > bikegame.head.previousPosition.y)
                        bikegame.state = 4;
                } else {
                    bikegame.state = 0;
                }
                break;

            case 2: // '\002'
                if (bikegame.throttle == 0)
                    bikegame.state = 1;
                else {
                    BikeGame bikegame2 = bikegame;
                    Vec2 vec2;
                    (vec2 = bikegame.rearWheel.position.minus(bikegame2.rearWheel.previousPosition)).scale(393);
                    bikegame2.rearWheel.position.add(vec2);
                    bikegame2.frontWheel.position.add(vec2);
                    bikegame2.body.position.add(vec2);
                }
                break;

            case 3: // '\003'
                if (bikegame.currentPose == 4)
                    bikegame.state = 1;
                break;

            case 4: // '\004'
                if (!bikegame.grounded)
                    bikegame.state = 5;
                break;

            case 5: // '\005'
                if (bikegame.currentPose == 3 || bikegame.targetPose != 3)
                    bikegame.state = 0;
                break;

            case 7: // '\007'
                if (bikegame.grounded)
                    bikegame.state = 1;
                else
                if ((bikegame.input & 8) == 0)
                    bikegame.state = 0;
                break;

            case 8: // '\b'
                if ((bikegame.input & 1) == 0)
                    if (bikegame.grounded)
                        bikegame.state = 1;
                    else
                        bikegame.state = 0;
                break;

            case 9: // '\t'
                if ((bikegame.input & 2) == 0)
                    if (!bikegame.grounded)
                        bikegame.state = 0;
                    else
                        bikegame.state = 1;
                break;
            }
            updateAnimation();
            // keep the bike's average velocity from dropping below the minimum speed
            BikeGame bikegame1 = this;
            Vec2 vec3 = bikegame1.rearWheel.position.minus(bikegame1.rearWheel.previousPosition);
            Vec2 vec4 = bikegame1.frontWheel.position.minus(bikegame1.frontWheel.previousPosition);
            Vec2 vec5 = bikegame1.body.position.minus(bikegame1.body.previousPosition);
            bikegame1.centroid.x = (vec3.x + vec4.x + vec5.x) / 3;
            bikegame1.centroid.y = (vec3.y + vec4.y + vec5.y) / 3;
            long l;
            if ((l = bikegame1.centroid.length()) < (long)Game.minSpeed && l > 0L) {
                int j1 = Game.sqrt(Game.fixedDivLong(Game.minSpeed, l));
                vec3.scale(j1);
                vec4.scale(j1);
                vec5.scale(j1);
                bikegame1.rearWheel.position = bikegame1.rearWheel.previousPosition.plus(vec3);
                bikegame1.frontWheel.position = bikegame1.frontWheel.previousPosition.plus(vec4);
                bikegame1.body.position = bikegame1.body.previousPosition.plus(vec5);
            }
            BikeGame bikegame3 = this;
            int l1;
            if ((l1 = bikegame3.listener.combinedScore()) > 0) {
                if (!bikegame3.rearWheel.forceApplied) {
                    Vec2 vec7 = Game.slopeAt(bikegame3.rearWheel.position.x).scaled(l1);
                    bikegame3.rearWheel.position.subtract(vec7);
                } else {
                    Vec2 vec8 = Game.slopeAt(bikegame3.frontWheel.position.x).scaled(l1);
                    bikegame3.frontWheel.position.subtract(vec8);
                }
            }
            if (body.forceApplied && !body.grounded || actionState != 0 && (rearWheel.forceApplied || frontWheel.forceApplied) && (actionId < 6 || !rearWheel.grounded && !frontWheel.grounded)
                    || (l1 = baseY - head.position.y) > 0x500000 && l1 < 0x640000) {
                BikeGame bikegame4 = this;
                checkpointX = Game.max(0, bikegame4.frontWheel.position.x - 196608);
                bikegame4.state = 6;
                bikegame4.timer = 2000;
                Game.setCrashed(bikegame4.level, true);
                bikegame4.actionState = 0;
                bikegame4.actionId = 0;
                bikegame4.listener.close();
                if (bikegame4 == Game.playerBike())
                    Game.onPlayerCrash();
            }
            listener.tick();
        }
        if (isFailing()) {
            cameraPos.x = head.position.x;
            cameraPos.y = head.position.y;
        } else {
            cameraPos.x = rearWheel.position.x + frontWheel.position.x >> 1;
            cameraPos.y = rearWheel.position.y + frontWheel.position.y >> 1;
            cameraPos.x = body.position.x + cameraPos.x >> 1;
            cameraPos.y = body.position.y + cameraPos.y >> 1;
        }
        baseY = Game.terrainHeight(cameraPos.x);
    }
}
