/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it exists only as the type of the
 * Effect3D argument the game passes as null.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
}
