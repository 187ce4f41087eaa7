/*
 * Draws a bar of up to four coloured segments as a flat M3G triangle-strip mesh whose thickness
 * tapers linearly from offset at x 0 to end at totalLength. setProgress(pixels) rewrites every
 * vertex so the bar is filled up to pixels, and render() draws it at the mesh position, rotated
 * about z by angle.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GaugeMesh extends Mesh
{
    public int segmentWidth, offset, span, totalLength, angle;
    public static final byte[] COLORS = {
        -1,-21,100,
        -1,-115,57,
        -1,80,57,
        -1,0,0,
    };

    public VertexArray colorArray = null;
    public byte[] colorBytes;

    public GaugeMesh(int sw, int off, int end, int quads)
    {
        super(null, 0, 0, 0, null);
        segmentWidth = sw;
        offset = off;
        span = end - off;
        totalLength = (sw*quads);
        vertexCount = quads;

        positions = new short[vertexCount*4*3];
        colorBytes = new byte[vertexCount*4*3];
        indices = new int[vertexCount];

        for(int i = 0; i < indices.length; i++)
        {
            // Each strip has four vertices, one quad of two triangles per segment.
            indices[i] = 4;
            // Segment i copies row i of COLORS to all four of its vertices, so more than four
            // quads would read past the table.
            for (int j=0; j<12; j++)
            {
                int ind=(i*12)+j;
                int ind2=(i*3)+(j%3);
                colorBytes[ind]=COLORS[ind2];
            }
        }

        colorArray = new VertexArray(colorBytes.length/3, 3, 1);
        positionArray = new VertexArray(positions.length/3, 3, 2);

        vertexBuffer = new VertexBuffer();
        indexBuffer = new TriangleStripArray(0, indices);
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        vertexBuffer.setColors(colorArray);

        indices = null;
    }

    public final void setProgress(int pixels)
    {
        int p = 0;
        for (int i=0; i < vertexCount; i++)
        {
            int s = segmentWidth*i;
            int e = segmentWidth*(i+1);
            if (s>pixels) s=pixels;
            if (e>pixels) e=pixels;

            // Half-height grows linearly with x: with segmentWidth 10, offset 4, end 20, four
            // quads and pixels 25, segment 2 spans x 20 to 25 with half-heights 6 and 7, and
            // segment 3 collapses to zero width at x 25.
            int hs = ((offset + ((span*s)/totalLength))>>1);
            int he = ((offset + ((span*e)/totalLength))>>1);
            int ns = -hs;
            int ne = -he;

            positions[p++] = (short)s; positions[p++] = (short)hs; positions[p++] = (short)0;
            positions[p++] = (short)s; positions[p++] = (short)ns; positions[p++] = (short)0;
            positions[p++] = (short)e; positions[p++] = (short)he; positions[p++] = (short)0;
            positions[p++] = (short)e; positions[p++] = (short)ne; positions[p++] = (short)0;
        }

        positionArray.set(0, positions.length/3, positions);
        colorArray.set(0, colorBytes.length/3, colorBytes);
    }

    public final void render(Graphics3D g3d)
    {
        // postRotate takes degrees; rotating after the translation turns the bar about its own
        // origin.
        transform.setIdentity();
        transform.postTranslate(x, y, z);
        transform.postRotate(angle, 0.0f, 0.0f, 1.0f);
        g3d.render(vertexBuffer, indexBuffer, appearance, transform);
    }

    final void buildBuffers() {}
    final void updateBuffers() {}
    public final void setTexture(Texture2D tex) {}
    public final void setTextureAndSize(Texture2D tex, int fx1, int fy1, int fx2)  {}
    public final void setPosition(int px, int py, int pz) {super.setPosition(px, py, pz);}
}
