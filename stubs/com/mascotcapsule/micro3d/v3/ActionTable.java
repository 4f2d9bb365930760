/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it only keeps the animation data it
 * is given.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }
}
