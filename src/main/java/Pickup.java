/**
 * Type 3: a still, harmless item; it takes no part in contact or hits.
 */
public class Pickup extends Point {
    Pickup() {
        super(3);
        damage = 0;
    }

    public boolean isSolid() {
        return false;
    }
}
