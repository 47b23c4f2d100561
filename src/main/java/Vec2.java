/**
 * Integer 2D vector that scales, dots and normalizes through Game's fixed-point helpers. add,
 * subtract, scale and normalize change this vector and return it for chaining; plus, minus and
 * scaled return a new Vec2 and leave this one unchanged.
 */
final class Vec2 {
    public int x;
    public int y;

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public final int dot(Vec2 v) {
        return Game.fixedMul(x, v.x) + Game.fixedMul(y, v.y);
    }

    public final Vec2 add(Vec2 v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public final Vec2 plus(Vec2 v) {
        return new Vec2(x + v.x, y + v.y);
    }

    public final Vec2 subtract(Vec2 v) {
        x -= v.x;
        y -= v.y;
        return this;
    }

    public final Vec2 minus(Vec2 v) {
        return new Vec2(x - v.x, y - v.y);
    }

    public final Vec2 scale(int factor) {
        x = Game.fixedMul(x, factor);
        y = Game.fixedMul(y, factor);
        return this;
    }

    public final Vec2 scaled(int factor) {
        return new Vec2(Game.fixedMul(x, factor), Game.fixedMul(y, factor));
    }

    /**
     * Returns a long, so large components can be squared without being cut down to int range.
     */
    public final long squaredLength() {
        return Game.squaredLength(x, y);
    }

    /**
     * Divides each component by the root of the squared length, giving unit length in the same
     * fixed-point scale.
     */
    public final Vec2 normalize() {
        int length = Game.sqrt(Game.squaredLength(x, y));
        x = Game.fixedDiv(x, length);
        y = Game.fixedDiv(y, length);
        return this;
    }
}
