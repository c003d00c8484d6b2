/*
 * Display is the canvas and frame loop. run() ticks about every 50 ms and, while holding the
 * canvas lock, either counts down Engine.delay or calls Game.step. Any action that step returns is
 * held until the delay has run out and is then passed to Engine.goTo. paint draws Game's screen,
 * then the banner, then a slice of the soft-key label. Key events turn key codes into bits in
 * KeyState's held and pressed masks. Game reads the static fields for screen size, idle time and
 * demo settings.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and frame loop: screen size, keys, demo settings and the saved progress.
 */
public final class Display extends Canvas implements Runnable {
    static int width;
    static int height;
    /** keys[2] is demo mode. */
    static boolean[] keys = new boolean[3];
    /** Demo plays. */
    static int lives;
    /** A key is held. */
    static boolean busy;
    /** ms since the last key press. */
    static int idleTicks;
    /** The last frame's ms. */
    static long tickStep;
    static int idleLimit;
    static int stageLimit;
    /** The canvas is shown. */
    static boolean active;
    /** The next paint clears the screen first. */
    static boolean needsRedraw;

    Display() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        KeyState.softKeys = new Label(StringTable.lookup(33554800));
    }

    static void reset() {
        KeyState.clearKeys();
        busy = false;
        idleTicks = 0;
        needsRedraw = true;
    }

    static void saveProgress() {
        try {
            // The progress is written to memory first, so the record store only ever receives a
            // complete array.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Game.save(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // A new store takes the record as record 1, the first id RecordStore hands out. Each
            // later save overwrites that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The progress is kept for this run only.
        }
    }

    /** One frame every 50 ms; the frame's work is done holding this canvas's lock. */
    public void run() {
        long last = System.currentTimeMillis();
        int action = 0;
        while (true) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                // delta runs from the start of the previous frame to the start of this one, so it
                // includes the sleep.
                int delta = (int) (now - last);
                tickStep = delta;
                if (Engine.delay > 0) {
                    Engine.delay -= delta;
                } else {
                    // No step runs while an action is pending. For example, step sets a delay of
                    // 500 and returns 18. The loop then counts the delay down over about ten 50 ms
                    // frames and calls goTo(18) on the first frame after it reaches zero.
                    if (action == 0 && Engine.mode != 0 && !Game.showMenu) {
                        action = Game.step(delta);
                    }
                    // Pressed bits are cleared after each step, so a press is seen by one step
                    // only.
                    KeyState.pressedMask = 0;
                    if (action != 0 && Engine.delay <= 0) {
                        int next = action;
                        action = 0;
                        Engine.goTo(next);
                    }
                }
            }
            last = now;
            repaint();
            try {
                // The sleep tops the frame up to 50 ms but never goes below 10 ms. A frame whose
                // work took 45 ms still sleeps 10.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        Game.render(graphics);
        if (TextRenderer.showBanner) {
            TextRenderer.draw(graphics);
        }
        if (KeyState.softKeyMode != 0) {
            // The clip shows only the rightmost third of the screen. In mode 2 that third shows
            // the label's first third; in other modes it shows the label's middle third. For
            // example, with a label 90 wide on a 240 screen, mode 2 draws from 210 and mode 1
            // draws from 180.
            int third = KeyState.softKeys.getWidth() / 3;
            int left = width - third * (KeyState.softKeyMode == 2 ? 1 : 2);
            graphics.setClip(width - third, 0, third, height);
            KeyState.softKeys.draw(graphics, left, height, Graphics.BOTTOM | Graphics.LEFT, 0);
            graphics.setClip(0, 0, width, height);
        }
    }

    protected void showNotify() {
        active = true;
    }

    /** A hidden canvas gets no key releases, so the held keys are let go. */
    protected void hideNotify() {
        active = false;
        KeyState.clearKeys();
        Game.waitingInput = true;
    }

    protected void keyPressed(int keyCode) {
        // Keys are added to both the held mask and this frame's pressed mask.
        int bits = bitsOf(keyCode);
        KeyState.keyMask |= bits;
        KeyState.pressedMask |= bits;
        busy = true;
        idleTicks = 0;
    }

    protected void keyReleased(int keyCode) {
        KeyState.keyMask &= ~bitsOf(keyCode);
        // busy stays true while any mapped bit is still held.
        busy = KeyState.keyMask != 0;
    }

    /** Each arrow moves the hero that way on screen. */
    private int bitsOf(int keyCode) {
        switch (keyCode) {
            case KEY_NUM6:
                return 32 | 16384;
            case KEY_NUM4:
                return 64 | 65536;
            case KEY_NUM2:
                return 256 | 262144;
            case KEY_NUM8:
                return 128 | 4096;
            case KEY_NUM5:
                return 16 | 32768;
            case KEY_NUM0:
                return 1024;
            case KEY_STAR:
                return 512;
            case KEY_NUM9:
                return 524288;
            case KEY_NUM7:
                return 131072;
            // These codes give the bits that Game.step reads as confirm and cancel.
            case -6:
                return 2097152;
            case -7:
                return 16777216;
        }
        // Codes not matched above fall back to the phone's game actions, and a code with neither a
        // match nor a game action maps to no bits.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Not a key of this phone.
        }
        switch (gameAction) {
            case RIGHT:
                return 32 | 16384;
            case LEFT:
                return 64 | 65536;
            case UP:
                return 256 | 262144;
            case DOWN:
                return 128 | 4096;
            case FIRE:
                return 16 | 32768;
        }
        return 0;
    }
}
