/**
 * The common base of the hero and the stage objects. posX and posY are in units (1024 a tile,
 * posY at the feet); halfWidth and radius are in px.
 */
public abstract class Actor {
    int posX;
    int posY;
    int state;
    int halfWidth;
    int radius;

    public int getState() {
        return state;
    }
}
