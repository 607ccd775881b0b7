/*
 * The order of steps matters: the policy is loaded before the adapter is asked anything, and the
 * identities are added on the same thread that then calls the adapter.
 */
package com.selnolia.example;

import com.selnolia.api.accessPolicy.AccessPolicyInitHelper;
import com.selnolia.api.accessPolicy.DataServicesAccessPolicyAdapter;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the platform's part: loads the example's policy at start-up, signs a clerk in on this
 * thread, and asks the DataServices entitlement adapter about his orders and another clerk's.
 */
public class OrdersExample {

  public static void main(String[] args) throws Exception {
    // Here the missing fragment is listed last, and the run is expected to go on with the policy
    // already loaded.
    new AccessPolicyInitHelper().init(Collections.emptyList(),
        Arrays.asList("example/orders-policy.xml", "example/no-such-policy.xml"), new ResourceLocator());

    CredentialCollection credentials = ThreadCredentialCollectionFactory.getInstance().getCollection();
    // The login String and the Employee actor are signed in as two separate identities.
    credentials.addIdentity("alice");
    credentials.addIdentity(new Employee("alice", "clerk"));

    DataServicesAccessPolicyAdapter adapter = new DataServicesAccessPolicyAdapter();
    OrderBean own = new OrderBean("alice", 250);
    OrderBean others = new OrderBean("bob", 250);
    System.out.println("signed in: " + adapter.getUserLogin());
    System.out.println("OrderListBean managed: " + adapter.isEntitlementManaged(OrderListBean.class));
    System.out.println("own order: readable " + adapter.isReadable(own) + ", writable " + adapter.isWritable(own));
    System.out.println("bob's order: readable " + adapter.isReadable(others) + ", writable " + adapter.isWritable(others));
    // With a null incoming query, the result is the policy's clause alone.
    System.out.println("orders query: " + adapter.computePredictiveAccessControlQuery(null, OrderListBean.class));
  }
}
