/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer
{
    private VertexArray positions, colors;
    private final VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
    }

    public void setColors(VertexArray colors)
    {
        this.colors = colors;
    }
}
