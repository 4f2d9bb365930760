/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it only keeps the model data and
 * the texture it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
