/*
 * Checks the policy engine's permit decisions against the example order policy and against small
 * policies that PolicyTesting assembles inline. Each test loads a fresh PolicyManagerImpl and then
 * asks isActionPermitted, inScope or the trace. Most calls go through signedIn, so the actor
 * identities sit on a separate thread and cannot leak between tests. CLERK is alice in role clerk;
 * MANAGER is carol in role manager, whose team holds only alice.
 */
package com.selnolia.accessPolicy;

import static com.selnolia.accessPolicy.PolicyTesting.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnolia.example.Employee;
import com.selnolia.example.OrderBean;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Decisions for the signed-in actor, scope, and the trace of a decision.
 */
class DecisionTest {

  /**
   * Both orders have an amount of 250 and differ only in their clerk, so any difference in a
   * decision between them comes from the clerk check.
   */
  private static final OrderBean ALICES = new OrderBean("alice", 250);
  private static final OrderBean BOBS = new OrderBean("bob", 250);

  @Test
  void clerkMayReadHisOwnOrderOnly() throws Exception {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    // The example policy is expected to let a clerk restore an order whose clerk equals his login:
    // alice against alice holds, alice against bob does not.
    assertTrue(signedIn(() -> pm.isActionPermitted("Restore", ALICES), CLERK));
    assertFalse(signedIn(() -> pm.isActionPermitted("Restore", BOBS), CLERK));
  }

  @Test
  void scopeCoversThePolicyClassAndItsSubclasses() {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    assertTrue(pm.inScope(OrderBean.class));
    // inScope takes an instance as well as a class; ShippedOrder extends OrderBean, so it falls
    // under the OrderBean policy.
    assertTrue(pm.inScope(new ShippedOrder("alice")));
    assertFalse(pm.inScope(String.class));
    assertEquals("Orders", ((PMAccessPolicy) pm.getAccessPolicyCollection().iterator().next()).getName());
  }

  @Test
  void traceNamesThePolicyTheCheckerAndTheTermValues() throws Exception {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    PMTraceBuffer trace = new PMTraceBuffer();
    signedIn(() -> pm.isActionPermitted("Restore", BOBS, trace), CLERK);
    // Each fragment must appear in the trace: the policy and checker names, and each term with the
    // value it resolved to for this call.
    for (String part : new String[] {"AccessPolicy=Orders.", "Checker=Orders1.", "resource.clerk(bob)", "user.login(alice)"}) {
      assertTrue(trace.toString().contains(part), trace::toString);
    }
  }

  @Test
  void principalsSelectTheChecker() throws Exception {
    PolicyManagerImpl pm = load(policy(OrderBean.class, Employee.class,
        checker("clerk", "Create", "<Always/>") + checker("!clerk", "Delete", "<Always/>")
        + checker("*", "Restore", "<Always/>")));
    // RoleQualifier matches the actor's role against the principal name. So the clerk passes the
    // clerk checker and fails the negated one, and the manager does the reverse.
    assertTrue(signedIn(() -> pm.isActionPermitted("Create", ALICES), CLERK));
    assertFalse(signedIn(() -> pm.isActionPermitted("Delete", ALICES), CLERK));
    assertFalse(signedIn(() -> pm.isActionPermitted("Create", ALICES), MANAGER));
    assertTrue(signedIn(() -> pm.isActionPermitted("Delete", ALICES), MANAGER));
    // with no actor signed in, a literal principal fails while a negated one and the wildcard hold
    assertFalse(signedIn(() -> pm.isActionPermitted("Create", ALICES)));
    assertTrue(signedIn(() -> pm.isActionPermitted("Delete", ALICES)));
    assertTrue(signedIn(() -> pm.isActionPermitted("Restore", ALICES)));
  }

  @Test
  void booleanExpressionsCombineTheirChildren() {
    // These calls don't use signedIn, because the wildcard principal and constant children need no
    // actor. checker wraps its children in an And, so the first checker holds only if both Always
    // and Never hold.
    PolicyManagerImpl pm = load(policy(OrderBean.class, Employee.class,
        checker("*", "And", "<Always/><Never/>")
        + checker("*", "Or", "<BooleanExpression Operator=\"Or\"><Never/><Always/></BooleanExpression>")
        + checker("*", "Not", "<Not><BooleanExpression><Never/></BooleanExpression></Not>")));
    assertFalse(pm.isActionPermitted("And", ALICES));
    assertTrue(pm.isActionPermitted("Or", ALICES));
    assertTrue(pm.isActionPermitted("Not", ALICES));
  }

  @Test
  void comparisonsFollowTheirOperatorAndDataType() throws Exception {
    // Typed as Integer, the terms compare as numbers, so 10 > 9: GreaterThan holds and LessThan
    // fails. Compared as strings, "10" would sort before "9".
    String integers = "<Term DataType=\"java.lang.Integer\">\"10\"</Term><Term DataType=\"java.lang.Integer\">\"9\"</Term>";
    // TeamLead is the actor class here because user.team reads getTeam, which only TeamLead has.
    PolicyManagerImpl pm = load(policy(OrderBean.class, TeamLead.class,
        checker("*", "Equals", comparison("Equals", "resource.amount", "\"250\""))
        + checker("*", "NotEquals", comparison("NotEquals", "resource.clerk", "user.login"))
        + checker("*", "GreaterThan", "<ComparativeExpression Operator=\"GreaterThan\">" + integers + "</ComparativeExpression>")
        + checker("*", "LessThan", "<ComparativeExpression Operator=\"LessThan\">" + integers + "</ComparativeExpression>")
        + checker("*", "In", comparison("In", "resource.clerk", "user.team"))));
    assertTrue(signedIn(() -> pm.isActionPermitted("Equals", ALICES), MANAGER));
    // The order's clerk, alice, differs from the manager's login, carol, so NotEquals holds.
    assertTrue(signedIn(() -> pm.isActionPermitted("NotEquals", ALICES), MANAGER));
    assertTrue(signedIn(() -> pm.isActionPermitted("GreaterThan", ALICES), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("LessThan", ALICES), MANAGER));
    // In asks whether the clerk is a member of the manager's team {alice}: true for alice's order,
    // false for bob's.
    assertTrue(signedIn(() -> pm.isActionPermitted("In", ALICES), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("In", BOBS), MANAGER));
  }

  @Test
  void setExpressionsHoldWhenTheirResultIsNotEmpty() throws Exception {
    String clerk = "<Set><Term>resource.clerk</Term></Set>";
    PolicyManagerImpl pm = load(policy(OrderBean.class, TeamLead.class,
        checker("*", "Intersection", "<SetExpression Operator=\"Intersection\"><Set>user.team</Set>" + clerk + "</SetExpression>")
        // the union's first set is the actor's own, unmodifiable team, which it must leave as it was
        + checker("*", "Union", "<SetExpression Operator=\"Intersection\"><SetExpression Operator=\"Union\">"
            + "<Set>user.team</Set><Set><Term>\"bob\"</Term></Set></SetExpression>" + clerk + "</SetExpression>")
        + checker("*", "Regex", "<SetExpression Operator=\"RegexIntersection\">" + clerk
            + "<Set><Term>\"a.*\"</Term></Set></SetExpression>")));
    // {alice} intersected with {alice} is not empty, so the check holds; with bob's order the
    // result is empty.
    assertTrue(signedIn(() -> pm.isActionPermitted("Intersection", ALICES), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("Intersection", BOBS), MANAGER));
    // The union {alice, bob} meets bob but not dave. MANAGER's team comes from Set.of, whose sets
    // throw on any change, so a union built in place in that set would fail this check.
    assertTrue(signedIn(() -> pm.isActionPermitted("Union", BOBS), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("Union", new OrderBean("dave", 1)), MANAGER));
    // The clerk is matched against the pattern a.*: alice matches, bob does not.
    assertTrue(signedIn(() -> pm.isActionPermitted("Regex", ALICES), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("Regex", BOBS), MANAGER));
  }

  @Test
  void deniedWithoutPolicyResourceOrPertainingChecker() throws Exception {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    // A String resource has no policy and neither does a null one, and the example policy is
    // expected to hold no Update checker, so all three are denied.
    assertFalse(signedIn(() -> pm.isActionPermitted("Restore", "an order"), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("Restore", null), MANAGER));
    assertFalse(signedIn(() -> pm.isActionPermitted("Update", ALICES), MANAGER));
    PolicyManagerImpl bare = new PolicyManagerImpl();
    // The two-argument load does not assert an error-free load, which matters because the DTD
    // refuses the bare checker; a checker with no expression still denies.
    load(bare, policy(OrderBean.class, Employee.class, BARE_CHECKER));
    assertFalse(bare.isActionPermitted("Bare", ALICES));
  }

  @Test
  void userTermReadsAnActorOfASubclassOfTheActorClass() throws Exception {
    PolicyManagerImpl pm = loadFile(EXAMPLE_POLICY);
    // A TeamLead is an Employee with login alice and role clerk, so it passes the same checks as
    // CLERK.
    assertTrue(signedIn(() -> pm.isActionPermitted("Restore", ALICES), new TeamLead("alice", "clerk", Set.of())));
  }
}
