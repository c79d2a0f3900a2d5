package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * OSGiAgentPollingThread.java
 */

public class OSGiAgentPollingThread extends Thread
{
    public static final String copyrightString = "\n\nLicensed Materials - Property of ExampleVendor\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright ExampleVendor 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ExampleVendor.\n\n";

    protected Agent iap;

    /**
     * Number of sleeps counted before a poll. It is rebuilt from the polling interval at the start
     * of each cycle.
     */
    int waitingCount = 0;
    int waitingCountOriginal = 0;

    /**
     * Length of one sleep in milliseconds. It is 10 minutes, or the whole interval when under 10
     * minutes, one hour when polling is off, or the leftover minutes for the last sleep of a
     * cycle.
     */
    long sleepTime = 1000;
    int count;
    boolean pollingEnable = true;
    public int start;
    public int end;
    boolean sleeping = false;
    private DefaultData dd = null;
    OSGiAgentServiceImpl agentSvc = null;
    private LogTracker log = OSGiAgentBundleActivator.log; 
    volatile Thread thisThread = null;
    /**
     * Starts true so the first loop pass reads the interval and window before anything else.
     */
    boolean recheckPollingProps = true;
    int waitingCountOriginalMins = 0;
    int extraMinutes = 0;
    int tenMinuteSleepTimes = 0;
    int totalMinutes = 0;
    boolean waitSomeExtraMinutes = false;
    /**
     * While true, entering the polling window triggers a poll at once instead of waiting out a
     * full interval.
     */
    boolean firstPoll = true;

    /**
     * Constructor. The creator starts the thread, so that a subclass has set its fields first.
     * @param iap the agent
     * @param waitingCount initial number of sleeps between polls
     * @param agentSvc the agent service used to contact the server
     */
    public OSGiAgentPollingThread(Agent iap, int waitingCount, OSGiAgentServiceImpl agentSvc) 
    {
        this.iap = iap;
        this.dd = OSGiAgentServiceImpl.getDD();
        this.agentSvc = agentSvc;
        this.waitingCount = waitingCount;
        this.waitingCountOriginal = this.waitingCount;
        count = this.waitingCount;
        // Set before the thread starts, so that a stopit coming first is not undone by run.
        thisThread = this;
    }


    /**
     * Stop polling thread
     */
    public void stopit() 
    {
        log.log(log.DEBUG,"Stop polling thread.");
        // Clearing thisThread ends the run loop. The interrupt cuts short a sleep that could last
        // up to an hour.
        thisThread = null;
        this.interrupt();		
    }


    /**
     * keepGoing().
     */
    protected boolean keepGoing() 
    {
        return true;
    }

    /**
     * Contacts the server as the agent service.
     */
    protected void poll() throws Exception
    {
        agentSvc.connectToManagementServer();
    }
    /**
     * Run method.
     */
    public void run() 
    {
        log.log(log.DEBUG,"Starting polling thread.");
        start = dd.getPollingStartTime();
        end = dd.getPollingEndTime();

        // random delay of up to a minute before polling the server
        int randomDelay = (new Random()).nextInt(60000);
        while (thisThread == this && keepGoing()) 
        {
            // count is 0 after every poll and after a property change, so the schedule is rebuilt
            // each cycle. This also restores sleepTime after it was shortened for the extra
            // minutes.
            if ((count == 0) || (count > waitingCount) || recheckPollingProps)
            {
                waitingCountOriginal = getPollingInterval();

                // convert the interval from seconds to minutes
                waitingCountOriginalMins = waitingCountOriginal / 60;

                start = dd.getPollingStartTime();
                end = dd.getPollingEndTime();

                int tempEnd = end;
                // start and end are minutes past midnight. A window spanning midnight gets 1440
                // added to its end: 22:00 to 06:00 is 1320 to 1800, which is 480 minutes. Equal
                // start and end count as a full 1440-minute day.
                if (start >= end) 
                {
                    tempEnd = end+1440;   // add 24 hours
                }

                // the length in minutes of the polling window
                totalMinutes = tempEnd - start; 

                if (waitingCountOriginalMins > totalMinutes) 
                {
                    // polling interval does not fit into the polling window:
                    // disable polling and check again in hourly sleeps
                    pollingEnable = false;
                    sleepTime = 3600000;
                    count = 0;
                    // With pollingEnable false no counted poll happens. count rises once per
                    // hourly sleep until it passes 23, which forces a rebuild after about 24
                    // hours.
                    waitingCount = 23;
                    waitSomeExtraMinutes = false;
                }
                else 
                {	
                    // if polling is set to less than 10 minutes,
                    // sleep once for the whole interval; under a minute, its seconds (at least one)
                    if (waitingCountOriginalMins < 10) 
                    {
                        tenMinuteSleepTimes = 0;
                        sleepTime = (waitingCountOriginalMins > 0) ? waitingCountOriginalMins * 60 * 1000 : Math.max(waitingCountOriginal, 1) * 1000;
                        // A waitingCount of 0 lets every wake-up poll.
                        waitingCount = 0;
                        extraMinutes = 0;
                        waitSomeExtraMinutes = false;
                    }
                    else 
                    {
                        // sleep in 10 minute chunks, then sleep the remainder 
                        // of minutes required to match the polling interval
                        tenMinuteSleepTimes = waitingCountOriginalMins / 10;

                        // The poll fires on the pass after count reaches waitingCount, so
                        // waitingCount + 1 sleeps pass per cycle. 30 minutes gives waitingCount 2
                        // and three 10-minute sleeps. 35 minutes gives waitingCount 3: three
                        // 10-minute sleeps, then one of 5.
                        if (waitingCountOriginalMins == (tenMinuteSleepTimes * 10)) 
                        {
                            extraMinutes = 0;
                            waitSomeExtraMinutes = false;
                            // 1 less ten minute interval than expected
                            waitingCount = tenMinuteSleepTimes - 1;
                        }
                        else 
                        {
                            // it rounded down, must do one extra sleep of extra minutes
                            extraMinutes = waitingCountOriginalMins - (tenMinuteSleepTimes * 10);
                            waitSomeExtraMinutes = true;
                            waitingCount = tenMinuteSleepTimes;
                        }
                        sleepTime = 10 * 60 * 1000;
                    }
                    pollingEnable = true;
                }
                // don't recheck props again until setPollingPropertiesNow is called
                recheckPollingProps = false;
            }

            Calendar now = new GregorianCalendar();
            // Local time in minutes past midnight, on the same scale as start and end: 14:30 is
            // 870.
            int deviceTime = (now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE));
            // On the first pass inside the window with no session open, the sleep is skipped so
            // the device polls on arrival.
            if ((((firstPoll) && (start < end) && (start <= deviceTime) && (deviceTime <= end)) ||
                    ((firstPoll) && (start > end) && ((start <= deviceTime) || (deviceTime <= end))) ||
                    ((firstPoll) && start == end))
                    && (iap.getSessionStatus() == false)) 
            {
                sleeping = false;
            }
            else 
            {
                sleeping = true;
                try 
                {
                    log.log(log.DEBUG,"going to sleep now..."); 
                    log.log(log.DEBUG,"sleeptime = " + sleepTime);               
                    sleep(sleepTime);
                    sleeping = false;
                }
                catch (InterruptedException e) 
                {
                    // Interrupts from stopit, setPollingEnable and setPollingPropertiesNow land
                    // here. The flags those methods set decide what happens next.
                    log.log(log.DEBUG,"something woke me up...");
                    sleeping = false;
                }
            }	
            // Nothing is counted or polled when stopped, when a property change is pending (the
            // loop top rebuilds first), or while a session is open. Sleeps during a session do not
            // count toward the interval.
            if (sleeping == false && thisThread != null && recheckPollingProps != true
                    && iap.getSessionStatus() == false)
            {
                Calendar now1 = new GregorianCalendar();
                int deviceTime1 = ((now1.get(Calendar.HOUR_OF_DAY)*60) + now1.get(Calendar.MINUTE));

                // determine if firstPoll is true, if the device time is outside the polling window
                if ((start > end) && ((deviceTime1 > end) || (deviceTime1 < start)) ||
                        ((start < end) && ((deviceTime1 > end) || (deviceTime1 < start)) )) {
                    firstPoll = true;
                }		

                boolean enable = dd.getPollingEnabled();
                // An interval of 0 is written back as polling disabled, so the setting persists.
                if (getPollingInterval() == 0) {
                    // Polling interval value is not set. So disable polling so that
                    // polling thread will be stopped.
                    dd.setPollingEnabled(false);
                    enable = false;
                }
                // && binds tighter than ||. The counted poll needs count, both enable flags, a
                // nonzero interval and the window, while any firstPoll clause on its own is
                // enough.
                if (((count >= waitingCount) && (pollingEnable == true) 
                        && (enable == true) ) && (waitingCountOriginal != 0)	&&
                        ((start < end) && (start <= deviceTime1) && (deviceTime1 <= end) || 
                                ((start > end) && ((start <= deviceTime1) || (deviceTime1 <= end))) || 
                                (start == end)) 
                                || ((firstPoll) && (start < end) && (start <= deviceTime1) && (deviceTime1 <= end)) ||
                                ((firstPoll) && (start > end) && ((start <= deviceTime1) || (deviceTime1 <= end))) ||
                                (firstPoll) && start == end) 
                {					
                    firstPoll = false;

                    // Exceptions and Errors from the connection are logged and swallowed so the
                    // loop keeps running. count is reset either way.
                    try
                    {
                        log.log(log.DEBUG,"Waiting a random amount of time before polling the server...");
                        sleep(randomDelay);
                        // Checked again because a session may have started during the random
                        // delay.
                        if (iap.getSessionStatus() == false)
                        {
                            log.log(log.DEBUG,"Now, polling the server...");
                            poll();
                        }
                    }
                    catch (Exception e)
                    {
                        log.log(log.ERROR,"exception occurred trying to connect to server");
                    }
                    catch (Error e)
                    {
                        log.log(log.ERROR,"Unexpected error: " + e);
                    }
                    count = 0;
                }
                else 
                {
                    count++;
                    // Once count reaches waitingCount, the final sleep of the cycle is shortened
                    // to the leftover minutes.
                    if (count == waitingCount && waitSomeExtraMinutes) 
                    {
                        // the next sleep only covers the remaining extra minutes
                        sleepTime = extraMinutes * 60 * 1000;
                        waitSomeExtraMinutes = false;
                    }
                }
            }	
        }
        log.log(log.DEBUG,"Exit polling thread.");
    }

    /**
     * Polling thread won't start if false.
     * @param enable  Whether polling is enable or disabled
     */
    void setPollingEnable(boolean enable) 
    {
        log.log(log.DEBUG,"setPollingEnable() = " + enable);
        pollingEnable = enable;
        // Disabling clears thisThread, which ends the loop; enabling only cuts short a sleep.
        if (pollingEnable == false) 
        {
            thisThread = null;
        }
        this.interrupt();	
    }

    /**
     * Makes OSGiAgent do a recheck of the polling parameters 
     * @return true if the thread was sleeping and has been interrupted
     */
    boolean setPollingPropertiesNow() 
    {
        log.log(log.DEBUG,"setPollingPropertiesNow()");
        count = 0;
        firstPoll = true;
        recheckPollingProps = true;
        // An awake thread needs no interrupt because it sees recheckPollingProps at the loop top.
        // The return value tells the caller whether a sleep was cut short.
        if (sleeping) 
        {
            // wake the thread up so it rechecks the parameters
            this.interrupt();
            return true;
        }
        else 
        {
            log.log(log.DEBUG,"NOT sleeping.....");
            return false;
        }
    }

    /**
     * @return int specified polling Interval.
     */
    protected int getPollingInterval() 
    {
        // run() treats this value as seconds and divides it by 60.
        return dd.getPollingInterval();
    }
}
