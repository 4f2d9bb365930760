/*
 * Draws one effect as several immediate-mode MascotCapsule meshes: a bar, a body, a ring and a
 * burst of twelve particle streaks. Each draw method builds worldTrans from SceneRenderer's
 * current transform, a translation to (x, y, z) and a Z rotation. It installs worldTrans on the
 * shared layout and calls renderPrimitives, so SceneRenderer must already hold a transform,
 * layout, texture and Graphics3D. The setters rewrite colour or vertex entries in place between
 * frames. The burst runs on life: startBurst seeds it, updateParticles advances it and
 * drawParticles shows it, and the last two do nothing once life is zero or below.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;

import javax.microedition.m3g.Transform;

public final class Explosion {
    private static final int[] barVertices = {0, 0, 0, 45, -140, 20, 0, -220, 50, 0, 0, 0, -45, -140, 20, 0, -220, 50};
    /**
     * Twelve values, one pair per vertex in barVertices. The odd entries are rewritten by
     * setBarLevel, and the change affects every instance because the array is static.
     */
    private static final int[] barColors = {160, 192, 175, 192, 175, 207, 160, 192, 175, 192, 175, 207};
    private Effect3D effect;
    private AffineTrans tempTrans;
    private AffineTrans worldTrans;
    private final int[] bodyVertices;
    private final int[] bodyColors;
    private final int[] markerVertices;
    private final int[] zeroColors;
    /**
     * Velocities and positions hold twelve x, y, z triples each; positions are at 16 times the
     * drawn scale because computeParticleMesh shifts them right by four.
     */
    private short[] particleVelocities;
    private short[] particlePositions;
    private float life;
    /**
     * Starting velocities: y is zero and z positive in each triple, so particles spread only in x
     * and z and first move toward +z.
     */
    private static final short[] restPositions = {270, 0, 360, -360, 0, 180, -585, 0, 270, 810, 0, 270, -855, 0, 288, -540, 0, 630, 540, 0, 702, -90, 0, 450, 585, 0, 405, -765, 0, 270, 360, 0, 720, -342, 0, 270};
    /**
     * Twelve particles times three vertices times three coordinates gives 108 ints.
     */
    private int[] projectedVertices;
    private int[] particleColors;

    /**
     * Subtracts level × 15 / 128, truncated toward zero, from 207, so level 0 gives 207, 64 gives
     * 200 and 128 gives 192. The third vertex of each group gets 15 more, and negative levels go
     * above 207.
     */
    public static void setBarLevel(float level) {
        int i = 207 + (int) ((-level * 0.0078125f) * 15.0f);
        barColors[1] = i;
        barColors[3] = i;
        barColors[5] = i + 15;
        barColors[7] = i;
        barColors[9] = i;
        barColors[11] = i + 15;
    }

    public Explosion() {
        new Transform();
        short[] quadTexCoords = {0, 127, 127, 127, 127, 0, 0, 0};
        short[] stripTexCoords = {0, 0, 63, 0, 127, 0, 0, 381, 127, 381, 0, 762, 127, 762};
        this.bodyVertices = new int[]{-40, 0, 0, 0, 0, 0, 0, -50, 0, -13, -50, 0, 0, 0, 0, 40, 0, 0, 13, -50, 0, 0, -50, 0, -13, -50, 0, 13, -50, 0, 6, -100, 0, -6, -100, 0};
        this.bodyColors = new int[]{176, 160, 183, 160, 183, 175, 176, 175, 183, 160, 191, 160, 191, 175, 183, 175, 176, 175, 191, 175, 191, 191, 176, 191};
        short[] stripVertices = {-13, 10, 0, 13, 10, 0, -13, -120, 0, 13, -120, 0, -13, -240, 0, 13, -240, 0};
        this.markerVertices = new int[]{-13, -20, 0, 13, -20, 0, 13, -120, 0, -13, -120, 0, -13, -120, 0, 13, -120, 0, 13, -240, 0, -13, -240, 0};
        this.zeroColors = new int[2];
        this.particleVelocities = new short[36];
        this.particlePositions = new short[36];
        this.life = 0.0f;
        this.projectedVertices = new int[108];
        this.particleColors = new int[]{8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143, 8454143};
        this.effect = new Effect3D(null, 0, true, null);
        this.tempTrans = new AffineTrans();
        this.worldTrans = new AffineTrans();
    }

    /**
     * worldTrans is camera × translation × Z rotation, so the mesh turns about its own origin,
     * which lands at (x, y, z). Coordinates are truncated to int, and the angle is negated and
     * scaled by 4096, so 0.25 becomes -1024.
     */
    public final void drawBody(float x, float y, float z, float angle) {
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int) x;
        this.tempTrans.m13 = (int) y;
        this.tempTrans.m23 = (int) z;
        this.worldTrans.mul(SceneRenderer.getTransform(), this.tempTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.rotationZ((int) ((-angle) * 4096.0f));
        this.worldTrans.mul(this.tempTrans);
        SceneRenderer.getLayout().setAffineTrans(this.worldTrans);
        // Renders two primitives from barVertices. The same static barColors array fills all three
        // per-vertex slots.
        SceneRenderer.getGraphics3D().renderPrimitives(SceneRenderer.getTexture(0), 0, 0, SceneRenderer.getLayout(), this.effect, 50343944, 2, barVertices, barColors, barColors, barColors);
    }

    /**
     * Same mapping as setBarLevel over bodyColors, with a range of 31 down from 191, so level 0
     * gives 191 and 128 gives 160. Vertices 0, 1, 4 and 5 take i, vertices 2, 3 and 6 to 9 take i
     * + 15, and vertices 10 and 11 take i + 31.
     */
    public final void setGaugeLevel(float level) {
        int i = 191 + (int) (31.0f * -level * 0.0078125f);
        this.bodyColors[1] = i;
        this.bodyColors[3] = i;
        this.bodyColors[5] = i + 15;
        this.bodyColors[7] = i + 15;
        this.bodyColors[9] = i;
        this.bodyColors[11] = i;
        this.bodyColors[13] = i + 15;
        this.bodyColors[15] = i + 15;
        this.bodyColors[17] = i + 15;
        this.bodyColors[19] = i + 15;
        this.bodyColors[21] = i + 31;
        this.bodyColors[23] = i + 31;
    }

    public final void drawLimbs(float x, float y, float z, float angle) {
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int) x;
        this.tempTrans.m13 = (int) y;
        this.tempTrans.m23 = (int) z;
        this.worldTrans.mul(SceneRenderer.getTransform(), this.tempTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.rotationZ((int) ((-angle) * 4096.0f));
        this.worldTrans.mul(this.tempTrans);
        SceneRenderer.getLayout().setAffineTrans(this.worldTrans);
        SceneRenderer.getGraphics3D().renderPrimitives(SceneRenderer.getTexture(0), 0, 0, SceneRenderer.getLayout(), this.effect, 67121224, 3, this.bodyVertices, this.bodyColors, this.bodyColors, this.bodyColors);
    }

    /**
     * Sets y of vertices 2 to 5 to i = -spread / 20, sets y of vertices 6 and 7 to 4i, and moves
     * their x to tilt ± 13. For example, spread 100 and height 1 give i = -5, y = -20 and x = -7
     * and -33. Spread 0 puts all of them at y 0.
     */
    public final void setRingSpread(float spread, float height) {
        int i = (int) (-spread * 0.05f);
        this.markerVertices[7] = i;
        this.markerVertices[10] = i;
        this.markerVertices[13] = i;
        this.markerVertices[16] = i;
        int doubled = i + i;
        int quadrupled = doubled + doubled;
        this.markerVertices[19] = quadrupled;
        this.markerVertices[22] = quadrupled;
        int tilt = (int) (-4.0f * spread * 0.05f * height);
        this.markerVertices[18] = tilt + 13;
        this.markerVertices[21] = tilt - 13;
    }

    public final void drawRing(float x, float y, float z, float angle) {
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int) x;
        this.tempTrans.m13 = (int) y;
        this.tempTrans.m23 = (int) z;
        this.worldTrans.mul(SceneRenderer.getTransform(), this.tempTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.rotationZ((int) ((-angle) * 4096.0f));
        this.worldTrans.mul(this.tempTrans);
        SceneRenderer.getLayout().setAffineTrans(this.worldTrans);
        SceneRenderer.getGraphics3D().renderPrimitives(SceneRenderer.getTexture(0), 0, 0, SceneRenderer.getLayout(), this.effect, 67110920, 2, this.markerVertices, this.zeroColors, this.zeroColors, this.zeroColors);
    }

    /**
     * Ends any running burst at once, which also lets the next startBurst succeed.
     */
    public final void reset() {
        this.life = 0.0f;
    }

    /**
     * Refuses to restart while life is positive. Particle 0 starts with velocity (270, 0, 360) and
     * position (540, 0, 720).
     */
    public final boolean startBurst() {
        if (this.life > 0.0f) {
            return false;
        }
        for (int i = 0; i < 36; i++) {
            this.particleVelocities[i] = restPositions[i];
            this.particlePositions[i] = (short) (restPositions[i] * 2);
        }
        // With 0.05 taken per update, the burst lasts about fourteen updates.
        this.life = 0.7f;
        return true;
    }

    /**
     * Adds velocity to position, then lowers z velocity by 20, so the z step shrinks each update
     * and then turns negative. Both arrays are shorts, so sums past the short range wrap.
     */
    public final void updateParticles() {
        if (this.life <= 0.0f) {
            return;
        }
        for (int i = 0; i < 12; i++) {
            short vx = this.particleVelocities[i * 3 + 0];
            short vy = this.particleVelocities[i * 3 + 1];
            short vz = this.particleVelocities[i * 3 + 2];
            this.particlePositions[i * 3 + 0] += vx;
            this.particlePositions[i * 3 + 1] += vy;
            this.particlePositions[i * 3 + 2] += vz;
            this.particleVelocities[i * 3 + 2] -= 20;
        }
        this.life -= 0.05f;
    }

    /**
     * Makes one triangle per particle: position + 2v, position - 2v, and position + 2v with z
     * raised by 100, each divided by 16 through >> 4, which rounds toward negative infinity. Right
     * after startBurst, particle 0 gives (67, 0, 90), (0, 0, 0) and (67, 0, 96).
     */
    private final void computeParticleMesh() {
        for (int i = 0; i < 12; i++) {
            int i2 = 2 * this.particleVelocities[0 + (i * 3)];
            int i3 = 2 * this.particleVelocities[1 + (i * 3)];
            int i4 = 2 * this.particleVelocities[2 + (i * 3)];
            short s = this.particlePositions[0 + (i * 3)];
            short s2 = this.particlePositions[1 + (i * 3)];
            short s3 = this.particlePositions[2 + (i * 3)];
            this.projectedVertices[0 + (i * 9)] = (s + i2) >> 4;
            this.projectedVertices[1 + (i * 9)] = (s2 + i3) >> 4;
            this.projectedVertices[2 + (i * 9)] = (s3 + i4) >> 4;
            this.projectedVertices[3 + (i * 9)] = (s - i2) >> 4;
            this.projectedVertices[4 + (i * 9)] = (s2 - i3) >> 4;
            this.projectedVertices[5 + (i * 9)] = (s3 - i4) >> 4;
            this.projectedVertices[6 + (i * 9)] = (s + i2) >> 4;
            this.projectedVertices[7 + (i * 9)] = (s2 + i3) >> 4;
            this.projectedVertices[8 + (i * 9)] = ((s3 + i4) + 100) >> 4;
        }
    }

    public final void drawParticles(float x, float y, float z, float angle) {
        // The mesh is rebuilt only here, just before drawing, so it always reflects the latest
        // update.
        if (this.life <= 0.0f) {
            return;
        }
        computeParticleMesh();
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int) x;
        this.tempTrans.m13 = (int) y;
        this.tempTrans.m23 = (int) z;
        this.worldTrans.mul(SceneRenderer.getTransform(), this.tempTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.rotationZ((int) ((-angle) * 4096.0f));
        this.worldTrans.mul(this.tempTrans);
        SceneRenderer.getLayout().setAffineTrans(this.worldTrans);
        SceneRenderer.getGraphics3D().renderPrimitives(SceneRenderer.getTexture(0), 0, 0, SceneRenderer.getLayout(), this.effect, 50333704, 12, this.projectedVertices, this.particleColors, this.particleColors, this.particleColors);
    }
}
