/*
 * Represents a named access policy: the resource and actor classes it covers, the principal
 * qualifier that identifies the caller, and an ordered list of access checkers, all built from an
 * AccessPolicy XML element by the nested XMLConfigurer. Each request uses the first checker whose
 * actions and principal expressions fit. That checker either decides on one resource, reports
 * whether a query condition can be computed, or builds that condition. When no checker fits,
 * permission is denied, support is reported as false and the computed query is null.
 * constructEntitlementContext builds the context for a request from the first actor class and the
 * credentials attached to the current thread.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.PolicyManagerRuntimeException;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PMAccessPolicy {
  private final static Logger log = LogManager.getLogger(PMAccessPolicy.class);

  private final PolicyManagerImpl m_policyManager;

  private final String m_name;
  private final String m_description;

  /**
   * Class objects loaded from ResourceClass elements, in document order.
   */
  private final Collection m_resourceDataObjectClassList;
  /**
   * Class objects loaded from ActorClass elements; constructEntitlementContext uses only the first
   * one.
   */
  private final Collection m_actorDataObjectClassList;

  /**
   * Order matters: every lookup takes the first checker that pertains, so an earlier AccessChecker
   * element wins over later ones that also match.
   */
  private final List m_accessCheckers = new LinkedList();

  private PolicyManagerPrincipalQualifier m_principalQualifier = null;

  public PMAccessPolicy(PolicyManagerImpl policyManager, String name, String description,
      Collection resourceDataObjectClassList, Collection actorDataObjectClassList,
      PolicyManagerPrincipalQualifier principalQualifier) {
    m_policyManager = policyManager;
    m_name = name;
    m_description = description;
    m_resourceDataObjectClassList = resourceDataObjectClassList;
    m_actorDataObjectClassList = actorDataObjectClassList;
    m_principalQualifier = principalQualifier;
  }

  PolicyManagerImpl getPolicyManager() {
    return m_policyManager;
  }

  public String getName() {
    return m_name;
  }

  public String getDescription() {
    return m_description;
  }

  public Collection getResourceClassList() {
    return m_resourceDataObjectClassList;
  }

  public Collection getActorClassList() {
    return m_actorDataObjectClassList;
  }

  PolicyManagerPrincipalQualifier getPrincipalQualifier() {
    return m_principalQualifier;
  }

  /**
   * Stops at the first checker that pertains even if that checker yields null, so later checkers
   * are never tried. When no checker pertains, the result is null and the incoming query is
   * discarded.
   */
  IDsQuery computeWhereClause(IDsQuery query, String action, Class dataBeanClass, EntitlementContext context,
      PolicyManagerTraceBuffer traceBuffer) {
    IDsQuery newQuery = null;
    if (log.isDebugEnabled()) {
      log.debug("BEGIN computeWhereClause()");
    }
    Iterator iterator = m_accessCheckers.iterator();
    while (iterator.hasNext()) {
      PMAccessChecker accessChecker = (PMAccessChecker) iterator.next();
      if (accessChecker.pertainsTo(m_principalQualifier, action, context)) {
        if (log.isDebugEnabled()) {
          log.debug("Using AccessChecker: " + accessChecker);
        }
        newQuery = accessChecker.computeWhereClause(query, action, dataBeanClass, context, traceBuffer);
        break;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("END computeWhereClause()");
    }
    return newQuery;
  }

  private void addAccessChecker(PMAccessChecker accessTest) {
    m_accessCheckers.add(accessTest);
  }

  /**
   * Scans the checkers in list order and returns null when none lists the action with a matching
   * principal.
   */
  PMAccessChecker findAccessChecker(String action, EntitlementContext context) {
    Iterator iterator = m_accessCheckers.iterator();
    while (iterator.hasNext()) {
      PMAccessChecker accessChecker = (PMAccessChecker) iterator.next();
      if (accessChecker.pertainsTo(m_principalQualifier, action, context)) {
        return accessChecker;
      }
    }
    return null;
  }

  /**
   * Denies when no checker fits, logging a warning instead of throwing. An indeterminate result
   * from the chosen checker still comes back as PolicyManagerInvocationException.
   */
  boolean isActionPermitted(String action, Object resource, PolicyManagerTraceBuffer traceBuffer,
      EntitlementContext context) {
    traceBuffer.appendLine("AccessPolicy=", getName());
    traceBuffer.appendLine("Action=", action);

    boolean isPermitted = false;
    PMAccessChecker accessChecker = findAccessChecker(action, context);
    if (accessChecker != null) {
      traceBuffer.appendLine("Checker=", accessChecker.getName());
      traceBuffer.appendPhrase("Expr=");
      isPermitted = accessChecker.isActionPermitted(resource, context, traceBuffer);
    } else {
      // On this branch resource.getClass() is called, so a null resource throws
      // NullPointerException here.
      log.warn("PMAccessPolicy.isActionPermitted(\"" + action + "\", " + resource.getClass().getName()
          + ") Failed to find qualifying AccessChecker. Actor: " + context.getActor());
    }
    return isPermitted;
  }

  public String toString() {
    return "PMAccessPolicy{" + "m_name='" + m_name + "', " + "m_description='" + m_description + "', "
        + "m_resourceDataObjectClassList=" + m_resourceDataObjectClassList + ", " + "m_actorDataObjectClassList="
        + m_actorDataObjectClassList + ", " + "m_accessCheckers="
        + (m_accessCheckers == null ? null : ("size:" + m_accessCheckers.size() + m_accessCheckers)) + ", "
        + "m_principalQualifier=" + m_principalQualifier + "}";
  }

  /**
   * Brackets this policy's trace entries between "(" and ")", and gives false when no checker
   * fits.
   */
  public boolean supportsWhereClauseComputation(String action, EntitlementContext context,
      PolicyManagerTraceBuffer traceBuffer) {
    traceBuffer.appendPhrase("(");
    traceBuffer.appendLine("AccessPolicy=", getName());
    traceBuffer.appendLine("Action=", action);

    boolean result = false;
    PMAccessChecker accessChecker = findAccessChecker(action, context);
    if (accessChecker != null) {
      result = accessChecker.supportsWhereClauseComputation(action, context, traceBuffer);
    } else
      traceBuffer.appendPhrase("AccessChecker: not found");

    traceBuffer.appendPhrase(")");
    return result;
  }

  /**
   * Only the first actor class is used. If the thread's credentials hold no identity of that
   * class, this is logged and the context is built with a null actor rather than failing. A policy
   * with no actor class at all raises PolicyManagerRuntimeException.
   */
  EntitlementContext constructEntitlementContext() {
    Iterator iterator = m_actorDataObjectClassList.iterator();
    if (iterator.hasNext()) {
      Class actorClass = (Class) iterator.next();
      ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
      CredentialCollection collection = factory.getCollection();
      Object actor = collection.getBestIdentity(actorClass);
      if (actor == null) {
        log.info("constructEntitlementContext: no identity of expected class: " + actorClass);
        if (log.isDebugEnabled()) {
          // The exception is never thrown; it is created only when debug logging is on, to attach
          // the current stack trace to the log entry.
          Exception exception = new Exception("Stack Trace");
          log.info("Collection Size: " + collection.getSize(), exception);
        }
      }
      return new PMEntitlementContextImpl(actor);
    } else
      throw new PolicyManagerRuntimeException("No actor defined for access policy: " + m_name);
  }

  /*
   * ========================================================================
   * ==== S T A T I C I N I T I A L I Z E R S
   * ================================================================
   * ======
   * =======================================================================
   * ===
   */

  static class XMLConfigurer {
    /**
     * Checks the tag, the name and the principal qualifier before reading any children, so an
     * unknown qualifier fails before any class is loaded.
     */
    PMAccessPolicy initializeFromElement(PolicyManagerImpl policyManager, Element policyElement)
        throws PolicyManagerConfigurationException {
      String elementName = policyElement.getTagName();
      if (!elementName.equals("AccessPolicy"))
        throw new PolicyManagerConfigurationException("Expected PMAccessPolicy element. Found " + elementName);

      String name = policyElement.getAttribute("Name");
      // A name made only of whitespace counts as empty.
      if (name == null || name.trim().equals("")) {
        throw new PolicyManagerConfigurationException("Empty name attribute in PMAccessPolicy");
      }
      String description = "";
      String principalQualifierName = policyElement.getAttribute("PrincipalQualifier");
      PolicyManagerPrincipalQualifier principalQualifier = policyManager.findPrincipalQualifier(principalQualifierName);
      if (principalQualifier == null) {
        throw new PolicyManagerConfigurationException(
            "Unknown PrincipalQualifier \"" + principalQualifierName + "\" for PMAccessPolicy " + name);
      }

      // getElementsByTagName searches all descendants, not just direct children, and only the
      // first Description found is used.
      NodeList nodeList = policyElement.getElementsByTagName("Description");
      if (nodeList.getLength() > 0) {
        Element descEl = (Element) nodeList.item(0);
        description = Utility.getText(descEl);
      }

      /* get resourceDataObjects */
      Collection resourceClassList = new LinkedList();
      // Class names are collected from every descendant ResourceClass element, in document order,
      // and each is loaded right away, so one bad name fails the whole policy.
      nodeList = policyElement.getElementsByTagName("ResourceClass");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element element = (Element) nodeList.item(i);
        String className = Utility.getText(element);
        Class aClass = extractResourceClass(className, name);
        resourceClassList.add(aClass);
      }

      /* get actorDataObjects */
      Collection actorClassList = new LinkedList();
      nodeList = policyElement.getElementsByTagName("ActorClass");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element element = (Element) nodeList.item(i);
        String className = Utility.getText(element);
        Class aClass = extractActorClass(className, name);
        actorClassList.add(aClass);
      }

      // The policy is created before its checkers because each checker takes the policy for its
      // name and principal type.
      PMAccessPolicy policy = new PMAccessPolicy(policyManager, name, description, resourceClassList, actorClassList,
          principalQualifier);

      // Checkers are numbered in document order: index i becomes the 1-based suffix of the
      // checker's name, so the third one is named after the policy followed by 3.
      nodeList = policyElement.getElementsByTagName("AccessChecker");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element aceElement = (Element) nodeList.item(i);
        PMAccessChecker.XMLConfigurer initializer = new PMAccessChecker.XMLConfigurer();
        PMAccessChecker accessChecker = initializer.initialize(policyManager, policy, aceElement, i);
        policy.addAccessChecker(accessChecker);
      }

      return policy;
    }

    /**
     * Loads the class with Class.forName, which also runs its static initializers, and accepts
     * only plain classes. Empty text, an unknown name, or a primitive, interface or array class
     * fails configuration, with ClassNotFoundException kept as the cause.
     */
    private Class extractResourceClass(String className, String accessPolicyName)

        throws PolicyManagerConfigurationException {
      /* make sure data object class is not null or empty */
      if (className == null || className.equals(""))
        throw new PolicyManagerConfigurationException(
            "Missing data object accessPolicyName in access policy: " + accessPolicyName);

      /* load data object class */
      Class aClass;
      try {
        aClass = Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new PolicyManagerConfigurationException("PMAccessPolicy can't instantiate " + className, e);
      }

      /* data object class cannot be a primitive or an interface or an array */
      if (aClass.isPrimitive() || aClass.isInterface() || aClass.isArray())
        throw new PolicyManagerConfigurationException("AccessPolicy, \"" + accessPolicyName
            + "\" defines resource class, \"" + className + "\". " + "Class is interface, array, or primative. "
            + "Class must be plain class.");

      return aClass;
    }

    /**
     * Applies the same checks as extractResourceClass; only the error message differs, calling the
     * class an actor class.
     */
    private Class extractActorClass(String className, String accessPolicyName)

        throws PolicyManagerConfigurationException {
      /* make sure data object class is not null or empty */
      if (className == null || className.equals(""))
        throw new PolicyManagerConfigurationException(
            "Missing data object accessPolicyName in access policy: " + accessPolicyName);

      /* load data object class */
      Class aClass;
      try {
        aClass = Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new PolicyManagerConfigurationException("PMAccessPolicy can't instantiate " + className, e);
      }

      /* data object class cannot be a primitive or an interface or an array */
      if (aClass.isPrimitive() || aClass.isInterface() || aClass.isArray())
        throw new PolicyManagerConfigurationException("AccessPolicy, \"" + accessPolicyName
            + "\" defines actor class, \"" + className + "\". " + "Class is interface, array, or primative. "
            + "Class must be plain class.");

      return aClass;
    }
  }
}
