/*
 * Runs one game session as a state machine keyed by the integer state. handleAction reacts to
 * engine actions, step advances the current state once per frame and returns the next engine
 * action, render draws what that state shows, and releaseResources tears everything down. Loading
 * is split into one phase per frame (states 108, 123, 111, 118 and 120), play runs in 117 with
 * fixed 80 ms simulation steps, and stage end, retry, intro and ending go through 109, 115, 122,
 * 119, 121 and 103. All fields are static, so hero, stage, sprites, bullets and HUD labels are
 * shared by step, render and updateSprites. handleAction(100) must run before step, since step
 * reads stateFlags and only that action allocates it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Game {
    /**
     * Incremented by handleAction(100) when Display.keys[2] is set, and reset to 0 when step hits
     * the idle limit.
     */
    public static int elapsedTicks;
    /**
     * When true, isStageUnlocked accepts every stage and advancing to the next stage neither
     * writes unlocked nor saves; resetProgress clears it.
     */
    public static boolean allUnlocked = false;
    /**
     * Toggled by key 1024 during play and pushed into hero.setShielded; a shielded hero takes no
     * damage in updateSprites.
     */
    public static boolean shieldCheat = false;
    /**
     * Latches the key 512 action so it fires once; it is cleared only when a stage finishes
     * loading while allUnlocked is true.
     */
    private static boolean wasTriggered = false;

    /**
     * Indexed by stageIndex, one entry per stageSequence slot. -1 means no PauseCheck at load
     * phase 16 and play starts directly in 117; any other value is passed to PauseCheck.start and
     * routes through intro state 122.
     */
    private static int[] levelSoundIds = new int[]{2, 2, 2, -1, 1, -1, 1, -1, 1, 1, 1, -1, 1, -1, 1, -1};

    /**
     * Set when state 103 is confirmed in step and cleared by releaseResources.
     */
    public static boolean showMenu;
    /**
     * Cleared by every handleAction call. In step it lets the confirm branch run without a key,
     * and in state 103 it makes step consume it and return 0.
     */
    public static boolean waitingInput;
    /**
     * Index 0 is set while a message banner is shown; index 1 is set when a key dismisses it, so
     * the next step hides the banner one frame later.
     */
    private static boolean[] stateFlags;
    /**
     * Null means no banner. handleAction shows it whenever it is non-null, and step clears it once
     * a key is pressed.
     */
    private static String currentMessage;
    private static String[] messages;
    public static Stage stage;
    /**
     * Stage id taken from stageSequence at stageCursor; it indexes levelSoundIds and is compared
     * with the last sequence entry to detect the final stage.
     */
    private static int stageIndex;
    private static Player hero;
    /**
     * Built in load phase 14 with exactly spriteCount entries, one per map object that has a
     * constructor case.
     */
    private static Point[] sprites;
    /**
     * Fixed pool of 10 Bullet objects, allocated only when hasBullets is true.
     */
    private static Point[] bullets;
    private static int spriteCount;
    private static boolean hasBullets;
    /**
     * One past the highest live slot in bullets; only slots below it are updated and drawn.
     */
    private static int bulletCount;
    /**
     * Copy of stage.isKillAll() taken when loading finishes; renderHud uses it to hide the coin
     * counter.
     */
    private static boolean killAll;
    /**
     * Current state code read by step, render and handleAction; it is only changed through
     * setState, which also sets the key mask.
     */
    private static int state;
    /**
     * Slot of the first mine the hero touches in hero state 7 or 18, or -1. handleInput detonates
     * this slot.
     */
    private static int hitSpriteIndex = -1;
    /**
     * Milliseconds accumulated in state 115 before the hero restarts.
     */
    private static int waitTicks;
    /**
     * Shown as the clear banner in renderHud on kill-all stages.
     */
    private static boolean levelDone;
    private static Sprite stageEndSprite;
    private static Label hpBar;
    private static Label coinIcon;
    private static Label hudTop;
    private static Label routeIcon;
    private static Label hudFrame;
    /**
     * Saved and loaded with unlocked; resetProgress sets progress to 1 and bonus to 0.
     */
    public static int progress;
    public static int bonus;
    private static String[] labels;
    /**
     * Guards the one-time string loading in handleAction(100); releaseResources clears it so the
     * next game loads the strings again.
     */
    private static boolean initialized;
    private static String clearText;
    private static String startText;
    private static String resumeText;

    /**
     * True only on a stage with bullets while no bullet slot is live, so it is always false on
     * stages without bullets.
     */
    public static boolean isLevelClear() {
        if (hasBullets && bulletCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Each entry equals its index, so stageCursor and stageIndex hold the same number; the last
     * entry marks the final stage, which leads to state 118.
     */
    private static final int[] stageSequence = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static int stageCursor = 0;

    /**
     * A 1 means the stage at that cursor can be played. Index 0 starts unlocked, and resetProgress
     * restores that.
     */
    private static int[] unlocked = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Milliseconds under 80 left over after the fixed steps of the previous frame; set to 0 when
     * play starts without the intro.
     */
    private static int carryTicks;

    /**
     * 81920 equals 80 << 10, the same step value state 122 derives through min(delta << 10,
     * 1024000) for an 80 ms delta.
     */
    private static final int stepSize = FixedMath.min(81920, 1024000);

    private static Sprite loadingSprite;
    /**
     * Phase counter for the loading states. setState resets it to 0 on entering them, and render
     * uses it to cycle the loading labels.
     */
    private static int frameIndex;
    /**
     * Slot of the last mine the hero was moved to with key 131072. It is -1 after the sprites are
     * freed and whenever a search finds nothing, so the next search starts from slot 0.
     */
    private static int lastSpriteIndex;

    /**
     * stage must be between 0 and 15, the length of unlocked; there is no range check.
     */
    public static boolean isStageUnlocked(int stage) {
        if (!allUnlocked) {
            if (unlocked[stage] == 1) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * i is a cursor into stageSequence, and stageIndex is derived from it so the two never
     * disagree.
     */
    public static void setStage(int i) {
        stageCursor = i;
        stageIndex = stageSequence[i];
    }

    public static void resetProgress() {
        // Walks from the last index down to 1, locking every stage but the first.
        for (int i = unlocked.length - 1; i >= 1; --i) {
            unlocked[i] = 0;
        }
        unlocked[0] = 1;
        progress = 1;
        bonus = 0;
        allUnlocked = false;
    }

    /**
     * Resources 36 and 49, loaded for the stage-end and loading animations, are unloaded as those are
     * dropped. Stage and sprites are freed the same way as loading phases 0 and 1.
     */
    public static void releaseResources() {
        hpBar = null;
        coinIcon = null;
        hudTop = null;
        routeIcon = null;
        hudFrame = null;
        // Resource 36 backs stageEndSprite and resource 49 backs loadingSprite.
        Resources.unload(36, 0);
        stageEndSprite = null;
        if (hero != null) {
            hero.releaseResources();
            hero = null;
        }
        Resources.unload(49, 0);
        loadingSprite = null;
        // Runs after hero and loading sprite are dropped, before stage and sprites are released
        // below.
        System.gc();
        currentMessage = null;
        messages = null;
        // Forces the next handleAction(100) to fetch the strings again, since messages was just
        // dropped.
        initialized = false;
        if (stage != null) {
            stage.releaseResources();
            stage = null;
        }
        if (sprites != null) {
            for (int i = sprites.length - 1; i >= 0; --i) {
                sprites[i].releaseResources();
                sprites[i] = null;
            }
            sprites = null;
        }
        // PauseCheck and Display are reset last, after every object that could still reference
        // them is gone.
        PauseCheck.reset();
        showMenu = false;
        Display.reset();
    }

    /**
     * Any action first clears waitingInput. Actions 103 and 104 pick a message; after the switch,
     * any non-null message is shown as a centred banner, even one left from an earlier action.
     */
    public static void handleAction(int action) {
        waitingInput = false;
        switch (action) {
            case 100:
                // The strings are fetched once a game, since releaseResources drops them. Loading
                // starts at 108.
                if (!initialized) {
                    initialized = true;
                    stateFlags = new boolean[2];
                    // Only indexes 0 and 1 of messages are read in this class.
                    messages = new String[]{StringTable.get(570360253), StringTable.get(570360332), StringTable.get(570360154), StringTable.get(570360206)};
                    Resources.clear();
                    // Five labels cycled on the loading screen; the last one sets the width used
                    // to centre them all.
                    labels = new String[]{StringTable.get(570360183), StringTable.get(570360184), StringTable.get(570360181), StringTable.get(570360182), StringTable.get(570360180)};
                    clearText = StringTable.get(570360239);
                    startText = StringTable.get(570360308);
                    resumeText = StringTable.get(570360178);
                }
                // Every new game starts at state 108, which loads the loading animation before the
                // stage.
                setState(108);
                // With Display.keys[2] set, each game start counts in elapsedTicks and takes one
                // from Display.lives.
                if (Display.keys[2]) {
                    elapsedTicks++;
                    Display.lives--;
                }
                KeyState.setMask(0);
                break;
            case 101:
                TextRenderer.showBanner = false;
                // The five loading states take mask 0 and all others mask 8, the same split
                // setState applies.
                if (state == 111 || state == 123 || state == 108 || state == 120 || state == 118) {
                    KeyState.setMask(0);
                } else {
                    KeyState.setMask(8);
                }
                break;
            case 103:
                // No break: action 103 falls into 104, whose null check then keeps messages[1];
                // plain 104 uses messages[0] only when nothing is set.
                currentMessage = messages[1];
            case 104:
                if (currentMessage == null) {
                    currentMessage = messages[0];
                }
                KeyState.setMask(0);
                Display.needsRedraw = true;
                break;
            default:
                break;
        }
        if (currentMessage != null) {
            TextRenderer.showBanner = true;
            // Centres the banner on the screen by halving width and height with unsigned shifts.
            TextRenderer.setBanner(Display.width >>> 1, Display.height >>> 1, 0, 0, 432);
            TextRenderer.showText(currentMessage, null, null);
            KeyState.setMask(0);
            // Marks the banner as shown, so the next key press in step dismisses it.
            stateFlags[0] = true;
        }
    }

    /**
     * Besides storing the state, it sets the key mask: 2 for state 103, 0 for the loading states,
     * 8 for the rest. Entering a loading state also restarts its phases at 0.
     */
    private static void setState(int newState) {
        state = newState;
        switch (newState) {
            case 103:
                KeyState.setMask(2);
                return;
            case 111:
            case 118:
            case 120:
            case 123:
                KeyState.setMask(0);
                frameIndex = 0;
                return;
            default:
                KeyState.setMask(8);
                return;
        }
    }

    /**
     * Returns the next engine action, where 0 means staying in the game. Mode 100 and mode 102
     * return 101; mode 101 runs the current state's logic.
     */
    public static int step(int delta) {
        int nextAction = 0;
        int mode = Engine.mode;
        if (Display.keys[2]) {
            if (!Display.busy) {
                // Idle time grows by tickStep only while the display is not busy; passing a
                // positive idleLimit sends the engine to action 33.
                Display.idleTicks += Display.tickStep;
            }
            if (Display.idleLimit > 0 && Display.idleTicks > Display.idleLimit) {
                Engine.goTo(33);
                Display.idleTicks = 0;
                elapsedTicks = 0;
                // The game was released for the main menu, so nothing more runs this frame.
                return 0;
            }
        }
    // Breaking to this label skips the rest of both switches and returns nextAction.
    loop:
        switch (mode) {
            case 100:
                // No break: mode 100 falls into the banner handling below, and the inner switch
                // has no case for it, so it only returns 101.
                nextAction = 101;
            default:
                if (stateFlags[1]) {
                    TextRenderer.showBanner = false;
                    stateFlags[1] = false;
                }
                if (stateFlags[0]) {
                    // A key press while a banner is up clears the message and returns 0 before any
                    // state logic runs; the banner is hidden on the next frame through
                    // stateFlags[1].
                    if (KeyState.keyMask != 0) {
                        currentMessage = null;
                        stateFlags[0] = false;
                        stateFlags[1] = true;
                        return 0;
                    }
                }
                switch (mode) {
                    case 101:
                        // Confirm, or cancel in state 103, or waitingInput, leaves the game from
                        // any non-loading state. The engine is run once in mode 101 and the mode
                        // restored. State 103 then returns 33 with Display.keys[2] set and 18
                        // otherwise; other states return 29.
                        boolean confirm = KeyState.isHeld(2097152);
                        boolean cancel = KeyState.isHeld(16777216);
                        if ((confirm || (state == 103 && cancel) || waitingInput) && state != 111 && state != 123 && state != 108 && state != 120 && state != 118) {
                            Sound.stop();
                            int savedMode = Engine.mode;
                            Engine.mode = 101;
                            Engine.run();
                            Engine.mode = savedMode;
                            if (state == 103) {
                                if (waitingInput) {
                                    waitingInput = false;
                                    break loop;
                                }
                                // The 500 delay and showMenu are set only when leaving from state
                                // 103 without waitingInput.
                                Engine.delay = 500;
                                showMenu = true;
                                if (Display.keys[2]) {
                                    nextAction = 33;
                                    break loop;
                                }
                                nextAction = 18;
                                break loop;
                            }
                            nextAction = 29;
                            break;
                        }
                        waitingInput = false;
                        nextAction = 0;
                        switch (state) {
                            case 108:
                                // Loads the looping loading animation and starts PauseCheck with
                                // the menu id. Stage 0 then goes to 120, which starts PauseCheck
                                // with 3 before loading; any other stage goes straight to 123.
                                Resources.clear();
                                Resources.load(49, 0);
                                loadingSprite = new Sprite(49, 0);
                                loadingSprite.play(0, true, 0);
                                loadingSprite.update(delta);
                                PauseCheck.start(Engine.menuId);
                                if (stageIndex == 0) {
                                    setState(120);
                                } else {
                                    setState(123);
                                }
                                break;
                            case 109:
                                // The stage-end animation runs until finished. With
                                // Display.keys[2] set and a positive stageLimit, reaching
                                // stageIndex + 1 >= stageLimit returns 33 and rewinds to stage 0;
                                // with stageLimit 3, stage 2 ends there. Otherwise the final stage
                                // leads to 118 and any other stage advances the cursor, unlocks
                                // it, saves, and reloads through 111.
                                if (!stageEndSprite.isFinished()) {
                                    stageEndSprite.update(delta);
                                } else {
                                    if (!Display.keys[2] || Display.stageLimit <= 0 || stageIndex + 1 < Display.stageLimit) {
                                        if (stageIndex == stageSequence[stageSequence.length - 1]) {
                                            setState(118);
                                        } else {
                                            stageCursor++;
                                            stageIndex = stageSequence[stageCursor];
                                            if (!allUnlocked) {
                                                unlocked[stageCursor] = 1;
                                                Display.saveProgress();
                                            }
                                            setState(111);
                                            frameIndex = 0;
                                        }
                                    } else {
                                        nextAction = 33;
                                        setStage(0);
                                    }
                                }
                                break;
                            case 111:
                            case 118:
                            case 120:
                            case 123:
                                // Loading is spread over frames; each call runs one phase.
                                loadingSprite.update(delta);
                                // Post-increment, so the first call after setState runs phase 0.
                                int phase = frameIndex++;
                                boolean done = false;
                                switch (state) {
                                    case 111:
                                        // State 111 takes 17 calls: phases 0 and 1 free the old
                                        // stage and sprites, 2 creates the stage, 3 to 13 load
                                        // layers 0 to 10, 14 builds the sprites, 15 stops sound on
                                        // kill-all stages and 16 starts the stage sound and
                                        // finishes.
                                        switch (phase) {
                                            case 0:
                                                if (stage != null) {
                                                    stage.releaseResources();
                                                    stage = null;
                                                }
                                                System.gc();
                                                break;
                                            case 1:
                                                if (sprites != null) {
                                                    for (int i = sprites.length - 1; i >= 0; i--) {
                                                        sprites[i].releaseResources();
                                                        sprites[i] = null;
                                                    }
                                                    sprites = null;
                                                }
                                                lastSpriteIndex = -1;
                                                System.gc();
                                                break;
                                            case 2:
                                                stage = new Stage(stageIndex);
                                                break;
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                stage.loadLayer(phase - 3);
                                                System.gc();
                                                break;
                                            case 14:
                                                int spriteTotal = stage.spriteCount();
                                                spriteCount = 0;
                                                for (int i = 0; i < spriteTotal; i++) {
                                                    // Among types 0 to 19, the six skipped here are
                                                    // exactly those with no case in the switch below, so
                                                    // each counted object gets one slot.
                                                    if (stage.spriteType(i) != 13 && stage.spriteType(i) != 2 && stage.spriteType(i) != 6 && stage.spriteType(i) != 14 && stage.spriteType(i) != 16 && stage.spriteType(i) != 17) {
                                                        spriteCount++;
                                                    }
                                                }
                                                sprites = new Point[spriteCount];
                                                boolean ready = false;
                                                int slot = 0;
                                                for (int i = 0; i < spriteTotal; i++) {
                                                    switch (stage.spriteType(i)) {
                                                        case 0:
                                                            sprites[slot] = new Bullet();
                                                            ready = true;
                                                            break;
                                                        case 1:
                                                            sprites[slot] = new Mover(0);
                                                            ready = true;
                                                            break;
                                                        case 3:
                                                            sprites[slot] = new Pickup();
                                                            ready = true;
                                                            break;
                                                        case 4:
                                                            sprites[slot] = new Walker(stage.spriteArg1(i), stage.spriteArg2(i));
                                                            ready = true;
                                                            break;
                                                        case 5:
                                                            sprites[slot] = new Blocker();
                                                            ready = true;
                                                            break;
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                            // Types 7, 8 and 9 all become Mine, which receives
                                                            // the type and 570360065 plus spriteArg2.
                                                            sprites[slot] = new Mine(stage.spriteType(i), 570360065 + stage.spriteArg2(i));
                                                            ready = true;
                                                            break;
                                                        case 10:
                                                            sprites[slot] = new Mover(1);
                                                            ready = true;
                                                            break;
                                                        case 11:
                                                            sprites[slot] = new Mover(2);
                                                            ready = true;
                                                            break;
                                                        case 12:
                                                            sprites[slot] = new Spinner();
                                                            ready = true;
                                                            break;
                                                        case 15:
                                                            sprites[slot] = new Trap();
                                                            ready = true;
                                                            break;
                                                        case 18:
                                                            sprites[slot] = new Bouncer();
                                                            ready = true;
                                                            break;
                                                        case 19:
                                                            sprites[slot] = new Ghost();
                                                            ready = true;
                                                            break;
                                                    }
                                                    // Only a type with a constructor case sets ready, so
                                                    // other types neither get init nor take a slot.
                                                    if (ready) {
                                                        sprites[slot].init(stage.spriteX(i), stage.spriteY(i));
                                                        ready = false;
                                                        slot++;
                                                    }
                                                }
                                                // Bullets exist only on a kill-all stage whose first
                                                // object reports alive.
                                                hasBullets = stage.isKillAll() && sprites[0].isAlive();
                                                if (hasBullets) {
                                                    bulletCount = 0;
                                                    if (bullets != null) {
                                                        bullets = null;
                                                    }
                                                    // A fresh pool replaces any old one. Slot 0 is set
                                                    // to state 28, which the count in state 117 treats
                                                    // as not live, like state 0.
                                                    bullets = new Point[10];
                                                    for (int i = 0; i < 10; i++) {
                                                        bullets[i] = new Bullet();
                                                    }
                                                    bullets[0].init(0, 0);
                                                    bullets[0].setState(28);
                                                }
                                                System.gc();
                                                break;
                                            case 15:
                                                if (stage.isKillAll()) {
                                                    Sound.stop();
                                                }
                                                break;
                                            case 16:
                                                if (levelSoundIds[stageIndex] != -1) {
                                                    PauseCheck.start(levelSoundIds[stageIndex]);
                                                }
                                                done = true;
                                                break;
                                        }
                                        break;
                                    case 118:
                                        // States 118 and 120 finish after a single phase.
                                        PauseCheck.start(4);
                                        done = true;
                                        break;
                                    case 120:
                                        PauseCheck.start(3);
                                        done = true;
                                        break;
                                    // 123 runs before the first 111 and builds the hero at phase
                                    // 6, its 15 sprites over phases 10..24, the stage-end animation at
                                    // 30 and the HUD labels at 32 and 33. 111 calls hero.initGame
                                    // when it finishes, so the hero must exist by then; every path
                                    // from 108 reaches 111 through 123.
                                    case 123:
                                        // State 123 takes 34 calls, phases 0 to 33; phases with no
                                        // case only tick the loading animation.
                                        switch (phase) {
                                            case 6:
                                                hero = new Player();
                                                hero.loadResources();
                                                break;
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                            case 18:
                                            case 19:
                                            case 20:
                                            case 21:
                                            case 22:
                                            case 23:
                                            case 24:
                                                hero.loadSprite(phase - 10);
                                                break;
                                            case 30:
                                                Resources.clear();
                                                Resources.load(36, 0);
                                                stageEndSprite = new Sprite(36, 0);
                                                break;
                                            case 32:
                                                hpBar = new Label(StringTable.lookup(33554768));
                                                coinIcon = new Label(StringTable.lookup(33554744));
                                                break;
                                            case 33:
                                                hudTop = new Label(StringTable.lookup(33554822));
                                                routeIcon = new Label(StringTable.lookup(33554825));
                                                hudFrame = new Label(StringTable.lookup(33554762));
                                                done = true;
                                                break;
                                        }
                                        break;
                                }
                                // Once a loading state finishes it moves on: 111 to 122 or 117,
                                // 118 to 119, 120 to 121, and 123 to 111.
                                if (done) {
                                    switch (state) {
                                        case 111:
                                            if (allUnlocked) {
                                                wasTriggered = false;
                                            }
                                            // killAll takes stage.isKillAll() and levelDone takes
                                            // its opposite. On a kill-all stage levelDone stays
                                            // false until every sprite reaches state 28, and
                                            // killAll hides the coin counter in the HUD.
                                            killAll = stage.isKillAll();
                                            levelDone = !killAll;
                                            int camX = stage.getWidth();
                                            // The hero starts at the stage width and 1280 below
                                            // the stage height, and the stage is scrolled there
                                            // before hero.initGame.
                                            int camY = stage.getHeight() + 1024 + 256;
                                            stage.scrollTo(camX, camY);
                                            hero.initGame(camX, camY);
                                            if (levelSoundIds[stageIndex] != -1) {
                                                // The intro PauseCheck is placed 64 to the right of
                                                // the hero's screen position; state 122 runs until
                                                // it stops showing.
                                                PauseCheck.start(570360098 + stageIndex, levelSoundIds[stageIndex], stage.toScreenX(camX) + 64, stage.toScreenY(camY));
                                                setState(122);
                                            } else {
                                                carryTicks = 0;
                                                setState(117);
                                            }
                                            break;
                                        case 118:
                                            // Placed at half the width and nine tenths of the
                                            // height; a 320 high screen puts it at 288.
                                            PauseCheck.start(570360114, 4, Display.width / 2, (Display.height * 9) / 10);
                                            setState(119);
                                            break;
                                        case 120:
                                            PauseCheck.start(570360097, 3, Display.width / 2, (Display.height * 9) / 10);
                                            setState(121);
                                            break;
                                        case 123:
                                            setState(111);
                                            break;
                                    }
                                }
                                break;
                            case 115:
                                // 115 goes to 103 when lives is 1 or less. Otherwise it waits
                                // 500 ms of accumulated delta (with 200 per frame, the fourth call
                                // restarts), then restarts the hero with the camera 1170 above it
                                // and resumes play.
                                if (hero.lives <= 1) {
                                    setState(103);
                                } else if (waitTicks < 500) {
                                    waitTicks += delta;
                                } else {
                                    waitTicks = 0;
                                    hero.restart();
                                    stage.scrollTo(hero.getX(), hero.getY() - 1170);
                                    setState(117);
                                }
                                break;
                            case 117:
                                // The shield, sprite, route and mine-jump keys below are read only
                                // while Display.active is true.
                                if (Display.active) {
                                    if (KeyState.isPressed(1024)) {
                                        shieldCheat = !shieldCheat;
                                        hero.setShielded(shieldCheat);
                                    }
                                    // Sets every sprite and, on bullet stages, every bullet to
                                    // state 28, which the kill-all check counts as cleared.
                                    if (KeyState.isPressed(512) && !wasTriggered) {
                                        wasTriggered = true;
                                        for (int i = sprites.length - 1; i >= 0; --i) {
                                            sprites[i].setState(28);
                                        }
                                        if (hasBullets) {
                                            for (int i = bullets.length - 1; i >= 0; --i) {
                                                bullets[i].setState(28);
                                            }
                                        }
                                    }
                                    // Key 524288 adds a random route while routeCount is under 3.
                                    // nextInt() % 3 lies between -2 and 2, and the absolute value
                                    // picks one of the three cases, which record route 1, 0 or 2
                                    // in routeHistory.
                                    if (KeyState.isHeld(524288) && hero != null && hero.routeCount < 3) {
                                        switch (FixedMath.abs(Rng.random.nextInt() % 3)) {
                                            case 0:
                                                hero.routeIndex = 1;
                                                break;
                                            case 1:
                                                hero.routeIndex = 0;
                                                break;
                                            case 2:
                                                hero.routeIndex = 2;
                                                break;
                                        }
                                        hero.routeHistory[hero.routeCount] = hero.routeIndex;
                                        hero.routeCount++;
                                    }
                                    // Key 131072 in hero state 7 moves the hero onto the next mine
                                    // after lastSpriteIndex. With mines in slots 2 and 5, repeated
                                    // presses go to 2, then 5, then find none and reset to -1,
                                    // then 2 again.
                                    if (KeyState.isHeld(131072) && sprites != null && hero != null && hero.getState() == 7 && state == 117) {
                                        int target = -1;
                                        for (int i = 0; i < sprites.length; i++) {
                                            if ((sprites[i].getType() == 7 || sprites[i].getType() == 8 || sprites[i].getType() == 9) && i > lastSpriteIndex) {
                                                target = i;
                                                hero.setPosition(sprites[i]);
                                                break;
                                            }
                                        }
                                        lastSpriteIndex = target;
                                    }
                                }
                                // Mine detonation and PauseCheck skipping are handled before the
                                // simulation steps of this frame.
                                handleInput();
                                // Advance the simulation in fixed 80 ms steps, carrying the remainder.
                                int rest = delta + carryTicks;
                                // With delta 200 and no carry, two steps run and 40 is carried; a
                                // following delta of 50 gives 90, one step, and a carry of 10.
                                while (rest >= 80) {
                                    rest -= 80;
                                    hero.updateFrame(80, stepSize);
                                    int playerX = hero.getX();
                                    int playerY = hero.getY();
                                    // spriteCount equals sprites.length, set together in load
                                    // phase 14.
                                    for (int i = 0; i < spriteCount; i++) {
                                        sprites[i].update(80, stepSize, playerX, playerY);
                                    }
                                    if (hasBullets) {
                                        // bulletCount becomes one past the highest slot not in
                                        // state 0 or 28; live slots 0 and 3 give 4. A shot from
                                        // sprites[0] then takes the next slot, here bullets[4],
                                        // and raises the count to 5.
                                        bulletCount = 0;
                                        for (int i = 0; i < 10; i++) {
                                            if (bullets[i].getState() != 28 && bullets[i].getState() != 0) {
                                                bulletCount = i + 1;
                                            }
                                        }
                                        if (sprites[0].canFire()) {
                                            bulletCount++;
                                            if (bulletCount == 10) {
                                                bulletCount = 9;
                                            }
                                            bullets[bulletCount - 1].init(sprites[0].getX(), sprites[0].getY() + 1024);
                                        }
                                        for (int i = 0; i < bulletCount; i++) {
                                            bullets[i].update(80, stepSize, hero.getX(), hero.getY());
                                        }
                                        // Bullets and sprites collide with the hero only while
                                        // hero state is not 2.
                                        if (hero.getState() != 2) {
                                            updateSprites(bullets);
                                        }
                                    }
                                    if (hero.getState() != 2) {
                                        updateSprites(sprites);
                                    }
                                    // The camera follows the hero once per fixed step, with the
                                    // same 80 ms.
                                    stage.follow(hero.scrollX, hero.scrollY, 80);
                                }
                                carryTicks = rest;
                                if (stage.isKillAll()) {
                                    int alive = 0;
                                    // The loop stops at the first sprite not in state 28, so the
                                    // stage completes only when all are in 28. It is skipped on a
                                    // stage that is not kill-all.
                                    for (int i = 0; alive == 0 && i < sprites.length; i++) {
                                        if (sprites[i].getState() != 28) {
                                            alive++;
                                        }
                                    }
                                    if (alive == 0) {
                                        stage.complete();
                                        levelDone = true;
                                    }
                                }
                                // Hero state 34 ends the stage; the stage-end animation is stopped, and
                                // 109 plays it to the end before moving on. State 28 goes to the
                                // retry wait in 115.
                                if (hero.getState() == 34) {
                                    stageEndSprite.stop();
                                    Sound.play(184549784, false);
                                    setState(109);
                                } else if (hero.getState() == 28) {
                                    Sound.play(184549802, false);
                                    setState(115);
                                }
                                // PauseCheck advances by the whole frame delta, not by the fixed
                                // steps.
                                PauseCheck.update(delta);
                                break;
                            case 119:
                            case 121:
                                handleInput();
                                PauseCheck.update(delta);
                                // 119 and 121 wait for PauseCheck. Once isShowing() reports false,
                                // 121 goes on to loading (123) and 119 ends at 103.
                                if (!PauseCheck.isShowing()) {
                                    PauseCheck.finish();
                                    System.gc();
                                    setState((state == 121) ? 123 : 103);
                                }
                                break;
                            case 122:
                                handleInput();
                                // The hero advances by the raw frame delta here, with its step
                                // capped at 1024000, which is 1000 << 10; an 80 ms frame gives
                                // 81920.
                                hero.updateFrame(delta, FixedMath.min(delta << 10, 1024000));
                                stage.follow(hero.scrollX, hero.scrollY, delta);
                                PauseCheck.update(delta);
                                // When the intro PauseCheck ends, play starts in 117.
                                if (!PauseCheck.isShowing()) {
                                    PauseCheck.finish();
                                    setState(117);
                                }
                                break;
                        }
                        break loop;
                    case 102:
                        // Mode 102 only reports action 101.
                        nextAction = 101;
                }
        }
        return nextAction;
    }

    /**
     * Keys 16 or 32768 skip a running PauseCheck when isShowing() is true, and otherwise detonate the
     * mine recorded by updateSprites. The cast relies on hitSpriteIndex being set only for types 7
     * to 9, which stage loading builds as Mine.
     */
    private static void handleInput() {
        if (KeyState.isHeld(16) || KeyState.isHeld(32768)) {
            if (PauseCheck.isShowing()) {
                PauseCheck.skip();
                // The keys are cleared after either use, so one press acts only once.
                KeyState.clearKeys();
            } else {
                if (hitSpriteIndex != -1) {
                    ((Mine)sprites[hitSpriteIndex]).detonate();
                    KeyState.clearKeys();
                }
            }
        }
    }

    /**
     * Draws by state. Loading states show a cycling label and the loading animation, 109, 117 and
     * 122 draw the stage with the hero, 119 and 121 draw only PauseCheck, and 103 draws one of two
     * texts. States 103 and 109 read hero and stage, so those must exist.
     */
    public static void render(Graphics graphics) {
        switch (state) {
            case 103:
                Background.draw(graphics, 0);
                // startText is shown when the hero's health is 0 or less, resumeText otherwise.
                if (hero.getHealth() <= 0) {
                    TextRenderer.font.drawString(graphics, startText, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    TextRenderer.font.drawString(graphics, resumeText, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 108:
            case 111:
            case 118:
            case 120:
            case 123:
                Background.draw(graphics, 0);
                String lastLabel = labels[labels.length - 1];
                int labelWidth = TextRenderer.font.stringWidth(lastLabel);
                // Every label starts at the left edge that centres the last label; with a 240 wide
                // screen and a 60 wide last label, x is 90, at three quarters of the height.
                TextRenderer.font.drawString(graphics, labels[frameIndex % labels.length], Display.width / 2 - labelWidth / 2, (Display.height * 3) / 4, Graphics.TOP | Graphics.LEFT);
                if (loadingSprite != null && loadingSprite.isActive()) {
                    loadingSprite.draw(graphics, Display.width >> 1, Display.height >> 1);
                }
                break;
            case 109:
                stage.render(graphics);
                for (int i = 0; sprites != null && i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].render(graphics);
                    }
                }
                // The stage-end animation is drawn at the hero's screen position, over the sprites
                // and under the HUD.
                stageEndSprite.draw(graphics, stage.toScreenX(hero.getX()), stage.toScreenY(hero.getY()));
                renderHud(graphics);
                PauseCheck.render(graphics);
                break;
            case 117:
                stage.render(graphics);
                // Draw order sets overlap: stage, sprites, live bullets, hero, HUD, then
                // PauseCheck on top.
                for (int i = 0; i < spriteCount; i++) {
                    sprites[i].render(graphics);
                }
                if (hasBullets) {
                    for (int i = 0; i < bulletCount; i++) {
                        bullets[i].render(graphics);
                    }
                }
                hero.renderFrame(graphics);
                renderHud(graphics);
                PauseCheck.render(graphics);
                break;
            case 119:
            case 121:
                PauseCheck.render(graphics);
                break;
            case 122:
                stage.render(graphics);
                hero.renderFrame(graphics);
                PauseCheck.render(graphics);
                break;
        }
    }

    /**
     * Draws the HUD top layer, health bar, frame, route icons, lives, coin counter and the clear
     * banner, in that order.
     */
    private static void renderHud(Graphics graphics) {
        hudTop.draw(graphics, 0, 0);
        // The bar slides left by the missing share of 72 pixels: full health puts it at 38, half
        // health at 38 - 36 = 2, none at -34. hudFrame is drawn after it, on top.
        int barX = 38 - ((hero.getMaxHealth() - hero.getHealth()) * 72) / hero.getMaxHealth();
        hpBar.draw(graphics, barX, 3);
        hudFrame.draw(graphics, 0, 0);
        for (int i = 0; i < hero.routeCount; i++) {
            // One icon per recorded route, starting at x 52 and spaced by the icon width plus 6.
            routeIcon.draw(graphics, 52 + i * (routeIcon.getWidth() + 6), 13);
        }
        int livesX;
        int livesY;
        int lives = hero.lives;
        // Lives of 10 or more are drawn at 23,2 instead of 27,6.
        if (lives >= 10) {
            livesX = 23;
            livesY = 2;
        } else {
            livesX = 27;
            livesY = 6;
        }
        TextRenderer.font.drawString(graphics, String.valueOf(lives), livesX, livesY);
        // The coin counter shows only when killAll is false, and its x leaves room for three 'X'
        // widths plus 2.
        if (!killAll) {
            // With a 240 wide screen and an 8 wide 'X', coinX is 214; the icon is right-aligned
            // there and the "X" count starts there.
            int coinX = Display.width - TextRenderer.font.charWidth('X') * 3 - 2;
            coinIcon.draw(graphics, coinX, TextRenderer.font.lineHeight() >> 1, Graphics.VCENTER | Graphics.RIGHT, 0);
            TextRenderer.font.drawString(graphics, "X" + hero.coins, coinX, 0, Graphics.TOP | Graphics.LEFT);
        }
        // On a kill-all stage with levelDone, a filled strip 4 wider than clearText is drawn along
        // the bottom line; the clip is restored to the full screen before the text is drawn over
        // it.
        if (stage.isKillAll() && levelDone) {
            int bannerWidth = TextRenderer.font.stringWidth(clearText) + 4;
            graphics.setClip((Display.width - bannerWidth) >> 1, Display.height - TextRenderer.font.lineHeight(), bannerWidth, TextRenderer.font.lineHeight());
            graphics.setColor(12264123);
            graphics.fillRect((Display.width - bannerWidth) >> 1, Display.height - TextRenderer.font.lineHeight(), bannerWidth, TextRenderer.font.lineHeight());
            graphics.setClip(0, 0, Display.width, Display.height);
            TextRenderer.font.drawString(graphics, clearText, Display.width >> 1, Display.height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Writes unlocked from the last index down, then progress and bonus, 18 ints or 72 bytes; load
     * reads the same order.
     */
    public static void save(DataOutputStream stream) throws IOException {
        for (int i = unlocked.length - 1; i >= 0; --i) {
            stream.writeInt(unlocked[i]);
        }
        stream.writeInt(progress);
        stream.writeInt(bonus);
    }

    /**
     * Reads back exactly what save wrote, in the same order; a shorter stream throws IOException
     * and leaves fields partly updated.
     */
    public static void load(DataInputStream stream) throws IOException {
        for (int i = unlocked.length - 1; i >= 0; --i) {
            unlocked[i] = stream.readInt();
        }
        progress = stream.readInt();
        bonus = stream.readInt();
    }

    /**
     * Called once per fixed step for bullets, if any, then for sprites. It skips everything while
     * the hero is dying or in state 27 or 28, and skips sprites in those states and non-solid
     * ones. Each call resets hitSpriteIndex.
     */
    private static void updateSprites(Point[] sprites) {
        int heroState = hero.getState();
        if (sprites != null) {
            if (!hero.dying && heroState != 27 && heroState != 28) {
                hitSpriteIndex = -1;
                int count = sprites.length;
                for (int i = 0; i < count; i++) {
                    Point sprite = sprites[i];
                    int spriteState = sprite.getState();
                    if (spriteState != 27 && spriteState != 28) {
                        int type = sprite.getType();
                        if (sprite.isSolid()) {
                            int dx = hero.getX() - sprite.getX();
                            int dy = hero.getY() - sprite.getY();
                            // Vertical reach is radius * 32; radius 16 gives 512. dy at or above 0
                            // is checked against the hero's reach, negative dy against the
                            // sprite's.
                            int heroRange = (hero.radius << 10) / 32;
                            int spriteRange = (sprite.radius << 10) / 32;
                            // Within 2048 horizontally and in vertical reach, the hero's animation
                            // is marked started, which the action handling below needs.
                            if (FixedMath.abs(dx) < 2048 && ((dy >= 0 && dy < heroRange) || (dy < 0 && -dy < spriteRange))) {
                                hero.animStarted = true;
                            }
                            // Only the first mine the hero touches in state 7 or 18 is recorded.
                            // Mines reach the else branch only once a mine is recorded; every
                            // other type always does.
                            if (hitSpriteIndex == -1 && (type == 7 || type == 8 || type == 9)) {
                                if (((Mine) sprite).touches(hero.getX(), hero.getY()) && (heroState == 7 || heroState == 18)) {
                                    hitSpriteIndex = i;
                                }
                            } else {
                                boolean hitAny = false;
                                // Each hero effect hitting the sprite snaps it to the effect
                                // offsets and locks the hero, but only on first contact; touching
                                // stays true while any effect overlaps, so the snap is not
                                // repeated.
                                for (int j = hero.effects.length - 1; j >= 0; --j) {
                                    if (hero.effects[j].hits(sprite)) {
                                        hitAny = true;
                                        if (!sprite.touching) {
                                            sprite.setGround(hero.effects[j].offsetY());
                                            sprite.setPosition(hero.effects[j].offsetX(), hero.effects[j].offsetY());
                                            hero.retryLocked = true;
                                        }
                                    }
                                }
                                sprite.touching = hitAny;
                                // Once retryLocked is set by an effect, active effect or action hit, it
                                // stops active effect and action handling for the remaining sprites; it
                                // is not cleared here.
                                if (!hero.retryLocked) {
                                    if (hero.activeEffect.hits(sprite)) {
                                        sprite.setPosition(hero.activeEffect.offsetX(), hero.activeEffect.offsetY());
                                        hero.retryLocked = true;
                                    } else if (hero.animStarted) {
                                        // The action carries over in hero state 17, or when dx <=
                                        // 0 pairs with facingRight, or dx > 0 with not facingRight.
                                        if (hero.animPending && (
                                                heroState == 17
                                                        || (dx <= 0 && hero.facingRight)
                                                        || (dx > 0 && !hero.facingRight))) {
                                            sprite.setAction(hero.getAction());
                                            hero.retryLocked = true;
                                        }
                                    }
                                }
                                if (!hero.shielded) {
                                    if (sprite.trigger != null && sprite.trigger.applies(hero)) {
                                        if (hero.cooldownTicks <= 0 && spriteState != 22) {
                                            hero.damage(sprite.trigger.getDamage());
                                            hero.setState(22);
                                        }
                                    } else if ((dy >= 0 && dy < heroRange) || (dy < 0 && -dy < spriteRange)) {
                                        // Contact damage needs the horizontal gap below (sum of
                                        // half widths) * 16; half widths of 10 and 10 give 320.
                                        // Type 12 never deals it, and it needs no cooldown, a
                                        // sprite not in state 22 and positive power; the sprite
                                        // goes to 21 and the hero to 22.
                                        if (FixedMath.abs(dx) < ((hero.halfWidth + sprite.halfWidth) << 9) / 32 && type != 12 && hero.cooldownTicks <= 0 && spriteState != 22 && sprite.power > 0) {
                                            sprite.setState(21);
                                            hero.damage(sprite.getDamage());
                                            hero.setState(22);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
