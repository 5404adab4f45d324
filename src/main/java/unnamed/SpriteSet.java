package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The model animations of modelanims.bin: one EntityData per animated model, holding the frame
 * ranges that SequenceAnimator plays.
 *
 * <pre>
 *  modelanims.bin (big-endian)  short modelCount; per model: short animCount, then per
 *                               animation: short startFrame, short endFrame
 * </pre>
 */
public final class SpriteSet {
    private EntityData[] models = new EntityData[0];

    /** Never throws: a missing or short file leaves the set empty. */
    public final void load(InputStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            // A negative count throws, and the catch leaves the set as it was.
            EntityData[] list = new EntityData[in.readShort()];
            for (int i = 0; i < list.length; ++i) {
                EntityData data = list[i] = new EntityData(in.readShort());
                data.startFrames = new short[data.sequenceCount];
                data.endFrames = new short[data.sequenceCount];
                for (int a = 0; a < data.sequenceCount; ++a) {
                    data.startFrames[a] = in.readShort();
                    data.endFrames[a] = in.readShort();
                }
            }
            in.close();
            // The set is replaced only after the whole file has been read, so a short file never
            // leaves a partly filled set.
            models = list;
        } catch (Exception e) {
        }
    }

    public final EntityData get(int model) {
        // An id outside the loaded range throws; with the empty set every get throws.
        return models[model];
    }
}
