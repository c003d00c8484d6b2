/**
 * Carries out the actions that the menus and Game ask for: screens, modes and delays.
 */
public final class Engine {
    /** 100 game started, 101 game running, 102 resumed from the pause menu, 0 otherwise. */
    static int mode;
    /** ms before the next action is carried out. */
    static int delay;
    /** The music of the menus and of loading. */
    static int menuId = 5;
    static Display canvas;
    private static boolean gameRan;

    /** Paints the current screen once, now. */
    public static void run() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void goTo(int action) {
        switch (action) {
            case 18:
            case 33:
                if (gameRan) {
                    gameRan = false;
                    Game.releaseResources();
                }
                mode = 0;
                GameMIDlet.instance.showMainMenu();
                break;
            case 29:
                mode = 0;
                GameMIDlet.show(PauseMenu.create());
                break;
            case 100:
                gameRan = true;
                Game.handleAction(100);
                mode = 100;
                GameMIDlet.show(canvas);
                break;
            case 101:
                Game.handleAction(101);
                mode = 101;
                break;
            case 102:
                mode = 102;
                GameMIDlet.show(canvas);
                break;
            case 103:
            case 104:
                Game.handleAction(action);
                break;
        }
    }
}
