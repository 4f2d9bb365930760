final class UpdateGroup {
    private FigureNode[] particles;
    public Barrier[] emitters;
    public int index;
    public int tag;
    public int groundType;

    public UpdateGroup(FigureNode[] particles, int groundType, int index) {
        this.particles = particles;
        this.groundType = groundType;
        this.index = index;
    }

    /**
     * Walks both arrays from the end. Each render or update call adds one to
     * RaceRenderer.drawnCount; emitters may be null.
     */
    public final void updateAll() {
        for (int i = this.particles.length - 1; i >= 0; --i) {
            this.particles[i].render();
            ++RaceRenderer.drawnCount;
        }
        if (this.emitters == null) {
            return;
        }
        for (int i = this.emitters.length - 1; i >= 0; --i) {
            this.emitters[i].draw();
            ++RaceRenderer.drawnCount;
        }
    }
}
