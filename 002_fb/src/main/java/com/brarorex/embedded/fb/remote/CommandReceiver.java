package com.brarorex.embedded.fb.remote;

/**
 * Interface for receiving remote commands.
 */
public interface CommandReceiver {
  /**
   * Implemented by objects that receive commands from clients.
   *
   * @param command the command sent from the client, may be null
   * @return the response to be sent to the client, may be null
   */
  String receive(String command);
}
