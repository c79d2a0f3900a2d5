/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name. Component ids: 316532 CN, 316540 O, 316539 OU.
 */
public class SSLName {
	private List rdns;

	SSLName(X500Principal p) {
		try {
			rdns = new LdapName(p.getName(X500Principal.RFC2253)).getRdns();
		} catch (InvalidNameException e) {
			throw new SSLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The index-th value of the component (0 is the first), or null.
	 */
	public Object getComponent(int id, int index) {
		String type = id == 316532 ? "CN" : id == 316540 ? "O" : id == 316539 ? "OU" : null;
		for (int i = rdns.size(); i-- > 0;) {
			Rdn rdn = (Rdn) rdns.get(i);
			if (rdn.getType().equalsIgnoreCase(type) && index-- == 0) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}
}
