/*
 * Holds the static 3D state for the Micro3D library: the graphics context, texture slots, a figure
 * cache keyed by id, the figure layout, and a camera transform. init must run first. loadTexture
 * fills slot 0, and figures loaded later with their texture flag set use it. lookAt builds the
 * camera transform that projectVertices applies to float vertices by hand. Each frame's drawing
 * goes between bindGraphics and releaseGraphics.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
    private static Texture[]        textures;
    private static Graphics3D       graphics3D;
    private static Hashtable        figures;
    private static FigureLayout     layout;
    private static AffineTrans      transform;
    private static Vector3D         eye;
    private static Vector3D         target;
    private static Vector3D         up;
    private static float            fov;
    private static float            aspect;
    private static int              clipWidth;
    private static int              clipHeight;

    private SceneRenderer() {
    }

    public static final void init(int offsetY, int width, int height) {
        figures         = new Hashtable();
        graphics3D      = new Graphics3D();
        textures        = new Texture[4];
        setupView(offsetY, width, height);
    }

    /**
     * The path is "/" followed by the resource number with its sign bit cleared, such as "/12" for
     * 12. An IOException leaves slot 0 unchanged.
     */
    public static final void loadTexture(int resource) {
        try {
            textures[0] = new Texture(
                new StringBuffer().append("/").append(resource & 0x7fffffff).toString(),
                true);
        } catch (IOException e) {}
    }

    public static final Texture getTexture(int idx) {
        return textures[idx];
    }

    public static final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public static final void bindGraphics(Object g) {
        // The clip is set to the view area before binding, so 3D output stays within width by
        // height.
        clipGraphics(g);
        graphics3D.bind((Graphics)g);
    }

    public static final void releaseGraphics(Object g) {
        // Flushing first draws queued 3D commands before the context lets go of the Graphics.
        graphics3D.flush();
        graphics3D.release((Graphics)g);
    }

    public static final void loadModel(int resource) {
        loadFigureSet(0, resource, true);
    }

    /**
     * Returns the cached node for id. On a miss with create set, it reads the whole resource,
     * caching every figure under its own id, then looks id up again, which can still give null.
     * Any error ends reading and keeps the figures read so far.
     */
    public static final FigureNode loadFigureSet(int id, int resource, boolean create) {
        FigureNode node;
        if ((node = (FigureNode)figures.get(new Integer(id))) == null && create) {
            DataInputStream in = null;
            try {
                in = ResourceLoader.openStream(resource);
                int figCount        = in.readInt();
                int actionCount     = in.readInt();

                for (int i = 0; i < figCount; i++) {
                    int figId       = in.readInt();
                    int figDataLen  = in.readInt();
                    byte[] data     = new byte[figDataLen];
                    in.readFully(data);

                    Figure figure   = new Figure(data);
                    // A flag byte of 1 gives the figure the texture in slot 0, so loadTexture must
                    // run before this.
                    byte texByte    = in.readByte();
                    if (texByte == 1) {
                        figure.setTexture(textures[0]);
                    }

                    FigureNode fn   = new FigureNode(figure);
                    figures.put(new Integer(figId), fn);
                }

                for (int i = 0; i < actionCount; i++) {
                    int actionId        = in.readInt();
                    int actionDataLen   = in.readInt();
                    byte[] actionData   = new byte[actionDataLen];
                    in.readFully(actionData);

                    new ActionTable(actionData);
                    figures.get(new Integer(actionId));
                }
            } catch (Throwable t) {}
            try {
                in.close();
            } catch (Throwable t) {}

            node = (FigureNode)figures.get(new Integer(id));
        }
        return node;
    }

    private static final void setupView(int offsetY, int width, int height) {
        clipWidth   = width;
        clipHeight  = height;
        layout      = new FigureLayout();
        // Center is the middle of the width and of height plus offsetY: 240 by 320 with offset 0
        // gives (120, 160).
        layout.setCenter(clipWidth >> 1, (clipHeight + offsetY) >> 1);
        // Uses integer arithmetic before the division: height 320, width 240 and offset 0 give 288
        // / 240 = 1.2.
        aspect      = (float)(clipHeight * 9 / 10 + (offsetY >> 2)) / (float)clipWidth;
        setFov(60.0F);
        transform   = new AffineTrans();
        eye         = new Vector3D();
        target      = new Vector3D();
        up          = new Vector3D();
    }

    private static void clipGraphics(Object g) {
        ((Graphics)g).setClip(0, 0, clipWidth, clipHeight);
    }

    public static final void projectVertices(float[] v) {
        // Matrix entries are fixed point with 4096 standing for 1.0, so 1/4096 scales them to
        // floats; translations stay in world units.
        float fix           = 0.00024414062F;
        float m00           = transform.m00   * fix;
        float m01           = transform.m01   * fix;
        float m02           = transform.m02   * fix;
        float tx            = transform.m03;
        float m10           = transform.m10   * fix;
        float m11           = transform.m11   * fix;
        float m12           = transform.m12   * fix;
        float ty            = transform.m13;
        float m20           = transform.m20   * fix;
        float m21           = transform.m21   * fix;
        float m22           = transform.m22   * fix;
        float tz            = transform.m23;
        // Scale is 45 / fov: 60 degrees gives 0.75. The y axis is flipped and also scaled by
        // aspect.
        float perspective   = 1.0F / (fov / 45.0F);
        float projAspect    = aspect * perspective;

        // Vertices are packed four floats each. The fourth input is ignored and overwritten with
        // depth, which is stored in both the third and fourth slots.
        for (int i = 0; i < v.length; i += 4) {
            float x         = v[i + 0];
            float y         = v[i + 1];
            float z         = v[i + 2];
            float tx2       = m00 * x + m01 * y + m02 * z + tx;
            float ty2       = m10 * x + m11 * y + m12 * z + ty;
            float tz2       = m20 * x + m21 * y + m22 * z + tz;
            v[i + 0]        = tx2 * perspective * 2.0F;
            v[i + 1]        = -ty2 * projAspect * 2.0F;
            v[i + 2]        = tz2;
            v[i + 3]        = tz2;
        }
    }

    public static final void setFov(float f) {
        fov = f;
        // Width scale is 262144 * fov / 45, 349525 at 60 degrees, and height scale is that times
        // aspect; the near and far planes are 64 and 32767.
        float sz = 262144.0F * fov / 45.0F;
        layout.setPerspective(64, 32767, (int)sz, (int)(sz * aspect));
    }

    public static final float getFov() {
        return fov;
    }

    public static final FigureLayout getLayout() {
        return layout;
    }

    public static final AffineTrans getTransform() {
        return transform;
    }

    public static final void lookAt(float ex, float ey, float ez,
                                    float tx, float ty, float tz,
                                    float ux, float uy, float uz) {
        // The eye is in world units, while target and up are scaled by 4096 into the layout's
        // fixed point.
        eye.set((int)ex, (int)ey, (int)ez);
        target.set((int)(tx * 4096.0F), (int)(ty * 4096.0F), (int)(tz * 4096.0F));
        up.set((int)(ux * 4096.0F), (int)(uy * 4096.0F), (int)(uz * 4096.0F));
        transform.lookAt(eye, target, up);
    }
}
