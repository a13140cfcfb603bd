/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

public class JNIUSBException extends Exception {
  private final int errNo;

  public JNIUSBException(String message, int errNo) {
    super(message);
    this.errNo = errNo;
  }

  public int getErrNo() {
    return errNo;
  }
}
