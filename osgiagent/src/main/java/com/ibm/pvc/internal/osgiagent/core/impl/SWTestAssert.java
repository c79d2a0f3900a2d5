/*
 * Answers whether an installed OSGi bundle matches a query, as a management-tree leaf. Executing
 * the leaf passes the command data to exec, which splits it into per-key value and operator
 * entries. testBundle then checks every bundle from the activator's context on name, version,
 * description, vendor and state. The resulting "true" or "false" is cached in result, which reads
 * return, so a read before any exec yields empty bytes. Writes accept only format 0 plain text.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Tree;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class SWTestAssert extends Leaf {

    private static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.osg.service.osgiagentimpl\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    public static String ASSERT_TRUE = "true";
    public static String ASSERT_FALSE = "false";

    public static String NAME = "NAME";
    public static String VERSION = "VERSION";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String VENDOR = "VENDOR";
    public static String BUNDLE_STATE = "BUNDLE_STATE";

    /**
     * Holds the latest exec answer; it starts empty and is replaced on each execImpl call.
     */
    private byte[] result = new String("").getBytes();

    /**
     * The async flag is ignored and the query runs at once; returning null means no Memento is
     * produced.
     */
    protected Memento execImpl(boolean async, String data) {
        result = exec(data).getBytes();

        return null;
    }

    /**
     * Answers "true" when some bundle matches every field of the query, else "false".
     */
    public static String exec(String data) {
        String bundleName = "", bundleVersion = "", bundleDesc = "", bundleVendor = "";
        String bundleState = "";

        boolean isKey = true;
        String key = "";
        String operator = "";

        Hashtable queryTable = new Hashtable();

        // Passing true makes the tokenizer return delimiter characters as tokens, which is how the
        // loop tells keys, operators and values apart.
        StringTokenizer st = new StringTokenizer(data, ConnectionQueryHelper.OP_DELIMITERS +
                                                       ConnectionQueryHelper.FIELD_DELIMITERS, true);

        String t = null;
        while(st.hasMoreTokens()) {
            t = st.nextToken();

            // The first token at the start or after a field delimiter is a key. For tokens key,
            // op, op, value, field, the two operator characters are joined into one operator
            // string stored with the value.
            if (isKey) {
                key = t;
                isKey = false;
                operator = "";
            } else {
                if (ConnectionQueryHelper.OP_DELIMITERS.indexOf(t) > -1) {
                   // Consecutive operator characters form a compound operator
                   operator = operator + t;
                } else if (ConnectionQueryHelper.FIELD_DELIMITERS.indexOf(t) > -1) {
                   // End of query field
                   isKey = true;
                } else {
                   // Entries are keyed as key_VALUE and key_OPERATOR. A repeated key, or a second
                   // value before the field delimiter, overwrites the earlier one.
                   queryTable.put(key + "_VALUE", t);
                   queryTable.put(key + "_OPERATOR", operator);
                }
            }
        }

        return new String(testBundle(queryTable));
    }

    /**
     * Returns "true" as bytes if at least one bundle passes all checks, otherwise "false".
     */
    private static byte[] testBundle(Hashtable h) {
        String ret = ASSERT_FALSE;

        // Bundle info:
        String bName = null, bVersion = null, bDesc = null, bVendor = null;
        int bState = -1;

        BundleContext bc = OSGiAgentBundleActivator.bc;
        bName =  (String)h.get(NAME + "_VALUE");
        // A query without a NAME value is rejected with status 412 before any bundle is examined.
        if (bName == null) {
            throw SyncMLException.makeSyncMLException(-1, 412, null, null);
        }

        Bundle[] b = bc.getBundles();
        Dictionary d;
        for(int i = 0; i < b.length; i++) {
            d = b[i].getHeaders();
            // The Bundle-Name header is compared by exact, case-sensitive equality, whatever
            // operator was given for NAME.
            bName = (String)d.get("Bundle-Name");

            if (bName != null && bName.equals((String)h.get(NAME + "_VALUE"))) {
                bVersion = (String)d.get("Bundle-Version");
                // Each later field is checked only after the previous one matched, with
                // ConnectionQueryHelper applying the query's operator for that key.
                if(ConnectionQueryHelper.queryItemMatches(h, VERSION, bVersion)) {
                    bDesc = (String)d.get("Bundle-Description");
                    if(ConnectionQueryHelper.queryItemMatches(h, DESCRIPTION, bDesc)) {
                        bVendor = (String)d.get("Bundle-Vendor");
                        if(ConnectionQueryHelper.queryItemMatches(h, VENDOR, bVendor)) {
                            // bVendor is reused to hold the state's name. For a state outside
                            // these six cases it keeps the vendor header value.
                            bState = b[i].getState();
                            switch(bState) {
                                case Bundle.UNINSTALLED: {
                                    bVendor = "UNINSTALLED";
                                    break;
                                }
                                case Bundle.INSTALLED: {
                                    bVendor = "INSTALLED";
                                    break;
                                }
                                case Bundle.RESOLVED: {
                                    bVendor = "RESOLVED";
                                    break;
                                }
                                case Bundle.STARTING: {
                                    bVendor = "STARTING";
                                    break;
                                }
                                case Bundle.STOPPING: {
                                    bVendor = "STOPPING";
                                    break;
                                }
                                case Bundle.ACTIVE: {
                                    bVendor = "ACTIVE";
                                    break;
                                }
                            }
                            // A match sets ret to true, and later bundles can't reset it, so one
                            // matching bundle is enough.
                            if(ConnectionQueryHelper.queryItemMatches(h, BUNDLE_STATE, bVendor)) {
                                ret = ASSERT_TRUE;
                            }
                        }
                    }
                }
            }
        }

        return ret.getBytes();
    }

    // Default Constructor
    public SWTestAssert() {
        super();
    }

    public SWTestAssert(AbstractInterior parent,
                        AccessControlList aclTable,
                        DFProperty properties,
                        String name,
                        String title,
                        String value,
                        Tree.ServerID sId) {
        super(parent, aclTable, properties, name, title,
              null, 0, value, sId);
    }

    protected byte[] getValueBytesImpl() {
        return result;
    }

    /**
     * A format of -1 counts as 0, and a null type counts as text/plain. Any other format or type
     * fails with status 415 before the value reaches Leaf.
     */
    protected Memento setValueBytesImpl(boolean remember, int format, String type, byte[] value) {
        if ( -1 == format )
            format = 0;
        if ( (format != 0) || !( "text/plain".equals(type) || (null == type) )) {
            throw SyncMLException.makeSyncMLException(26, 415, this, null);
        }
        return super.setValueBytesImpl(remember, format, type, value);
    }
}
