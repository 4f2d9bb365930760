/**
 * Places a 60 by 100 sprite from figure set 302 that spins about the negative z axis, its angle
 * recomputed from the clock on each draw; it never reports itself triggered, and a car colliding
 * with it hides it and gets a boost.
 */
public final class RotatingSprite extends Barrier
{

	public RotatingSprite(float x, float y, float z, float heading, int variant)
	{
		super(x, y, z, heading, variant);
		this.sizeX = 60F;
		this.sizeY = 100F;
		transform = SceneRenderer.loadFigureSet(302, 0x80000026, true).duplicate();
		transform.resetPose();
		transform.translate(this.x, this.y, this.z);
		transform.rotate(angle, 0.0F, 0.0F, -1F);
	}

	@Override
	public final int evaluate(RaceRenderer renderer)
	{
		return renderer.carCount;
	}

	@Override
	public final boolean isTriggered(RaceRenderer renderer)
	{
		return false;
	}

	@Override
	public final void draw()
	{
		// Resetting first keeps each frame's rotation from stacking on the previous one.
		transform.resetPose();
		transform.translate(x, y, z);
		// Angle derived from the low bits of the clock, wrapping every 1024 ms
		angle = (System.currentTimeMillis() & 1023L) / 1024F;
		transform.rotate(angle, 0.0F, 0.0F, -1F);
		super.draw();
	}

	@Override
	public final void collide(Car car)
	{
		visible = false;
		hidden = true;
		car.boost();
	}

}
