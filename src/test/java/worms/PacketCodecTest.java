/*
 * Writes an update packet, a round packet and a health packet back to back into one byte stream,
 * hands that stream to BluetoothController as its input, and receives three times. The checks show
 * each packet is read to its exact end and applied to the shot, the wind, the current team and a
 * worm's health.
 */
package worms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Packets as one phone writes them and the other reads and applies them. */
public class PacketCodecTest
{
    @Test
    public void packetsWrittenOneAfterAnotherAreReadWholeAndApplied() throws Exception
    {
        GameHost.start();
        synchronized (WormsCanvas.renderLock)
        {
            WormsCanvas.loadLevel(0, 0, false);
        }
        Shot homing = new Shot(0, null, 64, 64, 0, 32, 32, 256, null);
        // A negative x and a 45 degree angle check that signed and scaled fields survive the round
        // trip.
        homing.x = -1200;
        homing.y = 640;
        homing.angle = 45;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        PacketCodec.writePacket(PacketCodec.newUpdatePacket(homing), out);
        PacketCodec.writePacket(PacketCodec.newRoundPacket(-4, 0), out);
        PacketCodec.writePacket(PacketCodec.newHealthPacket(2, 77), out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Field input = BluetoothController.class.getDeclaredField("input");
        input.setAccessible(true);
        // input is static, so the receiver created next reads from this stream.
        input.set(null, in);
        BluetoothController receiver = new BluetoothController();
        for (int i = 0; i < 3; i++)
            receiver.receive();

        // No bytes left means the three reads consumed the three packets exactly.
        assertEquals(0, in.available());
        assertEquals(-1200, WormsCanvas.shot.x);
        assertEquals(640, WormsCanvas.shot.y);
        assertEquals("a scaled angle arrives whole", 45, WormsCanvas.shot.angle);
        assertEquals(-4, WormsCanvas.windForce);
        assertEquals("the next turn", 1, WormsCanvas.currentTeam);
        assertEquals(77, WormsCanvas.worms[2].health);
    }
}
