import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over one resource of Resources. Placeholder art: each animation is drawn
 * as a box of its size and colour (a shade lighter per frame), anchored bottom-centre, with a
 * dark mark on the side it faces (orientation 0 faces +x, 2 is mirrored and faces -x).
 * The data is fetched from Resources on every use, so the cache may be cleared at any time.
 */
public final class Sprite {
    /** computeBounds fills [4] with the width and [5] with the height (px). */
    static int[] bounds = new int[6];

    public int animation;
    private int id;
    private int arg;
    private int frame;
    private int time;
    private int orientation;
    private boolean loop;
    private boolean active;
    private boolean finished;

    Sprite(int id, int arg) {
        load(id, arg);
    }

    void load(int id, int arg) {
        this.id = id;
        this.arg = arg;
    }

    /** frames, frameMs, width, height, colour of the current animation. */
    private int[] data() {
        return Resources.get(id, arg)[animation];
    }

    void play(int anim, boolean loop, int orientation) {
        animation = anim;
        this.loop = loop;
        this.orientation = orientation;
        frame = 0;
        time = 0;
        active = true;
        finished = false;
    }

    /**
     * A looping animation wraps; a one-shot is finished once its last frame has run its time.
     */
    void update(int dt) {
        if (!active || finished) {
            return;
        }
        int[] a = data();
        time += dt;
        while (time >= a[1]) {
            time -= a[1];
            if (frame + 1 < a[0]) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                finished = true;
                time = 0;
                return;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    boolean isActive() {
        return active;
    }

    void stop() {
        active = false;
        finished = true;
    }

    void reset() {
        frame = 0;
        time = 0;
        active = false;
        finished = false;
    }

    int getFrame() {
        return frame;
    }

    void setOrientation(int o) {
        orientation = o;
    }

    void draw(Graphics g, int x, int y) {
        int[] a = data();
        int w = a[2];
        int h = a[3];
        int left = x - w / 2;
        int top = y - h;
        int k = frame * 12;
        g.setColor(Math.min(255, ((a[4] >> 16) & 255) + k), Math.min(255, ((a[4] >> 8) & 255) + k), Math.min(255, (a[4] & 255) + k));
        g.fillRect(left, top, w, h);
        int mw = w / 4 + 1;
        g.setColor(0x202020);
        g.fillRect(orientation == 2 ? left + 1 : left + w - mw - 1, top + h / 5, mw, h / 4 + 1);
    }

    void computeBounds() {
        int[] a = data();
        bounds[4] = a[2];
        bounds[5] = a[3];
    }
}
