/*
 * Stand-in for the device platform (not a real platform): registers the platform services that
 * the agent consumes. The DeviceService's Device comes from the framework settings device.*;
 * the EventService prints each event it receives. The ECUService gives the framework settings
 * ecu.<n>.<key> as "<n>/<key>" and prints each flash install; the InventoryService adds
 * ./Inventory/Platform/Name; the PlatformSpecificService gives a bundle's fragments from the
 * framework's wiring; the JDSService has no methods.
 */
package platform;

import com.ibm.pvc.osgiagent.core.DeviceService;
import com.ibm.pvc.osgiagent.core.ECUService;
import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.InventoryService;
import com.ibm.pvc.osgiagent.core.JDSService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;
import com.ibm.pvc.osgiagent.core.PlatformSpecificService;
import com.ibm.syncml4j.Device;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.dto.FrameworkDTO;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

public class PlatformActivator implements BundleActivator {

	public void start(final BundleContext bc) {
		final Device device = new PlatformDevice(bc);
		bc.registerService(DeviceService.class.getName(), new DeviceService() {
			public void setDeviceConfig(Hashtable data) {
			}

			public Device getDevice() {
				return device;
			}
		}, null);
		bc.registerService(EventService.class.getName(), new EventService() {
			public void eventCallBack(OSGiEventObject e) {
				System.out.println("EVENT " + e.getMessage()
						+ (e.getCorrelater() == null ? "" : " correlater=" + e.getCorrelater() + " code="
								+ e.getStatusCode() + " message=" + e.getStatusMessage()));
			}
		}, null);
		bc.registerService(ECUService.class.getName(), new ECUService() {
			public void installFlash(String fileName) {
				System.out.println("ECU installFlash " + fileName);
			}

			/**
			 * Framework settings are listed from the launching properties and the system
			 * properties; each value is read through the context.
			 */
			public Dictionary getProperties() {
				Vector<String> names = new Vector<String>(bc.getBundle(0).adapt(FrameworkDTO.class).properties.keySet());
				names.addAll(System.getProperties().stringPropertyNames());
				Hashtable<String, String> props = new Hashtable<String, String>();
				for (int i = 0; i < names.size(); i++) {
					String name = names.elementAt(i);
					int dot = name.indexOf('.', 4);
					if (name.startsWith("ecu.") && dot > 4) {
						props.put(name.substring(4, dot) + "/" + name.substring(dot + 1), bc.getProperty(name));
					}
				}
				return props;
			}
		}, null);
		bc.registerService(InventoryService.class.getName(), new InventoryService() {
			public void addTreeNodes(Tree tree) {
				AbstractInterior inventory = (AbstractInterior) tree.getNode("./Inventory");
				if (inventory == null) {
					inventory = new Interior(tree.getRoot(), null, null, "Inventory", null, "text/plain", null);
				}
				if (inventory.childNamed("Platform") == null) {
					Interior platform = new Interior(inventory, null, null, "Platform", null, "text/plain", null);
					new Leaf(platform, null, null, "Name", null, "text/plain", 0,
							(String) bc.getBundle().getHeaders().get(Constants.BUNDLE_NAME), null);
				}
			}
		}, null);
		bc.registerService(PlatformSpecificService.class.getName(), new PlatformSpecificService() {
			public Bundle[] getBundleFragments(Bundle bundle) {
				BundleWiring wiring = bundle.adapt(BundleWiring.class);
				if (wiring == null) {
					return null;
				}
				List<BundleWire> wires = wiring.getProvidedWires(HostNamespace.HOST_NAMESPACE);
				Bundle[] fragments = new Bundle[wires.size()];
				for (int i = 0; i < fragments.length; i++) {
					fragments[i] = wires.get(i).getRequirerWiring().getBundle();
				}
				return fragments;
			}
		}, null);
		bc.registerService(JDSService.class.getName(), new JDSService() {
		}, null);
	}

	public void stop(BundleContext bc) {
	}
}
