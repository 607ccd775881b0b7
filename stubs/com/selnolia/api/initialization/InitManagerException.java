// Stand-in for the platform's initialization module, which is not in this repository: the failure
// of a component's init.
package com.selnolia.api.initialization;

public class InitManagerException extends Exception {
}
