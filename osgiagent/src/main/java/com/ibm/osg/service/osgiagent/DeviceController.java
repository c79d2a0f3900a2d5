package com.ibm.osg.service.osgiagent;

/**
 * Controls rebooting of the device.
 */
public interface DeviceController {

  /**
   * Call this method to reboot the device.
   *
   * @param  aDelayParam - delay before rebooting
   */
  public void doReboot(String aDelayParam);

}
