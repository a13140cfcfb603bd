/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

public class UserPasswordCredential {
  private final String username;

  public UserPasswordCredential(String username, String password) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
