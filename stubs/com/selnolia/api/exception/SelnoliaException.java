// Stand-in for the platform's exception module, which is not in this repository: the platform's
// checked base exception.
package com.selnolia.api.exception;

public class SelnoliaException extends Exception {

  public SelnoliaException(String msg) {
    super(msg);
  }


  public SelnoliaException(String msg, Exception e) {
    super(msg, e);
  }

}
