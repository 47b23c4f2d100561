/*
 * Checks how tricks pay: a trick that ends on pose 1 pays once when it finishes, a held trick pays
 * while held and keeps its points on landing, wheelies pay when they end and only past a minimum
 * length, flips count up, several tricks in one jump become a combo, and object tricks start only
 * on an object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrickTest {
    @Test
    public void tailwhipAfterAHopPaysOnceBackInTheRidingPose() {
        BikeGame bike = Ride.start(0);
        Ride.hopAndWhip();
        assertEquals(1, bike.actionId);
        assertEquals(0, bike.tally.total);
        // The tailwhip pays 250 only once its frames return to the riding pose, actionState 0.
        assertTrue(Ride.until(() -> bike.actionState == 0, 40, 0));
        assertEquals(250, bike.tally.total);
        Ride.ticks(10, 0);
        assertEquals(250, bike.tally.total);
    }

    @Test
    public void heldTrickPaysWhileHeldAndIsBankedOnLanding() {
        BikeGame bike = Ride.start(0);
        Ride.toTakeOff(bike);
        int before = bike.tally.total;
        Game.keyPressed('1');
        Ride.ticks(20, 0);
        assertEquals(2, bike.actionState);
        assertEquals(before, bike.tally.total);
        Game.keyPressed('1');
        assertTrue(Ride.until(() -> bike.actionState == 0, 20, 0));
        int held = bike.tally.total;
        assertTrue(held > before + 50);
        assertTrue(Ride.until(() -> !Ride.inAir(bike), 100, 0));
        Ride.ticks(20, 0);
        assertFalse(bike.state == 6);
        assertTrue(bike.tally.total >= held);
    }

    @Test
    public void wheeliePaysWhenItEnds() {
        BikeGame bike = Ride.start(2);
        Ride.ticks(30, 1);
        assertEquals(0, bike.tally.total);
        Ride.ticks(15, 0);
        assertTrue(bike.tally.total > 0);
    }

    @Test
    public void shortWheeliePaysNothing() {
        BikeGame bike = Ride.start(2);
        // 17 ticks are 34 updates of 41 ms, about 1.4 s of wheelie, which pays nothing, while 30
        // ticks does pay.
        Ride.ticks(17, 1);
        Ride.ticks(15, 0);
        assertEquals(0, bike.tally.total);
    }

    @Test
    public void backflipIsCountedAndTheSecondPaysDouble() {
        BikeGame bike = Ride.start(0);
        Ride.toTakeOff(bike);
        Ride.ticks(30, 1);
        assertEquals(20, bike.tally.total);
        Ride.ticks(20, 1);
        // 20 for the first backflip, then 40 more for the second, twice the first.
        assertEquals(60, bike.tally.total);
    }

    @Test
    public void twoTricksInOneJumpAreAComboOnLanding() {
        BikeGame bike = Ride.start(0);
        Ride.toTakeOff(bike);
        int before = bike.tally.total;
        Game.keyPressed('3');
        Ride.ticks(10, 0);
        Game.keyPressed('9');
        Ride.ticks(10, 0);
        int tricks = bike.tally.total;
        // Can Can 150 and Nac Nac 200 make 350; progress stays 0 until landing.
        assertTrue(tricks >= before + 350);
        assertEquals(0, bike.tally.progress);
        assertTrue(Ride.until(() -> bike.tally.progress > 0, 100, 0));
        assertTrue(bike.tally.total >= tricks);
    }

    @Test
    public void objectTricksStartOnlyOnAnObject() {
        BikeGame bike = Ride.start(3);
        // Off an object '#' is ignored and actionId stays 0.
        Game.keyPressed('#');
        Ride.ticks(5, 0);
        assertEquals(0, bike.actionId);
        assertTrue(Ride.until(() -> bike.rearWheel.onObject, 600, 0));
        Game.keyPressed('#');
        Ride.ticks(2, 0);
        assertEquals(7, bike.actionId);
        assertTrue(Ride.until(() -> bike.actionState == 0, 40, 0));
        assertEquals(300, bike.tally.total);
    }
}
