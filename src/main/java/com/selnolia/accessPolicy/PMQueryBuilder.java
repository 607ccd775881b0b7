/*
 * Turns policy conditions into query builders and combines them with AND and OR, folding in the
 * shared QUERY_BUILDER_ALWAYS and QUERY_BUILDER_NEVER constants. makeConstantQueryBuilder decides
 * a comparison of two constant terms when the builder is made. The static make factories of the
 * nested list builders simplify a list of child builders first, so a list builder exists only for
 * two or more children. Its buildQuery then asks each child for a query and joins the results
 * through QueryHelper.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PMQueryBuilder implements PolicyManagerQueryBuilder {

	private static final Logger LOGGER = LogManager.getLogger(PMQueryBuilder.class);

	static PolicyManagerQueryBuilder makeConstantQueryBuilder(PMTerm constantTerm1, PMTerm constantTerm2,
															  PMBinaryOperator operator, EntitlementContext context,
															  PolicyManagerTraceBuffer traceBuffer) {
		// Both terms are evaluated against the actor with no resource, so the comparison is
		// settled once for the whole query; without an actor the call fails.
		Object user = context.getActor();
		if (user == null) {
			throw new PolicyManagerInvocationException("Unable to determine where clause for comparative expression");
		}
		Object value1 = constantTerm1.evaluate(user, null, traceBuffer);
		Object value2 = constantTerm2.evaluate(user, null, traceBuffer);
		Boolean result = operator.execute(value1, value2, traceBuffer);
		// A true result yields the always builder and anything else yields the never builder.
		if (result.equals(Boolean.TRUE)) {
			return QUERY_BUILDER_ALWAYS;
		}
		return QUERY_BUILDER_NEVER;
	}

	static class OrListQueryBuilder implements PolicyManagerQueryBuilder {

		/**
		 * Holds the very list handed to make, not a copy, with at least two children when it is
		 * built.
		 */
		final List m_orList;

		private OrListQueryBuilder(List orList) {
			m_orList = orList;
		}

		/**
		 * Each child builds its query in list order; no queries give null and a single query is
		 * returned unchanged.
		 */
		public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("PMQueryBuilder OrList:" + this);
			}
			List dsQueryList = new LinkedList();
			for (Iterator iterator = m_orList.iterator(); iterator.hasNext(); ) {
				PolicyManagerQueryBuilder queryBuilder = (PolicyManagerQueryBuilder) iterator.next();
				dsQueryList.add(queryBuilder.buildQuery(traceBuffer));
			}
			if (dsQueryList.size() == 0) {
				return null;
			} else if (dsQueryList.size() == 1) {
				return (IDsQuery) dsQueryList.get(0);
			} else {
				// 1 joins the clauses with OR
				return QueryHelper.joinWhereClauses(1, dsQueryList);
			}
		}

		/**
		 * Always absorbs an OR, so the first always builder found is returned at once. Never
		 * entries are removed from the caller's own list, which may be left partly pruned when an
		 * always builder ends the scan. An empty remainder means never; for example [never, A,
		 * never] leaves [A], and A itself is returned without a wrapper.
		 */
		static PolicyManagerQueryBuilder make(List queryBuilderList) {
			for (Iterator iterator = queryBuilderList.iterator(); iterator.hasNext(); ) {
				PolicyManagerQueryBuilder builder = (PolicyManagerQueryBuilder) iterator.next();
				if (builder instanceof PolicyManagerQueryBuilder.AlwaysQueryBuilder) {
					return builder;
				}
				if (builder instanceof PolicyManagerQueryBuilder.NeverQueryBuilder) {
					iterator.remove();
				}
			}
			PolicyManagerQueryBuilder result;
			if (queryBuilderList.size() == 0) {
				result = PolicyManagerQueryBuilder.QUERY_BUILDER_NEVER;
			} else if (queryBuilderList.size() == 1) {
				result = (PolicyManagerQueryBuilder) queryBuilderList.get(0);
			} else {
				result = new OrListQueryBuilder(queryBuilderList);
			}
			return result;
		}

		/**
		 * Renders each child with its own toString between braces, such as {A OR B}; the debug log
		 * in buildQuery uses it.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("{");
			for (Iterator iter = m_orList.iterator(); iter.hasNext(); ) {
				PolicyManagerQueryBuilder policyManagerQueryBuilder = (PolicyManagerQueryBuilder) iter.next();
				buf.append(policyManagerQueryBuilder);
				if (iter.hasNext()) {
					buf.append(" OR ");
				}
			}
			buf.append("}");
			return buf.toString();
		}
	};

	static class AndListQueryBuilder implements PolicyManagerQueryBuilder {

		final List m_andList;

		private AndListQueryBuilder(List andList) {
			m_andList = andList;
		}

		public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("PMQueryBuilder AndList:" + this);
			}
			List dsQueryList = new LinkedList();
			for (Iterator iterator = m_andList.iterator(); iterator.hasNext(); ) {
				PolicyManagerQueryBuilder pmQueryBuilder = (PolicyManagerQueryBuilder) iterator.next();
				dsQueryList.add(pmQueryBuilder.buildQuery(traceBuffer));
			}
			if (dsQueryList.size() == 0) {
				return null;
			} else if (dsQueryList.size() == 1) {
				return (IDsQuery) dsQueryList.get(0);
			} else {
				// 0 joins the clauses with AND
				return QueryHelper.joinWhereClauses(0, dsQueryList);
			}
		}

		/**
		 * Never absorbs an AND and is returned as soon as it is met, while always entries are
		 * removed from the caller's list in place. An empty remainder yields always because
		 * nothing restricts the query: [always, always] returns always, and [always, B] returns B
		 * alone.
		 */
		static PolicyManagerQueryBuilder make(List queryBuilderList) {
			for (Iterator iterator = queryBuilderList.iterator(); iterator.hasNext(); ) {
				PolicyManagerQueryBuilder builder = (PolicyManagerQueryBuilder) iterator.next();
				if (builder instanceof PolicyManagerQueryBuilder.NeverQueryBuilder) {
					return builder;
				}
				if (builder instanceof PolicyManagerQueryBuilder.AlwaysQueryBuilder) {
					iterator.remove();
				}
			}
			PolicyManagerQueryBuilder result;
			if (queryBuilderList.size() == 0) {
				result = PolicyManagerQueryBuilder.QUERY_BUILDER_ALWAYS;
			} else if (queryBuilderList.size() == 1) {
				result = (PolicyManagerQueryBuilder) queryBuilderList.get(0);
			} else {
				result = new AndListQueryBuilder(queryBuilderList);
			}
			return result;
		}

		/**
		 * Same rendering as the OR builder with AND separators, such as {A AND B}.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("{");
			for (Iterator iter = m_andList.iterator(); iter.hasNext(); ) {
				PolicyManagerQueryBuilder policyManagerQueryBuilder = (PolicyManagerQueryBuilder) iter.next();
				buf.append(policyManagerQueryBuilder);
				if (iter.hasNext()) {
					buf.append(" AND ");
				}
			}
			buf.append("}");
			return buf.toString();
		}
	};
}
