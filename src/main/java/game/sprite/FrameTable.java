/*
 * Shares one constant table of three int rows, implicitly public, static and final.
 */
package game.sprite;

interface FrameTable {
   int[][] frames = new int[][]{{3}, {0, 1, 5, 4, 4, 6}, {4}};
}
