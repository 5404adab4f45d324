package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import unnamed.CameraController;
import unnamed.FixedMath2;
import unnamed.FrameSource;
import unnamed.SceneHelper;

/**
 * Screen 1, the race: the track of the selected tracks.bin row, the player (racer 0) and the
 * opponents on its closed spline, the HUD, the pause menu and the finish. Distances are metres and
 * times seconds, both 16.16; a drivetrain's speed (Fighter.speed) counts in units of 10 km/h.
 */
final class RaceScreen extends GameLoop {
    /** Metres per second in one speed unit of 10 km/h, 16.16. */
    private static final int SPEED_UNIT = 182044;
    /**
     * The two pause entries. Selection is 0 or 1 and indexes them, and Up/Down flips it with an
     * XOR.
     */
    private static final short[] pauseMenu = {17, 143};
    /**
     * Scratch shared by every placeCar call, so one call must be done with them before the next
     * starts.
     */
    private static final int[] vector = new int[3];
    /**
     * Row-major for Transform.set. placeCar rewrites only entries 0, 2, 3, 7, 8, 10 and 11, so the
     * up column (entry 5) and entry 15 stay 1.
     */
    private static final float[] matrix = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    private static final float[] corner = new float[3];
    private static final byte[] edges = new byte[5];
    private static final Transform transform = new Transform();
    private RaceCanvas model;
    private Spline spline;
    private Fighter[] racers;
    private Outline[] outlines;
    private Group[] bodies;
    private int[] laps;
    /**
     * Sideways offset from the spline in metres, positive to the right of the direction of travel.
     */
    private int[] sides;
    /**
     * The offset an opponent steers toward; touching a road edge resets it to 0, the centre.
     */
    private int[] lanes;
    /**
     * Laps crossed << 16 plus the loop fraction, so lap 2 halfway round is 0x28000. Places compare
     * these directly.
     */
    private int[] progress;
    /** Per racer, the metres driven but not yet moved along the loop. */
    private int[] carry;
    private int count;
    private int lapCount;
    private int halfWidth;
    private int time;
    private int lapStart;
    private int bestLap;
    private int cleanLaps;
    private boolean collided;
    private boolean drifting;
    private boolean scraping;
    private int place;
    private int nitro;
    private int lights;
    /**
     * Milliseconds left after the player's finish, and 0 while racing. Once set, it also stops
     * pausing and the player's controls.
     */
    private int finishTimer;
    private int turn;
    private int x0;
    private int y0;
    private int z0;
    private int hx0;
    private int hz0;
    private int keys;
    private int softAction;
    private boolean paused;
    private byte selection;
    private World world;
    private CameraController camera;
    private Node flame;
    private byte[] slash;

    public RaceScreen(RaceCanvas model) {
        this.model = model;
    }

    /**
     * Loads the track (spline and pieces) from its export file, then the cars: the player's body
     * and drivetrain as setChampionship left them, and opponents of the same class on a two-wide
     * grid behind the line, the player at the back.
     */
    protected final void update() {
        RaceCanvas c = model;
        paused = false;
        // The clock starts at -3 s and the lights count up to green at 0. No one moves before
        // green.
        time = -0x30000;
        // -1 matches no stage, so the first frame plays the first red light's sound.
        lights = -1;
        finishTimer = 0;
        bestLap = 0;
        cleanLaps = 0;
        // Three bursts. The count is also the HUD frame index in seq 17.
        nitro = 3;
        keys = 0;
        place = 0;
        turn = 0;
        collided = drifting = scraping = false;
        slash = c.getString(113).getBytes();
        lapCount = c.getLapCount();
        // A flagged track is a duel, side 1, where only a win counts.
        count = c.isSelectedDuel() ? 2 : 6;
        c.setActiveSide((byte) (count == 2 ? 1 : 0));
        spline = new Spline();
        world = new World();
        Camera cam = new Camera();
        cam.setPerspective(60.0F, (float) c.getWidth() / c.getHeight(), 0.1F, 1000.0F);
        world.addChild(cam);
        world.setActiveCamera(cam);
        camera = new CameraController();
        camera.setCamera(cam);
        camera.setWorld(world);
        c.getFrameSource().loadSheet(c.getResources(), 48);
        try {
            DataInputStream in = new DataInputStream(c.getResources().openStream(c.getSelectedStreamId()));
            // The texture index comes first in the stream but is applied only once all pieces
            // exist.
            int texture = in.readByte();
            world.addChild((Node) c.getDetailGroup(in.readByte()).duplicate());
            halfWidth = in.readInt();
            for (int n = in.readShort(); n > 0; n--) {
                spline.addNode(in.readInt(), in.readInt(), in.readInt(), 0);
            }
            // Tangents are computed only after the last node has been added.
            spline.computeTangents();
            Node[] pieces = new Node[in.readShort()];
            for (int i = 0; i < pieces.length; i++) {
                Node piece = pieces[i] = (Node) c.getCarNode(KeyCodeTable.codesB[in.readByte()]).duplicate();
                // A mirrored piece turns its faces inside out, so its winding is flipped back.
                if (in.readByte() != 0) {
                    piece.setScale(-1.0F, 1.0F, 1.0F);
                    SceneHelper.toggleWinding(piece);
                }
                piece.setTranslation(FixedMath2.toFloat(in.readInt()), FixedMath2.toFloat(in.readInt()), FixedMath2.toFloat(in.readInt()));
                // M3G orientation is in degrees, here about the vertical axis.
                piece.setOrientation(in.readShort(), 0.0F, 1.0F, 0.0F);
                world.addChild(piece);
                // Loading runs from 10 towards 70 piece by piece: with 5 pieces it shows 10, 22,
                // 34, 46, 58. With no pieces the loop never runs, so there is no division by zero.
                fade = 10 + 60 * i / pieces.length;
            }
            in.close();
            SceneHelper.applyTextureToAll(pieces, c.getImage(KeyCodeTable.codesA[texture]), false);
        } catch (IOException e) {
            System.out.println("Error reading track export data");
        }
        fade = 70;
        racers = new Fighter[count];
        outlines = new Outline[count];
        bodies = new Group[count];
        laps = new int[count];
        sides = new int[count];
        lanes = new int[count];
        progress = new int[count];
        carry = new int[count];
        short type = c.getCarTrack();
        int player = c.getLoadedCar();
        c.startCarNode();
        for (int i = 0; i < count; i++) {
            Fighter f = racers[i] = new Fighter();
            int car = i == 0 ? player : c.findCarIndex(type, c.randomInRange(0, c.countCarsOfTrack(type) - 2), player);
            f.autoShift = true;
            if (i == 0) {
                f.setGearCount(c.getCarGearCount());
                f.setGearPowers(c.getGearPowers());
                f.setGearTopSpeeds(c.getGearTopSpeeds());
                f.setShiftDownSpeeds(c.getShiftDownSpeeds());
                // The car's top speed (at most 1.0) scales every gear; a lighter car speeds up
                // and brakes harder.
                f.speedScale = c.getTopSpeed();
                f.accelScale = FixedMath2.div(c.getAccel(), c.getWeight());
                f.brakeScale = FixedMath2.div(c.getBrake(), c.getWeight());
            } else {
                f.setGearCount(c.getGearCountOf(car));
                f.setGearPowers(c.copyGearPowers(car));
                f.setGearTopSpeeds(c.copyGearTopSpeeds(car));
                f.setShiftDownSpeeds(c.copyShiftDownSpeeds(car));
                // 0.65 + 0.05 per difficulty level (3 gives 0.8), 0.02 less for each later opponent.
                f.speedScale = 0xA666 + c.getDifficultyLevel() * 0xCCC - (i - 1) * 0x51E;
            }
            f.setGear((byte) 0);
            Group body = bodies[i] = new Group();
            body.addChild(i == 0 ? c.getCarNode() : (Node) c.getTrackGroup(c.getCarSprite(car)).duplicate());
            world.addChild(body);
            outlines[i] = new Outline((byte) 0);
            // One spline slot per racer, allocated before setLength(i) uses index i.
            spline.allocate();
            // Rows are 8 m apart, the first 4 m behind the line.
            spline.setLength(i, 0x10000 - FixedMath2.div(((count - 1 - i) >> 1) * 0x80000 + 0x40000, spline.totalLength));
            // A zero step before placeCar reads this racer's out positions and tangents.
            spline.advance(i, 0);
            // Even racers start left of centre by half the half-width, odd ones right.
            sides[i] = lanes[i] = (i & 1) == 0 ? -(halfWidth >> 1) : halfWidth >> 1;
            // Laps is 0 here, so the grid sits just under 1.0 and the first crossing makes it lap
            // 1.
            progress[i] = spline.getLength(i);
            placeCar(i);
        }
        // The wheels and the flame are children of the player's body, so they follow its
        // transform.
        bodies[0].addChild(c.getWheelGroup());
        flame = (Node) c.getCarGroup(11).duplicate();
        flame.setRenderingEnable(false);
        bodies[0].addChild(flame);
        // Snapped, so the first view starts in place instead of easing in.
        follow(true);
        c.setSoftkeys(5, 0);
        fade = 100;
    }

    /**
     * After a hide and show: the pause menu, unless the race is already over.
     */
    public final void onEnter() {
        if (finishTimer == 0) {
            pause(true);
        }
    }

    public final void onExit() {
        model.getFrameSource().unloadSheet(48);
        world = null;
        bodies = null;
        model.requestGc(false);
    }

    public final void onPointer(int keys, int softAction) {
        this.keys = keys;
        this.softAction = softAction;
    }

    /**
     * One frame: the pause menu, or the starting lights, every racer's drive, the collisions and
     * the camera; 2 s after the player's finish, the finish.
     */
    public final void onKey(int ms) {
        RaceCanvas c = model;
        if (paused) {
            c.update(ms);
            if ((keys & 0x6104) != 0) {
                RaceCanvas.consumeKeys(0x6104);
                selection ^= 1;
                c.getSound().play(10);
            } else if ((keys & 0x1020) != 0 || softAction == 6 || softAction == 4 || softAction == 3) {
                RaceCanvas.consumeKeys(0x1020);
                c.getSound().play(softAction == 3 ? 7 : 8);
                // Confirming entry 1 leaves the race with no finishing order. Soft actions 4 and 3
                // always resume, whatever is selected.
                if (selection == 1 && softAction != 4 && softAction != 3) {
                    c.setFinishOrder(null);
                    c.switchScreen(0, (byte) 25);
                    return;
                }
                pause(false);
            }
            return;
        }
        // After the player has finished, the pause soft keys do nothing until the finish 2 s
        // later.
        if ((softAction == 5 || softAction == 3) && finishTimer == 0) {
            pause(true);
            return;
        }
        // Lights 0 to 2 are red, one a second, and 3 is green at time 0.
        int stage = 3 + (time >> 16);
        // Stages past 3 come after green and play nothing.
        if (stage != lights && stage <= 3) {
            lights = stage;
            c.getSound().play(stage < 3 ? 6 : 5);
        }
        // Milliseconds to 16.16 seconds: 40 ms gives 2621.
        int dt = (ms << 16) / 1000;
        time += dt;
        if (time > 0) {
            for (int i = 0; i < count; i++) {
                drive(i, dt);
            }
            collide(dt);
            // The place freezes at the player's finish.
            if (finishTimer == 0) {
                place = 0;
                for (int i = 1; i < count; i++) {
                    if (progress[i] > progress[0]) {
                        place++;
                    }
                }
            }
        }
        flame.setRenderingEnable(racers[0].isNitroOn());
        follow(false);
        camera.update(ms);
        if (finishTimer > 0 && (finishTimer -= ms) <= 0) {
            finish();
        }
    }

    private void pause(boolean on) {
        paused = on;
        selection = 0;
        model.clearKeys();
        model.clearAnimSlots();
        if (on) {
            model.setSoftkeys(4, 6);
        } else {
            model.setSoftkeys(5, 0);
        }
    }

    /**
     * Moves racer i along the spline. The player drives with Up/2 (throttle), Down/8 (brake),
     * Left/4 and Right/6, and fires one of three 3 s nitro bursts with Fire/5; curves push the car
     * outward, less with more grip. Opponents hold the throttle and change lane behind a car
     * close ahead. The road edges slow a car down.
     */
    private void drive(int i, int dt) {
        RaceCanvas c = model;
        Fighter f = racers[i];
        int step;
        if (i == 0) {
            boolean driving = finishTimer == 0;
            f.throttle = driving && (keys & 0x2004) != 0;
            f.braking = driving && (keys & 0x4100) != 0;
            if (driving && (keys & 0x1020) != 0 && nitro > 0 && !f.isNitroOn()) {
                // One press fires one burst: the key is consumed and also dropped from keys for
                // the rest of this frame.
                RaceCanvas.consumeKeys(0x1020);
                keys &= ~0x1020;
                nitro--;
                f.setNitroOn(true);
            }
            int grip = c.getGrip();
            // 4 m/s plus 4 x grip sideways, so grip 0.5 gives 6 m/s, 0.24 m in a 40 ms frame.
            // There is no steering while stopped or after the finish.
            step = f.speed > 0 && driving ? FixedMath2.mul(0x40000 + (grip << 2), dt) : 0;
            if ((keys & 0x8010) != 0) {
                sides[0] -= step;
            }
            if ((keys & 0x10040) != 0) {
                sides[0] += step;
            }
            // The outward push is turn x speed x (1 - grip) x 0.5 s; over 2 m/s it drifts.
            step = FixedMath2.mul(FixedMath2.mul(turn, FixedMath2.mul(f.speed, SPEED_UNIT)), 0x10000 - grip >> 1);
            sides[0] += step;
            // The push is already per frame, so it is compared with 2 m/s times dt.
            boolean drift = Math.abs(step) > FixedMath2.mul(0x20000, dt);
            // The sound plays only as a drift begins.
            if (drift && !drifting) {
                c.getSound().play(2);
            }
            drifting = drift;
        } else {
            f.throttle = true;
            for (int j = 0; j < count; j++) {
                // The gap is in metres with laps included. The racer itself gives 0 and is skipped
                // by gap > 0.
                int gap = FixedMath2.mul(progress[j] - progress[i], spline.totalLength);
                // A car 0 to 12 m ahead and within 2.5 m sideways sends this one to a lane 3 m
                // from it toward the centre. The last such car in index order wins.
                if (gap > 0 && gap < 0xC0000 && Math.abs(sides[j] - sides[i]) < 0x28000) {
                    lanes[i] = sides[j] > 0 ? sides[j] - 0x30000 : sides[j] + 0x30000;
                }
            }
            step = FixedMath2.mul(0x30000, dt);
            // Moves 3 m/s toward the lane and stops on it without overshooting.
            sides[i] = sides[i] < lanes[i] ? Math.min(sides[i] + step, lanes[i]) : Math.max(sides[i] - step, lanes[i]);
        }
        f.coasting = !f.throttle && !f.braking;
        // 0xE666 is 0.9 m, half the 1.8 m width the outline uses, so the car's side stays on the
        // road.
        int limit = halfWidth - 0xE666;
        boolean edge = Math.abs(sides[i]) > limit;
        if (edge) {
            sides[i] = sides[i] > 0 ? limit : -limit;
            lanes[i] = 0;
            // A 64th of the speed every 40 ms.
            f.speed -= FixedMath2.mul(f.speed, dt * 25 >> 6);
            // Scraping holds the previous frame's edge state, so the sound and vibration fire on
            // first contact only.
            if (i == 0 && !scraping) {
                c.getSound().play(0);
                c.vibrate(100);
                // Marks the current lap as not clean.
                collided = true;
            }
        }
        if (i == 0) {
            scraping = edge;
        }
        byte gear = f.getGear();
        f.update(dt);
        if (i == 0 && f.getGear() != gear) {
            c.getSound().play(f.getGear() > gear ? 4 : 3);
        }
        int old = spline.getLength(i);
        // A short frame's move can be less than the loop's smallest step (1/65536 of it); what is
        // left over is carried to the next frame instead of being dropped.
        carry[i] += FixedMath2.mul(FixedMath2.mul(f.speed, SPEED_UNIT), dt);
        step = FixedMath2.div(carry[i], spline.totalLength);
        // Keeps what a whole step did not cover. On a 400 m loop one step is about 6 mm, so a 4 mm
        // move waits here.
        carry[i] -= FixedMath2.mul(step, spline.totalLength);
        spline.advance(i, step);
        // The fraction drops only when the line is crossed, which needs a frame's step to be less
        // than a whole loop.
        if (spline.getLength(i) < old) {
            // Crossing the line: the first crossing starts lap 1, crossing lapCount + 1 finishes.
            if (++laps[i] > lapCount && f.finishTime == 0) {
                f.finishTime = time;
                if (i == 0) {
                    finishTimer = 2000;
                }
            }
            if (i == 0) {
                // lapStart is first set at the first crossing, so the run from the grid is never
                // timed. A bestLap of 0 means none yet.
                if (laps[0] > 1 && (bestLap == 0 || time - lapStart < bestLap)) {
                    bestLap = time - lapStart;
                }
                // Counts laps finished without edge contact or a collision.
                if (laps[0] > 1 && !collided) {
                    cleanLaps++;
                }
                lapStart = time;
                collided = false;
            }
        }
        progress[i] = (laps[i] << 16) + spline.getLength(i);
        // The previous heading is saved before placeCar overwrites hx0 and hz0, because the turn
        // needs both.
        int hx = hx0;
        int hz = hz0;
        placeCar(i);
        if (i == 0) {
            // The sine of this frame's heading change, positive in a left turn.
            turn = FixedMath2.mul(hz, hx0) - FixedMath2.mul(hx, hz0);
        }
    }

    /**
     * Places racer i's body and its outline at its spline point, moved sideways by its offset and
     * turned along the spline's direction; racer 0's point and direction are kept for the camera.
     */
    private void placeCar(int i) {
        int[] p = spline.getOutPositions(i);
        int[] t = spline.getOutTangents(i);
        vector[0] = t[0];
        // The tangent is flattened to x/z and normalised, so the offsets below are in metres.
        vector[1] = 0;
        vector[2] = t[2];
        FixedMath2.normalize(vector);
        // Moves along the right vector (-hz, hx). A positive side moves right, which is why Left
        // subtracts.
        int x = p[0] - FixedMath2.mul(sides[i], vector[2]);
        int z = p[2] + FixedMath2.mul(sides[i], vector[0]);
        // Racer 0's point and heading feed follow and the turn computed in drive.
        if (i == 0) {
            x0 = x;
            y0 = p[1];
            z0 = z;
            hx0 = vector[0];
            hz0 = vector[2];
        }
        float fx = FixedMath2.toFloat(x);
        float fz = FixedMath2.toFloat(z);
        float hx = FixedMath2.toFloat(vector[0]);
        float hz = FixedMath2.toFloat(vector[2]);
        // Columns: right (-hz, 0, hx), up, back (-hx, 0, -hz), position.
        matrix[0] = -hz;
        matrix[2] = -hx;
        matrix[3] = fx;
        matrix[7] = FixedMath2.toFloat(p[1]);
        matrix[8] = hx;
        matrix[10] = -hz;
        matrix[11] = fz;
        transform.set(matrix);
        bodies[i].setTransform(transform);
        // Corners front-left, front-right, rear-right, rear-left of a 4.4 x 1.8 m car: counter-
        // clockwise in x/z, the order Outline's edge test needs.
        for (int k = 0; k < 4; k++) {
            float front = k < 2 ? 2.2F : -2.2F;
            float right = k == 0 || k == 3 ? -0.9F : 0.9F;
            // Corner = centre + heading x front + right vector x right, with the right vector
            // (-hz, hx).
            corner[0] = fx + hx * front - hz * right;
            corner[1] = matrix[7];
            corner[2] = fz + hz * front + hx * right;
            outlines[i].setVertex((byte) k, corner);
        }
    }

    /**
     * Two cars that overlap are pushed apart at 12.5 m/s each, and the one behind loses an eighth
     * of its speed every 40 ms.
     */
    private void collide(int dt) {
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (Outline.overlaps(outlines[i], outlines[j], edges)) {
                    // The one with less progress is behind, laps included.
                    Fighter back = racers[progress[i] < progress[j] ? i : j];
                    // At 40 ms, 2621 x 25 >> 3 = 8190, about 0.125.
                    back.speed -= FixedMath2.mul(back.speed, dt * 25 >> 3);
                    // 0xC8000 is 12.5 m/s. The one further left is pushed further left, the other
                    // right.
                    int push = FixedMath2.mul(sides[i] < sides[j] ? -0xC8000 : 0xC8000, dt);
                    sides[i] += push;
                    sides[j] -= push;
                    // Racer 0 can only be i, since j starts at i + 1.
                    if (i == 0) {
                        model.getSound().play(1);
                        model.vibrate(200);
                        collided = true;
                    }
                }
            }
        }
    }

    /**
     * The camera sits 6 m behind and 2.5 m above the player and looks at a point 4 m ahead.
     */
    private void follow(boolean snap) {
        // hx0 and hz0 form a unit vector, so 6 * hx0 is 6 m in 16.16.
        int ex = x0 - 6 * hx0;
        int ez = z0 - 6 * hz0;
        int cx = x0 + 4 * hx0;
        int cz = z0 + 4 * hz0;
        if (snap) {
            // The eye is 2.5 m above the car, the target 1 m above.
            camera.setTargetState(ex, y0 + 0x28000, ez, cx, y0 + 0x10000, cz);
        } else {
            camera.setTargetStateTimed(ex, y0 + 0x28000, ez, cx, y0 + 0x10000, cz, 150L, 100L);
        }
    }

    /**
     * Racers still driving get their time from the distance left at their speed. Then, in this
     * order: the place, the finishing order, the records, the bonus, and back to the results.
     */
    private void finish() {
        RaceCanvas c = model;
        Fighter[] order = new Fighter[count];
        for (int i = 0; i < count; i++) {
            Fighter f = racers[i];
            if (f.finishTime == 0) {
                // The distance to lap lapCount + 1 over a speed of at least 1 m/s, so a stopped
                // car still gets a finite time. For lapCount 3, progress 3.5, a 400 m loop and 20
                // m/s: 200 m, 10 s after now.
                f.finishTime = time + FixedMath2.div(FixedMath2.mul((lapCount + 1 << 16) - progress[i], spline.totalLength),
                        Math.max(FixedMath2.mul(f.speed, SPEED_UNIT), 0x10000));
            }
            // Insertion sort by finish time. The strict > keeps equal times in racer order, so the
            // player wins a tie.
            int j = i;
            for (; j > 0 && order[j - 1].finishTime > f.finishTime; j--) {
                order[j] = order[j - 1];
            }
            order[j] = f;
        }
        int total = racers[0].finishTime;
        int rank = 0;
        // Found by identity; racer 0 is always in the order.
        while (order[rank] != racers[0]) {
            rank++;
        }
        c.applyOutcome(rank);
        c.setFinishOrder(order);
        c.updateBestTime(total);
        c.updateBestLap(bestLap);
        // The score: 100 for each lap without a touch, 50 for each racer beaten; a career race
        // pays it as the bonus.
        int score = cleanLaps * 100 + (count - 1 - rank) * 50;
        // For 3 clean laps and 2nd of 6: 300 + 4 x 50 = 500.
        c.updateBestScore(score);
        int bonus = c.isCareerMode() ? score : 0;
        c.setLastBonus(bonus);
        c.addCash(bonus);
        // GameScreen reads it >> 7 as 16.16 seconds, so it holds up to 256 s.
        c.raceTime = Math.min(total, 0xFFFFFF) << 7;
        c.switchScreen(0, (byte) 25);
    }

    public final void render(Graphics g) {
        RaceCanvas c = model;
        FrameSource frames = c.getFrameSource();
        int w = c.getWidth();
        int h = c.getHeight();
        frames.setColor(g, 0);
        g.fillRect(0, 0, w, h);
        // While not ready, fade is drawn as the loading progress.
        if (!isReady()) {
            c.drawProgress(g, fade);
            return;
        }
        Graphics3D g3d = c.getGraphics3D();
        try {
            g3d.bindTarget(g, true, 0);
            g3d.render(world);
        } finally {
            // The target is released even if rendering throws.
            g3d.releaseTarget();
        }
        // Seq 11 (top left) holds the place, 12 (top right) the lap, 13 (top centre) the time, each
        // at the offset of its part 0; 14 (bottom right) is the rev counter with the speed and
        // the gear at parts 0 and 1; 15 the digits, 16 the lights, 17 the nitro left.
        frames.drawFrame(g, 11, 0, 0, 0);
        RaceCanvas.drawTexts(g, new byte[][] {RaceCanvas.digitsOf(place + 1), slash, RaceCanvas.digitsOf(count)}, c.getFont(3),
                frames.frameOffsetX(11, 0, 0), frames.frameOffsetY(11, 0, 0), 20);
        frames.drawFrame(g, 12, 0, w, 0);
        // Shows 1 before the first crossing and lapCount after the finish.
        RaceCanvas.drawTexts(g, new byte[][] {RaceCanvas.digitsOf(Math.max(1, Math.min(laps[0], lapCount))), slash, RaceCanvas.digitsOf(lapCount)},
                c.getFont(3), w + frames.frameOffsetX(12, 0, 0), frames.frameOffsetY(12, 0, 0), 24);
        frames.drawFrame(g, 13, 0, w >> 1, 0);
        // Countdown time shows as 0.
        RaceCanvas.drawTexts(g, RaceCanvas.textBytesOf(Math.max(time, 0)), c.getFont(1), (w >> 1) + frames.frameOffsetX(13, 0, 0),
                frames.frameOffsetY(13, 0, 0), 17);
        Fighter f = racers[0];
        int n = frames.getFrameCount(14);
        // With 10 frames, half the gear's top speed gives frame 5. At or over top speed it gives
        // frame 9.
        int frame = Math.min(n - 1, FixedMath2.mul(FixedMath2.div(f.speed, f.getGearTopSpeed()), n));
        frames.drawFrame(g, 14, frame, w, h);
        // Speed units of 10 km/h to whole km/h: 12.5 shows 125.
        drawNumber(g, frames, f.speed * 10 >> 16, w + frames.frameOffsetX(14, frame, 0), h + frames.frameOffsetY(14, frame, 0));
        // Gears count from 0 but are shown from 1.
        drawNumber(g, frames, f.getGear() + 1, w + frames.frameOffsetX(14, frame, 1), h + frames.frameOffsetY(14, frame, 1));
        frames.drawFrame(g, 17, nitro, 0, h);
        // The lights stay up until 1 s after green.
        if (lights >= 0 && time < 0x10000) {
            frames.drawFrame(g, 16, lights, w >> 1, h >> 2);
        }
        if (paused) {
            c.drawText(g, 0, c.getCenterY() - 20, pauseMenu, selection);
        }
        c.drawBottomBar(g);
    }

    /**
     * Draws value with the digit frames of seq 15, right-aligned at x.
     */
    private static void drawNumber(Graphics g, FrameSource frames, int value, int x, int y) {
        // The do-while draws a single 0 for value 0. Each digit's width is taken before it is
        // drawn, so the number grows leftward from x.
        do {
            x -= frames.frameWidth(15, value % 10);
            frames.drawFrame(g, 15, value % 10, x, y);
        } while ((value /= 10) > 0);
    }
}
