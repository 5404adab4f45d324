package unnamed;

/**
 * kind is the sequence count; AnimController.setSequence rejects sequences at or above it.
 */
public final class AnimData {
    public final short kind;

    public String[] names;
    public short[] starts;
    public short[] ends;
    public short[] lengths;
    public short[][] startFrames;
    public short[][] endFrames;

    public AnimData(short kind) {
        this.kind = kind;
    }
}
