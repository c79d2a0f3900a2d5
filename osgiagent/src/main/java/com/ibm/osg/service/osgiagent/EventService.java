package com.ibm.osg.service.osgiagent;

/**
 * The asynchronous status event service interface which allows applications
 * using this service to setup an interface that can be called asynchronously
 * when events in the service occur.
 */
public interface EventService {
  /**
   * Interface fields are implicitly public, static and final, so every implementer inherits this
   * constant.
   */
  static final String copyrightString = "\n\n(C) Copyright Example Corp. 2003,2004.\n\n";

  /**
   * Called when an event occurs in the service.
   * @param anEvent The event
   */
  void eventCallBack(OSGiEventObject anEvent);
}
