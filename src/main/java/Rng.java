/*
 * Holds one java.util.Random shared by the whole game.
 */
import java.util.Random;

public final class Rng {
    public static final Random random = new Random();
}
