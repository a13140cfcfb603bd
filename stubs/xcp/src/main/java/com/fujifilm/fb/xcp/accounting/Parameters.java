/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

public class Parameters {

  /** The stand-in's host passes no parameters. */
  public Object get(String name) {
    return null;
  }
}
