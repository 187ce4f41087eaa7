/*
 * An integer 3-component vector; normalize scales it to a length of about 4096.
 */
package worms;

public final class Vec3
{

    public int x;
    public int y;
    public int z;

    public Vec3()
    {
        z = 0;
        y = x = 0;
    }

    public final void set(int dx, int dy, int dz)
    {
        x = dx;
        y = dy;
        z = dz;
    }

    public final void normalize()
    {
        // Components are divided by 64 before squaring, so (6400, 0, 0) gives a root of 100, then
        // x = 64 and finally 4096. If every component is under 64 in magnitude, length is 0 and
        // the division throws ArithmeticException.
        long lengthSquared = scaleProduct(x, x) + scaleProduct(y, y) + scaleProduct(z, z);
        int length = (int)WormsCanvas.integerSqrt(lengthSquared);
        x /= length;
        y /= length;
        z /= length;
        x <<= 6;
        y <<= 6;
        z <<= 6;
    }

    public static final int scaleProduct(int a, int b)
    {
        return (a / 64) * (b / 64);
    }

    public final String toString()
    {
        return "\r\n" + "x = " + x + " y = " + y + " z = " + z + "\r\n";
    }
}
