/*
 * Models the operand sets of a set expression in two forms. In a delegated set, one term evaluates
 * to a whole Set; in a delineated set, a list of terms each contributes one element. Both forms
 * report whether they describe the resource rather than the user and whether they can be turned
 * into a query, which the set expression relies on when building predictive access-control
 * queries. The XML configurer chooses the form from a Set element's text and its Term descendants.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PMSet {

	private static final Logger log = LogManager.getLogger(PMSet.class);

	public abstract boolean isResourceSet();

	/**
	 * Returns <code>true</code> of the returned list can bounded appropriately for predictive
	 * access control.
	 */
	public abstract boolean isPredictive(PolicyManagerTraceBuffer traceBuffer);

	public abstract Set evaluate(Object user, Object resource, PolicyManagerTraceBuffer traceBuffer);

	static class PMDelegatedSet extends PMSet {

		private final PMTerm m_setAccessor;

		public PMDelegatedSet(PMTerm setAccessor) {
			m_setAccessor = setAccessor;
		}

		public boolean isResourceSet() {
			// Only an access-service term whose service is not a user accessor counts as
			// describing the resource; any other term kind answers false.
			if (m_setAccessor instanceof PMTerm.AccessServiceTerm) {
				PMTerm.AccessServiceTerm term = (PMTerm.AccessServiceTerm) m_setAccessor;
				return !term.getService().isUserAccessor();
			}
			return false;
		}

		public boolean isPredictive(PolicyManagerTraceBuffer traceBuffer) {
			traceBuffer.appendPhrase("[DelegatedSet ", m_setAccessor.getTermSpec(), "]");
			// A term that is not an access service cannot report predictive support, so it is
			// treated as not predictive.
			if (m_setAccessor instanceof PMTerm.AccessServiceTerm) {
				PMTerm.AccessServiceTerm term = (PMTerm.AccessServiceTerm) m_setAccessor;
				boolean predictiveSupported = term.getService().isPredictiveAccessControlSupported();
				traceBuffer.appendPhrase("[", Boolean.toString(predictiveSupported), "]");
				return predictiveSupported;
			}
			return false;
		}

		public Set evaluate(Object user, Object resource, PolicyManagerTraceBuffer traceBuffer) {
			traceBuffer.appendPhrase("{");
			// The term's value must itself be a Set; any other result makes the cast fail.
			Set set = (Set) m_setAccessor.evaluate(user, resource, traceBuffer);
			traceBuffer.appendPhrase("}");
			return set;
		}
	}

	static class PMDelineatedSet extends PMSet {

		private final List m_termList;

		public PMDelineatedSet(List termList) {
			m_termList = termList;
		}

		/**
		 * True only when every term is a resource property or an access-service term that is not a
		 * user accessor, and an empty list passes. For example, [resource property, user-accessor
		 * service] gives false at the second term.
		 */
		public boolean isResourceSet() {
			boolean result = true;
			for (Iterator iterator = m_termList.iterator(); iterator.hasNext(); ) {
				PMTerm pmTerm = (PMTerm) iterator.next();
				if (pmTerm instanceof PMTerm.AccessServiceTerm) {
					PMTerm.AccessServiceTerm term = (PMTerm.AccessServiceTerm) pmTerm;
					if (term.getService().isUserAccessor()) {
						result = false;
						break;
					}
				} else if (pmTerm instanceof PMTerm.ResourcePropertyTerm) {
					// do nothing
				} else {
					result = false;
					break;
				}
			}
			return result;
		}

		/**
		 * Only access-service terms are checked and other terms pass. The scan stops at the first
		 * unsupported service, so the trace lists terms up to that point.
		 */
		public boolean isPredictive(PolicyManagerTraceBuffer traceBuffer) {
			boolean result = true;
			traceBuffer.appendPhrase("[DelineatedSet {");
			for (Iterator iterator = m_termList.iterator(); iterator.hasNext(); ) {
				PMTerm pmTerm = (PMTerm) iterator.next();
				traceBuffer.appendPhrase(pmTerm.getTermSpec());
				if (pmTerm instanceof PMTerm.AccessServiceTerm) {
					PMTerm.AccessServiceTerm term = (PMTerm.AccessServiceTerm) pmTerm;
					if (!term.getService().isPredictiveAccessControlSupported()) {
						result = false;
						traceBuffer.appendPhrase("(Unsupported)");
						break;
					}
				}
				if (iterator.hasNext()) {
					traceBuffer.appendPhrase(", ");
				}
			}
			traceBuffer.appendPhrase("}](", String.valueOf(result), ")");
			return result;
		}
                
		public Set evaluate(Object user, Object resource, PolicyManagerTraceBuffer traceBuffer) {
			traceBuffer.appendPhrase("{");
			// Each term adds one element, and equal values collapse in the HashSet, so two terms
			// with the same value give a set of size 1.
			Set result = new HashSet();
			for (Iterator iterator = m_termList.iterator(); iterator.hasNext(); ) {
				PMTerm pmTerm = (PMTerm) iterator.next();
				Object obj = pmTerm.evaluate(user, resource, traceBuffer);
				if (iterator.hasNext()) {
					traceBuffer.appendPhrase(", ");
				}
				result.add(obj);
			}
			traceBuffer.appendPhrase("}");
			return result;
		}

		public List getTermList() {
			return m_termList;
		}
	}

	static class XMLConfigurer {

		public static PMSet initialize(PMAccessPolicy accessPolicy,
									   Element el) throws PolicyManagerConfigurationException {
			String elementName = el.getTagName();
			if (!elementName.equals("Set")) {
				throw new PolicyManagerConfigurationException("Expected Set tag. Found: " + elementName);
			}
			PMSet pmSet;
			String setAccessor = Utility.getText(el);
			// getElementsByTagName matches Term elements at any depth below the Set element, not
			// only its direct children.
			NodeList nodeList = el.getElementsByTagName("Term");
			List listOfTerms = new LinkedList();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element termElement = (Element) nodeList.item(i);
				listOfTerms.add(new PMTerm.XMLConfigurer().initialize(accessPolicy, termElement));
			}
			// Non-empty text makes a delegated set parsed from that text, and Term elements beside
			// it are rejected. Otherwise the Terms form a delineated set, which is empty when
			// there are none.
			if (setAccessor != null && setAccessor.length() > 0) {
				if (listOfTerms.size() > 0) {
					throw new PolicyManagerConfigurationException("Ambiguous Set Definition: setAccessor " +
							"and term list defined in access policy, " + accessPolicy.getName());
				}
				PMTerm.XMLConfigurer xmlConfigurer = new PMTerm.XMLConfigurer();
				xmlConfigurer.initialize(accessPolicy, el);
				pmSet = new PMDelegatedSet(xmlConfigurer.parseTerm(setAccessor, null));
			} else {
				pmSet = new PMDelineatedSet(listOfTerms);
			}
			return pmSet;
		}
	}
}
