public final class Obstacle extends Barrier {
    public Obstacle(float x, float y, float z, float heading, int variant) {
        super(x, y, z, heading, variant);
        radius = 85.0F;
        height = 100.0F;
        // The figure set is shared, so each obstacle works on its own duplicate.
        model = SceneRenderer.loadFigureSet(304, -2147483610, true).duplicate();
        model.resetPose();
        model.translate(posX, posY, posZ);
        model.rotate(this.heading, 0.0F, 0.0F, -1.0F);
    }

    public final int getWeight(RaceRenderer g) {
        return g.timeLimit;
    }

    public final boolean isSolid(RaceRenderer g) {
        return (g.renderFlags & 4) != 0;
    }

    /**
     * The obstacle stops blocking once hit, before the car handles the hit.
     */
    public final void collide(Car car) {
        blocking = false;
        car.onHit(this);
    }

    public final void update() {
        if (destroyed) {
            return;
        }
        super.update();
    }
}
