/*
 * Runs the title, language, quit-prompt, versus and two-fighter selection screens, and hands off
 * to another level through a fade. init builds a roster from the message entries whose name has a
 * dataBank card, plus an optional career entry at the end. After init, tick and render act only
 * while paused is true, and onKey also needs running to be false. Key presses either change
 * super.state through setState, or store commandDelay, nextState and pendingArg and start a fade;
 * tick later sees the fade finish and calls setState(commandDelay). In states 7 and 9, tick loads
 * and animates the two Fighter models and render draws them in 3D beside the stat panels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transformable;

/**
 * Fighter-select and title screen. super.state holds the current screen state (0, 7, 9, 10, 12, 16
 * or 17): render and onKey switch on it, and setState is the only place that sets it after
 * construction.
 */
final class SplashLevel extends UpdateLoop {

    // stat label text ids
    private int[] menuIds;

    // game data
    private SpriteInfo[] roster;
    /**
     * Model shown for the left pick. It is set to null whenever leftIndex changes, so tick loads
     * the new skin once delayTicks has run out.
     */
    private Fighter leftPet;
    private Fighter rightPet;
    /**
     * Set by setState(9) when arriving from state 7. While it holds in state 9, tick turns
     * leftSpin toward 75 degrees and holds the left model in state 0.
     */
    private boolean leftMoving;
    /**
     * Set when the right pick is confirmed in state 9 and cleared on going back. It turns
     * rightSpin toward -75 degrees and stops onKey from changing rightIndex.
     */
    private boolean rightMoving;
    /**
     * Together with state 9 and lastTime over 1000, this makes tick build the match and start the
     * fade out.
     */
    private boolean waiting;
    /**
     * dataBank index for each roster entry, in the same order and with the same length as roster.
     */
    private int[] cardIds;
    /**
     * Countdown to the next idle pose, started at 2000. Only updateFighter in mode 1 reads or
     * changes it, and at most one side is in mode 1 on any tick.
     */
    private int cooldown;
    /**
     * Ticks left before a missing model is loaded. Each selection step resets it to 10, so skins
     * passed over while scrolling are never loaded.
     */
    private int delayTicks;
    // yaw angles in 16.16 fixed point
    private int leftSpin;
    /**
     * Starts at -27 degrees (0xFFE50000), the mirror of leftSpin's 27 (0x1B0000). render divides
     * both by 65536 to get the degrees for setOrientation.
     */
    private int rightSpin;
    /**
     * Highlighted choice in state 12: 0 halts, and 1 returns to savedState.
     */
    private int focusIndex;
    /**
     * The state that was current when state 12 was entered.
     */
    private int savedState;

    // fighter selection
    private int leftIndex;
    /**
     * Roster indices of the two picks, where a negative value means no pick. onKey keeps the two
     * values different when it steps them.
     */
    private int rightIndex;

    // difficulty
    private int difficulty;

    // 3D rendering
    private Background background;
    private Camera camera;
    /**
     * Camera rig for camera. render moves its target to one side before it draws each fighter.
     */
    private CameraFollower arena;

    // button flash
    private boolean leftPressed;
    /**
     * onKey sets these when a left or right key is handled. render draws the pressed arrow sprite
     * once and then clears both flags.
     */
    private boolean rightPressed;

    // transitions
    private int commandDelay;
    /**
     * Level id passed to setLevel when commandDelay 15 is applied.
     */
    private int nextState;
    /**
     * Second argument for setLevel; when it is -1, -1 is passed.
     */
    private int pendingArg;

    /**
     * Text ids of the five language lines drawn in state 17. The cursor index is what selectLocale
     * receives.
     */
    private static final int[] TEXT_IDS = {153, 154, 155, 156, 157};
    private static int TEXT_COUNT = TEXT_IDS.length;
    private int cursor;

    /**
     * Starts in state 0 unless GameView holds a saved selection, and copies the last picks and
     * difficulty from settings. No assets are loaded until init.
     */
    public SplashLevel() {
        menuIds = new int[5];
        roster = null;
        leftPet = null;
        rightPet = null;
        leftMoving = false;
        rightMoving = false;
        waiting = false;
        cardIds = null;
        cooldown = 0;
        delayTicks = 0;
        leftSpin = 0x1B0000;
        rightSpin = 0xFFE50000;
        focusIndex = 0;
        savedState = 0;
        leftIndex = 0;
        rightIndex = 0;
        difficulty = 0;
        background = null;
        camera = null;
        arena = null;
        leftPressed = false;
        rightPressed = false;
        // commandDelay is the state passed to setState once a fade finishes. It is -1 until a fade is
        // started, and 15 means "leave this level for nextState".
        commandDelay = -1;
        nextState = -1;
        pendingArg = -1;
        cursor = 0;
        super.state = 0;
        // getSelection returns the state stored by setSelection before the level was left, so
        // returning to this level resumes that screen.
        if(GameView.getInstance().getSelection() != -1)
        {
            super.state = GameView.getInstance().getSelection();
        }

        menuIds[0] = 19;
        menuIds[1] = 20;
        menuIds[2] = 21;
        menuIds[3] = 22;
        menuIds[4] = 23;
        leftIndex = GameView.getInstance().settings.leftIndex;
        rightIndex = GameView.getInstance().settings.rightIndex;
        difficulty = GameView.getInstance().settings.difficulty;
    }

    /**
     * Builds the roster in stages and raises loadProgress from 10 to 100 as progress, repainting so
     * the loading display advances. Each isStopped check sets ready and returns early, leaving
     * roster and cardIds possibly null.
     */
    public final void init() {
        loadProgress = 0;
        ((Canvas) (GameView.getInstance())).repaint();
        // Loads the sprite sets that render draws by id: 42 is the backdrop for states 0 and 16,
        // 44 is the overlay for selection, and 14 to 17 are the arrow buttons.
        GameView.sprites.load(GameView.resources, 15);
        GameView.sprites.load(GameView.resources, 17);
        GameView.sprites.load(GameView.resources, 14);
        GameView.sprites.load(GameView.resources, 16);
        GameView.sprites.load(GameView.resources, 42);
        GameView.sprites.load(GameView.resources, 44);
        camera = new Camera();
        background = new Background();
        background.setColorClearEnable(true);
        int frame = 10;
        loadProgress = frame;
        if(GameView.getInstance().isStopped())
        {
            ready = true;
            return;
        }
        ((Canvas) (GameView.getInstance())).repaint();
        int rosterCount = 0;
        // The first pass only counts entries whose name is found in dataBank, so both arrays can
        // be sized exactly. The loop bound is inclusive of getMaxIndex. The fill pass must use the
        // same test, or filled would go past the end.
        for(int i = 0; i < GameView.messages.getMaxIndex() + 1; i++)
        {
            SpriteInfo spriteInfo = GameView.messages.getEntry(i);
            int cardId;
            if((cardId = GameView.dataBank.indexOf(spriteInfo.getName())) >= 0)
            {
                rosterCount++;
            }
        }

        frame = 20;
        loadProgress = frame;
        ((Canvas) (GameView.getInstance())).repaint();
        // Reserves one extra slot at the end for the career entry, which is filled after the
        // second pass.
        if(GameView.getInstance().settings.careerGuy)
        {
            rosterCount++;
        }
        roster = new SpriteInfo[rosterCount];
        cardIds = new int[rosterCount];
        frame = 35;
        loadProgress = frame;
        if(GameView.getInstance().isStopped())
        {
            ready = true;
            return;
        }
        ((Canvas) (GameView.getInstance())).repaint();
        int filled = 0;
        // Fills roster and cardIds in message order. filled ends at rosterCount, or at rosterCount
        // - 1 when the career slot is reserved.
        for(int i = 0; i < GameView.messages.getMaxIndex() + 1; i++)
        {
            SpriteInfo spriteInfo = GameView.messages.getEntry(i);
            int cardId;
            if((cardId = GameView.dataBank.indexOf(spriteInfo.getName())) >= 0)
            {
                roster[filled] = spriteInfo;
                cardIds[filled] = cardId;
                filled++;
            }
        }

        frame = 55;
        loadProgress = frame;
        if(GameView.getInstance().isStopped())
        {
            ready = true;
            return;
        }
        ((Canvas) (GameView.getInstance())).repaint();
        if(GameView.getInstance().settings.careerGuy)
        {
            // The career entry takes the last slot, index rosterCount - 1, and its dataBank id is
            // looked up by the fixed name.
            int careerId = GameView.dataBank.indexOf("Career Guy");
            cardIds[rosterCount - 1] = careerId;
            roster[rosterCount - 1] = GameView.getInstance().settings.getCareerEntry();
        }
        // Applies the saved picks' skins to both shared models during loading. tick still assigns
        // leftPet and rightPet itself once state 7 or 9 is active.
        if(!GameView.getInstance().settings.continueGame && GameView.getInstance().settings.leftIndex >= 0 && GameView.getInstance().settings.rightIndex >= 0)
        {
            GameView.getModelA().setListener(this);
            GameView.getModelA().applySkin(cardIds[GameView.getInstance().settings.leftIndex], roster[GameView.getInstance().settings.leftIndex]);
            frame = 65;
            loadProgress = frame;
            if(GameView.getInstance().isStopped())
            {
                ready = true;
                return;
            }
            ((Canvas) (GameView.getInstance())).repaint();
            GameView.getModelB().setListener(this);
            GameView.getModelB().applySkin(cardIds[GameView.getInstance().settings.rightIndex], roster[GameView.getInstance().settings.rightIndex]);
        }
        frame = 80;
        loadProgress = frame;
        if(GameView.getInstance().isStopped())
        {
            ready = true;
            return;
        }
        arena = new CameraFollower();
        arena.setCamera(camera);
        frame = 100;
        loadProgress = frame;
        // paused true and running false mark the level as active; onStop sets both the other way.
        paused = true;
        running = false;
        GameView.requestGc(false);
    }

    public final void onHide() {
    }

    /**
     * Drops every reference built by init and both picked models, and flips the activity flags so
     * tick, render and onKey return at once.
     */
    public final void onStop() {
        paused = false;
        cardIds = null;
        roster = null;
        background = null;
        camera = null;
        arena = null;
        leftPet = null;
        rightPet = null;
        running = true;
        GameView.requestGc(false);
    }

    /**
     * Each active frame this loads models when they are due, applies a finished fade, advances the
     * spins and poses, and starts the match after the confirm delay.
     */
    public final void tick(long delta) {
        if(!paused)
        {
            return;
        }
        // Models load only after delayTicks has counted down below 1. A null pet with a valid
        // index in state 7 or 9 gets its skin from the shared model and starts in state 1.
        if(delayTicks < 1)
        {
            if(leftIndex >= 0 && (super.state == 7 || super.state == 9) && leftPet == null)
            {
                GameView.getModelA().setListener(this);
                GameView.getModelA().applySkin(cardIds[leftIndex], roster[leftIndex]);
                leftPet = GameView.getModelA();
                leftPet.setVisible(true);
                leftPet.setState(1);
            }
            if(rightIndex >= 0 && (super.state == 7 || super.state == 9) && rightPet == null)
            {
                GameView.getModelB().setListener(this);
                GameView.getModelB().applySkin(cardIds[rightIndex], roster[rightIndex]);
                rightPet = GameView.getModelB();
                rightPet.setVisible(true);
                rightPet.setState(1);
            }
        } else
        {
            delayTicks--;
        }
        // lastTime adds up delta since setState or the right-side confirm reset it. render uses it
        // for the title blink, and the state 9 start waits on it.
        lastTime += delta;
        GameView.sprites.updateSlots(delta);
        // A finished fade applies the target stored in commandDelay: 15 leaves the level, and
        // other values switch screens here.
        if(GameView.getInstance().isFadeDone())
        {
            GameView.getInstance().finishFade();
            setState(commandDelay);
        }
        int state;
        if((state = super.state) == 7 || state == 9)
        {
            int leftMode = 0;
            // Left side: in state 9 with leftMoving, yaw rises toward 75 degrees (0x4b0000) and
            // mode 2 holds the model in state 0. In state 7, yaw falls back to 27 degrees and mode
            // 1 plays idle poses. Each step is followed by a clamp, so a large delta cannot push
            // the angle past its limit.
            if(leftMoving && state != 7)
            {
                leftMode = 2;
                if(leftSpin < 0x4b0000)
                {
                    leftSpin += FixedMath.mul((int) (delta << 16), 13107);
                }
                if(leftSpin > 0x4b0000)
                {
                    leftSpin = 0x4b0000;
                }
            } else
            if(state == 7)
            {
                leftMode = 1;
                if(leftSpin > 0x1B0000)
                {
                    leftSpin -= FixedMath.mul((int) (delta << 16), 13107);
                }
                if(leftSpin < 0x1B0000)
                {
                    leftSpin = 0x1B0000;
                }
            }
            updateFighter(delta, leftIndex, leftPet, (char)leftMode);
            // The right side mirrors the left with negative angles. Once confirmed it turns toward
            // -75 degrees (0xFFB50000); otherwise it returns to -27 and plays idle poses only in
            // state 9. The comparisons work because these 16.16 values are negative ints.
            int rightMode = 0;
            if(rightMoving)
            {
                rightMode = 2;
                if(rightSpin > 0xFFB50000)
                {
                    rightSpin -= FixedMath.mul((int) (delta << 16), 13107);
                }
                if(rightSpin < 0xFFB50000)
                {
                    rightSpin = 0xFFB50000;
                }
            } else
            {
                if(state == 9)
                {
                    rightMode = 1;
                }
                if(rightSpin < 0xFFE50000)
                {
                    rightSpin += FixedMath.mul((int) (delta << 16), 13107);
                }
                if(rightSpin > 0xFFE50000)
                {
                    rightSpin = 0xFFE50000;
                }
            }
            updateFighter(delta, rightIndex, rightPet, (char)rightMode);
            // Starts the match once the state 9 confirm has set waiting and reset lastTime, more
            // than 1000 has passed and no fade is running. The fade started here makes isFading
            // true, so this block does not run again.
            if(state == 9 && waiting && lastTime > 1000L && !GameView.getInstance().isFading())
            {
                GameView.getInstance().setLocked(false);
                GameView.getInstance().modelPair = null;
                // Builds the match from both picks' card ids and roster entries; all other
                // arguments are fixed.
                GameView.getInstance().modelPair = new MatchSetup(0, cardIds[leftIndex], roster[leftIndex], cardIds[rightIndex], roster[rightIndex], 0, 0, 0, false, 0, 6);
                GameView.getInstance().settings.difficulty = difficulty;
                GameView.getInstance().settings.leftIndex = leftIndex;
                GameView.getInstance().settings.rightIndex = rightIndex;
                // Saves the picks and difficulty so that the constructor and init can restore them
                // next time.
                GameView.getInstance().settings.save();
                pendingArg = -1;
                nextState = 1;
                commandDelay = 15;
                GameView.getInstance().startFade(0, 8, 66);
                // Selection 7 makes a later return to this level open on the left-pick screen.
                GameView.getInstance().setSelection(7);
            }
        }
    }

    /**
     * Mode 1 picks a random idle pose when cooldown has run out and the fighter is in state 1.
     * Mode 2 forces state 0, and mode 0 only advances the animation. fighter.update runs in every
     * mode once index and fighter are valid.
     */
    private void updateFighter(long delta, int index, Fighter fighter, char mode) {
        if(index < 0 || fighter == null)
        {
            return;
        }
        if(mode == 1)
        {
            if(fighter != null && cooldown < 0 && fighter.getState() == 1)
            {
                // pick is 0 to 3. Values 0 to 2 index poses, so pose 4 is twice as likely as 46,
                // and 3 leaves the state as it is. In every case cooldown restarts at 2000.
                int pick = GameView.random.nextInt(4) % 4;
                short[] poses = {
                    4, 4, 46
                };
                if(pick >= 0 && pick < 3)
                {
                    fighter.setState(poses[pick]);
                }
                cooldown = 2000;
            } else
            {
                // cooldown also counts down while a pose plays, so the wait can be used up before
                // the fighter returns to state 1.
                cooldown -= (int)delta;
            }
        } else
        if(mode == 2 && fighter != null && fighter.getState() != 0)
        {
            fighter.setState(0);
        }
        fighter.update(delta);
    }

    /**
     * Draws the screen for the current state and returns at once when the level is inactive.
     */
    public final void render(Graphics g) {
        if(!paused)
        {
            return;
        }
        int state;
        switch(state = super.state)
        {
        default:
            break;

        case 17: // '\021'
            GameView.sprites.drawSprite(g, 0, 0, 0, 0);
            GameView.getInstance().drawText(g, 158, GameView.getInstance().fontBody, 14, 7, 20);
            // The highlight bar sits behind the cursor's line. Lines start at y 42 and are 16
            // apart, so cursor 2 puts the bar at 42 + 32 - 2 = 72.
            GameView.drawProgressBar(g, 16, (42 + 16 * cursor) - 2, 90, 0);
            for(int i = 0; i < TEXT_COUNT; i++)
            {
                GameView.getInstance().drawText(g, TEXT_IDS[i], GameView.getInstance().fontBody, 20, 42 + i * 16, 20);
            }
            break;

        case 0: // '\0'
        case 16: // '\020'
            g.setColor(0x000000);
            g.fillRect(0, 0, GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
            GameView.sprites.drawSprite(g, 42, 0, 0, 0);
            // State 16 shows a single option line, while state 0 shows the blinking prompt
            // instead.
            if(state == 16)
            {
                int optionIds[] = new int[1];
                optionIds[0] = 70;
                GameView.getInstance().drawOptionsFromIds(g, '\002', 132, 140, optionIds, -1, -1);
            }
            else
            if(lastTime % 1000L < 450L)
            {
                // The prompt is visible for the first 450 of every 1000 of lastTime, which gives
                // the blink. Its x moves for languages 3 and 0.
                int textX = 73;
                if(GameView.getInstance().settings.language == 3)
                {
                    textX = 45;
                }
                if(GameView.getInstance().settings.language == 0)
                {
                    textX = 60;
                }
                GameView.getInstance().drawText(g, 139, GameView.getInstance().fontBody, textX, 186, 20);
            }
            break;

        case 10: // '\n'
            // Versus layout: both models are turned 90 degrees to face each other at x -0.5 and
            // 0.5. The two names are then drawn under headings 125 and 126, using anchor 17 at the
            // screen's centre x.
            Graphics3D instance = Graphics3D.getInstance();
            instance.bindTarget(g);
            instance.setViewport(0, 0, GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
            camera.setPerspective(40F, (float)GameView.getInstance().getWidth() / (float)GameView.getInstance().getHeight(), 6F, 85F);
            arena.setTargetPosition(0x20000, 0x50000, 0xa0000, 0x20000, 0x68000, 0);
            if(leftIndex >= 0 && leftPet != null)
            {
                leftPet.setAnim(0, true, false);
                int frame = 0;
                leftPet.getRoot().setOrientation(90F, 0.0F, 1.0F, 0.0F);
                leftPet.getRoot().setTranslation(-0.5F, 0.0F, 0.0F);
                leftPet.render(instance, camera);
            }
            arena.setTargetPosition(0xfffe0000, 0x50000, 0xa0000, 0xfffe0000, 0x68000, 0);
            if(rightIndex >= 0 && rightPet != null)
            {
                rightPet.setAnim(0, true, false);
                int frame = 0;
                background.setImage(null);
                rightPet.getRoot().setOrientation(-90F, 0.0F, 1.0F, 0.0F);
                rightPet.getRoot().setTranslation(0.5F, 0.0F, 0.0F);
                rightPet.render(instance, camera);
            }
            instance.releaseTarget();
            int centerX = GameView.getInstance().getWidth() >> 1;
            // Each name line is getText, a space, then getName.
            String leftName = (new StringBuffer()).append(roster[leftIndex].getText()).append(" ").append(roster[leftIndex].getName()).toString();
            String rightName = (new StringBuffer()).append(roster[rightIndex].getText()).append(" ").append(roster[rightIndex].getName()).toString();
            GameView.getInstance().drawText(g, 125, GameView.getInstance().fontLarge, centerX, 7, 17);
            GameView.getInstance().fontBody.drawString(g, leftName, centerX, 23, 17);
            GameView.getInstance().drawText(g, 126, GameView.getInstance().fontLarge, centerX, 38, 17);
            GameView.getInstance().fontBody.drawString(g, rightName, centerX, 47, 17);
            break;

        case 7: // '\007'
        case 9: // '\t'
            // A null g skips the whole scene, including both panels.
            if(g != null)
            {
                GameView.sprites.drawSprite(g, 0, 0, 0, 0);
                Graphics3D g3d = Graphics3D.getInstance();
                // Binding with a depth buffer and hints can throw. On IllegalStateException,
                // Graphics3D still holds a target, so it is released and bound again. On
                // IllegalArgumentException, the code falls back to the plain bind.
                try
                {
                    g3d.bindTarget(g, true, 16);
                }
                catch(IllegalStateException _ex)
                {
                    g3d.releaseTarget();
                    g3d.bindTarget(g);
                }
                catch(IllegalArgumentException _ex)
                {
                    g3d.bindTarget(g);
                }
                g3d.setViewport(0, 0, GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
                background.setImage(null);
                // Clears only depth, so sprite 0, drawn just before, stays as the backdrop behind
                // the models.
                background.setColorClearEnable(false);
                background.setDepthClearEnable(true);
                arena.setTargetPosition(0x20000, 0x40000, 0xa0000, 0x20000, 0x5b000, 0);
                background.setColorClearEnable(false);
                camera.setPerspective(40F, (float)GameView.getInstance().getWidth() / (float)GameView.getInstance().getHeight(), 6F, 85F);
                g3d.clear(background);
                // Each model is turned about the y axis by its spin, converted from 16.16 to
                // degrees, and kept at the origin. arena is retargeted between the two draws.
                if(leftIndex >= 0 && leftPet != null)
                {
                    Transformable transformable;
                    if((transformable = leftPet.getRoot()) != null)
                    {
                        transformable.setOrientation((float)leftSpin / 65536F, 0.0F, 1.0F, 0.0F);
                        transformable.setTranslation(0.0F, 0.0F, 0.0F);
                    }
                    leftPet.render(g3d, camera);
                }
                arena.setTargetPosition(0xfffe0000, 0x40000, 0xa0000, 0xfffe0000, 0x5b000, 0);
                if(rightIndex >= 0 && rightPet != null)
                {
                    Transformable transformable;
                    if((transformable = rightPet.getRoot()) != null)
                    {
                        transformable.setOrientation((float)rightSpin / 65536F, 0.0F, 1.0F, 0.0F);
                        transformable.setTranslation(0.0F, 0.0F, 0.0F);
                    }
                    rightPet.render(g3d, camera);
                }
                g3d.releaseTarget();
                // Overlay sprite 44 is drawn after the 3D pass, at the screen's centre x and a
                // quarter of its height, so it sits above the models.
                GameView.sprites.drawSprite(g, 44, 0, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 2);
                if(leftIndex >= 0)
                {
                    // The side being chosen gets a two-tone gold frame, and the other side gets a
                    // dim one.
                    if(super.state == 7)
                    {
                        g.setColor(0xffffcb1a);
                        g.fillRect(6, 114, 76, 66);
                        g.setColor(0xfff08e0e);
                        g.fillRect(7, 115, 74, 64);
                    } else
                    {
                        g.setColor(0xff504008);
                        g.fillRect(6, 114, 76, 66);
                    }
                    g.setColor(0xff000000);
                    g.fillRect(8, 116, 72, 62);
                    g.setColor(0xffa30200);
                    g.fillRect(8, 116, 72, 20);
                    g.setColor(0xff490400);
                    g.fillRect(9, 117, 70, 18);
                    // Panel layout: getText on the first line, getName one font height lower, then
                    // five labelled values from y 138 to 170, 8 apart. Labels 19 to 23 pair with
                    // height, flags, width, originY and originX. The values are drawn with anchor
                    // 24 at the panel's right side minus 2.
                    GameView.getInstance().fontLarge.drawString(g, roster[leftIndex].getText(), 10, 118, 20);
                    int nameY = 120 + GameView.getInstance().fontLarge.getHeight();
                    GameView.getInstance().fontLarge.drawString(g, roster[leftIndex].getName(), 10, nameY, 20);
                    int frame = 0;
                    GameView.getInstance().drawText(g, 19, GameView.getInstance().fontLarge, 10, 138, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[leftIndex].height), 78, 138, 24);
                    GameView.getInstance().drawText(g, 20, GameView.getInstance().fontLarge, 10, 146, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[leftIndex].flags), 78, 146, 24);
                    GameView.getInstance().drawText(g, 21, GameView.getInstance().fontLarge, 10, 154, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[leftIndex].width), 78, 154, 24);
                    GameView.getInstance().drawText(g, 22, GameView.getInstance().fontLarge, 10, 162, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[leftIndex].originY), 78, 162, 24);
                    GameView.getInstance().drawText(g, 23, GameView.getInstance().fontLarge, 10, 170, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[leftIndex].originX), 78, 170, 24);
                    // Text 24 shows while this side's model has not been loaded by tick yet.
                    if(leftPet == null)
                    {
                        GameView.getInstance().drawText(g, 24, GameView.getInstance().fontBody, 10, 58, 20);
                    }
                }
                // The right panel is 72 wide with an 8 margin from the right edge, so a width of
                // 176 gives panelX 96.
                int panelX = (GameView.getInstance().getWidth() - 8) - 72;
                if(rightIndex >= 0)
                {
                    if(super.state == 9)
                    {
                        g.setColor(0xffffcb1a);
                        g.fillRect(panelX - 2, 114, 76, 66);
                        g.setColor(0xfff08e0e);
                        g.fillRect(panelX - 1, 115, 74, 64);
                    } else
                    {
                        g.setColor(0xff504008);
                        g.fillRect(panelX - 2, 114, 76, 66);
                    }
                    g.setColor(0xff000000);
                    g.fillRect(panelX, 116, 72, 62);
                    g.setColor(0xffa30200);
                    g.fillRect(panelX, 116, 72, 20);
                    g.setColor(0xff490400);
                    g.fillRect(panelX + 1, 117, 70, 18);
                    GameView.getInstance().fontLarge.drawString(g, roster[rightIndex].getText(), panelX + 2, 118, 20);
                    int nameY = 120 + GameView.getInstance().fontLarge.getHeight();
                    GameView.getInstance().fontLarge.drawString(g, roster[rightIndex].getName(), panelX + 2, nameY, 20);
                    GameView.getInstance().drawText(g, 19, GameView.getInstance().fontLarge, panelX + 2, 138, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[rightIndex].height), (panelX + 72) - 2, 138, 24);
                    GameView.getInstance().drawText(g, 20, GameView.getInstance().fontLarge, panelX + 2, 146, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[rightIndex].flags), (panelX + 72) - 2, 146, 24);
                    GameView.getInstance().drawText(g, 21, GameView.getInstance().fontLarge, panelX + 2, 154, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[rightIndex].width), (panelX + 72) - 2, 154, 24);
                    GameView.getInstance().drawText(g, 22, GameView.getInstance().fontLarge, panelX + 2, 162, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[rightIndex].originY), (panelX + 72) - 2, 162, 24);
                    GameView.getInstance().drawText(g, 23, GameView.getInstance().fontLarge, panelX + 2, 170, 20);
                    GameView.getInstance().fontLarge.drawString(g, Integer.toString(roster[rightIndex].originX), (panelX + 72) - 2, 170, 24);
                    if(rightPet == null)
                    {
                        GameView.getInstance().drawText(g, 24, GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 10, 58, 24);
                    }
                }
                if(state == 7)
                {
                    GameView.getInstance().drawText(g, 122, GameView.getInstance().fontBody, 14, 7, 20);
                } else
                if(state == 9)
                {
                    GameView.getInstance().drawText(g, 123, GameView.getInstance().fontBody, 14, 7, 20);
                }
                // The arrow buttons frame the active panel: the left arrow at the panel x - 2 and
                // the right arrow at the panel x + 74. A pressed sprite shows for one frame
                // because both flags are cleared right after.
                GameView.sprites.drawSprite(g, leftPressed ? 14 : 15, 0, (super.state == 7 ? 8 : panelX) - 2, 147);
                GameView.sprites.drawSprite(g, rightPressed ? 16 : 17, 0, ((super.state == 7 ? 8 : panelX) + 72) - (-2), 147);
                leftPressed = false;
                rightPressed = false;
            }
            break;
        }
        // The HUD is drawn in every state except 0.
        if(state != 0)
        {
            GameView.getInstance().paintHud(g);
        }
    }

    /**
     * i is a key bit mask and w a single action code, and each state tests its own bits. Input is
     * ignored while the level is inactive or a fade is running, so a transition cannot be started
     * twice.
     */
    public final void onKey(int i, int w) {
        if(!paused || running)
        {
            return;
        }
        if(GameView.getInstance().isFading())
        {
            return;
        }
        // The help action works from any state.
        if(w == 64 && (i & 0x60000) != 0)
        {
            GameView.clearKeyMask(0x60000);
            GameView.getInstance().showHelp();
            return;
        }
        switch(super.state)
        {
        default:
            break;
        case 0: // '\0'
            // Confirm on the title: with quickStart it leaves for level 7 and clears the flag;
            // with continueGame it leaves for level 6. If both saved picks are valid, it builds
            // the match and leaves for level 1; otherwise the fade ends in state 7 of this level.
            // setSelection stores state 0 in each case.
            if((i & 0x1000) > 0 || (i & 0x20) > 0 || w == 4)
            {
                if(GameView.getInstance().settings.quickStart)
                {
                    GameView.getInstance().setSelection(super.state);
                    pendingArg = -1;
                    nextState = 7;
                    commandDelay = 15;
                    GameView.getInstance().startFade(0, 8, 66);
                    GameView.getInstance().settings.quickStart = false;
                } else
                if(GameView.getInstance().settings.continueGame)
                {
                    GameView.getInstance().setSelection(super.state);
                    pendingArg = -1;
                    nextState = 6;
                    commandDelay = 15;
                    GameView.getInstance().startFade(0, 8, 66);
                } else
                {
                    if(GameView.getInstance().settings.leftIndex >= 0 && GameView.getInstance().settings.rightIndex >= 0)
                    {
                        GameView.getInstance().setLocked(false);
                        GameView.getInstance().modelPair = null;
                        GameView.requestGc(false);
                        GameView.getInstance().modelPair = new MatchSetup(0, cardIds[GameView.getInstance().settings.leftIndex], roster[GameView.getInstance().settings.leftIndex], cardIds[GameView.getInstance().settings.rightIndex], roster[GameView.getInstance().settings.rightIndex], 0, 0, 0, false, 0, 6);
                        pendingArg = -1;
                        nextState = 1;
                        commandDelay = 15;
                    } else
                    {
                        pendingArg = -1;
                        nextState = -1;
                        commandDelay = 7;
                    }
                    GameView.getInstance().setSelection(super.state);
                    GameView.getInstance().startFade(0, 8, 66);
                }
                // 4128 is 0x1020, the confirm bits 0x1000 and 0x20 tested above.
                GameView.clearKeyMask(4128);
                GameView.resetPendingAction();
                break;
            }
            // The exit bit halts the game.
            if((i & 0x80000) != 0)
            {
                GameView.getInstance().halt();
                GameView.clearKeyMask(0x80000);
                GameView.resetPendingAction();
            }
            break;
        case 7: // '\007'
        case 9: // '\t'
            boolean moved = false;
            // Left keys (0x8010) step the active side's pick back and right keys (0x10040) step it
            // forward, wrapping and skipping the other side's pick. For example, with 8 entries,
            // left at 0 and right at 7, stepping back gives -1, which wraps to 7, equals right,
            // and so becomes 6.
            if((i & 0x8010) > 0)
            {
                if(super.state == 7)
                {
                    // Clearing the pet makes tick load the new skin once delayTicks has run out.
                    leftPet = null;
                    GameView.requestGc(false);
                    leftIndex--;
                    if(leftIndex < 0)
                    {
                        leftIndex = cardIds.length - 1;
                    }
                    if(leftIndex == rightIndex)
                    {
                        leftIndex--;
                    }
                    if(leftIndex < 0)
                    {
                        leftIndex = cardIds.length - 1;
                    }
                } else
                if(super.state == 9 && !rightMoving)
                {
                    // Once rightMoving is set, the right pick can no longer change.
                    rightPet = null;
                    GameView.requestGc(false);
                    rightIndex--;
                    if(rightIndex < 0)
                    {
                        rightIndex = cardIds.length - 1;
                    }
                    if(rightIndex == leftIndex)
                    {
                        rightIndex--;
                    }
                    if(rightIndex < 0)
                    {
                        rightIndex = cardIds.length - 1;
                    }
                }
                moved = true;
                // The arrow flash and the load delay apply even when no index changed, such as in
                // state 9 after the confirm.
                leftPressed = true;
                GameView.clearKeyMask(0x8010);
            } else
            if((i & 0x10040) > 0)
            {
                if(super.state == 7)
                {
                    leftPet = null;
                    GameView.requestGc(false);
                    leftIndex++;
                    if(leftIndex >= cardIds.length)
                    {
                        leftIndex = 0;
                    }
                    if(leftIndex == rightIndex)
                    {
                        leftIndex++;
                    }
                    if(leftIndex >= cardIds.length)
                    {
                        leftIndex = 0;
                    }
                } else
                if(super.state == 9 && !rightMoving)
                {
                    rightPet = null;
                    GameView.requestGc(false);
                    rightIndex++;
                    if(rightIndex >= cardIds.length)
                    {
                        rightIndex = 0;
                    }
                    if(rightIndex == leftIndex)
                    {
                        rightIndex++;
                    }
                    if(rightIndex >= cardIds.length)
                    {
                        rightIndex = 0;
                    }
                }
                moved = true;
                rightPressed = true;
                GameView.clearKeyMask(0x10040);
            } else
            if((i & 0x1000) > 0 || (i & 0x20) > 0 || w == 4)
            {
                // Confirm moves from the left pick to the right pick only once the left model is
                // loaded. On the right pick, it resets lastTime and sets waiting for the 1000 wait
                // that tick checks.
                if(super.state == 7 && leftIndex >= 0 && leftPet != null)
                {
                    setState(9);
                } else
                if(super.state == 9 && rightIndex >= 0 && rightPet != null)
                {
                    waiting = true;
                    lastTime = 0L;
                    rightMoving = true;
                }
                GameView.resetPendingAction();
            } else
            if(w == 8)
            {
                // Back opens help on the left pick, and on the right pick it returns to the left
                // pick and undoes rightMoving.
                if(super.state == 7)
                {
                    GameView.getInstance().showHelp();
                } else
                if(super.state == 9)
                {
                    rightMoving = false;
                    setState(7);
                }
                GameView.resetPendingAction();
            }
            if(moved)
            {
                // Postpones model loading by 10 ticks after each step.
                delayTicks = 10;
            }
            break;

        case 12: // '\f'
            // Quit prompt: confirm on choice 0 halts. Back, or confirm on choice 1, returns to
            // savedState; since && binds tighter than ||, back works with either choice.
            if(((i & 0x1000) > 0 || (i & 0x20) > 0 || w == 4) && focusIndex == 0)
            {
                GameView.resetPendingAction();
                GameView.resetKeyMask();
                GameView.getInstance().halt();
            } else
            if(w == 8 || ((i & 0x1000) > 0 || (i & 0x20) > 0 || w == 4) && focusIndex == 1)
            {
                setState(savedState);
                GameView.resetPendingAction();
                GameView.resetKeyMask();
            } else
            if((i & 0x2000) > 0 || (i & 4) > 0 || (i & 0x4000) > 0 || (i & 0x100) > 0)
            {
                // Any of the four navigation bits toggles between the two choices.
                focusIndex = (focusIndex + 1) % 2;
                GameView.resetKeyMask();
            }
            break;

        case 16: // '\020'
            // Any of these dismiss inputs returns to the title.
            if(w == 1024 || w == 8 || (i & 0x1020) != 0)
            {
                setState(0);
                GameView.clearKeyMask(4128);
                GameView.resetPendingAction();
            }
            break;

        case 17: // '\021'
            if((i & 0x2004) != 0)
            {
                // Adding TEXT_COUNT - 1 before the modulo moves up without going negative: cursor
                // 0 becomes (0 + 4) % 5 = 4.
                cursor = (cursor + TEXT_COUNT - 1) % TEXT_COUNT;
                GameView.clearKeyMask(8196);
            }
            if((i & 0x4100) != 0)
            {
                // Moving down wraps forward: cursor 4 becomes 0.
                cursor = ++cursor % TEXT_COUNT;
                GameView.clearKeyMask(16640);
            }
            if((i & 0x1000) != 0 || w == 4)
            {
                // Confirm applies the language at the cursor and returns to the title.
                GameView.getInstance().selectLocale(cursor);
                setState(0);
            }
            break;
        }
    }

    /**
     * Runs the setup for the new state, then stores it, resets lastTime and input, and requests a
     * gc; case 15 leaves the level instead. sprites.reset runs first on every call.
     */
    public final void setState(int i) {
        GameView.sprites.reset();
        switch(i)
        {
        default:
            break;

        case 17: // '\021'
            cursor = 0;
            GameView.getInstance().setSoftActions(4, -1);
            break;

        case 0: // '\0'
            GameView.getInstance().setSoftActions(-1, -1);
            break;

        case 12: // '\f'
            // Remembers the state the quit prompt was opened from, and focus starts on choice 0.
            savedState = super.state;
            focusIndex = 0;
            GameView.getInstance().setSoftActions(4, 8);
            GameView.getInstance().selectLine(25, GameView.getInstance().fontLarge, 116);
            break;

        case 16: // '\020'
            GameView.getInstance().selectLine(141, GameView.getInstance().fontLarge, 126);
            GameView.getInstance().setSoftActions(1024, -1);
            break;

        case 7: // '\007'
            // The spins and modelPair reset only on a fresh entry. When backing out of the right
            // pick, leftSpin instead eases back from 75 degrees in tick.
            if(super.state != 9)
            {
                GameView.getInstance().modelPair = null;
                GameView.requestGc(false);
                leftSpin = 0x1B0000;
                rightSpin = 0xffe50000;
            }
            leftMoving = false;
            cooldown = 2000;
            // Missing picks default to indices 6 and 7.
            if(leftIndex < 0)
            {
                leftIndex = 6;
            }
            if(rightIndex < 0)
            {
                rightIndex = 7;
            }
            // Entering the left pick ends a continued game, and that is saved at once.
            GameView.getInstance().settings.continueGame = false;
            GameView.getInstance().settings.save();
            GameView.getInstance().setSoftActions(4, 64);
            break;

        case 9: // '\t'
            // leftMoving and waiting are reset only when arriving from state 7.
            if(super.state == 7)
            {
                leftMoving = true;
                waiting = false;
            }
            cooldown = 2000;
            if(rightIndex < 0)
            {
                rightIndex = 0;
            }
            GameView.getInstance().setSoftActions(4, 64);
            break;

        case 15: // '\017'
            // Leaves the level without changing super.state. The code after the switch is skipped.
            if(pendingArg != -1)
            {
                GameView.getInstance().setLevel(nextState, pendingArg);
            } else
            {
                GameView.getInstance().setLevel(nextState, -1);
            }
            pendingArg = -1;
            return;
        }
        // Resetting lastTime restarts the title blink and the timers in tick for the new state.
        super.state = i;
        lastTime = 0L;
        GameView.resetKeyMask();
        GameView.resetPendingAction();
        GameView.requestGc(false);
    }
}
