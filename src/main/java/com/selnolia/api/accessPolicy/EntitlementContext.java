package com.selnolia.api.accessPolicy;

/**
 * An EntitlementContext provides the context for making access decisions.  The most
 * obvious item is the current actor.
 *
 */
public interface EntitlementContext {

  /**
   * @return The actor.
   */
  public Object getActor();

}
