/**
 * Barrier with an 85 by 100 footprint that draws its own duplicate of cached figure 304, posed at
 * its position and turned by its heading. A colliding car hides it and is flipped away from it.
 * evaluate returns the world's time limit, and the obstacle counts as triggered while the 4 bit of
 * the world's render flags is set. draw does nothing while hidden.
 */
public final class Obstacle extends Barrier {
    public Obstacle(float x, float y, float z, float heading, int variant) {
        super(x, y, z, heading, variant);
        sizeX = 85.0F;
        sizeY = 100.0F;
        transform = SceneRenderer.loadFigureSet(304, -2147483610, true).duplicate();
        transform.resetPose();
        transform.translate(x, y, z);
        transform.rotate(this.angle, 0.0F, 0.0F, -1.0F);
    }

    public final int evaluate(RaceRenderer world) {
        return world.timeLimit;
    }

    public final boolean isTriggered(RaceRenderer world) {
        return (world.renderFlags & 4) != 0;
    }

    public final void collide(Car car) {
        visible = false;
        car.flipAwayFrom(this);
    }

    public final void draw() {
        if (hidden) {
            return;
        }
        super.draw();
    }
}
