package worms;

/** One phone of BluetoothGameTest, in a JVM of its own: hosts or joins, plays or watches a turn, reports what it sees. */
public final class NetPeer
{
    /**
     * args[0] "host" hosts; anything else joins. Exits with 1 if no networked game is playing
     * within 60 s.
     */
    public static void main(String[] args) throws Exception
    {
        boolean host = args[0].equals("host");
        GameHost.start();
        synchronized (WormsCanvas.renderLock)
        {
            // Menu action 3 hosts a Bluetooth game, 4 joins one.
            WormsCanvas.menuAction(host ? 3 : 4);
        }
        if (!GameHost.waitFor(() -> WormsCanvas.networkEnabled && WormsCanvas.gameState == 0 && CameraController.camState != 1, 60000))
            System.exit(1);
        System.out.println("level " + state());
        if (host)
        {
            // the joining phone reports the level before the worm moves
            Thread.sleep(3000);
            GameHost.hold(GameHost.RIGHT, 1000);
            // The result is not checked; the fire presses follow either way.
            GameHost.waitFor(() -> WormsCanvas.currentWorm.state == 0, 5000);
            Thread.sleep(1000);
            // the arsenal, the cannon, then a short charge that lands near the worm
            GameHost.press(GameHost.FIRE);
            GameHost.press(GameHost.FIRE);
            GameHost.press(GameHost.FIRE);
        }
        // The result is not checked here either; the wait lets both phones report after the turn
        // has passed.
        GameHost.waitFor(() -> WormsCanvas.currentTeam == 1, 60000);
        Thread.sleep(2000);
        System.out.println("turn " + state());
        System.exit(0);
    }

    private static String state()
    {
        synchronized (WormsCanvas.renderLock)
        {
            // Both phones print the same fields in the same order, so their lines can be compared.
            StringBuffer line = new StringBuffer("team " + WormsCanvas.currentTeam + " wind " + WormsCanvas.windForce + " worms");
            for (int i = 0; i < WormsCanvas.wormCount; i++)
                line.append(' ').append(WormsCanvas.worms[i].x).append('/').append(WormsCanvas.worms[i].health);
            line.append(" ground");
            // Heights of the 49 edges, 0 to 48.
            for (int i = 0; i <= 48; i++)
                line.append(' ').append(Landscape.getHeight(i));
            return line.toString();
        }
    }
}
