/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

public class USBEndpoint {
  private final USBDevice device;

  USBEndpoint(USBDevice device) {
    this.device = device;
  }

  public USBEndpointDescriptor getDescriptor() {
    return new USBEndpointDescriptor();
  }

  /** Fills the report with the next one the device sends, or times out with errno -110. */
  public void interruptRead(byte[] report, int timeoutMillis) throws JNIUSBException {
    device.readReport(report, timeoutMillis);
  }
}
