package com.selnolia.accessPolicy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerSubQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.example.Employee;
import com.selnolia.example.OrderBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Loads policies for the tests and runs calls with identities signed in on a thread of their own.
 */
class PolicyTesting {

  static final String EXAMPLE_POLICY = "src/test/resources/example/orders-policy.xml";
  static final Employee CLERK = new Employee("alice", "clerk");
  static final TeamLead MANAGER = new TeamLead("carol", "manager", Set.of("alice"));
  static final String REGION_SERVICE = "<AccessServiceDefinition Name=\"clerkRegion\" Type=\"resource\">"
      + ClerkRegionService.class.getName() + "</AccessServiceDefinition>";
  /** A checker without a BooleanExpression: the DTD refuses it, yet it loads. */
  static final String BARE_CHECKER = "<AccessChecker><Principal>*</Principal><ActionType>Bare</ActionType></AccessChecker>";

  /** An actor of a subclass of the policies' ActorClass, with the logins of his team. */
  public static class TeamLead extends Employee {
    private final Set m_team;

    TeamLead(String login, String role, Set team) {
      super(login, role);
      m_team = team;
    }

    public Set getTeam() {
      return m_team;
    }
  }

  /** A resource of a subclass of OrderBean, with a boolean property. */
  public static class ShippedOrder extends OrderBean {
    ShippedOrder(String clerk) {
      super(clerk, 1);
    }

    public boolean getShipped() {
      return true;
    }
  }

  /** A resource access service as a library user writes one: the region of an order's clerk. */
  public static class ClerkRegionService implements PolicyManagerAccessService {
    private static final Map REGIONS = Map.of("alice", "north", "bob", "south");
    private String m_name;
    private boolean m_userAccessor;

    public Object evaluate(Object data) {
      return REGIONS.get(((OrderBean) data).getClerk());
    }

    public PolicyManagerQueryBuilder createQueryBuilder(Class accessedClass, int sqlOperator, List values,
        PolicyManagerTraceBuffer traceBuffer) {
      // the clerk column is named after the class being queried
      return new PolicyManagerSubQueryBuilder(accessedClass.getSimpleName() + ".clerk", "login", "Employee", "region",
          sqlOperator, values);
    }

    public boolean isPredictiveAccessControlSupported() {
      return true;
    }

    public Class getAccessedClass() {
      return OrderBean.class;
    }

    public Class getReturnedClass() {
      return String.class;
    }

    public String getServiceName() {
      return m_name;
    }

    public boolean isUserAccessor() {
      return m_userAccessor;
    }

    public void initialize(String serviceName, boolean userAccessor) {
      m_name = serviceName;
      m_userAccessor = userAccessor;
    }
  }

  static PolicyManagerImpl loadFile(String path) {
    PolicyManagerImpl pm = new PolicyManagerImpl();
    PolicyManagerImpl.XMLConfigurer configurer = new PolicyManagerImpl.XMLConfigurer();
    configurer.initializeFromFile(pm, new File(path));
    assertTrue(configurer.isConfigurationErrorFree());
    return pm;
  }

  /** Loads the elements, after the example's "role" qualifier, from a policy file into pm. */
  static PolicyManagerImpl.XMLConfigurer load(PolicyManagerImpl pm, String elements) {
    String xml = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE AccessPolicies SYSTEM \"src/main/resources/AccessPolicy.dtd\">\n<AccessPolicies>"
        + "<PrincipalQualifierDefinition Name=\"role\">com.selnolia.example.RoleQualifier</PrincipalQualifierDefinition>"
        + elements + "</AccessPolicies>";
    PolicyManagerImpl.XMLConfigurer configurer = new PolicyManagerImpl.XMLConfigurer();
    configurer.initializeFromStream(pm, new ByteArrayInputStream(xml.getBytes()), "test");
    return configurer;
  }

  static PolicyManagerImpl load(String elements) {
    PolicyManagerImpl pm = new PolicyManagerImpl();
    assertTrue(load(pm, elements).isConfigurationErrorFree());
    return pm;
  }

  static String policy(Class resourceClass, Class actorClass, String checkers) {
    return "<AccessPolicy Name=\"P\" PrincipalQualifier=\"role\"><ResourceClass>" + resourceClass.getName()
        + "</ResourceClass><ActorClass>" + actorClass.getName() + "</ActorClass>" + checkers + "</AccessPolicy>";
  }

  /** A checker whose expression joins the given children with And. */
  static String checker(String principal, String action, String expressions) {
    return "<AccessChecker><Principal>" + principal + "</Principal><ActionType>" + action
        + "</ActionType><BooleanExpression Operator=\"And\">" + expressions + "</BooleanExpression></AccessChecker>";
  }

  static String comparison(String operator, String term1, String term2) {
    return "<ComparativeExpression Operator=\"" + operator + "\"><Term>" + term1 + "</Term><Term>" + term2
        + "</Term></ComparativeExpression>";
  }

  /** Runs the call on a new thread on which the identities are signed in. */
  static <T> T signedIn(Callable<T> call, Object... identities) throws Exception {
    FutureTask<T> task = new FutureTask<>(() -> {
      for (Object identity : identities) {
        ThreadCredentialCollectionFactory.getInstance().getCollection().addIdentity(identity);
      }
      return call.call();
    });
    new Thread(task).start();
    try {
      return task.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (Exception) e.getCause();
    }
  }
}
