package com.selnolia.api.accessPolicy;

import java.util.Collection;

/**
 * Decides which principals fall inside the current user's scope for one PrincipalType. An
 * implementation may reject or ignore setPrincipalType after initialization, so set the type
 * before first use.
 */
public interface PolicyManagerPrincipalQualifier {
  /**
   * Get a value that uniquely identifies the principal type.
   * 
   * @return The principal type
   */
  public PrincipalType getPrincipalType();
  
  /**
   * Set the principal type.
   * 
   * The qualifier may choose to throw an Exception if set after
   * initialization, or ignore the type.
   * 
   * @param principalType the principal type
   * @throws PolicyManagerConfigurationException
   */
  public void setPrincipalType(PrincipalType principalType) throws PolicyManagerConfigurationException;
  
  /**
   * Given an entitlement context and a principal,
   * determine if the principal is in the logged in
   * user's "scope," which may be restricted to the
   * organization or the job.
   * 
   * @return true if the principal is in the scope
   *         of the qualifier.
   */
  public boolean qualify(EntitlementContext entitlementContext, Principal principal);

  /**
   * Get the principals for the current user that correspond
   * to the scope of the qualifier.
   *
   * @return A collection of Principal objects
   */
  public Collection getCurrentPrincipals(EntitlementContext entitlementContext);


}
