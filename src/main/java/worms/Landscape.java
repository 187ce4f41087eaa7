/*
 * Keeps a 48-cell terrain strip that spans world x from -3072 to 3072. The strip is one textured
 * mesh with three quads per cell, and parallel static arrays hold each cell's state, blocked flag,
 * slope, placed object and linked list of occupants. readState loads heights and states from a
 * stream. setCellHeight moves the vertices that neighbouring cells share, then refreshes slopes,
 * textures, sprites and occupants; setCellTexture rewrites one quad's texture coordinates. update
 * animates water cells and ticks height ramps, re-uploading buffers when textures changed. The
 * static queries read geometry through instance, so the constructor must run first, and
 * setLandscapeMode must run before any minimap drawing.
 */
package worms;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Landscape extends Mesh {
    /**
     * Minimap colours in pairs per cell type: colors[type*2] fills the terrain column and
     * colors[type*2+1] paints its 2-pixel surface line, so types 0 to 4 are covered.
     */
    public static final int[] colors = {0xcc6633, 0x669900, 0x996666, 0x669900, 0x445ffd, 0x1c38dc, 0xcc6633, 0x164101, 0xcc6633, 0x2b5c03};
    public static int imageWidth;
    public static int imageHeight;
    /**
     * One ground sprite per cell; applyDamage and readState place it at the cell centre, and
     * setCellHeight re-snaps its y when the ground under it moves.
     */
    public static GroundSprite[] cellSprites = new GroundSprite[48];
    public static Appearance appearance2 = new Appearance();
    /**
     * Set from state byte 1 in readState; a blocked cell is stored with state 0 but shows type 1
     * on the minimap, and isFree treats it as occupied.
     */
    public static boolean[] blocked = new boolean[48];
    /**
     * Per-cell state: 2 is animated water, 3 is set by applyDamage, 4 comes from swapMarkedStates,
     * and 0 is plain ground; setCellState picks textures from it.
     */
    public static byte[] cellStates = new byte[48];
    /**
     * Water animation records of three bytes each: cell index, current top-strip frame (9 to 11)
     * and current front frame (12 to 14); waterCellCount entries are in use.
     */
    public static byte[] waterCells = new byte[14 * 3];
    public static int waterCellCount;
    public static int tickCounter;
    /**
     * Pool of height animators; onHeightChange claims the first inactive one and update ticks the
     * active ones.
     */
    public static ValueRamp[] heightRamps;
    public static Mesh[] cellLists = new Mesh[48];
    /**
     * Number of occupants added to each cell with the count flag set; getWorms sizes its result
     * from it, so adds and removes must pass the same flag.
     */
    public static byte[] wormCounts = new byte[48];
    public static byte[] cellSlopes = new byte[48];
    /**
     * Set in setCellHeight to the cell's left height minus its right height, e.g. 1000 and 1400
     * give -400.
     */
    public static short[] cellOffsets = new short[48];
    /**
     * Object covering each cell; drawObject writes one reference into every cell it spans, and
     * clearObject clears one cell at a time.
     */
    public static Block[] cellObjects = new Block[48];
    public static Landscape instance;
    private static Image minimap;
    private static Image minimapBuffer;

    private static Graphics minimapGraphics;
    private static Graphics minimapBufferGraphics;

    /**
     * The parameter cellCount is used as the width of one cell in world units, col as the number
     * of cells, and height as the depth of the top strip along -z. The texture atlas is split into
     * tiles of colSize by rowSize.
     */
    public Landscape(Texture2D texSrc, int cellCount, int col, int height, int colSize, int rowSize, int imageH) {
        super(texSrc, colSize, rowSize, imageH, null);

        CompositingMode compositingMode = new CompositingMode();
        // 64 + 4 is the M3G CompositingMode.REPLACE constant, so the terrain is drawn without
        // blending.
        compositingMode.setBlending(64 + 4);
        appearance.setCompositingMode(compositingMode);

        appearance2.setTexture(0, WormsCanvas.textures[7]);

        // All 48 sprites share appearance2 and start with cleared vertices, so nothing shows until
        // a cell is marked.
        for (int col5 = 48 - 1; col5 >= 0; col5--) {
            cellSprites[col5] = new GroundSprite(WormsCanvas.textures[7], 96, 128, 0, 0, 0, 50, 32, 32, 256, false, 48, 128, true, appearance2);
            cellSprites[col5].clearVertices();
        }

        instance = this;
        heightRamps = new ValueRamp[12];

        for (int col6 = heightRamps.length - 1; col6 >= 0; col6--) {
            heightRamps[col6] = new ValueRamp(this);
        }

        // vertexCount holds the number of quads here, three per cell; each quad takes 4 vertices
        // of 3 position shorts and 2 texture shorts.
        vertexCount = col * 3;
        WormsCanvas.quadTotal += vertexCount;
        positions = new short[vertexCount * 4 * 3];
        texCoords = new short[vertexCount * 4 * 2];
        indices = new int[vertexCount];
        int col7 = 0;
        int col8 = 0;
        int col9 = 0;
        // flags is the number of tiles per atlas row, and the texture id t maps to column t %
        // flags and row t / flags; with 4 tiles per row, id 9 is column 1, row 2.
        flags = imageH / colSize;
        int col10 = 0;
        // Half a tile width: even cells take the left half of the tile and odd cells the right
        // half, so with colSize 32 they use u 0 to 16 and 16 to 32.
        int col11 = colSize >> 1;

        // Each column is built from three quads: two upright faces and one top strip.
        for (int col12 = 0; col12 < col; col12++) {
            int worldX = col12 * cellCount - 3072;
            int flagCol = 0 % flags;
            int flagRow = 0 / flags;

            int texX;
            int texXEnd;

            if ((col12 & 1) == 0) {
                texX = flagCol * colSize;
                texXEnd = (flagCol + 1) * colSize - col11;
            } else {
                texX = (flagCol + 1) * colSize - col11;
                texXEnd = (flagCol + 1) * colSize;
            }

            // Texture v is inset by one texel at top and bottom so that neighbouring atlas tiles
            // do not bleed in.
            int texY = flagRow * rowSize + 1;
            int verySmallNumber = 1;
            int panelBottom = (flagRow + 1) * rowSize - verySmallNumber;
            // Each quad is its own 4-vertex triangle strip, which matches the vertex order
            // left-top, left-bottom, right-top, right-bottom.
            indices[col10++] = 4;
            indices[col10++] = 4;
            indices[col10++] = 4;
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 0;
            positions[col7++] = (short) 0;
            texCoords[col9++] = (short) texX;
            texCoords[col9++] = (short) texY;
            texCoords[col9++] = (short) texX;
            texCoords[col9++] = (short) panelBottom;
            texCoords[col9++] = (short) texXEnd;
            texCoords[col9++] = (short) texY;
            texCoords[col9++] = (short) texXEnd;
            texCoords[col9++] = (short) panelBottom;
            flagCol = 0 % flags;
            flagRow = 0 / flags;

            if ((col12 & 1) == 0) {
                texX = flagCol * colSize;
                texXEnd = (flagCol + 1) * colSize - col11;
            } else {
                texX = (flagCol + 1) * colSize - col11;
                texXEnd = (flagCol + 1) * colSize;
            }

            texY = flagRow * rowSize + 1;
            verySmallNumber = 1;
            panelBottom = (flagRow + 1) * rowSize - verySmallNumber;
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 0;
            positions[col7++] = (short) 0;
            texCoords[col9++] = (short) texX;
            texCoords[col9++] = (short) texY;
            texCoords[col9++] = (short) texX;
            texCoords[col9++] = (short) panelBottom;
            texCoords[col9++] = (short) texXEnd;
            texCoords[col9++] = (short) texY;
            texCoords[col9++] = (short) texXEnd;
            texCoords[col9++] = (short) panelBottom;
            flagCol = 1 % flags;
            flagRow = 1 / flags;

            // Third quad: the top surface, lying at the cell's height and reaching from z 0 back
            // to -height; setCellHeight later moves its four y values.
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 200;
            positions[col7++] = (short) (-height);
            positions[col7++] = (short) worldX;
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 200;
            positions[col7++] = (short) (-height);
            positions[col7++] = (short) (worldX + cellCount);
            positions[col7++] = (short) 200;
            positions[col7++] = (short) 0;
            texCoords[col9++] = (short) (flagCol * colSize + 1);
            texCoords[col9++] = (short) (flagRow * rowSize + 1);
            texCoords[col9++] = (short) (flagCol * colSize + 1);
            texCoords[col9++] = (short) ((flagRow + 1) * rowSize - 1);
            texCoords[col9++] = (short) ((flagCol + 1) * colSize - 1);
            texCoords[col9++] = (short) (flagRow * rowSize + 1);
            texCoords[col9++] = (short) ((flagCol + 1) * colSize - 1);
            texCoords[col9++] = (short) ((flagRow + 1) * rowSize - 1);
        }

        // Both arrays use 2-byte components to match the short arrays.
        positionArray = new VertexArray(positions.length / 3, 3, 2);
        texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        vertexBuffer = new VertexBuffer();
        indexBuffer = new TriangleStripArray(0, indices);
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        vertexBuffer.setTexCoords(0, texCoordArray, 0.003921F, null);
        setPosition(0, 0, 0);
        // The strip lengths are no longer needed once the TriangleStripArray has been built from
        // them.
        indices = null;
    }

    /**
     * Index 48 is folded onto cell 47. A position is free only when neither it nor the cell to its
     * left is blocked, is water or holds an object.
     */
    public static final boolean isFree(int gx) {
        if (gx == 48) {
            gx--;
        }

        if (!blocked[gx] && (gx <= 0 || !blocked[gx - 1]) && getCellState(gx) != 2 && (gx <= 0 || getCellState(gx - 1) != 2)) {
            return getObjectInCell(gx) == null && (gx <= 0 || getObjectInCell(gx - 1) == null);
        }

        return false;
    }

    /**
     * The minimap is 96 by 20 pixels, 2 pixels per cell across 48 cells, with the axes swapped in
     * portrait; the camera up vector switches between the y and x axes to match.
     */
    public static final void setLandscapeMode(boolean landscape) {
        WormsCanvas.landscapeMode = landscape;

        if (WormsCanvas.landscapeMode) {
            imageWidth = 96;
            imageHeight = 20;
            CameraController.setUpVector(0, 4096, 0);
        } else {
            imageWidth = 20;
            imageHeight = 96;
            CameraController.setUpVector(4096, 0, 0);
        }

        // Each old image is dropped and collected before the new pair is allocated, so both sizes
        // never need to be held at once.
        minimap = null;
        System.gc();
        minimapBuffer = null;
        System.gc();
        minimap = Image.createImage(imageWidth, imageHeight);
        minimapGraphics = minimap.getGraphics();
        minimapBuffer = Image.createImage(imageWidth, imageHeight);
        minimapBufferGraphics = minimapBuffer.getGraphics();
        redrawMinimap();
    }

    /**
     * Copies the static terrain minimap into the buffer and overlays moving items, so the terrain
     * image never needs redrawing for them. The result is the shared buffer, which the next call
     * overwrites.
     */
    public static final Image renderMinimap() {
        minimapBufferGraphics.drawImage(minimap, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int wormIdx = WormsCanvas.wormCount - 1; wormIdx >= 0; wormIdx--) {
            WormSprite worm = WormsCanvas.worms[wormIdx];

            if (worm.ready) {
                if (worm.side == 0) {
                    minimapBufferGraphics.setColor(0x66ccff);
                } else {
                    minimapBufferGraphics.setColor(0xff3333);
                }

                int cellIndex = worm.segment;
                // Heights map at 100 units per pixel from the bottom of the 20-pixel image, and
                // the extra -2 lifts the 2-pixel dot above the surface: y 1000 gives row 8, just
                // above the surface at row 10.
                int slice = 20 - worm.y / 100 - 2;

                if (WormsCanvas.landscapeMode) {
                    minimapBufferGraphics.fillRect(cellIndex * 2, slice * 1, 2, 2);
                } else {
                    minimapBufferGraphics.fillRect(slice * 1, (48 - cellIndex) * 2, 2, 2);
                }
            }
        }

        minimapBufferGraphics.setColor(0xffff00);

        // Crates are scanned over all 10 slots, and only dropped ones are drawn.
        for (int wormIdx = 10 - 1; wormIdx >= 0; wormIdx--) {
            Crate crate = WormsCanvas.crates[wormIdx];

            if (crate.dropped) {
                int cellIndex = crate.patchId;
                int slice = 20 - crate.y / 100 - 2;

                if (WormsCanvas.landscapeMode) {
                    minimapBufferGraphics.fillRect(cellIndex * 2, slice * 1, 2, 2);
                } else {
                    minimapBufferGraphics.fillRect(slice * 1, (48 - cellIndex) * 2, 2, 2);
                }
            }
        }

        minimapBufferGraphics.setColor(0xffff00);

        // The camera's left and right cell indices are drawn as two full-height lines, mirrored
        // vertically in portrait like the cell columns.
        if (WormsCanvas.landscapeMode) {
            minimapBufferGraphics.drawLine(CameraController.leftIndex * 2, 0, CameraController.leftIndex * 2, 20);
            minimapBufferGraphics.drawLine(CameraController.rightIndex * 2, 0, CameraController.rightIndex * 2, 20);
        } else {
            minimapBufferGraphics.drawLine(0, 96 - CameraController.leftIndex * 2, 20, 96 - CameraController.leftIndex * 2);
            minimapBufferGraphics.drawLine(0, 96 - CameraController.rightIndex * 2, 20, 96 - CameraController.rightIndex * 2);
        }

        return minimapBuffer;
    }

    /**
     * Returns the first Crate linked into the cell, or null when there is none.
     */
    public static final Crate getBonus(int gx) {
        for (Mesh mesh = cellLists[gx]; mesh != null; mesh = mesh.next) {
            if (mesh instanceof Crate) {
                return (Crate) mesh;
            }
        }

        return null;
    }

    /**
     * Returns exactly wormCounts[gx] worms gathered from the cell's list, or null for an empty
     * cell; extra WormSprite nodes past that count are ignored.
     */
    public static final WormSprite[] getWorms(int gx) {
        byte wormCount = wormCounts[gx];

        if (wormCount == 0) {
            return null;
        }

        if (wormCount < 0) {
            System.out.println("** HUGE LINKED LIST PROBLEM - wormCount is " + wormCount);
        }

        WormSprite[] worms = new WormSprite[wormCount];
        int wormIdx = 0;

        for (Mesh mesh = cellLists[gx]; mesh != null; mesh = mesh.next) {
            if (mesh instanceof WormSprite) {
                if (wormIdx == worms.length) {
                    break;
                }

                worms[wormIdx++] = (WormSprite) mesh;
            }
        }

        return worms;
    }

    /**
     * Unlinks a mesh from a cell's doubly linked list and clears its prev and next. Out-of-range
     * cells, and a mesh not found in the list, leave everything unchanged.
     */
    public static final void removeFromCell(Mesh mesh, int gx, boolean countFlag) {
        if (gx < 0 || gx >= 48) {
            return;
        }

        // In game mode 1 worms are neither added nor removed, which keeps the two calls symmetric.
        if (mesh instanceof WormSprite && WormsCanvas.gameMode == 1) {
            return;
        }

        Mesh node = cellLists[gx];

        if (node == null) {
            return;
        }

        // When the mesh is the head, the next node becomes the head and loses its back link.
        if (node == mesh) {
            cellLists[gx] = node.next;

            if (cellLists[gx] != null) {
                cellLists[gx].prev = null;
            }

            if (countFlag) {
                wormCounts[gx]--;
            }

            mesh.prev = null;
            mesh.next = null;
            return;
        }

        // Walk the list until the mesh is found; bail out if it is not linked here.
        do {
            if (node == null) {
                return;
            }
        } while ((node = node.next) != mesh);

        // A non-head node always has a prev, so only the successor needs a null check.
        mesh.prev.next = mesh.next;

        if (mesh.next != null) {
            mesh.next.prev = mesh.prev;
        }

        mesh.next = null;
        mesh.prev = null;

        if (countFlag) {
            wormCounts[gx]--;
        }
    }

    /**
     * Appends the mesh at the tail of the cell's list. The mesh is expected to be unlinked, as
     * removeFromCell leaves it, because its old next is kept.
     */
    public static final void addToCell(Mesh mesh, int gx, boolean zeroSpeed) {
        if (gx < 0 || gx >= 48) {
            return;
        }

        Mesh mesh1 = cellLists[gx];

        if (mesh instanceof WormSprite && WormsCanvas.gameMode == 1) {
            return;
        }

        // The count rises before linking, so a caller that removes with the flag set must also
        // have added with it.
        if (zeroSpeed) {
            wormCounts[gx]++;
        }

        if (mesh1 == null) {
            cellLists[gx] = mesh;
        } else {
            while (true) {
                Mesh next = mesh1.next;

                if (next == null) {
                    mesh1.next = mesh;
                    mesh.prev = mesh1;
                    break;
                }

                mesh1 = next;
            }
        }
    }

    /**
     * Finds the object under a world x: the cell comes from cellAt, then the hit must fall within
     * 8 units of the object's span.
     */
    public static final Block getObjectAt(int markerX) {
        if (markerX < -3072 || markerX > 3072) {
            return null;
        }

        int ix = WormsCanvas.cellAt(markerX);

        if (ix < 0 || ix >= 48) {
            return null;
        }

        Block obj = cellObjects[ix];

        if (obj == null) {
            return null;
        }

        int startX = obj.startX;
        int width = obj.width;
        // With startX 100 and width 64, x values from 92 to 172 hit.
        return markerX >= startX - 8 && markerX <= startX + 8 + width ? obj : null;
    }

    public static final Block getObjectInCell(int cellIndex) {
        if (cellIndex < 0 || cellIndex >= 48) {
            return null;
        }

        return cellObjects[cellIndex];
    }

    /**
     * Out-of-range positions report a flat slope of 0.
     */
    public static final int getSlopeAt(int nx) {
        if (nx < -3072 || nx > 3072) {
            return 0;
        }

        int gx = WormsCanvas.cellAt(nx);
        return getSlope(gx);
    }

    public static final int getSlope(int gx) {
        if (gx < 0 || gx >= 48) {
            return 0;
        }

        return cellSlopes[gx];
    }

    /**
     * Stores the angle of the line from the cell's left height to its right height, across 128
     * units, minus 90, so that a level cell gives the value that angleBetween returns for a flat
     * line, less 90.
     */
    private static int updateSlope(int gx) {
        int limit = getHeight(gx);
        int baseY = getHeight(gx + 1);
        cellSlopes[gx] = (byte) (WormsCanvas.angleBetween(0, limit, 128, baseY) - 90);
        return cellSlopes[gx];
    }

    /**
     * Repaints the whole terrain minimap from heights and states; a column is terrain colour up to
     * its height, with a 2-pixel surface line on top.
     */
    public static final void redrawMinimap() {
        minimapGraphics.setColor(0);
        minimapGraphics.fillRect(0, 0, imageWidth, imageHeight);

        for (int cellIdx = 0; cellIdx < 48; cellIdx++) {
            int cellType = getCellState(cellIdx);

            // A blocked cell keeps state 0, so it is drawn with the type-1 colour pair instead.
            if (cellType == 0 && blocked[cellIdx]) {
                cellType = 1;
            }

            int topLimit = getHeight(cellIdx) / 100;

            if (WormsCanvas.landscapeMode) {
                minimapGraphics.setColor(colors[cellType << 1]);
                minimapGraphics.fillRect(cellIdx * 2, 20 - topLimit * 1, 2, topLimit * 1);
                minimapGraphics.setColor(colors[(cellType << 1) + 1]);
                minimapGraphics.fillRect(cellIdx * 2, 20 - topLimit * 1, 2, 2);
            } else {
                minimapGraphics.setColor(colors[cellType << 1]);
                minimapGraphics.fillRect(20 - topLimit * 1, (48 - cellIdx) * 2, topLimit * 1, 2);
                minimapGraphics.setColor(colors[(cellType << 1) + 1]);
                minimapGraphics.fillRect(20 - topLimit * 1, (48 - cellIdx) * 2, 2, 2);
            }
        }
    }

    /**
     * Rebuilds the terrain from a stream after clearing occupants and ramps; any exception is
     * printed and leaves the terrain partly loaded.
     */
    public final void readState(DataInputStream dis) {
        try {
            reset();
            // After the count and one skipped byte, the loop reads (count - 1) / 3 triples of
            // unused byte, height row and state; a count of 148 gives 49 entries, for cells 0 to
            // 47 plus the right edge at index 48.
            int b = dis.readInt();
            b--;
            dis.readByte();

            for (int posIdx = 0; posIdx < b / 3; posIdx++) {
                dis.readByte();
                // Rows count down from the top of a 20-row grid, and each row is 100 height units,
                // so a byte of 5 gives height 1500.
                int h = 20 - dis.readByte();
                byte s = dis.readByte();

                // Index 48 only moves the right edge of cell 47 through setCellHeight;
                // setCellState ignores it.
                if (posIdx <= 48) {
                    if (posIdx < 48) {
                        if (s == 1) {
                            blocked[posIdx] = true;
                            s = 0;
                        } else {
                            blocked[posIdx] = false;
                        }
                    }

                    // The sprite is placed using the old height, and the setCellHeight call below
                    // re-snaps its y to the new ground.
                    if (s == 3 && posIdx < 48) {
                        setCellState(posIdx, 0);
                        int cellX = posIdx * 128 - 3072 + 64;
                        cellSprites[posIdx].setPosition(cellX, getHeightAt(cellX), -100);
                    }

                    setCellState(posIdx, s);
                    setCellHeight(posIdx, h * 100);

                    if (s == 2 && posIdx < 48) {
                        recordWaterCell(posIdx);
                    }
                }
            }

            // Re-applies the top textures once every height is known, because the choice between
            // ids 1, 2, 3 and 7 depends on the next cell's height.
            for (int i = 0; i < 48; i++) {
                if (cellStates[i] == 0) {
                    setCellTexture(i, 2, 1);
                } else if (cellStates[i] == 3) {
                    setCellTexture(i, 2, 5);
                }
            }

            updateBuffers();
            redrawMinimap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Texture coordinates change only when advanceAnimation steps, so buffers are re-uploaded only
     * then.
     */
    public final void update() {
        boolean needsRefresh = advanceAnimation();

        for (int rampIdx = heightRamps.length - 1; rampIdx >= 0; rampIdx--) {
            ValueRamp ramp = heightRamps[rampIdx];

            if (ramp.active) {
                ramp.tick();
            }
        }

        if (needsRefresh) {
            updateBuffers();
        }
    }

    public final void recordWaterCell(int gx) {
        // Takes the next free triple; state 2 starts the frames at 9 and 12, and any other state
        // leaves whatever bytes were in the slot.
        int wi = waterCellCount++ * 3;

        switch (cellStates[gx]) {
            case 2: {
                waterCells[wi + 1] = 9;
                waterCells[wi + 2] = 12;
                break;
            }

            default:
                break;
        }

        waterCells[wi] = (byte) gx;
    }

    /**
     * Marks the ground at a world x with state 3 and shows its sprite at the cell centre, unless
     * the cell is steep (|slope| of 65 or more) or water. In those two cases the particle argument
     * is 0 instead of 2.
     */
    public final void applyDamage(int worldX, int dir, int mag, boolean dead) {
        int colIndex = WormsCanvas.cellAt(worldX);

        if (colIndex >= 0 && colIndex < 48) {
            int newState = 2;

            if (Math.abs(getSlope(colIndex)) >= 65 || getCellState(colIndex) == 2) {
                newState = 0;
            } else {
                setCellState(colIndex, 3);
                int texX = colIndex * 128 - 3072 + 64;
                cellSprites[colIndex].setPosition(texX, getHeightAt(texX), -100);
            }

            if (dead) {
                WormsCanvas.spawnParticles(10, newState, worldX, dir, -10, 10, 10, 50, true, true);
            }
        }
    }

    public static final void clearObject(int cellIndex, Block clearedObject) {
        minimapGraphics.setColor(0);
        cellObjects[cellIndex] = null;
        // Clears the 6 pixel rows just above the object's base row, which covers the 4-row marker
        // that drawObject paints above the surface.
        int topRow = 20 - clearedObject.baseY / 100;

        if (WormsCanvas.landscapeMode) {
            minimapGraphics.fillRect(cellIndex * 2, (topRow - 4 - 2) * 1, 2, 6);
        } else {
            minimapGraphics.fillRect((topRow - 4 - 2) * 1, (48 - cellIndex) * 2, 6, 2);
        }
    }

    /**
     * Writes the object into every cell it spans, the span being entry 5 of its kind's 12-entry
     * row in Block.kindTable. A 4-pixel marker is painted above each cell's surface: grey for kind
     * 7, otherwise blue for team 0 and dark red for other teams.
     */
    public static final void drawObject(int gx, Block placedObject, int team) {
        if (placedObject.kind == 7) {
            minimapGraphics.setColor(0x8a837e);
        } else if (team == 0) {
            minimapGraphics.setColor(0x66ff);
        } else {
            minimapGraphics.setColor(0x990000);
        }

        for (int c = gx; c < gx + Block.kindTable[placedObject.kind * 12 + 5]; c++) {
            cellObjects[c] = placedObject;
            int barWidth = 20 - getHeight(c) / 100;

            if (WormsCanvas.landscapeMode) {
                minimapGraphics.fillRect(c * 2, (barWidth - 4) * 1, 2, 4);
            } else {
                minimapGraphics.fillRect(barWidth * 1 - 4, (48 - c) * 2, 4, 2);
            }
        }
    }

    /**
     * Clears occupants, objects, worm counts, ramps and water records; cellStates and blocked are
     * left for readState to overwrite.
     */
    public final void reset() {
        for (int rampIdx = heightRamps.length - 1; rampIdx >= 0; rampIdx--) {
            heightRamps[rampIdx].active = false;
        }

        waterCellCount = 0;

        for (int col = 48 - 1; col >= 0; col--) {
            cellObjects[col] = null;
            wormCounts[col] = 0;
            cellLists[col] = null;
        }
    }

    /**
     * When all 12 ramps are busy the change is dropped.
     */
    public final void onHeightChange(int worldX, int value) {
        System.out.println("height change at " + worldX);

        for (int rampIdx = heightRamps.length - 1; rampIdx >= 0; rampIdx--) {
            ValueRamp ramp = heightRamps[rampIdx];

            if (!ramp.active) {
                ramp.start(worldX, value);
                break;
            }
        }
    }

    /**
     * Steps the water frames on every third call (the counter runs 1, 2, then 3 resets it) and
     * returns true only on those calls.
     */
    public final boolean advanceAnimation() {
        tickCounter++;

        if (tickCounter > 2) {
            tickCounter = 0;

            for (int col = waterCellCount - 1; col >= 0; col--) {
                byte gx = waterCells[col * 3];
                waterCells[col * 3 + 1]++;
                waterCells[col * 3 + 2]++;

                // Frames cycle 9, 10, 11 on the top strip and 12, 13, 14 on the front face;
                // reaching 12 or 15 wraps them back.
                switch (waterCells[col * 3 + 1]) {
                    case 12:
                        waterCells[col * 3 + 1] = 9;
                        break;

                    default:
                        break;
                }

                switch (waterCells[col * 3 + 2]) {
                    case 15:
                        waterCells[col * 3 + 2] = 12;
                        break;

                    default:
                        break;
                }

                // The surface band is set to id 15 again on each step, which picks a fresh random
                // 8-texel slice in setCellTexture.
                setCellTexture(gx, 2, waterCells[col * 3 + 1]);
                setCellTexture(gx, 1, 15);
                setCellTexture(gx, 0, waterCells[col * 3 + 2]);
            }

            return true;
        }

        return false;
    }

    /**
     * Interpolates linearly between the cell's left edge height (vertex 4 y) and right edge height
     * (vertex 6 y).
     */
    public static final int getHeightAt(int nx) {
        if (nx < -3072 || nx > 3072) {
            return 0;
        }

        nx += 3072;
        int cellIdx = nx / 128;

        if (cellIdx >= 48) {
            return 0;
        }

        int vbase = cellIdx * 12 * 3;
        short y0 = instance.positions[vbase + 13];
        short y1 = instance.positions[vbase + 19];
        int dy = y1 - y0;
        int t = nx % 128;
        // With a left height of 1000, a right height of 1400 and x 64 into the cell, this adds 64
        // * 400 / 128 = 200, giving 1200.
        int blocker = t * dy / 128;
        return y0 + blocker;
    }

    /**
     * Returns the left edge height of cell gx from vertex 4 y, or 0 outside 0 to 48.
     */
    public static final int getHeight(int gx) {
        if (gx < 0 || gx > 48) {
            return 0;
        }

        // Past the last cell, use the right-hand edge height of cell 47.
        return gx >= 48 ? instance.positions[1711] : instance.positions[gx * 12 * 3 + 4 * 3 + 1];
    }

    /**
     * Outside 0 to 48 the state is 5, which matches none of the states handled in setCellState,
     * and index 48 reuses cell 47.
     */
    public static final int getCellState(int gx) {
        if (gx < 0 || gx > 48) {
            return 5;
        }

        return gx == 48 ? cellStates[47] : cellStates[gx];
    }

    public static final int getCellStateAt(int nx) {
        if (nx < -3072 || nx > 3072) {
            return 5;
        }

        int colIndex = WormsCanvas.cellAt(nx);
        return cellStates[colIndex];
    }

    /**
     * Stores the state and retextures the cell: state 0 gives a slope-aware top, the fixed band
     * and a front face that depends on blocked; state 3 and 4 retexture only the top; state 2 sets
     * the first water frames. Other states change no texture.
     */
    public final void setCellState(int cellIdx, int state) {
        if (cellIdx >= 48 || cellIdx < 0) {
            return;
        }

        cellStates[cellIdx] = (byte) state;

        switch (state) {
            case 0: {
                if (blocked[cellIdx]) {
                    setCellTexture(cellIdx, 2, 1);
                    setCellTexture(cellIdx, 1, -1);
                    setCellTexture(cellIdx, 0, 0);
                } else {
                    setCellTexture(cellIdx, 2, 1);
                    setCellTexture(cellIdx, 1, -1);
                    setCellTexture(cellIdx, 0, 8);
                }

                break;
            }

            case 3: {
                setCellTexture(cellIdx, 2, 5);
                break;
            }

            case 2: {
                setCellTexture(cellIdx, 2, 9);
                setCellTexture(cellIdx, 1, 15);
                setCellTexture(cellIdx, 0, 12);
                break;
            }

            case 4:
                setCellTexture(cellIdx, 2, 6);
                break;

            default:
                break;
        }
    }

    /**
     * Sets cell cellIndex's left edge to height h, with the surface band's lower edge at h - 40.
     * Index 48 only moves the right edge of cell 47.
     */
    public final void setCellHeight(int cellIndex, int h) {
        int base = cellIndex * 12 * 3;
        int o = h - 40;

        if (cellIndex < 48) {
            // Vertex 0 and vertex 5 are the band's lower edge, and vertices 4, 8 and 9 are the
            // left top edges of the band and of the top quad.
            positions[base + 1] = (short) o;
            positions[base + 5 * 3 + 1] = (short) o;
            positions[base + 4 * 3 + 1] = (short) h;
            positions[base + 8 * 3 + 1] = (short) h;
            positions[base + 9 * 3 + 1] = (short) h;
        }

        // The previous cell's right-hand edge shares this height.
        if (cellIndex > 0) {
            positions[base - 5] = (short) h;
            positions[base - 2] = (short) h;
            positions[base - 5 - 3 * 4] = (short) h;
            positions[base - 5 - 3 * 3] = (short) o;
            positions[base - 5 - 3 * 8] = (short) o;
        }

        int texture;

        // The cell on the left changed shape, so its slope and its ground texture are recomputed,
        // switching to id 7 on both top and band when steeper than 65.
        if (cellIndex > 0) {
            texture = cellStates[cellIndex - 1];

            if (texture == 0) {
                if (Math.abs(updateSlope(cellIndex - 1)) > 65) {
                    setCellTexture(cellIndex - 1, 2, 7);
                    setCellTexture(cellIndex - 1, 1, 7);
                } else {
                    setCellTexture(cellIndex - 1, 2, 1);
                }
            }
        }

        if (cellIndex < 48) {
            texture = cellStates[cellIndex];

            if (texture == 0) {
                setCellTexture(cellIndex, 2, 1);
            } else if (texture == 3) {
                setCellTexture(cellIndex, 2, 5);
            } else if (texture == 4) {
                setCellTexture(cellIndex, 2, 6);
            }
        }

        if (cellIndex < 48) {
            updateSlope(cellIndex);
            cellOffsets[cellIndex] = (short) (-(positions[base + 3 * 6 + 1] - h));
        }

        if (cellIndex > 0) {
            updateSlope(cellIndex - 1);
        }

        // Cells gx - 1 and gx are refreshed: sprites follow the ground, crates land, graves in
        // state 12 are snapped back, and worms take the new tilt and check whether they fall.
        for (int gx = cellIndex - 1; gx < cellIndex + 1; gx++) {
            if (gx >= 0 && gx < 48) {
                cellSprites[gx].y = getHeightAt(cellSprites[gx].x);

                for (Mesh mesh = cellLists[gx]; mesh != null; mesh = mesh.next) {
                    if (mesh instanceof Crate) {
                        ((Crate) mesh).land();
                    } else if (mesh instanceof WormSprite) {
                        WormSprite worm = (WormSprite) mesh;

                        if (worm.state == 12) {
                            System.out.println("snapped grave");
                            worm.resetGrave();
                            worm.refreshPlacement();
                        }

                        worm.tilt = getSlope(gx);
                        worm.checkSlopeFall();
                    }
                }
            }
        }

        // Widens the camera bounds to include the new height plus 100 at the cell's left edge.
        int cellStartX = cellIndex * 128 - 3072;
        CameraController.expandBounds(cellStartX, h + 100, cellStartX, h);
    }

    /**
     * Advances marked cells over [startGx, endGx): state 3 becomes 4 and 4 becomes 0, and each
     * cell is visited once, so a 3 never reaches 0 in one call.
     */
    public final void swapMarkedStates(int startGx, int endGx) {
        for (int gx = startGx; gx < endGx; gx++) {
            byte state = cellStates[gx];

            if (state == 3) {
                setCellState(gx, 4);
            } else if (state == 4) {
                setCellState(gx, 0);
            }
        }
    }

    /**
     * Rewrites the 8 texture shorts of one quad (strip 0 front, 1 band, 2 top) from atlas tile
     * texId, with a one-texel inset.
     */
    public final void setCellTexture(int cellIdx, int stripIdx, int texId) {
        // Id 1 becomes 7 on steep cells, 2 when the next cell is higher, or 3 when it is lower;
        // cell 47 has no neighbour to compare, so it keeps 1 unless steep.
        if (texId == 1) {
            if (Math.abs(updateSlope(cellIdx)) > 65) {
                texId = 7;
            } else {
                int previousHeight = getHeight(cellIdx);

                if (cellIdx < 48 - 1) {
                    int j = getHeight(cellIdx + 1);

                    if (j > previousHeight) {
                        texId = 2;
                    } else if (j < previousHeight) {
                        texId = 3;
                    }
                }
            }
        } else if (texId == 5 || texId == 6) {
            if (Math.abs(updateSlope(cellIdx)) > 65) {
                texId = 7;
            }
        }

        // v1 and v2 bound the vertical range inside the tile, which by default is the full
        // texHeight.
        int v1 = 0;
        int v2 = texHeight;
        int vbase = cellIdx * 3 * 8;
        int vindex = vbase + stripIdx * 8;
        int colIdx = texId % flags;
        int rowIdx = texId / flags;

        // Id 15 shows a random 8-texel-tall slice, id 7 on the band runs v from 8 down to 0 and so
        // flips it, and id 8 on the top uses only the upper 32 texels.
        if (texId == 15) {
            v1 = WormsCanvas.randomInt(7) * 8;
            v2 = 8;
        } else if (texId == 7 && stripIdx == 1) {
            v1 = 8;
            v2 = 0;
        } else if (texId == 8 && stripIdx == 2) {
            v2 = 32;
        } else if (texId == -1 && stripIdx == 1) {
            // Id -1 on the band ignores the tile maths and uses tile column 3, row 3, texels 56 to
            // 64.
            rowIdx = 3;
            colIdx = 3;
            v1 = 56;
            v2 = 64;
        }

        texCoords[vindex++] = (short) (colIdx * this.texWidth + 1);
        texCoords[vindex++] = (short) (rowIdx * texHeight + v1 + 1);
        texCoords[vindex++] = (short) (colIdx * this.texWidth + 1);
        texCoords[vindex++] = (short) (rowIdx * texHeight + v2 - 1);
        texCoords[vindex++] = (short) ((colIdx + 1) * this.texWidth - 1);
        texCoords[vindex++] = (short) (rowIdx * texHeight + v1 + 1);
        texCoords[vindex++] = (short) ((colIdx + 1) * this.texWidth - 1);
        texCoords[vindex] = (short) (rowIdx * texHeight + v2 - 1);
    }
}
