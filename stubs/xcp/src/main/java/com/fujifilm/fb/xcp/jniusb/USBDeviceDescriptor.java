/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.jniusb;

public class USBDeviceDescriptor {
  private final int idVendor;
  private final int idProduct;

  USBDeviceDescriptor(int idVendor, int idProduct) {
    this.idVendor = idVendor;
    this.idProduct = idProduct;
  }

  public int getIdVendor() {
    return idVendor;
  }

  public int getIdProduct() {
    return idProduct;
  }
}
