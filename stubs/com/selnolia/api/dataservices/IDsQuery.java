// Stand-in for the platform's DataServices module, which is not in this repository: a where clause
// for a data query. toString shows the clause, with a ? for each parameter, then the parameters.
package com.selnolia.api.dataservices;

import java.io.PrintStream;

public interface IDsQuery {

  /**
   * Prints the label, then the clause and its parameters.
   */
  public void debugPrint(String label, PrintStream out);

}
