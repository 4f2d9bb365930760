/**
 * Shows a coin that spins in place and is marked finished when touched. The model starts
 * invisible.
 */
public final class Coin extends GameObject {

    public Coin(float x, float y, float z, float heading, int id) {
        super(x, y, z, heading, id);
        radius = 60;
        height = 100;
        model = ModelFactory.load(302, -2147483605, true).newInstance();
        model.loadIdentity();
        model.translate(posX, posY, posZ);
        model.rotate(angle, 0, 0, -1);
        model.setVisible(false);
    }

    @Override
    public final int getValue(Target rival) {
        return rival.points;
    }

    @Override
    public final boolean reset(Target rival) {
        return false;
    }

    @Override
    public final void update() {
        model.loadIdentity();
        model.translate(posX, posY, posZ);
        // The low 10 bits of the clock give an angle from 0 to just under 1 that repeats every
        // 1024 ms.
        angle = (System.currentTimeMillis() & 1023) / 1024.0f;
        model.rotate(angle, 0, 0, -1);
        super.update();
    }

    @Override
    public final void onTouch(TouchEvent event) {
        waiting = false;
        finished = true;
        // The event is consumed after the coin marks itself done.
        event.consume();
    }

}
