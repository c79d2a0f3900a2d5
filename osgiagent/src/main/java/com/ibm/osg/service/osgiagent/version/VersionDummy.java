/*
 * An empty class with no state or behavior.
 */
package com.ibm.osg.service.osgiagent.version;

public class VersionDummy {
}
