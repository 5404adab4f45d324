package unnamed;

/**
 * Plain data holder. id is fixed at construction and the arrays are assigned by callers.
 */
public final class EntityData {

    public final short id;

    public short[]    offsets;

    public short[]    widths;

    public short[]    heights;

    public short[][]  frames;

    public short[][]  hitBoxes;

    public EntityData(short id) {
        this.id = id;
    }
}
