/*
 * Carries one logged-in user's data. The user ID and an attribute map go to the superclass, with
 * the user name, email and home directory keyed by LoginModule's callback keys. Permissions,
 * limits and account info are kept in final fields. AuthorizationPolicySpi reads getPermissions to
 * grant access and uses getUserName in its log lines.
 */
package com.brarorex.embedded.fb.login;

import com.fujifilm.fb.xcp.security.principal.BaseAttributePrincipal;
import com.brarorex.embedded.fb.accounting.AccountInfo;
import com.brarorex.embedded.fb.accounting.Limits;
import com.brarorex.embedded.fb.accounting.ServicePermissions;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Principal is created from results of the login module <@code>handle</@code>.
 * It should contain all login user data.
 */
public class Principal extends BaseAttributePrincipal {

    private final AccountInfo accountInfo;
    private final ServicePermissions permissions;
    private final Limits limits;

    public Principal(String userId, String username, ServicePermissions permissions,
                     Limits limits, AccountInfo accountInfo, String emailAddress, String homeDirectory) {
        super(userId, toAttributes(username, emailAddress, homeDirectory));
        this.permissions  = permissions;
        this.limits = limits;
        this.accountInfo = accountInfo;
    }

    /**
     * Static because it runs inside the super call, before any field of this object is set.
     * "networkRealm" is stored with a null value, which HashMap accepts.
     */
    private static Map<String, String> toAttributes(String username, String emailAddress, String homeDirectory) {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put(LoginModule.XCP_CALLBACK_USER_NAME, username);
        attrs.put(LoginModule.XCP_CALLBACK_EMAIL_ADDRESS, emailAddress);
        attrs.put(LoginModule.XCP_CALLBACK_HOME_DIRECTORY, homeDirectory);
        attrs.put("networkRealm", null);
        return attrs; 
    }

    public String getUserName() {
        return getAttribute().get(LoginModule.XCP_CALLBACK_USER_NAME).toString();
    }

    public ServicePermissions getPermissions() {
        return permissions;
    }

    public Limits getLimits() {
        return limits;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    @Override
    public String toString() {
        return "Principal{" +
                "name=" + getName() +
                ", attributes=" + getAttribute() +
                ", accountInfo=" + accountInfo +
                ", permissions=" + permissions +
                ", limits=" + limits +
                '}';
    }
}
