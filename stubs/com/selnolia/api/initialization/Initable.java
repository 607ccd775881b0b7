// Stand-in for the platform's initialization module, which is not in this repository: a component
// that the platform's initialization starts with its parameters and configuration fragments.
package com.selnolia.api.initialization;

import com.selnolia.api.resourceLocator.ResourceLocator;

import java.util.List;

public interface Initable {

  public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException;

}
