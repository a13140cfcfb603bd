/*
 * Log4j filter that denies any event whose logger name starts with the given prefix and accepts
 * every other event. Because accepted events end the chain, later filters never see them.
 */
package com.brarorex.embedded.remotelog.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ExcludeLoggerNameFilter extends Filter {
    private final String loggerName;

    public ExcludeLoggerNameFilter(String loggerName) {
        this.loggerName = loggerName;
    }

    public int decide(LoggingEvent loggingEvent) {
        return loggingEvent.getLoggerName().startsWith(loggerName) ? Filter.DENY : Filter.ACCEPT;
    }
}
