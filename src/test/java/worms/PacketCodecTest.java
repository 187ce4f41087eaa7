package worms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PacketCodecTest
{
    @Test
    public void everyPacketFillsTheSizeOfItsType()
    {
        byte[][] packets = {
            PacketCodec.newStatePacket(5, -3000, 700, -40, 315, true, 2, 37, 8),
            PacketCodec.newSetupPacket(-1200, 640, 45, 64),
            PacketCodec.newMovePacket(1, 2, -300, 900),
            PacketCodec.newValuePacket(-5, 6),
            PacketCodec.newUpdatePacket(new Worm(0, null, 64, 64, 0, 32, 32, 256, null)),
            PacketCodec.newPositionPacket(3, -2000, 450),
            PacketCodec.newRoundPacketPlace(4, 100, 200),
            PacketCodec.newActionPacket(4, 100, 200),
            PacketCodec.newAmmoPacket(2, 77),
            PacketCodec.newHitPacket(12, 1),
            PacketCodec.newRoundPacket(-4, 0),
            PacketCodec.newMapPacket(-2500),
            PacketCodec.newPacket(159),
        };
        for (int i = 0; i < packets.length; i++)
            assertEquals(PacketCodec.sizeOf(packets[i][0] & 0xff), packets[i].length);
        assertEquals(-3000, PacketCodec.readInt(packets[0], 2));
        assertEquals(1, packets[0][18]);
    }

    @Test
    public void aPacketIsWrittenAsItsTypeThenItsBytesAndReadBackWhole() throws Exception
    {
        byte[] packet = PacketCodec.newMovePacket(-1, 2, -300, 900);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PacketCodec.writePacket(packet, new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        int type = in.readInt() & 0xff;
        assertEquals(161, type);
        byte[] read = new byte[PacketCodec.sizeOf(type)];
        in.readFully(read);
        assertArrayEquals(packet, read);
        assertEquals(-1, PacketCodec.readInt(read, 1));
        assertEquals(-300, PacketCodec.readInt(read, 9));
        assertEquals(0, in.available());
    }
}
