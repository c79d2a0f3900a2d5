/*
 * Stand-in: part of the replacement of the outside library com.ibm.syncml4j.
 * One SyncML DM 1.2 message (SyncHdr, SyncBody commands, Final) with its WBXML encoding (code page 0
 * SyncML, code page 1 MetInf, tokens of the public SyncML representation spec) and decoding through
 * the program's own com.ibm.wbxml4j.WbxmlParser. Used by DMSession and by the stand-in DM server.
 */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.util.WbxmlWriter;
import com.ibm.wbxml4j.WbxmlException;
import com.ibm.wbxml4j.WbxmlHandler;
import com.ibm.wbxml4j.WbxmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Vector;

/**
 * Builds and parses DM messages. encode writes SyncHdr and then SyncBody through WbxmlWriter, and
 * sets cmdID in place on each command that has none, taking the next number from one counter
 * shared depth-first with nested commands. For example, three commands where the second holds one
 * nested command are numbered 1, 2, 3 and 4 in write order. decode runs the parser with a Handler
 * that builds an El tree: each tag is named from PAGES by the current code page, with "?" when
 * unknown; everything is ignored while the attribute code space is on; literal tags and nesting
 * past 32 fail. decode then requires a SyncML root with SyncHdr and SyncBody. Final sets fin,
 * children whose names appear space-delimited in COMMANDS become Commands recursively, and other
 * children are dropped.
 */
public class DMMessage {
	public static final String PUBLIC_ID = "-//SYNCML//DTD SyncML 1.2//EN";
	public static final String MIME_TYPE = "application/vnd.syncml.dm+wbxml";

	static final String[][] PAGES = {
		{ null, null, null, null, null, "Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID",
			"CmdRef", "Copy", "Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang",
			"LocName", "LocURI", "Map", "MapItem", "Meta", "MsgID", "MsgRef", "NoResp", "NoResults",
			"Put", "Replace", "RespURI", "Results", "Search", "Sequence", "SessionID", "SftDel",
			"Source", "SourceRef", "Status", "Sync", "SyncBody", "SyncHdr", "SyncML", "Target",
			"TargetRef", null, "VerDTD", "VerProto", "NumberOfChanges", "MoreData", "Field", "Filter",
			"Record", "FilterType", "SourceParent", "TargetParent", "Move", "Correlator" },
		{ null, null, null, null, null, "Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark",
			"MaxMsgSize", "Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type",
			"Version", "MaxObjSize", "FieldLevel" } };

	static final String COMMANDS = " Add Alert Atomic Copy Delete Exec Get Map Put Replace Results Search"
			+ " Sequence Status Sync ";

	public String verDTD = "1.2", verProto = "DM/1.2", sessionID, msgID, target, source, respURI;
	public String credFormat, credType, credData;
	/** The SyncBody commands, in order (Command). */
	public Vector commands = new Vector();
	public boolean fin;

	/** A command; Atomic and Sequence hold nested commands, Status and Results their references. */
	public static class Command {
		public String name, cmdID, msgRef, cmdRef, cmd, targetRef, sourceRef, data, format, type;
		public boolean noResp;
		public Vector items = new Vector();
		public Vector commands = new Vector();

		public Command(String name) {
			this.name = name;
		}

		public Item addItem(String target, String source, String data) {
			Item it = new Item();
			it.target = target;
			it.source = source;
			it.data = data;
			items.addElement(it);
			return it;
		}
	}

	public static class Item {
		public String target, source, format, type, data;
		public boolean moreData;
	}

	public DMMessage() {
	}

	public DMMessage(String sessionID, String msgID, String target, String source) {
		this.sessionID = sessionID;
		this.msgID = msgID;
		this.target = target;
		this.source = source;
	}

	public Command add(Command c) {
		commands.addElement(c);
		return c;
	}

	/** A Status answering command cmd (name and id) of message msgRef. */
	public static Command status(String msgRef, String cmdRef, String cmd, String targetRef,
			String sourceRef, int code) {
		Command s = new Command("Status");
		s.msgRef = msgRef;
		s.cmdRef = cmdRef;
		s.cmd = cmd;
		s.targetRef = targetRef;
		s.sourceRef = sourceRef;
		s.data = String.valueOf(code);
		return s;
	}

	/** Sets a syncml:auth-basic credential. */
	public void setBasicCred(String user, String password) {
		credFormat = "b64";
		credType = "syncml:auth-basic";
		credData = Base64.getEncoder().encodeToString(Element.toUTF(user + ":" + password));
	}

	/** WBXML of the message; commands without a CmdID get the next free number. */
	public byte[] encode() {
		WbxmlWriter w = new WbxmlWriter(PUBLIC_ID, PAGES);
		w.start("SyncML");
		w.start("SyncHdr");
		w.element("VerDTD", verDTD);
		w.element("VerProto", verProto);
		w.element("SessionID", sessionID);
		w.element("MsgID", msgID);
		loc(w, "Target", target);
		loc(w, "Source", source);
		w.element("RespURI", respURI);
		if (credData != null) {
			w.start("Cred");
			meta(w, credFormat, credType);
			w.element("Data", credData);
			w.end();
		}
		w.end();
		w.start("SyncBody");
		int[] id = { 1 };
		for (int i = 0; i < commands.size(); i++)
			write(w, (Command) commands.elementAt(i), id);
		if (fin)
			w.empty("Final");
		w.end();
		w.end();
		return w.toByteArray();
	}

	private static void loc(WbxmlWriter w, String name, String uri) {
		if (uri == null)
			return;
		w.start(name);
		w.element("LocURI", uri);
		w.end();
	}

	private static void meta(WbxmlWriter w, String format, String type) {
		if (format == null && type == null)
			return;
		w.start("Meta");
		w.element("Format", format);
		w.element("Type", type);
		w.end();
	}

	// One element order fits every command of the DTD: CmdID, NoResp, MsgRef, CmdRef, Cmd, Meta,
	// TargetRef, SourceRef, Data, Item*, nested commands.
	private static void write(WbxmlWriter w, Command c, int[] id) {
		w.start(c.name);
		if (c.cmdID == null)
			c.cmdID = String.valueOf(id[0]++);
		w.element("CmdID", c.cmdID);
		if (c.noResp)
			w.empty("NoResp");
		w.element("MsgRef", c.msgRef);
		w.element("CmdRef", c.cmdRef);
		w.element("Cmd", c.cmd);
		meta(w, c.format, c.type);
		w.element("TargetRef", c.targetRef);
		w.element("SourceRef", c.sourceRef);
		w.element("Data", c.data);
		for (int i = 0; i < c.items.size(); i++) {
			Item it = (Item) c.items.elementAt(i);
			w.start("Item");
			loc(w, "Target", it.target);
			loc(w, "Source", it.source);
			meta(w, it.format, it.type);
			w.element("Data", it.data);
			if (it.moreData)
				w.empty("MoreData");
			w.end();
		}
		for (int i = 0; i < c.commands.size(); i++)
			write(w, (Command) c.commands.elementAt(i), id);
		w.end();
	}

	/** An element of the decoded document. */
	private static class El {
		String name;
		StringBuffer text = new StringBuffer();
		Vector kids = new Vector();
		El parent;

		El child(String n) {
			for (int i = 0; i < kids.size(); i++)
				if (n.equals(((El) kids.elementAt(i)).name))
					return (El) kids.elementAt(i);
			return null;
		}

		String text(String n) {
			El e = child(n);
			return e == null ? null : e.text.toString();
		}

		String loc(String n) {
			El e = child(n);
			return e == null ? null : e.text("LocURI");
		}
	}

	private static class Handler implements WbxmlHandler {
		El root, cur;
		int page, depth;
		boolean attr;

		public void startDocument(String publicId) {
		}

		public void startDocument(int publicId) {
		}

		public void endDocument() {
		}

		public void startElement(String name) throws WbxmlException {
			if (!attr)
				throw new WbxmlException("Literal tag " + name);
		}

		public void startElement(int tag) throws WbxmlException {
			if (attr)
				return;
			// the parser keeps starting elements at the end of truncated data
			if (++depth > 32)
				throw new WbxmlException("Nesting too deep or data truncated");
			El e = new El();
			e.name = page < PAGES.length && tag < PAGES[page].length ? PAGES[page][tag] : null;
			if (e.name == null)
				e.name = "?";
			e.parent = cur;
			if (cur == null)
				root = e;
			else
				cur.kids.addElement(e);
			cur = e;
		}

		public void endElement() {
			if (attr || cur == null)
				return;
			depth--;
			cur = cur.parent;
		}

		public void content(String text) {
			if (!attr && cur != null)
				cur.text.append(text);
		}

		public void content(int token) {
		}

		public void switchCodePage(int p) {
			page = p;
		}

		public void toggleCodeSpace() {
			attr = !attr;
		}
	}

	/** Decodes a WBXML message; an IOException tells what is wrong with it. */
	public static DMMessage decode(byte[] buf, int off, int len) throws IOException {
		Handler h = new Handler();
		try {
			new WbxmlParser().parse(new ByteArrayInputStream(buf, off, len), h);
		} catch (WbxmlException e) {
			throw new IOException("Bad WBXML: " + e.getMessage());
		}
		El hdr = h.root == null ? null : h.root.child("SyncHdr");
		El body = h.root == null ? null : h.root.child("SyncBody");
		if (!"SyncML".equals(h.root == null ? null : h.root.name) || hdr == null || body == null)
			throw new IOException("Not a SyncML message");
		DMMessage m = new DMMessage(hdr.text("SessionID"), hdr.text("MsgID"), hdr.loc("Target"),
				hdr.loc("Source"));
		m.verDTD = hdr.text("VerDTD");
		m.verProto = hdr.text("VerProto");
		m.respURI = hdr.text("RespURI");
		El cred = hdr.child("Cred");
		if (cred != null) {
			El meta = cred.child("Meta");
			if (meta != null) {
				m.credFormat = meta.text("Format");
				m.credType = meta.text("Type");
			}
			m.credData = cred.text("Data");
		}
		for (int i = 0; i < body.kids.size(); i++) {
			El e = (El) body.kids.elementAt(i);
			if ("Final".equals(e.name))
				m.fin = true;
			else if (COMMANDS.indexOf(" " + e.name + " ") >= 0)
				m.commands.addElement(command(e));
		}
		return m;
	}

	private static Command command(El e) {
		Command c = new Command(e.name);
		for (int i = 0; i < e.kids.size(); i++) {
			El k = (El) e.kids.elementAt(i);
			String n = k.name, t = k.text.toString();
			if ("CmdID".equals(n))
				c.cmdID = t;
			else if ("NoResp".equals(n))
				c.noResp = true;
			else if ("MsgRef".equals(n))
				c.msgRef = t;
			else if ("CmdRef".equals(n))
				c.cmdRef = t;
			else if ("Cmd".equals(n))
				c.cmd = t;
			else if ("TargetRef".equals(n))
				c.targetRef = t;
			else if ("SourceRef".equals(n))
				c.sourceRef = t;
			else if ("Data".equals(n))
				c.data = t;
			else if ("Meta".equals(n)) {
				c.format = k.text("Format");
				c.type = k.text("Type");
			} else if ("Item".equals(n)) {
				Item it = c.addItem(k.loc("Target"), k.loc("Source"), k.text("Data"));
				El meta = k.child("Meta");
				if (meta != null) {
					it.format = meta.text("Format");
					it.type = meta.text("Type");
				}
				it.moreData = k.child("MoreData") != null;
			} else if (COMMANDS.indexOf(" " + n + " ") >= 0)
				c.commands.addElement(command(k));
		}
		return c;
	}
}
