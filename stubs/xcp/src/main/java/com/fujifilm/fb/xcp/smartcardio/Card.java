/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardio;

public abstract class Card {

  public abstract ATR getATR();

  public abstract String getProtocol();

  public abstract CardChannel getBasicChannel();

  public abstract CardChannel openLogicalChannel() throws CardException;

  public abstract void beginExclusive() throws CardException;

  public abstract void endExclusive() throws CardException;

  public abstract byte[] transmitControlCommand(int command, byte[] bytes) throws CardException;

  public abstract void disconnect(boolean reset) throws CardException;
}
