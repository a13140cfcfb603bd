/*
 * Supplies the login configuration: whatever application name is asked for, the answer is a single
 * required entry for LoginModule with an empty option map, and the constructor parameters are not
 * used.
 */
package com.brarorex.embedded.fb.login;

import com.fujifilm.fb.xcp.java.security.auth.login.Configuration.Parameters;
import com.fujifilm.fb.xcp.security.auth.login.ConfigurationSpi;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;

public class ConfigurationFactorySpi extends ConfigurationSpi {
    private static final Logger logger = Logger.getLogger(ConfigurationFactorySpi.class.getName());
    /**
     * Never filled, so LoginModule.initialize always receives an empty options map.
     */
    private final Map<String, ?> options = new HashMap<String, Object>();
    
    public ConfigurationFactorySpi(Parameters params) {
    }

    protected AppConfigurationEntry[] engineGetAppConfigurationEntry(String name) {
        logger.info("Login module configured for app: "+name);
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(LoginModule.class.getName(),
                                      AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                      options) 
            };
    }
}
