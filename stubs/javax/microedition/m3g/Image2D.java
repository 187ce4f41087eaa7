/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class Image2D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image)
    {
        this.format = format;
        this.image = image;
    }
}
