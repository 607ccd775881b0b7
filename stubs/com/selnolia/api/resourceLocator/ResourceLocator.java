// Stand-in for the platform's resource locator, which is not in this repository: finds a named
// resource on the class path.
package com.selnolia.api.resourceLocator;

import java.net.URL;

public class ResourceLocator {

  /**
   * @return the entry for the resource, or null when the class path holds none of that name.
   */
  public ResourceEntry getResourceEntry(String name) {
    URL url = ResourceLocator.class.getClassLoader().getResource(name);
    return url == null ? null : new ResourceEntry(url);
  }

}
