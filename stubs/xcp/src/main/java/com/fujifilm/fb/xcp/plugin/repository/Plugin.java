/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.plugin.repository;

public abstract class Plugin {
  private final PluginDescriptor descriptor;

  protected Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public PluginDescriptor getDescriptor() {
    return descriptor;
  }

  public abstract void onStart() throws PluginException;

  public abstract void onStop() throws PluginException;
}
