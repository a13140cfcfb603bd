/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

import java.util.Collections;
import java.util.List;

public class USBInterfaceInfo {

  public List getAltsettings() {
    return Collections.singletonList(new USBInterfaceDescriptor());
  }
}
