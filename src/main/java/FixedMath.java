/**
 * Fixed-point math with 1.0 = 1024. Angles for sin and cos are degrees << 10; mul takes a time
 * (ms << 10) or an angle (degrees << 20) as its second operand.
 */
public final class FixedMath {
    public static final int swingAngle = 60 << 20;

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 20);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 1024.0)) * 1024 + 0.5);
    }

    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 1024.0)) * 1024 + 0.5);
    }
}
