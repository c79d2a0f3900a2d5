/*
 * Stand-in: part of the replacement of the outside library com.ibm.syncml4j.
 * The client side of one OMA DM 1.2 session over a Transport, in WBXML: package 1 (Alert 1201, the
 * optional request Alert, DevInfo), then the server's commands run on the tree and answered with
 * Status and Results until the server sends no more commands.
 */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.EventListener;
import com.ibm.syncml4j.ExceptionEvent;
import com.ibm.syncml4j.Item;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.Transport;

import java.io.IOException;
import java.util.Vector;

public class DMSession {
	/** Credentials of one side of the session. */
	public static class Key {
		public String username, password;

		public Key(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	private static int lastSession = (int) (System.currentTimeMillis() & 0xFFF);

	/** The client's credentials toward the server (UserName, ClientPW), null when none. */
	protected Key targetKey;
	/** The server's credentials (ServerID, ServerPW), null when none. */
	protected Key sourceKey;
	protected Transport transport;
	protected Tree tree;
	protected String accountId, addr;
	protected Tree.ServerID serverId;
	protected boolean isServer;
	protected UserInteraction interaction;
	protected int alertCode;
	protected Item[] items;
	private Vector listeners = new Vector();
	private boolean changed;
	private String sessionId;
	private int msgId;

	public DMSession(boolean isServer, UserInteraction ui, Tree tree, String accountId) {
		this(isServer, ui, tree, accountId, 0, null);
	}

	/**
	 * Reads the account ./SyncML/DMAcc/accountId; throws IllegalArgumentException when the account,
	 * its Addr or its transport is missing.
	 * @param alertCode the code of the Alert carrying items (1224, client event)
	 * @param items the data of that Alert, one Item each; null for no such Alert
	 */
	public DMSession(boolean isServer, UserInteraction ui, Tree tree, String accountId, int alertCode, Item[] items) {
		this.isServer = isServer;
		this.interaction = ui;
		this.tree = tree;
		this.accountId = accountId;
		this.alertCode = alertCode;
		this.items = items;
		String acc = "./SyncML/DMAcc/" + accountId;
		if (accountId == null || tree.getNode(acc) == null)
			throw new IllegalArgumentException("No account " + accountId);
		addr = value(acc + "/Addr");
		if (addr == null)
			throw new IllegalArgumentException("Account " + accountId + " has no Addr");
		String user = value(acc + "/UserName"), server = value(acc + "/ServerID");
		if (user != null)
			targetKey = new Key(user, value(acc + "/ClientPW"));
		if (server != null)
			sourceKey = new Key(server, value(acc + "/ServerPW"));
		serverId = new Tree.ServerID(server != null ? server : accountId);
		String conRef = value(acc + "/ConRef");
		String factory = conRef == null ? null : value(conRef + "/TransportFactory");
		if (factory == null)
			throw new IllegalArgumentException("Account " + accountId + " has no TransportFactory");
		try {
			Class c;
			try {
				c = Class.forName(factory, true, DMSession.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl == null)
					throw e;
				c = Class.forName(factory, true, cl);
			}
			transport = (Transport) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot make transport " + factory + ": " + e);
		}
		if (targetKey != null) {
			transport.setAttribute("UserName", targetKey.username);
			transport.setAttribute("Password", targetKey.password);
		}
	}

	/** The value of a leaf, null when missing, empty or "none". */
	private String value(String uri) {
		Node n = tree.getNode(uri);
		String v = n == null || n.isInterior() ? null : n.getValue(null);
		return v == null || v.length() == 0 || v.equals("none") ? null : v;
	}

	public void attach(EventListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void detach(EventListener l) {
		listeners.removeElement(l);
	}

	private void fire(Event e) {
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((EventListener) ls[i]).update(e);
	}

	private void fire(int id) {
		fire(new Event(this, id));
	}

	private void fail(String text) {
		fire(new ExceptionEvent(this, text));
		fire(-34);
	}

	private DMMessage header() {
		Node dev = tree.getNode("./DevInfo/DevId");
		return new DMMessage(sessionId, String.valueOf(++msgId), addr, dev == null ? null : dev.getValue(null));
	}

	/** Runs the whole session on the calling thread; failures end as events, not exceptions. */
	public void run() {
		synchronized (DMSession.class) {
			sessionId = Integer.toHexString(lastSession = (lastSession + 1) & 0xFFFF);
		}
		msgId = 0;
		changed = false;
		fire(-32);
		try {
			try {
				transport.open(addr);
				transport.setAttribute("MIMEType", DMMessage.MIME_TYPE);
				transport.setAttribute("RespURI", addr);
			} catch (IOException e) {
				fail("Failed in transport: " + e.getMessage());
				return;
			}
			DMMessage out = header();
			if (targetKey != null)
				out.setBasicCred(targetKey.username, targetKey.password == null ? "" : targetKey.password);
			out.add(new DMMessage.Command("Alert")).data = "1201";
			if (items != null) {
				DMMessage.Command a = out.add(new DMMessage.Command("Alert"));
				a.data = String.valueOf(alertCode);
				for (int i = 0; i < items.length; i++)
					a.addItem(null, null, items[i].getData());
			}
			Node devInfo = tree.getNode("./DevInfo");
			if (devInfo != null && devInfo.isInterior()) {
				DMMessage.Command r = out.add(new DMMessage.Command("Replace"));
				String[] names = ((AbstractInterior) devInfo).childrenNames();
				for (int i = 0; i < names.length; i++) {
					Node n = tree.getNode("./DevInfo/" + names[i]);
					if (n != null && !n.isInterior()) {
						DMMessage.Item it = r.addItem(null, n.getURI(), n.getValue(null));
						it.format = n.getProperty("Format", null);
						it.type = n.getType();
					}
				}
			}
			out.fin = true;
			while (true) {
				byte[] b = out.encode();
				try {
					transport.sendMessage(b, 0, b.length);
				} catch (IOException e) {
					fail("Failed in transport: " + e.getMessage());
					return;
				}
				fire(-30);
				try {
					b = transport.readMessage(null, -1);
				} catch (IOException e) {
					// a transport may connect only when it reads: no connection is still a transport failure
					boolean down = e instanceof java.net.SocketException || e instanceof java.net.UnknownHostException;
					fail((down ? "Failed in transport: " : "Failed in receive: ") + e.getMessage());
					return;
				}
				fire(-31);
				DMMessage in;
				try {
					in = DMMessage.decode(b, 0, transport.readMessageSize());
				} catch (IOException e) {
					fail("Invalid message from the server: " + e.getMessage());
					return;
				}
				if (in.respURI != null)
					transport.setAttribute("RespURI", in.respURI);
				boolean work = false;
				for (int i = 0; i < in.commands.size(); i++) {
					String n = ((DMMessage.Command) in.commands.elementAt(i)).name;
					work |= !n.equals("Status") && !n.equals("Results");
				}
				if (!work)
					break;
				out = header();
				out.add(DMMessage.status(in.msgID, "0", "SyncHdr", in.target, in.source, 212));
				runAll(in.commands, in.msgID, out.commands, null, null);
				out.fin = true;
			}
			fire(-33);
		} finally {
			try {
				transport.close();
			} catch (IOException e) {
			}
			if (changed)
				tree.fire(new Event(tree, 4));
		}
	}

	/**
	 * Runs commands, adding their Status and Results to out. Inside an Atomic (mementos not null)
	 * the changes are remembered, events wait in events, and after the first failure the rest is
	 * not executed (215); returns false after such a failure.
	 */
	private boolean runAll(Vector cmds, String msgRef, Vector out, Vector mementos, Vector events) {
		boolean ok = true;
		for (int i = 0; i < cmds.size(); i++) {
			DMMessage.Command c = (DMMessage.Command) cmds.elementAt(i);
			String name = c.name;
			if (name.equals("Status") || name.equals("Results"))
				continue;
			if (name.equals("Atomic") || name.equals("Sequence")) {
				DMMessage.Command st = DMMessage.status(msgRef, c.cmdID, name, null, null, ok ? 200 : 215);
				out.addElement(st);
				if (!ok)
					continue;
				if (name.equals("Sequence")) {
					ok = runAll(c.commands, msgRef, out, mementos, events);
					continue;
				}
				Vector sub = new Vector(), mem = new Vector(), ev = new Vector();
				if (runAll(c.commands, msgRef, sub, mem, ev)) {
					if (mementos != null) {
						mementos.addAll(mem);
						events.addAll(ev);
					} else
						for (int j = 0; j < ev.size(); j++)
							fire((Event) ev.elementAt(j));
				} else {
					for (int j = mem.size() - 1; j >= 0; j--) {
						try {
							((Memento) mem.elementAt(j)).undo();
						} catch (RuntimeException e) {
						}
					}
					for (int j = 0; j < sub.size(); j++) {
						DMMessage.Command s = (DMMessage.Command) sub.elementAt(j);
						if (s.name.equals("Status") && "200".equals(s.data))
							s.data = "216";
					}
					st.data = "507";
					ok = mementos == null;
				}
				out.addAll(sub);
				continue;
			}
			DMMessage.Command results = new DMMessage.Command("Results");
			results.msgRef = msgRef;
			results.cmdRef = c.cmdID;
			if (c.items.isEmpty())
				out.addElement(DMMessage.status(msgRef, c.cmdID, name, null, null,
						!ok ? 215 : name.equals("Alert") ? 200
								: " Add Delete Exec Get Replace ".indexOf(" " + name + " ") >= 0 ? 412 : 406));
			for (int j = 0; j < c.items.size(); j++) {
				DMMessage.Item it = (DMMessage.Item) c.items.elementAt(j);
				int code = 215;
				if (ok) {
					try {
						code = apply(c, it, mementos, events, results);
					} catch (SyncMLException e) {
						code = e.code;
					} catch (RuntimeException e) {
						code = 500;
					}
					ok = code < 300 || mementos == null;
				}
				out.addElement(DMMessage.status(msgRef, c.cmdID, name, it.target, it.source, code));
			}
			if (!results.items.isEmpty())
				out.addElement(results);
		}
		return ok;
	}

	/** Applies one item of a command to the tree; returns the status code. */
	private int apply(DMMessage.Command c, DMMessage.Item it, Vector mementos, Vector events,
			DMMessage.Command results) {
		String name = c.name, uri = it.target;
		boolean remember = mementos != null;
		if (name.equals("Alert"))
			return 200;
		if (uri == null)
			return 412;
		Memento m;
		int event;
		if (name.equals("Get")) {
			Node n = tree.getNode(uri);
			if (n == null)
				return 404;
			String v = n.getValue(serverId);
			DMMessage.Item r = results.addItem(null, uri, v == null ? "" : v);
			r.format = n.getProperty("Format", null);
			r.type = n.getType();
			return 200;
		} else if (name.equals("Exec")) {
			m = tree.exec(remember, uri, it.data, serverId);
			event = -1;
		} else if (name.equals("Delete")) {
			m = tree.delete(remember, uri, serverId);
			event = 1;
		} else if (name.equals("Add") || name.equals("Replace")) {
			String f = it.format != null ? it.format : c.format;
			int format = 0;
			if (f != null) {
				for (format = Node.FORMATS.length - 1; format >= 0 && !Node.FORMATS[format].equals(f); format--)
					;
				if (format < 0)
					return 415;
			}
			String type = it.type != null ? it.type : c.type;
			byte[] v = format >= 6 ? null : Element.toUTF(it.data == null ? "" : it.data);
			if (name.equals("Add")) {
				m = tree.add(remember, uri, format, type, v, serverId);
				event = 0;
			} else {
				m = tree.replace(remember, uri, format, type, v, serverId);
				event = 4;
			}
		} else
			return 406;
		changed = true;
		if (m != null && remember)
			mementos.addElement(m);
		if (event >= 0) {
			Event e = new Event(this, event);
			if (events != null)
				events.addElement(e);
			else
				fire(e);
		}
		return 200;
	}
}
