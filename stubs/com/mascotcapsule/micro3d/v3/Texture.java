/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: it only checks that the named
 * resource exists (an IOException when it does not) and keeps nothing of its content.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    private boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
        this.forModel = forModel;
    }
}
