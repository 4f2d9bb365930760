/*
 * Stand-in for the outside JSR-184 (Mobile 3D Graphics) API, written for this project so that the
 * game builds and runs without the device library. Real math: a 4x4 float matrix (row major) that
 * starts as the identity; the post operations multiply on the right (M = M x T), and transform
 * replaces each (x, y, z, w) of an array by M times it.
 */
package javax.microedition.m3g;

public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] += m[i] * tx + m[i + 1] * ty + m[i + 2] * tz;
        }
    }

    /**
     * Multiplies on the right by the rotation of the quaternion (qx, qy, qz, qw), which is
     * normalised first. A zero quaternion is taken as no rotation.
     */
    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        double len = Math.sqrt((double) qx * qx + (double) qy * qy + (double) qz * qz + (double) qw * qw);
        if (len == 0.0) {
            return;
        }
        double x = qx / len;
        double y = qy / len;
        double z = qz / len;
        double w = qw / len;
        double[] q = new double[9];
        q[0] = 1.0 - 2.0 * (y * y + z * z);
        q[1] = 2.0 * (x * y - z * w);
        q[2] = 2.0 * (x * z + y * w);
        q[3] = 2.0 * (x * y + z * w);
        q[4] = 1.0 - 2.0 * (x * x + z * z);
        q[5] = 2.0 * (y * z - x * w);
        q[6] = 2.0 * (x * z - y * w);
        q[7] = 2.0 * (y * z + x * w);
        q[8] = 1.0 - 2.0 * (x * x + y * y);
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            double a0 = m[i];
            double a1 = m[i + 1];
            double a2 = m[i + 2];
            m[i] = (float) (a0 * q[0] + a1 * q[3] + a2 * q[6]);
            m[i + 1] = (float) (a0 * q[1] + a1 * q[4] + a2 * q[7]);
            m[i + 2] = (float) (a0 * q[2] + a1 * q[5] + a2 * q[8]);
        }
    }

    /**
     * Replaces each group of four values (x, y, z, w) by M times it; the length must be a
     * multiple of 4.
     */
    public void transform(float[] v) {
        for (int j = 0; j + 3 < v.length; j += 4) {
            float x = v[j];
            float y = v[j + 1];
            float z = v[j + 2];
            float w = v[j + 3];
            for (int r = 0; r < 4; r++) {
                int i = r * 4;
                v[j + r] = m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3] * w;
            }
        }
    }
}
