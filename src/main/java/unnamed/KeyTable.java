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
     * Evaluated once when the interface is initialised; loadTables always returns true. It stands
     * in ResourceLoader: MicroEmulator's class loader cannot load a call to an interface's method.
     */
    public static final boolean ready = ResourceLoader.loadTables();
}
