/**
 * Places each rig particle at origin plus weights[2i] along axisX and weights[2i+1] along axisY,
 * turning a flat pose table into world positions. weights must hold two entries per particle, and
 * the caller sets origin and axes first.
 */
final class PoseRig {
    private Particle points[];
    public int weights[];
    public Vec2 origin;
    public Vec2 axisX;
    public Vec2 axisY;

    public PoseRig(Particle points[]) {
        this.points = points;
    }

    public final void updatePoints() {
        // each point is origin + weights along the two rig axes
        for (int i = points.length; --i >= 0;) {
            int j = i * 2;
            Particle particle = points[i];
            particle.position.x = origin.x + Game.fixedMul(weights[j], axisX.x) + Game.fixedMul(weights[j + 1], axisY.x);
            particle.position.y = origin.y + Game.fixedMul(weights[j], axisX.y) + Game.fixedMul(weights[j + 1], axisY.y);
        }

    }
}
