/*
 * Starts the game once, loads saved progress and runs the main menu and the stage list. The first
 * startApp reads three application properties into Display's static fields, creates the Display
 * canvas, reads record 1 of the "progress" store into Game, calls Engine.goTo(18) and starts the
 * canvas thread. Later startApp calls only resume the game, and only after pauseApp has marked it
 * paused. commandAction handles both lists.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: creates the canvas, loads the saved progress and shows the main menu (New game,
 * Stages, Exit).
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
    /**
     * Set once by the first startApp; show() needs it to reach the device display, and a non-null
     * value tells startApp it is resuming.
     */
    static GameMIDlet instance;
    private List menu;
    private List stages;
    private final Command unlockAll = new Command("Unlock all", Command.SCREEN, 1);
    private final Command back = new Command("Back", Command.BACK, 1);
    /**
     * Set only when pauseApp runs while Engine.mode is non-zero, so a resume calls goTo(104) only
     * after a real pause.
     */
    private boolean paused;

    protected void startApp() {
        // The lifecycle calls startApp again on every resume; returning here keeps the canvas and
        // its thread from being created twice.
        if (instance != null) {
            if (paused) {
                paused = false;
                Engine.goTo(104);
            }
            return;
        }
        instance = this;
        // Only the exact value "true" turns the flag on; a missing or other value leaves it off.
        Display.keys[2] = "true".equals(getAppProperty("Demo"));
        Display.idleLimit = property("Demo-Idle-Limit");
        Display.stageLimit = property("Demo-Stage-Limit");
        Engine.canvas = new Display();
        try {
            // With createIfNecessary false, a missing store throws, and the catch below skips
            // loading.
            RecordStore store = RecordStore.openRecordStore("progress", false);
            if (store.getNumRecords() > 0) {
                // Record ids start at 1, so this reads the first record.
                Game.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // No saved progress yet.
        }
        Engine.goTo(18);
        new Thread(Engine.canvas).start();
    }

    protected void pauseApp() {
        if (Engine.mode != 0) {
            paused = true;
            Engine.goTo(103);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    private int property(String name) {
        String value = getAppProperty(name);
        // A missing property gives 0; a value that is not a number throws out of startApp.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    static void show(Displayable displayable) {
        // Written out in full because the game's own Display class takes the short name.
        javax.microedition.lcdui.Display.getDisplay(instance).setCurrent(displayable);
    }

    void showMainMenu() {
        // Built once and reused on later visits.
        if (menu == null) {
            menu = new List("Menu", List.IMPLICIT, new String[]{"New game", "Stages", "Exit"}, null);
            menu.setCommandListener(this);
        }
        show(menu);
    }

    private void showStages() {
        // Rebuilt on each call so the "(locked)" marks show the current state, for example right
        // after Unlock all.
        stages = new List("Stages", List.IMPLICIT);
        for (int i = 0; i < 16; i++) {
            stages.append("Stage " + (i + 1) + (Game.isStageUnlocked(i) ? "" : " (locked)"), null);
        }
        stages.addCommand(unlockAll);
        stages.addCommand(back);
        stages.setCommandListener(this);
        show(stages);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == menu) {
            switch (menu.getSelectedIndex()) {
                case 0:
                    // New game clears progress and saves that reset before stage 0 starts.
                    Game.resetProgress();
                    Display.saveProgress();
                    Game.setStage(0);
                    Engine.goTo(100);
                    break;
                case 1:
                    showStages();
                    break;
                case 2:
                    notifyDestroyed();
                    break;
            }
        } else if (command == unlockAll) {
            Game.allUnlocked = true;
            showStages();
        } else if (command == back) {
            showMainMenu();
        } else if (Game.isStageUnlocked(stages.getSelectedIndex())) {
            Game.setStage(stages.getSelectedIndex());
            Engine.goTo(100);
        }
    }
}
