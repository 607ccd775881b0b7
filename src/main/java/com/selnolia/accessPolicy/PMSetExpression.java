/*
 * Evaluates a condition that combines sets and nested expressions with one set operator, and it is
 * true when the combined set is non-empty. doSetOperation folds the operands for a concrete user
 * and resource. For query building, findUnitaryResourceSet locates the single delineated resource
 * set anywhere in the tree and reports conflicts through private exceptions.
 * supportsPredictiveAccessControl turns those conflicts into false. makeQueryBuilder folds the
 * other operands into constants and tests the resource set's terms against them. The XML
 * configurer builds the tree from SetExpression and Set elements.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PMSetExpression extends PMBooleanExpression {

	private static final Logger log = LogManager.getLogger(PMSetExpression.class);

	private final PMSetOperator m_operator;
	private final List m_listOfSets;

	public PMSetExpression(PMSetOperator operator, List listOfSets) {
		m_operator = operator;
		m_listOfSets = listOfSets;
	}

	/**
	 * If no resource set is found the answer is true, and one resource set decides the answer
	 * itself. Two resource sets, or a delegated resource set, give false.
	 */
	public boolean supportsPredictiveAccessControl(String action, EntitlementContext context,
												   PolicyManagerTraceBuffer traceBuffer) {

		boolean result = false;

		try {
			PMSet pmSet = findUnitaryResourceSet();
			if (pmSet != null) {
				result = pmSet.isPredictive(traceBuffer);
			} else {
				result = true;
			}
		} catch (PMMultipleResourceSetException e) {
			result = false;
		} catch (PMUnhandledDelegatedSetException e) {
			result = false;
		}

		traceBuffer.appendPhrase("[SetExpression](" + result + ")");

		return result;
	}

	/**
	 * Only non-resource operands are evaluated, with no resource, and they are folded with the
	 * operator in list order. The resource set is not put through the operator; each of its terms
	 * is tested IN the folded constant set instead. A nested expression that holds the resource
	 * set makes its own clause, which is joined to this one with AND.
	 */
	PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context,
											   PolicyManagerTraceBuffer traceBuffer) {
		try {
			PMSet resourceSet = findUnitaryResourceSet();
			Set constantSet = null;
			PolicyManagerQueryBuilder nestedBuilder = null;
			Object user = context.getActor();
			for (Iterator iterator = m_listOfSets.iterator(); iterator.hasNext(); ) {
				Object obj = iterator.next();
				PMSetExpression nested = obj instanceof PMSetExpression ? (PMSetExpression) obj : null;
				// At most one nested expression can hold the resource set, because
				// findUnitaryResourceSet above would have thrown otherwise, so nestedBuilder is
				// set at most once.
				if (nested != null && nested.findUnitaryResourceSet() != null) {
					nestedBuilder = nested.makeQueryBuilder(beanClass, context, traceBuffer);
				} else if (nested != null || !((PMSet) obj).isResourceSet()) {
					Set set = nested != null ? nested.doSetOperation(user, null, traceBuffer)
							: ((PMSet) obj).evaluate(user, null, traceBuffer);
					if (constantSet == null) {
						constantSet = set;
					} else {
						constantSet = m_operator.evaluate(constantSet, set, traceBuffer);
					}
				}
			}
			PolicyManagerQueryBuilder result;
			// No constant operand, or an empty folded set, gives never; for example, operands [R]
			// alone leave constantSet null. A non-empty constant set with no resource set gives
			// always.
			if (constantSet == null || constantSet.size() == 0) {
				result = PolicyManagerQueryBuilder.QUERY_BUILDER_NEVER;
			} else if (resourceSet == null) {
				result = PolicyManagerQueryBuilder.QUERY_BUILDER_ALWAYS;
			} else {
				// resourceSet may belong to the nested expression, in which case its terms are
				// tested against this level's constants as well as inside the nested clause.
				result = makeOrListQueryBuilder(resourceSet, beanClass, constantSet, traceBuffer);
			}
			if (nestedBuilder != null) {
				// Without constants the nested clause stands alone. Otherwise make joins the two
				// and collapses always and never, so a never result wins. The list is copied into
				// a LinkedList because make removes entries through its iterator, and the
				// fixed-size list from Arrays.asList does not allow that.
				result = constantSet == null ? nestedBuilder
						: PMQueryBuilder.AndListQueryBuilder.make(new LinkedList(Arrays.asList(result, nestedBuilder)));
			}
			return result;
		} catch (PMMultipleResourceSetException e) {
			throw new UnsupportedOperationException();
		} catch (PMUnhandledDelegatedSetException e) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each resource-set term becomes an IN test against the constant set, and the tests are ORed,
	 * so a row matches when any term's value is among the constants. Access-service terms get
	 * their clause from the service, which must support predictive access control; other terms get
	 * a where-clause builder. Each builder receives its own copy of the constants, and an empty
	 * term list yields never.
	 */
	private PolicyManagerQueryBuilder makeOrListQueryBuilder(PMSet resourceSet, Class beanClass, Set constantSet,
															 PolicyManagerTraceBuffer traceBuffer) {
		List queryList = new LinkedList();
		// The cast holds because findUnitaryResourceSet returns only delineated sets.
		List termList = ((PMSet.PMDelineatedSet) resourceSet).getTermList();
		traceBuffer.appendPhrase("(SetExpression resourceSet size=", String.valueOf(termList.size()), ")");
		for (Iterator iterator = termList.iterator(); iterator.hasNext(); ) {
			PMTerm pmTerm = (PMTerm) iterator.next();
			if (pmTerm instanceof PMTerm.AccessServiceTerm) {
				PMTerm.AccessServiceTerm asTerm = (PMTerm.AccessServiceTerm) pmTerm;
				PolicyManagerAccessService service = asTerm.getService();
				if (!service.isPredictiveAccessControlSupported()) {
					throw new UnsupportedOperationException();
				}
				PolicyManagerQueryBuilder builder = service.createQueryBuilder(beanClass,
						PMBinaryOperator.IN.getDsQueryCode(),
						new LinkedList(constantSet), traceBuffer);
				queryList.add(builder);
			} else {
				PolicyManagerQueryBuilder builder = PolicyManagerWhereClauseQueryBuilder.make(pmTerm,
						new LinkedList(constantSet),
						PMBinaryOperator.IN);
				queryList.add(builder);
			}
		}
		PolicyManagerQueryBuilder result = PMQueryBuilder.OrListQueryBuilder.make(queryList);
		return result;
	}

	/**
	 * Searches direct operands and nested expressions recursively and returns null when none
	 * describes the resource. A delegated resource set throws at once, and a second delineated
	 * resource set at any level throws the multiple-set exception.
	 */
	private PMSet findUnitaryResourceSet() throws PMMultipleResourceSetException,
			PMUnhandledDelegatedSetException {
		PMSet resourceSet = null;
		for (Iterator iterator = m_listOfSets.iterator(); iterator.hasNext(); ) {
			Object obj = iterator.next();
			if (obj instanceof PMSet) {
				PMSet pmSet = (PMSet) obj;
				if (pmSet.isResourceSet()) {
					if (pmSet instanceof PMSet.PMDelineatedSet) {
						if (resourceSet == null) {
							resourceSet = pmSet;
						} else {
							throw new PMMultipleResourceSetException("");
						}
					} else {
						throw new PMUnhandledDelegatedSetException("");
					}
				}
			} else if (obj instanceof PMSetExpression) {
				PMSetExpression pmSetExpression = (PMSetExpression) obj;
				PMSet pmSet = pmSetExpression.findUnitaryResourceSet();
				if (resourceSet == null) {
					resourceSet = pmSet;
				} else if (pmSet != null) {
					throw new PMMultipleResourceSetException("");
				}
			}
		}
		return resourceSet;
	}

	/**
	 * Only a non-null, non-empty set gives true; an expression with no operands yields null and so
	 * false.
	 */
	Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer) {
		Object user = context.getActor();
		Set set = doSetOperation(user, resource, traceBuffer);
		Boolean result;
		if (set != null && set.size() > 0) {
			result = Boolean.TRUE;
		} else {
			result = Boolean.FALSE;
		}
		return result;
	}

	/**
	 * Folds left to right, so [A, B, C] gives (A op B) op C, and the operator is written to the
	 * trace between operands. The first operand's set starts the fold without the operator being
	 * applied.
	 */
	Set doSetOperation(Object user, Object resource, PolicyManagerTraceBuffer traceBuffer) {
		traceBuffer.appendPhrase("{");
		Set result = null;
		for (Iterator iterator = m_listOfSets.iterator(); iterator.hasNext(); ) {
			if (result != null) {
				traceBuffer.appendPhrase(m_operator);
			}
			Object obj = iterator.next();
			Set set;
			if (obj instanceof PMSet) {
				PMSet pmSet = (PMSet) obj;
				set = pmSet.evaluate(user, resource, traceBuffer);
			} else if (obj instanceof PMSetExpression) {
				PMSetExpression setExpression = (PMSetExpression) obj;
				set = setExpression.doSetOperation(user, resource, traceBuffer);
			} else {
				throw new PolicyManagerInvocationException("Unexpected Set Expression object: " +
						obj.getClass().getName());
			}
			if (result == null) {
				result = set;
			} else {
				result = m_operator.evaluate(result, set, traceBuffer);
			}
		}
		traceBuffer.appendPhrase("}");
		return result;
	}

	// exceptions used internally to signal inferability of predictive access control

	private class PMMultipleResourceSetException extends Exception {

		public PMMultipleResourceSetException(String message) {
			super(message);
		}
	}

	private class PMUnhandledDelegatedSetException extends Exception {

		public PMUnhandledDelegatedSetException(String message) {
			super(message);
		}
	}

	public static class XMLConfigurer {

		/**
		 * The Operator attribute is required and must name a known set operator. Only element
		 * children are read, in document order, which becomes the fold order. Set children become
		 * PMSet operands, and SetExpression children recurse through this method.
		 */
		public PMSetExpression initialize(PMAccessPolicy accessPolicy,
										  Element el) throws PolicyManagerConfigurationException {

			String elementName = el.getTagName();
			if (!elementName.equals("SetExpression")) {
				throw new PolicyManagerConfigurationException("Expected SetExpression tag. Found: " + elementName);
			}
			String operatorName = el.getAttribute("Operator");
			if (operatorName == null || operatorName.equals("")) {
				throw new PolicyManagerConfigurationException("Missing operator for ElementAssertion");
			}
			PMSetOperator operator = PMSetOperator.getInstance(operatorName);
			if (operator == null) {
				throw new PolicyManagerConfigurationException("Can't resolve set operator: " + operatorName);
			}

			List listOfSets = new LinkedList();
			NodeList childNodes = el.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String tagName = element.getTagName();
					if (tagName.equals("Set")) {
						PMSet pmSet = PMSet.XMLConfigurer.initialize(accessPolicy, element);
						listOfSets.add(pmSet);
					} else if (tagName.equals("SetExpression")) {
						listOfSets.add(initialize(accessPolicy, element));
					} else {
						throw new PolicyManagerConfigurationException("Unexpected element, \"" + tagName +
								"\", in SetExpression");
					}
				}
			}
			PMSetExpression setExpression = new PMSetExpression(operator, listOfSets);
			return setExpression;
		}
	}

}
