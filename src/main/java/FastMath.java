/**
 * Supplies static float helpers: a 2D cross product, a wrapping integer random sequence, in-place
 * 2D and 3D normalisation, and a table-driven atan2 whose result is a fraction of a full turn.
 * initTable must run before atan2Approx, because the lookup reads the static atanTable that
 * initTable builds, and that array is null until then.
 */
public final class FastMath {
    private static int tableSize = 128;
    private static float sqrtHalf = 0.70710677f;
    private static float twoPi = 6.2831855f;
    private static float[] atanTable;
    private static int seed;

    public static float cross2(float x0, float y0, float x1, float y1) {
        return x0 * y1 - x1 * y0;
    }

    public static final int nextRandom() {
        // Computes a * seed + a with a = -1644122275 and lets int overflow wrap; from the initial
        // seed of 0 the first result is -1644122275.
        return seed = seed * -1644122275 - 1644122275;
    }

    public static final void initTable() {
        FastMath.atanTable = new float[FastMath.tableSize];
        for (int i = 0; i < FastMath.tableSize; ++i) {
            // Entry i is the turn fraction whose sine is i * sqrtHalf / 128, so the 128 entries
            // cover sines from 0 up to just under sqrtHalf, an eighth of a turn.
            FastMath.atanTable[i] = FastMath.asinApprox(((float)i * sqrtHalf) / (float)FastMath.tableSize) / twoPi;
        }
    }

    // Series approximation of arcsine
    private static float asinApprox(float x) {
        float x2 = x * x;
        float x3 = x2 * x;
        float x5 = x3 * x2;
        float x7 = x5 * x2;
        return x + x3 * 0.16666667f + x5 * 0.075f + x7 * 0.04464286f;
    }

    public static void normalize3(float[] vector) {
        if (vector[0] == 0.0f && vector[1] == 0.0f && vector[2] == 0.0f) {
            return;
        }
        float len = FastMath.safeSqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        vector[0] = vector[0] / len;
        vector[1] = vector[1] / len;
        vector[2] = vector[2] / len;
    }

    public static void normalize2(float[] vector) {
        if (vector[0] == 0.0f && vector[1] == 0.0f) {
            return;
        }
        float len = FastMath.safeSqrt(vector[0] * vector[0] + vector[1] * vector[1]);
        vector[0] = vector[0] / len;
        vector[1] = vector[1] / len;
    }

    private static float safeSqrt(float x) {
        if (x < 0.0f) {
            return 0.0f;
        }
        return (float)Math.sqrt(x);
    }

    // Returns the angle as a fraction of a full turn, using the lookup table
    public static final float atan2Approx(float y, float x) {
        float base;
        // Quarter-turn rotations move (x, y) into the first quadrant while base records the turns
        // removed; e.g. (-1, 0) becomes (0, 1) with base 0.25 and ends as 0.5.
        if (y >= 0.0f) {
            if (x >= 0.0f) {
                base = 0.0f;
            } else {
                base = 0.25f;
                float temp = x;
                x = y;
                y = -temp;
            }
        } else if (x < 0.0f) {
            base = 0.5f;
            y = -y;
            x = -x;
        } else {
            base = 0.75f;
            float temp = y;
            y = x;
            x = -temp;
        }
        float angle;
        // The table is indexed by sine, so results match atan2 only for unit-length input; past
        // sqrtHalf the complement is read from x instead, e.g. (0, 1) uses index 0 and gives 0.25.
        if (y > FastMath.sqrtHalf) {
            int index = (int)(x * ((float)FastMath.tableSize / FastMath.sqrtHalf));
            if (index < 0) {
                index = 0;
            }
            if (index >= FastMath.tableSize) {
                index = FastMath.tableSize - 1;
            }
            angle = 0.25f - FastMath.atanTable[index];
        } else {
            int index = (int)(y * ((float)FastMath.tableSize / FastMath.sqrtHalf));
            if (index < 0) {
                index = 0;
            }
            if (index >= FastMath.tableSize) {
                index = FastMath.tableSize - 1;
            }
            angle = FastMath.atanTable[index];
        }
        return base + angle;
    }
}
