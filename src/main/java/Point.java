import javax.microedition.lcdui.Graphics;

/**
 * A stage object: position in units (posY at the feet), power, and a looping Sprite of resource 20
 * whose animation is the object's type. State 0 not set up, 1 alive, 21 just hit the hero (back to
 * 1 after 500 ms), 27 dying (the animation plays once), 28 gone. Subclasses move in move().
 */
public class Point extends Actor {
    int type;
    int power;
    int damage;
    boolean touching;
    Trigger trigger;
    Sprite sprite;
    int fullPower;
    int baseX;
    int baseY;
    int angle;
    int timer;

    Point(int type) {
        this.type = type;
        fullPower = 2;
        damage = 2;
    }

    public void init(int x, int y) {
        setPosition(x, y);
        state = 1;
        power = fullPower;
        angle = 0;
        timer = 0;
        Resources.load(20, 0);
        sprite = new Sprite(20, 0);
        sprite.play(type, true, 0);
        sprite.computeBounds();
        halfWidth = Sprite.bounds[4] / 2;
        radius = Sprite.bounds[5];
    }

    public void update(int dt, int scale, int heroX, int heroY) {
        if (state == 0 || state == 28) {
            return;
        }
        sprite.update(dt);
        if (state == 27) {
            if (sprite.isFinished()) {
                state = 28;
            }
            return;
        }
        if (state == 21) {
            timer += dt;
            if (timer >= 500) {
                state = 1;
            }
        }
        move(dt, scale, heroX, heroY);
    }

    /**
     * Moves the object one step; still objects keep the default, which does nothing.
     */
    void move(int dt, int scale, int heroX, int heroY) {
    }

    public void render(Graphics g) {
        if (state != 0 && state != 28) {
            sprite.draw(g, Game.stage.toScreenX(posX), Game.stage.toScreenY(posY));
        }
    }

    public void releaseResources() {
        Resources.unload(20, 0);
        sprite = null;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void setState(int s) {
        state = s;
        timer = 0;
    }

    public int getType() {
        return type;
    }

    /**
     * An object that is not set up yet takes no part in contact and hits.
     */
    public boolean isSolid() {
        return state != 0;
    }

    public boolean isAlive() {
        return state != 0 && state != 27 && state != 28;
    }

    public boolean canFire() {
        return false;
    }

    /**
     * Moves the object and the centre its movement pattern runs around.
     */
    public void setPosition(int x, int y) {
        posX = baseX = x;
        posY = baseY = y;
    }

    public void setGround(int y) {
        hurt(1);
    }

    public void setAction(int level) {
        hurt(level + 1);
    }

    public int getDamage() {
        return damage;
    }

    /**
     * Takes power; at 0 the object dies and plays its animation once. Objects with no power
     * (signs) are not hurt.
     */
    void hurt(int amount) {
        if (power > 0) {
            power -= amount;
            if (power <= 0) {
                power = 0;
                state = 27;
                sprite.play(type, false, 0);
            }
        }
    }
}
