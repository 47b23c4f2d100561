/*
 * Runs the game loop on its own thread and turns key events into a bit mask. Each pass waits while
 * paused, calls Game.tick under the canvas lock, repaints and flushes the paint, then sleeps for
 * the rest of the frame. The frame rate switches between 12 and 24 fps from a smoothed measure of
 * how long each frame takes. The same lock guards paint and keyPressed, so those never run in the
 * middle of a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Held keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire.
     */
    public static int keys;
    public static int frameRate = 12;
    private static int frameDelay;
    private static boolean initialized;
    private static volatile Thread thread;
    private static volatile boolean paused;
    private static int frameTime;
    private static int smoothedLag;

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    /**
     * The loop keeps running only while thread still refers to the thread running it, so starting
     * a new thread retires the old one.
     */
    public final synchronized void startThread() {
        (thread = new Thread(this)).start();
    }

    /**
     * Clearing thread makes run exit, and notify wakes it if it is waiting, either while paused or
     * during the frame sleep.
     */
    public final synchronized void stopThread() {
        thread = null;
        notify();
    }

    /**
     * Clears held keys so nothing stays pressed after a pause.
     */
    public static synchronized void pauseGame() {
        paused = true;
        Game.onPause();
        keys = 0;
        Game.setPaused(true);
    }

    public final synchronized void resumeGame() {
        paused = false;
        notify();
        Game.onResume();
    }

    public final synchronized void paint(Graphics g) {
        Game.paint(g);
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        long lastTime = System.currentTimeMillis();
        while (thisThread == thread)  {
            synchronized(this) {
                // Exceptions from wait simply loop back and re-check the pause and stop
                // conditions.
                while (paused && thisThread == thread)
                    try {
                        wait();
                    } catch(Exception ex) {
                        continue;
                    }
            }
            // Re-checked because the wait loop also ends when the thread is stopped.
            if (paused)
                continue;
            long currentTime = System.currentTimeMillis();
            frameTime = (int)(currentTime - lastTime);
            synchronized(this) {
                Game.tick();
            }
            lastTime = currentTime;
            // Stops before repainting if stopThread ran during the tick.
            if (thisThread != thread)
                break;

            repaint();
            serviceRepaints();
            long timeDiff = System.currentTimeMillis() - currentTime;
            // smoothed frame cost in 16.16 fixed point picks 12 or 24 fps
            smoothedLag += ((timeDiff << 16) - smoothedLag) / frameRate;
            // Between 41 and 62 ms the rate is left unchanged. For example, at 12 fps a smoothed
            // 50 ms frame followed by a 74 ms frame moves the average to 52 ms.
            if (smoothedLag >> 16 > 62) {
                frameRate = 12;
                frameDelay = 1000 / frameRate;
            } else
            if (smoothedLag >> 16 < 41) {
                frameRate = 24;
                frameDelay = 1000 / frameRate;
            }
            // Sleeps off the rest of frameDelay (83 ms at 12 fps, 41 ms at 24 fps); a late frame
            // only yields.
            if ((timeDiff = frameDelay - timeDiff) > 0L)
                try {
                    synchronized(this) {
                        wait(timeDiff);
                    }
                } catch(Exception ex) { }
            else
                Thread.yield();
        }
    }

    /**
     * Maps the number keys 2, 4, 8, 6 and 5 to UP, LEFT, DOWN, RIGHT and FIRE; other keys use the
     * platform mapping.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
        default:
            return super.getGameAction(keyCode);

        case '2':
            return UP;

        case '4':
            return LEFT;

        case '8':
            return DOWN;

        case '6':
            return RIGHT;

        case '5':
            return FIRE;
        }
    }

    public static final int toKeyMask(int keyCode) {
        int action = Game.canvas.getGameAction(keyCode);
        if (action == UP)
            return 1;
        if (action == DOWN)
            return 2;
        if (action == RIGHT)
            return 8;
        if (action == LEFT)
            return 4;
        return action != FIRE ? 0 : 16;
    }

    /**
     * Key codes -6 and -7 go to softKeyPressed as 0 and 1 and never set bits in keys.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (keyCode == -6) {
            Game.softKeyPressed(0);
        } else
        if (keyCode == -7)
            Game.softKeyPressed(1);
        else {
            keys |= toKeyMask(keyCode);
            Game.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        keys &= ~toKeyMask(keyCode);
    }

    public final synchronized void hideNotify() {
        pauseGame();
    }

    public final synchronized void showNotify() {
        resumeGame();
    }

    static  {
        frameDelay = 1000 / frameRate;
        initialized = false;
        paused = false;
    }
}
