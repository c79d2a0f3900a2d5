/*
 * Feeds hand-built byte arrays to WbxmlParser and compares the handler callbacks it receives with
 * expected lists. Recorder turns each callback into a short token: "<" plus a name or tag for a
 * start, ">" for an end, "'" for text content, "#" for a token, and "doc", "page", "toggle" and
 * "enddoc" for the others. Two tests check the order of the callbacks, including attributes
 * bracketed by toggle. The third requires a WbxmlException for each malformed input.
 */
package com.ibm.wbxml4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WbxmlParserTest {
	/** Records every callback as a short text. */
	static class Recorder implements WbxmlHandler {
		List<String> calls = new ArrayList<String>();
		public void startDocument(String publicId) { calls.add("doc " + publicId); }
		public void startDocument(int publicId) { calls.add("doc #" + publicId); }
		public void endDocument() { calls.add("enddoc"); }
		public void startElement(String name) { calls.add("<" + name); }
		public void startElement(int tag) { calls.add("<" + tag); }
		public void endElement() { calls.add(">"); }
		public void content(String text) { calls.add("'" + text); }
		public void content(int token) { calls.add("#" + token); }
		public void switchCodePage(int page) { calls.add("page " + page); }
		public void toggleCodeSpace() { calls.add("toggle"); }
	}

	/**
	 * A String is written as its UTF-8 bytes and an Integer through write(int), which keeps only
	 * the low 8 bits, so 0xC3 becomes one byte; any other type throws ClassCastException.
	 */
	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) {
				out.write(((String) p).getBytes("UTF-8"));
			} else {
				out.write((Integer) p);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Each call uses a new parser and a new Recorder and returns its list of calls in order.
	 */
	private static List<String> parse(byte[] data) throws Exception {
		Recorder r = new Recorder();
		new WbxmlParser().parse(new ByteArrayInputStream(data), r);
		return r.calls;
	}

	@Test
	public void documentGivesCallbacksInOrder() throws Exception {
		byte[] doc = bytes(0x02, 0x00, 0x00, 0x6A, 9, "-//T//EN", 0, // public id from the string table
				0x45, // <5> with content
				0x06, // <6/> without content
				0x47, 0x03, "hi", 0, 0x01, // <7>inline</7>
				0x48, 0x83, 0x00, 0x01, // <8>string table ref</8>
				0x00, 0x01, 0x49, 0xC3, 0x02, "xy", 0x01, // page 1, <9>opaque</9>
				0x8A, 0x05, 0x03, "v", 0, 0x01, // <10 attr 5="v"/>
				0x01);
		assertEquals(Arrays.asList("doc -//T//EN", "<5", "<6", ">", "<7", "'hi", ">", "<8", "'-//T//EN", ">",
				"page 1", "<9", "'xy", ">", "<10", "toggle", "<5", "'v", ">", "toggle", ">", ">", "enddoc"),
				parse(doc));
	}

	@Test
	public void literalTagsKeepTheirContentAndAttributeFlags() throws Exception {
		byte[] doc = bytes(0x02, 0x01, 0x6A, 0x02, "x", 0, // string table "x"
				0x45, // <5> with content
				0x44, 0x00, 0x03, "t", 0, 0x01, // literal <x> with content
				0xC4, 0x00, 0x05, 0x03, "v", 0, 0x01, 0x03, "u", 0, 0x01, // literal <x 5="v"> with content
				0x01);
		assertEquals(Arrays.asList("doc #1", "<5", "<x", "'t", ">", "<x", "toggle", "<5", "'v", ">", "toggle", "'u", ">", ">", "enddoc"),
				parse(doc));
	}

	/**
	 * The timeout turns a parser that loops on truncated input into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void badDataGivesWbxmlException() throws Exception {
		byte[][] bad = {
				bytes(0x02, 0x01, 0x04, 0x00, 0x45, 0x01), // charset not UTF-8
				bytes(0x02, 0x01, 0x6A, 0x00, 0x45, 0xC3, 0x05, "ab"), // opaque cut short
				bytes(0x02, 0x01, 0x6A, 0x00, 0x45, 0x46), // elements never closed
				bytes(0x02, 0x01, 0x6A, 0x00, 0x45, 0x03, "ab"), // inline string never terminated
		};
		// Each array must throw WbxmlException; any other exception escapes the loop and fails the
		// test, and the fail message shows the bytes.
		for (byte[] data : bad) {
			try {
				parse(data);
				fail("no exception for " + Arrays.toString(data));
			} catch (WbxmlException expected) {
			}
		}
	}
}
