package com.ibm.osg.service.osgiagentimpl;

import com.ibm.pvc.internal.osgiagent.core.impl.Agent;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Controls how often the agent polls the Management Server.  Settings for the
 * start and end times for each day and the polling interval are maintained in the 
 * DefaultData class; be sure to utilize the getters and setters for those attributes.
 *
 */
public class OSGiAgentPollingThread extends Thread{
    
    Agent iap;

    //Number of sleep cycles to pass before the next poll
    int waitingCount = 0;
    
    //Number of sleep cycles passed since the last poll
    int count;
    
    //Polling interval in seconds
    int waitingCountOriginal=0;
    
    //Number of milliseconds the polling thread will sleep
    long sleepTime = 1000;

    //Start of the daily polling window, in minutes after midnight
    public int start;
    
    //End of the daily polling window, in minutes after midnight
    public int end;
    
    /**
     * True only while blocked in the main sleep; setPollingPropertiesNow reads it to decide
     * whether to interrupt.
     */
    boolean sleeping=false;
    
    boolean pollingEnable = true;
    
    //Holds a reference to Default Data object to retreive node data
    private com.ibm.pvc.internal.osgiagent.core.impl.DefaultData dd=null;
    
    //Holds a reference to OSGiAgentServiceImpl object to call it's connect method
    OSGiAgentServiceImpl agentSvc=null;
    
    /**
     * Captured when the object is built, so the activator's log must already exist by then.
     */
    private LogTracker log = OSGiAgentBundleActivator.log;
 
    /**
     * Controls the thread
     */
    volatile Thread thisThread=null;
    
    //Use this variable to make sure that known node properties are rechecked    
    boolean recheckPollingProps=true;
    
    int waitingCountOriginalMins = 0;
    int extraMinutes = 0;
    int tenMinuteSleepTimes = 0;
    int totalMinutes = 0;
    boolean waitSomeExtraMinutes = false;

    // when the polling thread first goes live, always try to connect.
    boolean firstPoll = true;
    
    /**
     * Creates the polling thread and starts it.
     */    
    OSGiAgentPollingThread(Agent iap, int wc, OSGiAgentServiceImpl agentSvc) {
        // run() reads dd, so OSGiAgentServiceImpl.dd must be set before this constructor runs,
        // because the thread starts at once.
        this.iap = iap;
        this.dd = OSGiAgentServiceImpl.dd;
        this.agentSvc = agentSvc;
        waitingCount = wc;
        waitingCountOriginal=wc;
        count = waitingCount;
        // Set before the thread starts, so that a stopit coming first is not undone by run.
        thisThread = this;
        start();
    }
    
    /**
     * Clearing thisThread ends the loop, and interrupt cuts the current sleep short.
     */
    public void stopit(){
        log.log(log.DEBUG,"Stop polling thread.");
        thisThread = null;
        this.interrupt(); 
    }
    
    public void run(){
        log.log(log.DEBUG,"Starting polling thread.");
        start = dd.getPollingStartTime();
        end = dd.getPollingEndTime();
        
        /*
         This random int provides a delay of up to 60 seconds before initiating a poll of the server,
         so that agents with synchronized polling intervals do not all connect at the same moment.
		 */
        Random pollGen = new Random();
        // Chosen once per thread, so every poll from this agent uses the same offset of 0 to 59999
        // ms.
        int pollWaitTimeMS = pollGen.nextInt(60000);
   	
        while(thisThread == this){
            
            //Recompute the sleep schedule on start, after a poll cycle or when the
            //polling properties have changed
            if((count==0) || (count >waitingCount) || (recheckPollingProps)){
            	waitingCountOriginal = dd.getPollingInterval();
            	
            	// The interval is in seconds and is truncated to whole minutes; 90 seconds gives
            	// 1.
            	waitingCountOriginalMins = waitingCountOriginal / 60;
            	start = dd.getPollingStartTime();
                end = dd.getPollingEndTime();

                //Adding this check allows determination of the proper sleep interval when the
                //start and end times span a day boundary.
                int checkEnd = end;
                // Example: start 1320 and end 360 give 360 + 1440 - 1320 = 480 window minutes.
                // Equal start and end count as 1440.
                if (start >= end) checkEnd += 1440; 
            	totalMinutes = checkEnd - start; 
            	
                // if polling interval is > total time within the window, we'll only
                // attempt about one connection per day. 
            	if (waitingCountOriginalMins <= totalMinutes ) {
                	// Example: 25 minutes gives waitingCount 2 and 5 extra minutes, so the thread
                	// sleeps 10, 10, then 5. 30 minutes gives waitingCount 2 and three 10-minute
                	// sleeps.
                	if (waitingCountOriginalMins >=10) {
                		tenMinuteSleepTimes = waitingCountOriginalMins / 10;
                		if (waitingCountOriginalMins != tenMinuteSleepTimes * 10) {
                			extraMinutes = waitingCountOriginalMins - (tenMinuteSleepTimes * 10);
                			waitSomeExtraMinutes = true;
                			waitingCount = tenMinuteSleepTimes;
                		} else {
                			extraMinutes = 0;
                			waitSomeExtraMinutes = false;
                			// remember, first sleep is at top of while loop
                			// so reduce by 1 to avoid extra sleep here.
                			waitingCount = tenMinuteSleepTimes - 1; 
                		}
                    
	                	sleepTime = 600000; // 10minutes
	                	
	               } else {
	                	tenMinuteSleepTimes = 0;
	                    // Under 10 minutes there is one sleep of the whole interval (under a minute, its
	                    // seconds, at least one); 5 minutes gives 300000 ms. With waitingCount 0, every wake can poll.
	                    sleepTime = (waitingCountOriginalMins > 0) ? (waitingCountOriginalMins * 60 * 1000) : (Math.max(waitingCountOriginal, 1) * 1000);// Sleep for set minutes
	                    waitingCount = 0; 
	                    extraMinutes = 0;
	                    waitSomeExtraMinutes = false;
	               }	
                   pollingEnable=true;
                } else {
                    // we got here 'cause current polling interval is greater than
                    // the total time within the window, so set up for about 1 call per day.
                    pollingEnable = false;
                    sleepTime = 3600000;     // Sleep for 1 hour
                    count = 0;         
                    // With pollingEnable false the interval branch never fires; a poll here can
                    // only come through firstPoll.
                    waitingCount = 23;  // approx once per day
                    waitSomeExtraMinutes = false;
                }
                recheckPollingProps=false;
            }
            
            // The test below and the poll test use the same window rule. A same-day window
            // includes both ends, start > end wraps past midnight, and start == end is always
            // inside.
            Calendar cal = new GregorianCalendar();
            // Minutes after midnight in the default time zone.
            int currentMinutes = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
          
            // On a first poll inside the window with no session open, go on without sleeping
           if (((firstPoll && start < end && start <= currentMinutes && currentMinutes <= end) 
               || (firstPoll && start > end && (start <= currentMinutes || currentMinutes <= end)) 
               || (firstPoll && start == end)) && !iap.getSessionStatus()) {
        	   sleeping = false;
           } else {
       			sleeping=true;
	        	try{
	        	    log.log(log.DEBUG,"going to sleep now...");
	        	    log.log(log.DEBUG,"sleeptime = "+sleepTime); 
	        	    Thread.sleep(sleepTime);
	        	    sleeping=false;
	        	}catch(InterruptedException e){
	        	    log.log(log.DEBUG,"something woke me up...");
	        	    sleeping = false;
	        	}           
           }

            // After an interrupt with a recheck pending, nothing is counted; the loop first goes
            // round to recompute. An open session also skips counting.
            if((!sleeping) && thisThread!=null && !recheckPollingProps && !iap.getSessionStatus()){
                cal = new GregorianCalendar();
                currentMinutes = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                
                // if start and end times span a day boundary and current minutes is outside
                // the window, poll as soon as the window opens again.
                if (start > end && (currentMinutes > end || currentMinutes < start)) {
                    firstPoll = true;
                }

                // if start and end within same day but current minutes is not yet within start and
                // end window 
                if (start < end && (currentMinutes > end || currentMinutes < start)) {
                    firstPoll = true;
                }
                
                boolean pollingEnabled = dd.getPollingEnabled();
                // An interval poll needs the count reached, both enable flags and a nonzero
                // interval. A firstPoll inside the window bypasses all of these.
                if((count>=waitingCount && pollingEnable && pollingEnabled && waitingCountOriginal!=0 && 
                        ((start < end && start <= currentMinutes && currentMinutes <= end) || 
                        (start > end && (start <= currentMinutes || currentMinutes <= end)) || (start == end)) ) 
                        || (firstPoll && start < end && start <= currentMinutes && currentMinutes <= end) 
                        || (firstPoll && start > end && (start <= currentMinutes || currentMinutes <= end)) 
                        || (firstPoll && start == end)){
                    
                    // either the first poll inside the window or the regular interval has elapsed
                    firstPoll = false;
                
                    // Wait a random time of up to 1 minute before polling, to de-synchronize
                    // connections from agents that wake up at the same minute.
                    try {
                    	log.log(log.DEBUG,"Waiting a random amount of time before polling the server...");
                        // The session is checked again after the delay, since one may have opened
                        // meanwhile.
                        Thread.sleep(pollWaitTimeMS); //Wait time in milliseconds
                    	if (!iap.getSessionStatus()){
	                    	log.log(log.DEBUG,"Now, polling the server...");
	                    	agentSvc.connectToManagementServer();
                    	}
                    } catch(Exception e){
                        log.log(log.DEBUG,"exception occurred trying to connect to server");
                    }
                    catch(Error e)
                    {
                    	// Log unexpected errors and keep polling
                    	log.log(log.DEBUG, "Unexpected error: " + e);
                    }
                    // Reset even if connecting failed. A count of 0 also forces the schedule to be
                    // recomputed, which restores the 10-minute sleep.
                    count=0;
                }else{
                    count++;
                    // The last 10-minute step is replaced by the leftover minutes.
                    if (count==waitingCount && waitSomeExtraMinutes==true) {
                    	sleepTime = extraMinutes * 60 * 1000;// Sleep for set minutes
                    	waitSomeExtraMinutes = false;
                    }
                }
            }
        }
        log.log(log.DEBUG,"Exit polling thread.");
    }

    
    /**
     * Enables or disables polling; disabling stops the thread.
     */
    void setPollingEnable(boolean bool) {
        // False ends the loop for good. True only wakes the thread, and the next recompute may set
        // pollingEnable again.
        log.log(log.DEBUG,"setPollingEnable() = "+bool);                
       	pollingEnable = bool;
        if(!pollingEnable){
            thisThread=null;
        }
        this.interrupt();
    }
    
    /**
     * Forces a recompute and a fresh first poll. Returns true if a sleep was interrupted; false
     * means the thread was awake and picks up the flags on its next pass.
     */
    boolean setPollingPropertiesNow()
    {
        log.log(log.DEBUG,"setPollingPropertiesNow()");                
        count = 0;
        firstPoll = true;
        recheckPollingProps=true;
        if (!sleeping) {
            log.log(log.DEBUG,"NOT sleeping.....");        
            return false;
        } else {
            this.interrupt();
            return true;            
        }
    }
}
