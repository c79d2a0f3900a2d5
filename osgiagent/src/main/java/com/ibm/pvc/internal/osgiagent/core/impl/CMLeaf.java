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
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class CMLeaf extends AbstractLeaf
{
	public final static String copyrightString ="\n\nLicensed Materials - Property of IBM\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright IBM Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
    /**
     * Needed for instantiation of objects
     */
    public CMLeaf() 
    {
    	super();
    }
  	
  	private BundleContext bc = OSGiAgentBundleActivator.bc;
  	private ConfigurationAdmin cmAdmin = OSGiAgentBundleActivator.configAdminService;
  	
    /**
     * Create a new <CODE>CMLeaf</CODE> instance. This one contains a
     * <CODE>byte[]</CODE> for its contents.
     * @param 	aParent		<CODE>AbstractInterior</CODE> object that is the parent of the
     *						object being created. May be <CODE>null</CODE>.
     * @param 	aACL		<CODE>AccessControlList</CODE> to associate with this node.
     * @param 	aProperty	<CODE>DFProperty</CODE> to associate with this node.
     * @param 	aName		name for this node.
     * @param 	aTitle		Human-readable title for this node.
     * @param 	aType		MIME type that describes the contents of this node.
     * @param	aFormat		What format this node takes.
     * @param 	aValue		<CODE>byte[]</CODE> containing the contents of the node.
     * @param	aServerID	The source that owns this node.
     */
    public CMLeaf(AbstractInterior aParent, AccessControlList aACL, DFProperty aProperty, 
		   String aName, String aTitle, String aType, int aFormat, byte[] aValue,
		   Tree.ServerID aServerID) 
    {
        super(aParent, aACL, aProperty, aName, aTitle, aType, aServerID);
        
        log.log(LogTracker.DEBUG, "aName: " + aName + " aValue: " + ((null == aValue) ? null : new String(aValue)));
        this.format = aFormat;
	this.setValuePrim(aValue);
    }

    /**
     * Create a new Leaf instance. This one contains a String for its contents.
     * @param 	aParent		<CODE>AbstractInterior</CODE> object that is the parent of the
     *						object being created. May be <CODE>null</CODE>.
     * @param 	aACL		<CODE>AccessControlList</CODE> to associate with this node.
     * @param 	aProperty	<CODE>DFProperty</CODE> to associate with this node.
     * @param 	aName		name for this node.
     * @param 	aTitle		Human-readable title for this node.
     * @param 	aType		MIME type that describes the contents of this node.
     * @param	aFormat		What format this node takes. Must be one of:
     * 							<ul>	<li>DM_NOFORMAT -- The format of the data is not known.</li>
     * 									<li>DM_STRING -- The contents is a string.</li>
     * 									<li>DM_BINARY -- The contents is unprintable.</li>
     * 									<li>DM_INTEGER -- The contents can only be an integer.</li>
     * 									<li>DM_DATETIME -- The contents is a date/time value.</li>
     * 									<li>DM_BOOLEAN -- The contents is a boolean value, either true or false.</li>
     * 									<li>DM_NULL -- The contents empty.</li>
     * 							</ul>
     * @param 	aValue		String containing the contents of the node.
     * @param	aServerID	The source that owns this node.
     */
    public CMLeaf(AbstractInterior aParent, AccessControlList aACL, DFProperty aProperty, 
		   String aName, String aTitle, String aType, int aFormat, String aValue,
		   Tree.ServerID aServerID) 
    {
        this(aParent, aACL, aProperty, aName, aTitle, aType, aFormat,
	  	(null == aValue) ? null : Element.toUTF(aValue), aServerID);
    } // end public CMLeaf(AbstractInterior aParent, ...

    /**
     * Returns the raw contents of the node.
     * @return	the contents of the node.
     */    
    protected byte[] getValueBytesImpl() 
    {
		log.log(LogTracker.DEBUG, "return: " + ((null == value) ? null : new String(value)));
        return this.value;
    } // end protected byte[] getValueBytesImpl()
    
    /**
     * Gets this Node's value size.
     * 
     * @return The value size.
     */
    public int getSize() {
        return (this.value == null) ? 0 : this.value.length;
    }
    
 /**
     * Sets the value of the node to be what is stored in aValue. The format given
     * is only taken the first time a format is set; afterwards the node keeps its
     * format. Any previous value is stored in the <code>Memento</code>.
     * Each call pushes the new value into the configuration of the parent's PID.
     * 
     * @param	aRemember
     * 		  if true, a <code>Memento</code> is returned that, when applied in a 
     * 		  <code>Session.commit</code>, can reset this node to state it had at the 
     * 		  time of this method's calling.
     * @param	aFormat
     * 		  form that the value is in; -1 is taken as 0.
     * @param	aType
     * 		  MIME-type that describes the contents of the node after the set.
     * 
     * @param   aValue
     * 		  new value of the node.  
     * 
     * @exception SyncMLException 
     * 	 			if the format is out of range or the value cannot be set
     */
    
    protected Memento setValueBytesImpl(boolean aRemember, int aFormat, String aType, byte[] aValue) 
    {
	log.log(LogTracker.DEBUG, "aValue: " + ((null == aValue) ? null : new String(aValue)) + " aFormat: " + aFormat);
	Node.NodeMemento rslt  = null;
	
	/* Set the format type, defaulting -1 to 0 if needed. */
	int  newFormat = (-1 == aFormat) ? 0 : aFormat;

	if ((newFormat < 0) || (newFormat > 6)) 
	   throw SyncMLException.makeSyncMLException(26, 415, this, null);
	
	/* Build the memento if necessary. */
	 if (aRemember) 
	 {
		rslt = new Node.NodeMemento(this, 10, value);
		rslt.format = format;
		rslt.mimeType 	= mimeType;
	}
	 
     // update the format field
    if (-1 == format) 
    {
    	log.log(LogTracker.DEBUG, "Setting format for first time!");
		format = newFormat;
    }
    else
    {	
    	log.log(LogTracker.DEBUG, "Re-using the format!");
    }

	try
	{
		setValuePrim(aValue);
	}
	catch (Exception e)
	{
		throw SyncMLException.makeSyncMLException(26, 415, this, e);
	}
	
	setDictionary();
	
	return rslt;
	
    } // end protected Memento setValueBytesImpl(boolean aRemember, ...


    /**
     * Performs the work of setting this node's value
     * according to its format.
     */
    protected void setValuePrim(byte[] aValue) 
    {   
		switch (format) {
			case 1: // boolean
				log.log(LogTracker.DEBUG, "format is a Boolean");
				value = TRUE;
				if (aValue.length != TRUE.length){
					value = FALSE;
					break;
				}	
				for (int j = 0; j < TRUE.length; j++) 
				{
					if (aValue[j] != TRUE[j]) 
					{
						value = FALSE;
						break;
					}
				}
				break;
		
			case 3: // integer
				log.log(LogTracker.DEBUG, "format is a Integer");
				try {
					// Throw away the return value
					Integer.parseInt(Element.fromUTF(aValue, 0, aValue.length));
					value = aValue;
				}
				catch (NumberFormatException e) 
				{
					throw SyncMLException.makeSyncMLException(26, 500, this, e);
				}
			break;
		
			case 6: // null
				value = null;
			break;
		
			default:
				log.log(LogTracker.DEBUG, "format is a default");
				value = aValue;
			break;
			} // end switch type
	} // end protected void setValuePrim(byte[] aValue) {

    protected void reset(Node.NodeMemento m) 
    {
		this.format = m.format;
		this.mimeType = m.mimeType;
		this.value = (byte[]) m.value;
    }

    // Persistence methods

    /**
     * Reconstructs this CMLeaf tree from the given StorableInput.
     * @param aSource
     * 		  StorableInput from which this method will read the node's contents.
     * @see #write
     */
    public void read(StorableInput aSource) throws IOException 
    {
		super.read(aSource);
    }

    /**
     * Stores the content of this CMLeaf tree in a StorableOutput.
     * @param aSink
     * 		  StorableOutput to which this node's state will be stored.
     * @see #read
     */
    public void write(StorableOutput aSink) throws IOException 
    {
		super.write(aSink);
    }

    protected int getFormat()
    {
		return this.format;
    }

    protected byte[] getMyValue(){
	    log.log(log.DEBUG,"returing: " + ((null == this.value) ? null : new String(this.value)));
	    return this.value;
    }

    protected byte[] value;
    protected int format = -1;

    private final static byte[] TRUE = {'t', 'r', 'u', 'e'};
    private final static byte[] FALSE = {'f', 'a', 'l', 's', 'e'};
  	protected LogTracker		log = OSGiAgentBundleActivator.log; 

    /**
     * Stores this leaf's value, under the leaf's name, in the configuration
     * whose PID is the parent node's name.
     */
    private void setDictionary()
   		{
		ServiceReference [] refs = null;
        ServiceReference ref;
		Configuration config;
		Dictionary cprops;
		String pid = getParent().toString();
        String bundlelocation = null;
		
    	log.log(LogTracker.DEBUG, "pid: " + pid);
        try
        {
        	refs = bc.getServiceReferences((String) null,"(service.pid="+pid+")");

            if(refs == null)
            {
            	log.log(LogTracker.ERROR, "Service ref was not found, update failed!");
            }
            else
            {
            	ref = refs[0];
            	if(ref == null)
            	{
            		log.log(LogTracker.ERROR, "Service ref is null, update failed!");
            	}
            	else
            	{
            		bundlelocation = ref.getBundle().getLocation();
            	}
            }
            
        	try
  			{
        		config = cmAdmin.getConfiguration(pid, bundlelocation);
        		cprops = config.getProperties();

				log.log(LogTracker.DEBUG, "cprops: " + cprops);
				if(cprops == null)
		        {
		           log.log(LogTracker.DEBUG, "Config properties are null, saving new config object");
		           // logged below and passed on to the caller
		           throw SyncMLException.makeSyncMLException(26, 404, this, null);
		        }
				else
				{
				   log.log(LogTracker.DEBUG, "Found config properties, saving value: " + new String(this.value));

		           switch(this.format)
		            {
		              case 0: // string
		                 cprops.put(this.toString(), new String(this.value));
		                 break;
		              case 1: // boolean
		                 cprops.put(this.toString(),new Boolean(new String(this.value)));
		                 break;
		              case 3: // integer
		                 cprops.put(this.toString(),new Integer(new String(this.value)));
		                 break;
		            }   //end switch
		            		
		           config.update(cprops);
				}
  			}
  				catch(Exception e)
				{
					log.log(LogTracker.ERROR, "Exception",e);
					throw (e instanceof SyncMLException) ? (SyncMLException) e : SyncMLException.makeSyncMLException(26, 500, this, e);
				}
        }
        catch(InvalidSyntaxException e)
        {
 	    	log.log(LogTracker.ERROR, "Exception",e);     	
 	    	throw SyncMLException.makeSyncMLException(26, 500, this, e);
        }
    

	log.log(LogTracker.DEBUG, "EXIT");
	}

   		
   	
} // end public class CMLeaf extends AbstractLeaf {
