/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardio;

public abstract class CardTerminal {

  public abstract String getName();

  public abstract Card connect(String protocol) throws CardException;

  public abstract boolean isCardPresent() throws CardException;

  public abstract boolean waitForCardPresent(long timeout) throws CardException;

  public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
