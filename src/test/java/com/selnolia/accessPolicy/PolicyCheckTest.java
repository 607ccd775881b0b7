/*
 * Exercises the configurer in two ways: its command-line check, which prints a summary of each
 * policy file, and its error counting on a policy with faulty definitions.
 */
package com.selnolia.accessPolicy;

import static com.selnolia.accessPolicy.PolicyTesting.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnolia.example.Employee;
import com.selnolia.example.OrderBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PolicyCheckTest {

  @Test
  void checkPrintsTheSummaryOfEachFileAndNamesAMissingOne() {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream complaints = new ByteArrayOutputStream();
    // Both streams are captured so the summary and the complaint can be checked; the finally
    // restores them even when main throws.
    System.setOut(new PrintStream(printed));
    System.setErr(new PrintStream(complaints));
    try {
      // The missing file comes first, so the check must report it and still go on to the example.
      PolicyManagerImpl.XMLConfigurer.main(new String[] {"no-such-policy.xml", EXAMPLE_POLICY});
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    assertTrue(printed.toString().contains("AccessPolicy classes: com.selnolia.example.OrderBean(Orders)"), printed::toString);
    assertTrue(printed.toString().contains("PrincipalQualifier names: role"), printed::toString);
    // This is equality, not containment: the complaint about the missing file must be the only
    // thing written to the error stream.
    assertEquals("Cannot open file: no-such-policy.xml" + System.lineSeparator(), complaints.toString());
  }

  @Test
  void faultyDefinitionsAreCountedWhileTheRestOfTheFileLoads() {
    PolicyManagerImpl pm = new PolicyManagerImpl();
    // load already defines role, so the first element defines it a second time. The service is
    // defined twice, one policy names a qualifier team that nothing here defines, another uses a
    // Like comparison, and the last carries a Remark element the DTD does not allow.
    PolicyManagerImpl.XMLConfigurer configurer = load(pm,
        "<PrincipalQualifierDefinition Name=\"role\">com.selnolia.example.RoleQualifier</PrincipalQualifierDefinition>"
        + REGION_SERVICE + REGION_SERVICE
        + policy(String.class, Employee.class, checker("*", "Restore", "<Always/>")).replace("\"role\"", "\"team\"")
        + policy(String.class, Employee.class, checker("*", "Restore", comparison("Like", "\"a\"", "\"a\"")))
        + policy(OrderBean.class, Employee.class, checker("*", "Restore", "<Always/>").replace("<ActionType>", "<Remark/><ActionType>")));
    assertEquals(4, configurer.getSemantic_errors_detected());
    assertTrue(configurer.getParse_errors_detected() > 0);
    assertTrue(pm.inScope(OrderBean.class));
    // Only the OrderBean policy loads; neither String policy is kept.
    assertEquals(1, pm.getAccessPolicyCollection().size());
    assertTrue(pm.toString().contains("AccessService names: clerkRegion"));
  }
}
