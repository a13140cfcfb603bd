/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.principal;

import java.security.Principal;
import java.util.Map;

public class BaseAttributePrincipal implements Principal {
  private final String name;
  private final Map attributes;

  public BaseAttributePrincipal(String name, Map attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  public String getName() {
    return name;
  }

  public Map getAttribute() {
    return attributes;
  }
}
