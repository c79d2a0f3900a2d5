package com.ibm.pvc.osgiagent.protocol.agentadaptor.https;

import com.ibm.pvc.internal.osgiagent.core.impl.Https;

import java.io.IOException;

/**
 * The transport of an account whose Addr is https: the http transport, with the SSL context of the
 * default account's keyring (Https) set up when the session opens.
 */
public class Transport extends com.ibm.pvc.osgiagent.protocol.agentadaptor.http.Transport
{

    public Transport()
    {
    }

    public void open(String target)
        throws IOException
    {
        super.open(target);
        try {
            new Https() {
                {
                    initSSL();
                }
            };
        } catch (Exception e) {
            throw new IOException("Cannot set up SSL: " + e.getMessage());
        }
    }

    public boolean isSecure()
    {
        return true;
    }
}
