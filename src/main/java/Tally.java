/**
 * Scores a bike run tick by tick: tick reads wheel contact, the hold flag and wheel positions from
 * the bike passed to start, then accrues hold, wheelie and flip points, while trigger and payTrick
 * let callers set and pay named tricks. Points reach total at once, but while a wheel is off the
 * ground they also count as unbanked so crash can take them back. Landing on both wheels banks
 * them and turns the streak built in the air into multiplier progress, which raises the rate
 * applied to later points. Game.finishMode switches rules, and in mode 1 scoring only starts
 * inside the zone from Game.zoneStart to zoneEnd. start must run before tick, since tick reads the
 * bike.
 */
final class Tally {

    /**
     * Combo value needed to fill one whole multiplier level, indexed by the current level; levels
     * past the last entry reuse 8000.
     */
    private static final int[] MULTIPLIER_STEPS = {500, 1000, 1500, 2500, 4000, 8000};

    public int total;
    /**
     * Fixed point: progress / 6553600 is the level added to the base rate of 1, and progress /
     * 65536 % 100 is the percent filled within that level.
     */
    public int progress;

    /**
     * Accrued while a trick is held, and paid as one streak entry by finish.
     */
    private int holdPoints;
    private int currentId;
    /**
     * The wheelie timers advance by 41 per tick and must pass 200 before any points show.
     */
    private int noseWheelieTime;
    private int wheelieTime;
    /**
     * Last three distinct airborne orientations, oldest first, which countFlips matches against
     * flip patterns.
     */
    private int[] orientations;

    private int backflips;
    private int frontflips;

    private int comboCount;
    /**
     * Sum of unrated streak points; it is multiplied by the streak length minus one on landing.
     */
    private int comboPoints;

    /**
     * Rated points earned since both wheels last touched together; crash subtracts them from
     * total.
     */
    private int unbankedPoints;

    private boolean frontTouching;
    private boolean rearTouching;
    private boolean holding;
    private boolean deferred;
    /**
     * Unrated wheelie payout held while airborne, until flush pays it or setCurrent drops it.
     */
    private int deferredValue;

    private boolean started;
    private BikeGame bike;

    public Tally() {
        orientations = new int[3];
    }

    public final void start(BikeGame bike) {
        total = 0;
        this.bike = bike;
        // Outside mode 1 scoring is live at once; mode 1 waits for the front wheel to enter the
        // zone.
        started = (Game.finishMode != 1);
        reset();
    }

    /**
     * total, bike and started survive a reset, so a crash keeps the banked score.
     */
    private void reset() {
        holdPoints = 0;
        currentId = 0;
        wheelieTime = 0;
        noseWheelieTime = 0;
        orientations[2] = orientations[1] = orientations[0] = 0;

        frontflips = backflips = 0;
        comboCount = 0;
        comboPoints = 0;
        unbankedPoints = 0;
        progress = 0;
        deferred = false;
        deferredValue = 0;
    }

    public final boolean isWheelieActive() {
        return wheelieTime > 0;
    }

    public final boolean isNoseWheelieActive() {
        return noseWheelieTime > 0;
    }

    private void addPlain(int points) {
        points = applyRate(points);

        // Any wheel in the air makes the points unbanked; they still reach total either way.
        if ((!frontTouching) || (!rearTouching)) {
            unbankedPoints += points;
        }
        total += points;
    }

    private void addStreak(int points) {
        int rated = applyRate(points);

        // Only positive points earned with a wheel off the ground extend the combo; comboPoints
        // keeps the unrated value while total and unbanked get the rated one.
        if ((frontTouching) && (rearTouching) || (points <= 0)) {
        } else {
            comboPoints += points;
            comboCount++;
            unbankedPoints += rated;
        }
        total += rated;

    }

    public final void trigger(int id) {
        if (Game.finishMode != 1 || started) {
            setCurrent(id);
            Game.showPopup(Game.text(id), 0, true, this);
        }
    }

    private void setCurrent(int id) {
        // flush does nothing when the id repeats, so the stored wheelie value is dropped here; its
        // timer keeps running, and the later payout covers the whole time.
        flush(id);
        deferred = false;
        deferredValue = 0;
        currentId = id;
    }

    private void flush(int nextId) {
        if (!deferred) {
            return;
        }
        // A wheelie resuming under the same id is not paid yet.
        if (currentId == nextId) {
            return;
        }
        if (deferredValue > 0) {
            addStreak(deferredValue);
        }
        Game.releasePopup(this);
        deferredValue = 0;
        noseWheelieTime = 0;
        wheelieTime = 0;
        deferred = false;
    }

    private void defer(int value) {
        deferred = true;
        deferredValue = value;
    }

    private static int wheeliePoints(int rate, int ms) {
        // Points grow with the square of the time; long keeps rate * ms * ms from overflowing.
        // Example: rate 20 and 1000 give 20, and 246 gives 1.
        return (int) ((long) rate * ms * ms / 1000000L);
    }

    private void countFlips() {
        if (frontTouching || rearTouching) {
            orientations[2] = orientations[1] = orientations[0] = 0;
            backflips = 0;
            frontflips = 0;
            return;
        }
        Vec2 front = bike.frontWheel.position;
        Vec2 rear = bike.rearWheel.position;
        int orientation;
        // Orientation 0 means the front wheel is not behind the rear on x; 1 and 2 split the
        // reversed case by height.
        if (front.x >= rear.x) {
            orientation = 0;
        } else if (front.y <= rear.y) {
            orientation = 1;
        } else {
            orientation = 2;
        }
        
        if (orientations[2] == orientation) {
            return;
        }
        orientations[0] = orientations[1];
        orientations[1] = orientations[2];
        orientations[2] = orientation;

        if (orientation != 0) {
            return;
        }

        // A return to 0 through 1 then 2 counts as a backflip, and through 2 then 1 as a
        // frontflip.
        if (orientations[0] == 1 && orientations[1] == 2) {
            backflips++;
            int bonus = 20;
            // The loop runs backflips - 1 times, so bonuses go 20, 40, 80.
            for (int i = backflips - 1; --i >= 0;) {
                bonus <<= 1;
            }
            Game.showPopup(Game.backflipName(backflips), applyRate(bonus), false, this);
            // Only the first flip of each kind joins the combo; later flips add plain points.
            if (backflips == 1) {
                addStreak(bonus);
            } else {
                addPlain(bonus);
            }
        } else if (orientations[0] == 2 && orientations[1] == 1) {
            frontflips++;
            int bonus = 25;
            for (int i = frontflips - 1; --i >= 0;) {
                bonus <<= 1;
            }
            Game.showPopup(Game.frontflipName(frontflips), applyRate(bonus), false, this);
            if (frontflips == 1) {
                addStreak(bonus);
            } else {
                addPlain(bonus);
            }
        }
    }

    public final void stop() {
        setCurrent(0);
    }

    public final void finish() {
        addStreak(holdPoints);
        holdPoints = 0;
        Game.releasePopup(this);
    }

    public final void crash() {
        // Points not yet banked by a two-wheel landing are taken back.
        if (unbankedPoints > 0) {
            total -= unbankedPoints;
            Game.showMessage(Game.text(45) + " -" + unbankedPoints, 2000, this);
        }
        reset();
        Game.releasePopup(this);
    }

    public final void payTrick(int id) {

        if (Game.finishMode != 1 || started) {
            int points = Game.trickPoints[id - 1];
            addStreak(points);
            Game.showPopup(Game.text(id), applyRate(points), false, this);
        }
    }

    private int applyRate(int points) {
        // Example: progress 7208960 is level 1, so 30 points become 60.
        return points * (1 + progress / 6553600);
    }

    public final void tick() {
        // Scoring runs only in phase 2.
        if (Game.phase != 2) {
            return;
        }

        frontTouching = bike.frontWheel.touching;
        rearTouching = bike.rearWheel.touching;
        holding = bike.actionState == 2;

        if (frontTouching && rearTouching) {
            // Landing on both wheels banks everything earned in the air.
            unbankedPoints = 0;

            if ((Game.finishMode == 1) && (bike.frontWheel.position.x > Game.zoneEnd)) {
                started = false;
            }

            if (Game.finishMode != 2) {
                flush(0);

                // Example: a combo of 3 with 300 points gives 600; from progress 0 it fills level
                // 1 with 500, then 100 of the 1000 needed for level 2, ending at 10 percent into
                // level 2.
                if (comboCount > 1) {
                    int comboValue = comboPoints * (comboCount - 1);
                    for (; comboValue > 0;) {
                        int step = MULTIPLIER_STEPS[Game.clamp(progress / 6553600, 0, MULTIPLIER_STEPS.length - 1)];
                        // Consumes at most what is left of the current level, so each level change
                        // picks its new step.
                        int consumed = Game.min(comboValue, (int) ((long) step * (100 - progress / 65536 % 100) / 100L));
                        progress += (int) ((consumed * 6553600L) / step);
                        comboValue -= consumed;
                    }

                    Game.showText(Game.text(46) + " x" + comboCount, this);

                    if (Game.finishMode == 1) {
                        // Mode 1 also multiplies the whole total by the combo length.
                        total *= comboCount;
                    }
                }
                comboPoints = 0;
                comboCount = 0;
            }
        }

        if (Game.finishMode == 3) {
            // In mode 3 a wheel touching the ground off any object wipes the multiplier.
            if ((frontTouching) && (bike.frontWheel.onObject == false)
                    || (rearTouching) && (bike.rearWheel.onObject == false)) {
                progress = 0;
            }
        }

        if ((Game.finishMode == 1) && (!started)) {
            int posX;
            // Until the front wheel is inside the zone, nothing below runs in mode 1.
            if ((posX = bike.frontWheel.position.x) < Game.zoneStart || posX > Game.zoneEnd) {
                return;
            }
            started = true;

            if (holding) {
                setCurrent(bike.actionId);
                holdPoints = 0;
            }
        }

        // Ids 1 to 7 accrue while held; ids 6 and 7 also need a wheel on an object.
        if ((holding) && (currentId < 8) && (currentId != 0)
                && (currentId < 6 || bike.frontWheel.onObject || bike.rearWheel.onObject)) {
            // Each tick adds 4.1 percent of the trick value, rounded down; a trick worth 100 gives
            // 4.
            holdPoints += 41 * Game.trickPoints[currentId - 1] / 1000;
            Game.updatePopup(Game.text(currentId), applyRate(holdPoints), this);
        }

        if (Game.finishMode != 1) {
            boolean onObject = bike.frontWheel.onObject || bike.rearWheel.onObject;
            int value;

            // A nose wheelie needs speed above 32768 to begin, but once past 200 it continues at
            // any speed.
            if (frontTouching && !rearTouching && ((bike.speed > 32768) || (noseWheelieTime - 200 > 0)) && (!holding)) {
                if (onObject) {
                    // Switching between object and ground ids pays out any wheelie still deferred.
                    flush(10);
                } else {
                    flush(12);
                }
                noseWheelieTime += 41;
                if (noseWheelieTime > 200) {
                    int rate;
                    if (bike.frontWheel.onObject) {
                        rate = 31;
                        value = applyRate(wheeliePoints(rate, noseWheelieTime));
                        setCurrent(10);
                    } else {
                        rate = 22;
                        value = applyRate(wheeliePoints(rate, noseWheelieTime));
                        setCurrent(12);
                    }
                    if (Game.finishMode == 2) {
                        int step = MULTIPLIER_STEPS[Game.clamp(progress / 6553600, 0, MULTIPLIER_STEPS.length - 1)];
                        // Mode 2 feeds wheelie time straight into progress, scaled by the current
                        // level's step.
                        progress += (200 * (int) (((long) rate << 16) / 24L * noseWheelieTime / 1000L)) / step;
                    }
                    Game.updatePopup(Game.text(currentId), value, this);
                }
            } else if (noseWheelieTime > 200) {
                if (currentId == 10) {
                    value = wheeliePoints(31, noseWheelieTime);
                } else {
                    value = wheeliePoints(22, noseWheelieTime);
                }
                // Still airborne, so the payout waits for the next trick or the landing flush.
                if (!frontTouching && !rearTouching) {
                    defer(value);
                } else {
                    // The front wheel is touching with at least one other condition gone, so the
                    // payout is made now.
                    addStreak(value);
                    deferredValue = 0;
                    deferred = false;
                    Game.updatePopup(Game.text(currentId), applyRate(value), this);
                    Game.releasePopup(this);
                    setCurrent(0);
                    noseWheelieTime = 0;
                }
            } else {
                noseWheelieTime = 0;
            }

            // Mirrors the nose wheelie for the rear wheel, with rates 28 on an object and 20 off
            // one.
            if (!frontTouching && rearTouching && ((bike.speed > 32768) || (wheelieTime - 200 > 0)) && (!holding)) {
                if (onObject) {
                    flush(11);
                } else {
                    flush(13);
                }

                wheelieTime += 41;

                if (wheelieTime > 200) {

                    int rate;
                    if (bike.rearWheel.onObject) {
                        rate = 28;
                        value = applyRate(wheeliePoints(rate, wheelieTime));
                        setCurrent(11);

                    } else {
                        rate = 20;
                        value = applyRate(wheeliePoints(rate, wheelieTime));
                        setCurrent(13);
                    }

                    if (Game.finishMode == 2) {
                        int step = MULTIPLIER_STEPS[Game.clamp(progress / 6553600, 0, MULTIPLIER_STEPS.length - 1)];
                        progress += (200 * (int) (((long) rate << 16) / 24L * wheelieTime / 1000L)) / step;
                    }
                    Game.updatePopup(Game.text(currentId), value, this);
                }
            } else if (wheelieTime > 200) {
                if (currentId == 11) {
                    value = wheeliePoints(28, wheelieTime);
                } else {
                    value = wheeliePoints(20, wheelieTime);
                }

                if (!frontTouching && !rearTouching) {
                    defer(value);
                } else {

                    addStreak(value);
                    deferredValue = 0;
                    deferred = false;
                    Game.updatePopup(Game.text(currentId), applyRate(value), this);
                    Game.releasePopup(this);
                    setCurrent(0);
                    wheelieTime = 0;
                }
            } else {
                wheelieTime = 0;
            }
        }

        countFlips();
    }

    public final int wheeliePull() {
        // Both timers scaled down to one value for callers.
        return (noseWheelieTime + wheelieTime) / 6;
    }
}
