/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.smartcardservice;

public interface SmartCardService {
  String getName() throws SmartCardException;

  String getUniqueId() throws SmartCardException;

  CardServiceAttributes getAttributes() throws SmartCardException;
}
