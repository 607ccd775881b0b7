package com.selnolia.example;

import com.selnolia.dataservices.DataBean;

/**
 * The example's resource: one order, taken by a clerk.
 */
public class OrderBean extends DataBean {

  private final String m_clerk;
  private final int m_amount;

  public OrderBean(String clerk, int amount) {
    m_clerk = clerk;
    m_amount = amount;
  }

  public String getClerk() {
    return m_clerk;
  }

  public int getAmount() {
    return m_amount;
  }
}
