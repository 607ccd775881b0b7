/*
 * Configuration error declared by PolicyManagerPrincipalQualifier.setPrincipalType. Both
 * constructors pass a message, and optionally a cause, straight to SelnoliaException.
 */
package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyManagerConfigurationException extends SelnoliaException {

  private static final Logger log = LogManager.getLogger(PolicyManagerConfigurationException.class);

  public PolicyManagerConfigurationException(String msg) {
    super(msg);
  }


  public PolicyManagerConfigurationException(String msg, Exception e) {
    super(msg, e);
  }

}
