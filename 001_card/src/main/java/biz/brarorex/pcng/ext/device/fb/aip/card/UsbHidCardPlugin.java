/*
 * Configurable plugin that names its properties file and supplies default values for the card hold
 * time and poll time, both in milliseconds.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;
import com.brarorex.embedded.fb.plugin.ConfigurablePlugin;

import java.util.HashMap;
import java.util.Map;

public class UsbHidCardPlugin extends ConfigurablePlugin {

    /**
     * Public keys, so other classes can look up the configured values under the same names.
     */
    public static final String PLUGIN_CARD_HOLD_TIME_MILLIS = "plugin.card.hold-time-millis";
    public static final int DEFAULT_HOLD_TIME_MILLIS = 3000;

    public static final String PLUGIN_CARD_POLL_TIME_MILLIS = "plugin.card.poll-time-millis";
    public static final int DEFAULT_POLL_TIME_MILLIS = 300;

    private static final String PLUGIN_CONFIG = "conf/papercut-card-reader.properties";

    public UsbHidCardPlugin(final PluginDescriptor descriptor) {
        super(59102, descriptor);
    }

    @Override
    protected String getPluginConfigFilePath() {
        return PLUGIN_CONFIG;
    }

    @Override
    protected Map<?, ?> getDefaultProperties() {
        // A new two-entry map is built on each call, with string keys and boxed Integer values of
        // 3000 and 300.
        final Map<String, Integer> props = new HashMap<>(2);
        props.put(PLUGIN_CARD_HOLD_TIME_MILLIS, DEFAULT_HOLD_TIME_MILLIS);
        props.put(PLUGIN_CARD_POLL_TIME_MILLIS, DEFAULT_POLL_TIME_MILLIS);
        return props;
    }

}
