/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

/** The simulated reader's one interface: HID (0x03), boot subclass, keyboard protocol. */
public class USBInterfaceDescriptor {

  public int getBInterfaceNumber() {
    return 0;
  }

  public int getBInterfaceClass() {
    return 0x03;
  }

  public int getBInterfaceSubClass() {
    return 0x01;
  }

  public int getBInterfaceProtocol() {
    return 0x01;
  }

  public int getBNumEndpoints() {
    return 1;
  }
}
