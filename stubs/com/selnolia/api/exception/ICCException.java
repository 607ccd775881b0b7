// Stand-in for the platform's exception module, which is not in this repository: thrown where the
// object manager cannot supply an object.
package com.selnolia.api.exception;

public class ICCException extends SelnoliaException {

  public ICCException(String msg, Exception e) {
    super(msg, e);
  }

}
