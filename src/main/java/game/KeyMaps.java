/*
 * Constant short lookup tables shared by every class that implements this interface.
 */
package game;

public interface KeyMaps {

    short eventNameTable[] = { 194, 51, 52, 53, 193, 48, 49, 50, 195, 54, 55, 56};
    short keyMapB[] = { 1, 8, 2, 9, 3, 10 };
    short keyMapC[] = { 3, 5, 6, 0, 1, 2, 4, 7, 8 };

}
