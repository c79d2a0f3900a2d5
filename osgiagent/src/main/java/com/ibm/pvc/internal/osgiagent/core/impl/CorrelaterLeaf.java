package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.OSGiEventObject;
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

/**
 * Leaf that announces each correlater value it is given. The first value set, during construction,
 * only marks the leaf as done. Every later set sends two CORRELATER events and then resets the
 * value to "0".
 */
public class CorrelaterLeaf extends AbstractLeaf {
	public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp.\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	protected LogTracker log = OSGiAgentBundleActivator.log;
	private boolean done = false;
	protected byte[] value;
	protected int format;

	/**
	 * Format 1 values are normalized to one of these two shared arrays rather than kept as given.
	 */
	private static final byte[] TRUE = { 't', 'r', 'u', 'e' };
	private static final byte[] FALSE = { 'f', 'a', 'l', 's', 'e' };

	public CorrelaterLeaf() {
		log.log(log.DEBUG, "");
	}

    public CorrelaterLeaf(AbstractInterior parent, AccessControlList acl,
            DFProperty attributes, String name, String title, String type, int format,
            byte[] value, Tree.ServerID owner) {
        super(parent, acl, attributes, name, title, type, owner);
		log.log(log.DEBUG, "aName: " + name + " aValue: " + (null == value ? null : new String(value)));
        
        // The value is stored with remember false, so no memento is built. This first
        // setValuePrim call only flips done, so constructing the leaf never sends an event.
        setValueBytesImpl(false, format, type, value);
    }

    public CorrelaterLeaf(AbstractInterior parent, AccessControlList acl,
            DFProperty attributes, String name, String title, String type, int format, String value,
            Tree.ServerID owner) {
        this(parent, acl, attributes, name, title, type, format,
                                                null == value ? null : Element.toUTF(value), owner);
    }

	/**
	   * Return the byte array associated with this Leaf.
	   */
	protected byte[] getValueBytesImpl() { return value; }

	/**
	 * Return the size of the node, in bytes.
	 * We define size of a Leaf to be the length of its value, in bytes,
	 * or zero if the value is not yet set.
	 */
	public int getSize() {
	  return null == value ? 0 : value.length;
	}

	/**
	 * Set the byte array and format of this Leaf.
	 */
    protected Memento setValueBytesImpl(boolean remember, int aFormat,
            String type, byte[] newValue) {
		Node.NodeMemento memento = null;

		// -1 selects the default format
		if (-1 == aFormat) {
			aFormat = 0;
		}
		// Else, check boundary cases...
		else if (aFormat < 0 || aFormat > 6) {
        // Only formats 0 through 6 are accepted. Anything else fails with status 415 before format
        // or value change.
        throw SyncMLException.makeSyncMLException(26, 415, this, null);
		}
		// Pre-emptively snapshot the leaf's state
		if (remember) {
        // Records the old value, format and mimeType before anything changes, so reset() can put
        // them back.
        memento 
        = new Node.NodeMemento(this, 10, value);
        memento.format	  = format;
        memento.mimeType = mimeType;
		}

		// Change the format before changing the value.
		format = aFormat;

		try {
        setValuePrim(newValue);
      }
		catch (Exception ex) {
			// Any exception while storing the value, such as an integer that does not parse, is
			// reported as status 415.
			throw SyncMLException.makeSyncMLException(26, 415, this, ex);
		}

		return memento;
	}

	/**
	 * Normalizes newValue according to the current format and stores it. The first call only sets
	 * done. Each later call publishes the value and replaces it with "0".
	 */
	private void setValuePrim(byte[] newValue) {
		log.log(log.DEBUG, "aValue: " + (null == newValue ? null : new String(newValue)));

        switch (format) {
		case 3:
          // Need to verify the Integer.
        try {
          // Format 3 keeps the bytes only if they parse as a decimal int, for example "42".
          Integer.parseInt(Element.fromUTF(newValue, 0, newValue.length));
          value = newValue;
        } catch (NumberFormatException nfex) {
				throw SyncMLException.makeSyncMLException(26, 500, this, nfex);
			}
			break;

		case 6:
          // Node Leafs cannot have values.
          value = null;
			break;

        case 1:
			// Is this a 'true' or a 'false' value?
			// First check whether length matches TRUE length
          value = TRUE;
          if (newValue.length != TRUE.length) {
          value = FALSE;
				break;
			}
			// Lengths are equal, check the value...
			for (int i=0 ; i < TRUE.length ; ++i) {
            if (newValue[i] != TRUE[i]) {
              value = FALSE;
					break;
				}
			}
			break;

		default:
          value = newValue;
        break;
		}

    // The constructor makes the first call, so events start with the second value set.
    if(!done) done= true;
    else {

    log.log(log.DEBUG, "Sending correlater event...");

    // getStatusCode and getStatusMessage reset their nodes to "0" as they read them, so they are
    // read once for both events.
    String code = this.getStatusCode(), message = this.getStatusMessage();
    OSGiAgentServiceImpl.sendEvent(new OSGiEventObject(this, "CORRELATER", new String(this.getValueBytesImpl()),code,message));

    // Also send the event through the com.ibm.osg.service.osgiagent event service.
    OSGiAgentServiceImpl.sendEvent(new com.ibm.osg.service.osgiagent.OSGiEventObject(this, "CORRELATER", new String(this.getValueBytesImpl()),code,message));

    // After publishing, the leaf holds "0" rather than the correlater just sent.
    value = new String("0").getBytes();
    }
	}


	protected void reset(Node.NodeMemento memento) {
        format = memento.format;
        mimeType = memento.mimeType;
        value	  = (byte[])memento.value;
	}

	/**
	 * The value is not restored from storage; a loaded leaf always starts as "0" with format 0,
	 * and the first value set after loading sends its event.
	 */
	public void read(StorableInput is) throws IOException {
	    super.read(is);
	    done = true;

    value = new String("0").getBytes();
    format = 0;
  }

	/**
	 * Only the superclass state is written, matching read(), which restores no value.
	 */
	public void write(StorableOutput os) throws IOException {

        super.write(os);
	}
	
	  protected int getFormat() {
	      return format;
	  }

    /**
     * Returns the value of ./OSGi/ClientCommandStatus/Code, or null if that node is missing. As a
     * side effect it resets the node to "0", so a second call reads "0".
     */
    private String getStatusCode()
    {
      String value = null;

      
      // Get  the Code node.
      Node node = getTree().getNode("./OSGi/ClientCommandStatus/Code");

      if ( node == null )
        log.log(LogTracker.DEBUG, "Code node does not exist!");
      else
        {
          value = (node.getValue(null));
          // Reset the Code node.
          node.setValue(false,0,OSGiAgentConstants.textplain,"0",null);
        }
      log.log(LogTracker.DEBUG, "value: " + value);

      return value;
    }
    
    /**
     * Returns the value of ./OSGi/ClientCommandStatus/Message, or null if that node is missing. As
     * a side effect it resets the node to "0", so a second call reads "0".
     */
    private String getStatusMessage()
    {
      String value = null;

      
      // Get  the Message node.
      Node node = getTree().getNode("./OSGi/ClientCommandStatus/Message");

      if ( node == null )
        log.log(LogTracker.DEBUG, "Message node does not exist!");
      else
        {
          value = (node.getValue(null));
          // Reset the Message node.
          node.setValue(false,0,OSGiAgentConstants.textplain,"0",null);
        }
      log.log(LogTracker.DEBUG, "value: " + value);

      return value;
    }    
  }
