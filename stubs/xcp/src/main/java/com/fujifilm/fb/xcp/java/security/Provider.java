/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.java.security;

public class Provider extends java.security.Provider {

  public Provider(String name, double version, String info) {
    super(name, version, info);
  }

  public static class Service {

    private Service() {
    }

    public static Service newInstance(Provider provider, String type, String algorithm) {
      return new Service();
    }
  }
}
