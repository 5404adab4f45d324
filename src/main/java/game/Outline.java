/*
 * Stores a four-vertex outline in fixed-point coordinates and tests two outlines for overlap in
 * the x/z plane, ignoring y. overlaps walks each edge of a, then each edge of b. For each edge it
 * normalizes the edge direction and asks FixedMath2.sideOf how the other outline's vertices lie
 * against the line through that edge's end vertex. A result of 1 returns false at once, and true
 * comes only after all eight edges pass. The two static scratch arrays are shared by every call,
 * so calls must not run concurrently.
 */
package game;

import unnamed.FixedMath2;

final class Outline {
    private int[][] vertices;
    private static int[] scratchPoint = new int[2];
    private static int[] edgeBuffer = new int[2];

    /**
     * The argument is not read; every outline gets four vertices of x, y, z.
     */
    public Outline(byte ignored) {
        vertices = new int[4][3];
    }

    public final void setVertex(byte idx, float[] xyz) {
        int x = FixedMath2.toFixed(xyz[0]);
        int y = FixedMath2.toFixed(xyz[1]);
        int z = FixedMath2.toFixed(xyz[2]);
        vertices[idx][0] = x;
        vertices[idx][1] = y;
        vertices[idx][2] = z;
    }

    public static boolean overlaps(Outline a, Outline b, byte[] scratchByte) {
        byte scratchByteCount = 0;

        byte i = 0;

        // prev starts at the last vertex, so the first edge tested is the closing edge from vertex
        // 3 back to vertex 0.
        for(byte prev = (byte)(a.vertices.length - 1); i < a.vertices.length; prev = i++) {
            scratchPoint[0] = a.vertices[i][0] - a.vertices[prev][0];
            scratchPoint[1] = a.vertices[i][2] - a.vertices[prev][2];
            FixedMath2.normalize(scratchPoint, edgeBuffer);
            scratchPoint[0] = a.vertices[i][0];
            scratchPoint[1] = a.vertices[i][2];
            byte side;
            if ((side = FixedMath2.sideOf(b.vertices, edgeBuffer, scratchPoint)) == 1) {
                return false;
            }

            if (side == 0) {
                // Stores the start index of each edge of a whose test returned 0, with -1 after it
                // as a terminator, so scratchByte needs five slots; if no edge returns 0 the array
                // is not written.
                scratchByte[scratchByteCount++] = prev;
                scratchByte[scratchByteCount] = -1;
            }
        }

        // The second pass tests b's edges against a's vertices and records nothing.
        byte j = 0;
        byte prevJ = (byte)(b.vertices.length - 1);

        while(true) {
            if (j >= b.vertices.length) {
                return true;
            }

            scratchPoint[0] = b.vertices[j][0] - b.vertices[prevJ][0];
            scratchPoint[1] = b.vertices[j][2] - b.vertices[prevJ][2];
            FixedMath2.normalize(scratchPoint, edgeBuffer);
            scratchPoint[0] = b.vertices[j][0];
            scratchPoint[1] = b.vertices[j][2];
            if (FixedMath2.sideOf(a.vertices, edgeBuffer, scratchPoint) == 1) {
                return false;
            }

            prevJ = j++;
        }
    }
}
