import javax.microedition.lcdui.Graphics;

/**
 * Screen backgrounds for the loading and end screens: placeholder plain colours, one per
 * background number (only 0 is used).
 */
public final class Background {
    private static final int[] colours = new int[]{0x101828};

    static void draw(Graphics g, int n) {
        g.setColor(colours[n]);
        g.fillRect(0, 0, Display.width, Display.height);
    }
}
