package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Comparison between two terms, where the semantics of comparison are
 * implied by the operator.
 * <p>
 * The elements contained are specified in XML as:
 * <pre>
 * &lt;ComparativeExpression Operator="..."&gt;
 *  &lt;Term&gt; ... &lt;/Term&gt;
 *  &lt;Term&gt; ... &lt;/Term&gt;
 * &lt;/ComparativeExpression&gt;
 * </pre>
 * @see PMBooleanExpression
 * @see PMTerm
 */
class PMComparativeExpression extends PMBooleanExpression {

    /**
     * Comparison of two terms under one binary operator. evaluate computes the result directly,
     * and getQueryBuilder turns the same comparison into a query builder when the pair of term
     * kinds allows it.
     */
    private static final Logger log = LogManager.getLogger(PMComparativeExpression.class);

    /** first term. */
    private final PMTerm m_firstTerm;

    /** second term. */
    private final PMTerm m_secondTerm;

    /** operator. */
    private final PMBinaryOperator m_operator;

    /**
     * Constructor -- prototype.
     * @param firstTerm com.selnolia.dcm.entitlement.PMTerm
     * @param operator PMBinaryOperator
     * @param secondTerm com.selnolia.dcm.entitlement.PMTerm
     * @throws PolicyManagerConfigurationException
     */
    public PMComparativeExpression(PMTerm firstTerm, PMBinaryOperator operator, PMTerm secondTerm)
        throws PolicyManagerConfigurationException {

        // save the terms and operator
        m_firstTerm = firstTerm;
        // Terms and operator are stored unchecked. A null term or operator fails only once
        // evaluate runs, while getQueryBuilder matches no term kind for it and returns null.
        m_operator = operator;
        m_secondTerm = secondTerm;
    }

    /**
     * Evaluate:
     * <p>
     * Arguments:
     * <ul>
     * <li>resource:  Object against which evaluation is done, e.g., a Question
     * <li>entitlementContext:  EntitlementContext identifying the actor
     * </ul>
     * <p>
     * Return value: true if the terms hold according to the operator
     * 
     * @param resource java.lang.Object
     * @param entitlementContext entitlement context
     * @param traceBuffer trace information
     * @return result of evaluation
     */
    @Override
    Boolean evaluate(Object resource, EntitlementContext entitlementContext, PolicyManagerTraceBuffer traceBuffer) {

        // extract the actor to simplify calls
        Object actor = entitlementContext.getActor();

        // evaluate the first term
        traceBuffer.appendPhrase("(");
        // The opening parenthesis, operator and closing parenthesis are appended around the two
        // term evaluations so the trace reads as "(first op second)". Moving a term evaluation
        // moves where its own trace output lands.
        Object value1 = m_firstTerm.evaluate(actor, resource, traceBuffer);

        // evaluate the second term
        traceBuffer.appendPhrase(m_operator);
        Object value2 = m_secondTerm.evaluate(actor, resource, traceBuffer);

        // Both terms are always evaluated before the operator runs, so nothing is short-circuited.
        // The closing parenthesis comes after the operator's own trace output.
        Boolean returnValue = (m_operator.execute(value1, value2, traceBuffer));
        traceBuffer.appendPhrase(")");
        return returnValue;
    }

    /**
     * Determines if this expression supports predictive query building, i.e. whether a query builder
     * can be made for its pair of terms.
     * 
     * @param action java.lang.String
     * @param entitlementContext entitlement context
     * @param traceBuffer trace information
     * @return true if predictive access control can be supported
     */
    @Override
    public boolean supportsPredictiveAccessControl(String action, EntitlementContext entitlementContext, PolicyManagerTraceBuffer traceBuffer) {
        // This builds a complete query builder only to test it for null, so terms may be evaluated
        // against the actor and trace phrases are written. The null class makes the
        // resource-accessor branches fall back to the service's accessed class.
        boolean returnValue = getQueryBuilder(null, m_firstTerm, m_secondTerm, entitlementContext, traceBuffer) != null;
        traceBuffer.appendPhrase("[comparativeExpression.supportsPredictiveAccessControl](", String.valueOf(returnValue), ")");
        return returnValue;

    }

    /**
     * Make a custom DS-specific query builder for this operator.
     * @return PolicyManagerQueryBuilder
     * @param beanClass Class
     * @param entitlementContext entitlement context
     * @param traceBuffer trace information
     */
    @Override
    PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext entitlementContext, PolicyManagerTraceBuffer traceBuffer) {

        // Returns null when this pair of term kinds has no query form.
        return getQueryBuilder(beanClass, m_firstTerm, m_secondTerm, entitlementContext, traceBuffer);
    }

    @Override
    public String toString() {
        return "ComparativeExpression{" + "m_firstTerm='" + m_firstTerm + '\'' + ", m_operator=" + m_operator + ", m_secondTerm=" + m_secondTerm
            + '}';
    }

    /**
     * Dispatches on the runtime kinds of both terms. A null result means predictive access control
     * is not supported for the pair, and many unsupported paths write a tagged "(false)" phrase to
     * the trace. A resource property term is always passed first to
     * PolicyManagerWhereClauseQueryBuilder.make, whichever side it came from; where it came second,
     * the operator is mirrored with it. Pairs with no resource side go to makeConstantQueryBuilder.
     * A resource-accessor service term has the other side evaluated into a one-element constant
     * list and builds the query itself, with the operator mirrored when that service stands second.
     */
    private PolicyManagerQueryBuilder getQueryBuilder(Class resourceClass, PMTerm firstTerm, PMTerm secondTerm, EntitlementContext entitlementContext,
                                                 PolicyManagerTraceBuffer traceBuffer) {

        PolicyManagerQueryBuilder builder = null;
        // "a < resource.x" reads as "resource.x > a": this is the operator used where the
        // resource side stands second.
        PMBinaryOperator mirrored = m_operator == PMBinaryOperator.LESS_THAN ? PMBinaryOperator.GREATER_THAN
            : m_operator == PMBinaryOperator.GREATER_THAN ? PMBinaryOperator.LESS_THAN : m_operator;
        if (firstTerm instanceof PMTerm.LiteralTerm) {
            if (secondTerm instanceof PMTerm.LiteralTerm) {
                builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.ActorPropertyTerm) {
                builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.ResourcePropertyTerm) {
                // The arguments are swapped here so the resource property term comes first, and
                // the operator is mirrored with them.
                builder = PolicyManagerWhereClauseQueryBuilder.make(secondTerm, firstTerm, mirrored, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.AccessServiceTerm) {
                boolean userAccessor = ((PMTerm.AccessServiceTerm)secondTerm).getService().isUserAccessor();
                if (userAccessor) {
                    // User accessor on second term
                    builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                } else {
                    // INV: resource accessor on second term
                    List constantList = makeConstantList(firstTerm, entitlementContext, traceBuffer);
                    // The literal is evaluated into the constant list before the support check,
                    // and the query uses the mirrored operator's data-source query code.
                    PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) secondTerm;
                    // A class given by the caller takes precedence. Only when none was given is
                    // the service's accessed class used.
                    if (resourceClass == null) {
                        resourceClass = resourceTerm.getService().getAccessedClass();
                    }
                    if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                    builder = resourceTerm.getService().createQueryBuilder(resourceClass, mirrored.getDsQueryCode(), constantList, traceBuffer);
                } else {
					traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(lit,rsvc)](false)");
				}
            } 
			}
		} else if (firstTerm instanceof PMTerm.ActorPropertyTerm) {
            // This is a separate if, not part of the else-if chain below. A literal second term
            // matches none of the later tests, so the builder set here is kept.
            if (secondTerm instanceof PMTerm.LiteralTerm) {
                builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            }
            if (secondTerm instanceof PMTerm.ActorPropertyTerm) {
                builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.ResourcePropertyTerm) {
                builder = PolicyManagerWhereClauseQueryBuilder.make(secondTerm, firstTerm, mirrored, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.AccessServiceTerm) {
                boolean userAccessor = ((PMTerm.AccessServiceTerm)secondTerm).getService().isUserAccessor();
                if (userAccessor) {
                    // User accessor on second term
                    builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                } else {
                    // INV: resource accessor on second term
                    List constantList = makeConstantList(firstTerm, entitlementContext, traceBuffer);
                    PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) secondTerm;
                    if (resourceClass == null) {
                        resourceClass = resourceTerm.getService().getAccessedClass();
                    }
                    if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                    builder = resourceTerm.getService().createQueryBuilder(resourceClass, mirrored.getDsQueryCode(), constantList, traceBuffer);
                } else {
					traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(uprop,rsvc)](false)");
				}
            } 
			}
		} else if (firstTerm instanceof PMTerm.ResourcePropertyTerm) {
            if (secondTerm instanceof PMTerm.LiteralTerm) {
                builder = PolicyManagerWhereClauseQueryBuilder.make(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            }
            if (secondTerm instanceof PMTerm.ActorPropertyTerm) {
                builder = PolicyManagerWhereClauseQueryBuilder.make(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
            } else if (secondTerm instanceof PMTerm.ResourcePropertyTerm) {
				// A comparison between two resource properties gets no builder.
				traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rprop,rprop)](false)");
            } else if (secondTerm instanceof PMTerm.AccessServiceTerm) {
                boolean userAccessor = ((PMTerm.AccessServiceTerm)secondTerm).getService().isUserAccessor();
                if (userAccessor) {
                    // User accessor on second term
                    builder = PolicyManagerWhereClauseQueryBuilder.make(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                }
                else {
					traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rprop,rsvc)](false)");
				}
            } 
        } else if (firstTerm instanceof PMTerm.AccessServiceTerm) {
            // For a service term, isUserAccessor decides the path. User accessors are handled like
            // constants, while resource accessors build the query from the other side's value.
            boolean userAccessor = ((PMTerm.AccessServiceTerm)firstTerm).getService().isUserAccessor();
            if (userAccessor) {
                // User accessor on first term
                if (secondTerm instanceof PMTerm.LiteralTerm) {
                    builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                }
                if (secondTerm instanceof PMTerm.ActorPropertyTerm) {
                    builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                } else if (secondTerm instanceof PMTerm.ResourcePropertyTerm) {
                    builder = PolicyManagerWhereClauseQueryBuilder.make(secondTerm, firstTerm, mirrored, entitlementContext, traceBuffer);
                } else if (secondTerm instanceof PMTerm.AccessServiceTerm) {
                    // Here the first term, a user accessor, is the side evaluated into the
                    // constant list.
                    boolean userAccessor2 = ((PMTerm.AccessServiceTerm)secondTerm).getService().isUserAccessor();
                    if (userAccessor2) {
                        // User accessor on second term
                        builder = PMQueryBuilder.makeConstantQueryBuilder(firstTerm, secondTerm, m_operator, entitlementContext, traceBuffer);
                    } else {
                    // INV: resource accessor on second term
                    List constantList = makeConstantList(firstTerm, entitlementContext, traceBuffer);
                    PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) secondTerm;
                    if (resourceClass == null) {
                    resourceClass = resourceTerm.getService().getAccessedClass();
                    }
                    if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                        builder = resourceTerm.getService().createQueryBuilder(resourceClass, mirrored.getDsQueryCode(), constantList, traceBuffer);
                        } else 
                        {
                            traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(usvc,rsvc)](false)");
                        }
                    }
                }
            } else {
                // INV: resource accessor on first term
                if (secondTerm instanceof PMTerm.LiteralTerm) {
                    // Resource accessor on the first term: the second term becomes the constant
                    // list and the first term's service builds the query.
                    List constantList = makeConstantList(secondTerm, entitlementContext, traceBuffer);
                    PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) firstTerm;
                    if (resourceClass == null) {
                        resourceClass = resourceTerm.getService().getAccessedClass();
                    }
                    if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                        builder = resourceTerm.getService().createQueryBuilder(resourceClass, m_operator.getDsQueryCode(), constantList, traceBuffer);
					} else {
						traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rsvc, lit)](false)");
					}
				}
                if (secondTerm instanceof PMTerm.ActorPropertyTerm) {
                    List constantList = makeConstantList(secondTerm, entitlementContext, traceBuffer);
                    PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) firstTerm;
                    if (resourceClass == null) {
                        resourceClass = resourceTerm.getService().getAccessedClass();
                    }
                    if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                        builder = resourceTerm.getService().createQueryBuilder(resourceClass, m_operator.getDsQueryCode(), constantList, traceBuffer);
					} else {
						traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rsvc, uprop)](false)");
					}
                } else if (secondTerm instanceof PMTerm.ResourcePropertyTerm) {
					traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rsvc, rprop)](false)");
                } else if (secondTerm instanceof PMTerm.AccessServiceTerm) {
                    boolean userAccessor2 = ((PMTerm.AccessServiceTerm)secondTerm).getService().isUserAccessor();
                    if (userAccessor2) {
                        // User accessor on second term
                        List constantList = makeConstantList(secondTerm, entitlementContext, traceBuffer);
                        PMTerm.AccessServiceTerm resourceTerm = (PMTerm.AccessServiceTerm) firstTerm;
                        if (resourceClass == null) {
                            resourceClass = resourceTerm.getService().getAccessedClass();
                        }
                        if (resourceTerm.getService().isPredictiveAccessControlSupported()) {
                            builder = resourceTerm.getService().createQueryBuilder(resourceClass, m_operator.getDsQueryCode(), constantList, traceBuffer);
						} else {
							traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rsvc, usvc)](false)");
						}
					}
					else {
						traceBuffer.appendPhrase("[ComparativeExpression.getQueryBuilder(rsvc, rsvc)](false)");
					}
                }
            }
        }
        // Stays null for every pair not handled above, including null terms.
        return builder;
    }

    /**
     * Evaluates the term for the actor with a null resource. In getQueryBuilder it is called only
     * for the side opposite a resource-accessor service. It always returns a one-element list, and
     * that element is null if the term evaluates to null.
     */
    private List makeConstantList(PMTerm term, EntitlementContext entitlementContext, PolicyManagerTraceBuffer traceBuffer) {
        Object actor = entitlementContext.getActor();
        Object obj = term.evaluate(actor, null, traceBuffer);
        List l = new LinkedList();
        l.add(obj);
        return l;
    }

    /** XML reader. */
    static class XMLConfigurer {

        /**
         * Initialize ComparativeExpression.
         * @param accessPolicy to bind to
         * @param el XML DOM node
         * @return PMComparativeExpression
         * @throws PolicyManagerConfigurationException
         */
        PMComparativeExpression initialize(PMAccessPolicy accessPolicy, Element el) throws PolicyManagerConfigurationException {

            // The tag must be exactly ComparativeExpression, compared case-sensitively.
            String elementName = el.getTagName();
            if (!elementName.equals("ComparativeExpression")) {
                throw new PolicyManagerConfigurationException("Expected ComparativeExpression tag. Found: " + elementName);
            }

            // get and save the operator
            String operatorName = el.getAttribute("Operator");
            // DOM getAttribute returns an empty string for an absent attribute, so a missing and
            // an empty Operator are rejected alike.
            if (operatorName == null || operatorName.equals("")) {
                throw new PolicyManagerConfigurationException("Missing operator for ElementAssertion");
            }
            // A null from getInstance means the name is not a known operator.
            PMBinaryOperator operator = PMBinaryOperator.getInstance(operatorName);
            if (operator == null) {
                throw new PolicyManagerConfigurationException("Can't resolve binary operator: " + operatorName);
            }

            // INVARIANT: we have a valid operator

            // extract the nodes for the two terms and make sure there are two
            NodeList nodeList = el.getElementsByTagName("Term");
            // getElementsByTagName matches Term elements at any depth, not only direct children.
            // Term elements nested inside a term count toward the required two.
            if (nodeList.getLength() != 2) {
                throw new PolicyManagerConfigurationException("ComparativeExpression for " + accessPolicy.getName() + " expected two terms. Found "
                    + nodeList.getLength());
            }

            // make the sub-expressions
            PMTerm.XMLConfigurer termConfigurer = new PMTerm.XMLConfigurer();
            // Document order decides which term comes first; the operator is applied as first op
            // second.
            PMTerm term1 = termConfigurer.initialize(accessPolicy, (Element) nodeList.item(0));
            PMTerm term2 = termConfigurer.initialize(accessPolicy, (Element) nodeList.item(1));

            // make the expression
            PMComparativeExpression expression = new PMComparativeExpression(term1, operator, term2);

            // finished
            return expression;
        }
    }
}
