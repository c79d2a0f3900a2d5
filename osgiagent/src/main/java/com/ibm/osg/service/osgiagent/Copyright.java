package com.ibm.osg.service.osgiagent;

public class Copyright extends com.ibm.pvc.osgiagent.core.Copyright {

}
