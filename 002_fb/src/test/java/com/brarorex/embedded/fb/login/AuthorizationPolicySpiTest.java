/*
 * Checks the authorization policy, which decides MFServicePermission checks from the principals of
 * a login. The first test logs in and checks copy, print and ifax modes against the permissions in
 * the login fields. The second builds one principal for each Permission value with only scan set,
 * and compares each colour mode with a table. The third shows that principals of other classes
 * grant nothing and that the grants of several of this module's principals add up.
 */
package com.brarorex.embedded.fb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarorex.embedded.fb.accounting.AccountInfo;
import com.brarorex.embedded.fb.accounting.Limits;
import com.brarorex.embedded.fb.accounting.Permission;
import com.brarorex.embedded.fb.accounting.ServicePermissions;
import com.fujifilm.fb.xcp.security.authz.MFServicePermission;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Test;

public class AuthorizationPolicySpiTest {

  private final AuthorizationPolicySpi policy = new AuthorizationPolicySpi(null);

  @After
  public void tearDown() {
    LoginSessionManager.getInstance().reset();
  }

  @Test
  public void theLoggedOnPrincipalsGrantTheirServicesAndModes() throws Exception {
    LoginModuleTest.configure(5000);
    Subject subject = new Subject();
    LoginModuleTest.login(LoginModuleTest.validFields(), subject);
    Collection principals = subject.getPrincipals();

    // The login fields give copy as 2, which the login test shows becomes COLOR, print as 1 and
    // ifax as 0.
    assertTrue(policy.implies(principals, new MFServicePermission("copy", "fullColor")));
    assertFalse(policy.implies(principals, new MFServicePermission("copy", "monochrome")));
    assertTrue(policy.implies(principals, new MFServicePermission("print", "monochrome")));
    assertFalse(policy.implies(principals, new MFServicePermission("ifax", "monochrome")));
  }

  @Test
  public void eachPermissionValueGrantsItsColourModes() {
    String[] modes = {"monochrome", "fullColor", "limitedColor"};
    // Per Permission, in declaration order: which of the modes above it grants.
    boolean[][] grants = {
        {false, false, false}, // NONE
        {true, false, false},  // MONOCHROME
        {false, true, true},   // COLOR
        {true, true, true},    // FULL_ACCESS
        {false, false, true},  // LIMITED_COLOR
        {false, true, false},  // FULL_COLOR
    };
    // Only scan carries the permission under test, so the copy check in the same loop must fail
    // for every value.
    for (Permission permission : Permission.values()) {
      Collection principals = Collections.singleton(principal(permission));
      for (int i = 0; i < modes.length; i++) {
        // Rows are picked by ordinal, so adding or reordering Permission values means this table
        // must change with them.
        assertEquals(permission + " " + modes[i], grants[permission.ordinal()][i],
            policy.implies(principals, new MFServicePermission("scan", modes[i])));
      }
      assertFalse(policy.implies(principals, new MFServicePermission("copy", "monochrome")));
    }
  }

  @Test
  public void principalsOfOtherTypesGrantNothingAndOursAddUp() {
    // An X500Principal is a JDK principal type, and on its own it grants nothing here.
    java.security.Principal other = new javax.security.auth.x500.X500Principal("CN=other");
    assertFalse(policy.implies(Collections.singleton(other), new MFServicePermission("scan", "monochrome")));
    // MONOCHROME from one principal and FULL_COLOR from another together grant both modes, while
    // the foreign principal is passed over.
    Collection principals = Arrays.asList(other, principal(Permission.MONOCHROME), principal(Permission.FULL_COLOR));
    assertTrue(policy.implies(principals, new MFServicePermission("scan", "monochrome")));
    assertTrue(policy.implies(principals, new MFServicePermission("scan", "fullColor")));
  }

  private static Principal principal(Permission scan) {
    // The parameter fills the third slot of ServicePermissions, with NONE in the other slots, zero
    // limits and null account fields.
    ServicePermissions permissions = new ServicePermissions(Permission.NONE, Permission.NONE, scan, Permission.NONE, Permission.NONE);
    return new Principal("u1", "bob", permissions, new Limits(0, 0, 0, 0, 0, 0, 0, 0), new AccountInfo(null, null), null, null);
  }
}
