/**
 * Type 19: drifts toward the hero at half a tile a second; canFire() is true once every 2 s of
 * update time while it is alive (Game drops a bullet under the first object when it fires).
 */
public class Ghost extends Point {
    int fireTimer;

    Ghost() {
        super(19);
        fullPower = 3;
    }

    void move(int dt, int scale, int heroX, int heroY) {
        fireTimer += dt;
        int step = FixedMath.mul(512, scale);
        posX += drift(heroX - posX, step);
        posY += drift(heroY - posY, step);
    }

    private static int drift(int d, int step) {
        return d > step ? step : d < -step ? -step : d;
    }

    public boolean canFire() {
        if (isAlive() && fireTimer >= 2000) {
            fireTimer -= 2000;
            return true;
        }
        return false;
    }
}
