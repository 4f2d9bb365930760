/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it only keeps the screen centre,
 * the perspective settings and the transform it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int width;
    private int height;
    private AffineTrans trans;

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int width, int height) {
        this.near = near;
        this.far = far;
        this.width = width;
        this.height = height;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
