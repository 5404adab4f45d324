/*
 * Runs a two-fighter match on the M3G scene graph. init loads images and builds three worlds: the
 * shared arena world with both fighters, a two-bar overlay world and a countdown-frame world. tick
 * advances the current state each frame, render draws those worlds and then the 2D HUD or menu
 * screen, and onKey turns key bits and soft actions into fighter moves or state changes. setState
 * runs the entry work for each state and zeroes lastTime, which the states use as their clock.
 * Most transitions store nextState, call startFade, and let tick call setState(nextState) once
 * GameView reports the fade done, while the CameraFollower in physics takes camera targets from
 * every state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * A two-fighter match run as a state machine. super.state holds the current state number, and
 * setState switches it. tick and render branch on that number. Positions, heights and camera
 * values are 16.16 fixed point, as the divisions by 65536.0f show.
 */
final class MenuLevel extends UpdateLoop
{
    /**
     * Scratch array that render passes to both fighters' getPosition; being static, it is shared
     * by every instance of the class.
     */
    private static int[] offsetBuf = new int[2];
    /**
     * Counts paintHud calls since the clock text was last drawn; paintHud redraws the clock once
     * it exceeds 3, so on every fourth call, or at once when a full redraw is forced.
     */
    private int frameTick;
    /**
     * Chooses the menu target in setState(20): 0, 1 and 5 each pick fixed menuA/menuB values, and
     * any other value falls through to the isBusy test. The constructor sets -1.
     */
    private int pendingMode;
    /**
     * Zero-based round number: the HUD shows roundIndex + 1, state 8 compares it with
     * getRoundCount() - 1 to spot the last round, and it rises by one each time state 9 hands over
     * to state 21.
     */
    private byte roundIndex;
    /**
     * Milliseconds of round time left, set to 60000 when state 3 is entered from state 21 and
     * lowered by delta in states 3 and 4; it can go below zero for one tick before state 3 clamps
     * it to 0 on time out.
     */
    private long timeLeft;
    private boolean timeWarned;
    /**
     * Rounds credited to playerA, raised in setState(8) and when the count on playerB in state 6
     * runs out; setState(15) compares it with half the round count, and the stats screen shows
     * roundIndex + 1 - winCount as the other total.
     */
    private byte winCount;
    /**
     * Replay pass counter for state 5: setState(4) and setState(5) zero it and each finished pass
     * raises it; passes 1 and 2 move the camera and replay again, and the third ends the replay.
     */
    private byte stepIndex;
    /**
     * Delay in ms before state 6 hands over to state 15; 0 means no delay is running, and the
     * first tick after the count runs out sets it to 1000.
     */
    private int pauseTimer;
    private Sprite3D hitMarker;
    /**
     * Hit marker clock in ms: 160 when spawnEffect starts a sequence, counted down by
     * updateMarker, and -1 when idle. setState also sets -1 on every switch.
     */
    private int markerTimer;
    private Image2D[] markerImages;
    private World overlayWorld;
    private Camera overlayCamera;
    private Sprite3D overlayTop;
    private Sprite3D overlayBottom;
    private Fighter playerA;
    private Fighter playerB;
    /**
     * Fighter picked in state 3 because its isIdle returned true, with playerA checked first;
     * states 4, 5 and 6 follow it and its getOpponent(). It is null while no fighter is being
     * followed.
     */
    private Fighter activeRacer;
    private Background background;
    private Camera mainCamera;
    private World mainWorld;
    private Sprite3D warningSprite;
    /**
     * Ms until the next flash of warningSprite; updateWarning lowers it by delta and flashes the
     * sprite when it reaches zero or less.
     */
    private int warningTimer;
    /**
     * Upper bound for the random flash height in updateWarning; init sets 100, and 0 or less turns
     * the flashes off.
     */
    private int warningLevel;
    private Node trackNode;
    private Node trackExtraNode;
    private CameraFollower physics;
    /**
     * Sub-step of the intro in state 2: 0 while playerA's entrance runs, 1 for the 1500 ms black
     * card, 2 for playerB's entrance.
     */
    private int phase;
    private long phaseTime;
    /**
     * 16.16 factor passed to FixedMath.multiply when render places a fighter's name during the
     * intro.
     */
    private int cameraZoom;
    /**
     * Ms of camera shake left; shake() sets 500 and tick counts it down by delta.
     */
    private int shakeTime;
    /**
     * hudHeight and hudBottom are the pixel heights of sprite 22 and sprite 37, clamped to 0 or
     * more in init; render keeps the 3D viewport and its black fills between them.
     */
    private int hudHeight;
    private int hudBottom;
    private int paintCount;
    private Fighter lastWinner;
    /**
     * Fighter named as winner. setState(15) picks a winner only while this is null; a value
     * already set, as the count in state 6 leaves it, makes setState(15) take the doubleKo branch
     * instead.
     */
    private boolean doubleKo;
    /**
     * True while an attack press that started a charge is held in state 3; tick upgrades the move
     * after 600 ms in chargeTime, and releasing both attack bits or isBlocked fires the follow-up
     * move.
     */
    private boolean chargingInput;
    private long chargeTime;
    /**
     * State to enter when the running fade ends; tick reads it right after isFadeDone and passes
     * it to setState.
     */
    private int nextState;
    /**
     * Arguments for GameView.setLevel in state 23; menuB -1 makes state 23 pass -1 as the second
     * argument.
     */
    private int menuA;
    private int menuB;
    /**
     * Set together with each startFadeTo call; while set, onKey keeps accepting input during the
     * fade, and tick clears it and forces a HUD redraw once isFading turns false.
     */
    private boolean resultPending;
    /**
     * Overlay spread counter: rises by boostStep on each state 3 tick while collisionFlag holds
     * and drops to 0 otherwise; render adds boostCounter / 65536 to the bar offsets.
     */
    private int boostCounter;
    private int boostStep;
    /**
     * Set in state 3 after a cutaway ends with neither fighter idle; it stays set until
     * boostCounter passes 5, so with boostStep 1 it lasts six ticks.
     */
    private boolean collisionFlag;
    /**
     * Crosshair position on playerA's aim screen in state 6, in pixels times 256: render and the
     * edge clamps use cameraX >> 8 and cameraY >> 8.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Pan direction from onKey in state 6, -1, 0 or 1 on each axis; while non-zero it replaces the
     * automatic drift away from the centre on that axis.
     */
    private int panX;
    private int panY;
    /**
     * Drift speed per ms returned by playerA.estimateHitChance while the crosshair is outside the
     * ring; 50 - targetDist is the speed of a held pan key.
     */
    private int targetDist;
    /**
     * lastTime value at which the aim countdown last advanced; it starts at -1, follows lastTime
     * during the first second of state 6, and then steps by 1000 per introStep.
     */
    private long lastTapTime;
    /**
     * introTimer counts ms into the current countdown frame on playerB's count in state 6.
     * introStep is the countdown step, 0 to 10, used as the frame image index there and as sprite
     * 38's frame plus one on the aim screen.
     */
    private int introTimer;
    private int introStep;
    /**
     * Six-value camera state filled by setupPhysics from physics.getPositionInto, in the same
     * layout as the six arguments of setTargetPosition, and used as the target of the cutaway's
     * return move.
     */
    private int[] cameraPos;
    /**
     * fadeTimer is the ms length of a cutaway's return move, or -1 once it has been used; fading
     * stays true while the cutaway runs and makes tick skip all match logic.
     */
    private long fadeTimer;
    private boolean fading;
    /**
     * flagA is true after a cutaway starts and blocks another until a fighter reports isInDanger
     * while the other is not stumbled. flagB is set when a cutaway starts and cleared in state 3
     * once neither fighter is in danger.
     */
    private boolean flagA;
    private boolean flagB;
    /**
     * Ten countdown frames shown on frameSprite in introWorld during playerB's count in state 6.
     */
    private Image2D[] frameImages;
    private Sprite3D frameSprite;
    private World introWorld;
    private Camera introCamera;
    /**
     * Snapshot taken by onKnockdown for the replay in state 5: the opponent's moves, its x and y,
     * its animation state in startCamZ and its animation timer in targetTime.
     */
    private Effect trackInfo;
    private int startCamX;
    private int startCamY;
    private int startCamZ;
    private long targetTime;
    /**
     * Snapshot of the fighter passed to onKnockdown: its x, y and animation state, whether its
     * animation had finished, and its animation timer.
     */
    private int playerAStartX;
    private int playerAStartY;
    private int playerAEndState;
    private boolean playerALocked;
    private long elapsedTime;
    private int finalState;
    /**
     * approachState is 0 when the fighter's animation timer was behind the opponent's at
     * onKnockdown and -1 otherwise; approachTime is that gap in ms, after which state 5 switches
     * the fighter to playerAEndState.
     */
    private int approachState;
    private long approachTime;
    /**
     * Positions saved by syncCamera before the replay moves the fighters; setState(6) puts them
     * back.
     */
    private int savedAX;
    private int savedAY;
    private int savedBX;
    private int savedBY;
    /**
     * Makes paintHud redraw its static parts and the clock on the next call; paintHud clears it.
     */
    private boolean redrawHud;
    
    public MenuLevel() {
        this.markerImages = new Image2D[4];
        this.frameImages = new Image2D[10];
        // pendingMode -1 selects no fixed menu target, and warningLevel -1 keeps updateWarning
        // from flashing until init sets 100.
        this.pendingMode = -1;
        this.warningLevel = -1;
        this.frameTick = 0;
        this.phase = 0;
        // The camera exists and is handed to physics before init runs, so the follower drives the
        // same Camera object that render adds to mainWorld for each frame.
        this.physics = new CameraFollower();
        // 65536 is 1.0 in 16.16; the intro in setState(2) sets 13107, about 0.2.
        this.cameraZoom = 65536;
        this.lastTapTime = -1L;
        this.fadeTimer = -1L;
        this.redrawHud = true;
        this.doubleKo = false;
        this.mainCamera = new Camera();
        this.physics.setCamera(this.mainCamera);
        for (int i = 3; i >= 0; --i) {
            this.markerImages[i] = null;
        }
        for (int i = 9; i >= 0; --i) {
            this.frameImages[i] = null;
        }
        // -65536 is -1.0 in 16.16; setupPhysics fills cameraPos through getPositionInto before
        // tick reads it back.
        this.cameraPos = new int[6];
        for (int i = this.cameraPos.length - 1; i >= 0; --i) {
            this.cameraPos[i] = -65536;
        }
    }
    
    /**
     * Builds the scene in steps, raising loadProgress and repainting between them. If the game is
     * stopped between steps, it sets ready and returns with running still false, so tick and
     * render stay idle.
     */
    public final void init() {
        final GameView game = GameView.getInstance();
        this.loadProgress = 0;
        this.background = new Background();
        this.loadProgress = 5;
        game.repaint();
        // Each fighter is built with this level as its argument, then reset and given its
        // difficulty before the next load step.
        this.playerA = game.modelPair.fighterA(this);
        this.playerA.reset();
        this.playerA.applyDifficulty();
        this.loadProgress = 10;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        this.playerA.enableEffects();
        // Both fighters get AI enabled here; only playerA has effects enabled, and setState(4)
        // picks its camera side from isEffectsOn.
        this.playerA.setAiEnabled(true);
        this.loadProgress = 15;
        this.playerB = game.modelPair.fighterB(this);
        this.playerB.reset();
        this.playerB.applyDifficulty();
        this.loadProgress = 16;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        this.playerB.disableEffects();
        this.playerB.setAiEnabled(true);
        this.loadProgress = 20;
        this.mainWorld = GameView.getWorld();
        // Child 0 of the shared world becomes trackExtraNode and child 1 trackNode; setOrientation
        // with angle 0 clears any rotation left on them.
        this.trackExtraNode = this.mainWorld.getChild(0);
        this.trackExtraNode.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
        this.trackNode = this.mainWorld.getChild(1);
        this.trackNode.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
        this.loadProgress = 25;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        this.warningLevel = 100;
        // Sprite sheets drawn later by these ids: 22 for the HUD frame, 18 to 21 over the bars, 38
        // to 41 on the aim screens, 44 for the intro card, and 13 and 26 on the result screens.
        GameView.sprites.load(GameView.resources, 26);
        GameView.sprites.load(GameView.resources, 38);
        GameView.sprites.load(GameView.resources, 39);
        GameView.sprites.load(GameView.resources, 40);
        GameView.sprites.load(GameView.resources, 41);
        GameView.sprites.load(GameView.resources, 22);
        GameView.sprites.load(GameView.resources, 18);
        GameView.sprites.load(GameView.resources, 19);
        GameView.sprites.load(GameView.resources, 20);
        GameView.sprites.load(GameView.resources, 21);
        GameView.sprites.load(GameView.resources, 13);
        GameView.sprites.load(GameView.resources, 44);
        this.loadProgress = 28;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        // The marker sprite created below starts on image 0; updateMarker moves it through images
        // 1 to 3 as markerTimer falls.
        this.markerImages[0] = (Image2D)GameView.resources.loadWorldChildren(1051)[0];
        this.markerImages[1] = (Image2D)GameView.resources.loadWorldChildren(1052)[0];
        this.markerImages[2] = (Image2D)GameView.resources.loadWorldChildren(1053)[0];
        this.markerImages[3] = (Image2D)GameView.resources.loadWorldChildren(1054)[0];
        this.loadProgress = 40;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        // The fighters are linked to each other before any state runs; tick and setState reach one
        // fighter from the other through getOpponent().
        this.playerA.setOpponent(this.playerB);
        this.playerB.setOpponent(this.playerA);
        this.loadProgress = 45;
        // Both root nodes are reset to the origin and placed through setHeading and setPosition
        // below; they join mainWorld only after that.
        final Node node = this.playerA.detachRoot();
        ((Transformable)node).setTranslation(0.0f, 0.0f, 0.0f);
        final Node node2 = this.playerB.detachRoot();
        ((Transformable)node2).setTranslation(0.0f, 0.0f, 0.0f);
        this.loadProgress = 55;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        this.mainCamera.setTranslation(0.0f, 10.0f, 20.0f);
        this.mainWorld.setBackground(this.background);
        this.loadProgress = 60;
        // In 16.16, heading 5898240 is 90.0 and -5898240 is -90.0, and positions -327680 and
        // 327680 are -5.0 and 5.0 on the first axis.
        this.playerA.setHeading(5898240);
        this.playerA.setPosition(-327680, 0);
        node.setRenderingEnable(true);
        this.mainWorld.addChild(node);
        this.playerB.setHeading(-5898240);
        this.playerB.setPosition(327680, 0);
        node2.setRenderingEnable(true);
        this.mainWorld.addChild(node2);
        this.loadProgress = 65;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        // Removing and re-adding the track nodes moves them after the two fighter roots in
        // mainWorld's child list; trackExtraNode is added back only when it is not null.
        this.mainWorld.removeChild(this.trackNode);
        this.mainWorld.removeChild(this.trackExtraNode);
        this.mainWorld.addChild(this.trackNode);
        if (this.trackExtraNode != null) {
            this.mainWorld.addChild(this.trackExtraNode);
        }
        // Both sprites are created hidden; spawnEffect and updateWarning switch them on.
        this.hitMarker = GameView.createSprite(this.mainWorld, this.markerImages[0], false, true, CompositingMode.ALPHA_ADD);
        final Image2D warningImage = (Image2D)GameView.resources.loadWorldChildren(1011)[0];
        this.warningSprite = GameView.createSprite(this.mainWorld, warningImage, true, true, CompositingMode.ALPHA_ADD);
        this.hitMarker.setRenderingEnable(false);
        this.warningSprite.setRenderingEnable(false);
        this.loadProgress = 75;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        // The overlay world holds two MODULATE sprites scaled 2.0 by 0.7, one above and one below
        // the centre; render moves them to 0.7 + boostCounter / 65536 and its negative before
        // drawing.
        this.overlayWorld = new World();
        GameView.createBackground(this.overlayWorld, false, false);
        this.overlayWorld.addChild(this.overlayCamera = new Camera());
        this.overlayWorld.setActiveCamera(this.overlayCamera);
        final Image2D topImage = (Image2D)GameView.resources.loadWorldChildren(1049)[0];
        this.overlayTop = GameView.createSprite(this.overlayWorld, topImage, false, false, CompositingMode.MODULATE);
        final Image2D bottomImage = (Image2D)GameView.resources.loadWorldChildren(1050)[0];
        this.overlayBottom = GameView.createSprite(this.overlayWorld, bottomImage, false, false, CompositingMode.MODULATE);
        this.overlayTop.setScale(2.0f, 0.7f, 1.0f);
        this.overlayTop.setTranslation(0.0f, 0.42f, 0.0f);
        this.overlayBottom.setScale(2.0f, 0.7f, 1.0f);
        this.overlayBottom.setTranslation(0.0f, -0.892f, 0.0f);
        // boostStep is how much boostCounter grows on each state 3 tick while collisionFlag holds.
        this.boostStep = 1;
        this.loadProgress = 90;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        // Ids are loaded in index order, so frameImages[i] is the frame state 6 shows at introStep
        // i.
        final int[] frameIds = { 1014, 1015, 1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023 };
        for (int i = 9; i >= 0; --i) {
            this.frameImages[i] = (Image2D)GameView.resources.loadWorldChildren(frameIds[i])[0];
        }
        this.loadProgress = 95;
        this.introWorld = new World();
        GameView.createBackground(this.introWorld, false, false);
        this.introCamera = new Camera();
        // MODULATE_X2 blending with depth test and depth write off draws the frame sprite over
        // whatever is already in the target, whatever its depth.
        final CompositingMode compositingMode = new CompositingMode();
        final Appearance appearance = new Appearance();
        compositingMode.setBlending(CompositingMode.MODULATE_X2);
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setDepthTestEnable(false);
        appearance.setCompositingMode(compositingMode);
        (this.frameSprite = new Sprite3D(true, this.frameImages[0], appearance)).setRenderingEnable(true);
        this.introWorld.addChild(this.introCamera);
        this.introWorld.setActiveCamera(this.introCamera);
        this.introWorld.addChild(this.frameSprite);
        // introWorld stays disabled until playerB's count in state 6 enables it after its first
        // second.
        this.introWorld.setRenderingEnable(false);
        // Negative frame heights are clamped to 0 before render subtracts them from the screen
        // height.
        this.hudHeight = GameView.sprites.getFrameHeight(22, 0);
        if (this.hudHeight < 0) {
            this.hudHeight = 0;
        }
        this.hudBottom = GameView.sprites.getFrameHeight(37, 0);
        if (this.hudBottom < 0) {
            this.hudBottom = 0;
        }
        this.fading = false;
        this.loadProgress = 100;
        if (game.isStopped()) {
            super.ready = true;
            return;
        }
        game.repaint();
        // Enters the intro state only after every object that setState(2) and tick touch exists.
        this.setState(2);
        // Only this path sets running and clears disposed; tick and render return at once while
        // running is false.
        super.ready = true;
        super.running = true;
        super.disposed = false;
        GameView.requestGc(false);
    }
    
    /**
     * Opens the pause menu when the view is hidden, unless a dialog is already showing, and forces a
     * full HUD redraw.
     */
    public final void onHide() {
        if (!GameView.getInstance().help.isActive()) {
            GameView.getInstance().showHelp();
        }
        this.redrawHud = true;
    }
    
    /**
     * running is cleared first so tick and render return at once during teardown. The fighters
     * take their roots back through attachRoot, the marker and warning sprites leave mainWorld,
     * and the overlay and frame sprites leave their worlds before the scene references are
     * dropped. mainWorld, overlayWorld and introWorld are dereferenced directly, so this expects
     * init to have built them.
     */
    public final void onStop() {
        super.running = false;
        if (this.playerA != null) {
            this.playerA.attachRoot();
        }
        if (this.playerB != null) {
            this.playerB.attachRoot();
        }
        this.mainWorld.removeChild(this.hitMarker);
        this.mainWorld.removeChild(this.warningSprite);
        this.mainWorld = null;
        this.playerA = null;
        this.playerB = null;
        this.activeRacer = null;
        this.lastWinner = null;
        this.mainCamera = null;
        this.background = null;
        this.markerImages[0] = null;
        this.markerImages[1] = null;
        this.markerImages[2] = null;
        this.markerImages[3] = null;
        this.trackNode = null;
        this.trackExtraNode = null;
        this.warningSprite = null;
        this.hitMarker = null;
        this.overlayWorld.removeChild(this.overlayTop);
        this.overlayWorld.removeChild(this.overlayBottom);
        this.overlayWorld = null;
        this.overlayCamera = null;
        this.overlayTop = null;
        this.overlayBottom = null;
        this.introWorld.removeChild(this.frameSprite);
        this.frameImages[0] = null;
        this.frameImages[1] = null;
        this.frameImages[2] = null;
        this.frameImages[3] = null;
        this.frameImages[4] = null;
        this.frameImages[5] = null;
        this.frameImages[6] = null;
        this.frameImages[7] = null;
        this.frameImages[8] = null;
        this.frameImages[9] = null;
        this.frameImages = null;
        this.frameSprite = null;
        this.introWorld = null;
        this.introCamera = null;
        super.disposed = true;
        GameView.requestGc(false);
    }
    
    /**
     * Starts 500 ms of random camera offset, applied by tick in the fifth setOffsets slot, and
     * asks the view to vibrate.
     */
    public final void shake() {
        this.shakeTime = 500;
        GameView.getInstance().vibrate();
    }
    
    /**
     * Jitter is nextInt(20) * 1638 - 16384, so -16384 to 14738 in steps of 1638, about -0.25 to
     * +0.22 units on x and y; z is used as given. The marker is scaled 3 and shown at once.
     */
    public final void spawnEffect(final int x, final int y, final int z) {
        final int jitterX = GameView.random.nextInt(20) * 1638 - 16384;
        final int jitterY = GameView.random.nextInt(20) * 1638 - 16384;
        if (this.hitMarker != null) {
            this.hitMarker.setTranslation((x + jitterX) / 65536.0f, (y + jitterY) / 65536.0f, z / 65536.0f);
            this.hitMarker.setScale(3.0f, 3.0f, 1.0f);
            this.hitMarker.setRenderingEnable(true);
        }
        // A marker already running keeps its frame and only moves; markerTimer 0 or less restarts
        // the sequence at image 0 with 160 ms, the time updateMarker needs to step through all
        // four images.
        if (this.markerTimer <= 0) {
            if (this.hitMarker != null) {
                this.hitMarker.setImage(this.markerImages[0]);
            }
            this.markerTimer = 160;
        }
    }
    
    /**
     * Flashes warningSprite at random spots around the arena; warningTimer is an int, so the
     * compound subtraction narrows delta. The else branch hides the sprite whenever the timer is
     * still positive.
     */
    private void updateWarning(final long delta) {
        this.warningTimer -= delta;
        if (this.warningTimer <= 0) {
            if (this.warningSprite != null && this.warningLevel > 0) {
                // offset is -15 to 14 world units; with warningLevel 100 the height is 1 to 10,
                // and scale = 4 / height + 1 uses integer division: height 1 gives 5, 2 gives 3, 3
                // or 4 give 2, 5 and up give 1.
                final int offset = GameView.random.nextInt(300) / 10 - 15;
                final int height = GameView.random.nextInt(this.warningLevel) / 10 + 1;
                final float scale = 4 / height + 1;
                // One of four sides is picked, 20 units from the origin, with the sprite turned 0,
                // 90, 180 or 270 degrees about the y axis.
                switch (GameView.random.nextInt(4)) {
                    default: {
                        this.warningSprite.setTranslation(offset, height + 1, -20.0f);
                        this.warningSprite.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    }
                    case 1: {
                        this.warningSprite.setTranslation(20.0f, height + 1, offset);
                        this.warningSprite.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    }
                    case 2: {
                        this.warningSprite.setTranslation(offset, height + 1, 20.0f);
                        this.warningSprite.setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    }
                    case 3: {
                        this.warningSprite.setTranslation(-20.0f, height + 1, offset);
                        this.warningSprite.setOrientation(270.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    }
                }
                this.warningSprite.setScale(scale, scale, 1.0f);
                // The next flash comes 0 to 599 ms later, and the ticks in between hide the
                // sprite, so a flash lasts one tick unless the new timer runs out within the next
                // delta.
                this.warningTimer = GameView.random.nextInt(600);
                this.warningSprite.setRenderingEnable(true);
            }
        }
        else {
            if (this.warningSprite != null) {
                this.warningSprite.setRenderingEnable(false);
            }
        }
    }
    
    /**
     * Returns at once without a marker sprite. delta is capped at 40, so one long frame advances
     * the marker by at most one image.
     */
    private void updateMarker(final long delta) {
        if (this.hitMarker == null) {
            return;
        }
        if (this.markerTimer >= 0) {
            if (delta > 40L) {
                this.markerTimer -= 40;
            }
            else {
                this.markerTimer -= delta;
            }
            if (this.markerTimer >= 0) {
                final int frame;
                // frame = markerTimer / 40 + 1. A timer of 120..160 keeps image 0 from
                // spawnEffect, 80..119 shows image 1, 40..79 image 2, and 0..39 image 3.
                if ((frame = this.markerTimer / 40 + 1) < 4) {
                    this.hitMarker.setImage(this.markerImages[4 - frame]);
                }
                return;
            }
            // Once the timer passes zero it is parked at -1 and the sprite hidden; with the timer
            // already -1, each call only hides it again.
            this.markerTimer = -1;
        }
        this.hitMarker.setRenderingEnable(false);
    }
    
    /**
     * Snapshots the chosen fighter, playerA when usePlayerA is true and playerB otherwise, and its
     * opponent for the replay in state 5. syncCamera later applies the fighter snapshot to
     * activeRacer and the opponent snapshot to activeRacer's opponent.
     */
    public final void onKnockdown(final boolean usePlayerA, final int finalState) {
        final Fighter fighter = usePlayerA ? this.playerA : this.playerB;
        final Fighter opponent = fighter.getOpponent();
        this.trackInfo = opponent.getMoves();
        this.startCamX = opponent.getX();
        this.startCamY = opponent.getY();
        this.startCamZ = opponent.getAnimState();
        this.targetTime = opponent.getAnimTimer();
        this.playerAStartX = fighter.getX();
        this.playerAStartY = fighter.getY();
        this.playerAEndState = fighter.getAnimState();
        this.playerALocked = fighter.isAnimFinished();
        this.elapsedTime = fighter.getAnimTimer();
        this.finalState = finalState;
        // With the fighter's animation finished or its timer already at or past the opponent's,
        // there is no approach stage. Otherwise the gap is kept: opponent timer 900 and fighter
        // timer 300 give approachTime 600 and approachState 0.
        if (this.playerALocked || this.elapsedTime >= this.targetTime) {
            this.approachTime = -1L;
            this.approachState = -1;
        }
        else {
            this.approachTime = this.targetTime - this.elapsedTime;
            this.approachState = 0;
        }
    }
    
    /**
     * Resets both fighters to the onKnockdown snapshot before each replay pass. Their current
     * positions are saved first, so setState(6) can put them back after the replay. Does nothing
     * without an active fighter.
     */
    private void syncCamera() {
        if (this.activeRacer == null) {
            return;
        }
        final Fighter opponent = this.activeRacer.getOpponent();
        // Both fighters are put in state 63 first; the positions read next are what setState(6)
        // restores after the replay.
        this.playerA.setState(63);
        this.playerB.setState(63);
        this.savedAX = this.playerA.getX();
        this.savedAY = this.playerA.getY();
        this.savedBX = this.playerB.getX();
        this.savedBY = this.playerB.getY();
        opponent.setPosition(this.startCamX, this.startCamY);
        this.activeRacer.setPosition(this.playerAStartX, this.playerAStartY);
        // moveToTarget follows setPosition on each fighter, and the opponent's animation restarts
        // from startCamZ.
        opponent.moveToTarget();
        this.activeRacer.moveToTarget();
        opponent.setAnim(this.startCamZ, true, false);
        // With an approach stage the fighter restarts in animation approachState, which is 0, and
        // state 5 switches it to playerAEndState later. Without one it restarts in
        // playerAEndState, and when its timer was ahead setAnimSpan gets the lead: 1200 against
        // 1000 gives 200.
        if (this.approachState >= 0) {
            this.activeRacer.setAnim(this.approachState, true, true);
        }
        else {
            this.activeRacer.setAnim(this.playerAEndState, true, this.playerALocked);
            if (this.elapsedTime > this.targetTime) {
                this.activeRacer.setAnimSpan(this.elapsedTime - this.targetTime);
            }
        }
    }
    
    /**
     * Starts a camera cutaway when a fighter stumbles in state 3. It sets flagA so state 3 starts
     * no second cutaway until flagA is cleared, aims the follower at a side view of the pair,
     * stores the follower state in cameraPos and sets fading, which hands tick to the return
     * sequence.
     */
    private void setupPhysics() {
        this.flagA = true;
        final int[] startPos = new int[6];
        int[] fill;
        for (int i = (fill = startPos).length - 1; i >= 0; --i) {
            fill[i] = -65536;
        }
        final int[] endPos = new int[6];
        final int distance = 37683;
        final int[] position = new int[2];
        this.playerA.getPosition(position);
        final int[] offset = new int[2];
        this.playerA.getOffsetToOpponent(offset);
        final int[] direction = new int[2];
        this.playerA.getDirection(direction);
        // Midpoint of the pair: playerA's position plus half the offset to its opponent, with >> 1
        // halving the 16.16 values.
        final int midX = position[0] + (offset[0] >> 1);
        final int midY = position[1] + (offset[1] >> 1);
        // The camera sits at the midpoint, shifted along the perpendicular of the offset (x takes
        // -offset[1], z takes +offset[0]) with both radii added along playerA's facing, all scaled
        // by 37683, about 0.575; its height 471859 is about 7.2.
        endPos[0] = midX - FixedMath.multiply(distance, offset[1] + FixedMath.multiply(this.playerA.getRadius(), direction[1]) + FixedMath.multiply(this.playerB.getRadius(), direction[1]));
        endPos[1] = 471859;
        endPos[2] = midY + FixedMath.multiply(distance, offset[0] + FixedMath.multiply(this.playerA.getRadius(), direction[0]) + FixedMath.multiply(this.playerB.getRadius(), direction[0]));
        // The look target is the stumbling fighter, playerA if it stumbles and playerB otherwise,
        // at height 6.0, or about 7.6 when the other fighter's moves report isPermanent; the
        // transition value is -10.0 or 10.0 by side and runs over 500 ms.
        if (this.playerA.isStumbled()) {
            endPos[3] = this.playerA.getX();
            if (this.playerB.getMoves().isPermanent()) {
                endPos[4] = 498074;
            }
            else {
                endPos[4] = 393216;
            }
            endPos[5] = this.playerA.getY();
            this.physics.startTransition(-655360, 500L);
        }
        else {
            endPos[3] = this.playerB.getX();
            if (this.playerA.getMoves().isPermanent()) {
                endPos[4] = 498074;
            }
            else {
                endPos[4] = 393216;
            }
            endPos[5] = this.playerB.getY();
            this.physics.startTransition(655360, 500L);
        }
        final long holdTime = 1100L;
        final long moveTime = 500L;
        if (startPos.length == 6 || endPos.length == 6) {
            if (startPos[0] >= 0) {
                this.physics.setTargetPosition(startPos[0], startPos[1], startPos[2], startPos[3], startPos[4], startPos[5]);
            }
            // The move out takes 500 ms; tick then starts a transition with value 0 that returns
            // to cameraPos over holdTime, 1100 ms.
            this.physics.setTargetStateTimed(endPos[0], endPos[1], endPos[2], endPos[3], endPos[4], endPos[5], moveTime, moveTime);
            this.physics.getPositionInto(this.cameraPos);
            this.fadeTimer = holdTime;
            this.fading = true;
        }
    }
    
    /**
     * Advances the match by delta ms: the cutaway branch first, then the shake, the HUD redraw
     * flags and the fade handshake, then one case per state, with case 3 as the live round.
     */
    public final void tick(final long delta) {
        if (!super.running) {
            return;
        }
        // During a cutaway only the follower runs; the fighters, timers, clock and fade handshake
        // all wait. When the follower finishes the first time the return move to cameraPos starts
        // and fadeTimer is spent (-1); when it finishes again fading ends and normal ticks resume.
        if (this.fading) {
            this.physics.update(delta);
            if (this.physics.isFinished()) {
                if (this.fadeTimer > 0L) {
                    this.physics.startTransition(0, this.fadeTimer);
                    this.physics.setTargetStateTimed(this.cameraPos[0], this.cameraPos[1], this.cameraPos[2], this.cameraPos[3], this.cameraPos[4], this.cameraPos[5], this.fadeTimer, this.fadeTimer);
                    this.fadeTimer = -1L;
                }
                else {
                    this.fading = false;
                }
            }
            return;
        }
        // lastTime counts ms since the last setState, which zeroes it; the states use it as their
        // own clock.
        this.lastTime += delta;
        // While shakeTime is positive, one camera offset gets a random value in -32768..32767
        // (±0.5 in 16.16) every tick; shake starts 500 ms of this.
        if (this.shakeTime > 0) {
            int shake = GameView.random.nextInt(65536) - 32768;
            if (this.shakeTime <= 0) {
                shake = 0;
            }
            this.physics.setOffsets(0, 0, 0, 0, shake, 0);
            this.shakeTime -= delta;
        }
        else {
            this.physics.resetOffsets();
            this.shakeTime = 0;
        }
        // resultPending holds until the fade started with it ends, then forces one full HUD
        // redraw; any fade that is running forces a redraw on every tick.
        if (this.resultPending && !GameView.getInstance().isFading()) {
            this.resultPending = false;
            this.redrawHud = true;
        }
        else {
            if (GameView.getInstance().isFading()) {
                this.redrawHud = true;
            }
        }
        // The state that started the fade stored nextState; the switch below then runs the new
        // state's case in this same tick.
        if (GameView.getInstance().isFadeDone()) {
            GameView.getInstance().finishFade();
            this.setState(this.nextState);
        }
        switch (super.state) {
            default: {
                return;
            }
            // State 18: the follower and playerA advance only while playerA.isAnimDone() is true,
            // and the tick it turns false starts a fade with resultPending set.
            case 18: {
                if (this.playerA.isAnimDone()) {
                    this.updateWarning(delta);
                    this.physics.update(delta);
                    this.playerA.update(delta);
                    if (!this.playerA.isAnimDone()) {
                        this.resultPending = true;
                        GameView.getInstance().startFadeTo(16777215, 5, 65);
                    }
                }
                return;
            }
            // State 21: both fighters animate until both report isAnimDone() false, then the round
            // starts in state 3.
            case 21: {
                this.updateWarning(delta);
                this.playerA.update(delta);
                this.playerB.update(delta);
                if (this.playerA.isAnimDone() || this.playerB.isAnimDone()) {
                    return;
                }
                this.setState(3);
                return;
            }
            // State 15: the camera keeps moving; with a winner set the fighters animate too and
            // updateWarning runs twice, so warningTimer drops by 2 * delta per tick.
            case 15: {
                this.updateWarning(delta);
                this.physics.update(delta);
                if (this.lastWinner != null) {
                    this.updateWarning(delta);
                    this.playerA.update(delta);
                    this.playerB.update(delta);
                }
                return;
            }
            case 4: {
                if (super.state != 4) {
                    return;
                }
                this.updateMarker(delta);
                this.updateWarning(delta);
                // The round clock keeps running here. The move to the replay in state 5 starts
                // once activeRacer's isAnimDone() is false and lastTime is past its animation
                // length plus 1500 ms, and only while no fade runs.
                this.timeLeft -= delta;
                if (!this.activeRacer.isAnimDone() && this.lastTime > this.activeRacer.getAnimDuration() + 1500L && !GameView.getInstance().isFading()) {
                    this.nextState = 5;
                    GameView.getInstance().startFade(0, 8, 66);
                    return;
                }
                // Past activeRacer's animation length the opponent is set to animation 48 on every
                // tick. The camera runs at three quarters speed: delta 40 gives 30.
                if (this.lastTime > this.activeRacer.getAnimDuration()) {
                    this.activeRacer.getOpponent().setAnim(48, false, false);
                }
                this.activeRacer.update(delta);
                this.activeRacer.getOpponent().update(delta);
                this.physics.update(delta * 3L >> 2);
                return;
            }
            case 5: {
                boolean replayDone = false;
                // The first 1000 ms of state 5 freeze the scene; lastTime is not reset between
                // passes, so later passes start at once.
                if (this.lastTime > 1000L) {
                    // replay runs at quarter speed
                    long slowDelta;
                    // delta >> 2 is raised to 1 so the fighters keep moving: delta 40 gives 10,
                    // and delta 3 gives 1 instead of 0.
                    if ((slowDelta = delta >> 2) < 1L) {
                        slowDelta = 1L;
                    }
                    this.updateMarker(slowDelta);
                    this.updateWarning(slowDelta);
                    boolean done;
                    if (this.activeRacer == null) {
                        done = true;
                    }
                    else {
                        final Fighter opponent = this.activeRacer.getOpponent();
                        if (opponent.getState() != 23 && opponent.getState() != 22) {
                            opponent.update(slowDelta);
                        }
                        else {
                            opponent.update(slowDelta);
                        }
                        // Impact: once the opponent's timer reaches targetTime, or it plays
                        // animation 0, and activeRacer is not yet in finalState, a fade starts,
                        // the opponent is pushed back by 2.0, a marker appears at activeRacer's x
                        // and y at height 6.5 for isPermanent moves or 4.5 otherwise, and
                        // activeRacer enters finalState.
                        if (this.targetTime >= 0L && (opponent.getAnimTimer() >= this.targetTime || opponent.isPlaying(0)) && this.activeRacer.getAnimState() != this.finalState) {
                            this.resultPending = true;
                            GameView.getInstance().startFadeTo(16777215, 10, 65);
                            opponent.move(-131072L);
                            if (this.trackInfo.isPermanent()) {
                                this.spawnEffect(this.activeRacer.getX(), 425984, this.activeRacer.getY());
                            }
                            else {
                                this.spawnEffect(this.activeRacer.getX(), 294912, this.activeRacer.getY());
                            }
                            this.activeRacer.setAnim(this.finalState, true, false);
                        }
                        else if (this.approachState >= 0 && opponent.getAnimTimer() >= this.approachTime && this.activeRacer.getAnimState() != this.playerAEndState && this.activeRacer.getAnimState() != this.finalState) {
                            // When the opponent's timer reaches approachTime, the fighter leaves
                            // the approach animation for the one it had at the snapshot, keeping
                            // the playerALocked flag.
                            this.activeRacer.setAnim(this.playerAEndState, true, this.playerALocked);
                        }
                        this.activeRacer.update(slowDelta);
                        // While the opponent is still in its snapshot animation and isAnimDone()
                        // is false it is switched to animation 0 for isPermanent moves, else 2.
                        // After it leaves that animation, the opponent is set to animation 48 once
                        // twice lastTime passes activeRacer's animation length.
                        if (opponent.getAnimState() == this.startCamZ) {
                            if (!opponent.isAnimDone()) {
                                if (this.trackInfo.isPermanent()) {
                                    opponent.setAnim(0, false, true);
                                }
                                else {
                                    opponent.setAnim(2, false, true);
                                }
                            }
                        }
                        else if (this.lastTime << 1 > this.activeRacer.getAnimDuration()) {
                            this.activeRacer.getOpponent().setAnim(48, false, false);
                        }
                        // A pass ends when activeRacer is in finalState and isAnimDone() is false;
                        // with no activeRacer the pass counts as done at once.
                        done = (!this.activeRacer.isAnimDone() && this.activeRacer.getAnimState() == this.finalState);
                    }
                    replayDone = done;
                    // The camera runs at full delta while the fighters get the quarter-speed
                    // slowDelta.
                    this.physics.update(delta);
                }
                if (!replayDone) {
                    return;
                }
                // Passes 1 and 2 each set a new camera angle around activeRacer and replay from
                // the snapshot, so the exchange plays three times; after the third pass the replay
                // fades into state 6.
                if (++this.stepIndex < 3) {
                    switch (this.stepIndex) {
                        case 1: {
                            // applyForce snaps the camera to its first point; applyForceTimed then
                            // moves it to the second over 7000 ms, with 12000 ms for the look
                            // values.
                            this.applyForce(this.activeRacer, 655360, 0, 425984, this.activeRacer.getX(), 294912, this.activeRacer.getY());
                            this.applyForceTimed(this.activeRacer, 524288, -131072, 557056, this.activeRacer.getX(), 98304, this.activeRacer.getY(), 7000L, 12000L);
                            break;
                        }
                        case 2: {
                            this.applyForce(this.activeRacer, -524288, 131072, 622592, this.activeRacer.getX(), 294912, this.activeRacer.getY());
                            this.applyForceTimed(this.activeRacer, -262144, -655360, 229376, this.activeRacer.getX(), 98304, this.activeRacer.getY(), 4000L, 12000L);
                            break;
                        }
                        default: {
                            this.applyForce(this.activeRacer.getOpponent(), 262144, -131072, 622592, this.activeRacer.getX(), 294912, this.activeRacer.getY());
                            break;
                        }
                    }
                    // Puts both fighters back at the positions and animations captured by
                    // onKnockdown, so the next pass replays the same exchange.
                    this.syncCamera();
                    return;
                }
                if (GameView.getInstance().isFading()) {
                    return;
                }
                this.nextState = 6;
                GameView.getInstance().startFade(0, 8, 66);
                return;
            }
            case 6: {
                if (super.state != 6) {
                    return;
                }
                this.updateWarning(delta);
                if (this.activeRacer == null) {
                    this.lastWinner = null;
                    if (!GameView.getInstance().isFading()) {
                        this.setState(3);
                    }
                    return;
                }
                if (this.activeRacer == this.playerA) {
                    // On playerA's aim screen playerA animates at sixteen times speed and playerB
                    // at normal speed.
                    this.playerA.update(delta << 4);
                    this.playerB.update(delta);
                    // During the first second introStep stays 0 and lastTapTime follows lastTime.
                    // Then introStep rises by one per 1000 ms up to 10; at 10 lastTapTime is set
                    // 80001 ms behind lastTime, so the timeout test below passes in this tick,
                    // about 12 s after the aim screen opened.
                    if (this.lastTime < 1000L) {
                        this.lastTapTime = this.lastTime;
                        this.introStep = 0;
                    }
                    else {
                        if (this.lastTime > this.lastTapTime + 1000L) {
                            if (this.introStep < 10) {
                                ++this.introStep;
                                this.lastTapTime += 1000L;
                            }
                            else {
                                this.lastTapTime = this.lastTime - 80001L;
                            }
                        }
                    }
                    // the crosshair is pulled to the centre inside the ring and drifts away outside it
                    final int radius = GameView.sprites.getMaxWidth(41, 0) >> 1;
                    final int centerX = GameView.getInstance().getWidth() >> 1;
                    final int centerY = GameView.getInstance().getHeight() >> 1;
                    final int dx = centerX - (this.cameraX >> 8);
                    final int dy = centerY - (this.cameraY >> 8);
                    final int distSq;
                    // Inside the ring the crosshair moves toward the centre pixel at 50 units,
                    // 50/256 px, per ms on each axis and snaps to it on overshoot: delta 40 moves
                    // it 2000 units, about 7.8 px.
                    if ((distSq = dx * dx + dy * dy) < radius * radius) {
                        if (this.cameraX >> 8 > centerX) {
                            this.cameraX -= 50L * delta;
                            if (this.cameraX >> 8 < centerX) {
                                this.cameraX = centerX << 8;
                            }
                        }
                        else {
                            if (this.cameraX >> 8 < centerX) {
                                this.cameraX += 50L * delta;
                                if (this.cameraX >> 8 > centerX) {
                                    this.cameraX = centerX << 8;
                                }
                            }
                        }
                        if (this.cameraY >> 8 > centerY) {
                            this.cameraY -= 50L * delta;
                            if (this.cameraY >> 8 < centerY) {
                                this.cameraY = centerY << 8;
                            }
                        }
                        else {
                            if (this.cameraY >> 8 < centerY) {
                                this.cameraY += 50L * delta;
                                if (this.cameraY >> 8 > centerY) {
                                    this.cameraY = centerY << 8;
                                }
                            }
                        }
                    }
                    else {
                        // Outside the ring it drifts away: the axis with the larger distance moves
                        // targetDist per ms and the other the matching share (stepX = stepY * dx /
                        // dy); dx and dy point at the centre, so subtracting moves outward. A pan
                        // key replaces that axis's drift with (50 - targetDist) per ms in its
                        // direction, and each axis then gets up to 256 units, 1 px, of noise.
                        this.targetDist = this.playerA.estimateHitChance(50, radius, distSq);
                        int stepY;
                        int stepX;
                        if (Math.abs(dy) > Math.abs(dx)) {
                            stepY = this.targetDist;
                            if (dy < 0) {
                                stepY = -stepY;
                            }
                            stepX = stepY * dx / dy;
                        }
                        else {
                            stepX = this.targetDist;
                            if (dx < 0) {
                                stepX = -stepX;
                            }
                            stepY = stepX * dy / dx;
                        }
                        if (this.panX != 0) {
                            this.cameraX += this.panX * (50 - this.targetDist) * delta;
                        }
                        else {
                            this.cameraX -= stepX * delta;
                        }
                        if (this.panY != 0) {
                            this.cameraY += this.panY * (50 - this.targetDist) * delta;
                        }
                        else {
                            this.cameraY -= stepY * delta;
                        }
                        this.cameraX += GameView.random.nextInt(512) - 256;
                        this.cameraY += GameView.random.nextInt(512) - 256;
                    }
                    // The crosshair is kept half the width of sprite 40 from every edge, and the
                    // bottom limit also stays above sprite 37's frame height.
                    final int margin = GameView.sprites.getMaxWidth(40, 0) >> 1;
                    final int bottom = GameView.getInstance().getHeight() - GameView.sprites.getFrameHeight(37, 0);
                    if (this.cameraX >> 8 < margin) {
                        this.cameraX = margin << 8;
                    }
                    else {
                        if (this.cameraX >> 8 > GameView.getInstance().getWidth() - margin) {
                            this.cameraX = GameView.getInstance().getWidth() - margin << 8;
                        }
                    }
                    if (this.cameraY >> 8 < margin) {
                        this.cameraY = margin << 8;
                    }
                    else if (this.cameraY >> 8 > bottom - margin) {
                        this.cameraY = bottom - margin << 8;
                    }
                    final int offX = (this.cameraX >> 8) - centerX;
                    final int offY = (this.cameraY >> 8) - centerY;
                    // Only an exact hit on the centre pixel lets playerA recover: stamina
                    // restored, state 0, activeRacer cleared, then state 7. On timeout playerA
                    // enters state 27 when getTally(-1, 6) is over twice getHealthDelta() or
                    // getHitCount() is over 2, playerB wins in state 30, and the match goes to
                    // state 7.
                    if (offX * offX + offY * offY != 0) {
                        if (this.lastTime - this.lastTapTime > 10000L) {
                            if (this.playerA.getTally(-1, 6) > this.playerA.getHealthDelta() << 1 || this.playerA.getHitCount() > 2) {
                                this.playerA.setState(27);
                            }
                            this.lastWinner = this.playerB;
                            this.lastWinner.setState(30);
                            this.lastWinner.setDefending(false);
                            GameView.sounds.play(1060);
                            this.setState(7);
                        }
                        return;
                    }
                    this.playerA.restoreStamina();
                    this.playerA.setState(0);
                    this.activeRacer = null;
                    this.setState(7);
                    return;
                }
                // On playerB's count, once activeRacer's isIdle() turns false, activeRacer is
                // cleared and a fade returns the match to state 3.
                if (this.activeRacer == this.playerB) {
                    if (this.activeRacer != null && !this.activeRacer.isIdle()) {
                        if (!GameView.getInstance().isFading()) {
                            this.activeRacer = null;
                            this.nextState = 3;
                            GameView.getInstance().startFade(0, 8, 66);
                        }
                        return;
                    }
                    // After 11000 ms still idle the count ends: the first such tick plays a sound,
                    // names playerA winner, credits winCount and starts a 1000 ms pause. When the
                    // pause would reach zero, playerA is shown, the winner enters state 30 and
                    // state 15 follows, where the winner already being set selects the doubleKo
                    // branch.
                    if (this.activeRacer != null && this.activeRacer.isIdle() && this.lastTime > 11000L) {
                        if (this.pauseTimer <= 0) {
                            GameView.sounds.play(1060);
                            this.lastWinner = this.activeRacer.getOpponent();
                            if (this.lastWinner == this.playerA) {
                                ++this.winCount;
                            }
                            this.pauseTimer = 1000;
                            return;
                        }
                        if (this.pauseTimer - delta <= 0L) {
                            this.playerA.setVisible(true);
                            if (this.lastWinner == null) {
                                this.lastWinner = this.playerA;
                            }
                            this.lastWinner.setState(30);
                            this.lastWinner.setDefending(false);
                            this.pauseTimer = 0;
                            this.setState(15);
                            return;
                        }
                        this.pauseTimer -= delta;
                        return;
                    }
                    this.playerA.update(delta);
                    this.playerB.update(delta);
                    this.physics.update(delta);
                    // After the first second updateAimPhase gets the time since then and
                    // introWorld is shown. Every 1000 ms the next of the ten frames appears with
                    // its sprite reset to z -10; after the last frame introTimer stays above 1000
                    // and the block stops.
                    if (this.lastTime >= 1000L) {
                        this.playerB.updateAimPhase(this.lastTime - 1000L);
                        this.introWorld.setRenderingEnable(true);
                        if (this.introTimer <= 1000) {
                            this.introTimer += delta;
                            if (this.introTimer > 1000) {
                                if (++this.introStep < 10) {
                                    this.frameSprite.setTranslation(0.0f, 0.0f, -10.0f);
                                    this.introTimer = 0;
                                    this.frameSprite.setImage(this.frameImages[this.introStep]);
                                }
                            }
                            else {
                                // smoothstep easing over 800 ms
                                float eased;
                                if (this.introTimer < 0.0f) {
                                    eased = 0.0f;
                                }
                                else if (this.introTimer >= 800.0f) {
                                    eased = 1.0f;
                                }
                                else {
                                    // Worked example: introTimer 400 gives t 0.5 and eased 0.5, so
                                    // z is 0.5 * 8 - 10 = -6; from 800 ms on, z is -2.
                                    final float t = this.introTimer / 800.0f;
                                    final float t2 = t * t;
                                    eased = -2.0f * t2 * t + 3.0f * t2;
                                }
                                this.frameSprite.setTranslation(0.0f, 0.0f, (float)(eased * 8.0) + -10.0f);
                            }
                        }
                    }
                }
                return;
            }
            case 7: {
                // Waits for any fade to end. If playerA's isIdle() is true the track and fighters
                // are shown again and state 15 follows directly; otherwise a fade returns to the
                // round in state 3.
                if (!GameView.getInstance().isFading()) {
                    if (this.playerA.isIdle()) {
                        this.background.setImage(null);
                        this.trackNode.setRenderingEnable(true);
                        if (this.trackExtraNode != null) {
                            this.trackExtraNode.setRenderingEnable(true);
                        }
                        this.playerA.setVisible(true);
                        this.playerB.setVisible(true);
                        this.setState(15);
                        return;
                    }
                    this.nextState = 3;
                    GameView.getInstance().startFade(0, 8, 66);
                }
                return;
            }
            case 3: {
                if (super.state != 3) {
                    return;
                }
                // Charge: once the attack bits are held past 600 ms with no attack pending and
                // positive speed, playerA moves from state 1 to 40 or from 0 to 42. When playerA
                // reports isBlocked the charge ends at once with move 7 from state 43, else move
                // 9.
                if (this.chargingInput) {
                    this.chargeTime += delta;
                    if (this.chargeTime > 600L && !this.playerA.isAttackPending() && this.playerA.getSpeed() > 0) {
                        if (this.playerA.getState() == 1) {
                            this.playerA.setState(40);
                        }
                        else if (this.playerA.getState() == 0) {
                            this.playerA.setState(42);
                        }
                    }
                    if (this.playerA.isBlocked()) {
                        this.chargingInput = false;
                        if (this.playerA.getState() == 43) {
                            this.playerA.tryMove((byte)7, this.playerA.getAttack(), true);
                        }
                        else {
                            this.playerA.tryMove((byte)9, this.playerA.getAttack(), true);
                        }
                    }
                }
                // isPaused is tested again after each group of steps, so a pause raised by an
                // earlier call stops the rest of the tick.
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                // Sprite slots, the hit marker and the warning flashes advance only on unpaused
                // round ticks.
                GameView.sprites.updateSlots(delta);
                this.updateMarker(delta);
                this.updateWarning(delta);
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                // A streak of 3 by either fighter ends the match with no winner chosen yet.
                // setState(15) then picks the winner from the streaks.
                if (this.playerA != null && this.playerA.getStreak() >= 3) {
                    this.activeRacer = null;
                    this.nextState = 15;
                    if (!GameView.getInstance().isFading()) {
                        GameView.getInstance().startFade(0, 8, 66);
                    }
                    return;
                }
                if (this.playerB != null && this.playerB.getStreak() >= 3) {
                    this.activeRacer = null;
                    this.nextState = 15;
                    if (!GameView.getInstance().isFading()) {
                        GameView.getInstance().startFade(0, 8, 66);
                    }
                    return;
                }
                // An idle fighter stops the round: playerA is checked first, so it is picked when
                // both are idle, and state 4 follows it.
                if (this.playerA != null && this.playerA.isIdle()) {
                    this.activeRacer = this.playerA;
                }
                else {
                    if (this.playerB != null && this.playerB.isIdle()) {
                        this.activeRacer = this.playerB;
                    }
                }
                if (this.activeRacer != null) {
                    this.setState(4);
                    return;
                }
                if (this.playerA != null) {
                    this.playerA.update(delta);
                    // A stumble starts a cutaway only while flagA is false; flagA is cleared when
                    // a fighter is in danger while the other is not stumbled. setupPhysics makes
                    // tick skip the match logic until the cutaway ends.
                    if (this.playerA.isStumbled()) {
                        if (!this.flagA) {
                            this.collisionFlag = false;
                            this.flagB = true;
                            this.boostCounter = 0;
                            this.setupPhysics();
                            return;
                        }
                    }
                    else {
                        if (this.playerA.isInDanger() && !this.playerB.isStumbled() && this.flagA) {
                            this.flagA = false;
                        }
                    }
                    final Group group;
                    if ((group = this.playerA.detachRoot()) != null) {
                        this.playerA.detachRoot().setRenderingEnable(true);
                    }
                }
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                if (this.playerB != null) {
                    // playerB is driven by updateAi before its update, and the same stumble and
                    // danger tests then run for it.
                    this.playerB.updateAi(delta);
                    this.playerB.update(delta);
                    if (this.playerB.isStumbled()) {
                        if (!this.flagA) {
                            this.collisionFlag = false;
                            this.flagB = true;
                            this.boostCounter = 0;
                            this.setupPhysics();
                            return;
                        }
                    }
                    else {
                        if (this.playerB.isInDanger() && !this.playerA.isStumbled() && this.flagA) {
                            this.flagA = false;
                        }
                    }
                    final Node rootB;
                    if ((rootB = this.playerB.detachRoot()) != null) {
                        rootB.setRenderingEnable(true);
                    }
                }
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                // After a cutaway, with flagB set, the first tick with neither fighter in danger
                // forces a HUD redraw and, when both fighters' isIdle() is false, sets
                // collisionFlag to spread the overlay bars.
                if (this.flagB && !this.playerA.isInDanger() && !this.playerB.isInDanger()) {
                    this.redrawHud = true;
                    if (!this.playerA.isIdle() && !this.playerB.isIdle()) {
                        this.collisionFlag = true;
                    }
                    this.flagB = false;
                }
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                if (this.collisionFlag) {
                    this.redrawHud = true;
                    this.boostCounter += this.boostStep;
                    if (this.boostCounter > 5) {
                        this.collisionFlag = false;
                    }
                }
                else {
                    this.boostCounter = 0;
                }
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                // updateCamera gets false here, unlike the call in resetPlayers; the follower then
                // advances by delta.
                GameView.updateCamera(false, this.playerA, this.playerB, this.physics);
                this.physics.update(delta);
                if (GameView.getInstance().isPaused()) {
                    return;
                }
                this.timeLeft -= delta;
                // the displayed clock runs three times faster than real time
                final long seconds;
                final long clock;
                // The warning plays once the shown time drops under 10 s: seconds * 3000 < 10000
                // needs seconds of 3 or less, so timeLeft under 4000 ms; 3999 gives 9000. The
                // return skips the time-out test for that tick.
                if ((clock = (seconds = this.timeLeft / 1000L) * 180L / 60L * 1000L) < 10000L && this.timeLeft > 0L && !this.timeWarned) {
                    GameView.sounds.play(1083);
                    this.timeWarned = true;
                    return;
                }
                // Time runs out once timeLeft is negative, unless either fighter is in state 28;
                // both fighters go to state 0 and the round ends in state 8.
                if (this.timeLeft < 0L && this.playerA.getState() != 28 && this.playerB.getState() != 28) {
                    this.playerA.setState(0);
                    this.playerB.setState(0);
                    this.timeLeft = 0L;
                    this.setState(8);
                }
                return;
            }
            case 8: {
                this.updateWarning(delta);
                this.playerA.update(delta);
                this.playerB.update(delta);
                // State 8 holds 2400 ms; the last round, where roundIndex == getRoundCount() - 1,
                // goes straight to state 15, and any other round fades to the camera move of state
                // 9.
                if (this.lastTime <= 2400L) {
                    return;
                }
                if (this.roundIndex == GameView.getInstance().modelPair.getRoundCount() - 1) {
                    this.setState(15);
                    return;
                }
                if (GameView.getInstance().isFading()) {
                    return;
                }
                this.nextState = 9;
                GameView.getInstance().startFade(0, 8, 66);
                return;
            }
            case 9: {
                this.updateWarning(delta);
                this.physics.update(delta);
                // When the camera move from setState(9) finishes and no fade runs, the round count
                // goes up and a fade leads to state 21. onKey can do the same earlier; both paths
                // check isFading, so once one starts the fade the other adds no second increment.
                if (this.physics.isFinished() && !GameView.getInstance().isFading()) {
                    ++this.roundIndex;
                    this.updateWarning(delta);
                    this.playerA.update(delta);
                    this.nextState = 21;
                    GameView.getInstance().startFade(0, 8, 66);
                    return;
                }
                this.updateWarning(delta);
                this.playerA.update(delta);
                return;
            }
            case 2: {
                if (this.playerA == null || this.playerB == null) {
                    return;
                }
                // Phase 0 follows playerA's entrance until the camera move from setState(2) ends,
                // then hides the fighters and track, zeroes lastTime and fades into phase 1. Phase
                // 1 holds the black card for 1500 ms, then shows playerB and the track and starts
                // a camera move timed to playerB's animation. Phase 2 ends with both fighters in
                // state 0 and state 21.
                switch (this.phase) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.updateWarning(delta);
                        this.playerA.update(delta);
                        if (this.physics.isFinished()) {
                            this.phase = 1;
                            this.phaseTime = 0L;
                            this.playerA.setVisible(false);
                            this.playerB.setVisible(false);
                            if (this.trackExtraNode != null) {
                                this.trackExtraNode.setRenderingEnable(false);
                            }
                            this.trackNode.setRenderingEnable(false);
                            this.lastTime = 0L;
                            this.resultPending = true;
                            GameView.getInstance().startFadeTo(16777215, 5, 65);
                        }
                        break;
                    }
                    case 1: {
                        if (this.warningSprite != null) {
                            this.warningSprite.setRenderingEnable(false);
                        }
                        if (this.lastTime > 1500L) {
                            this.phase = 2;
                            this.phaseTime = 0L;
                            this.playerB.setVisible(true);
                            if (this.trackExtraNode != null) {
                                this.trackExtraNode.setRenderingEnable(true);
                            }
                            this.trackNode.setRenderingEnable(true);
                            this.physics.setTargetPosition(262144, 393216, -262144, 655360, 393216, -655360);
                            this.physics.setTargetStateTimed(524288, 163840, 131072, 524288, 393216, -524288, this.playerB.getAnimDuration(), this.playerB.getAnimDuration());
                        }
                        break;
                    }
                    case 2: {
                        this.updateWarning(delta);
                        this.playerB.update(delta);
                        if (this.physics.isFinished()) {
                            this.playerA.setState(0);
                            this.playerB.setState(0);
                            this.setState(21);
                        }
                        break;
                    }
                }
                // The follower advances once per tick in every phase, after the phase logic.
                this.physics.update(delta);
            }
        }
    }
    
    /**
     * Draws one frame: black fills for the card and aim views, then mainWorld and, when they
     * apply, the overlay and countdown worlds through Graphics3D, then the 2D layer for the
     * current state, its banner and the view's HUD. isPaused is checked between layers and stops
     * drawing there.
     */
    public final void render(final Graphics graphics) {
        if (!super.running) {
            return;
        }
        // In the intro's phase 1, on playerA's aim screen and in state 7, the area between the HUD
        // bands is filled black before the 3D pass; phase 1 also centres sprite 44.
        if (super.state == 2 && this.phase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, this.hudHeight + 1, GameView.getInstance().getWidth(), GameView.getInstance().getHeight() - this.hudHeight - this.hudBottom - 2);
            GameView.sprites.drawSprite(graphics, 44, 0, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
        }
        else if (super.state == 6 && this.activeRacer == this.playerA || super.state == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, this.hudHeight + 1, GameView.getInstance().getWidth(), GameView.getInstance().getHeight() - this.hudHeight - this.hudBottom - 2);
        }
        if (GameView.getInstance().isPaused()) {
            return;
        }
        final Graphics3D instance = Graphics3D.getInstance();
        int top = this.hudHeight;
        // The aim views (playerA idle in state 6 or 7, also when super.height holds 6 or 7) use
        // the screen from the top, with near and far planes 0.5 and 20; all other views start
        // below the top HUD with 3 and 85.
        if (this.playerA != null && this.playerA.isIdle() && (super.state == 6 || super.height == 6) || super.state == 7 || super.height == 7) {
            top = 0;
        }
        final int width = GameView.getInstance().getWidth();
        final int height = GameView.getInstance().getHeight() - top - this.hudBottom;
        // Binding an already bound Graphics3D throws IllegalStateException; the target is then
        // released and bound again. The finally block releases it on every path.
        try {
            instance.bindTarget(graphics);
        }
        catch (IllegalStateException ex) {
            instance.releaseTarget();
            instance.bindTarget(graphics);
        }
        try {
            instance.setViewport(0, top, width, height);
            this.background.setColor(0);
            this.background.setColorClearEnable(false);
            if (this.playerA != null && this.playerA.isIdle() && (super.state == 6 || super.height == 6) || super.state == 7 || super.height == 7) {
                this.mainCamera.setPerspective(45.0f, (float)width / height, 0.5f, 20.0f);
            }
            else {
                this.mainCamera.setPerspective(45.0f, (float)width / height, 3.0f, 85.0f);
            }
            this.playerA.getPosition(MenuLevel.offsetBuf);
            this.playerB.getPosition(MenuLevel.offsetBuf);
            // mainCamera joins mainWorld only for this render call and is removed right after.
            this.mainWorld.addChild(this.mainCamera);
            this.mainWorld.setActiveCamera(this.mainCamera);
            instance.render(this.mainWorld);
            this.mainWorld.removeChild(this.mainCamera);
            if (GameView.getInstance().isPaused()) {
                instance.releaseTarget();
            }
            else {
                // The overlay bars are drawn only while a fighter reports isInDanger or
                // collisionFlag holds.
                if (this.overlayWorld != null && this.overlayCamera != null && (this.playerA.isInDanger() || this.playerB.isInDanger() || this.collisionFlag)) {
                    this.overlayTop.setTranslation(0.0f, 0.7f + this.boostCounter / 65536.0f, 0.0f);
                    this.overlayBottom.setTranslation(0.0f, -0.7f - this.boostCounter / 65536.0f, 0.0f);
                    instance.render(this.overlayWorld);
                }
                if (GameView.getInstance().isPaused()) {
                    instance.releaseTarget();
                }
                else if (super.state == 6) {
                    // In state 6 the countdown world is drawn over the scene with its own camera
                    // at the origin; tick decides whether introWorld renders at all.
                    this.introCamera.setTranslation(0.0f, 0.0f, 0.0f);
                    this.introCamera.setPerspective(45.0f, 1.0f, 0.5f, 10.0f);
                    instance.render(this.introWorld);
                }
            }
        }
        finally {
            instance.releaseTarget();
        }
        if (GameView.getInstance().isPaused()) {
            return;
        }
        // States 2, 9 and 18, or super.height with those values, get letterbox bands and separator
        // lines, plus a fighter name during the intro. Other states draw the HUD: state 15 adds
        // sprite 26 for a doubleKo result or the wrapped winner text otherwise, and the remaining
        // states skip it while Fighter.isWaiting(playerA) or in state 7.
        if (super.state != 2 && super.height != 2 && super.state != 9 && super.height != 9 && super.state != 18 && super.height != 18) {
            if (super.state == 15) {
                if (this.doubleKo) {
                    GameView.sprites.drawSprite(graphics, 26, 0, 0, this.hudHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, this.hudHeight + GameView.sprites.getFrameHeight(26, 0), GameView.getInstance().getWidth(), 3);
                }
                else if (!GameView.getInstance().help.isActive()) {
                    GameView.getInstance().drawLines(graphics, GameView.getInstance().fontBody, 12, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1, 3);
                }
                this.paintHud(graphics);
            }
            else if (!Fighter.isWaiting(this.playerA) && super.state != 7) {
                this.paintHud(graphics);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameView.getInstance().getWidth(), this.hudHeight);
            graphics.fillRect(0, GameView.getInstance().getHeight() - this.hudHeight - 3, GameView.getInstance().getWidth(), this.hudHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, this.hudHeight - 1, GameView.getInstance().getWidth(), 3);
            graphics.fillRect(0, GameView.getInstance().getHeight() - this.hudHeight - 3, GameView.getInstance().getWidth(), 2);
            if (super.state == 2) {
                if (this.phase == 0) {
                    int nameX;
                    // playerA's name is placed from cameraZoom and kept 5 px from the right edge;
                    // in phase 2 playerB's name is mirrored from the right and kept at least 5 px
                    // from the left.
                    if ((nameX = FixedMath.multiply(this.cameraZoom, 0)) > GameView.getInstance().getWidth() - 5) {
                        nameX = GameView.getInstance().getWidth() - 5;
                    }
                    GameView.getInstance().fontBody.drawString(graphics, this.playerA.describe(), nameX, 150, 24);
                }
                else {
                    if (this.phase == 2) {
                        int nameX;
                        if ((nameX = GameView.getInstance().getWidth() - FixedMath.multiply(this.cameraZoom, 0)) < 5) {
                            nameX = 5;
                        }
                        GameView.getInstance().fontBody.drawString(graphics, this.playerB.describe(), nameX, 150, 20);
                    }
                }
            }
        }
        if (GameView.getInstance().isPaused()) {
            return;
        }
        if (super.state != 7 && super.height != 7) {
            if (super.state != 6 && super.height != 6) {
                // State 16 paints the stats table: a striped 161 by 112 area drawn under a clip
                // that is then restored to the full screen, six tally rows for playerA with the
                // first two columns capped at 9999, and totals below.
                if (super.state == 16) {
                    GameView.sprites.drawSprite(graphics, 0, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(2, 53, 172, 126);
                    graphics.setColor(12682593);
                    graphics.fillRect(8, 50, 165, 128);
                    graphics.setClip(10, 58, 161, 112);
                    int rowY = 58;
                    while (rowY - 58 < 112) {
                        graphics.setColor(3088921);
                        graphics.fillRect(10, rowY, 161, 8);
                        rowY += 8;
                        graphics.setColor(0);
                        graphics.fillRect(10, rowY, 161, 8);
                        rowY += 8;
                    }
                    graphics.setColor(9791567);
                    graphics.fillRect(11, 59, 159, 10);
                    graphics.setClip(0, 0, GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
                    GameView.sprites.drawSprite(graphics, 13, 0, 2, 49 - GameView.sprites.getFrameHeight(13, 0));
                    final int[] labels = { 49, 50, 51, 52, 53, 54 };
                    GameView.getInstance().drawText(graphics, 112, GameView.getInstance().fontLarge, 133, 39, 17);
                    final int col3 = GameView.getInstance().getWidth() - 18;
                    final int col2 = col3 - 28;
                    final int col1 = col2 - 28;
                    GameView.getInstance().drawText(graphics, 35, GameView.getInstance().fontLarge, col1, 60, 17);
                    GameView.getInstance().drawText(graphics, 36, GameView.getInstance().fontLarge, col2, 60, 17);
                    GameView.getInstance().drawText(graphics, 34, GameView.getInstance().fontLarge, col3, 60, 17);
                    // Rows are drawn from 5 down to 0 at y = 71 + row * 9, so row 0 sits at 71 and
                    // row 5 at 116.
                    for (int row = 5; row >= 0; --row) {
                        final int y = 71 + row * 9;
                        GameView.getInstance().drawText(graphics, labels[row], GameView.getInstance().fontLarge, 15, y, 20);
                        int first;
                        if ((first = this.playerA.getTally(row, 0)) > 9999) {
                            first = 9999;
                        }
                        GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(first), col1, y, 17);
                        int second;
                        if ((second = this.playerA.getTally(row, 1)) > 9999) {
                            second = 9999;
                        }
                        GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(second), col2, y, 17);
                        GameView.getInstance().fontLarge.drawString(graphics, new StringBuffer().append(this.playerA.getTally(row, 4)).append(GameView.getInstance().getText(39)).toString(), col3, y, 17);
                    }
                    graphics.setColor(12682593);
                    graphics.fillRect(9, 126, 162, 2);
                    GameView.getInstance().drawText(graphics, 40, GameView.getInstance().fontLarge, 15, 132, 20);
                    // The three totals are playerB's getHitCount(), winCount and roundIndex + 1 -
                    // winCount; in career mode a framed box adds the two progress win counts.
                    GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(this.playerB.getHitCount()), col3, 132, 24);
                    GameView.getInstance().drawText(graphics, 41, GameView.getInstance().fontLarge, 15, 141, 20);
                    GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(this.winCount), col3, 141, 24);
                    GameView.getInstance().drawText(graphics, 42, GameView.getInstance().fontLarge, 15, 150, 20);
                    GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(this.roundIndex + 1 - this.winCount), col3, 150, 24);
                    if (GameView.getInstance().modelPair.isCareer()) {
                        graphics.setColor(0);
                        graphics.fillRect(9, 170, 162, 12);
                        graphics.setColor(12420707);
                        graphics.drawRect(8, 170, 164, 12);
                        graphics.drawRect(7, 169, 166, 14);
                        GameView.getInstance().drawText(graphics, 43, GameView.getInstance().fontLarge, 56, 173, 24);
                        GameView.getInstance().drawText(graphics, 44, GameView.getInstance().fontLarge, 148, 173, 24);
                        GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(GameView.getInstance().progress.winsA), 58, 173, 20);
                        GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(GameView.getInstance().progress.winsB), 150, 173, 20);
                    }
                }
                else if (super.state == 18 && !GameView.getInstance().help.isActive()) {
                    // State 18 slides the title in from the right and the text lines in from the
                    // left by the share of playerA's animation elapsed; titleX is clamped so it
                    // never passes left of the centre, and linesX never passes right of it.
                    final int progressRatio = FixedMath.fractionOf(0, (int)this.playerA.getAnimDuration(), (int)this.lastTime);
                    final int half;
                    int titleX;
                    if ((titleX = (half = GameView.getInstance().getWidth() >> 1) + FixedMath.multiply(65536 - progressRatio, half + 1000)) < GameView.getInstance().getWidth() >> 1) {
                        titleX = GameView.getInstance().getWidth() >> 1;
                    }
                    GameView.getInstance().drawText(graphics, 72, GameView.getInstance().fontBody, titleX, 20, 17);
                    int linesX;
                    if ((linesX = FixedMath.multiply(progressRatio, half + 2000) - 2000) > GameView.getInstance().getWidth() >> 1) {
                        linesX = GameView.getInstance().getWidth() >> 1;
                    }
                    GameView.getInstance().drawLines(graphics, GameView.getInstance().fontBody, -1, linesX, GameView.getInstance().getHeight() - this.hudHeight - 2, 33);
                }
            }
            else if (this.activeRacer == this.playerA) {
                // playerA's aim screen: a full-screen fill in the colour last set, crosshair
                // sprite 40 at its 24.8 position, ring sprite 41 at the centre, and frame
                // introStep - 1 of sprite 38 once introStep is positive.
                graphics.fillRect(0, 0, GameView.getInstance().getWidth(), GameView.getInstance().getHeight());
                GameView.sprites.drawSprite(graphics, 40, 0, this.cameraX >> 8, this.cameraY >> 8);
                GameView.sprites.drawSprite(graphics, 41, 0, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
                if (this.introStep > 0) {
                    GameView.sprites.drawSprite(graphics, 38, this.introStep - 1, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
                }
            }
        }
        else if (this.lastTime < 800L) {
            // For the first 800 ms of state 7: if playerA's isIdle() is true, frame 9 of sprite 38
            // with the ring; otherwise the slot for sprite 39 acquired in setState(7).
            if (this.playerA.isIdle()) {
                GameView.sprites.drawSprite(graphics, 38, 9, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
                GameView.sprites.drawSprite(graphics, 41, 0, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
            }
            else {
                GameView.sprites.drawSlot(graphics, 39, GameView.getInstance().getWidth() >> 1, GameView.getInstance().getHeight() >> 1);
            }
        }
        if (GameView.getInstance().isPaused()) {
            return;
        }
        // States 28, 24 and 32 show the options banner at y 134 or 100; paintBanner skips it while
        // the help dialog is active.
        if (super.state == 28) {
            paintBanner(graphics, 134);
        }
        else if (super.state == 24) {
            paintBanner(graphics, 100);
        }
        else if (super.state == 32) {
            paintBanner(graphics, 100);
        }
        GameView.getInstance().paintHud(graphics);
        ++this.paintCount;
    }
    
    public final void onKey(final int keys, final int action) {
        // During a fade only a fade started with resultPending lets input through.
        if (GameView.getInstance().isFading() && !this.resultPending) {
            return;
        }
        // keys 524288 or action 64 open the pause menu at the end, unless isPaused reports true
        // by then.
        boolean openMenu = keys == 524288;
        if (action == 64) {
            openMenu = true;
            GameView.resetPendingAction();
        }
        else if (super.state == 2) {
            // In the intro either of the two bits skips straight to state 21 with both fighters in
            // state 0, and clears those bits.
            if ((keys & 0x1000) > 0 || (keys & 0x20) > 0) {
                this.playerA.setState(0);
                this.playerB.setState(0);
                this.setState(21);
                GameView.clearKeyMask(4128);
            }
        }
        else if (super.state == 3 && this.playerA != null && !this.playerA.isSideAttack() && this.playerA.getState() != 53 && this.playerA.getState() != 59 && this.playerA.getState() != 60) {
            // State 3 input is ignored while playerA is in a side attack or in state 53, 59 or 60.
            // A running charge only waits for both attack bits to be released, then fires the
            // pending attack: in combat move 7 from state 43, else 9; out of combat move 6 from
            // state 42, else 8.
            if (this.chargingInput) {
                if ((keys & 0x1020) == 0x0) {
                    this.chargingInput = false;
                    if (this.playerA.isAttackPending()) {
                        if (this.playerA.isInCombat()) {
                            if (this.playerA.getState() == 43) {
                                this.playerA.tryMove((byte)7, this.playerA.getAttack(), true);
                            }
                            else {
                                this.playerA.tryMove((byte)9, this.playerA.getAttack(), true);
                            }
                        }
                        else {
                            if (this.playerA.getState() == 42) {
                                this.playerA.tryMove((byte)6, this.playerA.getAttack(), true);
                            }
                            else {
                                this.playerA.tryMove((byte)8, this.playerA.getAttack(), true);
                            }
                        }
                    }
                }
            }
            else if (this.playerA.getState() == 1 || this.playerA.getState() == 0) {
                // From state 0 or 1 the first matching bit group is used: an attack bit starts
                // move 1 or 0 and a charge, after forceCombo(3) when playerB is in state 61. The
                // other groups give moves 7, 9, 6 and 8, state 62, move 13 or 12 by
                // playerB.isGuarding(), startPress, decideRetreat and decideApproach; all but the
                // last two clear mask 3723.
                if ((keys & 0x1020) != 0x0) {
                    if (this.playerB.getState() == 61) {
                        this.playerA.forceCombo(3);
                    }
                    if (this.playerA.getState() == 1) {
                        this.playerA.tryMove((byte)1, this.playerA.getAttack(), true);
                    }
                    else {
                        if (this.playerA.getState() == 0) {
                            this.playerA.tryMove((byte)0, this.playerA.getAttack(), true);
                        }
                    }
                    this.chargingInput = true;
                    this.chargeTime = 0L;
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x2) != 0x0) {
                    this.playerA.tryMove((byte)7, this.playerA.getAttack(), true);
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x80) != 0x0) {
                    this.playerA.tryMove((byte)9, this.playerA.getAttack(), true);
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x8) != 0x0) {
                    this.playerA.tryMove((byte)6, this.playerA.getAttack(), true);
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x200) != 0x0) {
                    this.playerA.tryMove((byte)8, this.playerA.getAttack(), true);
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x800) != 0x0) {
                    this.playerA.setState(62);
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x400) != 0x0) {
                    if (this.playerB.isGuarding()) {
                        this.playerA.tryMove((byte)13, this.playerA.getAttack(), true);
                    }
                    else {
                        this.playerA.tryMove((byte)12, this.playerA.getAttack(), true);
                    }
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x1) != 0x0) {
                    this.playerA.startPress();
                    GameView.clearKeyMask(3723);
                }
                else if ((keys & 0x8010) != 0x0) {
                    this.playerA.decideRetreat();
                }
                else if ((keys & 0x10040) != 0x0) {
                    this.playerA.decideApproach();
                }
            }
            if (GameView.getInstance().isPaused()) {
                return;
            }
            // Guard keys: if playerA is already guarding, state 0 or 2 becomes 59, else guard() is
            // called; the second group mirrors this with isRetreating, states 1 or 3 and
            // unguard(). Each group clears exactly the bits it tested, as 8196 is 0x2004 and 16640
            // is 0x4100.
            if ((keys & 0x2004) != 0x0) {
                if (this.playerA.isGuarding()) {
                    if (this.playerA.getState() == 0 || this.playerA.getState() == 2) {
                        this.playerA.setState(59);
                    }
                }
                else {
                    this.playerA.guard();
                }
                GameView.clearKeyMask(8196);
            }
            else if ((keys & 0x4100) != 0x0) {
                if (this.playerA.isRetreating()) {
                    if (this.playerA.getState() == 1 || this.playerA.getState() == 3) {
                        this.playerA.setState(59);
                    }
                }
                else {
                    this.playerA.unguard();
                }
                GameView.clearKeyMask(16640);
            }
            if (GameView.getInstance().isPaused()) {
                return;
            }
            // Releasing the bits of the decideApproach group or the decideRetreat group clears
            // playerA's attacking or defending flag.
            if (this.playerA != null && (keys & 0x10040) == 0x0) {
                this.playerA.setAttacking(false);
            }
            if (this.playerA != null && (keys & 0x8010) == 0x0) {
                this.playerA.setDefending(false);
            }
        }
        else if (super.state == 5) {
            // In the replay a press of the confirm bits or action 2 skips to state 6 through a
            // fade.
            if (((keys & 0x1020) != 0x0 || action == 2) && !GameView.getInstance().isFading()) {
                this.nextState = 6;
                GameView.getInstance().startFade(0, 8, 66);
                return;
            }
        }
        else if (super.state == 6) {
            // Each axis takes -1, 1 or 0 from two bit groups; the first group wins when bits of
            // both are held.
            if ((keys & 0x8092) != 0x0) {
                this.panX = -1;
            }
            else if ((keys & 0x10248) != 0x0) {
                this.panX = 1;
            }
            else {
                this.panX = 0;
            }
            if ((keys & 0x200e) != 0x0) {
                this.panY = -1;
            }
            else if ((keys & 0x4380) != 0x0) {
                this.panY = 1;
            }
            else {
                this.panY = 0;
            }
        }
        else if (super.state != 15 && super.state != 18) {
            if (super.state == 16) {
                // The stats screen takes confirm only after 1000 ms; isBusy chooses the exit
                // through state 20 or the options banner of state 28.
                if (((keys & 0x1020) != 0x0 || action == 2) && this.lastTime > 1000L) {
                    if (GameView.getInstance().isBusy()) {
                        this.setState(20);
                    }
                    else {
                        this.setState(28);
                    }
                }
            }
            else if (super.state == 28) {
                // Action 16 restarts the match: both fighters reset their rounds; round, clock,
                // wins, marker, camera zoom, shake and charge go back to their start values; and
                // setState(2) replays the intro. Action 32 leaves through state 20 with menuA and
                // menuB at 0.
                if (action == 16) {
                    GameView.clearKeyMask(4128);
                    GameView.resetPendingAction();
                    this.playerA.resetRound();
                    this.playerB.resetRound();
                    this.lastWinner = null;
                    this.roundIndex = 0;
                    this.timeLeft = 0L;
                    this.winCount = 0;
                    this.hitMarker.setRenderingEnable(false);
                    this.markerTimer = -1;
                    this.activeRacer = null;
                    this.phase = 0;
                    this.phaseTime = 0L;
                    this.cameraZoom = 65536;
                    this.shakeTime = 0;
                    super.height = -1;
                    this.chargingInput = false;
                    this.chargeTime = 0L;
                    this.setState(2);
                }
                else if (action == 32) {
                    GameView.clearKeyMask(4128);
                    GameView.resetPendingAction();
                    this.menuA = 0;
                    this.menuB = 0;
                    this.setState(20);
                }
            }
            else if (super.state == 9 && ((keys & 0x1020) != 0x0 || action == 2) && !GameView.getInstance().isFading()) {
                ++this.roundIndex;
                this.nextState = 21;
                GameView.getInstance().startFade(0, 8, 66);
            }
        }
        else if (((keys & 0x1020) != 0x0 || action == 2) && !GameView.getInstance().isFading()) {
            // On the result screens confirm goes to state 18 only after a title fight won by
            // playerA, else to the stats in state 16.
            if (super.state == 15 && GameView.getInstance().modelPair.isTitleFight() && this.lastWinner == this.playerA) {
                this.nextState = 18;
            }
            else {
                this.nextState = 16;
            }
            GameView.getInstance().startFade(0, 8, 66);
        }
        if (GameView.getInstance().isPaused()) {
            return;
        }
        if (openMenu) {
            GameView.getInstance().showHelp();
        }
    }
    
    /**
     * super.state still holds the previous state until the assignment at the end of this method.
     * So the branches below that test it (leaving state 3, arriving from 21, 6 or 7) see where the
     * match is coming from.
     */
    public final void setState(final int state) {
        // Leaving state 3 ends any charge. Every switch then forces a HUD redraw, resets the
        // sprite slots, enables mainWorld again and stops the hit marker.
        if (super.state == 3) {
            this.chargingInput = false;
            this.chargeTime = 0L;
        }
        this.redrawHud = true;
        GameView.sprites.reset();
        this.mainWorld.setRenderingEnable(true);
        this.markerTimer = -1;
        if (this.hitMarker != null) {
            this.hitMarker.setRenderingEnable(false);
        }
        switch (state) {
            case 9: {
                // Between rounds playerB is hidden and playerA stands at (10.0, -10.0) with
                // heading -45.0 in state 48; the camera snaps to one point and moves to another
                // over 4000 ms, and tick leaves when that move is finished.
                this.playerB.detachRoot().setRenderingEnable(false);
                this.playerA.setPosition(655360, -655360);
                this.playerA.setHeading(-2949120);
                this.playerA.setState(48);
                this.physics.setTargetPosition(-131072, 131072, -589824, 655360, 393216, -655360);
                this.physics.setTargetStateTimed(196608, 294912, -458752, 655360, 327680, -655360, 4000L, 4000L);
                GameView.getInstance().setSoftActions(-1, 64);
                break;
            }
            case 8: {
                // playerA gains a round win when its getRecentTally(-1, 6) is below playerB's; a
                // tie counts for neither.
                if (this.playerA.getRecentTally(-1, 6) < this.playerB.getRecentTally(-1, 6)) {
                    ++this.winCount;
                }
                GameView.sounds.play(1001);
                this.collisionFlag = false;
                // Both fighters enter state 49, which tick shows for 2400 ms.
                this.playerA.setState(49);
                this.playerB.setState(49);
                GameView.getInstance().setSoftActions(-1, 64);
                break;
            }
            case 2: {
                GameView.getInstance().setSoftActions(-1, 64);
                final Node rootA;
                // playerA is shown at (-8.0, -8.0) with heading 45.0 and playerB hidden at (8.0,
                // -8.0), both in state 31; the camera snaps and then moves over playerA's
                // animation length, which phase 0 of tick waits for.
                if (this.playerA != null && (rootA = this.playerA.detachRoot()) != null) {
                    this.playerA.setState(31);
                    rootA.setRenderingEnable(true);
                    this.playerA.setHeading(2949120);
                    this.playerA.setPosition(-524288, -524288);
                }
                final Node rootB;
                if (this.playerB != null && (rootB = this.playerB.detachRoot()) != null) {
                    this.playerB.setState(31);
                    rootB.setRenderingEnable(false);
                    this.playerB.setHeading(-2949120);
                    this.playerB.setPosition(524288, -524288);
                }
                this.phase = 0;
                this.phaseTime = 0L;
                this.cameraZoom = 13107;
                this.physics.setTargetPosition(-262144, 393216, -262144, -655360, 393216, -655360);
                this.physics.setTargetStateTimed(-524288, 163840, 131072, -524288, 393216, -524288, this.playerA.getAnimDuration(), this.playerA.getAnimDuration());
                break;
            }
            case 3: {
                this.collisionFlag = false;
                this.boostCounter = 0;
                this.timeWarned = false;
                this.chargingInput = false;
                this.chargeTime = 0L;
                GameView.getInstance().setSoftActions(-1, 64);
                // Coming from state 21 starts a fresh round: 60000 ms on the clock, cleared
                // fighter state and cleared recent tallies. Coming back from state 6 or 7 clears
                // the background image, shows the track and puts both fighters on their start
                // marks in state 0.
                if (super.state == 21) {
                    this.timeLeft = 60000L;
                    this.playerA.clearState();
                    this.playerB.clearState();
                    this.playerA.clearRecentTally();
                    this.playerB.clearRecentTally();
                }
                if (super.state == 6 || super.state == 7) {
                    this.background.setImage(null);
                    this.trackNode.setRenderingEnable(true);
                    if (this.trackExtraNode != null) {
                        this.trackExtraNode.setRenderingEnable(true);
                    }
                    this.resetPlayers();
                    this.playerA.setState(0);
                    this.playerB.setState(0);
                }
                this.chargingInput = false;
                this.chargeTime = 0L;
                super.state = state;
                break;
            }
            case 6: {
                GameView.getInstance().setSoftActions(-1, 64);
                // The positions saved by syncCamera are put back first; activeRacer then enters
                // state 26 and its opponent state 0 with defending off.
                this.playerA.setPosition(this.savedAX, this.savedAY);
                this.playerB.setPosition(this.savedBX, this.savedBY);
                if (this.activeRacer != null) {
                    this.activeRacer.setState(26);
                    this.activeRacer.getOpponent().setState(0);
                    this.activeRacer.getOpponent().setDefending(false);
                    if (this.activeRacer == this.playerA) {
                        // start the crosshair at a random spot outside the centre ring
                        final int radius = GameView.sprites.getMaxWidth(41, 0) >> 1;
                        this.panX = 0;
                        // nextInt needs a positive bound, so this path relies on radius and
                        // getHitCount() both being at least 1. Worked example: a width of 176,
                        // radius 20 and a knockdown count of 2 give a start in 48..127. Values 69..88
                        // move left by 20 to 49..68, and values 89..107 move right by 20 to
                        // 109..127.
                        this.cameraX = GameView.random.nextInt(radius * this.playerA.getHitCount() << 1);
                        this.cameraX += (GameView.getInstance().getWidth() >> 1) - radius * this.playerA.getHitCount();
                        if (this.cameraX > (GameView.getInstance().getWidth() >> 1) - radius && this.cameraX <= GameView.getInstance().getWidth() >> 1) {
                            this.cameraX -= radius;
                        }
                        else {
                            if (this.cameraX < (GameView.getInstance().getWidth() >> 1) + radius && this.cameraX >= GameView.getInstance().getWidth() >> 1) {
                                this.cameraX += radius;
                            }
                        }
                        this.cameraX <<= 8;
                        this.panY = 0;
                        // The same random placement runs on the y axis with the screen height.
                        this.cameraY = GameView.random.nextInt(radius * this.playerA.getHitCount() << 1);
                        this.cameraY += (GameView.getInstance().getHeight() >> 1) - radius * this.playerA.getHitCount();
                        if (this.cameraY > (GameView.getInstance().getHeight() >> 1) - radius && this.cameraY <= GameView.getInstance().getHeight() >> 1) {
                            this.cameraY -= radius;
                        }
                        else {
                            if (this.cameraY < (GameView.getInstance().getHeight() >> 1) + radius && this.cameraY >= GameView.getInstance().getHeight() >> 1) {
                                this.cameraY += radius;
                            }
                        }
                        this.cameraY <<= 8;
                        this.targetDist = 0;
                        this.lastTapTime = -1L;
                        final Node rootA;
                        if ((rootA = this.playerA.detachRoot()) != null) {
                            rootA.setRenderingEnable(false);
                        }
                        final Node rootB;
                        if ((rootB = this.playerB.detachRoot()) != null) {
                            rootB.setRenderingEnable(false);
                        }
                        // The aim screen hides both fighter roots and the track; introStep -1
                        // draws no countdown frame until tick sets it to 0.
                        this.trackNode.setRenderingEnable(false);
                        if (this.trackExtraNode != null) {
                            this.trackExtraNode.setRenderingEnable(false);
                        }
                        this.physics.setTargetPosition(163840, 65536, 49152, -65536, 393216, -212992);
                        this.introStep = -1;
                        this.introWorld.setRenderingEnable(false);
                    }
                    else {
                        final Node rootA;
                        if ((rootA = this.playerA.detachRoot()) != null) {
                            rootA.setRenderingEnable(false);
                        }
                        // On playerB's count the frames restart at image 0 and full scale but stay
                        // hidden until tick enables introWorld after one second; the camera snaps
                        // beside activeRacer and moves over 5000 ms.
                        this.introStep = 0;
                        this.introTimer = 0;
                        this.frameSprite.setImage(this.frameImages[0]);
                        this.frameSprite.setScale(1.0f, 1.0f, 1.0f);
                        this.introWorld.setRenderingEnable(false);
                        final int[] direction = new int[2];
                        this.activeRacer.getOpponent().getDirection(direction);
                        this.activeRacer.setState(26);
                        this.applyForce(this.activeRacer, -458752, 262144, 372736, this.activeRacer.getX(), 98304, this.activeRacer.getY());
                        this.applyForceTimed(this.activeRacer, -294912, 720896, 360448, this.activeRacer.getX(), 245760, this.activeRacer.getY(), 5000L, 5000L);
                    }
                }
                break;
            }
            case 7: {
                GameView.getInstance().setSoftActions(-1, 64);
                GameView.sprites.acquireSlot(39, true, false);
                break;
            }
            case 4: {
                // State 4 opens with a fade and pushes the opponent back by 2.0. The camera goes
                // 5.0 to one side, the side chosen by isEffectsOn, at height 5.5; it looks 2.5
                // facing-lengths ahead of activeRacer when isCornered, else half a facing-length
                // behind, and moves over its animation length + 1500 ms, with half that length for
                // the look values.
                this.resultPending = true;
                GameView.getInstance().startFadeTo(16777215, 5, 65);
                if (this.activeRacer != null) {
                    this.activeRacer.getOpponent().move(-131072L);
                    final int[] direction = new int[2];
                    this.activeRacer.getDirection(direction);
                    if (this.activeRacer.isEffectsOn()) {
                        if (this.activeRacer.isCornered()) {
                            this.applyForceTimed(this.activeRacer, 327680, 0, 360448, this.activeRacer.getX() + (direction[0] * 5 >> 1), 65536, this.activeRacer.getY() + (direction[1] * 5 >> 1), this.activeRacer.getAnimDuration() + 1500L, this.activeRacer.getAnimDuration() >> 1);
                        }
                        else {
                            this.applyForceTimed(this.activeRacer, 327680, 131072, 360448, this.activeRacer.getX() - (direction[0] >> 1), 65536, this.activeRacer.getY() - (direction[1] >> 1), this.activeRacer.getAnimDuration() + 1500L, this.activeRacer.getAnimDuration() >> 1);
                        }
                    }
                    else {
                        if (this.activeRacer.isCornered()) {
                            this.applyForceTimed(this.activeRacer, -327680, 0, 360448, this.activeRacer.getX() + (direction[0] * 5 >> 1), 65536, this.activeRacer.getY() + (direction[1] * 5 >> 1), this.activeRacer.getAnimDuration() + 1500L, this.activeRacer.getAnimDuration() >> 1);
                        }
                        else {
                            this.applyForceTimed(this.activeRacer, -327680, 131072, 360448, this.activeRacer.getX() - (direction[0] >> 1), 65536, this.activeRacer.getY() - (direction[1] >> 1), this.activeRacer.getAnimDuration() + 1500L, this.activeRacer.getAnimDuration() >> 1);
                        }
                    }
                    // The opponent enters state 52 and the replay pass counter starts at 0.
                    this.activeRacer.getOpponent().setState(52);
                    this.stepIndex = 0;
                }
                GameView.getInstance().setSoftActions(-1, 64);
                this.flagB = false;
                break;
            }
            case 5: {
                GameView.getInstance().setSoftActions(-1, 64);
                // The replay starts from the onKnockdown snapshot, with the camera beside
                // activeRacer's opponent looking at activeRacer and moving over 8000 ms, 12000 ms
                // for the look values.
                this.stepIndex = 0;
                this.syncCamera();
                this.applyForce(this.activeRacer.getOpponent(), 262144, -131072, 622592, this.activeRacer.getX(), 294912, this.activeRacer.getY());
                this.applyForceTimed(this.activeRacer.getOpponent(), 262144, -65536, 720896, this.activeRacer.getX(), 163840, this.activeRacer.getY(), 8000L, 12000L);
                break;
            }
            case 15: {
                this.hitMarker.setRenderingEnable(false);
                this.doubleKo = false;
                GameView.getInstance().setSoftActions(2, 64);
                synchronized (this) {
                    // With no winner yet the order is: a streak of 3 by playerA makes playerB the
                    // winner, and one by playerB makes playerA the winner; then winCount above or
                    // below getRoundCount() >> 1; then fewer getHitCount(); then playerA wins when
                    // its getTally(-1, 6) is lower or equal. With 3 rounds the half is 1, so
                    // winCount 2 means playerA, 0 means playerB, and 1 goes on to the hit counts.
                    if (this.lastWinner == null) {
                        String s;
                        if (this.playerA.getStreak() >= 3) {
                            this.playerA.setPosition(655360, -655360);
                            this.playerA.setHeading(-2949120);
                            this.playerA.setState(49);
                            s = new StringBuffer().append(this.playerB.getName()).append(GameView.getInstance().getText(119)).append(this.playerA.getName()).append(GameView.getInstance().getText(120)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth());
                            this.playerB.setPosition(0, 0);
                            this.playerB.setDirectionTo(0, 65536);
                            this.lastWinner = this.playerB;
                        }
                        else if (this.playerB.getStreak() >= 3) {
                            this.playerB.setPosition(-655360, 655360);
                            this.playerB.setHeading(8847360);
                            this.playerB.setState(49);
                            s = new StringBuffer().append(this.playerA.getName()).append(GameView.getInstance().getText(119)).append(this.playerB.getName()).append(GameView.getInstance().getText(120)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth());
                            this.playerA.setPosition(0, 0);
                            this.playerA.setDirectionTo(0, 65536);
                            this.lastWinner = this.playerA;
                            if (GameView.getInstance().modelPair.isCareer()) {
                                ++GameView.getInstance().progress.roundsA;
                            }
                        }
                        else if (this.winCount > GameView.getInstance().modelPair.getRoundCount() >> 1) {
                            this.lastWinner = this.playerA;
                            s = new StringBuffer().append(this.playerA.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                            if (GameView.getInstance().modelPair.isCareer()) {
                                ++GameView.getInstance().progress.roundsB;
                            }
                        }
                        else if (this.winCount < GameView.getInstance().modelPair.getRoundCount() >> 1) {
                            this.lastWinner = this.playerB;
                            s = new StringBuffer().append(this.playerB.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                        }
                        else if (this.playerA.getHitCount() < this.playerB.getHitCount()) {
                            this.lastWinner = this.playerA;
                            s = new StringBuffer().append(this.playerA.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                            if (GameView.getInstance().modelPair.isCareer()) {
                                ++GameView.getInstance().progress.roundsB;
                            }
                        }
                        else if (this.playerA.getHitCount() > this.playerB.getHitCount()) {
                            this.lastWinner = this.playerB;
                            s = new StringBuffer().append(this.playerB.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                        }
                        else if (this.playerA.getTally(-1, 6) <= this.playerB.getTally(-1, 6)) {
                            this.lastWinner = this.playerA;
                            s = new StringBuffer().append(this.playerA.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                            if (GameView.getInstance().modelPair.isCareer()) {
                                ++GameView.getInstance().progress.roundsB;
                            }
                        }
                        else {
                            this.lastWinner = this.playerB;
                            s = new StringBuffer().append(this.playerB.getName()).append(GameView.getInstance().getText(121)).toString();
                            GameView.getInstance().wrapText(s.toCharArray(), 0, s.length(), GameView.getInstance().fontBody, GameView.getInstance().getWidth() - 40);
                            this.activeRacer = null;
                        }
                        // Every branch above then places playerA at (-10.0, 10.0) and playerB at
                        // (10.0, -10.0), moves the winner to the origin in state 30, snaps the
                        // camera beside it and moves it over its animation length + 1200 ms.
                        this.doubleKo = false;
                        this.playerA.setPosition(-655360, 655360);
                        this.playerA.setHeading(8847360);
                        this.playerB.setPosition(655360, -655360);
                        this.playerB.setHeading(-2949120);
                        this.lastWinner.setPosition(0, 0);
                        this.lastWinner.setHeading(0);
                        this.lastWinner.setState(30);
                        this.applyForce(this.lastWinner, -65536, 655360, 229376, this.lastWinner.getX(), 458752, this.lastWinner.getY());
                        this.applyForceTimed(this.lastWinner, 65536, 655360, 229376, this.lastWinner.getX(), 458752, this.lastWinner.getY(), this.lastWinner.getAnimDuration() + 1200L, this.lastWinner.getAnimDuration() + 1200L);
                    }
                    else {
                        // A winner set before state 15 takes the doubleKo path: a fade and a close
                        // view of the winner aimed at its opponent, with both moved to fixed spots
                        // first when the opponent is in state 26.
                        this.doubleKo = true;
                        this.resultPending = true;
                        GameView.getInstance().startFadeTo(16777215, 5, 65);
                        if (this.lastWinner.getOpponent().getState() == 26) {
                            this.lastWinner.setPosition(0, 0);
                            this.lastWinner.setHeading(2949120);
                            this.lastWinner.getOpponent().setPosition(524288, -524288);
                            this.lastWinner.getOpponent().setHeading(-2949120);
                        }
                        this.applyForce(this.lastWinner, 524288, -65536, 589824, this.lastWinner.getOpponent().getX(), 98304, this.lastWinner.getOpponent().getY());
                        if (this.lastWinner.getOpponent().getState() == 26) {
                            this.applyForceTimed(this.lastWinner, 196608, 655360, 262144, this.lastWinner.getX(), 393216, this.lastWinner.getY(), this.lastWinner.getAnimDuration() + 1200L, this.lastWinner.getAnimDuration() + 1200L);
                        }
                        else {
                            this.applyForceTimed(this.lastWinner, 65536, 458752, 229376, this.lastWinner.getX(), 458752, this.lastWinner.getY(), this.lastWinner.getAnimDuration() * 7L >> 3, this.lastWinner.getAnimDuration() + 1200L);
                        }
                    }
                }
                // Career mode records the result: a playerA win adds winsA and the bonus, capping
                // score at getMaxScore() first, and sets title flags by mode; a playerB win adds
                // winsB and may reset score and flags by mode. dirty is set in both cases.
                if (GameView.getInstance().modelPair.isCareer()) {
                    if (this.lastWinner == this.playerA) {
                        GameView.getInstance().progress.lastWinnerA = true;
                        ++GameView.getInstance().progress.winsA;
                        if (this.doubleKo) {
                            ++GameView.getInstance().progress.doubleKos;
                        }
                        if (GameView.getInstance().progress.score > GameView.getInstance().modelPair.getMaxScore()) {
                            GameView.getInstance().progress.score = GameView.getInstance().modelPair.getMaxScore();
                        }
                        GameView.getInstance().progress.total += GameView.getInstance().modelPair.getBonus();
                        GameView.getInstance().progress.addScore(GameView.getInstance().modelPair.getBonus());
                        if (GameView.getInstance().modelPair.isTitleFight()) {
                            if (GameView.getInstance().modelPair.getMode() == 1) {
                                GameView.getInstance().progress.flagA = true;
                                GameView.getInstance().progress.score = 999;
                            }
                            else if (GameView.getInstance().modelPair.getMode() == 2) {
                                GameView.getInstance().progress.flagB = true;
                                GameView.getInstance().progress.unlock();
                            }
                            else if (GameView.getInstance().modelPair.getMode() == 4) {
                                GameView.getInstance().progress.flagC = true;
                                GameView.getInstance().progress.unlock();
                            }
                        }
                        else if (GameView.getInstance().modelPair.getMode() == 4) {
                            final Settings progress = GameView.getInstance().progress;
                            final int slot = GameView.getInstance().progress.slot;
                            progress.achieved[slot] = true;
                        }
                    }
                    else {
                        if (!GameView.getInstance().progress.flagC) {
                            ++GameView.getInstance().progress.score;
                        }
                        GameView.getInstance().progress.lastWinnerA = false;
                        ++GameView.getInstance().progress.winsB;
                        if (GameView.getInstance().modelPair.getMode() == 4) {
                            GameView.getInstance().progress.flagB = false;
                            GameView.getInstance().progress.score = 2;
                            GameView.getInstance().progress.unlock();
                        }
                        else if (GameView.getInstance().modelPair.isTitleFight()) {
                            if (GameView.getInstance().modelPair.getMode() == 1) {
                                if (GameView.getInstance().progress.flagA) {
                                    GameView.getInstance().progress.flagA = false;
                                    GameView.getInstance().progress.score = 2;
                                }
                            }
                            else if (GameView.getInstance().modelPair.getMode() == 2 && GameView.getInstance().progress.flagB) {
                                GameView.getInstance().progress.flagB = false;
                                GameView.getInstance().progress.score = 4;
                            }
                        }
                    }
                    GameView.getInstance().progress.dirty = true;
                }
                break;
            }
            case 20: {
                // pendingMode 0 and 5 only pick menu values; pendingMode 1 and the isBusy case
                // record playerA's 6 by 3 tally table, save, and reset the mode to 0; the last
                // case only saves.
                if (this.pendingMode == 0) {
                    this.menuB = 7;
                    this.menuA = 0;
                }
                else if (this.pendingMode == 1) {
                    final int[][] tallies = new int[6][3];
                    this.playerA.getTallies(tallies);
                    GameView.getInstance().progress.record(tallies);
                    GameView.getInstance().progress.save();
                    GameView.getInstance().modelPair.setMode(0);
                    this.menuB = -1;
                    this.menuA = 6;
                }
                else if (this.pendingMode == 5) {
                    this.menuB = -1;
                    this.menuA = 7;
                }
                else if (GameView.getInstance().isBusy()) {
                    final int[][] tallies = new int[6][3];
                    this.playerA.getTallies(tallies);
                    GameView.getInstance().progress.record(tallies);
                    GameView.getInstance().progress.save();
                    GameView.getInstance().modelPair.setMode(0);
                    this.menuB = 7;
                    this.menuA = 6;
                }
                else {
                    GameView.getInstance().progress.save();
                    this.menuB = 7;
                    this.menuA = 0;
                }
                GameView.getInstance().setSoftActions(-1, -1);
                this.nextState = 23;
                // Returns before the common tail, so the state number does not change while the
                // fade runs. tick calls setState(23) once the fade reports done.
                GameView.getInstance().startFade(0, 8, 66);
                return;
            }
            case 23: {
                // Hands control to another level through setLevel; the return skips the common
                // tail, so state and lastTime keep their previous values.
                if (this.menuB != -1) {
                    GameView.getInstance().setLevel(this.menuA, this.menuB);
                    return;
                }
                GameView.getInstance().setLevel(this.menuA, -1);
                return;
            }
            case 16: {
                // The stats screen turns the 3D world off, so render paints only the table over
                // it.
                this.mainWorld.setRenderingEnable(false);
                GameView.getInstance().setSoftActions(2, 64);
                break;
            }
            case 18: {
                GameView.getInstance().setSoftActions(2, 64);
                this.playerB.detachRoot().setRenderingEnable(false);
                this.playerA.setState(51);
                this.playerA.setPosition(0, 0);
                this.playerA.setHeading(0);
                int line = 143;
                if (GameView.getInstance().modelPair.getMode() == 1) {
                    line = 142;
                }
                else if (GameView.getInstance().modelPair.getMode() == 4) {
                    line = 144;
                }
                GameView.getInstance().selectLine(line, GameView.getInstance().fontBody, GameView.getInstance().getWidth());
                this.applyForce(this.playerA, 196608, 262144, 393216, this.playerA.getX(), 458752, this.playerA.getY());
                this.applyForceTimed(this.playerA, -196608, 524288, 458752, this.playerA.getX(), 393216, this.playerA.getY(), 3000L, 3000L);
                break;
            }
            case 21: {
                // New round: fighters back on their marks with stamina restored and activated,
                // track shown; tick moves on to state 3 when both report isAnimDone() false.
                this.flagB = false;
                this.background.setImage(null);
                this.resetPlayers();
                this.playerA.restoreStamina();
                this.playerA.activate();
                this.playerB.restoreStamina();
                this.playerB.activate();
                if (this.trackExtraNode != null) {
                    this.trackExtraNode.setRenderingEnable(true);
                }
                this.trackNode.setRenderingEnable(true);
                GameView.sounds.play(1001);
                GameView.getInstance().setSoftActions(-1, 64);
                break;
            }
            case 24: {
                // Banner states use soft actions 16 and 32, the same actions onKey handles in
                // state 28.
                GameView.getInstance().setSoftActions(16, 32);
                GameView.getInstance().selectLine(25, GameView.getInstance().fontLarge, 114);
                break;
            }
            case 28: {
                GameView.getInstance().setSoftActions(16, 32);
                GameView.getInstance().selectLine(28, GameView.getInstance().fontLarge, 114);
                break;
            }
            case 32: {
                GameView.getInstance().setSoftActions(16, 32);
                GameView.getInstance().selectLine(27, GameView.getInstance().fontLarge, 114);
                break;
            }
        }
        // The new state is stored, lastTime restarts at 0 for the state's timers, and pending keys
        // and actions are cleared.
        super.state = state;
        this.lastTime = 0L;
        GameView.resetKeyMask();
        GameView.resetPendingAction();
        GameView.requestGc(false);
    }
    
    private void paintHud(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The static parts, frame sprite 22, the bottom band, both names and the round number, are
        // drawn only when redrawHud or GameView.needsRedraw is set; the bars below are drawn on
        // every call.
        if (this.redrawHud || GameView.needsRedraw) {
            GameView.sprites.drawSprite(graphics, 22, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, GameView.getInstance().getHeight() - this.hudBottom, GameView.getInstance().getWidth(), this.hudBottom);
            final int rightX = GameView.getInstance().getWidth() - 2;
            if (this.playerA != null) {
                GameView.getInstance().fontLarge.drawString(graphics, this.playerA.getName(), 2, 14, 20);
            }
            if (this.playerB != null) {
                GameView.getInstance().fontLarge.drawString(graphics, this.playerB.getName(), rightX, 14, 24);
            }
            GameView.getInstance().fontLarge.drawString(graphics, Integer.toString(this.roundIndex + 1), 98, 18, 17);
        }
        int staminaA = this.playerA.getStaminaBonus();
        final int moraleA = this.playerA.getMoraleDelta();
        final int maxA = this.playerA.getHealthDelta();
        if (staminaA < 0) {
            staminaA = 0;
        }
        // Each bar is 66 px: stamina fills stamina * 66 / healthDelta, the morale part runs from
        // there to morale * 66 / healthDelta, and black covers the rest. Stamina 50, morale 75 and
        // a delta of 100 give 33 px, then 16 px, then 17 px of black.
        final int barA = staminaA * 66 / maxA;
        graphics.setColor(2772479);
        graphics.fillRect(0, 7, barA, 4);
        if (barA < 66) {
            final int moraleBarA = moraleA * 66 / maxA;
            graphics.setColor(1452165);
            graphics.fillRect(barA + 0, 7, moraleBarA - barA, 4);
            if (moraleBarA < 66) {
                graphics.setColor(0);
                graphics.fillRect(moraleBarA + 0, 7, 66 - moraleBarA, 4);
            }
        }
        GameView.sprites.drawSprite(graphics, 18, 0, 0, 0);
        int speedA = this.playerA.getSpeed();
        final int maxSpeedA = this.playerA.getMaxSpeed();
        final int capA = this.playerA.getSpeedCap();
        if (speedA < 0) {
            speedA = 0;
        }
        final int speedBarA = speedA * 66 / capA;
        // With a cooldown the speed bar blinks, showing the first colour while lastTime % 200 is
        // 101 to 199.
        if (this.playerA.hasCooldown() && this.lastTime % 200L > 100L) {
            graphics.setColor(16773824);
        }
        else {
            graphics.setColor(16305701);
        }
        graphics.fillRect(0, 23, speedBarA, 4);
        if (speedBarA < 66) {
            final int maxBarA = maxSpeedA * 66 / capA;
            graphics.setColor(8810012);
            graphics.fillRect(speedBarA + 0, 23, maxBarA - speedBarA, 4);
            if (maxBarA < 66) {
                graphics.setColor(0);
                graphics.fillRect(maxBarA + 0, 23, 66 - maxBarA, 4);
            }
        }
        GameView.sprites.drawSprite(graphics, 19, 0, 0, 0);
        int staminaB = this.playerB.getStaminaBonus();
        final int moraleB = this.playerB.getMoraleDelta();
        final int maxB = this.playerB.getHealthDelta();
        if (staminaB < 0) {
            staminaB = 0;
        }
        // playerB's bars mirror playerA's, growing leftward from the right edge, with the black
        // rest drawn from width - 66.
        final int barB = staminaB * 66 / maxB;
        graphics.setColor(16651264);
        graphics.fillRect(GameView.getInstance().getWidth() - barB, 7, barB, 4);
        if (barB < 66) {
            final int moraleBarB = moraleB * 66 / maxB;
            graphics.setColor(9246477);
            graphics.fillRect(GameView.getInstance().getWidth() - moraleBarB, 7, moraleBarB - barB, 4);
            if (moraleBarB < 66) {
                graphics.setColor(0);
                graphics.fillRect(GameView.getInstance().getWidth() - 66, 7, 66 - moraleBarB, 4);
            }
        }
        GameView.sprites.drawSprite(graphics, 20, 0, 0, 0);
        int speedB = this.playerB.getSpeed();
        final int maxSpeedB = this.playerB.getMaxSpeed();
        final int capB = this.playerB.getSpeedCap();
        if (speedB < 0) {
            speedB = 0;
        }
        final int speedBarB = speedB * 66 / capB;
        if (this.playerB.hasCooldown() && this.lastTime % 200L > 100L) {
            graphics.setColor(16773824);
        }
        else {
            graphics.setColor(16305701);
        }
        graphics.fillRect(GameView.getInstance().getWidth() - speedBarB, 23, speedBarB, 4);
        if (speedBarB < 66) {
            final int maxBarB = maxSpeedB * 66 / capB;
            graphics.setColor(8810012);
            graphics.fillRect(GameView.getInstance().getWidth() - maxBarB, 23, maxBarB - speedBarB, 4);
            if (maxBarB < 66) {
                graphics.setColor(0);
                graphics.fillRect(GameView.getInstance().getWidth() - 66, 23, 66 - maxBarB, 4);
            }
        }
        GameView.sprites.drawSprite(graphics, 21, 0, 0, 0);
        ++this.frameTick;
        // The clock area, 15 by 5 at (74, 19), is repainted with sprite 22 under a clip and the
        // time drawn again on every fourth call or on a forced redraw.
        if (this.frameTick > 3 || this.redrawHud || GameView.needsRedraw) {
            this.frameTick = 0;
            graphics.setClip(74, 19, 15, 5);
            GameView.sprites.drawSprite(graphics, 22, 0, 0, 0);
            // the displayed clock runs three times faster than real time
            final long seconds = this.timeLeft / 1000L;
            final long millis = this.timeLeft % 1000L;
            final long scaledSeconds;
            // timeLeft 20500 gives 20 seconds scaled to 60 and 500 ms scaled to 500 * 180 / 60000
            // = 1, so 61 and formatTime(61000).
            final long scaledTime = (scaledSeconds = seconds * 180L / 60L) + millis * 180L / 60000L;
            final String formatTime = GameView.formatTime(scaledTime * 1000L);
            GameView.getInstance().fontMedium.drawString(graphics, formatTime, 74, 19, 20);
        }
        // The caller's clip is restored before returning.
        this.redrawHud = false;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the options menu at the given y unless the help dialog is active.
     */
    private static void paintBanner(final Graphics graphics, final int y) {
        if (!GameView.getInstance().help.isActive()) {
            GameView.getInstance().drawOptionsMenu(graphics, '\0', 128, y, (String[])null, -1, -1);
        }
    }
    
    /**
     * Snaps the follower to a point given relative to the fighter: side runs along the
     * perpendicular of its facing, (-direction[1], direction[0]), forward along the facing, and
     * height is the absolute second coordinate; the look values pass through unchanged.
     */
    private void applyForce(final Fighter fighter, final int side, final int forward, final int height, final int lookX, final int lookY, final int lookZ) {
        final int x = fighter.getX();
        final int y = fighter.getY();
        final int[] direction = new int[2];
        fighter.getDirection(direction);
        final int[] target;
        (target = new int[3])[0] = x - FixedMath.multiply(side, direction[1]) + FixedMath.multiply(forward, direction[0]);
        target[1] = height;
        target[2] = y + FixedMath.multiply(side, direction[0]) + FixedMath.multiply(forward, direction[1]);
        this.physics.setTargetPosition(target[0], target[1], target[2], lookX, lookY, lookZ);
    }
    
    /**
     * Same placement as applyForce, but reached through setTargetStateTimed over moveTime, with
     * lookTime for the look values; several states call applyForce first so the timed move starts
     * from a known point.
     */
    private void applyForceTimed(final Fighter fighter, final int side, final int forward, final int height, final int lookX, final int lookY, final int lookZ, final long moveTime, final long lookTime) {
        final int x = fighter.getX();
        final int y = fighter.getY();
        final int[] direction = new int[2];
        fighter.getDirection(direction);
        final int[] target;
        (target = new int[3])[0] = x - FixedMath.multiply(side, direction[1]) + FixedMath.multiply(forward, direction[0]);
        target[1] = height;
        target[2] = y + FixedMath.multiply(side, direction[0]) + FixedMath.multiply(forward, direction[1]);
        this.physics.setTargetStateTimed(target[0], target[1], target[2], lookX, lookY, lookZ, moveTime, lookTime);
    }
    
    /**
     * Puts the fighters back on their marks, (-8.0, 0) and (8.0, 0) with headings 90.0 and -90.0,
     * shows both roots, and calls updateCamera with true.
     */
    private void resetPlayers() {
        this.playerA.setPosition(-524288, 0);
        this.playerA.setHeading(5898240);
        final Node rootA;
        if ((rootA = this.playerA.detachRoot()) != null) {
            rootA.setRenderingEnable(true);
        }
        this.playerB.setPosition(524288, 0);
        this.playerB.setHeading(-5898240);
        final Node rootB;
        if ((rootB = this.playerB.detachRoot()) != null) {
            rootB.setRenderingEnable(true);
        }
        GameView.updateCamera(true, this.playerA, this.playerB, this.physics);
    }
}
