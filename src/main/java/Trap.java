/**
 * Type 15: stands still; its Trigger hurts (3) a hero standing on the tiles above it, within its
 * tile column, while it is alive.
 */
public class Trap extends Point {
    Trap() {
        super(15);
    }

    public void init(int x, int y) {
        super.init(x, y);
        trigger = new Trigger(this, x - 512, y - 2048, x + 512, y, 3);
    }
}
