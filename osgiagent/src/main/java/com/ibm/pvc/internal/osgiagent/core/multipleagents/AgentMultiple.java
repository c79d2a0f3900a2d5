/*
 * Runs one device-management session on the tree given at construction, and tags its log lines
 * with an agent index. run is synchronized, so each instance runs at most one session at a time.
 * Failures are not thrown to the caller; they go back to this agent as update events.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.Agent;
import com.ibm.pvc.internal.osgiagent.core.impl.CustomDMSession;
import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.ExceptionEvent;
import com.ibm.syncml4j.dm.Tree;

public class AgentMultiple extends Agent{
	private Tree myTree = null;
	private int agentIndex = 0;
	
	public AgentMultiple(Tree myTree, int agentIndex){
		super();
		this.myTree = myTree;
		this.agentIndex = agentIndex;
	}	
	/**
	* Runs one management session on this agent's tree
	*/
	public synchronized void run(){
		log.log(log.DEBUG, "ENTRY");
   		// Send data.
   		try{
   			log.log(log.INFO, "Agent " + agentIndex + " is starting the session..");
   			sessionRunning = true;
			// When an alert is pending, the session is built with the extra 1224 argument and the
			// pending items; otherwise the four-argument constructor is used.
			sessionDM = (alertPending == true) ? new CustomDMSession(false, null, myTree, accountID, 1224, items) : new CustomDMSession(false, null, myTree, accountID);
			sessionDM.attach(this);
	       	sessionDM.run();
   		}catch (Exception e){
        	update(new ExceptionEvent(this, "Session exception, " + e.getMessage()));
        	// The exception event carries the message, and a second event with code -34 follows
        	// it.
        	update(new Event(this, -34));
   		}finally{
   			// The flags are reset even when the session fails, so the next run does not start with
   			// a stale alert or running state.
   			alertPending = false;
   			sessionRunning = false;
   			// The agent is detached only if a session object exists; a null session is logged as
   			// invalid account information.
   			if(sessionDM != null){
   				sessionDM.detach(this);
   			}else{
   				log.log( log.DEBUG, "Account information invalid.");
   			}
   			log.log(log.INFO, "Agent " + agentIndex + " completed the session.");
   		}
	    	
		log.log(log.DEBUG, "EXIT");
	}
}
