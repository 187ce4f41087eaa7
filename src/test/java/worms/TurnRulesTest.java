package worms;

import static org.junit.Assert.*;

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
        WormsCanvas.loadLevel(0, 0, false);
    }

    @Test
    public void turnsAlternateTeamsAndSkipWormsOutOfPlay()
    {
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            assertSame(WormsCanvas.projectileSprites[0], WormsCanvas.currentWorm);
            WormsCanvas.toggleTeam();
            assertSame(WormsCanvas.projectileSprites[3], WormsCanvas.currentWorm);
            assertTrue(WormsCanvas.isComputerTurn);
            WormsCanvas.projectileSprites[1].ready = false;
            WormsCanvas.toggleTeam();
            assertSame("the worm out of play is skipped", WormsCanvas.projectileSprites[2], WormsCanvas.currentWorm);
            assertFalse(WormsCanvas.isComputerTurn);
            WormsCanvas.toggleTeam();
            assertSame(WormsCanvas.projectileSprites[4], WormsCanvas.currentWorm);
        }
    }

    @Test
    public void aWormOnACrateCollectsItsWeapon()
    {
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            Worm2 worm = WormsCanvas.currentWorm;
            Crate crate = WormsCanvas.explosions[0];
            int before = WormsCanvas.unitCounts[0][4];
            WormsCanvas.wormsDeployed = 1;
            crate.drop(4, worm.segment);
            crate.checkPickup(worm, false);
            assertTrue("a crate still in the air is not taken", crate.dropped);
            crate.state = 2;
            crate.setPosition(worm.x, crate.y, -40);
            Landscape.addToCell(crate, worm.segment, false);
            worm.applyModifiers(false);
            assertFalse(crate.dropped);
            assertEquals(before + 1, WormsCanvas.unitCounts[0][4]);
            assertEquals(0, WormsCanvas.wormsDeployed);
            assertNull(Landscape.getBonus(worm.segment));
        }
    }

    @Test
    public void aWormInTheWaterOrOffTheWorldLeavesPlay() throws Exception
    {
        Worm2 drowning = WormsCanvas.projectileSprites[1], falling = WormsCanvas.projectileSprites[2];
        synchronized (WormsCanvas.renderLock)
        {
            newLevel();
            int water = 21 * 128 - 3072 + 64;
            assertEquals(2, Landscape.getCellStateAt(water));
            drowning.placeAt(water, Landscape.getHeightAt(water), 0);
            drowning.startIdle();
            assertEquals(9, drowning.state);
            falling.x = 3100;
            falling.state = 8;
        }
        assertTrue(GameHost.waitFor(() -> !drowning.ready && !falling.ready, 10000));
        assertEquals(1, WormsCanvas.getCounter(0, 7));
        assertEquals(14, falling.state);
    }
}
