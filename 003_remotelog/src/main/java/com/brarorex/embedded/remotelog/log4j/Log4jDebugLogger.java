/*
 * Attaches a named writer appender to the log4j root logger and raises the root level to DEBUG
 * while collection runs. On stop it removes the appender and restores the saved level. Events from
 * loggers under the remote-log package prefix are filtered out, so the upload code's own messages
 * are not fed back into the buffer it uploads.
 */
package com.brarorex.embedded.remotelog.log4j;

import com.brarorex.embedded.remotelog.DeviceLogger;
import com.brarorex.embedded.remotelog.config.Configuration;

import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;

public class Log4jDebugLogger implements DeviceLogger {

    private static final String APPENDER_NAME = "Remote-Device-Log4j-Appender";

    private volatile Level originalLogLevel;

    public void start(Writer logWriter) {
        Logger logger = getLogger();
        WriterAppender writerAppender = createAppender(logWriter);
        if (!logger.isAttached(writerAppender)) {
            logger.addAppender(writerAppender);
        }
        // Saved before the level is raised so that stop() can restore it.
        originalLogLevel = logger.getLevel();
        logger.setLevel(Level.DEBUG);
    }

    public void stop() {
        Logger logger = getLogger();
        Appender appender = logger.getAppender(APPENDER_NAME);
        // The level is restored only when the named appender is found, so a stop() with no
        // matching start() leaves the level unchanged.
        if (appender != null) {
            logger.removeAppender(APPENDER_NAME);
            appender.close();
            logger.setLevel(originalLogLevel);
        }
    }

    private static WriterAppender createAppender(Writer writer) {
        Layout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %c{1} - %m [%t]%n");
        WriterAppender writerAppender = new WriterAppender(layout, writer);
        writerAppender.setName(APPENDER_NAME);
        writerAppender.setEncoding(Configuration.ENCODING);
        // Without a flush after each event, text stays in the supplied writer's buffer until it
        // fills or is flushed. This is what turns many log events into one upload.
        writerAppender.setImmediateFlush(false);
        addFilterToExcludeLogStatementsFromThisPackage(writerAppender);
        return writerAppender;
    }

    private static void addFilterToExcludeLogStatementsFromThisPackage(WriterAppender writerAppender) {
        Filter packageNameFilter = new ExcludeLoggerNameFilter(Configuration.PACKAGE_NAME);
        writerAppender.addFilter(packageNameFilter);
    }

    private static Logger getLogger() {
        // We always log to the root logger
        return Logger.getRootLogger();
    }

}
