/*
 * Collects device log output in a buffered writer and uploads it through a writer backed by a
 * socket. start() first stops any earlier run. It then wraps one shared SocketWriter in a fresh
 * BufferedWriter sized by the configuration, hands that writer to the DeviceLogger, and starts a
 * timer that flushes it. Data reaches SocketWriter.write when the buffer fills, on each timer
 * flush, and when stop() closes the writer. stop() tears down in reverse order: the timer is shut
 * down before the writer it flushes is closed and nulled.
 */
package com.brarorex.embedded.remotelog;

import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.upload.RemoteLogConnection;
import com.brarorex.embedded.remotelog.upload.SocketWriter;
import com.brarorex.embedded.remotelog.util.AtomicBoolean;
import com.brarorex.embedded.remotelog.util.SimpleTimer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class RemoteLogClient {

    private final static Logger logger = Logger.getLogger(RemoteLogClient.class);
    /**
     * Guards stop() so teardown runs only when compareAndSet moves the flag from true to false.
     * The flag is set true only after both the writer and the timer exist.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final DeviceLogger deviceLogger;
    private final SocketWriter socketWriter;
    private volatile Writer logWriter;
    private volatile SimpleTimer uploadLogTimer;

    public RemoteLogClient(DeviceLogger deviceLogger, RemoteLogConnection connection) {
        this.deviceLogger = deviceLogger;
        this.socketWriter = new SocketWriter(connection);
    }

    public synchronized void start(Configuration configuration) {
        // Stop in case it was already started
        stop();

        logger.debug("Starting remote log client");
        startCollection(configuration);
        startUploadTimer(configuration);
        isStarted.set(true);
    }

    public void stop() {

        if (isStarted.compareAndSet(true, false)) {
            logger.debug("Stopping remote log client");
            stopUploadTimer();
            stopCollection();
        }
    }

    private void startCollection(Configuration configuration) {
        logger.debug("Starting debug log collection");
        // BufferedWriter treats the configured size as a count of chars. With 8192,
        // SocketWriter.write is called once about 8192 chars have built up, or earlier on a flush.
        logWriter = new BufferedWriter(socketWriter, configuration.getBufferSizeBytes());
        deviceLogger.start(logWriter);
    }

    private void startUploadTimer(Configuration configuration) {
        logger.debug("Starting upload timer");
        uploadLogTimer = createUploadTimer(configuration.getUploadIntervalMs());
        uploadLogTimer.start();
    }

    private void stopCollection() {
        logger.debug("Stopping debug log collection");
        deviceLogger.stop();
        triggerLogUploadAndClose();
        logWriter = null;
    }

    private void stopUploadTimer() {
        logger.debug("Shutting down upload timer");
        uploadLogTimer.shutdown();
        uploadLogTimer = null;
    }

    // Closing the writer flushes the partially filled buffer, which triggers a final upload
    private void triggerLogUploadAndClose() {
        try {
            logger.debug("Closing log writer");
            logWriter.close();
        } catch (IOException e) {
            logger.error("Failed to close log writer", e);
        }
    }

    private void triggerLogUpload() {
        try {
            logger.debug("Flushing log writer");
            logWriter.flush();
        } catch (IOException e) {
            logger.error("Failed to flush log writer", e);
        }
    }

    private SimpleTimer createUploadTimer(long periodMillis) {
        return new SimpleTimer(new Runnable() {
            public void run() {
                logger.debug("Log upload triggered by timer");
                // Checking first keeps buffered data in place while the connection is down.
                // Flushing then would pass the data to SocketWriter.write, which drops it.
                if (socketWriter.canWrite()) {
                    triggerLogUpload();
                } else {
                    logger.debug("Connection unavailable, upload will not be triggered");
                }
            }
        }, periodMillis);
    }

}
