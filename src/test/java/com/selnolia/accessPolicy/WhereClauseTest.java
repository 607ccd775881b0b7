/*
 * Checks the where clauses that PolicyManagerImpl builds so that a query fetches only rows a
 * checker would permit. Each test loads a policy, then calls supportsPredictiveAccessControl or
 * computeWhereClause with an incoming query (OPEN or null), an action and the queried class. It
 * compares the clause's toString, which gives the SQL text with ? marks and then its parameters in
 * order.
 */
package com.selnolia.accessPolicy;

import static com.selnolia.accessPolicy.PolicyTesting.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.example.Employee;
import com.selnolia.example.OrderBean;

import org.junit.jupiter.api.Test;

/**
 * Predictive where clauses, and access services that build their part of them.
 */
class WhereClauseTest {

  /**
   * Operator code 3 gives status = ? [open]; tests pass it as the incoming query to see how the
   * policy clause is joined to it.
   */
  private static final IDsQuery OPEN = QueryHelper.newWhereClause("status", 3, "open");
  /**
   * This is a comparison fragment, not an order, unlike the ALICES in DecisionTest.
   */
  private static final String ALICES = comparison("Equals", "resource.clerk", "\"alice\"");

  @Test
  void clerksClauseIsJoinedToTheIncomingQuery() throws Exception {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    assertTrue(signedIn(() -> pm.supportsPredictiveAccessControl("Restore", OrderBean.class), CLERK));
    // The policy's own clause is already an AND of two parenthesized parts. Joined to OPEN it is
    // parenthesized once more, and the parameters follow in the same order: open, then alice, then
    // 1000.
    assertEquals("(status = ?) AND ((clerk = ?) AND (amount < ?)) [open, alice, 1000]",
        signedIn(() -> pm.computeWhereClause(OPEN, "Restore", OrderBean.class), CLERK).toString());
  }

  @Test
  void accessServiceEvaluatesTheResourceAndBuildsASubQuery() throws Exception {
    PolicyManagerImpl pm = load(REGION_SERVICE + policy(OrderBean.class, Employee.class,
        checker("*", "Restore", comparison("Equals", "service.clerkRegion", "\"north\""))));
    // ClerkRegionService maps alice to north and bob to south, so only alice's order equals north.
    assertTrue(pm.isActionPermitted("Restore", new OrderBean("alice", 1)));
    assertFalse(pm.isActionPermitted("Restore", new OrderBean("bob", 1)));
    // the service is handed the class being queried, here a subclass of the policy's
    assertEquals("ShippedOrder.clerk IN (SELECT login FROM Employee WHERE region IN (?)) [north]",
        pm.computeWhereClause(null, "Restore", ShippedOrder.class).toString());
  }

  @Test
  void alwaysAndNeverFoldAwayInAndAndOrLists() {
    // Each checker pairs a constant with the ALICES comparison inside an And or an Or, to show how
    // the constant drops out of the clause.
    PolicyManagerImpl pm = load(policy(OrderBean.class, Employee.class,
        checker("*", "AndAlways", "<Always/>" + ALICES)
        + checker("*", "OrNever", "<BooleanExpression Operator=\"Or\"><Never/>" + ALICES + "</BooleanExpression>")
        + checker("*", "AndNever", "<Never/>" + ALICES)
        + checker("*", "OrAlways", "<BooleanExpression Operator=\"Or\"><Always/>" + ALICES + "</BooleanExpression>")));
    // Always adds nothing to an And and Never adds nothing to an Or, so only the clerk comparison
    // is left, without parentheses.
    assertEquals("clerk = ? [alice]", pm.computeWhereClause(null, "AndAlways", OrderBean.class).toString());
    assertEquals("clerk = ? [alice]", pm.computeWhereClause(null, "OrNever", OrderBean.class).toString());
    // Never makes the whole And false, and the result is null rather than a clause.
    assertNull(pm.computeWhereClause(OPEN, "AndNever", OrderBean.class));
    // Always makes the Or true, so the incoming query comes back unchanged as the same object.
    assertSame(OPEN, pm.computeWhereClause(OPEN, "OrAlways", OrderBean.class));
  }

  @Test
  void booleanPropertiesAndResourceSetsBecomeClauses() throws Exception {
    // ShippedOrder supplies the shipped property and TeamLead the team set.
    PolicyManagerImpl pm = load(policy(ShippedOrder.class, TeamLead.class,
        checker("*", "Shipped", comparison("Equals", "resource.shipped", "\"true\""))
        + checker("*", "Team", "<SetExpression Operator=\"Intersection\"><Set>user.team</Set>"
            + "<Set><Term>resource.clerk</Term></Set></SetExpression>")
        + checker("*", "Nested", "<SetExpression Operator=\"Intersection\"><Set><Term>resource.clerk</Term></Set>"
            + "<SetExpression Operator=\"Union\"><Set>user.team</Set><Set><Term>\"bob\"</Term></Set></SetExpression></SetExpression>")
        + checker("*", "Inner", "<SetExpression Operator=\"Intersection\"><Set>user.team</Set><SetExpression Operator=\"Intersection\">"
            + "<Set><Term>resource.clerk</Term></Set><Set><Term>\"bob\"</Term></Set></SetExpression></SetExpression>")));
    // The boolean comparison is expected to carry its value as the parameter 1.
    assertEquals("shipped = ? [1]", pm.computeWhereClause(null, "Shipped", ShippedOrder.class).toString());
    // The manager's team {alice} becomes the IN list on the clerk column.
    assertEquals("clerk IN (?) [alice]",
        signedIn(() -> pm.computeWhereClause(null, "Team", ShippedOrder.class), MANAGER).toString());
    // a nested expression: folded into the set when it holds no resource set, else its clause is joined with AND
    assertEquals("clerk IN (?, ?) [bob, alice]",
        signedIn(() -> pm.computeWhereClause(null, "Nested", ShippedOrder.class), MANAGER).toString());
    // The inner Intersection holds resource.clerk, so it yields its own clause, clerk IN (?) with
    // bob, which is ANDed after the outer clause on alice.
    assertEquals("(clerk IN (?)) AND (clerk IN (?)) [alice, bob]",
        signedIn(() -> pm.computeWhereClause(null, "Inner", ShippedOrder.class), MANAGER).toString());
  }

  @Test
  void aResourcePropertyStandingSecondMirrorsTheOperator() {
    PolicyManagerImpl pm = load(policy(OrderBean.class, Employee.class,
        checker("*", "Above", comparison("LessThan", "\"7\"", "resource.amount"))));
    // 7 < amount is the same as amount > 7, so the clause puts the column first and flips the
    // operator.
    assertEquals("amount > ? [7]", pm.computeWhereClause(null, "Above", OrderBean.class).toString());
  }

  @Test
  void noClauseForNotForDisabledOrBareCheckersOrForClassesWithoutPolicy() {
    PolicyManagerImpl pm = new PolicyManagerImpl();
    // The two-argument load keeps the file's DTD errors from failing the test, since the DTD
    // refuses BARE_CHECKER.
    load(pm, policy(OrderBean.class, Employee.class,
        checker("*", "Not", "<Not>" + ALICES + "</Not>")
        + checker("*", "Disabled", ALICES).replace("<AccessChecker>", "<AccessChecker DisablePredictive=\"true\">")
        + checker("*", "Constant", comparison("Equals", "\"a\"", "\"a\"")) + BARE_CHECKER));
    // For a Not, a checker with DisablePredictive set and a checker with no expression, predictive
    // control is reported as unsupported, and asking for a clause anyway throws.
    for (String action : new String[] {"Not", "Disabled", "Bare"}) {
      assertFalse(pm.supportsPredictiveAccessControl(action, OrderBean.class));
      assertThrows(PolicyManagerInvocationException.class, () -> pm.computeWhereClause(OPEN, action, OrderBean.class));
    }
    assertFalse(pm.supportsPredictiveAccessControl("Restore", String.class));
    assertThrows(PolicyManagerInvocationException.class, () -> pm.computeWhereClause(OPEN, "Restore", String.class));
    // a constant comparison needs the signed-in actor, and none is signed in here
    assertThrows(PolicyManagerInvocationException.class, () -> pm.computeWhereClause(OPEN, "Constant", OrderBean.class));
  }
}
