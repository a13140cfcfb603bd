/*
 * Checks the action factory against the shared login session. After a login, GetSession returns
 * the session fields as strings. SetRenewalToken and SetSessionToken each change a field and
 * answer only result true. The renewal token shows in the next GetSession and is empty again in
 * the one after. Without a session, only result false and an empty renewal token come back, and an
 * unknown action type fails with error code -200.
 */
package com.brarorex.embedded.fb.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brarorex.embedded.fb.login.LoginModuleTest;
import com.brarorex.embedded.fb.login.LoginSessionManager;
import com.fujifilm.fb.xcp.security.action.ActionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Test;

public class ActionFactorySpiTest {

  private final ActionFactorySpi actions = new ActionFactorySpi(null);

  @After
  public void tearDown() {
    // Resetting the singleton manager keeps one test's login out of the next test.
    LoginSessionManager.getInstance().reset();
  }

  @Test
  public void sessionActionsReportAndChangeTheLoggedOnSession() throws Exception {
    LoginModuleTest.configure(5000);
    LoginModuleTest.login(LoginModuleTest.validFields(), new Subject());

    Map<String, String> expected = new HashMap<String, String>();
    expected.put("sessionToken", "S-42");
    expected.put("username", "alice");
    expected.put("accountId", "42");
    expected.put("inProgress", "true");
    // Before any renewal token is set, the key is present with an empty value rather than missing.
    expected.put("renewalToken", "");
    expected.put("result", "true");
    assertEquals(expected, execute("GetSession", Collections.emptyMap()));

    assertEquals(Collections.singletonMap("result", "true"),
        execute("SetRenewalToken", Collections.singletonMap("renewalToken", "R-7")));
    assertEquals(Collections.singletonMap("result", "true"),
        execute("SetSessionToken", Collections.singletonMap("sessionToken", "S-43")));
    expected.put("sessionToken", "S-43");
    expected.put("renewalToken", "R-7");
    assertEquals(expected, execute("GetSession", Collections.emptyMap()));
    // The renewal token is given once.
    expected.put("renewalToken", "");
    assertEquals(expected, execute("GetSession", Collections.emptyMap()));
  }

  @Test
  public void withoutASessionOnlyTheResultAndRenewalTokenAreReported() throws Exception {
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("renewalToken", "");
    expected.put("result", "false");
    assertEquals(expected, execute("GetSession", Collections.emptyMap()));
  }

  @Test
  public void anUnknownActionTypeFailsWithCodeMinus200() {
    try {
      actions.getAction("Logout", Collections.emptyMap());
      fail("unknown action type accepted");
    } catch (ActionException e) {
      assertEquals(-200, e.getErrorCode());
    }
  }

  /**
   * Raw Map types let the results of emptyMap and singletonMap be passed and compared without
   * casts.
   */
  private Map execute(String type, Map args) throws ActionException {
    return actions.getAction(type, args).execute();
  }
}
