import javax.microedition.lcdui.Graphics;

/**
 * Timed text with music: the intro, ending and sign texts. A text shows in a box centred at
 * x, y for 1500 ms + 60 ms a character, or until skip(). isShowing() is true while the text
 * shows, and Game moves on once it reports false.
 */
public final class PauseCheck {
    private static String text;
    private static int timeLeft;
    private static int centreX;
    private static int centreY;

    /** Plays music id, looping. */
    static void start(int musicId) {
        Sound.play(musicId, true);
    }

    /** Shows text textId at x, y; plays music id, looping, when it is above 0. */
    static void start(int textId, int musicId, int x, int y) {
        text = StringTable.get(textId);
        timeLeft = 1500 + 60 * text.length();
        centreX = x;
        centreY = y;
        if (musicId > 0) {
            Sound.play(musicId, true);
        }
    }

    static void update(int dt) {
        if (timeLeft > 0) {
            timeLeft -= dt;
        }
    }

    static boolean isShowing() {
        return text != null && timeLeft > 0;
    }

    static void skip() {
        timeLeft = 0;
    }

    static void finish() {
        text = null;
        timeLeft = 0;
    }

    static void render(Graphics g) {
        if (isShowing()) {
            TextRenderer.drawBox(g, text, centreX, centreY, 0, 0);
        }
    }

    static void reset() {
        finish();
        Sound.stop();
    }
}
