package com.brarorex.embedded.examples;

import com.brarorex.embedded.remotelog.RemoteLogClient;
import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.log4j.Log4jDebugLogger;
import com.brarorex.embedded.remotelog.upload.RemoteLogConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Uses the remote log library (003_remotelog) as its caller does: each line of standard input is
 * logged at INFO, and the log is uploaded to the remote log service every second, when the buffer
 * fills, and at stop.
 *
 * <p>Usage: RemoteLogExample &lt;host&gt; &lt;port&gt; &lt;device id&gt;
 */
public class RemoteLogExample {

  public static void main(final String[] args) throws IOException {
    RemoteLogConnection connection = new RemoteLogConnection() {
      public Socket createSocket() throws IOException {
        return new Socket(args[0], Integer.parseInt(args[1]));
      }

      public boolean isConnectionAvailable() {
        return true;
      }

      public String getDeviceId() {
        return args[2];
      }
    };
    RemoteLogClient client = new RemoteLogClient(new Log4jDebugLogger(), connection);
    client.start(new Configuration(4096, 1000));

    Logger logger = Logger.getLogger(RemoteLogExample.class);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      logger.info(line);
    }
    client.stop();
  }
}
