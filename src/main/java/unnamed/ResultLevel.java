package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

// 3D level with two fighters. State 0 is an intro screen; state 4 is play, in which
// the player works through a list of goals one at a time. Each goal shows a text
// line and is reached by performing a certain move or move count.

final class ResultLevel extends UpdateLoop {
    private World world;
    private Fighter skater, partner;
    private Background background;
    private Camera camera = new Camera();
    private CameraFollower cameraRig = new CameraFollower();

        // hit marker sprite and its animation frames
        private Sprite3D markerSprite;
        private Image2D[] markerImages = new Image2D[4];
        private int shakeTimer, markerTimer, frameCount;
        private boolean chargingShot; private long chargeTime;
        private int pendingCounter, pendingState2;

        // goal progress
        private boolean playing;
        private int pendingAction = -1;
        private int actionIndex, maxActions; private int[] actionIds;
        private boolean jumping; private int jumpCount;
        private boolean spinning; private int spinCount;
        private boolean rolling; private int rollCount;
        private boolean inSpecialA; private int specialACount;
        private boolean inSpecialB; private int specialBCount;
        private long holdTime;

        public ResultLevel() {
                cameraRig.setCamera(camera);
                // text line shown for each goal
                actionIds = new int[20];
                actionIds[0x0000] = 0x004d;
                actionIds[0x0001] = 0x004e;
                actionIds[0x0002] = 0x004f;
                actionIds[0x0003] = 0x0050;
                actionIds[0x0005] = 0x0051;
                actionIds[0x0004] = 0x0052;
                actionIds[0x0006] = 0x0053;
                actionIds[0x0007] = 0x0054;
                actionIds[0x0008] = 0x0055;
                actionIds[0x0009] = 0x0056;
                actionIds[0x000a] = 0x0057;
                actionIds[0x000b] = 0x0059;
                actionIds[0x000c] = 0x005a;
                actionIds[0x000d] = 0x005b;
                actionIds[0x000e] = 0x005c;
                actionIds[0x000f] = 0x005d;
                actionIds[0x0010] = 0x005e;
                actionIds[0x0011] = 0x005f;
                actionIds[0x0013] = 0x0060;
                actionIds[0x0012] = 0x0061;
        }

        public final void spawnEffect(int x, int y, int z) {
                int ox = GameView.random.nextInt(2 << 14) - (1 << 14);
                int oy = GameView.random.nextInt(2 << 14) - (1 << 14);
                if (markerSprite != null) {
                        markerSprite.setTranslation(
                                (x + ox) / 65536f, (y + oy) / 65536f, (z + 0) / 65536f);
                        markerSprite.setScale(3, 3, 1);
                        markerSprite.setRenderingEnable(true);
                }
                if (markerTimer <= 0) {
                        if (markerSprite != null)
                                markerSprite.setImage(markerImages[0]);
                        markerTimer = 160;
                }
        }

        public final void init() {
                this.loadProgress = 0x01;
                skater = GameView.getModelA(); this.loadProgress = 0x05;
                skater.setListener(this);
                SpriteInfo info1 = GameView.messages.getLastEntry();
                GameView.getInstance().settings.apply(info1);
                skater.reset();
                skater.applySkin(10, info1);
                skater.enableEffects();
                skater.applyDifficulty(); this.loadProgress = 0x0A;
                partner = GameView.getModelB();
                partner.setListener(this);
                SpriteInfo info3 = GameView.messages.getEntry(GameView.messages.getMaxIndex());
                this.loadProgress = 0x0c;
                partner.reset();
                partner.applySkin(GameView.dataBank.indexOf("Career Guy"), info3);
                partner.disableEffects();
                partner.applyDifficulty(); this.loadProgress = 0x0f;
                if (GameView.getInstance().isStopped()) { ready = true; return; }
                world = GameView.getWorld(); this.loadProgress = 0x14;
                if (GameView.getInstance().isStopped()) { ready = true; return; }
                GameView.sprites.load(GameView.resources, 0x17); this.loadProgress = 0x1e;
                Image2D frame0 = (Image2D) GameView.resources.loadWorldChildren(1051)[0x0000];
                markerImages[0] = frame0;
                Image2D frame1 = (Image2D) GameView.resources.loadWorldChildren(1052)[0x0000];
                markerImages[1] = frame1; this.loadProgress = 0x28;
                Image2D frame2 = (Image2D) GameView.resources.loadWorldChildren(1053)[0x0000];
                markerImages[2] = frame2;
                Image2D frame3 = (Image2D) GameView.resources.loadWorldChildren(1054)[0x0000];
                markerImages[3] = frame3; this.loadProgress = 0x32;
                if (GameView.getInstance().isStopped()) { ready = true; return; }
                skater.setOpponent(partner);
                skater.setAiEnabled(false); this.loadProgress = 0x37;
                partner.setOpponent(skater);
                partner.setAiEnabled(false); this.loadProgress = 0x3c;
                Node skaterNode = skater.detachRoot(); this.loadProgress = 0x41;
                Node partnerNode = partner.detachRoot(); this.loadProgress = 0x46;
                camera.setTranslation(0.0f, 10f, 20f);
                world.addChild(camera);
                world.setActiveCamera(camera);
                GameView.createBackground(world, true, true); this.loadProgress = 0x4b;
                if (GameView.getInstance().isStopped()) { ready = true; return; }
                skater.setHeading(0x5a0000);
                skater.setPosition(-20480 << 4, 0); this.loadProgress = 0x4d;
                skaterNode.setRenderingEnable(true);
                world.addChild(skaterNode); this.loadProgress = 0x50;
                partner.setHeading(-5898240);
                partner.setPosition(20480 << 4, 0);
                partnerNode.setRenderingEnable(true);
                world.addChild(partnerNode); this.loadProgress = 0x55;
                if (GameView.getInstance().isStopped()) { ready = true; return; }
                Sprite3D sprite = GameView.createSprite(world, markerImages[0x0000], false, true, CompositingMode.ALPHA_ADD);
                markerSprite = sprite;
                ready = true; this.loadProgress = 0x5A;
                setState(0x0000); paused = true; this.loadProgress = 0x64;
                GameView.requestGc(false);
        }

        public final void onHide() {
        }

        public final void onStop() {
                if (skater != null) { skater.attachRoot(); }
                if (partner != null) { partner.attachRoot(); }
                world = null;
                skater = null;
                partner = null;
                camera = null;
                background = null;
                markerImages[0x0000] = null;
                markerImages[0x0001] = null;
                markerImages[0x0002] = null;
                markerImages[0x0003] = null;
                Sprite3D cleared = null; markerSprite = cleared;
                GameView.requestGc(false);
        }

        public final void shake() {
                shakeTimer = 0x01f4; GameView.getInstance().vibrate();
        }

        public final void tick(long dt) {
                lastTime += dt;
                if (shakeTimer > 0) {
                        int offset = GameView.random.nextInt(2 << 15) - (1 << 15);
                        if (shakeTimer <= 0) {
                                offset = 0;
                        }
                        cameraRig.setOffsets(0, 0, 0, 0, offset, 0); shakeTimer = (int)((long)shakeTimer - dt);
                } else { cameraRig.resetOffsets(); shakeTimer = 0; }
                int t = markerTimer;
                if (t >= 0) {
                        // the marker animation advances by at most 40 ms per tick
                        if (dt > 40) { markerTimer = t - 40; t = markerTimer; }
                        else { markerTimer = (int)((long)markerTimer - dt); }
                        t = markerTimer;
                        if (t < 0) { markerTimer = -1;
                                if (markerSprite != null) markerSprite.setRenderingEnable(false); }
                        else if (t < 40) { if (markerSprite != null) markerSprite.setImage(markerImages[3]); }
                        else if (t < 80) { if (markerSprite != null) markerSprite.setImage(markerImages[2]); }
                        else if (t < 120 && markerSprite != null) markerSprite.setImage(markerImages[1]);
                }
                if (GameView.getInstance().isFadeDone()) {
                        GameView.getInstance().finishFade(); setState(0);
                }
                int state = super.state;
                if ((state == 4)) {
                        if (chargingShot) {
                                chargeTime += dt;
                                if (chargeTime > 600) {
                                        if (!skater.isAttackPending() && skater.getSpeed() > 0) {
                                                if (skater.getState() == 1 || skater.getState() == 3) {
                                                        skater.setState(0x0028);
                                                } else if (skater.getState() == 0 || skater.getState() == 2) {
                                                        skater.setState(0x002a);
                                                }
                                        }
                                }
                                if (skater.isBlocked()) {
                                        chargingShot = false;
                                        if (skater.getState() == 0x002b) {
                                                skater.tryMove((byte) 7, skater.getAttack(), false);
                                        } else {
                                                skater.tryMove((byte) 9, skater.getAttack(), false);
                                        }
                                }
                        }
                        if (skater != null) {
                                skater.growMaxSpeed(); skater.update(dt);
                        }
                        if (partner != null) {
                                partner.growMaxSpeed();
                                if (playing) partner.think(actionIndex, dt);
                                else partner.updateAi(dt);
                                partner.update(dt);
                        }
                        if (playing) {
                                if (actionIndex == 6) holdTime += dt;
                                if (jumping) { if (skater.getState() != 2 && skater.getState() != 3) jumping = false; }
                                else if (skater.getState() == 2 || skater.getState() == 3) { jumping = true; jumpCount++; }
                                if (spinning) { if (skater.getState() != 0x3c) spinning = false; }
                                else if (skater.getState() == 0x3c) { spinning = true; spinCount++; }
                                if (rolling) { if (!skater.isInCombat()) rolling = false; }
                                else if (skater.isInCombat()) { rolling = true; rollCount++; }
                                if (inSpecialA) { if (skater.getState() != 0x1d) inSpecialA = false; }
                                else if (skater.getState() == 0x1d) { inSpecialA = true; specialACount++; }
                                if (inSpecialB) { if (skater.getState() != 0x3e) inSpecialB = false; }
                                else if (skater.getState() == 0x3e) { inSpecialB = true; specialBCount++; }
                                int s = actionIndex;
                                boolean reached = false;
                                switch (s) {
                                        case 0: if (skater.getRecentTally(0, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 1: if (skater.getComboCount() > 3) reached = true; break;
                                        case 2: if (skater.getRecentTally(3, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 3: if (skater.getComboCount() > 3) reached = true; break;
                                        case 4:
                                        case 5: if (jumpCount > 0 && !jumping) reached = true; break;
                                        case 6: if (jumpCount >= 10 && !jumping) reached = true; break;
                                        case 7: if (skater.getRecentTally(1, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 8: if (skater.getRecentTally(2, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 9: if (skater.getRecentTally(4, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 0xa: if (skater.getRecentTally(5, 0) > 0) { reached = !skater.isMoving(); } break;
                                        case 0xb:
                                        case 0xc:
                                        case 0xd:
                                        case 0xe:
                                        case 0xf:
                                        case 0x10: if (spinCount > 0 && !spinning) reached = true; break;
                                        case 0x11: if (rollCount > 0 && !rolling) reached = true; break;
                                        case 0x12: if (specialBCount > 0) reached = true; break;
                                        case 0x13: if (specialACount > 0 && !inSpecialA) reached = true; break;
                                        default: reached = true; break;
                                }
                                if (reached) {
                                        if (++actionIndex > maxActions) {
                                                GameView.getInstance().selectLine(0x63, GameView.getInstance().fontLarge, GameView.getInstance().getWidth() - 10);
                                                pendingAction = -1; playing = false;
                                        } else {
                                                jumping = false; jumpCount = 0; spinning = false; spinCount = 0;
                                                rolling = false; rollCount = 0;
                                                inSpecialA = false; specialACount = 0; inSpecialB = false; specialBCount = 0;
                                                skater.resetCombo(); skater.clearRecentTally(); partner.clearRecentTally();
                                                holdTime = 0;
                                                if (actionIndex == 6) {
                                                        GameView.getInstance().selectLine(actionIds[actionIndex], GameView.getInstance().fontLarge, GameView.getInstance().getWidth() - 5 - 63);
                                                } else {
                                                        GameView.getInstance().selectLine(actionIds[actionIndex], GameView.getInstance().fontLarge, GameView.getInstance().getWidth() - 10);
                                                }
                                        }
                                }
                        } else if (holdTime > 0) {
                                if (holdTime > 800) holdTime = 800;
                                holdTime -= dt;
                        }
                        GameView.updateCamera(false, skater, partner, cameraRig);
                        cameraRig.update(dt);
                }
        }

        public final void render(Graphics g) {
                int t = super.state;
                if (t == 0) {
                        GameView.sprites.drawSprite(g, 0, 0, 0, 0);
                        GameView.getInstance().drawText(g, 0x0b, GameView.getInstance().fontBody, GameView.getInstance().getWidth() >> 1, 34, 33);
                        GameView.getInstance().drawLinesAt(g, 0x0d, GameView.getInstance().fontLarge, 0x0084, 0x0a, GameView.getInstance().getWidth() >> 1, 40, 17);
                } else {
                        Graphics3D g3 = Graphics3D.getInstance(); int powBtn = GameView.sprites.getFrameHeight(0x0016, 0x0000); if (powBtn < 0) powBtn = 0;
                        int fieldBtn = GameView.sprites.getFrameHeight(0x002b, 0x0000);
                        int y = powBtn; int w = GameView.getInstance().getWidth(); int h = GameView.getInstance().getHeight() - powBtn - fieldBtn;
                        g3.bindTarget(g, true, 0); g3.setViewport(0, y - 0x01, w, h + 0x01);
                        camera.setPerspective(45.0f, ((float)w) / ((float)h), 4.0f, 85.0f);
                        int[] position = new int[0x02];
                        skater.getPosition(position); partner.getPosition(position);
                        g3.render(world); g3.releaseTarget();

                        Graphics gfx = g;

                        int topHeight = GameView.sprites.getFrameHeight(0x0017, 0x0000);
                        int bottomHeight = GameView.sprites.getFrameHeight(0x0025, 0x0000);
                        gfx.setColor(0x00);
                        gfx.fillRect(0, 0, GameView.getInstance().getWidth(), topHeight);
                        gfx.fillRect(0, GameView.getInstance().getHeight() - bottomHeight, GameView.getInstance().getWidth(), bottomHeight);
                        if (!GameView.getInstance().isFading()) {
                                if (playing && pendingAction >= 0 && ((pendingAction) == 5)) {
                                        if (actionIndex == 6) {
                                                int holdWidth = FixedMath.scale(FixedMath.fractionOf(0, 800, (int)holdTime), 58);
                                                GameView.sprites.drawSprite(gfx, 0x17, 0, 0x44 - holdWidth, 0); gfx.setColor(0);
                                                gfx.fillRect(0, 0, GameView.getInstance().getWidth() - holdWidth, topHeight);
                                                drawBorder(gfx, 0, 0, GameView.getInstance().getWidth() - holdWidth, topHeight);
                                                GameView.getInstance().drawText(gfx, 12, GameView.getInstance().fontLarge, (((GameView.getInstance().getWidth() - holdWidth) + 58) - 1), 8, 24);
                                                GameView.getInstance().fontLarge.drawString(gfx, Integer.toString(jumpCount), (((GameView.getInstance().getWidth() - holdWidth) + 58) - 1), 19, 24);
                                        } else {
                                                drawBorder(gfx, 0, 0, GameView.getInstance().getWidth(), topHeight);
                                        }
                                        int xPos = GameView.getInstance().getWidth() - 0x0a; if (actionIndex == 6) { xPos = GameView.getInstance().getWidth() - 5 - 63; }
                                        GameView.getInstance().drawLinesAt(gfx, actionIds[actionIndex], GameView.getInstance().fontLarge, xPos, GameView.getInstance().fontLarge.getHeight() + 1, 5, 5, 20);
                                } else if (holdTime > 0) {
                                        int holdWidth2 = FixedMath.scale(FixedMath.fractionOf(0, 800, (int)holdTime), 58); GameView.sprites.drawSprite(gfx, 0x17, 0, 0x44 - holdWidth2, 0);
                                        GameView.getInstance().drawButton(gfx, '\u0002', 0, 0, GameView.getInstance().getWidth() - holdWidth2, topHeight, -1);
                                } else {
                                        drawBorder(gfx, 0, 0, GameView.getInstance().getWidth(), topHeight);
                                        int xPos2 = GameView.getInstance().getWidth() - 0x0a;
                                        GameView.getInstance().drawLinesAt(gfx, 0x63, GameView.getInstance().fontLarge, xPos2, GameView.getInstance().fontLarge.getHeight() + 1, 5, 5, 20);
                                }
                        }
                }
                GameView.getInstance().paintHud(g); frameCount++;
        }

        // Key input: in the intro state a confirm key starts the goal list; in the
        // play state the pressed keys are turned into moves of the player's fighter.
        public final void onKey(int keys, int command) {
                if (GameView.getInstance().isFading()) return;
                boolean restart = false;
                if ((command == 0x40)) { restart = true;
                        GameView.resetPendingAction(); }
                else if (super.state == 0) {
                        if ((keys & 0x1000) <= 0 && (keys & 0x20) <= 0 && command != 2) {
                                if (command == 0x08) GameView.getInstance().showHelp();
                        } else {
                                setState(4);
                                this.pendingAction = 0x05;
                                int end = 0x13;
                                playing = true; actionIndex = 0; maxActions = end;
                                jumping = false; jumpCount = 0; spinning = false; spinCount = 0;
                                rolling = false; rollCount = 0; inSpecialA = false; specialACount = 0;
                                inSpecialB = false; specialBCount = 0; holdTime = 0;
                                skater.clearRecentTally(); partner.clearRecentTally();
                                if (actionIndex == 6) {
                                        GameView.getInstance().selectLine(actionIds[actionIndex], GameView.getInstance().fontLarge, GameView.getInstance().getWidth() - 5 - 63);
                                } else {
                                        GameView.getInstance().selectLine(actionIds[actionIndex], GameView.getInstance().fontLarge, GameView.getInstance().getWidth() - 10);
                                }
                        }
                }
                else if (super.state == 0x04) {
                        if (skater == null || skater.isInCombat()) { }
                        else {
                                int s = skater.getState();
                                if (s != 0x35 && s != 0x3b && s != 0x3c) {
                                        if (chargingShot) {
                                                if ((keys & (0x1000 | 0x20)) == 0) {
                                                        chargingShot = false;
                                                        if (skater.isAttackPending()) {
                                                                if (skater.isSideAttack()) {
                                                                        if (skater.getState() == 0x002b) skater.tryMove((byte) 7, skater.getAttack(), true);
                                                                        else skater.tryMove((byte) 9, skater.getAttack(), true);
                                                                } else if (skater.getState() == 0x002a) {
                                                                        skater.tryMove((byte) 6, skater.getAttack(), true);
                                                                } else {
                                                                        skater.tryMove((byte) 8, skater.getAttack(), true);
                                                                }
                                                        }
                                                }
                                        }
                                        else if (skater.getState() == 0x0001 || skater.getState() == 0x0003
                                                        || skater.getState() == 0x0000 || skater.getState() == 0x0002) {
                                                if ((keys & (0x1000 | 0x20)) != 0) {
                                                        if (skater.getState() == 1 || skater.getState() == 3) skater.tryMove((byte) 1, skater.getAttack(), true);
                                                        else if (skater.getState() == 0 || skater.getState() == 2) skater.tryMove((byte) 0, skater.getAttack(), true);
                                                        chargingShot = true;
                                                        chargeTime = 0;
                                                }
                                                int pressed = keys;
                                                if ((pressed & 0x02) != 0) {
                                                        skater.tryMove((byte) 7, skater.getAttack(), true);
                                                        GameView.clearKeyMask(0x02);
                                                }
                                                if ((pressed & 0x80) != 0) {
                                                        skater.tryMove((byte) 9, skater.getAttack(), true);
                                                        GameView.clearKeyMask(0x80);
                                                }
                                                if ((pressed & 0x08) != 0) {
                                                        skater.tryMove((byte) 6, skater.getAttack(), true);
                                                        GameView.clearKeyMask(0x08);
                                                }
                                                if ((pressed & 0x200) != 0) {
                                                        skater.tryMove((byte) 8, skater.getAttack(), true);
                                                        GameView.clearKeyMask(0x200);
                                                }
                                                if ((pressed & 0x800) != 0) {
                                                        skater.setState(0x003e);
                                                        GameView.clearKeyMask(0x800);
                                                }
                                                if ((pressed & 0x400) != 0) {
                                                        if (partner.isGuarding()) skater.tryMove((byte) 13, skater.getAttack(), true);
                                                        else skater.tryMove((byte) 12, skater.getAttack(), true);
                                                        GameView.clearKeyMask(0x400);
                                                }
                                                if ((pressed & 0x01) != 0) {
                                                        skater.startPress();
                                                        GameView.clearKeyMask(0x01);
                                                }
                                                if ((pressed & 0x8010) != 0) skater.decideRetreat();
                                                if ((pressed & 0x10040) != 0) skater.decideApproach();
                                        }
                                        if ((keys & 0x2004) != 0) {
                                                int s3 = skater.getState();
                                                if (skater.isGuarding()) {
                                                        if (s3 != 0x0000 && s3 != 0x0002) { }
                                                        else skater.setState(0x003b);
                                                } else skater.guard();
                                                GameView.clearKeyMask(0x2004);
                                        }
                                        else if ((keys & (0x100 | 0x4000)) > 0) {
                                                int s4 = skater.getState();
                                                if (skater.isRetreating()) {
                                                        if (s4 != 0x0001 && s4 != 0x0003) { }
                                                        else skater.setState(0x003b);
                                                } else skater.unguard();
                                                GameView.clearKeyMask(0x100 | 0x4000);
                                        }
                                        if (skater != null && (keys & (0x10000 | 0x40)) == 0) { skater.setAttacking(false); }
                                        if (skater != null && (keys & (0x8000 | 0x10)) == 0) { skater.setDefending(false); }
                                }
                        }
                }
                if (restart) {
                        GameView.getInstance().showHelp();
                }
        }

        public final void setState(int op) {
                if ((super.state == 0x04)) {
                        chargingShot = false; chargeTime = 0;
                }
                int o = op;
                switch (o) {
                        case 4:
                                chargingShot = false; chargeTime = 0;
                                GameView.getInstance().setSoftActions(-1, 64);
                                skater.clearState(); partner.clearState();
                                skater.growMaxSpeed(); partner.growMaxSpeed();
                                skater.clearRecentTally(); partner.clearRecentTally();
                                if (!playing) {
                                        GameView.getInstance().selectLine(0x62, GameView.getInstance().fontLarge, GameView.getInstance().getWidth());
                                }
                                chargingShot = false; chargeTime = 0;
                                break;
                        case 0:
                                GameView.getInstance().setSoftActions(0x02, 64);
                                GameView.getInstance().selectLine(0x0d, GameView.getInstance().fontLarge, 0x0084);
                                break;
                        case 20:
                                super.state = o; lastTime = 0; pendingState2 = 7;
                                pendingCounter = 0; setState(23);
                                return;
                        case 23:
                                if (pendingState2 != -1) GameView.getInstance().setLevel(0, pendingState2);
                                else GameView.getInstance().setLevel(0, -1);
                                return;
                }
                super.state = o; lastTime = 0;
                GameView.resetKeyMask();
                GameView.resetPendingAction();
                GameView.requestGc(false);
        }

        private static void drawBorder(Graphics g, int x, int y, int w, int h) {
                g.setColor(0x00F08E0E); g.drawRect(0, 0, w, h);
                g.setColor(0x00FFCB1A); g.drawRect(0x01, 0x01, w - 0x02, h - 0x02);
                g.setColor(0x00F08E0E); g.drawRect(0x02, 0x02, w - 0x04, h - 0x04);
        }
}
