package com.selnolia.api.accessPolicy;

import java.util.List;

/**
 * Access a PolicyManager service value and return it as either an Object or a
 * String (if a ValueAccessService is configured for the operation) or a List of Strings
 * (if a ValuePathService is configured).
 */
public interface PolicyManagerAccessService {
  /**
   * Return the value of the Reference that is associated
   * with this access service. If the access service is a ValuePathService,
   * then return the value of the data in the leaf node of the path.
   *
   * If the value is defined in terms of a ReferenceReference, this
   * method shall return the value associated with that ReferenceReference.
   *
   * @param data The object from which the value will be retrieved.
   * @return The value of the reference. If the reference is a
   * ValueServiceReference, the return type will be a String. If the reference
   * is a ValuePathServiceRef, the return type will be a List
   * of Objects.
   */
  public Object evaluate(Object data);

  /**
   * Create a query builder based on a condition that uses this access
   * service. Not all access services can do this.
   *
   * @param accessedClass The parameter where the name of the class gives
   * information about the data being queried.
   *
   * @param listOfObjectValues The values being compared to the results extracted from the object
   * instance.
   *
   * @return A query builder.
   */
  public PolicyManagerQueryBuilder createQueryBuilder(Class accessedClass, int sqlOperator, List listOfObjectValues,
      PolicyManagerTraceBuffer traceBuffer);

  /**
   * Can a query be built to cover all of the cases where a PM policy refers to this
   * access service?
   *
   * @return True if query building is possible for every relevant Entitlement object.
   */
  public boolean isPredictiveAccessControlSupported();

  /**
   * The "accessed class" is the expected run-time type of the
   * object being operated on.
   *
   * @return The data type being accessed.
   */
  public Class getAccessedClass();

  /**
   * Get the return type of the "evaluate" method call.
   *
   * @return the class type of the objects returned from evaluate.
   */
  public Class getReturnedClass();

  /**
   * The service name that addresses this particular access service. This name
   * should be locally unique to a Policy Manager.
   */
  public String getServiceName();

  /**
   * For the users of this service: does the service result in a type that is
   * known as a user?
   */
  public boolean isUserAccessor();

  /**
   * Initialize the Access Service with the service name and the user accessor flag.
   *
   * @param serviceName the service name
   * @param userAccessor whether the service results in a user type
   */
  public void initialize(String serviceName, boolean userAccessor);
}
