/*
 * Leaf node that keeps its value as a Java object typed by its format, converting from and to UTF
 * bytes at its edges. setValueBytesImpl maps format -1 to 0 and rejects formats outside 0 to 6
 * with a 415 SyncMLException. It can snapshot the old value, format and MIME type into a memento,
 * then parses the bytes through setValuePrim. reset restores such a snapshot. read and write do
 * nothing, so the value lives only in memory.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AbstractLeaf;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;

/*
 * This is a bundle leaf node (value).
 */
public class BundleLeaf extends AbstractLeaf {   
	protected LogTracker log = OSGiAgentBundleActivator.log;
	private BundleContext bc = OSGiAgentBundleActivator.bc;
	private ConfigurationAdmin cmAdmin = OSGiAgentBundleActivator.configAdminService;

        /**
         * Boolean for format 1, Integer for 3, String for 0, 2, 4 and 5, null for 6; reads go
         * through toString, so an Integer 42 reads back as "42" with size 2.
         */
        protected Object value;
        protected int format;

        public BundleLeaf(){
		super();
		value = null;
	}

	/** Constructor
	 */
	public BundleLeaf(AbstractInterior aParent, AccessControlList anACL, DFProperty
			    aProperty, String aName, String aTitle, String aType, int aFormat, byte[] aValue, Tree.ServerID aServerID){
		super(aParent, anACL, aProperty, aName, aTitle, aType, aServerID);
		// Set before setValueBytesImpl so a parse failure restores it; a bad format or value makes
		// the constructor throw the 415 exception.
		format = aFormat;
		setValueBytesImpl(false, aFormat, aType, aValue);
		
	}

	public BundleLeaf(AbstractInterior aParent, AccessControlList anACL, DFProperty
			    aProperty, String aName, String aTitle, String aType, int aFormat, String aValue, Tree.ServerID aServerID){
		// A String value is encoded to UTF bytes and null stays null before the byte constructor
		// handles it.
		this(aParent, anACL, aProperty, aName, aTitle, aType, aFormat,
			(null == aValue) ? null : Element.toUTF(aValue), aServerID);
	}

        /**
         * Return the value of the node.
         */
        protected byte[] getValueBytesImpl(){
       	        return (null == value) ? null : Element.toUTF(value.toString());
	}

	protected int getFormat(){
		return format;
	}

        public int getSize(){
                // Counts the characters of the value's text, not encoded bytes; a null value gives
                // 0.
                return (null == value) ? 0 : value.toString().length();
        }

        /**
         * Set the value of the node.
         *
         * Returns a memento of the previous value when takeSnapshot is set,
         * otherwise null.
         */
        protected Memento setValueBytesImpl(boolean takeSnapshot,
                                        int aFormat,
                                        String aType,
                                        byte[] aValue){
		Node.NodeMemento ret = null;

		// A format of -1 is treated as format 0.
                aFormat = (-1 == aFormat)
                        ? 0
                        : aFormat;
		
                // Example: format 7 or 9 throws 415 here, before any state changes.
                if (aFormat < 0 ||
                    aFormat > 6) {
                        throw SyncMLException.makeSyncMLException(26, 415, this, null);
                }

                if(takeSnapshot) {
			// Captures the state before this call; reset copies value, format and mimeType back
			// from it.
			ret = new Node.NodeMemento(this, 10, value);
			ret.format = this.format;
 			ret.mimeType = this.mimeType;		
		}
		int oldFormat = this.format;
		this.format = aFormat;

		try {
			setValuePrim((null == aValue) ? null : Element.fromUTF(aValue, 0, aValue.length));
		} catch (Exception e) {
			// Any parse failure becomes 415, for example format 3 with "abc" or with null, and
			// leaves the format as it was.
			this.format = oldFormat;
			throw SyncMLException.makeSyncMLException(26, 415, this, e);
		}
		// The MIME type changes only after parsing succeeds.
		this.mimeType = aType;
		
		return ret;
        }

	private void setValuePrim(String aValue) {
		// Parsing follows this node's format, which setValueBytesImpl has set from its aFormat.
		switch(this.format) {
			case 1:
                        	// Only the exact text "true" gives true; "TRUE", "1" or null give
                        	// false.
                        	value = new Boolean("true".equals(aValue));
                        	break;
                	case 3:
                        	// Integer.parseInt throws on null or non-numeric text, and
                        	// setValueBytesImpl catches that.
                        	value = new Integer(Integer.parseInt(aValue));
                        	break;
                	case 0:
                	case 2:
                	case 4:
                	case 5:
                        	value = aValue;
                        	break;
                	case 6:
			 	// Format 6 discards any given value.
			 	value = null;
			 	break;
			default:
                        	// unknown format: value is left unchanged
                        	break;
		}	
	}	

	/**
	 * Undoes a setValueBytesImpl call by restoring all three fields it snapshotted.
	 */
	protected void reset(Node.NodeMemento aMemento){
		this.format = aMemento.format;
                this.mimeType = aMemento.mimeType;
                value = aMemento.value;
	}

	public void read(StorableInput aReader)
		throws	IOException
	{
		
	}
	
	/**
		This leaf is not persisted.
	 */
	public void write(StorableOutput aWriter)
		throws IOException 
	{
		 
	}
    
}
