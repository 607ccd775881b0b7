/*
 * Lets a policy's principal names be role names. qualify compares the Employee actor's role with
 * one principal. getCurrentPrincipals returns the actor's single role principal, built with the
 * type the qualifier was given through setPrincipalType.
 */
package com.selnolia.example;

import com.selnolia.accessPolicy.PMPrincipalImpl;
import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.Principal;
import com.selnolia.api.accessPolicy.PrincipalType;

import java.util.Collection;
import java.util.Collections;

/**
 * Qualifies an Employee for the principal that names his role.
 */
public class RoleQualifier implements PolicyManagerPrincipalQualifier {

  private PrincipalType m_principalType;

  public PrincipalType getPrincipalType() {
    return m_principalType;
  }

  public void setPrincipalType(PrincipalType principalType) {
    m_principalType = principalType;
  }

  public boolean qualify(EntitlementContext entitlementContext, Principal principal) {
    // The cast needs an actor that is an Employee or a subclass such as TeamLead; with a null
    // actor, the getRole call below throws.
    Employee employee = (Employee) entitlementContext.getActor();
    // The match is exact and case-sensitive: role clerk qualifies only for principal clerk.
    return employee.getRole().equals(principal.getPrincipalName());
  }

  public Collection getCurrentPrincipals(EntitlementContext entitlementContext) {
    Employee employee = (Employee) entitlementContext.getActor();
    return Collections.singletonList(new PMPrincipalImpl(m_principalType, employee.getRole()));
  }
}
