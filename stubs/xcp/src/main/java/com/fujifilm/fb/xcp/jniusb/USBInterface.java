/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

import java.util.Collections;
import java.util.List;

public class USBInterface {
  private final USBInterfaceDescriptor descriptor;
  private final List<USBEndpoint> endpoints;

  USBInterface(USBDevice device, USBInterfaceDescriptor descriptor) {
    this.descriptor = descriptor;
    this.endpoints = Collections.singletonList(new USBEndpoint(device));
  }

  public USBInterfaceDescriptor getDescriptor() {
    return descriptor;
  }

  public void claimInterface() throws JNIUSBException {
  }

  public void releaseInterface() throws JNIUSBException {
  }

  public List getEndpoints() {
    return endpoints;
  }

  public USBEndpoint getEndpoint(int index) {
    return endpoints.get(index);
  }
}
