/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

public class AccountingException extends Exception {
  public AccountingException(String message) {
    super(message);
  }
}
