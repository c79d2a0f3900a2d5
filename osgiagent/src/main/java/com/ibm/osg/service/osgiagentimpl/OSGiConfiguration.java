/*
 * Mirrors Configuration Admin data into a BundleConfiguration node under ./OSGi of the device
 * management tree and keeps it current as a ConfigurationPlugin. start() registers the plugin,
 * deletes any old configuration node and builds a fresh one, with one interior node per
 * configuration PID holding one leaf per property. Configuration Admin then calls
 * modifyConfiguration() with the properties it is about to deliver, and that method updates or
 * adds the matching leaves. stop() undoes both steps; the configNode field is shared by all three
 * methods, so modifyConfiguration() changes nothing until start() has built it.
 */
package com.ibm.osg.service.osgiagentimpl;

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

public class OSGiConfiguration implements ConfigurationPlugin {
	BundleContext bc = OSGiAgentBundleActivator.bc;
	LogTracker log = OSGiAgentBundleActivator.log;
	/**
	 * Read from the activator when this object is created; if it or the tree is still null at that
	 * point, start() builds no nodes.
	 */
	ConfigurationAdmin configAdminService = OSGiAgentBundleActivator.configAdminService;
	Node parent = null;
	OSGiConfigInterior configNode = null;
	
	String textplain = "text/plain";
	
	ServiceRegistration pluginRegistration = null;

	Tree fTree = OSGiAgentServiceImpl.fTree;

	public OSGiConfiguration() {
		log.log(log.DEBUG, "");

	}
	public void start() {
		log.log(log.DEBUG, "ENTRY");
		// The plugin is registered before the tree is built, so a callback can arrive while
		// configNode is still null; modifyConfiguration() then only logs.
		pluginRegistration = bc.registerService(ConfigurationPlugin.class.getName(), this, null);

		if (fTree != null && configAdminService != null) {
			// Any configuration node left in the tree is deleted so the new one reflects only the
			// current configurations.
			configNode = (OSGiConfigInterior) fTree.getNode(OSGiAgentConstants.syncml_CONFIGURATION_nodename);
			if (configNode != null) {
				log.log(log.DEBUG, "Remove OSGi config syncml node");
				configNode.delete(false,null);
				configNode = null;
			}
			if (configNode == null) {
				configNode = new OSGiConfigInterior((AbstractInterior) fTree.getNode("./OSGi"),null,null,"BundleConfiguration","My BundleConfiguration",textplain,null);
				Dictionary cProps;
				Configuration  cc;
				Configuration[] allc = null;
				try {
					// A null filter lists every configuration; Configuration Admin returns null
					// when there are none.
					allc = configAdminService.listConfigurations(null);					
					if (allc != null) {
						for (int i = 0; i < allc.length; i++) {
							cc = allc[i];
							CMInterior pidNode  = new CMInterior(configNode,null,null,cc.getPid(),"My OSGi PID Node",textplain,null);
							cProps = cc.getProperties();
							if (cProps != null) {
								Enumeration keys = cProps.keys();
								while (keys.hasMoreElements()) {
									String key = (String) keys.nextElement();
									// Format code chosen from the value's class: String 0, Integer
									// 3, Boolean 1, anything else 6. For example an Integer 8080
									// under key port becomes leaf "port" with format 3 and value
									// "8080".
									int type = 6;
									Object val = cProps.get(key);
									if (val instanceof String) {
										type = 0;
									} else if (val instanceof Integer) {
										type = 3;
									} else if (val instanceof Boolean) {
										type = 1;
									}
									log.log(log.DEBUG,"creating leaf key: " + key + " value: " + val.toString());
									new CMLeaf(pidNode,null,null,key,"My "+key,textplain,type,val.toString(),null);
								}
							}
						}
					} else {
						log.log(log.DEBUG,"Config admin service reports no configurations?");
					}
				} catch (Exception e) {
					log.log(log.DEBUG, e.toString());
				}
			} else {
				log.log(log.DEBUG,"Config node was found (in tree maybe?).");
			}
				
		} else {
			log.log(log.DEBUG,"Things are not completely initialized!");
			if (fTree == null) {
				log.log(log.DEBUG,"fTree is null!");
			}
			if (configAdminService == null) {
				log.log(log.DEBUG,"configAdminService is null!");
			}
			
		}
		log.log(log.DEBUG, "EXIT");
	}
	public void stop() {
		log.log(log.DEBUG, "ENTRY");
		if (pluginRegistration != null) {
			log.log(log.DEBUG, "Unregister plugin service");
			try {
				pluginRegistration.unregister();
				pluginRegistration = null;
			} catch (java.lang.IllegalStateException e) {
				log.log(log.DEBUG,"Plugin service already unregistered");
			}
		}
		// Deleted without a memento, and configNode is cleared so a later start() begins from
		// nothing.
		if (configNode!=null) {
			log.log(log.DEBUG,"Remove OSGi config syncml node");
			configNode.delete(false,null);
			configNode = null;
		}
		log.log(log.DEBUG, "EXIT");
	}
	public void modifyConfiguration(ServiceReference reference, Dictionary props) {
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG,"ref: "+reference+" props: "+props);

		// Properties without a service.pid have no node to attach to and are skipped.
		if (props!=null && props.get("service.pid")!=null) {
			CMInterior aNode = null;
			if (configNode !=null) {
				aNode = (CMInterior) configNode.childNamed((String) props.get("service.pid"));
 
				// A PID not seen during start() gets its own interior node here.
				if (aNode == null) {
					log.log(log.DEBUG,"Node was not found, creating...");
					aNode = new CMInterior(configNode,null,null,(String) props.get("service.pid"),"My OSGi PID Node",textplain,null);
				}
				if (aNode != null) {
					Enumeration keys = props.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						// Same format codes as in start(); they only matter for newly created
						// leaves, since an existing leaf keeps its format and only has its value
						// replaced.
						int type = 6;
						Object val = props.get(key);
						if (val instanceof String) {
							type = 0;
						} else if (val instanceof Integer) {
							type = 3;
						} else if (val instanceof Boolean) {
							type = 1;
						}
						CMLeaf testNode = null;
						if ((testNode = (CMLeaf) aNode.childNamed(key)) != null) {
							//there is a child node already, check value ....
							String oldVal = testNode.getMyValue();
							// A leaf whose stored value is null is left as it is, and an equal
							// value is not written again.
							if (oldVal != null) {
								if (!oldVal.equals(val.toString())) {
									log.log(log.DEBUG,"modifying leaf key: " + key + " new value: " + val.toString());									
									testNode.setValuePrim(val.toString());
								} // values are the same ... ignore it
							}
						} else {
							log.log(log.DEBUG,"creating leaf key: " + key + " value: " + val.toString());
							new CMLeaf(aNode,null,null,key,"My "+key,textplain,type,val.toString(),null);
						}
					}
				} else {
					log.log(log.DEBUG,"Error aNode is null!");
				}
			} else {
				log.log(log.DEBUG,"configNode is null!");
			}
		} else {
			log.log(log.DEBUG,"Service pid missing from props!");
		}
		log.log(log.DEBUG, "EXIT");
	}

}
