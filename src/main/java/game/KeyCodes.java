/*
 * Holds two constant key-code tables: twenty-four codes and four soft-key codes.
 */
package game;

public interface KeyCodes {
    static final short[] keyCodes = { 165, 182, 166, 167, 168, 169, 170, 183, 171, 172, 173, 174, 175, 184, 176, 177, 178, 179, 160, 181, 161, 162, 163, 164 };

    static final short[] softKeyCodes = { 120, 115, 117, 118 };
}
