/**
 * Keeps a ball at rest until a visible car hits it, then flies it off and hides it after about 1.5
 * seconds. collide sets launch velocity and random spin, records the launch time and clears
 * visible. Each draw call while not visible then moves the ball, slows its horizontal motion and
 * spin, bounces it off the floor and applies gravity. isTriggered restores the resting pose and
 * clears the motion state.
 */
public final class BouncingBall extends Barrier {

    // Physics state
    private float floorZ = 0.0f;
    private float velocityX = 0;
    private float velocityY = 0;
    private float velocityZ = 0;
    private float spinX = 0;
    private float spinZ = 0;
    private long launchTime = 0;
    private int frameCount = 0;

    // Current position
    private float currentX;
    private float currentY;
    private float currentZ;

    public BouncingBall(float x, float y, float z, float w, int id) {
        super(x, y, z, w, id);
        sizeX = 50;
        sizeY = 100;
        transform = SceneRenderer.loadFigureSet(305, -2147483605, true).duplicate();
        transform.resetPose();
        transform.translate(x, y, z + 50.0f);
        transform.rotate(angle, 0, 0, -1);
        floorZ = z;
    }

    @Override
    public final int evaluate(RaceRenderer race) {
        return race.carCount;
    }

    @Override
    public final boolean isTriggered(RaceRenderer race) {
        transform.resetPose();
        transform.translate(x, y, z + 50.0f);
        transform.rotate(angle, 0, 0, -1);
        frameCount = 0;
        currentX = x;
        currentY = y;
        currentZ = z;
        spinX = 0;
        spinZ = 0;
        return false;
    }

    @Override
    public final void collide(Car car) {
        if (visible) {
            // At speed 1600 with direction (1,0), scale is 1 and the launch velocity is (4, 0, 1).
            float scale = car.speed / 1600.0f;
            float dx = car.dirX * scale;
            float dy = car.dirY * scale;
            velocityX = dx * 4.0f;
            velocityY = dy * 4.0f;
            velocityZ = (float)Math.sqrt(dx * dx + dy * dy);
            // Steer the horizontal velocity towards the direction from the touch point to the ball
            dx = (currentX - car.posX) / 1600.0f;
            dy = (currentY - car.posY) / 1600.0f;
            float len = (float)Math.sqrt(dx * dx + dy * dy);
            dx /= len;
            dy /= len;
            // velocityX / len equals the car's unit direction, so this subtracts it from the unit
            // vector from car to ball. In the example above, a ball at 90 degrees gives a
            // correction of (-1, 1) and a velocity of (3, 1).
            len = velocityZ * 4.0f;
            if (len > 0.0f) {
                dx -= velocityX / len;
                dy -= velocityY / len;
            }
            dx *= scale;
            dy *= scale;
            velocityX += dx;
            velocityY += dy;
            // Masking gives 0..255, so the spin ranges from about -1.98 to 2.0.
            spinX = (FastMath.nextRandom() & 255) - 127;
            spinX /= 64.0f;
            spinZ = (FastMath.nextRandom() & 255) - 127;
            spinZ /= 64.0f;
            launchTime = System.currentTimeMillis();
            visible = false;
        }
    }

    @Override
    public final void draw() {
        if (hidden) return;
        if (!visible) {
            long delta = System.currentTimeMillis() - launchTime;
            ++frameCount;
            if (delta > 1500) {
                hidden = true;
            }
            // dt is the average milliseconds per frame since launch, not the last frame's length.
            float dt = (float)delta / frameCount;
            // fade falls from 1 at launch to 0 at 1500 ms. It scales horizontal motion and spin,
            // but not vertical motion.
            float fade = (1500 - delta) / 1500.0f;
            float dx = velocityX * dt * fade;
            float dy = velocityY * dt * fade;
            float dz = velocityZ * dt;
            currentX += dx;
            currentY += dy;
            currentZ += dz;
            transform.resetPose();
            transform.translate(currentX, currentY, currentZ + 50.0f);
            transform.rotate(spinX * fade, 1, 0, 0);
            transform.rotate(spinZ * fade, 0, 0, 1);
            // When the ball drops below its starting height it is set back onto the floor and
            // rebounds with 70% of its vertical speed.
            if (currentZ < floorZ) {
                velocityZ = -velocityZ * 0.7f;
                currentZ = floorZ;
            }
            // Gravity is applied after the move, so it takes effect on the next frame.
            velocityZ -= 0.0035f * dt;
        }
        super.draw();
    }

}
