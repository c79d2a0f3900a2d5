/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Vector;

/**
 * Which servers may run which command on a node (and, when the nodes below have none, on them).
 * Commands: 0 Add, 1 Delete, 2 Exec, 3 Get, 4 Replace. "*" stands for every server.
 */
public class AccessControlList implements Storable {
	static final String[] COMMANDS = { "Add", "Delete", "Exec", "Get", "Replace" };

	private Vector[] servers = new Vector[COMMANDS.length];

	public AccessControlList() {
		for (int i = 0; i < servers.length; i++) {
			servers[i] = new Vector();
		}
	}

	public void allowAll(int command) {
		if (!servers[command].contains("*")) {
			servers[command].addElement("*");
		}
	}

	/**
	 * A null id is a local call and is always allowed.
	 */
	public boolean isAllowed(int command, Tree.ServerID id) {
		return id == null || servers[command].contains("*") || servers[command].contains(id.toString());
	}

	/**
	 * The DM form, e.g. "Add=*&Get=*".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < servers.length; i++) {
			if (servers[i].size() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(COMMANDS[i]).append('=');
			for (int j = 0; j < servers[i].size(); j++) {
				sb.append(j > 0 ? "+" : "").append(servers[i].elementAt(j));
			}
		}
		return sb.toString();
	}

	public void read(StorableInput in) throws IOException {
		for (int i = 0; i < servers.length; i++) {
			servers[i].removeAllElements();
			for (int n = in.readInt(); n > 0; n--) {
				servers[i].addElement(in.readString());
			}
		}
	}

	public void write(StorableOutput out) throws IOException {
		for (int i = 0; i < servers.length; i++) {
			out.writeInt(servers[i].size());
			for (int j = 0; j < servers[i].size(); j++) {
				out.writeString((String) servers[i].elementAt(j));
			}
		}
	}
}
