/*
 * Downloads the files whose addresses are listed as numbered children of the
 * ./OSGi/SWDist/URLOfSoftwarePackage node of the agent's device-management tree into the agent's
 * temporary directory, and returns their local paths. urlCopyFile walks the children in index
 * order and skips any whose address is already recorded at the same index in the persisted copied
 * list. It calls download for the rest and records each success, and only after every file is done
 * does it clear the persisted entries and delete the nodes. download resumes a partly written file
 * with an HTTP Range request and appends when the server answers 206. Static counters expose
 * progress to callers across instances.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.io.UnbufferedFileOutputStream;
import com.ibm.pvc.internal.osgiagent.core.impl.AgentInterior2;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.Interior;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;

/**
 * The UrlCopy class holds the functionality for performing
 * the "copy" of the remote content/file(s) to a "page" of 
 * storage. 
 */
public class UrlCopy {
    /**
     * Size of the byte buffer used in download, so each read call returns at most 4096 bytes.
     */
    private static int URL_BUFFER_LENGTH = 4096;
    private Interior swDist = null;
    private OSGiAgentServiceImpl parent = null;
    private com.ibm.pvc.internal.osgiagent.core.impl.DefaultData dd = null;
    /**
     * Shared by all instances: the number of files downloaded in the current urlCopyFile call,
     * reset to zero when that call starts.
     */
    private static int xferCount = 0;
    /**
     * Shared progress counter, in bytes, for the file being downloaded. download starts it at the
     * existing file's length when resuming, or at zero, then adds each chunk written. urlCopyFile
     * zeroes it at the start and after each completed file.
     */
    private static long xferByteCount = 0;
    private LogTracker log = OSGiAgentBundleActivator.log;
    private URL url = null;
    private URLConnection urlc = null;
	private BundleContext bc = OSGiAgentBundleActivator.bc;

    /**
     * Takes the default-data object from OSGiAgentServiceImpl's static field at construction, so
     * that field must be set before a UrlCopy is created; findURLInList and urlCopyFile depend on
     * it.
     */
    public UrlCopy() {
        log.log(log.DEBUG,"ENTRY");
        this.dd = OSGiAgentServiceImpl.dd ;
    }

    /**
     * Files skipped as already copied are not counted; only files actually downloaded in the
     * latest or running urlCopyFile call are.
     */
    public static int getXferCount() {
        return(xferCount) ;
    }
    public static long getXferByteCount() {
        return(xferByteCount) ;
    }

    public void setOSGiAgentServiceImpl(OSGiAgentServiceImpl p) {
        log.log(log.DEBUG,"ENTRY");
        this.parent = p ;
        log.log(log.DEBUG,"EXIT");
    }

    /**
     * Returns the persisted address at index only when it equals url. A missing entry, a different
     * address or any exception from the lookup all give null, which makes urlCopyFile download the
     * file again.
     */
    public String findURLInList(int index, String url) {
        String returnURL = null ;
        try {
            returnURL = dd.getUrlFromCopiedList(index);
            if (returnURL != null) {
                if (!returnURL.equals(url)) {
                    log.log(log.DEBUG,
                        "Url found in persisted list ("+returnURL+
                        ") does not match what was expected - ("+url+".");
                    returnURL = null ;
                } else {
                    log.log(log.DEBUG,
                        "Found url "+index+" - Value is: "+returnURL);
                }
            } else {
                log.log(log.DEBUG,
                    "url "+index+" : "+url+" was not found in persisted list.");
            }
        } catch (Exception excp) {
            log.log(log.DEBUG,"Exception looking for url in persisted list.");
        }
        return(returnURL);
    }
    /**
     * Returns one local path per child index, including files skipped as already copied. Any
     * failure propagates before the cleanup loop, so the persisted entries of files finished so
     * far remain and a later call skips them.
     */
    public String []urlCopyFile() throws Exception  {
        log.log(log.DEBUG,"ENTRY");
        String tmpFilePath = null;
        int breakindex = 0;
		String tmpFileLocation = null;
		String str = "";
		long length=0;
        HttpURLConnection httpConnection = null ;
        String address = "" ;
        tmpFileLocation = dd.getTempFileLoc();
        xferCount = 0;
        xferByteCount = 0;

        // The children must be named 0 to max-1, since each is looked up below by its index as a
        // string.
        AgentInterior2 urlNode = (AgentInterior2) OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/URLOfSoftwarePackage");
        // Get the total children names below the Interior Node
        String []urlnodes = urlNode.childrenNames();
        // Get the number of URLs listed to download
        int max = urlnodes.length;
        String value = null ;
        // Loop through the total number of URLs in the subtree
        String []tempFNames = new String[max];
        for (int j=0; j<max; j++ ) {
            // This loop will go through the node and pick up all of
            // the values of the UrlOfSoftware component.  There really should
            // only be one in our case.
            value = urlNode.childNamed(String.valueOf(j)).getValue (null) ;
            String filepath = "";
            String errorFname = "" ;
            String fname = value.substring(value.lastIndexOf("/")+1) ;
            // Adds a separator only when the temp location lacks a trailing one, so a location
            // with or without the trailing separator gives the same path.
            if(tmpFileLocation.endsWith(OSGiAgentConstants.FILE_SEPARATOR))
                filepath = tmpFileLocation + fname;
            else
                filepath = tmpFileLocation  + OSGiAgentConstants.FILE_SEPARATOR + fname;

            // Search the list of urls to see if they were already downloaded.
            if (findURLInList(j,value) == null) {
                // HAVE TO LOOP EACH FILE HERE AND PICK UP FROM BROKEN POINT
                try {
                        download(value,filepath);
                } catch (  InterruptedIOException e ) {
                    // A timeout gets one more full attempt, and because download leaves the
                    // partial file on disk, the second call resumes it with a Range request. A
                    // second timeout is wrapped in a plain Exception. Any other exception from the
                    // retry escapes directly, because it is thrown inside this catch block.
                    log.log(log.DEBUG,"ERROR_IP_ERROR: timeout retrying once ...");
                    e.printStackTrace() ;
                    try {
                        download(value,filepath);
                    } catch (  InterruptedIOException ie ) {
                        log.log(log.DEBUG,"ERROR_IP_ERROR: timeout");
                        ie.printStackTrace();;
                        throw new Exception( "ERROR_IP_ERROR: timeout: " + ie ) ;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                // The address is recorded at its index only after download returns, so an
                // interrupted run skips this file next time.
                dd.setUrlinCopiedList(j,value);
                tempFNames[j] =  new String(filepath) ;
                xferCount++;
                xferByteCount = 0;
                log.log(log.DEBUG,"Copied file: "+tempFNames[j]);
            } else {
                tempFNames[j] = new String(filepath);
                log.log(log.DEBUG,"File already copied on a previous attempt: "+tempFNames[j]);
            }
            
        }
        // Remove all the UrlNodes from the Interior node so that the new
        // loaded list can be put in place.
        for (int j=0; j<max; j++ ) {
            // Runs only when every file succeeded. Clearing both the persisted list and the tree
            // nodes lets the next package list start again from index 0; a failed removal is only
            // logged.
            if (!dd.removeUrlfromCopiedList(j)) {
                log.log(log.DEBUG,"Could not remove Url "+j+" from persisted copied list.");
            } 
            OSGiAgentServiceImpl.fTree.delete(false,"./OSGi/SWDist/URLOfSoftwarePackage/"+j,null);
        } 
        // Counts array slots, so files skipped as already copied are included.
        log.log(log.DEBUG,"Number of files copied: "+tempFNames.length);
        log.log(log.DEBUG,"EXIT");
        return(tempFNames);
    }

    /**
     * Copies one address into filepath, resuming an existing partial file when possible.
     * InterruptedIOException is rethrown unchanged so urlCopyFile can retry timeouts; every other
     * failure becomes an Exception whose message starts with ERROR_IP_ERROR or
     * ERROR_DOWNLOAD_FAILED followed by the address.
     */
    private void download(String value, String filepath) throws Exception, InterruptedIOException {
        HttpURLConnection conn = null;
        String address = value;
        int readresponse = 0;

        URL url = null;
        int totalRead = 0;
		final byte[] buffer;
        buffer = new byte[URL_BUFFER_LENGTH];
        int bRead = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
                try {
                        if(value.startsWith("http:")) {
                                value = value.substring(5);
                                String httprPrefix = "httpr:";
                                address = httprPrefix + value;
                                url = new URL(address);
                        }
                } catch (java.net.MalformedURLException me) {
                    log.log(log.DEBUG,"The HTTPR protocol was not used.");
                    String httpPrefix = "http:";
                    value = address.substring(6);
                    address = httpPrefix + value ;
                    url = new URL(address);
                } 
                if (url == null) // another scheme than http, e.g. https
                    url = new URL(address);


                log.log(log.DEBUG,"Open connection to: "+url);
                // If the handler returns a connection that is not an HttpURLConnection, the cast
                // throws ClassCastException, which the last catch reports as
                // ERROR_DOWNLOAD_FAILED.
                conn = (HttpURLConnection)url.openConnection();
                // The configured timeout is in seconds, e.g. 30 gives 30000 ms for connecting and
                // for each read.
                int conntime = dd.getConnectionTimeout() * 1000;
                conn.setConnectTimeout(conntime);
                conn.setReadTimeout(conntime);
                int lengthResponse = conn.getContentLength() ;
				log.log(log.DEBUG,"Getting remote length: "+lengthResponse);
                int rlength = lengthResponse ;
                // A length of -1 is polled every 500 ms, 11 times in all (about 5.5 s); if it stays
                // unknown (e.g. a chunked response) the body is read to its end. The resume check
                // below compares against this length.
                if (lengthResponse == -1) {
                    log.log(log.DEBUG,"File is not available: "+url+", "+"retrying...");
                    Thread.sleep(1000/2);
                    rlength = conn.getContentLength() ;
                    for (int retry = 0; retry < 10; retry++) {
                        /******* Sleep to give time to each of the connections to get established *******/
                        log.log(log.DEBUG,"File is not available yet: "+url+", "+"retrying...");
                        Thread.sleep(1000/2);
                        rlength = conn.getContentLength() ;
                        if (rlength != -1) {
                            break ;
                        }
                        if (retry == 9 && rlength == -1) {
						    log.log(log.DEBUG,"Length is not available, reading to the end: "+url);
                        }
                    }
                }
                File f = new File(filepath);
                long rangeLength = 0;
                // An existing file's length is the resume point. If it equals the remote length
                // (e.g. 4096 and 4096), download returns at once. Otherwise, e.g. with 1000 bytes
                // on disk, a fresh connection is opened with the header bytes=1000-, because the
                // first one is already connected and can no longer take request properties. With a
                // length of -1 the sizes never match, so a range is always requested.
                if (f.exists()) {
                    rangeLength = f.length();
                    xferByteCount = rangeLength;
                    if(rangeLength == rlength ) {
                        log.log(log.DEBUG,"file exists - nothing to do");
                        return ;
                    }
                    log.log(log.DEBUG,"Setting range: "+rangeLength);
                    conn.disconnect() ;

                    conn = (HttpURLConnection)url.openConnection();
                    conn.setConnectTimeout(conntime);
                    conn.setReadTimeout(conntime);

                    // Caching is turned off so the ranged request is answered by the server.
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    conn.setRequestProperty ("Range", "bytes=" + ( rangeLength ) + "-" );
                }
            // Open the required stream to retrieve input
            InputStream urlconn_is = null;
            try
            {
                // A failure to open the stream is retried once after 500 ms. If that fails too,
                // its IOException reaches the outer handlers: FileNotFoundException becomes
                // ERROR_DOWNLOAD_FAILED and others become ERROR_IP_ERROR.
                urlconn_is = conn.getInputStream();
            }
            catch(IOException e)
            {
                log.log(log.DEBUG,"IOException: "+e+" retrying getInputStream()...");
                Thread.sleep(1000/2);
                urlconn_is = conn.getInputStream();
            }
            in = urlconn_is;
            // Without a 206 answer the resumed byte count set above no longer applies, so progress
            // restarts at zero.
            boolean append = f.exists() && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append)
                xferByteCount = 0;
            try {
                String os_name = System.getProperty("os.name").toLowerCase() ;
                if (null != os_name && (os_name.indexOf("ce") != - 1)) {
                    // The append flag is true when the server resumes the existing file (206), so
                    // resumed bytes follow the partial content; a server that ignores the Range sends
                    // the whole file (200), which replaces it. The unbuffered stream is used only when
                    // the OS name contains "ce".
                    out = new UnbufferedFileOutputStream(f.getAbsolutePath(),append);
                } else {
                    if (null != os_name)
                        out = new FileOutputStream(f.getAbsolutePath(),append);
                }
            } catch (Exception e) {
                // Failures opening the file lose their type here, so the outer handler reports
                // them as ERROR_DOWNLOAD_FAILED.
                throw new Exception(e.getMessage());
            }
            int numberofRetries=0;
            bRead = 0;
            log.log(log.DEBUG,"Downloading...");
            // Reads until end of stream (-1), and each read that times out is retried once. A
            // second timeout leaves the loop as InterruptedIOException, which urlCopyFile answers
            // with one more, resuming, download.
            while(bRead != -1) {
                log.log(log.DEBUG,"Reading...");
                try {
                    bRead = in.read(buffer);
                } catch ( InterruptedIOException e ) {
                    log.log(log.DEBUG,"Timeout during read - retrying");
                    bRead = in.read(buffer);
                }
                totalRead += bRead;
                readresponse = conn.getResponseCode();
                // A response code outside 200-299 is only logged; reading continues.
                if (readresponse < 200 || readresponse >= 300 ) {
                    log.log(log.DEBUG,"Response code error");
                }
                log.log(log.DEBUG,"Read: "+bRead+" Response: "+readresponse);
                // A zero-byte read raises the retry count to at least one, so it always ends the
                // download with an IOException, reported as ERROR_IP_ERROR.
                if (bRead ==0) {
                    numberofRetries++;
                    if (numberofRetries > 0) 
                        throw new java.io.IOException("Retries: "+numberofRetries);
                }
                
                try {
                    // The final -1 read writes nothing; only positive counts are written and added
                    // to the progress counter.
                    if (bRead > 0) {
                        out.write(buffer, 0, bRead);
                        xferByteCount = xferByteCount + bRead;
                    }
                } catch (Exception e) {
                    throw new Exception( e.getMessage());
                }
            }
            log.log(log.DEBUG,"Downloading done");

        } catch (java.io.InterruptedIOException i) {
                // The order of the handlers matters: InterruptedIOException and
                // FileNotFoundException are IOException subclasses, so they must be caught before
                // the IOException clause. InterruptedIOException passes through unchanged so the
                // caller can tell timeouts apart.
                throw i;
        } catch (java.net.SocketException soc) {
                throw new Exception( "ERROR_IP_ERROR"+": "+address + ": " + soc );
        } catch (java.io.FileNotFoundException nfe) {
                throw new Exception( "ERROR_DOWNLOAD_FAILED" + ": "+address+":" + nfe);
        } catch (java.io.IOException io) {
                throw new Exception( "ERROR_IP_ERROR" + ": "+address +": " + io);
        } catch (Exception e) {
                throw new Exception( "ERROR_DOWNLOAD_FAILED"+": "+address+":" + e);
        } finally {
            // Runs on success, early return and failure. The partial file stays on disk for a
            // later resume, and close errors are swallowed, so they cannot replace the exception
            // already being thrown.
            log.log(log.DEBUG,"Finally clause...");
            if (conn != null)
                conn.disconnect() ;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if ( out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
}
