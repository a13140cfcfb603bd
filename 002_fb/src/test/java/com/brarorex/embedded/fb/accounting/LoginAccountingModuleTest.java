/*
 * Checks the accounting module that follows the shared login session. The helper configures and
 * logs in a session, then creates a module from the provider and initializes it with a
 * user-password credential. The tests compare the current impressions and upper limits for each
 * Feature ordinal with expected tables. They also check that validate accepts only the logged-on
 * account id joined by a colon to the current session token. tearDown resets the session manager,
 * so each test starts without a logged-on user.
 */
package com.brarorex.embedded.fb.accounting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brarorex.embedded.fb.login.LoginModuleTest;
import com.brarorex.embedded.fb.login.LoginSessionManager;
import com.fujifilm.fb.xcp.accounting.AccountingException;
import com.fujifilm.fb.xcp.accounting.CurrentImpressionCollection;
import com.fujifilm.fb.xcp.accounting.Feature;
import com.fujifilm.fb.xcp.accounting.Parameters;
import com.fujifilm.fb.xcp.accounting.UpperLimitCollection;
import com.fujifilm.fb.xcp.accounting.UserPasswordCredential;
import com.fujifilm.fb.xcp.accounting.ValidationException;
import com.fujifilm.fb.xcp.accounting.spi.AccountingModule;

import java.util.Map;

import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Test;

public class LoginAccountingModuleTest {

  /**
   * Expected upper limit at the ordinals that the table below marks NONE.
   */
  private static final int NONE = Integer.MIN_VALUE;

  @After
  public void tearDown() {
    LoginSessionManager.getInstance().reset();
  }

  private AccountingModule loggedOnModule(Map<String, String> fields) throws Exception {
    LoginModuleTest.configure(5000);
    LoginModuleTest.login(fields, new Subject());
    AccountingModule module = new LoginAccountingProvider().createAccountingModule();
    // The credential names a user, but the account list checked next comes from the session's
    // account id 42.
    module.initialize(new UserPasswordCredential("alice", ""), new Parameters());
    return module;
  }

  @Test
  public void accountingFollowsTheLoggedOnUser() throws Exception {
    AccountingModule module = loggedOnModule(LoginModuleTest.validFields());
    assertArrayEquals(new String[] {"42"}, module.getAccountIDList());
    // An accepted id is the account id, a colon, then the session token, here 42:S-42.
    module.validate("42:S-42");

    // copy COLOR, scan FULL_ACCESS, fax MONOCHROME, ifax NONE, print MONOCHROME
    CurrentImpressionCollection impressions = module.getCurrentImpressions();
    // Expected current impressions by Feature ordinal. Any ordinal past these seven entries must
    // give null.
    int[] current = {0, 0, -1, 0, 0, 0, -1};
    UpperLimitCollection limits = module.getUpperLimits();
    // Expected upper limits by Feature ordinal. The values 50, 60, 10 and 80 equal the colour
    // scan, mono scan, fax and mono print limits in the login fields.
    int[] upper = {100, 100, NONE, 50, 60, 10, NONE, NONE, NONE, 80};
    for (Feature feature : Feature.values()) {
      int i = feature.ordinal();
      // The feature name labels each assert, so a failure says which feature differed.
      assertEquals(feature.toString(), i < current.length ? Integer.valueOf(current[i]) : null,
          impressions.getCurrentImpression(feature));
      assertEquals(feature.toString(), Integer.valueOf(upper[i]), limits.getUpperLimit(feature));
    }
    module.terminate();
  }

  @Test
  public void initializeNeedsALoggedOnUser() throws Exception {
    try {
      // No login happened in this test and tearDown reset the session, so initialize finds no user
      // and must throw ValidationException.
      new LoginAccountingProvider().createAccountingModule().initialize(new UserPasswordCredential("alice", ""), new Parameters());
      fail("initialized without a user");
    } catch (ValidationException expected) {
    }
  }

  @Test
  public void validateAcceptsOnlyTheAccountIdWithTheCurrentSessionToken() throws Exception {
    Map<String, String> fields = LoginModuleTest.validFields();
    // An empty account id logs on as PERSONAL, so the valid id becomes PERSONAL:S-42.
    fields.put("accountId", "");
    AccountingModule module = loggedOnModule(fields);
    module.validate("PERSONAL:S-42");
    // These are refused: an id without a token, the numeric account that this login does not have,
    // and a token that is only a prefix of the current one.
    for (String accountId : new String[] {"PERSONAL", "42:S-42", "PERSONAL:S-4"}) {
      assertRefused(module, accountId);
    }
    // After the token changes in the manager, the old pair fails and the new one passes, so
    // validate reads the token at the time of the call.
    LoginSessionManager.getInstance().setSessionToken("S-43");
    assertRefused(module, "PERSONAL:S-42");
    module.validate("PERSONAL:S-43");
  }

  private static void assertRefused(AccountingModule module, String accountId) {
    try {
      module.validate(accountId);
      fail("accepted " + accountId);
    } catch (AccountingException e) {
      // The refusal message ends with the whole id that was given, token included.
      assertEquals("Account not currently logged on: " + accountId, e.getMessage());
    }
  }
}
