/*
 * Collects every remote device reported during a Bluetooth inquiry, and wakes the thread waiting
 * on this listener's monitor once the inquiry completes.
 */
package worms;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class DeviceInquiryListener implements DiscoveryListener {
	
	public Vector devices = new Vector(); 
			
	
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		
		// No duplicate check is made, so a device reported twice is stored twice.
		devices.addElement(btDevice);
	}
			
			
	public final void inquiryCompleted(int discType) {
		
		synchronized(this) { this.notify(); }		
	}


	// These two methods are ignored in this case.
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) { }

	public final void serviceSearchCompleted(int transID, int respCode) { }

    }
