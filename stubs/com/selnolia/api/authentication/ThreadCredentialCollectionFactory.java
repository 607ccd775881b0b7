// Stand-in for the platform's sign-in module, which is not in this repository: hands each thread
// its own collection of credentials.
package com.selnolia.api.authentication;

public class ThreadCredentialCollectionFactory {

  private static final ThreadCredentialCollectionFactory m_instance = new ThreadCredentialCollectionFactory();

  private final ThreadLocal m_collections = ThreadLocal.withInitial(CredentialCollection::new);

  public static ThreadCredentialCollectionFactory getInstance() {
    return m_instance;
  }


  /**
   * @return the calling thread's own collection.
   */
  public CredentialCollection getCollection() {
    return (CredentialCollection) m_collections.get();
  }

}
