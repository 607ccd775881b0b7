// Stand-in for the platform's DataServices module, which is not in this repository: the base class
// of the beans that hold one row of a data object.
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IData;

public class DataBean implements IData {
}
