/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

public class ValidationException extends AccountingException {
  public ValidationException(String message) {
    super(message);
  }
}
