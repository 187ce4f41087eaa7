package worms;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless device and presses its keys. */
final class GameHost
{
    // the headless screen is taller than wide, so the game turns the direction keys
    static final int UP = -3, DOWN = -4, LEFT = -2, RIGHT = -1, FIRE = -5, BACK = -7, PAUSE = -6;

    /**
     * Polled by waitFor until it holds or time runs out.
     */
    interface Condition
    {
        boolean holds();
    }

    static void start() throws Exception
    {
        // The system class loader makes the game's classes the same ones whose static fields the
        // tests read.
        Headless.main(new String[] {"--appclassloader", "system", "worms.WormsForts3D"});
        if (!waitFor(() -> WormsCanvas.instance != null && WormsCanvas.instance.isShown(), 10000))
            throw new IllegalStateException("the MIDlet did not start");
    }

    /** Starts the MIDlet and a new single-player game from the menu. */
    static void startNewGame(long seed) throws Exception
    {
        start();
        // A fixed seed makes the random draws of the new game repeat from run to run.
        WormsCanvas.random.setSeed(seed);
        press(FIRE);
        if (!waitFor(() -> WormsCanvas.gameState == 0 && CameraController.camState != 1, 10000))
            throw new IllegalStateException("no game started");
    }

    static void press(int keyCode) throws InterruptedException
    {
        hold(keyCode, 120);
    }

    static void hold(int keyCode, long millis) throws InterruptedException
    {
        // Keys go straight to the canvas handlers.
        WormsCanvas.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        WormsCanvas.instance.keyReleased(keyCode);
        // The pause after the release keeps two presses of one key from running into one hold.
        Thread.sleep(120);
    }

    static boolean waitFor(Condition condition, long millis) throws InterruptedException
    {
        // The condition is tested before each 50 ms sleep, without renderLock; false means it
        // never held in time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.holds())
                return true;
        return false;
    }
}
