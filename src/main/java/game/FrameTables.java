package game;

/**
 * Constant frame index tables; values are used as they stand.
 */
public interface FrameTables {

   short framesA[] = {  (short) 59, (short) 60, (short) 61, (short) 62, (short) 63, (short) 66, (short) 67, (short) 64, (short) 65 };
   short framesB[] = {  (short) 66, (short) 67, (short) 68, (short) 63, (short) 69, (short) 64, (short) 65, (short) 70, (short) 71 };

   short framesC[] = { 2, 1 };


}
