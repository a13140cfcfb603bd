/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardservice;

import com.fujifilm.fb.xcp.java.security.Provider;
import com.fujifilm.fb.xcp.smartcardio.Card;

public abstract class SmartCardServiceProvider extends Provider {

  protected SmartCardServiceProvider(String name, double version, String info) {
    super(name, version, info);
  }

  public abstract boolean isAccept(Card card);

  public abstract Provider.Service getService(Card card);
}
