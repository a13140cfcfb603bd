/*
 * Stand-in of the device platform (XCP): the host provides this type at run time. This stand-in
 * plays one USB HID card reader, see USBCore.
 */
package com.fujifilm.fb.xcp.jniusb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The simulated reader. Its reports come from the text file named by the system property
 * jniusb.reports, opened by open(): each line holds one 8-byte report in hex, and a blank line or
 * the end of the file makes that read time out.
 */
public class USBDevice {
  private static final int ETIMEDOUT = -110;
  private static final int EIO = -5;

  private final USBDeviceInfo deviceInfo;
  private BufferedReader reports;

  public USBDevice(USBDeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public void open() throws JNIUSBException {
    try {
      reports = new BufferedReader(new FileReader(System.getProperty("jniusb.reports", "")));
    } catch (IOException e) {
      throw new JNIUSBException("Cannot open reports: " + e.getMessage(), EIO);
    }
  }

  public void reset() throws JNIUSBException {
  }

  public void close() throws JNIUSBException {
    try {
      reports.close();
    } catch (IOException e) {
      throw new JNIUSBException(e.getMessage(), EIO);
    } finally {
      reports = null;
    }
  }

  public boolean IsOpenDevice() {
    return reports != null;
  }

  public String getName() {
    return String.format("%04x:%04x", deviceInfo.getDescriptor().getIdVendor(), deviceInfo.getDescriptor().getIdProduct());
  }

  public List getConfigurations() {
    return Collections.singletonList(new USBConfigDescriptor());
  }

  public void setConfiguration(USBConfigDescriptor config) throws JNIUSBException {
  }

  public USBInterface getInterface(USBInterfaceDescriptor descriptor) {
    return new USBInterface(this, descriptor);
  }

  public void controlMessage(USBDeviceRequest request) throws JNIUSBException {
  }

  synchronized void readReport(byte[] report, int timeoutMillis) throws JNIUSBException {
    String line;
    try {
      line = reports.readLine();
    } catch (IOException e) {
      throw new JNIUSBException(e.getMessage(), EIO);
    }
    if (line == null || line.trim().length() == 0) {
      try {
        Thread.sleep(timeoutMillis);
      } catch (InterruptedException ignore) {
      }
      throw new JNIUSBException("Timed out", ETIMEDOUT);
    }
    String[] bytes = line.trim().split("\\s+");
    for (int i = 0; i < report.length; i++) {
      report[i] = (byte) Integer.parseInt(bytes[i], 16);
    }
  }
}
