/*
 * Holds one effect's settings. setType fills amount, duration and permanence from a fixed table
 * keyed by type code, and setDuration can then replace the duration. Each setType call raises the
 * changed flag, which only clearChanged lowers. Level is set separately from the table.
 */
package unnamed;

final class Effect {

    public Effect() {
    }

    public final void setType(byte effectType)
    {
        // The flag is raised before the switch, so type 3 or an unlisted code still counts as a
        // change.
        changed = true;
        type = effectType;
        switch (type) {
        case 0: // '\0'
            amount = 0x80000;
            duration = 12;
            permanent = true;
            break;

        case 1: // '\001'
            amount = 0x80000;
            duration = 12;
            permanent = false;
            break;

        case 2: // '\002'
        case 7: // '\007'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
            amount = 0x3c0000;
            duration = 100;
            permanent = true;
            // Types 9 and 11 take the same amount and duration as 2, 7 and 10, but they end up
            // temporary.
            if (type == 9 || type == 11) {
                permanent = false;
            }
            break;

        case 4: // '\004'
        case 6: // '\006'
        case 12: // '\f'
            amount = 0x1e0000;
            duration = 40;
            permanent = true;
            break;

        case 5: // '\005'
        case 8: // '\b'
        case 13: // '\r'
            amount = 0x1e0000;
            duration = 40;
            permanent = false;
            break;

        case 3: // '\003'
        // Type 3 and unknown codes leave amount, duration and permanent as they were, which on a
        // fresh Effect is 0, 0 and temporary.
        default:
            break;
        }
    }

    public final byte getType()
    {
        return type;
    }

    public final int getDuration()
    {
        return duration;
    }

    public final void setDuration(int value)
    {
        duration = value;
        // Values of 8 or less become 8: 3 gives 8, while 9 stays 9.
        if (duration <= 8)
            duration = 8;
    }

    public final int getAmount()
    {
        return amount;
    }

    public final void setLevel(byte level)
    {
        this.level = level;
    }

    public final int getLevel()
    {
        return level;
    }

    public final boolean isPermanent()
    {
        return permanent;
    }

    public final boolean isTemporary()
    {
        return !permanent;
    }

    public final void clearChanged()
    {
        changed = false;
    }

    public final boolean isChanged()
    {
        return changed;
    }

    private byte type;
    private int duration;
    private int amount;
    private boolean permanent;
    private boolean changed;
    private byte level;
}
