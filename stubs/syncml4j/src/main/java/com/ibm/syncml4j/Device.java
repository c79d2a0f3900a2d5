/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

/**
 * The device a tree describes: the values of ./DevInfo and ./DevDetail.
 */
public interface Device extends Storable {
	String getDeviceId();
	String getDeviceType();
	String getManufacturer();
	String getModel();
	String getLanguage();
	String getOEM();
	String getFirmwareVer();
	String getSoftwareVer();
	String getHardwareVer();
	int getMaxMsgSize();
	int getMaxObjSize();
	void read(StorableInput in) throws IOException;
	void write(StorableOutput out) throws IOException;
}
