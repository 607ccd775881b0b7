package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;

public interface PolicyManagerQueryBuilder {
  
  /**
   * Shared fixed-outcome builders. Both return null from buildQuery, so the query alone cannot
   * tell "never" from "always"; compare against these constants.
   */
  static PolicyManagerQueryBuilder QUERY_BUILDER_NEVER = new NeverQueryBuilder();
  static PolicyManagerQueryBuilder QUERY_BUILDER_ALWAYS = new AlwaysQueryBuilder();
 
  /**
   * Produce a query that is an aggregate of one or more 
   * sub-queries. Each sub query approximates a permission
   * expressed some policy rule. 
   * 
   * @param traceBuffer A buffer to collect debug info.
   * @return A sql-ish query that can be presented to the 
   *   DataService.
   */
  public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer);
  
  /**
   * Trace output relies on toString for a readable builder description.
   */
  public String toString();
  
  public static class NeverQueryBuilder implements PolicyManagerQueryBuilder {
    public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {
      traceBuffer.appendPhrase("[Never]");
      return null;
    }
    public String toString() {
      return "[Never]";
    }
  }
  
  public static class AlwaysQueryBuilder implements PolicyManagerQueryBuilder {
    public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {
      traceBuffer.appendPhrase("[Always]");
      return null;
    }
    public String toString() {
      return "[Always]";
    }
  }
}
