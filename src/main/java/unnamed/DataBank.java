package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Group;

/**
 * The fighter cards (name and skin user ID) and the fighter models, each with the AnimData its
 * AnimControllers play.
 */
public final class DataBank {
    /**
     * Per card, parallel with skinIds.
     */
    private String[] names;
    private short[] skinIds;
    /**
     * Per model, parallel with anims.
     */
    private short[] modelIds;
    private AnimData[] anims;

    /**
     * Stream order: card count, per card its name (UTF) and skin user ID; model count, per model
     * its resource id, sequence count and per sequence the start and end frame, a range count and
     * per range its first and last frame.
     */
    public final void load(InputStream in) {
        try {
            DataInputStream stream = new DataInputStream(in);
            // Counts are unsigned 16-bit, so there can be 0 to 65535 cards and models.
            int count = stream.readUnsignedShort();
            names = new String[count];
            skinIds = new short[count];
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                skinIds[i] = stream.readShort();
            }
            count = stream.readUnsignedShort();
            modelIds = new short[count];
            anims = new AnimData[count];
            for (int i = 0; i < count; i++) {
                modelIds[i] = stream.readShort();
                // The sequence count is a signed short, held by AnimData as sequenceCount.
                AnimData data = anims[i] = new AnimData(stream.readShort());
                data.starts = new short[data.sequenceCount];
                data.ends = new short[data.sequenceCount];
                data.startFrames = new short[data.sequenceCount][];
                data.endFrames = new short[data.sequenceCount][];
                for (int seq = 0; seq < data.sequenceCount; seq++) {
                    data.starts[seq] = stream.readShort();
                    data.ends[seq] = stream.readShort();
                    // 0 to 255 ranges. None gives an empty array, not null, so the range queries
                    // see a count of 0.
                    int ranges = stream.readUnsignedByte();
                    data.startFrames[seq] = new short[ranges];
                    data.endFrames[seq] = new short[ranges];
                    for (int r = 0; r < ranges; r++) {
                        data.startFrames[seq][r] = stream.readShort();
                        data.endFrames[seq][r] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /** The card with exactly this name, or -1. */
    public final int indexOf(String name) {
        // The first exact, case-sensitive match wins. load must have run first.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final short getSkinId(int card) {
        return skinIds[card];
    }

    public final short getModelId(int model) {
        return modelIds[model];
    }

    public final AnimController createAnimController(int model, Group root) {
        // Every controller for a model shares that model's AnimData, but each keeps its own
        // position and speed.
        return new AnimController(anims[model], root);
    }
}
