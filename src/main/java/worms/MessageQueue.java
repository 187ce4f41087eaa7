/*
 * Sends outgoing byte messages over Bluetooth from one background thread. The constructor tries to
 * create the BluetoothController, open starts the link and the worker, and start supplies the
 * output stream the worker writes to; all of these must happen before messages flow. enqueue
 * appends to the shared pending Vector and wakes the worker. The worker writes each message in
 * order through PacketCodec and closes the link after a message whose first byte is 159.
 */
package worms;

import java.io.DataOutputStream;
import java.util.Vector;

public final class MessageQueue implements Runnable
{

    private static BluetoothController bluetooth;
    private static DataOutputStream output;
    private static Vector pending = new Vector();
    private static Thread worker;

	private static MessageQueue instance;

    public MessageQueue()
    {
		
        if(!WormsCanvas.bluetoothAvailable)
        {
            try
            {
                // If the Bluetooth classes are missing, Class.forName throws rather than returning
                // null, and the Throwable catch leaves bluetooth unset.
                if(Class.forName("javax.bluetooth.DeviceClass") != null)
                {
                    bluetooth = new BluetoothController();
                }
			} catch (Throwable e) {
               System.out.println("Error, trying activate bluetooth.\nBluetooth is disable");
			   e.printStackTrace();
            }
        }
		instance = this;
    }

    /**
     * message must hold at least one byte, because message[0] is read before anything else.
     */
    public static final void enqueue(byte message[])
    {
        // the phone whose turn it is tells the other what happens; the other only says when it quits
        if(PacketCodec.receiving || (WormsCanvas.isComputerTurn && message[0] != (byte)159))
            return;
        synchronized(pending)
        {
            pending.addElement(message);
            pending.notify();
        }
    }

    public static final void open(boolean asServer)
    {
        try
        {
            // Relies on the constructor having set bluetooth and instance; any exception here is
            // reported as a lost connection.
            bluetooth.start(asServer);
			instance.startWorker();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            WormsCanvas.connectionLost();
        }
    }

    public static final void log(String message)
    {
        System.out.println(message);
        WormsCanvas.instance.repaint();
    }

    public static final boolean start(boolean startFlag, DataOutputStream outputStream)
    {
        output = outputStream;
        return WormsCanvas.setRunning(startFlag);
    }

    public final void startWorker()
    {
        // worker is static, so at most one sending thread exists however often this is called.
        if(worker == null)
        {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run()
    {
        while(true) 
			try
			{
				Thread.sleep(10L);
				synchronized(pending) 
				{
					// A message is removed only after it is written, and the lock is held for the
					// whole batch, so enqueue blocks until every pending message has been sent.
					if(pending.size() == 0)
						pending.wait();
					while(pending.size() > 0) 
					{
						byte message[] = (byte[])pending.elementAt(0);
						PacketCodec.writePacket(message, output);
						int opcode = message[0] & 0xff;
						if(opcode == 159)
						{
							WormsCanvas.connected = false;
							BluetoothController.sendDisconnect();
							System.out.println(WormsCanvas.hostPlayer + " MessageCentre sent quit message - now closed bt connection");
						}
						pending.removeElementAt(0);
						// Wakes any thread waiting on pending for the queue to drain.
						if(pending.size() == 0)
							pending.notify();
					}
				}
			}catch(InterruptedException ignored) { }
    }
}
