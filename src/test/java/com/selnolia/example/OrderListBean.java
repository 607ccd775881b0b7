package com.selnolia.example;

import com.selnolia.dataservices.DataListBean;

/**
 * A list of OrderBean rows.
 */
public class OrderListBean extends DataListBean {
}
