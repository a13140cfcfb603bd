/*
 * Login plugin that fixes its command port at 59101 and its settings file path, and supplies one
 * default setting.
 */
package com.brarorex.embedded.fb.plugin;

import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;

import java.util.HashMap;
import java.util.Map;

public class LoginPlugin extends ConfigurablePlugin {

  private static final String PLUGIN_CONFIG = "conf/papercut-auth.properties";
  public static final String PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS =
      "plugin.login.in-progress-time-millis";
  public static final int DEFAULT_LOGIN_IN_PROGRESS_TIME_MILLIS = 5000;

  public LoginPlugin(PluginDescriptor descriptor) {
    super(59101, descriptor);
  }

  @Override
  protected String getPluginConfigFilePath() {
    return PLUGIN_CONFIG;
  }

  @Override
  protected Map<?, ?> getDefaultProperties() {
    // The only default is the in-progress time of 5000 ms, stored as an Integer and written when
    // the settings file is first created.
    Map<String, Integer> props = new HashMap<String, Integer>(1);
    props.put(PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS, DEFAULT_LOGIN_IN_PROGRESS_TIME_MILLIS);
    return props;
  }
}
