/**
 * Type 18: hops up to a tile above its ground and back, once a second.
 */
public class Bouncer extends Point {
    Bouncer() {
        super(18);
    }

    void move(int dt, int scale, int heroX, int heroY) {
        angle += FixedMath.mul(180 << 10, scale);
        posY = baseY - FixedMath.abs(FixedMath.sin(angle));
    }
}
