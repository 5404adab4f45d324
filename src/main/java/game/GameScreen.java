/*
 * Runs the game's menu screens as a state machine keyed by the byte `state`. That state chooses
 * what `render` draws, what `onKey` advances each tick and how `onPointer` reacts to input. A
 * transition is usually requested through `requestState`, which stores `nextState` and starts a
 * fade; `onPointer` applies it through `changeState` once the fade is done. `changeState` does the
 * entry work for the target state (softkeys, selection, prepared text, car model loading) while
 * `state` still holds the old value, and only then stores the new one. `update` resets all
 * navigation fields and rebuilds the menu id arrays and byte texts from the shared `RaceCanvas`.
 * It also creates the main and overlay M3G worlds once and enters the first state.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

import unnamed.BitmapFont;
import unnamed.CameraController;
import unnamed.FixedMath2;
import unnamed.FrameSource;

/**
 * One instance serves every menu page, so the cached arrays and worlds below are reused across
 * visits. Each array is reallocated only when its required length changes.
 */
final class GameScreen extends GameLoop {
    // states whose entry refreshes the money text
    private static final byte[] moneyStates = {18, 23, 11, 19, 21, 13};
    /**
     * Set in `update` from the canvas width and used as the width of every 3D viewport.
     */
    private static int screenWidth;
    /**
     * Aspect ratio in 16.16 fixed point: screen width divided by the 220-pixel viewport height.
     * For a 176-pixel-wide screen it is 176/220 = 0.8, about 52428.
     */
    private static int aspectRatio;
    private RaceCanvas model;
    private boolean started = false;
    /**
     * Screen that state 33 switches to. It is -1 to stop the loop instead, and 1 once a race has
     * been set up in state 32.
     */
    private int nextScreen = -1;
    /**
     * The current menu state. It is -1 only until the first `changeState` in `update`, so case
     * code never runs with it.
     */
    private byte state = -1;
    /**
     * Target of a pending fade transition, applied by `onPointer` once the fade finishes. -1 means
     * nothing is pending.
     */
    private byte nextState = -1;
    /**
     * Highlighted row or item of the current list. Each state's entry code in `changeState` resets
     * it or keeps it.
     */
    private byte selection = 0;
    /**
     * Track chosen for the next race. It is stored with `setLastTrack` when state 32 finishes
     * fading.
     */
    private byte selectedTrack = -1;
    private byte selectedCar = -1;
    /**
     * While true, state 4 draws and handles a yes/no dialog in place of the main menu.
     */
    private boolean confirmNewGame;
    /**
     * Countdown in milliseconds for the timed states 2, 3 and 34. It is set on entry and decreased
     * by `onKey`.
     */
    private int timer;
    /**
     * String ids of the main menu rows. `onPointer` also switches on these ids to decide what each
     * row does, so the id doubles as the action.
     */
    private short[] mainMenu;
    private short[] trackNames;
    private short[] carNames;
    private short[] optionItems;
    private short[] optionValues;
    private short[] equipLabels;
    private short[] leagueNames;
    /**
     * Track name ids per unlocked league. Each inner array matches the size that `getEventSize`
     * reports for that league.
     */
    private short[][] leagueTracks;
    private byte selectedLeague;
    private short[] carMenu;
    private short[] unownedCarNames;
    private short[] ownedCarNames;
    private short[] retryMenu;
    /**
     * Upgrade group (0 to 3) being browsed in states 13 and 14. It is copied from `selection` when
     * entering 13 from 12.
     */
    private byte upgradeGroup;
    private short[] upgradeGroupNames;
    private short[] upgradeGroupTitles;
    /**
     * Per group, the names of the upgrades not yet bought. Row 0 is the first level above the
     * car's current one, so an index here is offset from the full table; `currentUpgradeIndex`
     * converts it back.
     */
    private short[][] upgradeNames;
    private short[] upgradeIcons;
    /**
     * Per group, the limit values of the remaining upgrades, trimmed the same way as
     * `upgradeNames`.
     */
    private int[][] upgradeValues;
    /**
     * Car whose model is on show. `showCar` compares against it to avoid reloading the same model.
     */
    private short shownCar = 0;
    private World world;
    private World overlayWorld;
    private Group modelGroup;
    private Group overlayGroup;
    private Node carNode;
    private Group wheelGroup;
    /**
     * Yaw of the displayed car in 16.16 degrees. It is reset to 1966080 (30 degrees) when a car is
     * selected and advanced each tick while the model is visible.
     */
    private int rotation;
    /**
     * Three parts drawn in sequence: money label, money prefix and the digits of the current
     * money. Only slot 2 is rewritten when money changes.
     */
    private byte[][] moneyText;
    private byte[][] recordText;
    /**
     * Cost text per group and remaining upgrade, each made of two parts: the money prefix and the
     * cost digits.
     */
    private byte[][][][] upgradeCostTexts;
    private byte[][] priceText;
    private byte[][] placeText;
    /**
     * Per finishing position, a two-part label: a fixed string plus the 1-based row number.
     */
    private byte[][][] lapLabelTexts;
    /**
     * Per finishing position, three parts: minutes, a joining text and the seconds text. When
     * there are no whole minutes, the first two are empty.
     */
    private byte[][][] lapTimeTexts;
    private byte[][] bonusMoneyText;
    private byte[][] prizeMoneyText;
    private byte[][] totalMoneyText;
    /**
     * Zero-based page of the results table in state 26. `resultPageCount` is the number of pages
     * and `rowsPerPage` the rows on a full page.
     */
    private int resultPage;
    private int resultPageCount;
    private int rowsPerPage;
    private byte[][] pageText;
    /**
     * Value texts of the results rows, indexed like the label array in use. `resultHighlights`
     * marks the rows that hold a new record.
     */
    private byte[][][] resultValueTexts;
    private boolean[] resultHighlights;
    private byte[][] raceTimeText;
    private byte[][] statCountTexts;
    private byte[][][] statMoneyTexts;
    private byte[][] statExtraTexts;
    /**
     * Record labels for a quick race. The career list below puts three money rows in front of the
     * same three labels.
     */
    private static final short[] resultLabels = {104, 105, 106};
    private static final short[] careerResultLabels = {116, 118, 119, 104, 105, 106};
    private static final short[] equipSlotFrames = {202, 203, 204};
    private static final short[] equipTypeFrames = {205, 106};
    private static final short[] statExtraLabels = {206, 207};
    /**
     * Strings fetched from `RaceCanvas` once and reused by reference in many composite texts.
     * State 25 relies on the identity of `empty`.
     */
    private byte[] moneyPrefix = null;
    private byte[] separator = null;
    private byte[] moneyLabel = null;
    private byte[] placeLabel = null;
    private byte[] empty = null;

    /**
     * Every piece of data, text and drawing goes through the shared `RaceCanvas` instance taken
     * here.
     */
    public GameScreen() {
        model = RaceCanvas.getInstance();
    }

    /**
     * Builds the composite byte texts. The constant parts are fetched only on the first call
     * because of their null checks. The money, record and prize texts are recomputed on every call
     * because they depend on the current game values.
     */
    private void prepareTexts() {
        if (moneyPrefix == null) {
            moneyPrefix = model.getString(149).getBytes();
        }
        if (separator == null) {
            separator = model.getString(113).getBytes();
        }
        if (moneyLabel == null) {
            moneyLabel = model.getString(128).getBytes();
        }
        if (placeLabel == null) {
            placeLabel = model.getString(114).getBytes();
        }
        if (empty == null) {
            empty = new byte[0];
        }
        if (moneyText == null) {
            moneyText = new byte[3][];
        }
        // Slot order matters: `drawTexts` draws the parts one after another, and `changeState`
        // refreshes only slot 2 when entering a money state.
        moneyText[0] = moneyLabel;
        moneyText[1] = moneyPrefix;
        moneyText[2] = RaceCanvas.digitsOf(model.getMoney());
        int eventTotal;
        if ((eventTotal = model.getDuelTotal()) == 0) {
            byte[][] bs = {RaceCanvas.encodeChars("N"), separator, RaceCanvas.encodeChars("A")};
        } else {
            byte[][] bs = {RaceCanvas.digitsOf(model.getDuelsWon()), separator, RaceCanvas.digitsOf(eventTotal)};
        }
        int raceTotal;
        // With no races on record, the record shows the letters N and A around the separator
        // instead of a won/total count. Otherwise it shows races won, the separator and the race
        // total.
        if ((raceTotal = model.getRaceTotal()) == 0) {
            recordText = new byte[][]{RaceCanvas.encodeChars("N"), separator, RaceCanvas.encodeChars("A")};
        } else {
            recordText = new byte[][]{RaceCanvas.digitsOf(model.getRacesWon()), separator, RaceCanvas.digitsOf(model.getRaceTotal())};
        }
        if (priceText == null) {
            priceText = new byte[2][];
        }
        priceText[0] = moneyPrefix;
        // The price digits stay empty until a car is shown. States 19, 21 and 23 and their
        // selection changes fill slot 1.
        priceText[1] = empty;
        if (placeText == null) {
            placeText = new byte[4][];
        }
        // Slots 1 and 3 are reset to the shared `empty` array. Entering state 25 then allocates
        // fresh digit arrays, because it writes digits in place only when a slot no longer holds
        // `empty`.
        placeText[0] = placeLabel;
        placeText[1] = empty;
        placeText[2] = separator;
        placeText[3] = empty;
        if (bonusMoneyText == null) {
            bonusMoneyText = new byte[2][];
        }
        bonusMoneyText[0] = moneyPrefix;
        bonusMoneyText[1] = RaceCanvas.digitsOf(model.getBonusMoney());
        if (prizeMoneyText == null) {
            prizeMoneyText = new byte[2][];
        }
        prizeMoneyText[0] = moneyPrefix;
        prizeMoneyText[1] = RaceCanvas.digitsOf(model.getPrizeMoney());
        if (totalMoneyText == null) {
            totalMoneyText = new byte[2][];
        }
        totalMoneyText[0] = moneyPrefix;
        // The total shown with the results is bonus plus prize, computed here at the time of the
        // call.
        totalMoneyText[1] = RaceCanvas.digitsOf(model.getBonusMoney() + model.getPrizeMoney());
        if (pageText == null) {
            pageText = new byte[3][];
        }
        // Page number and page count are left empty here and filled when state 26 is entered.
        pageText[0] = RaceCanvas.emptyBytes;
        pageText[1] = separator;
        pageText[2] = RaceCanvas.emptyBytes;
    }

    /**
     * Resets the screen for a new visit and must run before `render` or `onPointer`, which index
     * the arrays built here. It then chooses the first state.
     */
    public final void update() {
        fade = 0;
        started = false;
        nextScreen = -1;
        state = -1;
        nextState = -1;
        selection = 0;
        selectedTrack = -1;
        selectedCar = -1;
        confirmNewGame = false;
        timer = 0;
        shownCar = 0;
        // `screenWidth` is stored first and then divided by 220 << 16 (14417920) in fixed point.
        // This gives the width/height ratio of the 220-pixel-high viewport used by both cameras.
        aspectRatio = FixedMath2.div((screenWidth = model.getWidth()) << 16, 14417920);
        // Three results rows per page. The six career labels make two pages and the three
        // quick-race labels make one.
        rowsPerPage = 3;
        prepareTexts();
        buildMainMenu();
        // Car name ids come in car-index order, so `carNames[i]` is the name of car i. States 5,
        // 18, 19, 21 and 23 rely on this.
        if (carNames == null || carNames.length != model.getCarCount()) {
            carNames = new short[model.getCarCount()];
        }
        for (int i = 0; i < carNames.length; i++) {
            carNames[i] = model.getCarNameId(i);
        }
        buildTrackList();
        // Four option rows but only three values. The fourth row (id 199) has no on/off value, and
        // `render` and `onPointer` treat it by checking the index against `optionValues.length`.
        if (optionItems == null || optionItems.length != 4) {
            optionItems = new short[4];
        }
        optionItems[0] = 90;
        optionItems[1] = 91;
        optionItems[2] = 92;
        optionItems[3] = 199;
        buildOptionValues();
        if (equipLabels == null || equipLabels.length != 4) {
            equipLabels = new short[4];
        }
        equipLabels[0] = 133;
        equipLabels[1] = 134;
        equipLabels[2] = 135;
        equipLabels[3] = 143;
        // Leagues up to one past the player's current league are listed, capped at the league
        // count. With current league 1 and three leagues, two are shown; with league 2 of 3, all
        // three.
        int min = Math.min(model.getLeague() + 1, model.getLeagueCount());
        if (leagueNames == null || leagueNames.length != min) {
            leagueNames = new short[min];
        }
        if (leagueTracks == null || leagueTracks.length != min) {
            leagueTracks = new short[min][];
        }
        // Each league keeps its own track list. An inner array is reused only when its size still
        // matches `getEventSize`.
        for (byte league = 0; league < min; league++) {
            leagueNames[league] = model.getEventId(league);
            byte count = model.getEventSize(league);
            if (leagueTracks[league] == null || leagueTracks[league].length != count) {
                leagueTracks[league] = new short[count];
            }
            for (byte track = 0; track < count; track++) {
                leagueTracks[league][track] = model.getEventTrackName(league, track);
            }
        }
        // Retry menu with two ids. State 31 treats id 22 as racing the last track again and the
        // other id as going back.
        retryMenu = new short[2];
        retryMenu[0] = 23;
        retryMenu[1] = 22;
        buildCarMenu();
        buildUpgradeLists();
        // Resources are preloaded with this mask and released with the same mask in `onExit`.
        model.preloadResources(33554432);
        // The main world is built only once. Its camera uses a 60-degree field of view and the
        // fixed-point aspect ratio, is placed by `applyLookAt` with 16.16 coordinates, and the
        // world is turned 30 degrees (1966080) about the Y axis.
        if (world == null) {
            Camera camera;
            (camera = new Camera()).setPerspective(60.0F, FixedMath2.toFloat(aspectRatio), 0.1F, 1000.0F);
            CameraController.applyLookAt(camera, -17694, 72090, 419430, 0, 98304, 0, -524288);
            world = new World();
            world.setOrientation(FixedMath2.toFloat(1966080), 0.0F, 1.0F, 0.0F);
            world.setActiveCamera(camera);
            world.addChild(camera);
        }
        // The loaded group 13 stays in `modelGroup` for the life of this object. The car and wheel
        // nodes are added next to it and removed again.
        if (modelGroup == null) {
            modelGroup = new Group();
            modelGroup.addChild(model.getResources().loadGroup(13));
            world.addChild(modelGroup);
        }
        // The overlay world's camera sits farther back than the main one. Its background has
        // colour clearing disabled, so rendering it in state 11 draws the car over the 2D panel
        // already on screen instead of wiping it.
        if (overlayWorld == null) {
            Camera camera;
            (camera = new Camera()).setPerspective(60.0F, FixedMath2.toFloat(aspectRatio), 0.1F, 1000.0F);
            CameraController.applyLookAt(camera, -17694, 72090, 649430, 0, 98304, 0, 0);
            Background background;
            (background = new Background()).setColorClearEnable(false);
            overlayWorld = new World();
            overlayWorld.setBackground(background);
            overlayWorld.setOrientation(FixedMath2.toFloat(1966080), 0.0F, 1.0F, 0.0F);
            overlayWorld.setActiveCamera(camera);
            overlayWorld.addChild(camera);
        }
        if (overlayGroup == null) {
            overlayGroup = new Group();
            overlayWorld.addChild(overlayGroup);
        }
        model.setFadeSpeed(197379);
        model.endTransition();
        // Setting `fade` to 100 lets `render` draw state content at once instead of the progress
        // view, as long as `isReady` also holds.
        fade = 100;
        // A preset `startPage` goes straight to that state. Otherwise the screen starts in state
        // 1.
        if (startPage != -1) {
            changeState(startPage);
        } else {
            if (model.skipIntro) {
                if (model.isCareerMode()) {
                    changeState((byte) 11);
                } else {
                    changeState((byte) 4);
                }
            }
            changeState((byte) 1);
        }
        model.requestGc(false);
    }

    /**
     * Loads a new model only when the requested car differs from the one on show. Moving back and
     * forth across a list therefore does not reload the same car.
     */
    private void showCar(short car) {
        if (car != shownCar) {
            shownCar = car;
            showCarModel(car);
        }
    }

    /**
     * Maps each quick-race slot to its track id and then to that track's name id. `trackNames[i]`
     * therefore matches `getQuickTrack(i)` used when state 6 confirms.
     */
    private void buildTrackList() {
        if (trackNames == null || trackNames.length != model.getQuickTrackCount()) {
            trackNames = new short[model.getQuickTrackCount()];
        }
        for (int i = 0; i < trackNames.length; i++) {
            byte track = model.getQuickTrack(i);
            trackNames[i] = model.getTrackNameId(track);
        }
    }

    /**
     * For the loaded car, each of the four upgrade groups lists only the levels above the current
     * one. It copies names, cost texts and limit values from the full tables starting at
     * `getUpgradeLevel`. If no car is loaded (-1), the arrays keep their earlier contents.
     */
    private void buildUpgradeLists() {
        RaceCanvas canvas = model;
        byte[] bytes = canvas.getString(149).getBytes();
        int car = canvas.getLoadedCar();
        upgradeGroupNames = canvas.getTrackNodeIds();
        upgradeGroupTitles = canvas.getTrackNodeFlags();
        upgradeIcons = canvas.getTrackNodeRefs();
        if (upgradeNames == null || upgradeNames.length != 4) {
            upgradeNames = new short[4][];
        }
        if (upgradeCostTexts == null || upgradeCostTexts.length != 4) {
            upgradeCostTexts = new byte[4][][][];
        }
        if (upgradeValues == null || upgradeValues.length != 4) {
            upgradeValues = new int[4][];
        }
        // Example: a group table of five levels with the car at level 2 gives rows for levels 2, 3
        // and 4, so three rows. At level 5 the group gets zero rows, and state 13 then shows a
        // message instead of a list.
        if (car > -1) {
            for (int group = 0; group < 4; group++) {
                int first = canvas.getUpgradeLevel(car, group);
                short[] ids = canvas.getUpgradeNames()[group];
                int[] costs = canvas.getUpgradeCosts()[group];
                int[] values = canvas.getShopItemLimits()[group];
                // The trimmed length is the table length minus the current level. The three
                // per-group arrays must share it, because `render` walks `costs` while indexing
                // `names` with the same row index.
                if (upgradeNames[group] == null || upgradeNames[group].length != values.length - first) {
                    upgradeNames[group] = new short[values.length - first];
                }
                if (upgradeCostTexts[group] == null || upgradeCostTexts[group].length != values.length - first) {
                    upgradeCostTexts[group] = new byte[values.length - first][][];
                }
                if (upgradeValues[group] == null || upgradeValues[group].length != values.length - first) {
                    upgradeValues[group] = new int[values.length - first];
                }
                int n = 0;
                // `first` walks the full-table index while `n` counts the trimmed row, so row n
                // holds table entry level + n.
                for (; first < values.length; first++) {
                    upgradeNames[group][n] = ids[first];
                    if (upgradeCostTexts[group][n] == null || upgradeCostTexts[group][n].length != 2) {
                        upgradeCostTexts[group][n] = new byte[2][];
                    }
                    upgradeCostTexts[group][n][0] = bytes;
                    upgradeCostTexts[group][n][1] = RaceCanvas.digitsOf(costs[first]);
                    upgradeValues[group][n] = values[first];
                    n++;
                }
            }
        }
    }

    /**
     * Builds the main menu ids in display order. The base count is five, plus one when the shared
     * engine is ready and one when a saved career exists. With neither, the rows are 31, 33, 34,
     * 36 and 37; with both there are seven.
     */
    private void buildMainMenu() {
        int count = 5;
        boolean hasExtra;
        if (hasExtra = RaceCanvas.isSharedReady()) {
            count++;
        }
        if (model.hasSavedCareer()) {
            count++;
        }
        if (mainMenu == null || mainMenu.length != count) {
            mainMenu = new short[count];
        }
        int n = 0;
        mainMenu[n++] = 31;
        // The saved-career row is put second, right after 31, so `selection` 1 picks it when it
        // exists.
        if (model.hasSavedCareer()) {
            mainMenu[n++] = 32;
        }
        mainMenu[n++] = 33;
        mainMenu[n++] = 34;
        // Id 1 makes `onPointer` call `updateSharedEngine` instead of changing state.
        if (hasExtra) {
            mainMenu[n++] = 1;
        }
        mainMenu[n++] = 36;
        mainMenu[n] = 37;
    }

    /**
     * Builds the garage menu: 152 first, 154 only while unowned cars remain and 151 only when more
     * than one car is owned. It also refreshes the name lists of owned and unowned cars in the
     * order `getOwnedCar` and `getUnownedCar` return.
     */
    private void buildCarMenu() {
        int n = 0;
        if (model.getOwnedCarCount() > 1 && model.getOwnedCarCount() < model.getCarCount()) {
            carMenu = new short[3];
        } else {
            carMenu = new short[2];
        }
        carMenu[n++] = 152;
        if (model.getOwnedCarCount() < model.getCarCount()) {
            carMenu[n++] = 154;
        }
        if (model.getOwnedCarCount() > 1) {
            carMenu[n] = 151;
        }
        int count = model.getCarCount() - model.getOwnedCarCount();
        if (unownedCarNames == null || unownedCarNames.length != count) {
            unownedCarNames = new short[count];
        }
        for (byte i = 0; i < unownedCarNames.length; i++) {
            unownedCarNames[i] = model.getCarNameId(model.getUnownedCar(i));
        }
        if (ownedCarNames == null || ownedCarNames.length != model.getOwnedCarCount()) {
            ownedCarNames = new short[model.getOwnedCarCount()];
        }
        for (byte i = 0; i < ownedCarNames.length; i++) {
            ownedCarNames[i] = model.getCarNameId(model.getOwnedCar(i));
        }
    }

    /**
     * Builds one value id per toggle, in the order of the first three option rows (sound,
     * vibration, tips): 93 when on, 94 when off.
     */
    private void buildOptionValues() {
        if (optionValues == null || optionValues.length != 3) {
            optionValues = new short[3];
        }
        optionValues[0] = model.isSoundEnabled() ? (short) 93 : (short) 94;
        optionValues[1] = model.isVibrationEnabled() ? (short) 93 : (short) 94;
        optionValues[2] = model.tipsOn ? (short) 93 : (short) 94;
    }

    /**
     * Starts loading the new car and detaches the old nodes. `updateModel` or state 11's tick then
     * attaches the new ones once `isModelLoaded` reports true.
     */
    private void showCarModel(int car) {
        model.loadCarModel(car);
        removeCarModel();
    }

    /**
     * Removes the car and wheel nodes from both groups, because state 11 attaches them to the
     * overlay group and other states to the main group. M3G ignores a `removeChild` call for a
     * node that is not a child. Clearing the fields is what makes the tick code fetch the new
     * nodes.
     */
    private void removeCarModel() {
        if (carNode != null) {
            modelGroup.removeChild(carNode);
            overlayGroup.removeChild(carNode);
        }
        if (wheelGroup != null) {
            modelGroup.removeChild(wheelGroup);
            overlayGroup.removeChild(wheelGroup);
        }
        carNode = null;
        wheelGroup = null;
        model.startCarNode();
    }

    public final void onEnter() {
    }

    /**
     * Releases resources with the same mask `update` preloaded and detaches the car from the main
     * group before asking for garbage collection.
     */
    public final void onExit() {
        model.releaseResources(33554432);
        if (modelGroup != null) {
            if (carNode != null) {
                modelGroup.removeChild(carNode);
                carNode = null;
            }
            if (wheelGroup != null) {
                modelGroup.removeChild(wheelGroup);
                wheelGroup = null;
            }
        }
        model.requestGc(false);
    }

    /**
     * Per-tick update. `elapsed` is in milliseconds and is passed on to the canvas, the frame
     * animations and the car rotation.
     */
    public final void onKey(int elapsed) {
        model.update(elapsed);
        switch (state) {
            case 2:
                // The countdown only moves while positive. `requestState` is called once, on the
                // tick that crosses zero.
                if (timer > 0) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        requestState((byte) 3);
                    }
                }
                break;
            case 3:
                if (timer > 0) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        int logo;
                        // While the `getSettingLevel` counter is below 3, it is incremented and
                        // screen 34 shown. From 3 on, the main menu follows directly.
                        if ((logo = model.getSettingLevel()) < 3) {
                            model.setSettingLevel(logo + 1);
                            requestState((byte) 34);
                        } else {
                            requestState((byte) 4);
                        }
                    }
                }
                break;
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
                model.getFrameSource().update(elapsed);
                break;
            case 5:
            case 12:
            case 13:
            case 17:
            case 18:
            case 23:
            case 24:
                // In the upgrade list, the confirm softkey is offered only when rows remain and
                // the selected row's cost, looked up by its full-table index, is within the
                // player's money.
                if (state == 13) {
                    int index = currentUpgradeIndex();
                    if (upgradeNames[upgradeGroup].length != 0 && model.getMoney() >= model.getUpgradeCosts()[upgradeGroup][index]) {
                        model.setSoftkeys(3, 6);
                    } else {
                        model.setSoftkeys(3, 0);
                    }
                }
                model.getFrameSource().update(elapsed);
                updateModel(elapsed);
                break;
            case 11:
                // State 11 shows the car through the overlay world, so the nodes go into
                // `overlayGroup`. After that they are rotated at 2949 (about 0.045 degrees) per
                // millisecond: 50 ms adds 2.25 degrees, a full second about 45.
                if (carNode == null && model.isModelLoaded()) {
                    carNode = model.getCarNode();
                    overlayGroup.addChild(carNode);
                    wheelGroup = model.getWheelGroup();
                    overlayGroup.addChild(wheelGroup);
                } else if (carNode != null && carNode.isRenderingEnabled() && model.isModelLoaded()) {
                    rotation += FixedMath2.multiply(elapsed << 16, 2949);
                    overlayGroup.setOrientation(FixedMath2.toFloat(rotation), 0.0F, 1.0F, 0.0F);
                }
                model.getFrameSource().update(elapsed);
                model.update(elapsed);
                break;
            case 14:
            case 20:
            case 22:
            case 29:
                updateModel(elapsed);
                break;
            case 19:
            case 21:
                // Only states 19 and 21 reach this case, so the test comes down to whether the
                // player can pay the shown car's price. That decides whether the confirm softkey
                // appears.
                if (state != 21 && state != 19 || model.getMoney() >= model.getCarPrice(shownCar)) {
                    model.setSoftkeys(3, 6);
                } else {
                    model.setSoftkeys(3, 0);
                }
                model.getFrameSource().update(elapsed);
                updateModel(elapsed);
                break;
            case 34:
                // Unlike states 2 and 3, this countdown is not guarded by `timer > 0`. It fires on
                // the first tick where it reaches zero or below.
                timer -= elapsed;
                if (timer <= 0) {
                    requestState((byte) 4);
                }
                break;
            default:
                break;
        }
        // State 32 only waits for its fade. When it ends, the chosen track is stored and state 33
        // switches to screen 1.
        if (state == 32 && model.isFadeDone()) {
            model.setLastTrack(selectedTrack);
            nextScreen = 1;
            changeState((byte) 33);
        }
    }

    /**
     * Turns a row of the trimmed upgrade list into an index of the full tables. Full length minus
     * trimmed length equals the car's current level. Example: five levels, three remaining rows,
     * selection 1 gives 1 + 5 - 3 = 3.
     */
    private int currentUpgradeIndex() {
        return selection + model.getUpgradeNames()[upgradeGroup].length - upgradeNames[upgradeGroup].length;
    }

    /**
     * On the first tick after loading, the nodes are attached to the main group and the method
     * returns, so rotation starts on the next tick. Later ticks turn `modelGroup` like state 11
     * turns the overlay.
     */
    private void updateModel(int elapsed) {
        if (carNode == null && model.isModelLoaded()) {
            carNode = model.getCarNode();
            modelGroup.addChild(carNode);
            wheelGroup = model.getWheelGroup();
            modelGroup.addChild(wheelGroup);
            return;
        }
        if (carNode != null && carNode.isRenderingEnabled() && model.isModelLoaded()) {
            rotation += FixedMath2.multiply(elapsed << 16, 2949);
            modelGroup.setOrientation(FixedMath2.toFloat(rotation), 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Draws the current state only when the canvas is ready and the fade is complete. States 1 and
     * 2 are drawn regardless. In every other case the background and the fade progress are drawn.
     */
    public final void render(Graphics graphics) {
        if (isReady() && fade >= 100 || state == 2 || state == 1) {
            switch (state) {
                case 1: {
                    model.getFrameSource().drawFrame(graphics, 64, 0, 0, 0);
                    int centerX = model.getCenterX();
                    int centerY = model.getCenterY();
                    // The box is the text width plus 10. A black border of 5 pixels on each side
                    // is filled first, then the inner box in frame 14's colour. Both are centred
                    // on the screen centre, 20 pixels high inside.
                    int width = model.measureString(45, model.getFont(1)) + 10;
                    int left = centerX - (width >> 1);
                    int top = centerY - 10;
                    graphics.setColor(0);
                    graphics.fillRect(left - 5, top - 5, width + 10, 30);
                    model.getFrameSource().drawFrame(graphics, 14);
                    graphics.fillRect(left, top, width, 20);
                    model.drawText(graphics, 45, model.getFont(1), model.getCenterX(), model.getCenterY(), 3);
                    model.paintPanelText(graphics);
                    return;
                }
                case 2: {
                    model.getFrameSource().drawFrame(graphics, 0);
                    graphics.fillRect(0, 0, model.getWidth(), model.getHeight());
                    model.getFrameSource().drawFrame(graphics, 0, 0, model.getCenterX(), model.getCenterY());
                    return;
                }
                case 3: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, model.getWidth(), model.getHeight());
                    model.getFrameSource().drawFrame(graphics, 109, 0, model.getCenterX(), model.getCenterY());
                    model.paintPanelText(graphics);
                    return;
                }
                case 4: {
                    if (confirmNewGame) {
                        drawBackground(graphics);
                        drawDialog(graphics, 33);
                        model.paintPanelText(graphics);
                        break;
                    }
                    drawMenuBackground(graphics);
                    int width = RaceCanvas.panelWidth;
                    // Half the list height: 11 pixels per row plus 15 of padding, halved (the
                    // shift applies after the additions). Five rows give (55 + 15) >> 1 = 35, so
                    // the list starts 35 pixels above the centre.
                    int halfHeight = mainMenu.length * 11 + 10 + 5 >> 1;
                    int top = model.getCenterY() - halfHeight;
                    model.drawSelectListFull(graphics, 0, top, mainMenu, selection, width, 11, 5, 5, 5, 5, 25, true);
                    model.paintPanelText(graphics);
                    return;
                }
                case 5: {
                    renderCar(graphics, true);
                    drawTitle(graphics, (short) 147);
                    drawCaption(graphics, carNames[selection], true);
                    drawCarStats(graphics, false, false);
                    model.paintPanelText(graphics);
                    return;
                }
                case 6: {
                    drawBackground(graphics);
                    drawTitle(graphics, (short) 148);
                    // The track list is centred the same way with 12-pixel rows and shows at most
                    // eight rows per page.
                    int halfHeight = trackNames.length * 12 + 10 + 5 >> 1;
                    int top = model.getCenterY() - halfHeight;
                    model.drawPagedList(graphics, 0, top, trackNames, 8, selection, 144, 12, 5, 5, 5, 5, 16, true);
                    model.paintPanelText(graphics);
                    return;
                }
                case 7: {
                    drawMenuBackground(graphics);
                    FrameSource frames;
                    // The option panel is as wide as frame 100. It draws a header strip, then one
                    // 13-pixel row per item and a closing frame 3 pixels up from the last step.
                    int width = (frames = model.getFrameSource()).frameWidth(100, 0);
                    int left = model.getWidth() - width >> 1;
                    int textX = left + 5 + 2;
                    BitmapFont font = model.getFont(1);
                    int centerX = model.getCenterX();
                    int y = 51;
                    frames.drawFrame(graphics, 0);
                    graphics.fillRect(left, 51, width, 16);
                    model.drawText(graphics, 34, model.getFont(3), textX, 59, 6);
                    y += 22;
                    for (int i = 0; i < optionItems.length; i++) {
                        frames.drawFrame(graphics, 101, 0, centerX, y);
                        if (i == selection) {
                            frames.drawFrame(graphics, 73, 0, centerX + 56, y);
                        }
                        int textWidth;
                        // Rows with a value leave room for the value box on the right (width -
                        // 64). The last row, which has none, gets width - 29 for its text.
                        if (i < optionValues.length) {
                            textWidth = width - 64;
                        } else {
                            textWidth = width - 29;
                        }
                        if (i == selection) {
                            model.drawAnimText(0, graphics, optionItems[i], font, centerX - 54, y, textWidth, 6);
                        } else {
                            // Unselected text is clipped to its column so a long label cannot run
                            // into the value box. The previous clip is saved and put back
                            // afterwards. The selected row scrolls its text with `drawAnimText`
                            // instead.
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            graphics.setClip(centerX - 54, clipY, textWidth, clipHeight);
                            model.drawText(graphics, optionItems[i], font, centerX - 54, y, 6);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        if (i < optionValues.length) {
                            frames.drawFrame(graphics, 102, 0, centerX + 46, y);
                            model.drawText(graphics, optionValues[i], font, centerX + 46, y, 10);
                        }
                        y += 13;
                    }
                    y -= 3;
                    frames.drawFrame(graphics, 100, 0, centerX, y);
                    model.paintPanelText(graphics);
                    return;
                }
                case 9: {
                    drawBackground(graphics);
                    model.drawText(graphics, 37);
                    model.paintPanelText(graphics);
                    return;
                }
                case 10: {
                    drawBackground(graphics);
                    model.drawText(graphics, 36);
                    model.paintPanelText(graphics);
                    return;
                }
                // Career hub: money, record and car name are drawn in rows 11 pixels apart, and
                // the car is rendered through the overlay world rather than `renderCar`.
                case 11: {
                    drawBackground(graphics);
                    drawTitle(graphics, (short) 127);
                    BitmapFont font = model.getFont(1);
                    int centerX = model.getCenterX();
                    int left = centerX - 72;
                    int right = centerX + 72;
                    model.getFrameSource().drawFrame(graphics, 67, 0, centerX, 70);
                    RaceCanvas.drawTexts(graphics, moneyText, font, left, 27, 20);
                    model.drawText(graphics, 129, font, left, 38, 20);
                    RaceCanvas.drawTexts(graphics, recordText, font, right, 38, 24);
                    model.drawText(graphics, 132, font, left, 49, 20);
                    int width = RaceCanvas.panelWidth + 13;
                    model.drawAnimText(1, graphics, model.getCarNameId(model.getLoadedCar()), font, left, 60, width, 20);
                    renderOverlay(graphics);
                    model.drawText(graphics, 0, 121, equipLabels, selection);
                    model.paintPanelText(graphics);
                    return;
                }
                case 12:
                case 13:
                case 14: {
                    BitmapFont font = model.getFont(1);
                    FrameSource frames = model.getFrameSource();
                    renderCar(graphics, true);
                    drawMoney(graphics);
                    // State 12 shows the four upgrade group icons 38 pixels apart, starting 57
                    // pixels left of centre, and marks the selected one. States 13 and 14 show the
                    // rows of the chosen group.
                    if (state == 12) {
                        drawTitle(graphics, (short) 133);
                        drawCaption(graphics, upgradeGroupNames[selection], true);
                        for (int i = 0; i < 4; i++) {
                            int left = model.getCenterX() - 57;
                            frames.drawFrame(graphics, upgradeIcons[i], 0, left + i * 38, 60);
                            if (i == selection) {
                                frames.drawFrame(graphics, 119, 0, left + i * 38, 60);
                            }
                        }
                    } else {
                        drawTitle(graphics, (short) 133);
                        drawCaption(graphics, upgradeGroupTitles[upgradeGroup], false);
                        int centerX = model.getCenterX();
                        short[] names = upgradeNames[upgradeGroup];
                        byte[][][] costs;
                        // An empty row list means every level of the group is bought. The text
                        // prepared on entry to 13 is drawn instead of the list.
                        if ((costs = upgradeCostTexts[upgradeGroup]).length == 0) {
                            model.drawText(graphics, font, 10, centerX, 60, 17);
                        } else {
                            int left = centerX - 74;
                            int right = centerX + 74;
                            int y = 53;
                            for (int i = 0; i < costs.length; i++) {
                                model.getFrameSource().drawFrame(graphics, 98, 0, centerX, y);
                                model.drawText(graphics, names[i], model.getFont(1), left, y - 3, 36);
                                RaceCanvas.drawTexts(graphics, costs[i], model.getFont(1), right, y - 3, 40);
                                if (i == selection) {
                                    model.getFrameSource().drawFrame(graphics, 121, 0, centerX, y);
                                }
                                y += 13;
                            }
                            // The stat bar previews the level reached by buying the selected row:
                            // its full-table index plus one.
                            int level = currentUpgradeIndex() + 1;
                            int barY = y;
                            int rating = model.getStatValue(shownCar, upgradeGroup, level);
                            drawStatBar(graphics, barY, upgradeGroupNames[upgradeGroup], level, rating, true);
                            if (state == 14) {
                                y += 13;
                                // The confirmation box is 8 pixels per prepared line plus 4 high.
                                // It is centred vertically in the space between the list and 17
                                // pixels above the screen bottom.
                                int boxHeight = (model.getLineCount() << 3) + 4;
                                int boxX = centerX - 75;
                                int boxY = y + (model.getHeight() - y - 17 - boxHeight >> 1);
                                graphics.setColor(0);
                                graphics.fillRect(boxX - 5, boxY - 5, 160, boxHeight + 10);
                                model.getFrameSource().drawFrame(graphics, 14);
                                graphics.fillRect(boxX, boxY, 150, boxHeight);
                                model.drawText(graphics, font, 8, model.getCenterX(), boxY + (boxHeight >> 1), 3);
                            }
                        }
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 15: {
                    drawBackground(graphics);
                    drawTitle(graphics, (short) 135);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    int count = Math.min(model.getLeague() + 1, model.getLeagueCount());
                    // One row per unlocked league, 39 pixels apart from y = 59. Only the selected
                    // name scrolls; the others are drawn plainly.
                    for (int i = 0; i < count; i++) {
                        frames.drawFrame(graphics, model.getLeagueIcon((byte) i), 0, 9, 59 + i * 39);
                        if (i == selection) {
                            model.drawAnimText(0, graphics, leagueNames[i], font, 9, 59 + i * 39, 120, 6);
                        } else {
                            model.drawText(graphics, leagueNames[i], font, 9, 59 + i * 39, 6);
                        }
                        if (i == selection) {
                            frames.drawFrame(graphics, 4, 0, 9, 59 + i * 39);
                        }
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 16: {
                    drawBackground(graphics);
                    drawTitle(graphics, (short) 135);
                    int left = model.getCenterX() - 73;
                    model.getFrameSource().drawFrame(graphics, model.getLeagueBanner(selectedLeague), 0, model.getCenterX(), 40);
                    model.drawText(graphics, 136, model.getFont(3), left, 40, 6);
                    model.drawText(graphics, 0, 65, leagueTracks[selectedLeague], selection);
                    int y = 75;
                    // A marker frame is drawn beside each track that `isOwned` reports for this
                    // league, one `rowHeight` step per track.
                    for (byte track = 0; track < (byte) leagueTracks[selectedLeague].length; track++) {
                        if (model.isOwned(selectedLeague, track)) {
                            model.getFrameSource().drawFrame(graphics, 60, 0, left, y);
                        }
                        y += RaceCanvas.rowHeight;
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 17: {
                    renderCar(graphics, false);
                    drawTitle(graphics, (short) 134);
                    // Lifts the menu so that it sits above the centre by one row per item beyond
                    // the first, plus the canvas's padding values.
                    int top = model.getCenterY() - (carMenu.length - 1) * RaceCanvas.rowHeight - RaceCanvas.pad - RaceCanvas.columns;
                    model.drawText(graphics, 0, top, carMenu, selection);
                    model.paintPanelText(graphics);
                    return;
                }
                case 18: {
                    renderCar(graphics, true);
                    drawTitle(graphics, carMenu[0]);
                    boolean multi = model.getOwnedCarCount() > 1;
                    drawCaption(graphics, carNames[shownCar], multi);
                    drawCarStats(graphics, false, true);
                    model.paintPanelText(graphics);
                    return;
                }
                case 19:
                case 21: {
                    renderCar(graphics, true);
                    drawTitle(graphics, (short) 150);
                    drawCaption(graphics, carNames[shownCar], true);
                    drawCarStats(graphics, true, true);
                    drawMoney(graphics);
                    // When the shown car costs more than the player has, frame 57 is drawn at
                    // mid-width and about 63% (41288/65536) of the screen height.
                    if (model.getMoney() < model.getCarPrice(shownCar)) {
                        int middleX = model.getWidth() >> 1;
                        int middleY = FixedMath2.multiply(model.getHeight() << 16, 41288) >> 16;
                        model.getFrameSource().drawFrame(graphics, 57, 0, middleX, middleY);
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                // While the canvas is scrolling, only the car is drawn and the dialog waits. The
                // case then leaves through the common return below.
                case 20:
                case 22:
                    renderCar(graphics, true);
                    if (!model.isScrolling()) {
                        drawDialog(graphics, 150);
                        return;
                    }
                    break;
                case 23: {
                    renderCar(graphics, true);
                    drawTitle(graphics, (short) 151);
                    drawCaption(graphics, carNames[shownCar], true);
                    drawCarStats(graphics, true, true);
                    drawMoney(graphics);
                    model.paintPanelText(graphics);
                    return;
                }
                case 24:
                    renderCar(graphics, true);
                    if (!model.isScrolling()) {
                        drawDialog(graphics, 151);
                        return;
                    }
                    break;
                case 25: {
                    drawBackground(graphics);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    int[] lapTimes;
                    // Without finish times, a single row holds a message, and the box width
                    // follows that message's width plus 10. Otherwise there is one 11-pixel row
                    // per finisher in a 146-pixel-wide box.
                    int rows = (lapTimes = model.getFinishTimes()) == null ? 1 : lapTimes.length;
                    int listHeight = rows * 11;
                    int innerWidth = 146;
                    if (lapTimes == null) {
                        innerWidth = model.measureString(189, font) + 10;
                    }
                    int boxWidth = innerWidth + 10;
                    // The box is the 16-pixel header, the rows and an 8-pixel bottom edge, centred
                    // vertically. The side and bottom edges are filled separately from the inner
                    // area, which uses frame 2's colour.
                    int top = model.getHeight() - (listHeight + 16 + 8) >> 1;
                    int listTop = top + 16;
                    int bottom = listTop + listHeight;
                    int left = model.getCenterX() - (innerWidth >> 1) - 5;
                    int innerLeft = left + 5;
                    int right = innerLeft + innerWidth;
                    int labelX = innerLeft + 6;
                    int timeX = right - 21;
                    frames.drawFrame(graphics, 0);
                    graphics.fillRect(left, top, boxWidth, 16);
                    graphics.fillRect(left, listTop, 5, listHeight);
                    graphics.fillRect(right, listTop, 5, listHeight);
                    graphics.fillRect(left, bottom, boxWidth, 8);
                    frames.drawFrame(graphics, 2);
                    graphics.fillRect(innerLeft, listTop, innerWidth, listHeight);
                    if (lapTimes == null) {
                        model.drawText(graphics, 189, font, model.getCenterX(), listTop + 3 + 2, 3);
                    } else {
                        RaceCanvas.drawTexts(graphics, placeText, model.getFont(3), right - 2, top + 8, 10);
                        for (int i = 0; i < lapTimes.length; i++) {
                            // The row at the player's finishing position gets a highlight frame
                            // behind it.
                            if (i == model.getPlace()) {
                                frames.drawFrame(graphics, 77, 0, left, listTop + i * 11);
                            }
                            int y = listTop + i * 11 + 3;
                            RaceCanvas.drawTexts(graphics, lapLabelTexts[i], font, labelX, y, 20);
                            RaceCanvas.drawTexts(graphics, lapTimeTexts[i], font, timeX, y, 24);
                        }
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 26: {
                    drawBackground(graphics);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    BitmapFont titleFont = model.getFont(3);
                    short[] labels;
                    // Rows on the last page: the remainder of labels over rows per page, or a full
                    // page when the remainder is zero. Six labels give 3; four would give 1.
                    int lastPageRows = (labels = model.isCareerMode() ? careerResultLabels : resultLabels).length % rowsPerPage == 0
                            ? rowsPerPage : labels.length % rowsPerPage;
                    // Only the last page may be short. Earlier pages always show `rowsPerPage`
                    // rows.
                    int rows = resultPage == resultPageCount - 1 ? lastPageRows : rowsPerPage;
                    int rowHeight = frames.frameHeight(110, 0);
                    int rowWidth = frames.frameWidth(110, 0);
                    int listHeight = rows * rowHeight;
                    int headerHeight;
                    // Box height is the header frame, the rows, a 21-pixel footer and an 8-pixel
                    // bottom edge. Text positions come from the offset points of frames 61 and
                    // 110.
                    int boxHeight = (headerHeight = frames.frameHeight(61, 0)) + listHeight + 21 + 8;
                    int boxWidth = rowWidth + 10;
                    int top;
                    int listTop = (top = model.getHeight() - boxHeight >> 1) + headerHeight;
                    int left;
                    int innerLeft;
                    int centerX = (innerLeft = (left = model.getWidth() - boxWidth >> 1) + 5) + (rowWidth >> 1);
                    int titleY = top + frames.frameOffsetY(61, 0, 0);
                    int trackY = top + frames.frameOffsetY(61, 0, 1);
                    int timeY = top + frames.frameOffsetY(61, 0, 2);
                    int pageX;
                    int okX = (pageX = innerLeft + rowWidth - 26) - 26;
                    int footerY = listTop + listHeight + 21 - 9;
                    int labelX = centerX + frames.frameOffsetX(110, 0, 0);
                    int valueX = centerX + frames.frameOffsetX(110, 0, 1);
                    int labelY = listTop + frames.frameOffsetY(110, 0, 0);
                    int valueY = listTop + frames.frameOffsetY(110, 0, 1);
                    frames.drawFrame(graphics, 61, 0, centerX, top);
                    frames.drawFrame(graphics, 0);
                    graphics.fillRect(left, listTop, 5, listHeight + 21);
                    graphics.fillRect(innerLeft + rowWidth, listTop, 5, listHeight + 21);
                    graphics.fillRect(left, listTop + listHeight + 21, boxWidth, 8);
                    frames.drawFrame(graphics, 14);
                    graphics.fillRect(innerLeft, listTop + listHeight, rowWidth, 21);
                    model.drawText(graphics, 103, font, centerX, titleY, 17);
                    model.drawText(graphics, model.getTrackNameId(model.getLastTrack()), titleFont, centerX, trackY, 17);
                    model.drawAnimLines(0, graphics, raceTimeText, font, centerX, timeY, valueX - labelX, 17);
                    RaceCanvas.drawTexts(graphics, pageText, titleFont, pageX, footerY, 3);
                    model.drawText(graphics, 112, titleFont, okX, footerY, 10);
                    // Left and right arrows appear only when an earlier or a later page exists.
                    if (resultPage > 0) {
                        frames.drawFrame(graphics, 104, 0, pageX - 16, footerY);
                    }
                    if (resultPage < resultPageCount - 1) {
                        frames.drawFrame(graphics, 103, 0, pageX + 16, footerY);
                    }
                    for (int i = 0; i < rows; i++) {
                        // Row i of page p shows label p * rowsPerPage + i. `resultHighlights` and
                        // `resultValueTexts` must therefore line up with `labels`.
                        int index = i + rowsPerPage * resultPage;
                        frames.drawFrame(graphics, resultHighlights[index] ? 111 : 110, 0, centerX, listTop + i * rowHeight);
                        model.drawText(graphics, labels[index], font, labelX, labelY + i * rowHeight, 20);
                        RaceCanvas.drawTexts(graphics, resultValueTexts[index], font, valueX, valueY + i * rowHeight, 24);
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 27: {
                    drawBackground(graphics);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    BitmapFont titleFont = model.getFont(3);
                    int centerX;
                    int left = (centerX = model.getCenterX()) - 75;
                    int bottomBoxY;
                    int nextY = (bottomBoxY = model.getHeight() - 32) - 32;
                    byte league = model.getCurrentLeague();
                    int titleY = 9 + frames.frameOffsetY(113, 0, 0);
                    int textY = 9 + frames.frameOffsetY(113, 0, 1);
                    int nextTitleY = bottomBoxY + frames.frameOffsetY(114, 0, 0);
                    frames.drawFrame(graphics, 113, 0, centerX, 9);
                    // The icon frames of the finished league and the next one come from `keyMapB`
                    // at twice the league index. That is why `leagueNames[league + 1]` must exist
                    // when this state is shown.
                    frames.drawFrame(graphics, KeyMaps.keyMapB[league << 1], 0, left, 59);
                    model.drawText(graphics, 137, titleFont, centerX, titleY, 17);
                    model.drawText(graphics, font, 9, centerX, textY, 17);
                    model.drawText(graphics, leagueNames[league], font, left, 59, 6);
                    frames.drawFrame(graphics, 114, 0, centerX, bottomBoxY);
                    frames.drawFrame(graphics, KeyMaps.keyMapB[league + 1 << 1], 0, left, nextY);
                    model.drawText(graphics, 139, titleFont, centerX, nextTitleY, 17);
                    model.drawText(graphics, leagueNames[league + 1], font, left, nextY, 6);
                    model.paintPanelText(graphics);
                    return;
                }
                case 28: {
                    drawBackground(graphics);
                    int boxWidth = model.getWidth() - 20;
                    int boxHeight = model.getHeight() - 50;
                    int left = (model.getWidth() >> 1) - (boxWidth >> 1);
                    int top = (model.getHeight() >> 1) - (boxHeight >> 1);
                    int textWidth = boxWidth - 10 - 10;
                    BitmapFont font;
                    int lineHeight = (font = model.getFont(1)).getHeight() + 4;
                    int centerX;
                    int resultX = centerX = model.getWidth() >> 1;
                    model.getHeight();
                    int bottomX = centerX;
                    int bottomY = model.getHeight() - 25 - 5 - 5;
                    model.getFrameSource().drawFrame(graphics, 0);
                    graphics.fillRect(left, top, boxWidth, boxHeight);
                    model.getFrameSource().drawFrame(graphics, 14);
                    graphics.fillRect(left + 5, top + 5, boxWidth - 10, boxHeight - 10);
                    // The first prepared text is drawn from y = 35 downwards and the second from
                    // the bottom point upwards. The result line is then centred in the space left
                    // between them.
                    model.prepareText(208, font, textWidth);
                    model.drawText(graphics, font, lineHeight, centerX, 35, 17);
                    int topTextHeight = model.getLineCount() * lineHeight;
                    model.prepareText(209, font, textWidth);
                    model.drawText(graphics, font, lineHeight, bottomX, bottomY, 33);
                    int bottomTextHeight = model.getLineCount() * lineHeight;
                    // Example: on a 208-pixel screen the bottom point is 173. With a 30-pixel top
                    // text and a 20-pixel bottom text, the free space runs from 65 to 153 and the
                    // line sits at 65 + 44 = 109.
                    int resultY = topTextHeight + 35 + (model.getHeight()
                            - (model.getHeight() - bottomY + bottomTextHeight) - (topTextHeight + 35) >> 1);
                    model.getFrameSource().drawFrame(graphics, 3);
                    graphics.fillRect(15, resultY - 2, boxWidth - 10, lineHeight);
                    // The result string is picked by the player's league: 1 and 2 have their own
                    // strings, and any other value gets the third.
                    switch (model.getLeague()) {
                        case 1:
                            model.drawText(graphics, 210, font, resultX, resultY, 17);
                            break;
                        case 2:
                            model.drawText(graphics, 211, font, resultX, resultY, 17);
                            break;
                        default:
                            model.drawText(graphics, 212, font, resultX, resultY, 17);
                            break;
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 29: {
                    renderCar(graphics, true);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    BitmapFont titleFont = model.getFont(3);
                    int centerX = model.getCenterX();
                    int titleY = 6 + frames.frameOffsetY(81, 0, 0);
                    int subtitleY = 6 + frames.frameOffsetY(81, 0, 1);
                    int bottom;
                    int textY = (bottom = model.getHeight() - 18) + frames.frameOffsetY(80, 0, 0);
                    frames.drawFrame(graphics, 81, 0, centerX, 6);
                    model.drawText(graphics, 137, titleFont, centerX, titleY, 17);
                    model.drawText(graphics, 140, titleFont, centerX, subtitleY, 17);
                    frames.drawFrame(graphics, 80, 0, centerX, bottom);
                    model.drawText(graphics, font, 9, centerX, textY - 10, 17);
                    model.paintPanelText(graphics);
                    return;
                }
                case 30: {
                    drawBackground(graphics);
                    FrameSource frames = model.getFrameSource();
                    BitmapFont font = model.getFont(1);
                    BitmapFont titleFont = model.getFont(3);
                    int centerX = model.getCenterX();
                    int titleY = 6 + frames.frameOffsetY(79, 0, 0);
                    int countX = centerX + frames.frameOffsetX(79, 0, 1);
                    int countY = 6 + frames.frameOffsetY(79, 0, 1);
                    int moneyX = centerX + frames.frameOffsetX(79, 0, 2);
                    int moneyY = 6 + frames.frameOffsetY(79, 0, 2);
                    int valueX = centerX + frames.frameOffsetX(79, 0, 3);
                    int extraY = 6 + frames.frameOffsetY(79, 0, 3);
                    frames.drawFrame(graphics, 79, 0, centerX, 6);
                    model.drawText(graphics, 142, titleFont, centerX, titleY, 17);
                    // Three count rows 11 pixels apart, then two money rows and two extra rows 10
                    // pixels apart. Label and value columns come from the offset points of frame
                    // 79.
                    for (int i = 0; i < equipSlotFrames.length; i++) {
                        model.drawText(graphics, equipSlotFrames[i], font, countX, countY + i * 11, 20);
                        RaceCanvas.drawTexts(graphics, statCountTexts[i], font, valueX, countY + i * 11, 24);
                    }
                    for (int i = 0; i < equipTypeFrames.length; i++) {
                        model.drawText(graphics, equipTypeFrames[i], font, moneyX, moneyY + i * 10, 20);
                        RaceCanvas.drawTexts(graphics, statMoneyTexts[i], font, valueX, moneyY + i * 10, 24);
                    }
                    for (int i = 0; i < statExtraLabels.length; i++) {
                        model.drawText(graphics, statExtraLabels[i], font, moneyX, extraY + i * 10, 20);
                        // The first extra row draws the owned-car count. The second draws a
                        // scrolling entry from `codeTable` chosen by `getBestIndex`, 10 pixels
                        // lower.
                        if (i == 0) {
                            RaceCanvas.drawTexts(graphics, statExtraTexts[i], font, valueX, extraY + i * 10 + (i == 1 ? 10 : 0), 24);
                        } else {
                            model.drawAnimText(i, graphics, Tables.codeTable[model.getBestIndex()], font, valueX, extraY + i * 10 + (i == 1 ? 10 : 0), 150, 24);
                        }
                    }
                    model.paintPanelText(graphics);
                    return;
                }
                case 31: {
                    drawBackground(graphics);
                    drawTitle(graphics, (short) 101);
                    int top = model.getCenterY() - RaceCanvas.rowHeight - RaceCanvas.pad - RaceCanvas.columns;
                    model.drawText(graphics, 0, top, retryMenu, selection);
                    int captionY = top - 23;
                    model.getFrameSource().drawFrame(graphics, 112, 0, model.getCenterX(), captionY);
                    model.drawText(graphics, 120, model.getFont(1), model.getCenterX(), captionY, 3);
                    model.paintPanelText(graphics);
                    return;
                }
                case 34: {
                    // The 0xFF000000 colour gives a black background for the prepared message in
                    // state 34.
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, model.getWidth(), model.getHeight());
                    model.drawText(graphics, model.getFont(1), 10, model.getCenterX(), model.getCenterY(), 3);
                    return;
                }
                case 35:
                    drawBackground(graphics);
                    drawDialog(graphics, 20);
                    break;
                case 36:
                    drawBackground(graphics);
                    drawDialog(graphics, 199);
                    return;
                default:
                    break;
            }
            return;
        }
        // Shown while the canvas is not ready or the fade has not reached 100: the menu background
        // with the fade value passed to `drawProgress`.
        drawBackground(graphics);
        model.drawProgress(graphics, fade);
    }

    private void drawBackground(Graphics graphics) {
        model.getFrameSource().drawFrame(graphics, 64, 0, 0, 0);
    }

    /**
     * Draws the title bar frame and its string centred at y = 14 with font 3.
     */
    private void drawTitle(Graphics graphics, short text) {
        model.getFrameSource().drawFrame(graphics, 112, 0, model.getCenterX(), 14);
        model.drawText(graphics, text, model.getFont(3), model.getCenterX(), 14, 3);
    }

    /**
     * With arrows, the text area is 122 pixels wide ((c + 61) - (c - 61)). Without them, the
     * negative inset widens it to 142. The text scrolls when longer than that width.
     */
    private void drawCaption(Graphics graphics, short text, boolean arrows) {
        int centerX = model.getCenterX();
        model.getFrameSource().drawFrame(graphics, 112, 0, centerX, 32);
        int inset;
        if (arrows) {
            inset = 5;
            model.getFrameSource().drawFrame(graphics, 73, 0, centerX - 66, 32);
            model.getFrameSource().drawFrame(graphics, 72, 0, centerX + 66, 32);
        } else {
            inset = -5;
        }
        BitmapFont font = model.getFont(1);
        int width = (centerX + 66 - inset) - (centerX - 66 + inset);
        model.drawAnimText(0, graphics, text, font, centerX, 32, width, 3);
    }

    private void drawMenuBackground(Graphics graphics) {
        model.getFrameSource().drawFrame(graphics, 65, 0, 0, 0);
    }

    /**
     * Draws a label at x = 4 and a bar 93 pixels wide ending 4 pixels from the right edge. `value`
     * is a 16.16 fraction of the bar: the fill frame is moved by value * 93 (6094848 is 93 << 16),
     * so 0.5 moves it 46 pixels. The clip hides anything left of the bar start.
     */
    private void drawStatBar(Graphics graphics, int y, int label, int level, int value, boolean showLevel) {
        int right;
        int barX = (right = model.getWidth() - 4) - 93;
        int capX = right - 93;
        model.drawText(graphics, label, model.getFont(1), 4, y, 6);
        int capFrame;
        int fillFrame;
        // With levels shown, the cap and fill frames are chosen from consecutive frame ranges
        // starting at 87 and 92, offset by the level.
        if (showLevel) {
            capFrame = level + 87;
            fillFrame = level + 92;
        } else {
            capFrame = 87;
            fillFrame = 92;
        }
        model.getFrameSource().drawFrame(graphics, 97, 0, right, y);
        // The clip is reset to the whole screen afterwards, not to the one that was active before.
        graphics.setClip(barX, 0, model.getWidth() - barX, model.getHeight());
        int offset = FixedMath2.multiply(value, 6094848) >> 16;
        model.getFrameSource().drawFrame(graphics, fillFrame, 0, offset + barX, y);
        graphics.setClip(0, 0, model.getWidth(), model.getHeight());
        model.getFrameSource().drawFrame(graphics, capFrame, 0, capX, y);
    }

    /**
     * Draws four stat bars 13 pixels apart. Each value is computed at level 0 unless `showLevels`
     * asks for the car's current upgrade level in that group. The optional price uses `priceText`,
     * which the entry code of states 19, 21 and 23 fills.
     */
    private void drawCarStats(Graphics graphics, boolean showPrice, boolean showLevels) {
        model.getCenterX();
        byte level = 0;
        if (showLevels) {
            level = model.getUpgradeLevel(shownCar, 0);
        }
        drawStatBar(graphics, 50, 185, model.getUpgradeLevel(shownCar, 0), model.getGearSpeedScaled(shownCar, level), showLevels);
        if (showLevels) {
            level = model.getUpgradeLevel(shownCar, 1);
        }
        drawStatBar(graphics, 63, 186, model.getUpgradeLevel(shownCar, 1), model.getPowerScaled(shownCar, level), showLevels);
        if (showLevels) {
            level = model.getUpgradeLevel(shownCar, 2);
        }
        drawStatBar(graphics, 76, 187, model.getUpgradeLevel(shownCar, 2), model.getTopSpeedScaled(shownCar, level), showLevels);
        if (showLevels) {
            level = model.getUpgradeLevel(shownCar, 3);
        }
        drawStatBar(graphics, 89, 188, model.getUpgradeLevel(shownCar, 3), RaceCanvas.scaleStat(level), showLevels);
        if (showPrice) {
            int x = model.getCenterX() + 50;
            model.getFrameSource().drawFrame(graphics, 69, 0, x, 120);
            RaceCanvas.drawTexts(graphics, priceText, model.getFont(1), x, 120, 33);
        }
    }

    /**
     * Renders the main world into the top 220 pixels and fills the rest of the screen below with
     * frame 0's colour. When `visible` is set but the model is not loaded yet, nothing at all is
     * drawn.
     */
    private void renderCar(Graphics graphics, boolean visible) {
        if (visible && !model.isModelLoaded()) {
            return;
        }
        Graphics3D g3d = model.getGraphics3D();
        boolean renderingEnabled;
        // If the group's rendering flag differs from `visible`, the car and wheels are switched to
        // `visible` only for this render and switched back afterwards.
        if ((renderingEnabled = modelGroup.isRenderingEnabled()) != visible && carNode != null) {
            carNode.setRenderingEnable(visible);
            wheelGroup.setRenderingEnable(visible);
        }
        // `releaseTarget` runs in `finally` so the Graphics is not left bound to `Graphics3D` if
        // rendering throws.
        try {
            g3d.bindTarget(graphics, true, 0);
            g3d.setViewport(0, 0, screenWidth, 220);
            g3d.render(world);
        } finally {
            g3d.releaseTarget();
        }
        if (renderingEnabled != visible && carNode != null) {
            carNode.setRenderingEnable(renderingEnabled);
            wheelGroup.setRenderingEnable(renderingEnabled);
        }
        int height = model.getHeight() - 220 - 1;
        model.getFrameSource().drawFrame(graphics, 0);
        graphics.fillRect(0, 221, model.getWidth(), height);
    }

    /**
     * Draws the overlay world with its viewport moved up 32 pixels. Its background does not clear
     * colour, so it composites over the panel already drawn. Nothing is drawn until the model is
     * loaded.
     */
    private void renderOverlay(Graphics graphics) {
        if (!model.isModelLoaded()) {
            return;
        }
        Graphics3D g3d = model.getGraphics3D();
        try {
            g3d.bindTarget(graphics);
            g3d.setViewport(0, -32, screenWidth, 220);
            g3d.render(overlayWorld);
        } finally {
            g3d.releaseTarget();
        }
    }

    /**
     * Fills an 80 by 18 box centred near the bottom edge and draws `moneyText` inside it.
     */
    private void drawMoney(Graphics graphics) {
        int centerX = model.getCenterX();
        int bottom = model.getHeight() - 7;
        int left = centerX - 40;
        model.getFrameSource().drawFrame(graphics, 0);
        graphics.fillRect(left, bottom - 18, 80, 18);
        RaceCanvas.drawTexts(graphics, moneyText, model.getFont(1), centerX, bottom - 6, 33);
    }

    /**
     * The dialog covers about 63% of the height (41123/65536) and 89% of the width (58089/65536).
     * A 176 by 208 screen gives a box of 156 by 130. A 16-pixel title strip and 5-pixel side edges
     * surround a centred area for the prepared text.
     */
    private void drawDialog(Graphics graphics, int text) {
        FrameSource frames = model.getFrameSource();
        int boxHeight = model.getHeight() * 41123 >> 16;
        int boxWidth = model.getWidth() * 58089 >> 16;
        int top;
        int innerTop = (top = model.getHeight() - boxHeight >> 1) + 16;
        int innerHeight = boxHeight - 16 - 8;
        int left;
        int innerLeft = (left = model.getWidth() - boxWidth >> 1) + 5;
        int innerWidth = boxWidth - 10;
        int titleX = innerLeft + 2;
        int titleY = top + 8;
        int textX = innerLeft + (innerWidth >> 1);
        int textY = innerTop + (innerHeight >> 1);
        frames.drawFrame(graphics, 0);
        graphics.fillRect(left, top, boxWidth, 16);
        graphics.fillRect(left, innerTop, 5, innerHeight);
        graphics.fillRect(innerLeft + innerWidth, innerTop, 5, innerHeight);
        graphics.fillRect(left, innerTop + innerHeight, boxWidth, 8);
        frames.drawFrame(graphics, 14);
        graphics.fillRect(innerLeft, innerTop, innerWidth, innerHeight);
        model.drawText(graphics, text, model.getFont(3), titleX, titleY, 6);
        model.drawText(graphics, model.getFont(1), 10, textX, textY, 3);
        model.paintPanelText(graphics);
    }

    /**
     * Input handler. It first completes a pending transition once the fade is done and ignores
     * input while the canvas is scrolling. Then it handles `keys` (a bit mask) and `keyCode` for
     * the current state.
     */
    public final void onPointer(int keys, int keyCode) {
        if (model.isFadeDone() && nextState != -1) {
            changeState(nextState);
            model.endTransition();
            nextState = -1;
            return;
        }
        if (model.isScrolling()) {
            return;
        }
        switch (state) {
            case 1:
                // Key code 9 starts with sound on and 10 with sound off. Either way the option
                // values are rebuilt so the options screen shows the choice.
                if (keyCode == 9) {
                    model.clearKeys();
                    model.setSoundEnabled(true);
                    buildOptionValues();
                    requestState((byte) 2);
                    break;
                }
                if (keyCode == 10) {
                    model.clearKeys();
                    model.setSoundEnabled(false);
                    buildOptionValues();
                    requestState((byte) 2);
                }
                return;
            case 2:
                return;
            case 3:
                return;
            case 4: {
                // While the new-game dialog is up, code 9 starts a new career through state 19,
                // whose entry resets the game data. Codes 10 and 3 close the dialog and restore
                // the menu softkeys.
                if (confirmNewGame) {
                    if (keyCode == 9) {
                        model.clearKeys();
                        model.getSound().play(8);
                        requestState((byte) 19);
                        break;
                    }
                    if (keyCode == 10 || keyCode == 3) {
                        model.clearKeys();
                        model.getSound().play(7);
                        confirmNewGame = false;
                        model.setSoftkeys(7, 6);
                    }
                    return;
                }
                switch (handleMenuKeys(keys, keyCode, mainMenu.length, 0)) {
                    case 1:
                        switch (mainMenu[selection]) {
                            case 1:
                                model.updateSharedEngine();
                                break;
                            case 31:
                                requestState((byte) 5);
                                break;
                            case 32:
                                requestState((byte) 11);
                                break;
                            case 33:
                                // Starting a new game when a saved career exists asks for
                                // confirmation first, because state 19 resets the game data.
                                if (model.hasSavedCareer()) {
                                    confirmNewGame = true;
                                    model.prepareText(146, model.getFont(1), 130);
                                    model.setSoftkeys(10, 9);
                                    break;
                                }
                                requestState((byte) 19);
                                break;
                            case 34:
                                requestState((byte) 7);
                                break;
                            case 36:
                                requestState((byte) 10);
                                break;
                            case 37:
                                requestState((byte) 9);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Going back from the main menu shows the state 35 dialog without a fade.
                        changeState((byte) 35);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 5:
                // Car list: moving the selection loads the highlighted car through `showCar`. The
                // list wraps at both ends because flag bit 2 is not set.
                switch (handleMenuKeys(keys, keyCode, model.getCarCount(), 1)) {
                    case 1:
                        requestState((byte) 6);
                        break;
                    case 2:
                        requestState((byte) 4);
                        break;
                    case 3:
                        showCar(selection);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Flag 2 clamps the track list at both ends instead of wrapping. Confirming sets
                // up a non-championship race on the chosen quick track with the selected lap
                // count.
                switch (handleMenuKeys(keys, keyCode, model.getQuickTrackCount(), 2)) {
                    case 1: {
                        model.setRaceMode((byte) 3);
                        model.setChampionship(false, (byte) -1, (byte) -1);
                        byte track = model.getQuickTrack(selection);
                        model.setTrack(track);
                        model.setLaps((byte) model.getSelectedLaps());
                        selectedTrack = track;
                        requestState((byte) 32);
                        break;
                    }
                    case 2:
                        requestState((byte) 5);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (handleMenuKeys(keys, keyCode, optionItems.length, 0)) {
                    case 1:
                        if (optionItems[selection] == 199) {
                            changeState((byte) 36);
                        }
                        break;
                    case 2:
                        requestState((byte) 4);
                        break;
                    // A toggle key flips the selected option and gives feedback (sound or a 400 ms
                    // vibration), then rebuilds the values and saves the settings.
                    case 4: {
                        short item;
                        if ((item = optionItems[selection]) == 90) {
                            model.setSoundEnabled(!model.isSoundEnabled());
                            model.getSound().play(8);
                        } else if (item == 91) {
                            model.setVibrationOn(!model.isVibrationEnabled());
                            model.vibrate(400);
                        } else if (item == 92) {
                            model.tipsOn = !model.tipsOn;
                        }
                        buildOptionValues();
                        model.saveSettings();
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 9:
            case 10:
                // Paging keys go to the canvas's text pages. Only code 3 leaves.
                model.handlePageKeys(keys);
                if (keyCode == 3) {
                    model.clearKeys();
                    model.getSound().play(7);
                    requestState((byte) 4);
                }
                return;
            case 11:
                // Hub menu: each label id leads to its own state. Id 143, like going back, returns
                // to the main menu.
                switch (handleMenuKeys(keys, keyCode, equipLabels.length, 0)) {
                    case 1:
                        switch (equipLabels[selection]) {
                            case 133:
                                requestState((byte) 12);
                                return;
                            case 134:
                                requestState((byte) 17);
                                return;
                            case 135:
                                requestState((byte) 15);
                                return;
                            case 143:
                                requestState((byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        requestState((byte) 4);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (handleMenuKeys(keys, keyCode, upgradeGroupNames.length, 1)) {
                    case 1:
                        changeState((byte) 13);
                        break;
                    case 2:
                        requestState((byte) 11);
                        break;
                    default:
                        break;
                }
                return;
            case 13: {
                // With no rows left, `selection` is forced to 0 so `currentUpgradeIndex` and the
                // highlight do not point past the empty list.
                byte result = handleMenuKeys(keys, keyCode, upgradeNames[upgradeGroup].length, 0);
                if (upgradeNames[upgradeGroup].length == 0) {
                    selection = 0;
                }
                switch (result) {
                    case 1:
                        // Confirm opens the purchase dialog only when the selected upgrade's
                        // full-table cost is within the player's money. Otherwise the key does
                        // nothing.
                        if (upgradeNames[upgradeGroup].length != 0) {
                            int index = currentUpgradeIndex();
                            int cost = model.getUpgradeCosts()[upgradeGroup][index];
                            if (model.getMoney() >= cost) {
                                changeState((byte) 14);
                            }
                        }
                        break;
                    case 2:
                        changeState((byte) 12);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                // Code 9 buys the upgrade and code 10 cancels. Both go back to state 13, whose
                // entry keeps the selection when it is still in range.
                if (keyCode == 9) {
                    model.clearKeys();
                    // The level passed to `setSlotLevel` is one past the full-table index of the
                    // selected row. State 13 is re-entered afterwards and calls
                    // `buildUpgradeLists`, which drops the bought rows.
                    byte level = (byte) (currentUpgradeIndex() + 1);
                    model.setSlotLevel(model.getLoadedCar(), upgradeGroup, level);
                    model.getSound().play(8);
                    changeState((byte) 13);
                    break;
                }
                if (keyCode == 10) {
                    model.clearKeys();
                    model.getSound().play(7);
                    changeState((byte) 13);
                }
                return;
            case 15:
                // The count matches the unlocked leagues, computed as in `update`, so the
                // selection cannot go past `leagueNames`.
                switch (handleMenuKeys(keys, keyCode, Math.min(model.getLeague() + 1, model.getLeagueCount()), 0)) {
                    case 1:
                        requestState((byte) 16);
                        break;
                    case 2:
                        requestState((byte) 11);
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (handleMenuKeys(keys, keyCode, leagueTracks[selectedLeague].length, 0)) {
                    case 1:
                        // Confirming a league track sets up a championship race for that league
                        // and event index, using the event's own lap count.
                        selectedTrack = model.getEventTrack(selectedLeague, selection);
                        model.setTrack(selectedTrack);
                        model.setLaps(model.getEventLaps(selectedLeague, selection));
                        model.setRaceMode((byte) 3);
                        model.setChampionship(true, selectedLeague, selection);
                        requestState((byte) 32);
                        break;
                    case 2:
                        requestState((byte) 15);
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (handleMenuKeys(keys, keyCode, carMenu.length, 0)) {
                    case 1:
                        // The action follows the id of the selected garage row, not its position,
                        // because rows 154 and 151 are present only in some cases.
                        switch (carMenu[selection]) {
                            case 151:
                                requestState((byte) 23);
                                break;
                            case 152:
                            case 153:
                                requestState((byte) 18);
                                return;
                            case 154:
                                requestState((byte) 21);
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        requestState((byte) 11);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (handleMenuKeys(keys, keyCode, model.getOwnedCarCount(), 1)) {
                    case 1:
                        // When the first garage row is 153, confirming does not change the current
                        // car.
                        if (carMenu[0] != 153) {
                            model.setCurrentCar(model.getOwnedCar(selection));
                            requestState((byte) 17);
                        }
                        break;
                    case 2:
                        requestState((byte) 17);
                        break;
                    case 3:
                        // With a single owned car there is nothing to switch to, so moving the
                        // selection does not reload the model.
                        if (model.getOwnedCarCount() != 1) {
                            showCar(model.getOwnedCar(selection));
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 19:
            case 21:
                // List of unowned cars. Confirm moves to the purchase dialog only if affordable.
                // Moving the selection shows the car and rewrites the price digits.
                switch (handleMenuKeys(keys, keyCode, model.getCarCount() - model.getOwnedCarCount(), 1)) {
                    case 1:
                        if (model.getMoney() >= model.getCarPrice(shownCar)) {
                            changeState(state == 21 ? (byte) 22 : (byte) 20);
                        }
                        break;
                    case 2:
                        // From state 19, reached when a new career starts, going back rebuilds the
                        // main menu, since a saved career may now exist, and returns to it. State
                        // 21 returns to the garage instead.
                        if (state == 19) {
                            buildMainMenu();
                            requestState((byte) 4);
                            break;
                        }
                        requestState((byte) 17);
                        break;
                    case 3:
                        showCar(model.getUnownedCar(selection));
                        priceText[1] = RaceCanvas.digitsOf(model.getCarPrice(shownCar));
                        break;
                    default:
                        break;
                }
                return;
            case 20:
            case 22:
                if (keyCode == 9) {
                    model.clearKeys();
                    // The price is checked again before buying. In state 20 the unlock flag is set
                    // first and the texts and track list rebuilt, so the first purchase leaves the
                    // game in an unlocked state.
                    if (model.getMoney() >= model.getCarPrice(shownCar)) {
                        if (state == 20) {
                            model.setUnlocked(true);
                            prepareTexts();
                            buildTrackList();
                        }
                        byte car = model.getUnownedCar(selection);
                        model.assignSlot(car);
                        buildMainMenu();
                        buildCarMenu();
                        // With several cars owned, the player goes to the owned-car list. With
                        // only the new car, it becomes current and the hub follows.
                        if (model.getOwnedCarCount() > 1) {
                            requestState((byte) 18);
                            break;
                        }
                        model.setCurrentCar(car);
                        requestState((byte) 11);
                        break;
                    }
                } else if (keyCode == 10 || keyCode == 3) {
                    model.clearKeys();
                    changeState(state == 22 ? (byte) 21 : (byte) 19);
                }
                return;
            case 23:
                switch (handleMenuKeys(keys, keyCode, model.getOwnedCarCount(), 1)) {
                    case 1:
                        changeState((byte) 24);
                        break;
                    case 2:
                        requestState((byte) 17);
                        break;
                    case 3:
                        showCar(model.getOwnedCar(selection));
                        priceText[1] = RaceCanvas.digitsOf(model.getCarPriceSlot(shownCar));
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                if (keyCode == 9) {
                    model.clearKeys();
                    // Releasing a car rebuilds the garage lists. If only one car remains, it is
                    // made current, so the current car is always one the player still owns.
                    byte car = model.getOwnedCar(selection);
                    model.releaseSlot(car);
                    buildCarMenu();
                    if (model.getOwnedCarCount() > 1) {
                        requestState((byte) 18);
                        break;
                    }
                    model.setCurrentCar(model.getOwnedCar((byte) 0));
                    requestState((byte) 17);
                    break;
                }
                if (keyCode == 10 || keyCode == 3) {
                    model.clearKeys();
                    changeState((byte) 23);
                }
                return;
            case 25:
                // 0x1020 are the confirm bits that `handleMenuKeys` also uses, and
                // `consumeKeys(4128)` clears exactly those bits (4128 is 0x1020).
                if ((keys & 0x1020) != 0 || keyCode == 2) {
                    model.clearKeys();
                    RaceCanvas.consumeKeys(4128);
                    model.getSound().play(8);
                    // A race of type 1 skips the results table and goes straight to what follows.
                    // `roundDone` also bypasses the table.
                    if (model.getActiveSide() == 1) {
                        afterResults();
                        break;
                    }
                    if (model.roundDone) {
                        if (model.isCareerMode()) {
                            requestState((byte) 11);
                            break;
                        }
                        requestState((byte) 4);
                        break;
                    }
                    requestState((byte) 26);
                }
                return;
            case 26:
                // 0x8010 and 0x10040 are the same previous and next masks that `handleMenuKeys`
                // uses with flag bit 1. The page number text is rewritten 1-based.
                if ((keys & 0x8010) != 0 && resultPage > 0) {
                    RaceCanvas.consumeKeys(32784);
                    resultPage--;
                    pageText[0] = RaceCanvas.digitsOf(resultPage + 1);
                    break;
                }
                if ((keys & 0x10040) != 0 && resultPage < resultPageCount - 1) {
                    RaceCanvas.consumeKeys(65600);
                    resultPage++;
                    pageText[0] = RaceCanvas.digitsOf(resultPage + 1);
                    break;
                }
                // Without a confirm, code 3 goes back to the finish table. Confirm continues to
                // whatever follows the results.
                if ((keys & 0x1020) == 0 && keyCode != 2) {
                    if (keyCode == 3) {
                        model.clearKeys();
                        model.getSound().play(7);
                        requestState((byte) 25);
                    }
                    return;
                }
                model.clearKeys();
                RaceCanvas.consumeKeys(4128);
                model.getSound().play(8);
                afterResults();
                break;
            case 27:
                if ((keys & 0x1020) != 0 || keyCode == 4) {
                    model.clearKeys();
                    RaceCanvas.consumeKeys(4128);
                    if (model.isLeagueComplete()) {
                        requestState((byte) 28);
                        break;
                    }
                    requestState((byte) 11);
                }
                return;
            case 28:
                if ((keys & 0x1020) != 0 || keyCode == 4) {
                    model.clearKeys();
                    RaceCanvas.consumeKeys(4128);
                    // After the final league (league equals the league count), the career
                    // statistics in state 30 follow. Otherwise the hub.
                    if (model.getLeague() == model.getLeagueCount()) {
                        requestState((byte) 30);
                        break;
                    }
                    requestState((byte) 11);
                }
                return;
            case 29:
                if ((keys & 0x1020) != 0 || keyCode == 4) {
                    model.clearKeys();
                    RaceCanvas.consumeKeys(4128);
                    if (model.isLeagueComplete()) {
                        requestState((byte) 28);
                        break;
                    }
                    requestState((byte) 30);
                }
                return;
            case 30:
                if ((keys & 0x1020) != 0 || keyCode == 4) {
                    model.clearKeys();
                    RaceCanvas.consumeKeys(4128);
                    requestState((byte) 11);
                }
                return;
            case 31:
                if (handleMenuKeys(keys, keyCode, retryMenu.length, 0) == 1) {
                    // Retry menu: id 22 races the last track again through state 32. The other row
                    // returns to the track list in a career, or to the main menu otherwise.
                    if (retryMenu[selection] == 22) {
                        model.clearKeys();
                        selectedTrack = (byte) model.getLastTrack();
                        model.getSound().play(8);
                        requestState((byte) 32);
                        break;
                    }
                    model.clearKeys();
                    model.getSound().play(7);
                    if (model.isCareerMode()) {
                        showLeagueTracks();
                        break;
                    }
                    requestState((byte) 4);
                }
                return;
            case 35:
                // Code 9 leaves with `nextScreen` set to -1, which makes state 33 stop the loop.
                // Codes 10 and 3 return to the main menu without a fade.
                if (keyCode == 9) {
                    model.clearKeys();
                    nextScreen = -1;
                    changeState((byte) 33);
                    return;
                }
                if (keyCode != 10 && keyCode != 3) {
                    break;
                }
                model.clearKeys();
                changeState((byte) 4);
                break;
            case 36:
                // Code 9 resets the game data and scores and rebuilds the main menu, so a removed
                // saved-career row disappears. Cancel returns to the options with the last row
                // (index 3) selected again.
                if (keyCode == 9) {
                    model.clearKeys();
                    model.resetGameData();
                    model.resetScores();
                    buildMainMenu();
                    requestState((byte) 4);
                    break;
                }
                if (keyCode == 10 || keyCode == 3) {
                    model.clearKeys();
                    changeState((byte) 7);
                    selection = 3;
                }
                return;
            default:
                break;
        }
    }

    // Returns 1 on confirm, 2 on back, 3 when the selection moved, 4 on a toggle key and 0 otherwise.
    private byte handleMenuKeys(int keys, int keyCode, int count, int flags) {
        // Confirm is any bit of 0x1020 or key code 6, 9 or 2, and is checked before anything else.
        // Back is code 3, 10 or 7. Only other input can move the selection.
        if ((keys & 0x1020) == 0 && keyCode != 6 && keyCode != 9 && keyCode != 2) {
            if (keyCode != 3 && keyCode != 10 && keyCode != 7) {
                // Flag bit 1 chooses the second set of three key masks, used by the lists that
                // move with the keys `onPointer` handles for result pages.
                int nextKeys = (flags & 1) != 0 ? 65600 : 16640;
                int prevKeys = (flags & 1) != 0 ? 32784 : 8196;
                int toggleKeys = (flags & 1) != 0 ? 24836 : 98384;
                boolean next = (keys & nextKeys) != 0;
                boolean prev = (keys & prevKeys) != 0;
                boolean toggle = (keys & toggleKeys) != 0;
                if (next) {
                    RaceCanvas.consumeKeys(nextKeys);
                    // Past either end, the selection wraps unless flag bit 2 clamps it. With count
                    // 4 and selection 3, next gives 0 when wrapping and stays at 3 when clamped.
                    if (++selection >= count) {
                        if ((flags & 2) != 0) {
                            selection = (byte) (count - 1);
                        } else {
                            selection = 0;
                        }
                    }
                    model.getSound().play(10);
                    return 3;
                }
                if (prev) {
                    RaceCanvas.consumeKeys(prevKeys);
                    if (--selection < 0) {
                        if ((flags & 2) != 0) {
                            selection = 0;
                        } else {
                            selection = (byte) (count - 1);
                        }
                    }
                    model.getSound().play(10);
                    return 3;
                }
                if (toggle) {
                    RaceCanvas.consumeKeys(toggleKeys);
                    model.getSound().play(9);
                    return 4;
                }
                return 0;
            }
            model.clearKeys();
            model.getSound().play(7);
            return 2;
        }
        model.clearKeys();
        RaceCanvas.consumeKeys(4128);
        model.getSound().play(8);
        return 1;
    }

    /**
     * Records the target and starts the fade-out. While the canvas is scrolling, no fade is
     * started here, and `onPointer` applies the target only once `isFadeDone` holds.
     */
    private void requestState(byte target) {
        nextState = target;
        if (!model.isScrolling()) {
            model.startFadeOut();
        }
    }

    /**
     * Enters `newState`. The entry code runs while `state` still holds the previous value, which
     * several cases read (13 keeps the selection when coming from 14, 21 skips its reset when
     * coming back from 22). `state` is assigned only at the end.
     */
    private void changeState(byte newState) {
        if (state == newState) {
            return;
        }
        // Leaving the car list loads the highlighted car, so the choice from quick-race selection
        // carries into the race.
        if (state == 5) {
            model.loadCarModel(selection);
        }
        // Once the intro screen has been passed, later calls to `update` skip straight to a menu.
        if (state == 2) {
            model.skipIntro = true;
        }
        // A linear search over `moneyStates`. Entering any of those states refreshes the money
        // digits, so a purchase or a reset made before shows at once.
        byte[] states = moneyStates;
        int index = states.length - 1;
        boolean refreshMoney;
        while (true) {
            if (index < 0) {
                refreshMoney = false;
                break;
            }
            if (newState == states[index]) {
                refreshMoney = true;
                break;
            }
            index--;
        }
        if (refreshMoney) {
            moneyText[2] = RaceCanvas.digitsOf(model.getMoney());
        }
        model.clearAnimSlots();
        switch (newState) {
            case 1:
                model.setSoftkeys(10, 9);
                break;
            case 2:
                timer = 3000;
                model.setSoftkeys(0, 0);
                break;
            case 3:
                timer = 2000;
                model.setSoftkeys(0, 0);
                break;
            case 4:
                confirmNewGame = false;
                selection = 0;
                model.setSoftkeys(7, 6);
                break;
            case 5:
            case 6:
                model.setSoftkeys(3, 6);
                // Entering the car list starts at the loaded car and detaches the old nodes so the
                // model is reattached fresh. Entering the track list starts at row 0 and starts
                // two sprite animations.
                if (newState == 5) {
                    selection = (byte) model.getLoadedCar();
                    removeCarModel();
                } else {
                    selection = 0;
                    model.spriteSheet.play(59, true, true);
                    model.spriteSheet.play(58, true, true);
                }
                rotation = 1966080;
                break;
            case 7:
                selection = 0;
                model.setSoftkeys(3, 0);
                break;
            case 9:
                model.initPaging();
                model.setSoftkeys(3, 0);
                break;
            case 10:
                model.buildVersionPage();
                model.setSoftkeys(3, 0);
                break;
            case 11:
                selection = 0;
                // The hub shows the current car, reloading it if a different one is loaded, and
                // starts its rotation from `selectCar`.
                if (model.getLoadedCar() != model.getCurrentCar()) {
                    model.loadCarModel(model.getCurrentCar());
                }
                removeCarModel();
                selectCar(model.getCurrentCar());
                model.setSoftkeys(3, 6);
                break;
            case 12:
                selection = 0;
                // Coming back from the upgrade list keeps the group that was open selected.
                // Arriving from elsewhere loads the current car.
                if (state == 13) {
                    selection = upgradeGroup;
                } else {
                    model.loadCarModel(model.getCurrentCar());
                    selectCar(model.getCurrentCar());
                }
                removeCarModel();
                model.setSoftkeys(3, 2);
                break;
            case 13: {
                // The lists are rebuilt on every entry, so after a purchase in state 14 the bought
                // levels drop out. The selection survives only on return from 14 and only while it
                // is still within the shorter list.
                buildUpgradeLists();
                if (state == 12) {
                    upgradeGroup = selection;
                }
                if (state != 14 || selection >= upgradeNames[upgradeGroup].length) {
                    selection = 0;
                }
                int rightSoftkey = 6;
                // An empty group removes the confirm softkey and prepares the text shown in place
                // of the list.
                if (upgradeNames[upgradeGroup].length == 0) {
                    rightSoftkey = 0;
                    model.prepareText(180, model.getFont(1), model.getWidth());
                }
                model.setSoftkeys(3, rightSoftkey);
                break;
            }
            case 14:
                model.prepareText(158, model.getFont(1), 140);
                model.setSoftkeys(10, 9);
                break;
            case 15:
                selection = 0;
                selectedLeague = 0;
                model.setSoftkeys(3, 6);
                break;
            case 16:
                selectedLeague = selection;
                selection = 0;
                model.setSoftkeys(3, 6);
                break;
            case 17:
                model.setSoftkeys(3, 6);
                selection = 0;
                selectCar(model.getCurrentCar());
                removeCarModel();
                break;
            case 18:
                if (carMenu[0] == 153) {
                    model.setSoftkeys(3, 0);
                } else {
                    model.setSoftkeys(3, 6);
                }
                selection = 0;
                // Preselects the row of the current car among the owned cars. If none matches, the
                // selection stays 0.
                for (byte car = 0; car < model.getOwnedCarCount(); car++) {
                    if (model.getOwnedCar(car) == model.getCurrentCar()) {
                        selection = car;
                    }
                }
                selectCar(model.getCurrentCar());
                break;
            case 19:
                // Entering 19 starts a new career: the game data is reset and the money and garage
                // texts rebuilt. The case then shares the list setup of 21.
                model.resetGameData();
                moneyText[2] = RaceCanvas.digitsOf(model.getMoney());
                buildCarMenu();
                // falls through
            case 21:
                model.setSoftkeys(3, 6);
                // Returning from the purchase dialog keeps the selection and the shown car. Any
                // other arrival starts at the first unowned car with its price.
                if (state != 22 && state != 20) {
                    selection = 0;
                    selectCar(model.getUnownedCar(selection));
                    priceText[1] = RaceCanvas.digitsOf(model.getCarPrice(shownCar));
                }
                break;
            case 20:
            case 22:
                model.setSoftkeys(10, 9);
                model.prepareText(156, model.getFont(1), 114);
                break;
            case 23:
                model.setSoftkeys(3, 6);
                // Returning from the sell dialog keeps the selection. Otherwise the list starts at
                // the first owned car and shows its slot price.
                if (state != 24) {
                    selection = 0;
                    selectCar(model.getOwnedCar(selection));
                    priceText[1] = RaceCanvas.digitsOf(model.getCarPriceSlot(shownCar));
                }
                break;
            case 24:
                model.setSoftkeys(10, 9);
                model.prepareText(157, model.getFont(1), 114);
                break;
            case 25:
                if (model.getFinishTimes() != null) {
                    int[] lapTimes = model.getFinishTimes();
                    // Digits are allocated the first time, while the slot still holds `empty`, and
                    // rewritten in place with `writeDigits` afterwards. `prepareTexts` resets the
                    // slots to `empty`, which forces fresh arrays.
                    if (placeText[1] == empty) {
                        placeText[1] = RaceCanvas.digitsOf(model.getPlace() + 1);
                    } else {
                        RaceCanvas.writeDigits(model.getPlace() + 1, placeText[1]);
                    }
                    if (placeText[3] == empty) {
                        placeText[3] = RaceCanvas.digitsOf(lapTimes.length);
                    } else {
                        RaceCanvas.writeDigits(lapTimes.length, placeText[3]);
                    }
                    // These arrays grow to the longest lap list (a duel has fewer racers) and are
                    // not shrunk.
                    if (lapLabelTexts == null || lapLabelTexts.length < lapTimes.length) {
                        lapLabelTexts = new byte[lapTimes.length][][];
                    }
                    if (lapTimeTexts == null || lapTimeTexts.length < lapTimes.length) {
                        lapTimeTexts = new byte[lapTimes.length][][];
                    }
                    for (int lap = 0; lap < lapTimes.length; lap++) {
                        if (lapLabelTexts[lap] == null) {
                            lapLabelTexts[lap] = new byte[2][];
                            lapLabelTexts[lap][0] = model.getString(121).getBytes();
                        }
                        if (lapLabelTexts[lap][1] == null) {
                            lapLabelTexts[lap][1] = RaceCanvas.digitsOf(lap + 1);
                        } else {
                            RaceCanvas.writeDigits(lap + 1, lapLabelTexts[lap][1]);
                        }
                        if (lapTimeTexts[lap] == null) {
                            lapTimeTexts[lap] = new byte[3][];
                        }
                        // Times are 16.16 seconds. Whole minutes come from the integer part, and
                        // the remaining seconds are formatted with `fixedFraction`. For example,
                        // 75.5 seconds gives 1 minute and a seconds text for 15.5.
                        int minutes = (lapTimes[lap] >> 16) / 60;
                        byte[] seconds = RaceCanvas.encodeChars(FixedMath2.fixedFraction(lapTimes[lap] - (minutes * 60 << 16)));
                        if (minutes > 0) {
                            if (lapTimeTexts[lap][0] != null && lapTimeTexts[lap][0] != RaceCanvas.emptyBytes) {
                                RaceCanvas.writeDigits(minutes, lapTimeTexts[lap][0]);
                            } else {
                                lapTimeTexts[lap][0] = RaceCanvas.digitsOf(minutes);
                            }
                            // Between minutes and seconds, one of two joining texts is chosen by
                            // the length of the seconds text: `textB` below 7 characters, `textA`
                            // otherwise.
                            if (seconds.length < 7) {
                                lapTimeTexts[lap][1] = RaceCanvas.textB;
                            } else {
                                lapTimeTexts[lap][1] = RaceCanvas.textA;
                            }
                        } else {
                            lapTimeTexts[lap][0] = RaceCanvas.emptyBytes;
                            lapTimeTexts[lap][1] = RaceCanvas.emptyBytes;
                        }
                        lapTimeTexts[lap][2] = seconds;
                    }
                }
                model.setSoftkeys(0, 2);
                break;
            case 26: {
                short[] labels = model.isCareerMode() ? careerResultLabels : resultLabels;
                resultPage = 0;
                // Page count is labels divided by three rows: two pages for the six career labels
                // and one page for the three quick-race labels.
                resultPageCount = labels.length / rowsPerPage;
                pageText[0] = RaceCanvas.digitsOf(resultPage + 1);
                pageText[2] = RaceCanvas.digitsOf(resultPageCount);
                int track = model.getLastTrack();
                byte[] none = model.getString(107).getBytes();
                // The time row is made of three parts: a leading string, the race time shifted
                // down by 7 bits and formatted with `fixedFraction`, and a trailing string.
                raceTimeText = new byte[][]{model.getString(30).getBytes(), RaceCanvas.encodeChars(FixedMath2.fixedFraction(model.getRaceTime() >> 7)),
                        model.getString(124).getBytes()};
                int bestTime = model.getBestTime(track);
                int bestLap = model.getBestLap(track);
                int bestScore = model.getBestScore(track);
                int prize = model.getPrizeMoney();
                int bonus = model.getBonusMoney();
                int total = prize + bonus;
                resultValueTexts = new byte[labels.length][][];
                int offset = 0;
                // Career results add three money rows (prize, bonus and total) in front of the
                // three record rows. The record rows therefore start at offset 3, and the highlight
                // array must line up with the label array index for index.
                if (resultValueTexts.length > 3) {
                    offset = 3;
                    resultValueTexts[0] = new byte[][]{moneyPrefix, RaceCanvas.digitsOf(prize)};
                    resultValueTexts[1] = new byte[][]{moneyPrefix, RaceCanvas.digitsOf(bonus)};
                    resultValueTexts[2] = new byte[][]{moneyPrefix, RaceCanvas.digitsOf(total)};
                    resultHighlights = new boolean[]{false, false, false, model.newBestTime, model.newBestLap, model.newBestScore};
                } else {
                    resultHighlights = new boolean[]{model.newBestTime, model.newBestLap, model.newBestScore};
                }
                // A record of 0 shows the "none" string instead of a number.
                if (bestTime == 0) {
                    resultValueTexts[offset + 0] = new byte[][]{none};
                } else {
                    resultValueTexts[offset + 0] = RaceCanvas.textBytesOf(bestTime);
                }
                if (bestLap == 0) {
                    resultValueTexts[offset + 1] = new byte[][]{none};
                } else {
                    resultValueTexts[offset + 1] = RaceCanvas.textBytesOf(bestLap);
                }
                if (bestScore == 0) {
                    resultValueTexts[offset + 2] = new byte[][]{none};
                } else {
                    resultValueTexts[offset + 2] = new byte[][]{moneyPrefix, RaceCanvas.digitsOf(bestScore)};
                }
                model.setSoftkeys(3, 2);
                break;
            }
            case 27:
                model.prepareText(138, model.getFont(1), 140);
                model.setSoftkeys(0, 4);
                break;
            case 29: {
                boolean reload = false;
                // The model is reloaded when a different car is loaded, or when nothing is loaded
                // or loading. Either way the old nodes are detached so the new ones can be
                // attached.
                if (model.getLoadedCar() != model.getCurrentCar()) {
                    model.loadCarModel(model.getCurrentCar());
                    reload = true;
                } else if (!model.isModelLoaded() && !model.isModelLoading()) {
                    reload = true;
                }
                if (reload) {
                    removeCarModel();
                }
                selectCar(model.getCurrentCar());
                model.prepareText(141, model.getFont(1), 114);
                model.setSoftkeys(0, 4);
                break;
            }
            case 30:
                statCountTexts = new byte[][]{RaceCanvas.digitsOf(model.getRaceTotal()), RaceCanvas.digitsOf(model.getPodiums()),
                        RaceCanvas.digitsOf(model.getRacesWon())};
                statMoneyTexts = new byte[][][]{{moneyPrefix, RaceCanvas.digitsOf(model.getTotalEarnings())},
                        {moneyPrefix, RaceCanvas.digitsOf(model.getTopScore())}};
                // The second extra entry is a one-byte placeholder, because `render` draws that
                // row from `codeTable` instead.
                statExtraTexts = new byte[][]{RaceCanvas.digitsOf(model.getOwnedCarCount()), {0}};
                model.setSoftkeys(0, 4);
                break;
            case 31:
                selection = 0;
                model.setSoftkeys(0, 6);
                break;
            case 32:
                model.setSoftkeys(0, 0);
                break;
            case 33:
                model.setSoftkeys(0, 0);
                // Leaving the screen: -1 stops the loop, and any other value switches to that
                // screen.
                if (nextScreen == -1) {
                    model.stopLoop();
                    break;
                }
                model.showScreen(nextScreen);
                break;
            case 34: {
                // The message is wrapped to about 85% of the screen width (55706/65536) and shown
                // for 5000 ms before `onKey` moves on.
                int width = FixedMath2.multiply(model.getWidth() << 16, 55706) >> 16;
                model.prepareText(198, model.getFont(1), width);
                timer = 5000;
                model.setSoftkeys(0, 0);
                break;
            }
            case 35:
                model.setSoftkeys(10, 9);
                model.prepareText(46, model.getFont(1), 114);
                break;
            case 36:
                model.setSoftkeys(10, 9);
                model.prepareText(200, model.getFont(1), 114);
                break;
            default:
                break;
        }
        state = newState;
        // The key state is cleared after every transition, so the key that caused it is not read
        // again by the new state.
        RaceCanvas.resetKeyState();
        model.clearKeys();
    }

    /**
     * In career mode, a finished league leads to the last-league screen (29) or the next-league
     * screen (27). An unfinished league returns to the track list when `isFirstRound` is set.
     * All other cases go to the retry menu.
     */
    private void afterResults() {
        if (model.isCareerMode()) {
            if (model.isLeagueComplete()) {
                if (model.getLeague() == model.getLeagueCount()) {
                    requestState((byte) 29);
                    return;
                }
                requestState((byte) 27);
                return;
            }
            if (model.isFirstRound) {
                showLeagueTracks();
                return;
            }
            requestState((byte) 31);
            return;
        }
        requestState((byte) 31);
    }

    /**
     * The selection is set to the current league because entering state 16 copies `selection` into
     * `selectedLeague`.
     */
    private void showLeagueTracks() {
        selectedLeague = model.getCurrentLeague();
        selection = selectedLeague;
        requestState((byte) 16);
    }

    /**
     * Starts a model load when nothing is loaded or loading, or when the loaded or loading car is
     * a different one. It then resets the rotation to 30 degrees and updates `shownCar` through
     * `showCar`.
     */
    private void selectCar(byte car) {
        selectedCar = car;
        if (!model.isModelLoaded() && !model.isModelLoading()
                || (model.isModelLoaded() || model.isModelLoading()) && model.getLoadedCar() != selectedCar) {
            showCarModel(selectedCar);
        }
        rotation = 1966080;
        showCar(car);
    }
}
