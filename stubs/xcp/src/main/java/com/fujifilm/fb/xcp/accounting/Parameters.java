/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

import java.util.HashMap;
import java.util.Map;

public class Parameters {
  private final Map<String, Object> values = new HashMap<String, Object>();

  public void set(String name, Object value) {
    values.put(name, value);
  }

  public Object get(String name) {
    return values.get(name);
  }
}
