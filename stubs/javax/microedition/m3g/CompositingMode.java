/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class CompositingMode
{
    private int blending = 68;

    public void setBlending(int mode)
    {
        blending = mode;
    }
}
