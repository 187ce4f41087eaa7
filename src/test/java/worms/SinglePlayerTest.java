/*
 * Plays one short single-player round through key presses. It checks the starting roster: six
 * worms, three in play per team. It walks and jumps the human's worm, then ends the turn and waits
 * for the computer team to fire at the human half and hand the turn back. GameHost drives the keys
 * and the polling, and every check reads the game's shared static state.
 */
package worms;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SinglePlayerTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        GameHost.startNewGame(7);
    }

    @Test
    public void humanWalksAndJumpsThenTheComputerPlaysAndHandsTheTurnBack() throws Exception
    {
        assertEquals(6, WormsCanvas.wormCount);
        assertEquals(3, WormsCanvas.getCounter(0, 7));
        assertEquals(3, WormsCanvas.getCounter(1, 7));
        assertEquals(0, WormsCanvas.currentTeam);
        assertFalse(WormsCanvas.isComputerTurn);

        WormSprite worm = WormsCanvas.currentWorm;
        int x = worm.x;
        GameHost.hold(GameHost.RIGHT, 800);
        assertTrue("walks right", worm.x > x);
        // The worm must be back in state 0 before UP is pressed, so the later wait for state 2
        // sees the jump and not leftover walking.
        assertTrue(GameHost.waitFor(() -> worm.state == 0, 3000));
        GameHost.press(GameHost.UP);
        assertTrue("jumps", GameHost.waitFor(() -> worm.state == 2, 1000));
        assertTrue("lands", GameHost.waitFor(() -> worm.state == 0, 5000));

        GameHost.press('0');
        // After '0' is pressed, the computer team 1 must hold the turn within the wait.
        assertTrue(GameHost.waitFor(() -> WormsCanvas.isComputerTurn && WormsCanvas.currentTeam == 1, 15000));
        assertTrue("the computer fires", GameHost.waitFor(() -> WormsCanvas.phase == 1, 60000));
        assertTrue("at the human side", AiController.targetIndex < WormsCanvas.borderCell);
        // The result of this wait is ignored; the assertion below checks both fields together once
        // the wait ends.
        GameHost.waitFor(() -> !WormsCanvas.isComputerTurn, 60000);
        assertTrue("the turn comes back", !WormsCanvas.isComputerTurn && WormsCanvas.currentTeam == 0);
    }
}
