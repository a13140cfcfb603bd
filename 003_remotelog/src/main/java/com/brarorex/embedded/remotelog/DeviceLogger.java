/*
 * Contract for a log source that writes into a given writer until stopped.
 */
package com.brarorex.embedded.remotelog;

import java.io.Writer;

public interface DeviceLogger {
    void start(Writer logWriter);

    void stop();

}
