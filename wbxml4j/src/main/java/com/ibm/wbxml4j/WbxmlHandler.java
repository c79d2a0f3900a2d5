package com.ibm.wbxml4j;

import java.io.IOException;

/**
 * Receives the events of a WbxmlParser, in document order. Attributes and
 * processing instructions come bracketed by toggleCodeSpace() calls.
 */
public interface WbxmlHandler {
	public void startDocument(String publicId) throws WbxmlException, IOException;
	
	public void startDocument(int publicId) throws WbxmlException, IOException;
	
	public void endDocument() throws WbxmlException, IOException;
	
	public void startElement(String name) throws WbxmlException, IOException;
	
	public void startElement(int tag) throws WbxmlException, IOException;
	
	public void endElement() throws WbxmlException, IOException;
	
	public void content(String text) throws WbxmlException, IOException;
	
	public void content(int token) throws WbxmlException, IOException;
	
	public void switchCodePage(int page) throws WbxmlException, IOException;
	
	public void toggleCodeSpace() throws WbxmlException, IOException;
}
