/*
 * Wraps a MascotCapsule Figure with an accumulated pose matrix, which the transform methods build
 * up and render draws. translate, rotate and rotateByQuaternion post-multiply pose by a matrix
 * built in the shared scratch tempTrans, and scale scales pose's columns. Each call therefore acts
 * in the local frame left by the earlier ones, so call order matters. render multiplies
 * SceneRenderer's transform by pose and then a fixed X rotation, while transformPoints applies
 * pose alone.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class FigureNode {
    public AffineTrans pose;
    private AffineTrans tempTrans;
    private AffineTrans fixedRotation;
    private Vector3D axis = new Vector3D();
    private Figure figure;
    private Effect3D effect;

    public FigureNode(Object figureObject) {
        this.tempTrans = new AffineTrans();
        this.pose = new AffineTrans();
        this.pose.setIdentity();
        this.fixedRotation = new AffineTrans();
        this.fixedRotation.setIdentity();
        this.fixedRotation.rotationX(3072);
        this.figure = (Figure) figureObject;
        this.effect = new Effect3D();
    }

    /**
     * Reads points as groups of four floats and rewrites the first three of each with pose,
     * dividing rotation entries by 4096 and adding translation unscaled. The fourth float is
     * untouched, and a trailing group of fewer than three values throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void transformPoints(float[] points) {
        // Rotation entries are 4.12 fixed point; scale them down to floats.
        float m00 = this.pose.m00 * 2.4414062E-4f;
        float m01 = this.pose.m01 * 2.4414062E-4f;
        float m02 = this.pose.m02 * 2.4414062E-4f;
        float m03 = this.pose.m03;
        float m10 = this.pose.m10 * 2.4414062E-4f;
        float m11 = this.pose.m11 * 2.4414062E-4f;
        float m12 = this.pose.m12 * 2.4414062E-4f;
        float m13 = this.pose.m13;
        float m20 = this.pose.m20 * 2.4414062E-4f;
        float m21 = this.pose.m21 * 2.4414062E-4f;
        float m22 = this.pose.m22 * 2.4414062E-4f;
        float m23 = this.pose.m23;
        for (int i = 0; i < points.length; i += 4) {
            float px = points[i + 0];
            float py = points[i + 1];
            float pz = points[i + 2];
            points[i + 0] = (m00 * px) + (m01 * py) + (m02 * pz) + m03;
            points[i + 1] = (m10 * px) + (m11 * py) + (m12 * pz) + m13;
            points[i + 2] = (m20 * px) + (m21 * py) + (m22 * pz) + m23;
        }
    }

    public final void copyPoseTo(FigureNode figureNode) {
        figureNode.pose.set(this.pose);
    }

    /**
     * The copy shares this Figure but starts with an identity pose; copyPoseTo carries the pose
     * across.
     */
    public final FigureNode duplicate() {
        return new FigureNode(this.figure);
    }

    public final void render() {
        this.tempTrans.mul(SceneRenderer.getTransform(), this.pose);
        this.tempTrans.mul(this.fixedRotation);
        FigureLayout layout = SceneRenderer.getLayout();
        layout.setAffineTrans(this.tempTrans);
        SceneRenderer.getGraphics3D().renderFigure(this.figure, 0, 0, layout, this.effect);
    }

    public final void resetPose() {
        this.pose.setIdentity();
    }

    public final void translate(float x, float y, float z) {
        this.tempTrans.setIdentity();
        this.tempTrans.m03 = (int) x;
        this.tempTrans.m13 = (int) y;
        this.tempTrans.m23 = (int) z;
        this.pose.mul(this.tempTrans);
    }

    /**
     * The axis is scaled to fixed point and normalised by unit(), so (0, 0, 2) turns like (0, 0,
     * 1).
     */
    public final void rotate(float angle, float ax, float ay, float az) {
        this.axis.set((int) (ax * 4096.0f), (int) (ay * 4096.0f), (int) (az * 4096.0f));
        this.axis.unit();
        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(this.axis, (int) (angle * 4096.0f));
        this.pose.mul(this.tempTrans);
    }

    /**
     * Builds the rotation matrix of quaternion (x, y, z, w); for example, (0, 0, 0, 1) gives 4096
     * on the diagonal, which is identity. The 1 - 2(...) diagonal form is a rotation only for a
     * unit quaternion. All twelve entries are written, translation included, so tempTrans needs no
     * setIdentity first.
     */
    public final void rotateByQuaternion(float x, float y, float z, float w) {
        float x2 = x + x;
        float y2 = y + y;
        float z2 = z + z;
        float xw = x2 * w;
        float yw = y2 * w;
        float zw = z2 * w;
        float xx = x2 * x;
        float xy = y2 * x;
        float xz = z2 * x;
        float yy = y2 * y;
        float yz = z2 * y;
        float zz = z2 * z;
        this.tempTrans.m00 = 4096 - ((int) ((yy + zz) * 4096.0f));
        this.tempTrans.m01 = (int) ((xy - zw) * 4096.0f);
        this.tempTrans.m02 = (int) ((xz + yw) * 4096.0f);
        this.tempTrans.m03 = 0;
        this.tempTrans.m10 = (int) ((xy + zw) * 4096.0f);
        this.tempTrans.m11 = 4096 - ((int) ((xx + zz) * 4096.0f));
        this.tempTrans.m12 = (int) ((yz - xw) * 4096.0f);
        this.tempTrans.m13 = 0;
        this.tempTrans.m20 = (int) ((xz - yw) * 4096.0f);
        this.tempTrans.m21 = (int) ((yz + xw) * 4096.0f);
        this.tempTrans.m22 = 4096 - ((int) ((xx + yy) * 4096.0f));
        this.tempTrans.m23 = 0;
        this.pose.mul(this.tempTrans);
    }

    /**
     * Acts like post-multiplying by a diagonal scale, with column 0 by kx, column 1 by ky and
     * column 2 by kz in 4.12 fixed point. For example, kx = 0.5 gives 2048, turning m00 = 4096
     * into 2048. Translation is left as is.
     */
    public final void scale(float kx, float ky, float kz) {
        int fix = (int) (4096.0f * kx);
        this.pose.m00 = (this.pose.m00 * fix) >> 12;
        this.pose.m10 = (this.pose.m10 * fix) >> 12;
        this.pose.m20 = (this.pose.m20 * fix) >> 12;
        int fix2 = (int) (4096.0f * ky);
        this.pose.m01 = (this.pose.m01 * fix2) >> 12;
        this.pose.m11 = (this.pose.m11 * fix2) >> 12;
        this.pose.m21 = (this.pose.m21 * fix2) >> 12;
        int fix3 = (int) (4096.0f * kz);
        this.pose.m02 = (this.pose.m02 * fix3) >> 12;
        this.pose.m12 = (this.pose.m12 * fix3) >> 12;
        this.pose.m22 = (this.pose.m22 * fix3) >> 12;
    }
}
