/*
 * Builds a closed loop of cubic Hermite segments through up to 500 points and samples it in 16.16
 * fixed point. Callers add points with addNode, then call computeTangents to close the loop and
 * derive each node's tangent. Each cursor slot from allocate keeps a 0..1 fraction of the loop's
 * length. advance moves a slot, finds the segment that holds that distance, and writes the point
 * and unnormalised derivative into the slot's output arrays. Static scratch arrays are shared by
 * all instances.
 */
package game;

import unnamed.FixedMath2;

public final class Spline {

    /**
     * Preallocates 500 nodes and ten cursor slots; addNode does no bounds check, so 500 is the
     * node limit and allocate stops at ten slots.
     */
    public Spline() {
        nodes = new SplineNode[500];
        totalLength = 0;
        nodeCount = 0;
        rscratch = 0;
        times = new int[10];
        lengths = new int[10];
        outPositions = new int[10][3];
        outTangents = new int[10][3];
        allocated = 0;
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new SplineNode();
        }

    }

    /**
     * Hands out slot indices in order from 0 and zeroes the slot's fraction, segment index and
     * output vectors; slots are never released.
     */
    public final int allocate() {
        int slot = allocated++;
        times[slot] = 0;
        lengths[slot] = 0;
        outPositions[slot][0] = 0;
        outPositions[slot][1] = 0;
        outPositions[slot][2] = 0;
        outTangents[slot][0] = 0;
        outTangents[slot][1] = 0;
        outTangents[slot][2] = 0;
        return slot;
    }

    public final void setLength(int slot, int length) {
        lengths[slot] = length;
    }

    public final int getTime(int slot) {
        return times[slot];
    }

    public final int getLength(int slot) {
        return lengths[slot];
    }

    public final int[] getOutPositions(int slot) {
        return outPositions[slot];
    }

    public final int[] getOutTangents(int slot) {
        return outTangents[slot];
    }

    public final void advance(int slot, int delta) {
        lengths[slot] += delta;
        // Subtracts one lap once the fraction exceeds 1.0, and exactly 1.0 is kept. A larger
        // overshoot still resolves because the walk below wraps from the last segment back to 0
        // while covered keeps growing.
        if (lengths[slot] > 0x10000) {
            lengths[slot] -= 0x10000;
        }
        // find the segment that holds the current distance
        int distance = FixedMath2.mul(lengths[slot], totalLength);
        // Example with segment lengths 10, 20 and 30 (total 60) and a fraction of 0.25: distance
        // is 15. Segment 0 ends at 10, so covered becomes 10, and segment 1 ends at 30, so the
        // walk stops there.
        int covered = 0;
        int segment = 0;
        int count = nodeCount;
        SplineNode splineNodes[] = nodes;
        while (true) {
            int length = splineNodes[segment].segmentLength;
            if (covered + length >= distance) {
                break;
            }
            covered += length;
            if (++segment == count) {
                segment = 0;
            }
        }
        // Local parameter within the segment, 0..1; in the example it is (15 - 10) / 20 = 0.25.
        rscratch = FixedMath2.mul(distance - covered, splineNodes[segment].segmentInverse);

        // position on the Hermite segment
        int position[] = outPositions[slot];
        SplineNode start = nodes[segment];
        // Past the last node the end wraps to node 0, which is why computeTangents stores the
        // closing segment on the last node.
        SplineNode end = nodes[segment + 1 >= nodeCount ? 0 : segment + 1];
        int endTangent[] = tmpVector;
        // The end tangent is rescaled by the start node's segment length because the end node's
        // own scaledTangent uses its outgoing segment, and both Hermite tangents must fit this
        // segment. Products are taken in long before the shift so they do not overflow int.
        long startLength = start.segmentLength;
        endTangent[0] = (int) (end.tangent[0] * startLength >> 16);
        endTangent[1] = (int) (end.tangent[1] * startLength >> 16);
        endTangent[2] = (int) (end.tangent[2] * startLength >> 16);
        int startPoint[] = start.point;
        int startTangent[] = start.scaledTangent;
        int endPoint[] = end.point;
        int t = rscratch;
        int coeffs[] = tmpMatrix;
        // Rows of basisA form the cubic Hermite matrix, and each group of four coeffs holds one
        // power of t for x, y and z, with the fourth entry unused. The last two rows reduce to the
        // start tangent and the start point, so only those terms are multiplied.
        int b0 = basisA[0];
        int b1 = basisA[1];
        int b2 = basisA[2];
        int b3 = basisA[3];
        coeffs[0] = (int) ((long) b0 * startPoint[0] + (long) b1 * endPoint[0] + (long) b2 * startTangent[0]
                + (long) b3 * endTangent[0] >> 16);
        coeffs[1] = (int) ((long) b0 * startPoint[1] + (long) b1 * endPoint[1] + (long) b2 * startTangent[1]
                + (long) b3 * endTangent[1] >> 16);
        coeffs[2] = (int) ((long) b0 * startPoint[2] + (long) b1 * endPoint[2] + (long) b2 * startTangent[2]
                + (long) b3 * endTangent[2] >> 16);
        coeffs[3] = 0;
        int b4 = basisA[4];
        int b5 = basisA[5];
        int b6 = basisA[6];
        int b7 = basisA[7];
        coeffs[4] = (int) ((long) b4 * startPoint[0] + (long) b5 * endPoint[0] + (long) b6 * startTangent[0]
                + (long) b7 * endTangent[0] >> 16);
        coeffs[5] = (int) ((long) b4 * startPoint[1] + (long) b5 * endPoint[1] + (long) b6 * startTangent[1]
                + (long) b7 * endTangent[1] >> 16);
        coeffs[6] = (int) ((long) b4 * startPoint[2] + (long) b5 * endPoint[2] + (long) b6 * startTangent[2]
                + (long) b7 * endTangent[2] >> 16);
        coeffs[7] = 0;
        int b10 = basisA[10];
        coeffs[8] = (int) ((long) b10 * startTangent[0] >> 16);
        coeffs[9] = (int) ((long) b10 * startTangent[1] >> 16);
        coeffs[10] = (int) ((long) b10 * startTangent[2] >> 16);
        coeffs[11] = 0;
        int b12 = basisA[12];
        coeffs[12] = (int) ((long) b12 * startPoint[0] >> 16);
        coeffs[13] = (int) ((long) b12 * startPoint[1] >> 16);
        coeffs[14] = (int) ((long) b12 * startPoint[2] >> 16);
        coeffs[15] = 0;
        int t2 = FixedMath2.mul(t, t);
        int t3 = FixedMath2.mul(t, t2);
        // Adds t^3, t^2 and t terms, shifts back to 16.16, then adds the start point unshifted. At
        // t = 0 this yields the start point and at t = 1 the end point.
        position[0] = (int) ((long) t3 * coeffs[0] + (long) t2 * coeffs[4] + (long) t * coeffs[8] >> 16) + coeffs[12];
        position[1] = (int) ((long) t3 * coeffs[1] + (long) t2 * coeffs[5] + (long) t * coeffs[9] >> 16) + coeffs[13];
        position[2] = (int) ((long) t3 * coeffs[2] + (long) t2 * coeffs[6] + (long) t * coeffs[10] >> 16) + coeffs[14];

        // tangent: derivative of the same segment
        int direction[] = outTangents[slot];
        endTangent = tmpVector;
        startLength = start.segmentLength;
        endTangent[0] = (int) (end.tangent[0] * startLength >> 16);
        endTangent[1] = (int) (end.tangent[1] * startLength >> 16);
        endTangent[2] = (int) (end.tangent[2] * startLength >> 16);
        t = rscratch;
        coeffs = tmpMatrix;
        coeffs[0] = 0;
        coeffs[1] = 0;
        coeffs[2] = 0;
        coeffs[3] = 0;
        // basisB holds the t-derivative of the same basis: its t^2 row is three times basisA's
        // cube row and its t row is twice basisA's square row, so direction is dP/dt.
        coeffs[4] = (int) ((long) basisB[4] * startPoint[0] + (long) basisB[5] * endPoint[0]
                + (long) basisB[6] * startTangent[0] + (long) basisB[7] * endTangent[0] >> 16);
        coeffs[5] = (int) ((long) basisB[4] * startPoint[1] + (long) basisB[5] * endPoint[1]
                + (long) basisB[6] * startTangent[1] + (long) basisB[7] * endTangent[1] >> 16);
        coeffs[6] = (int) ((long) basisB[4] * startPoint[2] + (long) basisB[5] * endPoint[2]
                + (long) basisB[6] * startTangent[2] + (long) basisB[7] * endTangent[2] >> 16);
        coeffs[7] = 0;
        coeffs[8] = (int) ((long) basisB[8] * startPoint[0] + (long) basisB[9] * endPoint[0]
                + (long) basisB[10] * startTangent[0] + (long) basisB[11] * endTangent[0] >> 16);
        coeffs[9] = (int) ((long) basisB[8] * startPoint[1] + (long) basisB[9] * endPoint[1]
                + (long) basisB[10] * startTangent[1] + (long) basisB[11] * endTangent[1] >> 16);
        coeffs[10] = (int) ((long) basisB[8] * startPoint[2] + (long) basisB[9] * endPoint[2]
                + (long) basisB[10] * startTangent[2] + (long) basisB[11] * endTangent[2] >> 16);
        coeffs[11] = 0;
        coeffs[12] = (int) ((long) basisB[14] * startTangent[0] >> 16);
        coeffs[13] = (int) ((long) basisB[14] * startTangent[1] >> 16);
        coeffs[14] = (int) ((long) basisB[14] * startTangent[2] >> 16);
        coeffs[15] = 0;
        t2 = FixedMath2.mul(t, t);
        // At t = 0 this equals the start node's scaledTangent; it is not normalised, so its length
        // grows with the segment length.
        direction[0] = (int) ((long) t2 * coeffs[4] + (long) t * coeffs[8] >> 16) + coeffs[12];
        direction[1] = (int) ((long) t2 * coeffs[5] + (long) t * coeffs[9] >> 16) + coeffs[13];
        direction[2] = (int) ((long) t2 * coeffs[6] + (long) t * coeffs[10] >> 16) + coeffs[14];
        // Stores the segment index, which getTime returns; it is not a time value.
        times[slot] = segment;
    }

    /**
     * The first node only resets totalLength. Each later node measures its distance from the
     * previous node and stores that length and its reciprocal on the previous node, so every node
     * owns its outgoing segment.
     */
    public final void addNode(int x, int y, int z, int time) {
        if (nodeCount == 0) {
            totalLength = 0;
        } else {
            tmpVector[0] = nodes[nodeCount - 1].point[0] - x;
            tmpVector[1] = nodes[nodeCount - 1].point[1] - y;
            tmpVector[2] = nodes[nodeCount - 1].point[2] - z;
            int divisor = FixedMath2.lengthSquared(tmpVector);
            divisor = FixedMath2.sqrt(divisor);
            nodes[nodeCount - 1].segmentLength = divisor;
            divisor = nodes[nodeCount - 1].segmentLength;
            nodes[nodeCount - 1].segmentInverse = FixedMath2.div(65536, divisor);
            int segmentLength = nodes[nodeCount - 1].segmentLength;
            totalLength += segmentLength;
        }
        nodes[nodeCount].point[0] = x;
        nodes[nodeCount].point[1] = y;
        nodes[nodeCount].point[2] = z;
        nodes[nodeCount].time = time;
        nodeCount++;
    }

    /**
     * Needs at least two nodes and runs after the last addNode; each call adds the closing segment
     * to totalLength again.
     */
    public final void computeTangents() {
        int i = 1;
        do {
            // Indices wrap both ways, so the points are treated as a loop; starting at 1 and
            // stopping when i returns to 1 visits every node once, with node 0 last.
            int next = (i + 1) % nodeCount;
            int prev = ((i - 1) + nodeCount) % nodeCount;
            int forward = nodes[next].point[0] - nodes[i].point[0];
            tmpVector[0] = forward;
            forward = nodes[next].point[1] - nodes[i].point[1];
            tmpVector[1] = forward;
            forward = nodes[next].point[2] - nodes[i].point[2];
            tmpVector[2] = forward;
            FixedMath2.normalize(tmpVector);
            int backward = nodes[prev].point[0] - nodes[i].point[0];
            tmpVector2[0] = backward;
            backward = nodes[prev].point[1] - nodes[i].point[1];
            tmpVector2[1] = backward;
            backward = nodes[prev].point[2] - nodes[i].point[2];
            tmpVector2[2] = backward;
            FixedMath2.normalize(tmpVector2);
            // The unit vector toward the previous node is subtracted from the one toward the next
            // node. With prev at (-1,0,0) and next at (1,0,0) this gives (1,0,0) - (-1,0,0) =
            // (2,0,0), normalised to (1,0,0).
            int tangent = tmpVector[0] - tmpVector2[0];
            nodes[i].tangent[0] = tangent;
            tangent = tmpVector[1] - tmpVector2[1];
            nodes[i].tangent[1] = tangent;
            tangent = tmpVector[2] - tmpVector2[2];
            nodes[i].tangent[2] = tangent;
            FixedMath2.normalize(nodes[i].tangent);
        } while ((i = (i + 1) % nodeCount) != 1);
        // closing segment from the last node back to the first
        int value = nodes[0].point[0];
        value -= nodes[nodeCount - 1].point[0];
        tmpVector[0] = value;
        value = nodes[0].point[1];
        value -= nodes[nodeCount - 1].point[1];
        tmpVector[1] = value;
        value = nodes[0].point[2];
        value -= nodes[nodeCount - 1].point[2];
        tmpVector[2] = value;
        value = FixedMath2.lengthSquared(tmpVector);
        value = FixedMath2.sqrt(value);
        nodes[nodeCount - 1].segmentLength = value;
        value = nodes[nodeCount - 1].segmentLength;
        nodes[nodeCount - 1].segmentInverse = FixedMath2.div(65536, value);
        value = nodes[nodeCount - 1].segmentLength;
        totalLength += value;
        value = totalLength;
        // totalInverse is 1 / totalLength in 16.16 and is only set here.
        totalInverse = FixedMath2.div(65536, value);
        // scaledTangent needs every segment length, including the closing one, so it is filled in
        // this separate pass.
        for (int n = 0; n < nodeCount; n++) {
            nodes[n].scaledTangent[0] = FixedMath2.mul(nodes[n].tangent[0], nodes[n].segmentLength);
            nodes[n].scaledTangent[1] = FixedMath2.mul(nodes[n].tangent[1], nodes[n].segmentLength);
            nodes[n].scaledTangent[2] = FixedMath2.mul(nodes[n].tangent[2], nodes[n].segmentLength);
        }

    }

    /**
     * Returns the fraction of the loop reached at the end of segment index, in the same 0..1 units
     * that setLength and advance use; with lengths 10, 20 and 30, index 1 gives 30 / 60 = 0.5
     * (0x8000).
     */
    public final int getLengthUpTo(int index) {
        int sum = 0;
        for (int n = 0; n <= index; n++) {
            sum += nodes[n].segmentLength;
        }

        int total = totalLength;
        int ratio = FixedMath2.div(sum, total);
        return ratio;
    }

    public int totalLength;
    public int totalInverse;
    public int nodeCount;
    private int rscratch;
    private int times[];
    private int lengths[];
    private int outPositions[][];
    private int outTangents[][];
    private int allocated;
    /**
     * These scratch arrays are static and shared by every Spline, so their contents hold only
     * within one method call.
     */
    private static int tmpVector[] = new int[3];
    private static int tmpVector2[] = new int[3];
    private static int tmpMatrix[] = new int[16];
    public SplineNode nodes[];
    private static final int basisA[] = { 0x20000, -131072, 65536, 65536, -196608, 0x30000, -131072, -65536, 0, 
        0, 65536, 0, 65536, 0, 0, 0
    };
    private static final int basisB[] = { 
        0, 0, 0, 0, 0x60000, -393216, 196608, 196608, -393216, 0x60000, -262144, -131072, 
        0, 0, 65536, 0
    };
}
