/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.authz;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collection;

public abstract class AuthzPolicySpi {

  protected abstract PermissionCollection getPermissions(Collection principals);

  protected abstract boolean implies(Collection principals, Permission permission);
}
