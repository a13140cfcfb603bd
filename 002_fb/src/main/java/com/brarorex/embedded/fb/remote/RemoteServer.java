package com.brarorex.embedded.fb.remote;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Logger;

/**
 * Plugin side of network socket communication with a PaperCut MF RemoteClient.
 */
public class RemoteServer {
  private static final Logger logger = Logger.getLogger(RemoteServer.class.getName());
  private static final int SERVER_SOCKET_TIMEOUT_MILLIS = 10000;
  private final InetSocketAddress port;
  private ServerSocket socket;
  private volatile boolean shutdownRequested;

  /**
   * Creator of the TCP/IP socket listener.
   *
   * @param port the port to listen for connections on
   */
  public RemoteServer(int port) {
    this.port = new InetSocketAddress(port);
  }

  /**
   * Listen for connections in a background thread and call the commandReceiver to process commands.
   *
   * @param commandReceiver the listener for commands
   * @throws IOException if a socket error occurs
   */
  public synchronized void start(final CommandReceiver commandReceiver) throws IOException {
    if (this.socket == null) {
      this.socket = new ServerSocket();
      this.socket.setReuseAddress(true);
      this.socket.bind(this.port);
      this.socket.setSoTimeout(SERVER_SOCKET_TIMEOUT_MILLIS);
      this.shutdownRequested = false;
      final ServerSocket serverSocket = this.socket;

      Thread serverThread = new Thread(new Runnable() {
        public void run() {
          try {
            while (!shutdownRequested) {
              try {
                Thread accept = new RemoteServerRequestThread(serverSocket.accept(), commandReceiver);
                accept.start();
              } catch (InterruptedIOException e) {
                logger.fine("Remote server socket timeout: " + e.getLocalizedMessage());
              }
            }
          } catch (IOException e) {
            logger.severe(e.getLocalizedMessage());
          } finally {
            // After a stop and a quick restart the field holds the new server's socket: leave it.
            synchronized (RemoteServer.this) {
              if (socket == serverSocket) {
                try {
                  socket.close();
                } catch (IOException e) {
                  logger.severe(e.getLocalizedMessage());
                }
                socket = null;
              }
            }
          }
        }
      });
      serverThread.start();
    }
  }

  /**
   * Stop listening for connections.
   *
   * @throws IOException if a socket error occurs
   */
  public synchronized void stop() throws IOException {
    this.shutdownRequested = true;
    if (this.socket != null) {
      this.socket.close();
      this.socket = null;
    }
  }
}
