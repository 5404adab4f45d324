package unnamed;

/**
 * Plain data holder. sequenceCount is fixed at construction and the arrays are assigned by callers.
 */
public final class EntityData {

    public final short sequenceCount;

    public short[]    startFrames;

    public short[]    endFrames;

    public short[]    heights;

    public short[][]  frames;

    public short[][]  hitBoxes;

    public EntityData(short sequenceCount) {
        this.sequenceCount = sequenceCount;
    }
}
