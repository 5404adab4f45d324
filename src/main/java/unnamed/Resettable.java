package unnamed;

/**
 * Marks ResourceLoader; it declares no member of its own.
 */
public interface Resettable {
}
