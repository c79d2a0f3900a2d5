/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Device;
import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.EventListener;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Vector;

/**
 * The management tree. Operations with a null ServerID are local calls and are not checked; with
 * a ServerID the ACLs apply (425 when denied). Missing nodes give 404.
 */
public class Tree implements Storable {
	private static final String TEXT = "text/plain";

	Device device;
	private AbstractInterior root;
	private Vector listeners = new Vector();

	/**
	 * For rebuilding a stored tree.
	 */
	public Tree() {
	}

	/**
	 * Builds ./DevInfo, ./DevDetail and ./SyncML/DMAcc from the device. The root lets every server
	 * Add, Delete, Get and Replace; Exec needs an ACL further down.
	 */
	public Tree(Device device) {
		this.device = device;
		AccessControlList acl = new AccessControlList();
		acl.allowAll(0);
		acl.allowAll(1);
		acl.allowAll(3);
		acl.allowAll(4);
		root = new Interior(null, acl, null, ".", null, null, null);
		root.tree = this;

		Interior devInfo = new Interior(root, null, null, "DevInfo", null, TEXT, null);
		new Leaf(devInfo, null, null, "DevId", null, TEXT, 0, device.getDeviceId(), null);
		new Leaf(devInfo, null, null, "Man", null, TEXT, 0, device.getManufacturer(), null);
		new Leaf(devInfo, null, null, "Mod", null, TEXT, 0, device.getModel(), null);
		new Leaf(devInfo, null, null, "DmV", null, TEXT, 0, "1.2", null);
		new Leaf(devInfo, null, null, "Lang", null, TEXT, 0, device.getLanguage(), null);

		Interior devDetail = new Interior(root, null, null, "DevDetail", null, TEXT, null);
		new Leaf(devDetail, null, null, "DevTyp", null, TEXT, 0, device.getDeviceType(), null);
		new Leaf(devDetail, null, null, "OEM", null, TEXT, 0, device.getOEM(), null);
		new Leaf(devDetail, null, null, "FwV", null, TEXT, 0, device.getFirmwareVer(), null);
		new Leaf(devDetail, null, null, "SwV", null, TEXT, 0, device.getSoftwareVer(), null);
		new Leaf(devDetail, null, null, "HwV", null, TEXT, 0, device.getHardwareVer(), null);
		new Leaf(devDetail, null, null, "ConnectionTimeout", null, TEXT, 3, "0", null);

		Interior syncml = new Interior(root, null, null, "SyncML", null, TEXT, null);
		new Interior(syncml, null, null, "DMAcc", null, TEXT, null);
	}

	public AbstractInterior getRoot() {
		return root;
	}

	/**
	 * "." is the root, "./a/b" a node below it; null when anything on the path is missing.
	 */
	public Node getNode(String uri) {
		if (uri.equals(".")) {
			return root;
		}
		return root.getNode(uri.startsWith("./") ? uri.substring(2) : uri);
	}

	/**
	 * Creates ./SyncML/DMAcc/<name> with the standard account leaves.
	 */
	public void addAccount(String name, String addr, String serverId, String serverPW, String userName, String clientPW) {
		Interior acc = new Interior((AbstractInterior) getNode("./SyncML/DMAcc"), null, null, name, null, TEXT, null);
		String[][] leaves = { { "Addr", addr }, { "AddrType", "URI" }, { "PortNbr", "" }, { "ConRef", "" },
				{ "ServerID", serverId }, { "ServerPW", serverPW }, { "ServerNonce", "" }, { "UserName", userName },
				{ "ClientPW", clientPW }, { "ClientNonce", "" }, { "AuthPref", "syncml:auth-basic" }, { "Name", name },
				{ "KeyRing", "" }, { "KeyRingPassword", "" } };
		for (int i = 0; i < leaves.length; i++) {
			new Leaf(acc, null, null, leaves[i][0], null, TEXT, 0, leaves[i][1], null);
		}
	}

	/**
	 * Adds the last segment of uri under its existing parent (Add must be allowed on the parent).
	 */
	public Memento add(boolean remember, String uri, int format, String type, byte[] value, ServerID id) {
		int slash = uri.lastIndexOf('/');
		Node parent = slash < 0 ? null : getNode(uri.substring(0, slash));
		if (parent == null) {
			throw SyncMLException.makeSyncMLException(33, 404, uri, null);
		}
		if (!parent.isAllowed(0, id)) {
			throw SyncMLException.makeSyncMLException(30, 425, uri, null);
		}
		if (!parent.isInterior()) {
			throw SyncMLException.makeSyncMLException(33, 405, uri, null);
		}
		return ((AbstractInterior) parent).addChild(remember, format, type, uri.substring(slash + 1), value, id);
	}

	/**
	 * Sets a leaf's value: one setValueBytesImpl call.
	 */
	public Memento replace(boolean remember, String uri, int format, String type, byte[] value, ServerID id) {
		Node n = existing(uri, 4, id);
		if (n.isInterior()) {
			throw SyncMLException.makeSyncMLException(26, 405, uri, null);
		}
		return ((AbstractLeaf) n).setValueBytesImpl(remember, format, type, value);
	}

	/**
	 * The local form; the third argument is not used.
	 */
	public Memento delete(boolean remember, String uri, Object unused) {
		return delete(remember, uri, (ServerID) null);
	}

	public Memento delete(boolean remember, String uri, ServerID id) {
		return existing(uri, 1, id).delete(remember, null);
	}

	/**
	 * Runs the leaf's execImpl (synchronously); needs Exec (2) allowed.
	 */
	public Memento exec(boolean remember, String uri, String data, ServerID id) {
		Node n = existing(uri, 2, id);
		if (n.isInterior()) {
			throw SyncMLException.makeSyncMLException(32, 405, uri, null);
		}
		Memento m = ((AbstractLeaf) n).execImpl(false, data);
		return remember ? m : null;
	}

	private Node existing(String uri, int command, ServerID id) {
		Node n = getNode(uri);
		if (n == null) {
			throw SyncMLException.makeSyncMLException(33, 404, uri, null);
		}
		n.check(command, id);
		return n;
	}

	public void attach(EventListener l) {
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	public void detach(EventListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Delivers e to the attached listeners (event 4: the tree changed and should be saved).
	 */
	void fire(Event e) {
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((EventListener) ls[i]).update(e);
		}
	}

	/**
	 * The device is read back as the tree's own copy, since its class may belong to another bundle.
	 */
	public void read(StorableInput in) throws IOException {
		StoredDevice d = new StoredDevice();
		d.read(in);
		device = d;
		root = (AbstractInterior) in.readStorable();
		root.tree = this;
	}

	public void write(StorableOutput out) throws IOException {
		new StoredDevice(device).write(out);
		out.writeStorable(root);
	}

	/**
	 * Identifies the DM server that runs a command, by its name.
	 */
	public static class ServerID implements Storable {
		private String name;

		public ServerID() {
		}

		public ServerID(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		public void read(StorableInput in) throws IOException {
			name = in.readString();
		}

		public void write(StorableOutput out) throws IOException {
			out.writeString(name);
		}
	}

	private static class StoredDevice implements Device {
		private String[] s = new String[9];
		private int maxMsgSize;
		private int maxObjSize;

		StoredDevice() {
		}

		StoredDevice(Device d) {
			s = new String[] { d.getDeviceId(), d.getDeviceType(), d.getManufacturer(), d.getModel(), d.getLanguage(),
					d.getOEM(), d.getFirmwareVer(), d.getSoftwareVer(), d.getHardwareVer() };
			maxMsgSize = d.getMaxMsgSize();
			maxObjSize = d.getMaxObjSize();
		}

		public String getDeviceId() { return s[0]; }
		public String getDeviceType() { return s[1]; }
		public String getManufacturer() { return s[2]; }
		public String getModel() { return s[3]; }
		public String getLanguage() { return s[4]; }
		public String getOEM() { return s[5]; }
		public String getFirmwareVer() { return s[6]; }
		public String getSoftwareVer() { return s[7]; }
		public String getHardwareVer() { return s[8]; }
		public int getMaxMsgSize() { return maxMsgSize; }
		public int getMaxObjSize() { return maxObjSize; }

		public void read(StorableInput in) throws IOException {
			for (int i = 0; i < s.length; i++) {
				s[i] = in.readString();
			}
			maxMsgSize = in.readInt();
			maxObjSize = in.readInt();
		}

		public void write(StorableOutput out) throws IOException {
			for (int i = 0; i < s.length; i++) {
				out.writeString(s[i]);
			}
			out.writeInt(maxMsgSize);
			out.writeInt(maxObjSize);
		}
	}
}
