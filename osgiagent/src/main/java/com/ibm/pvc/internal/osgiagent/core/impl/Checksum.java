package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The checksum of a downloaded software package: the MD5 digest of the file as lower-case hex,
 * the form the server sends in ./OSGi/SWDist/ChecksumOfSoftwarePackage/<i>.
 */
public class Checksum {

	private LogTracker log = OSGiAgentBundleActivator.log;

	public String getChecksum(String localFile) throws Exception {
		log.log(LogTracker.DEBUG, "ENTRY");
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(localFile);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] digest = md.digest();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(digest[i] & 0xf, 16));
		}
		log.log(LogTracker.DEBUG, "EXIT");
		return hex.toString();
	}
}
