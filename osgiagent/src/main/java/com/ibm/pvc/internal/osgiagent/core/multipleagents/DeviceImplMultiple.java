package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Device;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

public class DeviceImplMultiple implements com.ibm.syncml4j.Device {

    public final static String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    
    private LogTracker log = OSGiAgentBundleActivator.log;
    
    /**
     * devId - The device id
     * @see String
     */
    private String devId;
    /**
     * devType - The device type
     * @see String
     */
    private String devType;
    /**
     * devMan - The device manufacturer
     * @see String
     */
    private String devMan;
    /**
     * devMod - The device model
     * @see String
     */
    private String devMod;
    /**
     * devLang - The device language
     * @see String
     */
    private String devLang;
    /**
     * devOem - The device oem
     * @see String
     */
    private String devOem;
    /**
     * devFirmwareVer - the device firmware version
     * @see String
     */
    private String devFirmwareVer;
    /**
     * devSoftwareVer - The device software version
     * @see String
     */
    private String devSoftwareVer;
    /**
     * devHardwareVer - The device hardware version
     * @see String
     */
    private String devHardwareVer;
    /**
     * devMaxMsgSize - The max message size that the device can accept
     * @see int
     */
    private int devMaxMsgSize;
    /**
     * devMaxObjSize - The max object size of the device
     * @see int
     */
    private int devMaxObjSize;
    
    /**
     * Copies the properties of the device service's device, appending the
     * suffix to the device id so that each instance has its own id.
     */
    public DeviceImplMultiple (String suffix){
    	
        log.log( log.DEBUG, "DeviceImplMultiple(Hashtable) (Child)" );
        Device device = OSGiAgentBundleActivator.deviceService.getDevice();
        this.devId = device.getDeviceId()+suffix;
        this.devType = device.getDeviceType();
        this.devMan = device.getManufacturer();
        this.devMod = device.getModel();
        this.devLang = device.getLanguage();
        this.devOem = device.getOEM();
        this.devFirmwareVer = device.getFirmwareVer();
        this.devSoftwareVer = device.getSoftwareVer();
        this.devHardwareVer = device.getHardwareVer();
        this.devMaxMsgSize = device.getMaxMsgSize();
        this.devMaxObjSize = device.getMaxObjSize();
        
    }
    
    public String getDeviceId(){
        return this.devId;
    }
    
    public String getDeviceType(){
        return this.devType;
    }
    
    public String getManufacturer(){
        return this.devMan;
    }
    
    public String getModel(){
        return this.devMod;
    }
    
    public String getLanguage(){
        return this.devLang;
    }
    
    public String getOEM(){
        return this.devOem;
    }
    
    public String getFirmwareVer(){
        return this.devFirmwareVer;
    }
    
    public String getSoftwareVer(){
        return this.devSoftwareVer;
    }
    
    public String getHardwareVer(){
        return this.devHardwareVer;
    }
    
    public int getMaxMsgSize(){
        return this.devMaxMsgSize;
    }
    
    public int getMaxObjSize(){
        return this.devMaxObjSize;
    }
   
    public void read (StorableInput s) throws IOException{
        log.log( log.DEBUG, "read" );
        this.devId = s.readString(); 
        this.devType = s.readString();
        this.devMan = s.readString(); 
        this.devMod = s.readString(); 
        this.devLang = s.readString(); 
        this.devOem = s.readString();
        this.devFirmwareVer = s.readString();
        this.devSoftwareVer = s.readString();
        this.devHardwareVer = s.readString();
        this.devMaxMsgSize = s.readInt();
        this.devMaxObjSize = s.readInt();
        log.log( log.DEBUG, "devId: " + this.devId );
        log.log( log.DEBUG, "devType: " + this.devType );
        log.log( log.DEBUG, "devMan: " + this.devMan );
        log.log( log.DEBUG, "devMod: " + this.devMod );
        log.log( log.DEBUG, "devLang: " + this.devLang );
        log.log( log.DEBUG, "devOem: " + this.devOem );
        log.log( log.DEBUG, "devFirmwareVer: " + this.devFirmwareVer );
        log.log( log.DEBUG, "devSoftwareVer: " + this.devSoftwareVer );
        log.log( log.DEBUG, "devHardwareVer: " + this.devHardwareVer );
        log.log( log.DEBUG, "devMaxMsgSize: " + this.devMaxMsgSize );
        log.log( log.DEBUG, "devMaxObjSize: " + this.devMaxObjSize );
    }
    
    public void write (StorableOutput s) throws IOException{
        log.log( log.DEBUG, "write" );
        s.writeString( this.devId );
        s.writeString( this.devType );
        s.writeString( this.devMan );
        s.writeString( this.devMod );
        s.writeString( this.devLang );
        s.writeString( this.devOem );
        s.writeString( this.devFirmwareVer );
        s.writeString( this.devSoftwareVer );
        s.writeString( this.devHardwareVer );
        s.writeInt( this.devMaxMsgSize );
        s.writeInt( this.devMaxObjSize );
    }

}
