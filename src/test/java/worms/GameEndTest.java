/*
 * Checks what happens when a level ends, what the progress record keeps, how quitting during the
 * computer's turn leaves the message queue, and that tutorial hints appear once. The MIDlet starts
 * once for the whole class, and the stored progress is deleted first so each run begins with
 * nothing saved. Levels are loaded and changed under the render lock.
 */
package worms;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a game, the progress kept and the tutorial's hints. */
public class GameEndTest
{
    @BeforeClass
    public static void startTheGame() throws Exception
    {
        GameHost.start();
        RecordStore.deleteRecordStore("progress");
    }

    @Test
    public void theLastWormOfATeamEndsTheGameAndTheNextLevelIsKept() throws Exception
    {
        synchronized (WormsCanvas.renderLock)
        {
            WormsCanvas.loadLevel(0, 0, false);
            // Removing worms 3 to 5 leaves one team with no worms, which ends the level at once.
            for (int i = 3; i < 6; i++)
                WormsCanvas.worms[i].removeFromPlay(false);
            assertEquals(11, WormsCanvas.gameState);
            assertTrue(WormsCanvas.levelComplete);
            assertEquals(10, WormsCanvas.worms[0].state);
        }
        RecordStore store = RecordStore.openRecordStore("progress", false);
        // After finishing level 0, the first byte of record 1 is 1, the index of the next level.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        // back in the menu, continue offers the first two levels
        GameHost.press(GameHost.FIRE);
        assertEquals(15, WormsCanvas.gameState);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        // The two items are level 0 and the level just unlocked; the second is chosen below, so
        // currentLevel becomes 1.
        assertEquals(2, PopupMenu.itemCount);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(1, WormsCanvas.currentLevel);
        assertEquals(0, WormsCanvas.gameState);
    }

    @Test
    public void aGameQuitOnTheComputersTurnLetsTheNextBluetoothHostSendItsLevel() throws Exception
    {
        synchronized (WormsCanvas.renderLock)
        {
            WormsCanvas.loadLevel(0, 0, false);
            // Passing the turn on from team 0 gives the computer its turn.
            WormsCanvas.toggleTeam();
        }
        assertTrue(WormsCanvas.isComputerTurn);
        // Pause, then the second item of the pause menu, quits to the menu state 15.
        GameHost.press(GameHost.PAUSE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("quit", 15, WormsCanvas.gameState);
        // The private pending queue is read by reflection to show that a packet enqueued after
        // quitting is still queued.
        java.lang.reflect.Field field = MessageQueue.class.getDeclaredField("pending");
        field.setAccessible(true);
        java.util.Vector pending = (java.util.Vector) field.get(null);
        int queued = pending.size();
        MessageQueue.enqueue(PacketCodec.newSeedPacket(0, 0));
        assertEquals(queued + 1, pending.size());
    }

    @Test
    public void aTutorialHintShowsOnce() throws Exception
    {
        synchronized (WormsCanvas.renderLock)
        {
            WormsCanvas.loadLevel(0, 0, false);
            assertTrue(WormsCanvas.tutorialActive);
            // Clearing the banner first means only the hint itself can set it.
            WormsCanvas.showBanner("", false);
            WormsCanvas.triggerTutorial(4);
            assertBanner(WormsCanvas.textStrings[24]);
            WormsCanvas.showBanner("", false);
            // Triggering hint 4 a second time leaves the banner empty.
            WormsCanvas.triggerTutorial(4);
            assertBanner("");
            WormsCanvas.loadLevel(1, 0, false);
            assertFalse("only the first level teaches", WormsCanvas.tutorialActive);
        }
    }

    private static void assertBanner(String text) throws Exception
    {
        java.lang.reflect.Field banner = WormsCanvas.class.getDeclaredField("banner");
        banner.setAccessible(true);
        assertEquals(text, banner.get(null));
    }
}
