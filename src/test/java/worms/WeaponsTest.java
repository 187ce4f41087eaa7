/*
 * Exercises weapons and structures in the running game. It covers building a keep through the
 * grid, aiming and charging a shot, and the computer's homing shot. It also covers what a shell, a
 * roller and an explosion do, how a structure falls, and how item counts go down and back. The
 * random generator is seeded once and level 0 is reloaded before each test, so every test starts
 * from the same field. The key tests go through GameHost and the game loop; the others set fields
 * and call WormsCanvas directly under the render lock, then wait on or assert the shared static
 * state.
 */
package worms;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Building, firing and what a hit does. */
public class WeaponsTest
{
    @BeforeClass
    public static void startTheGame() throws Exception
    {
        GameHost.start();
        // A fixed seed keeps the random parts of each run repeatable.
        WormsCanvas.random.setSeed(5);
    }

    @Before
    public void newLevel() throws Exception
    {
        WormsCanvas.loadLevel(0, 0, false);
        // Waits until camState leaves 1 before any key is sent.
        assertTrue(GameHost.waitFor(() -> CameraController.camState != 1, 10000));
    }

    @Test
    public void theHumanBuildsAKeepFromTheGrid() throws Exception
    {
        GameHost.press(GameHost.FIRE);
        assertEquals(1, WormsCanvas.gameState);
        // the grid keeps the phone's own directions: four rows down is the keep
        for (int i = 0; i < 4; i++)
            GameHost.press(-2);
        // Four presses of code -2 bring the cursor to 16.
        assertEquals(16, WormsCanvas.menuCursor);
        GameHost.press(GameHost.FIRE);
        Block fort = WormsCanvas.activeFort;
        assertNotNull(fort);
        assertEquals(0, fort.kind);
        // The second FIRE places the pending keep: it fills cells level and level + 1, and team
        // 0's counter 0 rises to 1.
        GameHost.press(GameHost.FIRE);
        assertNull(WormsCanvas.activeFort);
        assertEquals(1, WormsCanvas.getCounter(0, 0));
        assertSame(fort, Landscape.getObjectInCell(fort.level));
        assertSame(fort, Landscape.getObjectInCell(fort.level + 1));
        assertTrue(WormsCanvas.objectPlaced);

        // one structure a turn
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        // Two more FIREs produce no pending structure, and the game stays in the grid.
        assertNull(WormsCanvas.activeFort);
        assertEquals(1, WormsCanvas.gameState);
    }

    @Test
    public void aChosenWeaponIsAimedThenChargedWhileFireIsHeldAndFiredOnItsRelease() throws Exception
    {
        WormSprite worm = WormsCanvas.currentWorm;
        // The first FIRE opens the grid and the second picks the cannon under the cursor, which
        // enters aiming (gameState 2) instead of firing.
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        assertEquals("the cannon is chosen, not fired", 2, WormsCanvas.gameState);
        assertEquals(0, WormsCanvas.phase);
        assertEquals(0, worm.shotCharge);
        GameHost.press(GameHost.UP);
        assertTrue("up raises the aim", worm.aimAngle > 45);
        int aim = worm.aimAngle;
        GameHost.press(GameHost.DOWN);
        assertTrue("down lowers it", worm.aimAngle < aim);
        // keyPressed and keyReleased are called directly, so FIRE stays held across the sleep.
        WormsCanvas.instance.keyPressed(GameHost.FIRE);
        Thread.sleep(1500);
        assertTrue("holding fire charges", worm.shotCharge > 20);
        assertEquals(0, WormsCanvas.phase);
        WormsCanvas.instance.keyReleased(GameHost.FIRE);
        assertTrue("the release fires", GameHost.waitFor(() -> WormsCanvas.phase == 1, 1000));
        // After 1.5 s of charging, the shell's landing x lies past borderX, in the other team's
        // half.
        assertTrue("a long charge carries the shell to the other half", WormsCanvas.shot.landX > WormsCanvas.borderX);
    }

    @Test
    public void theComputerSteersItsHomingShotInFlight() throws Exception
    {
        synchronized (WormsCanvas.renderLock)
        {
            // Hands the turn to the computer, sets its weapon item to 11 and reports state 6 to
            // the controller so that it starts its shot.
            WormsCanvas.toggleTeam();
            AiController.weaponItem = 11;
            AiController.onStateChange(WormsCanvas.currentWorm, 6);
        }
        assertTrue(GameHost.waitFor(() -> WormsCanvas.phase == 1 && WormsCanvas.shot.active, 20000));
        assertEquals(10, WormsCanvas.shot.type);
        int angle = WormsCanvas.shot.angle;
        // A change in the shell's angle during flight shows it is being steered.
        assertTrue("it turns toward its target", GameHost.waitFor(() -> WormsCanvas.shot.angle != angle, 3000));
    }

    @Test
    public void aShellHurtsTheWormsAndTheStructureWhereItFalls() throws Exception
    {
        WormSprite target = WormsCanvas.worms[3];
        Block fort;
        synchronized (WormsCanvas.renderLock)
        {
            // A kind-0 structure is built in the target's cell, then a type-1 shell is set 600
            // above it and 60 to the right of its x, and fired.
            fort = WormsCanvas.createObject(0, 0, 1, false);
            fort.place(target.segment);
            WormsCanvas.addObject(fort);
            WormsCanvas.shot.configure(1, 0);
            WormsCanvas.shot.setPosition(fort.x + 60, fort.y + 600, -100);
            WormsCanvas.fireShot(true, 0, -64, false);
        }
        assertTrue(GameHost.waitFor(() -> target.health < 99, 10000));
        // Both the worm and the structure take damage, the structure dropping below kind 0's full
        // hit points.
        assertTrue(fort.hitPoints < Block.kindTable[0]);
    }

    @Test
    public void aStructureFallsOnceWhenItsHitPointsAreGoneItsWormFallsAndItsGraveSinks()
    {
        synchronized (WormsCanvas.renderLock)
        {
            WormSprite worm = WormsCanvas.worms[4], dead = WormsCanvas.worms[5];
            Block fort = WormsCanvas.createObject(0, 0, 1, false);
            fort.place(worm.segment);
            WormsCanvas.addObject(fort);
            // The live worm and the dead one both stand on the structure.
            worm.platform = dead.platform = fort;
            dead.ready = false;
            dead.state = 12;
            int hits = 0;
            // damage returns true while the structure still stands: hit points go 60000, 40000,
            // 20000, then 0, so two calls count.
            while (fort.damage(7))
                hits++;
            assertEquals("60000 hit points take three hits of 20000", 2, hits);
            assertNull(Landscape.getObjectInCell(fort.level));
            assertEquals(0, WormsCanvas.getCounter(1, 0));
            // When the structure falls, its worm drops to state 7 and loses its platform, and the
            // dead worm moves from state 12 to 16.
            assertEquals(7, worm.state);
            assertNull(worm.platform);
            assertEquals("the grave sinks", 16, dead.state);
            // Damaging a fallen structure again returns false and leaves the counter alone.
            assertFalse(fort.damage(7));
            assertEquals("a fallen structure is counted off once", 0, WormsCanvas.getCounter(1, 0));
        }
    }

    @Test
    public void aRollerThatRunsIntoTheWaterSinksThereAndKnocksNoWormBeyond() throws Exception
    {
        Shot roller = WormsCanvas.shot;
        WormSprite target = WormsCanvas.worms[3];
        synchronized (WormsCanvas.renderLock)
        {
            // This is -384, the left edge of water cell 21; the roller starts 4 units in and just
            // above the ground, and the target stands 50 units in.
            int water = 21 * 128 - 3072;
            roller.configure(8, 0);
            roller.setPosition(water + 4, Landscape.getHeightAt(water + 4) - 10, -40);
            target.x = water + 50;
            WormsCanvas.fireShot(true, 0, 0, false);
        }
        assertTrue(GameHost.waitFor(() -> !roller.active, 5000));
        // The roller sinks without knocking the target into state 8.
        assertNotEquals("not knocked back", 8, target.state);
    }

    @Test
    public void anExplosionsRayGrowsFromItsFoot()
    {
        ColoredQuad ray = new ColoredQuad(0, 0, 0, 10, 150, 100);
        // Scaling by 512 must move the tip (indices 6 and 7) to -30 and 75, while the foot at
        // indices 9 and 10 stays at 5 and 0.
        ray.scale(512);
        assertEquals(-50 + 20, ray.positions[6]);
        assertEquals(75, ray.positions[7]);
        assertEquals("the foot stays", 5, ray.positions[9]);
        assertEquals(0, ray.positions[10]);
    }

    @Test
    public void damageFallsOffWithDistance()
    {
        synchronized (WormsCanvas.renderLock)
        {
            WormSprite near = WormsCanvas.worms[3], far = WormsCanvas.worms[4];
            int x = near.x;
            // far stands 150 units from the blast at near.x.
            far.placeAt(x + 150, Landscape.getHeightAt(x + 150), 1);
            WormsCanvas.damageArea(1, 0, x, near.y, false, false);
            assertTrue(near.pendingDamage > far.pendingDamage);
            int pendingDamage = far.pendingDamage;
            // State 13 marks far, so a second blast that stirred it would show in its state.
            far.state = 13;
            // A blast 1000 to the left of near is 1150 from far, out of reach.
            WormsCanvas.damageArea(1, 0, x - 1000, near.y, false, false);
            assertEquals("out of reach", pendingDamage, far.pendingDamage);
            assertEquals("nor stirred", 13, far.state);
        }
    }

    @Test
    public void countsGoDownWhenAWeaponIsTakenAndBackWhenItIsPutBack()
    {
        synchronized (WormsCanvas.renderLock)
        {
            // A copy of team 0's counts to compare against after each take and cancel.
            byte[] counts = WormsCanvas.unitCounts[0].clone();
            // Taking item 4 lowers the count at index 2 by one, and cancelAction puts it back.
            WormsCanvas.useItem(4, 1);
            assertEquals(counts[2] - 1, WormsCanvas.unitCounts[0][2]);
            WormsCanvas.cancelAction();
            assertArrayEquals(counts, WormsCanvas.unitCounts[0]);
            // Item 0 has no count, so taking and cancelling it leaves all counts as they were.
            WormsCanvas.useItem(0, 0);
            assertArrayEquals("the first weapons have no count", counts, WormsCanvas.unitCounts[0]);
            WormsCanvas.cancelAction();
            assertArrayEquals(counts, WormsCanvas.unitCounts[0]);
        }
    }
}
