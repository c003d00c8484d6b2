/*
 * Plays stage 0 and others on their real maps to check hero movement, pick-ups, zones, signs and
 * the cheat keys. Each test starts a fresh game with play(), puts the hero on a tile with place(),
 * then steps frames and reads the hero's state codes and position. Positions are in units of 1024
 * per tile. For example, tile row 8 puts the feet at 8 << 10 = 8192.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** The hero in play on the real stages: moving, items, zones, signs and the cheat keys. */
public class HeroTest extends GameHarness {
    @Test
    public void heroWalksRightJumpsAndLands() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 4, 8);
            tick();
            // One frame first lets the hero settle on tile (4, 8) before the walk is measured.
            int x = hero.posX;
            press(RIGHT);
            for (int i = 0; i < 5; i++) {
                tick();
            }
            assertEquals(9, hero.state);
            release(RIGHT);
            // Five frames holding right must cover more than one tile (1024 units) in walking
            // state 9.
            assertTrue("walked " + (hero.posX - x), hero.posX - x > 1024);
            until(() -> hero.state == 7, 3, "stop");
            int ground = hero.posY;
            assertEquals(8 << 10, ground);
            tap(UP);
            assertEquals(15, hero.state);
            int top = ground;
            for (int i = 0; i < 40 && hero.state != 7; i++) {
                tick();
                top = Math.min(top, hero.posY);
            }
            // The jump (15) peaks between 1536 and 2048 units up, 1.5 to 2 tiles, and ends
            // standing (7) on the same row it left.
            assertTrue("rose " + (ground - top), ground - top >= 1536 && ground - top <= 2048);
            assertEquals(7, hero.state);
            assertEquals(ground, hero.posY);
        }
    }

    @Test
    public void heroClingsToAWallJumpsOffItCrouchesAndDropsThroughAPlatform() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 3, 8);
            tick();
            press(Canvas.KEY_NUM4);
            tick();
            tap(UP);
            // Holding 4 toward the wall at tile 3 and jumping leads to the wall cling, state 17,
            // which holds after the key is released.
            until(() -> hero.state == 17, 10, "wall cling");
            release(Canvas.KEY_NUM4);
            int wall = hero.posX;
            tick();
            assertEquals(17, hero.state);
            tap(UP);
            assertEquals(15, hero.state);
            assertTrue(hero.facingRight);
            // Jumping from the cling turns the hero right and carries it over half a tile (512)
            // off the wall.
            until(() -> hero.posX > wall + 512, 10, "leap off the wall");

            place(hero, 16, 8);
            until(() -> hero.state == 7, 20, "stand on the platform");
            press(Canvas.KEY_NUM8);
            until(() -> hero.state == 18, 3, "crouch");
            // Holding 8 on the platform at tile 16 crouches (18) with a sprite under 40 high, then
            // drops through (16).
            assertTrue(hero.spriteHeight < 40);
            until(() -> hero.state == 16, 20, "drop through");
            release(Canvas.KEY_NUM8);
            until(() -> hero.state == 7, 20, "land below");
            // The hero lands on the row below the platform: 9 << 10 = 9216.
            assertEquals(9 << 10, hero.posY);
        }
    }

    @Test
    public void heroSwingsOnTheRopeAndLetsGo() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 14, 8);
            // Ten frames let the hero settle near the rope at tile 14 before the two jumps that
            // catch it (13).
            for (int i = 0; i < 10; i++) {
                tick();
            }
            tap(UP);
            tick();
            tap(UP);
            assertEquals(13, hero.state);
            tick();
            assertEquals(13, hero.state);
            tap(Canvas.KEY_NUM8);
            // Pressing 8 on the rope lets go, and the hero falls (16).
            assertEquals(16, hero.state);
        }
    }

    @Test
    public void pickUpsCountCoinsHealOnlyWhenHurtAndKeepThreeRoutes() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 11, 8);
            tick();
            tick();
            // Two frames on tile 11 collect one coin.
            assertEquals(1, hero.coins);
            place(hero, 23, 8);
            tick();
            assertEquals(20, hero.health);
            hero.health = 10;
            tick();
            // The health item at tile 23 does nothing at full health (20); dropped to 10, the next
            // frame heals by 6 to 16.
            assertEquals(16, hero.health);

            hero = play(14);
            hero.routeCount = 1;
            place(hero, 13, 9);
            tick();
            assertEquals(2, hero.routeCount);
            place(hero, 19, 9);
            tick();
            assertEquals(3, hero.routeCount);
            // On stage 14, tiles (13,9) and (19,9) raise the route count from 1 to 3 and leave
            // routeIndex at 1.
            assertEquals(1, hero.routeIndex);
            place(hero, 10, 7);
            tick();
            assertEquals(3, hero.routeCount);
            // A third route item at (10,7) leaves both the count at 3 and the index unchanged.
            assertEquals(1, hero.routeIndex);
        }
    }

    @Test
    public void zonesSetTheRespawnAddALifeAndEndTheStage() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 24, 8);
            tick();
            place(hero, 4, 8);
            hero.restart();
            // Touching tile 24 moved the respawn there: restart puts the hero at (24 << 10) + 512
            // = 25088 on row 8.
            assertEquals((24 << 10) + 512, hero.posX);
            assertEquals(8 << 10, hero.posY);
            place(hero, 31, 8);
            tick();
            // Tile 31 on stage 0 ends the stage (109).
            assertEquals(109, state());

            hero = play(3);
            int lives = hero.lives;
            place(hero, 19, 9);
            tick();
            // On stage 3, tile (19,9) adds one life.
            assertEquals(lives + 1, hero.lives);
        }
    }

    @Test
    public void fireBesideASignShowsItsTextAndFireAgainSkipsIt() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            place(hero, 8, 8);
            tick();
            tap(FIRE);
            assertTrue(PauseCheck.isShowing());
            // Fire beside the sign at tile 8 shows text 570360065 through PauseCheck while the
            // hero keeps standing (7).
            assertEquals(StringTable.get(570360065), field(PauseCheck.class, "text").get(null));
            assertEquals(7, hero.state);
            tap(FIRE);
            assertFalse(PauseCheck.isShowing());
        }
    }

    @Test
    public void cheatKeysInPlay() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            Display.active = true;
            tap(Canvas.KEY_NUM0);
            assertTrue(Game.shieldCheat);
            // Key 0 toggles the shield cheat, and the hero's shield follows it both ways.
            assertTrue(hero.shielded);
            tap(Canvas.KEY_NUM0);
            assertFalse(Game.shieldCheat);
            assertFalse(hero.shielded);

            tap(Canvas.KEY_STAR);
            for (Point s : sprites()) {
                assertEquals(28, s.state);
                // Key star put every sprite in state 28; the test sets them back to 1 to see what
                // the second press does.
                s.setState(1);
            }
            tap(Canvas.KEY_STAR);
            for (Point s : sprites()) {
                // The second press leaves every sprite in state 1.
                assertEquals(1, s.state);
            }

            tap(Canvas.KEY_NUM9);
            assertEquals(1, hero.routeCount);
            // Key 9 cuts the routes to one, the current route.
            assertEquals(hero.routeIndex, hero.routeHistory[0]);

            Point sign = sprites()[0];
            tap(Canvas.KEY_NUM7);
            // Key 7 puts the hero one tile (1024) left of the first sprite, at its height.
            assertEquals(sign.getX() - 1024, hero.posX);
            assertEquals(sign.getY(), hero.posY);
        }
    }
}
