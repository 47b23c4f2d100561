/**
 * Holds one point for Verlet-style motion, where velocity is never stored but read as position
 * minus previousPosition. integrate advances a step under gravity and damping and clears the
 * contact flags; resolveContact, once contactPoint has been filled, moves the point there and
 * rewrites previousPosition so the next integrate carries the response velocity.
 */
final class Particle {
    public Vec2 position;
    public Vec2 previousPosition;
    public Vec2 contactPoint;
    public int groundKind;
    public boolean touching;
    public boolean onObject;
    public boolean pinned;
    public boolean movable;

    public Particle(int x, int y, boolean movable) {
        this.position = new Vec2(x, y);
        this.previousPosition = new Vec2(x, y);
        this.contactPoint = new Vec2(0, 0);
        this.pinned = false;
        this.groundKind = 0;
        this.movable = movable;
    }

    public Particle(int x, int y) {
        // by default make the particle movable
        this(x, y, true);
    }

    public final void integrate() {
        // Reset the per-step contact flags
        this.touching = false;
        this.onObject = false;

        int vx = this.position.x - this.previousPosition.x;
        int vy = this.position.y - this.previousPosition.y;

        // The old displacement is read into vx, vy before previousPosition is overwritten, so this
        // order matters.
        this.previousPosition.x = this.position.x;
        this.previousPosition.y = this.position.y;
        vx = vx + Game.gravityX;
        vy = vy + Game.gravityY;

        // Damping scales the whole velocity including the gravity just added.
        this.position.x += Game.fixedMul(Game.damping, vx);
        this.position.y += Game.fixedMul(Game.damping, vy);
    }

    public final void resolveContact(Vec2 normal) {
        this.touching = true;
        Vec2 velocity = this.position.minus(this.previousPosition);

        int vdotn = normal.dot(velocity);
        // Subtracting the normal component leaves the tangential part; this projection holds when
        // normal has fixed-point unit length.
        Vec2 vtan = velocity.minus(normal.scaled(vdotn));
        Vec2 vfric = vtan.scaled(Game.friction);
        // The response is velocity minus the normal component scaled by restitution minus the
        // tangential component scaled by friction.
        Vec2 vresponse = velocity.minus(normal.scaled(Game.fixedMul(vdotn, Game.restitution)).plus(vfric));

        position.copyFrom(contactPoint);
        // Placing previousPosition behind the contact point by the response makes the next
        // integrate move the particle by exactly that response.
        previousPosition = position.minus(vresponse);
    }
}
