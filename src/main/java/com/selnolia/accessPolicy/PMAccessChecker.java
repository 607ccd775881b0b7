/*
 * Models one access rule inside a policy: a set of action names, an ordered list of principal
 * expressions and at most one boolean expression, all read from an AccessChecker XML element by
 * the nested XMLConfigurer. The owning policy first calls pertainsTo to see whether the rule
 * applies to an action and the current principal. It then uses the chosen checker either to
 * evaluate the expression against one resource or to turn the expression into a query condition
 * joined onto an existing query. A checker without an expression answers false or null on every
 * path, and the DisablePredictive attribute turns off where-clause computation for this checker
 * alone.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.accessPolicy.PrincipalType;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PMAccessChecker {
  private final static Logger LOGGER = LogManager.getLogger(PMAccessChecker.class);

  /**
   * Policy name followed by the checker's 1-based position; e.g. policy "Docs" with index 0 gives
   * "Docs1".
   */
  private final String m_name;
  private final PMAccessPolicy m_policy;
  private PMBooleanExpression m_expression = null;

  /**
   * Exact action strings this checker answers for: matching is by string equality, so it is
   * case-sensitive, and duplicate ActionType entries collapse to one.
   */
  private final Set m_actions = new HashSet();
  /**
   * Kept in XML order, and pertainsTo stops at the first entry that matches.
   */
  private final List m_principalExpressions = new LinkedList();
  private boolean m_disablePredictiveAccessControl = false;

  PMAccessChecker(PMAccessPolicy policy, int index) {
    m_policy = policy;
    m_name = m_policy.getName() + (index + 1);
  }

  public String getName() {
    return m_name;
  }

  /**
   * Only one BooleanExpression is allowed per checker. A second one in the same AccessChecker
   * element fails configuration rather than replacing the first.
   */
  synchronized void putExpression(PMBooleanExpression expression) throws PolicyManagerConfigurationException {
    if (m_expression == null) {
      m_expression = expression;
    } else {
      throw new PolicyManagerConfigurationException(
          "Expression set twice for same access checker in policy: " + m_policy.getName());
    }
  }

  /**
   * True only when the action is listed and at least one principal expression accepts the
   * qualifier in this context. With no actions or no principal expressions, the result is always
   * false.
   */
  boolean pertainsTo(PolicyManagerPrincipalQualifier qualifier, String action, EntitlementContext context) {
    boolean result = false;
    if (m_actions.contains(action)) {
      Iterator iterator = m_principalExpressions.iterator();
      while (iterator.hasNext()) {
        PMPrincipalExpression principalExpression = (PMPrincipalExpression) iterator.next();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Evaluating principal expression, \"" + principalExpression + "\" for qualifier " + qualifier);
        }
        if (principalExpression.evaluate(qualifier, context)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("AccessChecker identified for action: " + action + " and principalExpression: "
                + principalExpression);
          }
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public void addPrincipalExpression(PMPrincipalExpression pe) {
    m_principalExpressions.add(pe);
  }

  public void addAction(String action) {
    m_actions.add(action);
  }

  public boolean isDisablePredictiveAccessControl() {
    return m_disablePredictiveAccessControl;
  }

  private void setDisablePredictiveAccessControl(boolean disable) {
    m_disablePredictiveAccessControl = disable;
  }

  /**
   * Results: null when there is no expression, when the builder produces no query, or when an
   * always-true builder meets a null incoming query. Otherwise the result is the incoming query,
   * the new query alone, or the two joined.
   */
  public IDsQuery computeWhereClause(IDsQuery query, String action, Class resourceClass, EntitlementContext context,
      PolicyManagerTraceBuffer traceBuffer) {
    traceBuffer.appendLine("Checker=", getName());

    if (m_expression == null) {
      traceBuffer.appendPhrase("(No Expression)[false]");
      return null;
    }

    PolicyManagerQueryBuilder queryBuilder = m_expression.makeQueryBuilder(resourceClass, context, traceBuffer);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("AccessChecker.computeWhereClause queryBuilder=" + queryBuilder);
    }

    // An always-true builder adds no condition, so the caller's query is returned unchanged.
    if (queryBuilder instanceof PolicyManagerQueryBuilder.AlwaysQueryBuilder)
      return query;
    IDsQuery newQuery = queryBuilder.buildQuery(traceBuffer);
    // A builder that yields nothing makes the whole result null, which drops the incoming query as
    // well.
    if (newQuery == null)
      return null;

    if (query == null)
      return newQuery;
    else
      return QueryHelper.joinWhereClauses(query, 0, newQuery);
  }

  /**
   * A null result means indeterminate and is raised as PolicyManagerInvocationException, not
   * treated as denial. A checker without an expression denies, as computeWhereClause gives it no query.
   */
  public boolean isActionPermitted(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer) {

    traceBuffer.appendLine("Checker=", getName());
    if (m_expression == null) {
      traceBuffer.appendPhrase("(No Expression)[false]");
      return false;
    }
    Boolean result = m_expression.evaluate(resource, context, traceBuffer);
    if (result == null) {
      throw new PolicyManagerInvocationException(
          "AccessChecker \"" + getName() + "\" result indeterminant. " + traceBuffer);
    }
    return result.booleanValue();
  }

  public String toString() {
    return "com.selnolia.dcm.entitlement.PMAccessChecker{" + "m_expression=" + m_expression + ", m_actions="
        + (m_actions == null ? null : ("size:" + m_actions.size())) + ", m_principalExpressions="
        + (m_principalExpressions == null ? null : ("size:" + m_principalExpressions.size())) + "}\n";
  }

  /**
   * The DisablePredictive flag gives false before the expression is consulted, and so does a
   * missing expression.
   */
  public boolean supportsWhereClauseComputation(String action, EntitlementContext context,
      PolicyManagerTraceBuffer traceBuffer) {
    traceBuffer.appendLine("Checker=", getName());

    if (m_disablePredictiveAccessControl) {
      traceBuffer.appendPhrase("[disabled]");
      return false;
    }
    if (m_expression == null) {
      traceBuffer.appendPhrase("(No Expression)[false]");
      return false;
    }

    return m_expression.supportsPredictiveAccessControl(action, context, traceBuffer);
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
     * Principal children become principal expressions of the policy's principal type, ActionType
     * children become actions, and a BooleanExpression child becomes the single expression. Other
     * child elements and non-element nodes are ignored.
     */
    PMAccessChecker initialize(PolicyManagerImpl policyManager, PMAccessPolicy accessPolicy,
        Element accessTestElement, int index) throws PolicyManagerConfigurationException {
      PMAccessChecker accessTest = new PMAccessChecker(accessPolicy, index);

      String elementName = accessTestElement.getTagName();

      // Only the value "true", in any letter case, disables predictive access control; any other
      // value leaves it enabled.
      String disablePredictive = accessTestElement.getAttribute("DisablePredictive");
      if (disablePredictive != null && disablePredictive.equalsIgnoreCase("true")) {
        accessTest.setDisablePredictiveAccessControl(true);
      }

      // The checker and its flag are made before this check, but a wrong tag still fails before
      // any child is read.
      if (!elementName.equals("AccessChecker"))
        throw new PolicyManagerConfigurationException("Expected PMAccessChecker element. Found element: " + elementName);

      NodeList childNodes = accessTestElement.getChildNodes();
      // The principal type comes from the policy's qualifier, so every Principal selector in this
      // checker is parsed for the same type.
      PrincipalType principalType = accessPolicy.getPrincipalQualifier().getPrincipalType();
      // Only direct children are read, in document order, so principal expressions keep the order
      // in which they were written.
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node node = childNodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element el = (Element) node;
          if (el.getTagName().equals("Principal")) {
            String selector = Utility.getText(el);
            PMPrincipalExpression principalExpression = PMPrincipalExpression.create(principalType, selector);
            accessTest.addPrincipalExpression(principalExpression);
          } else if (el.getTagName().equals("ActionType")) {
            String type = Utility.getText(el);
            accessTest.addAction(type);
          } else if (el.getTagName().equals("BooleanExpression")) {
            PMBooleanExpression.XMLConfigurer initializer = new PMBooleanExpression.XMLConfigurer();
            accessTest.putExpression(initializer.initialize(accessPolicy, el));
          }
        }
      }

      return accessTest;
    }
  }

} // class PMAccessChecker
