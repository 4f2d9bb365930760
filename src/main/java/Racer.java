// Computer-controlled car that follows the road strips.
public final class Racer extends Car {
    /**
     * Target speed while boostTimer is positive, which happens after a hit the racer survives.
     */
    private static final float boostedSpeed = maxSpeed * 1.25F;
    /**
     * Added to the player's speed when the player is ahead, so the racer closes the gap instead of
     * only matching it.
     */
    private static final float catchUpMargin = maxSpeed * 0.15F;

    private float steerTarget;
    private boolean wrecked;

    public boolean markerEnabled;
    public FigureNode marker;

    private static int spawnCount = 0;
    private float angle;
    private float spin;

    private FigureNode[] models;
    private int modelIndex = 0;

    private float baseSpeed;

    private static float square(float f) {
        return f * f;
    }

    /**
     * Thresholds are stored squared so steerBy can compare them with dx*dx+dy*dy without a square
     * root.
     */
    private static final float minPushSq = square(0.2F * maxSpeed);
    private static final float spinPushSq = square(0.6F * maxSpeed);

    private boolean started;

    private float health;

    private float boostTimer;

    private float hitCooldown;

    private float laneTimer;

    private float laneInterval;
    private boolean finishing;

    /** Steering rate multiplier. */
    private float turnRate;

    public boolean done;

    /**
     * Lane fractions across a strip, from 0 at its start point to 1 at its end point, used in turn
     * by nextSteer.
     */
    private static final float[] steerTable = {
        0.3F, 0.7F, 0.4F, 0.5F, 0.6F, 0.5F
    };

    private int steerIndex = 0;

    /**
     * Indexed by the current model index and scaled by the unit facing direction, giving a point
     * ahead of the car (negative table: behind).
     */
    private static final float[] offsetTable = {
        110.0F, 110.0F, 110.0F
    };

    private static final float[] reverseOffsetTable = {
        -110.0F, -110.0F, -110.0F
    };

    Racer(RaceRenderer game) {
        super(game);
    }

    /**
     * The array needs at least two nodes, because random picks take modulo length - 1; the last
     * node is kept for started racers.
     */
    public final void setModels(FigureNode[] nodes) {
        models = nodes;
        renderer = models[0];
        modelIndex = 0;
    }

    /**
     * Jump strength is 1.2 times speed, with speed capped at maxSpeed first; at twice maxSpeed the
     * jump still gets 1.2 * maxSpeed.
     */
    public final void launch() {
        float growth = speed;
        if (growth > maxSpeed) {
            growth = maxSpeed;
        }

        startJump(false, false, growth * 1.2F);
    }

    /**
     * Switches to the last model, which random picks never choose. Finishing racers steer at 2.0
     * and have 1200 health instead of the 300 set by resetState.
     */
    public final void start(float boostScale, boolean finishing) {
        this.baseSpeed = maxSpeed * boostScale;
        this.started = true;
        this.renderer = models[models.length - 1];
        this.modelIndex = models.length - 1;
        this.finishing = finishing;

        if (this.finishing) {
            this.turnRate = 2.0F;
            this.health = 1200.0F;
        }
    }

    public final float getOffsetX() {
        return dirX * offsetTable[modelIndex];
    }

    public final float getOffsetY() {
        return dirY * offsetTable[modelIndex];
    }

    public final float getFlippedX() {
        return dirX * reverseOffsetTable[modelIndex];
    }

    public final float getFlippedY() {
        return dirY * reverseOffsetTable[modelIndex];
    }

    /**
     * A push below 0.2 of maxSpeed squared is applied but ignored otherwise. Once started and not
     * wrecked, each hit costs up to 270 health, and a 1 second cooldown blocks repeated hits.
     * Strong pushes above 0.6 of maxSpeed squared also set a spin.
     */
    public final void steerBy(float dx, float dy, boolean clockwise) {
        float magSq = dx * dx + dy * dy;
        pushBy(dx, dy);

        if (magSq < minPushSq) {
            return;
        }

        // Any push strong enough to count also makes the player's car burst toward this racer.
        track.car.burstToward(this);
        // An unstarted car is knocked out by its first counted push; setting wrecked makes the
        // event fire only once.
        if (!wrecked && !started) {
            track.game.onRaceEvent(6, track.game.scaleBySpeed(160));
            wrecked = true;
        }

        if (!wrecked && started) {
            if (hitCooldown > 0.0F) {
                return;
            }

            // boostSpeed must be nonzero.
            float ratio = track.car.speed / boostSpeed;
            float damage = 300.0F * ratio * ratio;
            if (damage > 270.0F) {
                damage = 270.0F;
            }

            health -= damage;
            track.game.onRaceEvent(8, (int) damage);
            hitCooldown = 1.0F;

            // A survivor speeds up to boostedSpeed for 1.8 time units; a racer at 0 health or
            // below is wrecked.
            if (health > 0.0F) {
                boostTimer = 1.8F;
                return;
            }
            boostTimer = 0.0F;
            wrecked = true;
        }

        // Wrecked cars drift toward the 0.9 or 0.1 lane of the next strip and slow to a stop; the
        // 1000 lane timer keeps lane changes off.
        steerTarget = clockwise ? 0.9F : 0.1F;
        baseSpeed = 0.0F;
        laneTimer = 1000.0F;

        // Only pushes at or above 0.6 of maxSpeed, squared, start a spin, whose sign follows the
        // push direction.
        if (magSq < spinPushSq) {
            return;
        }

        spin = clockwise ? 0.8F : -0.8F;
    }

    /**
     * Each call advances motion and every timer by a 0.05 time step.
     */
    public final void update() {
        if (done) {
            return;
        }

        Car car = track.car;
        // A car that is unstarted or wrecked and falls more than one section behind the player is
        // respawned ahead.
        if ((!started || wrecked) && car.segmentIndex - 1 > segmentIndex) {
            placeOnTrack();
        }

        RoadStrip strip = null;
        // The car always aims at the strip after its current one; with none left it is marked done
        // and is no longer updated or drawn.
        if (segmentIndex + 1 < track.nodes.length) {
            strip = track.nodes[segmentIndex + 1];
        }

        if (strip == null) {
            done = true;
            return;
        }

        if (jumping) {
            updateJump();
        }

        // The aim point lies at fraction steerTarget along the next strip. The direction turns
        // toward it by 0.05 * turnRate per call and is then renormalised to unit length.
        float segDx = strip.endX - strip.startX;
        float segDy = strip.endY - strip.startY;
        float pointX = strip.startX + segDx * steerTarget;
        float pointY = strip.startY + segDy * steerTarget;
        float toX = pointX - posX;
        float toY = pointY - posY;
        float distSq = toX * toX + toY * toY;

        if (distSq > 0.001F) {
            float invLen = 1.0F / (float) Math.sqrt(distSq);
            toX *= invLen;
            toY *= invLen;
            dirX += toX * 0.05F * turnRate;
            dirY += toY * 0.05F * turnRate;
            if (Math.abs(dirX) < 1.0E-5F) {
                dirX = 0.0F;
            }
            if (Math.abs(dirY) < 1.0E-5F) {
                dirY = 0.0F;
            }
            float mag = 1.0F / (float) Math.sqrt(dirX * dirX + dirY * dirY);
            dirX *= mag;
            dirY *= mag;
        }

        // Started racers choose a target in priority order: more than 3 segments ahead of the
        // player they ease to 0.85 of baseSpeed, then boost, then catch up when the player is
        // ahead.
        float desired = baseSpeed;

        if (started) {
            int lag = segmentIndex - car.segmentIndex;
            if (lag > 3) {
                desired = baseSpeed * 0.85F;
            } else if (boostTimer > 0.0F) {
                desired = boostedSpeed;
            } else if (!wrecked && isAhead(car, this)) {
                desired = track.car.speed + catchUpMargin;
            }
        }

        // Speed moves 10% of the way toward the target each call: starting at 0 with a target of
        // 100 it goes 10, 19, 27.1.
        speed = speed * 0.9F + desired * 0.1F;
        lateralSpeed *= 0.83F;

        if (Math.abs(lateralSpeed) < 1.0E-5F) {
            lateralSpeed = 0.0F;
        }

        // Forward speed follows the facing direction, and lateral speed the perpendicular (-dirY,
        // dirX).
        posX += 0.05F * (dirX * speed - dirY * lateralSpeed);
        posY += 0.05F * (dirY * speed + dirX * lateralSpeed);
        angle += 0.05F * spin;

        // The spin angle is kept in [0, 1), as a fraction of a turn, and the spin rate decays by
        // 7% per call.
        while (angle >= 1.0F) {
            angle--;
        }
        while (angle < 0.0F) {
            angle++;
        }

        if (Math.abs(spin) < 1.0E-6F) {
            spin = 0.0F;
        }

        spin *= 0.93F;
        advanceCheckpoint();
        updateTrackPosition();

        // Unstarted cars pick a new lane fraction when their lane timer runs out; every fourth
        // spawn uses a 2 second cycle instead of 100.
        if (!started && laneTimer < 0.0F) {
            nextSteer();
            float jitter = (FastMath.nextRandom() & 255) / 255.0F;
            laneTimer = laneInterval + jitter;
        }

        laneTimer -= 0.05F;
        boostTimer -= 0.05F;
        hitCooldown -= 0.05F;
    }

    /**
     * True when strip i or strip i+1 is missing, since placeOnTrack reads both.
     */
    private final boolean isEndOfTrack(int i) {
        if (i >= (track.nodes.length - 1)) {
            return true;
        }

        RoadStrip strip = track.nodes[i];
        if (strip == null) return true;

        RoadStrip next = track.nodes[i+1];
        if (next == null) return true;
        return false;
    }

    /**
     * The index wraps before the read, so the six lanes repeat in order.
     */
    private final void nextSteer() {
        if (steerIndex >= steerTable.length) {
            steerIndex = 0;
        }

        steerTarget = steerTable[steerIndex++];
    }

    /**
     * Started racers are retired instead of respawned. Unstarted ones reappear 8 segments ahead of
     * the player, in the next lane, facing the same lane point on the following strip.
     */
    private final void placeOnTrack() {
        if (started) {
            done = true;
            return;
        }

        nextSteer();
        segmentIndex = track.car.segmentIndex + 8;

        if (isEndOfTrack(segmentIndex)) {
            done = true;
            return;
        }

        RoadStrip strip = track.nodes[segmentIndex];
        float segDx = strip.endX - strip.startX;
        float segDy = strip.endY - strip.startY;
        posX = strip.startX + segDx * steerTarget;
        posY = strip.startY + segDy * steerTarget;
        height = strip.height;

        RoadStrip next = track.nodes[segmentIndex + 1];
        float nextDx = next.endX - next.startX;
        float nextDy = next.endY - next.startY;
        float nx = next.startX + nextDx * steerTarget;
        float ny = next.startY + nextDy * steerTarget;

        dirX = nx - posX;
        dirY = ny - posY;
        float mag = 1.0F / (float) Math.sqrt(dirX * dirX + dirY * dirY);
        dirX *= mag;
        dirY *= mag;

        speed = maxSpeed;
        resetState();
        resetJump();

        // Modulo length - 1 keeps the started-only last model out of random picks.
        int pick = (FastMath.nextRandom() >> 3 & 255) % (models.length - 1);
        renderer = models[pick];
        modelIndex = pick;
    }

    /**
     * Restores the default 0.5 lane and a 1.45 steering rate, and restarts the lane cycle from its
     * first entry.
     */
    public final void resetTo(int i) {
        super.placeAtSegment(i);
        steerTarget = 0.5F;
        steerIndex = 0;
        resetState();
        done = false;
        finishing = false;
        turnRate = 1.45F;
    }

    private final void resetState() {
        wrecked = false;
        angle = 0.0F;
        spin = 0.0F;
        baseSpeed = maxSpeed;
        started = false;
        // A second random model pick; placeOnTrack calls this and then picks again.
        int pick = (FastMath.nextRandom() >> 3 & 255) % (models.length - 1);
        renderer = models[pick];
        modelIndex = pick;
        health = 300.0F;
        boostTimer = 0.0F;
        hitCooldown = 0.0F;
        // spawnCount is shared by all racers, so resets 0, 4, 8 and so on get the short 2 unit
        // lane cycle.
        laneInterval = spawnCount++ % 4 != 0 ? 100.0F : 2.0F;
        laneTimer = laneInterval;
    }

    /** Compares the track positions of two cars; used to pick the target speed. */
    private static boolean isAhead(Car a, Car b) {
        if (a.segmentIndex < b.segmentIndex)
            return false;
        if (a.segmentIndex > b.segmentIndex)
            return true;
        // In the same segment, greater endProgress counts as ahead; equal positions are not ahead.
        if (a.endProgress > b.endProgress)
            return true;
        return false;
    }

    public final void draw() {
        if (done) {
            return;
        }

        // The model is tilted by the strip's quaternion to follow the road, then turned to the
        // car's heading.
        float yaw = FastMath.atan2Approx(dirX, dirY);
        RoadStrip strip = track.nodes[segmentIndex];

        renderer.resetPose();
        renderer.translate(posX, posY, height);
        renderer.rotateByQuaternion(strip.quatX, strip.quatY, strip.quatZ, strip.quatW);
        renderer.rotate(-yaw, 0.0F, 0.0F, 1.0F);

        if (jumping) {
            renderer.rotate(rotation, 1.0F, 0.0F, 0.0F);
        }

        // Angles below 1/3600 of a turn are not worth an extra rotation.
        if (Math.abs(angle) > 0.00027777778F) {
            renderer.rotate(angle, 0.0F, 0.0F, 1.0F);
        }

        renderer.render();

        if (markerEnabled && !wrecked) {
            // The marker bobs and turns once every 1024 milliseconds.
            float wobble = (System.currentTimeMillis() & 1023) / 1024.0F;
            marker.resetPose();
            // The marker floats 500 above the car and moves 100 up and down on a sine wave.
            marker.translate(posX, posY, height + 500.0F + (float) Math.sin(Math.PI * 2.0 * wobble) * 100.0F);
            marker.rotate(wobble, 0.0F, 0.0F, -1.0F);
            marker.render();
        }
    }
}
