/*
 * Supplies upload sockets, reports whether a connection is available, and gives the device ID used
 * in the upload path.
 */
package com.brarorex.embedded.remotelog.upload;

import java.io.IOException;
import java.net.Socket;

public interface RemoteLogConnection {
    public Socket createSocket() throws IOException;

    public boolean isConnectionAvailable();

    public String getDeviceId();
}
