/*
 * Serves one remote command for each accepted socket. It reads a single string with readUTF,
 * passes it to the command receiver, writes the answer back with writeUTF and then closes the
 * socket. An IOException, including one from close, is only logged as a warning.
 */
package com.brarorex.embedded.fb.remote;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Answers one command from a RemoteClient on an accepted connection.
 */
public class RemoteServerRequestThread extends Thread {
  private static final Logger logger = Logger.getLogger(RemoteServerRequestThread.class.getName());
  private final Socket socket;
  private final CommandReceiver commandReceiver;

  public RemoteServerRequestThread(Socket socket, CommandReceiver commandReceiver) {
    this.socket = socket;
    this.commandReceiver = commandReceiver;
  }

  @Override
  public void run() {
    try {
      try {
        // readUTF blocks until the two-byte length and that many bytes have arrived.
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String response = commandReceiver.receive(in.readUTF());
        // The client expects a response that is never null.
        new DataOutputStream(socket.getOutputStream()).writeUTF(response == null ? "" : response);
      } finally {
        socket.close();
      }
    } catch (IOException e) {
      logger.warning("Remote command failed: " + e.getLocalizedMessage());
    }
  }
}
