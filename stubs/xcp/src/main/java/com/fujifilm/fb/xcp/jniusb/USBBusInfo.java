/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

import java.util.List;

public class USBBusInfo {
  private final List devices;

  USBBusInfo(List devices) {
    this.devices = devices;
  }

  public List getDevices() {
    return devices;
  }
}
