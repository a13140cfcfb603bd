/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardio;

import java.util.List;

public abstract class CardTerminals {

  public enum State {
    ALL, CARD_PRESENT, CARD_ABSENT, CARD_INSERTION, CARD_REMOVAL
  }

  public abstract List list(State state) throws CardException;

  public abstract boolean waitForChange(long timeout) throws CardException;
}
