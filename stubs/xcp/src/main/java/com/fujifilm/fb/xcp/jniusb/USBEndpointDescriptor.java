/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

/** The simulated reader's endpoint: interrupt IN at 0x81, 8-byte packets. */
public class USBEndpointDescriptor {

  public int getBDescriptorType() {
    return 0x05;
  }

  public int getBEndpointAddress() {
    return 0x81;
  }

  public int getBmAttributes() {
    return 0x03;
  }

  public int getBInterval() {
    return 10;
  }

  public int getWMaxPacketSize() {
    return 8;
  }
}
