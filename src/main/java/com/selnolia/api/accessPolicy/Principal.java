/*
 * A named principal that reports its type as a PrincipalType.
 */
package com.selnolia.api.accessPolicy;

public interface Principal {
  
  public String getPrincipalName();
  public PrincipalType getPrincipalType();
  
}
