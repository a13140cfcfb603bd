package com.brarorex.embedded.fb.remote;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Send requests over TCP/IP to a PaperCut MF RemoteServer and receive a response.
 */
public class RemoteClient {
  private final String host;
  private final int port;

  /**
   * RemoteClient creator.
   *
   * @param host IP address of the PaperCut MF RemoteServer
   * @param port port of the PaperCut MF RemoteServer
   */
  public RemoteClient(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Send a command string to the server and return the response.
   *
   * @param command the command to be sent
   * @return the response from the server, never null
   * @throws IOException if there is a communication error with the server
   */
  public String sendCommand(String command) throws IOException {
    Socket socket = new Socket(this.host, this.port);
    try {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(command);
      socket.shutdownOutput();

      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      String response = in.readUTF();
      socket.shutdownInput();
      return response;
    } finally {
      socket.close();
    }
  }
}
