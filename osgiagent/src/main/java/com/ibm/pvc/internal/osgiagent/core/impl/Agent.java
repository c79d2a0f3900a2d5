package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.EventListener;
import com.ibm.syncml4j.ExceptionEvent;
import com.ibm.syncml4j.Item;

import java.util.Vector;

/**
 * Runs one DM session per thread and turns session events into service events.
 */
public class Agent implements Runnable, EventListener {
  public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  protected CustomDMSession sessionDM;
  protected volatile boolean sessionRunning = false;
  Thread thread = null;
  protected String accountID = null;
  protected Item[] items = null;
  protected boolean alertPending = false;
  /**
   * Copies the activator's log at construction, so the activator must set it first. If it is null,
   * the constructor's log call throws NullPointerException.
   */
  protected LogTracker log = OSGiAgentBundleActivator.log;
  /**
   * Counts packages sent and received in the current session. An error sets it to 3, and session
   * end or abort resets it to 0.
   */
  private int workComplete = 0;

  public Agent() {
    super();
    sessionDM = null;
    log.log(log.DEBUG,"");
  }

  /**
   * @param aRequestList Request messages; each becomes an alert item
   * Starts a thread running a DM session.
   */
  public synchronized void iterate( Vector aRequestList ) {
    log.log(log.DEBUG,"ENTRY");
    Item anItem;

    if ( aRequestList != null ) {
      log.log(log.DEBUG,"messages: "+aRequestList);
      anItem = null;
      items = null;
      // Each request string becomes the data of its own alert item, in list order. An empty vector
      // yields a zero-length array but still marks an alert as pending.
      items = new Item[aRequestList.size()];
      for ( int i = 0; i < aRequestList.size(); i++ ) {
        String text =(String) aRequestList.elementAt(i) ;
        items[i] = new Item( 602132 );
        items[i].setData(text);
      }
      alertPending = true ;
    } else {
      // With no list, items keeps its old value, but run ignores it because alertPending is false.
      log.log(log.DEBUG,"No messages");
    }
    // A session starts even when no messages were given. It counts as running from here, so the
    // account cannot change before the new thread reads it.
    sessionRunning = true;
    start();

    log.log(log.DEBUG,"EXIT");
  }

  /**
   * Get Account ID value
   * @return Account ID
   */
  public String getAccountID() {
    return accountID;
  }

  /**
   * @param aName Account ID
   * call prior to launching a DM session with an Account ID
   */
  public void setAccountID( String aName ) {
    log.log(log.DEBUG,"ENTRY");
    log.log(log.DEBUG,"aName = "+aName);

    // A null name is reported as an exception event and the previous ID is kept.
    if (null == aName) {
      update(new ExceptionEvent(this, "AccountID empty"));
    } else if (sessionRunning) {
      // The ID cannot change mid-session, because the running session already holds the old one.
      update(
          new ExceptionEvent(
              this,
              "Cannot change account while previous session running"));
    } else {
      accountID = aName;
    }
    log.log(log.DEBUG,"EXIT");
  }

  /**
   * Get the session state
   * @return true - session in progress false - no session in progress
   */
  public boolean getSessionStatus() {
    return sessionRunning;
  }

  /**
   * Start a thread to establish a DM session.
   */
  private void start() {
    log.log(log.DEBUG,"ENTRY");
    // Every call starts a new thread and thread keeps only the latest. Because run and iterate are
    // both synchronized on this agent, a new run waits until iterate returns and any earlier run
    // has finished.
    thread = new Thread(this);
    thread.start();
    log.log(log.DEBUG,"EXIT");
  }

  /**
   * Establish a DM session with a thread.
   */
  public synchronized void run() {
    log.log(log.DEBUG,"ENTRY");
    try {
      sessionRunning = true;
     if ( alertPending ) {
      // Only an alert-pending session carries the items built by iterate.
      sessionDM =
                  new CustomDMSession(
                      false,
                      null,
                      OSGiAgentServiceImpl.getTree(),
                      accountID,
                      1224,
                      items);
	 }
	 else{
	  sessionDM =
                  new CustomDMSession(
                      false,
                      null,
                      OSGiAgentServiceImpl.getTree(),
                      accountID);
	 }

      // Attach before run so that this agent receives the session's events, including the start
      // event.
      sessionDM.attach(this);
      sessionDM.run();
    } catch (Exception e) {
      update(
          new ExceptionEvent(
              this,
              "Session exception, " + e.getMessage()));
      // The session ends here without its own end event, so listeners are told it aborted.
      update(new Event(this, -34));
    }
    finally {
    // Reset in finally so a failed session neither leaves the agent marked busy nor resends the
    // same alert items next time.
    alertPending = false;
    sessionRunning = false;
    // sessionDM stays null only if no session object was ever constructed.
    if ( sessionDM != null ) {
    sessionDM.detach(this);
    } else {
        log.log(log.DEBUG,"Account information invalid.");
    }
    }
    log.log(log.DEBUG,"EXIT");
  }

  /**
   * Update refreshes the status of the session being processed to the
   * OSGi Agent Service as events occur. These events are then passed to
   * the registered service listeners.
   *
   * @param anEvent The session event
   */
  public void update(Event anEvent) {
    // Called both by the session and directly by this agent to report its own errors.
    log.log(log.DEBUG,"ENTRY");
    log.log(log.DEBUG,"anEvent: "+anEvent.eventID);
    String errorMsg = null;

    switch (anEvent.eventID) {
      case -5 :
        OSGiAgentServiceImpl.sendEvent(this, "COMPLETE");
        break;

      case -4 :
        OSGiAgentServiceImpl.sendEvent(this, "REFRESH");
        break;

      // Casts assume every -1 event is an ExceptionEvent.
      case -1 :
        errorMsg =
            "ERROR_" + ((ExceptionEvent)anEvent).toString() 
                            + ": Enterprise Management Agent cannot connect to the server. ";
		// Only these two prefixes send an event. Any other error text sends nothing and only
		// updates the counter.
		if ( ((ExceptionEvent)anEvent).toString().startsWith("Failed in receive:")
		 ) {
			OSGiAgentServiceImpl.sendEvent(
            this,errorMsg+"Either the User ID or Password is incorrect.");

		} else if ( ((ExceptionEvent)anEvent).toString().startsWith("Failed in transport:") ) {
	        OSGiAgentServiceImpl.sendEvent(
            this,errorMsg+"The server may be down or the server address may be invalid.");

        } 
		 
        // Setting the counter to 3 makes the following -33 report SESSION_COMPLETE rather than
        // NOTHING_TO_DO.
        workComplete = 3;
        break;

      case 0 :
        //fall thru
      case 1 :
        //fall thru
      case 4 :
        OSGiAgentServiceImpl.sendEvent(this, "Add/Delete/Replace");
        break;

      // Example: one package sent and one received gives 2, so NOTHING_TO_DO is reported. A third
      // package or an error gives 3 or more, so SESSION_COMPLETE is reported.
      case -33 :
        if (workComplete < 3) {
          OSGiAgentServiceImpl.sendEvent(
              this,
              "SESSION_COMPLETE_NOTHING_TO_DO");
        } else {
          OSGiAgentServiceImpl.sendEvent(this, "SESSION_COMPLETE");
        }
        workComplete = 0;
        break;

      case -34 :
        OSGiAgentServiceImpl.sendEvent(this, "SESSION_ABORTED");
        workComplete = 0;
        break;

      case -32 :
        OSGiAgentServiceImpl.sendEvent(this, "SESSION_STARTED");
        break;

      case -30 :
        OSGiAgentServiceImpl.sendEvent(this, "PACKAGE_SENT");
        workComplete++;
        break;

      case -31 :
        OSGiAgentServiceImpl.sendEvent(this, "PACKAGE_RECV");
        workComplete++;
        break;

      default :
          log.log(log.DEBUG,"Unhandled event: "+anEvent.eventID);
        break;

    }

    // session complete or session aborted
    if (-33 == anEvent.eventID
        || -34 == anEvent.eventID) {
      // This clears the flag as soon as the final event arrives, before run's finally block runs.
      sessionRunning = false;
    }
    log.log(log.DEBUG,"EXIT");
  }

}
