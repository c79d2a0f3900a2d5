package com.ibm.wbxml4j;

/**
 * Thrown by WbxmlParser on data that is not well-formed or not supported.
 */
public class WbxmlException extends Exception {
	public WbxmlException() {
		super();
	}
	
	public WbxmlException(String message) {
		super(message);
	}
}
