import javax.microedition.lcdui.Graphics;

/**
 * An attack effect of the hero: it starts at the hero and flies the way the hero faces. Types 0
 * and 1 are the fire attack (short and longer), 7, 8 and 9 the routes (long).
 */
public final class Effect {
    private final Player owner;
    private final int type;
    private Sprite sprite;
    private int x;
    private int y;
    private int direction;
    private int timeLeft;
    private int width;
    private int height;

    public Effect(Player owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public void init() {
        Resources.load(21, 0);
        sprite = new Sprite(21, 0);
    }

    public void release() {
        Resources.unload(21, 0);
        sprite = null;
    }

    public void trigger() {
        x = owner.posX;
        y = owner.posY;
        direction = owner.facingRight ? 1 : -1;
        timeLeft = type == 0 ? 250 : type == 1 ? 500 : 1000;
        sprite.play(type, true, owner.facingRight ? 0 : 2);
        sprite.computeBounds();
        width = Sprite.bounds[4];
        height = Sprite.bounds[5];
    }

    /** It flies 8 units a ms (8 tiles a second) until its time runs out. */
    public void update(int dt) {
        if (timeLeft > 0) {
            timeLeft -= dt;
            x += direction * 8 * dt;
            sprite.update(dt);
        }
    }

    public void draw(Graphics graphics) {
        if (timeLeft > 0) {
            sprite.draw(graphics, Game.stage.toScreenX(x), Game.stage.toScreenY(centreY()) + height / 2);
        }
    }

    /** The effect's box against the object's box, both in units. */
    public boolean hits(Point point) {
        int middle = centreY();
        return timeLeft > 0
                && FixedMath.abs(point.getX() - x) < (point.halfWidth << 5) + (width << 4)
                && middle + (height << 4) > point.getY() - (point.radius << 5)
                && middle - (height << 4) < point.getY();
    }

    public int offsetX() {
        return x;
    }

    public int offsetY() {
        return y;
    }

    private int centreY() {
        return y - (owner.spriteHeight << 4);
    }
}
