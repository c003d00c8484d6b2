/*
 * Drives the menus, stage transitions, ending, death, pause, interruption banner, demo limits and
 * saved progress through GameHarness, stepping Game frame by frame. Each test calls start(), then
 * holds the canvas's monitor while it steps frames itself with tick() and until(). The helpers
 * read private state by reflection (unlocked stages, banner text) and the saved record. End
 * screens are checked by comparing pixel arrays from shot(): the frame Game.render draws against
 * one built by endScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** Screens and game flow: menus, stage end, ending, death, pause, messages, demo, progress. */
public class FlowTest extends GameHarness {
    static byte[] record() throws Exception {
        // Passing false opens only an existing store, so a test that reads before anything was
        // saved fails here rather than reading an empty store.
        RecordStore store = RecordStore.openRecordStore("progress", false);
        try {
            // Progress lives in record 1; the finally closes the store even when getRecord throws.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static int[] unlocked() throws Exception {
        // Reflection returns the game's own array, so tests that write through it change which
        // stages the game treats as unlocked.
        return (int[]) get("unlocked");
    }

    static String banner() throws Exception {
        // TextRenderer.showText stores the banner text in this private static field.
        return (String) field(TextRenderer.class, "text").get(null);
    }

    static int[] shot(Painter painter) {
        // A screen-sized mutable image, so the painter draws exactly what one frame would cover.
        Image image = Image.createImage(Display.width, Display.height);
        painter.paint(image.getGraphics());
        int[] rgb = new int[Display.width * Display.height];
        // The scan length equals the width, so the array holds the pixels row after row; two shots
        // are equal only if every pixel matches.
        image.getRGB(rgb, 0, Display.width, 0, 0, Display.width, Display.height);
        return rgb;
    }

    interface Painter {
        void paint(Graphics g);
    }

    static int[] endScreen(String text) {
        // Background 0 with the text anchored at the screen centre; TextFont moves HCENTER|VCENTER
        // to a top-left corner itself.
        return shot(g -> {
            Background.draw(g, 0);
            TextRenderer.font.drawString(g, text, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        });
    }

    @Test
    public void startShowsMainMenuAndNewGameReachesPlay() throws Exception {
        start();
        synchronized (Engine.canvas) {
            assertTrue(firstScreen instanceof List);
            assertEquals("Menu", firstScreen.getTitle());
            // reset() returns to the main menu; firstScreen was recorded by the first start() in
            // this JVM, before any test moved on.
            reset();
            List menu = (List) current();
            assertEquals("New game", menu.getString(0));
            Game.setStage(3);
            // Stage 3 selected and stage 2 unlocked beforehand, so the assertions below show that
            // New game clears both.
            unlocked()[2] = 1;
            menu.setSelectedIndex(0, true);
            GameMIDlet.instance.commandAction(List.SELECT_COMMAND, menu);
            assertSame(Engine.canvas, current());
            assertFalse(Game.isStageUnlocked(2));
            toPlay();
            assertEquals(117, state());
            // Play (117) begins at stage index 0 whatever stage was set before.
            assertEquals(0, get("stageIndex"));
        }
    }

    @Test
    public void stageEndUnlocksAndSavesTheNextStage() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            // State 34 on the hero leads Game to the stage end (109) and then on to the next stage
            // (111).
            hero.setState(34);
            until(() -> state() == 109, 3, "stage end");
            until(() -> state() == 111, 3, "next stage");
            assertEquals(1, get("stageIndex"));
            assertEquals(1, unlocked()[1]);
            Game.resetProgress();
            assertFalse(Game.isStageUnlocked(1));
            // After resetProgress forgot the unlock, reading the saved record brings back stage 1
            // but not stage 2, so the stage end wrote the record.
            Game.load(new DataInputStream(new ByteArrayInputStream(record())));
            assertTrue(Game.isStageUnlocked(1));
            assertFalse(Game.isStageUnlocked(2));
        }
    }

    @Test
    public void stageUnlocksResetAndAllUnlockedDoesNotSave() throws Exception {
        start();
        synchronized (Engine.canvas) {
            reset();
            unlocked()[4] = 1;
            Game.allUnlocked = true;
            assertTrue(Game.isStageUnlocked(15));
            Game.progress = 3;
            Game.bonus = 2;
            // resetProgress clears allUnlocked, leaves only stage 0 unlocked, sets progress to 1
            // and bonus to 0.
            Game.resetProgress();
            assertFalse(Game.allUnlocked);
            assertTrue(Game.isStageUnlocked(0));
            assertFalse(Game.isStageUnlocked(4));
            assertEquals(1, Game.progress);
            assertEquals(0, Game.bonus);

            Player hero = play(0);
            // Saving first guarantees the record exists, so before holds the bytes the stage end
            // would have to change.
            Display.saveProgress();
            byte[] before = record();
            Game.allUnlocked = true;
            hero.setState(34);
            until(() -> state() == 111, 5, "next stage");
            assertEquals(1, get("stageIndex"));
            assertEquals(0, unlocked()[1]);
            // With allUnlocked set the stage still advances, but nothing is unlocked and the saved
            // bytes stay the same.
            assertArrayEquals(before, record());
        }
    }

    @Test
    public void lastStageLeadsToTheEndingAndThe103Screen() throws Exception {
        start();
        synchronized (Engine.canvas) {
            // Stage 15 is the last, so its end goes to the ending (118) rather than to the next
            // stage.
            Player hero = play(15);
            hero.setState(34);
            until(() -> state() == 118, 3, "ending");
            until(() -> state() == 119, 40, "ending text");
            assertTrue(PauseCheck.isShowing());
            assertEquals(StringTable.get(570360114), field(PauseCheck.class, "text").get(null));
            until(() -> state() == 103, 120, "end screen");
            // softKeyMode 2 is what the end screen sets; the left soft key (-6) then yields action
            // 18.
            assertEquals(2, KeyState.softKeyMode);
            assertArrayEquals(endScreen(StringTable.get(570360178)), shot(Game::render));
            assertEquals(18, tap(-6));
            assertTrue(Game.showMenu);
            Engine.goTo(18);
            assertTrue(current() instanceof List);
        }
    }

    @Test
    public void deathRetryAndGameOver() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            // Zero health sends the hero to state 27 in one frame, then 28 once Game reaches 115.
            hero.health = 0;
            tick();
            assertEquals(27, hero.state);
            until(() -> state() == 115, 40, "death");
            assertEquals(28, hero.state);
            until(() -> state() == 117, 10, "retry");
            // A retry costs one life and restores health to 20.
            assertEquals(2, hero.lives);
            assertEquals(20, hero.health);
            assertEquals(7, hero.state);

            hero.lives = 1;
            hero.health = 0;
            // With one life left, the next death ends in the end screen (103) instead of a retry.
            until(() -> state() == 103, 40, "game over");
            int[] shown = shot(Game::render);
            assertArrayEquals(endScreen(StringTable.get(570360308)), shown);
            // The two end texts must draw differently; otherwise the comparison above would not
            // tell game over from the ending.
            assertFalse(Arrays.equals(endScreen(StringTable.get(570360178)), shown));
        }
    }

    @Test
    public void leftSoftKeyOpensThePauseMenuAndContinueResumes() throws Exception {
        start();
        synchronized (Engine.canvas) {
            play(0);
            press(-6);
            // Pressing the left soft key makes the frame return action 29, which tick() leaves to
            // the test.
            assertEquals(29, tick());
            // The key comes up while the menu shows, so the canvas never sees it.
            Engine.goTo(29);
            Displayable menu = current();
            assertTrue(PauseMenu.isOpen());
            assertEquals("Pause", menu.getTitle());
            // Mode 0 while the pause menu shows; choosing its first entry sets mode 102.
            assertEquals(0, Engine.mode);
            ((List) menu).setSelectedIndex(0, true);
            new PauseMenu().commandAction(List.SELECT_COMMAND, menu);
            assertFalse(PauseMenu.isOpen());
            assertEquals(102, Engine.mode);
            assertSame(Engine.canvas, current());
            // The first frame after resuming returns 101, which tick() carries out; the next
            // returns 0 and play (117) goes on.
            assertEquals(101, tick());
            assertEquals(101, Engine.mode);
            assertEquals(0, tick());
            assertEquals(117, state());
        }
    }

    @Test
    public void interruptionShowsAMessageBannerThatAKeyClears() throws Exception {
        start();
        synchronized (Engine.canvas) {
            play(0);
            String[] messages = (String[]) get("messages");
            // pauseApp puts messages[1] in the banner; startApp below puts messages[0].
            GameMIDlet.instance.pauseApp();
            assertTrue(TextRenderer.showBanner);
            assertEquals(messages[1], banner());
            press(FIRE);
            // A pressed key alone does not clear the banner; it goes only after the release and
            // one more frame.
            assertEquals(0, tick());
            release(FIRE);
            tick();
            assertFalse(TextRenderer.showBanner);
            GameMIDlet.instance.startApp();
            assertTrue(TextRenderer.showBanner);
            assertEquals(messages[0], banner());
            tap(FIRE);
            tick();
            assertFalse(TextRenderer.showBanner);

            // The next game, after the first was released, fetches its messages again.
            play(0);
            GameMIDlet.instance.pauseApp();
            // The banner shows the same text after the new game fetches its messages.
            assertEquals(messages[1], banner());
            GameMIDlet.instance.startApp();
        }
    }

    @Test
    public void demoStopsAtTheStageLimitAndAfterIdleTime() throws Exception {
        start();
        synchronized (Engine.canvas) {
            Player hero = play(0);
            Display.keys[2] = true;
            // With keys[2] set and a stage limit of 1, the stage end returns action 33 instead of
            // advancing, unlocking nothing.
            Display.stageLimit = 1;
            hero.setState(34);
            tick();
            assertEquals(109, state());
            assertEquals(33, tick());
            assertEquals(0, get("stageIndex"));
            assertEquals(0, unlocked()[1]);
            Engine.goTo(33);
            assertTrue(current() instanceof List);

            play(0);
            Display.keys[2] = true;
            Display.idleLimit = 1000;
            // After twelve 80 ms frames under an idle limit of 1000, the mode is still 101.
            for (int i = 0; i < 12; i++) {
                tick();
            }
            assertEquals(101, Engine.mode);
            // This frame runs while the event thread is held, so no show/hide notice changes the
            // mode mid-frame; it returns 0 with mode 0 and the menu shown.
            assertEquals(0, tickHoldingEvents());
            assertEquals(0, Engine.mode);
            assertTrue(current() instanceof List);
        }
    }
}
