package com.ibm.osg.service.osgiagent;

import java.util.EventObject;

/**
 * This class represents an agent status event.
 */
public class OSGiEventObject extends EventObject {
  /**
   * A compile-time constant that is never read in this class.
   */
  public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  private String message;
  private String correlater;
  private String statusCode;
  private String statusMessage;

  /**
   * Constructor
   * @param anAgent The originating object
   * @param aMessage The message
   * @param aCorrelater The related operation
   * @param aStatusCode The status code
   * @param aStatusMessage The status message
   */
   public OSGiEventObject( Object anAgent, String aMessage,
                           String aCorrelater, String aStatusCode,
                           String aStatusMessage ) {
    // EventObject rejects a null source with IllegalArgumentException, so an event always has an
    // originating object.
    super(anAgent);

    // Message and status fields may all be null; nothing here checks them.
    message = aMessage;
    correlater = aCorrelater;
    statusCode = aStatusCode;
    statusMessage = aStatusMessage;
 }

  /**
   * Print the event values.
   */
  public String toString() {
      // StringBuffer appends null as "null", so an event with only a message prints as "msg null
      // null null".
      return new StringBuffer().
                 append(message).
                 append(" ").
                 append(correlater).
                 append(" ").
                 append(statusCode).
                 append(" ").
                 append(statusMessage).toString();
  }

  /**
   * Get the Message value
   * @return Message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Get Correlater value
   * @return Correlater
   */
  public String getCorrelater() {
    return correlater;
  }

  /**
   * Get Status Code value
   * @return Status Code
   */
  public String getStatusCode() {
    return statusCode;
  }

  /**
   * Get Status Message value
   * @return Status Message
   */
  public String getStatusMessage() {
    return statusMessage;
  }
}
