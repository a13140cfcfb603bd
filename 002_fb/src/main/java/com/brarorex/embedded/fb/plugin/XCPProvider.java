/*
 * Base provider with static helpers that read the plugin properties resource from the classpath
 * and turn its version into the double the provider constructor takes.
 */
package com.brarorex.embedded.fb.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Abstract XCP Provider to set the version number.
 */
public abstract class XCPProvider extends Provider {

  private static final Logger logger = Logger.getLogger(XCPProvider.class.getName());
  private static final String PLUGIN_PROPERTIES_FILE = "/META-INF/plugin.properties";
  private static final String PLUGIN_VERSION_PROPERTY = "Plugin-Version";

  protected XCPProvider(String name, double version, String info) {
    super(name, version, info);
  }

  /**
   * Never returns null: a missing resource or a read error is logged, and the caller gets whatever
   * was loaded, possibly nothing.
   */
  public static Properties getPluginProperties(Class clazz) {
    Properties properties = new Properties();
    try {
      InputStream stream = clazz.getResourceAsStream(PLUGIN_PROPERTIES_FILE);
      if (stream != null) {
        try {
          properties.load(stream);
        } finally {
          stream.close();
        }
      } else {
        logger.warning("Plugin properties file not found: " + PLUGIN_PROPERTIES_FILE);
      }
    } catch (IOException e) {
      logger.warning("Error loading plugin properties file: " + e.getMessage());
    }
    return properties;
  }

  /**
   * Drops the text after the last dot, so 2.3.1 gives 2.3, and the default 1.0 becomes "1", which
   * parses as 1.0. A value with no dot, or one that is not a number, ends in the catch and returns
   * defaultValue.
   */
  public static double getPluginVersion(Properties properties, double defaultValue) {
    try {
      String version = properties.getProperty(PLUGIN_VERSION_PROPERTY,
          String.valueOf(defaultValue));
      int index = version.lastIndexOf('.');
      return Double.valueOf(version.substring(0, index));
    } catch (Exception e) {
      logger.warning("Error parsing plugin version: " + e.getLocalizedMessage());
      return defaultValue;
    }
  }
}
