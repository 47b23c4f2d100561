/*
 * Checks riding and physics through the same entry points the canvas uses: rolling on the ground,
 * leaning with keys 1 and 2, hopping with 4, braking with 8, pausing, the real game thread across
 * many pause and resume cycles under a headless emulator, the distance constraint on its own, and
 * wheel contact with object tops.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RidingTest {
    @Test
    public void rollsDownTheCourseOnItsWheels() {
        BikeGame bike = Ride.start(0);
        assertTrue(Ride.until(() -> Ride.units(bike.rearWheel.position.x) >= 90, 400, 0));
        assertEquals(0, bike.state);
        assertTrue("downhill", bike.rearWheel.position.y > 10 << 16);
        for (Particle wheel : new Particle[] {bike.rearWheel, bike.frontWheel})
            assertTrue(Math.abs(wheel.position.y - Game.terrainHeight(wheel.position.x)) < 6554);
    }

    @Test
    public void leansLiftOneWheel() {
        BikeGame bike = Ride.start(2);
        Ride.ticks(20, 1);
        assertEquals(8, bike.state);
        // 1 << 15 is half a unit; state 8 comes with key 1 held, state 9 with key 2.
        assertTrue("front up", Game.terrainHeight(bike.frontWheel.position.x) - bike.frontWheel.position.y > 1 << 15);
        Ride.ticks(60, 2);
        assertEquals(9, bike.state);
        assertTrue("back up", Game.terrainHeight(bike.rearWheel.position.x) - bike.rearWheel.position.y > 1 << 15);
    }

    @Test
    public void holdingFourAndLettingGoHops() {
        BikeGame bike = Ride.start(0);
        Ride.ticks(10, 4);
        assertEquals(2, bike.state);
        int ground = bike.rearWheel.position.y;
        Ride.ticks(10, 0);
        assertTrue(Ride.inAir(bike));
        assertTrue("a unit up", ground - bike.rearWheel.position.y > 1 << 16);
    }

    @Test
    public void brakingSlowsTheBike() {
        BikeGame rolling = Ride.start(0);
        Ride.ticks(120, 0);
        int free = rolling.rearWheel.position.x;
        BikeGame braking = Ride.start(0);
        Ride.ticks(120, 8);
        assertEquals(7, braking.state);
        // Both runs start from the same level reset, so 120 ticks with key 8 must end more than
        // one unit behind the free run.
        assertTrue(braking.rearWheel.position.x < free - (1 << 16));
    }

    @Test
    public void pauseHoldsTheGameUntilAKey() {
        BikeGame bike = Ride.start(0);
        Ride.ticks(5, 0);
        Game.softKeyPressed(0);
        int x = bike.rearWheel.position.x;
        Ride.ticks(20, 0);
        assertEquals(x, bike.rearWheel.position.x);
        // The first key only unpauses, so '3' queues no trick here.
        Game.keyPressed('3');
        Ride.ticks(5, 0);
        assertTrue(bike.rearWheel.position.x > x);
    }

    @Test
    public void theLoopRunsAgainAfterEachResume() throws Exception {
        // Starts a headless MicroEmulator so startApp can build the real canvas and its loop
        // thread.
        org.microemu.app.Headless.main(new String[0]);
        Game game = new Game();
        game.startApp();
        Thread.sleep(100);
        // The loop thread is found as the one with GameCanvas frames on its stack.
        Thread loop = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals("GameCanvas")))
                .findFirst().get().getKey();
        try {
            for (int i = 0; i < 200; i++) {
                long end = System.currentTimeMillis() + 2000;
                // TIMED_WAITING means the loop sleeps between frames; each round waits up to 2 s
                // for it.
                while (loop.getState() != Thread.State.TIMED_WAITING)
                    assertTrue("the loop runs again after resume " + i, System.currentTimeMillis() < end);
                GameCanvas.pauseGame();
                while (loop.getState() == Thread.State.TIMED_WAITING); // its frame wait ends, then it reads the flag
                Game.canvas.resumeGame();
            }
            // the host pauses and starts the MIDlet again; a key goes on
            game.pauseApp();
            // startApp after pauseApp takes the resumeGame branch; after a key the bike must roll
            // on within 500 ms.
            game.startApp();
            Game.canvas.keyPressed('3');
            int x = Game.playerBike().rearWheel.position.x;
            Thread.sleep(500);
            assertTrue("rolls on", Game.playerBike().rearWheel.position.x > x);
        } finally {
            game.destroyApp(true);
            loop.join(1000);
            // frameRate 12 gives the two updates per tick that the other tests count on.
            GameCanvas.frameRate = 12;
        }
    }

    @Test
    public void constraintKeepsItsLength() {
        Particle a = new Particle(0, 0);
        Particle b = new Particle(3 << 16, 4 << 16);
        DistanceConstraint c = new DistanceConstraint(a, b);
        // b starts 5 units from a (a 3-4-5 triangle); moving it 2 units right stretches the pair
        // to about 6.4, and eight solves must bring it back within 1/64 unit (1 << 10).
        b.position.x += 2 << 16;
        for (int i = 0; i < 8; i++)
            c.solve();
        assertEquals(5 << 16, Game.sqrt(a.position.minus(b.position).squaredLength()), 1 << 10);
    }

    @Test
    public void wheelsRestOnTheSurfaceAndKnowObjects() {
        BikeGame bike = Ride.start(3);
        assertFalse(bike.rearWheel.onObject);
        assertTrue(Ride.until(() -> bike.rearWheel.onObject && bike.frontWheel.onObject, 600, 0));
        assertEquals(1, bike.rearWheel.groundKind);
        // 1 << 12 allows 1/16 of a unit.
        assertEquals(Game.terrainHeight(bike.rearWheel.position.x), bike.rearWheel.position.y, 1 << 12);
    }
}
