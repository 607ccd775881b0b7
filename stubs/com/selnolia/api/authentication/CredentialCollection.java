// Stand-in for the platform's sign-in module, which is not in this repository: the identities that
// one signed-in thread holds, such as the login String and the actor object.
package com.selnolia.api.authentication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CredentialCollection {

  private final List m_identities = new ArrayList();

  /**
   * The sign-in side adds each identity of the signed-in user here.
   */
  public void addIdentity(Object identity) {
    m_identities.add(identity);
  }


  /**
   * @return the first identity held that is an instance of the class, else null.
   */
  public Object getBestIdentity(Class identityClass) {
    for (Iterator i = m_identities.iterator(); i.hasNext();) {
      Object identity = i.next();
      if (identityClass.isInstance(identity)) {
        return identity;
      }
    }
    return null;
  }


  public int getSize() {
    return m_identities.size();
  }

}
