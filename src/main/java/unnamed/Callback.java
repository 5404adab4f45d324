package unnamed;

// Shared table of four ids.
public interface Callback {
           /**
            * Only the reference is final; callers can still overwrite the entries.
            */
           static final int[] slotIndices={24, 26, 31, 29};
}
