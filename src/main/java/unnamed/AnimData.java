/*
 * Holds per-sequence animation tables read by AnimController. The constructor sets only
 * sequenceCount; the public arrays start null and must be filled, indexed by sequence, before use.
 */
package unnamed;

/**
 * AnimController.setSequence rejects sequences at or above sequenceCount.
 */
public final class AnimData {
    public final short sequenceCount;

    public String[] names;
    public short[] starts;
    public short[] ends;
    public short[] lengths;
    public short[][] startFrames;
    public short[][] endFrames;

    public AnimData(short sequenceCount) {
        this.sequenceCount = sequenceCount;
    }
}
