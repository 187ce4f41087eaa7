/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class VertexArray
{
    private final int components;
    private final Object values;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        components = numComponents;
        values = componentSize == 1 ? (Object) new byte[numVertices * numComponents] : new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source)
    {
        System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] source)
    {
        System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
    }
}
