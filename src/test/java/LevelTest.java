/*
 * Plays whole levels through Ride, which sets held keys and calls Game.tick as the canvas would,
 * and checks crash and respawn, restart on too few points, passing to the next level and each
 * level mode's rule for the multiplier. All tests share Game's static state; each begins with
 * Ride.start, which loads the level and resets the one BikeGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    @Test
    public void landingMidTrickCrashesLosesThePointsAndPutsTheBikeBack() {
        BikeGame bike = Ride.start(0);
        Ride.toTakeOff(bike);
        // '3' queues trick 3, the Can Can worth 150, which ends on pose 1 and pays within these
        // ticks.
        Game.keyPressed('3');
        Ride.ticks(10, 0);
        assertTrue(bike.tally.total >= 150);
        // '1' queues the held Superman, so the bike is still mid-trick when it lands; state 6 is
        // the crash.
        Game.keyPressed('1');
        assertTrue(Ride.until(() -> bike.state == 6, 100, 0));
        int crashX = bike.rearWheel.position.x;
        assertEquals(0, bike.tally.total);
        Ride.ticks(20, 0);
        assertTrue("rider down", Game.terrainHeight(bike.cameraPos.x) - bike.cameraPos.y < 1 << 16);
        assertTrue(Ride.until(() -> bike.state == 0, 30, 0));
        assertTrue(bike.rearWheel.position.x < crashX);
        // Level 0's respawn points are 0, 60, 160, 300 and 316, so this crash lies between 60 and
        // 160.
        assertEquals(60, Ride.units(bike.rearWheel.position.x));
        assertEquals(Game.terrainHeight(bike.rearWheel.position.x), bike.rearWheel.position.y);
    }

    @Test
    public void dropOfOver80UnitsCrashes() {
        BikeGame bike = Ride.start(0);
        assertTrue(Ride.until(() -> bike.state == 6, 1000, 0));
        // Only the 110 unit wall on level 0's course drops more than 80 units, and the bike comes
        // back at the last respawn point, 316.
        assertTrue(Game.terrainHeight(bike.cameraPos.x) - bike.cameraPos.y > 80 << 16);
        assertTrue(Ride.until(() -> bike.state == 0, 60, 0));
        assertEquals(316, Ride.units(bike.rearWheel.position.x));
    }

    @Test
    public void tooFewPointsAtTheFinishRestartTheLevel() {
        BikeGame bike = Ride.start(0);
        assertTrue(Ride.until(() -> bike.state == 12, 1000, 0));
        // With no tricks the total is 0, not above the target of 200, so rank 0 restarts level 0
        // at its first respawn point.
        assertEquals(0, Game.rankFor(bike.tally.total));
        assertTrue(Ride.until(() -> bike.state == 0, 60, 0));
        assertEquals(0, Game.levelNumber);
        assertEquals(0, Ride.units(bike.rearWheel.position.x));
    }

    @Test
    public void jumpContestMultipliesByTheComboAndPassesToTheNextLevel() {
        BikeGame bike = Ride.start(1);
        // This hop and tailwhip happen near x = 0, before level 1's contest zone from 110 to 200
        // units.
        Ride.hopAndWhip();
        Ride.ticks(40, 0);
        assertEquals("no points outside the zone", 0, bike.tally.total);
        Ride.toTakeOff(bike);
        Game.keyPressed('3');
        Ride.ticks(10, 0);
        Game.keyPressed('9');
        Ride.ticks(10, 0);
        int tricks = bike.tally.total;
        assertTrue(Ride.until(() -> bike.tally.progress > 0, 200, 0));
        assertEquals(2 * tricks, bike.tally.total);
        assertTrue(Ride.until(() -> bike.state == 11, 200, 0));
        assertTrue(Ride.until(() -> Game.levelNumber == 2, 60, 0));
    }

    @Test
    public void styleLevelWheeliesFillTheMultiplier() {
        BikeGame bike = Ride.start(0);
        Ride.ticks(30, 1);
        assertEquals(0, bike.tally.progress);
        bike = Ride.start(2);
        Ride.ticks(30, 1);
        assertTrue(bike.tally.progress > 0);
    }

    @Test
    public void objectsLevelEmptiesTheMultiplierOnPlainGround() {
        BikeGame bike = Ride.start(3);
        // Progress 6553600 is 100.0, one full multiplier step; it survives on the object and is
        // emptied one tick after the rear wheel touches plain ground.
        assertTrue(Ride.until(() -> bike.rearWheel.onObject && bike.frontWheel.onObject, 600, 0));
        bike.tally.progress = 6553600;
        Ride.ticks(5, 0);
        assertEquals(6553600, bike.tally.progress);
        assertTrue(Ride.until(() -> bike.rearWheel.touching && !bike.rearWheel.onObject, 100, 0));
        Ride.ticks(1, 0);
        assertEquals(0, bike.tally.progress);
    }

    @Test
    public void passingTheLastLevelStartsTheFirst() {
        BikeGame bike = Ride.start(3);
        assertTrue(Ride.until(() -> bike.rearWheel.onObject, 600, 0));
        // '#' queues trick 7, the Decade, worth 300, above level 3's target of 250; (3 + 1) % 4
        // then takes the game back to level 0.
        Game.keyPressed('#');
        assertTrue(Ride.until(() -> bike.state == 11, 1000, 0));
        assertTrue(Ride.until(() -> Game.levelNumber == 0, 60, 0));
    }
}
