// Stand-in for the platform's DataServices module, which is not in this repository: a data object.
package com.selnolia.api.dataservices;

public interface IData {
}
