/*
 * Stand-in for the device platform (not a real device): the Device the platform's DeviceService
 * hands the agent, built from the framework settings device.<name>.
 */
package platform;

import com.ibm.syncml4j.Device;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * Fills nine identity strings from the settings device.<name>, an absent one becoming an empty
 * string, and two size limits defaulting to 65536 and 1048576; read must follow write's order:
 * nine strings, then two ints.
 */
public class PlatformDevice implements Device {
	private String[] values = new String[9];
	private int maxMsgSize, maxObjSize;

	private static final String[] NAMES = { "DevId", "DevTyp", "Man", "Mod", "Lang", "OEM", "FwV", "SwV", "HwV" };

	public PlatformDevice() {
	}

	public PlatformDevice(BundleContext bc) {
		for (int i = 0; i < NAMES.length; i++) {
			String v = bc.getProperty("device." + NAMES[i]);
			values[i] = v == null ? "" : v;
		}
		maxMsgSize = Integer.parseInt(setting(bc, "device.MaxMsgSize", "65536"));
		maxObjSize = Integer.parseInt(setting(bc, "device.MaxObjSize", "1048576"));
	}

	private static String setting(BundleContext bc, String key, String dflt) {
		String v = bc.getProperty(key);
		return v == null ? dflt : v;
	}

	public String getDeviceId() { return values[0]; }
	public String getDeviceType() { return values[1]; }
	public String getManufacturer() { return values[2]; }
	public String getModel() { return values[3]; }
	public String getLanguage() { return values[4]; }
	public String getOEM() { return values[5]; }
	public String getFirmwareVer() { return values[6]; }
	public String getSoftwareVer() { return values[7]; }
	public String getHardwareVer() { return values[8]; }
	public int getMaxMsgSize() { return maxMsgSize; }
	public int getMaxObjSize() { return maxObjSize; }

	public void read(StorableInput in) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readString();
		}
		maxMsgSize = in.readInt();
		maxObjSize = in.readInt();
	}

	public void write(StorableOutput out) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeString(values[i]);
		}
		out.writeInt(maxMsgSize);
		out.writeInt(maxObjSize);
	}
}
