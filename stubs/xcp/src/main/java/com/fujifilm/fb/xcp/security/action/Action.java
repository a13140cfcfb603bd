/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.action;

import java.util.Map;

public interface Action {
  Map execute() throws ActionException;
}
