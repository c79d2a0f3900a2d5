/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

/**
 * An item of a command: here only the data of an alert item.
 */
public class Item {
	private int type;
	private String data;

	public Item(int type) {
		this.type = type;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
