/*
 * Runs device management sessions on a background thread and relays their events by name. iterate
 * turns optional messages into alert items and starts a thread whose run builds a SessionDM over
 * OSGiAgentServiceImpl.fTree, attaches this agent as observer and runs it. The session calls
 * update, which forwards events through OSGiAgentServiceImpl.sendEvent and counts packages in
 * workComplete. iterate and run both synchronize on the agent, so a later iterate call waits while
 * a session runs. setAccountID refuses changes while sessionRunning is set.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.Item;
import com.ibm.syncml4j.Observer;
import com.ibm.syncml4j.Session;
import com.ibm.syncml4j.StatusEvent;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.SessionDM;

import java.util.Vector;

public class Agent implements Runnable, Observer {
	OSGiAgentServiceImpl parent = null;
	SessionDM sessionDM = null;
	/**
	 * Set by run for the whole session; cleared by run's finally block and by update on a
	 * completion or abort event.
	 */
	boolean sessionRunning = false;
	Thread thread = null;
	String accountID = null;
	Item [] items = null;
	/**
	 * Tells the next run to build its session with the alert items; run clears it only when the
	 * session returns normally.
	 */
	boolean alertPending = false;
	private LogTracker log = OSGiAgentBundleActivator.log;

	// Number of packages sent and received in the current session. Fewer
	// than three means the session had nothing to do.
	private int workComplete = 0;

	public Agent(OSGiAgentServiceImpl parent){
		log.log(log.DEBUG, "ENTRY");
		this.parent = parent;
		log.log(log.DEBUG, "EXIT");
	}

	/** Run one update.
	 */
	public synchronized void iterate(Vector messages){
		log.log(log.DEBUG, "ENTRY");
		if(null != messages){
			log.log(log.DEBUG, "messages: " + messages);
			// Each call with messages builds a fresh array, one Item per message in order; with
			// null, the previous items and alertPending stay as they were.
			items = null; // Clear last alerts items
			items = new Item[messages.size()];
			for(int i = 0; i < messages.size(); i++){
				// Every element must be a String, or a ClassCastException is thrown here.
				String msg = (String) messages.elementAt(i);
				items[i] = new Item(12564); 
				items[i].setData(msg);
			}
			alertPending = true;
		} else {
			log.log(log.DEBUG, "No messages");
		}
		// Starts a thread even when messages is null; since run synchronizes on this agent, the
		// new thread waits until this method returns.
		this.start();
		log.log(log.DEBUG, "EXIT");
	}

	public String getAccountID(){
		return accountID;
	}

	public void setAccountID(String aName){
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "aName = " + aName);
                // A null name or a running session leaves accountID unchanged and reports the
                // reason as a StatusEvent through update.
                if(null == aName) {
                        update(new StatusEvent(this, "AccountID empty"));
                } else if(sessionRunning){
                        update(new StatusEvent(this, "Cannot change account while previous session running"));
                } else {
                        accountID = aName;
                }
                log.log(log.DEBUG, "EXIT");
	}

	public boolean getSessionStatus(){
		return sessionRunning;
	}


	private void start(){
		log.log(log.DEBUG, "ENTRY");
		thread = new Thread(this);
		thread.start();
		log.log(log.DEBUG, "EXIT");
	}

	public synchronized void run(){
		log.log(log.DEBUG, "ENTRY");
		try {
			// Set before the session is built, so setAccountID rejects changes for the whole
			// session.
			sessionRunning = true;
			
			// If the agent is provisioned through an alert with data then we
			// need to send a package alert.
			sessionDM = (alertPending)
			  ? new SessionDM(null, OSGiAgentServiceImpl.fTree, false, accountID, null, null,
				    	    1224, items)
			  : new SessionDM(null, OSGiAgentServiceImpl.fTree, false, accountID, null, null);
			((Session)sessionDM).attach(this);
			// The session runs on this thread and calls update for its events; after an exception
			// alertPending stays set, so the same items go out on the next run.
			sessionDM.run();
			alertPending = false;
		} catch(Exception oops){
			// Any exception from building or running the session is reported through update
			// instead of leaving the thread.
			update(new StatusEvent(this, "Session exception, " 
						+ oops.getMessage()));
		} finally {
			// Cleared even on exception; update may already have cleared it on a completion or
			// abort.
			sessionRunning = false;
			((Session)sessionDM).detach(this);
		}
		log.log(log.DEBUG, "EXIT");
	}

	/**
	 * Maps each event ID to a named event and keeps workComplete across the calls of one session.
	 */
	public void update(Event anEvent){
		log.log(log.DEBUG, "ENTRY");
		Event event = null;

		log.log(log.DEBUG, "anEvent: " + anEvent.eventID);
		switch(anEvent.eventID){
                case -37:
			OSGiAgentServiceImpl.sendEvent(this, "PACKAGE_RECV");
                        // Each package sent or received adds one to the count.
                        workComplete++;
                        break;
		case -36:
			OSGiAgentServiceImpl.sendEvent(this, "PACKAGE_SENT");
                        workComplete++;
			break;
		case -32:
			OSGiAgentServiceImpl.sendEvent(this, "SESSION_STARTED");
			break;
		case -33:
			// Example: one package sent and one received leave workComplete at 2, reported as
			// nothing to do; a third package reaches 3 and reports SESSION_COMPLETE.
			if (workComplete < 3) {
                                OSGiAgentServiceImpl.sendEvent(this, "SESSION_COMPLETE_NOTHING_TO_DO");
                        } else {
                                OSGiAgentServiceImpl.sendEvent(this, "SESSION_COMPLETE");
                                Node nd = OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/EndOfSoftwareList");
                                
                                if(null != nd) {
                                        // A value of exactly "1" sends
                                        // END_OF_SOFTWARE_SELECTION_LIST, then the node is set to
                                        // "0" so the next session does not send it again.
                                        if(nd.getValue(null).equals("1")) {
                                                log.log(log.DEBUG, "Sending end of software list event");
                                                OSGiAgentServiceImpl.sendEvent(this, "END_OF_SOFTWARE_SELECTION_LIST");
  
                                                nd.setValue(false, 
                                                                0, 
                                                                OSGiAgentConstants.textplain, 
                                                                "0", 
                                                                null);
                                        };
                                } else {
                                        log.log(log.DEBUG, "EndOfSoftwareList node was not found!");
                                };
                        };
                        // Reset after every completion so the next session counts from zero.
                        workComplete = 0;

			break;
		case -5:
			OSGiAgentServiceImpl.sendEvent(this, "COMPLETE");
			break;
		case -34:
			OSGiAgentServiceImpl.sendEvent(this, "SESSION_ABORTED");
			workComplete = 0;
			break;
		case -4:
			OSGiAgentServiceImpl.sendEvent(this, "REFRESH");
			break;
		case -1: {
			// An event with this ID must be a StatusEvent; its message is appended, so a message
			// "x" sends "ERROR_x".
			OSGiAgentServiceImpl.sendEvent(this, "ERROR" + "_"
						+ ((StatusEvent)anEvent).getMessage());
			Node nd = OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/EndOfSoftwareList");
                        if(null != nd) {
                                // An error also resets EndOfSoftwareList to "0", so no end-of-list
                                // event follows from an earlier value.
                                nd.setValue(false, 
                                                0, 
                                                OSGiAgentConstants.textplain, 
                                                "0", 
                                                null);
                        } else {
                                log.log(log.DEBUG, "Node was not found!");
                        };
                        // Set to 3 so a completion later in the same session reports
                        // SESSION_COMPLETE; only completion and abort set it back to 0.
                        workComplete = 3;
			break;
		}
		case 0:
		case 1:
		case 4:
			// These three event IDs share one generic event name.
			OSGiAgentServiceImpl.sendEvent(this, "Add/Delete/Replace");
			break;
		default:
			log.log(log.DEBUG, "Unhandled event: " + anEvent.eventID);
			break;
		}

		// An abort or a completion ends the session.
		if(-33 == anEvent.eventID || 
		   -34 == anEvent.eventID) {
			// Completion and abort end the session here, before run's finally block also clears
			// the flag.
			sessionRunning = false;
		}
		
		log.log(log.DEBUG, "EXIT");
	}
}
