package worms;

import org.junit.Test;

public class DiagTest
{
    @Test
    public void watch() throws Exception
    {
        GameHost.start();
        WormsCanvas.random.setSeed(Long.getLong("seed", 3));
        GameHost.press(GameHost.FIRE);
        for (int turn = 0; turn < 4; turn++)
        {
            GameHost.waitFor(() -> !WormsCanvas.isComputerTurn && WormsCanvas.gameState == 0 && CameraController.camState != 1, 60000);
            GameHost.press('0');
            String last = "";
            for (int i = 0; i < 900; i++)
            {
                Thread.sleep(100);
                String s = "ai " + AiController.state + " w " + WormsCanvas.currentWorm.state + " gs " + WormsCanvas.gameState
                    + " ph " + WormsCanvas.phase + " cam " + CameraController.camState + " blocks " + WormsCanvas.getCounter(1, 0) + "/" + WormsCanvas.getCounter(1, 1)
                    + " seg " + WormsCanvas.currentWorm.segment + " tgt " + AiController.targetIndex + " plat " + (WormsCanvas.currentWorm.platform != null)
                    + " hp " + WormsCanvas.projectileSprites[0].ammo + "," + WormsCanvas.projectileSprites[1].ammo + "," + WormsCanvas.projectileSprites[2].ammo
                    + " team " + WormsCanvas.currentTeam;
                if (!s.equals(last))
                    System.out.println(i + ": " + s);
                last = s;
                if (!WormsCanvas.isComputerTurn && i > 20)
                    break;
            }
        }
    }
}
