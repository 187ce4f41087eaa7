/*
 * Stores an integer segment from (x,y) along (dx,dy), with its squared length and perpendicular
 * (nx,ny), and finds where two segments cross.
 */
package worms;

public final class Line2D
{
    public int x, y, dx, dy;
    public int nx, ny;
    public int dSquare;

    public Line2D(int x, int y, int dx, int dy)
    {
        set(x, y, dx, dy);
    }
    
    public final void set(int x, int y, int dx, int dy)
    {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        dSquare = (dx*dx + dy*dy);
        nx = -dy;
        ny = dx;
    }
    
    /**
     * u/nn and v/nn are the crossing's fractions along each segment; null when parallel or outside
     * 0..1. Example: (0,0,10,0) against (5,-5,0,10) gives nn 100, u 50, point (5,0).
     */
    public final int[] intersect(Line2D line)
    {
        int nx = line.dx;
        int ny = line.dy;
        boolean inv = false;
        int nn = (dx*ny-dy*nx);
        if (nn < 0)
        {
            inv = true;
            nn = -nn;
        }
        if (nn == 0) return null;

        int sdx = line.x - x;
        int sdy = y - line.y;

        int u = (ny*sdx + nx*sdy );
        if (inv) u = -u;
        if (u < 0 || u > nn) return null;

        int v = (dx*sdy + dy*sdx );
        if (inv) v = -v;
        if (v < 0 || v > nn) return null;

        int px1 = x + ((dx*u)/nn);
        int py1 = y + ((dy*u)/nn);

        return new int[]{px1, py1};
    }
}
