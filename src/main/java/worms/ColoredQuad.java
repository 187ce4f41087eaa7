package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ColoredQuad extends MeshObject {
    public int angle;
    public int height;
    public int offset;
    public int width;
    public static VertexArray colorArray = null;
    public static byte[] colors;

    public ColoredQuad(int x, int y, int z, int width, int height, int offset) {
        super(null, 0, 0, 0, null);
        quadCount = 1;
        WormsCanvas.projectileCount += quadCount;
        int vertexCount = quadCount * 4;
        int valueCount = vertexCount * 3;
        this.height = height;
        this.offset = offset;
        this.width = width;
        vertexPositions = new short[valueCount];
        colors = new byte[valueCount];
        int halfWidth = width >> 1;
        // Four vertices of one triangle strip, all coloured 0xFFFF99
        vertexPositions[0] = (short) -offset;
        vertexPositions[1] = (short) height;
        vertexPositions[2] = 0;
        colors[0] = -1;
        colors[1] = -1;
        colors[2] = -103;
        vertexPositions[3] = (short) -halfWidth;
        vertexPositions[4] = 0;
        vertexPositions[5] = 0;
        colors[3] = -1;
        colors[4] = -1;
        colors[5] = -103;
        vertexPositions[6] = (short) (-offset + (width << 1));
        vertexPositions[7] = (short) height;
        vertexPositions[8] = 0;
        colors[6] = -1;
        colors[7] = -1;
        colors[8] = -103;
        vertexPositions[9] = (short) halfWidth;
        vertexPositions[10] = 0;
        vertexPositions[11] = 0;
        colors[9] = -1;
        colors[10] = -1;
        colors[11] = -103;
        colorArray = new VertexArray(colors.length / 3, 3, 1);
        positionArray = new VertexArray(vertexPositions.length / 3, 3, 2);
        vertexBuffer = new VertexBuffer();
        triangleStrips = new TriangleStripArray(0, new int[]{4});
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        vertexBuffer.setColors(colorArray);
        positionArray.set(0, vertexPositions.length / 3, vertexPositions);
        colorArray.set(0, colors.length / 3, colors);
        this.setPosition(x, y, z);
    }

    // Scales the upper vertices by factor / 1024
    public final void scale(int factor) {
        int scaledOffset = this.offset * factor >> 10;
        int scaledHeight = this.height * factor >> 10;
        vertexPositions[0] = (short)(-scaledOffset);
        vertexPositions[1] = (short)scaledHeight;
        vertexPositions[9] = (short)(-scaledOffset + (this.width << 1));
        vertexPositions[10] = (short)scaledHeight;
        this.updateVertices();
    }

    public final void render(Graphics3D graphics) {
        this.transform.setIdentity();
        this.transform.postTranslate(this.posX, this.posY, this.posZ);
        this.transform.postRotate(this.angle, 0.0F, 1.0F, 0.0F);
        graphics.render(this.vertexBuffer, this.triangleStrips, this.appearance, this.transform);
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
