/*
 * Stand-in of the device platform (XCP): the host provides this type at run time. This stand-in
 * plays one USB HID card reader, see USBCore.
 */
package com.fujifilm.fb.xcp.jniusb;

import java.util.Collections;
import java.util.List;

/**
 * The simulated bus holds one reader when the system property jniusb.device is "VVVV:PPPP" (hex
 * vendor and product id), and nothing otherwise.
 */
public class USBCore {

  private static USBDeviceInfo simulatedReader() {
    String device = System.getProperty("jniusb.device");
    if (device == null) {
      return null;
    }
    String[] ids = device.split(":");
    return new USBDeviceInfo(new USBDeviceDescriptor(Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16)));
  }

  public static List getBusses() {
    USBDeviceInfo reader = simulatedReader();
    return Collections.singletonList(new USBBusInfo(reader == null ? Collections.emptyList() : Collections.singletonList(reader)));
  }

  public static USBDeviceInfo findDevice(int vendorId, int productId) {
    USBDeviceInfo reader = simulatedReader();
    if (reader != null && reader.getDescriptor().getIdVendor() == vendorId && reader.getDescriptor().getIdProduct() == productId) {
      return reader;
    }
    return null;
  }
}
