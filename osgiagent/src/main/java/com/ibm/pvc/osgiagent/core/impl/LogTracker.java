package com.ibm.pvc.osgiagent.core.impl;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;
import com.ibm.pvc.osgiagent.core.OSGiLogService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Provide OSGi LogService using a ServiceTracker. Also allow non-OSGi components
 * to use the OSGi Agent LogService : mainly for debugging and tracing.
 */
public class LogTracker 
	extends ServiceTracker
	implements LogService, OSGiLogService
{
	public static final String copyrightString = 
		
        "\n\n" +
		
		"Licensed Materials - Property of Acme Vendor\n" +
        "5724-B07, 5724-D48\n" +
        "Package: com.ibm.pvc.osgiagent.core\n" +
        "(C) Copyright Acme Vendor Inc. 2003,2004. All Rights Reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Acme Vendor Inc.\n\n"; 
		
	/**
	 * Only LogService registrations are tracked; log() sends each message to every one of them.
	 */
	private static final String clazz = "org.osgi.service.log.LogService";
	
	private PrintStream out = null;
    private PrintStream logFilePrintStream = null;
	
	//File names
	private String logFileGeneralName = "osgiAgentLog%.txt";
	
	/**
	 * These mirror the LogService level constants for callers without the OSGi interface.
	 */
	public static final int DEBUG = LogService.LOG_DEBUG;
	public static final int INFO = LogService.LOG_INFO;
	public static final int ERROR = LogService.LOG_ERROR;
	public static final int WARNING = LogService.LOG_WARNING;
	
	//Details of output to screen and file
	private boolean logToScreen = System.getProperty(OSGiAgentConstants.OSGIAGENT_DEBUG, "false").equalsIgnoreCase("true");
	private boolean logToFile = System.getProperty(OSGiAgentConstants.OSGIAGENT_DEBUG, "false").equalsIgnoreCase("true");
	private boolean traceEnabled = System.getProperty(OSGiAgentConstants.OSGIAGENT_DEBUG, "false").equalsIgnoreCase("true"); 

	//Details to display
	private boolean DISPLAY_ThreadID = false;
	private boolean DISPLAY_MemorySize = false;
	private boolean DISPLAY_TimeStamp = false;
	private boolean DISPLAY_ENTRY_EXIT = System.getProperty(OSGiAgentConstants.OSGIAGENT_DEBUG, "false").equalsIgnoreCase("true");
	private boolean DISPLAY_ComponentMethodAndLineNumber = false; 
							
	//Log file location and rotation settings
	private String logFilePath = System.getProperty(OSGiAgentConstants.LOG_FILE_LOC, "");
	/**
	 * With these values, rotation happens after 1000 lines, and files numbered 1 to 4 can exist.
	 */
	private int logfileLevel = 3, logfileSize = 1000, currentLogFileLines = 0;
	
	//Properties variables
	private Properties configuration = null;
	private DebugWriter debugWriter = null;
	private Runtime runtime = null;
	
	private boolean noLogging = false;
	
	/**
	 * Create a Log Tracker
	 * @param context BundleContext to use
	 * @param out  the PrintStream to use if there is no log service available
	 */
	public LogTracker(BundleContext context, PrintStream out) {
		// The trailing separator lets the file name be joined directly onto the path.
		super(context, clazz, null);
		// An unset path stays empty, so the file goes to the working directory.
		if(logFilePath.length() > 0 && !logFilePath.endsWith("/")	&& !logFilePath.endsWith("\\"))
			this.logFilePath = logFilePath + File.separator;		
		this.out = out;
		// initData runs before open() so settings from the properties file apply before any
		// tracked service is used.
		this.debugWriter = new DebugWriter(new DebugPrintWriter());
		this.runtime = Runtime.getRuntime();
		
		//Initialise all the trace variables
		this.initData();
		
		open();
	}
		
	public void log(String message) {
		log(null, LogService.LOG_INFO, message, null);
	}
	
	public void log(int level, String message) {
		log(null, level, message, null);
	}
	
	public void log(int level, String message, Throwable exception){
		log(null, level, message, exception);
	}
	
	public void log(ServiceReference sr, int level, String message) {
		log(sr, level, message, null);
	}
	 
	/**
	 * Attempts to use a log service if one is available. If not available 
	 * the message will be displayed using the PrintStream given at construction.
	 * @param sr  ServiceReference to associate with the log
	 * @param level  Log level (Debug, Warning, Error etc)
	 * @param message   Message to be logged
	 * @param exception   an Exception to log.
	 */
	public synchronized void log(ServiceReference sr, int level, String message, Throwable exception){
		// Any value of the NOLOGGING property, even an empty one, turns off all output.
		if (this.noLogging){
			return;
		}
		// A null result means the message is suppressed (an entry or exit message while those are
		// hidden).
		String messageToLog = this.traceIt(message);
		
		if(messageToLog == null){
			return;
		}
		
		ServiceReference[] refs = this.getServiceReferences();
				
		if(refs != null){
			for(int x = 0 ;  x < refs.length ; x++) {
				// This may be null if the service was unregistered after the references were read.
				LogService logService = (LogService)this.getService(refs[x]);			
				if(logService != null){
					try {
						// An exception from one service is ignored so the remaining services still
						// receive the message.
						logService.log(sr, level, messageToLog, exception);
					} catch (Exception ex) {
						 
					}
				}
			}

			// Screen and file output run once, after the loop, and only when a log service exists.
			if (this.logToScreen){
				out.println(messageToLog);
			}

            if (this.logToFile){
                this.logFilePrintStream= this.setLogFileStream();
                if (this.logFilePrintStream != null){
                    this.logFilePrintStream.print(new Date() + ": ");
                    this.logFilePrintStream.println(messageToLog);
                    this.currentLogFileLines++;
                    this.logFilePrintStream.flush();
                }
            }
			
		}else{
			// The message goes unformatted: noLogService formats it itself when tracing.
			noLogService(level, message, exception, sr);
		}
		
	}
	 
	/**
	 * Fallback used when no log service is available: writes the message,
	 * the ServiceReference and the exception to the PrintStream.
	 * @param sr ServiceReference to associate with any error
	 * @param level Log Level
	 * @param message message to display
	 * @param exception Exception to display
	 */
	protected void noLogService(int level, String message, Throwable exception, ServiceReference sr){
		if(this.out != null){
			String messageToLog = message;
			
			if(this.traceEnabled){
				messageToLog = this.traceIt(message);
			}
			
			if(messageToLog ==null ){
				return;
			}
			
			// Locking the stream keeps the prefix, message, reference and stack trace together as
			// one block.
			synchronized (this.out){
				switch(level){
					case LogService.LOG_ERROR : this.out.print("Error: ");
					break;
					case LogService.LOG_WARNING : this.out.print("Warning: ");
					break;
					case LogService.LOG_INFO : this.out.print("Info: ");
					break;
					case LogService.LOG_DEBUG : this.out.print("Debug: ");
					break;
					default: this.out.print("Unknown Log level[");
							 this.out.print(level);
							 this.out.print("]: ");
				}
				
				this.out.println(messageToLog);
				
				if(sr != null){
					this.out.println(sr);
				}
				
				if(exception != null){
					exception.printStackTrace(this.out);
				}
			}
		}
	}

	/**
	 * Formats the given message with details of the caller when tracing
	 * is enabled. Otherwise returns the message itself, or null for
	 * entry/exit messages when those are not displayed.
	 * @param message Object to trace
	 * @return String to display, or null
	 */
	private String traceIt(Object message) {
		Object sr = null;
		String formattedMessage = null;
		
		if (this.traceEnabled && message != null) {
			
			// The stack trace of a new exception shows which frame called into this class.
			Exception exception = new Exception();
			exception.printStackTrace(this.debugWriter);
			
			String osgilogtrack = "com.ibm.pvc.osgiagent.core.impl.LogTracker";
			String tempString =  null;
			String thisMethodName = null;
			int startOfMethod = -1;
			int endOfMethod = -1;
			
			tempString = this.debugWriter.toString();
			if (tempString.indexOf(osgilogtrack) >= 0){
				 // The caller is the frame after the last LogTracker frame; adding 3 skips "at ".
				 startOfMethod = tempString.indexOf("at ", tempString.lastIndexOf(osgilogtrack)) + 3;
			} 
			else {
				 startOfMethod = tempString.indexOf(' ', tempString.lastIndexOf("LogTracker.log(ILjava/lang/String;)V"));
			}
			
			// Adding 1 keeps the closing parenthesis, so the name includes the source file and
			// line, for example "com.x.Foo.bar(Foo.java:10)".
			endOfMethod = tempString.indexOf(')', startOfMethod);
			endOfMethod = endOfMethod + 1;
			this.debugWriter.close();

			// A new writer is needed for every message, because the buffer never clears and stops
			// accepting text at 5000 characters.
			this.debugWriter = new DebugWriter(new DebugPrintWriter());
			thisMethodName = tempString.substring(startOfMethod,endOfMethod).trim();
			/*
			 *  Now we're going to turn this method name literal
			 *	into a fully qualified component name, convert
			 *  all the slashes to dots and chop off the end
			 *  part
			 */
			String pureComponentMethodName = thisMethodName.substring(0, thisMethodName.indexOf("("));
            int lastIndexOfMethodName = pureComponentMethodName.lastIndexOf(".") -1;
			pureComponentMethodName =  pureComponentMethodName.replace('/','.');
			// For "com.x.Foo.bar", lastIndexOfMethodName points just before ".bar", so the search
			// finds the dot before "Foo" and the result is "Foo.bar".
			String fullyqualifiedComponentName =  pureComponentMethodName.substring(pureComponentMethodName.lastIndexOf(".", lastIndexOfMethodName) + 1);
			
			/*
			 * Add a space for each remaining line of the stack trace
			 */
            String lastItemInTrace = "";
			char[] temparray = tempString.toCharArray();
			// Adds one space for each frame below the caller, so deeper calls get more
			// indentation. This appears only after the bracket, when thread or time is shown.
			for(int indexer = startOfMethod;indexer<tempString.length();indexer++){
				if (temparray[indexer] == '\n'){
				   lastItemInTrace = lastItemInTrace + " ";
				}
			}
			
			StringBuffer sbuff = new StringBuffer();
			
			if (this.DISPLAY_ThreadID || this.DISPLAY_TimeStamp){
				sbuff.append("[");	
			}
			
			if (this.DISPLAY_ThreadID){
				sbuff.append("THREAD ").append(Thread.currentThread().getName());
			}
			
			if (this.DISPLAY_TimeStamp){
				sbuff.append(" ").append(new Date().toString());
			}
			
			if (this.DISPLAY_ThreadID || this.DISPLAY_TimeStamp){
				sbuff.append("]").append(lastItemInTrace);
			}
			
           
			if (this.DISPLAY_ComponentMethodAndLineNumber){
				sbuff.append(thisMethodName).append(" ");
			}else{
				sbuff.append(fullyqualifiedComponentName).append(" ");
			}

			sbuff.append(":").append(message);
			
			if (this.DISPLAY_MemorySize){
				// Runtime reports both values in bytes.
				sbuff.append(" -- <memory: free= ").append(Long.toString(this.runtime.freeMemory()))
				.append(" total= ").append(Long.toString(this.runtime.totalMemory())).append(">");
			}
			
			formattedMessage = sbuff.toString();
		}else{
			if (message != null){				
				if(!this.DISPLAY_ENTRY_EXIT){
					String temp = message.toString();
					temp = temp.trim();
					temp = temp.toLowerCase();
									
					// The match ignores case and surrounding spaces, so " Exit " is also hidden.
					if (temp.equalsIgnoreCase("exit") || temp.equalsIgnoreCase("entry")){
						message = null;
					}
				}
				
				// The cast works because every log() overload passes a String.
				formattedMessage = (String) message;	
			}
		}
		
		return formattedMessage;
	}
	
	/**
	 * Initialize the config data for this log service.
	 *
	 */
	private void initData() {
		this.configuration = new Properties();
		
		// These defaults stay in the same Properties that the file loads into, so a key missing
		// from the file still gives a value instead of null.
		configuration.put("EnableTrace", "true");
		configuration.put("LogToScreen", "false");
		configuration.put("LogToFile", "true");
		configuration.put("DISPLAY_ThreadID", "false");
		configuration.put("DISPLAY_MemorySize", "false");
		configuration.put("DISPLAY_TimeStamp", "false");
		configuration.put("DISPLAY_ENTRY_EXIT", "false");
		configuration.put("DISPLAY_ComponentMethodAndLineNumber", "false");
		
		
		if (System.getProperty(OSGiAgentConstants.NOLOGGING) != null){
			this.noLogging = true;
		}
		// If the file is absent or fails to load, the values from the field initialisers (the
		// debug system property) stay in force.
		try {
			this.loadConfiguration();
		} catch (Exception e) {
		//keep the current settings
		}
	}
	
	/**
	 * Load the configuration properties file.
	 *
	 */
	private void loadConfiguration() throws Exception {
		// The file is looked up at the root of the class path of this class's loader.
		InputStream in = debugWriter.getClass().getResourceAsStream("/traceConfig.properties");
		this.configuration.load(in);
		in.close();
		
		
		this.traceEnabled = this.configuration.getProperty("EnableTrace").equalsIgnoreCase("true");
		this.logToScreen = this.configuration.getProperty("LogToScreen").equalsIgnoreCase("true");
		this.logToFile = this.configuration.getProperty("LogToFile").equalsIgnoreCase("true");
		this.DISPLAY_ThreadID = this.configuration.getProperty("DISPLAY_ThreadID").equalsIgnoreCase("true");
		this.DISPLAY_MemorySize = this.configuration.getProperty("DISPLAY_MemorySize").equalsIgnoreCase("true");
		this.DISPLAY_TimeStamp = this.configuration.getProperty("DISPLAY_TimeStamp").equalsIgnoreCase("true");
		this.DISPLAY_ENTRY_EXIT = this.configuration.getProperty("DISPLAY_ENTRY_EXIT").equalsIgnoreCase("true");
		this.DISPLAY_ComponentMethodAndLineNumber = this.configuration.getProperty("DISPLAY_ComponentMethodAndLineNumber").equalsIgnoreCase("true");
	}
	  
	public boolean gettraceEnabled(){
		return this.traceEnabled;
	}
	
	/**
	 * Return a print stream to a file
	 * @return PrintStream
	 */
   private PrintStream createPrintStream(){
	   PrintStream printStream = null;
	   try{
		   // The stream always opens file number 1 in append mode, with autoflush on. On failure
		   // it returns null, and the caller then skips file output.
		   printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(
                                     (this.logFilePath+this.logFileGeneralName).replace('%','1'), true)), true);
	   } catch (Exception e){
	   }
	   
	   return printStream;
   }
  
  /**
   * Rotates the log files, moving each one to the next number.
   *
   */
   private void changeLogFiles(){
       if (this.logFilePrintStream != null){
            this.logFilePrintStream.close();
       }
	   	  
	   String newFileName = null, currentFileName = null;	 
	   // Files are moved from the highest number down so none is overwritten before it has been
	   // moved: 3 to 4, 2 to 3, then 1 to 2. Only one digit is used, so this works for
	   // logfileLevel up to 8.
	   for(int x = this.logfileLevel ; x > 0  ; x--) {
		   currentFileName = this.logFilePath + this.logFileGeneralName.replace('%', Integer.toString(x).charAt(0));
		   newFileName = this.logFilePath + this.logFileGeneralName.replace('%', Integer.toString(x + 1).charAt(0));
				   
		   File file1 = new File(currentFileName);
		   File file2 = new File(newFileName);
		   
		   if(file2.exists())
			  file2.delete();
		   
		   file1.renameTo(file2);
	   }	
	   
	   this.currentLogFileLines = 0;
   }
   
   /**
    * Sets the PrintStream to either existing or to the new file
    * @return PrintStream to use
    */
   private PrintStream setLogFileStream(){
   	
   	// The open stream is reused until logfileSize lines have been written. Each log call counts as
   	// one line, even if the message contains line breaks.
   	if (this.logFilePrintStream != null && (this.currentLogFileLines < this.logfileSize)){
   		//return if the file is not > max size and file exists
   	   return this.logFilePrintStream;
   	}
   	
   	try{
        		   
	   if(this.currentLogFileLines >= this.logfileSize){
		   this.changeLogFiles();
                   this.logFilePrintStream = this.createPrintStream();
			return this.logFilePrintStream;
	   }
	   
	   File currentFile = new File((this.logFilePath + this.logFileGeneralName).replace('%','1'));

	   if(!currentFile.exists()) {	   
		   this.logFilePrintStream = this.createPrintStream();
		   return this.logFilePrintStream;
	   }
	   
	   // On first use, the lines already in file 1 are counted so that rotation continues from its
	   // current size.
	   FileReader fr = new FileReader(currentFile);
	   BufferedReader br = new BufferedReader(fr);
	   
	   while(br.readLine() != null)
		   this.currentLogFileLines++;
	   
	   br.close();
	   fr.close();
	   
	   if(this.currentLogFileLines >= this.logfileSize){
		   this.changeLogFiles();
	   }
	   this.logFilePrintStream = this.createPrintStream();
	   return this.logFilePrintStream;
	   
   	} catch(IOException ex){
		// Returning null makes the caller skip file output for this message only.
		return null;	
	}
  }
										  
}
