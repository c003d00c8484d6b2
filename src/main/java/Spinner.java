/**
 * Type 12: spins in place (turns to face the other way every half second). It never hurts (Game
 * skips type 12) but can be defeated.
 */
public class Spinner extends Point {
    Spinner() {
        super(12);
        damage = 0;
    }

    void move(int dt, int scale, int heroX, int heroY) {
        angle += FixedMath.mul(360 << 10, scale);
        sprite.setOrientation(FixedMath.sin(angle) < 0 ? 2 : 0);
    }
}
