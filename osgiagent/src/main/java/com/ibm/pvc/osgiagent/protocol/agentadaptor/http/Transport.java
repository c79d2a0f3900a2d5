/*
 * Carries message bodies over HTTP for the com.ibm.syncml4j Transport interface. Callers first set
 * attributes such as RespURI, MIMEType, credentials, Proxy and HMAC. Each sendMessage then opens a
 * new URLConnection, sets the request headers and writes the body. The following readMessage reads
 * that same connection's response and records its length, HMAC header and Set-Cookie values.
 * Because the two share the connection field, a send must come before each read, and cookies
 * gathered from one response go out on later requests until open or close clears them.
 */
package com.ibm.pvc.osgiagent.protocol.agentadaptor.http;

import com.ibm.syncml4j.util.BASE64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Transport implements com.ibm.syncml4j.Transport
{

    /**
     * Opened afresh by each sendMessage and read by the following readMessage; it stays null until
     * the first send.
     */
    private URLConnection connection;
    public static final String PROXY = "Proxy";
    public static final String COOKIE = "Cookie";
    private String respURI;
    private String mimeType;
    private String hmac;
    /**
     * Byte count of the last response body, taken from Content-Length or counted while reading
     * when that header is absent; readMessageSize returns it.
     */
    private int length;
    private String proxy;
    private String userName;
    private String password;
    /**
     * Accumulated cookie header value, sent on each request while it is non-null and reset by open
     * and close.
     */
    private String cookie;

    public Transport()
    {
    }

    /**
     * Returns the stored string for a known name and null for any other, including "Password",
     * which can be set but never read back.
     */
    public Object getAttribute(String attributeName)
    {
        if(attributeName.equals("MIMEType"))
            return mimeType;
        if(attributeName.equals("HMAC"))
            return hmac;
        if(attributeName.equals("RespURI"))
            return respURI;
        if(attributeName.equals("Proxy"))
            return proxy;
        if(attributeName.equals("UserName"))
            return userName;
        if(attributeName.equals("Cookie")){
        	// strip a trailing "; Path=/" attribute from the cookie
        	final String path="ath=/";
        	if(cookie!=null&&cookie.endsWith(path)){
        		// For example "sid=7; Path=/" becomes "sid=7"; the field itself is rewritten, not
        		// just the returned value.
        		cookie= cookie.substring(0,cookie.lastIndexOf(';'));
        	}
        	return cookie;
        }
        else
            return null;
    }

    /**
     * Unknown names are ignored, and a non-String value for a known name makes the cast throw
     * ClassCastException.
     */
    public void setAttribute(String attributeName, Object value)
    {
        if(attributeName.equals("MIMEType"))
            mimeType = (String)value;
        else
        if(attributeName.equals("HMAC"))
            hmac = (String)value;
        else
        if(attributeName.equals("RespURI"))
            respURI = (String)value;
        else
        if(attributeName.equals("Proxy"))
            proxy = (String)value;
        else
        if(attributeName.equals("UserName"))
            userName = (String)value;
        else
        if(attributeName.equals("Password"))
            password = (String)value;
        else 
        	if(attributeName.equals("Cookie")) {
        		cookie= (String)value;
        		final String path="ath=/";
            	if(cookie!=null&&cookie.endsWith(path)){
            		cookie= cookie.substring(0,cookie.lastIndexOf(';'));
            	}
        	}
    }

    public void open(String target)
        throws IOException
    {
    	cookie=null;
    }

    public void close()
        throws IOException
    {
    	this.cookie=null;
    }

    public byte[] readMessage(byte buffer[], int maxLength)
        throws IOException
    {
        // getContentLength gives -1 when the header is missing, which selects the unknown-length
        // branch below.
        length = connection.getContentLength();
        // A response HMAC replaces the stored one, or sets it to null when the response has none.
        hmac = connection.getHeaderField("x-syncml-hmac");
        int i = 0;
        // collect all Set-Cookie headers into a single cookie string
        do
        {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            // Index 0 often has a null key but a status-line value, so the loop stops only when
            // both key and value are null, past the last header.
            if(key == null && value == null)
                break;
            if(key != null && key.startsWith("Set-Cookie"))
            {
                final String path="ath=/";
                if(value!=null&&value.endsWith(path)){
                	if(this.cookie==null) 
                		this.cookie= value.substring(0,value.lastIndexOf(';'));
                	else {
                		// Values are appended to whatever is stored, so "a=1; Path=/" then "b=2"
                		// yield "a=1; b=2".
                		this.cookie=this.cookie+"; "+value.substring(0,value.lastIndexOf(';'));
                	}
                }
                else{
                if(this.cookie==null) this.cookie=value;
                else {
                	this.cookie=this.cookie+"; "+value;
                }
                }
            }
            i++;
        } while(true);
        InputStream is = connection.getInputStream();
        if(-1 != length)
        {
            // A maxLength of -1 means no size limit.
            if(-1 != maxLength && length > maxLength)
                throw new IOException((new StringBuffer()).append("Message size violation - ").append(length).toString());
            // A caller's buffer is reused only when it is large enough, so the returned array can
            // be longer than the message and callers need readMessageSize.
            if(null == buffer || buffer.length < length)
                buffer = new byte[length];
            for(int count = 0; count != length; count += is.read(buffer, count, length - count));
        } else
        {
            // unknown content length: read in growing chunks until end of stream
            length = 0;
            int CHUNK_SIZE;
            if(-1 == maxLength)
                CHUNK_SIZE = 5000;
            else
                CHUNK_SIZE = Math.max(maxLength / 10, 1);
            if(null == buffer)
                buffer = new byte[CHUNK_SIZE];
            int b;
            while(-1 != (b = is.read(buffer, length, buffer.length - length))) 
            {
                length += b;
                if(-1 != maxLength && length > maxLength)
                    throw new IOException((new StringBuffer()).append("Message size violation - ").append(length).toString());
                // A full buffer grows by one chunk, so 2000 bytes become a 4000-byte array and
                // reading resumes at offset 2000.
                if(buffer.length == length)
                {
                    byte n[] = new byte[length + CHUNK_SIZE];
                    System.arraycopy(buffer, 0, n, 0, length);
                    buffer = n;
                }
            }
        }
        is.close();
        return buffer;
    }

    public int readMessageSize()
    {
        return length;
    }

    public void sendMessage(byte buffer[], int offset, int length)
        throws IOException
    {
        try {
			// Every request is preceded by a one-second pause; an interrupt only prints its trace
			// and the send goes on.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // The Proxy attribute is the host:port of an http proxy that carries the request to respURI.
        if(proxy == null)
            connection = (new URL(respURI)).openConnection();
        else
        {
            URL p = new URL((new StringBuffer()).append("http://").append(proxy).toString());
            connection = (new URL(respURI)).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new java.net.InetSocketAddress(p.getHost(), p.getPort() == -1 ? p.getDefaultPort() : p.getPort())));
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", mimeType);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "IBM Java SyncML Client");
        connection.setRequestProperty("Content-Type", mimeType);
        connection.setRequestProperty("Cache-Control", "private");
        // Basic authentication is added only when both user name and password are set, as UTF-8
        // bytes encoded in Base64.
        if(null != userName && null != password)
        {
            String auth = (new StringBuffer()).append(userName).append(":").append(password).toString();
            byte authBytes[] = auth.getBytes("UTF-8");
            String auth64 = new String(BASE64Encoder.encode(authBytes));
            connection.setRequestProperty("Authorization", (new StringBuffer()).append("Basic ").append(auth64).toString());
        }
        if(hmac != null)
        {
            connection.setRequestProperty("x-syncml-hmac", hmac);
            // Clearing it means the HMAC goes on this request only.
            hmac = null;
        }
        if(null != this.cookie) {
        	connection.setRequestProperty("Cookie",this.cookie);
        }
        OutputStream os = connection.getOutputStream();
        // Here the parameter length shadows the field, and only bytes offset to offset+length are
        // written.
        os.write(buffer, offset, length);
        os.flush();
        os.close();
    }

    public boolean isSecure()
    {
        // Reports false whatever scheme respURI uses.
        return false;
    }
}
