/*
 * Constant short tables shared by implementing classes; nameIds and streamIds each hold nine
 * entries.
 */
package game;

public interface FrameTables {

   short nameIds[] = {  59, 60, 61, 62, 63, 66, 67, 64, 65 };
   short streamIds[] = {  66, 67, 68, 63, 69, 64, 65, 70, 71 };

   short lapCounts[] = { 2, 1 };


}
