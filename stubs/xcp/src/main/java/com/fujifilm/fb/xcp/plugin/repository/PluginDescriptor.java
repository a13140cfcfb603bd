/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.plugin.repository;

import java.io.File;

public class PluginDescriptor {
  private final File workFolder;

  public PluginDescriptor(File workFolder) {
    this.workFolder = workFolder;
  }

  /** The file at the given path under the work folder, its parent folders made. */
  public File getWorkFile(String path) {
    File file = new File(workFolder, path);
    file.getParentFile().mkdirs();
    return file;
  }
}
