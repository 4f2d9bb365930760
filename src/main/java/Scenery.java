/**
 * The jump ramp (object kind 0). The car clears visible before it handles the jump.
 */
public final class Scenery extends Barrier {
    public Scenery(float x, float y, float z, float heading, int variant) {
        super(x, y, z, heading, variant);
        sizeX = 85.0F;
        sizeY = 100.0F;
        // Each ramp gets its own duplicate of the shared figure set, so its pose is its own;
        // resetPose clears the pose before translate and rotate place it.
        transform = SceneRenderer.loadFigureSet(301, -2147483610, true).duplicate();
        transform.resetPose();
        transform.translate(x, y, z);
        transform.rotate(this.angle, 0.0F, 0.0F, -1.0F);
    }

    public final int evaluate(RaceRenderer world) {
        return world.maxLaps;
    }

    public final boolean isTriggered(RaceRenderer world) {
        // Triggered only while the bit of value 2 in the world's render flags is set.
        return (world.renderFlags & 2) != 0;
    }

    public final void collide(Car car) {
        visible = false;
        car.jumpFrom(this);
    }
}
