// Stand-in for the platform's object manager, which is not in this repository: hands out the one
// instance of a named class.
package com.selnolia.api.objmgr;

import com.selnolia.api.exception.ICCException;

import java.util.HashMap;
import java.util.Map;

public class OMWrapper {

  private static final Map m_objects = new HashMap();

  /**
   * The instance is created through the class's no-argument constructor on first request.
   */
  public static synchronized Object getObjectByName(String name) throws ICCException {
    Object object = m_objects.get(name);
    if (object == null) {
      try {
        object = Class.forName(name).getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new ICCException("Cannot create object: " + name, e);
      }
      m_objects.put(name, object);
    }
    return object;
  }

}
