package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.osgiagent.protocol.agentadaptor.DownloadHandler;
import com.ibm.syncml4j.dm.Tree;

import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 *	Copies the software packages listed in the tree to local storage
 */

public class UrlCopy{
     
	public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	private static int URL_BUFFER_LENGTH = 4096;
	protected DefaultData dd = null;
    protected Tree fTree = null;
    private static int xferCount = 0;
    private static long xferByteCount = 0;
    
    protected LogTracker	log = OSGiAgentBundleActivator.log;
    
    // download handlers already loaded, keyed by lower case protocol
    private static Hashtable protocolList = new Hashtable();
    
    private URL url =null;
    private URLConnection urlc = null;
    private BundleContext bc = OSGiAgentBundleActivator.bc;
    private ArrayList  urlStringList = new ArrayList();
    
    /**
     *	Creates a new UrlCopy class
     */

    public  UrlCopy ( )  {
		log.log(log.DEBUG,"ENTRY");    
		dd = OSGiAgentServiceImpl.getDD();
		fTree = OSGiAgentServiceImpl.getTree();   		
		
    }
    
    public static int getXferCount(){
    	return xferCount;
    }
    
    public static long getXferByteCount(){
    	return xferByteCount;
    }
    
   /**
    * Method findURLInList
    *
    *
    * @param i
    * @param urlName
    * @return  A String
    *
    */
    public String findURLInList(int i, String urlName){
    	
    	String attempt=null;
   		
   		try{
   			attempt = dd.getUrlFromCopiedList(i);
   			if(attempt != null){
   				if(!attempt.equals(urlName)){  //found a different one
   					log.log(log.DEBUG,"Url found in persisted list ("+attempt+") does not match what was expected - ("
   					+urlName+"."); 
   					attempt = null;
   					return null; //return null so it does not look like was persisted successfully
   				}
   				log.log(log.DEBUG, "Found url "+i+" - Value is: "+attempt);
   				return attempt;
   			}
   					
   			log.log(log.DEBUG, "url "+i+" : " + urlName+" was not found in persisted list.");
   			return attempt;
   		}catch(Exception ex){
   			log.log(log.ERROR, "Exception looking for url in persisted list.");
   			return attempt;
   		}
    }
    
    public ArrayList getUrlStringList(){
    	return urlStringList;
    }
    	

    /**
     * Method This method will get a list of urls and copy them locally
     *
     *
     * @return  A String[]
     * @exception java.lang.Exception
     */
    public String[]  urlCopyFile() throws java.lang.Exception{
    	
    	log.log(log.DEBUG,"ENTRY");
	    String[]  local_file = null; 
        int finish =0;
        
	    String tempDir = dd.getTempFileLoc();
	    xferCount = 0;
	    xferByteCount = 0;
        	
      	AgentInterior2 node =(AgentInterior2)fTree.getNode("./OSGi/SWDist/URLOfSoftwarePackage");
       
        finish = node.childrenNames().length;
    
        local_file = new String[finish];
        
        for(int i=0; i< finish; i++){
        	//find the url at position i
        	String name = node.childNamed(String.valueOf(i)).getValue(null);
        	//keep for persisted list
       		urlStringList.add(name);
       		
       		String fName = getTempFileName(name);
       		String localPath;
       		if(tempDir.endsWith(OSGiAgentConstants.FILE_SEPARATOR))
       			localPath = tempDir + fName;
       		else
       			localPath = tempDir + OSGiAgentConstants.FILE_SEPARATOR + fName;
        	
        	// the url may already have been copied in a previous session
        	String result = findURLInList(i, name);             		
        	if( result == null){
	    		int fprotocol = name.indexOf (":");
	    		String protocol = name.substring(0, fprotocol);
	    		
	    		DownloadHandler obj = null;
	      		        	
	      		// See if we have a protocol adapter to get the target URL
				log.log(log.DEBUG, "Loading class = com.ibm.pvc.osgiagent.protocol.agentadaptor." + 
				protocol.toLowerCase()+".DownloadHandler");                    					
				
				try{
					obj = (DownloadHandler) protocolList.get(protocol.toLowerCase());
					if(obj == null){
						log.log(log.DEBUG, "Adding protocol to list : " + protocol.toLowerCase());
						obj = (DownloadHandler) Class.forName ("com.ibm.pvc.osgiagent.protocol.agentadaptor."+protocol.toLowerCase()
							+".DownloadHandler").newInstance();
							
						protocolList.put(protocol.toLowerCase(), (Object)obj);
					}
						
				}catch (Exception e) {
					log.log (log.DEBUG, "Protocol adaptor had an error or was not found.");
					e.printStackTrace();
					throw e;
				}
				
				try{
						download(obj, name, localPath, dd.getConnectionTimeout());
				}catch (InterruptedIOException e) {
					log.log ( log.DEBUG, "ERROR_IP_ERROR: timeout retrying once ...");
					
					e.printStackTrace();
					try{
						download(obj, name, localPath, dd.getConnectionTimeout());
					}catch(InterruptedIOException e1){
						log.log ( log.DEBUG, "ERROR_IP_ERROR: timeout");
						e1.printStackTrace();
					 	throw new Exception ("ERROR_IP_ERROR: timeout: " + e1);
				  	}
				}catch(Exception e){
					e.printStackTrace();
					throw e;
				}
				//file copy succeeded so now write to persistence:
				dd.setUrlinCopiedList(i, name);
	    		local_file[i] = new String(localPath);
	    		
	    		xferCount++;
	    		xferByteCount=0; //for now
	    		log.log(log.DEBUG, "Copied file: "+local_file[i]);
        	}else{ //file was already copied to local storage on a previous session
		    	local_file[i] = new String(localPath);
		    	log.log(log.DEBUG, "File already copied on a previous attempt: "+local_file[i]);
        	}
        	
        }
        //remove the urls from the persisted copied list and from the tree
        for( int pp =0; pp< finish; pp++){
			
			if(!dd.removeUrlfromCopiedList(pp)){
				log.log(log.DEBUG, "Could not remove Url "+pp+" from persisted copied list.");
			}
			fTree.delete(false, "./OSGi/SWDist/URLOfSoftwarePackage/"+pp, null);
	    }
	    
		log.log(log.DEBUG, "Number of files copied: "+local_file.length);
		
		log.log(log.DEBUG,"EXIT");
        return local_file;
    }
    
    protected String getTempFileName(String name) {
        //keep only the part of the url after the last slash
	        return name.substring (name.lastIndexOf("/") + 1);
    }

    protected void download(DownloadHandler obj, String l, String f, int t) throws InterruptedIOException, Exception{
    	obj.download(l, f, t);
    }
    
}
