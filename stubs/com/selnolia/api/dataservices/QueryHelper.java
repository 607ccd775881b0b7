// Stand-in for the platform's DataServices module, which is not in this repository: builds where
// clauses whose values are parameters.
package com.selnolia.api.dataservices;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QueryHelper {

  /**
   * "element op ?" for operator code 3 (=), 5 (&lt;&gt;), 6 (&gt;) or 8 (&lt;).
   */
  public static IDsQuery newWhereClause(String elementName, int operator, Object value) {
    final String sqlOperator;
    switch (operator) {
      case 3: sqlOperator = "="; break;
      case 5: sqlOperator = "<>"; break;
      case 6: sqlOperator = ">"; break;
      case 8: sqlOperator = "<"; break;
      default: throw new IllegalArgumentException("Unknown operator code: " + operator);
    }
    List parameters = new ArrayList();
    parameters.add(value);
    return new WhereClause(elementName + " " + sqlOperator + " ?", parameters);
  }


  /**
   * "element IN (?, ...)" for operator code 3, "element NOT IN (?, ...)" for 5.
   */
  public static IDsQuery newWhereClause(String elementName, int operator, List values) {
    final String sqlOperator;
    if (operator == 3) {
      sqlOperator = " IN (";
    } else if (operator == 5) {
      sqlOperator = " NOT IN (";
    } else {
      throw new IllegalArgumentException("No list form for operator code: " + operator);
    }
    StringBuffer buf = new StringBuffer(elementName).append(sqlOperator);
    for (int i = 0; i < values.size(); i++) {
      buf.append(i == 0 ? "?" : ", ?");
    }
    return new WhereClause(buf.append(")").toString(), new ArrayList(values));
  }


  /**
   * "selector IN (SELECT returnElement FROM dataObject WHERE where)".
   */
  public static IDsQuery newSubQuery(String selectorElementName, String dataObjectName, String returnElementName,
      IDsQuery where) {
    WhereClause whereClause = (WhereClause) where;
    return new WhereClause(selectorElementName + " IN (SELECT " + returnElementName + " FROM " + dataObjectName
        + " WHERE " + whereClause.m_clause + ")", whereClause.m_parameters);
  }


  public static IDsQuery joinWhereClauses(IDsQuery first, int joinOperator, IDsQuery second) {
    return joinWhereClauses(joinOperator, Arrays.asList(first, second));
  }


  /**
   * Joins the clauses with AND for joinOperator 0, with OR for 1; each clause is parenthesized.
   */
  public static IDsQuery joinWhereClauses(int joinOperator, List queries) {
    final String join;
    if (joinOperator == 0) {
      join = " AND ";
    } else if (joinOperator == 1) {
      join = " OR ";
    } else {
      throw new IllegalArgumentException("Unknown join operator: " + joinOperator);
    }
    StringBuffer buf = new StringBuffer();
    List parameters = new ArrayList();
    for (Iterator i = queries.iterator(); i.hasNext();) {
      WhereClause query = (WhereClause) i.next();
      buf.append("(").append(query.m_clause).append(")");
      if (i.hasNext()) {
        buf.append(join);
      }
      parameters.addAll(query.m_parameters);
    }
    return new WhereClause(buf.toString(), parameters);
  }


  private static class WhereClause implements IDsQuery {

    private final String m_clause;
    private final List m_parameters;

    WhereClause(String clause, List parameters) {
      m_clause = clause;
      m_parameters = parameters;
    }


    public void debugPrint(String label, PrintStream out) {
      out.println(label + this);
    }


    public String toString() {
      return m_clause + " " + m_parameters;
    }
  }

}
