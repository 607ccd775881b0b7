// Stand-in for the platform's DataServices module, which is not in this repository: what
// DataServices asks of the entitlement system before it reads or writes a bean.
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;

public interface EntitlementAdapter {

  public String getUserLogin();

  public Long getLoggedInUserKey();

  public boolean isEntitlementManaged(Class beanClass);

  public boolean isInsertable(IData obj);

  public boolean isDeletable(IData obj);

  public boolean isReadable(IData obj);

  public boolean isWritable(IData obj);

  public boolean canDoPredictiveAccessControl(Class beanClass);

  public IDsQuery computePredictiveAccessControlQuery(IDsQuery query, Class beanClass);

}
