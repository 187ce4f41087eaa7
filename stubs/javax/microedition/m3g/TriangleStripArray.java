/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    public final int firstIndex;
    public final int[] stripLengths;

    /**
     * Stores strips unchecked; M3G throws on null, empty or any strip under three.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
