public final class BouncingBall extends GameObject {

    // Physics state
    private float floorY = 0.0f;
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
        radius = 50;
        height = 100;
        model = ModelFactory.load(305, -2147483605, true).newInstance();
        model.loadIdentity();
        model.translate(posX, posY, posZ + 50.0f);
        model.rotate(angle, 0, 0, -1);
        model.setVisible(false);
        floorY = z;
    }

    @Override
    public final int getValue(Target rival) {
        return rival.points;
    }

    @Override
    public final boolean reset(Target rival) {
        model.loadIdentity();
        model.translate(posX, posY, posZ + 50.0f);
        model.rotate(angle, 0, 0, -1);
        frameCount = 0;
        currentX = posX;
        currentY = posY;
        currentZ = posZ;
        spinX = 0;
        spinZ = 0;
        return false;
    }

    @Override
    public final void onTouch(TouchEvent event) {
        // Only a touch while waiting launches the ball; clearing waiting at the end makes later
        // touches do nothing.
        if (waiting) {
            float scale = event.strength / 1600.0f;
            float dx = event.deltaX * scale;
            float dy = event.deltaY * scale;
            velocityX = dx * 4.0f;
            velocityY = dy * 4.0f;
            velocityZ = (float)Math.sqrt(dx * dx + dy * dy);
            // Steer the horizontal velocity towards the direction from the touch point to the ball
            dx = (currentX - event.x) / 1600.0f;
            dy = (currentY - event.y) / 1600.0f;
            float len = (float)Math.sqrt(dx * dx + dy * dy);
            dx /= len;
            dy /= len;
            len = velocityZ * 4.0f;
            dx -= velocityX / len;
            dy -= velocityY / len;
            dx *= scale;
            dy *= scale;
            velocityX += dx;
            velocityY += dy;
            // Spin ranges from -127/64 to 128/64, about -2 to 2.
            spinX = (Rng.next() & 255) - 127;
            spinX /= 64.0f;
            spinZ = (Rng.next() & 255) - 127;
            spinZ /= 64.0f;
            launchTime = System.currentTimeMillis();
            waiting = false;
        }
    }

    @Override
    public final void update() {
        if (finished) return;
        if (!waiting) {
            long delta = System.currentTimeMillis() - launchTime;
            ++frameCount;
            if (delta > 1500) {
                finished = true;
            }
            // dt is the average milliseconds per frame since launch, for example 600 ms over 30
            // frames gives 20.
            float dt = (float)delta / frameCount;
            // fade falls from 1 to 0 over 1500 ms, damping horizontal motion and spin but not
            // height.
            float fade = (1500 - delta) / 1500.0f;
            float dx = velocityX * dt * fade;
            float dy = velocityY * dt * fade;
            float dz = velocityZ * dt;
            currentX += dx;
            currentY += dy;
            currentZ += dz;
            model.loadIdentity();
            model.translate(currentX, currentY, currentZ + 50.0f);
            model.rotate(spinX * fade, 1, 0, 0);
            model.rotate(spinZ * fade, 0, 0, 1);
            if (currentZ < floorY) {
                // A bounce keeps 70% of the vertical speed, so -2 becomes 1.4.
                velocityZ = -velocityZ * 0.7f;
            }
            velocityZ -= 0.0035f * dt;
        }
        super.update();
    }

}
