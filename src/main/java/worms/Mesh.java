/*
 * Draws a textured triangle-strip mesh through M3G at an integer translation. A subclass fills
 * positions (three 16-bit values per vertex), texCoords (two per vertex) and indices, then calls
 * buildBuffers once. Later edits to those arrays reach the M3G VertexArrays only through
 * updateBuffers, updatePositions or updateTexCoords. render rebuilds the transform from x, y and z
 * on every call, so setPosition only stores them. A supplied Appearance is shared, and this class
 * changes its polygon and compositing modes.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Mesh
{

    protected VertexBuffer vertexBuffer;
    protected IndexBuffer indexBuffer;
    protected Appearance appearance;
    protected Transform transform;
    protected VertexArray positionArray;
    protected VertexArray texCoordArray;
    public int vertexCount;
    int indices[];
    public int texWidth;
    public int texHeight;
    public int texDepth;
    public int x;
    public int y;
    public int z;
    public short positions[];
    public short texCoords[];
    public int flags;
    public Mesh prev;
    public Mesh next;
    public static CompositingMode normalBlend = new CompositingMode();
    public static CompositingMode highlightBlend = new CompositingMode();
    public static PolygonMode polygonMode = new PolygonMode();

    static 
    {
        // 64 and 65 are CompositingMode.ALPHA and ALPHA_ADD, so the highlight mode blends
        // additively.
        normalBlend.setBlending(64);
        highlightBlend.setBlending(65);
        polygonMode.setPerspectiveCorrectionEnable(true);
    }


    public Mesh(Texture2D texture, int textureWidth, int textureHeight, int textureDepth, Appearance appearance)
    {
        positionArray = null;
        texCoordArray = null;
        vertexBuffer = null;
        indexBuffer = null;
        this.appearance = null;
        transform = null;
        texWidth = textureWidth;
        texHeight = textureHeight;
        texDepth = textureDepth;
        // A supplied Appearance is used as is, so the modes set below, and any later setHighlight,
        // affect every mesh sharing it; only a freshly created Appearance gets the texture here.
        if(appearance != null)
        {
            this.appearance = appearance;
        } else
        {
            this.appearance = new Appearance();
            this.appearance.setTexture(0, texture);
        }
        this.appearance.setPolygonMode(polygonMode);
        this.appearance.setCompositingMode(normalBlend);
        z = x = y = 0;
        transform = new Transform();
        transform.postTranslate(x, y, z);
    }

    /**
     * Precondition: positions, texCoords and indices are all non-null. A component size of 2
     * selects 16-bit shorts.
     */
    void buildBuffers()
    {
        positionArray = new VertexArray(positions.length / 3, 3, 2);
        texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        vertexBuffer = new VertexBuffer();
        // With a first index, TriangleStripArray takes strip lengths, so indices lists the vertex
        // count of each strip, numbered from vertex 0.
        indexBuffer = new TriangleStripArray(0, indices);
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        // 0.003921 is about 1/255, so a texture coordinate of 255 maps to 1.0.
        vertexBuffer.setTexCoords(0, texCoordArray, 0.003921F, null);
        updateBuffers();
    }

    void updateBuffers()
    {
        // Either array may be null; the matching VertexArray is then left as it was.
        if(positions != null)
            positionArray.set(0, positions.length / 3, positions);
        if(texCoords != null)
            texCoordArray.set(0, texCoords.length / 2, texCoords);
    }

    final void updatePositions()
    {
        if(positions != null)
            positionArray.set(0, positions.length / 3, positions);
    }

    final void updateTexCoords()
    {
        if(texCoords != null)
            texCoordArray.set(0, texCoords.length / 2, texCoords);
    }

    public void setTexture(Texture2D texture)
    {
        if(appearance != null)
            appearance.setTexture(0, texture);
    }

    public void setTextureAndSize(Texture2D texture, int textureWidth, int textureHeight, int textureDepth)
    {
        texWidth = textureWidth;
        texHeight = textureHeight;
        texDepth = textureDepth;
        if(appearance != null)
            appearance.setTexture(0, texture);
    }

    public void setPosition(int dx, int dy, int dz)
    {
        x = dx;
        y = dy;
        z = dz;
    }

    public void render(Graphics3D graphics3D)
    {
        // The transform is reset before translating, so the latest setPosition values apply and
        // translations don't accumulate across frames.
        transform.setIdentity();
        transform.postTranslate(x, y, z);
        graphics3D.render(vertexBuffer, indexBuffer, appearance, transform);
    }

    /**
     * Swaps the compositing mode on the possibly shared Appearance, so every mesh using it becomes
     * highlighted at once.
     */
    final void setHighlight(boolean enable)
    {
        if(appearance == null)
            return;
        if(enable)
            appearance.setCompositingMode(highlightBlend);
        else
            appearance.setCompositingMode(normalBlend);
    }
}
