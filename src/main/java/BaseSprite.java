import javax.microedition.lcdui.Graphics;

/**
 * The hero's base: sprite, overlay, health, speeds and the tile collision that Player builds on.
 * Speeds are in units per second, velocities in units per step.
 */
public abstract class BaseSprite extends Actor {
    Sprite sprite;
    Sprite overlay;
    int health;
    int maxHealth;
    int lastHealth;
    int speedX;
    int velocityX;
    int velocityY;
    int maxSpeed;
    int verticalSpeed;
    int walkSpeed;
    int prevState;
    boolean facingRight;
    boolean onGround;
    boolean flipPending;
    boolean bounceReady;
    boolean turnRequest;
    int holdTimer;
    int actionTimer;
    int kind;
    Effect activeEffect;
    int moveDir;
    int spriteWidth;
    int spriteHeight;
    int scrollX;
    int scrollY;
    boolean dying;

    /**
     * True when the feet stand on a solid, platform or damage tile while not rising; the feet are
     * snapped to the tile's top. bounceReady tells that it is not a platform.
     */
    protected boolean isGrounded() {
        if (velocityY < 0) {
            return false;
        }
        int tile = Game.stage.tileAt(posX >> 10, posY >> 10) & 0xFF;
        if (tile == 0) {
            return false;
        }
        posY = posY >> 10 << 10;
        bounceReady = tile != 2;
        return true;
    }

    /**
     * Tests for a solid tile touching the body at its middle height on either side and pushes the
     * body out of it, so that it stays touching. moveDir
     * is 2 when blocked at +x, 1 at -x and 0 when free; turnRequest is a block in the air.
     */
    protected boolean isBlocked() {
        int half = spriteWidth << 4;
        int row = (posY - (spriteHeight << 4)) >> 10;
        moveDir = 0;
        if (Game.stage.tileAt((posX + half + 1) >> 10, row) == 1) {
            posX = ((posX + half + 1) >> 10 << 10) - half - 1;
            moveDir = 2;
        } else if (Game.stage.tileAt((posX - half - 1) >> 10, row) == 1) {
            posX = (((posX - half - 1) >> 10) + 1 << 10) + half;
            moveDir = 1;
        }
        turnRequest = moveDir != 0 && !onGround;
        return moveDir != 0;
    }

    protected void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Runs the sprites, aims the camera at the body's middle and takes the body size from the
     * current animation.
     */
    protected void animate(int dt, int x, int y) {
        sprite.update(dt);
        if (overlay.isActive()) {
            overlay.update(dt);
        }
        scrollX = x;
        scrollY = y - (spriteHeight << 4);
        halfWidth = spriteWidth >> 1;
        radius = spriteHeight;
        dying = state == 27;
    }

    /** The sprite, the overlay while it plays, and the attack effect while it flies. */
    protected void renderFrame(Graphics graphics) {
        int x = Game.stage.toScreenX(posX);
        int y = Game.stage.toScreenY(posY);
        sprite.draw(graphics, x, y);
        if (overlay.isActive() && !overlay.isFinished()) {
            overlay.draw(graphics, x, y);
        }
        if (activeEffect != null) {
            activeEffect.draw(graphics);
        }
    }
}
