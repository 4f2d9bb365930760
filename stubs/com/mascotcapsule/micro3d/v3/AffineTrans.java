/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Real math: a 3x4 affine matrix of ints, rows 0..2,
 * column 3 the translation. The 3x3 part is 4.12 fixed point (4096 = 1.0); the translation is in
 * plain units. Angles are in 4096ths of a full turn (4096 = 360 degrees).
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /**
     * this = this x a.
     */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /**
     * this = a x b (b is applied to a point first). Either argument may be this.
     */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = fix((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20);
        int r01 = fix((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21);
        int r02 = fix((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22);
        int r03 = fix((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) + a.m03;
        int r10 = fix((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20);
        int r11 = fix((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21);
        int r12 = fix((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22);
        int r13 = fix((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) + a.m13;
        int r20 = fix((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20);
        int r21 = fix((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21);
        int r22 = fix((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22);
        int r23 = fix((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /**
     * Sets the 3x3 part to a rotation about the X axis; the translation is left as it is.
     */
    public void rotationX(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0;    m11 = c; m12 = -s;
        m20 = 0;    m21 = s; m22 = c;
    }

    /**
     * Sets the 3x3 part to a rotation about the Z axis; the translation is left as it is.
     */
    public void rotationZ(int angle) {
        int c = cos(angle);
        int s = sin(angle);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c;  m12 = 0;
        m20 = 0; m21 = 0;  m22 = 4096;
    }

    /**
     * Sets the 3x3 part to a rotation by angle about axis, a unit vector (length 4096); the
     * translation is left as it is.
     */
    public void setRotation(Vector3D axis, int angle) {
        double r = angle * (2.0 * Math.PI / 4096.0);
        double c = Math.cos(r);
        double s = Math.sin(r);
        double t = 1.0 - c;
        double x = axis.x / 4096.0;
        double y = axis.y / 4096.0;
        double z = axis.z / 4096.0;
        m00 = rd(t * x * x + c);
        m01 = rd(t * x * y - s * z);
        m02 = rd(t * x * z + s * y);
        m10 = rd(t * x * y + s * z);
        m11 = rd(t * y * y + c);
        m12 = rd(t * y * z - s * x);
        m20 = rd(t * x * z - s * y);
        m21 = rd(t * y * z + s * x);
        m22 = rd(t * z * z + c);
    }

    /**
     * Sets the whole matrix to the world-to-camera transform of a camera at pos (plain units)
     * looking along the direction look, with up giving the upward side (look and up in any
     * scale). Camera space: x to the right of the view, y downwards, z along the view (depth).
     */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double fx = look.x;
        double fy = look.y;
        double fz = look.z;
        double len = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= len;
        fy /= len;
        fz /= len;
        // right = look x up
        double rx = fy * up.z - fz * up.y;
        double ry = fz * up.x - fx * up.z;
        double rz = fx * up.y - fy * up.x;
        len = Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= len;
        ry /= len;
        rz /= len;
        // down = look x right
        double dx = fy * rz - fz * ry;
        double dy = fz * rx - fx * rz;
        double dz = fx * ry - fy * rx;
        m00 = rd(rx); m01 = rd(ry); m02 = rd(rz);
        m10 = rd(dx); m11 = rd(dy); m12 = rd(dz);
        m20 = rd(fx); m21 = rd(fy); m22 = rd(fz);
        // The translation is taken from the rounded rows, so that pos itself goes to the origin.
        m03 = -fix((long) m00 * pos.x + (long) m01 * pos.y + (long) m02 * pos.z);
        m13 = -fix((long) m10 * pos.x + (long) m11 * pos.y + (long) m12 * pos.z);
        m23 = -fix((long) m20 * pos.x + (long) m21 * pos.y + (long) m22 * pos.z);
    }

    private static int fix(long v) {
        return (int) ((v + 2048) >> 12);
    }

    private static int rd(double v) {
        return (int) Math.floor(v * 4096.0 + 0.5);
    }

    private static int cos(int angle) {
        return rd(Math.cos(angle * (2.0 * Math.PI / 4096.0)));
    }

    private static int sin(int angle) {
        return rd(Math.sin(angle * (2.0 * Math.PI / 4096.0)));
    }
}
