package worms;

import javax.microedition.m3g.Texture2D;

/** A fort structure standing on one or more landscape cells. */
public final class Block extends Mesh
{
    // 12 values per kind: hit points, width, height (where worms stand), slant of the sides,
    // texture frame, cells wide, kind that must stand before this one can be built (-1 none), unused
    public static final int[] kindTable =
    {
        60000,  224, 160, 16, 0, 2, -1, 0, 0, 0, 0, 0,   // 0 keep
        90000,  224, 200, 24, 1, 2,  0, 0, 0, 0, 0, 0,   // 1 tower
        120000, 352, 240, 32, 2, 3,  1, 0, 0, 0, 0, 0,   // 2 castle
        40000,   96, 120,  8, 3, 1,  0, 0, 0, 0, 0, 0,   // 3 windmill, not built: counter 3 is the build of the turn
        50000,  224, 140, 16, 4, 2,  1, 0, 0, 0, 0, 0,   // 4 hospital
        50000,  224, 140, 16, 5, 2,  1, 0, 0, 0, 0, 0,   // 5 workshop
        50000,  224, 140, 16, 6, 2,  2, 0, 0, 0, 0, 0,   // 6 laboratory
        1000000, 96, 200,  0, 7, 1, -1, 0, 0, 0, 0, 0,   // 7 stone
    };

    public int kind, width, height, slant, topWidth, topOffset, startX, baseY, owner, hitPoints, level, offset, cells;

    public Block(Texture2D texture, int kind, int owner)
    {
        super(texture, 64, 64, 256, null);
        this.kind = kind;
        this.owner = owner;
        // Each kind's row starts at kind * 12; kinds past 7 run off the table.
        hitPoints = kindTable[kind * 12];
        width = kindTable[kind * 12 + 1];
        height = topOffset = kindTable[kind * 12 + 2];
        slant = kindTable[kind * 12 + 3];
        // The top edge is narrowed by the slant on both sides, e.g. castle 352 - 2 * 32 = 288.
        topWidth = width - (slant << 1);
        cells = kindTable[kind * 12 + 5];
        vertexCount = 1;
        // quadTotal is only raised here.
        WormsCanvas.quadTotal += vertexCount;
        indices = new int[] {4};
        // front face: bottom left, top left, bottom right, top right
        positions = new short[] {0, 0, 0, (short) slant, (short) height, 0, (short) width, 0, 0, (short) (slant + topWidth), (short) height, 0};
        int frame = kindTable[kind * 12 + 4];
        // Frames sit four to a row in 64-pixel tiles: frame 6 gives u 128, v 64. Using 63 keeps
        // coordinates inside the tile.
        int u = (frame & 3) * 64, v = (frame >> 2) * 64;
        texCoords = new short[] {(short) u, (short) (v + 63), (short) u, (short) v, (short) (u + 63), (short) (v + 63), (short) (u + 63), (short) v};
        buildBuffers();
    }

    /** A column of the kind's row in kindTable. */
    public static final int blockScale(int kind, int column)
    {
        return kindTable[kind * 12 + column];
    }

    /** Flags of the cells from cell on that a structure of the given width would cover:
     *  1 usable, 2 a worm stands there, 4 damaged ground. */
    public static final int getCellFlags(int cell, int cells, Block ignore)
    {
        // A span starting below 0 or reaching past cell 47 reports 0, so it is never usable; e.g.
        // 3 cells from cell 46.
        if (cell < 0 || cell + cells > 48)
            return 0;
        int flags = 1;
        for (int c = cell; c < cell + cells; c++)
        {
            Block b = Landscape.getObjectInCell(c);
            if ((b != null && b != ignore) || Landscape.blocked[c] || Landscape.getCellState(c) == 2)
                flags &= ~1;
            if (Landscape.wormCounts[c] > 0)
                flags |= 2;
            if (Landscape.getCellState(c) == 3 || Landscape.getCellState(c) == 4)
                flags |= 4;
        }
        return flags;
    }

    /** Puts the structure on the cells from cell on. */
    public final void place(int cell)
    {
        // Pulls the structure back so its last cell is 47.
        if (cell + cells > 48)
            cell = 48 - cells;
        moveTo(cell);
        startX = x;
        baseY = y;
        // Walks the cells after the first and drops the base to the lowest ground under the
        // structure.
        for (int c = cell + cells; --c > cell;)
            if (Landscape.getHeight(c) < baseY)
                baseY = y = Landscape.getHeight(c);
        offset = topOffset;
        z = -60;
        Landscape.drawObject(cell, this, owner);
    }

    /** Moves a structure that is being placed one cell left (2) or right (3). */
    public final void setState(int dir)
    {
        int cell = level + (dir == 2 ? -1 : 1);
        // Moves only when every target cell is usable; otherwise it stays put.
        if ((getCellFlags(cell, cells, null) & 1) == 1)
            moveTo(cell);
    }

    /** Centres the structure on the cells from cell on, standing on the ground of the first. */
    private void moveTo(int cell)
    {
        level = cell;
        // Cells are 128 wide with cell 0 at -3072, and the structure is centred: a 224-wide keep
        // on 2 cells sits 16 in.
        x = cell * 128 - 3072 + ((cells * 128 - width) >> 1);
        y = Landscape.getHeight(cell);
    }

    /** Takes the damage of a weapon type; returns true while the structure still stands. */
    public final boolean damage(int type)
    {
        // Once destroyed, no more damage and no second removal.
        if (hitPoints <= 0)
            return false;
        // Damage is column 14 of the weapon's row; negative types use their absolute value.
        hitPoints -= Shot.getTypeValue(type < 0 ? -type : type, 14);
        if (hitPoints > 0)
            return true;
        for (int c = level + cells; --c >= level;)
            Landscape.clearObject(c, this);
        WormsCanvas.removeObject(this);
        return false;
    }
}
