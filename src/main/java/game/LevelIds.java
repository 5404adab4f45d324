/*
 * Holds one constant table of five level identifiers.
 */
package game;

public interface LevelIds {
    static final short[] levelIds = { 2, 7, 12, 21, 22 };
}
