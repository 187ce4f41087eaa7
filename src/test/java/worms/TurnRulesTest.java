/*
 * Checks single-player rules in the running game: turn order and skipping worms out of play,
 * scorched ground healing, crate pickup, drowning and falling off the world, a back jump into
 * rising ground, and reading a level edge's state. Each test reloads level 0 through newLevel
 * under the render lock, so the game loop sees no half-made change, then waits on the live loop
 * for the results. The turn order checks show that worms 0 to 2 form the human team and worms 3 to
 * 5 the computer team.
 */
package worms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a single-player level rests on, run in the game as it plays. */
public class TurnRulesTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        GameHost.startNewGame(11);
    }

    private static void newLevel()
    {
        // Reloads level 0 so each test starts from the same worms and ground; every caller here
        // holds the render lock.
        WormsCanvas.loadLevel(0, 0, false);
    }

    @Test
    public void turnsAlternateTeamsAndSkipWormsOutOfPlay()
    {
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            assertSame(WormsCanvas.worms[0], WormsCanvas.currentWorm);
            // Turns alternate teams: worms[0], then worms[3] for the computer, then the next ready
            // human worm, then worms[4].
            WormsCanvas.toggleTeam();
            assertSame(WormsCanvas.worms[3], WormsCanvas.currentWorm);
            assertTrue(WormsCanvas.isComputerTurn);
            WormsCanvas.worms[1].ready = false;
            WormsCanvas.toggleTeam();
            assertSame("the worm out of play is skipped", WormsCanvas.worms[2], WormsCanvas.currentWorm);
            assertFalse(WormsCanvas.isComputerTurn);
            WormsCanvas.toggleTeam();
            assertSame(WormsCanvas.worms[4], WormsCanvas.currentWorm);
        }
    }

    @Test
    public void scorchedGroundHealsOverTheNextTwoTurns()
    {
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            int cell = 0;
            // Finds the first cell in state 0 whose slope is under 65 either way, so the blast
            // lands on plain, fairly level ground.
            while (Landscape.getCellState(cell) != 0 || Math.abs(Landscape.getSlope(cell)) >= 65)
                cell++;
            // Cells are 128 wide starting at -3072, so this is the middle of the cell; for cell 0
            // it gives -3072 + 64 = -3008.
            int x = cell * 128 - 3072 + 64;
            WormsCanvas.damageArea(1, 0, x, Landscape.getHeightAt(x), true, false);
            // The hit leaves the cell in state 3; one team change moves it to 4, and the next
            // returns it to 0.
            assertEquals(3, Landscape.getCellState(cell));
            WormsCanvas.toggleTeam();
            assertEquals(4, Landscape.getCellState(cell));
            WormsCanvas.toggleTeam();
            assertEquals(0, Landscape.getCellState(cell));
        }
    }

    @Test
    public void aCrateFallsBesideAWormThatCollectsItsWeapon() throws Exception
    {
        Crate crate = WormsCanvas.crates[0];
        int before;
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            before = WormsCanvas.unitCounts[0][4];
            // as between two turns
            WormsCanvas.phase = 3;
            // Counting the crate beforehand lets the check below expect the count back at 0 once
            // the worm picks it up.
            WormsCanvas.cratesOnGround++;
            // Drops a crate carrying item 4 on the current worm's cell, which after newLevel is
            // worms[0].
            crate.drop(4, WormsCanvas.currentWorm.segment);
        }
        assertTrue(GameHost.waitFor(() -> !crate.dropped, 10000));
        // The pickup adds one to team 0's count for item 4 and clears the bonus from that cell.
        assertEquals(before + 1, WormsCanvas.unitCounts[0][4]);
        assertEquals(0, WormsCanvas.cratesOnGround);
        assertNull(Landscape.getBonus(WormsCanvas.worms[0].segment));
    }

    @Test
    public void aWormInTheWaterOrOffTheWorldLeavesPlayAndTheTurnOfTheDrownedOnePasses() throws Exception
    {
        WormSprite drowning = WormsCanvas.worms[0], falling = WormsCanvas.worms[2];
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
        }
        assertTrue(GameHost.waitFor(() -> CameraController.camState != 1 && drowning.state == 0, 10000));
        synchronized (WormsCanvas.renderLock)
        {
            // 21 * 128 - 3072 + 64 = -320, the middle of cell 21, which the next line checks is in
            // state 2.
            int water = 21 * 128 - 3072 + 64;
            assertEquals(2, Landscape.getCellStateAt(water));
            drowning.placeAt(water, Landscape.getHeightAt(water), 0);
            // drownIfInWater is called right after placement, and the worm must be in state 9 on
            // return.
            drowning.drownIfInWater();
            assertEquals(9, drowning.state);
            // Setting x 3100 in state 8 sends the second human worm off the world; it must end in
            // state 14.
            falling.x = 3100;
            falling.state = 8;
        }
        assertTrue(GameHost.waitFor(() -> !drowning.ready && !falling.ready, 10000));
        // Two of team 0's three worms have left play, so counter 7 drops from 3 to 1.
        assertEquals(1, WormsCanvas.getCounter(0, 7));
        assertEquals(14, falling.state);
        // drowning was the current worm after newLevel, so losing it hands the turn to team 1.
        assertTrue("the turn passes", GameHost.waitFor(() -> WormsCanvas.currentTeam == 1, 10000));
    }

    @Test
    public void aBackLeapThatMeetsRisingGroundAtOnceStillLands() throws Exception
    {
        WormSprite worm = WormsCanvas.worms[0];
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
        }
        assertTrue(GameHost.waitFor(() -> CameraController.camState != 1 && worm.state == 0, 10000));
        synchronized (WormsCanvas.renderLock)
        {
            // the ground rises steeply just behind the worm
            int cell = worm.segment;
            // Raises the cell next to the worm by 1000, so the back jump meets a wall at once.
            Landscape.instance.setCellHeight(cell - 1, Landscape.getHeight(cell - 1) + 1000);
            // The worm stands 5 units into its cell, right beside the raised cell at cell - 1.
            int x = cell * 128 - 3072 + 5;
            worm.placeAt(x, Landscape.getHeightAt(x), 0);
            worm.tryStartBackJump();
            assertEquals(4, worm.state);
        }
        // The worm must leave state 4, the back jump, within the wait instead of staying in it.
        assertTrue("it lands", GameHost.waitFor(() -> worm.state != 4, 3000));
    }

    @Test
    public void theRightEdgeOfALevelIsReadWhateverStateItCarries() throws Exception
    {
        byte[] level = new byte[152];
        // Reads the first 152 bytes of level 0; the two lines below overwrite the last two.
        new DataInputStream(WormsCanvas.class.getResourceAsStream("/l0.dat")).readFully(level);
        // the 49th entry, the edge 48: a height of 20 - 12, then a state
        level[150] = 12;
        level[151] = 3;
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            Landscape.instance.readState(new DataInputStream(new ByteArrayInputStream(level)));
            // Whatever state byte the edge carries, its height must still come out as 800.
            assertEquals(800, Landscape.getHeight(48));
        }
    }
}
