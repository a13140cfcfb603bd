/*
 * Keeps one set of key/value settings loaded from a properties file and writes it back on request.
 * newInstance builds the shared manager, which reads the file at once, and getInstance then
 * returns that object. Callers read or change the live Properties, merge maps into it, or read
 * integers with a fallback, and then call save. Load and save problems are logged rather than
 * thrown.
 */
package com.brarorex.embedded.fb.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Configuration read from a properties file on disk.
 *
 */
public class ConfigurationManager {
    private static final Logger logger = Logger.getLogger(ConfigurationManager.class.getName());
    /**
     * Set only by newInstance, so getInstance returns null until the first call.
     */
    private static ConfigurationManager instance; //singleton

    private File configFile;
    private Properties properties;

    /**
     * Each call reads the file afresh and replaces the shared instance, while objects obtained
     * earlier keep their old settings.
     */
    public static synchronized ConfigurationManager newInstance(File configFile) {
        instance = new ConfigurationManager(configFile);
        return instance;
    }

    public static synchronized ConfigurationManager getInstance() {
        return instance;
    }

    private ConfigurationManager(File configFile) {
        this.configFile = configFile;
        properties = new Properties();
        load();
    }


    public void load() {
        logger.info("Loading new configuration from " + configFile);
        // Clearing first drops keys removed from the file since the last load, and a missing file
        // leaves the settings empty.
        properties.clear();
        if (configFile.exists()) try {
            InputStream in = new FileInputStream(configFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logger.severe("Error reading plugin config file: " + e);
        }
        else {
          logger.warning("Config file '" + configFile + "' not found");
        }
    }

    public void save () {
        try {
            // A file that cannot be created is reported through the catch below, so save never
            // throws.
            if (!configFile.exists() && !configFile.createNewFile()) {
                throw new FileNotFoundException("Could not create config file: " + configFile);
            }
            OutputStream out = new FileOutputStream(configFile);
            try {
                properties.store(out, "Configuration saved");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.severe("Error saving configuration to disk: " + e);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public void mergeProperties(Map<?,?> properties) {
        // Keys already present are overwritten by the values in the given map. Values are kept
        // as text, which store() and getProperty() need.
        for (Map.Entry<?,?> entry : properties.entrySet()) {
            this.properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }

    public File getConfigFile() {
        return configFile;
    }

    public int getIntProperty(String name, int defaultValue) {
        // The default goes through text so that one parse handles both cases. A missing key gives
        // defaultValue, "250" gives 250, and "abc" falls to the catch and also gives defaultValue.
        String value = properties.getProperty(name, Integer.toString(defaultValue));
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
