package com.brarorex.embedded.fb.login;

import com.fujifilm.fb.xcp.security.authz.AuthzPolicySpi;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * Authorization policy that grants the permissions carried by our Principal objects.
 */
public class AuthorizationPolicySpi extends AuthzPolicySpi {
    private static final Logger logger = Logger.getLogger(AuthorizationPolicySpi.class.getName());

    /**
     * The params argument is not used.
     */
    public AuthorizationPolicySpi(Object params) {
    }

    /**
     * convert our principal objects to java native permissions
     */
    protected PermissionCollection getPermissions(Collection principals) {
        // A fresh collection on each call, so grants from one check never carry into the next.
        PermissionCollection permissions = new Permissions();
        for (Object o : principals) {
            // Principals of any other type contribute no permissions.
            if (o instanceof Principal) {
                Principal principal = (Principal) o;
                copyPermissions(principal.getPermissions().toPermissions(), permissions);
                logger.info("Principal: " + principal.getUserName() +
                        " includes permissions: " + principal.getPermissions().toString());
            }
        }
        logger.info("Total permissions: " + permissions.toString());
        return permissions;
    }

    /**
     * Add all permissions from src to dst
     */
    private static void copyPermissions(PermissionCollection src, PermissionCollection dst) {
        Enumeration<Permission> e = src.elements();
        while (e.hasMoreElements()) dst.add(e.nextElement());
    }

    /**
     * Checks whether the given principals together hold the permission.
     */
    protected boolean implies(Collection principals, Permission permission) {
        // Collect the permissions granted to the given principals
        PermissionCollection pc = getPermissions(principals);
        // True if any collected permission implies the requested one. With no matching principals
        // the collection is empty and the result is false.
        boolean implies = pc.implies(permission);
        logger.info("Check permission: " + permission + "=" + implies);
        return implies;
    }
}
