/*
 * Runs the host side of the login plug-in and prints each step. main turns the key=value arguments
 * into a field map, starts LoginPlugin, runs the scenario and stops the plug-in in a finally
 * block. run first queries the remote client at localhost:59101. It then builds the configuration,
 * action factory and authorization policy that LoginProvider's properties name, and logs in
 * through JAAS, answering each credential callback from the map. Next it checks each service and
 * colour mode against the policy, runs the session actions, and exercises the accounting module
 * with the resulting session before logging out. CardExample also uses the reflection helpers
 * create and invoke.
 */
package com.brarorex.embedded.examples;

import com.brarorex.embedded.fb.accounting.LoginAccountingProvider;
import com.brarorex.embedded.fb.plugin.LoginPlugin;
import com.brarorex.embedded.fb.plugin.LoginProvider;
import com.brarorex.embedded.fb.remote.RemoteClient;
import com.fujifilm.fb.xcp.accounting.AccountingException;
import com.fujifilm.fb.xcp.accounting.CurrentImpressionCollection;
import com.fujifilm.fb.xcp.accounting.Feature;
import com.fujifilm.fb.xcp.accounting.Parameters;
import com.fujifilm.fb.xcp.accounting.UpperLimitCollection;
import com.fujifilm.fb.xcp.accounting.UserPasswordCredential;
import com.fujifilm.fb.xcp.accounting.spi.AccountingModule;
import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;
import com.fujifilm.fb.xcp.security.action.ActionFactorySpi;
import com.fujifilm.fb.xcp.security.auth.callback.CredentialCallback;
import com.fujifilm.fb.xcp.security.authz.MFServicePermission;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Does the platform's part for the login plug-in (002_fb).
 *
 * <p>Usage: LoginExample &lt;work folder&gt; [key=value ...], where the keys are the credential
 * fields of LoginModule (userId, userName, sessionToken, permissionsCopy, ...) and the action
 * arguments (renewalToken, sessionToken).
 */
public class LoginExample {

  public static void main(String[] args) throws Exception {
    final Map<String, String> fields = new HashMap<String, String>();
    // Skips args[0], the work folder; each later argument needs an '=' or keyValue[1] throws; only
    // the first '=' splits, so "a=b=c" maps a to "b=c", and a repeated key keeps its last value.
    for (String arg : Arrays.asList(args).subList(1, args.length)) {
      String[] keyValue = arg.split("=", 2);
      fields.put(keyValue[0], keyValue[1]);
    }

    LoginPlugin plugin = new LoginPlugin(new PluginDescriptor(new File(args[0])));
    plugin.onStart();
    try {
      // Inside try so the plug-in is stopped even when run throws.
      run(fields);
    } finally {
      plugin.onStop();
    }
  }

  private static void run(final Map<String, String> fields) throws Exception {
    RemoteClient client = new RemoteClient("localhost", 59101);
    System.out.println("GetConfigFile: " + client.sendCommand("GetConfigFile"));
    // The quotes make an empty reply visible.
    System.out.println("NotifyConfigChange: \"" + client.sendCommand("NotifyConfigChange") + "\"");

    LoginProvider provider = new LoginProvider();
    // Each of the three classes is named by a provider property and built by create.
    final Object configurationSpi = create(provider.getProperty("Configuration.Authentication"));
    ActionFactorySpi actions = (ActionFactorySpi) create(provider.getProperty("ActionFactory.Authentication"));
    Object authzPolicy = create(provider.getProperty("AuthzPolicy.Authentication"));

    // Adapts the untyped configuration object to JAAS by calling its
    // engineGetAppConfigurationEntry reflectively; LoginContext passes the name "Authentication"
    // here.
    Configuration configuration = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return (AppConfigurationEntry[]) invoke(configurationSpi, "engineGetAppConfigurationEntry",
            new Class<?>[] {String.class}, name);
      }
    };
    // Answers each CredentialCallback with the field of the same key, so a key not given on the
    // command line yields null text; any other callback type aborts the login with
    // UnsupportedCallbackException.
    CallbackHandler handler = new CallbackHandler() {
      public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
          if (!(callback instanceof CredentialCallback)) {
            throw new UnsupportedCallbackException(callback);
          }
          CredentialCallback credential = (CredentialCallback) callback;
          credential.setText(fields.get(credential.getKey()));
        }
      }
    };
    Subject subject = new Subject();
    LoginContext context = new LoginContext("Authentication", subject, handler, configuration);
    try {
      context.login();
      System.out.println("Login: " + new ArrayList<Object>(subject.getPrincipals()));
    } catch (LoginException e) {
      System.out.println("Login failed: " + e.getMessage());
      // Returns without logout, since no login succeeded.
      return;
    }

    // Five services times three modes gives 15 implies calls, one output line per service, each
    // mode followed by '=' and what implies returned.
    for (String service : new String[] {"copy", "print", "scan", "fax", "ifax"}) {
      StringBuilder grants = new StringBuilder("Authorization " + service + ":");
      for (String mode : new String[] {"monochrome", "fullColor", "limitedColor"}) {
        grants.append(' ').append(mode).append('=').append(invoke(authzPolicy, "implies",
            new Class<?>[] {Collection.class, Permission.class}, subject.getPrincipals(),
            new MFServicePermission(service, mode)));
      }
      System.out.println(grants);
    }

    // The two token setters sit between GetSession calls so their effect shows; every action gets
    // the whole field map as its arguments.
    System.out.println("GetSession: " + actions.getAction("GetSession", fields).execute());
    System.out.println("SetRenewalToken: " + actions.getAction("SetRenewalToken", fields).execute());
    System.out.println("SetSessionToken: " + actions.getAction("SetSessionToken", fields).execute());
    System.out.println("GetSession: " + actions.getAction("GetSession", fields).execute());
    // This last session is kept; its accountId and sessionToken feed the validations below.
    Map<?, ?> session = actions.getAction("GetSession", fields).execute();
    System.out.println("GetSession: " + session);

    AccountingModule accounting = new LoginAccountingProvider().createAccountingModule();
    try {
      // Initialized with the userName field and an empty password.
      accounting.initialize(new UserPasswordCredential(fields.get("userName"), ""), new Parameters());
      System.out.println("Account IDs: " + Arrays.toString(accounting.getAccountIDList()));
      // Builds "accountId:sessionToken" from the session, and next the same account with a
      // different token, so both outcomes are printed.
      validate(accounting, session.get("accountId") + ":" + session.get("sessionToken"));
      validate(accounting, session.get("accountId") + ":wrong-token");
      CurrentImpressionCollection impressions = accounting.getCurrentImpressions();
      UpperLimitCollection upperLimits = accounting.getUpperLimits();
      for (Feature feature : Feature.values()) {
        System.out.println(feature + ": current impressions=" + impressions.getCurrentImpression(feature)
            + ", upper limit=" + upperLimits.getUpperLimit(feature));
      }
      // Skipped when any accounting call before it throws AccountingException.
      accounting.terminate();
    } catch (AccountingException e) {
      System.out.println("Accounting failed: " + e.getMessage());
    }

    // Runs whether or not accounting failed, since that catch does not return.
    context.logout();
    System.out.println("Logout: " + new ArrayList<Object>(subject.getPrincipals()));
  }

  /**
   * Catches only AccountingException, so a rejected id is printed and the run goes on.
   */
  private static void validate(AccountingModule accounting, String accountId) {
    try {
      accounting.validate(accountId);
      System.out.println("Validate " + accountId + ": accepted");
    } catch (AccountingException e) {
      System.out.println("Validate " + accountId + ": " + e.getMessage());
    }
  }

  /** Creates the class that a provider names, as the platform does, with no parameters. */
  static Object create(String className) throws Exception {
    // Uses the first public constructor and passes one null, so the class needs a public
    // one-parameter constructor of reference type; getConstructors returns them in no fixed order.
    return Class.forName(className).getConstructors()[0].newInstance(new Object[] {null});
  }

  /** Calls a method that the platform may reach, protected ones included. */
  static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
    try {
      // getDeclaredMethod finds only methods declared on the target's own class, not inherited
      // ones; setAccessible allows protected and private ones to be called.
      Method method = target.getClass().getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(target, args);
    } catch (Exception e) {
      // Any failure, including an exception thrown by the method itself, is rethrown unchecked, so
      // callers need no catch.
      throw new IllegalStateException(e);
    }
  }
}
