/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.auth.login;

import javax.security.auth.login.AppConfigurationEntry;

public abstract class ConfigurationSpi {

  protected abstract AppConfigurationEntry[] engineGetAppConfigurationEntry(String name);
}
