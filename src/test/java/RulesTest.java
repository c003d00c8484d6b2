/*
 * Checks the rules directly: saved progress, damage tiles, zones, item pickups, fixed-point
 * arithmetic and stage-file contents. Some tests run the game through the harness, while others
 * build a Stage with stage() and query it with no running game. Stage positions use 1024 units per
 * tile (x << 10), while checkpoints and collect() use 32 pixels per tile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: saved data, tile damage, zones, items, fixed-point units, stage data. */
public class RulesTest extends GameHarness {
    /**
     * Loads all eleven layers so zone, item, sprite and tile queries see the whole stage file.
     */
    static Stage stage(int n) {
        Stage s = new Stage(n);
        for (int k = 0; k < 11; k++) {
            s.loadLayer(k);
        }
        return s;
    }

    @Test
    public void saveWritesEighteenIntsUnlockedLastToFirstAndLoadReadsThemBack() throws Exception {
        start();
        synchronized (Engine.canvas) {
            reset();
            ((int[]) get("unlocked"))[3] = 1;
            Game.progress = 5;
            Game.bonus = 2;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Game.save(new DataOutputStream(bytes));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            int[] ints = new int[bytes.size() / 4];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
            // Sixteen unlocked flags come first, written from the last index down, so flag k sits
            // at position 15 - k. The 1 set at index 3 lands at 12, the 1 at 15 is flag 0 as left
            // by reset(), and progress 5 and bonus 2 follow.
            assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 5, 2}, ints);
            Game.resetProgress();
            Game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertTrue(Game.isStageUnlocked(3));
            assertFalse(Game.isStageUnlocked(12));
            assertEquals(5, Game.progress);
            assertEquals(2, Game.bonus);
        }
    }

    @Test
    public void damageTilesTakeTheirPercentOfMaxHealthEachStep() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            // Type sits in the low byte and the damage percent above it. At 10 percent each tick
            // takes 20 * 10 / 100 = 2 health, giving 18 then 16; stage 1's 25 percent tile takes
            // 5.
            assertEquals(3 | (10 << 8), Game.stage.tileAt(21, 8));
            place(hero, 21, 8);
            tick();
            assertEquals(20 - 20 * 10 / 100, hero.health);
            tick();
            assertEquals(20 - 2 * (20 * 10 / 100), hero.health);

            hero = play(1);
            assertEquals(4 | (25 << 8), Game.stage.tileAt(17, 9));
            place(hero, 17, 9);
            tick();
            assertEquals(20 - 20 * 25 / 100, hero.health);
        }
    }

    @Test
    public void checkpointAndExtraLifeAnswerOnceAndKillAllExitsWaitForComplete() {
        Stage s = stage(0);
        int row7 = 8 << 10;
        // Zone 11 answers once, then -1, and records the checkpoint in pixels. Zone 10 answers on
        // every call, but gives -1 when the last argument is 0.
        assertEquals(11, s.zoneAt((24 << 10) + 512, row7, 40));
        assertEquals(-1, s.zoneAt((24 << 10) + 512, row7, 40));
        assertEquals(24 * 32 + 16, s.getCheckpointX());
        assertEquals(8 * 32, s.getCheckpointY());
        assertEquals(10, s.zoneAt(31 << 10, row7, 40));
        assertEquals(10, s.zoneAt(31 << 10, row7, 40));
        assertEquals(-1, s.zoneAt(31 << 10, row7, 0));

        s = stage(3);
        assertEquals(14, s.zoneAt(19 << 10, 9 << 10, 40));
        assertEquals(-1, s.zoneAt(19 << 10, 9 << 10, 40));

        // On the kill-all stage the exit gives -1 until complete() is called.
        s = stage(5);
        assertEquals(-1, s.zoneAt(27 << 10, 9 << 10, 40));
        s.complete();
        assertEquals(10, s.zoneAt(27 << 10, 9 << 10, 40));
    }

    @Test
    public void collectTakesOneItemUnderTheBoxAndAHealOnlyWhenHurt() {
        Stage s = stage(0);
        int floor = 8 * 32;
        // Item 8 comes out only with the last argument true, and only once. Tile 12 with 96 as
        // third argument gives item 0 three times, then -1.
        assertEquals(-1, s.collect(23 * 32 + 16, floor, 20, 40, false));
        assertEquals(8, s.collect(23 * 32 + 16, floor, 20, 40, true));
        assertEquals(-1, s.collect(23 * 32 + 16, floor, 20, 40, true));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, s.collect(12 * 32 + 16, floor, 96, 40, false));
        }
        assertEquals(-1, s.collect(12 * 32 + 16, floor, 96, 40, false));
        // Tile 19 gives item 2 when the fourth argument is 40 and nothing when it is 32.
        assertEquals(-1, s.collect(19 * 32 + 16, floor, 20, 32, false));
        assertEquals(2, s.collect(19 * 32 + 16, floor, 20, 40, false));
    }

    @Test
    public void fixedMathUnits() {
        // Angles are degrees shifted left by 10, and results use 1024 as 1.0, so sin 30 is 512.
        // 450 wraps to 90.
        assertEquals(1024, FixedMath.sin(90 << 10));
        assertEquals(512, FixedMath.sin(30 << 10));
        assertEquals(-512, FixedMath.sin(-30 << 10));
        assertEquals(-1024, FixedMath.sin(-90 << 10));
        assertEquals(1024, FixedMath.sin(450 << 10));
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(512, FixedMath.cos(-60 << 10));
        assertEquals(-1024, FixedMath.cos(180 << 10));
        // The values fit a * b >> 20: 2048 * (80 << 10) = 167772160, and >> 20 gives 160. div(3,
        // 2) gives 1.5 as 1536.
        assertEquals(160, FixedMath.mul(2048, 80 << 10));
        assertEquals(-160, FixedMath.mul(-2048, 80 << 10));
        assertEquals(90 << 10, FixedMath.mul(1024, 90 << 20));
        assertEquals(1536, FixedMath.div(3, 2));
        assertEquals(-512, FixedMath.div(-1, 2));
        assertTrue(FixedMath.mul(FixedMath.cos(0), FixedMath.swingAngle) >> 10 >= 56);
        assertTrue(FixedMath.mul(FixedMath.cos(180 << 10), FixedMath.swingAngle) >> 10 <= -56);
    }

    @Test
    public void stageFileGivesObjectsInUnitsAndTheKillAllFlag() {
        Stage s = stage(0);
        assertFalse(s.isKillAll());
        assertTrue(stage(5).isKillAll());
        assertEquals(2, s.spriteCount());
        assertEquals(7, s.spriteType(0));
        // Sprite positions are in units: half a tile (512) past column 9, on row 8.
        assertEquals((9 << 10) + 512, s.spriteX(0));
        assertEquals(8 << 10, s.spriteY(0));
        assertEquals(4, s.spriteType(1));
        assertEquals(26, s.spriteArg1(1));
        assertEquals(29, s.spriteArg2(1));
        // tileAt takes tile column and row and gives 0 outside the map, while wallAt takes units.
        assertEquals(1, s.tileAt(0, 2));
        assertEquals(0, s.tileAt(2, 2));
        assertEquals(2, s.tileAt(15, 8));
        assertEquals(0, s.tileAt(-1, 2));
        assertEquals(5, stage(1).wallAt(22 << 10, 2 << 10));
    }
}
