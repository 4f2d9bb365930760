public final class RotatingSprite extends Barrier
{

	public RotatingSprite(float x, float y, float z, float height, int extra)
	{
		super(x, y, z, height, extra);
		this.height = 60F;
		this.width = 100F;
		figure = SceneRenderer.loadFigureSet(302, 0x80000026, true).duplicate();
		figure.resetPose();
		figure.translate(this.x, this.y, this.z);
		figure.translate(this.x, this.y, this.z);
		figure.rotate(angle, 0.0F, 0.0F, -1F);
	}

	@Override
	public final int getOrder(RaceRenderer renderer)
	{
		return renderer.carCount;
	}

	@Override
	public final boolean isTransparent(RaceRenderer renderer)
	{
		return false;
	}

	@Override
	public final void update()
	{
		// Pose is reset each frame so the translate and rotate below replace the previous frame's
		// transform instead of adding to it.
		figure.resetPose();
		figure.translate(x, y, z);
		// Angle derived from the low bits of the clock, wrapping every 1024 ms
		angle = (System.currentTimeMillis() & 1023L) / 1024F;
		// Angle stays between 0 and 1023/1024; a clock value ending in 512 ms gives 0.5.
		figure.rotate(angle, 0.0F, 0.0F, -1F);
		super.update();
	}

	@Override
	public final void onDetach(Car c)
	{
		// Flags are set before the collision is handled.
		active = false;
		removed = true;
		c.handleCollision();
	}

}
