/*
 * Copies the Configuration Admin contents into the management tree and keeps the copy current.
 * start registers this object as a ConfigurationPlugin, then replaces any existing configuration
 * node with a new one under ./OSGi. It fills that node with one CMInterior per PID and one CMLeaf
 * per property. Configuration Admin then calls modifyConfiguration with each configuration's
 * properties, which creates or updates matching leaves. stop unregisters the plugin and deletes
 * the node, and modifyConfiguration only works after start has built configNode.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;

/**<p>
The OSGiConfiguration implements any behavior specific to the
OSGiAgent OSGi Configuration node.
</p>
*/
public class OSGiConfiguration implements ConfigurationPlugin {
	public static final String copyrightString =
		"\n" +
		"\n" +
		"Licensed Materials - Property of Example Vendor\n" +
		"5724-B07, 5724-D48\n" +
		"Package: com.ibm.pvc.osgiagent.core\n" +
		"(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" +
		"\n";

	/**
	 * Copied once from static fields when the object is built; start's null checks test these
	 * copies, not the current static values.
	 */
	BundleContext bc = OSGiAgentBundleActivator.bc;
	LogTracker log = OSGiAgentBundleActivator.log;

	ConfigurationAdmin configAdminService = OSGiAgentBundleActivator.configAdminService;

	Node parent = null;
	OSGiConfigInterior configNode = null;
	String textplain="text/plain";

	ServiceRegistration pluginRegistration = null;

	Tree fTree = OSGiAgentServiceImpl.fTree;

	public OSGiConfiguration() {
		log.log(log.DEBUG,"");
	}

	/**
	 * The plugin is registered before the node is rebuilt, so a modifyConfiguration call arriving
	 * in between may see configNode null, or the old node, and act on it.
	 */
	public void start(){
		log.log(log.DEBUG, "ENTRY");

		// register ourselves...
		pluginRegistration = bc.registerService(
			ConfigurationPlugin.class.getName(), this, null);

		if (fTree != null && configAdminService != null){
			// get the configNode if we are back at this stage and it exists :)
			configNode = (OSGiConfigInterior)fTree.getNode(
				OSGiAgentConstants.syncml_CONFIGURATION_nodename);
			// A node left from an earlier start is deleted, so the subtree is rebuilt from the
			// current configurations instead of being merged with stale ones.
			if (configNode != null){
				log.log(log.DEBUG, "Remove OSGi config syncml node");
				// delete it...
				configNode.delete(false, null);
				// and clean up...
				configNode = null;
			}
			if(configNode == null){
				configNode = new OSGiConfigInterior((AbstractInterior)fTree.getNode(
					"./OSGi"), null, null,
					"BundleConfiguration",
					"My BundleConfiguration", textplain,	null);
				Configuration[] cl = null;
				Dictionary dl = null;
				try{
					// Get all configurations
					if((cl = configAdminService.listConfigurations(null))!=null){
						for(int i=0;i<cl.length;++i){
							String pid = cl[i].getPid();
							CMInterior pidInt = new CMInterior(configNode, null,
								null, pid, "My OSGi PID Node",
								textplain,	null);
							// get the properties
							if ((dl=cl[i].getProperties())!=null){
								Enumeration props = dl.keys();
								while(props.hasMoreElements()){
									// Type codes are String 0, Integer 3 and Boolean 1; anything
									// else, such as Long or an array, is logged and skipped, so
									// the initial 6 is never stored. Values are stored as the
									// bytes of toString() in the default charset, e.g. Integer
									// 8080 becomes "8080" with type 3.
									int dataType = 6;
									String leafFormat;
									byte[] leafData;
									Object value = null;
									boolean ignore = false;
									value = null;
									String propName = (String)props.nextElement();
									value = dl.get(propName);
									dataType = 6;
									if(value instanceof String){
										dataType = 0;
									} else if (value instanceof Integer){
										dataType = 3;
									} else if (value instanceof Boolean){
										dataType = 1;
									}else{
										// only String, Integer and Boolean values are supported
										log.log(log.ERROR, "OSGi Configuration only supports Integer, " +
											"Boolean and String in this release");
										log.log(log.ERROR, "Hence cannot save value of "+
											propName+" for "+cl[i].getPid());
										ignore = true;
									}
									if(!ignore){
										log.log(log.DEBUG, "creating leaf key: "+propName+" value: "+value.toString());
										leafFormat = textplain;
										leafData = value.toString().getBytes();
										CMLeaf leaf = new CMLeaf(pidInt,
											null, null, propName, "My "+propName,
											leafFormat, dataType, leafData, null);
									}
								}
							}
						}
					}else{
						log.log(log.DEBUG, "Config admin service reports no configurations?");
					}
				}catch (Exception e){
					// Any exception while listing or reading configurations ends the whole fill,
					// logged only at DEBUG, and the PID nodes built so far stay in place.
					log.log(log.DEBUG, e.toString());
				}
			}else{
				log.log(log.DEBUG, "Config node was found (in tree maybe?).");
			}
		}else{
			log.log(log.ERROR, "Things are not completely initialized!");
			if (fTree == null) 
				log.log(log.ERROR, "fTree is null!");
			if (configAdminService == null)
				log.log(log.ERROR, "configAdminService is null!");
		}
		log.log(log.DEBUG, "EXIT");
	}

	/**
	 * If unregister throws because the service is already gone, pluginRegistration keeps its old
	 * value; the node is deleted either way.
	 */
	public void stop(){
		log.log(log.DEBUG, "ENTRY");
		// unregister the service...
		if (pluginRegistration!= null){
			    log.log(log.DEBUG, "Unregister plugin service");
			    try{
				pluginRegistration.unregister();
				pluginRegistration = null;
			    }catch(IllegalStateException ise){
				log.log(log.DEBUG, "Plugin service already unregistered");
			    }
		}
		// now remove my node from the tree.
		if (configNode != null){
			log.log(log.DEBUG, "Remove OSGi config syncml node");
			// delete it...
			configNode.delete(false, null);
			// and clean up...
			configNode = null;
		}
		log.log(log.DEBUG, "EXIT");
	}

	/**
	 * Only the tree copy changes here; the props dictionary is read but never modified. Calls
	 * without service.pid, or before start has built configNode, are logged and ignored.
	 */
	public void modifyConfiguration(ServiceReference ref,
						Dictionary props){
		log.log(this.log.DEBUG, "ENTRY");
		log.log(this.log.DEBUG, "ref: "+ref+" props: "+props);
		int dataType;
		String leafFormat;
		byte[] leafData;
		if(props != null && props.get("service.pid") != null){
			// we have a service.pid for the properties to live under,
			// now look at the rest of the properties.
			CMInterior aNode = null;
			Object value = null;
			if (configNode != null){    // check that we are ready...
				if ((aNode = (CMInterior)configNode.childNamed(
					(String)props.get("service.pid")))==null){
					// node not found...create it...
					log.log(log.DEBUG, "Node was not found, creating...");
					aNode = new CMInterior(configNode, null, null,
						(String)props.get("service.pid"), "My OSGi PID Node",
						textplain,	null);
				}
				if(aNode != null){
					// Every key is mirrored, including service.pid itself, which becomes a String
					// leaf named service.pid under its own PID node.
					for (Enumeration pidList = props.keys();
						pidList.hasMoreElements(); ) {
						// create or update the leaf for each property
						CMLeaf leaf = null;
						String leafName = (String)pidList.nextElement();
						boolean ignore = false;
						value = null;
						value = props.get(leafName);
						dataType = 6;
						if(value instanceof String){
							log.log(log.DEBUG, "value is a String");
							dataType = 0;
						} else if (value instanceof Integer){
							log.log(log.DEBUG, "value is a Integer");
							dataType = 3;
						} else if (value instanceof Boolean){
							log.log(log.DEBUG, "value is a Boolean");
							dataType = 1;
						}else{
							// only String, Integer and Boolean values are supported
							log.log(log.ERROR, "OSGi Configuration only supports Integer, " +
								"Boolean and String in this release");
							log.log(log.ERROR, "Hence cannot save value of "+
								leafName+" for "+(String)props.get("service.pid"));
							ignore = true;
						}
						if(!ignore){
							leaf = null;
							// An existing leaf's stored bytes are decoded with the default charset
							// and compared with value.toString(), and the value is rewritten only
							// when they differ. The leaf keeps the data type it was created with,
							// e.g. a property changed from Integer 5 to String "5" compares equal
							// and is left untouched.
							if((leaf = (CMLeaf)aNode.childNamed(leafName))!=null){
								// found the Leaf, lets check if the props have
								// changed
								String aValue = (null == leaf.getMyValue()) ? null : new String(leaf.getMyValue());
								if(!value.toString().equals(aValue)){
									log.log(log.DEBUG, "modifying leaf key: "+leafName+" new value: "+value.toString());
									leafFormat = textplain;
									leafData = value.toString().getBytes();
									leaf.setValuePrim(leafData);
								}
							}else{
								// Leaf not found, create it...
								log.log(log.DEBUG, "creating leaf key: "+leafName+" value: "+value.toString());
								leafFormat = textplain;
								leafData = value.toString().getBytes();
								CMLeaf Tleaf = new CMLeaf(aNode, null,
									null, leafName, "My "+leafName,
									leafFormat, dataType, leafData, null);
							}
						}
					}
				}else{
					log.log(log.ERROR, "Error aNode is null!");
				}
			}else{
				log.log(log.ERROR, "configNode is null!");
			}
		}else{
			log.log(log.ERROR, "Service pid missing from props!");
		}
		log.log(this.log.DEBUG, "EXIT");
	}
}
