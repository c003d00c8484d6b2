/**
 * Types 7, 8, 9: a sign. It has no power, so it never hurts and hits do not remove it; fire beside
 * it (within a tile) shows its text.
 */
public class Mine extends Point {
    int textId;

    Mine(int type, int textId) {
        super(type);
        this.textId = textId;
        fullPower = 0;
        damage = 0;
    }

    public boolean touches(int x, int y) {
        return FixedMath.abs(x - posX) <= 1024 && FixedMath.abs(y - posY) < 1024;
    }

    public void detonate() {
        PauseCheck.start(textId, 0, Game.stage.toScreenX(posX), Game.stage.toScreenY(posY) - 20);
    }
}
