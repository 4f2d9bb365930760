// Car physics and rendering.
//
// Simulates a racer on a sectioned track strip.
// Physics: acceleration, drag, steering with grip loss, drift/sliding,
// jumping, flipping, and boost mechanics.

public class Car {

  // --- Physics tuning constants (public, adjustable) ---
  public static float baseThrust     = 700.0F;           // constant acceleration
  public static float boostMultiplier= 2.0F;             // boost force factor
  public static float gripSlow      = 0.15F;            // steering gain at low speed
  public static float gripFast      = 0.095F;           // steering gain at high speed
  public static float brakeFactor    = 0.7F;             // drag divisor near the segment edges
  public static float edgeSteerScale = 1.5F;            // steering gain near the segment edges
  public static float jumpLiftRate  = 0.30F;            // jump launch velocity per unit speed
  public static float maxSpeed          = 2500.0F;           // speed ceiling
  /**
   * Computed once when the class loads: 1.25 * 2500 = 3125. Changing maxSpeed later leaves it
   * unchanged.
   */
  public static float boostSpeed       = 1.25F * maxSpeed;  // elevated speed ceiling during boost
  public static float sparkThreshold    = 1300.0F;

  /**
   * Twenty samples of one oscillation; the last entry is zero, so an index held at the end gives
   * no torque.
   */
  private static final float[] wobbleTable = {0.31F,0.59F,0.81F,0.95F,1.0F,0.95F,0.81F,0.59F,
    0.31F,0F,-0.31F,-0.59F,-0.81F,-0.95F,-1.0F,-0.95F,-0.81F,-0.59F,-0.31F,0F};

  // --- State variables ---
  private float engineLoad;       // driven by wobbleTable
  private int gearIndex;             // index into wobbleTable
  public int segmentIndex;       // which track segment the car is on

  protected int collisionState;
  public float posX, posY;             // world position
  public float height;             // height along the track
  public float dirX, dirY;         // normalized direction vector (forward)
  public float speed;             // current speed
  private float yawDelta;              // change in heading this frame
  private float wheelAngle;              // front wheel steering angle
  private float wheelSpin;              // wheel spin accumulator
  protected float lateralSpeed;        // lateral velocity
  private float boostTimer;              // remaining boost duration
  private float shakeAmount;             // body pitch under boost
  // Jump state
  protected boolean jumping;
  protected float airTime;          // height above the track during a jump
  protected float rotation;          // pitch angle during a jump
  private float jumpVelocity;          // vertical velocity during jump
  private float spinAngle;              // spin angle around the body's Y axis
  private float spinVelocity;           // spin velocity
  private float spinDecay;              // spin deceleration during jump
  protected float segmentProgress;        // lateral position [0..1] across segment width
  protected float endProgress;        // longitudinal progress along current segment
  protected float steer;              // steering input [-1..1]
  private float crashTimer;              // remaining crash penalty time
  private float curvature;              // steering correction from the segment walls
  private float slideTimer;              // drift duration counter
  private float driftAmount;              // current drift angle
  private float slideFactor;              // how much of drift persists [0=grip..drift=1]

  protected RaceRenderer track;
  public FigureNode renderer;         // main car body
  public FigureNode shadowRenderer;   // shadow projection
  public FigureNode wheelRenderer = null; // wheel model, optional

  // Trick animation state
  private float wingAngle;              // swing-in/out angle during flip
  private float jumpCurve;              // interpolated swing amount [0..angle]
  private float rollTimer;              // countdown for enter/exit animation
  private boolean flipping;               // currently in flip sequence
  private boolean flipLeft;               // false=right wing, true=left wing
  private float flipDuration;           // total flip animation duration
  private boolean flipStarted;          // mid-flip event still pending

  // Visual effect timing accumulators
  private boolean skidRight;              // front-right tire skidding
  private boolean skidLeft;               // front-left tire skidding
  private float exhaustPhase;           // exhaust animation phase accumulator
  private float boostGlow;              // boost afterburner intensity
  private float flamePhase;             // flame phase accumulator
  private float driftSmoke;              // drift smoke intensity
  private float sparkGlow;              // spark intensity

  // Particle origin offsets and angle
  private float camOffsetX;
  private float camOffsetY;
  private float camOffsetZ;
  private float camAngle;

  private Explosion effects;       // reusable effects emitter

  // Attachment point positions in model space, transformed to world each frame
  protected float[] frontWheelPos = new float[8];  // [left X,Y,Z,W, right X,Y,Z,W]
  protected float[] rearWheelPos = new float[8];  // [X,Y,Z,W]

  protected int randomSeed;              // random seed for jitter
  protected int rngState;            // linear congruential generator state

  public Car(RaceRenderer track) { this.track = track; }

  // Call after construction to enable effects
  public final void initEffects() {
    // Every effect path checks for null, so cars without this call skip all effects.
    this.effects = new Explosion();
  }

  // Oscillating force from the wobble table, damped as the index advances.
  public final float wobble() {
    // The divisor damps later samples: index 0 gives 0.31 / 0.6 ≈ 0.52, index 4 gives 1.0 / 3.0 ≈
    // 0.33.
    float mult = wobbleTable[gearIndex] / (0.6F + 0.6F * gearIndex);
    return mult * engineLoad * 0.12F;
  }

  // When a burst starts, places the particle origin halfway to another racer.
  public final void burstToward(Racer racer) {
    // Does nothing until initEffects; a new origin is set only when a burst starts.
    if (effects == null) return;
    if (!effects.startBurst()) return;
    float dx = racer.posX - posX;
    float dy = racer.posY - posY;
    camOffsetX = dx * 0.5F;
    camOffsetY = dy * 0.5F;
    camOffsetZ = 55.0F;
    float len = (float)Math.sqrt(dx * dx + dy * dy);
    camAngle = FastMath.atan2Approx(dx / len, dy / len);
  }

  // --- Collision detection primitives ---

  // Velocity components derived from heading + lateral velocity
  public final float getVelocityX() { return dirX * speed - dirY * lateralSpeed; }
  public final float getVelocityY() { return dirY * speed + dirX * lateralSpeed; }

  // Collision bounds — front/side offsets modified by flip animation angle.
  // When flipping, the car's local coordinates swing out horizontally.

  private float noseSwingX(float r) { return r + (flipLeft ? -70.0F : 70.0F) * jumpCurve * dirY; }
  private float noseSwingY(float r) { return r + (flipLeft ? 70.0F : -70.0F) * jumpCurve * dirX; }
  private float rearSwingX(float l) { return l + (flipLeft ? -70.0F : 70.0F) * jumpCurve * dirY; }
  private float rearSwingY(float l) { return l + (flipLeft ? 70.0F : -70.0F) * jumpCurve * dirX; }

  public final float getNoseX() { float r = dirX * 80.0F; return flipping ? noseSwingX(r) : r; }
  public final float getNoseY() { float r = dirY * 80.0F; return flipping ? noseSwingY(r) : r; }

  // Rear bounds use a slide-blend alternative when drifting,
  // lerping between normal heading and a reflected vector.
  public final float getRearX() {
    float r = -dirX * 80.0F;
    if (flipping) return rearSwingX(r);
    // With steering near zero, drift does not alter the rear.
    if (Math.abs(steer) < 0.01F) return r;
    float alt = steer < 0.0F
      ? -dirY * 80.0F * 1.61F
      : dirY * 80.0F * 1.61F;
    // The alternative is perpendicular and 128.8 long against 80 straight back; slideFactor blends
    // them.
    return r * (1.0F - slideFactor) + alt * slideFactor;
  }

  public final float getRearY() {
    float r = -dirY * 80.0F;
    if (flipping) return rearSwingY(r);
    if (Math.abs(steer) < 0.01F) return r;
    float alt = steer < 0.0F
      ? dirX * 80.0F * 1.61F
      : -dirX * 80.0F * 1.61F;
    return r * (1.0F - slideFactor) + alt * slideFactor;
  }

  // Apply a directional push after cancelling a pending roll delay.
  public final void pushBy(float fwd, float lat) {
    // An external push can cut a flip's enter phase short.
    cancelRollDelay();
    addVelocity(fwd, lat);
  }

  // Transforms the push into car-local coordinates (forward + lateral)
  // and adds it to the velocity.
  public final void addVelocity(float fwd, float lat) {
    float wx = dirX * fwd + dirY * lat;
    float wy = -dirY * fwd + dirX * lat;
    speed += wx;
    lateralSpeed += wy;
  }

  // --- Internal animation helpers ---

  // Ease-out curve: maps [0..1] to a decelerating curve (quadratic).
  private static float easeOut(float t) {
    // Clamped to [0..1]; e.g. 0.5 gives 0.75.
    if (t > 1.0F) return 1.0F;
    if (t < 0.0F) return 0.0F;
    return -t * t + 2.0F * t;
  }

  // Cut the enter phase of a running flip short,
  // once at least half a second of it has passed.
  private void cancelRollDelay() {
    if (rollTimer <= 0.0F) return;
    // Zeroing rollTimer makes the next updateFlip enter the exit branch at full swing.
    float animProgress = flipDuration - rollTimer;
    if (animProgress < 0.5F) return; // not far enough into the animation
    rollTimer = 0.0F;
  }

  // --- Trick animation sequences ---

  // Start a new flip animation (wing-swing trick).
  private void startFlip(boolean direction) {
    flipLeft = direction;
    flipping = true;
    wingAngle = 0.0F;
    flipStarted = true;

    // Animation duration scales with speed
    flipDuration = 3.5F * (speed / boostSpeed);
    if (flipDuration < 0.5F) flipDuration = 0.5F;
    rollTimer = flipDuration;

    // Sound 4 marks the start; sound 5 plays when the enter phase ends.
    track.game.onRaceEvent(4, 0);
  }

  // Update flip animation state each frame.
  // Two phases: enter (swing out) and exit (swing back).
  private void updateFlip() {
    if (rollTimer > 0.0F) {
      float progress = flipDuration - rollTimer;
      // The enter swing is complete after 0.5 s of progress, ten 0.05 steps.
      jumpCurve = easeOut(progress * 2.0F);
      wingAngle = 0.18055555F * jumpCurve;
      // Allow canceling the enter phase early
      if (rollTimer - 0.05F <= 0.0F) cancelRollDelay();
    } else {
      // Here rollTimer is zero or negative; the curve falls from 1 at 0 to 0 at -0.5. The flip
      // ends once wingAngle drops below 0.01, about jumpCurve 0.055.
      jumpCurve = easeOut(1.0F + rollTimer * 2.0F);
      wingAngle = 0.18055555F * jumpCurve;
      if (wingAngle < 0.01F) {
        flipping = false;
        wingAngle = 0.0F;
        jumpCurve = 0.0F;
        resetGear();
        return;
      }
    }
    rollTimer -= 0.05F;

    // Fire the second event once the enter phase is over
    if (flipStarted && rollTimer < 0.0F) {
      track.game.onRaceEvent(5, 0);
      // The sound also fires right after a cancel, since the decrement takes a zeroed timer below
      // zero. Clearing the flag keeps it to once per flip.
      flipStarted = false;
    }
  }

  // --- Jump mechanics ---

  // Start a jump at the given speed, optionally with a spin.
  protected final void startJump(boolean flip, boolean backward, float jumpSpeed) {
    if (jumping) return;
    // Jumps need at least 250 at the default maxSpeed; a second jump while airborne is ignored.
    if (jumpSpeed < maxSpeed * 0.1F) return;

    jumping = true;
    steer = 0.0F;
    clearSlide();
    spinAngle = 0.0F;
    airTime = 0.0F;
    rotation = 0.0F;
    jumpVelocity = jumpLiftRate * jumpSpeed;

    // Spin velocity for a flipping jump, decaying over the flight time.
    float duration = 2.0F * jumpVelocity / 1350.0F;
    spinVelocity = flip ? 1.0F / duration : 0.0F;
    spinDecay = 0.6F * spinVelocity / duration;
    // Scaled after spinDecay is derived, so the decay keeps its unscaled value.
    spinVelocity *= 1.3F;

    // The spin direction depends on the side flag
    if (!backward) {
      // Only backward == true keeps the positive spin direction.
      spinVelocity *= -1.0F;
      spinDecay *= -1.0F;
    }
  }

  // End a jump — reset all mid-air state and physics variables.
  protected final void resetJump() {
    jumping = false;
    airTime = 0.0F;
    rotation = 0.0F;
    spinAngle = 0.0F;
    jumpVelocity = 0.0F;
    resetGear();
  }

  // Restart the wobble sequence, scaled by the current speed.
  private void resetGear() {
    gearIndex = 0;
    // Speed ratio capped at 1.2, e.g. 3000 / 2500.
    engineLoad = speed / maxSpeed;
    if (engineLoad > 1.2F) engineLoad = 1.2F;
  }

  // Update jump physics — arc trajectory with gravity, rotation spin.
  protected final void updateJump() {
    float dt = 0.05F;

    // Velocity drives altitude, then decelerates.
    airTime += jumpVelocity * dt;
    jumpVelocity -= 67.5F;

    // Spin angle advances while its velocity decays.
    spinAngle += spinVelocity * dt;
    spinVelocity -= spinDecay * dt;

    // Pitch follows the vertical velocity relative to the speed.
    rotation = jumpVelocity / (6.2831855F * speed);

    // Landing triggers once height goes below zero, which also restarts the wobble.
    if (airTime < 0.0F) resetJump();
  }

  // Advance to the next track section when current one is passed.
  // Falls back to segment 12 past the end or at a missing segment.
  protected final void advanceCheckpoint() {
    RoadStrip node = track.nodes[segmentIndex];
    if (node.isPassed(posX, posY)) {
      segmentIndex++;
      if (segmentIndex >= track.nodes.length) {
        // Also reached when the index runs past the array; the null test below then sees the
        // placed index.
        placeAtSegment(12);
      }
      // Segment not yet created — wrap back
      if (track.nodes[segmentIndex] == null) {
        placeAtSegment(12);
      }
    }
  }

  // Update position on the current segment: lateral and longitudinal
  // progress, height, wall correction and edge contact.
  protected final void updateTrackPosition() {
    RoadStrip node = track.nodes[segmentIndex];

    // Project position onto start/end boundary vectors.
    float dx0 = posX - node.startX,  dy0 = posY - node.startY;
    float dx1 = posX - node.previous.endX,  dy1 = posY - node.previous.endY;

    float projStart = dx0 * node.startNormalX + dy0 * node.startNormalY;
    float projEnd   = dx1 * node.endNormalX + dy1 * node.endNormalY;

    // Project onto tangent vectors for longitudinal progress.
    float tanStart = dx0 * node.startTangentX + dy0 * node.startTangentY;
    float tanEnd   = -dx1 * node.previous.startTangentX - dy1 * node.previous.startTangentY;

    // Ratio of the two boundary distances: 30 and 90 give 0.25; 0 lies on the start boundary, 1 on
    // the end boundary.
    segmentProgress = projStart / (projStart + projEnd);
    endProgress   = tanStart / (tanStart + tanEnd);

    // Interpolate height across segment (start -> end).
    height = endProgress * node.previous.height
            + (1.0F - endProgress) * node.height;
    // Jump height is folded in here; the shadow subtracts it again to stay on the surface.
    height += airTime;

    // Steering correction from the walls via cross-product test.
    curvature = segmentClearance(dirX, dirY,
      node.forwardX, node.forwardY,
      node.startNormalX, node.startNormalY,
      node.endNormalX,   node.endNormalY,
      segmentProgress);
    // Scaled before it enters the heading change in update.
    curvature *= 6.0F;

    // The 0.2/0.8 bands set collisionState, which switches the drag and steering multipliers and
    // the render shake.
    if (segmentProgress < 0.2F) {
      cancelRollDelay();
      collisionState = 1;  // near one edge
    } else if (segmentProgress > 0.8F) {
      cancelRollDelay();
      collisionState = 1;  // near the other edge
    } else {
      collisionState = 0;  // on track surface
    }

    // Apply lateral push when near track edges.
    if (segmentProgress < 0.08F) {
      // Applied every frame while inside the outer 8 % band, and drift is dropped.
      lateralSpeed -= 60.0F;
      clearSlide();
    }
    if (segmentProgress > 0.92F) {
      lateralSpeed += 60.0F;
      clearSlide();
    }

    // Update tire skid effects if available
    if (effects != null) updateSkids();
  }

  // Update per-tire skid status based on position on the segment
  // and current drift.
  private void updateSkids() {
    float s = track.nodes[segmentIndex].scale;
    // Drift shifts every band edge by 1200 * s per unit of drift.
    float span = -driftAmount * 1200.0F * s;
    skidRight = false;
    skidLeft = false;

    // Half the band width: 80 * s.
    float band = 160.0F * s * 0.5F;

    // Checked from the outside in; reordering would let the single-tire bands catch both-tire
    // cases.
    if (segmentProgress < 0.2F - band + span) {
      skidRight = skidLeft = true;
    } else if (segmentProgress < 0.2F + band + span) {
      skidRight = true;
    } else if (segmentProgress > 0.8F + band + span) {
      skidRight = skidLeft = true;
    } else if (segmentProgress > 0.8F - band + span) {
      skidLeft = true;
    }
  }

  // Apply steering input for this frame and track how long it is held.
  public final void drive(boolean left, boolean right, boolean crash) {
    if (crash) {
      crashTimer = 0.7F;
      cancelRollDelay();
    }

    // Counts held-steer time in 0.05 s frames; cleared when no key is held, while jumping and
    // while flipping.
    slideTimer += 0.05F;

    if (left && !right) {
      // Steering left — reverse if already turning right.
      if (steer < 0.0F) {
        // Reversal halves and flips the input: -0.8 with left pressed becomes 0.4, then 0.56 after
        // the step. slideTimer restarts at 0.4, the point where drift begins to build.
        steer = -0.5F * steer;
        slideTimer = 1.0F * Math.abs(steer);
      }
      steer += 16.0F / 100.0F;
      if (flipping) cancelRollDelay();
    } else if (!left && right) {
      // Steering right — reverse if already turning left.
      if (steer > 0.0F) {
        steer = -0.5F * steer;
        slideTimer = 1.0F * Math.abs(steer);
      }
      steer -= 16.0F / 100.0F;
      if (flipping) cancelRollDelay();
    } else if (!left && !right) {
      // Return to center: ease back toward zero and clear the drift.
      if (steer < -16.0F / 100.0F) {
        steer += 16.0F / 100.0F;
      } else if (steer > 16.0F / 100.0F) {
        steer -= 16.0F / 100.0F;
      } else {
        steer = 0.0F;
      }
      clearSlide();
    }

    // Cap steer — reduced while jumping.
    float maxSteer = 1.0F;
    if (jumping) {
      clearSlide();
      maxSteer = 0.5F;
    }
    if (steer > maxSteer) steer = maxSteer;
    if (steer < -maxSteer) steer = -maxSteer;

    if (flipping) clearSlide();
  }

  // Drag multiplier: inverse of brakeFactor near the segment edges.
  private float getDragMultiplier() {
    // With the default 0.7 this is about 1.43.
    if (collisionState == 0) return 1.0F;
    return 1.0F / brakeFactor;
  }

  // Steering multiplier near the segment edges.
  private float getSteerMultiplier() {
    if (collisionState == 0) return 1.0F;
    return edgeSteerScale;
  }

  // Drift helpers
  private void clearSlide() { slideTimer = 0.0F; slideFactor = 0.0F; }

  private void updateSlide() {
    // Map slide timer to drift factor (0 = grip, 1 = full drift).
    slideFactor = slideTimer * 1.6666666F + -0.6666667F;
    if (slideFactor > 1.0F) slideFactor = 1.0F;
    if (slideFactor < 0.0F) slideFactor = 0.0F;

    // Scale by speed ratio — less drift at lower speed.
    slideFactor *= speed / boostSpeed;

    // Target drift angle: proportional to drift factor, biased toward
    // the steering direction. Slowly converges (75/25 blend).
    float target = slideFactor * 0.15F;
    if (steer < 0.0F) target *= -1.0F;
    target += steer * (1.0F / 100.0F);
    // Moves a quarter of the way to the target each frame.
    driftAmount = 0.75F * driftAmount + 0.25F * target;

    if (Math.abs(driftAmount) < 1e-6f) driftAmount = 0.0F;
  }

  // -----------------------------------------------------------------
  // Main per-frame physics update.
  //
  // Handles engine force, grip, steering, drift, jumping, boost,
  // position integration, and procedural effect state.
  // -----------------------------------------------------------------

  public void update() {
    float dt = 0.05F;

    float spd = speed / maxSpeed;
    float thrust = baseThrust;

    // --- Engine gear and boost ---
    gearIndex++;
    // The index stops on the last, zero entry, so the wobble dies out after 19 frames until
    // resetGear restarts it.
    if (gearIndex >= wobbleTable.length) gearIndex = wobbleTable.length - 1;
    if (jumping) updateJump();
    if (flipping) updateFlip();
    updateSlide();

    float torque = 0.0F;
    if (boostTimer > 0.0F) {
      boostTimer -= dt;
      spd = speed / boostSpeed;
      thrust = baseThrust * boostMultiplier;
      // Pitch torque applies only on the ground and outside a flip.
      torque = (airTime < 0.01F && !flipping) ? (1.0F / 60.0F) : 0.0F;
    }

    // Body pitch accumulator — boost torque reduced by drift.
    float torqueFactor = torque * (1.0F - slideFactor);
    // Same quarter-step smoothing, toward the drift-reduced torque.
    shakeAmount = shakeAmount * 0.85F + torqueFactor * 0.15F;
    if (Math.abs(shakeAmount) < 1e-05) shakeAmount = 0.0F;

    // Drag rises linearly with speed, so thrust is cancelled exactly at the ceiling. Near the
    // edges the 1/0.7 multiplier moves that point to 0.7 * 2500 = 1750, or to 0.7 * 3125 = 2187.5
    // under boost.
    float gripResistance = spd * getDragMultiplier();
    float effectiveForce = thrust - gripResistance * thrust;

    if (crashTimer > 0.0F) crashTimer -= dt;

    // Penalties start above 1000. For 0.7 s after a crash input the force is replaced by -300,
    // then steering drag up to 180 is subtracted.
    if (speed > 1000.0F) {
      // High-speed penalties: crash braking and steering drag.
      if (crashTimer > 0.0F) effectiveForce = -300.0F;
      effectiveForce -= 180.0F * Math.abs(steer);
    }

    speed += effectiveForce * dt;

    // Clamped only after the force is computed, so the wheel angle below stays between gripFast
    // and gripSlow even when the drag above exceeds one.
    if (gripResistance > 1.0F) gripResistance = 1.0F;

    // Wheel angle from grip — interpolated between gripSlow and gripFast.
    wheelAngle = gripFast + (1.0F - gripResistance) * (gripSlow - gripFast);
    wheelAngle *= steer;
    wheelAngle *= (1.0F - slideFactor * 0.100000024F) * getSteerMultiplier();

    // Yaw rate: wheelAngle * speed / 300.
    float yaw = wheelAngle * speed * (1.0F / 300.0F);
    yawDelta = yaw * dt;
    if (Math.abs(yawDelta) < 1e-5f) yawDelta = 0.0F;

    // Apply yaw to heading (blend curvature in if needed).
    float headingChange;
    // When the wall correction and the steering yaw point opposite ways, the correction replaces
    // the yaw instead of adding to it, so steering cannot push against a wall.
    if (curvature > 0.0F && yaw < 0.0F)       headingChange = curvature;
    else if (curvature < 0.0F && yaw > 0.0F)   headingChange = curvature;
    else headingChange = yaw + curvature;
    headingChange *= dt;
    if (Math.abs(headingChange) < 1e-5f) headingChange = 0.0F;
    // Adds a perpendicular step instead of rotating, which slightly lengthens the vector; the
    // normalization below restores unit length.
    float hx = -headingChange * dirY;
    float hy =  headingChange * dirX;

    dirX += hx;
    dirY += hy;
    if (Math.abs(dirX) < 1e-5f) dirX = 0.0F;
    if (Math.abs(dirY) < 1e-5f) dirY = 0.0F;

    // Lateral velocity damping.
    lateralSpeed *= 0.9F;
    if (Math.abs(lateralSpeed) < 1e-5f) lateralSpeed = 0.0F;

    // Normalize direction vector.
    float invLen = 1.0F / (float)Math.sqrt(dirX * dirX + dirY * dirY);
    dirX *= invLen;
    dirY *= invLen;

    // Apply forward + lateral velocity to position.
    float wx = dirX * speed - dirY * lateralSpeed;
    float wy = dirY * speed + dirX * lateralSpeed;
    posX += wx * dt;
    posY += wy * dt;

    advanceCheckpoint();
    updateTrackPosition();
    updateEffects();

    // Drawn once per update so every render of the same state reuses one seed.
    randomSeed = FastMath.nextRandom();

    // --- Wheel spin visual ---
    wheelSpin += speed * dt / 320.44247F;
    while (wheelSpin > 1.0F) wheelSpin -= 1.0F;
    while (wheelSpin < 0.0F) wheelSpin += 1.0F;
  }

  // Advance all procedural effects timers
  private void updateEffects() {
    // Exhaust
    exhaustPhase += speed * 0.01F;
    // Resets to zero rather than wrapping by 128.
    if (exhaustPhase > 128.0F) exhaustPhase = 0.0F;

    // Flame
    flamePhase += speed * 0.014F;
    if (flamePhase > 128.0F) flamePhase = 0.0F;

    // Boost flame (afterburner)
    float boostRate = 0.0F;
    if (boostTimer > 0.0F && airTime < 0.01F) boostRate = 1.0F;
    boostGlow = boostGlow * 0.7F + boostRate * 0.3F;

    // Drift smoke ring
    float smokeRate = slideFactor > 0.2F ? 0.5F : 0.0F;
    driftSmoke = driftSmoke * 0.7F + smokeRate * 0.3F;

    // Sparks
    float sparkRate = 0.0F;
    // Sparks need heavy drift and at most 0.01 s of boost left.
    if (slideFactor > 0.65F && boostTimer <= 0.01F) sparkRate = 0.5F;
    sparkGlow = sparkGlow * 0.7F + sparkRate * 0.3F;

    // Particle system
    if (effects != null) effects.updateParticles();
  }

  // --- Interaction callbacks from track items ---

  // Start a jump triggered by hitting a barrier.
  public final void jumpFrom(Barrier target) {
    track.game.onRaceEvent(1, 0);

    float diff = target.y - posY;
    // Spinning jumps need speed above 0.75 * 3125 = 2343.75 with boost active.
    if (speed > 0.75F * boostSpeed && boostTimer > 0.0F) {
      // At high speed with boost: spinning jump, direction from the barrier's side.
      float dx = target.x - posX;
      // The sign tells which side of the heading the barrier lies on and picks the spin direction.
      float cross = diff * dirX - dx * dirY;
      startJump(true, !(cross < 0.0F), speed);
    } else {
      // Standard jump.
      startJump(false, false, speed);
    }
    cancelRollDelay();
  }

  // Activate boost.
  public final void boost() {
    track.game.onRaceEvent(2, 0);
    boostTimer += 2.0F;
    // Each pickup adds 2 s, capped at 3 s.
    if (boostTimer > 3.0F) boostTimer = 3.0F;
  }

  // Start a flip away from the side the barrier is on.
  public final void flipAwayFrom(Barrier target) {
    float dx = target.x - posX;
    float diff = target.y - posY;
    float cross = diff * dirX - dx * dirY;
    // A negative cross product selects flipLeft.
    startFlip(cross < 0.0F);
  }

  // Linear congruential generator (LCG).
  private float nextRandom() {
    rngState = -1644122275 * rngState - 1644122275;
    // Low 12 bits over 4095 yields a value in [0, 1].
    return (rngState & 0xFFF) / 4095.0F;
  }

  // Render the car body and all effects.
  public void render() {
    // Reseeded each render, so repeated renders of one state give identical jitter.
    rngState = randomSeed;
    float angle = FastMath.atan2Approx(dirX, dirY);

    RoadStrip node = track.nodes[segmentIndex];

    // ---- Shadow ----
    if (shadowRenderer != null) {
      shadowRenderer.resetPose();
      float h = airTime + 40.0F;
      // The shadow offset grows with height: on the ground h = 40 gives 8 and 12.
      shadowRenderer.translate(posX + h * 0.2F, posY + h * 0.3F, height - airTime);
      shadowRenderer.rotateByQuaternion(node.quatX, node.quatY, node.quatZ, node.quatW);
      shadowRenderer.rotate(-angle, 0.0F, 0.0F, 1.0F);
      // Skips rotations smaller than 1/3600.
      if (Math.abs(driftAmount) > (360.0F / 1296000.0F)) {
        shadowRenderer.translate(0.0F, 110.0F, 0.0F);
        shadowRenderer.rotate(driftAmount, 0.0F, 0.0F, 1.0F);
        shadowRenderer.translate(0.0F, -110.0F, 0.0F);
      }
      // Apply flip animation to shadow.
      if (flipping) {
        float dir = flipLeft ? -1.0F : 1.0F;
        shadowRenderer.translate(dir * jumpCurve * 70.0F, 0.0F, 0.0F);
        shadowRenderer.scale(1.0F - wingAngle, 1.0F, 1.0F);
      }
      shadowRenderer.render();
    }

    // ---- Body transform chain ----
    float shakeX = 0, shakeY = 0, shakeZ = 0;
    // Jitter only while in an edge band and on the ground.
    if (collisionState != 0 && airTime < 0.01F) {
      shakeX = (nextRandom() - 0.5F) * 2.0F;
      shakeY = (nextRandom() - 0.5F) * 2.0F;
      shakeZ = (nextRandom() - 0.5F) * 7.0F;
    }

    float turn = steer * (0.01F + slideFactor * 0.02F);
    renderer.resetPose();
    // Lowered in proportion to the lean.
    renderer.translate(posX + shakeX, posY + shakeY, height + shakeZ - 502.65485F * Math.abs(turn));
    renderer.rotateByQuaternion(node.quatX, node.quatY, node.quatZ, node.quatW);
    renderer.rotate(-angle, 0.0F, 0.0F, 1.0F);

    if (Math.abs(driftAmount) > (360.0F / 1296000.0F)) {
      renderer.translate(0.0F, 110.0F, 0.0F);
      renderer.rotate(driftAmount, 0.0F, 0.0F, 1.0F);
      renderer.translate(0.0F, -110.0F, 0.0F);
    }

    if (jumping) renderer.rotate(rotation, 1.0F, 0.0F, 0.0F);

    renderer.rotate(turn, 0.0F, 1.0F, 0.0F);

    if (flipping) {
      float dir = 70.0F;
      float ang = wingAngle;
      if (flipLeft) { dir = -dir; ang = -ang; }
      renderer.translate(dir, 0.0F, 0.0F);
      renderer.rotate(ang, 0.0F, 1.0F, 0.0F);
      renderer.translate(-dir, 0.0F, 0.0F);
    }

    if (jumping && Math.abs(spinAngle) > (360.0F / 1296000.0F)) {
      renderer.translate(0.0F, 0.0F, 57.0F);
      renderer.rotate(spinAngle, 0.0F, 1.0F, 0.0F);
      renderer.translate(0.0F, 0.0F, -57.0F);
    }

    // ---- Extract attachment point positions ----
    frontWheelPos[0] = 65.4F;   frontWheelPos[1] = -112.0F;
    frontWheelPos[2] = 0.0F;    frontWheelPos[3] = 1.0F;
    frontWheelPos[4] = -65.4F;  frontWheelPos[5] = -112.0F;
    frontWheelPos[6] = 0.0F;    frontWheelPos[7] = 1.0F;
    rearWheelPos[0] = 0.0F;     rearWheelPos[1] = -182.0F;
    rearWheelPos[2] = 25.1F;    rearWheelPos[3] = 1.0F;
    // Taken after the full pose, including spin, but before the pitch at the end.
    renderer.transformPoints(frontWheelPos);
    renderer.transformPoints(rearWheelPos);

    // ---- Procedural effects (emitters) ----
    if (effects != null) {
      if (airTime < 0.01F) {
        // Exhaust
        Explosion.setBarLevel(exhaustPhase);

        if (skidLeft && !(flipping && flipLeft)) {
          effects.drawBody(
            frontWheelPos[0] + 8.0F * (nextRandom() - 0.5F),
            frontWheelPos[1] + 8.0F * (nextRandom() - 0.5F),
            frontWheelPos[2] + 8.0F * (nextRandom() - 0.5F),
            angle - driftAmount + 3.0F * (nextRandom() - 0.5F) / 360.0F);
        }
        if (skidRight && !(flipping && !flipLeft)) {
          effects.drawBody(
            frontWheelPos[4] + 8.0F * (nextRandom() - 0.5F),
            frontWheelPos[5] + 8.0F * (nextRandom() - 0.5F),
            frontWheelPos[6] + 8.0F * (nextRandom() - 0.5F),
            angle - driftAmount + 3.0F * (nextRandom() - 0.5F) / 360.0F);
        }
      }

      // Drift smoke rings
      if (driftSmoke > 0.01F && airTime < 0.01F) {
        effects.setRingSpread(speed, yawDelta);
        if (!skidLeft)
          effects.drawRing(frontWheelPos[0], frontWheelPos[1], frontWheelPos[2], angle);
        if (!skidRight)
          effects.drawRing(frontWheelPos[4], frontWheelPos[5], frontWheelPos[6], angle);
      }
    }

    // ---- Wheels ----
    if (wheelRenderer != null) {
      float frontAngle = wheelAngle;
      // Wheel poses are copied before the pitch is applied, so wheels do not pitch with the body.
      renderer.copyPoseTo(wheelRenderer);
      wheelRenderer.translate(65.4F, 108.7F, 25.1F);
      wheelRenderer.rotate(frontAngle, 0.0F, 0.0F, 1.0F);
      wheelRenderer.rotate(-wheelSpin, 1.0F, 0.0F, 0.0F);
      wheelRenderer.render();

      renderer.copyPoseTo(wheelRenderer);
      wheelRenderer.translate(-65.4F, 108.7F, 25.1F);
      // The opposite side is turned by half and spins with the sign reversed.
      wheelRenderer.rotate(frontAngle + (180.0F / 360.0F), 0.0F, 0.0F, 1.0F);
      wheelRenderer.rotate(wheelSpin, 1.0F, 0.0F, 0.0F);
      wheelRenderer.render();

      renderer.copyPoseTo(wheelRenderer);
      wheelRenderer.translate(65.4F, -117.0F, 25.1F);
      wheelRenderer.rotate(-wheelSpin, 1.0F, 0.0F, 0.0F);
      wheelRenderer.render();

      renderer.copyPoseTo(wheelRenderer);
      wheelRenderer.translate(-65.4F, -117.0F, 25.1F);
      wheelRenderer.rotate(180.0F / 360.0F, 0.0F, 0.0F, 1.0F);
      wheelRenderer.rotate(wheelSpin, 1.0F, 0.0F, 0.0F);
      wheelRenderer.render();
    }

    // ---- Render body ----
    if (shakeAmount > (360.0F / 1296000.0F)) {
      renderer.rotate(shakeAmount, 1.0F, 0.0F, 0.0F);
    }
    renderer.render();

    // ---- Particles ----
    if (effects != null) {
      effects.drawParticles(posX + camOffsetX, posY + camOffsetY,
        height + camOffsetZ, camAngle);
    }

    // ---- Boost flame ----
    if (effects != null && boostGlow > 0.01F) {
      effects.setGaugeLevel(flamePhase);
      effects.drawLimbs(rearWheelPos[0], rearWheelPos[1], rearWheelPos[2],
        angle - driftAmount);
    }
  }

  // Spawn/reset the car at a position on a given segment.
  public void placeAtSegment(int segment) {
    // An out-of-range or null index places the car at the origin on segment 0, facing +X.
    if (segment >= 0 && segment < track.nodes.length
      && track.nodes[segment] != null) {
      segmentIndex = segment;
      RoadStrip node = track.nodes[segmentIndex];
      posX = (node.startX + node.endX) * 0.5F;
      posY = (node.startY + node.endY) * 0.5F;
      height = node.height;
      // Faces opposite the start tangent.
      dirX = -node.startTangentX;
      dirY = -node.startTangentY;
    } else {
      segmentIndex = 0;
      posX = 0.0F;
      posY = 0.0F;
      height = 0.0F;
      dirX = 1.0F;
      dirY = 0.0F;
    }

    // All motion, timers and effect state are cleared so no jump, flip, drift or boost carries
    // over.
    speed = lateralSpeed = yawDelta = steer = boostTimer = shakeAmount = crashTimer = 0.0F;
    wheelSpin = wheelAngle = 0.0F;
    collisionState = 0;
    segmentProgress = 0.5F;
    endProgress = 0.0F;
    curvature = 0.0F;
    clearSlide();
    driftAmount = 0.0F;
    jumping = false;
    jumpVelocity = 0.0F;
    airTime = rotation = 0.0F;
    spinAngle = 0.0F;
    exhaustPhase = 0.0F;
    skidRight = skidLeft = false;
    flamePhase = boostGlow = driftSmoke = sparkGlow = 0.0F;

    // Starting on the zero entry means no wobble until the first resetGear.
    gearIndex = wobbleTable.length - 1;
    engineLoad = 1.0F;

    flipping = false;
    wingAngle = 0.0F;
    jumpCurve = 0.0F;
    rollTimer = 0.0F;
    flipLeft = false;
    flipDuration = 0.0F;
    flipStarted = false;

    camOffsetX = 0.0F;
    camOffsetY = 0.0F;
    camOffsetZ = 0.0F;
    camAngle = 0.0F;
    if (effects != null) effects.reset();
  }

  // Cross product helper: a.x*b.y - a.y*b.x.
  // Determines which side of a line a point lies on.
  private static float crossProduct(float ax, float ay, float bx, float by) {
    return ax * by - ay * bx;
  }

  // Steering correction from the segment walls.
  // Returns 0 when the direction points between both walls,
  // the negative cross product for one wall, the positive one for the other.
  //
  // normalA/B are the start/end boundary vectors, and p is the
  // lateral position on the segment, clamped to [-1..1].
  private static float segmentClearance(
      float velX, float velY,
      float pivotX, float pivotY,
      float normalAX, float normalAY,
      float normalBX, float normalBY,
      float p) {

    // Clamped to [-1..1] though track progress is normally 0..1.
    if (p > 1.0F) p = 1.0F;
    if (p < -1.0F) p = -1.0F;

    float p1 = p, p2 = 1.0F - p;
    float result = 0.0F;

    float insideCross  = crossProduct(velX, velY,
      pivotX - p1 * normalAX, pivotY - p1 * normalAY);
    float outsideCross = crossProduct(velX, velY,
      pivotX - p2 * normalBX, pivotY - p2 * normalBY);

    // The first boundary is checked first; when it applies, the second is ignored.
    if (insideCross < 0.0F) {
      result = insideCross;
    } else if (outsideCross > 0.0F) {
      result = outsideCross;
    }

    return result;
  }
}
