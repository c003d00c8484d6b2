import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The banner: a bordered box with word-wrapped, centred text, drawn by Display.paint while
 * showBanner is set. drawBox is shared with PauseCheck.
 */
public final class TextRenderer {
    static TextFont font = new TextFont();
    static boolean showBanner;

    private static final int MARGIN = 8;
    private static final int PAD = 4;
    private static int bannerX;
    private static int bannerY;
    private static int bannerW;
    private static int bannerH;
    private static String text;

    /**
     * x, y is the centre; a width or height of 0 fits the text. There is one style of box.
     */
    static void setBanner(int x, int y, int w, int h, int style) {
        bannerX = x;
        bannerY = y;
        bannerW = w;
        bannerH = h;
    }

    /** The banner shows text alone: the game passes no title and no extra line. */
    static void showText(String text, String title, String extra) {
        TextRenderer.text = text;
    }

    static void draw(Graphics g) {
        if (text != null) {
            drawBox(g, text, bannerX, bannerY, bannerW, bannerH);
        }
    }

    /**
     * A filled, bordered box centred at x, y (moved to stay on screen) with s wrapped to the
     * screen width less a margin, each line centred. w or h 0 fits the text.
     */
    static void drawBox(Graphics g, String s, int x, int y, int w, int h) {
        Vector lines = wrap(s, (w > 0 ? w : Display.width - 2 * MARGIN) - 2 * PAD);
        int lh = font.lineHeight();
        if (w == 0) {
            for (int i = 0; i < lines.size(); i++) {
                w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
            }
            w += 2 * PAD;
        }
        if (h == 0) {
            h = lines.size() * lh + 2 * PAD;
        }
        int left = Math.max(0, Math.min(Display.width - w, x - w / 2));
        int top = Math.max(0, Math.min(Display.height - h, y - h / 2));
        g.setColor(0x202048);
        g.fillRect(left, top, w, h);
        g.setColor(0xb0b0ff);
        g.drawRect(left, top, w - 1, h - 1);
        for (int i = 0; i < lines.size(); i++) {
            font.drawString(g, (String) lines.elementAt(i), left + w / 2, top + PAD + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Greedy word wrap: breaks at the last space that fits, at '\n', or inside a word too long
     * for a line.
     */
    private static Vector wrap(String s, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int n = s.length();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            char c;
            while (end < n && (c = s.charAt(end)) != '\n') {
                if (c == ' ') {
                    lastSpace = end;
                }
                width += font.charWidth(c);
                if (width > maxWidth && end > start) {
                    break;
                }
                end++;
            }
            if (end < n && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(s.substring(start, end));
            start = end;
            if (start < n && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                start++;
            }
        }
        return lines;
    }
}
