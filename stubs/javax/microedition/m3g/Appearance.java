/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class Appearance
{
    private final Texture2D[] textures = new Texture2D[2];
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }
}
