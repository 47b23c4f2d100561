import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    public static int keys;
    public static int frameFactor = 12;
    private static int frameDelay;
    private static boolean initialized;
    private static volatile Thread thread;
    private static volatile boolean paused;
    private static int frameTime;
    private static int smoothedLag;

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    public final synchronized void startThread() {
        (thread = new Thread(this)).start();
    }

    public final synchronized void stopThread() {
        thread = null;
        notify();
    }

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
                while (paused && thisThread == thread)
                    try {
                        wait();
                    } catch(Exception ex) {
                        continue;
                    }
            }
            if (paused)
                continue;
            long currentTime = System.currentTimeMillis();
            frameTime = (int)(currentTime - lastTime);
            synchronized(this) {
                Game.tick();
            }
            lastTime = currentTime;
            if (thisThread != thread)
                break;

            repaint();
            serviceRepaints();
            long timeDiff = System.currentTimeMillis() - currentTime;
            // smoothed frame cost in 16.16 fixed point picks 12 or 24 fps
            smoothedLag += ((timeDiff << 16) - smoothedLag) / frameFactor;
            if (smoothedLag >> 16 > 62) {
                frameFactor = 12;
                frameDelay = 1000 / frameFactor;
            } else
            if (smoothedLag >> 16 < 41) {
                frameFactor = 24;
                frameDelay = 1000 / frameFactor;
            }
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

    public final int getGameAction(int keyCode) {
        switch (keyCode) {
        default:
            return super.getGameAction(keyCode);

        case 50: // '2'
            return 1;

        case 52: // '4'
            return 2;

        case 56: // '8'
            return 6;

        case 54: // '6'
            return 5;

        case 53: // '5'
            return 8;
        }
    }

    public static final int toKeyMask(int i) {
        int j = Game.canvas.getGameAction(i);
        if (j == 1)
            return 1;
        if (j == 6)
            return 2;
        if (j == 5)
            return 8;
        if (j == 2)
            return 4;
        return j != 8 ? 0 : 16;
    }

    public final synchronized void keyPressed(int i) {
        if (i == -6) {
            Game.softKeyPressed(0);
        } else
        if (i == -7)
            Game.softKeyPressed(1);
        else {
            keys |= toKeyMask(i);
            Game.keyPressed(i);
        }
    }

    public final void keyReleased(int i) {
        keys &= ~toKeyMask(i);
    }

    public final synchronized void hideNotify() {
        pauseGame();
    }

    public final synchronized void showNotify() {
        resumeGame();
    }

    static  {
        frameDelay = 1000 / frameFactor;
        initialized = false;
        paused = false;
    }
}
