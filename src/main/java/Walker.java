/**
 * Type 4: walks at a tile a second between the centres of tile columns a1 and a2 on its row,
 * facing the way it walks.
 */
public class Walker extends Point {
    int minX;
    int maxX;
    int dir = 1;

    Walker(int a1, int a2) {
        super(4);
        minX = (Math.min(a1, a2) << 10) + 512;
        maxX = (Math.max(a1, a2) << 10) + 512;
    }

    void move(int dt, int scale, int heroX, int heroY) {
        posX += dir * FixedMath.mul(1024, scale);
        if (posX >= maxX) {
            posX = maxX;
            dir = -1;
        } else if (posX <= minX) {
            posX = minX;
            dir = 1;
        }
        sprite.setOrientation(dir < 0 ? 2 : 0);
    }
}
