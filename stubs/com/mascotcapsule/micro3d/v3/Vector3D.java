/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Real math: a vector of three ints, usually in 4.12
 * fixed point (4096 = 1.0).
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Scales the vector to length 4096, keeping its direction. A zero vector stays zero.
     */
    public void unit() {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len == 0.0) {
            return;
        }
        x = (int) Math.floor(x * 4096.0 / len + 0.5);
        y = (int) Math.floor(y * 4096.0 / len + 0.5);
        z = (int) Math.floor(z * 4096.0 / len + 0.5);
    }
}
