/*
 * Parses a WBXML byte stream and reports its structure as callbacks on a WbxmlHandler. parse reads
 * the header (version, public id, charset and string table), then walks the body tokens until the
 * root element's END. Every reader shares the current byte in data, and a one-byte pushback flag
 * lets a method peek at a token and leave it for the next reader. Processing instructions and
 * attributes both go through readAttribute, which reports them as nested elements inside a toggled
 * code space.
 */
package com.ibm.wbxml4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WbxmlParser {
	private static final int	SWITCH_PAGE	= 0x00;
	private static final int	END			= 0x01;
	private static final int	ENTITY		= 0x02;
	private static final int	STR_I		= 0x03;
	private static final int	LITERAL		= 0x04;
	private static final int	EXT_I_0		= 0x40;
	private static final int	EXT_I_1		= 0x41;
	private static final int	EXT_I_2		= 0x42;
	private static final int	PI			= 0x43;
	private static final int	LITERAL_C	= 0x44;
	private static final int	EXT_T_0		= 0x80;
	private static final int	EXT_T_1		= 0x81;
	private static final int	EXT_T_2		= 0x82;
	private static final int	STR_T		= 0x83;
	private static final int	LITERAL_A	= 0x84;
	private static final int	EXT_0		= 0xC0;
	private static final int	EXT_1		= 0xC1;
	private static final int	EXT_2		= 0xC2;
	private static final int	OPAQUE		= 0xC3;
	private static final int	LITERAL_AC	= 0xC4;
	/**
	 * In a tag byte, a set bit means content follows and an END closes the element; a clear bit
	 * means the element is closed at once.
	 */
	private static final int	EMPTY_MASK	= 0x40;
	/**
	 * In a tag byte this bit flags attributes; inside an attribute, tokens at or above it are
	 * values and tokens below it end the attribute.
	 */
	private static final int	ATTRSTART	= 0x80;
	/**
	 * IANA MIBenum of UTF-8, the only charset accepted; strings are later decoded as UTF-8.
	 */
	private static final int	CHARSET		= 0x6A;
	
	private InputStream			dataStream;
	private WbxmlHandler		handler;
	/**
	 * Last byte read, or -1 at end of stream; bulk reads overwrite it with a byte count.
	 */
	private int					data;
	/**
	 * Open elements with content; an END that brings this back to zero ends the document.
	 */
	private int					depth				= 0;
	/**
	 * When true, the next readStream returns data again instead of reading the stream.
	 */
	private boolean				dataStreamBuffered	= false;
	
	private byte[]				stringTable;
	private byte[]				stringEntityBuffer	= new byte[1000];
	private int					stringEntityLength;
	
	private static final int	READ_CHUNK	= 4096;
	
	/**
	 * Reads exactly length bytes in chunks of up to READ_CHUNK and throws if the stream ends
	 * early; it reads dataStream directly, so no pushed-back byte may be pending.
	 */
	private byte[] readBytes(int length) throws WbxmlException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(
				length, READ_CHUNK));
		byte[] chunk = new byte[READ_CHUNK];
		int remaining = length;
		while (remaining > 0) {
			int n = dataStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1) {
				throw new WbxmlException("Unexpected end of data");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private void ensureBufferSpace(int needed) {
		// Grows to the larger of double the used length or used plus needed, e.g. 1000 used and 1
		// needed gives 2000.
		if (stringEntityBuffer.length - stringEntityLength < needed) {
			byte[] biggerBuffer = new byte[Math.max(stringEntityLength * 2,
					stringEntityLength + needed)];
			System.arraycopy(stringEntityBuffer, 0, biggerBuffer, 0,
					stringEntityLength);
			stringEntityBuffer = biggerBuffer;
		}
	}
	
	/**
	 * STR_I reads NUL-terminated inline bytes, OPAQUE reads a length-prefixed run, and any other
	 * token reads a string table offset up to a NUL or the table's end.
	 */
	private String readStringEntity() throws WbxmlException, IOException {
		if (data == ENTITY) {
			throw new WbxmlException();
		}
		stringEntityLength = 0;
		
		if (data == STR_I) {
			while (readStream() != 0x00) {
				if (data == -1) {
					throw new WbxmlException("Unexpected end of data");
				}
				ensureBufferSpace(1);
				stringEntityBuffer[stringEntityLength++] = (byte) data;
			}
		}
		else {
			int start;
			
			boolean inline = (data == OPAQUE);
			
			// for opaque data this is the length, otherwise a string table offset
			start = readMultiByteInt();
			
			if (inline) {
				int remaining = start;
				while (remaining > 0) {
					int chunk = Math.min(remaining, READ_CHUNK);
					ensureBufferSpace(chunk);
					// A pushed-back byte is placed first; afterwards data holds a byte count, not
					// a token.
					int n = readStream(stringEntityBuffer, stringEntityLength,
							chunk);
					if (n < chunk) {
						throw new WbxmlException("Unexpected end of data");
					}
					stringEntityLength += n;
					remaining -= n;
				}
			}
			else {
				if (start > stringTable.length) {
					throw new WbxmlException("Invalid string table offset");
				}
				int end = start;
				while (end < stringTable.length && stringTable[end] != 0) {
					end++;
				}
				int wantedLength = end - start;
				ensureBufferSpace(wantedLength);
				System.arraycopy(stringTable, start, stringEntityBuffer, 0,
						wantedLength);
				stringEntityLength = wantedLength;
			}
		}
		return new String(stringEntityBuffer, 0, stringEntityLength, "UTF-8");
	}
	
	/**
	 * Returns true after a SWITCH_PAGE so callers can refuse a string that directly follows a page
	 * switch.
	 */
	private boolean readStreamSwitch() throws WbxmlException, IOException {
		boolean retval = false;
		readStream();
		
		if (data == SWITCH_PAGE) {
			retval = true;
			readStream();
			handler.switchCodePage(data);
			readStream();
		}
		return retval;
	}
	
	private int readStream(byte[] buffer, int offset, int length)
			throws IOException {
		int read = 0;
		if (dataStreamBuffered) {
			buffer[offset] = (byte) data;
			dataStreamBuffered = false;
			read = 1;
		}
		while (read != length) {
			data = dataStream.read(buffer, offset + read, length - read);
			if (-1 == data) {
				break;
			}
			read += data;
		}
		
		return read;
	}
	
	private int readStream() throws WbxmlException, IOException {
		if (dataStreamBuffered) {
			dataStreamBuffered = false;
		}
		else {
			data = dataStream.read();
		}
		return data;
	}
	
	/**
	 * Seven bits per byte, most significant first, high bit set on all but the last, e.g. 0x81
	 * 0x20 gives (1 << 7) | 0x20 = 160.
	 */
	private int readMultiByteInt() throws WbxmlException, IOException {
		int retval = 0;
		do {
			if (readStream() == -1) {
				throw new WbxmlException("Unexpected end of data");
			}
			// From 2^24 upward another 7-bit shift would pass 31 bits, so the result always stays
			// non-negative.
			if ((retval >>> 24) != 0) {
				throw new WbxmlException("Integer too large");
			}
			retval = (retval << 7) | (data & 0x7F);
		}
		while ((data & 0x80) > 0);
		
		return retval;
	}
	
	/**
	 * Each instruction is PI, a target and value read as an attribute, then END; the first other
	 * token is pushed back.
	 */
	private void readPIs() throws WbxmlException, IOException {
		do {
			if (readStream() != PI) {
				dataStreamBuffered = true;
				return;
			}
			
			readAttribute();
		}
		while (readStream() == END);
		
		throw new WbxmlException();
	}
	
	public void parse(InputStream dataStream, WbxmlHandler handler)
			throws WbxmlException, IOException {
		boolean publicIdInStringTable = true;
		int publicId = 0;
		
		this.dataStream = dataStream;
		this.handler = handler;
		
		// Version byte, skipped.
		readStream();
		
		// A zero byte means the public id is a string table offset; otherwise the byte is pushed
		// back and read as a numeric id.
		if (readStream() != SWITCH_PAGE) {
			dataStreamBuffered = true;
			publicIdInStringTable = false;
		}
		
		publicId = readMultiByteInt();
		
		// Unsupported at the moment
		if (readMultiByteInt() != CHARSET) {
			throw new WbxmlException("Unsupported charset");
		}
		
		stringTable = readBytes(readMultiByteInt());
		
		if (publicIdInStringTable) {
			int i = publicId;
			StringBuffer sb = new StringBuffer(stringTable.length);
			
			while (i < stringTable.length && stringTable[i] != 0) {
				sb.append((char) stringTable[i++]);
			}
			
			this.handler.startDocument(sb.toString());
		}
		else {
			this.handler.startDocument(publicId);
		}
		
		readPIs();
		
		while (true) {
			boolean pageSwitched = readStreamSwitch();
			if (data == -1) {
				throw new WbxmlException("Unexpected end of data");
			}
			
			// Rejects EXT_I_n, EXT_T_n and EXT_n tokens, whose low nibble is 0 to 2.
			if ((((data & 0xF0) == EXT_I_0)
					|| ((data & 0xF0) == EXT_T_0) || ((data & 0xF0) == EXT_0))
					&& (data & 0x0F) < 3) {
				throw new WbxmlException();
			}
			
			if (data == STR_I || data == OPAQUE || data == STR_T
					|| data == ENTITY) {
				if (pageSwitched) {
					throw new WbxmlException();
				}
				this.handler.content(readStringEntity());
				continue;
			}
			
			switch (data) {
				case END:
					this.handler.endElement();
					depth--;
					if (depth == 0) {
						// Instructions after the root are consumed before endDocument.
						readPIs();
						this.handler.endDocument();
						return;
					}
					break;
				case PI:
					readAttribute();
					break;
				default:
					int tag = data;
					// A literal tag is named by a string table offset, so data is forced to STR_T;
					// tag keeps the attribute and content bits.
					if (data == LITERAL || data == LITERAL_C
							|| data == LITERAL_A || data == LITERAL_AC) {
						data = STR_T;
						this.handler.startElement(readStringEntity());
					}
					else {
						// The low six bits are the token, e.g. 0xC5 gives 5 with attributes and
						// content.
						this.handler.startElement(data & 0x3F);
					}
					if (tag >= ATTRSTART) {
						// Each token that is not END is pushed back for readAttribute.
						while (readStream() != END) {
							dataStreamBuffered = true;
							readAttribute();
						}
					}
					if ((tag & EMPTY_MASK) == 0) {
						this.handler.endElement();
					}
					else {
						depth++;
					}
			}
		}
	}
	
	/**
	 * Reports the attribute's name through startElement and each value through content. It stops
	 * at the first token below ATTRSTART and pushes it back for the caller.
	 */
	private void readAttribute() throws WbxmlException, IOException {
		handler.toggleCodeSpace();
		
		boolean pageSwitched = readStreamSwitch();
		
		if (data == LITERAL) {
			if (pageSwitched) {
				throw new WbxmlException();
			}
			data = STR_T;
			handler.startElement(readStringEntity());
		}
		else if (data < ATTRSTART) {
			handler.startElement(data & 0x3F);
		}
		else {
			throw new WbxmlException();
		}
		
		while (true) {
			pageSwitched = readStreamSwitch();
			if ((((data & 0xF0) == EXT_I_0)
					|| ((data & 0xF0) == EXT_T_0) || ((data & 0xF0) == EXT_0))
					&& (data & 0x0F) < 3) {
				throw new WbxmlException();
			}
			
			if (data == STR_I || data == OPAQUE || data == STR_T
					|| data == ENTITY) {
				if (pageSwitched) {
					throw new WbxmlException();
				}
				handler.content(readStringEntity());
			}
			else if (data < ATTRSTART) {
				break;
			}
			else {
				// A value token is reported by its low six bits, e.g. 0x85 gives 5.
				handler.content(data & 0x3F);
			}
		}
		
		dataStreamBuffered = true;
		handler.endElement();
		// The second toggle restores the tag code space.
		handler.toggleCodeSpace();
	}
}
