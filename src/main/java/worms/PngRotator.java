/*
 * Turns a PNG image a quarter turn by editing its bytes directly, then rewrites its Adler-32 and
 * CRC-32 checksums. The pixel code expects a single stored zlib block with one byte per pixel and
 * a filter byte before each row. Each row therefore takes width + 1 bytes, after 7 bytes of zlib
 * and block headers. findChunk and findChunkLength walk the chunk list from offset 8, past the
 * signature. rotated copies and resizes non-square images and hands square ones to rotateSquare,
 * which swaps pixels in place; both finish with writeAdler over the pixel bytes and then writeCrc
 * over the chunk type and data.
 */
package worms;

public final class PngRotator
{

    private static int crcTable[] = new int[256];
    private static boolean crcReady = false;


    // Rotates the pixel data of a square image in place, four pixels at a time, then rewrites the checksums
    public static final void rotateSquare(byte png[])
    {
        // +8 skips the chunk's length and type fields to reach width and height, each stored
        // big-endian.
        int chunkStart = findChunk(png, 0x49484452, 8) + 8;
        int width = ((png[chunkStart] & 0xff) << 24) + ((png[chunkStart + 1] & 0xff) << 16) + ((png[chunkStart + 2] & 0xff) << 8) + (png[chunkStart + 3] & 0xff);
        int height = ((png[chunkStart + 4] & 0xff) << 24) + ((png[chunkStart + 5] & 0xff) << 16) + ((png[chunkStart + 6] & 0xff) << 8) + (png[chunkStart + 7] & 0xff);
        int dataChunkStart = findChunk(png, 0x49444154, 8);
        dataChunkStart += 4;
        dataChunkStart += 4;
        // This skips the length, type and 7 header bytes; the +1 below also skips the first row's
        // filter byte.
        dataChunkStart += 7;
        int topLeft = dataChunkStart + 1;
        int bottomLeft = topLeft + (height - 1) * (width + 1);
        int bottomRight = bottomLeft + (width - 1);
        int topRight = topLeft + (width - 1);

		int i;
        // Each pass turns one ring. The four corners advance along the top row, up the left
        // column, left along the bottom row and down the right column, so top-row values move to
        // the left column and the top-left corner ends at bottom-left. A ring of side n = height -
        // 2*yi takes n - 1 steps.
        for(int yi = 0; yi < (height >> 1); yi++)
        {
            for(i = yi; ++i < height - yi;)
            {
                byte temp = png[topRight];
                png[topRight] = png[bottomRight];
                png[bottomRight] = png[bottomLeft];
                png[bottomLeft] = png[topLeft];
                png[topLeft] = temp;
                topLeft++;
                bottomLeft -= width + 1;
                bottomRight--;
                topRight += width + 1;
            }

            // topLeft now stands at the ring's top-right corner, and adding 3 + 2*yi takes it one
            // row down and one column in. For example, with width 4 it goes from offset 3 to
            // offset 6, which is row 1, column 1.
            topLeft += 3 + (yi << 1);
            topRight = topLeft + (width - 3 - (yi << 1));
            bottomRight -= 3 + (yi << 1);
            bottomLeft = bottomRight - (width - 3 - (yi << 1));
        }

        // dataSize leaves out the 7 header bytes and the 4-byte Adler-32 trailer, keeping the
        // pixel and filter bytes.
        int dataSize = findChunkLength(png, 0x49444154, 8);
        dataSize -= 7;
        dataSize -= 4;
        writeAdler(png, dataChunkStart, dataSize);
        // This steps back to the chunk type field; the CRC covers 4 type bytes, 7 header bytes,
        // the data and the Adler-32 value.
        dataChunkStart -= 7;
        dataChunkStart -= 4;
        writeCrc(png, dataChunkStart, 11 + dataSize + 4);
    }

    // Returns a copy of the image with width and height swapped and the pixel data rearranged to match
    public static final byte[] rotated(byte png[])
    {
        int headerChunkStart = findChunk(png, 0x49484452, 8);
        int headerChunkLength = findChunkLength(png, 0x49484452, 8);
        int idx = headerChunkStart;
        idx += 8;
        int width = ((png[idx] & 0xff) << 24) + ((png[idx + 1] & 0xff) << 16) + ((png[idx + 2] & 0xff) << 8) + (png[idx + 3] & 0xff);
        int height = ((png[idx + 4] & 0xff) << 24) + ((png[idx + 5] & 0xff) << 16) + ((png[idx + 6] & 0xff) << 8) + (png[idx + 7] & 0xff);
        if(width == height)
        {
            byte pngFixed[] = new byte[png.length];
            System.arraycopy(png, 0, pngFixed, 0, pngFixed.length);
            rotateSquare(pngFixed);
            return pngFixed;
        }
        // The turned image has width rows of height + 1 bytes instead of height rows of width + 1,
        // so the file grows by width - height; a 4×2 image goes from 10 to 12 pixel bytes.
        byte newPng[] = new byte[png.length + (width - height)];
        int dataChunkStart = findChunk(png, 0x49444154, 8);
        // The bytes before the data chunk are copied unchanged, so the data chunk starts at the
        // same offset in both arrays.
        System.arraycopy(png, 0, newPng, 0, dataChunkStart);
        idx = headerChunkStart;
        idx += 8;
        newPng[idx] = (byte)(height >> 24);
        newPng[idx + 1] = (byte)(height >> 16);
        newPng[idx + 2] = (byte)(height >> 8);
        newPng[idx + 3] = (byte)height;
        newPng[idx + 4] = (byte)(width >> 24);
        newPng[idx + 5] = (byte)(width >> 16);
        newPng[idx + 6] = (byte)(width >> 8);
        newPng[idx + 7] = (byte)width;
        // The header CRC covers the chunk's type and data, so it starts 4 bytes back, at the type
        // field.
        idx -= 4;
        writeCrc(newPng, idx, headerChunkLength + 4);
        int dataChunkLength = findChunkLength(png, 0x49444154, 8);
        dataChunkLength += width - height;
        newPng[idx = dataChunkStart] = (byte)(dataChunkLength >> 24);
        newPng[idx + 1] = (byte)(dataChunkLength >> 16);
        newPng[idx + 2] = (byte)(dataChunkLength >> 8);
        newPng[idx + 3] = (byte)dataChunkLength;
        idx += 4;
        // These are the same four type bytes the search looks for.
        newPng[idx] = 73;
        newPng[idx + 1] = 68;
        newPng[idx + 2] = 65;
        newPng[idx + 3] = 84;
        idx += 4;
        dataChunkLength -= 7;
        dataChunkLength -= 4;
        // A two-byte zlib header comes first, then a stored final block. Its 16-bit length is
        // written low byte first and followed by its one's complement, 65535 - length.
        newPng[idx] = 120;
        newPng[idx + 1] = -38;
        newPng[idx + 2] = 1;
        newPng[idx + 3] = (byte)dataChunkLength;
        newPng[idx + 4] = (byte)(dataChunkLength >> 8);
        newPng[idx + 5] = (byte)(65535 - dataChunkLength);
        newPng[idx + 6] = (byte)(65535 - dataChunkLength >> 8);
        idx += 7;
        // This skips the first output row's filter byte, which the new array already holds as
        // zero.
        idx++;
        // The source starts at the last pixel of the first row. Each output row reads one source
        // column from top to bottom, right column first, so output row r is source column width -
        // 1 - r.
        int sourceOffset = idx + width - 1;
        for(int column = width; --column >= 0;)
        {
            for(int row = height; --row >= 0;)
            {
                newPng[idx] = png[sourceOffset];
                idx++;
                sourceOffset += width + 1;
            }

            // This zero is the filter byte of the next output row; after the last row it lands on
            // the Adler-32 slot, which writeAdler overwrites.
            newPng[idx] = 0;
            idx++;
            // After height steps of width + 1, this returns to the top row, one column to the
            // left.
            sourceOffset -= height * (width + 1) + 1;
        }

        int adlerIdx = dataChunkStart;
        adlerIdx += 4;
        adlerIdx += 4;
        adlerIdx += 7;
        writeAdler(newPng, adlerIdx, dataChunkLength);
        adlerIdx -= 7;
        adlerIdx -= 4;
        writeCrc(newPng, adlerIdx, 11 + dataChunkLength + 4);
        // Copies every chunk after the old data chunk, whose size is taken from the pixel count,
        // to just after the new data chunk's CRC.
        System.arraycopy(png, dataChunkStart + 4 + 4 + 7 + (width + 1) * height + 4 + 4, newPng, adlerIdx + 4 + 4 + 7 + dataChunkLength + 4, png.length - (dataChunkStart + 4 + 4 + 7 + (width + 1) * height + 4 + 4));
        return newPng;
    }

    /**
     * Returns the offset of the matching chunk's length field, or -1 once the walk passes the end.
     * Each step skips 4 length bytes, 4 type bytes, the data and 4 CRC bytes.
     */
    public static final int findChunk(byte png[], int chunkType, int offset)
    {
        int pngOffset = offset;
        int usedOffset = 0;
        boolean chunkFound = false;
        do
        {
            int chunkLength = ((png[pngOffset] & 0xff) << 24) + ((png[pngOffset + 1] & 0xff) << 16) + ((png[pngOffset + 2] & 0xff) << 8) + (png[pngOffset + 3] & 0xff);
            int type = ((png[pngOffset + 4] & 0xff) << 24) + ((png[pngOffset + 5] & 0xff) << 16) + ((png[pngOffset + 6] & 0xff) << 8) + (png[pngOffset + 7] & 0xff);
            if(type == chunkType)
            {
                chunkFound = true;
            } else
            {
                pngOffset += 8;
                pngOffset += chunkLength;
                pngOffset += 4;
            }
        } while((!chunkFound) && pngOffset < png.length);
        if(pngOffset < png.length)
            return pngOffset;
        else
            return -1;
    }

    /**
     * Walks the chunks the same way as findChunk but returns the data length instead of the
     * offset.
     */
    public static final int findChunkLength(byte data[], int chunkType, int offset)
    {
        int offsetCopy = offset;
        int usedOffset = 0;
        boolean chunkFound = false;
		int chunkLength;
        do
        {
             chunkLength = ((data[offsetCopy] & 0xff) << 24) + ((data[offsetCopy + 1] & 0xff) << 16) + ((data[offsetCopy + 2] & 0xff) << 8) + (data[offsetCopy + 3] & 0xff);
            int type = ((data[offsetCopy + 4] & 0xff) << 24) + ((data[offsetCopy + 5] & 0xff) << 16) + ((data[offsetCopy + 6] & 0xff) << 8) + (data[offsetCopy + 7] & 0xff);
            if(type == chunkType)
            {
                chunkFound = true;
            } else
            {
                offsetCopy += 8;
                offsetCopy += chunkLength;
                offsetCopy += 4;
            }
        } while((!chunkFound) && offsetCopy < data.length);
        if(offsetCopy < data.length)
            return chunkLength;
        else
            return -1;
    }

    /**
     * Builds the CRC-32 lookup table for the reflected polynomial 0xedb88320; writeCrc builds it
     * on first use.
     */
    private static void buildCrcTable()
    {
		int iteration;
        for(int index = 256; --index >= 0;)
        {
            long crc = index;
            for(iteration = 0; iteration < 8; iteration++)
                if((crc & 1L) != 0L)
                    crc = 0xedb88320L ^ crc >> 1;
                else
                    crc >>= 1;

            crcTable[index] = (int)crc;
        }

        crcReady = true;
    }

    public static final void writeCrc(byte png[], int offset, int length)
    {
        // Standard CRC-32: start with all ones, fold each byte through the table, then invert. The
        // result is stored big-endian right after the covered bytes.
        long crc = 0xffffffffL;
        if(!crcReady)
            buildCrcTable();
        for(int index = 0; index < length; index++)
        {
            int temp = (int)((crc ^ (long)(png[offset + index] & 0xff)) & 255L);
            long temp2 = crcTable[temp] & 0xffffffffL;
            crc = (crc >> 8) ^ temp2;
        }

        crc ^= 0xffffffffL;
        png[offset + length] = (byte)(int)(crc >> 24);
        png[offset + length + 1] = (byte)(int)(crc >> 16);
        png[offset + length + 2] = (byte)(int)(crc >> 8);
        png[offset + length + 3] = (byte)(int)crc;
    }

    public static final void writeAdler(byte png[], int offset, int length)
    {
        // Adler-32 with modulus 65521: a sums the bytes starting from 1, and b sums each value of
        // a. The result, b << 16 plus a, is stored big-endian after the bytes; a single byte 1
        // gives a = 2, b = 2, which is 0x00020002.
        int a = 1;
        int b = 0;
        for(int index = 0; index < length; index++)
        {
            a = (a + (png[offset + index] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }

        int adler = (b << 16) + a;
        png[offset + length] = (byte)(adler >> 24);
        png[offset + length + 1] = (byte)(adler >> 16);
        png[offset + length + 2] = (byte)(adler >> 8);
        png[offset + length + 3] = (byte)adler;
    }

    private PngRotator()
    {
    }

}
