/**
 * Keeps two particles near the distance they had when the constraint was built, using integer
 * fixed-point math; each solve call moves both endpoints by equal and opposite amounts along the
 * line between them, so repeated calls converge rather than one call giving an exact fix.
 */
final class DistanceConstraint {
    private Particle first;
    private Particle second;

    private int restLength;
    private int restLengthSquared;

    public DistanceConstraint(Particle first, Particle second) {
        this.first = first;
        this.second = second;

        Vec2 p1 = first.position;
        Vec2 p2 = second.position;

        // Get the distance between them.
        this.restLength = Game.sqrt(Game.squaredLength(p1.x - p2.x, p1.y - p2.y));
        // Squaring the already rounded length lets solve avoid a square root on every call.
        this.restLengthSquared = (int) Game.square(restLength);
    }

    public final void solve() {
        int dx = this.first.position.x - this.second.position.x;
        int dy = this.first.position.y - this.second.position.y;
        int squaredDistance = (int) Game.squaredLength(dx, dy);
        // Fixed-point correction factor: rest^2 / (dist^2 + rest^2) - 0.5
        int k = Game.fixedDiv(restLengthSquared, restLengthSquared + squaredDistance) - 0x8000;
        // k is zero at rest length and negative when stretched, so the pair is pulled together;
        // for example dist² = 3·rest² gives k = 0.25 − 0.5 = −0.25, moving each particle a quarter
        // of the gap inward.
        int dx2 = Game.fixedMul(dx, k);
        int dy2 = Game.fixedMul(dy, k);
        this.first.position.x += dx2;
        this.first.position.y += dy2;
        this.second.position.x -= dx2;
        this.second.position.y -= dy2;
    }
}
