// Stand-in for the platform's resource locator, which is not in this repository: one located
// resource.
package com.selnolia.api.resourceLocator;

import java.net.URL;

public class ResourceEntry {

  private final URL m_url;

  public ResourceEntry(URL url) {
    m_url = url;
  }


  public URL getUrl() {
    return m_url;
  }

}
