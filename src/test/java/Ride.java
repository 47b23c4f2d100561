// Drives the game as the canvas does: held keys in GameCanvas.keys, key presses, Game.tick().
final class Ride {
    static BikeGame start(int level) {
        // Game state is static and outlives a test, so keys and pause are cleared first; the same
        // BikeGame object comes back each time.
        GameCanvas.keys = 0;
        Game.setPaused(false);
        Game.startLevel(level);
        return Game.playerBike();
    }

    static void ticks(int n, int keys) {
        GameCanvas.keys = keys;
        for (int i = 0; i < n; i++)
            Game.tick();
        GameCanvas.keys = 0;
    }

    // ticks until the condition holds; false if it did not within max ticks
    static boolean until(java.util.function.BooleanSupplier condition, int max, int keys) {
        GameCanvas.keys = keys;
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++)
            Game.tick();
        GameCanvas.keys = 0;
        return condition.getAsBoolean();
    }

    static boolean inAir(BikeGame bike) {
        return !bike.rearWheel.touching && !bike.frontWheel.touching;
    }

    static int units(int fixed) {
        // Floors, so -0.5 units gives -1.
        return fixed >> 16;
    }

    // hold 4, let go to hop, then FIRE for the tailwhip
    static void hopAndWhip() {
        ticks(10, 4);
        ticks(1, 0);
        // 16 lands in the input's trick bits as trick 1, the tailwhip.
        ticks(1, 16);
    }

    // the first level's first jump: the bike in the air off its kicker
    static void toTakeOff(BikeGame bike) {
        // x > 100 is past level 0's kicker, which ends at 105.
        until(() -> units(bike.rearWheel.position.x) > 100 && inAir(bike), 400, 0);
    }
}
