package com.selnolia.api.accessPolicy;

import com.selnolia.accessPolicy.AccessPolicyImpl;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the implementation of Selnolia initialization interface
 * for initiating Selnolia Access Policy engine.
 *
 * @see com.selnolia.api.initialization.Initable
 * @see com.selnolia.accessPolicy.AccessPolicyImpl
 */

public class AccessPolicyInitHelper implements Initable {

  private static final Logger log = LogManager.getLogger(AccessPolicyInitHelper.class);


  /**
   * This method initializes Access Policy engine to do its job. The initialization simply
   * refers to the setting up for a map of AccessPolicies should be maintained by this engine.
   *
   * @param initParams a list of init parameters
   * @param configFragments a list of fragments which when taken as whole gives complete
   *        AccessPolicy configuration. NOTE: the configuration fragment would be set up
   *        against {@link AccessPolicyImpl} singleton.
   * @param resourceLocator resource locator component.
   *
   * @throws InitManagerException if initialization fails.
   */

  public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException {

    log.info("Initializing AccessPolicy");
    log.info("  initParams=" + initParams);
    log.info("  configFragments=" + configFragments);
    log.info("  resourceLocator=" + resourceLocator);
    Iterator it = configFragments.iterator();
    log.info("ConfigFragments:");
    // All fragments load into the one shared AccessPolicyImpl singleton, not into a fresh instance
    // per call.
    AccessPolicyImpl apMgr = AccessPolicyImpl.getInstance();
    // A repeated init resets the singleton first, so this run's fragments are not added on top of
    // an earlier run's.
    if (apMgr.isInitialized())
      apMgr.reset();
    while (it.hasNext()) {
      // Each fragment is a resource name; an element that is not a String throws
      // ClassCastException.
      String s = (String) it.next();
      log.info("  APFragment=" + s);
      ResourceEntry re = resourceLocator.getResourceEntry(s);
      // A fragment that cannot be located, or whose entry has no URL, is logged and skipped. The
      // loop carries on with the rest, and init does not throw for it.
      if (re != null) {
        URL url = re.getUrl();
        log.info("  URL for the fragment[" + s + "] is [" + url + "]");
        if (url != null) {
          apMgr.addToMap(url);
        } else {
          log.error("Can't get the URl for the resource[" + s + "]");
        }
      } else {
        log.error("Can't locate the resource[" + s + "]");
      }
    }
  }


}
