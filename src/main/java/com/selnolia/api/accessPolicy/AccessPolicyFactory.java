package com.selnolia.api.accessPolicy;

import com.selnolia.accessPolicy.PolicyManagerImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class instantiates PolicyManager implementations for Selnolia AccessPolicy package.
 *
 * @see PolicyManager
 * @see com.selnolia.accessPolicy.PolicyManagerImpl
 */

public class AccessPolicyFactory {

  private static final Logger log = LogManager.getLogger(AccessPolicyFactory.class);

  /**
   * Created once when this class loads, so every caller shares the same PolicyManagerImpl
   * singleton.
   */
  private static final PolicyManager m_policyManager = PolicyManagerImpl.getInstance();


  /**
   * returns an instantiation of PolicyManager
   *
   * @return instance of PolicyManager
   */

  public static PolicyManager getPolicyManager() {
    // Never creates a new instance.
    return m_policyManager;
  }

}
