// Stand-in for the platform's exception module, which is not in this repository: the platform's
// unchecked base exception.
package com.selnolia.api.exception;

public class SelnoliaRuntimeException extends RuntimeException {

  public SelnoliaRuntimeException(String msg) {
    super(msg);
  }


  public SelnoliaRuntimeException(Exception e) {
    super(e);
  }


  public SelnoliaRuntimeException(String msg, Exception e) {
    super(msg, e);
  }

}
