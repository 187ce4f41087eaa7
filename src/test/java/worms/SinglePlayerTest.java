package worms;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SinglePlayerTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        GameHost.start();
        WormsCanvas.random.setSeed(7);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitFor(() -> WormsCanvas.gameState == 0 && CameraController.camState != 1, 10000));
    }

    @Test
    public void humanWalksAndJumpsThenTheComputerPlaysAndHandsTheTurnBack() throws Exception
    {
        assertEquals(6, WormsCanvas.spriteCount);
        assertEquals(3, WormsCanvas.getCounter(0, 7));
        assertEquals(3, WormsCanvas.getCounter(1, 7));
        assertEquals(0, WormsCanvas.currentTeam);
        assertFalse(WormsCanvas.isComputerTurn);

        Worm2 worm = WormsCanvas.currentWorm;
        int x = worm.x;
        GameHost.hold(GameHost.RIGHT, 800);
        assertTrue("walks right", worm.x > x);
        assertTrue(GameHost.waitFor(() -> worm.state == 0, 3000));
        GameHost.press(GameHost.UP);
        assertTrue("jumps", GameHost.waitFor(() -> worm.state == 2, 1000));
        assertTrue("lands", GameHost.waitFor(() -> worm.state == 0, 5000));

        GameHost.press('0');
        assertTrue(GameHost.waitFor(() -> WormsCanvas.isComputerTurn && WormsCanvas.currentTeam == 1, 15000));
        for (int i = 0; i < 60 && WormsCanvas.isComputerTurn; i++)
        {
            Thread.sleep(1000);
            System.out.println("ai state " + AiController.state + " worm " + WormsCanvas.currentWorm.state + " gs " + WormsCanvas.gameState
                + " phase " + WormsCanvas.phase + " cam " + CameraController.camState + " objects " + WormsCanvas.getCounter(1, 0)
                + " seg " + WormsCanvas.currentWorm.segment + " target " + AiController.targetIndex);
        }
        assertTrue("the turn comes back", GameHost.waitFor(() -> !WormsCanvas.isComputerTurn && WormsCanvas.currentTeam == 0, 1000));
    }
}
