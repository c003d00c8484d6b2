/*
 * Drives a key-controlled character through a numbered state machine whose state, prevState,
 * timers and velocities are inherited from BaseSprite. Each frame updateFrame advances animations,
 * reads keys, requests transitions through setState, runs the current state's motion, clamps and
 * applies velocity, then handles pickups, stage edges, zones and tile damage through
 * updateMovement, tryNudge and applyTileDamage. setState records prevState, may refuse a
 * transition, and picks the animation and overlay sound. loadResources and loadSprite(13) and (14)
 * build the sprites and effects the rest dereferences; releaseResources drops them, and
 * renderFrame draws the swing line, sprites, effects and a timed banner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps per-run counters (lives, coins, a stack of up to three stored routes) next to the motion
 * fields it inherits; state numbers are plain ints compared directly throughout.
 */
public final class Player extends BaseSprite {

    /**
     * Input mode for this frame: 0 no fire, 1 fire held, 2 fire fully charged with at least one
     * stored route outside state 2. Recomputed from the keys each frame and reset to 0 at the end
     * of updateFrame, so it only has meaning inside one call.
     */
    private int runMode;

    /**
     * Copied from Game.progress == 1 each frame; when true, jumping off a swing gets walkSpeed
     * sideways and a standing jump gets 256.
     */
    private boolean jumpForward;
    /**
     * actionPending marks a fresh attack and animPending a follow-up one, both set in
     * setState(21). When either is set and the sprite's animation finishes, updateFrame clears
     * them and returns to prevState unless launching; entering states 7 or 22 also clears them.
     */
    private boolean actionPending;
    boolean animPending;
    /**
     * Set by a down press outside the swing; while set, updateFrame skips key handling, and
     * updateMovement, which normally runs later in the same frame, turns it into crouch state 18
     * if down is still held and clears it either way.
     */
    boolean hitQueued;
    /**
     * True only from entering state 5 until the next accepted setState, which clears it before its
     * switch; it blocks attacks and charged releases and changes how nudges and hazard tiles end
     * the lift.
     */
    private boolean isDropping;
    /**
     * Chosen by lift zones 12 (true) and 13 (false); it picks the lift's direction and end test in
     * state 5 and animation 17 or 13 for state 6.
     */
    private boolean inSpecialZone;
    /**
     * When true at setState(21), the attack plays bodySprite with lastZone instead of a normal
     * attack animation; updateFrame clears it at the end of each frame that gets past the ledge
     * check.
     */
    boolean animStarted;
    boolean retryLocked;
    /**
     * True on frames where the position was clamped at the left or right edge; it refuses swing
     * entry in setState(13) and suppresses the walk-off-ledge fall check.
     */
    private boolean atBoundary;

    /**
     * True while the swing rope is active. setState clears it before its switch, so only case 13
     * and an attack started from 13 keep it set. While set, updateFrame calls rotateOrbit,
     * renderFrame draws the rope and updateMovement checks swing walls.
     */
    private boolean launching;

    /**
     * setState(22) is refused while this is above 0. Set to 2014 on entering state 2, after a
     * route release and on entering state 22; updateFrame subtracts dt outside states 27 and 28
     * and zeroes it otherwise.
     */
    int cooldownTicks;
    /**
     * Cleared before updateMovement each frame; set there by zone 10 or any unlisted zone, after
     * which updateFrame calls setState(34).
     */
    private boolean exitReached;
    /**
     * timerActive shows bannerText; checkpoint zone 11 sets it, and updateFrame adds dt to
     * timerElapsed until it reaches 3000, then clears both.
     */
    private boolean timerActive;
    private int timerElapsed;

    /**
     * lives starts at 3 in loadResources, not initGame; restart takes one, and 60 coins or zone 14
     * add one. coins wraps to 0 at 60.
     */
    int lives;
    int coins;

    /**
     * Where restart puts the player: the spawn from initGame, replaced by checkpoint zone 11.
     */
    private int startX;
    private int startY;

    /**
     * End position for the lift in state 5: with inSpecialZone the lift runs while posY is at most
     * targetY, otherwise while posY is at least targetY. Zone 13 sets it to 0.
     */
    private int targetY;
    /**
     * While nonzero, up in airborne states 14 to 16 cannot start a swing. Set to 1007 on swing
     * entry and 503 on a keyless landing; updateFrame subtracts dt and resets it to 0 the frame
     * after it drops to or below 0.
     */
    private int stunTimer;
    /**
     * Attack level 0 to 2: starts from Game.bonus in initGame and is replaced, capped at 2, by
     * bonus zones in updateMovement. Follow-up attacks play it as the bodySprite animation.
     */
    private int lastZone;

    /**
     * Extra sprite from resource 18 drawn at the player's screen point; updated and drawn only
     * while active and not finished.
     */
    private Sprite bodySprite;

    /**
     * While true, damage and applyTileDamage take no health. Change it through setShielded so the
     * overlay and shieldTimer stay in step.
     */
    boolean shielded;

    /**
     * dt accumulated since the last setShielded call; above 20000 the shield ends.
     */
    private int shieldTimer;

    /**
     * Default activeEffect, triggered on each normal attack.
     */
    private Effect normalAnim;

    /**
     * Replaces normalAnim as activeEffect once pickup 5 is collected, until loadResources runs
     * again.
     */
    private Effect alternateAnim;

    /**
     * Three effects indexed by routeIndex; state 2 triggers the top one when its hold ends.
     * updateFrame updates them at its end and renderFrame draws them.
     */
    protected Effect[] effects;

    /**
     * A stack of up to three route indices: routeHistory[0..routeCount-1] holds them in pickup
     * order and routeIndex mirrors the top, or -1 when empty. Pickups 2, 3 and 4 push 0, 2 and 1;
     * state 2 pops one.
     */
    int routeIndex;
    int routeCount;
    int[] routeHistory;

    /**
     * Held-key flags refreshed from KeyState each unpaused frame. In states 13, 14, 15, 18, or
     * just after 18, they are forced false except on combo frames.
     */
    private boolean leftKey;
    private boolean rightKey;
    private boolean upKey;
    private boolean downKey;
    private boolean fireKey;
    /**
     * True only on frames when the key-repeat timer fires; see comboWindow.
     */
    private boolean comboTriggered;
    /**
     * chargeTime sums dt while fire is held; chargeFull becomes true once a frame would push it
     * past maxCharge, and both reset when fire is released or a route is released in state 2.
     */
    private int chargeTime;
    private int maxCharge = 700;
    private boolean chargeFull;

    /**
     * Swing geometry: orbitRadius is the player's screen Y at swing start, launchX and launchY the
     * fixed anchor the rope hangs from; rotateOrbit and renderFrame both read them.
     */
    private int orbitRadius;
    private int launchX;
    private int launchY;

    /**
     * Offset added to the anchor in state 13 after division by 32. initGame sets it from the
     * display size; rotateOrbit overwrites it with the orbit position each swinging frame.
     */
    private int centerX;
    private int centerY;

    /**
     * Phase passed to FixedMath.cos in rotateOrbit; setState(13) starts it at 61440 or 245760 by
     * facing and each call adds 6144.
     */
    private int angle = 0;


    /**
     * Entries mostly come in pairs sharing a resource: indices 4 and 5 both load resource 2 and
     * play its animations 1 and 0, and index 24 plays the same resource and animation as index 7.
     */
    private int[] animNumbers = {0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1};

    private int[] animIds = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 3};

    private int[] animArgs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Index last passed to startAnim; states compare it to avoid restarting looping animations,
     * and renderFrame uses it to place the rope end.
     */
    private int currentAnim;


    /**
     * Text drawn at the bottom of the screen while timerActive; fetched once in loadResources and
     * dropped in releaseResources.
     */
    private String bannerText;

    /**
     * Key repeat: comboTimer adds dt every frame and comboTriggered fires when it reaches
     * comboWindow. With all keys up the window is 0, so the first press fires at once and sets it
     * to 1007; later fires use 50. With dt 50, held keys fire on the first frame, again after 21
     * frames (1050), then every frame.
     */
    private int comboTimer = 0;

    private int comboWindow = 0;


    /**
     * Ids 0 to 11 only load resource id with argument 0. Id 13 creates sprite from resource 0 if
     * absent, and id 14 loads resource 36 and creates overlay if absent; only 14 returns true.
     * Other ids, such as 12, do nothing and return false.
     */
    protected final boolean loadSprite(int id) {
        boolean handled = false;
        switch (id) {
            case 0: {
                Resources.load(0, 0);
                break;
            }
            case 1: {
                Resources.load(1, 0);
                break;
            }
            case 2: {
                Resources.load(2, 0);
                break;
            }
            case 3: {
                Resources.load(3, 0);
                break;
            }
            case 4: {
                Resources.load(4, 0);
                break;
            }
            case 5: {
                Resources.load(5, 0);
                break;
            }
            case 6: {
                Resources.load(6, 0);
                break;
            }
            case 7: {
                Resources.load(7, 0);
                break;
            }
            case 8: {
                Resources.load(8, 0);
                break;
            }
            case 9: {
                Resources.load(9, 0);
                break;
            }
            case 10: {
                Resources.load(10, 0);
                break;
            }
            case 11: {
                Resources.load(11, 0);
                break;
            }
            default: {
                switch (id) {
                    case 13: {
                        if (super.sprite == null) {
                            super.sprite = new Sprite(0, 0);
                        }
                        break;
                    }

                    case 14: {
                        Resources.load(36, 0);
                        if (super.overlay == null) {
                            super.overlay = new Sprite(36, 0);
                        }
                        handled = true;
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        return handled;
    }


    /**
     * Resets motion, health and flags for a new attempt at spawnX, spawnY, which also become the
     * restart point; lives, coins and routes are not touched. It ends with setState(7), so sprite
     * must already exist for startAnim.
     */
    protected final void initGame(int spawnX, int spawnY) {

        holdTimer = 320;
        actionTimer = 120;
        onGround = false;
        flipPending = false;
        bounceReady = false;
        turnRequest = false;


        // Health, its cap and lastHealth all start at 20, the same cap restart and the heal pickup
        // use.
        super.health = super.maxHealth = super.lastHealth = 20;

        super.speedX = super.velocityY = super.velocityX = 0;

        startX = posX = spawnX;
        startY = posY = spawnY;
        // maxSpeed bounds velocityX through maxVel in updateFrame; verticalSpeed is overwritten by
        // most states on entry.
        super.maxSpeed = 7168;
        super.verticalSpeed = 4096;
        facingRight = true;
        exitReached = isDropping = inSpecialZone = false;
        targetY = 0;
        hitQueued = false;
        flipPending = false;
        animStarted = false;
        shielded = false;
        shieldTimer = 0;
        retryLocked = false;
        launching = false;
        atBoundary = false;
        cooldownTicks = 0;
        animPending = actionPending = false;
        runMode = 0;
        comboTriggered = false;
        stunTimer = 0;
        fireKey = downKey = upKey = rightKey = leftKey = false;


        // offset is Display.height shifted left by 9, divided by FixedMath.cos and multiplied by
        // FixedMath.sin of one fixed angle, so centerX starts that far left of the screen middle.
        int offset = FixedMath.mul(FixedMath.div(Display.height << 9, FixedMath.cos(20480)), FixedMath.sin(20480));
        centerX = Display.width / 2 - offset;
        centerY = Display.height / 2;

        // lastZone starts from Game.bonus, which bonus zones write back in updateMovement.
        lastZone = Game.bonus;
        // Going through setState starts the idle animation, refreshes spriteWidth and spriteHeight
        // and zeroes speeds.
        setState(7);
    }


    /**
     * One-time setup before initGame: sets walkSpeed and kind, fills lives and coins, builds
     * bodySprite and all effects and empties the route stack. updateFrame and renderFrame use
     * these without null checks, except effects.
     */
    protected final void loadResources() {
        walkSpeed = 2048;
        super.kind = 1;
        lives = 3;
        coins = 0;

        Resources.load(18, 0);
        bodySprite = new Sprite(18, 0);
        normalAnim = new Effect(this, 0);
        normalAnim.init();
        alternateAnim = new Effect(this, 1);
        alternateAnim.init();

        activeEffect = normalAnim;
        // Index order matters: state 2 triggers effects[routeIndex], and pickups map to indices 0,
        // 2 and 1.
        effects = new Effect[]{
                new Effect(this, 7),
                new Effect(this, 8),
                new Effect(this, 9)};

        for (int i = effects.length - 1; i >= 0; i--) {
            effects[i].init();
        }
        // Three slots, matching the routeCount < 3 check on pickups.
        routeHistory = new int[3];
        routeIndex = -1;
        routeCount = 0;
        bannerText = StringTable.get(570360173);
    }


    /**
     * Returns to the checkpoint or spawn with full health and one life less. state is
     * assigned directly, so prevState and the bounds stay as they were.
     */
    public final void restart() {
        posX = startX;
        posY = startY;
        super.velocityX = 0;
        super.velocityY = 0;
        launching = false;
        super.health = 20;
        lives--;
        state = 7;
        // Orientation 0 is passed whatever facingRight holds, and speedX and flipPending keep
        // their values since setState(7) does not run.
        startAnim(1, true, 0);
    }


    /**
     * One tick of play: dt is elapsed time, counted against every timer, and scale multiplies
     * per-frame speeds through FixedMath.mul. Key handling runs before the per-state switch, so
     * transitions requested by keys take effect this frame; pickups, edges and updateMovement run
     * after velocity is applied. An early return when the player walks off a ledge skips the exit,
     * death, cooldown, orbit and effect updates for that frame.
     */
    protected final void updateFrame(int dt, int scale) {

        if (activeEffect != null) activeEffect.update(dt);

        super.animate(dt, posX, posY);

        if (bodySprite.isActive() && !bodySprite.isFinished()) bodySprite.update(dt);

        // While the pause menu is open, animations still advance but input, timers and movement
        // stop.
        if (PauseMenu.isOpen()) return;

        comboTriggered = false;

        // Each direction accepts either of two key codes.
        rightKey = KeyState.isHeld(16384) || KeyState.isHeld(32);
        leftKey = KeyState.isHeld(65536) || KeyState.isHeld(64);
        upKey = KeyState.isHeld(262144) || KeyState.isHeld(256);
        downKey = KeyState.isHeld(4096) || KeyState.isHeld(128);
        fireKey = KeyState.isHeld(32768) || KeyState.isHeld(16);

        comboTimer += dt;

        if (!rightKey && !leftKey && !upKey && !downKey && !fireKey) {
            comboWindow = 0;
        }
        else if (comboTimer >= comboWindow) {
            comboTriggered = true;
            if (comboWindow == 0) {
                comboWindow = 1007;
            }
            else {
                comboWindow = 50;
            }
            comboTimer = 0;
        }

        // In swing, jump and crouch states held keys only act on combo frames, so holding up does
        // not repeat the action every frame.
        if ((this.state == 18 || this.prevState == 18 || this.state == 15 || this.state == 13 || this.state == 14) && !comboTriggered) {
            rightKey = leftKey = upKey = downKey = fireKey = false;
        }


        // With dt 100 and maxCharge 700, chargeTime reaches 700 after seven held frames without
        // tripping the test; the eighth frame sees 800 > 700 and sets chargeFull.
        if (fireKey) {
            if (chargeTime + dt > maxCharge) {
                chargeFull = true;
            }
            chargeTime += dt;
        }
        else {
            chargeFull = false;
            chargeTime = 0;
        }


        // A charged release needs a stored route; a full charge with none stored falls through to
        // runMode 1.
        if (routeCount > 0 && chargeFull && state != 2) {
            runMode = 2;
        }
        else if (fireKey) {
            runMode = 1;
        }
        else {
            runMode = 0;
        }

        jumpForward = Game.progress == 1;

        // Ground flag from the previous frame's updateMovement; onGround may change below, but
        // walk starts use this snapshot.
        boolean onGroundNow = this.onGround;

        // States where the character is dying, reacting to lost health, attacking, releasing a
        // route or exiting ignore keys entirely.
        if ((state != 28 && state != 27 && state != 29 && state != 22 && state != 21 && state != 2 && state != 34 && !hitQueued)) {
            // Up: from crouch 18 it stands to 7; from 14, 15 or 16 in the air with no stun it
            // grabs a swing (13); from 13 it jumps off as 14; from 7 or 9, or with turnRequest
            // set, it jumps (15).
            if (upKey) {
                if (!isDropping) {
                    if (state == 18) {
                        setState(7);
                    }
                    else if (state != 9 && state != 7 && !turnRequest) {
                        if ((state == 15 || state == 16 || state == 14) && !onGround && stunTimer == 0) {
                            setState(13);
                        }
                        else if (state == 13) {
                            if (jumpForward) {
                                super.speedX = this.facingRight ? walkSpeed : -walkSpeed;
                            }
                            setState(14);
                        }
                    }
                    else {

                        if (turnRequest && (state == 17 || state == 16 || state == 15)) {
                            this.facingRight = !this.facingRight;
                        }
                        // Without jumpForward or turnRequest, speedX carries over: walkSpeed from
                        // state 9, 0 from state 7.
                        if (jumpForward || turnRequest) {
                            super.speedX = this.facingRight ? 256 : -256;
                        }
                        setState(15);
                    }
                }
            }

            else if (downKey && state != 16 && state != 15 && state != 14 && state != 5 && state != 6) {
                if (state == 13) {
                    setState(16);
                    this.onGround = false;
                    launching = false;
                }
                else {
                    hitQueued = true;
                }

                if (state == 18 && !bounceReady) {
                    posY += 1170;
                    setState(16);
                    this.onGround = false;
                }
            }
            else {
                // Neither up nor down: the queued crouch is dropped.
                hitQueued = false;


                // In a swing, a side key lets go into a fall and fire attacks; if a side key
                // already moved to 16, runMode 1 still attacks from 16.
                if (state == 13) {
                    if (leftKey || rightKey) {
                        setState(16);
                        this.onGround = false;
                        launching = false;
                    }


                    if (runMode == 1) {
                        setState(21);
                    }
                }


                // Airborne and lift states: fire attacks unless dropping or in 14; otherwise side
                // keys steer.
                if (state == 16 || state == 15 || state == 14 || state == 5 || state == 6) {
                    if (runMode == 1 && !isDropping && state != 14) {
                        setState(21);
                    }
                    else {
                        boolean facing = this.facingRight;


                        // rightKey gives positive speed and right facing, and leftKey the reverse.
                        // The 170-unit step is skipped when moveDir blocks that way. If both keys
                        // are held, leftKey wins.
                        if (rightKey) {
                            super.speedX = 0;

                            if (moveDir != 2) {
                                posX += 170;
                                super.speedX = walkSpeed;
                            }
                            facing = true;
                        }

                        if (leftKey) {
                            super.speedX = 0;

                            if (moveDir != 1) {
                                posX -= 170;
                                super.speedX = -walkSpeed;
                            }
                            facing = false;
                        }


                        // Reversing in a fall re-enters 16, which also zeroes verticalSpeed, and
                        // mirrors speedX.
                        if (facing != this.facingRight && state == 16) {
                            this.facingRight = facing;
                            setState(16);
                            super.speedX = -super.speedX;
                        }


                        // In a jump, and on every state-14 frame, the sprite is turned in place
                        // without restarting its animation.
                        if ((facing != this.facingRight && state == 15) || state == 14) {
                            this.facingRight = facing;
                            super.sprite.setOrientation(this.facingRight ? 0 : 2);
                        }

                        this.facingRight = facing;
                    }
                }

                else if (runMode == 1) {

                    if (state != 21 && state != 15 && state != 16 && state != 14) {
                        setState(21);
                    }
                }

                else if (runMode == 2) {

                    if (!isDropping && state != 2 && state != 15 && state != 16 && state != 14 && state != 17 && state != 13) {
                        setState(2);
                    }
                }

                else if (rightKey && onGroundNow) {
                    if (state == 18 && !this.facingRight) {

                        this.facingRight = true;
                        setState(18);
                    }
                    else if (state != 9 || !this.facingRight) {

                        super.velocityX = 0;
                        super.velocityY = 0;

                        if (!this.facingRight) {
                            turnRequest = false;
                        }
                        this.facingRight = true;
                        setState(9);
                        if (turnRequest) {
                            super.speedX = 0;
                        }

                        holdTimer = 80;
                    }
                    // holdTimer grows by 80 per walking frame up to 640, while the decrement later
                    // in the frame takes dt off; with dt 50 it rises 30 per frame.
                    holdTimer += 80;
                    if (holdTimer > 640) {
                        holdTimer = 640;
                    }
                }
                else if (leftKey && onGroundNow) {

                    if (state == 18 && this.facingRight) {

                        this.facingRight = false;
                        setState(18);
                    }
                    else if (state != 9 || this.facingRight) {

                        super.velocityX = 0;
                        super.velocityY = 0;

                        if (this.facingRight) {
                            turnRequest = false;
                        }
                        this.facingRight = false;
                        setState(9);
                        if (turnRequest) {
                            super.speedX = 0;
                        }

                        holdTimer = 80;
                    }
                    holdTimer += 80;
                    if (holdTimer > 640) {
                        holdTimer = 640;
                    }
                }
                else if (state == 9) {
                    setState(7);
                }
            }
        }


        // The shield ends on its own after 20000 of dt. The count stands still while
        // Game.shieldCheat is set.
        if (shielded && !Game.shieldCheat) {
            shieldTimer += dt;

            if (shieldTimer > 20000) setShielded(false);
        }

        // This runs in every state; state 17 takes dt off again in its own case, so its hold
        // shrinks by twice dt per frame.
        if (holdTimer > 0) holdTimer -= dt;

        if (stunTimer > 0) stunTimer -= dt;
        else stunTimer = 0;


        // An attack ends when the sprite finishes: prevState 15 becomes 16 so a jump attack
        // resumes as a fall, and a swing attack (launching) keeps the swing without a transition.
        if ((this.animPending || actionPending) && super.sprite.isFinished()) {
            this.animPending = false;
            actionPending = false;

            if (prevState == 15) prevState = 16;
            if (!launching) setState(prevState);
        }

        // Cleared here so only this frame's zone check can request the exit.
        exitReached = false;

        int maxVel = FixedMath.mul(super.maxSpeed, scale);
        int minVel = -FixedMath.mul(super.maxSpeed, scale);

        if (timerActive) {
            timerElapsed += dt;
            timerActive = timerElapsed < 3000;
            if (!timerActive) timerElapsed = 0;
        }


        boolean swinging = state == 13;

        switch (state) {

            default:
                break;

            // Stands still while holdTimer, 2000 from entry, runs down. At 0 the top stored route
            // fires and is popped: with routeHistory {0, 2} and routeCount 2, effects[2] triggers,
            // routeCount becomes 1 and routeIndex becomes routeHistory[0], 0. Releasing fire first
            // clears chargeFull and cancels, keeping the route.
            case 2: {  // ANIM 2, ANIM 24
                super.velocityX = super.speedX = 0;

                if (holdTimer <= 0) {
                    chargeFull = false;
                    chargeTime = 0;
                    effects[routeIndex].trigger();
                    routeCount--;

                    if (routeCount > 0) {
                        routeIndex = routeHistory[routeCount - 1];
                    }
                    else {
                        routeIndex = -1;
                    }

                    // overlay carried the release sound, so it is stopped on both exits.
                    super.overlay.stop();
                    setState(7);  // GO TO STATE 7, ANIM 1
                    cooldownTicks = 2014;
                }
                else if (!chargeFull) {
                    super.overlay.stop();
                    setState(7);  // GO TO STATE 7, ANIM 1
                }
                break;
            }

            case 5: {  // ANIM 14, ANIM 23
                // velocityY is the negated verticalSpeed from setState(5), so the inSpecialZone
                // lift (-2048) increases posY and the other decreases it; the lift ends on ground
                // or after passing targetY.
                super.velocityY = -FixedMath.mul(super.verticalSpeed, scale);

                if (this.onGround || posY < targetY && !inSpecialZone || posY > targetY && inSpecialZone) {
                    setState(6);
                }
                break;
            }

            case 6: {  // ANIM 13, ANIM 17
                if (super.sprite.isFinished()) {
                    setState(7);
                }
                break;
            }

            case 13: {  // ANIM 4
                // Eases a third of the remaining distance toward the anchor plus the orbit offset
                // each frame: 300 units away moves 100, then about 66. updateMovement then decides
                // whether the swing landed (7), and turnRequest sends it to 17.
                int offsetX = ((centerX << 10) / 32 >> 10);
                int offsetY = ((centerY + spriteHeight / 2 << 10) / 32 >> 10);

                posX += (launchX + offsetX - posX) / 3;
                posY += (launchY + offsetY - posY) / 3;

                super.velocityX = super.velocityY = 0;

                if (this.onGround = updateMovement()) {
                    setState(7);
                }
                else if (turnRequest) {
                    setState(17);
                }
                break;
            }

            case 14:  // ANIM 16
            case 15: {  // ANIM 2
                // Rising: verticalSpeed starts at 8192 and loses FixedMath.mul(16384, scale) per
                // frame while speedX builds velocityX. At the apex the player hovers while
                // actionTimer, 60 from entry, counts down; with dt 20 it goes 60, 40, 20, 0, -20,
                // and the next frame falls into state 16.
                super.verticalSpeed -= FixedMath.mul(16384, scale);

                if (super.verticalSpeed <= 0) {
                    if (actionTimer < 0) {
                        setState(16);
                    }
                    else {
                        super.verticalSpeed = 0;
                        actionTimer -= dt;
                    }
                    super.velocityY = 0;
                }
                else {
                    super.velocityX += FixedMath.mul(super.speedX, scale);
                    super.velocityY = -FixedMath.mul(super.verticalSpeed, scale);
                }
                break;
            }

            case 16: {  // ANIM 17
                // Falling: verticalSpeed grows by FixedMath.mul(32768, scale) up to 9216; once it
                // would exceed that, the looping fall animation 12 starts. Landing plays 7 once,
                // then goes idle with stunTimer 503, or walks if a side key is held.
                if (super.verticalSpeed < 9216) {
                    super.verticalSpeed += FixedMath.mul(32768, scale);
                }
                if (super.verticalSpeed > 9216) {
                    if (currentAnim != 12 && !this.onGround) {
                        startAnim(12, true, this.facingRight ? 0 : 2);  // ANIM 12, LOOP
                    }
                    super.verticalSpeed = 9216;
                }
                this.onGround = isGrounded();

                if (this.onGround) {
                    if (currentAnim == 12) {
                        startAnim(7, false, this.facingRight ? 0 : 2);  // ANIM 7, ONESHOT
                    }
                    super.velocityX = super.velocityY = 0;
                    if (super.sprite.isFinished()) {
                        if (!leftKey && !rightKey) {
                            setState(7);  // GO TO STATE 7, ANIM 1
                            stunTimer = 503;
                        }
                        else {
                            setState(9);
                        }
                    }
                }
                else {
                    isBlocked();
                    // In the air, turnRequest switches to state 17.
                    if (turnRequest) {
                        setState(17);
                    }
                    super.velocityX += FixedMath.mul(super.speedX, scale);
                    super.velocityY = FixedMath.mul(super.verticalSpeed, scale);
                }
                break;
            }

            case 17: {
                // Holds still until holdTimer, 2014 from setState(17), runs out and no attack is
                // pending, then falls.
                holdTimer -= dt;

                super.velocityX = super.velocityY = 0;

                if (holdTimer < 0 && !this.animPending && !actionPending) {
                    setState(16);
                }
                break;
            }

            case 18: {
                super.velocityX = super.velocityY = 0;
                break;
            }

            case 21: {
                // Ground attack (state 21 is only kept from 7 or 9): when the animation ends
                // speedX clears and setState(prevState), which is 7, resumes idle.
                if (super.sprite.isFinished()) {
                    super.speedX = 0;
                    setState(prevState);
                }
                break;
            }

            case 22: {
                // Pushed away from the facing by half of maxVel each frame, a quarter with
                // animation 10, until actionTimer (120 from setState(22)) has elapsed and the
                // animation ended; then idle or walking.
                int push = maxVel / 2;

                if (this.facingRight) {
                    push = -push;
                }

                if (currentAnim == 10) {
                    push /= 2;
                }

                moveBy(push, 0);

                isBlocked();

                if (actionTimer <= 0 && super.sprite.isFinished()) {
                    super.velocityY = 0;

                    if (!leftKey && !rightKey) {
                        setState(7);
                    }
                    else {
                        setState(9);
                    }
                }
                else {
                    actionTimer -= dt;
                }

                super.velocityX += FixedMath.mul(super.speedX, scale);
                super.velocityY = FixedMath.mul(super.verticalSpeed, scale);
                break;
            }

            case 27: {  // ANIM 17, ANIM 15
                // Dying: falls with the same per-frame gravity step as state 16 until grounded,
                // plays animation 15 once, then sets state 28 directly so setState's entry code
                // does not run.
                this.onGround = isGrounded();

                if (this.onGround) {
                    if (super.velocityY != 0) {
                        if (currentAnim != 15) {
                            startAnim(15, false, this.facingRight ? 0 : 2);
                        }
                        super.velocityX = 0;
                        super.velocityY = 0;
                    }

                    if (super.sprite.isFinished()) {
                        state = 28;
                    }
                }
                else {
                    if (currentAnim != 12) {
                        startAnim(12, false, this.facingRight ? 2 : 0);
                    }

                    if (isBlocked()) {
                        super.velocityX = 0;
                    }
                    else {
                        super.velocityX += FixedMath.mul(super.speedX, scale);
                    }

                    super.verticalSpeed += FixedMath.mul(32768, scale);
                    super.velocityY = FixedMath.mul(super.verticalSpeed, scale);
                }
                break;
            }

            case 7: {  // ANIM 1
                super.velocityX = super.velocityY = 0;
                break;
            }

            case 9: {  // ANIM 0, ANIM 4
                super.velocityX += FixedMath.mul(super.speedX, scale);
                super.velocityY = 0;
                break;
            }
        }


        // Several states add speedX to velocityX every frame, so it is clamped here before being
        // applied.
        if (super.velocityX > maxVel && super.velocityX > 0) {
            super.velocityX = maxVel;
        }

        if (super.velocityX < minVel && super.velocityX < 0) {
            super.velocityX = minVel;
        }


        posX += super.velocityX;
        posY += super.velocityY;


        if (state != 27 && state != 28) {
            // collect receives the position divided by 32, the sprite size and whether health is
            // below its cap; its result selects the reward below.
            int item = Game.stage.collect(posX << 5 >> 10, posY << 5 >> 10, super.spriteWidth, this.spriteHeight, super.health < super.maxHealth);
            switch (item) {
                case 0:
                    coins++;
                    // Every 60 coins add a life.
                    if (coins == 60) {
                        coins = 0;
                        lives++;
                    }
                    break;
                case 1:
                    setShielded(true);
                    Sound.stop();
                    Sound.play(184549762, false);
                    break;
                case 2:
                case 3:
                case 4:
                    Sound.stop();
                    Sound.play(184549762, false);
                    // With three routes stored the sound still plays but nothing is pushed.
                    // Example: pickup 3 with routeCount 1 sets routeIndex 2, stores it in
                    // routeHistory[1] and makes routeCount 2.
                    if (routeCount < 3) {
                        switch (item) {
                            case 2:
                                routeIndex = 0;
                                break;

                            case 3:
                                routeIndex = 2;
                                break;

                            case 4:
                                routeIndex = 1;
                                break;

                            default:
                                break;
                        }
                        routeHistory[routeCount] = routeIndex;
                        routeCount++;
                    }
                    break;
                case 5:
                    activeEffect = alternateAnim;
                    Sound.stop();
                    Sound.play(184549820, false);
                    break;

                case 8:
                    // Heals 6, capped at 20: health 17 becomes 20.
                    super.health += 6;
                    if (super.health >= 20) {
                        super.health = 20;
                    }
                    Sound.stop();
                    Sound.play(184549735, false);
                    break;

                default:
                    break;
            }
        }


        // Only one edge is reported per frame, checked left, right, top, bottom. Positions compare
        // with stage size shifted left by 10.
        int edge = 0;

        if (this.posX < 0) {
            edge = 3;  // LEFT
        }
        else if (this.posX > Game.stage.getWidth() << 10) {
            edge = 4;  // RIGHT
        }
        else if (this.posY < 0) {
            edge = 1;  // TOP
        }
        else if (this.posY > Game.stage.getHeight() << 10) {
            edge = 2;  // BOTTOM
        }


        // BOTTOM
        if (edge == 2 && !this.onGround && state != 15) {
            // Below the bottom while not on ground and not jumping: velocity stops and state 28 is
            // set directly.
            super.velocityX = super.velocityY = 0;
            if (state != 28) {
                state = 28;
            }
        }

        // TOP
        else if (edge == 1) {
            // Above the top: pushed back by 1024 and made to fall.
            posY += 1024;
            setState(16);  // GO TO STATE 16 (FALL), ANIM 17
        }

        // LEFT OR RIGHT
        else if (edge == 3 || edge == 4) {
            // Clamped 256 inside the edge; a swing at the edge is dropped into a fall.
            atBoundary = true;

            if (edge == 3) {
                posX = 256;
            }
            else {
                posX = (Game.stage.getWidth() << 10) - 256;
            }

            if (state == 13) {
                setState(16);
            }
        }

        else {
            atBoundary = false;
        }


        // A swing (13) already called updateMovement and set onGround in the switch above, even
        // one that ended there, so it is skipped here to avoid running it twice.
        if (state != 28 && !swinging) {
            this.onGround = updateMovement();
        }

        // Walking, standing, crouching or reacting states without ground start falling; the early
        // return skips the rest of the frame, including effect updates.
        if (!atBoundary && !this.onGround && (state == 9 || state == 7 || state == 18 || state == 22)) {
            startAnim(7, false, this.facingRight ? 0 : 2);
            setState(16);
            return;
        }

        if (exitReached) {
            setState(34);
        }

        // Health at or below 0 enters state 27 once; 27 and 28 are excluded so the dying sequence
        // is not restarted.
        if (super.health <= 0 && state != 27 && state != 28) {
            setState(27);
        }

        // Dying also zeroes the cooldown.
        if (cooldownTicks > 0 && state != 27 && state != 28) {
            cooldownTicks -= dt;
        }
        else {
            cooldownTicks = 0;
        }

        // Cleared so next frame's input recomputes runMode and animStarted starts false.
        runMode = 0;
        animStarted = false;

        // rotateOrbit runs after movement, so its centerX and centerY are what state 13 uses on
        // the next frame.
        if (launching) {
            rotateOrbit();
        }

        if (effects != null) {
            for (int k = effects.length - 1; k >= 0; k--) {
                effects[k].update(dt);
            }
        }
    }

    /**
     * Advances the swing: swing is FixedMath.cos(angle) scaled by FixedMath.swingAngle, and
     * centerX, centerY become -orbitRadius*sin(swing) and orbitRadius*cos(swing). When swing >> 10
     * reaches 56 while facing left, or -56 while facing right, facing and speedX flip and
     * animation 5 plays; updateMovement checks walls differently while animation 5 plays.
     */
    private void rotateOrbit() {
        int swing = FixedMath.mul(FixedMath.cos(angle), FixedMath.swingAngle);

        centerX = -orbitRadius * FixedMath.sin(swing);
        centerY = orbitRadius * FixedMath.cos(swing);
        angle += 6144;

        int degrees = swing >> 10;
        if (degrees >= 56 && !this.facingRight || degrees <= -56 && this.facingRight) {
            this.facingRight = !this.facingRight;
            super.speedX = -super.speedX;

            startAnim(5, false, this.facingRight ? 0 : 2);
        }
    }


    /**
     * Records prevState, then applies the entry rules of newState: most cases only set speeds,
     * timers and an animation or sound index that the code after the switch plays. Cases 13, 21
     * and 34 may return early, skipping that tail, and 22 and 13 can refuse the change by
     * restoring state, after which prevState equals state.
     */
    protected final void setState(int newState) {

        boolean loop = false;
        boolean soundLoop = false;
        int anim = -1;
        int sound = -1;

        prevState = state;
        state = newState;

        // Refused while cooldownTicks is above 0; launching and isDropping stay as they were.
        if (state == 22 && cooldownTicks > 0) {
            state = prevState;
            return;
        }

        // Every accepted state clears these, so only cases 5, 13 and 21 set them again.
        launching = false;
        isDropping = false;

        switch (state) {
            default:
                break;


            case 2: {  // ANIM 2
                super.velocityX = super.speedX = 0;

                // Every stored route loops animation 24 for a 2000 hold; routes 0 and 2 use sound
                // 3 and route 1 sound 9. Any other routeIndex chooses no animation and leaves
                // holdTimer unchanged.
                switch (routeIndex) {
                    case 0:  // ANIM 24
                        anim = 24;
                        loop = true;
                        sound = 3;
                        soundLoop = true;
                        holdTimer = 2000;
                        break;
                    case 1:  // ANIM 24
                        anim = 24;
                        sound = 9;
                        soundLoop = true;
                        loop = true;
                        holdTimer = 2000;
                        break;
                    case 2:  // ANIM 24
                        anim = 24;
                        loop = true;
                        sound = 3;
                        soundLoop = true;
                        holdTimer = 2000;
                        break;
                }

                // Both this and holdTimer drop by dt per frame, so setState(22) stays refused for
                // the whole 2000 hold.
                cooldownTicks = 2014;
                break;
            }

            case 5: {  // ANIM 14
                // For the non-special lift, one step of -1024 in posY is applied here; the other
                // starts at rest.
                if (inSpecialZone) {
                    anim = 14;
                    super.verticalSpeed = -2048;
                    super.velocityX = super.velocityY = 0;
                }
                else {
                    anim = 23;
                    super.verticalSpeed = 2048;
                    super.velocityX = 0;
                    super.velocityY = -1024;
                }

                this.posX += super.velocityX;
                this.posY += super.velocityY;

                isDropping = true;
                loop = true;
                break;
            }

            case 6: {  // ANIM 13
                anim = inSpecialZone ? 17 : 13;
                break;
            }

            case 31:  // ANIM 21
            case 7: {  // ANIM 1
                // 31 is folded into idle 7 with animation 21 instead of 1; flipPending is applied
                // here and all speeds and attack flags are reset.
                anim = (state == 31) ? 21 : 1;

                if (flipPending) {
                    this.facingRight = !this.facingRight;
                    flipPending = false;
                }

                state = 7;
                loop = true;
                super.speedX = super.velocityX = super.velocityY = 0;
                actionTimer = 0;
                animPending = actionPending = false;
                break;
            }

            case 9: {  // ANIM 0
                super.speedX = this.facingRight ? walkSpeed : -walkSpeed;
                anim = 0;
                sound = 4;
                loop = true;
                break;
            }

            case 13: {  // ANIM 4
                // orbitRadius is the player's screen Y. The swing is refused when it is under 50,
                // with turnRequest, at a side edge or on ground; otherwise the anchor is placed
                // ahead of the facing by span/2 and toward the top by span, each through
                // FixedMath.div by 32768.
                int span = Game.stage.toScreenY(this.posY) << 10;
                orbitRadius = span >> 10;

                if (orbitRadius < 50 || turnRequest || atBoundary || onGround) {
                    state = prevState;
                    return;
                }

                int offX = FixedMath.div(span / 2, 32768);
                int offY = FixedMath.div(span, 32768);

                launchX = posX + (this.facingRight ? offX : -offX);
                launchY = this.posY - offY;

                angle = this.facingRight ? 61440 : 245760;

                // Run once now so centerX and centerY are ready before the first swinging frame.
                rotateOrbit();

                launching = true;
                anim = 4;
                // Blocks grabbing another swing for 1007 of dt after this one starts.
                stunTimer = 1007;
                break;
            }

            case 14:  // ANIM 16
            case 15: {  // ANIM 2
                // Jump entry: verticalSpeed 8192 and actionTimer 60 set the rise and apex hover
                // that updateFrame runs; 14 loops animation 16, 15 plays animation 2 once.
                anim = 2;
                if (state == 14) {
                    anim = 16;
                    loop = true;
                }
                actionTimer = 60;
                super.verticalSpeed = 8192;
                break;
            }

            case 16: {  // ANIM 17
                // Fall starts at rest. With turnRequest and no ground, the facing follows moveDir
                // == 2 and animation 18 is used.
                super.verticalSpeed = 0;

                if (turnRequest && !isGrounded()) {
                    this.facingRight = moveDir == 2;
                    anim = 18;
                }
                else {
                    anim = 17;
                }
                break;
            }

            case 17: {  // ANIM 18
                // holdTimer 2014 is how long updateFrame keeps this state; facing follows moveDir
                // 2 (right) or 1 (left). Coming from a swing, posY moves by 512.
                holdTimer = 2014;

                if (moveDir == 2) {
                    this.facingRight = true;
                }
                if (moveDir == 1) {
                    this.facingRight = false;
                }

                anim = 18;
                super.velocityX = 0;
                super.velocityY = 0;

                if (prevState == 13) this.posY += 512;
                break;
            }

            case 18: {  // ANIM 8
                anim = 8;
                break;
            }

            case 21: {
                // Attack request: state goes back to prevState, so an attack keeps the current
                // state except from 7 or 9, which become 21 with prevState 7. An attack starts
                // only with none pending or once the current one reaches frame 2.
                state = prevState;
                if (state == 13) {
                    launching = true;
                }
                super.velocityX = 0;
                super.velocityY = 0;

                if (!this.animPending && !actionPending || super.sprite.getFrame() >= 2) {
                    attack: {
                        // Follow-up while animStarted: animation 9, or 22 in state 17 with
                        // turnRequest, is played after the switch, and bodySprite plays lastZone,
                        // mirrored in state 17.
                        if (animStarted) {
                            if (turnRequest) {
                                if (state == 17) {
                                    anim = 22;
                                }
                            }
                            else {
                                anim = 9;
                            }
                            this.animPending = true;
                            if (state == 17) {
                                bodySprite.play(lastZone, false, this.facingRight ? 2 : 0);
                            }
                            else {
                                bodySprite.play(lastZone, false, this.facingRight ? 0 : 2);
                            }
                        }
                        else {
                            actionPending = true;
                            boolean facing = this.facingRight;
                            // With turnRequest the attack only happens in 16 or 17, facing
                            // reversed; facing is restored after activeEffect.trigger, so the
                            // effect goes the reversed way while the sprite keeps its facing.
                            if (turnRequest) {
                                if (state != 16 && state != 17) {
                                    break attack;
                                }
                                this.facingRight = !this.facingRight;
                            }

                            int attackAnim;
                            switch (state) {
                                case 7:
                                case 9:
                                    super.velocityX = 0;
                                    super.velocityY = 0;
                                    attackAnim = 11;
                                    state = 21;
                                    prevState = 7;
                                    break;
                                case 13:
                                    attackAnim = 6;
                                    break;
                                case 15:
                                case 16:
                                    attackAnim = 20;
                                    break;
                                case 17:
                                    attackAnim = 19;
                                    break;
                                default:
                                    super.velocityX = 0;
                                    super.velocityY = 0;
                                    attackAnim = 11;
                                    break;
                            }

                            activeEffect.trigger();
                            this.facingRight = facing;
                            startAnim(attackAnim, false, this.facingRight ? 0 : 2);
                        }
                    }
                    retryLocked = false;
                    break;
                }
                // Reached when no attack may start: velocity is already zeroed and the animation
                // and sound tail is skipped.
                return;
            }


            case 22: {  // ANIM 17
                // Reaction entry. Animation 17 in the air or swinging; otherwise 3 when health
                // fell more than 4 since lastHealth, else 10. With lastHealth 20, health 14 gives
                // 3 and health 17 gives 10.
                if (prevState == 17) {
                    posX += this.facingRight ? -256 : 256;
                }
                else if (flipPending) {
                    this.facingRight = !this.facingRight;
                    flipPending = false;
                }

                if (launching || super.velocityY != 0) {
                    anim = 17;
                } else {
                    if (super.health < super.lastHealth - 4) {
                        anim = 3;  // ANIM 3
                    } else {
                        anim = 10;  // ANIM 10
                    }
                }

                super.lastHealth = super.health;

                sound = 0;

                // Knocked back 512 against the facing unless blocked; actionTimer 120 and
                // cooldownTicks 2014 set the reaction length and the time during which further
                // entries to 22 are refused.
                if (!isBlocked()) {
                    posX += this.facingRight ? -512 : 512;
                }
                super.speedX = 0;
                super.verticalSpeed = 0;
                super.velocityX = 0;
                super.velocityY = 0;
                actionTimer = 120;
                cooldownTicks = 2014;

                animPending = actionPending = false;
                break;
            }

            case 27: {  // ANIM 17
                // Dying entry: grounded uses animation 15 at rest; in the air animation 17 with
                // verticalSpeed 8192, which case 27 keeps increasing, so the fall starts already
                // moving.
                if (onGround) {
                    super.velocityY = super.velocityX = 0;
                    anim = 15;
                } else {
                    anim = 17;
                    actionTimer = 120;
                    super.verticalSpeed = 8192;
                }
                break;
            }

            case 34: {
                // Re-entering 34 returns before its velocity reset and the animation tail.
                if (prevState == 34) return;
                super.velocityX = 0;
                super.velocityY = 0;
                break;
            }
        }


        // spriteWidth and spriteHeight follow the new animation's bounds only here; startAnim
        // calls elsewhere leave them as they were.
        if (anim != -1) {
            startAnim(anim, loop, this.facingRight ? 0 : 2);
            super.sprite.computeBounds();
            super.spriteWidth = Sprite.bounds[4];
            spriteHeight = Sprite.bounds[5];
        }

        // Sounds play through the overlay sprite and are skipped while shielded.
        if (sound != -1 && !shielded) {
            super.overlay.play(sound, soundLoop, this.facingRight ? 0 : 2);
        }
    }


    /**
     * Draws in order: swing rope, base sprite, bodySprite, effects, then the checkpoint banner, so
     * later items cover earlier ones.
     */
    protected final void renderFrame(Graphics graphics) {

        if (launching) {

            int screenLX = Game.stage.toScreenX(launchX);
            int screenLY = Game.stage.toScreenY(launchY);
            int screenPX = Game.stage.toScreenX(this.posX);
            int py;

            // Rope end sits at the sprite's top for animation 4 and three quarters up otherwise;
            // during animation 4 it is drawn from frame 1 on.
            if (currentAnim == 4) {
                py = Game.stage.toScreenY(this.posY) - this.spriteHeight;
            }
            else {
                py = Game.stage.toScreenY(this.posY) - 3 * this.spriteHeight / 4;
            }

            if (currentAnim != 4 || super.sprite.getFrame() >= 1) {
                // Two colored lines one pixel apart give the rope its width.
                graphics.setColor(11895102);
                graphics.drawLine(screenLX, screenLY, screenPX, py);
                graphics.setColor(3678466);
                graphics.drawLine(screenLX + 1, screenLY, screenPX + 1, py);
            }
        }


        super.renderFrame(graphics);

        if (this.bodySprite.isActive() && !this.bodySprite.isFinished()) {
            bodySprite.draw(graphics, Game.stage.toScreenX(this.posX), Game.stage.toScreenY(this.posY));
        }

        if (effects != null) {
            for (int i = 0; i < effects.length; i++) effects[i].draw(graphics);
        }


        if (timerActive) {
            // Banner is centered in the screen width minus a third of the soft-key image width,
            // over a filled background one text line tall at the bottom; the clip is reset to the
            // full screen before the text is drawn.
            int cx = (Display.width - KeyState.softKeys.getWidth() / 3) / 2;
            int tw = TextRenderer.font.stringWidth(bannerText) + 4;

            graphics.setClip(cx - (tw >> 1), Display.height - TextRenderer.font.lineHeight(), tw, TextRenderer.font.lineHeight());
            graphics.setColor(12264123);
            graphics.fillRect(cx - (tw >> 1), Display.height - TextRenderer.font.lineHeight(), tw, TextRenderer.font.lineHeight());
            graphics.setClip(0, 0, Display.width, Display.height);

            TextRenderer.font.drawString(graphics, bannerText, cx, Display.height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Resolves contact after a move and returns whether the player counts as grounded. Jumps (14,
     * 15) return false, switching to a fall when isBlocked reports true or a nudge happens; state
     * 17 only applies tile damage and returns true. Otherwise it checks swing walls, lift ends,
     * zones, hazard tiles and a queued crouch, and any of these may call setState.
     */
    private boolean updateMovement() {

        boolean onLiftZone = false;

        bounceReady = false;

        if (state == 15 || state == 14) {
            if (!isBlocked() && !tryNudge(false)) {
                return false;
            }
            setState(16);
            return false;
        }

        if (state == 17) {
            applyTileDamage();
            return true;
        }

        isBlocked();
        boolean canAct = isGrounded();

        // --- LAUNCHING / LAUNCH ANIM 5 ---
        if (launching) {

            // At a swing's turn (animation 5): a wall, probed without side pushes, drops into a
            // fall; otherwise facing is flipped just long enough to ask isBlocked about the far
            // side, which leads to state 17.
            if (currentAnim == 5) {
                if (tryNudge(true)) {
                    setState(16);
                    return false;
                }

                this.facingRight = !this.facingRight;

                if (isBlocked()) {
                    setState(17);
                    return false;
                }

                this.facingRight = !this.facingRight;
            }

            else {
                if (tryNudge(false)) {
                    setState(16);
                    return false;
                }
            }
        }

        // --- FORCE DROP ---
        if (isDropping) {
            // A nudge during the lift ends it in state 6.
            if (tryNudge(false)) {
                setState(6);
            }
        }


        if (state != 28 && state != 27) {
            int zone = Game.stage.zoneAt(posX, posY, this.spriteHeight);
            switch (zone) {
                case -1:
                case 15:
                    break;
                case 10:
                    exitReached = true;
                    break;
                case 11:
                    timerActive = true;
                    Sound.play(184549790, false);
                    // The checkpoint becomes the new restart point, converted by shifting left 10
                    // and FixedMath.div by 32768.
                    startX = FixedMath.div(Game.stage.getCheckpointX() << 10, 32768);
                    startY = FixedMath.div(Game.stage.getCheckpointY() << 10, 32768);
                    break;
                case 12:
                    // Lift zones start state 5 unless already lifting or ending a lift.
                    inSpecialZone = true;
                    if (state != 5 && state != 6) setState(5);
                    onLiftZone = true;
                    targetY = (Game.stage.getLiftTop() << 10) / 32 << 10;
                    break;
                case 13:
                    inSpecialZone = false;
                    if (state != 5 && state != 6) setState(5);

                    onLiftZone = true;
                    targetY = 0;
                    break;
                case 14:
                    lives++;
                    Sound.play(184549880, false);
                    break;


                // Any other zone is stored as lastZone and Game.bonus, capped at 2. It also sets
                // exitReached, which leads to state 34 late in the frame. bodySprite plays lastZone
                // on attacks.
                default:
                    lastZone = zone;
                    if (lastZone > 2) lastZone = 2;
                    Game.bonus = lastZone;
                    exitReached = true;
                    break;
            }

            // On a lift zone the result depends on isDropping, which setState(5) just set, so
            // entering a lift returns false.
            if (onLiftZone) {
                canAct = !isDropping;
            }
        }


        boolean nudged = false;

        if (state == 16) {
            nudged = tryNudge(false);
        }

        // A hazard tile while dropping ends the lift 256 further on; otherwise standing on it
        // counts as ground.
        if (!nudged && applyTileDamage()) {
            if (isDropping) {
                posY += 256;
                setState(6);
                super.velocityX = 0;
                super.velocityY = 0;
            } else {
                canAct = true;
            }
        }


        if (hitQueued) {
            if (downKey && state != 15 && state != 16 && state != 14) {
                setState(18);
            }
            hitQueued = false;
        }

        return canAct;
    }


    /**
     * Health may go below 0; updateFrame turns that into state 27.
     */
    protected final void damage(int amount) {
        if (!shielded) super.health -= amount;
    }


    public final int getHealth() {
        return super.health;
    }


    public final int getMaxHealth() {
        return super.maxHealth;
    }


    /**
     * The attack level a melee hit carries: the bonus zone last reached, 0..2.
     */
    public final int getAction() {
        return lastZone;
    }


    /**
     * Pushes the player off a wall cell found half a sprite height above posY; (spriteHeight << 9)
     * / 32 is spriteHeight*16, half of spriteHeight times the 32 that collect divides positions
     * by. checkOnly suppresses only the side pushes for cells 1 and 2; cells 5 and 6 push 256
     * regardless. Without a nudge, a hazard tile counts too, except in state 15.
     */
    private boolean tryNudge(boolean checkOnly) {

        boolean nudged = false;

        switch (Game.stage.wallAt(posX, posY - (this.spriteHeight << 9) / 32)) {
            case 1:
                if (!checkOnly) {
                    posX -= 512;
                    posY += 256;
                    nudged = true;
                }
                break;
            case 2:
                if (!checkOnly) {
                    posX += 512;
                    posY += 256;
                    nudged = true;
                }
                break;
            case 5:
            case 6:
                posY += 256;
                nudged = true;
                break;
        }

        if (!nudged && state != 15 && applyTileDamage()) {
            nudged = true;
        }

        return nudged;
    }

    private boolean applyTileDamage() {
        boolean hit = false;

        // Looks up the tile under posX, posY in tiles of 1024 units; in states 5 and 17 it samples
        // 512 ahead in the facing direction. Low byte 3 or 4 is a hazard and returns true.
        int tileX = posX >> 10;
        int tileY = posY >> 10;


        if (state == 5 || state == 17) {

            if (!this.facingRight) {
                tileX = posX - 512 >> 10;
            }
            else {
                tileX = posX + 512 >> 10;
            }
        }

        int tile = Game.stage.tileAt(tileX, tileY);

        switch (tile & 0xFF) {
            case 3:
            case 4: {

                // upper bits hold the damage as a percentage of max health
                int damage = super.maxHealth * (tile >> 8) / 100;

                // There is no damage while shielded, dying or in the hit reaction, but the tile
                // still counts as a hit. For example, with maxHealth 20 and tile 0x0A03 (low byte
                // 3, upper 10), 20*10/100 gives 2. Below 5 percent truncates to 0 at that maximum.
                if (!shielded && state != 27 && state != 22) {
                    damage(damage);

                    // A lethal hit also shifts the position by 512 and 256.
                    if (super.health <= 0) {
                        posX += 512;
                        posY += 256;
                    }
                }

                hit = true;
                break;
            }
        }

        return hit;
    }


    public final void setPosition(Point pos) {
        // Places the player 1024 units left of pos, with Y unchanged.
        posX = pos.getX() - 1024;
        posY = pos.getY();
    }


    /**
     * Undoes loadResources and loadSprite: unloads every animation resource and resources 18 and
     * 36, and releases the effects. loadResources must run again before updateFrame, which uses
     * bodySprite without a null check.
     */
    protected final void releaseResources() {

        for (int i = animIds.length - 1; i >= 0; i--) Resources.unload(animIds[i], animArgs[i]);

        super.sprite = null;
        Resources.unload(18, 0);
        bodySprite = null;
        Resources.unload(36, 0);
        super.overlay = null;

        activeEffect = null;
        normalAnim.release();
        normalAnim = null;
        alternateAnim.release();
        alternateAnim = null;

        for (int i = effects.length - 1; i >= 0; i--) {
            effects[i].release();
            effects[i] = null;
        }

        effects = null;

        bannerText = null;
    }


    public final int getX() {
        return posX;
    }


    public final int getY() {
        return posY;
    }


    /**
     * Shielding loops overlay animation 11. Unshielding stops the overlay only if 11 is still
     * playing. shieldTimer restarts either way.
     */
    protected final void setShielded(boolean shielded) {
        this.shielded = shielded;
        shieldTimer = 0;

        if (this.shielded) {
            super.overlay.play(11, true, 0);
        }
        else if (super.overlay.isActive() && super.overlay.animation == 11) {
            super.overlay.stop();
            super.overlay.reset();
        }
    }


    /**
     * animIndex indexes three parallel tables (0–24). animIds and animArgs pick the resource, and
     * animNumbers picks the animation within it. orientation 0 or 2 is the facing, as in
     * setOrientation.
     */
    private void startAnim(int animIndex, boolean loop, int orientation) {
        super.sprite.load(animIds[animIndex], animArgs[animIndex]);
        super.sprite.play(animNumbers[animIndex], loop, orientation);
        currentAnim = animIndex;
    }
}
