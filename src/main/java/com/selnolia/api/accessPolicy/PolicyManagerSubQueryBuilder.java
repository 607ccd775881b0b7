package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A query builder that produces a sub-query restricting an element to the values
 * returned from another data object.
 */
public class PolicyManagerSubQueryBuilder implements PolicyManagerQueryBuilder {
  
  private static final Logger LOGGER = LogManager.getLogger(PolicyManagerSubQueryBuilder.class);
  
  /**
   * The name of a bean list element to compare the where clause with.
   */
  private final String m_selectorElementName;
 
  // Analysis for a query. 
  // c_in (select x 
  //            from tableFor("y") 
  //            where $y_field operator value)
  // m_returnElementName = x
  // m_subqueryDataObjectName = "y"
  // m_whereClause = "$y_field operator value
  private final String m_returnElementName;
  private final String m_subqueryDataObjectName;
  /**
   * Built once in the constructor and reused by every buildQuery call.
   */
  private final IDsQuery m_whereClause;

  /**
   * Constructor extracts analysis of query where we can.
   * 
   * @param selectorElementName
   * @param returnElementName
   * @param subqueryDataObjectName
   * @param subqueryWhereElementName
   * @param subQueryOperator
   * @param subQueryConstant a single value or a List of values
   */
  public PolicyManagerSubQueryBuilder(String selectorElementName,
      String returnElementName,
      String subqueryDataObjectName,
      String subqueryWhereElementName,
      int subQueryOperator,
      Object subQueryConstant) {
    m_returnElementName = returnElementName;
    m_selectorElementName = selectorElementName;
    m_subqueryDataObjectName = subqueryDataObjectName;
    // A List constant goes to the list overload of newWhereClause. Anything else, including null,
    // goes to the single-value overload.
    if (subQueryConstant instanceof List)
      m_whereClause = QueryHelper.newWhereClause(subqueryWhereElementName, subQueryOperator, (List)subQueryConstant);
    else
      m_whereClause = QueryHelper.newWhereClause(subqueryWhereElementName, subQueryOperator, subQueryConstant);
  }
  
  /**
   * The given where clause is used as is; no clause is built here.
   */
  public PolicyManagerSubQueryBuilder(String selectorElementName,
      String returnElementName,
      String subqueryDataObjectName,
      IDsQuery where) { 
    m_selectorElementName = selectorElementName;
    m_returnElementName = returnElementName;
    m_subqueryDataObjectName = subqueryDataObjectName;
    m_whereClause=where;
  }

  public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {
    // The trace shows "[whereclause]" as a placeholder; the clause itself is never written to the
    // trace.
    traceBuffer.appendPhrase("building subquery: \"", m_returnElementName, " in select( ", m_selectorElementName);
    traceBuffer.appendPhrase(" from tableFor(", m_subqueryDataObjectName,") where [whereclause]");
    // Arguments go in the order selector element, data object name, return element, where clause;
    // this must match newSubQuery's parameter order.
    IDsQuery subquery = QueryHelper.newSubQuery(
        m_selectorElementName,
        m_subqueryDataObjectName,
        m_returnElementName,
        m_whereClause);

    /////////////////////////////////////////
    // debugging
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // debugPrint runs on every call; only logging its output depends on the debug level.
    subquery.debugPrint("SqlDataObject, null elemName, ", new PrintStream(out));
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("PolicyManagerSubqueryBuilder: " + out.toString());
    }
    return subquery;
  }

  @Override
  public String toString() {
    // Like the trace, this leaves out the actual where clause.
    return "PMSubQueryBuilder(" + m_selectorElementName + " in ( select " + m_returnElementName + " from tableFor(" + m_subqueryDataObjectName + ") where [where]";
  }

}
