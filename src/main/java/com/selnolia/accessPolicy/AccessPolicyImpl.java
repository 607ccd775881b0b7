/*
 * Keeps one shared instance that loads access policy XML from URLs into the policy manager's
 * configuration. Each addToMap call opens the URL's stream, hands it to
 * PolicyManagerImpl.XMLConfigurer with the URL text as its label, closes it, and reports the
 * outcome as a boolean instead of an exception. isInitialized and reset read and clear a flag held
 * on that same instance.
 */
package com.selnolia.accessPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton Class for AccessPolicy initialization. Adds policy maps to the
 * AccessPolicy map.
 */
public class AccessPolicyImpl {
  private static final Logger LOGGER = LogManager.getLogger(AccessPolicyImpl.class);

  private static AccessPolicyImpl m_Instance = null;
  private boolean m_bInitialized = false;

  private AccessPolicyImpl() {
  }

  public static AccessPolicyImpl getInstance() {
    if (m_Instance == null) {
      m_Instance = new AccessPolicyImpl();
    }

    return m_Instance;
  }

  public boolean isInitialized() {
    return m_bInitialized;
  }

  public void reset() {
    m_bInitialized = false;
  }

  /**
   * Synchronized on the shared instance, so concurrent calls parse their streams one at a time. A
   * null URL, a null stream or an IOException gives false; true means the configurer returned and
   * the stream was closed.
   */
  public synchronized boolean addToMap(URL aMap) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Adding to AccessPolicy Map : " + aMap);
    }
    if (aMap == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Passed in AP map is null");
      }
      return false;
    }

    try {
      InputStream stream = aMap.openStream();
      if (stream == null) {
        LOGGER.error("Access Policy File, \"" + aMap
            + "\" cannot be found or is not readable. Access Policy initialization failed.");
        return false;
      }
      PolicyManagerImpl.XMLConfigurer policyManagerConfigurer = new PolicyManagerImpl.XMLConfigurer();
      // The URL's string form is passed with the stream, so the configurer has a source label as
      // well as the content.
      policyManagerConfigurer.initializeFromStream(stream, aMap.toString());
      stream.close();
    } catch (IOException e) {
      LOGGER.error("Exception in adding AccessPolicy map - " + e);
      return false;
    }

    return true;
  }

}
