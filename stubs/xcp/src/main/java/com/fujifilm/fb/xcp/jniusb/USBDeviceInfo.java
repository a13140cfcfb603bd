/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

public class USBDeviceInfo {
  private final USBDeviceDescriptor descriptor;

  USBDeviceInfo(USBDeviceDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public USBDeviceDescriptor getDescriptor() {
    return descriptor;
  }
}
