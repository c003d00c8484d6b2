/**
 * Type 0: falls at 4 tiles a second until the tile under it is solid, a platform or damage, or it
 * passes the stage bottom, then it is gone (28). One hit destroys it.
 */
public class Bullet extends Point {
    Bullet() {
        super(0);
        fullPower = 1;
    }

    void move(int dt, int scale, int heroX, int heroY) {
        posY += FixedMath.mul(4096, scale);
        int tile = Game.stage.tileAt(posX >> 10, posY >> 10) & 0xFF;
        if ((tile >= 1 && tile <= 4) || posY > Game.stage.getHeight() << 10) {
            state = 28;
        }
    }
}
