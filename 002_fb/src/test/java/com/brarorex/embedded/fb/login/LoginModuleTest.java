/*
 * Drives the login module through the JDK's LoginContext and also serves as a helper for the other
 * login tests. validFields builds a full set of credential fields, and configure sets the
 * in-progress time on a new configuration. login wires a Configuration backed by
 * ConfigurationFactorySpi to a handler that fills each CredentialCallback from the map by its key.
 * The tests check what a login puts into the subject's principal and into the shared session
 * manager, and what logout clears. They also cover how an empty account id is treated, which bad
 * fields fail with which message, and how long a login stays in progress.
 */
package com.brarorex.embedded.fb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarorex.embedded.fb.accounting.Permission;
import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.brarorex.embedded.fb.plugin.LoginPlugin;
import com.fujifilm.fb.xcp.security.auth.callback.CredentialCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs in through the JDK's LoginContext with the entries of ConfigurationFactorySpi, as the
 * platform does.
 */
public class LoginModuleTest {

  /**
   * The manager is a singleton, so setUp and tearDown reset it to keep sessions from passing
   * between tests.
   */
  private final LoginSessionManager sessions = LoginSessionManager.getInstance();

  /** Credential fields of a valid login; a test changes them before it logs in. */
  public static Map<String, String> validFields() {
    // Each call builds a new map, so one test's changes never reach another test.
    Map<String, String> fields = new HashMap<String, String>();
    fields.put("userId", "u1001");
    fields.put("userName", "alice");
    fields.put("emailAddress", "alice@example.com");
    fields.put("homeDirectory", "/home/alice");
    fields.put("sessionToken", "S-42");
    fields.put("accountName", "Marketing");
    fields.put("accountId", "42");
    // Each entry is name=value split on '='. The permission numbers come back as Permission
    // values: permissionsCopy=2 gives COLOR and permissionsIfax=0 gives NONE, as asserted below.
    String[] numbers = {"permissionsCopy=2", "permissionsPrint=1", "permissionsScan=3", "permissionsFax=1",
        "permissionsIfax=0", "limitsColorCopies=100", "limitsMonoCopies=200", "limitsColorScans=50",
        "limitsMonoScans=60", "limitsFaxes=10", "limitsIfaxes=5", "limitsColorPrints=70", "limitsMonoPrints=80"};
    for (String number : numbers) {
      fields.put(number.split("=")[0], number.split("=")[1]);
    }
    return fields;
  }

  /** The configuration that the plug-in's start gives, with the in-progress time given. */
  public static void configure(int inProgressMillis) {
    // Only the in-progress time is set on the new configuration. The file under target is named
    // for it, but nothing here writes that file.
    ConfigurationManager.newInstance(new File("target", "login-test.properties")).getProperties()
        .setProperty(LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS, Integer.toString(inProgressMillis));
  }

  public static LoginContext login(final Map<String, String> fields, Subject subject) throws LoginException {
    final ConfigurationFactorySpi spi = new ConfigurationFactorySpi(null);
    Configuration configuration = new Configuration() {
      // Every requested name is passed on to the spi, and the context below asks for
      // Authentication.
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return spi.engineGetAppConfigurationEntry(name);
      }
    };
    CallbackHandler handler = new CallbackHandler() {
      public void handle(Callback[] callbacks) {
        for (Callback callback : callbacks) {
          // Every callback is cast to CredentialCallback, so the module may ask only for those. A
          // key missing from the map gets null text, since Map.get returns null.
          CredentialCallback credential = (CredentialCallback) callback;
          credential.setText(fields.get(credential.getKey()));
        }
      }
    };
    // The name Authentication must be one that the spi answers for, or LoginContext throws
    // LoginException.
    LoginContext context = new LoginContext("Authentication", subject, handler, configuration);
    // login runs the module's login and commit phases. A failure comes out as a LoginException,
    // whose message the tests compare exactly.
    context.login();
    return context;
  }

  @Before
  public void setUp() {
    // Each test starts with an in-progress time of 5000 ms and no session. A test that needs
    // another time calls configure again.
    configure(5000);
    sessions.reset();
  }

  @After
  public void tearDown() {
    sessions.reset();
  }

  @Test
  public void loginPutsThePrincipalInTheSubjectAndSessionAndLogoutClearsThem() throws Exception {
    Subject subject = new Subject();
    LoginContext context = login(validFields(), subject);

    // The first principal of this class is taken. Its name is the user id, and its account info
    // holds the account id.
    Principal principal = subject.getPrincipals(Principal.class).iterator().next();
    assertEquals("u1001", principal.getName());
    assertEquals("alice", principal.getUserName());
    assertEquals("alice@example.com", principal.getAttribute().get("emailAddress"));
    assertEquals("/home/alice", principal.getAttribute().get("homeDirectory"));
    assertEquals(Permission.COLOR, principal.getPermissions().copy);
    assertEquals(Permission.NONE, principal.getPermissions().ifax);
    assertEquals(70, principal.getLimits().colorMediaPrints);
    assertEquals(80, principal.getLimits().monoMediaPrints);
    assertEquals("42", principal.getAccountInfo().getAccountId());
    // The same object sits in both the subject and the session manager.
    assertSame(principal, sessions.getLoggedOnUser());
    assertEquals("S-42", sessions.getSessionToken());
    assertTrue(sessions.isInProgress());

    // Logout empties the subject and clears the user, the token and the in-progress flag.
    context.logout();
    assertTrue(subject.getPrincipals().isEmpty());
    assertNull(sessions.getLoggedOnUser());
    assertNull(sessions.getSessionToken());
    assertFalse(sessions.isInProgress());
  }

  @Test
  public void anEmptyAccountIdIsThePersonalAccount() throws Exception {
    Map<String, String> fields = validFields();
    // An empty account id is stored as the literal PERSONAL.
    fields.put("accountId", "");
    login(fields, new Subject());
    assertEquals("PERSONAL", sessions.getLoggedOnUser().getAccountInfo().getAccountId());
  }

  @Test
  public void missingRequiredFieldsFailTheLogin() {
    for (String field : new String[] {"userId", "userName", "sessionToken"}) {
      Map<String, String> fields = validFields();
      // A value of a single space counts as missing, and the message names the field.
      fields.put(field, " ");
      assertLoginFails(fields, "Missing required field '" + field + "'");
    }
  }

  @Test
  public void aCardIdIsRefusedBeforeAnythingIsSet() {
    Map<String, String> fields = validFields();
    // An icCardId fails the login even when every other field is valid, and assertLoginFails
    // confirms that no user or token was set.
    fields.put("icCardId", "12345");
    assertLoginFails(fields, "Card ID authentication is handled by remote service");
  }

  @Test
  public void aPermissionOrLimitThatIsNotANumberFailsTheLogin() {
    for (String field : new String[] {"permissionsScan", "limitsMonoPrints"}) {
      Map<String, String> fields = validFields();
      // The expected text is the message of the JDK's NumberFormatException for "lots", so the
      // parse error reaches LoginException with that message.
      fields.put(field, "lots");
      assertLoginFails(fields, "For input string: \"lots\"");
    }
  }

  @Test
  public void theLoginStaysInProgressForTheConfiguredTime() throws Exception {
    // With 300 ms in progress, the 800 ms sleep leaves a wide margin for the flag to drop.
    configure(300);
    login(validFields(), new Subject());
    assertTrue(sessions.isInProgress());
    Thread.sleep(800);
    assertFalse(sessions.isInProgress());
    // Only the in-progress flag expires; the session token stays.
    assertEquals("S-42", sessions.getSessionToken());
  }

  private void assertLoginFails(Map<String, String> fields, String message) {
    try {
      login(fields, new Subject());
      fail("login accepted " + fields);
    } catch (LoginException e) {
      // A failed login must leave the shared session with no user and no token.
      assertEquals(message, e.getMessage());
      assertNull(sessions.getLoggedOnUser());
      assertNull(sessions.getSessionToken());
    }
  }
}
