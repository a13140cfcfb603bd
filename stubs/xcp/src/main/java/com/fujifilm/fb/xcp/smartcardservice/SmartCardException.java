/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardservice;

public class SmartCardException extends Exception {
  public SmartCardException(String message, Throwable cause) {
    super(message, cause);
  }
}
