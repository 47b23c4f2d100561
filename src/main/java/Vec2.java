final class Vec2 {
    public int x;
    public int y;

    public Vec2(int i, int j) {
        x = i;
        y = j;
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

    public final Vec2 scale(int i) {
        x = Game.fixedMul(x, i);
        y = Game.fixedMul(y, i);
        return this;
    }

    public final Vec2 scaled(int i) {
        return new Vec2(Game.fixedMul(x, i), Game.fixedMul(y, i));
    }

    public final long length() {
        return Game.squaredLength(x, y);
    }

    public final Vec2 normalize() {
        int i;
        i = Game.sqrt(Game.squaredLength(x, y));
        x = Game.fixedDiv(x, i);
        y = Game.fixedDiv(y, i);
        return this;
    }
}
