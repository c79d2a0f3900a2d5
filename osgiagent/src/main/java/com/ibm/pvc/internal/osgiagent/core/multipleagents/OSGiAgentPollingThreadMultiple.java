/*
 * Polling thread that can stop after a set number of polls and uses its own interval. Each poll
 * calls iterate on iap with a null argument.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.Agent;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentPollingThread;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentServiceImpl;

public class OSGiAgentPollingThreadMultiple extends OSGiAgentPollingThread{
	
	int staggerStartup = 0;
	/**
	 * A value of -1 means keepGoing always returns true.
	 */
	int agentLoops = -1;
	int count = 0;
	int interval = 0;

	public OSGiAgentPollingThreadMultiple(Agent agent, int interval, OSGiAgentServiceImpl agentService,
									int staggerStartup, int agentLoops ){
		super(agent, interval, agentService);
		this.staggerStartup = staggerStartup;
		this.agentLoops = agentLoops;
		this.interval = interval;
	}
	protected boolean keepGoing(){
		if(agentLoops==-1) //run forever
			return true;
		else
			if(count++ < agentLoops)
				return true;
			else
				return false;
	}
	protected int getPollingInterval(){
		return this.interval;
	}
	protected void poll(){
		iap.iterate(null);
	}
}
