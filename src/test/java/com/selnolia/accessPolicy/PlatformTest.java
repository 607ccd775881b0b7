/*
 * Runs the platform's start-up once, then drives the shared policy engine through
 * DataServicesAccessPolicyAdapter. startUp fills the engine that AccessPolicyFactory hands out, so
 * every test here depends on it having run first. The adapter calls run inside signedIn so they
 * have a login and an actor.
 */
package com.selnolia.accessPolicy;

import static com.selnolia.accessPolicy.PolicyTesting.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.accessPolicy.AccessPolicyInitHelper;
import com.selnolia.api.accessPolicy.DataServicesAccessPolicyAdapter;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.accessPolicy.PolicyManagerRuntimeException;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.dataservices.DataListBean;
import com.selnolia.example.OrderBean;
import com.selnolia.example.OrderListBean;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The platform's side: start-up through AccessPolicyInitHelper, then DataServices through the adapter.
 */
class PlatformTest {

  /**
   * Both list beans differ from the accepted OrderListBean only in their names, yet the adapter is
   * expected to reject them.
   */
  public static class OrphanListBean extends DataListBean {
  }

  public static class OrderList extends DataListBean {
  }

  @BeforeAll
  static void startUp() throws Exception {
    // The first fragment does not exist; start-up is expected to go on and load the second.
    new AccessPolicyInitHelper().init(Collections.emptyList(),
        Arrays.asList("example/no-such-policy.xml", "example/orders-policy.xml"), new ResourceLocator());
  }

  @Test
  void initLoadsTheLocatedFragmentsIntoTheSharedEngine() {
    PolicyManager shared = AccessPolicyFactory.getPolicyManager();
    assertTrue(shared.inScope(OrderBean.class));
    assertEquals("Orders", ((PMAccessPolicy) shared.getAccessPolicyCollection().iterator().next()).getName());
  }

  @Test
  void adapterDecidesForTheSignedInUser() throws Exception {
    DataServicesAccessPolicyAdapter adapter = new DataServicesAccessPolicyAdapter();
    OrderBean own = new OrderBean("alice", 250);
    // The login String and the Employee are both signed in, as OrdersExample does.
    signedIn(() -> {
      assertEquals("alice", adapter.getUserLogin());
      assertTrue(adapter.isEntitlementManaged(OrderListBean.class));
      assertTrue(adapter.isReadable(own));
      // Under the example policy, the clerk may update his own order but may neither insert nor
      // delete one.
      assertTrue(adapter.isWritable(own));
      assertFalse(adapter.isInsertable(own));
      assertFalse(adapter.isDeletable(own));
      assertFalse(adapter.isReadable(new OrderBean("bob", 250)));
      assertTrue(adapter.canDoPredictiveAccessControl(OrderListBean.class));
      // The incoming query is null, so the policy's clause stands alone, without the outer join
      // seen in WhereClauseTest.
      assertEquals("(clerk = ?) AND (amount < ?) [alice, 1000]",
          adapter.computePredictiveAccessControlQuery(null, OrderListBean.class).toString());
      // signedIn takes a Callable, so the block has to return a value.
      return null;
    }, "alice", CLERK);
  }

  @Test
  void onlyDataBeansAndListsOfThemAreMapped() {
    DataServicesAccessPolicyAdapter adapter = new DataServicesAccessPolicyAdapter();
    assertThrows(PolicyManagerRuntimeException.class, () -> adapter.isEntitlementManaged(String.class));
    assertThrows(PolicyManagerRuntimeException.class, () -> adapter.isEntitlementManaged(OrphanListBean.class));
    assertThrows(PolicyManagerRuntimeException.class, () -> adapter.isEntitlementManaged(OrderList.class));
  }
}
