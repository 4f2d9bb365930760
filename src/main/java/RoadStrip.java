/**
 * One cross-line of the road, from its left point (start) to its right point (end), at its
 * height. Strips follow one another in the direction of travel; link(prev) fills the members that
 * describe the quad between the previous line and this one, which is where a car stands while
 * this line is the next one it has to pass.
 */
public final class RoadStrip {
    private static float[] normal = new float[4];

    public UpdateGroup group;
    public RoadStrip previous;
    public float startX, startY, endX, endY, height;
    /** Unit normal of this line pointing backwards: left to right turned a quarter clockwise. */
    public float startTangentX, startTangentY;
    /** One over the width of the road at this line. */
    public float scale;
    /** Inward unit normals of the left (prev start to start) and right (prev end to end) edges. */
    public float startNormalX, startNormalY, endNormalX, endNormalY;
    /** Unit forward direction, from the previous line's midpoint to this one's. */
    public float forwardX, forwardY;
    /** Tilt of the road surface between the previous line and this one; identity on a flat road. */
    public float quatX, quatY, quatZ, quatW = 1.0F;

    public RoadStrip(UpdateGroup group, float leftX, float leftY, float rightX, float rightY, float height) {
        this.group = group;
        startX = leftX;
        startY = leftY;
        endX = rightX;
        endY = rightY;
        this.height = height;
        float dx = rightX - leftX, dy = rightY - leftY;
        scale = 1.0F / (float)Math.sqrt(dx * dx + dy * dy);
        startTangentX = dy * scale;
        startTangentY = -dx * scale;
    }

    public final void link(RoadStrip prev) {
        previous = prev;
        // The left edge turned a quarter clockwise and the right edge a quarter counter-clockwise
        // both point into the road.
        float dx = startX - prev.startX, dy = startY - prev.startY;
        float len = (float)Math.sqrt(dx * dx + dy * dy);
        startNormalX = dy / len;
        startNormalY = -dx / len;
        dx = endX - prev.endX;
        dy = endY - prev.endY;
        len = (float)Math.sqrt(dx * dx + dy * dy);
        endNormalX = -dy / len;
        endNormalY = dx / len;
        dx = (startX + endX - prev.startX - prev.endX) * 0.5F;
        dy = (startY + endY - prev.startY - prev.endY) * 0.5F;
        len = (float)Math.sqrt(dx * dx + dy * dy);
        forwardX = dx / len;
        forwardY = dy / len;
        // Surface normal: this line (left to right, level) crossed with the rise from the previous
        // midpoint, then the rotation that takes (0,0,1) onto it.
        float ax = endX - startX, ay = endY - startY, dz = height - prev.height;
        normal[0] = ay * dz;
        normal[1] = -ax * dz;
        normal[2] = ax * dy - ay * dx;
        FastMath.normalize3(normal);
        TrackSegment.toQuaternion(normal, 0.0F, 0.0F, 1.0F, normal[0], normal[1], normal[2]);
        quatX = normal[0];
        quatY = normal[1];
        quatZ = normal[2];
        quatW = normal[3];
    }

    /** True once (x, y) lies ahead of this line. */
    public final boolean isPassed(float x, float y) {
        return (x - startX) * startTangentX + (y - startY) * startTangentY < 0.0F;
    }
}
