/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it only keeps the settings it is
 * given.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private int shading;
    private boolean transparency;
    private Texture sphereTexture;

    public Effect3D() {
    }

    public Effect3D(Light light, int shading, boolean transparency, Texture sphereTexture) {
        this.light = light;
        this.shading = shading;
        this.transparency = transparency;
        this.sphereTexture = sphereTexture;
    }
}
