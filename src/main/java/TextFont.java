import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font: a small system font drawn in white. drawString works out the top-left
 * corner for HCENTER, VCENTER, RIGHT and BOTTOM itself, because lcdui refuses VCENTER for text.
 * It sets its own colour, since callers draw text straight over a box they just filled.
 */
public final class TextFont {
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    int lineHeight() {
        return font.getHeight();
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
