/*
 * Security provider for authentication whose version is read once from the plugin properties at
 * class load, with 1.0 as the fallback, and whose table maps three service keys to SPI class
 * names.
 */
package com.brarorex.embedded.fb.plugin;

import com.brarorex.embedded.fb.action.ActionFactorySpi;
import com.brarorex.embedded.fb.login.AuthorizationPolicySpi;
import com.brarorex.embedded.fb.login.ConfigurationFactorySpi;

import java.util.Properties;
import java.util.logging.Logger;

public class LoginProvider extends XCPProvider {

  private static final Logger logger = Logger.getLogger(LoginProvider.class.getName());
  private static final String NAME = "XCPProvider";
  private static final String TYPE = "Authentication";
  private static final String INFO = "PaperCut Authentication Provider";
  /**
   * Keys have the form service.type, for example Configuration.Authentication.
   */
  private static final String CONF_KEY = "Configuration" + "." + TYPE;
  private static final String AUTHZPOLICY_KEY = "AuthzPolicy" + "." + TYPE;
  private static final String ACTION_KEY = "ActionFactory" + "." + TYPE;
  private static final double VERSION;

  static {
    // Runs before any constructor, so VERSION is set before super receives it; a Plugin-Version of
    // 2.3.1 gives 2.3.
    Properties properties = getPluginProperties(LoginProvider.class);
    VERSION = getPluginVersion(properties, 1.0);
  }

  public LoginProvider() {
    super(NAME, VERSION, INFO);
    put(CONF_KEY, ConfigurationFactorySpi.class.getName());
    put(ACTION_KEY, ActionFactorySpi.class.getName());
    put(AUTHZPOLICY_KEY, AuthorizationPolicySpi.class.getName());
    logger.info("Initialized provider: " + getInfo());
  }
}
