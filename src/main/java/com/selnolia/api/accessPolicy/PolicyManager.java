package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;

import java.util.Collection;

/**
 * An implementation of a particular type of Access-control system.
 */
public interface PolicyManager {

  /**
   * Is a specified class managed by this PM.
   *
   * @param target The DataService bean class or other object.
   * @return True if the PM manages this bean.
   */
  public boolean inScope(Object target);

  /**
   * Can a query builder be constructed to limit the results of a search, or filter
   * the results in memory?
   *
   * @param action The action (create, update, restore, etc.)
   * @return True if a query builder (based in SQL or other language) can
   * be provided for the "action."
   */
  public boolean supportsPredictiveAccessControl(String action, Class beanClass);

  /**
   * @param query An existing query to be augmented.
   * @param beanClass The class of object that will be queried.
   * @return The new query.
   */
  public IDsQuery computeWhereClause(IDsQuery query, String action, Class beanClass);

  /**
   * Is the indicated action permitted for a bean
   * instance (or a class) and actor?
   *
   * @param action The action (create, update, restore, etc.)
   * @param object an object (Bean Instance)
   * @return True if "action" can be performed.
   */
  public boolean isActionPermitted(String action, Object object);

  /**
   * Get the collection of access policies.
   *
   * @return A collection of Policy objects.
   */
  public Collection getAccessPolicyCollection();

  /**
   * For some combinations of items in various parameters,
   * it may be the case that predictive access control (using
   * a query) will always be less efficient than using the equivalent
   * simple rule. This method checks for those cases.
   *
   * @param action The action (create, update, restore, etc.)
   * @param beanClass The bean class.
   * @param traceBuffer A debug tracing buffer to record the rule that made this decision.
   * @return true if predictive access control can be done for the action parameter
   */
  public boolean supportsWhereClauseComputation(String action, Class beanClass, PolicyManagerTraceBuffer traceBuffer);

}
