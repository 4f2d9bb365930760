final class UpdateGroup {
    private FigureNode[] figures;
    public Barrier[] barriers;
    public int index;
    public int tag;
    public int groundType;

    public UpdateGroup(FigureNode[] figures, int groundType, int index) {
        this.figures = figures;
        this.groundType = groundType;
        this.index = index;
    }

    /**
     * Walks both arrays from the end. Each render or update call adds one to
     * RaceRenderer.drawnCount; barriers may be null.
     */
    public final void renderAll() {
        for (int i = this.figures.length - 1; i >= 0; --i) {
            this.figures[i].render();
            ++RaceRenderer.drawnCount;
        }
        if (this.barriers == null) {
            return;
        }
        for (int i = this.barriers.length - 1; i >= 0; --i) {
            this.barriers[i].draw();
            ++RaceRenderer.drawnCount;
        }
    }
}
