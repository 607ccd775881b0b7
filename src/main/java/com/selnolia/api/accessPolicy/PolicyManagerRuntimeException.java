/*
 * Error thrown, for example, when a bean class cannot be mapped. It takes a message, a cause, or
 * both.
 */
package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaRuntimeException;

public class PolicyManagerRuntimeException extends SelnoliaRuntimeException {

  public PolicyManagerRuntimeException(String msg) {
    super(msg);
  }


  public PolicyManagerRuntimeException(Exception e) {
    super(e);
  }


  public PolicyManagerRuntimeException(String msg, Exception e) {
    super(msg, e);
  }

}
