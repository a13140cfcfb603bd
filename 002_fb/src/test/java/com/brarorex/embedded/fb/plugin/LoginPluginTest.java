/*
 * Checks the login plug-in's life cycle and its provider. onStart against a temporary plug-in
 * folder writes a properties file under conf with an in-progress time of 5000, but keeps an
 * existing file. It also opens a command port at 59101 that answers GetConfigFile with the file's
 * path, reloads on NotifyConfigChange and answers an unknown command with an empty string. After
 * onStop that port is closed. The provider's class-name properties and the reading of the plug-in
 * version are checked too.
 */
package com.brarorex.embedded.fb.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.brarorex.embedded.fb.remote.RemoteClient;
import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginPluginTest {

  @Rule
  public TemporaryFolder work = new TemporaryFolder();

  /**
   * The same client is used before and after onStop, and after onStop it must fail with
   * IOException.
   */
  private final RemoteClient client = new RemoteClient("localhost", 59101);

  @Test
  public void startWritesDefaultsAndAnswersRemoteCommandsUntilStopped() throws Exception {
    LoginPlugin plugin = new LoginPlugin(new PluginDescriptor(work.getRoot()));
    plugin.onStart();
    File config = new File(work.getRoot(), "conf/papercut-auth.properties");
    try {
      // The default is read straight from the file on disk, not through the configuration manager.
      assertEquals("5000", load(config).getProperty(LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS));
      assertEquals(config.getAbsolutePath(), client.sendCommand("GetConfigFile"));

      // Overwriting the file alone is not enough; the new value is expected only after
      // NotifyConfigChange, which is answered with an empty string.
      write(config, LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS + "=1234\n");
      assertEquals("", client.sendCommand("NotifyConfigChange"));
      // The reloaded 1234 differs from the 5000 default passed here, so this assert can only pass
      // on the new file.
      assertEquals(1234, ConfigurationManager.getInstance().getIntProperty(
          LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS, 5000));
      assertEquals("", client.sendCommand("Unknown"));
    } finally {
      plugin.onStop();
    }
    // Once stopped, the port must refuse the command, which the client reports as IOException.
    try {
      client.sendCommand("GetConfigFile");
      fail("server still answers after onStop");
    } catch (IOException expected) {
    }
  }

  @Test
  public void startKeepsAnExistingConfigFile() throws Exception {
    File config = work.newFolder("conf");
    // The existing file holds 777, which must still be there after onStart rather than the 5000
    // default.
    write(new File(config, "papercut-auth.properties"), LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS + "=777\n");
    LoginPlugin plugin = new LoginPlugin(new PluginDescriptor(work.getRoot()));
    plugin.onStart();
    // The value is read after onStop, so the configuration loaded at start remains in the shared
    // manager.
    plugin.onStop();
    assertEquals(777, ConfigurationManager.getInstance().getIntProperty(
        LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS, 5000));
  }

  @Test
  public void providerNamesTheClassesAndReadsItsVersion() {
    LoginProvider provider = new LoginProvider();
    assertEquals("com.brarorex.embedded.fb.login.ConfigurationFactorySpi", provider.getProperty("Configuration.Authentication"));
    assertEquals("com.brarorex.embedded.fb.action.ActionFactorySpi", provider.getProperty("ActionFactory.Authentication"));
    assertEquals("com.brarorex.embedded.fb.login.AuthorizationPolicySpi", provider.getProperty("AuthzPolicy.Authentication"));
    // The version comes from the plug-in properties found for the provider class.
    assertEquals("1.0.0", XCPProvider.getPluginProperties(LoginProvider.class).getProperty("Plugin-Version"));
  }

  @Test
  public void pluginVersionDropsThePatchNumberOrFallsBack() {
    Properties properties = new Properties();
    properties.setProperty("Plugin-Version", "2.5.1");
    // 2.5.1 reads as 2.5, keeping only the major and minor parts. x.y does not parse, so the given
    // default of 1.0 comes back.
    assertEquals(2.5, XCPProvider.getPluginVersion(properties, 1.0), 0);
    properties.setProperty("Plugin-Version", "x.y");
    assertEquals(1.0, XCPProvider.getPluginVersion(properties, 1.0), 0);
  }

  private static Properties load(File file) throws IOException {
    Properties properties = new Properties();
    FileReader reader = new FileReader(file);
    try {
      properties.load(reader);
    } finally {
      reader.close();
    }
    return properties;
  }

  private static void write(File file, String text) throws IOException {
    FileWriter writer = new FileWriter(file);
    try {
      writer.write(text);
    } finally {
      writer.close();
    }
  }
}
