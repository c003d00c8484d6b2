/*
 * Wraps one Image and draws it, either at its top-left corner or as one whole-image region with a
 * chosen anchor and transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed image (HUD parts, the soft-key strip), usually from StringTable.lookup.
 */
public final class Label {
    private Image image;

    Label(Image img) {
        image = img;
    }

    void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void draw(Graphics g, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    int getWidth() {
        return image.getWidth();
    }
}
