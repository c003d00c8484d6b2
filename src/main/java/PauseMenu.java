/*
 * A pause list whose selection sends the engine on. create() builds a new list with a new listener
 * each time and marks the menu open. A selection clears that mark and goes to 102 for the first
 * entry or 18 for the other.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The pause menu: Continue goes back to the game (102), Main menu ends it (18).
 */
public final class PauseMenu implements CommandListener {
    /**
     * True from create() until an entry is selected.
     */
    private static boolean open;

    public static boolean isOpen() {
        return open;
    }

    static List create() {
        List list = new List("Pause", List.IMPLICIT, new String[]{"Continue", "Main menu"}, null);
        list.setCommandListener(new PauseMenu());
        open = true;
        return list;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the list's implicit select is acted on; other commands change nothing.
        if (command == List.SELECT_COMMAND) {
            open = false;
            Engine.goTo(((List) displayable).getSelectedIndex() == 0 ? 102 : 18);
        }
    }
}
