package com.selnolia.api.accessPolicy;

/**
 * To allow extension to various principal types, allow
 * an explicit instance of a type class.
 */
public interface PrincipalType {
  
  /**
   * For serialization purposes, allow serializer
   * implementations to get the symbolic value of the
   * type.
   */
  public String getPrincipalTypeName();
}
