package worms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Manages the Bluetooth connection and packet I/O.
 *
 * On the host device this waits for an inbound connection; on the
 * client it scans for nearby devices and opens an SPP session.
 * Game packets are written by PacketCodec.writePacket; the disconnect packets are sent as [int type][int length].
 */
public final class BluetoothController implements Runnable {

    /** State: not connected yet. */
    private static final int IDLE = 0;

    /** State: connecting. */
    private static final int CONNECTING = 1;

    /** State: open and receiving. */
    private static final int OPEN = 2;

    /** State: connection closed/failed. */
    private static final int CLOSED = 4;

    /** Wire packet: disconnect request. */
    private static final int PACKET_DISCONNECT = 254;

    /** Wire packet: disconnect acknowledgement. */
    private static final int PACKET_DISCONNECT_ACK = 255;

    private static final UUID serviceUuid =
            new UUID("00000000000010008000006057C9993F", false);

    /**
     * Static so the static send can reach them; they are shared by every controller instance.
     */
    private static DataInputStream input = null;
    private static DataOutputStream output = null;

    protected boolean isServer = false;
    protected int state = IDLE;

    Thread thread = null;
    StreamConnection connection = null;
    StreamConnectionNotifier notifier = null;


    /**
     * Starts the controller thread.
     */
    public final void start(boolean asServer)
    {
	isServer = asServer;
	state = CONNECTING;
	thread = new Thread(this);
        thread.start();
    }


    /**
     * Sends a single disconnect packet to the peer.
     */
    public static final void sendDisconnect()
    {
	send(PACKET_DISCONNECT, new byte[0]);
    }


    /**
     * Writes one packet: type int, length int, then payload bytes.
     */
    public static final void send(int type, byte[] data) 
    { 
        try {

            // If output is null or the write fails, the exception is dropped, so a send before
            // connecting does nothing. These packets carry a length int; packets from writePacket
            // do not.
            output.writeInt(type);              // Write type of data.
            output.writeInt(data.length);       // Write size.
            output.write(data);

            output.flush();

        } catch (Exception ex) {

            // A write failure is ignored here.
        }
    } 


    /**
     * Reads one packet from the stream and dispatches it.
     */
    public final void receive() throws Exception 
    {
	// The type arrives as a sign-extended byte, so only the low byte is kept: 153 is written as
	// 0xFFFFFF99 and comes back as 153. The disconnect types 254 and 255 lie above every game
	// type, so they cannot collide with one.
	int type = input.readInt() & 0xff;

        switch(type) {

	    // The peer requested a disconnect; acknowledge it and close.
	    case PACKET_DISCONNECT: 
		
		send(PACKET_DISCONNECT_ACK, new byte[0]);

		// Waits so the acknowledgement can reach the peer before the streams are closed.
		try { Thread.sleep(2000); } catch (Exception e) { }
		
		closeAll();

		System.out.println(WormsCanvas.hostPlayer + " got disconnect event");
		WormsCanvas.connectionLost();
		state = CLOSED;

		break;

	    case PACKET_DISCONNECT_ACK: {

		closeAll();
	        state = CLOSED; break;
	    }

	    // Otherwise this is a game packet, so we simply dispatch the event.
            default: {

		// The array also holds the type byte, because writePacket sends the whole packet after its
		// type int. For 153 this reads 9 bytes, and data[0] repeats the type. Types outside 0..40
		// and 129..168 index past sizeTable and throw, which ends run through its catch.
		byte[] packet = new byte[PacketCodec.sizeOf(type)];

		input.readFully(packet);

		PacketCodec.dispatch(type, packet);
		return;
	    }
        }
    } 


    /**
     * Closes every stream/connection owned by this controller and
     * drops the device out of discoverable mode.
     */
    protected final void closeAll()
    {
	// Each close has its own try, so one failure does not skip the rest. A field is nulled only
	// when its close returned normally.
	try { if (input != null) input.close(); input = null; } catch (Exception e) { }
	try { if (output != null) output.close(); output = null; } catch (Exception e) { }
	try { if (connection != null) connection.close(); connection = null; } catch (Exception e) { }
	try { 
	    if (notifier != null) { System.out.println("notifier Closed"); notifier.close(); } 
	    notifier = null; 
	} 
	catch (Exception e) { }
	try { LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE); } 
	catch (Exception e) { MessageQueue.log(e.getMessage()); } 
    }


    /**
     * Opens the Bluetooth connection. On the host (server) side this
     * becomes discoverable and waits for a peer; on the client side it
     * runs a device/service inquiry and connects to the first
     * advertised WORMS3D service found.
     */
    public final boolean connect()
	throws Exception
    {
	LocalDevice local = LocalDevice.getLocalDevice();
	DiscoveryAgent agent = local.getDiscoveryAgent();

	if (isServer) {

	    MessageQueue.log("H->Initiating"); 	

	    // Limited inquiry access mode matches the LIAC inquiry the client runs, so only clients
	    // searching that way see this host.
	    local.setDiscoverable(DiscoveryAgent.LIAC);
            // The UUID here must stay equal to serviceUuid. name=WORMS3D becomes attribute 0x0100,
            // which ServiceSearchListener compares.
            String url = "btspp://localhost:00000000000010008000006057C9993F;name=WORMS3D";
        
	    System.out.println(url);

	    // A notifier from an earlier attempt is closed before the service is opened again.
	    if (notifier != null) notifier.close();

	    notifier = (StreamConnectionNotifier)Connector.open(url); 

	    if (notifier == null) return false;

	    try {
            
	    MessageQueue.log("H->Listening"); 	

	    // Blocks until one client connects.
	    connection = notifier.acceptAndOpen();

	    input = new DataInputStream(
		connection.openInputStream());

	    output =  new DataOutputStream(
		connection.openOutputStream());
	
	    } catch (Exception e) {	 
		 MessageQueue.log("H->" + e.getClass()); 	
		 closeAll();
		 return false;
	    }
 
	    local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

	    MessageQueue.log("H->CONNECTED"); 	

	} else {

	    MessageQueue.log("J->Initiating"); 

	    local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

	    // We search first for any devices in the vicinity.
	    DeviceInquiryListener listener = new DeviceInquiryListener();

	    synchronized(listener) {
		    MessageQueue.log("J->Device search");
		    agent.startInquiry(DiscoveryAgent.LIAC, listener);
		    // The monitor is taken before the inquiry starts, so inquiryCompleted cannot notify
		    // before this wait. The wait releases the monitor and blocks, with no timeout, until
		    // the inquiry ends.
		    listener.wait();
	    }

	    // In case we find no device, we go back.
	    if (listener.devices.size() == 0)
		return false;
		    
	    Enumeration enume = listener.devices.elements();
	    RemoteDevice remoteDevice = null;

	    // Now we search for the WORMS3D service on the devices.
	    ServiceSearchListener servListener = new ServiceSearchListener();
            // Asking for 0x0100 makes each returned record carry the service name that the
            // listener checks.
            int[] attributes = {0x0100}; 
	
	    while (enume.hasMoreElements()) {

		remoteDevice = (RemoteDevice)enume.nextElement();

		synchronized(servListener) {

		    // Search for the WORMS3D service.
		    agent.searchServices(attributes, 
				new UUID[] {serviceUuid} , 
				    remoteDevice, servListener);

		    // Same pattern for each device: only one service search runs at a time, and the next
		    // starts after serviceSearchCompleted.
		    servListener.wait();
		}
	    }

            // Now if we have found a game to join, we just connect
            // to the first one that was found.

	    int state = servListener.services.size();
	
	    // state here is a local count of found services that shadows the field. The field is not
	    // changed by it.
	    if (state == 0) return false; 

	    MessageQueue.log("J->" + servListener.services.size() + " devices found");	   

	    for (int i = 0; i < servListener.services.size(); i++) {
	        // getFriendlyName(true) queries the remote device. An IOException from it leaves
	        // connect and ends run through its catch.
	        String name = ((ServiceRecord)servListener.services.elementAt(i)).
			    getHostDevice().getFriendlyName(true);
		MessageQueue.log("J->" + name);	   
	    }

	    ServiceRecord record = (ServiceRecord)servListener.services.elementAt(0);
	    // Security 0 asks for no authentication or encryption, and false means the master role is
	    // not required.
	    String url = record.getConnectionURL(0, false);
		
	    System.out.println(url); System.out.println();

	    MessageQueue.log("J->Conn to " + record.getHostDevice().getFriendlyName(true));

	    // Now we open connection to the specified URL.
	    connection = (StreamConnection)Connector.open(url);
	
	    input = new DataInputStream(
		connection.openInputStream());

	    output =  new DataOutputStream(
		connection.openOutputStream());
	
	    MessageQueue.log("J->CONNECTED");
	}

        return true;
    }


    /**
     * Controller thread: connect once, then loop receiving packets
     * until the connection is closed.
     */
    public final void run()
    {
        try {

	    // start sets CONNECTING before the thread runs. The loop ends when connect fails or a
	    // disconnect packet arrives.
	    while(state != CLOSED) {
	
		switch (state) {

		    case CONNECTING: 
	
			if (MessageQueue.start(connect(), output)) state = OPEN; 
			else state = CLOSED;
	
			Thread.sleep(10); break;

		    case OPEN: 
	
			receive(); break;
		}
	    }

        } 

	catch (Exception e) { 

	    // Any exception from connect or receive, including a closed stream, ends the thread here.
	    closeAll();
	    state = CLOSED;
	    System.out.println(WormsCanvas.hostPlayer + " threw exception in controller run " + e.getMessage());
	    e.printStackTrace();
	
	    WormsCanvas.connectionLost();
	}
    }
}
