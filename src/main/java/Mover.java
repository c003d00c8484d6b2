/**
 * Types 1, 10, 11 by pattern: 0 paces across one tile either side of its start, 1 rises two tiles
 * above its start and comes back down, 2 circles (radius one tile) through its start. One turn
 * takes 4 s.
 */
public class Mover extends Point {
    int pattern;

    Mover(int pattern) {
        super(pattern == 0 ? 1 : pattern == 1 ? 10 : 11);
        this.pattern = pattern;
    }

    void move(int dt, int scale, int heroX, int heroY) {
        angle += FixedMath.mul(90 << 10, scale);
        if (pattern != 1) {
            posX = baseX + FixedMath.sin(angle);
        }
        if (pattern != 0) {
            posY = baseY - 1024 + FixedMath.cos(angle);
        }
    }
}
