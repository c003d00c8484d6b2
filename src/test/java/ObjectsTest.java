/*
 * Loads stages through the harness, moves the hero or objects by hand, steps the game and checks
 * how objects and hero affect each other. Each test calls start(), then play(n) for a stage and
 * its hero. It advances with tick(), tap(), press()/release(), or until() given a condition, a
 * limit and a message.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Stage objects against the hero: contact damage, melee, route effects, killAll and bullets. */
public class ObjectsTest extends GameHarness {
    @Test
    public void anEnemyHurtsTheHeroOnContact() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            Point walker = sprites()[1];
            hero.posX = walker.getX();
            hero.posY = walker.getY();
            tick();
            // The hero starts at 20 health, so one tick of overlap costs exactly one hit of the
            // walker's damage.
            assertEquals(20 - walker.getDamage(), hero.health);
            assertEquals(22, hero.state);
            assertEquals(21, walker.state);
        }
    }

    @Test
    public void meleeBesideAnEnemyDefeatsIt() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            Point walker = sprites()[1];
            // One tile (1024 units) to the left on the same row, close enough for a melee hit.
            hero.posX = walker.getX() - 1024;
            hero.posY = walker.getY();
            tick();
            // Two taps take the walker's power from 1 to 0. Waiting for animPending to clear lets
            // each tap start a fresh attack.
            for (int power = 1; power >= 0; power--) {
                tap(FIRE);
                assertEquals(power, walker.power);
                until(() -> !hero.animPending, 20, "attack end");
            }
            // At zero power the walker goes to state 27 and later 28, and the hero takes no
            // damage.
            assertEquals(27, walker.state);
            until(() -> walker.state == 28, 20, "enemy gone");
            assertEquals(20, hero.health);
        }
    }

    @Test
    public void routeEffectsWearDownAnEnemy() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            Point walker = sprites()[1];
            place(hero, 22, 8);
            tick();
            hero.effects[0].trigger();
            until(() -> walker.power == 1, 20, "effect hit");
            // Setting routeCount to 1 gives one charged route. Holding FIRE uses it, and
            // routeCount reaching 0 shows it is spent.
            hero.routeCount = 1;
            hero.routeIndex = 0;
            press(FIRE);
            until(() -> hero.state == 2, 20, "charged route");
            until(() -> hero.routeCount == 0, 40, "route used");
            release(FIRE);
            until(() -> walker.state == 27, 20, "route hit");
            until(() -> walker.state == 28, 20, "enemy gone");
        }
    }

    @Test
    public void killAllStageOpensItsExitOnceEveryObjectIsGone() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(5);
            place(hero, 27, 9);
            tick();
            tick();
            assertEquals(117, state());
            assertFalse((Boolean) get("levelDone"));
            for (Point s : sprites()) {
                s.setState(28);
            }
            // Once every sprite is in state 28, one tick sets levelDone and the next moves hero
            // and game to new states.
            tick();
            assertTrue((Boolean) get("levelDone"));
            tick();
            assertEquals(34, hero.state);
            assertEquals(109, state());
        }
    }

    @Test
    public void theGhostFiresBulletsAndTheLevelIsClearWhenNoneIsActive() throws Exception {
        start();
        synchronized (Engine.canvas) {
            play(0);
            assertFalse(Game.isLevelClear());
            play(5);
            assertTrue(sprites()[0] instanceof Ghost);
            assertTrue(Game.isLevelClear());
            Point[] bullets = (Point[]) get("bullets");
            // Stage 5 starts clear, is not clear while a bullet is in state 1, and is clear again
            // once that bullet reaches 28.
            until(() -> bullets[0].state == 1, 40, "a bullet");
            assertFalse(Game.isLevelClear());
            until(Game::isLevelClear, 40, "the bullet to land");
            assertEquals(28, bullets[0].state);
        }
    }
}
