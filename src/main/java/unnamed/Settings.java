package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The options and the career, kept as one record in the record store "boxsett". The racing game
 * of the same suite uses other stores.
 */
public final class Settings {

    // -1 = none chosen; else an index into GameView.localeIds
    public int language = -1;
    // the last exhibition pair, roster indexes; -1 = none
    public int leftIndex = -1;
    public int rightIndex = -1;
    public int difficulty;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    /** Set when no record was found, so the first start goes to the training. Not saved. */
    public boolean quickStart;

    /** A career boxer exists. */
    public boolean careerGuy;
    /** The title screen leads back to the career. */
    public boolean continueGame;
    /**
     * Eight characters padded with spaces. GameplayLevel trims them to reject a blank name.
     */
    public char[] careerName = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
    // the stats shown with labels 19-23: height, flags, width, originY, originX; 0..100
    public short[] careerStats = {30, 30, 30, 30, 30};
    /** The rank in the current league, 0 = its champion; 999 = not ranked yet. */
    public int score = 999;
    // the bonus points won
    public int total;
    public int winsA;
    public int winsB;
    // the belts of the leagues of modes 1, 2 and 4
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    /** The contenders of mode 4 beaten since the last unlock; slot is the one being fought. */
    public boolean[] achieved = new boolean[3];
    public int slot;
    // the career fights' tallies added up, as Fighter.getTallies gives them
    public int[][] tallies = new int[6][3];
    // counted by the fight for this session only; not saved
    public int roundsA;
    public int roundsB;
    public int doubleKos;
    public boolean lastWinnerA;
    public boolean dirty;

    public final void load() {
        try {
            // Any failure, including a store that does not exist yet, keeps the defaults and sets
            // quickStart. A record that ends early keeps the fields read up to that point.
            RecordStore store = RecordStore.openRecordStore("boxsett", false);
            // Only record 1 is used, and save writes the same ID.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Closed before parsing, since the whole record is already in memory.
            store.closeRecordStore();
            // The read order must match save field for field. A field added in both then makes
            // older, shorter records end early and set quickStart.
            language = in.readInt();
            leftIndex = in.readInt();
            rightIndex = in.readInt();
            difficulty = in.readInt();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            careerGuy = in.readBoolean();
            continueGame = in.readBoolean();
            for (int i = 0; i < careerName.length; i++) {
                careerName[i] = in.readChar();
            }
            for (int i = 0; i < careerStats.length; i++) {
                careerStats[i] = in.readShort();
            }
            score = in.readInt();
            total = in.readInt();
            winsA = in.readInt();
            winsB = in.readInt();
            flagA = in.readBoolean();
            flagB = in.readBoolean();
            flagC = in.readBoolean();
            for (int i = 0; i < achieved.length; i++) {
                achieved[i] = in.readBoolean();
            }
            slot = in.readInt();
            // 18 = 6 rows of 3, read row by row: i / 3 is the row and i % 3 the column.
            for (int i = 0; i < 18; i++) {
                tallies[i / 3][i % 3] = in.readInt();
            }
        } catch (Exception e) {
            quickStart = true;
        }
    }

    public final void save() {
        // Any failure is dropped, and the stored record stays as it was before this call.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeInt(leftIndex);
            out.writeInt(rightIndex);
            out.writeInt(difficulty);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(careerGuy);
            out.writeBoolean(continueGame);
            for (int i = 0; i < careerName.length; i++) {
                out.writeChar(careerName[i]);
            }
            for (int i = 0; i < careerStats.length; i++) {
                out.writeShort(careerStats[i]);
            }
            out.writeInt(score);
            out.writeInt(total);
            out.writeInt(winsA);
            out.writeInt(winsB);
            out.writeBoolean(flagA);
            out.writeBoolean(flagB);
            out.writeBoolean(flagC);
            for (int i = 0; i < achieved.length; i++) {
                out.writeBoolean(achieved[i]);
            }
            out.writeInt(slot);
            for (int i = 0; i < 18; i++) {
                out.writeInt(tallies[i / 3][i % 3]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("boxsett", true);
            // The first save adds the record, which gets ID 1 in a new store; later saves
            // overwrite that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The career boxer on the template of the last fighter-table entry. */
    public final SpriteInfo getCareerEntry() {
        SpriteInfo entry = GameView.messages.getLastEntry();
        // apply writes into the entry that getLastEntry returned.
        apply(entry);
        return entry;
    }

    /** Writes the career boxer's name and stats into entry; without a career it stays as it is. */
    public final void apply(SpriteInfo entry) {
        if (careerGuy) {
            entry.setNameFromChars(careerName);
            entry.height = careerStats[0];
            entry.flags = careerStats[1];
            entry.width = careerStats[2];
            entry.originY = careerStats[3];
            entry.originX = careerStats[4];
        }
    }

    /** A career win's bonus raises each stat by it, up to 100. */
    public final void addScore(int bonus) {
        for (int i = 0; i < careerStats.length; i++) {
            // Capped at 100. For example, 95 with a bonus of 10 becomes 100.
            careerStats[i] = (short) Math.min(100, careerStats[i] + bonus);
        }
    }

    /** The mode-4 contenders are to be beaten again. */
    public final void unlock() {
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = false;
        }
    }

    public final void record(int[][] fight) {
        for (int i = 0; i < 18; i++) {
            // Adds the fight's tallies to the running totals. fight must have at least 6 rows of
            // 3.
            tallies[i / 3][i % 3] += fight[i / 3][i % 3];
        }
    }
}
