/**
 * Base for a track object placed at x, y, z and turned by angle. Subclasses score it against the
 * race world, report whether it is triggered, and handle contact with a car. updateState turns
 * that score into the visible and hidden flags and stores the trigger flag, and draw reads all
 * three, so it shows what the last updateState call found. Each instance owns a duplicated marker
 * figure that floats 500 units above the object and bobs and spins while the object is triggered
 * and visible.
 */
public abstract class Barrier
{
    public float x;
    public float y;
    public float z;

    public float sizeX;
    public float sizeY;

    protected float angle;

    public boolean visible;
    protected boolean hidden;
    private boolean triggered;

    public int typeId;
    public int type;

    private FigureNode marker;
    protected FigureNode transform;

    public Barrier(float posX, float posY, float posZ, float angle, int objType)
    {
        // With the default type of -1, any evaluate result of -1 or more keeps the object shown;
        // with type 2, a result of 1 hides it and stops draw from rendering even its transform.
        type = -1;
        visible = true;
        hidden = false;
        typeId = objType;
        x = posX;
        y = posY;
        z = posZ;
        this.angle = angle;
        marker = SceneRenderer.loadFigureSet(303, 0x80000026, true).duplicate();
        marker.resetPose();
        marker.translate(x, y, z + 500F);
        marker.rotate(this.angle, 0.0F, 0.0F, -1F);
    }

    public abstract int evaluate(RaceRenderer world);

    public abstract boolean isTriggered(RaceRenderer world);

    public final void updateState(RaceRenderer world)
    {
        int val = evaluate(world);
        if(val >= type)
        {
            visible = true;
            hidden = false;
        } else
        {
            visible = false;
            hidden = true;
        }
        triggered = isTriggered(world);
    }

    public void draw()
    {
        if(hidden)
            return;
        transform.render();
        if(triggered && visible)
        {
            // marker bobs and spins with a period of 1024 ms
            float timeFactor = (System.currentTimeMillis() & 0x3ffL) / 1024F;
            marker.resetPose();
            // At 256 ms into the cycle timeFactor is 0.25 and sin gives 1, so the marker sits 600
            // units above z; at 768 ms it sits 400 above.
            marker.translate(x, y, z + 500F + (float)Math.sin(timeFactor * Math.PI * 2.0D) * 100F);
            marker.rotate(timeFactor, 0.0F, 0.0F, -1F);
            marker.render();
        }
    }

    public abstract void collide(Car car);

}
