/**
 * The danger area of a Trap: a box in units over the tiles above it, live while the trap is alive.
 */
public class Trigger {
    Point owner;
    int left;
    int top;
    int right;
    int bottom;
    int damage;

    Trigger(Point owner, int left, int top, int right, int bottom, int damage) {
        this.owner = owner;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.damage = damage;
    }

    public boolean applies(Player p) {
        return owner.isAlive() && p.getX() >= left && p.getX() <= right && p.getY() >= top && p.getY() <= bottom;
    }

    public int getDamage() {
        return damage;
    }
}
