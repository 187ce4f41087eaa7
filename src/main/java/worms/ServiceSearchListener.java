/*
 * Keeps each service record whose attribute 0x0100 is the string WORMS3D, and wakes the thread
 * waiting on this listener's monitor whenever a service search completes.
 */
package worms;

import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class ServiceSearchListener 
	implements DiscoveryListener {
	
	protected Vector services = new Vector(); 

	// Called, when services are discovered.
	public final void servicesDiscovered(int transID, ServiceRecord[] records) {

		DataElement de = null;
		 
		for (int i = 0; i < records.length; i++) {

		    de = records[i].getAttributeValue(0x0100);

		    if  ((de != null) && (de.getDataType() == DataElement.STRING)) { 
			if (((String)de.getValue()).equals("WORMS3D")) { 
				
				 // A record already held is skipped, so a repeat report adds nothing.
				 if (!services.contains(records[i])) {

				   services.addElement(records[i]);
				   System.out.println(de.getValue().toString() + " service discovered...");
				    // Returning after the first new match takes at most one record from each batch
				    // passed in.
				    return;
			    }
			}
		    }
		}
	}

			
	// Called, when the service search is completed.		
	public final void serviceSearchCompleted(int transID, int respCode) {
		
		 synchronized(this) { this.notify(); }	
	}


	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) { }
		
			
	public final void inquiryCompleted(int discType) { }
    }
