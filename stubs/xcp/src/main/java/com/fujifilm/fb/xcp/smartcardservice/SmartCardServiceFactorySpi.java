/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardservice;

public abstract class SmartCardServiceFactorySpi {

  public abstract SmartCardService[] getSmartCardServices() throws SmartCardException;

  public abstract void disconnect(boolean reset) throws SmartCardException;
}
