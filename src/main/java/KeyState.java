/**
 * The keys: the bits held now and those pressed since the last frame (Display sets both), and the
 * soft-key label mode.
 */
public final class KeyState {
    static int keyMask;
    static int pressedMask;
    /** 0 shows no soft-key label; 2 and 8 pick a third of the softKeys strip. */
    static int softKeyMode;
    static Label softKeys;

    public static boolean isHeld(int bits) {
        return (keyMask & bits) != 0;
    }

    public static boolean isPressed(int bits) {
        return (pressedMask & bits) != 0;
    }

    public static void clearKeys() {
        keyMask = 0;
        pressedMask = 0;
    }

    public static void setMask(int mode) {
        softKeyMode = mode;
    }
}
