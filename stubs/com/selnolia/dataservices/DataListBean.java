// Stand-in for the platform's DataServices module, which is not in this repository: the base class
// of the beans that hold a list of rows; a.b.OrderListBean lists a.b.OrderBean.
package com.selnolia.dataservices;

public class DataListBean {
}
