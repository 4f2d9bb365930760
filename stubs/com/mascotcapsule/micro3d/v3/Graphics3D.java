/*
 * Stand-in for the outside MascotCapsule Micro3D v3 API, written for this project so that the game
 * builds and runs without the device library. Renders nothing: bind, release and flush only track
 * the bound Graphics, and the render calls accept their arguments and draw nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                 int command, int count, int[] vertices, int[] normals,
                                 int[] textureCoords, int[] colors) {
    }
}
