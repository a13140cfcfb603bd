/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

public class USBDeviceRequest {

  public USBDeviceRequest(int requestType, int request, int value, int index, int length) {
  }
}
