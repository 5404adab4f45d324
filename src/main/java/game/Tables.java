/*
 * Holds two constant short tables, of sixteen and eight entries.
 */
package game;

public interface Tables {
    static final short[] indexTable = { 6, 9, 1, 4, 2, 5, 7, 10, 5, 8, 4, 7, 3, 6, 0, 3 };

    static final short[] codeTable = { 86, 80, 75, 79, 78, 76, 81, 74 };
}
