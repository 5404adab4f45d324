/*
 * Control point of a looping spline, holding its position, tangents, and the length and reciprocal
 * of its outgoing segment.
 */
package game;

public final class SplineNode {

    public SplineNode() {
        point = new int[3];
        tangent = new int[3];
        scaledTangent = new int[3];
    }

    public int point[];
    public int tangent[];
    public int scaledTangent[];
    public int segmentLength;
    public int segmentInverse;
    public int time;
}
