/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.authz;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/**
 * Grants a device service (the name) in the given colour modes (the actions, comma separated, or
 * "*" for every mode).
 */
public class MFServicePermission extends Permission {
  private final String colorModes;

  public MFServicePermission(String service, String colorModes) {
    super(service);
    this.colorModes = colorModes;
  }

  @Override
  public boolean implies(Permission permission) {
    if (!(permission instanceof MFServicePermission) || !getName().equals(permission.getName())) {
      return false;
    }
    List<String> modes = modes(colorModes);
    return modes.contains("*") || modes.containsAll(modes(permission.getActions()));
  }

  private static List<String> modes(String actions) {
    return Arrays.asList(actions.split("\\s*,\\s*"));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MFServicePermission && getName().equals(((MFServicePermission) o).getName())
        && colorModes.equals(((MFServicePermission) o).colorModes);
  }

  @Override
  public int hashCode() {
    return getName().hashCode() * 31 + colorModes.hashCode();
  }

  @Override
  public String getActions() {
    return colorModes;
  }
}
