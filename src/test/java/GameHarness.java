import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the real MIDlet once per JVM under MicroEmulator's Headless and drives Game by hand. */
abstract class GameHarness {
    static final int FIRE = 53, RIGHT = 54, UP = 50;

    /** What the program showed first, before any test moved on. */
    static Displayable firstScreen;

    static synchronized void start() throws Exception {
        if (GameMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameMIDlet.instance == null || Engine.canvas == null) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue("the MIDlet did not start", Engine.canvas != null);
            firstScreen = current();
        }
    }

    /** Waits until MicroEmulator's event thread has run every show/hide notification queued so far. */
    static void drain() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).callSerially(done::countDown);
            assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
        }
    }

    static Displayable current() throws InterruptedException {
        drain();
        return javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(Game.class, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(Game.class, name).set(null, value);
    }

    static int state() throws Exception {
        return (Integer) get("state");
    }

    static Player hero() throws Exception {
        return (Player) get("hero");
    }

    static Point[] sprites() throws Exception {
        return (Point[]) get("sprites");
    }

    /** Back to the main menu with fresh progress, no demo, no keys. */
    static void reset() throws Exception {
        start();
        drain();
        Engine.goTo(18);
        drain();
        Engine.delay = 0;
        Game.resetProgress();
        Game.allUnlocked = false;
        Game.shieldCheat = false;
        Game.showMenu = false;
        Game.waitingInput = false;
        set("wasTriggered", false);
        field(PauseMenu.class, "open").set(null, false);
        Display.keys[2] = false;
        Display.idleLimit = Display.stageLimit = Display.idleTicks = 0;
        Display.busy = false;
        Display.tickStep = 80;
        KeyState.clearKeys();
        PauseCheck.finish();
    }

    /** One 80 ms frame as Display runs it; action 101 is carried out, others are returned. */
    static int tick() throws Exception {
        int a = Game.step(80);
        KeyState.pressedMask = 0;
        if (a == 101) {
            Engine.goTo(101);
        }
        return a;
    }

    /** One frame while MicroEmulator's event thread waits, so no show/hide notice lands inside it. */
    static int tickHoldingEvents() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            return tick();
        } finally {
            hold.countDown();
        }
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Steps until c holds; fails after max frames. Returns the last nonzero action. */
    static int until(Cond c, int max, String what) throws Exception {
        int last = 0;
        for (int i = 0; i < max; i++) {
            if (c.ok()) {
                return last;
            }
            int a = tick();
            if (a != 0) {
                last = a;
            }
        }
        if (!c.ok()) {
            fail("timed out waiting for " + what + " (Game state " + state() + ")");
        }
        return last;
    }

    /** New stage i from the main menu up to play (117) with the hero standing (7). */
    static Player play(int i) throws Exception {
        reset();
        Game.setStage(i);
        Engine.goTo(100);
        return toPlay();
    }

    /** From a started game (100) on to play, skipping texts with fire. */
    static Player toPlay() throws Exception {
        drain();
        Game.waitingInput = false;
        Display.active = true;
        for (int n = 0; n < 400 && state() != 117; n++) {
            boolean text = (state() == 121 || state() == 122) && PauseCheck.isShowing();
            if (text) {
                press(FIRE);
            }
            tick();
            if (text) {
                release(FIRE);
            }
        }
        until(() -> state() == 117 && hero().state == 7, 200, "play");
        return hero();
    }

    static void press(int key) {
        Engine.canvas.keyPressed(key);
    }

    static void release(int key) {
        Engine.canvas.keyReleased(key);
    }

    /** Presses key, runs one frame, releases it. */
    static int tap(int key) throws Exception {
        press(key);
        int a = tick();
        release(key);
        return a;
    }

    /** Puts the hero's feet at tile (tx, ty) top, centred, standing. */
    static void place(Player p, int tx, int ty) {
        p.posX = (tx << 10) + 512;
        p.posY = ty << 10;
    }
}
