/*
 * Bridges data-services entitlement checks to a PolicyManager. Each per-object check maps to a
 * fixed action name, and each class-level check first reduces a list-bean class to its single-bean
 * class. The policy manager is fixed at construction: it is either the factory's shared instance
 * or one passed in, and every entitlement call delegates to it. The user login comes from the
 * credential collection bound to the current thread.
 */
package com.selnolia.api.accessPolicy;

import com.selnolia.accessPolicy.PMTraceBuffer;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.dataservices.DataBean;
import com.selnolia.dataservices.DataListBean;
import com.selnolia.dataservices.EntitlementAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataServicesAccessPolicyAdapter implements EntitlementAdapter {

  private static final Logger LOGGER = LogManager.getLogger(DataServicesAccessPolicyAdapter.class);

  private PolicyManager policyManager = null;

  ///////////////////////////////////////////////////////////////////////////
  // EntitlementAdapter implementation


  public DataServicesAccessPolicyAdapter() {
    policyManager = AccessPolicyFactory.getPolicyManager();
  }


  public DataServicesAccessPolicyAdapter(PolicyManager policyManager) {
    this.policyManager = policyManager;
  }


  public String getUserLogin() {
    // Returns the best String identity from the current thread's credential collection.
    ThreadCredentialCollectionFactory instance = ThreadCredentialCollectionFactory.getInstance();
    CredentialCollection collection = instance.getCollection();
    return (String) collection.getBestIdentity(String.class);
  }


  public Long getLoggedInUserKey() {
    return null;
  }


  public boolean isEntitlementManaged(Class beanClass) {
    return policyManager.inScope(getBaseBeanClass(beanClass));
  }


  public boolean isInsertable(IData obj) {
    return policyManager.isActionPermitted("Create", obj);
  }


  public boolean isDeletable(IData obj) {
    return policyManager.isActionPermitted("Delete", obj);
  }


  /**
   * Reads use the "Restore" action, the same action the predictive query methods pass to the
   * policy manager.
   */
  public boolean isReadable(IData obj) {
    return policyManager.isActionPermitted("Restore", obj);
  }


  public boolean isWritable(IData obj) {
    return policyManager.isActionPermitted("Update", obj);
  }


  public boolean canDoPredictiveAccessControl(Class beanClass) {
    PolicyManagerTraceBuffer traceBuffer;
    // A real trace buffer is made only when debug logging is on. Otherwise the shared no-op buffer
    // discards every phrase, and its text is empty.
    if (LOGGER.isDebugEnabled()) {
      traceBuffer = new PMTraceBuffer();
      LOGGER.debug(
          "DataServicesAccessPolicyAdapter.canDoPredictive(" + beanClass.getName() + ")");
    } else {
      traceBuffer = PolicyManagerTraceBuffer.NULL_BUFFER;
    }
    final boolean result = policyManager.supportsWhereClauseComputation("Restore", getBaseBeanClass(beanClass), traceBuffer);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("TraceBuffer=" + traceBuffer.toString());
    }
    return result;
  }


  public IDsQuery computePredictiveAccessControlQuery(IDsQuery query, Class beanClass) {
    return policyManager.computeWhereClause(query, "Restore", getBaseBeanClass(beanClass));
  }


  ///////////////////////////////////////////////////////////////////////////
  // Private & protected methods

  // Given a DataBean, return the class. Given a DataListBean, return the corresponding
  // DataBean class.
  Class getBaseBeanClass(Class aClass) {
    final Class baseClass;

    if (DataListBean.class.isAssignableFrom(aClass)) {
      final String name = aClass.getName();
      // The single-bean class is found by name. For com.x.OrderListBean, the name is cut at the
      // last "ListBean" to com.x.Order, and com.x.OrderBean is loaded. A name without "ListBean",
      // or one with no matching class, throws.
      final int i = name.lastIndexOf("ListBean");
      if (i < 0) {
        throw new PolicyManagerRuntimeException("Unexpected ListBean class: " + name);
      }
      try {
        baseClass = Class.forName(name.substring(0, i) + "Bean");
      } catch (ClassNotFoundException e) {
        throw new PolicyManagerRuntimeException("Unconvertable ListBean class: " + name);
      }
    } else if (DataBean.class.isAssignableFrom(aClass)) {
      baseClass = aClass;
    } else {
      // Classes that are neither list beans nor data beans are rejected instead of being passed to
      // the policy manager.
      throw new PolicyManagerRuntimeException("DataServices Access request to Non-DataBean: " + aClass.getName());
    }

    return baseClass;
  }
}
