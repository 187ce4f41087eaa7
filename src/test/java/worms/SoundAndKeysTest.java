/*
 * Checks event sounds, their ranking, the cry of a worm that leaves the world, and how direction
 * key codes map to game keys. The sound checks read the started state of each Player in
 * SoundPlayer's private array. The key checks change gameState and landscapeMode under the render
 * lock and restore them afterwards.
 */
package worms;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event sounds, their ranking, and the direction keys in either orientation. */
public class SoundAndKeysTest
{
    private static Player[] players;

    @BeforeClass
    public static void startTheGame() throws Exception
    {
        GameHost.start();
        // Reflection reaches the private static array, so get(null) needs no instance and each
        // event's Player can be inspected by its index.
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        players = (Player[]) field.get(null);
    }

    @Test
    public void eventsPlayTheirSoundOnlyWhenSoundIsOnAndALowerRankWaits() throws Exception
    {
        assertEquals(30, players.length);
        WormsCanvas.soundOn = false;
        WormsCanvas.playSound(8, 1);
        assertNotEquals(Player.STARTED, players[8].getState());

        WormsCanvas.soundOn = true;
        WormsCanvas.playSound(8, 1);
        assertEquals(Player.STARTED, players[8].getState());
        WormsCanvas.playSound(4, 1);
        // Sound 8 is still playing, so the lower-ranked sound 4 must not start over it.
        assertNotEquals("rank 2 waits for rank 4", Player.STARTED, players[4].getState());
        WormsCanvas.playSound(9, 1);
        // Sound 9 shares sound 8's rank and is held back as well.
        assertNotEquals("the same rank waits too", Player.STARTED, players[9].getState());
        SoundPlayer.stopAll();
    }

    @Test
    public void aBouncingWormThatLeavesTheWorldCriesOut() throws Exception
    {
        WormSprite worm = WormsCanvas.worms[2];
        WormsCanvas.loadLevel(0, 0, false);
        assertTrue(GameHost.waitFor(() -> CameraController.camState != 1, 10000));
        // Holding the lock keeps the game loop from acting on the worm until its position,
        // velocity and state are all set.
        synchronized (WormsCanvas.renderLock)
        {
            SoundPlayer.stopAll();
            WormsCanvas.soundOn = true;
            // At x 3060 with a velocity of +40 in state 8, the worm heads out past the right side;
            // players[26] starting shows that its cry was played.
            worm.x = 3060;
            worm.velocityX = 40;
            worm.state = 8;
        }
        assertTrue(GameHost.waitFor(() -> players[26].getState() == Player.STARTED, 3000));
        SoundPlayer.stopAll();
    }

    @Test
    public void directionKeysTurnWithTheScreenButNotInTheGrid()
    {
        synchronized (WormsCanvas.renderLock)
        {
            int state = WormsCanvas.gameState;
            boolean landscape = WormsCanvas.landscapeMode;
            try
            {
                WormsCanvas.gameState = 0;
                WormsCanvas.landscapeMode = false;
                // Outside the grid in portrait, code -1 gives game key 6 and -3 gives 2; in
                // landscape, -1 gives 2 and the digit '4' gives 4.
                assertKey(-1, 6);
                assertKey(-3, 2);
                WormsCanvas.landscapeMode = true;
                assertKey(-1, 2);
                assertKey('4', 4);
                WormsCanvas.landscapeMode = false;
                // In the grid (gameState 1) in portrait, -1 gives 2, the same as in landscape, so
                // the turning does not apply there.
                WormsCanvas.gameState = 1;
                assertKey(-1, 2);
            }
            finally
            {
                // Restoring both fields and clearing events keeps later tests from starting in the
                // altered mode.
                WormsCanvas.gameState = state;
                WormsCanvas.landscapeMode = landscape;
                KeyInput.clearEvents();
            }
        }
    }

    private static void assertKey(int keyCode, int gameKey)
    {
        // Clearing first makes pollEvent return this key's event rather than a leftover one; after
        // keyUp the key must also read as released.
        KeyInput.clearEvents();
        KeyInput.keyDown(keyCode);
        assertTrue(KeyInput.isPressed(gameKey));
        assertEquals(gameKey, KeyInput.pollEvent());
        KeyInput.keyUp(keyCode);
        assertFalse(KeyInput.isPressed(gameKey));
    }
}
