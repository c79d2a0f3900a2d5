package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.osgiagent.core.impl.OSGiModel;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.LeafField;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.tivoli.agentext.ResourceTree;

import java.util.Random;

public class OSGi {
  public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp.\n(C) Copyright Example Corp. All Rights Reserved.\n\n";
  
  protected Tree fTree = null;
  private OSGiModel osgiModel = null;
  
  private LogTracker           log = OSGiAgentBundleActivator.log;

  /**
   * Constructor.
   */
  public OSGi ()
  {
    //Grab the tree.
    this.fTree = OSGiAgentServiceImpl.getTree();
  }

  /**
   * Model for the OSGi subtree.
   *
   * @param osgiModel the model (OSGiModel).
   */
  public void setModel (OSGiModel osgiModel)
  {
    log.log(log.DEBUG, "ENTRY");
    this.osgiModel = osgiModel;
    log.log(log.DEBUG, "EXIT");
  }

  /**
   * Create the complete osgi subtree.
   */
  public void subTree ()
  {
    log.log(log.DEBUG, "ENTRY");
    //OSGi Mgmt. Obj.
    Interior osgi = new Interior (fTree.getRoot(), null, null, "OSGi", "My OSGi", 
	     OSGiAgentConstants.textplain, null);
    AccessControlList OSGiAclList = new AccessControlList();
    OSGiAclList.allowAll(0);
    OSGiAclList.allowAll(3);
    OSGiAclList.allowAll(1);
    OSGiAclList.allowAll(4);
	
	//BundleControl.
	Interior bundleControl = new Interior(osgi, OSGiAclList, null, "BundleControl", 
	     "My BundleControl", OSGiAgentConstants.textplain, null);

	//Step
	Interior step = new Interior(bundleControl, OSGiAclList, null, "Step", "My Step", 
	     OSGiAgentConstants.textplain, null);

	//BundleControl Results
	Interior results = new Interior(bundleControl, null, null, "Results", 
	     "My OSGi BundleControl Results", OSGiAgentConstants.textplain, null);

	//BundleControl Results Status
	Interior status = new Interior(results, null, null, "Status", 
	     "My OSGi BundleControl Results Status", OSGiAgentConstants.textplain, null);

	//Bundle Results Status Code
	LeafField code = new LeafField(status, null, null, "Code", "My Code", 
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.BUNDLE_CONTROL, null);
	
	//Bundle Results Status Message
	LeafField message = new LeafField(status, null, null, "Message", "My Message",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.STATUS_MESSAGE, null);

	//SWDist
	AgentInterior swDist = new AgentInterior(osgi, null, null, "SWDist", "My SWDist",
	   OSGiAgentConstants.textplain, null);

	//SWDist Has
	Interior has = new Interior(swDist, null, null, "Has", "My Has", 
	   OSGiAgentConstants.textplain, null);

	//SWDist BundleInfoCmd
	Interior bundleInfoCmd = new Interior(swDist, null, null, "BundleInfoCmd", 
	   "My Bundle Info Cmd", OSGiAgentConstants.textplain, null);

	//BundleInfoCmd Args
	LeafField bundleInfoCmdArgs = new LeafField(bundleInfoCmd, null, null, "Args",
	   "My Bundle Info Cmd Args", OSGiAgentConstants.textplain, 0, 
	   osgiModel, OSGiAgentConstants.BUNDLE_INFO_CMD_ARGS, null);

	//BundleInfoCmd Results
	LeafField bundleInfoCmdResults = new LeafField(bundleInfoCmd, null, null, "Results",
	   "My Bundle Info Cmd Results", OSGiAgentConstants.textplain, 0,
           osgiModel, OSGiAgentConstants.BUNDLE_INFO_CMD_RESULTS, null);

	//SWDist Has Services
	ServicesInterior services = new ServicesInterior(has, null, null, "Services", "My Services",
	   OSGiAgentConstants.textplain, null);

	//SWDist Has Packages
	PackagesInterior packages = new PackagesInterior(has, null, null, "Packages", "My Packages",
	   OSGiAgentConstants.textplain, null);

	//SWDist Has Resources
	new ResourceTree(has, null, null, "Resources", "My Resources", OSGiAgentConstants.textplain, null);

	// SWDist Results
	Interior swDistResults = new Interior(swDist, null, null, "Results", "My Results",
           OSGiAgentConstants.textplain, null);

	//SWDist Results Native
	Interior swDistResultsNative = new Interior(swDistResults, null, null, "Native", "My Native", 
	   OSGiAgentConstants.textplain, null);

	//SWDist Results Status
	Interior swDistResultsStatus = new Interior(swDistResults, null, null, "Status", "My Status", 
	   OSGiAgentConstants.textplain, null);

	//Inv
	Interior inv = new Interior(osgi, null, null, "Inv", "My Inv", OSGiAgentConstants.textplain, null);

	//Inv SW
	Interior invSW = new Interior(inv, null, null, "SW", "My SW", OSGiAgentConstants.textplain, null);

	//Inv SW TestAssertCmd
	AgentInterior testAssert = new AgentInterior(invSW, null, null, "TestAssertCmd", "My Test Assert Cmd", OSGiAgentConstants.textplain, null);

	//TestAssertCmd Args 
    LeafField testAssertArgs = new LeafField(testAssert, null, null, "Args", "My Test Assert Cmd Args",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.TEST_ASSERT_CMD_ARGS, null);

	//TestAssertCmd Results
	LeafField testAssertResults = new LeafField(testAssert, null, null, "Results", "My Test Assert Cmd Results",
          OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.TEST_ASSERT_CMD_RESULTS, null);
	
	//Inv SW OSGiBundles
	OSGiBundlesInterior bundles = new OSGiBundlesInterior(invSW, null, null, "OsgiBundles",
	   "My OsgiBundles", OSGiAgentConstants.textplain, null);

	//Inv HW
	Interior invHW = new Interior(inv, null, null, "HW", "My HW", OSGiAgentConstants.textplain, null);

	//Inv HW ECUs
	Interior ecus = new Interior(invHW, null, null, "ECUs", "My ECUs", OSGiAgentConstants.textplain, null);
	
	//Avaliable For Load
	AgentInterior2 avaliableForLoad = new AgentInterior2(swDist, null, null, "AvailableForLoad", "My AvailableForLoad",
	   OSGiAgentConstants.textplain, null);

	//UpdateResourceInformation 
	LeafField upadteInfo = new LeafField(swDist, null, null, "UpdateResourceInformation", "My Update Resource Information",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION, null);

	//End of Soft List
	EndOfSoftwareListLeaf endofList = new EndOfSoftwareListLeaf(swDist, null, null, "EndOfSoftwareList", "My EndOfSoftwareList",
	   OSGiAgentConstants.textplain, 0, "0", null);

	// Load Software Pack
	LeafField loadSoft = new LeafField(swDist, null, null, "LoadSoftwarePackageURLs", "My Load Software Package URLs",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS, null);
	
	//Start Software
	LeafField startsoft = new LeafField(swDist, null, null, "StartSoftware", "My Start Software",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.AUTO_START_BUNDLES, null);

	//Swdist Results Status Code
	LeafField statusCode = new LeafField(swDistResultsStatus, null, null, "Code", "My Code",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.STATUS_CODE, null);

	//Swdist Results Status Message
	LeafField statusMessage = new LeafField(swDistResultsStatus, null, null, "Message", "My Message",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.STATUS_MESSAGE, null);

	//Swdist Results Status Last Command 
	LeafField statuslastCmd = new LeafField(swDistResultsStatus, null, null, "LAST_COMMAND", "My LAST_COMMAND",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.LAST_COMMAND, null);

	//correlator 
	CorrelaterLeaf correlator = new CorrelaterLeaf(osgi, null, null, "Correlater", "My Correlater",
	   OSGiAgentConstants.textplain, 0, "0", null);

	//NextCorralator 
	Leaf nextcorr = new Leaf(osgi, null, null, "NextCorrelater", "My NextCorrelater",
	   OSGiAgentConstants.textplain, 0, new Long(rand()).toString(), null);
	
	//ClientCommandStatus  
	Interior clientcmdsts = new Interior(osgi, null, null, "ClientCommandStatus", "My ClientCommandStatus", 
	   OSGiAgentConstants.textplain, null);

	//ClientCommandStatus code 
	Leaf clientcmdstscode = new Leaf(clientcmdsts, null, null, "Code", "My Code", 
	   OSGiAgentConstants.textplain, 0, "0", null);
	
	//ClientCommandStatus msgs  
	Leaf clientcmdstsmsg = new Leaf(clientcmdsts, null, null, "Message", "My Message", 
	   OSGiAgentConstants.textplain, 0, "0", null);

	AccessControlList execMgmtObjACL = new AccessControlList();
	execMgmtObjACL.allowAll(0);
	execMgmtObjACL.allowAll(3);
	execMgmtObjACL.allowAll(1);
	execMgmtObjACL.allowAll(4);
	execMgmtObjACL.allowAll(2);

	// Execute  
	Interior execute = new Interior(osgi, execMgmtObjACL, null, "Execute", 
	   "My Execute", OSGiAgentConstants.textplain, null);

	// exec node  
	ExecLeaf exec = new ExecLeaf(execute, execMgmtObjACL, null, "exec", "My exec",
	   OSGiAgentConstants.textplain, 0, new String("0").getBytes(), null);

	// exitValue node  
	Leaf exitValue = new Leaf(execute, execMgmtObjACL, null, "exitValue", "My exitValue", 
	   OSGiAgentConstants.textplain, 0, "0", null);

	// stdout node //TODO: What is the model for this node?
	Leaf stdout = new Leaf(execute, execMgmtObjACL, null, "stdout", "My stdout", 
	   OSGiAgentConstants.textplain, 0, "0", null);

	// stderr node //TODO: What is the model for this node?
	Leaf stderr = new Leaf(execute, execMgmtObjACL, null, "stderr", "My stderr", 
	   OSGiAgentConstants.textplain, 0, "0", null);

	// JDS interior  
	Interior JDSInterior = new Interior(execute, execMgmtObjACL, null, "jds", "My jds", 
	   OSGiAgentConstants.textplain, null);

	// Command leaf in JDS interior  
	LeafField jdsCommand = new LeafField(JDSInterior, execMgmtObjACL, null, "Command", "My Command",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.JDS_COMMAND, null);

	// Results interior  
	Interior resultsInterior = new Interior(JDSInterior, execMgmtObjACL, null, "Results", "My Results", 
	   OSGiAgentConstants.textplain, null);

	// CompletionCode node in JDS interior  
	LeafField jdsCompletionCode = new LeafField(resultsInterior, execMgmtObjACL, null, "CompletionCode", "My CompletionCode",
	   OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.JDS_COMPLETION_CODE, null);

	// CompletionMessage node in JDS interior  
	LeafField jdsCompletionMessage = new LeafField(resultsInterior, execMgmtObjACL, null, "CompletionMessage", "My CompletionMessage", 
	  OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.JDS_COMPLETION_MESSAGE, null);

	// Details node in JDS interior  
	LeafField jdsDetails = new LeafField(resultsInterior, execMgmtObjACL, null, "Details", "My Details", 
	  OSGiAgentConstants.textplain, 0, osgiModel, OSGiAgentConstants.JDS_DETAILS, null);
    log.log(log.DEBUG, "EXIT");
  }

  private long rand()
  {  

    Random rand = new Random();
    rand.setSeed(System.currentTimeMillis()); 
    return rand.nextLong();
  }
}
