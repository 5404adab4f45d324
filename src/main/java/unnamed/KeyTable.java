package unnamed;

/**
 * Nineteen key codes, the same count as the buttonActions table inside loadTables.
 */
public interface KeyTable {
    public static final short[] keyCodes = {
        51, 60, 56, 46, 52, 44, 48, 54, 62, 59,
        57, 61, 50, 45, 55, 47, 58, 49, 53
    };
    /**
     * Evaluated once when the interface is initialised; loadTables always returns true.
     */
    public static final boolean ready = loadTables();
    static boolean loadTables() {
        int[] buttonActions = {1213, 1353, 2490, 2641, 15311, 4448, 989, 1321, 2589, 1337, 1422, 1106, 1837, 1648, 1243, 1507, 6632, 2741, 3853};
        int[] buttonKeyCodes = {10, 15, 22, 66, 32, 160, 275, 21, 176, 222, 109, 66, 4, 70, 76, 12, 32, 160, 56, 11, 34, 51, 92, 36, 37, 38, 123, 13, 9, 8, 176, 23, 176, 128, 22, 105, 166, 39};
        return true;
    }
}
