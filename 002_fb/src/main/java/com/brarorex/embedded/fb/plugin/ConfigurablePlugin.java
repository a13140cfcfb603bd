/*
 * Runs a plugin whose settings live in a file in the descriptor's work area and which can be told
 * over a socket to report or reload that file. onStart builds the configuration manager, writes
 * the subclass defaults when the file is absent, then starts the command server with this object
 * as receiver, and onStop stops it. receive uses configurationManager, so onStart must have run
 * first.
 */
package com.brarorex.embedded.fb.plugin;

import com.fujifilm.fb.xcp.plugin.repository.Plugin;
import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;
import com.fujifilm.fb.xcp.plugin.repository.PluginException;
import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.brarorex.embedded.fb.remote.CommandReceiver;
import com.brarorex.embedded.fb.remote.RemoteServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract XCP plugin that manages a configuration file and receives
 * remote commands.
 */
public abstract class ConfigurablePlugin extends Plugin implements CommandReceiver {

  private static final Logger logger = Logger.getLogger(ConfigurablePlugin.class.getName());
  private static final String TASK_GET_CONFIG_FILE = "GetConfigFile";
  private static final String TASK_NOTIFY_CONFIG_CHANGE = "NotifyConfigChange";
  private final RemoteServer remoteServer;
  private ConfigurationManager configurationManager;

  protected ConfigurablePlugin(int serverSocketPort, PluginDescriptor descriptor) {
    super(descriptor);
    // Only records the port; nothing listens until onStart calls start.
    this.remoteServer = new RemoteServer(serverSocketPort);
  }

  @Override
  public void onStart() throws PluginException {
    File configFile = getDescriptor().getWorkFile(getPluginConfigFilePath());
    logger.info("Starting PaperCut XCP Plugin with config file " + configFile);

    configurationManager = ConfigurationManager.newInstance(configFile);
    // Defaults are merged and saved only for a missing file, so this step leaves an existing file
    // unchanged.
    if (!configFile.exists()) {
      logger.info("Configuration file missing, initialize with defaults");
      configurationManager.mergeProperties(getDefaultProperties());
      configurationManager.save();
    }

    // A failed server start is only logged, so the plugin still starts but gets no remote
    // commands.
    try {
      remoteServer.start(this);
    } catch (IOException e) {
      logger.warning("Failed to start remote command server: " + e.getLocalizedMessage());
    }
  }

  @Override
  public void onStop() throws PluginException {
    try {
      remoteServer.stop();
    } catch (IOException e) {
      logger.warning("Failed to stop remote command server: " + e.getLocalizedMessage());
    }
  }

  /**
   * Only the file query returns a value; reload requests and unknown or null commands return null.
   */
  @Override
  public String receive(String command) {
    if (TASK_GET_CONFIG_FILE.equals(command)) {
      logger.info("Returning location of config file");
      return configurationManager.getConfigFile().getAbsolutePath();
    } else if (TASK_NOTIFY_CONFIG_CHANGE.equals(command)) {
      logger.info("Notify config manager of configuration file change");
      configurationManager.load();
    }
    return null;
  }

  protected abstract String getPluginConfigFilePath();

  protected abstract Map<?, ?> getDefaultProperties();
}
