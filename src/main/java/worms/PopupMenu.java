/*
 * Builds and draws one static popup menu from a flat tree: items holds labels and itemData holds
 * two bytes per entry, a kind and then a child count or action value. lastKey is the even itemData
 * offset of the current root, so entry k sits at offset 2k. load() installs the tree, and
 * keyPressed() or a submenu selection re-roots it, with collect() gathering the root's children
 * into visibleItems. handleKey() moves the cursor or acts on the chosen entry, and paint() draws
 * the visible entries in a bordered box that scrolls when too tall.
 */
package worms;

import javax.microedition.lcdui.Graphics;

public final class PopupMenu
{
    /**
     * Fixed once at class initialisation; it is the height limit beyond which the menu scrolls.
     */
    private static final int
        maxWidth = (WormsCanvas.screenWidth-(BitmapFont.charHeight<<1));
    public static int
        lastKey, itemCount, cursor, chosen;
    private static String
        title;
    /**
     * visibleItems stores entry indices (offset>>1) of the current menu, at most 21, each fitting
     * in a byte.
     */
    private static byte[]
        visibleItems, itemData;
    public static String[]
        items;
    public static boolean
        pressedDown;

    public static final void paint(Graphics g, int x, int y, int wx, int alx, int aly,
        int textAlign, int divHeight, BitmapFont font, int sidePadding)
    {
        int wmax = 0;
        if (title != null)
        {
            wmax = font.getStringWidth(title); // width of title string
        }

        for (int i=itemCount; --i>=0;)
        {
            int w;
            if ((w=font.getStringWidth(items[visibleItems[i]])) > wmax) // width of item's string
                wmax = w;
        }

        // These overrides shrink itemCount after the widths are measured, so the box still fits
        // hidden labels while rows and cursor movement are limited to the first entries.
        if ((WormsCanvas.gameState == 16 || WormsCanvas.gameState == 15) && WormsCanvas.bluetoothAvailable && lastKey==232)
            itemCount = 5;

        if (lastKey == 60)
            itemCount = 3;

        if (lastKey == 156)
            itemCount = 2;

        int divisionCount = itemCount; //number of items to display
        if (title != null) // if there is a title
            divisionCount++; // title takes up one division
        int height = divisionCount*divHeight+2+4; // the pixel height of the menu
        int width = wmax+4+4; // menu width = width of largest string plus padding
        if (width < wx) // never narrower than the given minimum width
        {
            width = wx;
        }
        int txi = 0, tyi = 0;
        boolean crop = false;
        int cropped = 0; // first visible item
        int bottomLeft = itemCount; // end of the visible items
        if (height > maxWidth)
        {
            height = maxWidth;
            crop = true;
            // Rows that fit in the clipped box, one fewer when storedRecord is set; the window
            // from cropped up to bottomLeft keeps the cursor on its last row, e.g. 4 rows and
            // cursor 6 show entries 3 to 6.
            int boxVisible = (height-2-4)/divHeight-1;
            if ( !WormsCanvas.storedRecord)
                boxVisible = (height-2-4)/divHeight;
            if (cursor >= boxVisible)
            {
                cropped = (cursor-boxVisible)+1;
                bottomLeft = cropped+boxVisible;
            } else
            {
                bottomLeft = boxVisible;
            }
        }
        if (BitmapFont.layoutDirection == 1)
        {
            int tempInt = y; // rotated screen: swap x & y
            y = x;
            x = tempInt;
        }
        switch (alx)
        {
            case 1:
            // Shift binds looser than minus, so this is (x-width)>>1: x 240 and width 100 give 70;
            // alignments not listed leave the box at 0.
            txi = x-width>>1;
            break;
            case 4:
            txi = 0;
            break;
            case 8:
            txi = x-width;
            break;
        }
        switch (aly)
        {
            case 2:
            tyi = y-height>>1;
            break;
            case 16:
            tyi = 0;
            break;
            case 32:
            tyi = y-height;
            break;
        }

        tyi -= 20;

        // In layout direction 1, y again holds the original y argument, and each rectangle is
        // drawn with axes swapped and its horizontal extent mirrored against y.
        if (BitmapFont.layoutDirection == 1)
            y = x;
        g.setColor(0xff0000); // red
        if (BitmapFont.layoutDirection == 1)
            g.fillRect(tyi, y-(txi+width), height, width);
        else g.fillRect(txi, tyi, width, height); //outline
        g.setColor(0x666666); // grey
        // Insetting by borderSize on every side leaves a 2-pixel red frame around the grey box.
        int borderSize = 2;
        int rectX = txi+borderSize;
        int rectY = tyi+borderSize;
        int rectWidth = width-(borderSize<<1);
        int rectHeight = height-(borderSize<<1);
        if (BitmapFont.layoutDirection == 1)
            g.fillRect(rectY, y-(rectX+rectWidth), rectHeight, rectWidth);
        else g.fillRect(rectX, rectY, rectWidth, rectHeight);
        // Image 26 marks more entries above, and drawn with Sprite transform 3 (rotated 180
        // degrees) marks more below; the rotated layout uses transforms 6 and 5.
        if (crop == true)
        {
            if (cropped > 0)
            {
                if (BitmapFont.layoutDirection == 0)
                {
                    g.drawImage(WormsCanvas.hudImages[26], (WormsCanvas.screenWidth>>1), tyi, 33); //uparrow
                } else
                {
                    g.drawRegion(WormsCanvas.hudImages[26], 0, 0, WormsCanvas.hudImages[26].getWidth(),
                        WormsCanvas.hudImages[26].getHeight(), 6,
                        tyi-WormsCanvas.hudImages[26].getHeight(),
                        (WormsCanvas.screenHeight>>1), 6);
                }
            }

            if (bottomLeft < itemCount)
            {
                if (BitmapFont.layoutDirection == 0)
                {
                    g.drawRegion(WormsCanvas.hudImages[26], 0, 0, WormsCanvas.hudImages[26].getWidth(),
                        WormsCanvas.hudImages[26].getHeight(), 3,
                        (WormsCanvas.screenWidth>>1), tyi+height, 17);
                } else
                {
                    g.drawRegion(WormsCanvas.hudImages[26], 0, 0, WormsCanvas.hudImages[26].getWidth(),
                        WormsCanvas.hudImages[26].getHeight(), 5,
                        tyi+height, (WormsCanvas.screenHeight>>1), 6);
                }
            }
        }
        int oy = tyi+borderSize+borderSize;
        int ox = txi+borderSize+borderSize;

        switch (textAlign)
        {
            case 1: // centred text
            ox = txi+(width>>1);
            break;
        }
        if (title != null)
        {
            g.setColor(0x660000);
            rectX = txi+borderSize;
            rectY = tyi+borderSize;
            rectWidth = width-(borderSize<<1);
            if (BitmapFont.layoutDirection == 1)
                g.fillRect(rectY, y-(rectX+rectWidth), divHeight, rectWidth);
            else
                g.fillRect(rectX, rectY, rectWidth, divHeight); //title bar

            oy += divHeight;
        }

        // Rows start below the title bar; the cursor row gets a black bar 2 pixels taller than a
        // row, and its text gets black instead of grey as the last colour.
        for (int i = cropped; i < bottomLeft; i++)
        {
            if (i == cursor)
            {
                g.setColor(0x000000);
                rectX = txi+borderSize;
                rectY = oy-2;
                rectWidth = width-(borderSize<<1);
                if (BitmapFont.layoutDirection == 1)
                    g.fillRect(rectY, y-(rectX+rectWidth), divHeight+2, rectWidth);
                else g.fillRect(rectX, rectY, rectWidth, divHeight+2); //cursor fill rect
            }

            int ox2;
            int oy2;
            if (BitmapFont.layoutDirection == 1)
            {
                oy2 = y-ox;
                ox2 = oy+(divHeight>>1);
            } else
            {
                ox2 = ox;
                oy2 = oy+(divHeight>>1);
            }

            font.drawString(g, items[visibleItems[i]], ox2, oy2, textAlign|2, false, 0xffcc00,
                (i == cursor) ? 0x000000 : 0x666666);
            oy += divHeight;
        }

        // The title is drawn after the rows, centred on the screen rather than on the box.
        if (title != null)
        {
            int ty;
            int tx;
            if (BitmapFont.layoutDirection == 1)
            {
                ty = WormsCanvas.screenHeight>>1;
                tx = tyi+borderSize+borderSize;
            } else
            {
                tx = WormsCanvas.screenWidth>>1;
                ty = tyi+borderSize+borderSize;
            }
            font.drawString(g, title, tx, ty, 17, false, 0xffcc00, 0x660000);
        }
    }

    /**
     * Roots the menu at entry key: lastKey becomes offset key*2, and key 38 sets pressedDown,
     * making collect take unlockedLevel+1 children instead of the stored count.
     */
    public static final void keyPressed(int key)
    {
        pressedDown = key==38;
        lastKey = key<<1;
        reset();
    }

    public static final void handleKey(int key)
        throws Exception
    {
        WormsCanvas.victoryCount = 0;
        switch (key)
        {
            // Up wraps to the last entry, except in the menu rooted at offset 234, where it wraps
            // to the second last.
            case 0:
            cursor--;
            if (cursor < 0)
            {
                cursor = itemCount-1;
                if (lastKey == 234)
                {
                    cursor--;
                    break;
                }
            }
            break;
            case 1:
            // In the menu rooted at 234, down stops at the second last entry without wrapping, so
            // its last entry can't be reached.
            if (lastKey == 234)
            {
                if (cursor < itemCount-2)
                {
                    cursor++;
                    if (cursor == itemCount)
                    {
                        cursor = 0;
                        break;
                    }
                }
                break;
            }

            cursor++;
            if (cursor == itemCount)
            {
                cursor = 0;
            }
            break;
            case 2:
            // Kind 3 entries re-root at entry 0 unless gameState is 15 or 16, then run menuAction
            // with their value byte; other kinds open as submenus, except that root offset 20 runs
            // menuAction(3) when bluetoothAvailable.
            int cursorIdx = visibleItems[cursor]<<1;
            switch (itemData[cursorIdx])
            {
                case 3:
                byte val = itemData[cursorIdx+1];
                if (WormsCanvas.gameState!=16 && WormsCanvas.gameState!=15) keyPressed(0);
                WormsCanvas.menuAction(val);
                break;
                default:
                if (WormsCanvas.bluetoothAvailable && lastKey==20)
                {
                    WormsCanvas.menuAction(3);
                    break;
                }

                chosen = lastKey = cursorIdx;
                reset();
                WormsCanvas.needsRepaint = true;
                break;
            }
            break;
        }
    }

    /**
     * Reads the child count, then walks forward: a leaf (kind 3) counts as one child, and a nested
     * menu (kinds 0 to 2) counts as one and is skipped whole by a recursive call that leaves
     * lastKey at the next sibling, hence the continue. Other kinds are stepped over without
     * counting. Only the outer call sets title and fills visibleItems.
     */
    private static void collect(boolean recursive)
    {
        int depth = itemData[lastKey+1];
        if (pressedDown) depth = WormsCanvas.unlockedLevel+1;
        if ( !recursive)
        {
            // Kind 1 uses the root's own label as title; kind 2 takes the next entry's label and
            // moves lastKey onto it, so that entry isn't listed.
            switch (itemData[lastKey])
            {
                case 1:
                title = items[lastKey>>1];
                break;
                case 2:
                title = items[(lastKey+=2)>>1];
                break;
                case 0:
                title = null;
                break;
            }
        }
        lastKey += 2;
        while (lastKey<itemData.length && depth>0)
        {
            switch (itemData[lastKey])
            {
                case 0:
                case 1:
                case 2:
                if ( !recursive)
                {
                    visibleItems[itemCount++] = (byte)(lastKey>>1);
                }
                depth--;
                collect(true); // the nested call leaves lastKey past the submenu
                continue;
                case 3:
                if ( !recursive)
                {
                    visibleItems[itemCount++] = (byte)(lastKey>>1);
                }
                depth--;
                break;
            }
            lastKey += 2;
        }
    }

    public static final void reset()
    {
        // Cursor and count must be zeroed before collect appends from index 0.
        cursor = itemCount = 0;
        collect(false);
    }

    public static final void load(String[] items, byte[] itemData)
    {
        PopupMenu.items = items;
        PopupMenu.itemData = itemData;
        // Offset 0 makes the first entry the initial root.
        visibleItems = new byte[21];
        lastKey = 0;
        reset();
    }
}
