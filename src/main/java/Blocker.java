/**
 * Type 5: stands still and hurts on contact.
 */
public class Blocker extends Point {
    Blocker() {
        super(5);
    }
}
