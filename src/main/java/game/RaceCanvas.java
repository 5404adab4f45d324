/*
 * Runs the game's single canvas, which init creates and getInstance returns. Its constructor loads
 * track, car, upgrade-shop and event tables, strings, fonts, sprites and sounds from the resource
 * loader, then reads settings and career progress from two record stores. A thread started by
 * startGameThread runs run(), which turns queued key events into the static keyState bitmask,
 * advances the fade, calls the active GameLoop screen and asks for a repaint about every 40 ms.
 * paint shares the same monitor; it draws that screen and the fade overlay and wakes the loop.
 * Screens call the getters and addCash, assignSlot, releaseSlot, applyOutcome and setFinishOrder
 * to change career state, which shutdown writes out with saveGameData. Bitmap-text helpers for
 * wrapping, paging, scrolling marquees and list panels share the textLines buffer and the two
 * marquee slots.
 */
package game;

import bundle.BundleMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BitmapFont;
import unnamed.FixedMath2;
import unnamed.FrameSource;
import unnamed.QuadRenderer;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer2;
import unnamed.SpriteSet;

/**
 * All loading happens in the private constructor, so the instance can only be reached through
 * getInstance after init has run.
 */
public final class RaceCanvas extends Canvas implements KeyMaps, FrameTables, KeyCodes, LevelIds, Tables, Runnable {
	/**
	 * Set at the end of the constructor when MonkeyApp.sharedEngine reports it is configured, and
	 * read through isSharedReady.
	 */
	private static boolean sharedReady;
	/**
	 * Pairs of sheet id and group mask, ended by -1. preloadResources and releaseResources handle
	 * each sheet whose mask shares a bit with their argument.
	 */
	private static int[] partTable;
	public static final byte[] emptyBytes;
	/**
	 * Set from strings 110 and 111 in the constructor. textBytesOf puts one of them between the
	 * minutes and the seconds.
	 */
	public static byte[] textA;
	public static byte[] textB;
	/**
	 * The three parts of the page label: digits of the current page, string 113 and digits of the
	 * page count. initPaging, buildVersionPage and handlePageKeys rewrite the first and last
	 * parts.
	 */
	private byte[][] labelBytes;
	/**
	 * Zero-based page shown by drawText(Graphics, int); pageCount and perPage (9 lines) bound it.
	 */
	private int pageIndex;
	private int pageCount;
	private int perPage;
	/**
	 * The min and scale pairs come from computeStatBounds and map a raw stat to a bar value of
	 * about 0 to 1 in 16.16: (value - min) * scale.
	 */
	private static int minA;
	private static int scaleA;
	private static int minB;
	private static int scaleB;
	private static int minC;
	private static int scaleC;
	private static int baseD;
	private static int scaleD;
	/**
	 * Static layout for drawText(Graphics, int, int, short[], byte), which passes these to
	 * drawSelectListFull.
	 */
	public static int panelWidth;
	public static int rowHeight;
	public static int pad;
	private static int padding;
	private static int gap;
	public static int columns;
	private static int innerWidth;
	private static int lineGap;
	/**
	 * Bitmask of the keys now held, rebuilt each frame by run from keyQueue. It is static so
	 * consumeKeys and resetKeyState can clear bits from any screen.
	 */
	private static int keyState;
	/**
	 * Set by a press of one of three bits (to 3 or to a softkey id) and cleared by a release of
	 * any of them; run passes it to onPointer together with keyState.
	 */
	private static int keyRepeat;
	/**
	 * Up to eight key events between frames, a press stored as its positive bit and a release as
	 * the negative bit. The key callbacks write it and run drains it, all under this object's
	 * monitor.
	 */
	private int[] keyQueue;
	private int keyCount;
	/**
	 * Softkey ids; softkeyLabel maps each to the string id drawn in the corner bars.
	 */
	private int rightSoftkey;
	private int leftSoftkey;
	private MonkeyApp app;
	private boolean running;
	private GameLoop activeScreen;
	/**
	 * Index 0 holds a GameScreen and index 1 a RaceScreen, each created on first use by
	 * switchScreen.
	 */
	private GameLoop[] screenCache;
	private Random random;
	private boolean paused;
	public boolean skipIntro;
	/**
	 * The shop tables from loadTunerShopData are indexed by upgrade kind, then by level minus one.
	 * shopItemLimits holds 16.16 factors and shopItemCosts the matching prices.
	 */
	private short[] trackNodeIds;
	private short[] trackNodeFlags;
	private short[][] shopItemSets;
	private short[] trackNodeRefs;
	private int[][] shopItemCosts;
	private int[][] shopItemLimits;
	private boolean soundOn;
	private boolean vibrationOn;
	public boolean tipsOn;
	private byte settingLevel;
	private boolean unlocked;
	private byte currentCar;
	private int cash;
	private int totalEarnings;
	/**
	 * completedGroup is the one-based event row most recently finished in full; maxCompleted is
	 * the highest such row ever reached and unlocks quick-race tracks.
	 */
	private byte completedGroup;
	private byte maxCompleted;
	/**
	 * owned[event][race] becomes true when applyOutcome records a qualifying finish in that race.
	 */
	private boolean[][] owned;
	/**
	 * Packed list of owned car indices, with -1 filling the rest. assignSlot appends to it,
	 * releaseSlot removes and shifts left, and slotCount holds its length.
	 */
	private byte[] slotAssign;
	private byte slotCount;
	/**
	 * Packed list of car indices not owned, kept in step with slotAssign.
	 */
	private byte[] freeSlots;
	/**
	 * Upgrade level per car and per kind (four kinds), where 0 means nothing bought and level b
	 * uses table index b - 1.
	 */
	private byte[][] slotLevels;
	/**
	 * Counts career races per car; bestIndex follows the car with the highest count.
	 */
	private int[] purchaseCount;
	private byte bestIndex;
	/**
	 * Rank from 0 to 5, raised by addCash when cash reaches the rankNCash thresholds.
	 */
	private byte rank;
	/**
	 * Per-track records, where 0 means none recorded. Times and laps improve downward, scores
	 * upward.
	 */
	private int[] bestTimes;
	private int[] bestLaps;
	private int[] bestScores;
	private int racesWon;
	private int duelsWon;
	private int raceTotal;
	private int duelTotal;
	private int podiums;
	private int duelPodiums;
	public boolean raceOver;
	public int raceTime;
	private int lapCount;
	public boolean newBestTime;
	public boolean newBestLap;
	public boolean newBestScore;
	private boolean roundWon;
	/**
	 * Cash thresholds for ranks 1 to 5, checked by addCash.
	 */
	private int rank1Cash;
	private int rank2Cash;
	private int rank3Cash;
	private int rank4Cash;
	private int rank5Cash;
	private int lastBonus;
	private int bonusValue;
	private byte difficultyLevel;
	private byte activeSide;
	/**
	 * Finish times copied by setFinishOrder after ties are spread, in the order given; null after
	 * a round ends.
	 */
	private int[] finishTimes;
	private int place;
	private Graphics3D graphics3D;
	/**
	 * All strings in one byte array. stringOffsets holds an (offset, length) pair per string id,
	 * read by getStringOffset and getStringLength.
	 */
	private byte[] stringBytes;
	private int[] stringOffsets;
	private int textLineCount;
	/**
	 * 130 wrapped lines of up to 55 bytes each, filled by wrapText and drawn by the paged and
	 * multi-line drawText methods.
	 */
	private byte[][] textLines;
	private BitmapFont fontMedium;
	private BitmapFont fontSmall;
	private BitmapFont fontTiny;
	private BitmapFont fontLarge;
	private ResourceLoader resources;
	public FrameSource spriteSheet;
	private SpriteSet spriteIndex;
	private SoundPlayer2 soundPlayer;
	private byte selectedIndex;
	private int lastTrack;
	private byte trackCount;
	/**
	 * Per-track tables from loadTrackData; selectedIndex picks the entry read by the getSelected
	 * methods.
	 */
	private short[] trackNameIds;
	private short[] trackLaps;
	private short[] trackStreamIds;
	private int[] frameD;
	private byte[] trackDuelFlags;
	private int currentCarIndex;
	/**
	 * nodeReady and nodeLoading report the progress of startCarNode.
	 */
	private boolean nodeReady;
	private boolean nodeLoading;
	private Group sideGroup;
	private Node mainNode;
	private short[] carIds;
	private int[] carPrices;
	private byte[] carTypes;
	private short[] carSprites;
	private short[] carTracks;
	private short[] carBadges;
	private int[][] carStats;
	private int[] carStatG;
	private int[] carStatH;
	private int[] carStatE;
	private int[] carStatF;
	private int[] carStatC;
	private int[] carStatD;
	private int[] carStatA;
	private int[] carStatB;
	private int[] carTopSpeeds;
	private int[] carAccel;
	private int[] carBrake;
	private int[] carGrip;
	private byte[] carGearCounts;
	private int[][] carGearPowers;
	private int[][] carGearTopSpeeds;
	private int[][] carShiftDownSpeeds;
	private int topSpeed;
	private int accel;
	private int brake;
	private int grip;
	/**
	 * Per-race copies of the current car's gear tables, scaled by upgrades in setChampionship so
	 * the shared car tables stay unchanged.
	 */
	private int[] gearPowers;
	private int[] gearTopSpeeds;
	private int[] shiftDownSpeeds;
	private int weight;
	/**
	 * raceMode marks a career race. raceRow and raceCol are the event and race used for rewards
	 * and the owned table.
	 */
	private boolean raceMode;
	private byte raceRow;
	private byte raceCol;
	public boolean isFirstRound;
	public boolean roundDone;
	private byte eventCount;
	private short[] eventIds;
	private short[] leagueIcons;
	private short[] leagueBanners;
	private byte[] eventSizes;
	private byte[][] eventLaps;
	private short[][] eventTrackNames;
	private byte[][] eventTracks;
	private short[][] eventRewards;
	private QuadRenderer quadRenderer;
	/**
	 * The fade state. scrollPos runs from 0 to 0xFFFFFF, scrollDir gives its direction and
	 * scrollTarget its speed; run advances it and paint draws it.
	 */
	private boolean scrolling;
	private int scrollPos;
	private int scrollDir;
	private int scrollTarget;
	/**
	 * A deferred request for System.gc, served by run after the next frame.
	 */
	private boolean gcRequested;
	private static RaceCanvas instance;
	private static BundleMidlet midlet;
	private Thread thread;
	private boolean painting;
	private int listScroll;
	/**
	 * Two marquee slots. Each slot holds a string id or a set of lines, their width, the time
	 * spent on them and the current scroll offset.
	 */
	private int[] animIds;
	private int[] animWidths;
	private long[] animElapsed;
	private int[] animOffsets;
	private byte[][][] animLines;
	/**
	 * 3D object sets loaded on first use and kept for the life of the canvas.
	 */
	private Object3D[] carObjects;
	private Object3D[] trackGroups;
	private Object3D[] detailGroups;
	private Object3D[][] carMeshes;
	/**
	 * A four-slot cache for getCarNode, keyed by object-set id and refilled in round-robin order.
	 */
	private int[] nodeCacheKeys;
	private int nodeCacheNext;
	/**
	 * A three-slot cache for getImage, filled the same way.
	 */
	private Image2D[] imageCache;
	private int[] imageCacheKeys;
	private int imageCacheNext;

	public final short[] getTrackNodeIds() {
		return this.trackNodeIds;
	}

	public final short[] getTrackNodeFlags() {
		return this.trackNodeFlags;
	}

	public final short[][] getUpgradeNames() {
		return this.shopItemSets;
	}

	public final short[] getTrackNodeRefs() {
		return this.trackNodeRefs;
	}

	public final int[][] getUpgradeCosts() {
		return this.shopItemCosts;
	}

	public final int[][] getShopItemLimits() {
		return this.shopItemLimits;
	}

	public final int getSettingLevel() {
		return this.settingLevel;
	}

	public final void setSettingLevel(final int i) {
		this.settingLevel = (byte) i;
	}

	public final boolean isSoundEnabled() {
		return this.soundOn;
	}

	public final boolean isVibrationEnabled() {
		return this.vibrationOn;
	}

	/**
	 * Stores the setting and passes it on to the player, which the constructor leaves muted.
	 */
	public final void setSoundEnabled(final boolean b) {
		this.soundPlayer.setEnabled(this.soundOn = b);
	}

	public final void setVibrationOn(final boolean vibrationOn) {
		this.vibrationOn = vibrationOn;
	}

	public final boolean hasSavedCareer() {
		return this.unlocked;
	}

	public final void setUnlocked(final boolean unlocked) {
		this.unlocked = unlocked;
	}

	public final byte getCurrentCar() {
		return this.currentCar;
	}

	public final void setCurrentCar(final byte currentCar) {
		this.currentCar = currentCar;
	}

	public final int getMoney() {
		return this.cash;
	}

	public final int getTotalEarnings() {
		return this.totalEarnings;
	}

	public final int getBestTime(final int n) {
		return this.bestTimes[n];
	}

	public final int getBestLap(final int n) {
		return this.bestLaps[n];
	}

	public final int getBestScore(final int n) {
		return this.bestScores[n];
	}

	public final int getRacesWon() {
		return this.racesWon;
	}

	public final int getDuelsWon() {
		return this.duelsWon;
	}

	public final int getRaceTotal() {
		return this.raceTotal;
	}

	public final int getDuelTotal() {
		return this.duelTotal;
	}

	public final int getPodiums() {
		return this.podiums;
	}

	public final int getBestIndex() {
		return this.bestIndex;
	}

	/**
	 * Scans all tracks for the highest score and returns 0 when none is above 0.
	 */
	public final int getTopScore() {
		int n = 0;
		for (int i = this.bestScores.length - 1; i >= 0; --i) {
			if (this.bestScores[i] > n) {
				n = this.bestScores[i];
			}
		}
		return n;
	}

	public final void setLaps(final int lapCount) {
		this.lapCount = lapCount;
	}

	public final int getLapCount() {
		return this.lapCount;
	}

	/**
	 * A score of 0 means none is recorded yet, so the first result is always stored. For bestTimes
	 * and bestLaps lower is better. newBestTime tells the caller whether this track's record was
	 * beaten.
	 */
	public final void updateBestTime(final int n) {
		final int n2;
		// The record is kept per lastTrack, so setLastTrack must be called before any of the three
		// update methods. For example, a stored 0 and n = 5000 store 5000; a later 4800 replaces
		// it and 5200 does not.
		if ((n2 = this.bestTimes[this.lastTrack]) == 0 || n < n2) {
			this.bestTimes[this.lastTrack] = n;
			this.newBestTime = true;
			return;
		}
		this.newBestTime = false;
	}

	public final void updateBestLap(final int n) {
		final int n2;
		if ((n2 = this.bestLaps[this.lastTrack]) == 0 || n < n2) {
			this.bestLaps[this.lastTrack] = n;
			this.newBestLap = true;
			return;
		}
		this.newBestLap = false;
	}

	/**
	 * Unlike bestTimes and bestLaps, a higher value is better here.
	 */
	public final void updateBestScore(final int n) {
		final int n2;
		if ((n2 = this.bestScores[this.lastTrack]) == 0 || n > n2) {
			this.bestScores[this.lastTrack] = n;
			this.newBestScore = true;
			return;
		}
		this.newBestScore = false;
	}

	public final void resetScores() {
		// All three record arrays share the track count, so one loop clears them.
		for (int i = 0; i < this.bestTimes.length; ++i) {
			this.bestTimes[i] = 0;
			this.bestLaps[i] = 0;
			this.bestScores[i] = 0;
		}
	}

	/**
	 * Adds to both cash and the lifetime total, then raises the rank.
	 */
	public final void addCash(final int n) {
		this.totalEarnings += n;
		this.cash += n;
		// The thresholds are checked from the highest down, and the rank is raised at most once
		// per call and never lowered. For example, rank 1 with 40000 cash plus 40000 gives 80000:
		// that is below 150000 and 125000 but reaches 75000, so the rank becomes 3. A negative n
		// lowers cash and totalEarnings but keeps the rank.
		if (this.cash >= this.rank5Cash && this.rank < 5) {
			this.rank = 5;
			return;
		}
		if (this.cash >= this.rank4Cash && this.rank < 4) {
			this.rank = 4;
			return;
		}
		if (this.cash >= this.rank3Cash && this.rank < 3) {
			this.rank = 3;
			return;
		}
		if (this.cash >= this.rank2Cash && this.rank < 2) {
			this.rank = 2;
			return;
		}
		if (this.cash >= this.rank1Cash && this.rank < 1) {
			this.rank = 1;
		}
	}

	/**
	 * For car n and upgrade kind n2, it charges only the price of level b, at table index b - 1,
	 * and stores b, so b must be at least 1.
	 */
	public final void setSlotLevel(final int n, final int n2, final byte b) {
		this.cash -= this.shopItemCosts[n2][b - 1];
		this.slotLevels[n][n2] = b;
	}

	/**
	 * Buys car b. The price is taken from cash, which is held at 0 or above, and b moves from the
	 * free list to the owned list.
	 */
	public final void assignSlot(final byte b) {
		this.cash -= this.carPrices[b];
		if (this.cash < 0) {
			this.cash = 0;
		}
		int n = 0;
		// Finds the end of the packed owned list, the first -1.
		while (this.slotAssign[n] != -1 && n < this.slotAssign.length) {
			++n;
		}
		this.slotAssign[n] = b;
		++this.slotCount;
		int n2 = -1;
		// Finds b in freeSlots and closes the gap. For example, [0, 2, 3, -1] with b = 2 becomes
		// [0, 3, -1, -1].
		for (int i = 0; i < this.carIds.length; ++i) {
			if (this.freeSlots[i] == b) {
				n2 = i;
			}
		}
		if (n2 >= 0) {
			for (int j = n2; j < this.freeSlots.length - 1; ++j) {
				this.freeSlots[j] = this.freeSlots[j + 1];
			}
			this.freeSlots[this.freeSlots.length - 1] = -1;
		}
	}

	/**
	 * A linear search of the owned list, used by loadGameData to rebuild freeSlots.
	 */
	private boolean hasSlot(final byte b) {
		for (int i = 0; i < this.slotAssign.length; ++i) {
			if (this.slotAssign[i] == b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sells car b. It pays its resale value, removes it from the owned list, clears its upgrades
	 * and appends it to the free list.
	 */
	public final void releaseSlot(final byte b) {
		// The resale value is read before slotLevels[b] is cleared below, because getCarPriceSlot
		// adds in the upgrade costs.
		final int carPriceSlot = this.getCarPriceSlot(b);
		this.cash += carPriceSlot;
		int n = -1;
		for (int i = 0; i < this.carIds.length; ++i) {
			if (this.slotAssign[i] == b) {
				n = i;
			}
		}
		// The count drops only when b was found, so releasing a car that is not owned still pays
		// and still adds b to freeSlots.
		if (n >= 0) {
			for (int j = n; j < this.slotAssign.length - 1; ++j) {
				this.slotAssign[j] = this.slotAssign[j + 1];
			}
			this.slotAssign[this.slotAssign.length - 1] = -1;
			--this.slotCount;
		}
		final byte[] array = this.slotLevels[b];
		for (int k = 0; k < array.length; ++k) {
			array[k] = 0;
		}
		int n2 = 0;
		while (this.freeSlots[n2] != -1 && n2 < this.freeSlots.length) {
			++n2;
		}
		this.freeSlots[n2] = b;
	}

	public final byte getOwnedCarCount() {
		return this.slotCount;
	}

	public final byte getOwnedCar(final byte b) {
		return this.slotAssign[b];
	}

	public final byte getUnownedCar(final byte b) {
		return this.freeSlots[b];
	}

	/**
	 * Returns the first -1 index, or the length when every slot is used. Because the list is
	 * packed, this equals the number of owned cars.
	 */
	private byte findFreeSlotIndex() {
		for (byte b = 0; b < this.slotAssign.length; ++b) {
			if (this.slotAssign[b] == -1) {
				return b;
			}
		}
		return (byte) this.slotAssign.length;
	}

	public final boolean isLeagueComplete() {
		return this.roundWon;
	}

	public final byte getLeague() {
		return this.completedGroup;
	}

	public final boolean isOwned(final byte b, final byte b2) {
		return this.owned[b][b2];
	}

	public final byte getUpgradeLevel(final int n, final int n2) {
		return this.slotLevels[n][n2];
	}

	public final void setRaceMode(final byte difficultyLevel) {
		this.difficultyLevel = 3;
	}

	public final byte getDifficultyLevel() {
		return this.difficultyLevel;
	}

	public final void setActiveSide(final byte activeSide) {
		this.activeSide = activeSide;
	}

	public final byte getActiveSide() {
		return this.activeSide;
	}

	public final void setLastBonus(final int lastBonus) {
		this.lastBonus = lastBonus;
	}

	public final int getBonusMoney() {
		return this.lastBonus;
	}

	public final int getPrizeMoney() {
		return this.bonusValue;
	}

	/**
	 * Looks for track n in every event's tracks and returns the lap count of the event race
	 * where it is first found, or -1.
	 */
	public final int findEventLaps(final int n) {
		int n2 = 0;
		int n3 = 0;
		boolean b = false;
		while (!b && n2 < this.eventTracks.length) {
			n3 = 0;
			while (!b && n3 < this.eventTracks[n2].length) {
				if (this.eventTracks[n2][n3] == n) {
					b = true;
				} else {
					++n3;
				}
			}
			if (!b) {
				++n2;
			}
		}
		if (b) {
			return this.eventLaps[n2][n3];
		}
		return -1;
	}

	/**
	 * Takes the finishing order after a race. A null array ends the round and clears all the
	 * new-best flags. Otherwise it stores each entry's finish time, after spreading out ties, and
	 * pays the place bonus in race mode.
	 */
	public final void setFinishOrder(final Fighter[] array) {
		// The null branch ends the round: it also sets roundDone and clears roundWon and
		// isFirstRound.
		if (array == null) {
			this.finishTimes = null;
			this.newBestTime = false;
			this.newBestLap = false;
			this.newBestScore = false;
			this.roundWon = false;
			this.isFirstRound = false;
			this.roundDone = true;
			return;
		}
		// From the back, each entry whose time equals the one before it is pushed later. The last
		// entry gains 4096, any other gains half the gap to the next. For example, times 100, 100,
		// 200 become 100, 150, 200. The times are changed in the given Fighter objects.
		for (int i = array.length - 1; i > 0; --i) {
			if (array[i].finishTime == array[i - 1].finishTime) {
				if (i == array.length - 1) {
					array[i].finishTime += 4096;
				}
				else {
					array[i].finishTime += array[i + 1].finishTime - array[i].finishTime >> 1;
				}
			}
		}
		this.finishTimes = new int[array.length];
		for (int j = 0; j < this.finishTimes.length; ++j) {
			this.finishTimes[j] = array[j].finishTime;
		}
		// The reward uses place, so applyOutcome must run before this for the bonus to match the
		// finish.
		if (this.raceMode) {
			// The short reward is widened to 16.16, scaled, then shifted back, which drops the
			// fraction. A reward of 1000 in first place pays about 600; place 3 or later pays 0
			// and adds no cash.
			final int reward = this.eventRewards[this.raceRow][this.raceCol] << 16;
			int a = 0;
			// 60%, 30% and 10% of the event reward for the first three places
			if (this.place == 0) {
				a = FixedMath2.mul(reward, 39322);
			}
			else if (this.place == 1) {
				a = FixedMath2.mul(reward, 19661);
			}
			else if (this.place == 2) {
				a = FixedMath2.mul(reward, 6554);
			}
			this.bonusValue = a >> 16;
			if (this.bonusValue > 0) {
				this.addCash(this.bonusValue);
			}
		}
		else {
			this.bonusValue = 0;
		}
	}

	public final int[] getFinishTimes() {
		return this.finishTimes;
	}

	public final int getPlace() {
		return this.place;
	}

	public final int getLastTrack() {
		return this.lastTrack;
	}

	/**
	 * The race total set by the race screen; the results show it shifted right 7 as 16.16 seconds.
	 */
	public final int getRaceTime() {
		return this.raceTime;
	}

	public final void setLastTrack(final int lastTrack) {
		this.lastTrack = lastTrack;
	}

	public final short getTrackNameId(final int n) {
		return this.trackNameIds[n];
	}

	/**
	 * It must run before getInstance; building the instance performs all loading and can take a
	 * long time.
	 */
	public static void init(final BundleMidlet midlet_, final MonkeyApp app) {
		RaceCanvas.midlet = midlet_;
		RaceCanvas.instance = new RaceCanvas(app);
	}

	public static RaceCanvas getInstance() {
		return RaceCanvas.instance;
	}

	/**
	 * The loading order matters. The track, car, shop and event data must be loaded before
	 * resetGameData and loadGameData, because those size their arrays from trackCount, carIds and
	 * eventCount. The shop data must also come before computeStatBounds, which reads
	 * shopItemLimits[0..2][3]. Strings load last: textA, textB and labelBytes need them.
	 */
	private RaceCanvas(final MonkeyApp app) {
		this.screenCache = new GameLoop[2];
		this.newBestTime = false;
		this.newBestLap = false;
		this.newBestScore = false;
		// Cash thresholds for ranks 1 to 5, checked by addCash from 150000 down.
		this.rank1Cash = 20000;
		this.rank2Cash = 50000;
		this.rank3Cash = 75000;
		this.rank4Cash = 125000;
		this.rank5Cash = 150000;
		this.lastBonus = 0;
		this.bonusValue = 0;
		this.finishTimes = null;
		this.place = 0;
		this.graphics3D = Graphics3D.getInstance();
		this.resources = null;
		this.spriteSheet = null;
		this.spriteIndex = null;
		this.selectedIndex = 0;
		this.currentCarIndex = 0;
		this.nodeReady = false;
		this.nodeLoading = false;
		this.quadRenderer = new QuadRenderer();
		this.thread = null;
		this.painting = false;
		this.listScroll = 0;
		this.animIds = new int[2];
		this.animWidths = new int[2];
		this.animElapsed = new long[2];
		this.animOffsets = new int[2];
		this.animLines = new byte[2][][];
		this.carObjects = null;
		this.trackGroups = null;
		this.detailGroups = null;
		this.carMeshes = null;
		this.nodeCacheKeys = null;
		this.nodeCacheNext = 0;
		this.imageCache = null;
		this.imageCacheKeys = null;
		this.imageCacheNext = 0;
		this.app = app;
		this.running = false;
		// Holds at most eight events; keyPressed and keyReleased drop any more until run drains
		// the queue.
		this.keyQueue = new int[8];
		this.keyCount = 0;
		this.gcRequested = false;
		// The sound player starts muted. The saved sound setting is not passed to it here;
		// setSoundEnabled applies a setting to the player.
		this.resources = new ResourceLoader("");
		this.spriteSheet = new FrameSource();
		this.soundPlayer = new SoundPlayer2(this.resources);
		this.soundPlayer.setEnabled(false);
		this.random = new Random();
		this.getWidth();
		this.getHeight();
		// 130 lines of 55 bytes bound how much text wrapText can hold at once.
		this.textLines = new byte[130][55];
		this.perPage = 9;
		// A failed load is only printed, and the constructor goes on with whatever data was read.
		if (!this.spriteSheet.loadSubimages(this.resources)) {
			System.out.println("Error reading subimage data");
		}
		if (!this.spriteSheet.loadAnims(this.resources)) {
			System.out.println("Error reading anim data");
		}
		this.spriteSheet.loadColors(this.resources);
		if (this.spriteIndex == null) {
			this.spriteIndex = new SpriteSet();
			this.spriteIndex.load(this.resources.openStream(0));
		}
		this.fontMedium = BitmapFont.load(this.resources, 25, 1);
		this.fontSmall = BitmapFont.load(this.resources, 23, 1);
		this.fontTiny = BitmapFont.load(this.resources, 30, 1);
		this.fontLarge = BitmapFont.load(this.resources, 28, 1);
		this.loadTrackData();
		this.loadCarData();
		this.loadTunerShopData();
		this.computeStatBounds();
		this.loadEventHubData();
		RecordStore openRecordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			// The settings record has version 19: an int version, three booleans and one byte,
			// matching saveSettings.
			openRecordStore = RecordStore.openRecordStore("gamesett", false);
			final byte[] record = openRecordStore.getRecord(1);
			byteArrayInputStream = new ByteArrayInputStream(record);
			final int int1 = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
			if (int1 == 19) {
				this.soundOn = dataInputStream.readBoolean();
				this.vibrationOn = dataInputStream.readBoolean();
				this.tipsOn = dataInputStream.readBoolean();
				this.settingLevel = dataInputStream.readByte();
			}
			else {
				System.out.println(new StringBuffer().append("Different settings version (").append(int1).append("): resetting AppSettings (").append(19).append(")").toString());
				this.resetSettings();
				this.saveSettings();
			}
		}
		catch (RecordStoreNotFoundException ex) {
			this.resetSettings();
		}
		catch (Exception ex2) {}
		// Each close has its own try because a stream may still be null if opening failed; the
		// resulting exception is ignored.
		try {
			dataInputStream.close();
		}
		catch (Exception ex3) {}
		try {
			byteArrayInputStream.close();
		}
		catch (Exception ex4) {}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			}
			catch (Exception ex5) {}
		}
		// resetGameData runs first so the arrays exist and hold defaults when no saved record is
		// found. loadGameData then overwrites them from the store.
		this.resetGameData();
		this.loadGameData();
		// The string table must load here: getString below reads stringOffsets and stringBytes.
		final InputStream stream = this.resources.openStream(15);
		if (stream != null) {
			this.loadStrings(stream);
		}
		RaceCanvas.textA = this.getString(110).getBytes();
		RaceCanvas.textB = this.getString(111).getBytes();
		this.getString(149).getBytes();
		// The first and last parts are placeholders until initPaging or buildVersionPage fills in
		// the page numbers.
		this.labelBytes = new byte[][] { RaceCanvas.emptyBytes, this.getString(113).getBytes(), RaceCanvas.emptyBytes };
		final SoundPlayer2 soundPlayer = this.soundPlayer;
		soundPlayer.load(8, 100);
		soundPlayer.load(7, 100);
		soundPlayer.load(9, 100);
		soundPlayer.load(10, 100);
		soundPlayer.load(2, 99);
		soundPlayer.load(3, 99);
		soundPlayer.load(4, 99);
		soundPlayer.load(5, 99);
		soundPlayer.load(6, 99);
		soundPlayer.load(0, 99);
		soundPlayer.load(1, 99);
		// Loads every sheet in partTable whose mask has bit 67108864, which is every entry except
		// the last.
		this.preloadResources(67108864);
		// Calling getTrackGroup loads object set 4 into trackGroups now, so later lookups do not
		// have to load it.
		this.getTrackGroup(6);
		if (MonkeyApp.sharedEngine.isConfigured()) {
			RaceCanvas.sharedReady = true;
		}
	}

	public final Graphics3D getGraphics3D() {
		return this.graphics3D;
	}

	public final int getCenterX() {
		return this.getWidth() >> 1;
	}

	public final int getCenterY() {
		return this.getHeight() >> 1;
	}

	public final ResourceLoader getResources() {
		return this.resources;
	}

	public final FrameSource getFrameSource() {
		return this.spriteSheet;
	}

	public final SpriteSet getSpriteIndex() {
		return this.spriteIndex;
	}

	public final SoundPlayer2 getSound() {
		return this.soundPlayer;
	}

	/**
	 * Returns to screen 0 through switchScreen, which also ends any fade and clears keys.
	 */
	public final synchronized void resetRaceState() {
		this.switchScreen(0, (byte) (-1));
		this.paused = false;
	}

	public final void shutdown() {
		this.running = false;
		if (this.activeScreen != null) {
			// It waits in 20 ms steps until the screen reports ready, so onExit never runs during
			// the screen's start-up. An exception ends the wait early.
			boolean b = !this.activeScreen.isReady();
			while (b) {
				try {
					synchronized (this) {
						this.wait(20L);
					}
					b = !this.activeScreen.isReady();
				}
				catch (Exception ex) {
					b = false;
				}
			}
			this.activeScreen.onExit();
		}
		// Both records are saved on the way out, so career changes made since the last save are
		// kept.
		this.saveSettings();
		this.saveGameData();
		this.requestGc(true);
		this.soundPlayer.release();
	}

	/**
	 * Defaults for a new or unreadable settings store: sound off, vibration and tips on, setting
	 * level 0.
	 */
	private void resetSettings() {
		this.soundOn = false;
		this.vibrationOn = true;
		this.tipsOn = true;
		this.settingLevel = 0;
	}

	/**
	 * Starting career values: 10000 cash, rank 0 and nothing owned.
	 */
	public final void resetGameData() {
		this.unlocked = false;
		this.currentCar = 0;
		this.cash = 10000;
		this.totalEarnings = 0;
		this.rank = 0;
		this.completedGroup = 0;
		// Arrays are allocated only when null, so their sizes are fixed by the counts read at
		// start-up.
		if (this.bestTimes == null) {
			this.bestTimes = new int[this.trackCount];
		}
		if (this.bestLaps == null) {
			this.bestLaps = new int[this.trackCount];
		}
		if (this.bestScores == null) {
			this.bestScores = new int[this.trackCount];
		}
		this.racesWon = (this.duelsWon = (this.raceTotal = (this.duelTotal = (this.podiums = (this.duelPodiums = 0)))));
		// bestLaps and bestScores are not zeroed here. resetScores clears all three.
		for (int i = 0; i < this.bestTimes.length; ++i) {
			this.bestTimes[i] = 0;
		}
		if (this.owned == null) {
			this.owned = new boolean[this.eventCount][];
		}
		for (byte b = 0; b < this.owned.length; ++b) {
			if (this.owned[b] == null) {
				this.owned[b] = new boolean[this.eventSizes[b]];
			}
			for (byte b2 = 0; b2 < this.eventSizes[b]; ++b2) {
				this.owned[b][b2] = false;
			}
		}
		if (this.slotAssign == null) {
			this.slotAssign = new byte[this.carIds.length];
		}
		if (this.freeSlots == null) {
			this.freeSlots = new byte[this.carIds.length];
		}
		// Every car starts unowned, so freeSlots lists them in index order.
		for (byte b3 = 0; b3 < this.slotAssign.length; ++b3) {
			this.slotAssign[b3] = -1;
			this.freeSlots[b3] = b3;
		}
		this.slotCount = 0;
		if (this.slotLevels == null) {
			this.slotLevels = new byte[this.carIds.length][4];
		}
		for (int j = 0; j < this.carIds.length; ++j) {
			for (int k = 0; k < 4; ++k) {
				this.slotLevels[j][k] = 0;
			}
		}
		if (this.purchaseCount == null) {
			this.purchaseCount = new int[this.carIds.length];
		}
		for (int l = 0; l < this.purchaseCount.length; ++l) {
			this.purchaseCount[l] = 0;
		}
		this.bestIndex = 0;
		this.raceOver = false;
	}

	/**
	 * The field order and counts must match saveGameData exactly, and both sides use version 19.
	 * If the resource data changes trackCount, the event sizes or the car count, an old record is
	 * read out of step. A version mismatch resets and saves defaults; a missing store resets only.
	 */
	private void loadGameData() {
		RecordStore openRecordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			openRecordStore = RecordStore.openRecordStore("gamedata", false);
			final byte[] record = openRecordStore.getRecord(1);
			byteArrayInputStream = new ByteArrayInputStream(record);
			final int int1 = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
			if (int1 == 19) {
				this.unlocked = dataInputStream.readBoolean();
				this.currentCar = dataInputStream.readByte();
				this.cash = dataInputStream.readInt();
				this.totalEarnings = dataInputStream.readInt();
				this.rank = dataInputStream.readByte();
				this.completedGroup = dataInputStream.readByte();
				this.maxCompleted = dataInputStream.readByte();
				for (int i = 0; i < this.trackCount; ++i) {
					this.bestTimes[i] = dataInputStream.readInt();
				}
				for (int j = 0; j < this.trackCount; ++j) {
					this.bestLaps[j] = dataInputStream.readInt();
				}
				for (int k = 0; k < this.trackCount; ++k) {
					this.bestScores[k] = dataInputStream.readInt();
				}
				this.racesWon = dataInputStream.readInt();
				this.duelsWon = dataInputStream.readInt();
				this.raceTotal = dataInputStream.readInt();
				this.duelTotal = dataInputStream.readInt();
				this.podiums = dataInputStream.readInt();
				this.duelPodiums = dataInputStream.readInt();
				// The loop sizes come from the loaded resource tables, not from the record, so the
				// record must match the tables.
				for (byte b = 0; b < this.owned.length; ++b) {
					for (byte b2 = 0; b2 < this.owned[b].length; ++b2) {
						this.owned[b][b2] = dataInputStream.readBoolean();
					}
				}
				for (int l = 0; l < this.carIds.length; ++l) {
					this.slotAssign[l] = dataInputStream.readByte();
				}
				// Since the saved list is packed, its first -1 gives the owned count.
				this.slotCount = this.findFreeSlotIndex();
				byte b3 = 0;
				// freeSlots is rebuilt, not stored: every car not in the owned list, in index
				// order, then -1. For example, with 5 cars and owned [2, 0, -1, -1, -1], slotCount
				// is 2 and freeSlots is [1, 3, 4, -1, -1].
				for (byte b4 = 0; b4 < this.carIds.length; ++b4) {
					if (!this.hasSlot(b4)) {
						this.freeSlots[b3++] = b4;
					}
				}
				for (byte b5 = b3; b5 < this.carIds.length; ++b5) {
					this.freeSlots[b3++] = -1;
				}
				if (this.slotLevels == null) {
					this.slotLevels = new byte[this.carIds.length][4];
				}
				for (int n = 0; n < this.slotLevels.length; ++n) {
					for (int n2 = 0; n2 < 4; ++n2) {
						this.slotLevels[n][n2] = dataInputStream.readByte();
					}
				}
				if (this.purchaseCount == null) {
					this.purchaseCount = new int[this.carIds.length];
				}
				for (int n3 = 0; n3 < this.purchaseCount.length; ++n3) {
					this.purchaseCount[n3] = dataInputStream.readInt();
				}
				this.bestIndex = dataInputStream.readByte();
				this.raceOver = dataInputStream.readBoolean();
			}
			else {
				System.out.println(new StringBuffer().append("Different settings version (").append(int1).append("): resetting GameData (").append(19).append(")").toString());
				this.resetGameData();
				this.saveGameData();
			}
		}
		catch (RecordStoreNotFoundException ex) {
			this.resetGameData();
		}
		catch (Exception ex2) {}
		try {
			dataInputStream.close();
		}
		catch (Exception ex3) {}
		try {
			byteArrayInputStream.close();
		}
		catch (Exception ex4) {}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			}
			catch (Exception ex5) {}
		}
	}

	public final boolean saveSettings() {
		// b records any failure along the way; the method returns true only if every step
		// succeeded.
		boolean b = false;
		RecordStore openRecordStore = null;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(19);
			dataOutputStream.writeBoolean(this.soundOn);
			dataOutputStream.writeBoolean(this.vibrationOn);
			dataOutputStream.writeBoolean(this.tipsOn);
			dataOutputStream.writeByte(this.settingLevel);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			openRecordStore = RecordStore.openRecordStore("gamesett", true);
			// A new store gets its first record, id 1; later saves overwrite record 1.
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		}
		catch (Exception ex) {
			b = true;
		}
		try {
			dataOutputStream.close();
		}
		catch (Exception ex2) {
			b = true;
		}
		try {
			byteArrayOutputStream.close();
		}
		catch (Exception ex3) {
			b = true;
		}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			}
			catch (Exception ex4) {
				b = true;
			}
		}
		return !b;
	}

	public final boolean saveGameData() {
		boolean b = false;
		RecordStore openRecordStore = null;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			// The write order and counts must match loadGameData field by field.
			dataOutputStream.writeInt(19);
			dataOutputStream.writeBoolean(this.unlocked);
			dataOutputStream.writeByte(this.currentCar);
			dataOutputStream.writeInt(this.cash);
			dataOutputStream.writeInt(this.totalEarnings);
			dataOutputStream.writeByte(this.rank);
			dataOutputStream.writeByte(this.completedGroup);
			dataOutputStream.writeByte(this.maxCompleted);
			for (int i = 0; i < this.trackCount; ++i) {
				dataOutputStream.writeInt(this.bestTimes[i]);
			}
			for (int j = 0; j < this.trackCount; ++j) {
				dataOutputStream.writeInt(this.bestLaps[j]);
			}
			for (int k = 0; k < this.trackCount; ++k) {
				dataOutputStream.writeInt(this.bestScores[k]);
			}
			dataOutputStream.writeInt(this.racesWon);
			dataOutputStream.writeInt(this.duelsWon);
			dataOutputStream.writeInt(this.raceTotal);
			dataOutputStream.writeInt(this.duelTotal);
			dataOutputStream.writeInt(this.podiums);
			dataOutputStream.writeInt(this.duelPodiums);
			for (byte b2 = 0; b2 < this.owned.length; ++b2) {
				for (byte b3 = 0; b3 < this.owned[b2].length; ++b3) {
					dataOutputStream.writeBoolean(this.owned[b2][b3]);
				}
			}
			for (int l = 0; l < this.carIds.length; ++l) {
				dataOutputStream.writeByte(this.slotAssign[l]);
			}
			for (int n = 0; n < this.carIds.length; ++n) {
				for (int n2 = 0; n2 < 4; ++n2) {
					dataOutputStream.writeByte(this.slotLevels[n][n2]);
				}
			}
			for (int n3 = 0; n3 < this.purchaseCount.length; ++n3) {
				dataOutputStream.writeInt(this.purchaseCount[n3]);
			}
			dataOutputStream.writeByte(this.bestIndex);
			dataOutputStream.writeBoolean(this.raceOver);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			openRecordStore = RecordStore.openRecordStore("gamedata", true);
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		}
		catch (Exception ex) {
			b = true;
		}
		try {
			dataOutputStream.close();
		}
		catch (Exception ex2) {
			b = true;
		}
		try {
			byteArrayOutputStream.close();
		}
		catch (Exception ex3) {
			b = true;
		}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			}
			catch (Exception ex4) {
				b = true;
			}
		}
		return !b;
	}

	public final void showNotify() {
		// It resumes only after hideNotify set paused. resumeGame calls the screen's onEnter and
		// clears keys, and then the loop thread is restarted.
		if (this.paused) {
			this.resumeGame();
			this.startGameThread();
		}
	}

	protected final void hideNotify() {
		this.clearKeys();
		keyState = 0;
		new DelayedStarter(this).start();
		// paused ends run's loop at its next check; showNotify starts a new thread later.
		this.paused = true;
	}

	public final void startGameThread() {
		// A new thread is created only when none is alive, so at most one loop runs at a time.
		if (this.thread == null || !this.thread.isAlive()) {
			this.thread = new Thread(this);
			this.thread.setPriority(5);
			this.thread.start();
			this.thread.setPriority(5);
		}
	}

	/**
	 * The whole loop holds the monitor. The wait at the end of each frame releases it so that
	 * paint and the key callbacks can run.
	 */
	public final synchronized void run() {
		this.running = true;
		long currentTimeMillis = System.currentTimeMillis();
		while (this.running && !this.paused) {
			if (!this.painting) {
				final long n = System.currentTimeMillis();
				// Elapsed milliseconds since the previous frame, at least 1 so a clock that stands
				// still never gives 0.
				final int n2 = (int) ((n > currentTimeMillis) ? (n - currentTimeMillis) : 1L);
				currentTimeMillis = n;
				final int n3 = n2;
				// Releases are applied before presses. A key pressed and released within one frame
				// is therefore still set in keyState for this frame's onPointer.
				for (int i = this.keyCount - 1; i >= 0; --i) {
					if (this.keyQueue[i] < 0) {
						keyState &= ~-this.keyQueue[i];
						// Releasing any of these three bits clears keyRepeat.
						if (-this.keyQueue[i] == 131072 || -this.keyQueue[i] == 262144 || -this.keyQueue[i] == 524288) {
							keyRepeat = 0;
						}
					}
				}
				for (int j = this.keyCount - 1; j >= 0; --j) {
					if (this.keyQueue[j] > 0) {
						keyState |= this.keyQueue[j];
						// Pressing one of these bits sets keyRepeat to 3 or to the current right
						// or left softkey id.
						if (this.keyQueue[j] == 524288) {
							keyRepeat = 3;
						}
						else if (this.keyQueue[j] == 262144) {
							keyRepeat = this.rightSoftkey;
						}
						else if (this.keyQueue[j] == 131072) {
							keyRepeat = this.leftSoftkey;
						}
					}
				}
				// n4 gathers the bits of every release in the queue; the inner loop zeroes each
				// entry as it reads it, so the queue is empty afterwards.
				int n4 = 0;
				for (int k = 1; k <= 18; ++k) {
					for (int l = 0; l < this.keyCount; ++l) {
						if (this.keyQueue[l] < 0) {
							n4 |= -this.keyQueue[l];
						}
						else if (n4 == 1 << k && this.keyQueue[l] > 0) {
							n4 &= ~this.keyQueue[l];
						}
						this.keyQueue[l] = 0;
					}
				}
				this.keyCount = 0;
				final int n5 = n4;
				int n6 = n3;
				// The time step is capped at 100 ms, so a 350 ms stall still advances the game by
				// 100.
				if (n6 > 100) {
					n6 = 100;
				}
				if (this.activeScreen != null) {
					if (this.scrolling) {
						// The fade position runs from 0 to 0xFFFFFF. Its step is dir * speed * ms
						// / 8, so frames under 8 ms move it too. For example, speed 2000 at 40 ms
						// gives 10000 per frame.
						this.scrollPos += this.scrollDir * this.scrollTarget * n6 >> 3;
						if (this.scrollDir > 0 && this.scrollPos >= 16777215) {
							this.scrollPos = 16777215;
						}
						else if (this.scrollDir < 0 && this.scrollPos <= 0) {
							this.scrollPos = 0;
						}
					}
					// Input and the time step reach the screen only once it reports ready.
					if (this.activeScreen != null && this.activeScreen.isReady()) {
						this.activeScreen.onPointer(keyState, keyRepeat);
						this.activeScreen.onKey(n6);
					}
				}
				// Bits released this frame are cleared after the screen has seen them, so a press
				// and release within one frame lasts exactly one frame.
				consumeKeys(n5);
				// A request made by requestGc(false) is served here, between the update and the
				// repaint.
				if (this.gcRequested) {
					System.gc();
					this.gcRequested = false;
				}
				this.repaint();
				try {
					// A frame lasts 40 ms, at most about 25 frames a second. The wait, at least 1 ms,
					// also releases the monitor so the repaint can run; paint's notifyAll ends it
					// early, so it waits again for what is left of the frame.
					for (long left = Math.max(1L, n + 40L - System.currentTimeMillis()); left > 0L; left = n + 40L - System.currentTimeMillis()) {
						this.wait(left);
					}
				}
				catch (InterruptedException ex2) {}
				continue;
			}
			// While paint is running, the loop waits 5 ms and then leaves; a later startGameThread
			// starts a new one.
			try {
				this.wait(5L);
			}
			catch (InterruptedException ex) {}
			break;
		}
		// The app exits only when running was cleared by shutdown or stopLoop; a pause leaves it
		// alive for showNotify.
		if (!this.running) {
			this.app.exitApp();
		}
	}

	public final void stopLoop() {
		// Stops all sounds and ends the loop; run then calls exitApp.
		this.soundPlayer.stopAll();
		this.running = false;
	}

	public final void resumeGame() {
		if (this.activeScreen != null && this.activeScreen.isReady()) {
			this.activeScreen.onEnter();
		}
		// Clearing keys here keeps a key that was held when the game was hidden from acting after
		// the resume.
		this.clearKeys();
		keyState = 0;
		this.keyCount = 0;
		this.paused = false;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final int randomInRange(final int n, final int n2) {
		// Masking the sign bit keeps the value non-negative, and both ends are included. For
		// example, (3, 5) gives 3, 4 or 5.
		return n + (this.random.nextInt() & Integer.MAX_VALUE) % (n2 - n + 1);
	}

	public static int timeToTicks(final int n) {
		// The input is multiplied by 5760, so 3 gives 17280.
		return n * 5760;
	}

	public final void vibrate(final int n) {
		// The call is skipped when vibration is off, and any exception from the display is
		// ignored.
		if (this.vibrationOn) {
			try {
				BundleMidlet.display.vibrate(n);
			}
			catch (Exception ex) {}
		}
	}

	public final synchronized void paint(final Graphics graphics) {
		// painting makes run skip a frame's update while the screen is being drawn.
		this.painting = true;
		if (this.activeScreen != null && this.running) {
			if (this.activeScreen == null) {
				this.spriteSheet.setColor(graphics, 0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				this.drawText(graphics, 47, this.getFont(1), this.getWidth() >> 1, this.getHeight() >> 1, 3);
			}
			else {
				this.activeScreen.render(graphics);
			}
		}
		// The fade overlay is a 3D quad drawn over the screen, a grey from the 24-bit fade position
		// (0 clear, 0xFFFFFF black) that modulates it. releaseTarget is in finally so Graphics3D is
		// never left bound to this Graphics when render throws.
		if (this.scrolling && !this.isFadeDone()) {
			this.getWidth();
			this.getHeight();
			this.quadRenderer.setBlendMode(66);
			// The top byte of the fade position sets the grey. For example, 0x800000 gives 255 -
			// 128 = 127, so the colour is 0xFF7F7F7F.
			this.quadRenderer.setBackgroundColor(0xFF000000 | (255 - (this.scrollPos >> 16)) * 0x010101);
			final Graphics3D graphics3D = this.graphics3D;
			try {
				graphics3D.bindTarget(graphics, false, 0);
				this.quadRenderer.render(graphics3D);
			}
			finally {
				graphics3D.releaseTarget();
			}
		}
		this.painting = false;
		// Wakes run's frame wait. run then waits again for whatever is left of its 40 ms.
		this.notifyAll();
	}

	public final void drawText(final Graphics graphics, final int n, final int n2, final short[] array, final byte b) {
		// Uses the static layout fields with horizontal offset 0 and no extra width.
		this.drawSelectListFull(graphics, 0, n2, array, b, RaceCanvas.panelWidth, RaceCanvas.rowHeight, RaceCanvas.padding, RaceCanvas.pad, RaceCanvas.gap, RaceCanvas.columns, RaceCanvas.lineGap, false);
	}

	/**
	 * Draws a framed list of string ids centered across the screen. It fills the border (colour
	 * 13) and the body (colour 14), then draws one row per entry; the selected row b gets a
	 * colour-15 outline and a scrolling marquee in slot 0.
	 */
	public final void drawSelectListFull(final Graphics graphics, final int n, int i, final short[] array, final byte b, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean b2) {
		// The inner width is the panel width less both side borders; b2 widens the row outline by
		// one border.
		final int n9 = n2 - (n4 << 1);
		int n11 = n9 - 1;
		final int n10 = n6;
		if (b2) {
			n11 += n4;
		}
		final BitmapFont font = this.getFont(1);
		// The row height comes out as n3 - 1; n12 moves the text so it is centered in that row.
		final int rowH = (n3 + 1 << 1 >> 1) - 2;
		final int n12 = (rowH >> 1) - (font.getHeight() >> 1) + 1;
		int w = n + ((this.getWidth() >> 1) - (n2 >> 1));
		// The body height is the rows plus the top inset n7. With the static layout (130, 14, 3,
		// 3, 4, 4, 10) the inner width is 124, the outline 123, the marquee width 107 and the clip
		// width 113.
		final int n13 = array.length * n3 + n7;
		this.spriteSheet.setColor(graphics, 13);
		graphics.fillRect(w, i, n2, n5);
		i += n5;
		graphics.fillRect(w, i + n13, n2, n5);
		graphics.fillRect(w, i, n4, n13);
		w += n4;
		graphics.fillRect(w + n9, i, n4, n13);
		this.spriteSheet.setColor(graphics, 14);
		graphics.fillRect(w, i, n9, n13);
		w += n6;
		i += n7;
		final int n14 = n11 - n8 - 6;
		final int clipW = n11 - 10;
		for (int j = 0; j < array.length; ++j) {
			if (j == b) {
				this.spriteSheet.setColor(graphics, 15);
				graphics.drawRect(w - n10, i - n12, n11, rowH);
				graphics.fillRect(w + n11 - n8 - n10, i - n12, n8, rowH);
				this.drawAnimText(0, graphics, array[j], font, w, i, n14, 20);
			}
			else {
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipWidth = graphics.getClipWidth();
				final int clipHeight = graphics.getClipHeight();
				// Unselected rows are clipped to a fixed width and the old clip is put back after
				// each one.
				graphics.setClip(w, clipY, clipW, clipHeight);
				this.drawText(graphics, array[j], font, w, i, 20);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			i += n3;
		}
	}

	/**
	 * Draws a fixed 144-pixel-wide list with at most eight visible rows 12 pixels high, scrolled
	 * so that the selected entry n3 stays visible. The scroll position is kept in listScroll
	 * between calls.
	 */
	public final void drawPagedList(final Graphics graphics, final int n, int i, final short[] array, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final boolean b) {
		final BitmapFont font = this.getFont(1);
		final int n11 = 5 - (font.getHeight() >> 1) + 1;
		int w = 0 + ((this.getWidth() >> 1) - 72);
		int listScroll = this.listScroll;
		// If the selection is above the window, the window starts at it. If it is at or past the
		// eighth row, the window ends at it. For example, scroll 0 and selection 9 give a scroll
		// of 2, showing rows 2 to 9.
		if (listScroll >= n3) {
			listScroll = n3;
		}
		else if (n3 >= listScroll + 8) {
			listScroll = n3 - 8 + 1;
		}
		int length = array.length;
		if (length > 8) {
			length = 8;
		}
		final int n12 = length * 12 + 5;
		this.spriteSheet.setColor(graphics, 13);
		graphics.fillRect(w, i, 144, 5);
		// Sprites 58 and 59 are drawn only when more entries lie below or above the window.
		if (listScroll > 0) {
			this.spriteSheet.drawSprite(graphics, 59, this.getWidth() >> 1, i);
		}
		i += 5;
		graphics.fillRect(w, i + n12, 144, 5);
		if (listScroll + length < array.length) {
			this.spriteSheet.drawSprite(graphics, 58, this.getWidth() >> 1, i + n12 + 5);
		}
		graphics.fillRect(w, i, 5, n12);
		w += 5;
		graphics.fillRect(w + 134, i, 5, n12);
		this.spriteSheet.setColor(graphics, 14);
		graphics.fillRect(w, i, 134, n12);
		w += 5;
		i += 5;
		for (int n15 = listScroll; n15 < array.length && n15 - listScroll < 8; ++n15) {
			if (n15 == n3) {
				this.spriteSheet.setColor(graphics, 15);
				graphics.drawRect(w - 5, i - n11, 138, 11);
				graphics.fillRect(w + 138 - 16 - 5, i - n11, 16, 11);
				this.drawAnimText(0, graphics, array[n15], font, w, i, 116, 20);
			}
			else {
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipWidth = graphics.getClipWidth();
				final int clipHeight = graphics.getClipHeight();
				graphics.setClip(w, clipY, 128, clipHeight);
				this.drawText(graphics, array[n15], font, w, i, 20);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			i += 12;
		}
		this.listScroll = listScroll;
	}

	/**
	 * About 0.886 of the screen width, less 22 pixels. For example, width 176 gives 156 - 22 =
	 * 134.
	 */
	private int getListWidth() {
		return (this.getWidth() * 58089 >> 16) - 10 - 12;
	}

	/**
	 * Draws a framed text page: title string n, a page label with arrows, and the wrapped lines in
	 * textLines for the current page, 10 pixels apart. initPaging or buildVersionPage must fill
	 * textLines first.
	 */
	public final void drawText(final Graphics graphics, final int n) {
		final FrameSource spriteSheet = this.spriteSheet;
		// The panel takes about 0.627 of the height and 0.886 of the width. For example, height
		// 208 gives a panel 130 pixels high.
		final int panelH = this.getHeight() * 41123 >> 16;
		final int panelW = this.getWidth() * 58089 >> 16;
		final int top = this.getHeight() - panelH >> 1;
		final int bodyTop = top + 16;
		final int bodyH = panelH - 16 - 8;
		final int left = this.getWidth() - panelW >> 1;
		final int bodyLeft = left + 5;
		final int bodyW = panelW - 10;
		final int titleX = bodyLeft + 2;
		final int titleY = top + 8;
		final int pageX = bodyLeft + bodyW - 26;
		final int pageLabelX = pageX - 26;
		final int footerY = bodyTop + bodyH - 9;
		final int textX = bodyLeft + 6;
		final int textY = bodyTop + 6;
		spriteSheet.setColor(graphics, 0);
		graphics.fillRect(left, top, panelW, 16);
		graphics.fillRect(left, bodyTop, 5, bodyH);
		graphics.fillRect(bodyLeft + bodyW, bodyTop, 5, bodyH);
		graphics.fillRect(left, bodyTop + bodyH, panelW, 8);
		spriteSheet.setColor(graphics, 14);
		graphics.fillRect(bodyLeft, bodyTop, bodyW, bodyH);
		this.drawText(graphics, n, this.getFont(3), titleX, titleY, 6);
		drawTexts(graphics, this.labelBytes, this.getFont(3), pageX, footerY, 3);
		this.drawText(graphics, 112, this.getFont(3), pageLabelX, footerY, 10);
		// The arrows appear only when there is a previous or a next page.
		if (this.pageIndex > 0) {
			spriteSheet.drawSpriteFrame(graphics, 104, 0, pageX - 16, footerY);
		}
		if (this.pageIndex < this.pageCount - 1) {
			spriteSheet.drawSpriteFrame(graphics, 103, 0, pageX + 16, footerY);
		}
		final BitmapFont font = this.getFont(1);
		// Lines are shown from pageIndex * perPage, up to nine of them, bounded by textLineCount.
		final int first = this.pageIndex * this.perPage;
		if (this.textLineCount > 0) {
			int y = textY;
			final int clipY = graphics.getClipY();
			final int clipHeight = graphics.getClipHeight();
			final int height = font.getHeight();
			int last = first + this.perPage;
			if (last > this.textLineCount) {
				last = this.textLineCount;
			}
			for (int k = first; k < last; ++k) {
				// Lines outside the clip are skipped, and drawing stops once a line is wholly
				// below it.
				if (y + height > clipY && y - height < clipY + clipHeight) {
					font.draw(graphics, this.textLines[k], 0, 55, textX, y, 20);
				}
				if (y - height > clipY + clipHeight) {
					return;
				}
				y += 10;
			}
		}
	}

	/**
	 * Wraps string 41 to the list width and starts at page 1.
	 */
	public final void initPaging() {
		this.prepareText(41, this.getFont(1), this.getListWidth());
		this.pageIndex = 0;
		// The page count rounds up. For example, 20 lines at 9 per page give 2 remainder 2, so 3
		// pages.
		this.pageCount = this.textLineCount / this.perPage;
		if (this.textLineCount % this.perPage != 0) {
			++this.pageCount;
		}
		this.labelBytes[0] = digitsOf(this.pageIndex + 1);
		this.labelBytes[2] = digitsOf(this.pageCount);
	}

	/**
	 * Builds the version text: string 38, then string 39 followed by the MIDlet-Version property,
	 * then string 40. Each block is wrapped starting at the current textLineCount.
	 */
	public final void buildVersionPage() {
		final int listWidth = this.getListWidth();
		this.prepareText(38, this.getFont(1), listWidth);
		// encodeChars turns the version string into glyph indices, since the bitmap fonts draw
		// those and not characters.
		final byte[] encodeChars = encodeChars(((MIDlet) RaceCanvas.midlet).getAppProperty("MIDlet-Version"));
		final byte[] bytes = this.getString(39).getBytes();
		final byte[] array = new byte[encodeChars.length + bytes.length];
		System.arraycopy(bytes, 0, array, 0, bytes.length);
		System.arraycopy(encodeChars, 0, array, bytes.length, encodeChars.length);
		this.textLineCount += this.wrapText(array, 0, array.length, this.getFont(1), listWidth, this.textLineCount);
		final int n2 = 40;
		this.textLineCount += this.wrapText(this.stringBytes, this.getStringOffset(n2), this.getStringLength(n2), this.getFont(1), listWidth, this.textLineCount);
		this.pageIndex = 0;
		// Here the count is floor plus one: 18 lines at 9 per page give 3 pages.
		this.pageCount = this.textLineCount / this.perPage + 1;
		this.labelBytes[0] = digitsOf(this.pageIndex + 1);
		this.labelBytes[2] = digitsOf(this.pageCount);
	}

	public final void handlePageKeys(final int n) {
		// 0x8010 is the Canvas.LEFT bit or the '4' key bit, and 0x10040 the Canvas.RIGHT bit or
		// the '6' key bit. The bits are consumed so that one press turns only one page.
		if ((n & 0x8010) != 0x0 && this.pageIndex > 0) {
			consumeKeys(32784);
			--this.pageIndex;
			this.labelBytes[0] = digitsOf(this.pageIndex + 1);
		}
		else if ((n & 0x10040) != 0x0 && this.pageIndex < this.pageCount - 1) {
			consumeKeys(65600);
			++this.pageIndex;
			this.labelBytes[0] = digitsOf(this.pageIndex + 1);
		}
	}

	/**
	 * Maps a key code to a single bit: '0' to '9' give bits 1 to 512, '#' 1024 and '*' 2048, and
	 * three negative codes give the high bits. Any other code goes through getGameAction, and 0
	 * means the key is ignored.
	 */
	private int mapKeyToAction(final int n) {
		switch (n) {
			case -11: {
				// This key gives no bit. keyPressed handles it separately by starting
				// StartThread.
				return 0;
			}
			case -8: {
				return 524288;
			}
			case -7: {
				return 262144;
			}
			case -6: {
				return 131072;
			}
			case 35: {
				return 1024;
			}
			case 42: {
				return 2048;
			}
			case 48: {
				return 1;
			}
			case 49: {
				return 2;
			}
			case 50: {
				return 4;
			}
			case 51: {
				return 8;
			}
			case 52: {
				return 16;
			}
			case 53: {
				return 32;
			}
			case 54: {
				return 64;
			}
			case 55: {
				return 128;
			}
			case 56: {
				return 256;
			}
			case 57: {
				return 512;
			}
			default: {
				// The Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) map to
				// 8192, 32768, 65536, 16384 and 4096.
				switch (this.getGameAction(n)) {
					case 1: {
						return 8192;
					}
					case 2: {
						return 32768;
					}
					case 5: {
						return 65536;
					}
					case 6: {
						return 16384;
					}
					case 8: {
						return 4096;
					}
					default: {
						return 0;
					}
				}
			}
		}
	}

	/**
	 * A press is queued as a positive bit for run to apply on the next frame. The queue is full at
	 * eight events.
	 */
	public final synchronized void keyPressed(final int n) {
		final int mapKeyToAction = this.mapKeyToAction(n);
		if (mapKeyToAction != 0 && this.keyCount < this.keyQueue.length) {
			this.keyQueue[this.keyCount++] = mapKeyToAction;
		}
		if (n == -11) {
			new StartThread(this).start();
		}
	}

	/**
	 * A release is queued as the negative bit, so run can tell it from a press.
	 */
	public final synchronized void keyReleased(final int n) {
		final int mapKeyToAction = this.mapKeyToAction(n);
		if (mapKeyToAction != 0 && this.keyCount < this.keyQueue.length) {
			this.keyQueue[this.keyCount++] = -mapKeyToAction;
		}
	}

	public static void consumeKeys(final int n) {
		// Clears bits in the shared keyState so that one press is handled only once; run also uses
		// it for releases.
		RaceCanvas.keyState &= ~n;
	}

	public static void resetKeyState() {
		RaceCanvas.keyState = 0;
	}

	/**
	 * Clears keyRepeat and the 524288 bit only; other held bits stay set.
	 */
	public final void clearKeys() {
		RaceCanvas.keyRepeat = 0;
		consumeKeys(524288);
	}

	public final void setSoftkeys(final int right, final int left) {
		if (right != this.rightSoftkey) {
			this.rightSoftkey = right;
		}
		if (left != this.leftSoftkey) {
			this.leftSoftkey = left;
		}
	}

	/**
	 * Maps softkey ids 1 to 12 to string ids. Id 0 and any unknown id give -1, which means no
	 * label or bar is drawn.
	 */
	private static int softkeyLabel(final int n) {
		switch (n) {
			case 0: {
				return -1;
			}
			case 1: {
				return 9;
			}
			case 2: {
				return 10;
			}
			case 3: {
				return 11;
			}
			case 4: {
				return 17;
			}
			case 5: {
				return 18;
			}
			case 6: {
				return 19;
			}
			case 7: {
				return 20;
			}
			case 8: {
				return 21;
			}
			case 9: {
				return 22;
			}
			case 10: {
				return 23;
			}
			case 11: {
				return 24;
			}
			case 12: {
				return 25;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Draws byte strings side by side with the font's spacing between them. The total width is the
	 * sum of the widths plus one spacing per gap. Anchor bit 1 shifts x left by half of it and bit
	 * 8 by all of it, and either is replaced by bit 4. For example, widths 20 and 30 with spacing
	 * 2 total 52, so a centered x of 100 starts at 74.
	 */
	static void drawTexts(final Graphics graphics, final byte[][] array, final BitmapFont font, final int n, final int n2, int i) {
		int n3 = n;
		final int b = font.getSpacing();
		if ((i & 0x1) != 0x0 || (i & 0x8) != 0x0) {
			int n4 = -b;
			for (int j = 0; j < array.length; ++j) {
				final byte[] array2 = array[j];
				n4 += font.measure(array2, 0, array2.length) + b;
			}
			if ((i & 0x1) != 0x0) {
				n3 -= n4 >> 1;
				i = ((i & ~0x1) | 0x4);
			}
			else if ((i & 0x8) != 0x0) {
				n3 -= n4;
				i = ((i & ~0x8) | 0x4);
			}
		}
		for (int k = 0; k < array.length; ++k) {
			final byte[] array2 = array[k];
			font.draw(graphics, array2, 0, array2.length, n3, n2, i);
			n3 += font.measure(array2, 0, array2.length) + b;
		}
	}

	static void drawTexts(final Graphics graphics, final byte[] array, final BitmapFont font, final int n, final int n2, final int n3) {
		font.draw(graphics, array, 0, array.length, n, n2, n3);
	}

	public final void drawText(final Graphics graphics, final int n, final BitmapFont font, final int n2, final int n3, final int n4) {
		// Draws string id n directly from the shared string bytes, without copying.
		font.draw(graphics, this.stringBytes, this.getStringOffset(n), this.getStringLength(n), n2, n3, n4);
	}

	/**
	 * Draws every line in textLines, n pixels apart. Bit 0x20 moves the start up by the whole
	 * block height and bit 0x2 by half of it; each is then replaced by 0x10. For example, 3 lines
	 * at pitch 10 with an 8-pixel font make a 28-pixel block, so a bottom anchor at 100 starts at
	 * 72.
	 */
	public final void drawText(final Graphics graphics, final BitmapFont font, final int n, final int n2, int n3, int n4) {
		if (this.textLineCount <= 0) {
			return;
		}
		if ((n4 & 0x20) != 0x0) {
			n3 -= font.getHeight() + n * (this.textLineCount - 1);
			n4 = ((n4 & ~0x20) | 0x10);
		}
		else if ((n4 & 0x2) != 0x0) {
			n3 -= font.getHeight() + n * (this.textLineCount - 1) >> 1;
			n4 = ((n4 & ~0x2) | 0x10);
		}
		final int clipY = graphics.getClipY();
		final int clipHeight = graphics.getClipHeight();
		final int a = font.getHeight();
		for (int i = 0; i < this.textLineCount; ++i) {
			// Only lines that touch the clip are drawn, and the loop stops once a line lies below
			// it.
			if (n3 + a > clipY && n3 - a < clipY + clipHeight) {
				font.draw(graphics, this.textLines[i], 0, 55, n2, n3, n4);
			}
			if (n3 - a > clipY + clipHeight) {
				break;
			}
			n3 += n;
		}
	}

	/**
	 * Wraps string n from textLines[0], replacing whatever was held there.
	 */
	public final int prepareText(final int n, final BitmapFont font, final int n2) {
		this.textLineCount = this.wrapText(this.stringBytes, this.getStringOffset(n), this.getStringLength(n), font, n2, 0);
		return this.textLineCount;
	}

	// Breaks the text into lines no wider than maxWidth, stored from textLines[firstLine]; returns the line count minus one
	private int wrapText(final byte[] array, final int n, final int n2, final BitmapFont font, final int maxWidth, final int firstLine) {
		int lineCount = 0;
		int start = n;
		int width = 0;
		int end = 0;
		boolean more;
		do {
			int k = start;
			while (k < n + n2) {
				final int a;
				// Each step measures the text from start to k. While it still fits, candidate
				// break points are noted.
				if ((a = font.measure(array, start, k - start)) <= maxWidth) {
					final char c;
					// 0x7F forces a break at that point. '\n' is a break point where the character
					// is left out of the line; 0x16 and the last character are break points that
					// keep the character on the line. Scanning goes on past '\n' and 0x16 so a
					// later break can still be chosen.
					if ((c = (char) array[k]) == '\u007f' || c == '\n' || c == '\u0016' || k == n + n2 - 1) {
						width = a;
						end = k;
						if ((char) array[k] == '\u0016' || k == n + n2 - 1) {
							width += font.getCharWidth(array[k]);
							++end;
						}
						if ((char) array[k] == '\u007f') {
							break;
						}
					}
					++k;
					continue;
				}
				// With no break point in a line that is too wide, the line is cut at the first
				// character that does not fit.
				if (width == 0) {
					width = a;
					end = k;
				}
				break;
			}
			// When the text is used up, a last pass stores an empty line and ends the loop; the
			// return value leaves that line out.
			if (width == 0 && (end >= n + n2 - 1 || (char) array[end] != '\u007f')) {
				end = n + n2;
				more = false;
			}
			else {
				more = true;
			}
			int col = 0;
			int p = start;
			while (p < end) {
				this.textLines[firstLine + lineCount][col++] = array[p++];
			}
			final int row = firstLine + lineCount++;
			// -1 marks the end of each stored line within its 55-byte row.
			this.textLines[row][col] = -1;
			start = end + 1;
			// start skips the break character, except when the line ended on something other than
			// 0x7F or '\n', such as a cut within a word; then start steps back so no character is
			// lost.
			if (end > n && end < array.length && (char) array[end] != '\u007f' && (char) array[end] != '\n') {
				--start;
			}
			width = 0;
			end = start;
		} while (more);
		return lineCount - 1;
	}

	/**
	 * Splits a 16.16 seconds value into glyph-index parts. For example, 75 << 16 gives 1 minute
	 * and a remainder of 15 << 16, so the result is the digits of 1, a separator, and the
	 * formatted seconds. Below one minute only the seconds part is returned.
	 */
	public static byte[][] textBytesOf(final int n) {
		final int n2 = (n >> 16) / 60;
		final byte[] encodeChars = encodeChars(FixedMath2.formatFixed(n - (n2 * 60 << 16)));
		byte[][] array;
		if (n2 > 0) {
			array = new byte[3][];
			array[0] = digitsOf(n2);
			// Seconds text shorter than five characters gets textB as the separator, longer text
			// gets textA.
			if (encodeChars.length < 5) {
				array[1] = RaceCanvas.textB;
			}
			else {
				array[1] = RaceCanvas.textA;
			}
			array[2] = encodeChars;
		}
		else {
			array = new byte[][] { encodeChars };
		}
		return array;
	}

	/**
	 * Each decimal digit becomes its value, which is the same glyph index that encodeChars gives
	 * the characters '0' to '9'. For example, 305 gives {3, 0, 5}. A negative n would give an
	 * index below 0 for '-'.
	 */
	public static byte[] digitsOf(final int n) {
		final String value = String.valueOf(n);
		final byte[] array = new byte[value.length()];
		for (int i = array.length - 1; i >= 0; --i) {
			array[i] = (byte) (value.charAt(i) - '0');
		}
		return array;
	}

	/**
	 * Writes i's digits into the right end of array and returns the index of the leftmost written
	 * digit if any byte changed, otherwise -1. Digits to the left of i's length keep their old
	 * values. For example, {0, 0, 0} with 42 becomes {0, 4, 2} and returns 1; a repeat call
	 * returns -1.
	 */
	public static int writeDigits(int i, final byte[] array) {
		boolean b = false;
		int n = array.length - 1;
		do {
			final byte b2 = (byte) (i % 10);
			i /= 10;
			if (array[n] != b2) {
				b = true;
			}
			array[n--] = b2;
		} while (i > 0);
		return b ? (n + 1) : -1;
	}

	/**
	 * Maps each character to a glyph index of the bitmap fonts: digits to 0 to 9, space and
	 * punctuation to 10 to 31, 'A' to 'Z' to 32 to 57, accented capitals to 58 to 81, 'a' to 'z'
	 * to 82 to 107, accented small letters to 108 to 126, and '|' to 127.
	 */
	public static byte[] encodeChars(final String s) {
		final byte[] array = new byte[s.length()];
		for (int i = array.length - 1; i >= 0; --i) {
			switch (s.charAt(i)) {
				case ' ': {
					array[i] = 10;
					break;
				}
				case '!': {
					array[i] = 11;
					break;
				}
				case '#': {
					array[i] = 12;
					break;
				}
				case '$': {
					array[i] = 13;
					break;
				}
				case '%': {
					array[i] = 14;
					break;
				}
				case '&': {
					array[i] = 15;
					break;
				}
				case '\'': {
					array[i] = 16;
					break;
				}
				case '(': {
					array[i] = 17;
					break;
				}
				case ')': {
					array[i] = 18;
					break;
				}
				case '*': {
					array[i] = 19;
					break;
				}
				case '+': {
					array[i] = 20;
					break;
				}
				case ',': {
					array[i] = 21;
					break;
				}
				case '-': {
					array[i] = 22;
					break;
				}
				case '.': {
					array[i] = 23;
					break;
				}
				case '/': {
					array[i] = 24;
					break;
				}
				case '0': {
					array[i] = 0;
					break;
				}
				case '1': {
					array[i] = 1;
					break;
				}
				case '2': {
					array[i] = 2;
					break;
				}
				case '3': {
					array[i] = 3;
					break;
				}
				case '4': {
					array[i] = 4;
					break;
				}
				case '5': {
					array[i] = 5;
					break;
				}
				case '6': {
					array[i] = 6;
					break;
				}
				case '7': {
					array[i] = 7;
					break;
				}
				case '8': {
					array[i] = 8;
					break;
				}
				case '9': {
					array[i] = 9;
					break;
				}
				case ':': {
					array[i] = 25;
					break;
				}
				case ';': {
					array[i] = 26;
					break;
				}
				case '<': {
					array[i] = 27;
					break;
				}
				case '=': {
					array[i] = 28;
					break;
				}
				case '>': {
					array[i] = 29;
					break;
				}
				case '?': {
					array[i] = 30;
					break;
				}
				case '@': {
					array[i] = 31;
					break;
				}
				case 'A': {
					array[i] = 32;
					break;
				}
				case 'B': {
					array[i] = 33;
					break;
				}
				case 'C': {
					array[i] = 34;
					break;
				}
				case 'D': {
					array[i] = 35;
					break;
				}
				case 'E': {
					array[i] = 36;
					break;
				}
				case 'F': {
					array[i] = 37;
					break;
				}
				case 'G': {
					array[i] = 38;
					break;
				}
				case 'H': {
					array[i] = 39;
					break;
				}
				case 'I': {
					array[i] = 40;
					break;
				}
				case 'J': {
					array[i] = 41;
					break;
				}
				case 'K': {
					array[i] = 42;
					break;
				}
				case 'L': {
					array[i] = 43;
					break;
				}
				case 'M': {
					array[i] = 44;
					break;
				}
				case 'N': {
					array[i] = 45;
					break;
				}
				case 'O': {
					array[i] = 46;
					break;
				}
				case 'P': {
					array[i] = 47;
					break;
				}
				case 'Q': {
					array[i] = 48;
					break;
				}
				case 'R': {
					array[i] = 49;
					break;
				}
				case 'S': {
					array[i] = 50;
					break;
				}
				case 'T': {
					array[i] = 51;
					break;
				}
				case 'U': {
					array[i] = 52;
					break;
				}
				case 'V': {
					array[i] = 53;
					break;
				}
				case 'W': {
					array[i] = 54;
					break;
				}
				case 'X': {
					array[i] = 55;
					break;
				}
				case 'Y': {
					array[i] = 56;
					break;
				}
				case 'Z': {
					array[i] = 57;
					break;
				}
				case '\u00c0': {
					array[i] = 58;
					break;
				}
				case '\u00c1': {
					array[i] = 59;
					break;
				}
				case '\u00c4': {
					array[i] = 60;
					break;
				}
				case '\u00c6': {
					array[i] = 61;
					break;
				}
				case '\u00c7': {
					array[i] = 62;
					break;
				}
				case '\u00c8': {
					array[i] = 63;
					break;
				}
				case '\u00c9': {
					array[i] = 64;
					break;
				}
				case '\u00ca': {
					array[i] = 65;
					break;
				}
				case '\u00cc': {
					array[i] = 66;
					break;
				}
				case '\u00cd': {
					array[i] = 67;
					break;
				}
				case '\u00ce': {
					array[i] = 68;
					break;
				}
				case '\u00d1': {
					array[i] = 69;
					break;
				}
				case '\u00d2': {
					array[i] = 70;
					break;
				}
				case '\u00d3': {
					array[i] = 71;
					break;
				}
				case '\u00d4': {
					array[i] = 72;
					break;
				}
				case '\u00d6': {
					array[i] = 73;
					break;
				}
				case '\u00d9': {
					array[i] = 74;
					break;
				}
				case '\u00da': {
					array[i] = 75;
					break;
				}
				case '\u00db': {
					array[i] = 76;
					break;
				}
				case '\u00dc': {
					array[i] = 77;
					break;
				}
				case '\u00df': {
					array[i] = 78;
					break;
				}
				case '\u0152': {
					array[i] = 79;
					break;
				}
				case '\u00a1': {
					array[i] = 80;
					break;
				}
				case '\u00bf': {
					array[i] = 81;
					break;
				}
				case 'a': {
					array[i] = 82;
					break;
				}
				case 'b': {
					array[i] = 83;
					break;
				}
				case 'c': {
					array[i] = 84;
					break;
				}
				case 'd': {
					array[i] = 85;
					break;
				}
				case 'e': {
					array[i] = 86;
					break;
				}
				case 'f': {
					array[i] = 87;
					break;
				}
				case 'g': {
					array[i] = 88;
					break;
				}
				case 'h': {
					array[i] = 89;
					break;
				}
				case 'i': {
					array[i] = 90;
					break;
				}
				case 'j': {
					array[i] = 91;
					break;
				}
				case 'k': {
					array[i] = 92;
					break;
				}
				case 'l': {
					array[i] = 93;
					break;
				}
				case 'm': {
					array[i] = 94;
					break;
				}
				case 'n': {
					array[i] = 95;
					break;
				}
				case 'o': {
					array[i] = 96;
					break;
				}
				case 'p': {
					array[i] = 97;
					break;
				}
				case 'q': {
					array[i] = 98;
					break;
				}
				case 'r': {
					array[i] = 99;
					break;
				}
				case 's': {
					array[i] = 100;
					break;
				}
				case 't': {
					array[i] = 101;
					break;
				}
				case 'u': {
					array[i] = 102;
					break;
				}
				case 'v': {
					array[i] = 103;
					break;
				}
				case 'w': {
					array[i] = 104;
					break;
				}
				case 'x': {
					array[i] = 105;
					break;
				}
				case 'y': {
					array[i] = 106;
					break;
				}
				case 'z': {
					array[i] = 107;
					break;
				}
				case '\u00e0': {
					array[i] = 108;
					break;
				}
				case '\u00e1': {
					array[i] = 109;
					break;
				}
				case '\u00e4': {
					array[i] = 110;
					break;
				}
				case '\u00e6': {
					array[i] = 111;
					break;
				}
				case '\u00e7': {
					array[i] = 112;
					break;
				}
				case '\u00e8': {
					array[i] = 113;
					break;
				}
				case '\u00e9': {
					array[i] = 114;
					break;
				}
				case '\u00ea': {
					array[i] = 115;
					break;
				}
				case '\u00ec': {
					array[i] = 116;
					break;
				}
				case '\u00ed': {
					array[i] = 117;
					break;
				}
				case '\u00ee': {
					array[i] = 118;
					break;
				}
				case '\u00f1': {
					array[i] = 119;
					break;
				}
				case '\u00f2': {
					array[i] = 120;
					break;
				}
				case '\u00f3': {
					array[i] = 121;
					break;
				}
				case '\u00f6': {
					array[i] = 122;
					break;
				}
				case '\u00f9': {
					array[i] = 123;
					break;
				}
				case '\u00fa': {
					array[i] = 124;
					break;
				}
				case '\u00fc': {
					array[i] = 125;
					break;
				}
				case '\u0153': {
					array[i] = 126;
					break;
				}
				case '|': {
					array[i] = Byte.MAX_VALUE;
					break;
				}
				// Any other character gets 0, so it is drawn like the digit 0.
				default: {
					array[i] = 0;
					break;
				}
			}
		}
		return array;
	}

	/**
	 * Index 0 is fontTiny, 1 fontMedium, 2 fontSmall and 3 fontLarge; any other index gives null.
	 */
	public final BitmapFont getFont(final int n) {
		switch (n) {
			case 0: {
				return this.fontTiny;
			}
			case 1: {
				return this.fontMedium;
			}
			case 2: {
				return this.fontSmall;
			}
			case 3: {
				return this.fontLarge;
			}
			default: {
				return null;
			}
		}
	}

	public final String getString(final int n) {
		// Builds a String from the raw bytes with the platform's default encoding. The constructor
		// uses this for textA, textB and labelBytes.
		return new String(this.stringBytes, this.getStringOffset(n), this.getStringLength(n));
	}

	private int getStringOffset(final int n) {
		// stringOffsets holds two ints per string id, the offset and then the length.
		return this.stringOffsets[n << 1];
	}

	private int getStringLength(final int n) {
		return this.stringOffsets[(n << 1) + 1];
	}

	public final int measureString(final int n, final BitmapFont font) {
		return font.measure(this.stringBytes, this.getStringOffset(n), this.getStringLength(n));
	}

	/**
	 * The table starts with three unsigned shorts: one skipped, the string count and the byte
	 * count. Then come a (short offset, short length) pair per string and the bytes, and a 0 byte
	 * is appended at the end.
	 */
	private void loadStrings(final InputStream inputStream) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(inputStream);
			dataInputStream.readUnsignedShort();
			final int unsignedShort = dataInputStream.readUnsignedShort();
			final int unsignedShort2 = dataInputStream.readUnsignedShort();
			this.stringOffsets = new int[unsignedShort << 1];
			for (int i = 0; i < unsignedShort << 1; i += 2) {
				this.stringOffsets[i] = dataInputStream.readShort();
				this.stringOffsets[i + 1] = dataInputStream.readShort();
			}
			this.stringBytes = new byte[unsignedShort2 + 1];
			for (int j = 0; j < unsignedShort2; ++j) {
				this.stringBytes[j] = dataInputStream.readByte();
			}
			this.stringBytes[unsignedShort2] = 0;
		}
		catch (IOException ex) {
			System.err.println("Error loading strings");
		}
	}

	final int getLineCount() {
		return this.textLineCount;
	}

	/**
	 * Marks both marquee slots as empty, so the next drawAnimText or drawAnimLines call starts
	 * that slot's hold and scroll from the beginning.
	 */
	public final void clearAnimSlots() {
		for (int i = 0; i < this.animIds.length; ++i) {
			this.animIds[i] = -1;
			this.animLines[i] = null;
		}
	}

	/**
	 * Advances each active marquee by n ms. After a 1500 ms hold the offset grows by about 20
	 * pixels a second.
	 */
	public final void update(final long n) {
		for (int i = 0; i < this.animIds.length; ++i) {
			if (this.animIds[i] != -1 || this.animLines[i] != null) {
				this.animElapsed[i] += n;
				if (this.animElapsed[i] > 1500L) {
					final long n3 = this.animElapsed[i] - 1500L;
					// The offset is (elapsed - 1500) * 20 / 1024. When it reaches the width plus
					// the 20-pixel gap, both the offset and the time are wound back by one cycle.
					// For example, a width of 100 wraps at 120 pixels, that is after 6144 ms of
					// scrolling.
					this.animOffsets[i] = (int) (n3 * 20L >> 10);
					final int n4 = this.animWidths[i] + 20;
					if (this.animOffsets[i] >= n4) {
						this.animOffsets[i] -= n4;
						this.animElapsed[i] -= (long) ((n4 << 10) / 20);
					}
				}
			}
		}
	}

	/**
	 * Draws string n2 in slot n. It is drawn normally when it fits in width n5. Otherwise it is
	 * clipped to that width and scrolled by the slot's offset, with a second copy drawn one width
	 * plus 20 pixels later so the loop has no gap.
	 */
	public final void drawAnimText(final int n, final Graphics graphics, final int n2, final BitmapFont font, final int n3, final int n4, final int n5, final int n6) {
		if (n >= this.animIds.length) {
			return;
		}
		// A different string id resets the slot's time, width and offset, so each new selection
		// holds for 1500 ms before it scrolls.
		if (this.animIds[n] != n2) {
			if (n < this.animIds.length) {
				this.animElapsed[n] = 0L;
				this.animIds[n] = n2;
				this.animLines[n] = null;
				if (this.animIds[n] != -1) {
					this.animWidths[n] = this.measureString(n2, font);
					this.animOffsets[n] = 0;
				}
			}
		}
		if (this.animWidths[n] <= n5) {
			this.drawText(graphics, n2, font, n3, n4, n6);
			return;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		int n9 = n3;
		// The clip window follows the anchor: bit 1 centres it on n3 and bit 8 ends it at n3.
		if ((n6 & 0x1) != 0x0) {
			n9 = n3 - (n5 >> 1);
		}
		else if ((n6 & 0x8) != 0x0) {
			n9 = n3 - n5;
		}
		graphics.setClip(n9, clipY, n5, clipHeight);
		this.drawText(graphics, this.animIds[n], font, n3 - this.animOffsets[n], n4, n6);
		this.drawText(graphics, this.animIds[n], font, n3 - this.animOffsets[n] + this.animWidths[n] + 20, n4, n6);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Works like drawAnimText for a set of byte strings in slot 0, centered on n2 with anchor 17.
	 * The width sums each part and one spacing per part. The slot resets when a different array
	 * object is passed, so the caller must pass the same array each frame.
	 */
	public final void drawAnimLines(final int n, final Graphics graphics, final byte[][] array, final BitmapFont bitmapFont, final int n2, final int n3, final int n4, final int n5) {
		if (0 >= this.animIds.length) {
			return;
		}
		if (this.animLines[0] != array) {
			this.animElapsed[0] = 0L;
			this.animIds[0] = -1;
			this.animLines[0] = array;
			if (this.animLines[0] != null) {
				final int spacing = bitmapFont.getSpacing();
				int total = 0;
				for (int i = 0; i < array.length; ++i) {
					final byte[] array3 = array[i];
					total += bitmapFont.measure(array3, 0, array3.length) + spacing;
				}
				this.animWidths[0] = total;
				this.animOffsets[0] = 0;
			}
		}
		if (this.animWidths[0] <= n4) {
			drawTexts(graphics, array, bitmapFont, n2, n3, 17);
			return;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(n2 - (n4 >> 1), clipY, n4, clipHeight);
		drawTexts(graphics, this.animLines[0], bitmapFont, n2 - this.animOffsets[0], n3, 17);
		drawTexts(graphics, this.animLines[0], bitmapFont, n2 - this.animOffsets[0] + this.animWidths[0] + 20, n3, 17);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Starts a fade from full cover down to clear; paint draws it until isFadeDone.
	 */
	public final void endTransition() {
		this.scrollPos = 16777215;
		this.scrollDir = -1;
		this.scrolling = true;
	}

	/**
	 * Starts a fade from clear up to full cover.
	 */
	public final void startFadeOut() {
		this.scrollPos = 0;
		this.scrollDir = 1;
		this.scrolling = true;
	}

	public final boolean isFadeDone() {
		// A fade is done when the position has reached the end it is moving towards; run clamps it
		// there.
		return (this.scrollDir > 0 && this.scrollPos >= 16777215) || (this.scrollDir < 0 && this.scrollPos <= 0);
	}

	public final boolean isScrolling() {
		return this.scrolling && !this.isFadeDone();
	}

	public final boolean isCountdownDown() {
		// True while a fade from cover to clear is still in progress.
		return this.isScrolling() && this.scrollDir == -1;
	}

	/**
	 * Sets the speed multiplier run uses to move the fade; 0 makes a fade never finish.
	 */
	public final void setFadeSpeed(final int scrollTarget) {
		this.scrollTarget = scrollTarget;
	}

	public final void showScreen(final int n) {
		this.switchScreen(n, (byte) (-1));
	}

	/**
	 * Screens are created once and kept in screenCache. An index other than 0 or 1 leaves
	 * activeScreen null, and start() then throws. Keys are cleared so a press from the old screen
	 * does not reach the new one.
	 */
	public final void switchScreen(final int n, final byte mode) {
		if (this.activeScreen != null) {
			this.activeScreen.onExit();
		}
		this.activeScreen = null;
		// The new screen starts with no fade drawn, because scrolling is false until endTransition
		// or startFadeOut.
		this.scrollPos = 16777215;
		this.scrollDir = -1;
		this.scrolling = false;
		this.activeScreen = this.screenCache[n];
		if (this.activeScreen == null) {
			switch (n) {
				case 0: {
					this.screenCache[n] = new GameScreen();
					break;
				}
				case 1: {
					this.screenCache[n] = new RaceScreen(this);
					break;
				}
				default: {
					break;
				}
			}
			this.activeScreen = this.screenCache[n];
		}
		this.activeScreen.startPage = mode;
		this.activeScreen.start();
		keyState = 0;
		this.clearKeys();
	}

	public final void backToRace() {
		// It restarts the race screen only if that screen is already the active one: onExit, then
		// start on the same cached object.
		if (this.activeScreen instanceof RaceScreen) {
			this.switchScreen(1, (byte) (-1));
		}
	}

	public final void requestGc(final boolean b) {
		// true collects garbage now; false asks run to do it after the next frame.
		if (b) {
			System.gc();
			this.gcRequested = false;
		}
		else {
			this.gcRequested = true;
		}
	}

	/**
	 * Draws the softkey labels in bars at the bottom corners. Each bar is built from sprite frames
	 * 82, 83 and 84, and both bars get the width of the wider label, at least 35 plus 4 pixels.
	 */
	public final void paintPanelText(final Graphics graphics) {
		final FrameSource spriteSheet = this.spriteSheet;
		final int leftLabel = softkeyLabel(this.leftSoftkey);
		final int rightLabel = softkeyLabel(this.rightSoftkey);
		final int width = this.getWidth();
		final int height = this.getHeight();
		final int n = height - 1;
		final int leftW = spriteSheet.getFrameWidth(82, 0);
		final int midW = spriteSheet.getFrameWidth(83, 0);
		final BitmapFont font = this.getFont(1);
		// For example, labels of 30 and 50 pixels make both bars 54 wide, with text centered 27
		// pixels in from each edge.
		final int max = Math.max(Math.max((leftLabel != -1) ? this.measureString(leftLabel, font) : 0, (rightLabel != -1) ? this.measureString(rightLabel, font) : 0), 35);
		final int n2 = max + 4;
		final int n3 = n2 >> 1;
		final int n4 = width - n3 - 1;
		final int n5 = width - leftW;
		if (leftLabel != -1) {
			spriteSheet.drawSpriteFrame(graphics, 82, 0, 0, height);
			spriteSheet.drawSpriteFrame(graphics, 83, 0, leftW, height);
			spriteSheet.drawSpriteFrame(graphics, 83, 0, n2 - leftW - midW, height);
			spriteSheet.drawSpriteFrame(graphics, 84, 0, n2 - leftW, height);
			this.drawText(graphics, leftLabel, font, n3, n, 33);
		}
		if (rightLabel != -1) {
			spriteSheet.drawSpriteFrame(graphics, 82, 0, width - n2, height);
			spriteSheet.drawSpriteFrame(graphics, 83, 0, width - n2 + leftW, height);
			spriteSheet.drawSpriteFrame(graphics, 83, 0, n5 - midW, height);
			spriteSheet.drawSpriteFrame(graphics, 84, 0, n5, height);
			this.drawText(graphics, rightLabel, font, n4, n, 33);
		}
	}

	/**
	 * The bars are skipped during a fade. Each label sits in a black box 13 pixels high and at
	 * least 43 wide, left-aligned on the left and right-aligned on the right.
	 */
	public final void drawBottomBar(final Graphics graphics) {
		if (this.isScrolling()) {
			return;
		}
		final int leftLabel = softkeyLabel(this.leftSoftkey);
		final int rightLabel = softkeyLabel(this.rightSoftkey);
		final int n = this.getHeight() - 3;
		final int n2 = this.getHeight() - 13;
		final BitmapFont font = this.getFont(1);
		final int max = Math.max(Math.max((leftLabel != -1) ? this.measureString(leftLabel, font) : 0, (rightLabel != -1) ? this.measureString(rightLabel, font) : 0), 37);
		final int n3 = max + 6;
		this.spriteSheet.setColor(graphics, 0);
		if (leftLabel != -1) {
			graphics.fillRect(0, n2, n3, 13);
			this.drawText(graphics, leftLabel, font, 3, n, 36);
		}
		if (rightLabel != -1) {
			graphics.fillRect(this.getWidth() - n3, n2, n3, 13);
			this.drawText(graphics, rightLabel, font, this.getWidth() - 3, n, 40);
		}
	}

	/**
	 * Draws a loading strip with string 47 and two progress lines, n being about a percentage.
	 * width * n * 41 >> 12 gives the filled length; for example, width 176 and n = 50 give 88.
	 */
	public final void drawProgress(final Graphics graphics, final int n) {
		final int n2 = this.getHeight() - 19;
		final int width = this.getWidth();
		final int n3 = width * n * 41 >> 12;
		final int n4 = n2 - 8;
		this.spriteSheet.setColor(graphics, 0);
		graphics.fillRect(0, n4, width, 16);
		this.drawText(graphics, 47, this.getFont(3), width >> 1, n2, 3);
		this.spriteSheet.setColor(graphics, 26);
		graphics.fillRect(0, n4 - 2, n3, 2);
		graphics.fillRect(0, n4 + 16, n3, 2);
		this.spriteSheet.setColor(graphics, 14);
		graphics.fillRect(n3, n4 - 2, width - n3, 2);
		graphics.fillRect(n3, n4 + 16, width - n3, 2);
	}

	/**
	 * The stream is read twice: once for the track count, to size the arrays, and once more for
	 * the records. Each record is a byte name index, a short lap index, an int, a short stream
	 * index and a byte duel flag, and the indices are looked up in FrameTables.
	 */
	private void loadTrackData() {
		try {
			final InputStream stream = this.resources.openStream(16);
			DataInputStream dataInputStream = new DataInputStream(stream);
			this.trackCount = dataInputStream.readByte();
			dataInputStream.close();
			System.gc();
			this.trackNameIds = new short[this.trackCount];
			this.trackLaps = new short[this.trackCount];
			this.frameD = new int[this.trackCount];
			this.trackStreamIds = new short[this.trackCount];
			this.trackDuelFlags = new byte[this.trackCount];
			final InputStream stream2 = this.resources.openStream(16);
			dataInputStream = new DataInputStream(stream2);
			dataInputStream.readByte();
			for (int i = 0; i < this.trackCount; ++i) {
				this.trackNameIds[i] = FrameTables.nameIds[dataInputStream.readByte()];
				this.trackLaps[i] = FrameTables.lapCounts[dataInputStream.readShort()];
				this.frameD[i] = dataInputStream.readInt();
				this.trackStreamIds[i] = FrameTables.streamIds[dataInputStream.readShort()];
				this.trackDuelFlags[i] = dataInputStream.readByte();
			}
			dataInputStream.close();
		}
		catch (IOException ex) {
			System.out.println("Error reading track resource data");
		}
	}

	/**
	 * Picks the track used by getSelectedStreamId, isSelectedDuel and getSelectedLaps.
	 */
	public final void setTrack(final byte selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * A track that is in no event group is always available. Otherwise it is available once
	 * maxCompleted has reached its group number.
	 */
	public final byte getQuickTrackCount() {
		byte b = 0;
		for (byte b2 = 0; b2 < this.trackCount; ++b2) {
			final byte group;
			if ((group = this.findGroup(b2)) == -1 || this.maxCompleted >= group) {
				++b;
			}
		}
		return b;
	}

	/**
	 * Returns the index of the n-th available track. If there are fewer than n + 1, it returns the
	 * count of available tracks instead.
	 */
	public final byte getQuickTrack(final int n) {
		byte b = 0;
		for (byte b2 = 0; b2 < this.trackCount; ++b2) {
			final byte group;
			if ((group = this.findGroup(b2)) == -1 || this.maxCompleted >= group) {
				final byte b3 = b;
				++b;
				if (b3 == n) {
					return b2;
				}
			}
		}
		return b;
	}

	/**
	 * Returns the first event whose tracks include b, or -1 when no event uses it.
	 */
	private byte findGroup(final byte b) {
		for (int i = 0; i < this.eventCount; ++i) {
			for (int j = 0; j < this.eventTracks[i].length; ++j) {
				if (this.eventTracks[i][j] == b) {
					return (byte) i;
				}
			}
		}
		return -1;
	}

	public final short getSelectedStreamId() {
		return this.trackStreamIds[this.selectedIndex];
	}

	public final boolean isSelectedDuel() {
		return this.trackDuelFlags[this.selectedIndex] != 0;
	}

	public final int getSelectedLaps() {
		return this.trackLaps[this.selectedIndex];
	}

	/**
	 * Uses the same two-pass read as loadTrackData. Each record has a name index, an int price, a
	 * class byte, two sprite indices, four ints, twelve stat ints, a gear count, and three ints
	 * per gear.
	 */
	private void loadCarData() {
		DataInputStream dataInputStream = null;
		byte b = 0;
		try {
			final InputStream stream = this.resources.openStream(3);
			dataInputStream = new DataInputStream(stream);
			b = dataInputStream.readByte();
			dataInputStream.close();
			System.gc();
			this.carIds = new short[b];
			this.carPrices = new int[b];
			this.carTypes = new byte[b];
			this.carSprites = new short[b];
			this.carTracks = new short[b];
			this.carBadges = new short[b];
			this.carStats = new int[b][4];
			this.carStatA = new int[b];
			this.carStatB = new int[b];
			this.carStatC = new int[b];
			this.carStatD = new int[b];
			this.carStatE = new int[b];
			this.carStatF = new int[b];
			this.carStatG = new int[b];
			this.carStatH = new int[b];
			this.carTopSpeeds = new int[b];
			this.carAccel = new int[b];
			this.carBrake = new int[b];
			this.carGrip = new int[b];
			this.carGearCounts = new byte[b];
			this.carGearPowers = new int[b][];
			this.carShiftDownSpeeds = new int[b][];
			this.carGearTopSpeeds = new int[b][];
			final InputStream stream2 = this.resources.openStream(3);
			dataInputStream = new DataInputStream(stream2);
			b = dataInputStream.readByte();
			for (int i = 0; i < b; ++i) {
				this.carIds[i] = Tables.codeTable[dataInputStream.readByte()];
				this.carPrices[i] = dataInputStream.readInt();
				// The car's class: opponents are drawn from the player's class.
				this.carTracks[i] = this.carTypes[i] = dataInputStream.readByte();
				this.carSprites[i] = Tables.indexTable[dataInputStream.readByte()];
				this.carBadges[i] = Tables.indexTable[dataInputStream.readByte()];
				for (int j = 0; j < 4; ++j) {
					this.carStats[i][j] = dataInputStream.readInt();
				}
				this.carStatA[i] = dataInputStream.readInt();
				this.carStatB[i] = dataInputStream.readInt();
				this.carStatC[i] = dataInputStream.readInt();
				this.carStatD[i] = dataInputStream.readInt();
				this.carStatE[i] = dataInputStream.readInt();
				this.carStatF[i] = dataInputStream.readInt();
				this.carStatG[i] = dataInputStream.readInt();
				this.carStatH[i] = dataInputStream.readInt();
				this.carTopSpeeds[i] = dataInputStream.readInt();
				this.carAccel[i] = dataInputStream.readInt();
				this.carBrake[i] = dataInputStream.readInt();
				this.carGrip[i] = dataInputStream.readInt();
				// The gear count sizes all three gear tables of this car; computeStatBounds reads
				// the last gear's top speed, so each car needs at least one gear.
				this.carGearCounts[i] = dataInputStream.readByte();
				this.carGearPowers[i] = new int[this.carGearCounts[i]];
				this.carShiftDownSpeeds[i] = new int[this.carGearCounts[i]];
				this.carGearTopSpeeds[i] = new int[this.carGearCounts[i]];
				for (int k = 0; k < this.carGearCounts[i]; ++k) {
					this.carGearPowers[i][k] = dataInputStream.readInt();
					this.carShiftDownSpeeds[i][k] = dataInputStream.readInt();
					this.carGearTopSpeeds[i][k] = dataInputStream.readInt();
					// The shift-down speed read from the file is thrown away. The first gear gets
					// 0, and each later one gets the previous gear's top speed times 54613/65536
					// (about 0.833).
					if (k == 0) {
						this.carShiftDownSpeeds[i][k] = 0;
					}
					else {
						this.carShiftDownSpeeds[i][k] = FixedMath2.mul(this.carGearTopSpeeds[i][k - 1], 54613);
					}
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex) {
			System.out.println("Failed to load car data");
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the upgrade kinds in two passes. Each kind has three ids looked up in KeyCodes and a
	 * level count, and each level has an id, an int cost and an int 16.16 factor. getTuneFactor
	 * and the stat bars need at least four kinds.
	 */
	private void loadTunerShopData() {
		DataInputStream dataInputStream = null;
		byte b = 0;
		try {
			final InputStream stream = this.resources.openStream(20);
			dataInputStream = new DataInputStream(stream);
			b = dataInputStream.readByte();
			dataInputStream.close();
			System.gc();
			final short[] array = new short[b];
			final short[] array2 = new short[b];
			final short[] array3 = new short[b];
			final short[][] array4 = new short[b][];
			final int[][] array5 = new int[b][];
			final int[][] array6 = new int[b][];
			final InputStream stream2 = this.resources.openStream(20);
			dataInputStream = new DataInputStream(stream2);
			b = dataInputStream.readByte();
			for (int i = 0; i < b; ++i) {
				array[i] = KeyCodes.keyCodes[dataInputStream.readByte()];
				array2[i] = KeyCodes.keyCodes[dataInputStream.readByte()];
				array3[i] = KeyCodes.softKeyCodes[dataInputStream.readByte()];
				final byte byte1 = dataInputStream.readByte();
				array4[i] = new short[byte1];
				array5[i] = new int[byte1];
				array6[i] = new int[byte1];
				for (int j = 0; j < byte1; ++j) {
					array4[i][j] = KeyCodes.keyCodes[dataInputStream.readByte()];
					array5[i][j] = dataInputStream.readInt();
					array6[i][j] = dataInputStream.readInt();
				}
			}
			// The fields are set only after the whole stream has been read, so a failure leaves
			// them null.
			this.trackNodeIds = array;
			this.trackNodeFlags = array2;
			this.trackNodeRefs = array3;
			this.shopItemSets = array4;
			this.shopItemCosts = array5;
			this.shopItemLimits = array6;
			dataInputStream.close();
		}
		catch (Exception ex) {
			System.out.println("Failed to load tuner shop data");
			ex.printStackTrace();
		}
	}

	/**
	 * Finds bounds for three stat bars across all cars: the last gear's top speed, the first
	 * gear's power and the top speed.
	 */
	private void computeStatBounds() {
		final int length = this.carIds.length;
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		RaceCanvas.minA = Integer.MAX_VALUE;
		RaceCanvas.minB = Integer.MAX_VALUE;
		RaceCanvas.minC = Integer.MAX_VALUE;
		for (int i = 0; i < length; ++i) {
			n = Math.max(n, this.carGearTopSpeeds[i][this.carGearCounts[i] - 1]);
			RaceCanvas.minA = Math.min(RaceCanvas.minA, this.carGearTopSpeeds[i][this.carGearCounts[i] - 1]);
			n2 = Math.max(n2, this.carGearPowers[i][0]);
			RaceCanvas.minB = Math.min(RaceCanvas.minB, this.carGearPowers[i][0]);
			n3 = Math.max(n3, this.carTopSpeeds[i]);
			RaceCanvas.minC = Math.min(RaceCanvas.minC, this.carTopSpeeds[i]);
		}
		// Each maximum is multiplied by the factor of upgrade level 4 of its kind, so a fully
		// upgraded car reaches about 1.0.
		final int a = FixedMath2.mul(n, this.shopItemLimits[0][3]);
		final int a2 = FixedMath2.mul(n2, this.shopItemLimits[1][3]);
		final int a3 = FixedMath2.mul(n3, this.shopItemLimits[2][3]);
		// The minimums are scaled by 58982/65536, which is 0.9, so the weakest stock car shows a
		// short bar above zero. Each scale is 1.0 divided by (max - min).
		RaceCanvas.minA = FixedMath2.mul(RaceCanvas.minA, 58982);
		RaceCanvas.minB = FixedMath2.mul(RaceCanvas.minB, 58982);
		RaceCanvas.minC = FixedMath2.mul(RaceCanvas.minC, 58982);
		RaceCanvas.scaleA = FixedMath2.div(65536, a - RaceCanvas.minA);
		RaceCanvas.scaleB = FixedMath2.div(65536, a2 - RaceCanvas.minB);
		RaceCanvas.scaleC = FixedMath2.div(65536, a3 - RaceCanvas.minC);
		// The fourth bar uses fixed bounds: base -0.5 and a range of 4.0 + 0.5 = 4.5, so scaleD is
		// 1/4.5.
		RaceCanvas.baseD = -32768;
		RaceCanvas.scaleD = FixedMath2.div(65536, 262144 - RaceCanvas.baseD);
	}

	/**
	 * Loads the sheets whose mask matches n. A sheet that fails to load is retried every 16 ms
	 * with a garbage collection in between, so this call blocks until each load succeeds.
	 */
	final void preloadResources(final int n) {
		final ResourceLoader resources = this.resources;
		final FrameSource spriteSheet = this.spriteSheet;
		for (int n2 = 0; RaceCanvas.partTable[n2 << 1] != -1; ++n2) {
			if ((RaceCanvas.partTable[(n2 << 1) + 1] & n) != 0x0) {
				while (!spriteSheet.loadSheet(resources, RaceCanvas.partTable[n2 << 1])) {
					try {
						Thread.sleep(16L);
						System.gc();
					}
					catch (InterruptedException ex) {}
				}
			}
		}
		System.gc();
		try {
			Thread.sleep(16L);
		}
		catch (InterruptedException ex2) {}
	}

	/**
	 * Unloads the sheets whose mask matches n, then collects garbage and sleeps briefly.
	 */
	final void releaseResources(final int n) {
		final FrameSource spriteSheet = this.spriteSheet;
		for (int i = 0; RaceCanvas.partTable[i << 1] != -1; ++i) {
			if ((RaceCanvas.partTable[(i << 1) + 1] & n) != 0x0) {
				spriteSheet.unloadSheet(RaceCanvas.partTable[i << 1]);
			}
		}
		System.gc();
		try {
			Thread.sleep(16L);
		}
		catch (InterruptedException ex) {}
	}

	public final int getCarCount() {
		return this.carIds.length;
	}

	/**
	 * Loads synchronously, so the loading flag is true only during this call. The car's sprite id
	 * picks the track-object group, and object set 5 is loaded once and reused.
	 */
	public final void startCarNode() {
		this.nodeReady = false;
		this.nodeLoading = true;
		this.mainNode = this.getTrackGroup(this.carSprites[this.currentCarIndex]);
		if (this.sideGroup == null) {
			this.sideGroup = this.resources.loadGroup(5);
		}
		this.nodeReady = true;
		this.nodeLoading = false;
	}

	public final boolean isModelLoaded() {
		return this.nodeReady;
	}

	public final boolean isModelLoading() {
		return this.nodeLoading;
	}

	public final Node getCarNode() {
		// An M3G node can belong to only one group, so it is detached from its old parent before
		// the caller adds it elsewhere.
		if (this.mainNode.getParent() != null) {
			((Group) this.mainNode.getParent()).removeChild(this.mainNode);
		}
		return this.mainNode;
	}

	public final Group getWheelGroup() {
		if (this.sideGroup.getParent() != null) {
			((Group) this.sideGroup.getParent()).removeChild(this.sideGroup);
		}
		return this.sideGroup;
	}

	public final short getCarNameId(final int n) {
		return this.carIds[n];
	}

	public final int getCarPrice(final int n) {
		return this.carPrices[n];
	}

	/**
	 * Resale value is half of the car price plus the cost of each of the four upgrade kinds. The
	 * cost is that of the bought slot level, and 0 is used when nothing is bought. For example, a
	 * price of 20000 with 3000 in upgrade costs gives 23000 * 50 / 100 = 11500.
	 */
	public final int getCarPriceSlot(final int n) {
		int n2 = this.carPrices[n];
		for (int i = 0; i < 4; ++i) {
			int n3 = 0;
			final byte b = this.slotLevels[n][i];
			for (int j = 0; j < this.shopItemLimits[i].length; ++j) {
				if (j + 1 == b) {
					n3 = this.shopItemCosts[i][j];
					break;
				}
			}
			n2 += n3;
		}
		return n2 * 50 / 100;
	}

	public final short getCarSprite(final int n) {
		return this.carSprites[n];
	}

	public final short getCarBadge() {
		return this.carBadges[this.currentCarIndex];
	}

	public final short getCarTrack() {
		return this.carTracks[this.currentCarIndex];
	}

	/**
	 * Counts the cars of class n, the value stored in both carTypes and carTracks.
	 */
	public final int countCarsOfTrack(final short n) {
		int n2 = 0;
		for (int i = 0; i < this.carTracks.length; ++i) {
			if (this.carTracks[i] == n) {
				++n2;
			}
		}
		return n2;
	}

	public final int findCarIndex(final short n, final int n2, final int n3) {
		int n4 = 0;
		for (int i = 0; i < this.carTracks.length; ++i) {
			// Returns the n2-th car of class n, skipping car n3 unless n3 is -1, or -1 if there is
			// none. The counter grows only on a match. For example, with classes [1, 2, 1, 1] and
			// n3 = 2, n2 = 1 gives car 3.
			if (this.carTracks[i] == n && (n3 == -1 || n3 != i) && n4++ == n2) {
				return i;
			}
		}
		return -1;
	}

	public final int[] getCarStats() {
		return this.carStats[this.currentCarIndex];
	}

	public final int getCarStatG() {
		return this.carStatG[this.currentCarIndex];
	}

	public final int getCarStatH() {
		return this.carStatH[this.currentCarIndex];
	}

	public final int getCarStatE() {
		return this.carStatE[this.currentCarIndex];
	}

	public final int getCarStatF() {
		return this.carStatF[this.currentCarIndex];
	}

	public final int getCarStatC() {
		return this.carStatC[this.currentCarIndex];
	}

	public final int getCarStatD() {
		return this.carStatD[this.currentCarIndex];
	}

	public final int getCarStatA() {
		return this.carStatA[this.currentCarIndex];
	}

	public final int getCarStatB() {
		return this.carStatB[this.currentCarIndex];
	}

	public final byte getCarGearCount() {
		return this.carGearCounts[this.currentCarIndex];
	}

	public final byte getGearCountOf(final int n) {
		return this.carGearCounts[n];
	}

	public final int[] copyGearPowers(final int n) {
		// Returns a copy so setChampionship can scale it without changing the car table.
		final int[] array = new int[this.carGearPowers[n].length];
		System.arraycopy(this.carGearPowers[n], 0, array, 0, array.length);
		return array;
	}

	public final int[] copyShiftDownSpeeds(final int n) {
		final int[] array = new int[this.carShiftDownSpeeds[n].length];
		System.arraycopy(this.carShiftDownSpeeds[n], 0, array, 0, array.length);
		return array;
	}

	public final int[] copyGearTopSpeeds(final int n) {
		final int[] array = new int[this.carGearTopSpeeds[n].length];
		System.arraycopy(this.carGearTopSpeeds[n], 0, array, 0, array.length);
		return array;
	}

	public final void loadCarModel(final int currentCarIndex) {
		// Only records the index; startCarNode, setChampionship and the getCarStat methods read
		// it.
		this.currentCarIndex = currentCarIndex;
	}

	public final int getLoadedCar() {
		return this.currentCarIndex;
	}

	/**
	 * Loads object set 9 once and adds two extra entries at the end, duplicates of entries 11 and
	 * 15, so one object can be shown in two places.
	 */
	public final Group getCarGroup(final int n) {
		if (this.carObjects == null) {
			final Object3D[] objects = this.resources.loadObjects(9);
			this.carObjects = new Object3D[objects.length + 2];
			System.arraycopy(objects, 0, this.carObjects, 0, objects.length);
			this.carObjects[this.carObjects.length - 2] = this.carObjects[11].duplicate();
			this.carObjects[this.carObjects.length - 1] = this.carObjects[15].duplicate();
		}
		if (n < this.carObjects.length) {
			return (Group) this.carObjects[n];
		}
		return null;
	}

	/**
	 * Loads object set 4 once and returns entry n, or null past the end.
	 */
	public final Group getTrackGroup(final int n) {
		if (this.trackGroups == null) {
			this.trackGroups = this.resources.loadObjects(4);
		}
		if (n < this.trackGroups.length) {
			return (Group) this.trackGroups[n];
		}
		return null;
	}

	public final Group getDetailGroup(final int n) {
		if (this.detailGroups == null) {
			this.detailGroups = this.resources.loadObjects(14);
		}
		return (Group) this.detailGroups[n];
	}

	public final Node getCarNode(final int n) {
		// The cache is built on first use with four empty slots.
		if (this.nodeCacheKeys == null) {
			this.nodeCacheKeys = new int[4];
			this.carMeshes = new Object3D[4][];
			for (int i = 0; i < this.nodeCacheKeys.length; ++i) {
				this.nodeCacheKeys[i] = -1;
			}
		}
		// The high byte of n picks an object-set id from LevelIds.levelIds and the low byte the
		// object in it. For example, 0x0203 gives object 3 of levelIds[2].
		final short n2 = LevelIds.levelIds[n >> 8 & 0xFF];
		final int n3 = n & 0xFF;
		int n4 = -1;
		for (int j = 0; j < this.nodeCacheKeys.length; ++j) {
			if (this.nodeCacheKeys[j] == n2) {
				n4 = j;
				break;
			}
		}
		// On a miss the next slot in round-robin order is reloaded, whether or not it was used
		// recently.
		if (n4 == -1) {
			n4 = this.nodeCacheNext;
			this.nodeCacheNext = (this.nodeCacheNext + 1) % this.nodeCacheKeys.length;
		}
		if (this.nodeCacheKeys[n4] == -1 || this.nodeCacheKeys[n4] != n2) {
			this.carMeshes[n4] = null;
			this.carMeshes[n4] = this.resources.loadObjects(n2);
			this.nodeCacheKeys[n4] = n2;
		}
		return (Node) this.carMeshes[n4][n3];
	}

	public final Image2D getImage(final int n) {
		// Works like getCarNode(int) with three slots keyed by image id.
		if (this.imageCacheKeys == null) {
			this.imageCacheKeys = new int[3];
			this.imageCache = new Image2D[3];
			for (int i = 0; i < this.imageCacheKeys.length; ++i) {
				this.imageCacheKeys[i] = -1;
			}
		}
		int n2 = -1;
		for (int j = 0; j < this.imageCacheKeys.length; ++j) {
			if (this.imageCacheKeys[j] == n) {
				n2 = j;
				break;
			}
		}
		if (n2 == -1) {
			n2 = this.imageCacheNext;
			this.imageCacheNext = (this.imageCacheNext + 1) % this.imageCacheKeys.length;
		}
		if (this.imageCacheKeys[n2] == -1 || this.imageCacheKeys[n2] != n) {
			this.imageCache[n2] = null;
			this.imageCache[n2] = this.resources.loadImage2D(n);
			this.imageCacheKeys[n2] = n;
		}
		return this.imageCache[n2];
	}

	/**
	 * Reads the events in two passes. Each event has a name index, two indices into keyMapB and a
	 * race count, and each race has a lap byte, a name index, a track index through keyMapC and a
	 * short reward.
	 */
	private void loadEventHubData() {
		DataInputStream dataInputStream = null;
		try {
			final InputStream stream = this.resources.openStream(8);
			dataInputStream = new DataInputStream(stream);
			this.eventCount = dataInputStream.readByte();
			dataInputStream.close();
			System.gc();
			this.eventIds = new short[this.eventCount];
			this.leagueIcons = new short[this.eventCount];
			this.leagueBanners = new short[this.eventCount];
			this.eventSizes = new byte[this.eventCount];
			this.eventLaps = new byte[this.eventCount][];
			this.eventTrackNames = new short[this.eventCount][];
			this.eventTracks = new byte[this.eventCount][];
			this.eventRewards = new short[this.eventCount][];
			final InputStream stream2 = this.resources.openStream(8);
			dataInputStream = new DataInputStream(stream2);
			dataInputStream.readByte();
			for (int i = 0; i < this.eventCount; ++i) {
				this.eventIds[i] = KeyMaps.eventNameTable[dataInputStream.readByte()];
				this.leagueIcons[i] = KeyMaps.keyMapB[dataInputStream.readByte()];
				this.leagueBanners[i] = KeyMaps.keyMapB[dataInputStream.readByte()];
				final byte b2 = dataInputStream.readByte();
				this.eventSizes[i] = b2;
				this.eventLaps[i] = new byte[b2];
				this.eventTrackNames[i] = new short[b2];
				this.eventTracks[i] = new byte[b2];
				this.eventRewards[i] = new short[b2];
				for (int j = 0; j < b2; ++j) {
					this.eventLaps[i][j] = dataInputStream.readByte();
					this.eventTrackNames[i][j] = KeyMaps.eventNameTable[dataInputStream.readByte()];
					this.eventTracks[i][j] = (byte) KeyMaps.keyMapC[dataInputStream.readByte()];
					this.eventRewards[i][j] = dataInputStream.readShort();
				}
			}
			dataInputStream.close();
		}
		catch (Exception ex) {
			System.out.println("Failed to load event hub data");
			ex.printStackTrace();
		}
	}

	public final byte getLeagueCount() {
		return this.eventCount;
	}

	public final short getEventId(final byte b) {
		return this.eventIds[b];
	}

	public final short getLeagueIcon(final byte b) {
		return this.leagueIcons[b];
	}

	public final short getLeagueBanner(final byte b) {
		return this.leagueBanners[b];
	}

	public final byte getEventSize(final byte b) {
		return this.eventSizes[b];
	}

	public final byte getEventLaps(final byte b, final byte b2) {
		return this.eventLaps[b][b2];
	}

	public final short getEventTrackName(final byte b, final byte b2) {
		return this.eventTrackNames[b][b2];
	}

	public final byte getEventTrack(final byte b, final byte b2) {
		return this.eventTracks[b][b2];
	}

	/**
	 * Copies the current car's stats for the race. In career mode it then applies each upgrade
	 * kind's factor: kind 2 to top speed, capped at 1.0, kind 1 to gear powers, kind 0 to gear top
	 * speeds and kind 3 to weight. Shift-down speeds stay unscaled.
	 */
	public final void setChampionship(final boolean raceMode, final byte raceRow, final byte raceCol) {
		this.raceMode = raceMode;
		this.topSpeed = this.carTopSpeeds[this.currentCarIndex];
		this.accel = this.carAccel[this.currentCarIndex];
		this.brake = this.carBrake[this.currentCarIndex];
		this.grip = this.carGrip[this.currentCarIndex];
		this.gearPowers = this.copyGearPowers(this.currentCarIndex);
		this.shiftDownSpeeds = this.copyShiftDownSpeeds(this.currentCarIndex);
		this.gearTopSpeeds = this.copyGearTopSpeeds(this.currentCarIndex);
		this.weight = 65536;
		if (raceMode) {
			this.topSpeed = FixedMath2.mul(this.topSpeed, this.getTuneFactor(2));
			if (this.topSpeed > 65536) {
				this.topSpeed = 65536;
			}
			final int powerFactor = this.getTuneFactor(1);
			final int gearSpeedFactor = this.getTuneFactor(0);
			final byte gearCount = this.getCarGearCount();
			for (int i = 0; i < gearCount; ++i) {
				this.gearPowers[i] = FixedMath2.mul(this.gearPowers[i], powerFactor);
				this.gearTopSpeeds[i] = FixedMath2.mul(this.gearTopSpeeds[i], gearSpeedFactor);
			}
			this.weight = FixedMath2.mul(this.weight, this.getTuneFactor(3));
			this.raceRow = raceRow;
			this.raceCol = raceCol;
			// Prints the owned table to standard output.
			for (int j = 0; j < this.owned.length; ++j) {
				for (int k = 0; k < this.owned[j].length; ++k) {
					System.out.print(new StringBuffer().append(this.owned[j][k]).append(", ").toString());
				}
				System.out.println();
			}
		}
	}

	public final int getTopSpeed() {
		return this.topSpeed;
	}

	public final int getAccel() {
		return this.accel;
	}

	public final int getBrake() {
		return this.brake;
	}

	public final int getGrip() {
		return this.grip;
	}

	public final int getWeight() {
		return this.weight;
	}

	public final int[] getGearPowers() {
		return this.gearPowers;
	}

	public final int[] getShiftDownSpeeds() {
		return this.shiftDownSpeeds;
	}

	public final int[] getGearTopSpeeds() {
		return this.gearTopSpeeds;
	}

	/**
	 * Level 0 gives 1.0 (65536); level b gives the kind's factor at index b - 1.
	 */
	private int getTuneFactor(final int n) {
		final byte b;
		if ((b = this.slotLevels[this.currentCarIndex][n]) > 0) {
			return this.shopItemLimits[n][b - 1];
		}
		return 65536;
	}

	/**
	 * The bar value for the top gear's top speed, optionally upgraded by level n2. It is mapped
	 * with the bounds from computeStatBounds to about 0 to 1 in 16.16.
	 */
	public final int getGearSpeedScaled(final int n, final int n2) {
		final byte b = (byte) (this.getGearCountOf(n) - 1);
		int n3 = this.carGearTopSpeeds[n][b];
		if (n2 > 0) {
			n3 = FixedMath2.mul(n3, this.shopItemLimits[0][n2 - 1]);
		}
		return FixedMath2.mul(n3 - RaceCanvas.minA, RaceCanvas.scaleA);
	}

	/**
	 * Like getGearSpeedScaled, but for first-gear power with upgrade kind 1 and the minB and
	 * scaleB bounds.
	 */
	public final int getPowerScaled(final int n, final int n2) {
		int n3 = this.carGearPowers[n][0];
		if (n2 > 0) {
			n3 = FixedMath2.mul(n3, this.shopItemLimits[1][n2 - 1]);
		}
		return FixedMath2.mul(n3 - RaceCanvas.minB, RaceCanvas.scaleB);
	}

	/**
	 * Like getGearSpeedScaled, but for top speed with upgrade kind 2 and the minC and scaleC
	 * bounds.
	 */
	public final int getTopSpeedScaled(final int n, final int n2) {
		int n3 = this.carTopSpeeds[n];
		if (n2 > 0) {
			n3 = FixedMath2.mul(n3, this.shopItemLimits[2][n2 - 1]);
		}
		return FixedMath2.mul(n3 - RaceCanvas.minC, RaceCanvas.scaleC);
	}

	/**
	 * Maps an upgrade level to a bar value: (n - (-0.5)) / 4.5. Level 0 gives about 0.11 and level
	 * 4 gives 1.0; negative levels count as 0.
	 */
	public static int scaleStat(final int n) {
		int n2 = 0;
		if (n > 0) {
			n2 += (n << 16);
		}
		return FixedMath2.mul(n2 - RaceCanvas.baseD, RaceCanvas.scaleD);
	}

	/**
	 * Kinds 0 to 2 scale car n's own stat by upgrade level n3; any other kind depends on the level
	 * alone.
	 */
	public final int getStatValue(final int n, final int n2, final int n3) {
		switch (n2) {
			case 0: {
				return this.getGearSpeedScaled(n, n3);
			}
			case 1: {
				return this.getPowerScaled(n, n3);
			}
			case 2: {
				return this.getTopSpeedScaled(n, n3);
			}
			default: {
				return scaleStat(n3);
			}
		}
	}

	/**
	 * Records a finish in the given place, where 0 is first. In race mode it counts the race for the
	 * car and the side. Places 3 and up, and any place other than first for side 1, stop before
	 * the win counters. Otherwise the event slot is marked owned. The round counts as won only
	 * when this finish completes the whole event row.
	 */
	public final void applyOutcome(final int place) {
		this.place = place;
		this.isFirstRound = place < 1;
		this.roundDone = false;
		if (this.raceMode) {
			// The car with the most career races becomes bestIndex; on a tie the earlier holder
			// stays.
			++this.purchaseCount[this.currentCarIndex];
			if (this.purchaseCount[this.currentCarIndex] > this.purchaseCount[this.bestIndex]) {
				this.bestIndex = (byte) this.currentCarIndex;
			}
			if (this.activeSide == 1) {
				++this.duelTotal;
			}
			else {
				++this.raceTotal;
			}
			if (place != 0) {
				if (place >= 3) {
					this.roundWon = false;
					return;
				}
				if (this.activeSide == 1) {
					this.roundWon = false;
					return;
				}
			}
			if (this.activeSide == 1) {
				++this.duelPodiums;
				if (place == 0) {
					++this.duelsWon;
				}
			}
			else {
				++this.podiums;
				if (place == 0) {
					++this.racesWon;
				}
			}
			if (!this.isOwned(this.raceRow, this.raceCol)) {
				this.owned[this.raceRow][this.raceCol] = true;
				boolean b = true;
				for (int i = 0; i < this.owned[this.raceRow].length; ++i) {
					b = (b && this.owned[this.raceRow][i]);
				}
				// completedGroup is one-based, so row 0 done gives 1. maxCompleted only grows, and
				// it unlocks tracks in getQuickTrackCount.
				if (b) {
					this.completedGroup = (byte) (this.raceRow + 1);
					if (this.completedGroup > this.maxCompleted) {
						this.maxCompleted = this.completedGroup;
					}
				}
				this.roundWon = b;
				return;
			}
			this.roundWon = false;
			return;
		}
		this.roundWon = false;
	}

	public final boolean isCareerMode() {
		return this.raceMode;
	}

	public final byte getCurrentLeague() {
		return this.raceRow;
	}

	public static boolean isSharedReady() {
		return RaceCanvas.sharedReady;
	}

	public final void updateSharedEngine() {
		// The call is skipped when no shared engine exists.
		if (MonkeyApp.sharedEngine != null) {
			MonkeyApp.sharedEngine.showMenu();
		}
	}

	static {
		// Layout defaults: a list panel 130 wide with 3-pixel borders gives innerWidth 124,
		// 14-pixel rows and a 10-pixel highlight block.
		RaceCanvas.sharedReady = false;
		RaceCanvas.partTable = new int[] { 52, 67108864, 58, 67108864, 44, 67108864, 57, 67108864, 46, 67108864, 51, 67108864, 47, 67108864, 49, 67108864, 45, 67108864, 59, 67108864, 60, 67108864, 61, 67108864, 62, 67108864, 54, 67108864, 53, 67108864, 47, 67108864, 50, 67108864, 55, 33554432, -1 };
		emptyBytes = new byte[0];
		RaceCanvas.textA = RaceCanvas.emptyBytes;
		RaceCanvas.textB = RaceCanvas.emptyBytes;
		RaceCanvas.panelWidth = 130;
		RaceCanvas.rowHeight = 14;
		RaceCanvas.pad = 3;
		RaceCanvas.padding = 3;
		RaceCanvas.gap = 4;
		RaceCanvas.columns = 4;
		RaceCanvas.innerWidth = RaceCanvas.panelWidth - (RaceCanvas.padding << 1);
		RaceCanvas.lineGap = 10;
		RaceCanvas.keyState = 0;
		RaceCanvas.keyRepeat = 0;
		RaceCanvas.instance = null;
	}
}
