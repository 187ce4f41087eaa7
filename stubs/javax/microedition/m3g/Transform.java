/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

/** A 4x4 row-major matrix, as in JSR-184. */
public class Transform
{
    private final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1f : 0f;
    }

    public void set(float[] matrix)
    {
        // Arrays under 16 elements fail with an index error, not M3G's IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += m[i * 4 + k] * transform.m[k * 4 + j];
        set(r);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis returns unchanged here, whereas M3G throws IllegalArgumentException if the
        // angle is nonzero.
        if (len == 0f)
            return;
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t1 = 1f - c;
        Transform r = new Transform();
        r.set(new float[] {
            t1 * ax * ax + c, t1 * ax * ay - s * az, t1 * ax * az + s * ay, 0f,
            t1 * ax * ay + s * az, t1 * ay * ay + c, t1 * ay * az - s * ax, 0f,
            t1 * ax * az - s * ay, t1 * ay * az + s * ax, t1 * az * az + c, 0f,
            0f, 0f, 0f, 1f });
        postMultiply(r);
    }
}
