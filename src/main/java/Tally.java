final class Tally {

    private static final int[] LEVEL_STEPS = {500, 1000, 1500, 2500, 4000, 8000};

    public int total;
    public int progress;

    private int holdBonus;
    private int currentId;
    private int timerA;
    private int timerB;
    private int[] history;

    private int stageA;
    private int stageB;

    private int events;
    private int eventSum;

    private int pendingCost;

    private boolean activeF;
    private boolean activeE;
    private boolean hasBonus;
    private boolean deferred;
    private int deferredValue;

    private boolean started;
    private BikeGame source;

    public Tally() {
        history = new int[3];
    }

    public final void start(BikeGame source) {
        total = 0;
        this.source = source;
        started = (Game.finishMode != 1);
        reset();
    }

    private void reset() {
        holdBonus = 0;
        currentId = 0;
        timerB = 0;
        timerA = 0;
        history[2] = history[1] = history[0] = 0;

        stageB = stageA = 0;
        events = 0;
        eventSum = 0;
        pendingCost = 0;
        progress = 0;
        deferred = false;
        deferredValue = 0;
    }

    public final boolean isTimerBActive() {
        return timerB > 0;
    }

    public final boolean isTimerAActive() {
        return timerA > 0;
    }

    private void addPlain(int i) {
        i = applyRate(i);

        if ((!activeF) || (!activeE)) {
            pendingCost += i;
        }
        total += i;
    }

    private void addStreak(int i) {
        int rated = applyRate(i);

        if ((activeF) && (activeE) || (i <= 0)) {
        } else {
            eventSum += i;
            events++;
            pendingCost += rated;
        }
        total += rated;

    }

    public final void trigger(int i) {
        if (Game.finishMode != 1 || started) {
            setCurrent(i);
            Game.showPopup(Game.spriteId(i), 0, true, this);
        }
    }

    private void setCurrent(int id) {
        flush(id);
        deferred = false;
        deferredValue = 0;
        currentId = id;
    }

    private void flush(int nextId) {
        if (!deferred) {
            return;
        }
        if (currentId == nextId) {
            return;
        }
        if (deferredValue > 0) {
            addStreak(deferredValue);
        }
        Game.sync(this);
        deferredValue = 0;
        timerA = 0;
        timerB = 0;
        deferred = false;
    }

    private void defer(int value) {
        deferred = true;
        deferredValue = value;
    }

    private static int computeCost(int cost, int factor) {
        return (int) (((long) cost * (long) factor * (long) factor) / 0xf4240L);
    }

    private void updateState() {
        if (activeF || activeE) {
            history[2] = history[1] = history[0] = 0;
            stageA = 0;
            stageB = 0;
            return;
        }
        Vec2 front = source.frontWheel.position;
        Vec2 rear = source.rearWheel.position;
        int pattern;
        if (front.x >= rear.x) {
            pattern = 0;
        } else if (front.y <= rear.y) {
            pattern = 1;
        } else {
            pattern = 2;
        }
        
        if (history[2] == pattern) {
            return;
        }
        history[0] = history[1];
        history[1] = history[2];
        history[2] = pattern;

        if (pattern != 0) {
            return;
        }

        if (history[0] == 1 && history[1] == 2) {
            stageA++;
            int bonus = 20;
            for (int i = stageA - 1; --i >= 0;) {
                bonus <<= 1;
            }
            Game.showPopup(Game.stageIconA(stageA), applyRate(bonus), false, this);
            if (stageA == 1) {
                addStreak(bonus);
            } else {
                addPlain(bonus);
            }
        } else if (history[0] == 2 && history[1] == 1) {
            stageB++;
            int bonus = 25;
            for (int i = stageB - 1; --i >= 0;) {
                bonus <<= 1;
            }
            Game.showPopup(Game.stageIconB(stageB), applyRate(bonus), false, this);
            if (stageB == 1) {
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
        addStreak(holdBonus);
        holdBonus = 0;
        Game.sync(this);
    }

    public final void close() {
        if (pendingCost > 0) {
            int pending = pendingCost;
            total -= pending;
            Game.showMessage(Game.text(45) + " -" + pendingCost, 2000, this);
        }
        reset();
        Game.sync(this);
    }

    public final void purchase(int i) {

        if (Game.finishMode != 1 || started) {
            int j = Game.baseCosts[i - 1];
            addStreak(j);
            Game.showPopup(Game.spriteId(i), applyRate(j), false, this);
        }
    }

    private int applyRate(int i) {
        return i * (1 + progress / 6553600);
    }

    public final void tick() {
        if (Game.phase != 2) {
            return;
        }

        activeF = source.frontWheel.touching;
        activeE = source.rearWheel.touching;
        hasBonus = source.actionState == 2;

        if (activeF && activeE) {
            pendingCost = 0;

            if ((Game.finishMode == 1) && (source.frontWheel.position.x > Game.highLimit)) {
                started = false;
            }

            if (Game.finishMode != 2) {
                flush(0);

                if (events > 1) {
                    int eventValue = eventSum * (events - 1);
                    for (; eventValue > 0;) {
                        int j = LEVEL_STEPS[Game.clamp(progress / 6553600, 0, LEVEL_STEPS.length - 1)];
                        int consumed = Game.lesser(eventValue, (int) ((long) j * (100 - progress / 65536 % 100) / 100L));
                        progress += (int) ((consumed * 6553600L) / j);
                        eventValue -= consumed;
                    }

                    Game.showText(Game.text(46) + " x" + events, this);

                    if (Game.finishMode == 1) {
                        total *= events;
                    }
                }
                eventSum = 0;
                events = 0;
            }
        }

        if (Game.finishMode == 3) {
            if ((activeF) && (source.frontWheel.onObject == false)
                    || (activeE) && (source.rearWheel.onObject == false)) {
                progress = 0;
            }
        }

        if ((Game.finishMode == 1) && (!started)) {
            int posX;
            if ((posX = source.frontWheel.position.x) < Game.lowLimit || posX > Game.highLimit) {
                return;
            }
            started = true;

            if (hasBonus) {
                setCurrent(source.actionId);
                holdBonus = 0;
            }
        }

        if ((hasBonus) && (currentId < 8) && (currentId != 0)
                && (currentId < 6 || source.frontWheel.onObject || source.rearWheel.onObject)) {
            holdBonus += 41 * Game.baseCosts[currentId - 1] / 1000;
            Game.updatePopup(Game.spriteId(currentId), applyRate(holdBonus), this);
        }

        if (Game.finishMode != 1) {
            boolean groundF = source.frontWheel.onObject || source.rearWheel.onObject;
            int value;

            if (activeF && !activeE && ((source.speed > 32768) || (timerA - 200 > 0)) && (!hasBonus)) {
                if (groundF) {
                    flush(10);
                } else {
                    flush(12);
                }
                timerA += 41;
                if (timerA > 200) {
                    int t = timerA;
                    int id;
                    int cost;
                    if (source.frontWheel.onObject) {
                        id = 31;
                        cost = computeCost(31, t);
                        value = applyRate(cost);
                        setCurrent(10);
                    } else {
                        id = 22;
                        cost = computeCost(22, t);
                        value = applyRate(cost);
                        setCurrent(12);
                    }
                    if (Game.finishMode == 2) {
                        int j = LEVEL_STEPS[Game.clamp(progress / 6553600, 0, LEVEL_STEPS.length - 1)];
                        progress += (200 * (int) (((long) id << 16) / 24L * timerA / 1000L)) / j;
                    }
                    Game.updatePopup(Game.spriteId(currentId), value, this);
                }
            } else if (timerA > 200) {
                if (currentId == 10) {
                    value = computeCost(31, timerA);
                } else {
                    value = computeCost(22, timerA);
                }
                if (!activeF && !activeE) {
                    defer(value);
                } else {
                    addStreak(value);
                    deferredValue = 0;
                    deferred = false;
                    Game.updatePopup(Game.spriteId(currentId), applyRate(value), this);
                    Game.sync(this);
                    setCurrent(0);
                    timerA = 0;
                }
            } else {
                timerA = 0;
            }

            if (!activeF && activeE && ((source.speed > 32768) || (timerB - 200 > 0)) && (!hasBonus)) {
                if (groundF) {
                    flush(11);
                } else {
                    flush(13);
                }

                timerB += 41;

                if (timerB > 200) {

                    int t = timerB;
                    int id;
                    int amount;
                    if (source.rearWheel.onObject) {
                        id = 28;
                        amount = computeCost(28, t);
                        value = applyRate(amount);
                        setCurrent(11);

                    } else {
                        id = 20;
                        amount = computeCost(20, t);
                        value = applyRate(amount);
                        setCurrent(13);
                    }

                    if (Game.finishMode == 2) {
                        int j = LEVEL_STEPS[Game.clamp(progress / 6553600, 0, LEVEL_STEPS.length - 1)];
                        progress += (200 * (int) (((long) id << 16) / 24L * timerB / 1000L)) / j;
                    }
                    Game.updatePopup(Game.spriteId(currentId), value, this);
                }
            } else if (timerB > 200) {
                if (currentId == 11) {
                    value = computeCost(28, timerB);
                } else {
                    value = computeCost(20, timerB);
                }

                if (!activeF && !activeE) {
                    defer(value);
                } else {

                    addStreak(value);
                    deferredValue = 0;
                    deferred = false;
                    Game.updatePopup(Game.spriteId(currentId), applyRate(value), this);
                    Game.sync(this);
                    setCurrent(0);
                    timerB = 0;
                }
            } else {
                timerB = 0;
            }
        }

        updateState();
    }

    public final int combinedScore() {
        return Game.combine(timerA, timerB) / 6;
    }
}
