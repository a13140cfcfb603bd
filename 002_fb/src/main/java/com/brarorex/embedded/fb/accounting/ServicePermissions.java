/*
 * Holds one Permission level each for copy, print, scan, fax and ifax, and turns them into a
 * java.security PermissionCollection of MFServicePermission entries. toPermissions builds a new
 * collection on each call. It adds one entry per service whose level has a colour string, with the
 * service name as the target and that string as the actions. A service at NONE is left out rather
 * than added with empty actions.
 */
package com.brarorex.embedded.fb.accounting;

import com.fujifilm.fb.xcp.security.authz.MFServicePermission;

import java.security.PermissionCollection;
import java.security.Permissions;

/**
 * Service permissions.
 */
public class ServicePermissions {

    private static final String SVC_PERMISSION_COPY = "copy";
    private static final String SVC_PERMISSION_PRINT = "print";
    private static final String SVC_PERMISSION_SCAN = "scan";
    private static final String SVC_PERMISSION_FAX = "fax";
    private static final String SVC_PERMISSION_IFAX = "ifax";

    public final Permission copy;
    public final Permission print;
    public final Permission scan;
    public final Permission fax;
    public final Permission ifax;

    public ServicePermissions(Permission copy, Permission print, Permission scan, Permission fax, Permission ifax) {
        this.copy = copy;
        this.print = print;
        this.scan = scan;
        this.fax = fax;
        this.ifax = ifax;
    }

    public PermissionCollection toPermissions() {
        Permissions permissions = new Permissions();

        addPermission(permissions, copy, SVC_PERMISSION_COPY);
        addPermission(permissions, print, SVC_PERMISSION_PRINT);
        addPermission(permissions, scan, SVC_PERMISSION_SCAN);
        addPermission(permissions, fax, SVC_PERMISSION_FAX);
        addPermission(permissions, ifax, SVC_PERMISSION_IFAX);

        return permissions;
    }

    private static void addPermission(Permissions permissions, Permission permission, String service) {
        // Only NONE has a null colour, so scan=NONE adds no scan entry, while copy=COLOR adds a
        // copy entry with "fullColor,limitedColor"; every field must be non-null, because the
        // colour is read here.
        if (permission.color != null) {
            permissions.add(new MFServicePermission(service, permission.color));
        }
    }

    @Override
    public String toString() {
        return "ServicePermissions{" +
                "copy=" + copy +
                ", print=" + print +
                ", scan=" + scan +
                ", fax=" + fax +
                ", ifax=" + ifax +
                '}';
    }
}
