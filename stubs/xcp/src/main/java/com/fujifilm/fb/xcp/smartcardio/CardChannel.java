/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardio;

import java.nio.ByteBuffer;

public abstract class CardChannel {

  public abstract Card getCard();

  public abstract int getChannelNumber();

  public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

  public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

  public abstract void close() throws CardException;
}
