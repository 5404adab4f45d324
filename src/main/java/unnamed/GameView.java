package unnamed;

import bundle.BundleMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable
{
    private static final int[] localeIds = new int[] { 1093, 1094, 1095, 1096, 1097 };
    
    private static int localeCount = localeIds.length;
    
    private static int keyMask = 0;
    
    private static int pendingAction = 0;

    private int[] keyQueue;

    private int keyCount;

    private int leftSoftAction;

    private int rightSoftAction;

    private Thread gameThread;

    private MidletController host;

    private boolean running;

    private UpdateLoop level;

    private int levelId = -1;

    private boolean paused;

    private int selection;

    public static Random random;
    
    public static boolean needsRedraw;

    private Fighter modelA = null;

    private Fighter modelB = null;

    private World cachedWorld = null;

    private long idleTime;

    private int idleFrames;

    private char[] textChars;

    private int[] textOffsets;

    private int lineCount;

    private int selectedLine;

    private char[][] lines;

    public TextFont fontLarge;

    private TextFont fontSmall;

    public TextFont fontMedium;

    public TextFont fontBody;

    public static ResourceLoader resources = null;

    public static SpriteSheet sprites = null;

    public static FrameDataLoader messages = null;

    public static DataBank dataBank = null;

    public static SoundPlayer sounds = null;

    public Settings settings, progress;

    public HelpOverlay help;

    private boolean localeMissing;

    private World scene = null;

    private Image2D fadeImage = null;

    private CompositingMode fadeMode = null;

    public MatchSetup modelPair = new MatchSetup();

    private boolean painting;

    private static boolean gcRequested;

    private CameraFollower cameraRig;

    private boolean modelsRendered;

    private boolean errorState = false;

    private static GameView instance = null;

    private static BundleMidlet midlet;

    public static boolean hasWapUri = false;

    public static String wapUri = null;

    public static boolean wapRedirect = false;

    private static int[] tmpA = new int[2];

    private static int[] tmpB = new int[2];

    private static int[] tmpC = new int[2];

    private boolean splashActive = false;

    private long splashTime = 0L;

    private boolean splashTextShown = false;

    private byte[] fadeFrom = new byte[3];

    private byte[] fadeTo = new byte[3];

    private short[] fadeStep = new short[3];

    private int fadeBlending;

    private boolean fading;
    
    private boolean fadeDone;

    private boolean fadeReverse;

    private boolean locked;

    public static void init(BundleMidlet midlet, MidletController host)
    {
        GameView.midlet = midlet;
        GameView.instance = new GameView(host);
    }

    public static GameView getInstance()
    {
        return GameView.instance;
    }

    private GameView(MidletController host)
    {
        super(false);
        this.host = host;
        this.running = false;
        this.idleTime = 0L;
        this.idleFrames = 0;
        this.keyQueue = new int[16];
        this.keyCount = 0;
        this.selectedLine = -1;
        GameView.gcRequested = false;
        GameView.resources = new ResourceLoader("/");
        GameView.sprites = new SpriteSheet();
        GameView.messages = new FrameDataLoader();
        GameView.dataBank = new DataBank();
        GameView.sounds = new SoundPlayer();
        this.progress = this.settings = new Settings();
        this.help = new HelpOverlay();
        GameView.random = new Random();
        GameView.needsRedraw = true;
        this.localeMissing = false;
        this.lines = new char[248][85];
    }

    public final synchronized void startGame() {
        this.errorState = false;
        GameView.sprites.loadFrames(GameView.resources.openStream(1091));
        GameView.sprites.loadSequences(GameView.resources.openStream(1092));
        GameView.messages.load(GameView.resources.openStream(1010));
        GameView.dataBank.load(GameView.resources.openStream(1098));
        this.settings.load();
        
        int mg_impl = 0;
        String mg_wapuri = null;
        try {
            String str;
            if ((str = GameView.midlet.getAppProperty("MoreGames_Impl")) == null
                    || (str = str.toLowerCase().trim()).equals("off")) {
                mg_impl = 0;
            }
            else if ((str = str.toLowerCase()).equals("static") || str.equals("wap")
                    || str.equals("wapstatic")) {
                try {
                    if ((mg_wapuri = GameView.midlet.getAppProperty("MoreGames_WAP_URI")) != null) {
                        mg_wapuri = mg_wapuri.trim();
                    }
                    
                } catch (Exception ex) {
                    mg_wapuri = null;
                }
                
                if (str.equals("wap")) {
                    if (mg_wapuri != null && mg_wapuri.length() != 0) {
                        mg_impl = 1;
                    }
                    else {
                        mg_impl = 2;
                    }
                }
                else if (str.equals("wapstatic")) {
                    if (mg_wapuri != null && mg_wapuri.length() != 0) {
                        mg_impl = 1;
                    }
                    else {
                        mg_impl = 2;
                    }
                }
                else if (str.equals("static")) {
                    mg_impl = 2;
                }
                this.hasWapUri = false;
                this.wapUri = null;
                this.wapRedirect = false;
                if (mg_impl == 2 && mg_wapuri != null && mg_wapuri.length() != 0) {
                    this.hasWapUri = true;
                    this.wapUri = mg_wapuri;
                }
            }
        }
        catch (Exception ex2) {
            if (mg_impl == 1) {
                mg_impl = 2;
            }
            else {
                mg_impl = 0;
            }
        }
        String version = null;
        try {
            version = GameView.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex3) {}
        
        this.fontLarge = TextFont.load(GameView.resources, 1099, 1);
        final TextFont a = TextFont.load(GameView.resources, 1101, 1);
        this.fontLarge.setFallback(a);
        this.fontSmall = TextFont.load(GameView.resources, 1100, 1);
        this.fontMedium = TextFont.load(GameView.resources, 1104, 1);
        
        this.fontBody = TextFont.loadFlagged(GameView.resources, 1102, 0, true);
        final TextFont a3 = TextFont.load(GameView.resources, 1103, 1);
        this.fontBody.setFallback(a3);
        
        String forceLocale = null;
        int n4 = 1;
        
        try {
            if ((forceLocale = GameView.midlet
                    .getAppProperty("Force-Locale").toLowerCase())
                    != null && forceLocale.length() != 0) {
                n4 = -1;
                if (forceLocale.startsWith("de")) {
                    n4 = -1;
                }
                if (forceLocale.equals("de")) {
                    this.settings.language = 0;
                    n4 = GameView.localeIds[0];
                }
                else if (forceLocale.startsWith("en")
                        || forceLocale.equals("en")) {
                    this.settings.language = 1;
                    n4 = GameView.localeIds[1];
                }
                else if (forceLocale.startsWith("es")
                        || forceLocale.equals("es")) {
                    this.settings.language = 2;
                    n4 = GameView.localeIds[2];
                }
                else if (forceLocale.startsWith("fr")
                        || forceLocale.equals("fr")) {
                    this.settings.language = 3;
                    n4 = GameView.localeIds[3];
                }
                else if (forceLocale.startsWith("it")
                        || forceLocale.equals("it")) {
                    this.settings.language = 4;
                    n4 = GameView.localeIds[4];
                }
                else {
                    n4 = -1;
                }
            }
            else {
                n4 = -1;
            }
        } catch (Exception ex4) {
            n4 = -1;
        }
        if (n4 == -1) {
            this.localeMissing = true;
        }
        int loc_idx;
        if ((loc_idx = this.findLocaleId()) == -1) {
            this.loadText(GameView.resources
                    .openStream(GameView.localeIds[1]));
            this.localeMissing = true;
        }
        else {
            this.loadText(GameView.resources.openStream(loc_idx));
        }
        this.help.configure(mg_impl, mg_wapuri, version, !this.localeMissing);
        final GameView gameView = this;
        final Appearance appearance = new Appearance();
        gameView.fadeMode = new CompositingMode();
        gameView.fadeMode.setDepthTestEnable(false);
        gameView.fadeMode.setDepthWriteEnable(false);
        appearance.setCompositingMode(gameView.fadeMode);
        gameView.fadeImage = new Image2D(Image2D.RGB, 1, 1);
        final Sprite3D sprite3D = new Sprite3D(true, gameView.fadeImage, appearance);
        sprite3D.setScale(100.0f, 100.0f, 1.0f);
        gameView.scene = new World();
        final Camera camera = new Camera();
        gameView.scene.addChild(camera);
        gameView.scene.setActiveCamera(camera);
        final Background background = new Background();
        gameView.scene.setBackground(background);
        gameView.scene.addChild(sprite3D);
        camera.setParallel(90.0f, 1.0f, -1.0f, 1.0f);
        background.setDepthClearEnable(false);
        background.setColorClearEnable(false);
        
        GameView.sprites.loadSequenceFlagged(GameView.resources, 43, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 36, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 37, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 0, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 34, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 33, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 35, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 24, true);
        GameView.sprites.loadSequenceFlagged(GameView.resources, 25, true);

        GameView.sounds.load(1001, GameView.resources, 1, 2);
        GameView.sounds.load(1048, GameView.resources, 1, 1);
        GameView.sounds.load(1083, GameView.resources, 1, 2);
        GameView.sounds.load(1043, GameView.resources, 1, 2);
        GameView.sounds.load(1060, GameView.resources, 1, 2);
        
        GameView.sounds.setEnabled(this.settings.soundOn);
        
        GameView.sprites.load(GameView.resources, 12);
        GameView.sounds.load(1027, GameView.resources, 1, 99);
        this.splashActive = true;
        this.splashTextShown = false;
        this.splashTime = 0L;
        GameView.sprites.acquireSlot(12, true, false);
        this.cameraRig = new CameraFollower();
        this.cameraRig.setCamera(new Camera());
        this.paused = false;
    }

    public final void stopGame() {
        this.running = false;
        if (this.level != null) {
            int n = this.level.isLoaded() ? 0 : 1;
            while (n != 0) {
                try {
                    this.wait(20L);
                    n = this.level.isLoaded() ? 0 : 1;
                }
                catch (Exception ex) {
                    n = 0;
                }
            }
            this.level.onStop();
        }
        GameView.sprites.unloadAll();
        GameView.sprites.unloadSequence(25);
        GameView.sprites.unloadSequence(24);
        GameView.sprites.unloadSequence(35);
        GameView.sprites.unloadSequence(33);
        GameView.sprites.unloadSequence(34);
        GameView.sprites.unloadSequence(0);
        GameView.sprites.unloadSequence(37);
        GameView.sprites.unloadSequence(36);
        GameView.sprites.unloadSequence(43);
        GameView.sounds.releaseAll();
        this.settings.save();
    }

    public final void showNotify() {
        if (this.paused) {
            this.resume();
            this.startThread();
        }
    }

    public final void hideNotify() {
        GameView.pendingAction = 0;
        GameView.keyMask = 0;
        GameView.sounds.pauseAll();
        if (this.level != null) {
            this.level.onHide();
        }
        this.paused = true;
    }

    public final void startThread() {
        if (this.gameThread == null || !this.gameThread.isAlive()) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(Thread.NORM_PRIORITY);
            this.gameThread.start();
            this.gameThread.setPriority(Thread.NORM_PRIORITY);
        }
    }

    public final synchronized void run() {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = 0L;
        this.running = true;
        while (this.running && !this.paused) {
            if (!this.painting) {
                for (int i = this.keyCount - 1; i >= 0; i--) {
                    if (this.keyQueue[i] < 0) {
                        GameView.keyMask &= ~-this.keyQueue[i];
                        if (-this.keyQueue[i] == 131072
                                || -this.keyQueue[i] == 262144
                                || -this.keyQueue[i] == 524288) {
                            GameView.pendingAction = 0;
                        }
                    }
                }
                for (int j = this.keyCount - 1; j >= 0; j--) {
                    if (this.keyQueue[j] > 0) {
                        GameView.keyMask |= this.keyQueue[j];
                        
                        if (this.keyQueue[j] == 131072) { // left soft key
                            GameView.pendingAction = this.leftSoftAction;
                        }
                        else if (this.keyQueue[j] == 262144) { // right soft key
                            GameView.pendingAction = this.rightSoftAction;
                        }
                        else if (this.keyQueue[j] == 524288) { // clear key
                            GameView.pendingAction = 8;
                        }
                    }
                }
                
                if (this.errorState) {
                    if (GameView.keyMask != 0 || GameView.pendingAction != 0) {
                        this.halt();
                    }
                }
                else if (this.splashActive) {
                    final long elapsedMs = elapsed;
                    
                    GameView tmp = this;
                    if (GameView.keyMask != 0 && tmp.splashTime < 5000L) {
                        tmp.splashTime = 5000L;
                    }
                    GameView.sprites.updateSlots(elapsedMs);
                    tmp.splashTime += elapsedMs;
                    
                    if (!tmp.splashTextShown && tmp.splashTime >= 200L) {
                        GameView.sounds.play(1027);
                        tmp.splashTextShown = true;
                    }
                    
                    if (tmp.splashTime >= 5000L) {
                        GameView.keyMask = 0;
                        GameView.pendingAction = 0;
                        synchronized (tmp) {
                            tmp.splashActive = false;
                            GameView.sprites.unloadSequence(12);
                            GameView.sounds.stop(1027);
                            GameView.requestGc(false);
                        }
                        
                        tmp.setLevel(0, 0);
                        GameView.keyMask = 0;
                        GameView.pendingAction = 0;
                    } else {
                        tmp.repaint();
                    }
                }
                else {
                    long elapsedMs = elapsed;
                    
                    GameView tmp = this;
                    if (elapsedMs > 100L) {
                        elapsedMs = 100L;
                    }
                    
                    tmp.idleTime += elapsedMs;
                    if (tmp.idleTime > 1000L) {
                        tmp.idleTime = 0L;
                        tmp.idleFrames = 0;
                    }
                    if (tmp.level != null && tmp.level.isLoaded()) {
                        if (tmp.help.isActive()) {
                            tmp.help.handleKey(GameView.keyMask, GameView.pendingAction);
                            tmp.help.update(elapsedMs);
                        }
                        else {
                            tmp.level.onKey(GameView.keyMask,
                                    GameView.pendingAction);
                            tmp.level.tick(elapsedMs);
                        }
                    }
                    this.repaint();
                }
                int mask = 0;
                for (int j = 1; j <= 18; j++) {
                    for (int i = 0; i < this.keyCount; i++) {
                        if (this.keyQueue[i] < 0) {
                            mask |= -this.keyQueue[i];
                        }
                        else if (mask == 1 << j && this.keyQueue[i] > 0) {
                            mask &= ~this.keyQueue[i];
                        }
                        this.keyQueue[i] = 0;
                    }
                }
                this.clearKeyMask(mask);
                this.keyCount = 0;
                if (GameView.gcRequested) {
                    System.gc();
                    GameView.gcRequested = false;
                }
                
                try {
                    this.wait(40L);
                } catch (InterruptedException ex) {}
                
                elapsed = System.currentTimeMillis() - currentTimeMillis;
                
                currentTimeMillis = System.currentTimeMillis();
                continue;
            }
            else {
                try {
                    this.wait(5L);
                }
                catch (InterruptedException ex2) {
                }
                break;
            }
        }
        if (!this.running) {
            this.host.quit();
        }
    }

    public final boolean openUrl(final String s) {
        try {
            GameView.midlet.platformRequest(s);
            this.halt();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final void halt() {
        GameView.sounds.stopAll();
        this.running = false;
    }

    public final void showErrorMessage(final String str) {
        this.wrapText(str.toCharArray(), 0, str.length(), this.fontLarge, this.getWidth() - 2);
        this.errorState = true;
    }

    public final void resume() {
        if (this.level != null && this.level.isLoaded() && !this.help.isActive()
                && !this.splashActive
                && (this.levelId != 0 || this.level.getState() != 0)
                && (this.levelId != 0 || this.level.getState() != 16)
                && (this.levelId != 0 || this.level.getState() != 17)) {
            this.showHelp();
        }
        GameView.needsRedraw = true;
        GameView.sounds.resumeAll();
        GameView.pendingAction = 0;
        GameView.keyMask = 0;
        this.keyCount = 0;
        this.paused = false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final boolean isStopped() {
        return !this.running;
    }

    public final boolean isBusy() {
        if (this.locked) {
            return true;
        }
        if (this.modelPair != null) {
            return this.modelPair.isCareer();
        }
        return false;
    }

    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public final void vibrate() {
        if (this.settings.vibrationOn) {
            try {
                BundleMidlet.display.vibrate(500);
            }
            catch (Exception ex) {}
        }
    }

    public final synchronized void paint(final Graphics graphics) {
        this.painting = true;
        if (this.errorState) {
            graphics.setColor(0);
            this.fontLarge.drawString(graphics, "Error", 1, 1, 20);
            this.drawLines(graphics, this.fontLarge, -1, 1, 10, 20);
            this.painting = false;
            this.notifyAll();
            return;
        }
        else if (this.splashActive) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            final Graphics graphics2 = graphics;
            
            GameView tmp = this;
            graphics2.setColor(16777215);
            graphics2.fillRect(0, 0, tmp.getWidth(), tmp.getHeight());
            GameView.sprites.drawSlot(graphics2, 12, tmp.getWidth() >> 1, tmp.getHeight() >> 1);
            long n;
            if ((n = (700L - tmp.splashTime) * 255L / 700L) > 255L) {
                n = 255L;
            }
            else if (n < 0L) {
                n = 0L;
            }
            final byte[] pixel = { (byte) n, (byte) n, (byte) n };
            tmp.fadeImage.set(0, 0, 1, 1, pixel);
            tmp.fadeMode.setBlending(CompositingMode.ALPHA_ADD);
            tmp.renderScene(graphics2);
        }
        else if (this.level != null && this.running) {
            if (!this.level.isLoaded()) {
                final Graphics graphics3 = graphics;
                
                GameView tmp = this;
                if (tmp.levelId == 1 && !tmp.modelsRendered
                        && tmp.level != null) {
                    GameView.sprites.drawSprite(graphics3, 0, 0, 0, 0);
                    final Fighter fighterA = tmp.modelPair.fighterA(tmp.level);
                    final Fighter fighterB = tmp.modelPair
                            .fighterB(tmp.level);
                    Group group = null;
                    Group group2 = null;
                    if (fighterA != null) {
                        group = fighterA.getRoot();
                    }
                    if (fighterB != null) {
                        group2 = fighterB.getRoot();
                    }
                    if (fighterA != null && fighterB != null
                            && group != null && group2 != null
                            && group.isRenderingEnabled()
                            && group2.isRenderingEnabled()
                            && fighterA.isStarted() && fighterB.isStarted()) {
                        final Graphics3D instance;
                        (instance = Graphics3D.getInstance()).bindTarget(graphics3);
                        instance.setViewport(0, 0, tmp.getWidth(), tmp.getHeight());
                        tmp.cameraRig
                                .getCamera()
                                .setPerspective(
                                        40.0f,
                                        tmp.getWidth() / (float) tmp.getHeight(),
                                        6.0f, 85.0f);
                        tmp.cameraRig.setTargetPosition(131072, 327680, 655360,
                                131072, 425984, 0);
                        fighterA.setAnim(0, true, false);
                        fighterA.clearAnimFlag();
                        fighterB.setAnim(0, true, false);
                        fighterB.clearAnimFlag();
                        group.setOrientation(90, 0.0f, 1.0f,
                                0.0f);
                        group.setTranslation(-0.5f, 0.0f,
                                0.0f);
                        group.setRenderingEnable(true);
                        tmp.modelA
                                .render(instance, tmp.cameraRig.getCamera());
                        tmp.cameraRig.setTargetPosition(-131072, 327680,
                                655360, -131072, 425984, 0);
                        group2.setOrientation(-90, 0.0f,
                                1.0f, 0.0f);
                        group2.setTranslation(0.5f, 0.0f,
                                0.0f);
                        group2.setRenderingEnable(true);
                        tmp.modelB
                                .render(instance, tmp.cameraRig.getCamera());
                        instance.releaseTarget();
                        tmp.modelsRendered = true;
                    }
                    final int n2 = tmp.getWidth() >> 1;
                    final String rank = tmp.modelPair.getSprite().getText()
                            + " "
                            + tmp.modelPair.getSprite().getName();
                    final String rank2 = tmp.modelPair.getSecondarySprite()
                            .getText()
                            + " "
                            + tmp.modelPair.getSecondarySprite().getName();
                    tmp.drawText(graphics3, 125, tmp.fontLarge, n2, 7,
                            17);
                    tmp.fontBody.drawString(graphics3, rank, n2, 23, 17);
                    tmp.drawText(graphics3, 126, tmp.fontLarge, n2, 38,
                            17);
                    tmp.fontBody.drawString(graphics3, rank2, n2, 47, 17);
                }
                final int n3 = tmp.getHeight() * 3 >> 2;
                final int n4 = (tmp.getWidth() >> 1) - 40;
                final int n5 = n3 + 15;
                graphics3.setColor(0);
                
                if (tmp.levelId != 1) {
                    graphics3.fillRect(0, 0, tmp.getWidth(),
                            tmp.getHeight());
                }
                else {
                    graphics3.fillRect(n4, n5, 80, 8);
                }
                final int progress = tmp.level.getLoadProgress();
                final int n6 = progress * 80 / 100;
                graphics3.setColor(16777215);
                graphics3.fillRect(n4, n5, n6, 8);
                graphics3.drawRect(n4 - 2, n5 - 2, 83, 11);
                tmp.drawText(graphics3, 24, tmp.fontLarge,
                        tmp.getWidth() >> 1, n3, 3);
                final String s = progress + tmp.getText(39);
                tmp.fontLarge.drawString(graphics3, s, tmp.getWidth() >> 1,
                        n3 + 19, 3);
                graphics3.setColor(0);
                graphics3.setClip(n4, n5, n6, 8);
                tmp.fontSmall.drawString(graphics3, s, tmp.getWidth() >> 1,
                        n3 + 19, 3);
            }
            else {
                this.level.render(graphics);
            }
        }
        ++this.idleFrames;
        if (this.fading) {
            this.fadeImage.set(0, 0, 1, 1, this.fadeFrom);
            this.fadeMode.setBlending(this.fadeBlending);
            this.renderScene(graphics);
            if (this.fadeFrom[0] == this.fadeTo[0]
                    && this.fadeFrom[1] == this.fadeTo[1]
                    && this.fadeFrom[2] == this.fadeTo[2]) {
                if (this.fadeReverse) {
                    this.fading = false;
                    this.fadeReverse = false;
                }
                else {
                    this.fadeDone = true;
                }
                this.painting = false;
                this.notifyAll();
                return;
            }
            int n7 = 1;
            if (this.fadeReverse) {
                n7 = -1;
            }
            for (int i = 0; i < 3; ++i) {
                final int n8 = n7 * this.fadeStep[i];
                final int n9 = this.fadeTo[i] & 0xFF;
                final int n10 = this.fadeFrom[i] & 0xFF;
                if ((n8 > 0 && n9 - n10 < n8)
                        || (n8 < 0 && n10 - n9 < -n8)) {
                    this.fadeFrom[i] = this.fadeTo[i];
                }
                else {
                    this.fadeFrom[i] = (byte) (n10 + n8);
                }
            }
        }
        if (this.help.isActive() && this.level.isLoaded()) {
            this.help.paint(graphics);
        }
        GameView.needsRedraw = false;
        this.painting = false;
        this.notifyAll();
    }

    final void paintHud(final Graphics graphics) {
        final int rightTextId = softActionTextId(this.rightSoftAction);
        final int leftTextId = softActionTextId(this.leftSoftAction);
        final int n = GameView.sprites.getFrameHeight(43, 0);
        final int n2 = this.getHeight() - (n >> 1);
        if (this.levelId == 0 || this.levelId == 6) {
            GameView.sprites.drawSprite(graphics, 43, 0, 0, this.getHeight());
            if (leftTextId >= 0) {
                GameView.sprites.drawSprite(graphics, 36, 0, 0, this.getHeight());
                this.drawText(graphics, leftTextId, this.fontLarge, 10,
                        n2, 6);
            }
            if (rightTextId >= 0) {
                GameView.sprites.drawSprite(graphics, 37, 0, this.getWidth() - 16, this.getHeight());
                this.drawText(graphics, rightTextId,
                        this.fontLarge, this.getWidth() - 10,
                        n2, 10);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, this.getHeight() - n, this.getWidth(), n);
            if (leftTextId >= 0) {
                GameView.sprites.drawSprite(graphics, 36, 0, 0, this.getHeight());
                this.drawText(graphics, leftTextId, this.fontLarge, 26,
                        n2, 3);
            }
            if (rightTextId >= 0) {
                GameView.sprites.drawSprite(graphics, 37, 0, this.getWidth() - 16, this.getHeight());
                this.drawText(graphics, rightTextId,
                        this.fontLarge, this.getWidth() - 26,
                        n2, 3);
            }
        }
    }

    private void renderScene(final Graphics graphics) {
        final Graphics3D instance = Graphics3D.getInstance();
        instance.bindTarget(graphics);
        instance.setViewport(0, 0, this.getWidth(), this.getHeight());
        instance.render(this.scene);
        instance.releaseTarget();
    }

    public final synchronized void keyPressed(final int n) {
        if (n == -10) {
            return;
        }
        if (n == -8 && (this.level == null || this.level.getState() != 15)) {
            return;
        }
        if (this.splashActive) {
            return;
        }
        if (this.keyCount >= this.keyQueue.length) {
            return;
        }
        switch (n) {
        case -8:
            this.keyQueue[this.keyCount++] = 524288;
            return;
        case -7:
            this.keyQueue[this.keyCount++] = 262144;
            return;
        case -6:
            this.keyQueue[this.keyCount++] = 131072;
            return;
        case 35:
            this.keyQueue[this.keyCount++] = 1024;
            return;
        case 42:
            this.keyQueue[this.keyCount++] = 2048;
            return;
        case 48:
            this.keyQueue[this.keyCount++] = 1;
            return;
        case 49:
            this.keyQueue[this.keyCount++] = 2;
            return;
        case 50:
            this.keyQueue[this.keyCount++] = 4;
            return;
        case 51:
            this.keyQueue[this.keyCount++] = 8;
            return;
        case 52:
            this.keyQueue[this.keyCount++] = 16;
            return;
        case 53:
            this.keyQueue[this.keyCount++] = 32;
            return;
        case 54:
            this.keyQueue[this.keyCount++] = 64;
            return;
        case 55:
            this.keyQueue[this.keyCount++] = 128;
            return;
        case 56:
            this.keyQueue[this.keyCount++] = 256;
            return;
        case 57:
            this.keyQueue[this.keyCount++] = 512;
            return;
        default:
            switch (this.getGameAction(n)) {
            case 2:
                this.keyQueue[this.keyCount++] = 32768;
                return;
            case 1:
                this.keyQueue[this.keyCount++] = 8192;
                return;
            case 5:
                this.keyQueue[this.keyCount++] = 65536;
                return;
            case 6:
                this.keyQueue[this.keyCount++] = 16384;
                return;
            case 8:
                this.keyQueue[this.keyCount++] = 4096;
                return;
            default:
        }
        }
    }

    public final synchronized void keyReleased(final int n) {
        if (this.keyCount >= this.keyQueue.length) {
            return;
        }
        switch (n) {
        case -8:
            this.keyQueue[this.keyCount++] = -524288;
            return;
        case -7:
            this.keyQueue[this.keyCount++] = -262144;
            return;
        case -6:
            this.keyQueue[this.keyCount++] = -131072;
            return;
        case 35:
            this.keyQueue[this.keyCount++] = -1024;
            return;
        case 42:
            this.keyQueue[this.keyCount++] = -2048;
            return;
        case 48:
            this.keyQueue[this.keyCount++] = -1;
            return;
        case 49:
            this.keyQueue[this.keyCount++] = -2;
            return;
        case 50:
            this.keyQueue[this.keyCount++] = -4;
            return;
        case 51:
            this.keyQueue[this.keyCount++] = -8;
            return;
        case 52:
            this.keyQueue[this.keyCount++] = -16;
            return;
        case 53:
            this.keyQueue[this.keyCount++] = -32;
            return;
        case 54:
            this.keyQueue[this.keyCount++] = -64;
            return;
        case 55:
            this.keyQueue[this.keyCount++] = -128;
            return;
        case 56:
            this.keyQueue[this.keyCount++] = -256;
            return;
        case 57:
            this.keyQueue[this.keyCount++] = -512;
            return;
        default:
            switch (this.getGameAction(n)) {
            case 2:
                this.keyQueue[this.keyCount++] = -32768;
                return;
            case 1:
                this.keyQueue[this.keyCount++] = -8192;
                return;
            case 5:
                this.keyQueue[this.keyCount++] = -65536;
                return;
            case 6:
                this.keyQueue[this.keyCount++] = -16384;
                return;
            case 8:
                this.keyQueue[this.keyCount++] = -4096;
                return;
            default:
        }
        }
    }

    public static void clearKeyMask(final int n) {
        GameView.keyMask &= ~n;
    }

    public static void resetKeyMask() {
        GameView.keyMask = 0;
    }

    public static void resetPendingAction() {
        GameView.pendingAction = 0;
    }

    public final void setSoftActions(final int leftSoftAction, final int rightSoftAction) {
        if (leftSoftAction != this.leftSoftAction) {
            this.leftSoftAction = leftSoftAction;
        }
        if (rightSoftAction != this.rightSoftAction) {
            this.rightSoftAction = rightSoftAction;
        }
    }

    private static int softActionTextId(final int n) {
        switch (n) {
        case 1024:
            return 70;
        case 512:
            return 69;
        case 256:
            return 68;
        case 128:
            return 67;
        case 64:
            return 66;
        case 32:
            return 65;
        case 16:
            return 64;
        case 8:
            return 63;
        case 4:
            return 62;
        case 2:
            return 61;
        case 1:
            return 60;
        default:
            return -1;
        }
    }

    public final int getLeftSoftAction() {
        return this.leftSoftAction;
    }

    public final int getRightSoftAction() {
        return this.rightSoftAction;
    }

    public final void selectLocale(final int v) {
        if (v < 0 || v >= GameView.localeCount) {
            return;
        }
        this.selectedLine = -1;
        this.settings.language = v;
        this.settings.save();
        this.loadText(GameView.resources.openStream(GameView.localeIds[v]));
    }

    private int findLocaleId() {
        if (this.settings.language >= 0
                && this.settings.language < GameView.localeCount) {
            return GameView.localeIds[this.settings.language];
        }
        try {
            GameView.midlet.getAppProperty("Force-Locale")
                    .toLowerCase();
        }
        catch (Exception ex) {}
        return -1;
    }

    // Layout: two skipped header bytes, entry count and character count as
    // little-endian shorts, (offset, length) pairs per entry, then one byte per character.
    private void loadText(final InputStream inputStream) {
        try {
            inputStream.read();
            inputStream.read();
            final int textCount = inputStream.read() | inputStream.read() << 8;
            final int charCount = inputStream.read() | inputStream.read() << 8;
            this.textOffsets = new int[textCount << 1];
            for (int i = 0; i < textCount << 1; i += 2) {
                this.textOffsets[i] = (inputStream.read() | inputStream.read() << 8);
                this.textOffsets[i + 1] = (inputStream.read() | inputStream.read() << 8);
            }
            this.textChars = new char[charCount];
            for (int i = 0; i < this.textChars.length; ++i) {
                this.textChars[i] = (char) inputStream.read();
            }
            inputStream.close();
        }
        catch (IOException ex) {}
    }

    public final String getText(final int textId) {
        final int textOffset = this.getTextOffset(textId);
        return new String(this.textChars, textOffset, this.getTextLength(textId));
    }

    private int getTextOffset(final int textId) {
        return this.textOffsets[textId << 1];
    }

    private int getTextLength(final int textId) {
        return this.textOffsets[(textId << 1) + 1];
    }

    public final void drawText(final Graphics graphics, final int textId, final TextFont textFont, final int x, final int y, final int anchor) {
        textFont.drawChars(graphics, this.textChars, this.getTextOffset(textId),
                this.getTextLength(textId), x, y, anchor);
    }

    public final void drawLines(final Graphics graphics, final TextFont textFont, int lineHeight, final int x, int y, int anchor) {
        if (this.lineCount <= 0) {
            return;
        }
        int lineY = y;
        if (lineHeight < textFont.getHeight()) {
            final int halfHeight;
            if ((halfHeight = (textFont.getHeight() >> 1)) > 0) {
                lineHeight = halfHeight * 3;
            }
            else {
                lineHeight = textFont.getHeight() + 1;
            }
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            lineY -= (textFont.getHeight() + lineHeight * (this.lineCount - 1));
            anchor = (anchor & ~Graphics.BOTTOM) | Graphics.TOP;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            lineY -= (textFont.getHeight() + lineHeight * (this.lineCount - 1)) >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        for (int i = 0; i < this.lineCount; ++i) {
            textFont.drawChars(graphics, this.lines[i], 0, 85, x, lineY, anchor);
            lineY += lineHeight;
        }
    }

    final void drawLinesAt(final Graphics graphics, final int textId, final TextFont textFont, final int maxWidth, final int lineHeight, final int x, final int y, final int anchor) {
        if (this.selectedLine != textId) {
            this.selectLine(textId, textFont, maxWidth);
        }
        this.drawLines(graphics, textFont, lineHeight, x, y, anchor);
    }

    final int getLineCount() {
        return this.lineCount;
    }

    final void copyLinesTo(final char[][] array) {
        for (int i = 0; i < 248; i++) {
            for (int j = 0; j < 85; j++) {
                array[i][j] = this.lines[i][j];
            }
        }
    }

    final void setLines(final char[][] array, final int n) {
        for (int i = 0; i < 248; i++) {
            for (int j = 0; j < 85; j++) {
                this.lines[i][j] = array[i][j];
            }
        }
        this.selectedLine = -1;
        this.lineCount = n;
    }

    public final int selectLine(final int textId, final TextFont textFont, final int maxWidth) {
        final int count = this.wrapText(this.textChars,
                this.getTextOffset(textId), this.getTextLength(textId), textFont, maxWidth);
        if (count > 0) {
            this.selectedLine = textId;
        }
        return count;
    }

    private String applyWapUri(final char[] chars, final int offset, final int length) {
        String text = new String(chars, offset, length);
        
        String host = "www.publisher.example";
        if (this.settings.language == 3) {
            host = "www.publisher-fr.example";
        }
        String result = null;
        if (GameView.wapUri != null) {
            try {
                int at;
                if ((at = text.indexOf(host)) == -1) {
                    result = host;
                }
                else {
                    result = text.substring(0, at) + GameView.wapUri + text.substring(at + host.length(), text.length());
                }
            }
            catch (Exception ex) {
                System.out.println("e:" + ex);
            }
        }
        return result;
    }

    // Splits the text into at most 248 lines of up to 85 characters that fit maxWidth;
    // '|' forces a line break. A full line has no '\0' after it.
    public final int wrapText(char[] array, int offset, int length, final TextFont textFont, final int maxWidth) {
        if (GameView.wapRedirect) {
            final String s = this.applyWapUri(array, offset, length);
            offset = 0;
            length = s.length();
            array = s.toCharArray();
        }
        int line = 0;
        int lineStart = offset;
        int breakWidth = 0;
        int breakPos = 0;
        // 248 lines * 85 characters
        if (length > 21080) {
            length = 21080;
        }
        boolean more;
        do {
            if (line >= 248) {
                this.lineCount = 248;
                return this.lineCount;
            }
            int width;
            for (int pos = lineStart; pos < offset + length
                    && (width = textFont.charsWidth(array, lineStart, pos - lineStart + 1)) <= maxWidth; ++pos) {
                try {
                    if (array[pos] == '|' || array[pos] == ' ' || pos == offset + length - 1) {
                        breakWidth = width;
                        breakPos = pos;
                        if (pos == offset + length - 1) {
                            breakWidth += textFont.charWidth(array[pos]);
                            ++breakPos;
                        }
                        if (array[pos] == '|') {
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
            }
            if (breakWidth == 0 && (breakPos == offset + length + 1 || array[breakPos] != '|')) {
                breakPos = offset + length;
                more = false;
            }
            else {
                more = true;
            }
            int column = 0;
            int src = lineStart;
            while (src < breakPos && column < 85) {
                this.lines[line][column++] = array[src++];
            }
            if (column < 85) {
                this.lines[line][column] = '\0';
            }
            line++;
            lineStart = breakPos + 1;
            breakWidth = 0;
            breakPos = lineStart;
        } while (more);
        this.lineCount = line;
        return this.lineCount;
    }

    final void drawOptionsFromIds(final Graphics graphics, final char c, final int n, final int n2, final int[] originalIds, final int n3, final int n4) {
        String[] array = null;
        if (originalIds != null) {
            array = new String[originalIds.length];
            for (int i = 0; i < originalIds.length; i++) {
                array[i] = this.getText(originalIds[i]);
            }
        }
        this.drawOptionsMenu(graphics, c, n, n2, array, n3, n4);
    }

    final void drawOptionsMenu(final Graphics graphics, final char c, final int width, final int n, final String[] options, final int n2, final int lineIndex) {
        boolean b = true;
        if (n2 < 0) {
            b = false;
        }
        else if (options.length <= 0 || n2 < 0 || n2 >= options.length) {
            return;
        }
        if (c != '\0' && c != '\u0001' && c != '\u0002' && c != '\u0003') {
            return;
        }
        final int n3 = this.getWidth() >> 1;
        final int n4 = this.getHeight() >> 1;
        if ((c == '\0' || c == '\u0002') && lineIndex != -1) {
            this.selectLine(lineIndex, this.fontLarge, width - 10);
        }
        int textLines = 0;
        if (c == '\0' || c == '\u0002') {
            textLines = this.lineCount;
        }
        int n5 = (28 + (textLines - 1) * 10 + this.fontLarge.getHeight());
        if (b) {
            n5 += (((textLines == 0) ? 7 : 10) + (options.length - 1) * 11 + this.fontLarge.getHeight());
        }
        final int n6 = n3 - (width >> 1);
        final int n7 = n4 - (n5 >> 1);
        this.drawButton(graphics, c, n6, n7, width, n5, n);
        if (c == '\0' || c == '\u0002') {
            this.drawLines(graphics, this.fontLarge, 11, n3, n7 + 3 + 12 + 5, 17);
        }
        if (b) {
            int n8 = 0;
            for (int i = 0; i < options.length; i++) {
                if (options[i].length() > options[n8].length()) {
                    n8 = i;
                }
            }
            int boxWidth;
            if ((boxWidth = (10 + this.fontLarge.stringWidth(options[n8]))) > width - 6 - 10) {
                boxWidth = width - 6 - 10;
            }
            final int n9 = n7 + 3 + 12 + 5 + (textLines - 1) * 10 + this.fontLarge.getHeight() + ((textLines == 0) ? 7 : 10) + this.fontLarge.getHeight();
            graphics.setColor(16716800);
            graphics.fillRect(n3 - (boxWidth >> 1), n9 - this.fontLarge.getHeight() - 1 + n2 * 11, boxWidth, this.fontLarge.getHeight() + 2);
            for (int j = 0; j < options.length; j++) {
                this.fontLarge.drawString(graphics, options[j], n3, n9 + j * 11, 33);
            }
        }
    }

    final void drawButton(final Graphics graphics, final char c, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int maxWidth = GameView.sprites.getMaxWidth(34, 0);
        final int maxWidth2 = GameView.sprites.getMaxWidth(33, 0);
        final int maxWidth3 = GameView.sprites.getMaxWidth(35, 0);
        final int n6 = n + (n3 >> 1);
        graphics.setColor(15765006);
        graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        graphics.setColor(16763674);
        graphics.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
        graphics.setColor(15765006);
        graphics.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n + 3, n2 + 3 + 12, n3 - 6, n4 - 12 - 6);
        GameView.sprites.drawSprite(graphics, 0, 0, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int n7 = 0;
        if (c == '\0' || c == '\u0001') {
            n7 = maxWidth;
            GameView.sprites.drawSprite(graphics, 34, 0, n + 3, n2 + 3);
        }
        else {
            n7 = maxWidth2;
            GameView.sprites.drawSprite(graphics, 33, 0, n + 3, n2 + 3);
        }
        GameView.sprites.drawSprite(graphics, 35, 0, n + n3 - 3 - maxWidth3, n2 + 3);
        graphics.setColor(10690316);
        graphics.drawLine(n + 3 + n7, n2 + 3, n + n3 - 3 - maxWidth3,
                n2 + 3);
        graphics.setColor(11607565);
        graphics.drawLine(n + 3 + n7, n2 + 3 + 1, n + n3 - 3 - maxWidth3,
                n2 + 3 + 1);
        graphics.setColor(13376009);
        graphics.drawLine(n + 3 + n7, n2 + 3 + 2, n + n3 - 3 - maxWidth3,
                n2 + 3 + 2);
        graphics.setColor(14750981);
        graphics.drawLine(n + 3 + n7, n2 + 3 + 3, n + n3 - 3 - maxWidth3,
                n2 + 3 + 3);
        graphics.setColor(16716800);
        graphics.fillRect(n + 3 + n7, n2 + 3 + 4, n3 - 6 - n7 - maxWidth3, 8);
        if (n5 >= 0) {
            this.drawText(graphics, n5, this.fontLarge, n6, n2 + 3 + 6, 3);
        }
    }

    static void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 != 0 && n4 != 1) {
            return;
        }
        final int maxWidth = GameView.sprites.getMaxWidth(24, 0);
        int n5;
        if (n4 == 0) {
            n5 = GameView.sprites.getFrameHeight(24, 0);
        }
        else {
            n5 = GameView.sprites.getFrameHeight(25, 0);
        }
        int n6;
        if ((n6 = n3 - maxWidth) < 0) {
            n6 = 0;
        }
        graphics.setColor(10690316);
        graphics.drawRect(n, n2, n6, n5 - 1);
        graphics.setColor(16716800);
        graphics.fillRect(n + 1, n2 + 1, n6 - 1, n5 - 2);
        final int n7;
        if (n4 == 0) {
            n7 = 24;
        }
        else {
            n7 = 25;
        }
        GameView.sprites.drawSprite(graphics, n7, 0, n + n6, n2);
    }

    public static synchronized Fighter getModelA()
    {

        if (instance.modelA == null) {
            if (instance.modelB == null)
                instance.modelA = new Fighter(-1, (Group) null);
            else {
                instance.modelA = new Fighter(-1, instance.modelB
                        .getRoot());
            }
            instance.modelA.run();
        }
        return instance.modelA;
    }

    public static synchronized Fighter getModelB() {
        if (instance.modelB == null) {
            if (instance.modelA == null)
                instance.modelB = new Fighter(-1, (Group) null);
            else {
                instance.modelB = new Fighter(-1, instance.modelA
                        .getRoot());
            }
            instance.modelB.run();
        }
        return instance.modelB;
    }

    public static synchronized World getWorld()
    {
        Object3D[] array;
        World world;
        if (GameView.instance.cachedWorld == null && (world = (World) (array = GameView.resources.loadObjects(1000))[0]) != null) {
            Object3D[] array2;
            Group group;
            final Node child;
            if ((group = (World) (array2 = GameView.resources.loadObjects(1066))[0]) != null && (child = group.getChild(0)) != null) {
                group.removeChild(child);
                world.addChild(child);
            }
            final Background background = new Background();
            background.setColor(0);
            background.setColorClearEnable(false);
            world.setBackground(background);
            GameView.instance.cachedWorld = world;
        }
        return GameView.instance.cachedWorld;
    }

    public final int getSelection() {
        return this.selection;
    }

    public final void setSelection(final int selection) {
        this.selection = selection;
    }

    public final void startFade(final int n, final int n2, final int n3) {
        final GameView tmp = this;
        if (tmp.fading) {
            final byte[] fadeTo;
            if (0 == ((fadeTo = tmp.fadeTo)[0] << 16) + (fadeTo[1] << 8)
                    + fadeTo[2]) {
                return;
            }
        }
        this.fadeBlending = CompositingMode.MODULATE;
        if (this.fadeBlending == CompositingMode.ALPHA_ADD) {
            this.fadeFrom[0] = 0;
            this.fadeFrom[1] = 0;
            this.fadeFrom[2] = 0;
        }
        else {
            this.fadeFrom[0] = -1;
            this.fadeFrom[1] = -1;
            this.fadeFrom[2] = -1;
        }
        FixedMath.toRgb(this.fadeTo, 0);
        for (int i = 0; i < 3; i++) {
            int step;
            if ((step = (((this.fadeTo[i] & 0xFF) - (this.fadeFrom[i] & 0xFF)) / 8)) > 127) {
                step = 127;
            }
            if (step < -127) {
                step = -127;
            }
            this.fadeStep[i] = (short) step;
        }
        this.fadeReverse = false;
        this.fadeDone = false;
        this.fading = true;
    }

    public final void startFadeTo(final int n, final int n2, final int n3) {
        this.fadeBlending = CompositingMode.ALPHA_ADD;
        FixedMath.toRgb(this.fadeFrom, n);
        if (this.fadeBlending == CompositingMode.ALPHA_ADD) {
            this.fadeTo[0] = 0;
            this.fadeTo[1] = 0;
            this.fadeTo[2] = 0;
        }
        else {
            this.fadeTo[0] = -1;
            this.fadeTo[1] = -1;
            this.fadeTo[2] = -1;
        }
        if (n2 > 0) {
            for (int i = 0; i < 3; i++) {
                int step;
                // reversed, as the fade runs in reverse mode, which negates the step
                if ((step = (((this.fadeFrom[i] & 0xFF) - (this.fadeTo[i] & 0xFF)) / n2)) > 127) {
                    step = 127;
                }
                if (step < -127) {
                    step = -127;
                }
                this.fadeStep[i] = (short) step;
            }
        }
        else {
            this.fadeFrom[0] = this.fadeTo[0];
            this.fadeFrom[1] = this.fadeTo[1];
            this.fadeFrom[2] = this.fadeTo[2];
            this.fadeStep[0] = 0;
            this.fadeStep[1] = 0;
            this.fadeStep[2] = 0;
        }
        this.fadeDone = false;
        this.fadeReverse = true;
        this.fading = true;
    }

    public final void finishFade() {
        if (this.fading) {
            if (this.fadeBlending == CompositingMode.ALPHA_ADD) {
                this.fadeTo[0] = 0;
                this.fadeTo[1] = 0;
                this.fadeTo[2] = 0;
            }
            else {
                this.fadeTo[0] = -1;
                this.fadeTo[1] = -1;
                this.fadeTo[2] = -1;
            }
            this.fadeDone = false;
            this.fadeReverse = true;
        }
    }

    public static String formatTime(final long millis) {
        if (millis <= 0L) {
            return "0:00";
        }
        long minutes = 0L;
        long seconds;
        if ((seconds = millis / 1000L) >= 60L) {
            minutes = seconds / 60L;
            seconds %= 60L;
        }
        final String minuteText = String.valueOf(minutes);
        final String separator;
        if (seconds < 10L) {
            separator = ":0";
        }
        else {
            separator = ":";
        }
        return minuteText + separator + String.valueOf(seconds);
    }

    public static void requestGc(final boolean b) {
        if (b) {
            System.gc();
            GameView.gcRequested = false;
        }
        else {
            GameView.gcRequested = true;
        }
    }

    public final boolean isFading() {
        return this.fading;
    }

    public final boolean isFadeDone() {
        return this.fading && this.fadeDone;
    }

    public static Background createBackground(final World world, final boolean depthClearEnable, final boolean colorClearEnable) {
        Background background = null;
        if (world != null) {
            background = new Background();
            background.setDepthClearEnable(depthClearEnable);
            background.setColorClearEnable(colorClearEnable);
            world.setBackground(background);
        }
        return background;
    }

    public static Sprite3D createSprite(final World world, final Image2D image2D, final boolean depthWriteEnable, final boolean depthTestEnable, final int blending) {
        Sprite3D sprite3D = null;
        if (world != null) {
            final CompositingMode compositingMode = new CompositingMode();
            final Appearance appearance = new Appearance();
            compositingMode.setBlending(blending);
            compositingMode.setDepthWriteEnable(depthWriteEnable);
            compositingMode.setDepthTestEnable(depthTestEnable);
            appearance.setCompositingMode(compositingMode);
            sprite3D = new Sprite3D(true, image2D, appearance);
            world.addChild(sprite3D);
        }
        return sprite3D;
    }

    public static void updateCamera(final boolean b, final Fighter fighter, final Fighter fighter2, final CameraFollower cameraFollower) {
        final int backOff = 57344;
        fighter.getPosition(tmpA);
        fighter.getOffsetToOpponent(tmpB);
        int n = 32768;
        if (fighter.isInDanger()) {
            n = 16384;
        }
        else if (fighter2.isInDanger()) {
            n = 49152;
        }
        final int n4 = tmpA[0] + FixedMath.mul(n, tmpB[0]);
        final int n3 = 425984;
        final int n5 = tmpA[1] + FixedMath.mul(n, tmpB[1]);
        fighter.getDirection(tmpC);
        final int dist = FixedMath.sqrt(FixedMath.mul(tmpB[0], tmpB[0])
                + FixedMath.mul(tmpB[1], tmpB[1]));
        final int totalGap = fighter.getRadius() + fighter2.getRadius();
        if (dist < totalGap) {
            final int fixedMul = (int) (((long) totalGap << 16) / dist);
            tmpB[0] = FixedMath.mul(tmpB[0], fixedMul);
            tmpB[1] = FixedMath.mul(tmpB[1], fixedMul);
        }
        final int n6 = n4 - FixedMath.mul(backOff, tmpB[1]
                + FixedMath.mul(fighter.getRadius(), tmpC[1])
                + FixedMath.mul(fighter2.getRadius(), tmpC[1]));
        final int n8 = 471040;
        final int n9 = n5 + FixedMath.mul(backOff, tmpB[0]
                + FixedMath.mul(fighter.getRadius(), tmpC[0])
                + FixedMath.mul(fighter2.getRadius(), tmpC[0]));
        if (b) {
            cameraFollower.setTargetPosition(n6, n8, n9, n4, n3, n5);
        }
        else {
            cameraFollower.setTargetStateTimed(n6, n8, n9, n4, n3, n5, 150L, 150L);
        }
    }

    public final void showHelp() {
        final GameView tmp = this;
        if (!tmp.fading) {
            tmp.help.setPage(tmp.levelId);
            tmp.help.enter();
        }
    }

    public final void setLevel(final int levelId, final int n)
    {
        if (this.level != null) {
            this.level.onStop();
            if (this.modelA != null) {
                this.modelA.setListener(null);
            }
            if (this.modelB != null) {
                this.modelB.setListener(null);
            }
            GameView.sprites.unloadAll();
        }
        this.level = null;
        GameView.sounds.stopAll();
        GameView.requestGc(true);
        switch (levelId) {
        case 0: {
            (this.level = new SplashLevel()).init(n);
            break;
        }
        case 1: {
            (this.level = new MenuLevel()).init(n);
            break;
        }
        case 6: {
            (this.level = new GameplayLevel()).init(n);
            break;
        }
        case 7: {
            (this.level = new ResultLevel()).init(n);
            break;
        }
        }
        this.levelId = levelId;
        if (this.levelId == 1) {
            this.modelsRendered = false;
        }
        this.repaint();
    }
}
