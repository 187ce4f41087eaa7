/*
 * Runs two game instances as separate JVMs linked through BlueCove's emulated Bluetooth stack and
 * checks that a turn played on the hosting one is seen the same way on the joining one. Each child
 * runs NetPeer, which prints a level line and a turn line. The test keeps only those lines and
 * compares the wind, worm positions, health and ground heights parsed from them. A second test
 * runs the hosting side's listen in this JVM and closes its notifier so the accept fails.
 */
package worms;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Two phones joined through BlueCove's emulated stack play one turn. */
public class BluetoothGameTest
{
    private static Process peer(String role, boolean registry) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        // Each role gets a home directory of its own.
        command.add("-Duser.home=target/home-" + role);
        command.add("-Dbluecove.stack=emulator");
        command.add("-Djava.rmi.server.hostname=127.0.0.1");
        // Both peers use the same registry port, but only the host, started with registry set to
        // true, runs the emulator's RMI registry; the joiner reaches it there.
        command.add("-Dbluecove.emu.rmiRegistryPort=18091");
        if (registry)
            command.add("-Dbluecove.emu.rmiRegistry=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(NetPeer.class.getName());
        command.add(role);
        // Merging standard error into standard output lets reports read one stream, so no unread
        // pipe can fill and stall the child.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static List<String> reports(Process process) throws Exception
    {
        List<String> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reads until the child closes its output, which NetPeer does by exiting after its own
        // bounded waits.
        for (String line; (line = in.readLine()) != null;)
            if (line.startsWith("level ") || line.startsWith("turn "))
                lines.add(line);
        process.waitFor();
        return lines;
    }

    @Test
    public void aTurnPlayedOnTheHostIsReplayedOnTheJoiningPhone() throws Exception
    {
        Process host = peer("host", true);
        // Gives the host time to start the registry before the joiner looks for it.
        Thread.sleep(3000);
        Process join = peer("join", false);
        List<String> joined = new ArrayList<>();
        // The joiner is read on its own thread while this thread reads the host, so both outputs
        // are drained at once.
        Thread reader = new Thread(() -> {
            try
            {
                joined.addAll(reports(join));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        reader.start();
        List<String> hosted = reports(host);
        // Waits at most two minutes for the joiner; if its reader has not finished, joined may
        // still be short and the size check fails.
        reader.join(120000);

        // Two lines per peer mean both reached a game and saw the turn pass; a peer that times out
        // exits with status 1 before printing anything.
        assertEquals(2, hosted.size());
        assertEquals(2, joined.size());
        assertEquals("the same level", hosted.get(0), joined.get(0));
        assertTrue(hosted.get(0).startsWith("level team 0"));
        for (int peer = 0; peer < 2; peer++)
        {
            List<String> seen = peer == 0 ? hosted : joined;
            // Token 4 of a split turn line is the wind value, so both peers must report the wind
            // the host ended its turn with.
            assertTrue("the turn passed", seen.get(1).startsWith("turn team 1 wind " + hosted.get(1).split(" ")[4] + " "));
            // worm reads the x of the first worm entry, which must differ between the level line
            // and the turn line.
            assertNotEquals("the host's worm walked", worm(seen.get(0)), worm(seen.get(1)));
        }
        assertEquals("the same crater", ground(hosted.get(1)), ground(joined.get(1)));
        assertEquals("the same health", health(hosted.get(1)), health(joined.get(1)));
        assertNotEquals("the shot changed the ground", ground(hosted.get(0)), ground(hosted.get(1)));
    }

    @Test
    public void theHostingPhoneListensAndAnAcceptThatFailsIsNoConnection() throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        // A registry port of its own, apart from the 18091 the peer processes use.
        System.setProperty("bluecove.emu.rmiRegistryPort", "18092");
        GameHost.start();
        BluetoothController host = new BluetoothController();
        // as start(true) sets it
        host.isServer = true;
        boolean[] listened = new boolean[1];
        new Thread(() -> {
            try
            {
                // The assignment records whether the notifier appeared within 20 seconds; closing
                // it is what makes the accept inside connect fail.
                if (listened[0] = GameHost.waitFor(() -> host.notifier != null, 20000))
                    host.notifier.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
        assertFalse(host.connect());
        assertTrue("the host listens", listened[0]);
    }

    private static String ground(String report)
    {
        // Everything from "ground" on, the 49 heights NetPeer prints.
        return report.substring(report.indexOf("ground"));
    }

    private static String health(String report)
    {
        StringBuffer health = new StringBuffer();
        // Tokens between "worms" and " ground": token 0 is the word itself and each later one is
        // x/health, so "12/100" adds "100 ".
        String[] worms = report.substring(report.indexOf("worms"), report.indexOf(" ground")).split(" ");
        for (int i = 1; i < worms.length; i++)
            health.append(worms[i].split("/")[1]).append(' ');
        return health.toString();
    }

    private static int worm(String report)
    {
        return Integer.parseInt(report.split(" ")[6].split("/")[0]);
    }
}
