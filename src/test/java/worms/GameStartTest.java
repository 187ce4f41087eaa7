/*
 * Starts the MIDlet and walks its main menu with key presses, checking the item count, cursor
 * wrap-around, the Help submenu, and that Sound toggles without leaving its submenu.
 */
package worms;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest
{
    @Test
    public void startsToTheMainMenuAndWalksTheMenuTree() throws Exception
    {
        GameHost.start();
        assertEquals(15, WormsCanvas.gameState);
        assertEquals(7, PopupMenu.itemCount);
        assertEquals("New game", PopupMenu.items[1]);

        GameHost.press(GameHost.DOWN);
        // The cursor starts at item 0, so one DOWN lands on item 1.
        assertEquals(1, PopupMenu.cursor);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals("up from the top wraps to the last item", 6, PopupMenu.cursor);

        // Help is a submenu of text lines
        GameHost.press(GameHost.UP);
        // Two more UPs from item 6 reach item 4.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        // chosen holds 9 shifted left by one, which is 18.
        assertEquals(9 << 1, PopupMenu.chosen);
        assertEquals(16, PopupMenu.itemCount);
        GameHost.press(GameHost.BACK);
        assertEquals(7, PopupMenu.itemCount);

        // Options > Sound turns the sound off and stays in the submenu
        for (int i = 0; i < 3; i++)
            GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(2, PopupMenu.itemCount);
        assertTrue(WormsCanvas.soundOn);
        GameHost.press(GameHost.FIRE);
        assertFalse(WormsCanvas.soundOn);
        assertEquals(2, PopupMenu.itemCount);
    }
}
