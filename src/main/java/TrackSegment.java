/*
 * Reads little-endian track data into segments and derives placement transforms, slopes and road
 * strips from each one. readSegments reads a count and then constructs each segment in turn from
 * the same stream. The constructor reads an id, a zero-terminated name and a point list. It then
 * sets centres, directions and the straight flag from the first and last points, and only after
 * that builds three Transforms and the end headings, which read those fields. buildStrips later
 * maps the points through a caller-given Transform into RoadStrip objects.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * straight ends true only when both end directions equal (1, 0, 0) within 0.001, that is, when the
 * segment runs along +X.
 */
final class TrackSegment {
    public int segmentId;
    public int pointCount;
    public float centerX;
    public float centerY;
    public float centerZ;
    public float endCenterX;
    public float endCenterY;
    public float endCenterZ;
    public float endHeading;
    public float startHeading;
    public boolean straight;
    public float startDirX;
    public float startDirY;
    public float startDirZ;
    public float endDirX;
    public float endDirY;
    public float endDirZ;
    public Transform forwardTransform = new Transform();
    public Transform inverseTransform = new Transform();
    public Transform offsetTransform = new Transform();
    private float[] quaternion = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    public float[][] leftPoints;
    public float[][] rightPoints;
    public float[] leftWidths;
    public float[] rightWidths;
    public float[] heights;
    public byte[] leftFlags;
    public byte[] rightFlags;

    private static float readLittleEndianFloat(DataInputStream stream) throws IOException {
        return Float.intBitsToFloat(TrackSegment.readLittleEndianInt(stream));
    }

    private static int readLittleEndianInt(DataInputStream stream) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Bytes arrive lowest first, and the mask stops sign extension, so the hex bytes 80 00
            // 00 00 give 128 rather than a value with all high bits set.
            value |= (stream.readByte() & 0xFF) << shift;
        }
        return value;
    }

    private static String readName(DataInputStream stream) throws IOException {
        byte[] buffer = new byte[30];
        int length = 0;
        byte ch = 0;
        // Consumes bytes through the terminating zero but keeps at most 30, so a long name is
        // truncated while the stream still ends up past it; the constructor discards the result
        // and calls this only to skip the name.
        while ((ch = stream.readByte()) != 0) {
            if (length >= buffer.length) continue;
            buffer[length++] = ch;
        }
        return new String(buffer, 0, length);
    }

    /*
     * Converts a rotation from one vector to another into a quaternion.
     * Outputs to the first parameter. Inputs are two vectors (v0 to v1).
     *
     * @param out Output quaternion array [x, y, z, w]
     * @param x0 Start vector X
     * @param y0 Start vector Y
     * @param z0 Start vector Z
     * @param x1 End vector X
     * @param y1 End vector Y
     * @param z1 End vector Z
     */
    public static void toQuaternion(float[] out, float x0, float y0, float z0, float x1, float y1, float z1) {
        float cx = (y0 * z1) - (z0 * y1);
        float cy = (z0 * x1) - (x0 * z1);
        float cz = (x0 * y1) - (y0 * x1);
        float dot = x0 * x1 + y0 * y1 + z0 * z1;

        // For unit inputs s is 2cos(θ/2), so cross / s is sin(θ/2) times the axis and s / 2 is w;
        // e.g. (1, 0, 0) to (0, 1, 0) has dot 0 and s = √2, and gives (0, 0, 0.7071, 0.7071), a
        // quarter turn about Z.
        float s = (float)Math.sqrt((1.0f + dot) * 2.0f);

        // Nearly opposite vectors make s tiny; a half turn about Z reverses any vector in the XY
        // plane, which fits the direction vectors built here because their Z is always 0.
        if (s < 0.01f) {
            // 180-degree rotation case
            out[0] = 0.0f;
            out[1] = 0.0f;
            out[2] = 1.0f;
            out[3] = 0.0f;
            return;
        }

        out[0] = cx / s;
        out[1] = cy / s;
        out[2] = cz / s;
        out[3] = s / 2.0f;

        float len = (float)Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2] + out[3] * out[3]);

        if (len < 0.05f) {
            // Fall back to the identity rotation if length is too small
            out[0] = 0.0f;
            out[1] = 0.0f;
            out[2] = 0.0f;
            out[3] = 1.0f;
        } else {
            float invLen = 1.0f / len;
            out[0] *= invLen;
            out[1] *= invLen;
            out[2] *= invLen;
            out[3] *= invLen;
        }
    }

    private TrackSegment(DataInputStream stream) throws IOException {
        this.segmentId = TrackSegment.readLittleEndianInt(stream);
        TrackSegment.readName(stream);
        // At least two points are needed: the direction steps read indices 0 and pointCount - 1,
        // and the straight slope reads indices 1 and pointCount - 2.
        this.pointCount = TrackSegment.readLittleEndianInt(stream);
        this.leftPoints = new float[this.pointCount][2];
        this.rightPoints = new float[this.pointCount][2];
        this.heights = new float[this.pointCount];
        this.leftWidths = new float[this.pointCount];
        this.rightWidths = new float[this.pointCount];
        this.leftFlags = new byte[this.pointCount];
        this.rightFlags = new byte[this.pointCount];
        for (int i = 0; i < this.pointCount; ++i) {
            float leftX = TrackSegment.readLittleEndianFloat(stream);
            float leftY = TrackSegment.readLittleEndianFloat(stream);
            float rightX = TrackSegment.readLittleEndianFloat(stream);
            float rightY = TrackSegment.readLittleEndianFloat(stream);
            float height = TrackSegment.readLittleEndianFloat(stream);
            float leftWidth = TrackSegment.readLittleEndianFloat(stream);
            float rightWidth = TrackSegment.readLittleEndianFloat(stream);
            this.leftPoints[i][0] = leftX;
            this.leftPoints[i][1] = leftY;
            this.rightPoints[i][0] = rightX;
            this.rightPoints[i][1] = rightY;
            this.heights[i] = height;
            this.leftWidths[i] = leftWidth;
            this.rightWidths[i] = rightWidth;
            this.leftFlags[i] = stream.readByte();
            this.rightFlags[i] = stream.readByte();
            // Each point record is seven floats, two flag bytes and this ignored byte, 31 bytes in
            // all.
            stream.readByte();
        }
        // straight must start true before the direction steps, which can only clear it; centres
        // and directions must be set before updateTransforms and computeHeadings read them.
        this.straight = true;
        this.computeStartDirection();
        this.computeEndDirection();
        this.updateTransforms();
        this.computeHeadings();
    }

    // Series approximation of arctangent
    private static float atanApprox(float x) {
        float sum = x;
        float term = x;
        // Sums the arctangent series through the x^15 term; it is close only for |x| well under 1
        // (e.g. x = 0.1 gives 0.0997) and diverges beyond 1.
        for (int i = 0; i < 7; ++i) {
            term *= -x * x;
            int k = 2 * i + 3;
            float fact = 1.0f / (float)k;
            sum += fact * term;
        }
        return sum;
    }

    private void computeHeadings() {
        if (this.straight) {
            // Straight segments run along +X, so the slope is rise over X distance between the
            // first two points and between the last two, with X taken from the right edge; the
            // angle is negated and turned into degrees, e.g. a rise of 1 over 10 gives about -5.7.
            this.startHeading = -TrackSegment.atanApprox((this.heights[1] - this.heights[0]) / (this.rightPoints[1][0] - this.rightPoints[0][0]));
            this.endHeading = -TrackSegment.atanApprox((this.heights[this.pointCount - 1] - this.heights[this.pointCount - 2]) / (this.rightPoints[this.pointCount - 1][0] - this.rightPoints[this.pointCount - 2][0]));
            this.startHeading *= 57.295776f;
            this.endHeading *= 57.295776f;
        } else {
            this.endHeading = 0.0f;
            this.startHeading = 0.0f;
        }
    }

    private void updateTransforms() {
        // Transform calls multiply on the right, so a point meets the last call first:
        // forwardTransform rotates the start direction onto the end direction, then moves to the
        // end centre. With both directions at (1, 0, 0) the quaternion is identity, which leaves a
        // pure translation.
        TrackSegment.toQuaternion(this.quaternion, this.startDirX, this.startDirY, this.startDirZ, this.endDirX, this.endDirY, this.endDirZ);
        this.forwardTransform.setIdentity();
        this.forwardTransform.postTranslate(this.endCenterX, this.endCenterY, this.endCenterZ);
        this.forwardTransform.postRotateQuat(this.quaternion[0], this.quaternion[1], this.quaternion[2], this.quaternion[3]);
        // inverseTransform shifts by minus the end centre, then rotates the reversed end direction
        // onto the start direction; for a straight segment that rotation is a half turn about Z.
        TrackSegment.toQuaternion(this.quaternion, -this.endDirX, -this.endDirY, -this.endDirZ, this.startDirX, this.startDirY, this.startDirZ);
        this.inverseTransform.setIdentity();
        this.inverseTransform.postRotateQuat(this.quaternion[0], this.quaternion[1], this.quaternion[2], this.quaternion[3]);
        this.inverseTransform.postTranslate(-this.endCenterX, -this.endCenterY, -this.endCenterZ);
        // offsetTransform translates by the sum of the two calls below, (endCenterX - centerX,
        // endCenterY - centerY, centerZ - endCenterZ), then rotates the reversed end direction
        // onto the reversed start direction.
        TrackSegment.toQuaternion(this.quaternion, -this.endDirX, -this.endDirY, -this.endDirZ, -this.startDirX, -this.startDirY, -this.startDirZ);
        this.offsetTransform.setIdentity();
        this.offsetTransform.postRotateQuat(this.quaternion[0], this.quaternion[1], this.quaternion[2], this.quaternion[3]);
        this.offsetTransform.postTranslate(-this.centerX, -this.centerY, this.centerZ);
        this.offsetTransform.postTranslate(this.endCenterX, this.endCenterY, -this.endCenterZ);
    }

    private void computeStartDirection() {
        float leftX1 = this.leftPoints[0][0];
        float leftY1 = this.leftPoints[0][1];
        float rightX1 = this.rightPoints[0][0];
        float rightY1 = this.rightPoints[0][1];
        this.centerZ = this.heights[0];
        // The centre is the midpoint of the first left/right pair; the direction is the
        // left-to-right vector (dx, dy) turned to (-dy, dx) and normalised, e.g. left (0, 1) and
        // right (0, -1) give (1, 0) and keep straight true.
        this.centerX = (leftX1 + rightX1) / 2.0f;
        this.centerY = (leftY1 + rightY1) / 2.0f;
        this.startDirZ = 0.0f;
        this.startDirX = -(rightY1 - leftY1);
        this.startDirY = rightX1 - leftX1;
        float len = (float)Math.sqrt(this.startDirX * this.startDirX + this.startDirY * this.startDirY);
        this.startDirX /= len;
        this.startDirY /= len;
        if (Math.abs(this.startDirX - 1.0f) > 0.001f || Math.abs(this.startDirY) > 0.001f) {
            this.straight = false;
        }
    }

    private void computeEndDirection() {
        int last = this.pointCount - 1;
        float leftX1 = this.leftPoints[last][0];
        float leftY1 = this.leftPoints[last][1];
        float rightX1 = this.rightPoints[last][0];
        float rightY1 = this.rightPoints[last][1];
        this.endCenterZ = this.heights[last];
        this.endCenterX = (leftX1 + rightX1) / 2.0f;
        this.endCenterY = (leftY1 + rightY1) / 2.0f;
        this.endDirZ = 0.0f;
        this.endDirX = -(rightY1 - leftY1);
        this.endDirY = rightX1 - leftX1;
        float len = (float)Math.sqrt(this.endDirX * this.endDirX + this.endDirY * this.endDirY);
        this.endDirX /= len;
        this.endDirY /= len;
        if (Math.abs(this.endDirX - 1.0f) > 0.001f || Math.abs(this.endDirY) > 0.001f) {
            this.straight = false;
        }
    }

    public final void buildStrips(RoadStrip[] strips, int destOffset, Transform transform, boolean reversed, UpdateGroup updateGroup) {
        float[] leftVertex = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        float[] rightVertex = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        // Both edges are mapped in place as (x, y, height, 1) vectors; reusing the two buffers
        // works because RoadStrip receives copied float values, not the arrays.
        for (int i = 0; i < this.pointCount; ++i) {
            float height = this.heights[i];
            leftVertex[0] = this.leftPoints[i][0];
            leftVertex[1] = this.leftPoints[i][1];
            leftVertex[2] = height;
            leftVertex[3] = 1.0f;
            transform.transform(leftVertex);
            rightVertex[0] = this.rightPoints[i][0];
            rightVertex[1] = this.rightPoints[i][1];
            rightVertex[2] = height;
            rightVertex[3] = 1.0f;
            transform.transform(rightVertex);
            float[] left = leftVertex;
            float[] right = rightVertex;
            if (reversed) {
                right = leftVertex;
                left = rightVertex;
            }
            int index = reversed ? destOffset + this.pointCount - 1 - i : destOffset + i;
            // Slot destOffset + pointCount - 1 is never written, so each call fills pointCount - 1
            // slots; e.g. with pointCount 5 and destOffset 10, forward order writes 10..13 from
            // points 0..3, and reversed order writes 13..10 from points 1..4 with the sides
            // swapped.
            if (index == this.pointCount - 1 + destOffset) continue;
            strips[index] = new RoadStrip(updateGroup, left[0], left[1], right[0], right[1], right[2]);
        }
    }

    public final String toString() {
        return null;
    }

    public static TrackSegment[] readSegments(DataInputStream stream) throws IOException {
        // Segments follow each other with no separators, so each constructor must consume exactly
        // its own bytes; a truncated stream throws EOFException from readByte, and the partly
        // filled array is never returned.
        int segmentCount = TrackSegment.readLittleEndianInt(stream);
        TrackSegment[] segments = new TrackSegment[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            segments[i] = new TrackSegment(stream);
        }
        return segments;
    }
}
