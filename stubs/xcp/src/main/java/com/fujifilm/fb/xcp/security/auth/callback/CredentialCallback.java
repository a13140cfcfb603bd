/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.security.auth.callback;

import javax.security.auth.callback.Callback;

public class CredentialCallback implements Callback {
  private final String key;
  private String text;

  public CredentialCallback(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
