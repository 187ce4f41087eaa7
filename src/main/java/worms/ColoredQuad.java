/*
 * Builds one untextured, vertex-coloured mesh of four vertices drawn as a single triangle strip.
 * Its base of width is centred on x 0 at y 0, and its top edge, twice as wide, starts at -offset
 * and is raised by height. The constructor fills and binds the buffers, scale later moves only the
 * two top vertices, and render rebuilds the transform from the stored position and angle before
 * each immediate-mode draw.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ColoredQuad extends Mesh {
    public int angle;
    public int height;
    public int offset;
    public int width;
    public static VertexArray colorArray = null;
    public static byte[] colors;

    public ColoredQuad(int x, int y, int z, int width, int height, int offset) {
        super(null, 0, 0, 0, null);
        // One quad per instance is added to the canvas-wide total; the local vertexCount below
        // then means four vertices holding 12 coordinates.
        vertexCount = 1;
        WormsCanvas.quadTotal += vertexCount;
        int vertexCount = this.vertexCount * 4;
        int valueCount = vertexCount * 3;
        this.height = height;
        this.offset = offset;
        this.width = width;
        positions = new short[valueCount];
        colors = new byte[valueCount];
        int halfWidth = width >> 1;
        // Four vertices of one triangle strip, all coloured 0xFFFF99
        positions[0] = (short) -offset;
        positions[1] = (short) height;
        positions[2] = 0;
        colors[0] = -1;
        colors[1] = -1;
        colors[2] = -103;
        positions[3] = (short) -halfWidth;
        positions[4] = 0;
        positions[5] = 0;
        colors[3] = -1;
        colors[4] = -1;
        colors[5] = -103;
        // With width 20 and offset 10 the top edge runs from x -10 to 30, while the base runs from
        // -10 to 10.
        positions[6] = (short) (-offset + (width << 1));
        positions[7] = (short) height;
        positions[8] = 0;
        colors[6] = -1;
        colors[7] = -1;
        colors[8] = -103;
        positions[9] = (short) halfWidth;
        positions[10] = 0;
        positions[11] = 0;
        colors[9] = -1;
        colors[10] = -1;
        colors[11] = -103;
        // Colours take one byte per component and positions two, matching the byte and short
        // arrays copied in once the buffers are wired.
        colorArray = new VertexArray(colors.length / 3, 3, 1);
        positionArray = new VertexArray(positions.length / 3, 3, 2);
        vertexBuffer = new VertexBuffer();
        // Strip order 0,1,2,3 yields the triangles (top-left, bottom-left, top-right) and
        // (bottom-left, top-right, bottom-right).
        indexBuffer = new TriangleStripArray(0, new int[]{4});
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        vertexBuffer.setColors(colorArray);
        positionArray.set(0, positions.length / 3, positions);
        colorArray.set(0, colors.length / 3, colors);
        this.setPosition(x, y, z);
    }

    // Scales the upper vertices by factor / 1024
    public final void scale(int factor) {
        // Offset 40, height 100 and factor 512 give 20 and 50; the base vertices and the width
        // term of the top edge stay unscaled.
        int scaledOffset = this.offset * factor >> 10;
        int scaledHeight = this.height * factor >> 10;
        positions[0] = (short)(-scaledOffset);
        positions[1] = (short)scaledHeight;
        positions[6] = (short)(-scaledOffset + (this.width << 1));
        positions[7] = (short)scaledHeight;
        this.updatePositions();
    }

    public final void render(Graphics3D graphics) {
        // Translating and then rotating about Y by angle degrees turns the quad about its own
        // origin, the centre of its base.
        this.transform.setIdentity();
        this.transform.postTranslate(this.x, this.y, this.z);
        this.transform.postRotate(this.angle, 0.0F, 1.0F, 0.0F);
        graphics.render(this.vertexBuffer, this.indexBuffer, this.appearance, this.transform);
    }

    final void loadResources() {
    }

    final void freeResources() {
    }

    public final void setTexture(Texture2D texture) {
    }

    public final void setTextureRegion(Texture2D texture, int x, int y, int size) {
    }
}
