/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class PolygonMode
{
    private boolean perspectiveCorrection;

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
