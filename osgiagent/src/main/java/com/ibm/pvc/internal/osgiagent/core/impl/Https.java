/*
 * Supplies the SSL context for HTTPS connections by loading a PKCS#12 keyring named in the account
 * settings and installing itself as the context used by SSLNetworkClient. Peer certificates that
 * pass validation are accepted after their subject and validity dates are logged, and ones that
 * fail are logged and rejected. The keyring location and password come from the DefaultData that
 * OSGiAgentServiceImpl holds when an instance is constructed.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.wea.sslite.SSLCert;
import com.ibm.pvc.wea.sslite.SSLContext;
import com.ibm.pvc.wea.sslite.SSLName;
import com.ibm.pvc.wea.sslite.SSLPKCS12Token;
import com.ibm.pvc.wea.sslite.SSLRuntimeException;
import com.ibm.pvc.wea.sslite.https.SSLNetworkClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class Https extends SSLContext {
    private static final String copyrightString = "\n\n(C) Copyright Example Corp. 2003,2004.\n\n";
    
    /**
     * Set once when the class loads, so the activator's log must already be assigned by then.
     */
    private static LogTracker log;
    private static DefaultData defaultData = null;

    static {
        log = OSGiAgentBundleActivator.log;
    }

    public Https() {
        // This field is static, so each new instance replaces the settings that every instance's
        // initSSL reads.
        defaultData = OSGiAgentServiceImpl.dd;
    }

    protected boolean handlePeerCertificate(Object stream, SSLCert cert) {
        log.log(LogTracker.DEBUG,"ENTRY");
        SSLName name = cert.subjectName();
        log.log(LogTracker.DEBUG, name.getComponent(316532,0) + " "
                                          + name.getComponent(316540,0) + " "
                                          + name.getComponent(316539,0));
        Date[] validity = cert.validity();
        log.log(LogTracker.DEBUG, "Valid From: " + validity[0]);
        log.log(LogTracker.DEBUG, "        To: " + validity[1]);
        log.log(LogTracker.DEBUG,"EXIT");
        return true;
    }

    protected boolean handleInvalidPeerCertificate(Object stream, SSLCert good, SSLCert bad, SSLRuntimeException ex) {
        log.log(LogTracker.DEBUG,"ENTRY");
        SSLName name = bad.subjectName();
        log.log(LogTracker.DEBUG, name.getComponent(316532,0) + " "
                                          + name.getComponent(316540,0) + " "
                                          + name.getComponent(316539,0));

        // The subject is taken from the rejected certificate, but the validity dates logged are
        // those of good.
        Date[] validity = good.validity();
        log.log(LogTracker.DEBUG, "Valid From: " + validity[0]);
        log.log(LogTracker.DEBUG, "        To: " + validity[1]);
        log.log(LogTracker.DEBUG,"EXIT");
        // Reject certificates that failed validation.
        return false;
    }

    protected void initSSL() throws Exception {
        log.log(LogTracker.DEBUG,"ENTRY");
        try {
            log.log(LogTracker.DEBUG,
                    "SSLite 3.18.4509 (win32weaclient/win32weaclient)\n" + SSLContext.CL_RELEASE + "\n");

            SSLPKCS12Token token = new SSLPKCS12Token();
            FileInputStream fis = null;

            try {
                // The buffer is sized from the keyring file's length so the whole PKCS#12 file is
                // read before the token is opened with the stored password.
                byte[] buf = new byte[(int) ((new File(defaultData.getAccountValue(null, OSGiAgentConstants.keySSLKeyRing))).length())];
                fis = new FileInputStream(defaultData.getAccountValue(null, OSGiAgentConstants.keySSLKeyRing));
                fis.read(buf);
                token.open(buf, defaultData.getAccountValue(null, OSGiAgentConstants.keySSLKeyRingPassword));
            } catch (Exception ex) {
                // fis is still null if sizing the buffer or opening the file failed, and the
                // exception that follows is swallowed here so the original error is the one
                // rethrown.
                try {
                    fis.close();
                } catch (Exception ex2) {
                }
                log.log(LogTracker.ERROR, "Cannot open keyring: " + ex.getMessage());
                throw ex;
            }

            this.importToken(token);
            // Registers this context with SSLNetworkClient, so connections made after this point
            // use the imported keys.
            SSLNetworkClient.setContext(this);
        } catch (Exception ex) {
            throw ex;
        }
        log.log(LogTracker.DEBUG,"EXIT");
    }
}
