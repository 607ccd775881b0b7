/*
 * Policy manager error built on SelnoliaRuntimeException. Both constructors forward a message, and
 * optionally an underlying exception, unchanged to the superclass.
 */
package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaRuntimeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyManagerInvocationException extends SelnoliaRuntimeException {

  private static final Logger log = LogManager.getLogger(PolicyManagerInvocationException.class);

  public PolicyManagerInvocationException(String msg) {
    super(msg);
  }


  public PolicyManagerInvocationException(String msg, Exception e) {
    super(msg, e);
  }

}
