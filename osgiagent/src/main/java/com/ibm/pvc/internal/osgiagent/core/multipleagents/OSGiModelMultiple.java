/*
 * OSGi model for one agent instance, chosen by instanceNumber, that looks up that instance's tree
 * and builds a per-instance UrlCopy. Installing and updating bundles do nothing, and checksum
 * checks always pass, so management commands leave the framework unchanged. The instance number is
 * the only state that read and write persist.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.Checksum;
import com.ibm.pvc.internal.osgiagent.core.impl.UrlCopy;
import com.ibm.pvc.osgiagent.core.impl.OSGiModel;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class  OSGiModelMultiple extends OSGiModel {

	/**
	 * Stays -1 until the constructor or read sets it; getTree and getUrlCopy look up the instance
	 * by this value.
	 */
	protected int instanceNumber = -1;

	public OSGiModelMultiple(){
	}

	public OSGiModelMultiple(int instanceNumber){
		this.instanceNumber = instanceNumber;
	}

	/**
	 * read and write must stay symmetric, with exactly one int each.
	 */
	public void read(final StorableInput i) throws IOException {
		instanceNumber = i.readInt();
	}

	public void write(final StorableOutput o) throws IOException {
		o.writeInt(instanceNumber);
	}
	
	/**
	 * Returns null instead of an installed bundle, so callers get no Bundle back.
	 */
	protected Bundle installBundle(Bundle bundles[], int urlNumber, String location) throws BundleException {
		//Do not install bundles 
		return null;
	}
	
	protected void updateBundle(Bundle bundle, InputStream in) throws BundleException {
		//Do not update bundles
	}
	
	protected Tree getTree() {
		return OsgiAgentServiceImplMultiple.getTree(instanceNumber).getTree();
	}
	
	protected UrlCopy getUrlCopy() {
		return new urlCopyMultiple(OsgiAgentServiceImplMultiple.getDD(), getTree(), instanceNumber);
	}
	
	/**
	 * Returning expectedResults makes any comparison against the expected value succeed.
	 */
	protected String getCheckSum(Checksum cs, String path, String expectedResults) throws Exception {
		//Do not check checksums, just return expected as a guarantee that checksum passed
		return expectedResults;
	
	}
}
